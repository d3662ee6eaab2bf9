/*
 * A ViewPager whose touch paging is switched off while swipingEnabled is false, by refusing both
 * to intercept and to handle touch events.
 */
package com.velrinex.mobiletopographergis.CustomViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class NonSwipingViewPager extends ViewPager {
    public final String tag = "NonSwipingViewPager";
    public boolean swipingEnabled = true;

    public NonSwipingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When disabled, the short-circuit keeps the event from ever reaching ViewPager, so no
        // drag starts. Returning false also leaves touches to the child views.
        return swipingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return swipingEnabled && super.onTouchEvent(event);
    }

    public void setSwipingEnabled(boolean swipingEnabled) {
        this.swipingEnabled = swipingEnabled;
    }
}
