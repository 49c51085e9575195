package app.screen;

import app.mixer.Parameter;
import state.SettingsReader;

/**
 * The OrientationController class implements logic to determine and communicate
 * user preference regarding screen orientation.
 */
public class OrientationController implements SettingsReader {


    private boolean locked = false;
    /**
     * Stored as given with no range check; it starts at 1 and getValue never reads it.
     */
    private int orientationMode = 1;
    private boolean screenLock = false;
    private boolean landscapeLock = false;

    @Override
    public Object getValue(String key_, Parameter sourceParameter) {
        // Only this key is answered; any other key returns null. sourceParameter is not consulted.
        if ("/app/orientationlock".equals(key_)) {
            if (locked) {
                return OrientationModes.LOCK.ordinal();
            } else {
                return OrientationModes.FREE.ordinal();
            }
        }
        return null;
    }

    /**
     * Returns the orientation mode.
     *
     * @return the orientation mode
     */
    public int getOrientationMode() {
        return this.orientationMode;
    }

    /**
     * Returns true if the orientation has been locked
     *
     * @return true if the orientation has been locked
     */
    public boolean isLocked() {
        return locked;
    }

    /**
     * Returns true if the screen is kept on.
     *
     * @return true if the screen is kept on.
     */
    public boolean isScreenLock() {
        return screenLock;
    }

    public boolean isLandscapeLock() {
        return landscapeLock;
    }

    /**
     * @param locked the locked to set
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Sets the orientation mode.
     *
     * @param orientationMode the orientation mode
     */
    public void setOrientationMode(int orientationMode) {
        this.orientationMode = orientationMode;
    }


    public void setScreenLock(boolean screenLock) {
        this.screenLock = screenLock;
    }


    /**
     * getValue returns ordinals, so reordering changes the values reported: FREE is 0, LOCK is 1.
     */
    public enum OrientationModes {
        FREE, LOCK
    }

}
