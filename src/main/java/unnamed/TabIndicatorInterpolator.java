/*
 * Sets a tab indicator's left and right bounds from q3.c results computed between the rectangles
 * of two tabs. Each edge gets its own sine-eased fraction of offset, and top and bottom keep the
 * indicator's current values.
 */
package unnamed;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

public class TabIndicatorInterpolator extends com.google.android.material.tabs.a {

   @Override
   public void d( TabLayout tabLayout, View startChild, View endChild, float offset, Drawable indicator ) {
      RectF startRect = com.google.android.material.tabs.a.a( tabLayout, startChild );
      RectF endRect = com.google.android.material.tabs.a.a( tabLayout, endChild );
      float rightFraction;
      float leftFraction;
      // When the end tab lies to the right, the right edge gets easeOutSine and the left edge
      // easeInSine; otherwise they swap, so the edge on the side of travel gets the
      // faster-starting curve. Example: at offset 0.5, easeOut gives about 0.707 and easeIn about
      // 0.293.
      if( startRect.left < endRect.left ) {
         leftFraction = easeInSine( offset );
         rightFraction = easeOutSine( offset );
      } else {
         leftFraction = easeOutSine( offset );
         rightFraction = easeInSine( offset );
      }
      indicator.setBounds(
            q3.c( (int)startRect.left, (int)endRect.left, leftFraction ),
            indicator.getBounds().top,
            q3.c( (int)startRect.right, (int)endRect.right, rightFraction ),
            indicator.getBounds().bottom
      );
   }

   /**
    * Both curves map 0 to 0 and 1 to 1. easeIn starts slowly, and easeOut starts quickly.
    */
   public static float easeInSine( float x ) {
      return (float)( 1 - Math.cos( ( x * Math.PI * ( (double)1 / 2 ) ) ) );
   }

   public static float easeOutSine( float x ) {
      return (float)Math.sin( ( x * Math.PI * ( (double)1 / 2 ) ) );
   }
}
