/*
 * Lifts a dragged RecyclerView item above its siblings while it moves and puts it back afterwards,
 * moving the item by translation. onDrawOver raises the item's Z once per drag and saves the old Z
 * in a view tag. onSelected reads that tag to restore the Z, clears the tag and zeroes the
 * translation.
 */
package unnamed;

import android.graphics.Canvas;
import android.os.Build;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DefaultItemTouchUtil implements ItemTouchUiCallback {
   public static final ItemTouchUiCallback INSTANCE = new DefaultItemTouchUtil();

   /**
    * Returns the highest Z among the other children, never below 0. For example, sibling Z values
    * 2 and 4 give 4, so the dragged item is set to 5.
    */
   public static float findMaxElevation(RecyclerView recyclerView, View itemView) {
      int childCount = recyclerView.getChildCount();
      float maxElevation = 0.0F;

      for(int i = 0; i < childCount; ++i) {
         View child = recyclerView.getChildAt(i);
         if(child != itemView) {
            float elevation = ViewUtils.getZ(child);
            if(elevation > maxElevation) {
               maxElevation = elevation;
            }
         }
      }

      return maxElevation;
   }

   public void onDraw(Canvas canvas, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive) {
   }

   public void onDrawOver(Canvas canvas, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive) {
      if(Build.VERSION.SDK_INT >= 21 && isCurrentlyActive) {
         int tagId = ViewTagIds.tagId;
         // The null check stops later frames from saving the already raised Z as the original one.
         if(view.getTag(tagId) == null) {
            Float originalElevation = Float.valueOf(ViewUtils.getZ(view));
            ViewUtils.setZ(view, findMaxElevation(recyclerView, view) + 1.0F);
            view.setTag(tagId, originalElevation);
         }
      }

      view.setTranslationX(dX);
      view.setTranslationY(dY);
   }

   public void onSelected(View view) {
      if(Build.VERSION.SDK_INT >= 21) {
         int tagId = ViewTagIds.tagId;
         Object tag = view.getTag(tagId);
         if(tag instanceof Float) {
            Float originalElevation = (Float)tag;
            ViewUtils.setZ(view, originalElevation.floatValue());
         }

         view.setTag(tagId, (Object)null);
      }

      view.setTranslationX(0.0F);
      view.setTranslationY(0.0F);
   }

   public void clearView(View view) {
   }
}
