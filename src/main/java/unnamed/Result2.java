/*
 * Abstract result holding an index, a value and a Policy; of() is the only factory shown.
 */
package unnamed;

public abstract class Result2 {

    public static Result2 of(Object value) {
        // Builds an ImmutableResult from the value, passing null first and Policy.DEFAULT.
        return new ImmutableResult(null, value, Policy.DEFAULT);
    }

    public abstract Integer getIndex();
    public abstract Object getValue();
    public abstract Policy getPolicy();
}
