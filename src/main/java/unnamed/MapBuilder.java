/*
 * Collects key-value pairs in one flat array, with the key at index 2*i and the value at 2*i+1.
 * build passes the array and the pair count to EntryArrayMap.fromEntries. Because fromEntries also
 * receives this builder, build checks deferredError both before and after the call and throws its
 * exception if one is set.
 */
package unnamed;

import java.util.Arrays;

public final class MapBuilder {

    public DeferredException deferredError;

    public Object[] entries = new Object[8];

    public int size = 0;

    public final MapBuilder put(Object key, Object value) {

        int newSize = size + 1;
        Object[] oldS = this.entries;
        int olderSize = oldS.length;
        // Slots needed are twice the new pair count. For example, with 8 slots and 4 pairs, adding
        // a pair needs 10 slots, so capacity grows to 8 + 4 + 1 = 13.
        newSize = newSize + newSize;
        if (newSize > olderSize) {
            int newCapacity = olderSize + (olderSize >> 1) + 1;
            if (newCapacity < newSize) {
                int highestBit = Integer.highestOneBit(newSize - 1);
                newCapacity = highestBit + highestBit;
            }

            // A negative capacity means the int overflowed, so it is clamped to Integer.MAX_VALUE.
            if (newCapacity < 0) {
                newCapacity = Integer.MAX_VALUE;
            }

            this.entries = Arrays.copyOf(oldS, newCapacity);
        }

        // The check runs after any growth, so a rejected pair can leave a larger array behind but
        // leaves size unchanged.
        KeyValueCheck.checkKeyValue(key, value);
        newSize = this.size * 2;

        Object[] array = this.entries;
        array[newSize] = key;
        array[newSize + 1] = value;
        ++this.size;
        return this;
    }

    public final ReadOnlyMap build() {

        if (deferredError != null) {
            throw deferredError.getException();
        }

        EntryArrayMap obj = EntryArrayMap.fromEntries(size, entries, this);

        if (deferredError != null) {
            throw deferredError.getException();
        }

        return obj;
    }

}
