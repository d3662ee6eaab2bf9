/*
 * Holds one integer constant assigned in the static initializer.
 */
package unnamed;

public abstract class TabResourceIds {

   static {
      tabResId = 2131299088;
   }

   public static final int tabResId;
}
