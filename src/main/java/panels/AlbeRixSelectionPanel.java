package panels;

import appcore.AppComponents;
import app.bus.BusFader;
import app.jalrator.AlbeRixSelectionFragment.AlbeRixSelectionId;
import app.mixer.Parameter;
import ui.ItemPresenter;

public class AlbeRixSelectionPanel extends ItemPresenter {

    final Parameter busNameRef  = AppComponents.getInstance().getBackend().match("/bus/1/config/name", false).getFormat();
    final Parameter busColorRef  = AppComponents.getInstance().getBackend().match("/bus/1/config/color", false).getFormat();

    public AlbeRixSelectionPanel() {
        super();

    }

    @Override
    public void initItems() {
        int firstBus =  AppComponents.getInstance().getBackend().firstIndexOf("BUS");
        int lastBus =  AppComponents.getInstance().getBackend().lastIndexOf("BUS");

        String previousValue="";
        Parameter previousValueParameter = null;
        // One selection button per bus, from firstBus up to lastBus inclusive.
        for( int bus1To16 = firstBus; bus1To16 <= lastBus; bus1To16++) {

            String prefix = AppComponents.getInstance().getBackend().indexPrefix(bus1To16);


            // Enable Bus Linking; both buses of a pair share the link of the odd one
            if ((bus1To16 + 1 - firstBus) % 2 != 0) {
                int limiter = (bus1To16 + 1 - firstBus);
                previousValue = "/config/buslink/" + limiter + "-" + (limiter + 1);
                previousValueParameter = AppComponents.getInstance().getBackend().match(previousValue, false).getFormat();
            }

            BusFader selectButton = new BusFader( bus1To16,
                    prefix + "/config/name", busNameRef,
                    "", null,
                    prefix +"/config/color", busColorRef,
                    previousValue, previousValueParameter);

            // Relies on AlbeRixSelectionButton01 and the following constants being contiguous,
            // offset by bus - firstBus.
            bind(AlbeRixSelectionId.values()[AlbeRixSelectionId.AlbeRixSelectionButton01.ordinal() + bus1To16 - firstBus], selectButton);

        }

    }
}
