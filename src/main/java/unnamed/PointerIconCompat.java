package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.PointerIcon;

/**
 * Represents a stylized pointer icon for the mouse cursor.
 */
public final class PointerIconCompat
{

    /**
     * Null when created below API 24.
     */
    public final PointerIcon icon;

    public PointerIconCompat(final PointerIcon icon)
    {
        this.icon = icon;
    }

    /**
     * Returns a reference to a specific pointer icon resource provided by the system.
     *
     * @see android.view.PointerIcon
     *
     * @param context The context in which to load the resource.
     * @param style The pointer icon resource id, one of the TYPE_ constants defined
     * in {@link android.view.PointerIcon}.
     * @return The pointer icon compat object; it holds no icon below API 24.
     */

    public static PointerIconCompat fromSystemIcon(final Context context, final int style)
    {
        PointerIconCompat result = null;
        // PointerIcon exists only from API 24 (N). On older releases the result holds a null icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            result = new PointerIconCompat
            (Api24Impl.getSystemIcon(context, style));
        }
        else
        {
            result = new PointerIconCompat(null);
        }
        return result;
    }

    /**
     * Calls into PointerIcon, which is only available from API 24.
     */
    public abstract static class Api24Impl
    {
        /**
         * Callers must check for API 24 first. These methods use PointerIcon directly.
         */
        public static PointerIcon getSystemIcon(final Context context, final int iconId)
        {
            return PointerIcon.getSystemIcon(context, iconId);
        }

        public static PointerIcon create(Bitmap bitmap, float hotSpotX, float hotSpotY)
        {
            return PointerIcon.create(bitmap, (float)hotSpotX, (float)hotSpotY);
        }

        public static PointerIcon load(Resources resources, int id)
        {
            return PointerIcon.load(resources, id);
        }
    }

    /**
     * Returns Object so callers need no PointerIcon type. The value is null below API 24.
     */
    public Object getPointerIcon()
    {
        return icon;
    }
}
