/*
 * Pings a console by sending an OSC "/info" message and listening on a shared receiver from
 * SocketManager. An accepted answer or a 2-second timeout reports to
 * ConnectionManager.onPingResult and WifiMonitor. Both paths run while holding this instance's
 * lock, and whichever runs first nulls the receiver, so only one reports. Rejected answers show a
 * dialog once per address. scheduleRetry runs a separate delayed callback.
 */
package app.network;

import com.velrario.android.control.app.monitor.ui.screenbuildup.MainActivity;

import app.network2.NetworkChangeType;
import app.network3.SocketManager;
import app.wifi.control.WifiMonitor;
import app.wifi.stub.ServiceSendException;
import app.wifi.stub.ConsoleLinkException;
import models.ConsoleModel;
import network.PingRetryListener;
import osc.OscMessage;
import osc.OscReceiver;
import osc.OscSender;
import osc.handler.AbstractOscListener;

import java.net.InetAddress;
import java.net.SocketException;

public class DevicePinger {
  private static final DevicePinger instance = new DevicePinger();
  /**
   * Static and shared by all pings; the last address whose answer was rejected, cleared by an
   * accepted answer or clearRejectedDevice.
   */
  private static InetAddress rejectedAddress = null;
	private final ConnectionManager controller = ConnectionManager.getInstance();
  /**
   * pingThread runs the ping timeout and timerThread the retry delay; cancelThreads interrupts
   * both.
   */
  private Thread pingThread = null;
  private Thread timerThread = null;
  OscReceiver receiver = null;
  OscSender sender = null;

  public static DevicePinger getInstance() {
    return instance;
  }

  /**
   * Whether a device answered a ping but was not accepted.
   */
  public static boolean hasRejectedDevice() {
    return rejectedAddress != null;
  }

  private DevicePinger() {
  }

  /**
   * Acts only while a receiver exists; after a timeout or an accepted answer it is already null
   * and torn down.
   */
  private void resetSession() {
    if (receiver != null) {
			if (receiver.isRunning()) {
        receiver.stop();
			}
      cancelThreads();
      SocketManager.getInstance().closeShared();
		}
  }

  private void openReceiver() throws ConsoleLinkException {
    try {
      receiver = SocketManager.getInstance().getSharedFramer();
    } catch (SocketException e) {
      // The SocketException is wrapped without its cause.
      throw new ConsoleLinkException();
    }
  }

  private void openSender(InetAddress address) throws ConsoleLinkException {
    try {
      sender = SocketManager.getInstance().connectSharedSender(address);
    } catch (SocketException e) {
      throw new ConsoleLinkException();
    }
  }

  public static void clearRejectedDevice() {
		rejectedAddress = null;
	}

  /**
   * Interrupting cancels the timeout: it ends without reporting, so a cancelled timeout cannot
   * report on the receiver of the next ping.
   */
  private void startTimeout(final InetAddress pingedAddress) {
		pingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Waits 2000 ms for an answer.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					return;
				}
				// No answer arrived in time. The lock keeps an answer arriving now from reporting too.
				synchronized (DevicePinger.this) {
					if (receiver != null && receiver.isRunning()) {
						// Reports with no device fields, so the device is not stored as AVAILABLE.
						controller.onPingResult(SocketManager.getSharedAddress(), null, null, null, null);
						WifiMonitor.handleStateEvent(NetworkChangeType.TIMEOUT_ON_PING);
            receiver.stop();
            SocketManager.getInstance().closeShared();
            receiver = null;
					}
				}
			}
		});
		pingThread.start();
	}

	/**
	 * Only live threads are interrupted; the timeout then returns without reporting and the retry
	 * skips its callback.
	 */
	public void cancelThreads() {
    if (pingThread != null && pingThread.isAlive()) {
      pingThread.interrupt();
    }
    if (timerThread != null && timerThread.isAlive()) {
      timerThread.interrupt();
    }
	}

  public void ping(final InetAddress requestedAddress) throws ConsoleLinkException {
    // Tears down the previous session before opening new sockets. The listener is registered and
    // the receiver started before the message is sent, so an early answer is not lost.
    resetSession();
    openSender(requestedAddress);
    if (requestedAddress.getHostAddress().equals("10.100.1.255")) {
      throw new ConsoleLinkException();
    }
    openReceiver();
    startTimeout(requestedAddress);
		receiver.addListener("/info", new AbstractOscListener(requestedAddress, "ping") {
			@Override
			public void onArguments(String[] props) {
        // Needs four entries: 0 name, 1 address, 2 model code, 3 version, as passed to
        // onPingResult below.
        if (props == null || props.length < 4) {
          return;
        }
        InetAddress address = requestedAddress;
        ConsoleModel deviceType = ConsoleModel.fromCode(props[2]);
				// A rejection leaves the receiver and timeout running, so the timeout still
				// reports later.
				if (deviceType == ConsoleModel.UNKNOWN || !ConsoleModel.isSupportedVersion(props[3])) {
					// The dialog shows once per address in a row, until another address is
					// rejected or the record is cleared.
					if (!address.equals(rejectedAddress)) {
            MainActivity.showDisconnectedDialog();
						rejectedAddress = address;
					}
				} else {
          synchronized (DevicePinger.this) {
            // A null receiver means the timeout or an earlier answer has reported already.
            if (receiver == null) {
              return;
            }
            DevicePinger.rejectedAddress = null;
            // The receiver is stopped and nulled before reporting, so the timeout that
            // cancelThreads interrupts finds nothing to report.
            receiver.stop();
            SocketManager.getInstance().closeShared();
            receiver = null;
            // Cancel any active watchdog timeouts
            cancelThreads();
            // ConnectionManager applies this only if the shared address equals its stored IP.
            controller.onPingResult(SocketManager.getSharedAddress(), props[2], props[3], props[0], props[1]);
            WifiMonitor.handleStateEvent(NetworkChangeType.DEVICE_RESPONSE_TO_PING);
          }
        }
      }
		});
		receiver.start();

		try {
			// A send failure is ignored; the timeout then reports.
			sender.send(new OscMessage("/info"));
		} catch (ServiceSendException e) {}
	}

  public void scheduleRetry(final PingRetryListener callback) {
    // Also interrupts a pending ping timeout.
    cancelThreads();
    timerThread = new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(2000);
          // Runs on the timer thread after 2000 ms; an interrupt during the wait skips it.
          callback.refreshTitle();
				} catch (InterruptedException e) {
					// Purposely do nothing
				}
      }
		};
		timerThread.start();
	}
}
