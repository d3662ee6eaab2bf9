package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

/**
 * Static pass-throughs to ContextResources and to the shared DrawableManager2 instance.
 */
public abstract class DrawableResources {
   public static ColorStateList getColorStateList(Context context, int resId) {
      return ContextResources.getColorStateList(context, resId);
   }

   public static Drawable getDrawable(Context context, int resId) {
      return DrawableManager2.get().getDrawable(context, resId);
   }
}
