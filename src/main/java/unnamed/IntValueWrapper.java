/*
 * Holds one fixed int that getValue returns; reset does nothing.
 */
package unnamed;

public final class IntValueWrapper implements TaskScheduler {
   public final int value;

   public IntValueWrapper(int value) {
      this.value = value;
   }

   public void reset() {
   }

   public int getValue() {
      return this.value;
   }
}
