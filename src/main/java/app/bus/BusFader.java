/*
 * Bus-select button that ties one mixer bus to the shared AlbeRixState selection. The constructor
 * turns the absolute channel into a 1-based bus number using the backend's first "BUS" index.
 * updateDrawables recomputes that number and compares it with the primary bus, latching or
 * unlatching the button. It then passes an icon level set that marks linked selection. activate
 * routes the selection through AlbeRixState and latches only once the state reports this bus as
 * primary, while show and hide just flip the shown flag.
 */
package app.bus;

import android.graphics.Color;

import appcore.AppComponents;
import app.alberix.AlbeRixState;
import app.mixer.OnOff;
import app.mixer.Parameter;
import ui.touch.HoldTouchListener;

public class BusFader extends LinkedChannelButton {
    AlbeRixState albeRix;
    private final int busIndex;

    public BusFader(int channel, String name1, Parameter param1, String name2, Parameter param2,
                    String name3, Parameter param3, String name4, Parameter param4) {
        super(name1, param1, name2, param2, name3, param3, name4, param4,
                null, channel, null);
        albeRix = AlbeRixState.getInstance();
        AppComponents app = AppComponents.getInstance();
        int busOffset = app.getBackend().firstIndexOf("BUS");
        // Example: if the first BUS index is 16 and channel is 17, busIndex is 2; the +1 makes the
        // first bus number 1.
        busIndex = channel - busOffset + 1;
    }

    @Override
    protected void updateDrawables() {
        AppComponents app = AppComponents.getInstance();
        int busOffset = app.getBackend().firstIndexOf("BUS");
        int idx = channel - busOffset + 1;
        int selected = albeRix.getPrimaryBus();
        boolean active = selected == idx;
        boolean showLinked = active;
        if (!active && albeRix.isSelectionLinked()) {
            if (idx == albeRix.getPrimaryBus() || idx == albeRix.getSecondaryBus()) {
                showLinked = true;
            }
        }
        // Stays 0 unless the bus is shown as linked; otherwise 100 or 101 is chosen by whether the
        // text colour is black, and it goes out as the seventh icon level.
        int linkedSelect = showLinked ? (getTextColor() == Color.BLACK ? 100 : 101) : 0;
        if (active) {
            // activate() itself calls selectBus, so redrawing the primary bus selects it again
            // before latching.
            activate();
        } else {
            unlatch();
        }
        super.setIconLevels(0, getStateOrdinal(), getColorOrdinal(), 0,
                getSelectedIndex(), 0, linkedSelect, getLinkedChannelIndex(), 0, 0);
    }

    @Override
    public void activate() {
        albeRix.selectBus(busIndex);
        // selectBus may leave another bus primary, so the button latches only when the state
        // confirms this one.
        if (albeRix.getPrimaryBus() == busIndex) {
            super.activate();
        }
    }

    @Override
    protected void setupListeners() {
        // The hold listener is installed only once a view is bound; both flags are set true.
        if (view != null) {
            HoldTouchListener listener = new HoldTouchListener(this, button);
            listener.setFlags(true, true);
            setTouchListener(listener);
        }
    }

    @Override
    public void hide() {
        shown = false;
    }

    @Override
    public void setLinkState(OnOff state) {
        if (state == OnOff.OFF) {
            linkState = LinkState.OFF;
        } else
        if (channel % 2 == 1) {
            linkState = LinkState.IS_LEFT_LINKED_CHANNEL;
        } else {
            linkState = LinkState.IS_RIGHT_LINKED_CHANNEL;
        }
    }

    @Override
    public void show() {
        shown = true;
    }
}
