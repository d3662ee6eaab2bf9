/*
 * Keeps a navigation icon and its accessibility description in step with a DrawerLayout's start
 * drawer. DrawerLayout reports slide, open and close events to this listener, which turns them
 * into an ArrowDrawable position and a content-description resource. Both reach the screen through
 * a Delegate that writes either to a Toolbar or to the Activity's ActionBar. The constructor must
 * choose that delegate before it creates the arrow, and syncState pushes the drawer's current
 * state into the icon on demand. Taps on a Toolbar's navigation icon run toggle while the
 * indicator is enabled.
 */
package unnamed;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

public class DrawerToggle implements DrawerLayout.DrawerListener {
	public final DrawerLayout drawerLayout;
	public final Delegate delegate;
	public final int openDescriptionRes;
	public final int closeDescriptionRes;
	public ArrowDrawable arrowDrawable;
	public Drawable upIndicator;
	/**
	 * When false, onDrawerSlide pins the arrow at 0 instead of following the slide.
	 */
	public boolean animateIcon = true;
	/**
	 * Gates every description and icon update, and for Toolbar taps it chooses between toggle and
	 * navigationClickListener.
	 */
	public boolean indicatorEnabled = true;
	/**
	 * Latches after the first warning, so setActionBarUpIndicator logs at most once per instance.
	 */
	public boolean warned = false;
	/**
	 * Receives Toolbar navigation taps only while indicatorEnabled is false; when it is null, such
	 * taps do nothing.
	 */
	public View.OnClickListener navigationClickListener;

	/**
	 * Reorders its arguments for the main constructor and passes a null arrow, so a new
	 * ArrowDrawable is built from the delegate's theme context.
	 */
	public DrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
		this(activity, toolbar, drawerLayout, null, openDrawerContentDescRes, closeDrawerContentDescRes);
	}

	/**
	 * Clamps the offset into 0..1 before moving the arrow, so 1.3 becomes 1.0 and -0.2 becomes
	 * 0.0. Those clamped ends also flip the arrow, because setPosition tests for exactly those
	 * values.
	 */
	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {
		float position;
		if(animateIcon) {
			position = Math.max(0.0F, slideOffset);
			position = Math.min(1.0F, position);
			this.setPosition(position);
		} else {
			this.setPosition(0.0F);
		}
	}

	/**
	 * Once the drawer is open, the arrow sits at 1 and carries the close description;
	 * onDrawerClosed mirrors this with 0 and the open description.
	 */
	@Override
	public void onDrawerOpened(View drawerView) {
		this.setPosition(1.0F);
		if(indicatorEnabled) {
			setActionBarDescription(closeDescriptionRes);
		}
	}

	@Override
	public void onDrawerClosed(View drawerView) {
		this.setPosition(0.0F);
		if(indicatorEnabled) {
			setActionBarDescription(openDescriptionRes);
		}
	}

	@Override
	public void onDrawerStateChanged(int i) {
	}

	public Drawable getUpIndicator() {
		return delegate.getUpIndicator();
	}

	public void setActionBarUpIndicator(Drawable upDrawable, int openDescRes) {
		if(!warned && !delegate.isNavigationVisible()) {
			Log.w("ActionBarDrawerToggle", "DrawerToggle may not show up because NavigationIcon is not visible. You may need to call actionbar.setDisplayHomeAsUpEnabled(true);");
			warned = true;
		}
		delegate.setActionBarUpIndicator(upDrawable, openDescRes);
	}

	public void setActionBarDescription(int contentDescRes) {
		delegate.setActionBarDescription(contentDescRes);
	}

	/**
	 * Flips the arrow only at exactly 0 or 1, and values in between keep the last flip. After
	 * opening, sliding to 0.5 still leaves flip true until 0 is reached.
	 */
	public final void setPosition(float f2) {
		if(f2 == 1.0F) {
			arrowDrawable.setFlip(true);
		} else if(f2 == 0.0F) {
			arrowDrawable.setFlip(false);
		}
		arrowDrawable.setParameter(f2);
	}

	/**
	 * Reads C(Gravity.START) to set the arrow to 1 or 0. When the indicator is enabled, it then
	 * reinstalls the arrow with the matching description.
	 */
	public void syncState() {
		if(drawerLayout.C(Gravity.START)) {
			setPosition(1.0F);
		} else {
			setPosition(0.0F);
		}
		if(indicatorEnabled) {
			setActionBarUpIndicator(arrowDrawable, drawerLayout.C(Gravity.START) ? closeDescriptionRes : openDescriptionRes);
		}
	}

	/**
	 * Both branches act only on the start drawer. If visible is true and lockMode isn't 2, it
	 * calls d; otherwise it calls K unless lockMode is 1. So with visible true and lockMode 2, K
	 * still runs.
	 */
	public void toggle() {
		boolean visible = drawerLayout.F(Gravity.START);
		int lockMode = drawerLayout.q(Gravity.START);
		if(visible && lockMode != 2) {
			drawerLayout.d(Gravity.START);
		} else if(lockMode != 1) {
			drawerLayout.K(Gravity.START);
		}
	}

	/**
	 * Picks the delegate first: a non-null Toolbar wins and also gets a navigation click listener,
	 * then an Activity that implements DelegateProvider, and otherwise the Activity's ActionBar.
	 * The arrow and upIndicator are set only afterwards, because both read from that delegate.
	 */
	public DrawerToggle(Activity activity, Toolbar toolbarWidget, DrawerLayout drawerLayout, ArrowDrawable arrow, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
		if(toolbarWidget != null) {
			delegate = new ToolbarDelegate(toolbarWidget);
			toolbarWidget.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(indicatorEnabled) {
						toggle();
					} else if(navigationClickListener != null) {
						navigationClickListener.onClick(view);
					}

				}
			});
		} else if(activity instanceof DelegateProvider) {
			delegate = ((DelegateProvider) activity).getDelegate();
		} else {
			delegate = new ActivityDelegate(activity);
		}

		this.drawerLayout = drawerLayout;
		this.openDescriptionRes = openDrawerContentDescRes;
		this.closeDescriptionRes = closeDrawerContentDescRes;
		if(arrow == null) {
			arrowDrawable = new ArrowDrawable(delegate.getThemeContext());
		} else {
			arrowDrawable = arrow;
		}

		upIndicator = getUpIndicator();
	}

	/**
	 * Lets an Activity supply its own Delegate when no Toolbar is given.
	 */
	public interface DelegateProvider {
		Delegate getDelegate();
	}

	/**
	 * Receives every icon and description write; each implementation decides where these land and
	 * whether the navigation icon counts as visible.
	 */
	public interface Delegate {
		Drawable getUpIndicator();

		void setActionBarUpIndicator(Drawable upDrawable, int contentDescRes);

		void setActionBarDescription(int contentDescRes);

		Context getThemeContext();

		boolean isNavigationVisible();
	}

	/**
	 * Writes to a Toolbar and captures its navigation icon and description at construction.
	 */
	public static class ToolbarDelegate implements Delegate {
		public final Toolbar toolbar;
		public final Drawable upIndicator;
		public final CharSequence description;

		public ToolbarDelegate(Toolbar toolbarWidget) {
			toolbar = toolbarWidget;
			upIndicator = toolbarWidget.getNavigationIcon();
			description = toolbarWidget.getNavigationContentDescription();
		}

		@Override
		public void setActionBarUpIndicator(Drawable upDrawable, int contentDescRes) {
			toolbar.setNavigationIcon(upDrawable);
			setActionBarDescription(contentDescRes);
		}

		@Override
		public void setActionBarDescription(int contentDescRes) {
			// A resource id of 0 restores the description captured at construction instead of
			// setting a resource.
			if(contentDescRes == 0) {
				toolbar.setNavigationContentDescription(description);
			} else {
				toolbar.setNavigationContentDescription(contentDescRes);
			}
		}

		@Override
		public Drawable getUpIndicator() {
			return upIndicator;
		}

		@Override
		public Context getThemeContext() {
			return toolbar.getContext();
		}

		/**
		 * Always true, so the warning in setActionBarUpIndicator never fires for a Toolbar.
		 */
		@Override
		public boolean isNavigationVisible() {
			return true;
		}
	}

	/**
	 * Writes to the Activity's ActionBar, and every method copes with the ActionBar being absent.
	 */
	public static class ActivityDelegate implements Delegate {
		public final Activity activity;

		public ActivityDelegate(Activity activity) {
			this.activity = activity;
		}

		@Override
		public Drawable getUpIndicator() {
			// Reads homeAsUpIndicator through the actionBarStyle attribute; the TypedArray is
			// recycled only after the drawable has been taken from it.
			TypedArray array = this.getThemeContext().obtainStyledAttributes(null, new int[]{android.R.attr.homeAsUpIndicator}, android.R.attr.actionBarStyle, 0);
			Drawable drawable = array.getDrawable(0);
			array.recycle();
			return drawable;
		}

		@Override
		public void setActionBarUpIndicator(Drawable upDrawable, int contentDescRes) {
			// Without an ActionBar, neither the icon nor the description changes.
			ActionBar actionBar = activity.getActionBar();
			if(actionBar != null) {
				ActionBarApi18.setupActionBarUpIndicator(actionBar, upDrawable);
				ActionBarApi18.setupActionBarDescription(actionBar, contentDescRes);
			}

		}

		@Override
		public void setActionBarDescription(int contentDescRes) {
			ActionBar actionBar = activity.getActionBar();
			if(actionBar != null) {
				ActionBarApi18.setupActionBarDescription(actionBar, contentDescRes);
			}

		}

		@Override
		public Context getThemeContext() {
			ActionBar actionBar = activity.getActionBar();
			// Falls back to the Activity itself when there is no ActionBar.
			return actionBar != null ? actionBar.getThemedContext() : activity;
		}

		@Override
		public boolean isNavigationVisible() {
			ActionBar actionBar = activity.getActionBar();
			// Tests bit 4 of the ActionBar's display options; with no ActionBar, the result is
			// false.
			return actionBar != null && (actionBar.getDisplayOptions() & 4) != 0;
		}

		/**
		 * Holds static forwarders to the two ActionBar setters used by setActionBarUpIndicator and
		 * setActionBarDescription.
		 */
		public abstract static class ActionBarApi18 {
			public static void setupActionBarUpIndicator(ActionBar actionBar, Drawable upDrawable) {
				actionBar.setHomeAsUpIndicator(upDrawable);
			}

			public static void setupActionBarDescription(ActionBar actionBar, int contentDescRes) {
				actionBar.setHomeActionContentDescription(contentDescRes);
			}
		}
	}
}
