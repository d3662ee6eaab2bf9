/*
 * Holds one integer constant assigned in the static initializer.
 */
package unnamed;

public abstract class MainResourceIds {

   static {
      mainResId = 2131821034;
   }

   public static final int mainResId;
}
