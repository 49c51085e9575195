/*
 * Loads a drawable by resource id through the call suited to the running SDK level:
 * Context.getDrawable from 21, Resources.getDrawable from 16, and a reference-resolving lookup
 * below 16.
 */
package app.ui.compat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;

public class DrawableCompat {

    private static TypedValue cachedValue;
    private static final Object LOCK = new Object();

    public static Drawable getDrawable(final Context context, final int resId) {
        if (Build.VERSION.SDK_INT >= 21)
            return context.getDrawable(resId);
        else if (Build.VERSION.SDK_INT >= 16)
            return context.getResources().getDrawable(resId);
        else {
            // resolve resource references to the final resource id before loading
            int resourceId;
            // cachedValue is one shared static instance, so filling it and reading resourceId both
            // happen under LOCK, before another thread can overwrite it.
            synchronized (LOCK) {
                if (cachedValue == null) cachedValue = new TypedValue();
                context.getResources().getValue(resId, cachedValue, true);
                resourceId = cachedValue.resourceId;
            }
            return context.getResources().getDrawable(resourceId);
        }
    }

}
