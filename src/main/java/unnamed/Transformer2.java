package unnamed;

/**
 * Transforms values
 *
 * Interface used to transform values of type T in to values of type R
 *
 * @param <T> The type of value to transform
 * @param <R> The type to which values are transformed
 */
public interface Transformer2<T, R> {

    /**
     * Transform the given input into other
     *
     * @param input is the input value to transform
     * @return the transformed input
     */
    R apply(T input);
}
