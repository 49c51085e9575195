package resources;

/**
 * The three layout ids are consecutive integers, each one above the previous.
 */
public final class ResourceIds {
    public static final int FaderLayoutId = 2131034340;
    public static final int FaderLayoutIdAlt = 2131034341;
    public static final int FaderLayoutIdExtra = 2131034342;
}
