package unnamed;

import android.os.Build;
import android.view.ViewGroup;

/**
 * Provides {@link #suppressLayout(ViewGroup, boolean)} to suppress layout requests
 * for {@link ViewGroup} hierarchies.
 */
public abstract class LayoutSuppressor {

    /**
     * Process-wide flag. Once a call has thrown NoSuchMethodError, the legacy path does nothing
     * for the rest of the process.
     */
    public static boolean reflectionAvailable = true;

    @SuppressWarnings("deprecation")
    public static void suppressLayoutLegacy(ViewGroup viewGroup, boolean suppress) {
        // The method may be missing on some platform levels; stop trying once it failed.
        if (reflectionAvailable) {
            try {
                viewGroup.suppressLayout(suppress);
            } catch (NoSuchMethodError e) {
                reflectionAvailable = false;
            }
        }
    }

    /**
     * Turns suppression of layout on or off for the given ViewGroup.
     *
     * @param viewGroup The group to suppress layout on.
     * @param suppress  true to suppress layout on this ViewGroup, false to re-enable
     *                  layout.
     */
    public static void suppressLayout(ViewGroup viewGroup, boolean suppress) {
        // From Q onward the method is called directly. Older levels go through the guarded path,
        // which swallows NoSuchMethodError.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            viewGroup.suppressLayout(suppress);
        } else {
            suppressLayoutLegacy(viewGroup, suppress);
        }
    }

    /**
     * Create an instance of ci1.
     */
    public static di1 createLayoutHelper(ViewGroup viewGroup) {
        return new ci1(viewGroup);
    }
}
