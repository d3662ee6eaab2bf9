/*
 * Declares a single-argument function that maps one object to another.
 */
package unnamed;

public interface Converter extends BaseFunction {
    Object convert(Object obj);
}
