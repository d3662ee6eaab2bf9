/*
 * Limits the list's height when the parent places no limit on it. An UNSPECIFIED height spec
 * becomes AT_MOST constrainedHeight (1000 px unless set), so the list fits its content up to that
 * cap. EXACTLY and AT_MOST specs pass through unchanged.
 */
package com.velrinex.mobiletopographergis.CustomViews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class ConstrainedHeightRecyclerView extends RecyclerView {
  
  public final String TAG = "ConstrainedHeightRecyclerView";

  public int constrainedHeight = 1000;

  public ConstrainedHeightRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void onMeasure(int widthSpec, int heightSpec) {
    int heightMode = MeasureSpec.getMode(heightSpec);

    switch (heightMode){
    case MeasureSpec.UNSPECIFIED:
      int hSpec = MeasureSpec.makeMeasureSpec(constrainedHeight, MeasureSpec.AT_MOST);
      super.onMeasure(widthSpec, hSpec);
      break;
    default:
      super.onMeasure(widthSpec, heightSpec);
    }
  }
  
  public void setConstrainedHeight(int height){
    // The new cap applies from the next measure pass.
    this.constrainedHeight = height;
  }
}
