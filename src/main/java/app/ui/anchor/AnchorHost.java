/*
 * Lets callers trigger a refresh and check whether an anchor id is registered.
 */
package app.ui.anchor;

public interface AnchorHost {

    public void refresh();

    boolean hasAnchor(int id);

}
