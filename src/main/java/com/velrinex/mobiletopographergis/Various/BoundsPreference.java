/*
 * Shows two corner coordinates, upper-left and bottom-right, as four text fields in a single
 * preference row, and reports taps on either corner to one registered listener. The coordinate
 * strings live in fields, and the setters update any bound views at once. onBindViewHolder fetches
 * the views again on each bind, fills them from the fields and wires the click handlers. A long
 * press on a corner's button shows a hint toast instead of notifying the listener.
 */
package com.velrinex.mobiletopographergis.Various;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.velrinex.mobiletopographergis.R;

import unnamed.MapUtils;

public class BoundsPreference extends Preference {
    public final String emptyTextFirst = "";
    public final String emptyTextSecond = "";

    /**
     * These view references stay null until the first onBindViewHolder and are replaced on every
     * bind, so the setters always write to the most recently bound row.
     */
    public LinearLayout upperLeftContainer = null;
    public LinearLayout bottomRightContainer = null;
    public TextView upperLeftLatView = null;
    public TextView upperLeftLonView = null;
    public TextView bottomRightLatView = null;
    public TextView bottomRightLonView = null;
    public ImageButton upperLeftButton = null;
    public ImageButton bottomRightButton = null;

    /**
     * These strings are the source of truth. The views can be absent, so the setters always store
     * here first and onBindViewHolder copies them into whatever views it is given.
     */
    public String upperLeftLat = "";
    public String upperLeftLon = "";
    public String bottomRightLat = "";
    public String bottomRightLon = "";

    /**
     * Only one listener is held: setListener replaces it, clearListener drops it, and while it is
     * null every click handler does nothing.
     */
    public BoundsListener listener = null;

    public BoundsPreference(Context context) {
        super(context);
        initView(context, null);
    }

    public BoundsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public BoundsPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    @TargetApi(21)
    public BoundsPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs);
    }

    /**
     * All four constructors call this, so every instance uses the bounds layout whatever
     * attributes it is given.
     */
    public final void initView(Context context, AttributeSet attrs) {
        setLayoutResource(R.layout.bounds_preference);
    }

    public void clearListener() {listener = null;}

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // The layout must supply all eight ids, because each lookup result is used below without a
        // null check and a missing view throws NullPointerException.
        upperLeftContainer = (LinearLayout) holder.findViewById(R.id.ll_ul);
        bottomRightContainer = (LinearLayout) holder.findViewById(R.id.ll_br);
        upperLeftButton = (ImageButton) holder.findViewById(R.id.ib_ul);
        bottomRightButton = (ImageButton) holder.findViewById(R.id.ib_br);
        upperLeftLatView = (TextView) holder.findViewById(R.id.tv_ul_lat);
        upperLeftLonView = (TextView) holder.findViewById(R.id.tv_ul_lon);
        bottomRightLatView = (TextView) holder.findViewById(R.id.tv_br_lat);
        bottomRightLonView = (TextView) holder.findViewById(R.id.tv_br_lon);

        // Copying the stored strings here restores values that were set before binding or while
        // the row was off screen.
        upperLeftLatView.setText(upperLeftLat);
        upperLeftLonView.setText(upperLeftLon);
        bottomRightLatView.setText(bottomRightLat);
        bottomRightLonView.setText(bottomRightLon);

        // The container and the button of each corner lead to the same listener call, so a tap
        // anywhere on that corner selects it.
        upperLeftContainer.setOnClickListener(this::onUpperLeftContainerClick);
        upperLeftButton.setOnClickListener(this::onUpperLeftButtonClick);
        upperLeftButton.setOnLongClickListener(this::onUpperLeftButtonLongClick);
        bottomRightContainer.setOnClickListener(this::onBottomRightContainerClick);
        bottomRightButton.setOnClickListener(this::onBottomRightButtonClick);
        bottomRightButton.setOnLongClickListener(this::onBottomRightButtonLongClick);
    }

    /**
     * Before the first onBindViewHolder call the view is null and only the string is kept; it appears once
     * onBindViewHolder runs.
     */
    public void setBottomRightLat(String lat) {
        bottomRightLat = lat;
        if (bottomRightLatView != null)
            bottomRightLatView.setText(lat);
    }
    public void setBottomRightLon(String lon) {
        bottomRightLon = lon;
        if (bottomRightLonView != null)
            bottomRightLonView.setText(lon);
    }
    public void setUpperLeftLat(String lat) {
        upperLeftLat = lat;
        if (upperLeftLatView != null)
            upperLeftLatView.setText(lat);
    }
    public void setUpperLeftLon(String lon) {
        upperLeftLon = lon;
        if (upperLeftLonView != null)
            upperLeftLonView.setText(lon);
    }

    public void setListener(BoundsListener listener) {
        this.listener = listener;
    }

    private void onUpperLeftContainerClick(View v) {
        if (listener != null)
            listener.onUpperLeftClick();
    }
    private void onUpperLeftButtonClick(View v) {
        if (listener != null)
            listener.onUpperLeftClick();
    }
    private void onBottomRightContainerClick(View v) {
        if (listener != null)
            listener.onBottomRightClick();
    }
    private void onBottomRightButtonClick(View v) {
        if (listener != null)
            listener.onBottomRightClick();
    }

    /**
     * Returning true consumes the long press, so the ordinary click handler does not also fire and
     * only the hint appears.
     */
    private boolean onUpperLeftButtonLongClick(View v) {
        MapUtils.showToastText(getContext(),
                R.drawable.ic_upper_left,
                getContext().getString(R.string.defineupperleft),
                Toast.LENGTH_LONG);
        return true;
    }
    private boolean onBottomRightButtonLongClick(View v) {
        MapUtils.showToastText(getContext(),
                R.drawable.ic_bottom_right,
                getContext().getString(R.string.definebottomright),
                Toast.LENGTH_LONG);
        return true;
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        // The default is taken as the raw attribute string; nothing parses it into coordinates
        // here.
        return a.getString(index);
    }

    /**
     * The callbacks say only which corner was tapped and carry no coordinates; the displayed
     * values change only through the setters.
     */
    public interface BoundsListener {
        void onUpperLeftClick();
        void onBottomRightClick();
    }
}
