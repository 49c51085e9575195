/*
 * Requests the single subscription 2000 once on start, without a visibility argument. Updates and
 * stop preparation do nothing, and the controller always reports itself available and never
 * closed.
 */
package app.mixer.control;

import app.mixer.sync.MuteLinkProvider;
import app.pager.FragmentHost;
import app.subscription.RequesterController;
import app.wifi.stub.ConsoleLinkException;

public class HeadphoneControl extends RequesterController {
    /**
     * The base class's cross subscriber is cast at construction, so a non-null subscriber of
     * another type throws ClassCastException when the object is created.
     */
    MuteLinkProvider channelSpec = (MuteLinkProvider) getCrossSubscriber();

    public HeadphoneControl(String title, FragmentHost host) {
        super(title, host);
    }

    @Override // app.subscription.RequesterController
    protected void onUpdate(Object... args) {
    }

    @Override // app.subscription.RequesterController
    protected void onStart(Object... args) throws ConsoleLinkException {
        dispatchSubscription(2000, true, 10);
    }

    @Override // app.subscription.RequesterController
    public boolean isAvailable() {
        return true;
    }

    @Override // app.subscription.RequesterController
    public boolean isClosed() {
        return false;
    }

    @Override // app.subscription.RequesterController
    protected void onPrepareStop() {
    }
}
