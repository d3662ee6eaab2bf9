package unnamed;

/**
 * Thrown when a protocol message tag had an invalid wire type.
 */
public final class InvalidWireTypeException extends ty1 {
    /**
     * Every instance carries the same fixed message, whatever description is passed.
     */
    public InvalidWireTypeException(final String description) {
        super("Protocol message tag had invalid wire type.");
    }
}
