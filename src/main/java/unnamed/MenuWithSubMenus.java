/*
 * Builds a menu whose addSubMenu creates the item through a(), wraps it in an ii0 sub menu linked
 * to this menu and to that item, and attaches the sub menu to the item before returning it.
 */
package unnamed;

import android.content.Context;
import android.view.SubMenu;

import androidx.appcompat.view.menu.e;
import androidx.appcompat.view.menu.g;

public class MenuWithSubMenus extends e {

    public MenuWithSubMenus(Context context) {
        super(context);
    }

    @Override
    public SubMenu addSubMenu(
            int group, int itemId, int order, CharSequence title) {
        g innerItem = (g) a(group, itemId, order, title);
        ii0 subMenu = new ii0(w(), this, innerItem);
        innerItem.x(subMenu);
        return subMenu;
    }
}
