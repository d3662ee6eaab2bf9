/*
 * Reports whether a handle is active and which parent handle it has.
 */
package unnamed;

public interface JobHandle {
   public abstract boolean isActive();

   public abstract ParentHandle getParentHandle();
}
