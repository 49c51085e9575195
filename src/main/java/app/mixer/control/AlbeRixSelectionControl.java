/*
 * Sends four subscription requests on start and on each update; start just runs update. Update
 * reads the selected bus from the shared AlbeRix state. It takes the dialog-visibility flag from
 * the event arguments when one is present and keeps it in a field, so later updates without the
 * flag reuse the last value. It checks orientation through the host activity's swipe controller,
 * and onPrepareStop clears the stored flag.
 */
package app.mixer.control;

import app.assignments.McaManager;
import app.alberix.AlbeRixState;
import app.mixer.sync.ChannelProvider;
import app.mixer.sync.MuteLinkProvider;
import app.pager.BaseSwipeActivity;
import app.pager.PageSwipeController;
import app.subscription.RequesterController;
import app.wifi.stub.ConsoleLinkException;
import appcore.AppComponents;
import appcore.RuntimeConfig;
import com.velrario.android.control.app.monitor.ui.screenbuildup.MainActivity;
import device.BusSelection;

import java.util.List;

public class AlbeRixSelectionControl extends RequesterController {
    private final BusSelection busSelection = AlbeRixState.getInstance();
    private final McaManager mcaStatus = AppComponents.getInstance().getEventBus().findModule(McaManager.class);
    MuteLinkProvider channelSpec = (MuteLinkProvider) getCrossSubscriber();
    ChannelProvider controlSpec = (ChannelProvider) getLocalSubscriber();
    /**
     * Set only when an update carries the dialog flag. Reset to false in onPrepareStop.
     */
    private boolean dialogVisible = false;

    public AlbeRixSelectionControl(String title, BaseSwipeActivity host) {
        super(title, host);
    }

    /**
     * True when any of MCA inputs 0 to 3 reports a count of exactly one. False when the manager
     * module was not found.
     */
    private boolean hasActiveMca() {
        McaManager mcaManager = this.mcaStatus;
        if (mcaManager != null) {
            for (int i = 0; i < 4; i++) {
                if (mcaManager.getInputCount(i) == 1) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    @Override // app.subscription.RequesterController
    protected void onPrepareStop() {
        this.dialogVisible = false;
    }

    @Override // app.subscription.RequesterController
    protected void onUpdate(Object... args) throws ConsoleLinkException {
        boolean hasMca = this.mcaStatus.getCurrentMca() != McaManager.McaId.NO_MCA;
        hasActiveMca();
        boolean hasSelectedBus = this.busSelection.getSelectedBus() > 0;
        Boolean dialogFlag = RequesterController.findFlag(RequesterController.UiEvent.AlbeRixSelectionDialogIsVisible, args);
        if (dialogFlag != null) {
            this.dialogVisible = dialogFlag.booleanValue();
        }
        boolean portrait = RuntimeConfig.isPortrait();
        // Casts the host to MainActivity, so this controller needs that activity as its host. The
        // swipe controller it returns may be null.
        PageSwipeController pageController = ((MainActivity) this.uiContext).getSwipeController(portrait);
        if (portrait) {
            if (pageController != null) {
                List<Integer> selectedPages = pageController.getSelectedPages();
                selectedPages.contains(0);
                selectedPages.contains(1);
            }
        } else {
            McaManager.McaId mcaId = this.mcaStatus.getInitialMca();
            if (mcaId != McaManager.McaId.NO_MCA) {
                this.mcaStatus.getInputCount(mcaId.ordinal() - 1);
            }
        }
        // Requests 2002 and 2000 always get true as their last argument.
        dispatchSubscription(2002, true, 1, true);
        dispatchSubscription(2000, false, 10, true);
        // 2001 is shown while the dialog is open or no bus is selected.
        dispatchSubscription(2001, false, 10, this.dialogVisible || !hasSelectedBus);
        // False only in landscape with the dialog open. For example, portrait with the dialog open
        // gives !(false && true) = true.
        dispatchSubscription(1000, false, 10, !(!portrait && this.dialogVisible));
    }

    @Override // app.subscription.RequesterController
    protected void onStart(Object... args) throws ConsoleLinkException {
        onUpdate(args);
    }

    @Override // app.subscription.RequesterController
    public boolean isAvailable() {
        return true;
    }

    @Override // app.subscription.RequesterController
    public boolean isClosed() {
        return false;
    }
}
