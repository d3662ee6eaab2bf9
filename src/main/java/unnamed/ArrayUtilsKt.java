package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class ArrayUtilsKt {

    // Returns the array itself if keepType is set and it is exactly an Object[], else a copy typed as Object[]
    public static final Object[] ensureObjectArray(Object[] array, boolean keepType) {
        d50.e(array, "<this>");
        // This is an exact class check. A String[] is still copied, so storing a non-String in the
        // result never throws ArrayStoreException.
        if (!keepType || !d50.a(array.getClass(), Object[].class)) {
            array = Arrays.copyOf(array, array.length, Object[].class);
            d50.d(array, "copyOf(this, this.size, Array<Any?>::class.java)");
        }
        return array;
    }

    public static final List singletonList(Object element) {
        // The list cannot be modified, always has size one, and accepts a null element.
        List result = Collections.singletonList(element);
        d50.d(result, "singletonList(element)");
        return result;
    }
}
