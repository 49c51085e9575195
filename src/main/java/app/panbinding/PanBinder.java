/*
 * Shows a pan slider dialog for one channel on behalf of a FragmentHost, and keeps a single
 * PanSliderDialog across calls. bind dismisses any earlier showing. It then hands the popup view,
 * channel index, pan address and indicator to the dialog through UiThreadRunner. unbind only
 * dismisses the dialog. With a null host, bind does nothing and no dialog is created.
 */
package app.panbinding;

import android.view.View;

import com.velrario.android.control.androidextended.views.paramcontroller.PanViewScale;

import app.binding.SourcedBinding;
import app.dialogs.PanSliderDialog;
import app.pager.FragmentHost;
import dialogs.UiThreadRunner;

/**
 * Opens the pan slider dialog for a strip's pan send. One dialog instance is kept and reused.
 */
public class PanBinder extends SourcedBinding {

	/**
	 * Created on the first bind that has a host, then reused for the binder's lifetime; unbind
	 * allows it to still be null.
	 */
	private PanSliderDialog panDialog = null;

	public PanBinder(FragmentHost source) {
		super(source);
	}

	/**
	 * The previous dialog is dismissed first: a dialog still built for this host would only be
	 * retitled and keep driving the first channel's pan. Called from a click on the UI thread, so
	 * runOnUi runs the dialog at once, before the caller shows the PanSliderFragment that reads
	 * PanSliderDialog.getPanView() and getPanName().
	 */
	public void bind(View popupView, int channelIndex, String panAddress, PanViewScale indicator) {
		if (source != null) {
			if (panDialog == null) {
				panDialog = new PanSliderDialog();
			} else {
				panDialog.dismiss();
			}
			// PanSliderDialog.onRun reads [0] View, [1] Integer channel, [2] String pan name and
			// [3] PanViewScale.
			new UiThreadRunner().runOnUi(panDialog, source.getActivity(), null, null, 0,
					popupView, channelIndex, panAddress, indicator);
		}
	}

	public void unbind() {
		if (panDialog != null) {
			panDialog.dismiss();
		}
	}
}
