package device;

/**
 * Only queries are declared here; nothing in it changes state.
 */
public interface DeviceStatus {
	boolean isSupported(int width);

	int getWidth();

	int getMode();

	boolean isEnabled();

	boolean isReady();

	int getHeight();

	int getDepth();
}
