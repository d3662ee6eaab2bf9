/*
 * A LinearLayout that shows a table of GNSS status: a lamp, a signal bar and a used/visible count
 * per constellation row. Callers push arrays indexed by GnssConstellation.getCode() through three
 * setters. Each setter stores its arrays and calls refresh, which redraws labels, lamps, counts
 * and bars in turn. When any activeConstellations flag is set, the update methods fill the GPS,
 * GLONASS, QZSS, BeiDou and Galileo rows separately. Otherwise only the first row is filled, from
 * the GNSS entry. The look is fixed once at construction from the mode attribute.
 */
package com.velrinex.mobiletopographergis.CustomViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrinex.mobiletopographergis.R;

import unnamed.GnssConstellation;

public class GnssConstellationsView extends LinearLayout {
    /**
     * True shows the four extra rows and labels the first row "GPS". False hides those rows and
     * labels it "GNSS". Only setActiveConstellations recomputes it from hasActiveConstellation.
     */
    public boolean gpsOnly = false;
    /**
     * 0 selects the dark satellite icon. Any other value selects the light icon and light text
     * colour.
     */
    public int mode;
    public int satelliteIcon;

    /**
     * Every per-constellation array has six slots indexed by getCode(), so each code must fall in
     * 0..5. Lamp status starts at 1 in all slots.
     */
    public int[] lampStatus = {1, 1, 1, 1, 1, 1};
    public float[] signalStrengths = {0, 0, 0, 0, 0, 0};
    public int[] usedCounts = {0, 0, 0, 0, 0, 0};
    public int[] visibleCounts = {0, 0, 0, 0, 0, 0};
    /**
     * Shown only in the first row, and only while some constellation is active.
     */
    public int rangeStart;
    public int rangeEnd;

    /**
     * Only slot 0 starts true, so hasActiveConstellation returns true before any setter runs.
     */
    public boolean[] activeConstellations = {true, false, false, false, false, false};

    public Context context;

    public GnssConstellationsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Relies on the arrays set by the setters. updateLabels runs first so row visibility is set
     * before the row contents change.
     */
    public final void refresh() {
        updateLabels();
        updateLamps();
        updateCounts();
        updateProgressBars();
    }

    /**
     * When no constellation is flagged, only the first lamp changes, taking the GNSS status. The
     * other rows keep their old images; they are hidden when gpsOnly is false.
     */
    public final void updateLamps() {

        // Lamp status 1 shows red, 2 yellow, and any other value green. In the per-constellation
        // rows, an inactive constellation shows the off lamp.
        if (hasActiveConstellation()) {
            ((ImageView) findViewById(R.id.constellationView_IV_satGps)).setImageResource(
                    activeConstellations[GnssConstellation.GPS.getCode()] ?
                            lampStatus[GnssConstellation.GPS.getCode()] == 1 ? R.drawable.lamp_red :
                                    lampStatus[GnssConstellation.GPS.getCode()] == 2 ? R.drawable.lamp_yellow :
                                            R.drawable.lamp_green : R.drawable.lamp_off
            );
            ((ImageView) findViewById(R.id.constellationView_IV_satGlonass)).setImageResource(
                    activeConstellations[GnssConstellation.GLONASS.getCode()] ?
                            lampStatus[GnssConstellation.GLONASS.getCode()] == 1 ? R.drawable.lamp_red :
                                    lampStatus[GnssConstellation.GLONASS.getCode()] == 2 ? R.drawable.lamp_yellow :
                                            R.drawable.lamp_green : R.drawable.lamp_off
            );
            ((ImageView) findViewById(R.id.constellationView_IV_satQzss)).setImageResource(
                    activeConstellations[GnssConstellation.QZSS.getCode()] ?
                            lampStatus[GnssConstellation.QZSS.getCode()] == 1 ? R.drawable.lamp_red :
                                    lampStatus[GnssConstellation.QZSS.getCode()] == 2 ? R.drawable.lamp_yellow :
                                            R.drawable.lamp_green : R.drawable.lamp_off
            );
            ((ImageView) findViewById(R.id.constellationView_IV_satBeidou)).setImageResource(
                    activeConstellations[GnssConstellation.BEIDOU.getCode()] ?
                            lampStatus[GnssConstellation.BEIDOU.getCode()] == 1 ? R.drawable.lamp_red :
                                    lampStatus[GnssConstellation.BEIDOU.getCode()] == 2 ? R.drawable.lamp_yellow :
                                            R.drawable.lamp_green : R.drawable.lamp_off
            );
            ((ImageView) findViewById(R.id.constellationView_IV_satGalileo)).setImageResource(
                    activeConstellations[GnssConstellation.GALILEO.getCode()] ?
                            lampStatus[GnssConstellation.GALILEO.getCode()] == 1 ? R.drawable.lamp_red :
                                    lampStatus[GnssConstellation.GALILEO.getCode()] == 2 ? R.drawable.lamp_yellow :
                                            R.drawable.lamp_green : R.drawable.lamp_off
            );
        } else {
            ((ImageView) findViewById(R.id.constellationView_IV_satGps)).setImageResource(
                    lampStatus[GnssConstellation.GNSS.getCode()] == 1 ? R.drawable.lamp_red :
                            lampStatus[GnssConstellation.GNSS.getCode()] == 2 ? R.drawable.lamp_yellow :
                                    R.drawable.lamp_green
            );
        }
    }

    /**
     * The int cast truncates each strength, so 37.9 shows as 37. The bar's maximum comes from the
     * inflated layout.
     */
    public final void updateProgressBars() {
        if (hasActiveConstellation()) {
            ((ProgressBar) findViewById(R.id.constellationView_PB_satGps)).setProgress((int) signalStrengths[GnssConstellation.GPS.getCode()]);
            ((ProgressBar) findViewById(R.id.constellationView_PB_satGlonass)).setProgress((int) signalStrengths[GnssConstellation.GLONASS.getCode()]);
            ((ProgressBar) findViewById(R.id.constellationView_PB_satQzss)).setProgress((int) signalStrengths[GnssConstellation.QZSS.getCode()]);
            ((ProgressBar) findViewById(R.id.constellationView_PB_satBeidou)).setProgress((int) signalStrengths[GnssConstellation.BEIDOU.getCode()]);
            ((ProgressBar) findViewById(R.id.constellationView_PB_satGalileo)).setProgress((int) signalStrengths[GnssConstellation.GALILEO.getCode()]);
        } else {
            ((ProgressBar) findViewById(R.id.constellationView_PB_satGps)).setProgress((int) signalStrengths[GnssConstellation.GNSS.getCode()]);
        }
    }

    /**
     * Each row reads "used/visible". The first row also appends the range, so 7 used, 10 visible
     * and range 3 to 15 give "7/10 (A:3-E:15)". The single-row GNSS text omits the range.
     */
    public final void updateCounts() {
        if (hasActiveConstellation()) {
            ((TextView) findViewById(R.id.constellationView_TV_satGpsIn)).setText(
                    usedCounts[GnssConstellation.GPS.getCode()]
                            + "/" + visibleCounts[GnssConstellation.GPS.getCode()] + " (A:" + rangeStart + "-E:" + rangeEnd + ")"
            );
            ((TextView) findViewById(R.id.constellationView_TV_satGlonassIn)).setText(
                    usedCounts[GnssConstellation.GLONASS.getCode()]
                            + "/" + visibleCounts[GnssConstellation.GLONASS.getCode()]
            );
            ((TextView) findViewById(R.id.constellationView_TV_satQzssIn)).setText(
                    usedCounts[GnssConstellation.QZSS.getCode()]
                            + "/" + visibleCounts[GnssConstellation.QZSS.getCode()]
            );
            ((TextView) findViewById(R.id.constellationView_TV_satBeidouIn)).setText(
                    usedCounts[GnssConstellation.BEIDOU.getCode()]
                            + "/" + visibleCounts[GnssConstellation.BEIDOU.getCode()]
            );
            ((TextView) findViewById(R.id.constellationView_TV_satGalileoIn)).setText(
                    usedCounts[GnssConstellation.GALILEO.getCode()]
                            + "/" + visibleCounts[GnssConstellation.GALILEO.getCode()]
            );
        } else {
            ((TextView) findViewById(R.id.constellationView_TV_satGpsIn)).setText(
                    usedCounts[GnssConstellation.GNSS.getCode()]
                            + "/" + visibleCounts[GnssConstellation.GNSS.getCode()]
            );
        }
    }

    /**
     * Called once from init, after loadAttributes has set mode. Mode 0 changes only the icon.
     * Other modes also recolour the label and count texts of all five rows.
     */
    public final void updateStyle() {
        if (mode == 0) {
            satelliteIcon = R.drawable.satellite_dark;
        } else {
            satelliteIcon = R.drawable.satellite_light;
            try {
                // From API 23 (M) the colour lookup goes through the theme. Earlier levels use the
                // single-argument getColor. Any exception is swallowed, leaving the texts'
                // existing colours.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ((TextView) findViewById(R.id.constellationView_TV_satGps)).setTextColor(context.getResources().getColor(android.R.color.primary_text_light, context.getTheme()));
                    ((TextView) findViewById(R.id.constellationView_TV_satGpsIn)).setTextColor(context.getResources().getColor(android.R.color.primary_text_light, context.getTheme()));
                    ((TextView) findViewById(R.id.constellationView_TV_satGlonass)).setTextColor(context.getResources().getColor(android.R.color.primary_text_light, context.getTheme()));
                    ((TextView) findViewById(R.id.constellationView_TV_satGlonassIn)).setTextColor(context.getResources().getColor(android.R.color.primary_text_light, context.getTheme()));
                    ((TextView) findViewById(R.id.constellationView_TV_satQzss)).setTextColor(context.getResources().getColor(android.R.color.primary_text_light, context.getTheme()));
                    ((TextView) findViewById(R.id.constellationView_TV_satQzssIn)).setTextColor(context.getResources().getColor(android.R.color.primary_text_light, context.getTheme()));
                    ((TextView) findViewById(R.id.constellationView_TV_satBeidou)).setTextColor(context.getResources().getColor(android.R.color.primary_text_light, context.getTheme()));
                    ((TextView) findViewById(R.id.constellationView_TV_satBeidouIn)).setTextColor(context.getResources().getColor(android.R.color.primary_text_light, context.getTheme()));
                    ((TextView) findViewById(R.id.constellationView_TV_satGalileo)).setTextColor(context.getResources().getColor(android.R.color.primary_text_light, context.getTheme()));
                    ((TextView) findViewById(R.id.constellationView_TV_satGalileoIn)).setTextColor(context.getResources().getColor(android.R.color.primary_text_light, context.getTheme()));
                } else {
                    ((TextView) findViewById(R.id.constellationView_TV_satGps)).setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
                    ((TextView) findViewById(R.id.constellationView_TV_satGpsIn)).setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
                    ((TextView) findViewById(R.id.constellationView_TV_satGlonass)).setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
                    ((TextView) findViewById(R.id.constellationView_TV_satGlonassIn)).setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
                    ((TextView) findViewById(R.id.constellationView_TV_satQzss)).setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
                    ((TextView) findViewById(R.id.constellationView_TV_satQzssIn)).setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
                    ((TextView) findViewById(R.id.constellationView_TV_satBeidou)).setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
                    ((TextView) findViewById(R.id.constellationView_TV_satBeidouIn)).setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
                    ((TextView) findViewById(R.id.constellationView_TV_satGalileo)).setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
                    ((TextView) findViewById(R.id.constellationView_TV_satGalileoIn)).setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
                }
            } catch (Exception ex) {

            }
        }

        // Runs for every mode and applies the chosen icon to all five rows. A failure here is
        // swallowed as well.
        try {
            ((ImageView) findViewById(R.id.constellationView_IC_satGps)).setImageResource(satelliteIcon);
            ((ImageView) findViewById(R.id.constellationView_IC_satGlonass)).setImageResource(satelliteIcon);
            ((ImageView) findViewById(R.id.constellationView_IC_satQzss)).setImageResource(satelliteIcon);
            ((ImageView) findViewById(R.id.constellationView_IC_satBeidou)).setImageResource(satelliteIcon);
            ((ImageView) findViewById(R.id.constellationView_IC_satGalileo)).setImageResource(satelliteIcon);
        } catch (Exception ex) {

        }
    }

    public final void updateLabels() {
        ((TextView) findViewById(R.id.constellationView_TV_satGps)).setText(gpsOnly ? "GPS" : "GNSS");

        // Each of the four extra rows is visible only while gpsOnly is true.
        findViewById(R.id.constellationView_TR_Glonass).setVisibility(gpsOnly ? VISIBLE : GONE);
        findViewById(R.id.constellationView_TR_Qzss).setVisibility(gpsOnly ? VISIBLE : GONE);
        findViewById(R.id.constellationView_TR_Beidou).setVisibility(gpsOnly ? VISIBLE : GONE);
        findViewById(R.id.constellationView_TR_Galileo).setVisibility(gpsOnly ? VISIBLE : GONE);
    }

    /**
     * A NullPointerException from this block is swallowed, leaving mode at its previous value, 0
     * by default.
     */
    public final void loadAttributes(Context context, AttributeSet attrs) {
        try {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.GnssConstellationsView, 0, 0);
            // Mode falls back to 0 when the attribute is absent.
            mode = a.getInteger(R.styleable.GnssConstellationsView_mode, 0);
            // The TypedArray must be recycled after reading.
            a.recycle();
        } catch (NullPointerException ex) {

        }
    }

    /**
     * Inflation must come before updateStyle, which looks up the inflated views. loadAttributes
     * must run before updateStyle so mode is known.
     */
    public void init(final Context context, AttributeSet attrs) {
        this.context = context;

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.gnssconstellations, this, true);

        loadAttributes(context, attrs);
        updateStyle();
    }

    /**
     * Keeps the caller's array itself. Later edits to it show up on the next refresh, and gpsOnly
     * is recomputed from it here.
     */
    public void setActiveConstellations(boolean[] flags) {
        activeConstellations = flags;
        gpsOnly = hasActiveConstellation();
        refresh();
    }

    /**
     * Both arrays are kept by reference and need at least as many slots as the largest code read.
     */
    public void setSignalData(int[] lampStatus, float[] signalStrengths) {
        this.lampStatus = lampStatus;
        this.signalStrengths = signalStrengths;
        refresh();
    }

    /**
     * The two range values appear only in the first row's text, and only while a constellation is
     * active.
     */
    public void setCounts(int[] usedSats, int[] visibleSats, int ageRangeStart, int ageRangeEnd) {
        this.usedCounts = usedSats;
        this.visibleCounts = visibleSats;
        this.rangeStart = ageRangeStart;
        this.rangeEnd = ageRangeEnd;
        refresh();
    }

    /**
     * Returns true as soon as one flag is set. An empty or all-false array gives false, which
     * switches the view to the single GNSS row.
     */
    public final boolean hasActiveConstellation() {
        boolean hasActiveConstellation = false;
        for (boolean active : activeConstellations) {
            if (active) {
                hasActiveConstellation = true;
                break;
            }
        }

        return hasActiveConstellation;
    }
}
