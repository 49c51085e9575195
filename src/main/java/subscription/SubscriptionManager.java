package subscription;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

import app.network2.NetworkChangeType;
import app.network2.DeviceConnection;
import app.network3.SocketManager;
import app.pager.FragmentHost;
import app.wifi.control.WifiMonitor;
import app.wifi.stub.ServiceSendException;
import app.wifi.stub.ConsoleLinkException;

import app.connection.Connection;

import choice.WidgetController;

import dialogs.DialogHelper;
import dialogs.UiAction;
import dialogs.UiThreadRunner;

import analyzer.AnalyzerActivity;

import models.ConsoleModel;

import osc.OscMessage;
import osc.OscPacket;
import osc.handler.AbstractOscListener;
import osc.subscription.Subscription;

import wifi.ConnectivityTracker;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manages subscription requests and renewals for a requester.  Runs as a thread that renews
 * expired subscriptions; when a subscription times out it suspends normal renewal, waits for the
 * device to answer an /info ping and then re-subscribes everything.
 */
public class SubscriptionManager extends Thread implements Connection, SubscriptionListener {
    
    /** Identifies this thread uniquely */
    private static int instanceCount = 0;
    
    /**
     * This is not final because shutdown clears it. The run loop and onDataReceived check for
     * null.
     */
    private FragmentHost requester;
    /** Remembers which subscriptions are shared by which SubscriptionManager instances */
    private static final Map<String, List<SubscriptionManager>> subscriptionsByPath = 
            Collections.synchronizedMap(
            new HashMap<String, List<SubscriptionManager>>()
            );
    
    /** When true, the subscription management thread halts everything and waits for a connection
     *  to be restored, re-subscribing all subscriptions as soon as may be */
    private static volatile boolean reconnecting = false;
    
    /**
     * Minimum gap in ms between /info pings while reconnecting.
     */
    private static long pingIntervalMillis = 500;
    /**
     * Starting at 0 lets the first ping go out at once.
     */
    private long lastPingTime = 0;
    
    private final UiThreadRunner activityHelper = new UiThreadRunner();
    
    /** When set, expired subscriptions no longer start the dead man's timer */
    private volatile boolean stopped = false;
    
    /**
     * SocketManager.getInstance() supplies the socket manager used for every send and listener
     * registration here.
     */
    private final SocketManager socketManager;
    
    /**
     * Iteration must hold the set's own lock, as synchronizedSet requires, or concurrent changes
     * can break the iterator.
     */
    private final Set<SubscriptionEntry> subscriptions = Collections.synchronizedSet(
            new HashSet<SubscriptionEntry>());
    
    /** Renewal and un-subscribe request types */
    private enum RequestType {
        RENEW ("/renew"),
        UNSUBSCRIBE ("/unsubscribe"),
        ;
        
        final String path;

        RequestType(String value) {
            path = value;
        }
        
        private String getPath() {
            return path;
        }
    };
    
    private final ConnectivityTracker connectionState = ConnectivityTracker.getInstance();
    
    /** Whether the subscriptions should all be re-sent on the next check */
    private boolean pendingRetry = false;
    
    /** Separate thread launched once the dead man's timeout is reached; it reports the timeout
     *  unless a ping response interrupts it first. */
    private Thread deadmansThread = null;
    
    /** Constructor for a runnable {@link SubscriptionManager} which renews the subscriptions
     * assigned to it and restores failed subscriptions using a dead man's switch technique.
     * @param requester host of the subscribing controllers; must also be an activity
     */
    public SubscriptionManager(FragmentHost requester)
    throws ConsoleLinkException
    {
        this.requester = requester;
        if (requester == null)
            throw new IllegalArgumentException("requester must not be null");
        // Dialogs and activity recreation cast the requester to Activity.
        if (!(requester instanceof Activity))
            throw new IllegalArgumentException("requester must also be an activity");
        socketManager = SocketManager.getInstance();
        
        /* Register a listener for pings so we can tell when the device answers again after the
         * dead man's timer fires */
        try {
            // The fields are read as name, address, model code and the value used for the version
            // check. A known model with a supported version reports the device's answer.
            socketManager.getLocalFramer().addListener("/info",
                    new AbstractOscListener(connectionState.getDeviceConnection().getIpAddress(),
                            "subscription ping") { 
                        @Override
                        public void onArguments(String fields[]) {
                            DeviceConnection networkInfo = ConnectivityTracker.getInstance()
                                    .getDeviceConnection();
                            networkInfo.setDeviceName(fields[0]);
                            networkInfo.setDeviceAddress(fields[1]);
                            networkInfo.setModel(ConsoleModel.fromCode(fields[2]));
                            networkInfo.setFirmwareVersion(fields[3]);
                            if (networkInfo.getModel() != null && 
                                    networkInfo.getModel() != ConsoleModel.UNKNOWN &&
                                    ConsoleModel.isSupportedVersion(fields[3])) {
                                WifiMonitor.handleStateEvent(NetworkChangeType.DEVICE_RESPONSE_TO_DEADMANS_HANDLE);
                            }
                        }
            });
        } catch (SocketException ex) {
            // Socket failures surface as ConsoleLinkException, the only checked failure callers
            // handle.
            throw new ConsoleLinkException();
        }
        
        // The name combines the host's simple class name with a running instance count.
        setName("ConsoleSubscriptionsThread_" + requester.getClass().getSimpleName() + 
                "_" + instanceCount++);
    }
    
    private void renewSubscription(SubscriptionEntry sub) throws SocketException, ConsoleLinkException
    {
        sendRequest(RequestType.RENEW, sub);
    }
    
    private void recreateActivity() {
        /* recreate() is only available in API 11 and newer */
        activityHelper.runOnUi(new UiAction()
        {
            @SuppressLint("NewApi")
            @Override
            public void onRun(Context requester, int messageId, Object... objects)
            {
                // recreate() is called directly from API 11. Older releases look it up by
                // reflection and give up silently when it is missing or fails.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    ((Activity)SubscriptionManager.this.requester).recreate();
                } else {
                    Method m = null;
                    try {
                        m = Activity.class.getMethod("recreate");
                    } catch (SecurityException | NoSuchMethodException e) {
                        return;
                    }
                    if (m != null && SubscriptionManager.this.requester != null) {
                        try {
                            m.invoke(SubscriptionManager.this.requester);
                        } catch (IllegalArgumentException | IllegalAccessException 
                                | InvocationTargetException e) {;}
                    }
                }
            }
        }, (Activity)requester, null, null, -1);
    }
    
    /**
     * Marks the subscription with the given path as just updated so its timeout is refreshed.
     * @param path the subscription id
     * @return the versioned subscription name; null if not found
     */
    private String touchSubscription(String path)
    {
        synchronized(subscriptions)
        {
            for(SubscriptionEntry existingSub : subscriptions)
            {
                if (existingSub.getSubscription().getSubId().equals(path))
                {
                    existingSub.markUpdateTime();
                    return existingSub.getSubscriptionName();
                }
            }
            return null;
        }
    }
    
    private void touchAllSubscriptions() {
        synchronized(subscriptions) {
            for(SubscriptionEntry sub : subscriptions)
                sub.markUpdateTime();
        }
    }
    
    /** Finds the next subscription to renew and starts renewing it */
    private void resubscribeNext() throws ConsoleLinkException
    {
        if (subscriptions.isEmpty())
            return;
        
        SubscriptionEntry nextNondirty = null;
        synchronized(subscriptions)
        {
            /* Find any old pending entry first */
            for(SubscriptionEntry sub : subscriptions) {
                // A resent entry is always chosen before any other. If none is active, the last
                // entry iterated is used. Set order is unspecified.
                if (sub.getSubscription().isResent()) {
                    nextNondirty = sub;
                    break;
                }
            }
            /* Otherwise take the first active one, or the last entry if none is active */
            if (nextNondirty == null) {
                Iterator<SubscriptionEntry> iterator = subscriptions.iterator();
                while (iterator.hasNext()) {
                    nextNondirty = iterator.next();
                    if (nextNondirty.getSubscription().isActive())
                        break;
                }
            }
        } /* end synchronized subscription changes */
        
        if (nextNondirty != null)
        {
            nextNondirty.getSubscription().setResent(true);
            sendSubscribe(nextNondirty);
        }
    }
    
    private void sleepQuietly(long postSendDelayMs)
    {
        try {
            Thread.sleep(postSendDelayMs);
        } catch (InterruptedException e) {
            // Restores the interrupt on this manager's thread so the run loop's
            // Thread.interrupted() check ends it.
            interrupt();
        }
    }
    
    /**
     * Adds the provided subscription to the list of active subscriptions and sends it; an
     * existing subscription with the same id is replaced by its next version.
     * @param subscription new subscription values
     * @return the subscription version, or -1 if the subscription is new or not sent
     * @throws ConsoleLinkException if the message could not be sent
     */
    private int subscribeInternal(Subscription subscription, boolean firstSubscription) throws ConsoleLinkException
    {
        if (subscription == null)
            return -1;
        // A manager whose thread has not started or has finished accepts nothing.
        if (!isAlive())
            return -1;
        
        SubscriptionEntry existingSub = null;
        // subscribeAll fixes firstSubscription before its loop. When the set was empty at that
        // point, the whole batch skips the lookup for existing entries.
        if (!subscriptions.isEmpty() || !firstSubscription)
            existingSub = takeSubscription(subscription.getSubId());
        
        int version = -1;
        if (existingSub != null) {
            // The old entry was already removed, and unsubscribed unless still shared. It is
            // re-registered under its next version, with the new subscription's message and
            // listener when new values were given. Only new entries return -1.
            version = existingSub.nextVersion();
            if (existingSub.getSubscription() != subscription)
                existingSub = new SubscriptionEntry(subscription, version);
        } else {
            existingSub = new SubscriptionEntry(subscription, 0);
        }
        registerSubscription(existingSub);
        return version;
    }
    
    private void registerSubscription(SubscriptionEntry sub) throws ConsoleLinkException {
        /* Registers the subscription's listener for its path */
        final listener.SubscriptionListener l = sub.getSubscription().getListener();
        try {
            // The listener is added before the subscribe is sent, so replies to it have a handler.
            socketManager.getLocalFramer().addListener(l.getPath(), l);
        } catch (SocketException ex) {
            /* A socket failure is reported as a network problem */
            throw new ConsoleLinkException();
        }
        
        subscriptions.add(sub);
        notifySharedSubscribers(sub, this);
        sendSubscribe(sub);
    }
    
    private void sendSubscribe(SubscriptionEntry sub) throws ConsoleLinkException {
        // Both stamps are reset, so a fresh send is neither renewed within 3 seconds nor counted
        // as expired.
        sub.markRequestTime();
        sub.markUpdateTime(); /* Needs expiration so we know if it should be cleared and refreshed */
        sub.getSubscription().resetChanged(); /* the data changed flag is cleared before sending */
        OscPacket msg = sub.getSubscription().getMessage();
        try {
            socketManager.getLocalSender().send(msg);
        } catch(SocketException ex) {
            throw new ConsoleLinkException();
        } catch (ServiceSendException ex) {
            throw new ConsoleLinkException();
        }
    }
    
    /** For shareable subscriptions, registers the parent as a subscriber of the path; if other
     * {@link SubscriptionManager} instances hold the same path, their matching entries are touched
     * and those instances are dropped from the path's subscriber list. */
    private static void notifySharedSubscribers(SubscriptionEntry sub, SubscriptionManager parent)
    {
        if (sub.getSubscription().isCross()) {
            final Map<SubscriptionManager, List<SubscriptionEntry>> subsPendingRemovals = new LinkedHashMap<>();
            
            /* Other instances only need checking when more than one shares this path */
            if (parent.addSubscriber(sub.getSubscription().getSubId()) > 1)
            {
                // Removals are collected first and applied after the loop. removeSubscriber
                // changes the very list being iterated here.
                for (SubscriptionManager otherInstance : subscriptionsByPath
                        .get(sub.getSubscription().getSubId()))
                {
                    if (!otherInstance.equals(parent))
                    {
                        final List<SubscriptionEntry> subsPendingRemoval = new ArrayList<>();
                        synchronized (otherInstance.subscriptions) {
                            for(SubscriptionEntry otherSubscription : otherInstance.subscriptions)
                            {
                                if (otherSubscription.getSubscription().isCross() &&
                                        otherSubscription.getSubscription().getSubId()
                                        .equals(sub.getSubscription().getSubId()))
                                {
                                    // The other instance's matching entries get a fresh update
                                    // time. removeSubscriber then drops that instance from the
                                    // path once per matching entry.
                                    otherSubscription.markUpdateTime();
                                    subsPendingRemoval.add(otherSubscription);
                                }
                            }
                        }
                        if (subsPendingRemoval.size() > 0) {
                            subsPendingRemovals.put(otherInstance, subsPendingRemoval);
                        }
                    }
                }
            }
            /* Drop the other instances from the shared path */
            for(SubscriptionManager manager : subsPendingRemovals.keySet()) {
                for(SubscriptionEntry si : subsPendingRemovals.get(manager))
                    removeSubscriber(si.getSubscription().getSubId(), manager);
            }
        }
    }
    
    /** Renews each subscription whose last request is more than 3 seconds old; stops at the
     * first failure */
    private void renewExpiredSubscriptions() {
        synchronized(subscriptions) {
            for(SubscriptionEntry subInfo : subscriptions) {
                // sendRequest restamps the request time, so each entry is renewed again about 3
                // seconds after its last renewal.
                if (subInfo.getTimeSinceRequest() <= 3000)
                    continue;
                
                /* Time to renew this subscription */
                try {
                    renewSubscription(subInfo);
                    continue;
                } catch (IOException e) {
                    WifiMonitor.toggleWifi();
                    DialogHelper.showConnectionError((Activity)requester);
                } catch (ConsoleLinkException ex) {
                    WifiMonitor.toggleWifi();
                    DialogHelper.showConnectionError((Activity)requester);
                }
                // After the first failure the remaining entries wait for the next pass.
                break;  // one failed, don't try another
            }
        }
    }
    
    /** Unsubscribes each subscription and sends its subscription message again */
    private void resubscribeAll() throws SocketException, ConsoleLinkException {
        synchronized(subscriptions) {
            for(SubscriptionEntry entry : subscriptions) {
                // unsubscribe sends the versioned name. sendSubscribe then resets both stamps.
                unsubscribe(entry);
                
                sendSubscribe(entry);
            }
        }
    }
    
    private void clearSubscriptionCache() {
        // The map is static, so this clears the shared paths of every instance, not only this one.
        subscriptionsByPath.clear();
    }
    
    private static int removeSubscriber(String subscriptionPath, SubscriptionManager manager) {
        if (subscriptionsByPath.containsKey(subscriptionPath))
        {
            int remainingSubscribers;
            subscriptionsByPath.get(subscriptionPath).remove(manager);
            remainingSubscribers = subscriptionsByPath.get(subscriptionPath).size();
            // List.remove drops one occurrence. The path key is removed when its list empties. An
            // unknown path also yields 0.
            if (remainingSubscribers < 1)
            {
                subscriptionsByPath.remove(subscriptionPath);
                remainingSubscribers = 0;
            }
            return remainingSubscribers;
        }
        return 0;
    }
    
    /** Sends a request of type renew or un-subscribe; without a subscription no path is sent */
    private void sendRequest(RequestType type, SubscriptionEntry sub)
            throws SocketException, ConsoleLinkException
    {
        final List<Object> subPath;
        if (sub != null) {
            sub.markRequestTime();
            subPath = new ArrayList<Object>();
            subPath.add(sub.getSubscriptionName());
        } else {
            // A null argument list sends the bare path. unsubscribeAndClear uses this for a single
            // /unsubscribe.
            subPath = null;
        }
        final OscMessage msg = new OscMessage(type.getPath(), subPath);
        try {
            socketManager.getLocalSender().send(msg);
        } catch (ServiceSendException ex) {
            throw new ConsoleLinkException();
        }
    }
    
    private void unsubscribe(SubscriptionEntry subInfo) throws SocketException, ConsoleLinkException
    {
        sendRequest(RequestType.UNSUBSCRIBE, subInfo);
    }
                
    /** Adds this instance of {@link SubscriptionManager} as a subscriber for the provided path
     * and returns the number of subscribers */
    private int addSubscriber(String subscriptionPath) {
        int remainingSubscribers = 0;
        if (subscriptionsByPath.containsKey(subscriptionPath))
        {
            remainingSubscribers = 0;
            // The returned count includes this instance.
            subscriptionsByPath.get(subscriptionPath).add(this);
            remainingSubscribers = subscriptionsByPath.get(subscriptionPath).size();
        } else {
            List<SubscriptionManager> list = new ArrayList<SubscriptionManager>();
            list.add(this);
            subscriptionsByPath.put(subscriptionPath, list); /* starts at 1 */
            remainingSubscribers = 1;
        }
        return remainingSubscribers;
    }
    
    private void checkSubscriptions()
    {
        synchronized(subscriptions)
        {
            if (!reconnecting && pendingRetry) // the device answered again after a timeout
            {
                try {
                    resubscribeAll();
                    pendingRetry = false;
                } catch (ConsoleLinkException e) {
                    reconnecting = true;
                    pendingRetry = true;
                    DialogHelper.showConnectionError((Activity)requester);
                } catch (SocketException e) {
                    reconnecting = true;
                    pendingRetry = true;
                } catch (IOException e) {
                    reconnecting = true;
                    pendingRetry = true;
                }
            }
            
            else
            {
                /* The update timeout is 500ms plus 150ms per priority level; an active,
                 * unchanged subscription with no data after that starts the dead man's timer. */
                for(SubscriptionEntry subInfo : subscriptions)
                {
                    long updateTimeout = getTimeoutMillis(subInfo.getSubscription().getPriority());
                    
                    // A timeout needs an active, unchanged subscription with no data past its
                    // window.
                    if (!stopped && AnalyzerActivity.timeoutDetection &&
                            subInfo.getSubscription().isActive()
                            && !subInfo.getSubscription().isChanged()
                            && subInfo.getTimeSinceUpdate() > updateTimeout) /* has expired */
                    {
                        startDeadmansTimer();
                        reconnecting = true;
                        pendingRetry = true;
                        break;
                    }
                    
                    else if (subInfo.getTimeSinceUpdate() > 6000)
                    {
                        refreshSubscription(subInfo);
                    }
                }
            }
        } /* end synchronized subscription changes */
    }

    /**
     * Failures are reported and not rethrown, so the check loop keeps going.
     */
    private void refreshSubscription(SubscriptionEntry sub)
    {
        /* Update timeouts first so things don't get stalled */
        sub.markRequestTime();
        sub.markUpdateTime();
        try {
            sendSubscribe(sub);
        } catch (ConsoleLinkException e) {
            WifiMonitor.toggleWifi();
            DialogHelper.showConnectionError((Activity)requester);
        }
    }
    
    /** Started when a subscription times out; waits 800ms and then reports the dead man's
     *  timeout unless a ping response interrupts the wait */
    private void startDeadmansTimer()
    {
        // The wait is interrupted when onSubscriptionChanged sees the device answer before 800ms
        // pass.
        deadmansThread = new Thread(new Runnable()
        {
            public void run()
            {
                try { // wait remainder of timeout interval here; deadman's timeout expired
                    Thread.sleep(800);
                } catch (InterruptedException e) {
                    // sleep clears the interrupt flag, so it is set again here.
                    // Thread.interrupted() below then skips the timeout report.
                    deadmansThread.interrupt();
                }
                if (!Thread.interrupted())
                {
                    // deadman's timeout expired and device is still not reachable on 
                    // the network, so back to connection establishment
                    WifiMonitor.handleStateEvent(NetworkChangeType.TIMEOUT_ON_DEADMANS_HANDLE);
                }
            } /* end run */
        });
        deadmansThread.start();
    }
    
    /**
     * Finds and removes the subscription with the given id and unsubscribes it, unless it is
     *  shared and another {@link SubscriptionManager} still uses it.
     * @throws ConsoleLinkException if the un-subscribe request could not be sent
     */
    public SubscriptionEntry takeSubscription(String path) throws ConsoleLinkException
    {
        synchronized(subscriptions)
        {
            Iterator<SubscriptionEntry> i = subscriptions.iterator();
            
            while(i.hasNext()) 
            {
                SubscriptionEntry sub = i.next();
                if (sub.getSubscription().getSubId().equals(path))
                {
                    /* Remove immediately */
                    i.remove();
                    
                    /* Un-subscribe if this sub is no longer needed */
                    if (!sub.getSubscription().isCross() || 
                            removeSubscriber(sub.getSubscription().getSubId(), this) < 1)
                    {
                        try {
                            unsubscribe(sub);
                        } catch (SocketException e) {
                            throw new ConsoleLinkException();
                        } catch (IOException ex) {
                            throw new ConsoleLinkException();
                        }
                    }
                    // The entry is returned even when it stayed subscribed for another manager.
                    // null means no entry had this id.
                    return sub;
                }
            }
        }
        
        return null;
    }
    
    /** Marks the device link as connected and, while the tracker is connected but the device
     *  link was not, sends an /info ping */
    public void checkConnection() throws ConsoleLinkException
    {
        DeviceConnection.ConnectionStatus connected = DeviceConnection.ConnectionStatus.CONNECTED;
        NetworkChangeType change = connectionState.updateDeviceState(connected);
        if (change == NetworkChangeType.DEVICE_CONNECTION_STATUS_BECAME_ESTABLISHED) {
            WifiMonitor.notifyListeners(change);
        }
        // The ping goes out only when the tracker is connected, the device link is not, and the
        // tracker is not suspended.
        if (connectionState.getConnectionState() == ConnectivityTracker.ConnectionState.CONNECTED
                && connectionState.getDeviceConnection().getStatus() != connected
                && !connectionState.isAvailable())
        {
            try {
                SocketManager.getInstance().getLocalSender().send(new OscMessage("/info"));
            } catch (SocketException e) {
                throw new ConsoleLinkException();
            } catch (ServiceSendException ex) {
                throw new ConsoleLinkException();
            }
        }
    }
    
    public void subscribeAll(Set<Subscription> newSubscriptions)
            throws ConsoleLinkException
    {
        boolean noneSubscribed = subscriptions.isEmpty();
        for(Subscription sub : newSubscriptions) {
            subscribeInternal(sub, noneSubscribed);
        }
    }
    
    /**
     * Defers to {@link #subscribeInternal(Subscription, boolean)}.
     * @param newSubscription new subscription values
     * @throws ConsoleLinkException if the message could not be sent and
     *  the console needs to be checked.
     */
    public final int subscribe(Subscription newSubscription)
            throws ConsoleLinkException
    {
        return subscribeInternal(newSubscription, false);
    }
    
    /** Keeps expired subscriptions from starting the dead man's timer */
    public void stopMonitoring() {
        // Only the dead man's timer is suppressed. Renewals and 6 second re-sends continue.
        stopped = true;
    }
    
    /** Performs a hard stop */
    public void shutdown() {
        // The interrupt and the null requester each end the run loop. The null requester also
        // turns onDataReceived into a no-op.
        interrupt();
        requester = null;
    }
    
    public FragmentHost getRequester() {
        return requester;
    }
    
    /** Signals a controller that has requested data that its target data item has shown up */
    @Override
    public final void onSubscriptionChanged(String subscriptionName)
    {
        touchSubscription(subscriptionName); // refreshes the update timeout
        
        if (reconnecting)
        {
            /* Sends an /info ping at most once every 500ms */
            if (System.currentTimeMillis() > lastPingTime + pingIntervalMillis)
            {
                lastPingTime = System.currentTimeMillis();
                try {
                    socketManager.getLocalSender().send(
                            new OscMessage("/info")
                    );
                } catch (SocketException e) {
                    WifiMonitor.toggleWifi();
                    DialogHelper.showConnectionError((Activity)requester);
                    // A socket failure skips the reconnect check for this call. A send failure
                    // only shows the dialog and continues.
                    return;
                } catch (ServiceSendException ex) {
                    DialogHelper.showConnectionError((Activity)requester);
                }
            }
            
            // This repeats the /info listener's model check and is taken as the device answering
            // again.
            if (connectionState.getDeviceConnection().getModel() != null 
                    && connectionState.getDeviceConnection().getModel() != ConsoleModel.UNKNOWN
                    && ConsoleModel.isSupportedVersion(connectionState.getDeviceConnection().getFirmwareVersion()))
            {
                /* The deadman's timer may have been started; if it is still running, stop it */
                if (deadmansThread != null && deadmansThread.isAlive())
                    deadmansThread.interrupt();
                
                // Both flags are cleared before resubscribing, so a failure can set them again.
                reconnecting = false;
                pendingRetry = false;
                
                try {
                    resubscribeAll();
                } catch (ConsoleLinkException ex) {
                    reconnecting = true;
                    pendingRetry = true;
                    DialogHelper.showConnectionError((Activity)requester);
                } catch (SocketException e) {
                    reconnecting = true;
                    pendingRetry = true;
                } catch (IOException e) {
                    reconnecting = true;
                    pendingRetry = true;
                }
            }
        } else {
            // Outside reconnecting, a failed model check puts this manager into reconnecting.
            if (connectionState.getDeviceConnection().getModel() == null 
                    || connectionState.getDeviceConnection().getModel() == ConsoleModel.UNKNOWN
                    || !ConsoleModel.isSupportedVersion(connectionState.getDeviceConnection()
                            .getFirmwareVersion()))
            {
                reconnecting = true;
                pendingRetry = true;
            }
        }
    }
    
    /**
     * Passes the received pages to the requester, if there still is one
     * @param pages received pages
     */
    @Override
    public final void onDataReceived(List<WidgetController> pages)
    {
        if (requester != null) {
            requester.refreshWidgets(pages);
        }
    }
    
    public void disconnect() throws SocketException, ConsoleLinkException
    {
        // Subscriptions are released only while connected. The local socket is closed in every
        // case.
        try {
            if (connectionState.getConnectionState() == ConnectivityTracker.ConnectionState.CONNECTED)
            {
                unsubscribeAndClear();
            }
        } finally {
            socketManager.closeLocal();
        }
    }

    private static long getTimeoutMillis(int priority) {
        // Long literals keep the arithmetic in long. Priority 0 gives 500ms and priority 3 gives
        // 950ms.
        return 500l + (priority * 150l);
    }
    
    /** Subscription management loop: renews and checks the subscriptions, or re-subscribes them
     * one at a time while reconnecting */
    @Override
    public void run()
    {
        /* Enter subscription management loop */
        while (!Thread.interrupted() && requester != null
                && connectionState.getConnectionState() == ConnectivityTracker.ConnectionState.CONNECTED)
        {
            // reconnecting is static, so a timeout seen by any instance moves every instance into
            // this branch.
            if (reconnecting)
            {
                // Setting pendingRetry here makes checkSubscriptions resubscribe everything once
                // normal cycling resumes.
                pendingRetry = true;
                try {
                    resubscribeNext();
                } catch (ConsoleLinkException ex) {
                    WifiMonitor.toggleWifi();
                    DialogHelper.showConnectionError((Activity)requester);
                    break;
                } catch (IllegalStateException e) {
                    /* Recreate the activity where the API supports it */
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        recreateActivity();
                    }
                    break;
                }
                
                /* Slow down the process */
                sleepQuietly(1000);
                
                /* Reconnected meanwhile: reset the update timeouts */
                if (!reconnecting)
                {
                    touchAllSubscriptions();
                }
                
            } /* don't go through normal update cycle while reconnecting */
            
            else
            {
                renewExpiredSubscriptions();
                
                /* Timeout values for waiting for an update */
                checkSubscriptions();
    
                sleepQuietly(100);
            }
        }
    }
    
    /**
     * 
     * @throws SocketException if /unsubscribe couldn't be sent via OSC sender
     */
    public void unsubscribeAndClear() throws SocketException, ConsoleLinkException {
        synchronized(subscriptions)
        {
            for(SubscriptionEntry sub : subscriptions) {
                // notifySharedSubscribers first drops other instances sharing these paths. The
                // whole static map is then cleared.
                notifySharedSubscribers(sub, this);
            }
        }
        subscriptions.clear();
        clearSubscriptionCache();
        /* Sends a single /unsubscribe without a path */
        unsubscribe(null);
    }
    
    /** Unsubscribes every subscription that no other {@link SubscriptionManager} still shares,
     *  then clears the list */
    public void releaseSubscriptions() throws SocketException, ConsoleLinkException
    {
        synchronized(subscriptions)
        {
            // An exception from unsubscribe propagates before the clear below, so the set stays
            // filled.
            for(SubscriptionEntry sub : subscriptions)
            {
                /* Shared subscriptions still used by another manager stay subscribed */
                if (!sub.getSubscription().isCross() ||
                        removeSubscriber(sub.getSubscription().getSubId(), this) < 1)
                    unsubscribe(sub);
            }
        }
        subscriptions.clear();
    }

} /* end class SubscriptionManager */
