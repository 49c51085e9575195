/*
 * Declares access to the console's bus selection: one mutating method, selectBus, and read-only
 * queries of the primary, secondary and selected bus.
 */
package device;

/**
 * The mix bus selected on the console. Only selectBus changes the selection; the other methods
 * read it.
 */
public interface BusSelection {
	boolean selectBus(int busNumber);

	int getSecondaryBus();

	int getPrimaryBus();

	boolean isSelectionLinked();

	boolean hasSelectedBus();

	int getSelectedBus();

	int getOddBusOfPair();
}
