/*
 * Shows an integer setting as a SeekBar with a value label and unit labels, configured from XML
 * attributes when the preference is inflated. Binding a row maps the stored value onto the bar.
 * Each drag step is snapped, clamped, offered to the change listener and persisted, and releasing
 * the bar makes the row redraw. The value is stored as an int; divider only changes how it is
 * displayed.
 */
package com.velrinex.mobiletopographergis.Various;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.velrinex.mobiletopographergis.R;

import java.util.Locale;


public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    /**
     * Views from the most recently bound row; onProgressChanged writes the new value into
     * valueText.
     */
    public SeekBar seekBar;
    public TextView valueText;

    public String title = "";
    public String summary = "";

    /**
     * Current value in preference units, not SeekBar progress.
     */
    public int value;
    public int max = 100;
    public int min = 0;
    /**
     * Step that dragged values snap to; 1 turns snapping off.
     */
    public int interval = 1;
    /**
     * Affects the display only: with divider 10, a stored 25 shows as 2.5.
     */
    public int divider = 1;
    public String unitsLeft = "";
    public String unitsRight = "";

    public final String getStringAttribute(Context context, AttributeSet attrs, String prefix, String name, String defaultValue) {
        // A resource reference arrives as "@" followed by the decimal resource id, which is
        // resolved through getText. A reference in any other form makes parseInt throw. Other text
        // is used as it is.
        String value = attrs.getAttributeValue(prefix, name);
        if (value == null) {
            value = defaultValue;
        } else if (value.startsWith("@")) {
            int id = Integer.parseInt(value.substring(1));
            value = context.getText(id).toString();
        }
        return value;
    }

    public final void init(Context context, AttributeSet attrs) {
        setLayoutResource(R.layout.seek_bar_preference);
        readAttributes(context, attrs);
    }

    public SeekBarPreference(Context context) {
        super(context);
        init(context, null);
    }

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(21)
    public SeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    public final void readAttributes(Context context, AttributeSet attrs) {
        // Created without XML attributes: keep the field defaults
        if (attrs == null) {
            return;
        }

        // max is read from the framework namespace, and the other numbers and the units from the
        // app's own namespace.
        String androidns = "http://schemas.android.com/apk/res/android";
        String seekbarns = "http://schemas.android.com/apk/res-auto";

        title = getStringAttribute(context, attrs, androidns, "title", "");
        summary = getStringAttribute(context, attrs, androidns, "summary", "");
        max = attrs.getAttributeIntValue(androidns, "max", 100);
        min = attrs.getAttributeIntValue(seekbarns, "min", 0);
        interval = attrs.getAttributeIntValue(seekbarns, "interval", 1);
        divider = attrs.getAttributeIntValue(seekbarns, "sbdivider", 1);
        unitsLeft = getStringAttribute(context, attrs, seekbarns, "unitsLeft", "");
        // unitsRight falls back to the plain units attribute when it is absent.
        unitsRight = getStringAttribute(context, attrs, seekbarns, "unitsRight",
                getStringAttribute(context, attrs, seekbarns, "units", ""));
    }

    public void setUnit(String units) {
        unitsRight = units;
    }

    public void updateViews(PreferenceViewHolder holder) {
        try {
            valueText = (TextView) holder.findViewById(R.id.seekBarPrefValue);
            // Locale.US keeps a dot as the decimal separator whatever the device locale is.
            if (divider == 1)
                valueText.setText(String.valueOf(value));
            else
                valueText.setText(String.format(Locale.US, "%.1f", (float) value / (float) divider));
            valueText.setMinimumWidth(30);

            seekBar = (SeekBar) holder.findViewById(R.id.SBpreference);
            // The SeekBar itself runs from 0, so its range and progress are shifted by min. For
            // example, min 10 and max 50 give a bar of 0 to 40, and value 30 sits at progress 20.
            // A reused row's bar may still carry another preference's listener, so none is set
            // while the range and progress are set up.
            seekBar.setOnSeekBarChangeListener(null);
            seekBar.setMax(max - min);
            seekBar.setProgress(value - min);
            seekBar.setOnSeekBarChangeListener(this);

            ((TextView) holder.findViewById(R.id.seekBarPrefUnitsRight)).setText(unitsRight);
            ((TextView) holder.findViewById(R.id.seekBarPrefUnitsLeft)).setText(unitsLeft);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        updateViews(holder);
    }

    @Override
    public Object onGetDefaultValue(TypedArray ta, int index) {
        // Gives 50 when the XML supplies no default.
        return ta.getInt(index, 50);
    }

    @Override
    public void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // A restore reads the persisted int and falls back to the current field. A fresh start
        // persists the XML default, or 0 when the default is not an Integer.
        if (restorePersistedValue) {
            // Restore existing state
            value = getPersistedInt(this.value);
        } else {
            // Set default state from the XML attribute
            int temp = 0;
            try {
                temp = (Integer) defaultValue;
            } catch (Exception ex) {
            }
            persistInt(temp);
            value = temp;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
        // Converts progress back to a value, snaps it to the nearest multiple of interval, then
        // clamps it to min and max. For example, 13 with interval 5 becomes round(2.6) × 5 =
        // 15.
        int newValue = value + min;

        if (interval != 1 && newValue % interval != 0)
            newValue = Math.round(((float) newValue) / interval) * interval;
        if (newValue > max)
            newValue = max;
        else if (newValue < min)
            newValue = min;

        // When the listener rejects the value, the bar moves back to the last accepted value and
        // nothing is stored.
        if (!callChangeListener(newValue)) {
            // Revert the change when it is not accepted
            seek.setProgress(this.value - min);
            return;
        }

        this.value = newValue;

        if (divider == 1)
            valueText.setText(String.valueOf(newValue));
        else
            valueText.setText(String.format(Locale.US, "%.1f", (float) newValue / (float) divider));

        // The value is persisted on every accepted step, not only when the bar is released.
        persistInt(newValue);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seek) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seek) {
        // The value is already stored, so notifyChanged only makes the list rebind the row, which
        // runs updateViews again.
        notifyChanged();
    }
}
