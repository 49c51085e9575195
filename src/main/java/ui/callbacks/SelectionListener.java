/*
 * Reports a Movable target's position change and a position selection.
 */
package ui.callbacks;

public interface SelectionListener {
	void onChanged(Movable target,int oldPos, int newPos);
	void onSelected(int pos);
}
