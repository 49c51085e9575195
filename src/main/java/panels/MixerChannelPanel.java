/*
 * Builds one strip of eight input slots, chosen by containerId: local slot i in container c maps
 * to global slot i + 8c. For each valid global slot it binds a fader, a label, a mute, an
 * assignment button and a pan image, and auxiliary slots bind two extra right-hand meter views.
 * Fader, label, mute and pan keep the local index and get the container's base through
 * setSlotOffset, while the assignment button is given the global slot directly. The three command
 * objects share the host activity and are rebound in onViewControllerSet.
 */
package panels;

import app.jalrator.JalraTorStrip8Fragment.InputElement;
import appcore.AppComponents;
import app.mixer.ChannelPaths;
import app.mixer.Parameter;
import app.alberix.AlbeRixState;
import app.pan.FaderChannelView;
import app.pan.MixMuteControl;
import app.pan.PanControl;
import app.pan.SlotLabelControl;
import app.bus.LinkedToggleButton;
import app.panbinding.PanBinder;
import app.util.Texts;
import mca.McaAssignCommand;
import mca.McaResetCommand;
import preferenceitems.OptionItem;
import ui.ItemPresenter;
import ui.ViewController;

public class MixerChannelPanel extends ItemPresenter {

    private final McaResetCommand resetBinder = new McaResetCommand(this.getHostActivity());
    private final McaAssignCommand assButtonBinder = new McaAssignCommand(this.getHostActivity());
    private final PanBinder panBinder = new PanBinder( this.getHostActivity() );
    private final AlbeRixState mixerState = AlbeRixState.getInstance();

    final Parameter channel1NameRef = AppComponents.getInstance().getBackend().match("/ch/01/config/name", false).getFormat();
    final Parameter channel1ColorRef = AppComponents.getInstance().getBackend().match("/ch/01/config/color", false).getFormat();
    final Parameter auxNameRef = AppComponents.getInstance().getBackend().match("/rtn/aux/config/name", false).getFormat();
    final Parameter auxColorRef = AppComponents.getInstance().getBackend().match("/rtn/aux/config/color", false).getFormat();
    final Parameter rtn1NameRef = AppComponents.getInstance().getBackend().match("/rtn/1/config/name", false).getFormat();
    final Parameter rtn1ColorRef = AppComponents.getInstance().getBackend().match("/rtn/1/config/color", false).getFormat();
    final Parameter channel1AssRef = AppComponents.getInstance().getBackend().match("/ch/01/mcaass", false).getFormat();
    final Parameter channel1PanRef = AppComponents.getInstance().getBackend().match("ch/01/mix/01/pan", false).getFormat();
    final Parameter mcaModeRef = AppComponents.getInstance().getBackend().getFormat("/mca/[01..04]/mode");
    final Parameter assTableStateRef = AppComponents.getInstance().getBackend().getFormat("/mca/asstablestate");

    /**
     * containerId goes to the superclass and is read back in initItems to compute each slot's
     * offset of 8 per container.
     */
    public MixerChannelPanel(int containerId) {
        super(containerId);
    }


    @Override
    protected void onViewControllerSet(ViewController viewController) {
        // All three commands are switched together, so none keeps a stale activity after the
        // controller goes away.
        if( viewController != null) {
            resetBinder.setSource(viewController.getHostActivity());
            assButtonBinder.setSource(viewController.getHostActivity());
            panBinder.setSource(viewController.getHostActivity());
        } else {
            resetBinder.setSource(null);
            assButtonBinder.setSource(null);
            panBinder.setSource(null);
        }
    }

    @Override
    public void initItems() {
        {
            String assTableStatePath = "/mca/asstablestate";
            OptionItem assTableItem = new OptionItem( assTableStatePath, AppComponents.getInstance().getBackend().getFormat(assTableStatePath));
            bind( InputElement.PanSelectLayoutContainer, assTableItem, InputElement.PanAdjustLayoutContainer );
        }


        for( int channelIndex =0; channelIndex<8 ; channelIndex++  ) {

            // Worked example: containerId 2 with channelIndex 3 gives global slot 19.
            int globalSlot = channelIndex + (containerId *8);

            // A slot that ChannelPaths rejects gets no views at all, and the loop moves straight
            // to the next index.
            if (!ChannelPaths.isValidInput(globalSlot)) {
                continue;
            }



            FaderChannelView singleChannelFader = new FaderChannelView(channelIndex, true, true) ;
            // The fader keeps its local index 0 to 7, and the container's base comes in as an
            // offset.
            singleChannelFader.setSlotOffset( containerId*8 );

            // Non-auxiliary slots bind the cap plus seven extra views, with one level meter and no
            // right-hand meter.
            if( !ChannelPaths.isAuxiliary(globalSlot) ) {
                 // Relies on each InputElement group being declared contiguously, for example
                 // JalraTorCap1 up to JalraTorCap8. Reordering the enum would bind a strip to
                 // another strip's views.
                 bind( InputElement.values()[ InputElement.JalraTorCap1.ordinal() + channelIndex ],
                        singleChannelFader,
                        InputElement.values()[ InputElement.JalraTorScale1.ordinal() + channelIndex ],
                        InputElement.values()[ InputElement.JalraTorScaleLabel1.ordinal() + channelIndex ],
                        InputElement.values()[ InputElement.JalraTorCapPlayground1.ordinal() + channelIndex ],
                        InputElement.values()[ InputElement.JalraTorRunwayArea1.ordinal() + channelIndex ],
                        InputElement.values()[ InputElement.InputTypeSingleChannelFader1.ordinal() + channelIndex ],
                        InputElement.values()[ InputElement.InputLevelMeterArea1.ordinal() + channelIndex ],
                        InputElement.values()[ InputElement.InputLevelMeter1.ordinal() + channelIndex ]
                );
            } else {

                // Auxiliary slots add the right-hand meter area and meter, so they bind the cap
                // plus nine extra views.
                bind( InputElement.values()[ InputElement.JalraTorCap1.ordinal() + channelIndex ],
                        singleChannelFader,
                        InputElement.values()[ InputElement.JalraTorScale1.ordinal() + channelIndex ],
                        InputElement.values()[ InputElement.JalraTorScaleLabel1.ordinal() + channelIndex ],
                        InputElement.values()[ InputElement.JalraTorCapPlayground1.ordinal() + channelIndex ],
                        InputElement.values()[ InputElement.JalraTorRunwayArea1.ordinal() + channelIndex ],
                        InputElement.values()[ InputElement.InputTypeSingleChannelFader1.ordinal() + channelIndex ],
                        InputElement.values()[ InputElement.InputLevelMeterArea1.ordinal() + channelIndex ],
                        InputElement.values()[ InputElement.InputLevelMeter1.ordinal() + channelIndex ],
                        InputElement.values()[ InputElement.InputLevelMeterAreaRight1.ordinal() + channelIndex ],
                        InputElement.values()[ InputElement.InputLevelMeterRight1.ordinal() + channelIndex ]
                );
            }



            SlotLabelControl inputChannelLabel = new SlotLabelControl( channelIndex, true);
            inputChannelLabel.setSlotOffset( containerId*8 );
            bind( InputElement.values()[ InputElement.InputLabel1.ordinal() + channelIndex ], inputChannelLabel );

            MixMuteControl inputChannelMute = new MixMuteControl( channelIndex, true, false);
            inputChannelMute.setSlotOffset( containerId*8 );
            bind( InputElement.values()[ InputElement.InputMuteLed1.ordinal() + channelIndex ], inputChannelMute );

            String ids = AppComponents.getInstance().getBackend().indexPrefix(globalSlot);

            // Defaults to the channel references; the test below uses the global slot, not the
            // local index.
            Parameter nameRefParameter = channel1NameRef ;
            Parameter colorRef = channel1ColorRef;


            // Worked example: container 2 at index 0 is global slot 16 and takes the aux
            // references; index 1 there is 17 and takes the return references.
            if(globalSlot > 16) {
                // Return Channels
                nameRefParameter = rtn1NameRef;
                colorRef = rtn1ColorRef;
            } else if( globalSlot == 16 ) {
                // Aux
                nameRefParameter = auxNameRef;
                colorRef = auxColorRef;
            }

            String channelConfigRef = ChannelPaths.buildConfigPath(globalSlot);
            Parameter channelConfigParameter = AppComponents.getInstance().getBackend().match(channelConfigRef, false).getFormat();


            Texts.padNumber(mixerState.getPrimaryBus(),2);

            // The pan image shares panBinder, which onViewControllerSet points at the current host
            // activity.
            PanControl inputChannelPanImage = new PanControl(channelIndex, true, panBinder);
            inputChannelPanImage.setSlotOffset( containerId * 8 );


            // Unlike the other controls, this button takes the global slot as its index and gets
            // no slot offset.
            LinkedToggleButton inputChannelAssButton = new LinkedToggleButton( assButtonBinder, (containerId *8) +channelIndex, ids + "/config/name" , nameRefParameter, "", null, ids + "/config/color", colorRef , channelConfigRef , channelConfigParameter , ids+"/mcaass", channel1AssRef);

            // Both views are picked by local index, so the view ids repeat in every container
            // while the data follows the global slot.
            bind( InputElement.values()[InputElement.InputAssButton1.ordinal() + channelIndex ], inputChannelAssButton);
            bind( InputElement.values()[InputElement.InputPanImage1.ordinal() + channelIndex ], inputChannelPanImage);


        }

    }

}
