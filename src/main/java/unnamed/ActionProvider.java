/*
 * Abstract base for a menu item's action provider: subclasses build the action view, report
 * visibility, and prepare a submenu. The base keeps the context and two listener slots. Only the
 * sub-UI listener has a concrete setter here; storing the visibility listener is left to each
 * subclass, and reset clears both slots.
 */
package unnamed;

import android.content.Context;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

public abstract class ActionProvider {
   public final Context context;
   public VisibilityListener visibilityListener;
   public ActionProvider.SubUiVisibilityListener subUiVisibilityListener;

   public ActionProvider(Context context) {
      this.context = context;
   }

   public abstract View onCreateActionView(MenuItem item);

   public abstract boolean hasDefaultActionView();

   public abstract boolean overridesItemVisibility();

   public abstract boolean isVisible();

   /**
    * Clears both listener references, so after a reset callers must register listeners again
    * before expecting any callback.
    */
   public void reset() {
      this.visibilityListener = null;
      this.subUiVisibilityListener = null;
   }

   public void setSubUiVisibilityListener(SubUiVisibilityListener listener) {
      this.subUiVisibilityListener = listener;
   }

   public abstract void setVisibilityListener(VisibilityListener listener);

   public abstract boolean hasSubMenu();

   public abstract void onPrepareSubMenu(SubMenu subMenu);

   public interface SubUiVisibilityListener {
   }

   public interface VisibilityListener {
      void onActionProviderVisibilityChanged(boolean visible);
   }
}
