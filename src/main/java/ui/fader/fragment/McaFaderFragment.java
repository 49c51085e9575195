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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The reverse page condition of JalraTorFragment: the view is built only when
		// isPortrait() is true.
		if(! ControlApplication.isInitialized() ||
				! MainActivity.isPortrait()) {
			return null;
		}
		super.onCreateView(inflater, container, savedInstanceState);
		presenter = (app.jalrator.McaFaderFragment) AppComponents.getInstance().getPresenterRegistry().findViewController(app.jalrator.McaFaderFragment.class);
		fragmentView = inflater.inflate(R.layout.mcafader_fragment, container, false);
		presenter.bind(getActivity(), fragmentView);
		// The fader is created once per fragment instance and reused when the view is rebuilt. It
		// is bound to the host available at first creation.
		if (fader == null) {
			fader = new MainOutputControl("McaFd",
					(FragmentHost) getActivity());
		}
		return fragmentView;
	}


	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		// Mirrors the check in onCreateView. The fader loses its UI here, but the instance is kept for
		// the next onCreateView.
		if(ControlApplication.isInitialized() && MainActivity.isPortrait()) {
			presenter.unbind();
			fader.detachUi();
		}
		fragmentView = null;
		super.onDestroyView();
	}
	
	@Override
	protected void onPageHidden() {
		presenter.detach();
		stateRegistry.stop(fader);
	}
	
	/**
	 * The fader is pointed at the current host before the registry starts it. onPageHidden stops it
	 * again.
	 */
	@Override
	protected void onPageShown() {
		presenter.attach();
		fader.setUiContext((FragmentHost) getActivity());
		stateRegistry.start(fader);
	}

	@Override
	public void onPageEvent(Object... eventData) {
		// Page events reach the fader only through the registry.
		stateRegistry.interimEvent(fader, eventData);
	}


}// end class McaFaderFragment
