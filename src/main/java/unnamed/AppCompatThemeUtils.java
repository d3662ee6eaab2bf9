/*
 * Resolves colors and color state lists for one theme attribute at a time, and derives a disabled
 * color either from a stateful list or by scaling the theme color's alpha by the theme's
 * disabledAlpha. Single-attribute lookups write the attribute id into a static one-element array,
 * read index 0 through TypedArrayReader, then recycle the reader. TypedValue objects are reused
 * per thread.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

public abstract class AppCompatThemeUtils {

    /**
     * Holds one TypedValue per thread, created lazily by getTypedValueCache.
     */
    public static final ThreadLocal<TypedValue> typedValueCache = new ThreadLocal<>();

    /**
     * A negative attribute id means the state must be absent, so this set matches a view that is
     * not enabled.
     */
    public static final int[] DISABLED_STATE_SET = new int[]{-android.R.attr.state_enabled};
    public static final int[] FOCUSED_STATE_SET = new int[]{android.R.attr.state_focused};
    public static final int[] ACTIVATED_STATE_SET = new int[]{android.R.attr.state_activated};
    public static final int[] PRESSED_STATE_SET = new int[]{android.R.attr.state_pressed};
    public static final int[] CHECKED_STATE_SET = new int[]{android.R.attr.state_checked};
    public static final int[] SELECTED_STATE_SET = new int[]{android.R.attr.state_selected};
    public static final int[] NOT_PRESSED_OR_FOCUSED_STATE_SET = new int[]{-android.R.attr.state_pressed, -android.R.attr.state_focused};

    public static final int[] EMPTY_STATE_SET = new int[0];

    public static final int[] SINGLE_STATE_BUFFER = new int[1];

    /**
     * @param view    The View to check
     * @param context The context, to be used for obtaining the styled attributes.
     */
    public static void checkAppCompatWidget(View view, Context context) {
        // A missing required attribute only logs an error and does not throw; the TypedArray is
        // recycled in finally either way.
        TypedArray ta = context.obtainStyledAttributes(StyleableAttrs.APP_COMPAT_THEME_ATTRS);

        try {
            if(!ta.hasValue(StyleableAttrs.APP_COMPAT_THEME_REQUIRED_INDEX)) {
                Log.e("ThemeUtils", "View " + view.getClass() + " is an AppCompat widget that can" +
                        " only be used with a Theme.AppCompat theme (or descendant).");
            }
        } finally {
            ta.recycle();
        }
    }

    public static int getDisabledThemeColor(Context context, final int attr) {
        ColorStateList csl = getThemeColorStateList(context, attr);
        // A stateful list gives its disabled color, or its default color if no state matches;
        // otherwise the method falls through to the alpha path, which resolves the attribute a
        // second time as a plain color.
        if(csl != null && csl.isStateful()) {
            return csl.getColorForState(DISABLED_STATE_SET, csl.getDefaultColor());
        }
        final TypedValue value = getTypedValueCache();
        // The final argument true follows references, so value holds the resolved disabledAlpha
        // float.
        context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true);
        return applyAlphaToColor(context, attr, value.getFloat());
    }

    public static int resolveThemeAttrColor(Context context, final int attr) {
        // Reuses the shared single-element buffer
        final int[] tmpArray = SINGLE_STATE_BUFFER;
        tmpArray[0] = attr;

        TypedArrayReader a = TypedArrayReader.obtainFromAttributes(context, null, tmpArray);
        try {
            // Yields 0 (fully transparent) when the attribute is not set in the theme.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    public static int applyAlphaToColor(Context context, final int attr, final float alpha) {
        final int color = resolveThemeAttrColor(context, attr);
        // Scales only the alpha channel: an opaque color (alpha 255) with alpha 0.5 gives
        // round(127.5) = 128, and RGB is unchanged.
        return ColorUtilsCompat.setAlphaComponent(color, Math.round(Color.alpha(color) * alpha));
    }

    public static ColorStateList getThemeColorStateList(Context context, final int attr) {
        // Reuses the shared single-element buffer
        final int[] tmpArray = SINGLE_STATE_BUFFER;
        tmpArray[0] = attr;
        TypedArrayReader a = TypedArrayReader.obtainFromAttributes(context, null, tmpArray);
        try {
            return a.getColorStateList(0);
        } finally {
            a.recycle();
        }
    }

    public static TypedValue getTypedValueCache() {
        TypedValue value = typedValueCache.get();
        if (value == null) {
            value = new TypedValue();
            typedValueCache.set(value);
        }
        return value;
    }
}
