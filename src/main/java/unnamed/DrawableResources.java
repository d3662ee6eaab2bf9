/*
 * Loads color state lists and drawables by resource id for a context. Each call is forwarded
 * unchanged to AppCompatResources, so callers get whatever that library returns.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * Static pass-throughs to appcompat's AppCompatResources.
 */
public abstract class DrawableResources {
   public static ColorStateList getColorStateList(Context context, int resId) {
      return AppCompatResources.getColorStateList(context, resId);
   }

   public static Drawable getDrawable(Context context, int resId) {
      return AppCompatResources.getDrawable(context, resId);
   }
}
