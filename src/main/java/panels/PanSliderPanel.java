/*
 * Binds one pan view for the bus master to the pan slider views. The view is created with index 0,
 * and the cap is its primary view, with the scale, cap area, runway and pan adjust container as
 * extra views.
 */
package panels;

import appcore.AppComponents;
import app.jalrator.PanSliderFragment.PanSliderId;
import app.alberix.AlbeRixState;
import app.mixer.Parameter;
import app.pan.ChannelPanView;
import ui.ItemPresenter;

public class PanSliderPanel extends ItemPresenter {

    final Parameter busNameRef  = AppComponents.getInstance().getBackend().match("/bus/1/config/name", false).getFormat();
    final Parameter busColorRef  = AppComponents.getInstance().getBackend().match("/bus/1/config/color", false).getFormat();
    AlbeRixState mixerState = AlbeRixState.getInstance();

    public PanSliderPanel() {
        super();

    }

    @Override
    public void initItems() {
        int firstBus =  AppComponents.getInstance().getBackend().firstIndexOf("BUS");
        int lastBus =  AppComponents.getInstance().getBackend().lastIndexOf("BUS");


        // The index is fixed at 0 here, so this panel applies no bus offset of its own.
        ChannelPanView busMasterPan = new ChannelPanView(0, true, true);

        bind(
                PanSliderId.PanSliderCap,
                busMasterPan,
                PanSliderId.PanSliderScale,
                PanSliderId.PanSliderCapPlayground,
                PanSliderId.PanSliderRunwayArea,
                PanSliderId.PanAdjustLayoutContainer
        );

    }
}
