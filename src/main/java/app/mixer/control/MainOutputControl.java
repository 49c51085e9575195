/*
 * On start and on each update, sends eight subscription requests whose last argument follows
 * whether an MCA is current. Requests 2005 and 2003 get that flag, 1008 to 1012 get its inverse,
 * and 1007 always gets true. Update also counts MCA inputs and reads the bus link under a lock on
 * the shared selection state. The controller reports itself unavailable and never closed.
 */
package app.mixer.control;

import app.assignments.McaManager;
import app.alberix.AlbeRixState;
import app.mixer.sync.ChannelProvider;
import app.mixer.sync.MuteLinkProvider;
import app.pager.FragmentHost;
import app.subscription.RequesterController;
import app.wifi.stub.ConsoleLinkException;
import appcore.AppComponents;
import device.BusSelection;

public class MainOutputControl extends RequesterController {
    private final McaManager mcaStatus = AppComponents.getInstance().getEventBus().findModule(McaManager.class);
    MuteLinkProvider channelSpec = (MuteLinkProvider) getCrossSubscriber();
    ChannelProvider controlSpec = (ChannelProvider) getLocalSubscriber();

    public MainOutputControl(String title, FragmentHost host) {
        super(title, host);
    }

    /**
     * Counts how many of MCA inputs 0 to 3 report exactly one. With no manager the count is 0, so
     * the result lies in 0 to 4.
     */
    private int countActiveMca() {
        McaManager mcaManager = this.mcaStatus;
        if (mcaManager != null) {
            int count = 0;
            for (int i = 0; i < 4; i++) {
                if (mcaManager.getInputCount(i) == 1) {
                    count++;
                }
            }
            return count;
        }
        return 0;
    }

    /**
     * Holds the monitor of the shared BusSelection while reading both the bus and the link flag.
     * Any code synchronizing on the same object therefore cannot run between the two reads.
     */
    private boolean isSelectedBusLinked() {
        BusSelection busSelection = AlbeRixState.getInstance();
        synchronized (busSelection) {
            boolean selected = true;
            // A selected bus of zero or less counts as unlinked, whatever isSelectionLinked returns.
            if (busSelection.getSelectedBus() <= 0) {
                selected = false;
            }
            if (!selected) {
                return false;
            }
            return busSelection.isSelectionLinked();
        }
    }

    @Override // app.subscription.RequesterController
    protected void onUpdate(Object... args) throws ConsoleLinkException {
        // Precondition: the McaManager module must have been found, since getCurrentMca is called
        // on it directly.
        boolean hasMca = this.mcaStatus.getCurrentMca() != McaManager.McaId.NO_MCA;
        int mcaUsers = countActiveMca();
        boolean linked = isSelectedBusLinked();
        dispatchSubscription(2005, false, 10, Boolean.valueOf(hasMca));
        dispatchSubscription(2003, false, 10, Boolean.valueOf(hasMca));
        dispatchSubscription(1007, false, 10, true);
        dispatchSubscription(1008, false, 1, Boolean.valueOf(!hasMca));
        dispatchSubscription(1009, false, 2, Boolean.valueOf(!hasMca));
        dispatchSubscription(1010, false, 2, Boolean.valueOf(!hasMca));
        dispatchSubscription(1011, false, 2, Boolean.valueOf(!hasMca));
        dispatchSubscription(1012, false, 2, Boolean.valueOf(!hasMca));
    }

    @Override // app.subscription.RequesterController
    protected void onStart(Object... args) throws ConsoleLinkException {
        onUpdate(args);
    }

    @Override // app.subscription.RequesterController
    public boolean isAvailable() {
        return false;
    }

    @Override // app.subscription.RequesterController
    public boolean isClosed() {
        return false;
    }

    @Override // app.subscription.RequesterController
    protected void onPrepareStop() {
    }
}
