/*
 * Keeps a console-address preference in step with network events and with what the user types.
 * onWifiStateChanged rebuilds the summary on the UI thread from the connection that
 * ConnectivityTracker holds, and while the dialog shows it also retitles the dialog and schedules
 * another ping retry. Each time the dialog view is built, a text watcher and a focus listener are
 * attached to the field; each finished address is validated through ConnectionManager, and the
 * resulting title and button state are posted back to the field. ipEditText is null until
 * onCreateDialogView runs, so refreshTitle, pingAddress and the dialog updates depend on that call
 * having happened first.
 */
package com.velrario.android.control.preferences.ui.connectionsettings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.velrario.android.control.app.xairq.R;

import app.network.ConnectionManager;
import app.network.ConnectionManager.ValidationResult;
import app.network.DevicePinger;
import network.PingRetryListener;
import app.control.ControlEventListener;
import app.control.ControlManager;
import app.network2.NetworkChangeType;
import app.network2.DeviceConnection;
import app.wifi.control.WifiStateListener;
import app.wifi.control.WifiMonitor;
import app.wifi.stub.ConsoleLinkException;
import dialogs.DialogHelper;
import dialogs.UiAction;
import dialogs.UiThreadRunner;
import appcore.RuntimeConfig;
import models.ConsoleModel;
import app.connection.Connection;
import textfilter.AddressTextWatcher;
import wifi.ConnectivityTracker;
import wifi.ConnectivityTracker.ConnectionState;

import java.net.InetAddress;

/**
 * Preference whose dialog edits the console address. The summary follows the device connection
 * held by ConnectivityTracker, while the dialog title and positive button follow the typed
 * address. setActivity must be called before the dialog closes or a demo-mode change arrives,
 * because both paths dereference activity.
 */
public class ConsoleIpEditTextPreference
extends EditTextPreference
implements WifiStateListener, PingRetryListener
{
	private final ConnectivityTracker consoleConnection = ConnectivityTracker.getInstance();
	private final DevicePinger pinger = DevicePinger.getInstance();
	private final Resources resources = getContext().getResources();
	private final ConnectionManager connectionManager = ConnectionManager.getInstance();
	private final ControlEventListener controlListener = ControlManager.getInstance();
	/**
	 * Set from getEditText() in attachFocusListener and null before the first dialog view is
	 * built; every post and error update below goes through it.
	 */
	private EditText ipEditText = null;
	/**
	 * Created on the constructing thread, so it is bound to that thread's Looper;
	 * onWifiStateChanged hands it to UiThreadRunner.
	 */
	private final Handler handler = new Handler();
	/**
	 * Built once by ensureTextWatcher and reused: it is added when each dialog view is created and
	 * removed in onDialogClosed, so reopening the dialog attaches the same instance again.
	 */
	TextWatcher textWatcher = null;

	/**
	 * Supplies the prefs holder and the host for error dialogs; it stays null until setActivity is
	 * called.
	 */
	ActivityPreferenceConnection activity;
	
	public ConsoleIpEditTextPreference(Context context, AttributeSet atts)
	{
        super(context, atts);
    }
	
    /**
     * Joins the non-empty parts with newlines. For example, ipAddress "A", status "" and device
     * "C" give "A\n", then "A\n" again, with no extra newline because status is empty, and finally
     * "A\nC". The values "", "S" and "" give just "S".
     */
    private void updateSummary(String ipAddress, String status, String device)
    {
    	String summary = "";
    	
		if (ipAddress.length() > 0)
		{
			summary += ipAddress + "\n";
		}
		
		summary += status;
		
		if (status.length() > 0 && device.length() > 0)
		{
			summary += "\n";
		}
		
		summary += device;
    	
		setSummary(summary);
    }
    
    /**
     * Returns an empty string unless both the model and the firmware are known. Model name M with
     * firmware "1.2" gives "M, v1.2", and firmware "V1.2" gives "M, V1.2" because the prefix check
     * ignores case. That label then fills the device format string.
     */
    private String getDeviceSummary()
    {
		   DeviceConnection deviceStatus = consoleConnection.getDeviceConnection();
	    	String deviceLabel = "";

		   if (deviceStatus.getModel() != null && deviceStatus.getFirmwareVersion() != null)
		   {
			   deviceLabel += deviceStatus.getModel().getDisplayName() +", ";
			
				if (!deviceStatus.getFirmwareVersion().toLowerCase().startsWith("v"))
				{
					deviceLabel += "v";
				}
				
				deviceLabel += deviceStatus.getFirmwareVersion();
	    	
	    		return String.format(resources.getString(R.string.preference_ip_address_console_summary_device_label), deviceLabel);
		   }
		   
		   return "";
    }
    
    /**
     * On ConsoleLinkException the pinger threads are cancelled and the error dialog is posted to the
     * field's thread. ERROR_ON_PING still yields a title through the default branch. Needs
     * ipEditText, which attachFocusListener sets.
     */
    private ValidationResult pingAddress(boolean isIP, String ipAddress, InetAddress inetAddress)
    {
		try 
		{
			return connectionManager.validate(isIP, ipAddress, inetAddress);
		}
		catch (ConsoleLinkException e) 
		{
	    	pinger.cancelThreads();
			ipEditText.post(new Runnable() {
	    		
	    		@Override
	    	    public void run() 
	    		{
	    	    	DialogHelper.showDemoModeError(activity);
	    	    }
	    	});
			return ValidationResult.ERROR_ON_PING;
		}
    }
    
    /**
     * This function is typically called while the dialog is open, to keep the Title text
     * up to date and to allow or disallow the use of the Connect button.
     * @param networkUpdate
     */
    private void updateTitle(NetworkChangeType networkUpdate)
    {
    	// The title and button follow the address ConnectionManager holds, not the raw text; a
    	// null address counts as no valid entry and leaves the positive button disabled.
    	InetAddress inetAddress = connectionManager.getAddress();
    	boolean inetAddressInvalid = inetAddress == null;
    	String deviceLabel = "";
    	boolean hasSameDeviceConnectionAddress = false;
    	
    	if (!inetAddressInvalid)
    	{
        	// True when the held address equals the tracked device connection's address, which
        	// selects the device-connection branch below.
        	hasSameDeviceConnectionAddress = inetAddress.equals(consoleConnection.getDeviceConnection().getIpAddress());
        	
        	// The label stays empty unless the device type is known and not UNKNOWN. With firmware
        	// "2.0" it reads "Name, v2.0", and with null or empty firmware it is just "Name".
        	if (connectionManager.getDeviceType() != null && connectionManager.getDeviceType() != ConsoleModel.UNKNOWN)
        	{
        		deviceLabel = connectionManager.getDeviceType().getDisplayName();

        		if (connectionManager.getFirmwareVersion() != null && !connectionManager.getFirmwareVersion().equals(""))
        		{
        			deviceLabel += ", v" + connectionManager.getFirmwareVersion();
        		}
        	}
    	}
    	
    	NetworkChangeType changeType = networkUpdate;
    	
    	// When no specific change is given (null or NO_CHANGE), the change is derived from the
    	// current device-connection status, so a case is still chosen.
    	if (networkUpdate == unsetChange || networkUpdate == NetworkChangeType.NO_CHANGE)
    	{
    		DeviceConnection network = consoleConnection.getDeviceConnection();
    		changeType = consoleConnection.onDeviceConnectionStatusChanged(network.getStatus());
    	}
    	
    	boolean isWifiConnected = consoleConnection.getConnectionState() == ConnectionState.CONNECTED;

    	String title;
    	boolean canBeConnect = false;
    	
    	if (hasSameDeviceConnectionAddress)
    	{
    		// When hasDeviceAddress() is true but the field shows no error, or false but the field
    		// shows one, the text is set to itself so the watcher checks it again, and the cursor
    		// goes back to the end.
    		if (getDialog() != null && getDialog().isShowing() && (consoleConnection.hasDeviceAddress() && ipEditText.getError() == null || !consoleConnection.hasDeviceAddress() && ipEditText.getError() != null))
    		{
    			getEditText().setText(getEditText().getText());
				Selection.setSelection(ipEditText.getText(), ipEditText.length());
    		}

    		// Only device-connection and demo-mode events set a title here; any other change
    		// returns before updateDialog and leaves the dialog as it was.
    		switch (changeType)
    		{
	    		case DEVICE_CONNECTION_STATUS_BECAME_ESTABLISHED:
	    			title = String.format(resources.getString(R.string.preference_ip_address_console_title_connected), deviceLabel);
	    			break;
	    		case DEVICE_CONNECTION_STATUS_BECAME_AVAILABLE:
	    			title = resources.getString(R.string.preference_ip_address_console_title_ready_demo_mode);
	    			break;
				case DEVICE_CONNECTION_STATUS_BECAME_CONNECTING:
					if (consoleConnection.isAvailable())
					{
						title = resources.getString(R.string.preference_ip_address_console_title_unknown_demo_mode);
					}
					else
					{
						title = String.format(resources.getString(R.string.preference_ip_address_console_title_connecting), deviceLabel);
					}
	    			break;
	    		// With Wi-Fi up, a lost device gets a timeout title, worded for an incompatible
	    		// console when DevicePinger has rejected a device; without Wi-Fi only the Wi-Fi
	    		// message is shown.
	    		case DEVICE_CONNECTION_STATUS_BECAME_LOST:
	    			if (isWifiConnected)
	    			{
	    				if (DevicePinger.hasRejectedDevice())
	    				{
	    					title = String.format(resources.getString(R.string.preference_ip_address_console_title_disconnected_timeout_incompatible_console), deviceLabel);
	    				}
	    				else
	    				{
	    					title = String.format(resources.getString(R.string.preference_ip_address_console_title_disconnected_timeout), deviceLabel);
	    				}
	    			}
	    			else
	    			{
	    				title = resources.getString(R.string.preference_ip_address_console_title_disconnected_wifi);
	    			}
	    			break;
	    		case DEMO_MODE_BECAME_ENABLED:
	    			if (isWifiConnected)
	    			{
	    				title = String.format(resources.getString(R.string.preference_ip_address_console_title_ready_demo_mode), deviceLabel);
	    			}
	    			else
	    			{
	    				title = resources.getString(R.string.preference_ip_address_console_title_disconnected_wifi);
	    			}
	    			break;
	    		default:
	    			return;
    		}
    	}
    	else if (!inetAddressInvalid)
    	{
    		// For a held address that differs from the device connection, canBeConnect is set only
    		// when the device answered a ping or is AVAILABLE, and consoleConnection.isAvailable()
    		// is false.
    		switch (changeType)
    		{
				case TIMEOUT_ON_PING:
					if (consoleConnection.isAvailable())
					{
						title = resources.getString(R.string.preference_ip_address_console_title_unknown_demo_mode);
					}
					else if (DevicePinger.hasRejectedDevice())
    				{
	    				title = String.format(resources.getString(R.string.preference_ip_address_console_title_disconnected_timeout_incompatible_console), deviceLabel);
    				}
    				else
    				{
	    				title = String.format(resources.getString(R.string.preference_ip_address_console_title_disconnected_timeout), deviceLabel);
    				}
					break;
				case DEVICE_RESPONSE_TO_PING:
					if (consoleConnection.isAvailable())
					{
						title = resources.getString(R.string.preference_ip_address_console_title_ready_demo_mode);
					}
					else
					{
						title = String.format(resources.getString(R.string.preference_ip_address_console_title_ready_confirm), deviceLabel);
						canBeConnect = true;
					}
					break;
				default:
    		        // Other change types fall back to ConnectionManager's own connection state.
    		        switch (connectionManager.getConnectionState())
    		        {
						case AVAILABLE:
							if (consoleConnection.isAvailable())
							{
								title = resources.getString(R.string.preference_ip_address_console_title_ready_demo_mode);
							}
							else
							{
								title = String.format(resources.getString(R.string.preference_ip_address_console_title_ready_confirm), deviceLabel);
								canBeConnect = true;
							}
							break;
						case CONNECTED:
							title = String.format(resources.getString(R.string.preference_ip_address_console_title_connected), deviceLabel);
							break;
						case CONNECTING:
							if (consoleConnection.isAvailable())
							{
								title = resources.getString(R.string.preference_ip_address_console_title_unknown_demo_mode);
							}
							else
							{
								title = String.format(resources.getString(R.string.preference_ip_address_console_title_connecting), deviceLabel);
							}
							break;
						case DISCONNECTED:
							if (isWifiConnected)
							{
								// A network that has just connected feeds the text to the watcher
								// again and returns without touching the title or the button.
								if (changeType == NetworkChangeType.NETWORK_STATUS_BECAME_CONNECTED)
								{
						    		ipEditText.setText(ipEditText.getText());
						    		Selection.setSelection(ipEditText.getText(), ipEditText.length());
									return;
								}
								else if (consoleConnection.isAvailable())
								{
									title = resources.getString(R.string.preference_ip_address_console_title_unknown_demo_mode);
								}
								else if (DevicePinger.hasRejectedDevice())
	            				{
				    				title = String.format(resources.getString(R.string.preference_ip_address_console_title_disconnected_timeout_incompatible_console), deviceLabel);
	            				}
	            				else
	            				{
				    				title = String.format(resources.getString(R.string.preference_ip_address_console_title_disconnected_timeout), deviceLabel);
	            				}
							}
							else
							{
								title = resources.getString(R.string.preference_ip_address_console_title_disconnected_wifi);
							}
							break;
						default:
							title = resources.getString(R.string.preference_ip_address_console_title_default);
							break;
						}
    		break;
    		}
    	}
    	else
    	{
    		// With no valid address the text is fed to the watcher again if the dialog is open,
    		// and the title reflects only whether Wi-Fi is connected.
    		if (getDialog() != null && getDialog().isShowing())
    		{
    			getEditText().setText(getEditText().getText());
				Selection.setSelection(ipEditText.getText(), ipEditText.length());
    		}

    		title = isWifiConnected ? resources.getString(R.string.preference_ip_address_console_title_default) : resources.getString(R.string.preference_ip_address_console_title_disconnected_wifi);
    	}
    	
    	// enablePositive is false whenever no address is held; canBeConnect only chooses the
    	// Connect label.
    	updateDialog(!inetAddressInvalid, canBeConnect,  title);
    }
    
	/**
	 * Keeps the preference Summary text up to date.
	 * @param networkUpdate
	 */
    private void updateSummaryForState(NetworkChangeType networkUpdate)
    {
    	// NO_CHANGE keeps the current summary, while a null change (unsetChange) is resolved from
    	// the device status below.
    	if (networkUpdate == NetworkChangeType.NO_CHANGE)
    	{
    		return;
    	}
    	
    	NetworkChangeType changeType = networkUpdate;
    	
    	if (networkUpdate == unsetChange || networkUpdate == NetworkChangeType.NO_CHANGE)
    	{
    		DeviceConnection network = consoleConnection.getDeviceConnection();
    		changeType = consoleConnection.onDeviceConnectionStatusChanged(network.getStatus());
    	}
    	
    	// Unlike updateTitle, the summary uses the tracked device connection's address rather than
    	// the address being edited.
    	InetAddress inetAddress = consoleConnection.getDeviceConnection().getIpAddress();
    	boolean isWifiConnected = consoleConnection.getConnectionState() == ConnectionState.CONNECTED;
    	boolean sameDeviceConnectionAddress = consoleConnection.hasDeviceAddress();
    	String ipAddress = "";
    	String status = "";
    	String device = "";
    	
    	// When hasDeviceAddress() is true, the summary shows the IP, the conflict status and the
    	// device line, whatever the change type.
    	if (sameDeviceConnectionAddress)
    	{
			ipAddress = String.format(resources.getString(R.string.preference_ip_address_console_summary_ip_address_label), inetAddress.getHostAddress());
			status = resources.getString(R.string.preference_ip_address_console_summary_ip_conflict);
			device = getDeviceSummary();
    	}
    	else if (inetAddress != null)
    	{
			String ipAddressValue = inetAddress.getHostAddress();

    		// Only these change types rewrite the summary; any other returns and keeps the
    		// previous text.
    		switch (changeType)
    		{
    			case DEVICE_CONNECTION_STATUS_BECAME_ESTABLISHED:
	    			ipAddress = String.format(resources.getString(R.string.preference_ip_address_console_summary_ip_address_label), ipAddressValue);
	    			status = String.format(resources.getString(R.string.preference_ip_address_console_summary_status_label), resources.getString(R.string.preference_ip_address_console_summary_status_value_connected));
	    			device = getDeviceSummary();
	    			break;
	    		case DEVICE_CONNECTION_STATUS_BECAME_AVAILABLE:
	    			ipAddress = String.format(resources.getString(R.string.preference_ip_address_console_summary_ip_address_label), ipAddressValue);
	    			status = String.format(resources.getString(R.string.preference_ip_address_console_summary_status_label), resources.getString(R.string.preference_ip_address_console_summary_status_value_unknown_demo_mode));
	    			device = getDeviceSummary();
	    			break;
				case DEVICE_CONNECTION_STATUS_BECAME_CONNECTING:
	    			ipAddress = String.format(resources.getString(R.string.preference_ip_address_console_summary_ip_address_label), ipAddressValue);

					if (consoleConnection.isAvailable())
					{
						status = String.format(resources.getString(R.string.preference_ip_address_console_summary_status_label), resources.getString(R.string.preference_ip_address_console_summary_status_value_unknown_demo_mode));
					}
					else
					{
						status = String.format(resources.getString(R.string.preference_ip_address_console_summary_status_label), resources.getString(R.string.preference_ip_address_console_summary_status_value_connecting));
					}
					break;
	    		// A lost device and a lost network share one summary, which differs only by
	    		// whether Wi-Fi is still connected.
	    		case DEVICE_CONNECTION_STATUS_BECAME_LOST:
	    		case NETWORK_STATUS_BECAME_NOT_CONNECTED:
	    			ipAddress = String.format(resources.getString(R.string.preference_ip_address_console_summary_ip_address_label), ipAddressValue);
	    			
	    			if (isWifiConnected)
	    			{
	    				status = String.format(resources.getString(R.string.preference_ip_address_console_summary_status_label), resources.getString(R.string.preference_ip_address_console_summary_status_value_disconnected));
	    			}
	    			else
	    			{
	    				status = resources.getString(R.string.preference_ip_address_console_summary_disconnected_wifi);
	    			}
	    			break;
	    		case DEMO_MODE_BECAME_ENABLED:
	    			ipAddress = String.format(resources.getString(R.string.preference_ip_address_console_summary_ip_address_label), ipAddressValue);

	    			if (isWifiConnected)
	    			{
		    			status = String.format(resources.getString(R.string.preference_ip_address_console_summary_status_label), resources.getString(R.string.preference_ip_address_console_summary_status_value_unknown_demo_mode));
		    			device = getDeviceSummary();
	    			}
	    			else
	    			{
	    				status = resources.getString(R.string.preference_ip_address_console_summary_disconnected_wifi);
	    			}
	    			break;
	    		default:
	    			return;
    		}
    	}
    	else
    	{
			// With no device address, Wi-Fi up shows the no-valid-IP placeholder with a
			// disconnected status; without Wi-Fi only the Wi-Fi message is shown.
			if (isWifiConnected)
			{
    			ipAddress = String.format(resources.getString(R.string.preference_ip_address_console_summary_ip_address_label), resources.getString(R.string.preference_ip_address_console_summary_ip_address_value_no_valid_ip));
    			status = String.format(resources.getString(R.string.preference_ip_address_console_summary_status_label), resources.getString(R.string.preference_ip_address_console_summary_status_value_disconnected));
			}
			else
			{
    			status = resources.getString(R.string.preference_ip_address_console_summary_disconnected_wifi);
			}
    	}
    	
		updateSummary(ipAddress, status, device);
    }
    
    /**
     * Titles for UNCHANGED_CONNECTED and UNCHANGED_CONNECTING show the typed text, while VALID and
     * VALID_BUT_IN_OFFLINE_MODE format inetAddress, so for those two inetAddress must be non-null.
     * ERROR_ON_PING and any unlisted result get the default title.
     */
    private String getTitleForResult(String ipAddress, InetAddress inetAddress, ValidationResult result)
    {
		String deviceLabel = ipAddress;
		String title;
			
		switch (result)
		{
			case INVALID_AND_NO_WIFI:
    			title = resources.getString(R.string.preference_ip_address_console_title_disconnected_wifi);
				break;
			case UNCHANGED_AVAILABLE:
				title = resources.getString(R.string.preference_ip_address_console_title_ready_demo_mode);
				break;
			case UNCHANGED_CONNECTED:
				title = String.format(resources.getString(R.string.preference_ip_address_console_title_connected), deviceLabel);
				break;
			case UNCHANGED_CONNECTING:
				title = String.format(resources.getString(R.string.preference_ip_address_console_title_connecting), deviceLabel);
				break;
			case UNCHANGED_DISCONNECTED:
				title = resources.getString(R.string.preference_ip_address_console_title_disconnected_wifi);
				break;
			case VALID:
				title = String.format(resources.getString(R.string.preference_ip_address_console_title_connecting), inetAddress.getHostAddress());
				break;
			case VALID_BUT_IN_DEMO_MODE:
				title = resources.getString(R.string.preference_ip_address_console_title_unknown_demo_mode);
				break;
			case VALID_BUT_IN_OFFLINE_MODE:
				title = String.format(resources.getString(R.string.preference_ip_address_console_title_connecting_offline), inetAddress.getHostAddress());
				break;
			case VALID_BUT_NO_WIFI:
				title = resources.getString(R.string.preference_ip_address_console_title_disconnected_wifi);
				break;
			default:
    			title = resources.getString(R.string.preference_ip_address_console_title_default);
				break;
		}
		
		return title;
    }
    
	/**
	 * Binds ipEditText and hooks up the watcher. When the field gains focus it is replaced with
	 * the tracked device address and the cursor is put at the end, or it is cleared when there is
	 * no address; either setText also reaches the watcher.
	 */
	private void attachFocusListener() 
	{
		ipEditText = getEditText();
		ensureTextWatcher();
		ipEditText.addTextChangedListener(textWatcher);

		ipEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) 
			{
				if (hasFocus)
				{
					InetAddress devInetAddress = consoleConnection.getDeviceConnection().getIpAddress();

					if (devInetAddress != null)
					{
						ipEditText.setText(devInetAddress.getHostAddress());
						Selection.setSelection(ipEditText.getText(), ipEditText.length());
					}
					else
					{
						ipEditText.setText("");
					}
				}
			}
		});
	}

	/**
	 * Creates the watcher only once, so onDialogClosed removes the same instance that was added.
	 */
	private void ensureTextWatcher()
	{
		if (textWatcher != null)
		{
			return;
		}
		
		textWatcher = new AddressTextWatcher(true) 
		{
			@Override
			protected void onAddressReady(final boolean isIP, final String ipAddress, final InetAddress inetAddress) 
			{
				// Rejection state is cleared before each new address is tried, so an earlier
				// rejection can't choose the incompatible-console title for this address.
				DevicePinger.clearRejectedDevice();
				ValidationResult result = pingAddress(isIP, ipAddress, inetAddress);
				final String title = getTitleForResult(ipAddress, inetAddress, result);
				// The title is computed here and applied through a post on the field. The positive
				// button is enabled only when the text parsed as an IP, and this path never labels
				// it Connect.
				ipEditText.post(new Runnable() 
		    	{
		    		@Override
		    	    public void run() 
		    	    {
		    	    	updateDialogSafely(isIP, false, title);
		    	    }
				});
			}

			@Override
			protected void onAddressChecked(boolean isIP, String ipAddress, InetAddress inetAddress) 
			{
				// An error is shown only when the text is not an IP, and it is cleared otherwise;
				// when shown, text equal to the current address picks the conflict wording.
				setIpError(!isIP, ipAddress != null && ipAddress.equals(consoleConnection.getCurrentAddress().getHostAddress()));
			}
		};
	}

	/**
	 * An error is set at once and set again after a post if something cleared it in between.
	 * Clearing is always posted, so it runs after any earlier queued set.
	 */
	private void setIpError(final boolean setMessage, final boolean isDevIpConflict) 
	{
		final String message = isDevIpConflict ? resources.getString(R.string.preference_ip_address_console_errortext_ip_conflict) 
				: resources.getString(R.string.preference_ip_address_console_errortext);

		if (setMessage)
		{
			ipEditText.setError(message);
			
			ipEditText.post(new Runnable()
			{	
				public void run() 
				{
					if (getEditText().getError() == null)
					{
						getEditText().setError(message);
					}
				}
			});
		}
		else
		{	
			ipEditText.post(new Runnable()
			{	
				public void run() 
				{
					getEditText().setError(null);
				}
			});
		}
	}

	/**
	 * Does nothing without a dialog. enablePositive controls whether the positive button is
	 * enabled; connectLabel only chooses its label.
	 */
	private void updateDialog(boolean enablePositive, boolean connectLabel, String title) 
	{
        AlertDialog dialog = (AlertDialog) getDialog();
        
        // Change button text
        if (dialog != null)
        {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(
            		resources.getString(R.string.preference_ip_address_console_negative_button_label));
            Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            dialog.setTitle(title);
            
            if (connectLabel)
            {
                btn.setText(resources.getString(R.string.preference_ip_address_console_positive_button_label_connect));
            }
            else
            {
                btn.setText(resources.getString(R.string.preference_ip_address_console_positive_button_label_ok));
            }
            
            // Even when enablePositive is true, the button stays disabled while the field text
            // equals the current address, for example when the address already in use is retyped.
            btn.setEnabled(enablePositive && !consoleConnection.getCurrentAddress().getHostAddress().equals(getEditText().getText().toString()));
        }
	}

	/**
	 * Without a dialog the update is delayed by one post on the field; updateDialog ignores a
	 * missing dialog, so a dialog that is still absent at that point gets no update.
	 */
	private void updateDialogSafely(final boolean enablePositive, final boolean connectLabel, final String title) 
	{
		if (getDialog() == null)
		{
			ipEditText.post(new Runnable()
			{	
				public void run() 
				{
					updateDialog(enablePositive, connectLabel, title);
				}
			});
		}
		else
		{
			updateDialog(enablePositive, connectLabel, title);
		}
	}
    
	@Override
	public void refreshTitle()
	{
    	// Validation runs on the calling thread and only the dialog update is posted; when no
    	// address is held, nothing happens.
    	InetAddress currentAddress = connectionManager.getAddress();
    	
    	if (currentAddress != null)
    	{
    		final String ipAddressValue = currentAddress.getHostAddress();
			final ValidationResult result = pingAddress(true, ipAddressValue, currentAddress);
			final String title = getTitleForResult(ipAddressValue, currentAddress, result);
			
			ipEditText.post(new Runnable() 
	    	{
	    		@Override
	    	    public void run() 
	    	    {
	    	    	 updateDialogSafely(true, false, title);
	    	    }
	    	});
    	}
	}

	@Override
	public void onWifiStateChanged(final NetworkChangeType networkUpdate) 
	{
		// A demo-mode change re-checks the session. If that throws ConsoleLinkException, Wi-Fi is
		// toggled and a connection error is shown.
		if (networkUpdate == NetworkChangeType.DEMO_MODE_BECAME_DISABLED
				|| networkUpdate == NetworkChangeType.DEMO_MODE_BECAME_ENABLED
				|| networkUpdate == NetworkChangeType.DEMO_MODE_IS_ENABLED_LOAD_DEFAULT_PARAMS_DEF_LIST
				|| networkUpdate == NetworkChangeType.DEMO_MODE_IS_ENABLED_LOAD_DEMO_PARAMS_DEF_LIST
				|| networkUpdate == NetworkChangeType.DEMO_MODE_JUST_BECAME_ENABLED_LOAD_DEFAULT_PARAMS_DEF_LIST
				|| networkUpdate == NetworkChangeType.DEMO_MODE_JUST_BECAME_ENABLED_LOAD_DEMO_PARAMS_DEF_LIST)
		{
			try
			{
				if (activity.getPrefsHolder().getConnection() != null)
				{
					((Connection) activity.getPrefsHolder().getConnection()).checkConnection();
				}
			}
			catch (ConsoleLinkException e)
			{
				WifiMonitor.toggleWifi();
				DialogHelper.showConnectionError(activity);
			}
		}
		
		// The summary is always rebuilt. The title is refreshed and a ping retry scheduled only
		// while the dialog shows, and the condition below lets every change except
		// DEVICE_RESPONSE_TO_PING schedule a retry.
		new UiThreadRunner().runOnUi(new UiAction()
		{
			@Override
			public void onRun(final Context context, final int what, final Object... extras) 
			{
				updateSummaryForState(networkUpdate);
				
				if (getDialog() != null && getDialog().isShowing())
				{
					updateTitle(networkUpdate);
					
					if (networkUpdate == NetworkChangeType.TIMEOUT_ON_PING || (networkUpdate != NetworkChangeType.TIMEOUT_ON_PING && networkUpdate != NetworkChangeType.DEVICE_RESPONSE_TO_PING))
					{
						pinger.scheduleRetry(ConsoleIpEditTextPreference.this);
					}
				}
		}
		}, null, handler, null, -1);
	}
	
	@Override
	protected View onCreateDialogView()
	{
		// Not persisted, so the typed text is not written to shared preferences by this
		// preference.
		setPersistent(false);

		// The title is reset to the default each time the view is built, before any network event
		// changes it.
		setTitle(resources.getString(R.string.preference_ip_address_console_title_default));
		attachFocusListener();
		
		return super.onCreateDialogView();
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);
		
		// A positive close with a held address stops a running session first, then pushes the
		// device state, and starts control again only when consoleConnection is not available and
		// Wi-Fi is connected.
		if (positiveResult && connectionManager.getAddress() != null)
		{
			if (activity.getPrefsHolder().isRunning())
			{
				controlListener.stopWhileGuaranteedActive(activity.getPrefsHolder());
				activity.getPrefsHolder().stop();
			}

			connectionManager.pushDeviceState();
			
			if (!consoleConnection.isAvailable() && consoleConnection.getConnectionState() == ConnectionState.CONNECTED)
			{
				controlListener.start(activity.getPrefsHolder());
			}
		}
		
		// The watcher is removed on every close, positive or not, so text set while the dialog is
		// hidden triggers no validation.
		ipEditText.removeTextChangedListener(textWatcher);
	}

	@Override
	protected void showDialog(Bundle state) 
	{
		super.showDialog(state);

		// The width is applied after super.showDialog, because that call creates the dialog that
		// getDialog returns.
		RuntimeConfig.applyCompatibilityWidth(getDialog());
	}
	
	public void setActivity(ActivityPreferenceConnection activity) 
	{
		this.activity = activity;
	}

	/**
	 * A null marker meaning no specific change; updateTitle and updateSummaryForState then derive
	 * the change from the device-connection status.
	 */
	static final NetworkChangeType unsetChange = null;
}
