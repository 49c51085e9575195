package app.subscription;

import android.app.Activity;
import android.util.SparseArray;

import app.connection.Connection;
import app.pager.FragmentHost;
import app.wifi.stub.ConsoleLinkException;
import app.wifi.control.WifiMonitor;
import appcore.AppComponents;
import dialogs.DialogHelper;
import osc.subscription.Subscription;
import subscription.SubscriptionManager;
import wifi.ConnectivityTracker;

import java.io.IOException;

/**
 * Abstract base class for controllers, subscribing/unsubscribing/updating
 * mixer components through their own connection.
 */
public abstract class RequesterController implements Subscriber {
	
	// ---------------------------------------------
	// inner classes
	// ---------------------------------------------
	
	public enum UiEvent {
		
		/**
		 * Used as a key in key/value argument lists read by findFlag.
		 */
		AlbeRixSelectionDialogIsVisible,
	}
	
	
	// ---------------------------------------------
	// members
	// ---------------------------------------------
	
	protected FragmentHost uiContext;
	private final String requesterName;
	private SubscriptionManager connection;
	private final ConnectivityTracker connectionMonitor;
	private final CrossSubscriber crossSubscriber;
	private final LocalSubscriber localSubscriber;
	/**
	 * Latest local sub per identifier. Only the local dispatch path stores entries here.
	 */
	private final SparseArray<Subscription> subscriptions;
	
	
	// ---------------------------------------------
	// constructors
	// ---------------------------------------------
	
	/**
	 * Standard constructor.
	 * @param requesterName the name used as caller name for local subscriptions.
	 * @param uiContext the UI context of this controller.
	 */
	public RequesterController(String requesterName, FragmentHost uiContext) {
		super();
		// Subscribers and the tracker come from app-wide singletons, so all controllers share
		// them.
		this.connectionMonitor = ConnectivityTracker.getInstance();
		this.localSubscriber = AppComponents.getInstance().getLocalSubscriber();
		this.crossSubscriber = AppComponents.getInstance().getCrossSubscriber();
		this.subscriptions = new SparseArray<>();
		this.requesterName = requesterName;
		this.uiContext = uiContext;
		
		// Validation runs after the fields are assigned. A failure still throws from the
		// constructor.
		if (requesterName == null || requesterName.length() < 1) {
			throw new IllegalArgumentException("requester name must not be null or empty");
		}
		
		if (this.uiContext == null) {
			String msg = "uiContext must not be null, consider to implement the interface"
					+ " if dering is not possible";
			throw new IllegalArgumentException(msg);
		}
	}
	
	
	// ---------------------------------------------
	// abstract methods
	// ---------------------------------------------
	
	protected abstract void onStart(Object... args) throws ConsoleLinkException;
	
	protected abstract void onPrepareStop();
	
	protected abstract void onUpdate(Object... args) throws ConsoleLinkException;
	
	
	// ---------------------------------------------
	// methods
	// ---------------------------------------------
	
	protected static boolean isValidArgs(Object... args) {
		// Args must be non-empty key/value pairs. (event, true) passes. (event) or no args fail.
		if (args != null 
						&& args.length > 0
						&& args.length % 2 == 0) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Looks up the Boolean value following the given event in a list of key/value pairs.
	 */
	protected static Boolean findFlag(UiEvent event, Object... args) {
		if (isValidArgs(args)) {
			// Steps over keys only. A key whose value is not Boolean is skipped and the search
			// continues.
			for (int i = 0; i < args.length - 1; i += 2) {
				if ((args[i] instanceof UiEvent)
						&& args[i] == event) {
					if (args[i + 1] instanceof Boolean) {
						return (Boolean)args[i + 1];
					}
				}
			}
		}
		// Null means the args were invalid or the event had no Boolean value.
		return null;
	}
	
	
	
	private final Subscription getSubscription(final int index) {
		return this.subscriptions.get(index);
	}
	
	private final void putSubscription(final int index, final Subscription sub) {
		this.subscriptions.put(index, sub);
	}
	
	/**
	 * Detaches the current UI context.
	 */
	@Override
	public final void detachUi() {
		// drop the reference to the UI context
		this.uiContext = null;
	}
	
	@Override
	public void start(Object... args) {
		// Cached local subs are dropped on every start, so the next dispatch creates new ones.
		this.subscriptions.clear();
		
		if (this.uiContext == null) {
			// don't start controller without UI context
			return;
		}
		
		try {
			// On failure no new connection is assigned, and onStart is not called.
			this.connection = new SubscriptionManager(uiContext);
		} catch (ConsoleLinkException e) {
			WifiMonitor.toggleWifi();
			// The UI context must be an Activity for the error dialog.
			DialogHelper.showConnectionError((Activity)this.uiContext);
			return;
		}
		
		// onStart may dispatch subscriptions, which use this.connection as their owner, so it must
		// run first.
		this.connection.start();
		
		try {
			onStart(args);
		} catch (ConsoleLinkException e) {
			DialogHelper.showConnectionError((Activity)this.uiContext);
		} 
	}
	

	@Override
	public final void setUiContext(FragmentHost context) {
		this.uiContext = context;
	}

	@Override
	public void stop() {
		
		// Disconnect is skipped unless connected, since no response would arrive.
		ConnectivityTracker.ConnectionState state = this.connectionMonitor.getConnectionState();
		if (state != ConnectivityTracker.ConnectionState.CONNECTED) {
			// don't interact with the connection in case we won't get any response 
			return;
		}
		
		if (this.connection != null) {
			try {
				// Disconnect failures are ignored.
				this.connection.disconnect();
			} catch (IOException | ConsoleLinkException e) {
			}
		}
	}
	
	@Override
	public void release(boolean destroySubscription) {
		// onPrepareStop runs even when no connection exists.
		onPrepareStop();
		
		if (this.connection == null) {
			return;
		}
		
		try {
			if (destroySubscription) {
				// unsubscribe and clear all subscriptions
				this.connection.unsubscribeAndClear();
			}
			else {
				// only remove all subscriptions in connection registry in order
				// to be able to reinitialize them
				this.connection.releaseSubscriptions();
			}
		} catch (IOException | ConsoleLinkException e) {
			// physical disconnect, in case it has not been disconnected before
			stop();
		}
		
		// Shutdown runs whether releasing succeeded or failed.
		this.connection.shutdown();
	}
	
	/**
	 * Returns true while thread is alive/running.
	 * @return returns true if connection exists and thread is alive.
	 */
	@Override
	public boolean isRunning() {
		// The field is read once, so the null check and isAlive see the same connection.
		Thread conn = this.connection;
		return conn != null && conn.isAlive();
	}

	@Override
	public final Connection getConnection() {
		return this.connection;
	}

	
	@Override
	public void update(Object... args) {
		// onUpdate runs only while the connection thread is alive. Otherwise the update is
		// dropped.
		if (this.isRunning()) {
			try {
				onUpdate(args);
			} catch (ConsoleLinkException ex) {
				WifiMonitor.toggleWifi();
				DialogHelper.showConnectionError((Activity)this.uiContext);
			}
		}
	}
	
	/**
	 * Returns the cross subscriber, cast to the type expected by the caller.
	 * @param <T>
	 * @return returns interface for cross subscriptions
	 */
	protected final <T extends CrossSubscriber> T getCrossSubscriber() {
		// Unchecked cast. A wrong T throws ClassCastException at the caller's assignment.
		return (T)this.crossSubscriber;
	}
	
	/**
	 * Returns the local subscriber, cast to the type expected by the caller.
	 * @param <T>
	 * @return returns interface for local subscriptions
	 */
	protected final <T extends LocalSubscriber> T getLocalSubscriber() {
		return (T)this.localSubscriber;
	}
	
	
	/**
	 * Dispatches a subscription either to the local or to the cross subscriber,
	 * depending on where the identifier is registered.
	 * @param identifier The controller specific sub identifier.
	 * @param active May be null, in which case the anchors default is used.
	 * @param priority
	 * @param args the arguments used to build up the subscription.
	 */
	
	protected final void dispatchSubscription(final int identifier, final Boolean active, 
			final int priority, final Object... args) throws ConsoleLinkException {
		
		// The local subscriber is checked first. An identifier registered in both goes local.
		if (this.localSubscriber.hasAnchor(identifier)) {
			// dispatch to local subscriptions controller
			Subscription cached = getSubscription(identifier);
			// A null cached sub leads to creation. A non-null one is updated.
			Subscription recent = this.localSubscriber.dispatch(
					cached, 
					identifier,
					this.connection, 
					this.requesterName, 
					active,
					priority, 
					args);
			// Stored even when null, so a released sub is forgotten and recreated next time.
			putSubscription(identifier, recent);
		}
		else {
			
			if (this.crossSubscriber.hasAnchor(identifier)) {
				// dispatch to cross subscriptions controller
				this.crossSubscriber.dispatch(
						identifier, 
						this.connection, 
						active, 
						priority, 
						args);
			}
			else {
				throw new IllegalArgumentException("the given identifier "
						+ "is neither registered as a cross sub, nor registered as a local sub");
			}
		}
		
	}
	
}
