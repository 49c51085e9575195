package app.mixer.control;

import app.mixer.sync.ChannelProvider;
import app.mixer.sync.MuteLinkProvider;
import app.pager.FragmentHost;
import app.subscription.RequesterController;
import app.wifi.stub.ConsoleLinkException;

/**
 * Sends two fixed requests without a visibility argument. Start and update send the same pair, so
 * it never depends on the MCA or bus state.
 */
public class TalkbackControl extends RequesterController {
    ChannelProvider controlSpec = (ChannelProvider) getLocalSubscriber();
    MuteLinkProvider channelSpec = (MuteLinkProvider) getCrossSubscriber();

    public TalkbackControl(String title, FragmentHost host) {
        super(title, host);
    }

    @Override // app.subscription.RequesterController
    protected void onUpdate(Object... args) throws ConsoleLinkException {
        dispatchSubscription(1003, false, 1);
        dispatchSubscription(1001, false, 1);
    }

    @Override // app.subscription.RequesterController
    protected void onStart(Object... args) throws ConsoleLinkException {
        // Start delegates to update, so the pair is sent again on every refresh.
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
