/*
 * Supplies a fixed value. EMPTY supplies null, while of() rejects a null instance through
 * NullChecks before wrapping it.
 */
package unnamed;

public final class OptionalValue implements Supplier {

    public final Object value;

    public static final OptionalValue EMPTY = new OptionalValue(null);

    public OptionalValue(Object obj) {
        value = obj;
    }

    public static Supplier of(Object instance) {
        return new OptionalValue(NullChecks.checkNotNull(instance, "instance cannot be null"));
    }

    @Override
    public Object get() {
        return value;
    }
}
