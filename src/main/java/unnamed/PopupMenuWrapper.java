/*
 * Wraps an appcompat MenuBuilder and a MenuPopupHelper anchored to a view, so callers can fill a
 * menu, register one click listener and show it as a popup. The shorter constructors chain down to
 * the five-argument one, which routes menu selections to the listener field. The field is read at
 * selection time, so it can be set or replaced while the popup is open.
 */
package unnamed;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;

public abstract class PopupMenuWrapper {

    public interface OnMenuItemClickListener {

        boolean onMenuItemClick(MenuItem item);
    }

    public final Context context;
    public final View anchor;
    public final MenuBuilder menu;
    public final MenuPopupHelper popup;

    /**
     * Stays null until set; selections then report as unhandled.
     */
    public OnMenuItemClickListener listener;

    public PopupMenuWrapper(Context context, View anchor) {
        // Gravity 0 is passed on unchanged.
        this(context, anchor, 0);
    }

    public PopupMenuWrapper(Context context, View anchor, int gravity) {
        // Uses the StyleAttributes popup menu attribute and no style resource.
        this(
            context,
            anchor,
            gravity,
            StyleAttributes.popupMenuStyle,
            0
        );
    }

    public PopupMenuWrapper(Context context, View anchor, int gravity, int popupStyleAttr, int popupStyleRes) {
        this.context = context;
        this.anchor = anchor;
        this.menu = new MenuBuilder(context);
        this.menu.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                // Returns false when no listener is set, so the item counts as unhandled.
                return listener != null && listener.onMenuItemClick(item);
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
            }

        });
        this.popup = new MenuPopupHelper(
            context,
            menu,
            anchor,
            false,
            popupStyleAttr,
            popupStyleRes
        );
        this.popup.setGravity(gravity);
        this.popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
    }

    public Menu getMenu() {
        return menu;
    }

    /**
     * Builds a new inflater from the stored context on each call.
     */
    public MenuInflater getMenuInflater() {
        return new AppMenuInflater(context);
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.listener = listener;
    }

    public void show() {
        popup.k();
    }
}
