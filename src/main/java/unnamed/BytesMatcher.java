/*
 * Base for byte matchers. process steps through the bytes between offset and limit starting from a
 * given state and returns the resulting state; matches starts from state 0 and reports a match
 * only when the result is also 0.
 */
package unnamed;

public abstract class BytesMatcher {
   public abstract int process(int state, byte[] bytes, int offset, int limit);

   public final boolean matches(byte[] bytes, int offset, int limit) {
      boolean matched;
      if (this.process(0, bytes, offset, limit) == 0) {
         matched = true;
      } else {
         matched = false;
      }

      return matched;
   }
}
