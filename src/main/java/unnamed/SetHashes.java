/*
 * Sums element hash codes, counting null as zero, with int overflow wrapping around.
 */
package unnamed;

import java.util.Set;

public abstract class SetHashes {

   public static int sumHashCodes( Set<?> s ) {
      int hashCode = 0;
      for( Object o : s ) hashCode += ( o != null ? o.hashCode() : 0 );
      return hashCode;
   }
}
