package ui.callbacks;

/**
 * Marks a draggable cap; a SelectionListener receives it as the target of a position change.
 */
public interface Movable {
}
