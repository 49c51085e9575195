package transition;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the page fragments. The framework callbacks are handed to the hooks the pages override:
 * onCreateView -> e0, onDestroyView -> h0, onResume -> u0, onStart -> w0. Each hook's base
 * implementation calls the framework method, so a page that calls super.<hook> keeps the
 * framework's call-super contract.
 */
public abstract class PageFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return e0(inflater, container, savedInstanceState);
	}

	/**
	 * Builds the page view; null means the page has no view.
	 */
	public View e0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		h0();
	}

	public void h0() {
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		u0();
	}

	public void u0() {
		super.onResume();
	}

	@Override
	public void onStart() {
		w0();
	}

	public void w0() {
		super.onStart();
	}

	public Activity l() {
		return getActivity();
	}

	public Bundle q() {
		return getArguments();
	}

	/**
	 * Called by pages after onDestroy, once they have let go of their page state.
	 */
	protected void onRelease() {
	}
}
