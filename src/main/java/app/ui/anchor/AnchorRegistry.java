/*
 * Keeps a set of named anchors keyed by integer id in a SparseArray and implements the host
 * contract over it. Subclasses fill the set in setup(), which the constructor calls. They then
 * look entries up by id with requireAnchor or by name with findAnchor. refresh() simply forwards
 * to onRefresh(), and hasAnchor is true only for an id that was registered.
 */
package app.ui.anchor;

import android.util.SparseArray;

import java.util.List;

public abstract class AnchorRegistry implements AnchorHost {

    protected final SparseArray<Anchor> anchors;

    protected AnchorRegistry() {
        this.anchors = new SparseArray<>();
        // setup() runs before any subclass field initializer or constructor body, so a subclass's
        // own fields are still at their defaults here; only anchors is ready to use.
        setup();
    }

    @Override
    public void refresh() {
        onRefresh();
    }

    @Override
    public boolean hasAnchor(final int anchorId) {
        return anchors.get(anchorId) != null;
    }

    protected abstract List<Object> dispatch(final Anchor anchor, Object... constructionParams);

    protected abstract void setup();

    protected abstract void onRefresh();

    public final class Anchor {
        private final int anchorId;
        private final String name;
        private final boolean enabled;
        private final int index;

        public Anchor(final int anchorId, final String name, final boolean enabled, final int index) {
            this.anchorId = anchorId;
            this.name = name;
            this.enabled = enabled;
            this.index = index;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public String getName() {
            return name;
        }

        public int getIndex() {
            return index;
        }

        public int getAnchorId() {
            return anchorId;
        }
    }

    /**
     * append keeps ids in ascending key order, and registering an id a second time replaces the
     * earlier anchor.
     */
    protected final void registerAnchor(int anchorId, String name, boolean enabled, int index) {
        Anchor anchor = new Anchor(anchorId, name, enabled, index);
        anchors.append(anchorId, anchor);
    }

    /**
     * Throws IllegalStateException instead of returning null when the id was never registered, so
     * callers need no null check.
     */
    protected final Anchor requireAnchor(final int uniqueSubId) {
        Anchor anchor;
        if ((anchor = anchors.get(uniqueSubId)) != null) return anchor;
        throw new IllegalStateException("Getting sub anchor of uniqueSubId '" + uniqueSubId + "' failed, because it could not be assigned to an anchor");
    }

    /**
     * Scans in ascending id order and returns the first anchor whose name matches, or null when
     * none does.
     */
    protected final Anchor findAnchor(final String name) {
        for (int i = 0; i < anchors.size(); i++)
            if (anchors.valueAt(i).getName().equals(name))
                return anchors.valueAt(i);
        return null;
    }

}
