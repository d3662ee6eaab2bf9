/*
 * Base class for function wrappers that have no bound receiver; it passes owner, name, signature
 * and flags up unchanged.
 */
package unnamed;

public abstract class ReflectiveProperty extends FunctionWrapper {
    public ReflectiveProperty(int arity, Class owner, String name, String signature, int flags) {
        super(arity, CallableReference.NO_RECEIVER, owner, name, signature, flags);
    }
}
