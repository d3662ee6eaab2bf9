/*
 * Stateless int check that is true only for zero, shared through one INSTANCE.
 */
package unnamed;

public final class ZeroPredicate implements IntVerifier {
   public static final IntVerifier INSTANCE = new ZeroPredicate();

   @Override
   public final boolean test(int value) {
      boolean isZero;
      if (value == 0) {
         isZero = true;
      } else {
         isZero = false;
      }

      return isZero;
   }
}
