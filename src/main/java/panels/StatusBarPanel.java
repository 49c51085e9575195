/*
 * Fills the status bar with a connection settings button, an app settings button and an info strip
 * for the current bus. All three share one SettingsLauncher, whose source follows the view
 * controller's host activity. The strip reads its name and color from the first bus's paths and a
 * pan label from the second bus's name path. Its config path follows the primary bus held in
 * AlbeRixState at the time initItems runs.
 */
package panels;

import appcore.AppComponents;
import app.button.ConnectionSettingsButton;
import app.button.AppSettingsButton;
import app.button.AlberixStrip;
import app.jalrator.StatusBarFragment.StatusBarId;
import app.alberix.AlbeRixState;
import app.mixer.ChannelPaths;
import app.mixer.Parameter;
import ui.ItemPresenter;
import ui.ViewController;
import ui.settings.SettingsLauncher;

public class StatusBarPanel extends ItemPresenter {

    /**
     * The field is static, so the index is read once, when the class initializes, and every
     * instance reuses it.
     */
    private static final int firstBusIndex =  AppComponents.getInstance().getBackend().firstIndexOf("BUS");

    /**
     * The launcher starts with no source; onViewControllerSet gives it the host activity.
     */
    private final SettingsLauncher connectionBinder = new SettingsLauncher(null);

    @Override
    protected void onViewControllerSet(ViewController viewController) {
        if( viewController != null) {
            connectionBinder.setSource(viewController.getHostActivity());
        } else {
            // The selection dialog is dismissed while the old activity is still bound, and only then
            // is the activity dropped.
            connectionBinder.dismissSelectionDialog();
            connectionBinder.setSource(null);
        }
    }

    @Override
    public void initItems() {


        Parameter connectionTypeRef = AppComponents.getInstance().getBackend().match("/app/connection", false).getFormat();

        // The same launcher is handed to the orientation-lock button below, so both buttons open
        // settings through one source.
        ConnectionSettingsButton connectionButton = new ConnectionSettingsButton("/app/connection", connectionTypeRef, connectionBinder);
        bind( StatusBarId.StatusBarConnectionButton, connectionButton );

        Parameter orientationTypeRef = AppComponents.getInstance().getBackend().match("/app/orientationlock", false).getFormat();
        AppSettingsButton orientationButton = new AppSettingsButton("/app/orientationlock", orientationTypeRef, connectionBinder);
        bind( StatusBarId.StatusBarAppSettingsButton, orientationButton );


        // These prefixes come from the first two bus indexes, whatever the primary bus is.
        String firstBusPrefix = AppComponents.getInstance().getBackend().indexPrefix( AppComponents.getInstance().getBackend().firstIndexOf("BUS") );
        String secondBusPrefix = AppComponents.getInstance().getBackend().indexPrefix( AppComponents.getInstance().getBackend().firstIndexOf("BUS")+1 );


        String buttonNameBinding = firstBusPrefix + "/config/name";
        String buttonColorBinding = firstBusPrefix + "/config/color";
        String panBinding = secondBusPrefix + "/config/name";

        // The primary bus counts from 1. Worked example: first bus index 10 with primary bus 1
        // gives 10, and with primary bus 3 gives 12. It is computed once, when initItems runs.
        int busChannel = AlbeRixState.getInstance().getPrimaryBus() + firstBusIndex-1;

        String configPath = ChannelPaths.buildConfigPath(busChannel);

        Parameter busNameRef = AppComponents.getInstance().getBackend().match(buttonNameBinding, false).getFormat();
        Parameter busColorRef = AppComponents.getInstance().getBackend().match(buttonColorBinding, false).getFormat();
        Parameter cfgParameter = AppComponents.getInstance().getBackend().match(ChannelPaths.buildConfigPath(busChannel), false).getFormat();


        // The pan label path is the second bus's name path. The empty path with a null parameter
        // and the null before connectionBinder are passed as they are.
        AlberixStrip albeRixInfo = new AlberixStrip(buttonNameBinding, panBinding,
                busNameRef,
                "", null,
                buttonColorBinding,
                busColorRef,
                configPath, cfgParameter,null,
                connectionBinder );

        // The container is the primary view. The other ids are the strip's icon, number, pan and
        // name parts, several with a right-hand label.
        bind( StatusBarId.StatusBarAlbeRixInfoButtonContainer, albeRixInfo, StatusBarId.StatusBarAlbeRixInfoButtonIcon, StatusBarId.StatusBarAlbeRixInfoButtonAlbeRixNumberContainer,
                StatusBarId.StatusBarAlbeRixInfoButtonAlbeRixNumber, StatusBarId.StatusBarAlbeRixInfoButtonAlbeRixNumberRight, StatusBarId.StatusBarAlbeRixInfoButtonPanContainer,
                StatusBarId.StatusBarAlbeRixInfoButtonPanLabelLeft, StatusBarId.StatusBarAlbeRixInfoButtonPanLabelRight, StatusBarId.StatusBarAlbeRixInfoButtonNameContainer, StatusBarId.StatusBarAlbeRixInfoButtonName,
                StatusBarId.StatusBarAlbeRixInfoButtonNameRight);

    }
    }
