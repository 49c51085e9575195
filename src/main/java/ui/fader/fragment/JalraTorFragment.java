/*
 * Pager fragment that, when the app is initialized and isPortrait() is false, inflates one of two
 * layouts and binds it to a presenter looked up by the group index from its arguments. Indexes
 * below 2 use the Strip8 presenter with jalrator_fragment; others use the Strip5 presenter with
 * the five-channel layout. Page shown and hidden events attach and detach that presenter, and
 * onDestroyView unbinds it.
 */
package ui.fader.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.jalrator.JalraTorStrip5Fragment;
import app.jalrator.JalraTorStrip8Fragment;
import app.pager.LazyFragment;
import appcore.AppComponents;
import com.velrario.android.control.androidextended.ControlApplication;
import com.velrario.android.control.app.monitor.ui.screenbuildup.MainActivity;
import com.velrario.android.control.app.xairq.R;
import ui.ViewController;

public class JalraTorFragment extends LazyFragment{
	private View fragmentView;
	private int groupIndex;
	private ViewController presenter;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is built only while the app is initialized and isPortrait() is
		// false. Otherwise this returns null and presenter stays unset.
		if(ControlApplication.isInitialized() && ! MainActivity.isPortrait()) {
			super.onCreateView(inflater, container, savedInstanceState);
			// If the arguments lack this key, getInt yields 0, which takes the first branch.
			groupIndex = getArguments().getInt("groupOf6Index");
			// Example: index 1 selects JalraTorStrip8Fragment and jalrator_fragment; index 2
			// selects JalraTorStrip5Fragment and jalrator_fragment_fivechannel.
			if(groupIndex < 2){
				presenter = AppComponents.getInstance().getPresenterRegistry().findViewControllerById(JalraTorStrip8Fragment.class, groupIndex);
				fragmentView = inflater.inflate(R.layout.jalrator_fragment, container, false);
			}
			else {
				presenter = AppComponents.getInstance().getPresenterRegistry().findViewControllerById(JalraTorStrip5Fragment.class, groupIndex);
				fragmentView = inflater.inflate(R.layout.jalrator_fragment_fivechannel, container, false);
			}
			presenter.bind(getActivity(), fragmentView);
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
		// Mirrors the check in onCreateView, which is where a presenter gets bound.
		if(ControlApplication.isInitialized() && ! MainActivity.isPortrait()) {
			presenter.unbind();
		}
		fragmentView = null;
		super.onDestroyView();
	}

	@Override
	protected void onPageHidden() {
		// presenter is only set once onCreateView has taken its building branch.
		presenter.detach();
	}

	@Override
	protected void onPageShown() {
		presenter.attach();
	}

	@Override
	public void onPageEvent(Object... eventData) {
	}
}
