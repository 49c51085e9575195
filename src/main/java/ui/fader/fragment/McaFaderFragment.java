package ui.fader.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.mixer.control.MainOutputControl;
import app.control.ControlManager;
import app.pager.FragmentHost;
import app.pager.LazyFragment;
import app.subscription.Subscriber;
import appcore.AppComponents;
import com.velrario.android.control.androidextended.ControlApplication;
import com.velrario.android.control.app.monitor.ui.screenbuildup.MainActivity;
import com.velrario.android.control.app.xairq.R;

public class McaFaderFragment extends LazyFragment{
	private app.jalrator.McaFaderFragment presenter;
	private View fragmentView;
	private final ControlManager stateRegistry = ControlManager
			.getInstance();
	private Subscriber fader;
	
	@Override
	public View e0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The reverse page condition of JalraTorFragment: the view is built only when
		// isPortrait() is true.
		if(! ControlApplication.isInitialized() ||
				! MainActivity.isPortrait()) {
			return null;
		}
		super.e0(inflater, container, savedInstanceState);
		presenter = (app.jalrator.McaFaderFragment) AppComponents.getInstance().getPresenterRegistry().findViewController(app.jalrator.McaFaderFragment.class);
		fragmentView = inflater.inflate(R.layout.mcafader_fragment, container, false);
		presenter.bind(l(), fragmentView);
		// The fader is created once per fragment instance and reused when the view is rebuilt. It
		// is bound to the host available at first creation.
		if (fader == null) {
			fader = new MainOutputControl("McaFd",
					(FragmentHost) l());
		}
		return fragmentView;
	}


	@Override
	public void u0() {
		super.u0();
	}

	@Override
	public void h0() {
		// Mirrors the check in e0. The fader loses its UI here, but the instance is kept for the
		// next e0.
		if(ControlApplication.isInitialized() && MainActivity.isPortrait()) {
			presenter.unbind();
			fader.detachUi();
		}
		fragmentView = null;
		super.h0();
	}
	
	@Override
	protected void onShown() {
		presenter.detach();
		stateRegistry.stop(fader);
	}
	
	/**
	 * The fader is pointed at the current host before the registry starts it. onShown stops it
	 * again.
	 */
	@Override
	protected void onHidden() {
		presenter.attach();
		fader.setUiContext((FragmentHost) l());
		stateRegistry.start(fader);
	}

	@Override
	public void onPageEvent(Object... eventData) {
		// Page events reach the fader only through the registry.
		stateRegistry.interimEvent(fader, eventData);
	}


}// end class McaFaderFragment
