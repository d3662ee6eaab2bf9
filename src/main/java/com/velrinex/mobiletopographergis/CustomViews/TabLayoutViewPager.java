/*
 * Lets a pager wrap its content. When the height mode is AT_MOST or UNSPECIFIED, it measures each
 * child with unlimited height and fixes its own height to the padding plus the first child's
 * height plus the tallest other child. For example, a 48-pixel first child and pages of 200 and
 * 300 pixels give 348 plus padding. Exact heights pass through unchanged.
 */
package com.velrinex.mobiletopographergis.CustomViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class TabLayoutViewPager extends ViewPager {

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int mode = MeasureSpec.getMode(heightMeasureSpec);
        // These modes mean that the pager does not know its size
        if(mode == MeasureSpec.UNSPECIFIED || mode == MeasureSpec.AT_MOST) {
            // find the "real" height
            int height = 0;
            height += getPaddingTop() + getPaddingBottom();
            int maxChildHeight = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // Unlimited height lets each child report its natural size.
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                if (i == 0) {
                    height += child.getMeasuredHeight();
                } else {
                    maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
                }
            }

            height += maxChildHeight;
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    public TabLayoutViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


}
