/*
 * Sets up the MCA screen: an assignment-table setting, 21 input assignment buttons, and four MCA
 * groups. Each group has a mode wheel, a single-channel fader, a group fader, a label, a mute and
 * a group button. Each slot's view is found by adding the loop index to the ordinal of a group's
 * first McaControlId constant, so each such run of constants must stay contiguous and in order.
 * The two command objects start with the presenter's host activity and are pointed at the new
 * activity, or at null, whenever the view controller changes.
 */
package panels;

import app.bus.McaGroupButton;
import app.bus.SelectButton;
import app.fader.ChannelFaderView;
import app.jalrator.McaFaderFragment.McaControlId;
import app.mixer.ChannelPaths;
import app.mixer.Parameter;
import app.pan.FaderChannelView;
import app.pan.MixMuteControl;
import app.pan.SlotLabelControl;
import appcore.AppComponents;
import app.util.Texts;
import choice.ButtonSizeController;
import mca.McaAssignCommand;
import mca.McaResetCommand;
import preferenceitems.McaSettingItem;
import preferenceitems.WheelModeItem;
import ui.ItemPresenter;
import ui.ViewController;

public class McaControlPanel extends ItemPresenter {

    /**
     * This runs in a field initializer, before the constructor body, and onViewControllerSet later
     * replaces the source.
     */
    private final McaResetCommand resetBinder = new McaResetCommand(this.getHostActivity());
    private final McaAssignCommand assButtonBinder = new McaAssignCommand(this.getHostActivity());

    final Parameter channel1NameRef = AppComponents.getInstance().getBackend().match("/ch/01/config/name", false).getFormat();
    final Parameter channel1ColorRef = AppComponents.getInstance().getBackend().match("/ch/01/config/color", false).getFormat();
    final Parameter auxNameRef = AppComponents.getInstance().getBackend().match("/rtn/aux/config/name", false).getFormat();
    final Parameter auxColorRef = AppComponents.getInstance().getBackend().match("/rtn/aux/config/color", false).getFormat();
    final Parameter rtn1NameRef = AppComponents.getInstance().getBackend().match("/rtn/1/config/name", false).getFormat();
    final Parameter rtn1ColorRef = AppComponents.getInstance().getBackend().match("/rtn/1/config/color", false).getFormat();
    /**
     * These shared reference parameters come from the first channel, the aux return and the first
     * return. Each button passes its own path next to one of them, so the path picks the channel
     * and the parameter supplies the format.
     */
    final Parameter channel1AssRef = AppComponents.getInstance().getBackend().match("/ch/01/mcaass", false).getFormat();

    // Pattern parameter for the modes of the four MCA groups
    final Parameter mcaModeRef = AppComponents.getInstance().getBackend().getFormat("/mca/[01..04]/mode");

    final Parameter assTableStateRef =
            AppComponents.getInstance().getBackend().getFormat("/mca/asstablestate");

    @Override
    protected void onViewControllerSet(ViewController viewController) {
        // On a null controller both commands drop their source, so neither one keeps the previous
        // host activity.
        if( viewController != null) {
            resetBinder.setSource(viewController.getHostActivity());
            assButtonBinder.setSource(viewController.getHostActivity());
        } else {
            resetBinder.setSource(null);
            assButtonBinder.setSource(null);
        }
    }


    @Override
    public void initItems() {
        String assTableStatePath = "/mca/asstablestate";
        McaSettingItem assTableItem = new McaSettingItem( assTableStatePath,  AppComponents.getInstance().getBackend().getFormat(assTableStatePath));
        // The setting item's primary view is the controls container, and the assignment-table
        // container is passed as an extra view.
        bind( McaControlId.ControlsLayoutContainer, assTableItem, McaControlId.AssTableLayoutContainer );

        // Slots 0 to 20: indexes 0 to 15 keep the channel references, 16 takes the aux references,
        // and 17 to 20 take the return references.
        for( int channelIndex =0; channelIndex<21 ; channelIndex++  ) {

            String ids = AppComponents.getInstance().getBackend().indexPrefix( channelIndex );

            Parameter nameRefParameter = channel1NameRef ;
            Parameter colorRef = channel1ColorRef;


            // Worked example: index 17 takes the return branch, 16 fails the first test and takes
            // the aux branch, and 15 keeps the channel defaults.
            if(channelIndex > 16) {
                // Return Channels
                nameRefParameter = rtn1NameRef;
                colorRef = rtn1ColorRef;
            } else if( channelIndex == 16 ) {
                // Aux
                nameRefParameter = auxNameRef;
                colorRef = auxColorRef;
            }

            String channelConfigRef = ChannelPaths.buildConfigPath(channelIndex);
            Parameter channelConfigParameter = AppComponents.getInstance().getBackend().match(channelConfigRef, false).getFormat();


            // The button gets assButtonBinder, the slot index, an empty path with a null
            // parameter, and four paths each paired with a reference parameter: name, color,
            // config and "/mcaass" assignment.
            SelectButton inputChannelAssButton = new SelectButton( assButtonBinder, channelIndex, ids + "/config/name" , nameRefParameter, "", null, ids + "/config/color", colorRef , channelConfigRef , channelConfigParameter , ids+"/mcaass", channel1AssRef);

            // Worked example: channelIndex 3 binds to the constant three places after
            // InputAssButton01.
            bind( McaControlId.values()[McaControlId.InputAssButton01.ordinal() + channelIndex ], inputChannelAssButton);

        }

        for( int mcaIndex =0; mcaIndex< 4 ; mcaIndex++  ) {

            // Groups are numbered from 1 in paths, so mcaIndex 0 becomes "01" and yields
            // "/mca/01/mode", which matches the [01..04] pattern of mcaModeRef.
            String paddedNumber = Texts.padNumber(mcaIndex+1,2);

            WheelModeItem mcaWheelItem = new WheelModeItem( mcaIndex, "/mca/" + paddedNumber + "/mode" , mcaModeRef);

            // Bind to Single Channel Control Item
            bind(McaControlId.values()[McaControlId.McaControlTypeSingleChannelFader1.ordinal() + mcaIndex],
                    mcaWheelItem,
                    McaControlId.values()[McaControlId.McaControlTypeMcaGroupWheel1.ordinal() + mcaIndex],
                    McaControlId.values()[McaControlId.McaControlTypeMcaGroupFader1.ordinal() + mcaIndex]);



            FaderChannelView singleChannelFader = new FaderChannelView(mcaIndex, false, true) ;
            singleChannelFader.configureMca();

            bind( McaControlId.values()[ McaControlId.SingleChannelFaderCap1.ordinal() + mcaIndex ],
                    singleChannelFader,
                    McaControlId.values()[ McaControlId.SingleFaderFaderScale1.ordinal() + mcaIndex ],
                    McaControlId.values()[ McaControlId.SingleFaderFaderScaleLabel1.ordinal() + mcaIndex ],
                    McaControlId.values()[ McaControlId.SingleFaderCapPlayground1.ordinal() + mcaIndex ],
                    McaControlId.values()[ McaControlId.SingleFaderRunwayArea1.ordinal() + mcaIndex ],
                    McaControlId.values()[ McaControlId.McaControlTypeSingleChannelFader1.ordinal() + mcaIndex ],
                    McaControlId.values()[McaControlId.SingleChannelLevelMeterArea1.ordinal() + mcaIndex],
                    McaControlId.values()[McaControlId.SingleChannelLevelMeter1.ordinal() + mcaIndex],
                    McaControlId.values()[McaControlId.SingleChannelLevelMeterRight1.ordinal() + mcaIndex]);



            // Indexed by group, from 0 to 3, like the other group controls in this loop.
            ChannelFaderView groupFader = new ChannelFaderView( mcaIndex );
            bind( McaControlId.values()[McaControlId.McaGroupFaderCap1.ordinal() + mcaIndex],
                    groupFader,
                    McaControlId.values()[ McaControlId.McaGroupFaderStrip1.ordinal() + mcaIndex],
                    McaControlId.values()[McaControlId.McaClippingLedTop1.ordinal() + mcaIndex],
                    McaControlId.values()[McaControlId.McaClippingLedBottom1.ordinal() + mcaIndex],
                    McaControlId.values()[McaControlId.McaGroupFaderFaderScale1.ordinal() + mcaIndex],
                    McaControlId.values()[McaControlId.McaGroupFaderFaderScaleLabel1.ordinal() + mcaIndex],
                    McaControlId.values()[McaControlId.McaGroupFaderCapPlayground1.ordinal() + mcaIndex],
                    McaControlId.values()[McaControlId.McaGroupFaderRunwayArea1.ordinal() + mcaIndex ],
                    McaControlId.values()[McaControlId.McaControlTypeMcaGroupFader1.ordinal() + mcaIndex]
                    );


            SlotLabelControl inputChannelLabel = new SlotLabelControl( mcaIndex, false);
            inputChannelLabel.subscribeMode();
            bind( McaControlId.values()[McaControlId.McaChannelLabel1.ordinal() + mcaIndex], inputChannelLabel );

            MixMuteControl inputChannelMute = new MixMuteControl( mcaIndex, false, false);
            inputChannelMute.subscribeMode();
            bind( McaControlId.values()[ McaControlId.McaMuteLed1.ordinal() + mcaIndex ], inputChannelMute );

            // The group button uses resetBinder, while the slot buttons above use assButtonBinder.
            ButtonSizeController mcaAssButton = new McaGroupButton( resetBinder,  null, mcaIndex, "/mca/" + paddedNumber + "/mode" , mcaModeRef);

            // These use "/ch/" paths with the group's padded number, so group 1 reads channel 01's
            // name and color through the channel reference parameters.
            mcaAssButton.setLeftEntry("/ch/" + paddedNumber + "/config/name", channel1NameRef);
            mcaAssButton.setRightEntry("/ch/" + paddedNumber + "/config/color", channel1ColorRef);

            bind( McaControlId.values()[McaControlId.McaAssButton1.ordinal() + mcaIndex], mcaAssButton );

        }

    }

}
