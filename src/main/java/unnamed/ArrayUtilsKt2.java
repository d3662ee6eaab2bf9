/*
 * Array helpers that wrap an array as a List, copy a range into another array and fill a range.
 * Two default-argument variants turn bits of a mask into default values, then delegate to the
 * plain methods.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public abstract class ArrayUtilsKt2 extends ArrayOps {

    public static final List asList2(Object[] $this$asList) {
        Intrinsics.e($this$asList, "<this>");
        List list = ArraysFacade.asList($this$asList);
        Intrinsics.d(list, "asList(this)");
        return list;
    }

    public static final Object[] copyRangeInto(Object[] $this$copyRangeTo, Object[] destination, int destinationOffset, int startIndex, int endIndex) {
        Intrinsics.e($this$copyRangeTo, "<this>");
        Intrinsics.e(destination, "destination");
        // Copies endIndex - startIndex elements: with startIndex 2 and endIndex 5, three elements
        // land at destination[offset] to destination[offset + 2]. The same destination array is
        // returned.
        System.arraycopy($this$copyRangeTo, startIndex, destination, destinationOffset, endIndex - startIndex);
        return destination;
    }

    public static final void fillRange(Object[] $this$fill, Object element, int fromIndex, int toIndex) {
        Intrinsics.e($this$fill, "<this>");
        Arrays.fill($this$fill, fromIndex, toIndex, element);
    }

    // Default-argument variant: bits of defaultMask select which arguments fall back to their defaults
    public static Object[] copyRangeIntoDefault(Object[] $receiver, Object[] destination, int destinationOffset, int startIndex, int endIndex, int defaultMask, Object marker) {
        // Bit 2 defaults destinationOffset to 0, bit 4 defaults startIndex to 0, and bit 8
        // defaults endIndex to the source length. A mask of 14 copies the whole source to the
        // start of destination.
        if ((defaultMask & 2) != 0) {
            destinationOffset = 0;
        }
        if ((defaultMask & 4) != 0) {
            startIndex = 0;
        }
        if ((defaultMask & 8) != 0) {
            endIndex = $receiver.length;
        }
        return copyRangeInto($receiver,destination,destinationOffset,startIndex,endIndex);
    }

    // Default-argument variant: bits of defaultMask select which arguments fall back to their defaults
    public static void fillRangeDefault(Object[] $receiver, Object element, int fromIndex, int toIndex, int defaultMask, Object marker) {
        // Bit 2 defaults fromIndex to 0 and bit 4 defaults toIndex to the array length, so a mask
        // of 6 fills the whole array.
        if ((defaultMask & 2) != 0) {
            fromIndex = 0;
        }

        if ((defaultMask & 4) != 0) {
            toIndex = $receiver.length;
        }

        fillRange($receiver, element, fromIndex, toIndex);
    }

}
