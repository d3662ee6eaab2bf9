/*
 * Declares what a decorated toolbar offers its host: menu setup and callbacks, navigation mode and
 * icon, title and subtitle, logo and icon, overflow-menu state, progress indicators, collapsing of
 * action views, and an animator for visibility changes. The menu and callback parameters use types
 * from androidx.appcompat, and setupAnimatorToVisibility returns a ToolbarAnimator for the given
 * visibility and duration.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.Window;

public interface DecorToolbar {
    void setMenu(Menu menu, androidx.appcompat.view.menu.i.a actionCallback);

    Menu getMenu();

    int getDisplayOptions();

    void hideOverflowMenu();

    boolean hasExpandedActionView();

    void setNavigationIcon(int resId);

    Context getContext();

    /**
     * Takes two callbacks, where setMenu takes only the first of them alongside the menu.
     */
    void setMenuCallbacks(androidx.appcompat.view.menu.i.a actionCallback, androidx.appcompat.view.menu.e.a menuCallback);

    void setNavigationMode(int mode);

    ToolbarAnimator setupAnimatorToVisibility(int visibility, long duration);

    boolean isOverflowMenuShowing();

    void setWindowTitle(CharSequence title);

    void setProgressBarVisibility(int visibility);

    void setHomeAsUpEnabled(boolean enabled);

    void setBackgroundDrawable(Drawable d);

    boolean hasIcon();

    void initProgress();

    void setNavigationContentDescription(int resId);

    /**
     * The icon can be given either as a resource id here or as a Drawable in the overload below.
     */
    void setIcon(int resId);

    void setIcon(Drawable icon);

    int getNavigationMode();

    void dismissPopupMenus();

    void setWindowCallback(Window.Callback windowCallback);

    boolean hasLogo();

    void setSubtitle(CharSequence subtitle);

    CharSequence getTitle();

    boolean canShowOverflowMenu();

    void setCollapsible(boolean collapsible);

    void collapseActionView();

    void setEmbeddedTabView(androidx.appcompat.widget.d tabView);

    boolean isTitleTruncated();

    void initIndeterminateProgress();

    ViewGroup getViewGroup();
}
