package ui.fader.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.control.ControlManager;
import app.mixer.control.TalkbackControl;
import app.pager.FragmentHost;
import app.pager.LazyFragment;
import app.subscription.Subscriber;
import appcore.AppComponents;
import com.velrario.android.control.androidextended.ControlApplication;
import com.velrario.android.control.app.monitor.ui.screenbuildup.MainActivity;
import com.velrario.android.control.app.xairq.R;

/**
 * Fragment for the mix bus master fader.
 */
public class AlbeRixMasterFragment extends LazyFragment {
	private app.jalrator.AlbeRixMasterFragment presenter;
	private View fragmentView;
	private final ControlManager stateRegistry = ControlManager.getInstance();
	private Subscriber fader;

	@Override
	public View e0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is built only while the app is initialized and isPortrait() is true.
		// Otherwise presenter and fader stay unset.
		if(ControlApplication.isInitialized() && MainActivity.isPortrait()) {
			super.e0(inflater, container, savedInstanceState);
			presenter = (app.jalrator.AlbeRixMasterFragment) AppComponents.getInstance().getPresenterRegistry().findViewController(app.jalrator.AlbeRixMasterFragment.class);
			fragmentView = inflater.inflate(R.layout.mixbusmaster_fragment, container, false);
			presenter.bind(l(), fragmentView);
			// Created once per fragment instance and kept when the view is rebuilt. Later e0 calls
			// reuse it with its first host.
			if (fader == null) {
				fader = new TalkbackControl("MbMar",
						(FragmentHost) l());
			}
			return fragmentView;
		}
		return null;
	}

	@Override
	public void u0() {
		super.u0();
	}

	@Override
	public void h0() {
		// Same condition as e0. The fader drops its UI, but the instance survives for the next
		// view.
		if(ControlApplication.isInitialized() && MainActivity.isPortrait()) {
			presenter.unbind();
			fader.detachUi();
		}
		fragmentView = null;
		super.h0();
	}

	@Override
	public void w0() {
		MainActivity.isPortrait();
		super.w0();
	}

	@Override
	protected void onShown() {
		presenter.detach();
		stateRegistry.stop(fader);
	}
	
	@Override
	protected void onHidden() {
		presenter.attach();
		// The host is refreshed before start, so the fader talks to the current host, not the one
		// it was created with.
		fader.setUiContext((FragmentHost) l());
		stateRegistry.start(fader);
	}

	@Override
	public void onPageEvent(Object... eventData) {
		// Forwards page events to the fader through the shared ControlManager.
		stateRegistry.interimEvent(fader, eventData);
	}
	
}// end class AlbeRixMasterFragment
