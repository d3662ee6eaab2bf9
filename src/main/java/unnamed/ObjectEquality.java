/*
 * Null-tolerant equality: two null references count as equal, and otherwise the result comes from
 * a.equals(b) when a is not null.
 */
package unnamed;

public abstract class ObjectEquality extends ObjectHelperBase {
    public static boolean equalNullable(Object a, Object b) {
        if (a != b) {
            // Reached only when the references differ, so a null a with a non-null b returns
            // false.
            if (a == null || !a.equals(b)) {
                return false;
            }
        }
        return true;
    }
}
