/*
 * On start and on each update, sends four subscription requests that share one visibility value.
 * The value is true when no initial MCA is set, or when the input count of that MCA's slot is
 * above zero. The slot is the MCA's ordinal minus one. The controller reports itself unavailable
 * and never closed.
 */
package app.mixer.control;

import app.assignments.McaManager;
import app.mixer.sync.ChannelProvider;
import app.mixer.sync.MuteLinkProvider;
import app.pager.FragmentHost;
import app.subscription.RequesterController;
import app.wifi.stub.ConsoleLinkException;
import appcore.AppComponents;

public class MonitorSendsControl extends RequesterController {
    private final McaManager mcaStatus = AppComponents.getInstance().getEventBus().findModule(McaManager.class);
    MuteLinkProvider channelSpec = (MuteLinkProvider) getCrossSubscriber();
    ChannelProvider controlSpec = (ChannelProvider) getLocalSubscriber();

    public MonitorSendsControl(String title, FragmentHost host) {
        super(title, host);
    }

    @Override // app.subscription.RequesterController
    protected void onUpdate(Object... args) throws ConsoleLinkException {
        McaManager.McaId currentMca = this.mcaStatus.getInitialMca();
        // Short-circuit: with NO_MCA the input count is never read, so ordinal minus one is only
        // computed for a real MCA. For example, an MCA with ordinal 2 reads slot 1.
        boolean visible = currentMca == McaManager.McaId.NO_MCA || this.mcaStatus.getInputCount(currentMca.ordinal() - 1) > 0;
        dispatchSubscription(2003, false, -1, visible);
        dispatchSubscription(2005, false, -1, visible);
        dispatchSubscription(1005, false, 10, visible);
        dispatchSubscription(1004, false, -1, visible);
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
