/*
 * Shows a dialog titled with a mixer channel's name around a pan slider section, and caches it for
 * the FragmentHost that last ran it. The latest pan view and pan name are kept in static fields,
 * which getPanView and getPanName expose without an instance. A run that reuses the cached dialog
 * only retitles it for the new channel. Each run either only preloads the dialog or shows it sized
 * from RuntimeConfig. dismiss clears the host and the dialog so the next run rebuilds it.
 */
package app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.velrario.android.control.androidextended.views.paramcontroller.PanViewScale;
import com.velrario.android.control.app.xairq.R;

import app.mixer.MixerChannel;
import app.pager.FragmentHost;
import appcore.RuntimeConfig;
import dialogs.UiAction;

public class PanSliderDialog implements UiAction {

    public enum PanLoadMode {
        PRELOAD_ONLY
    }

    private AlertDialog dialog = null;
    /**
     * Static, so it is shared by all instances; it is replaced on every run with at least four
     * params, even when the dialog is reused.
     */
    private static PanViewScale panView;
    /**
     * Set only when a dialog is built from a full param set; otherwise it keeps its previous
     * value, which may be null.
     */
    private static String panName;
    private static String dialogTitle;

    private FragmentHost host;

    private void buildDialog(Resources resources, Context context, View customSection, int channel, String panName){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The channel is an index into MixerChannel.values(); an index outside the enum range
        // throws ArrayIndexOutOfBoundsException. The fallback build passes 0, which selects the
        // first constant.
        dialogTitle = String.format(context.getString(R.string.pan_dialog_title), MixerChannel.values()[channel].toString());
        builder.setTitle(dialogTitle);

        if (null == customSection) {
            // Without a custom view, the context must be an Activity so its inflater can build the
            // default section; any other Context throws ClassCastException.
            Activity activity = (Activity) context;

            builder.setView(
                    activity.getLayoutInflater().inflate(R.layout.panslider_pan_slider_section, null, false)
            );
        } else {
            builder.setView(customSection);
        }

        builder.setPositiveButton(resources.getString(R.string.dialog_alberix_selection_positive_button_lable), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDialogClosed();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onDialogClosed();
            }
        });

        dialog = builder.create();
        // A touch outside the dialog cancels it and so reaches the cancel listener.
        dialog.setCanceledOnTouchOutside(true);
    }

    private void onDialogClosed() {
    }


    public static String getPanName() {
        return panName;
    }

    public static PanViewScale getPanView() {
        return panView;
    }

    public void dismiss() {
        // instanceof is false for null, so the close handler runs only while a host is set.
        if( host instanceof FragmentHost ){
            onDialogClosed();
        }
        host = null;

        if ( null != dialog ) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Interface to call this function when the dialog has to be run
     */
    @Override
    public void onRun(Context context, int resId, Object... params) {

        // The context must be a FragmentHost; a different host drops the cached dialog so it is
        // rebuilt against the new context.
        FragmentHost h = (FragmentHost) context;
        if ( !h.equals( host ) ) {
           host = h;
           dialog = null;
        }

        Resources resources = context.getResources();

        // The params are [0] View, [1] Integer channel, [2] String pan name and [3] PanViewScale.
        // The pan view is replaced on every run that carries one, even when the dialog is reused.
        if (params.length > 3) {
            panView = (PanViewScale) params[3];
        }

        if (null == dialog) {

            // A full build needs at least four params, with a View first and a String third;
            // params[1] is unboxed as the channel, so it must be a non-null Integer. Otherwise the
            // default section is built for channel 0 and the old panName is kept.
            if (params.length > 3 && params[0] instanceof View && params[2] instanceof String) {
                panName = (String) params[2];
                buildDialog(resources, context, (View) params[0], (Integer) params[1], panName);
            } else {
                buildDialog(resources, context, null, 0, panName);
            }
        } else if (params.length > 1 && params[1] instanceof Integer) {
            // For a reused dialog only the title follows the new channel; the section view and
            // panName stay as they were when it was built.
            dialogTitle = String.format(context.getString(R.string.pan_dialog_title), MixerChannel.values()[(Integer)params[1]].toString());
            dialog.setTitle(dialogTitle);

        }

        // show the dialog unless it was only to be preloaded
        if ((params.length != 1 || params[0] != PanSliderDialog.PanLoadMode.PRELOAD_ONLY)
                        && (params.length != 2 || params[1] != PanSliderDialog.PanLoadMode.PRELOAD_ONLY)) {
            // Preload matches only (PRELOAD_ONLY) or (x, PRELOAD_ONLY), so the four-element full
            // form is always shown.
            dialog.show();

            WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
            windowParams.copyFrom(dialog.getWindow().getAttributes());

            // Compatibility mode uses the full screen width in portrait and the width divided by
            // 1.5 in landscape (1920px gives 1280px), with the full screen height.
            if (RuntimeConfig.isCompatibilityMode()) {
                windowParams.width = RuntimeConfig.getCurrentWidthPx();

                if( !RuntimeConfig.isPortrait() ) {
                    windowParams.width = (int) (windowParams.width / 1.5);
                }

                windowParams.height = RuntimeConfig.getCurrentHeightPx();

                dialog.getWindow().setAttributes(windowParams);
            } else {

                // Otherwise portrait fills the parent's width, and landscape uses the screen
                // height as the width (1080px on a 1920×1080 screen); the height wraps the
                // content.
                if (RuntimeConfig.isPortrait()) {
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                } else {
                    dialog.getWindow().setLayout(RuntimeConfig.getCurrentHeightPx(), ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }

            dialog.getWindow().setGravity(Gravity.CENTER);
        }
    }
}
