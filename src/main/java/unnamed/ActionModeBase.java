package unnamed;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of a contextual action mode with title, subtitle, custom view and menu.
 **/
public abstract class ActionModeBase {

  public Object tag;

  public boolean titleOptional;

  public abstract void setTitleText(CharSequence title);

  public abstract void setTitle(int resId);

  public abstract void setSubtitleText(CharSequence subtitle);

  public abstract void setSubtitle(int resId);

  public abstract void setCustomView(View view);

  public abstract void invalidate();

  public abstract void finish();

  public abstract Menu getMenu();

  public abstract CharSequence getTitle();

  public abstract CharSequence getSubtitle();

  public abstract View getCustomView();

  public abstract MenuInflater getMenuInflater();

  public abstract boolean isUiFocusable();

  public Object getTag() {
    return tag;
  }

  public void setTag(Object tag) {
    this.tag = tag;
  }

  public boolean isTitleOptional() {
    return titleOptional;
  }

  /**
   * Controls whether the action mode title should be considered optional.
   *
   * @param titleOptional true if the title becomes optional
   */
  public void setTitleOptional(boolean titleOptional) {
    this.titleOptional = titleOptional;
  }

  /**
   * Callbacks of an action mode.
   */
  public interface ActionModeCallback {

    boolean onCreateActionMode(ActionModeBase mode, Menu menu);

    boolean onActionItemClicked(ActionModeBase mode, MenuItem item);

    boolean onPrepareActionMode(ActionModeBase mode, Menu menu);

    void onDestroyActionMode(ActionModeBase mode);
  }
}
