package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * Wraps a TypedArray together with the Context it came from, so that reference-valued attributes
 * such as color state lists, drawables and fonts are resolved through the context rather than by
 * the array alone. The reader owns the array until recycle() is called.
 */
public class TypedArrayReader {

    public final Context context;

    public final TypedArray typedArray;

    /**
     * This is created by the first getFont call that finds a resource id, and it is reused by
     * every later font lookup on this reader. Concurrent getFont calls on one reader therefore
     * share this value.
     */
    public TypedValue tempValue;

    /**
     * Obtains the styled attributes for the given set, using the given default
     * style attribute and default style resource.
     * The caller should call {@link #recycle()} when done with the object.
     */
    public static TypedArrayReader obtain(final Context context,
            final AttributeSet set, final int[] attrs, final int defStyleAttr,
            final int defStyleRes) {
        // The returned reader owns the new TypedArray. The caller must recycle it once and must
        // not read from the reader afterwards.
        return new TypedArrayReader(context, context.obtainStyledAttributes(set,
                attrs, defStyleAttr, defStyleRes));
    }

    /**
     * Obtains the styled attributes of the given style resource.
     * The caller should call {@link #recycle()} when done with the object.
     *
     * @param id The style resource to read the attributes from.
     * @param attrs The desired attributes to be retrieved.
     * @return A TypedArrayReader holding the attribute values.
     */
    public static TypedArrayReader obtainFromResource(final Context context, int id,
            int[] attrs) {
        return new TypedArrayReader(context, context.obtainStyledAttributes(id, attrs));
    }

    /**
     * Obtains the styled attributes for the given attribute set.
     * The caller should call {@link #recycle()} when done with the object.
     *
     * @param set The base set of attribute values.  May be null.
     * @param attrs The desired attributes to be retrieved.
     * @return A TypedArrayReader holding the attribute values.
     */
    public static TypedArrayReader obtainFromAttributes(final Context context,
            final AttributeSet set, int[] attrs) {
        return new TypedArrayReader(context, context.obtainStyledAttributes(set, attrs));
    }

    /**
     * The array is stored, not copied, so recycling it here or through the caller's own reference
     * ends use for both.
     */
    public TypedArrayReader(final Context context, final TypedArray typedArray) {
        this.context = context;
        this.typedArray = typedArray;
    }

    /**
     * Retrieve the Boolean value for the attribute at index
     * {@code index} or returns {@code defValue} if the attribute is not defined or
     * not a Boolean.
     *
     * @param index Index of attribute to retrieve.
     * @param defValue Value to return if the attribute is not defined or not a
     *        Boolean.
     *
     * @return Attribute Boolean value, or defValue if not defined.
     */
    public boolean getBoolean(final int index, final boolean defValue) {
        return typedArray.getBoolean(index, defValue);
    }

    /**
     * Retrieve the color value for the attribute at {@code index} or returns
     * {@code defValue} if the attribute is not defined or not a color.
     *
     * @param index index Index of attribute to retrieve.
     * @param defValue Value to return if the attribute is not defined or not a
     *        color.
     *
     * @return Attribute color value, or defValue if not defined.
     */
    public int getColor(final int index, final int defValue) {
        return typedArray.getColor(index, defValue);
    }

    /**
     * Retrieve the color state list value for the attribute at {@code index}.
     * A referenced resource is loaded through the resource helper first; if that
     * yields nothing, the typed array's own value is returned.
     *
     * @param index index Index of attribute to retrieve.
     *
     * @return Attribute color state list.
     */
    public ColorStateList getColorStateList(final int index) {
        // An undefined attribute skips the helper and goes straight to the array's own lookup.
        if (typedArray.hasValue(index)) {
            final int resourceId = typedArray.getResourceId(index, 0);
            // A resource id of zero means the value is inline, such as a literal color, and only
            // the array itself can read it.
            if (resourceId != 0) {
                final ColorStateList value = DrawableResources.getColorStateList(context, resourceId);
                // If the helper returns null, the array's own resolution is used instead of
                // returning null.
                if (value != null) {
                    return value;
                }
            }
        }

        return typedArray.getColorStateList(index);
    }

    /**
     * Retrieve the integer value of the attribute at {@code index} or
     * returns {@code defValue} if the attribute is not defined or not an integer.
     *
     * @param index Index of attribute to retrieve.
     * @param defValue Value to return if the attribute is not defined or not an
     *        integer.
     *
     * @return Attribute int value, or defValue if not defined.
     */
    public int getInteger(final int index, final int defValue) {
        return typedArray.getInteger(index, defValue);
    }

    /**
     * Retrieve a dimensional unit attribute at the {@code index} or
     * returns {@code defValue} if not defined.
     *
     * @param index Index of attribute to retrieve.
     * @param defValue Value to return if the attribute is not defined or not a
     *        dimension.
     *
     * @return Attribute dimension value multiplied by the appropriate
     *         metric and truncated to integer pixels, or defValue if not
     *         defined.
     */
    public int getDimensionPixelOffset(final int index, final int defValue) {
        return typedArray.getDimensionPixelOffset(index, defValue);
    }

    /**
     * Retrieve a dimensional unit attribute at the {@code index} or
     * returns {@code defValue} if not defined.
     *
     * @param index Index of attribute to retrieve.
     * @param defValue Value to return if the attribute is not defined or not a
     *        dimension.
     *
     * @return Attribute dimension value multiplied by the appropriate
     *         metric and converted to integer pixels, or defValue if not
     *         defined.
     */
    public int getDimensionPixelSize(final int index, final int defValue) {
        return typedArray.getDimensionPixelSize(index, defValue);
    }

    /**
     * Retrieve a layout dimension attribute at {@code index}
     * or returns {@code defValue} if not defined.
     *
     * @param index Index of attribute to retrieve.
     * @param defValue Value to return if the attribute is not defined.
     *
     * @return Attribute layout dimension value, or defValue if not defined.
     */
    public int getLayoutDimension(final int index, final int defValue) {
        return typedArray.getLayoutDimension(index, defValue);
    }

    /**
     * Retrieve a dimensional unit attribute at the {@code index} or
     * returns {@code defValue} if not defined.
     *
     * @param index Index of attribute to retrieve.
     * @param defValue Value to return if the attribute is not defined or not a
     *        dimension.
     *
     * @return Attribute dimension value multiplied by the appropriate
     *         metric, or defValue if not defined.
     */
    public float getDimension(final int index, final float defValue) {
        return typedArray.getDimension(index, defValue);
    }

    /**
     * Retrieve the float value for the attribute at {@code index} or returns
     * {@code defValue} if attribute is not defined or not a float.
     *
     * @param index Index of attribute to retrieve.
     * @param defValue Value to return if the attribute is not defined or not a
     *        float.
     *
     * @return Attribute float value, or defValue if not defined.
     */
    public float getFloat(final int index, final float defValue) {
        return typedArray.getFloat(index, defValue);
    }

    /**
     * Retrieve the drawable value for the attribute at {@code index}.
     * A referenced resource is loaded through the resource helper.
     *
     * @param index Index of attribute to retrieve.
     *
     * @return Drawable for the attribute, or {@code null} if not defined.
     */
    public Drawable getDrawable(int index) {
        if (typedArray.hasValue(index)) {
            final int resourceId = typedArray.getResourceId(index, 0);
            if (resourceId != 0) {
                // Unlike getColorStateList, a null from the helper is returned as it is. Once a
                // resource id exists, the array's own drawable is never consulted.
                return DrawableResources.getDrawable(context, resourceId);
            }
        }

        // This is reached for undefined attributes and for inline values that have no resource id.
        return typedArray.getDrawable(index);
    }

    /**
     * Retrieve the drawable for the attribute at {@code index} through the
     * drawable manager.
     *
     * @param index Index of attribute to retrieve.
     *
     * @return The drawable for the attribute, or {@code null} if it has no resource.
     */
    public Drawable getVectorDrawable(int index) {
        if (typedArray.hasValue(index)) {
            final int resourceId = typedArray.getResourceId(index, 0);
            if (resourceId != 0) {
                return DrawableManager.get().getDrawable(context, resourceId, true);
            }
        }

        // Inline values without a resource id give null here, whereas getDrawable would return the
        // array's own drawable.
        return null;
    }

    /**
     * Loads the font referenced by the attribute at {@code index}, or returns
     * {@code null} if the attribute holds no resource.
     */
    public Typeface getFont(int index, final int style, final kx0.f fontCallback) {
        // No hasValue check is needed, because an undefined attribute also yields resource id 0
        // and so returns null.
        final int resourceId = typedArray.getResourceId(index, 0);

        if (resourceId == 0) {
            return null;
        }

        if (tempValue == null) {
            tempValue = new TypedValue();
        }

        return kx0.i(context, resourceId, tempValue, style, fontCallback);
    }

    /**
     * Retrieve the integer value for the attribute at {@code index} or
     * returns {@code defValue} if the attribute is not defined or not an
     * integer.
     *
     * @param index Index of attribute to retrieve.
     * @param defValue Value to return if the attribute is not defined or not an
     *        integer.
     *
     * @return Attribute integer value, or defValue if not defined.
     */
    public int getInt(final int index, final int defValue) {
        return typedArray.getInt(index, defValue);
    }

    /**
     * Retrieve the resource identifier for the attribute at {@code index} or
     * returns {@code defValue} if the attribute is not defined.
     *
     * @param index Index of attribute to retrieve.
     * @param defValue Value to return if the attribute is not defined.
     *
     * @return Attribute resource identifier, or defValue if not defined.
     */
    public int getResourceId(final int index, final int defValue) {
        return typedArray.getResourceId(index, defValue);
    }

    /**
     * Retrieve the text value for the attribute at {@code index},
     * returns {@code null} if not defined.
     *
     * @param index Index of attribute to retrieve.
     *
     * @return Attribute text value, or null if not defined.
     */
    public CharSequence getText(final int index) {
        return typedArray.getText(index);
    }

    /**
     * Retrieve the string value for the attribute at {@code index},
     * returns {@code null} if not defined.
     *
     * @param index Index of attribute to retrieve.
     *
     * @return Attribute string value, or null if not defined.
     */
    public String getString(final int index) {
        return typedArray.getString(index);
    }

    /**
     * Retrieve the text array for the attribute at {@code index},
     * returns {@code null} if not defined.
     *
     * @param index Index of attribute to retrieve.
     *
     * @return Attribute text array, or null if not defined.
     */
    public CharSequence[] getTextArray(final int index) {
        return typedArray.getTextArray(index);
    }

    /**
     * Returns the wrapped typed array.
     */
    public TypedArray getTypedArray() {
        // This is the same array the reader wraps. Recycling it directly has the same effect as
        // calling recycle().
        return typedArray;
    }

    /**
     * Returns {@code true} if the given attribute has a value set.
     *
     * @param index Index of attribute to retrieve.
     *
     * @return {@code true} if the given attribute has a value set.
     */
    public boolean hasValue(final int index) {
        return typedArray.hasValue(index);
    }

    /**
     * Recycles the TypedArray, to be re-used by a later caller. After calling
     * this function you must not ever touch the typed array again.
     */
    public void recycle() {
        // Call this once only. Every getter on this reader is invalid afterwards.
        typedArray.recycle();
    }
}
