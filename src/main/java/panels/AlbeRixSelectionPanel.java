/*
 * Builds one selection button for each bus channel and binds each button to its own view id.
 * initItems walks the backend's bus index range, and every button shares one reference parameter
 * for names and one for colors. Neighbouring buses are grouped in pairs, and both buses of a pair
 * get the same link path and link parameter.
 */
package panels;

import appcore.AppComponents;
import app.bus.BusFader;
import app.jalrator.AlbeRixSelectionFragment.AlbeRixSelectionId;
import app.mixer.Parameter;
import ui.ItemPresenter;

public class AlbeRixSelectionPanel extends ItemPresenter {

    /**
     * The first bus's name format serves as the reference parameter for every button; each
     * button's own path still names its bus.
     */
    final Parameter busNameRef  = AppComponents.getInstance().getBackend().match("/bus/1/config/name", false).getFormat();
    final Parameter busColorRef  = AppComponents.getInstance().getBackend().match("/bus/1/config/color", false).getFormat();

    public AlbeRixSelectionPanel() {
        super();

    }

    @Override
    public void initItems() {
        // Both bounds are inclusive in the loop below, so the bus at lastBus also gets a button.
        int firstBus =  AppComponents.getInstance().getBackend().firstIndexOf("BUS");
        int lastBus =  AppComponents.getInstance().getBackend().lastIndexOf("BUS");

        String linkPath="";
        Parameter linkParam = null;
        for( int busChannel = firstBus; busChannel <= lastBus; busChannel++) {

            String prefix = AppComponents.getInstance().getBackend().indexPrefix(busChannel);


            // Enable Bus Linking; both buses of a pair share the link of the odd one
            if ((busChannel + 1 - firstBus) % 2 != 0) {
                // Worked example: with firstBus 10, bus 10 gives oddBus 1 and the path
                // "/config/buslink/1-2". Bus 11 skips this block and reuses that path and
                // parameter from the previous pass. This is why linkPath and linkParam are
                // declared outside the loop.
                int oddBus = (busChannel + 1 - firstBus);
                linkPath = "/config/buslink/" + oddBus + "-" + (oddBus + 1);
                linkParam = AppComponents.getInstance().getBackend().match(linkPath, false).getFormat();
            }

            BusFader selectButton = new BusFader( busChannel,
                    prefix + "/config/name", busNameRef,
                    "", null,
                    prefix +"/config/color", busColorRef,
                    linkPath, linkParam);

            // Relies on AlbeRixSelectionButton01 and the following constants being contiguous,
            // offset by bus - firstBus.
            bind(AlbeRixSelectionId.values()[AlbeRixSelectionId.AlbeRixSelectionButton01.ordinal() + busChannel - firstBus], selectButton);

        }

    }
}
