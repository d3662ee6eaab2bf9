package unnamed;

import java.util.Objects;

/**
 * Static utility methods pertaining to {@linkplain Object object} instances.
 */

public abstract class ObjectUtils {

    /**
     * Null-tolerant: two nulls are equal, and null never equals a non-null value.
     */
    public static boolean areEqual(Object a, Object b) {
        return JdkObjects.areEqual(a, b);
    }

    /**
     * Hashes the elements, not the array object. hashOf() with no arguments returns 1, and the
     * result depends on element order.
     */
    public static int hashOf(Object... objects) {
        return JdkObjects.hashOf(objects);
    }

    /**
     * Returns the argument so the check can be used inline in an assignment.
     */
    public static Object checkNotNull(Object reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    /**
     * Ensures that an object reference is not null.
     *
     * @param reference    an object reference
     * @param errorMessage the exception message should the check fail
     * @return the non-null reference that was validated
     * @throws NullPointerException if {@code reference} is null
     */
    public static Object checkNotNull(
        Object reference,
        String errorMessage) {
        if (reference == null) {
            throw new NullPointerException(errorMessage);
        }
        return reference;
    }

    public abstract static class JdkObjects {
        public static boolean areEqual(Object a, Object b) {
            return Objects.equals(a, b);
        }

        public static int hashOf(Object... objects) {
            return Objects.hash(objects);
        }
    }
}
