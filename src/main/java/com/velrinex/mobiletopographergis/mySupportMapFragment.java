/*
 * Extends the Maps SupportMapFragment so that touches on the map can be reported. onCreateView
 * wraps the map view in an inflated layout and adds a transparent, full-size TouchOverlay as the
 * map view's last child. The overlay calls the TouchListener on each down and up event, then lets
 * FrameLayout dispatch the event as usual. setListener must be called before the first touch,
 * because the listener is called without a null check.
 */
package com.velrinex.mobiletopographergis;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

// Our Map Fragment
public class mySupportMapFragment extends SupportMapFragment {

    // Define a callback interface
    public interface TouchListener {
        public void onTouch();
    }

    // Notified when the map overlay is touched
    public TouchListener overlayListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The map view is created with no parent and then added to the inflated layout at full
        // size.
        View v = super.onCreateView(inflater, null, savedInstanceState);
        View layout = inflater.inflate(R.layout.mysupportmapfragment, parent, false);

        ViewGroup vg = (ViewGroup)layout;
        vg.addView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout mapOverlay = new TouchOverlay(getActivity());

        // getColor with a theme argument exists from API 23 on; older versions use the
        // single-argument form.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mapOverlay.setBackgroundColor(getResources().getColor(android.R.color.transparent, getActivity().getTheme()));
        } else {
            mapOverlay.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }

        ViewGroup vg2 = (ViewGroup)v;
        vg2.addView(mapOverlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return layout;
    }


    public void setListener(TouchListener listener) {
        this.overlayListener = listener;
    }
    public class TouchOverlay extends FrameLayout {

        public TouchOverlay(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // The action is compared unmasked, so only ACTION_DOWN and ACTION_UP reach the
            // listener; moves, cancels and extra-pointer events do not.
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    overlayListener.onTouch();
                    break;
                case MotionEvent.ACTION_UP:
                    overlayListener.onTouch();
                    break;
            }
            return super.dispatchTouchEvent(ev);
        }
    }
}
