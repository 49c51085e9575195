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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is built only while the app is initialized and isPortrait() is true.
		// Otherwise presenter and fader stay unset.
		if(ControlApplication.isInitialized() && MainActivity.isPortrait()) {
			super.onCreateView(inflater, container, savedInstanceState);
			presenter = (app.jalrator.AlbeRixMasterFragment) AppComponents.getInstance().getPresenterRegistry().findViewController(app.jalrator.AlbeRixMasterFragment.class);
			fragmentView = inflater.inflate(R.layout.mixbusmaster_fragment, container, false);
			presenter.bind(getActivity(), fragmentView);
			// Created once per fragment instance and kept when the view is rebuilt. Later onCreateView
			// calls reuse it with its first host.
			if (fader == null) {
				fader = new TalkbackControl("MbMar",
						(FragmentHost) getActivity());
			}
			return fragmentView;
		}
		return null;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		// Same condition as onCreateView. The fader drops its UI, but the instance survives for the
		// next view.
		if(ControlApplication.isInitialized() && MainActivity.isPortrait()) {
			presenter.unbind();
			fader.detachUi();
		}
		fragmentView = null;
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		MainActivity.isPortrait();
		super.onStart();
	}

	@Override
	protected void onPageHidden() {
		presenter.detach();
		stateRegistry.stop(fader);
	}
	
	@Override
	protected void onPageShown() {
		presenter.attach();
		// The host is refreshed before start, so the fader talks to the current host, not the one
		// it was created with.
		fader.setUiContext((FragmentHost) getActivity());
		stateRegistry.start(fader);
	}

	@Override
	public void onPageEvent(Object... eventData) {
		// Forwards page events to the fader through the shared ControlManager.
		stateRegistry.interimEvent(fader, eventData);
	}
	
}// end class AlbeRixMasterFragment
