package resources;

/**
 * The three ids are consecutive integers, each one above the previous. ViewCompat uses the second
 * and third as view tag keys.
 */
public final class ResourceIds {
    public static final int FaderLayoutId = 2131034340;
    public static final int KeyEventTrackerTagId = 2131034341;
    public static final int UnhandledKeyListenersTagId = 2131034342;
}
