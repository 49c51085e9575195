/*
 * Shows a titled dialog holding either a default selection layout or a caller-supplied view, and
 * caches it for the FragmentHost that last ran it. It tells that host the dialog is visible (true)
 * just before showing it, and hidden (false) on confirm, cancel or dismiss. onRun builds the
 * dialog when needed, then either only preloads it or shows it sized from RuntimeConfig. dismiss
 * clears both the host and the dialog, so the next onRun rebuilds the dialog from scratch.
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

import com.velrario.android.control.app.xairq.R;

import app.pager.FragmentHost;
import app.subscription.RequesterController;
import appcore.RuntimeConfig;
import dialogs.UiAction;

/**
 * Builds the bus selection dialog once per host and reports its visibility to that host with
 * AlbeRixSelectionDialogIsVisible events.
 */
public class AlbeRixSelectionDialog implements UiAction {

    /**
     * Cached dialog; it is set back to null when the host changes or dismiss runs, so the next
     * onRun builds it again.
     */
    private AlertDialog dialog = null;

    /**
     * Receives the visibility events; onRun sets it, dismiss clears it, and onRun compares it with
     * equals to decide whether the cached dialog can be reused.
     */
    private FragmentHost host;

    public enum DialogLoadMode {
        PRELOAD_ONLY
    }

    /**
     * The null guard lets this run after dismiss has cleared the host without sending anything.
     */
    private void markHidden() {
        if (null != host) {
            host.sendEvent(RequesterController.UiEvent.AlbeRixSelectionDialogIsVisible, false);
        }
    }

    private void buildDialog(Resources resources, Context context, View customSection) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(resources.getString(R.string.dialog_alberix_selection_title));

        if (null == customSection) {
            // Without a custom view, the context must be an Activity so its inflater can build the
            // default layout; any other Context throws ClassCastException.
            Activity activity = (Activity) context;
            builder.setView(
                    activity.getLayoutInflater().inflate(R.layout.top_level_alberix_selection, null, false)
            );
        } else {
            builder.setView(customSection);
        }

        builder.setPositiveButton(resources.getString(R.string.dialog_alberix_selection_positive_button_lable), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                markHidden();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                markHidden();
            }
        });

        dialog = builder.create();
        // A touch outside the dialog cancels it, which reaches the cancel listener and so reports
        // the dialog hidden.
        dialog.setCanceledOnTouchOutside(true);
    }

    public void dismiss() {

        // instanceof is false for null, so the hidden event is sent only while a host is set.
        if( host instanceof FragmentHost ){
            markHidden();
        }

        host = null;

        if ( null != dialog ) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onRun(Context context, int resourceId, Object... params) {

        // The context must also be a FragmentHost; a different host drops the cached dialog so it
        // is rebuilt against the new context.
        FragmentHost h = (FragmentHost) context;
        if ( !h.equals( host ) ) {
            host = h;
            dialog = null;
        }

        Resources resources = context.getResources();


        if (null == dialog) {

            // A View as the first param replaces the default layout, but only when the dialog is
            // being built.
            if (null != params && params.length > 0 && params[0] instanceof View) {
                buildDialog(resources, context, (View) params[0]);
            } else {
                buildDialog(resources, context, null);
            }
        }

        // show the dialog unless it was only to be preloaded
        if (null == params ||
                ((params.length != 1 || params[0] != DialogLoadMode.PRELOAD_ONLY) && (params.length != 2 || params[1] != DialogLoadMode.PRELOAD_ONLY))) {
            // Preload is recognised only as the sole param or as the second of exactly two, e.g.
            // (view, PRELOAD_ONLY); with any other count the dialog is shown. The visible event is
            // sent before show.
            host.sendEvent(RequesterController.UiEvent.AlbeRixSelectionDialogIsVisible, true);
            dialog.show();

            WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
            windowParams.copyFrom(dialog.getWindow().getAttributes());

            // Compatibility mode copies the current attributes to keep other settings, then uses a
            // third of the screen width in landscape (1920px gives 640px) or half in portrait,
            // with the full screen height.
            if (RuntimeConfig.isCompatibilityMode()) {
                windowParams.width = RuntimeConfig.getCurrentWidthPx();

                if( !RuntimeConfig.isPortrait() ) {
                    windowParams.width /= 3;
                } else {
                    windowParams.width /= 2;
                }

                windowParams.height = RuntimeConfig.getCurrentHeightPx();

                dialog.getWindow().setAttributes(windowParams);
            } else {

                // Otherwise the width is two thirds of the screen in portrait (1080px gives 720px)
                // or half in landscape, and the height wraps the content.
                if (RuntimeConfig.isPortrait()) {
                    dialog.getWindow().setLayout((int) ((double) RuntimeConfig.getCurrentWidthPx() / 1.5), ViewGroup.LayoutParams.WRAP_CONTENT);
                } else {
                    dialog.getWindow().setLayout(RuntimeConfig.getCurrentWidthPx() / 2, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }

            dialog.getWindow().setGravity(Gravity.CENTER);
        }
    }
}
