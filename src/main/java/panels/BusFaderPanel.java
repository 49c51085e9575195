/*
 * Binds the bus master views: a fader, a left and a right mute, and a switch for the linked fader
 * mute. The fader and both mutes are created on the first bus but override their index lookup with
 * clampBusIndex. That method shifts the index by the primary bus held in AlbeRixState and falls
 * back to the first bus whenever the result leaves the backend's bus range.
 */
package panels;

import app.fader.MuteFaderView;
import app.jalrator.AlbeRixMasterFragment.AlbeRixMasterId;
import app.alberix.AlbeRixState;
import app.mixer.ChannelPaths;
import app.mixer.Parameter;
import app.pan.FaderChannelView;
import app.pan.MixMuteControl;
import appcore.AppComponents;
import ui.ItemPresenter;

public class BusFaderPanel extends ItemPresenter {

    final String firstBusPrefix =  AppComponents.getInstance().getBackend().indexPrefix( AppComponents.getInstance().getBackend().firstIndexOf("BUS" ) );
    final String secondBusPrefix =  AppComponents.getInstance().getBackend().indexPrefix( AppComponents.getInstance().getBackend().firstIndexOf("BUS" ) +1 );

    final String busLinkPath =  ChannelPaths.buildConfigPath(AppComponents.getInstance().getBackend().firstIndexOf("BUS"));

    final Parameter fdrMuteRef = AppComponents.getInstance().getBackend().match("/config/linkcfg/fdrmute", false).getFormat();

    public BusFaderPanel() {
        super();
    }

    /**
     * Adds the 1-based primary bus to the index given, so primary bus 1 leaves the index
     * unchanged. Worked example: first bus 10, last bus 15, primary bus 3. Index 12 gives 14,
     * which is in range. Index 15 gives 17, which is out of range, so 10 is returned. The state is
     * read on each call, so the result follows the current primary bus.
     */
    private int clampBusIndex(int index) {
        final int busIndex = index + AlbeRixState.getInstance().getPrimaryBus()-1;
        if( busIndex >= AppComponents.getInstance().getBackend().firstIndexOf("BUS") && busIndex <= AppComponents.getInstance().getBackend().lastIndexOf("BUS") ) {
            return busIndex;
        } else {
            return AppComponents.getInstance().getBackend().firstIndexOf("BUS");
        }
    }

    @Override
    public void initItems() {
        int firstBus = AppComponents.getInstance().getBackend().firstIndexOf("BUS");

        // The anonymous subclass sends the fader's channel-index resolution through clampBusIndex
        // instead of keeping the fixed firstBus.
        FaderChannelView busMasterFader = new FaderChannelView(  firstBus, true, false) {
            @Override
            protected int resolveChannelIndex(int index) {
                return clampBusIndex( index );
            }
        };

        // FaderCap is the primary view. The other ids are the fader's scale, label, cap area,
        // runway, slot and meter views for both the left and right sides.
        bind(AlbeRixMasterId.FaderCap, busMasterFader,
                AlbeRixMasterId.FaderScale,
                AlbeRixMasterId.FaderScaleLabel,
                AlbeRixMasterId.FaderCapPlayground,
                AlbeRixMasterId.FaderRunwayArea,
                AlbeRixMasterId.ContainerSlot,
                AlbeRixMasterId.LevelMeterAreaLeftMono,
                AlbeRixMasterId.LevelMeterLeftMono,
                AlbeRixMasterId.LevelMeterAreaRight,
                AlbeRixMasterId.LevelMeterRight,
                AlbeRixMasterId.FaderCapRight,
                AlbeRixMasterId.FaderScaleRight,
                AlbeRixMasterId.FaderScaleLabelMiddle,
                AlbeRixMasterId.FaderCapRightPlayground,
                AlbeRixMasterId.FaderRunwayRightArea);


        MixMuteControl busMasterLeftMute = new MixMuteControl(  firstBus, true, false) {
            @Override
            protected int resolveMcaIndex(int index) {
                return clampBusIndex( index );
            }
        };
        bind(AlbeRixMasterId.MuteLed, busMasterLeftMute);


        // The right mute starts one bus above the left mute, and its resolved index also passes
        // through clampBusIndex.
        MixMuteControl busMasterRightMute = new MixMuteControl(  firstBus+1, true, false) {
            @Override
            protected int resolveMcaIndex(int index) {
                return clampBusIndex( index );
            }
        };
        bind(AlbeRixMasterId.MuteRightLed, busMasterRightMute);

        // Writes to the link configuration's fader-mute parameter rather than to a bus path.
        MuteFaderView muteButtonRight = new MuteFaderView( "/config/linkcfg/fdrmute", fdrMuteRef, new boolean[] { true });

        bind(AlbeRixMasterId.MuteRightLedControlSwitch, muteButtonRight);

    }
}
