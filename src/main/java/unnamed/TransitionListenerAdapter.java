/*
 * Gives empty bodies for four aa1.f callbacks, so subclasses override only those they need.
 */
package unnamed;

public abstract class TransitionListenerAdapter implements aa1.f {

    @Override
    public void a(aa1 transition) {
    }

    @Override
    public void b(aa1 transition) {
    }

    @Override
    public void d(aa1 transition) {
    }

    @Override
    public void e(aa1 transition) {
    }
}
