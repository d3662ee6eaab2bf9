/*
 * Draws a sky plot: a compass rose turned to the device heading, with each satellite placed by
 * azimuth and elevation and coloured by constellation, plus a separate legend bitmap. onMeasure
 * and onLayout record the view size, then onLayout calls updateCenter to derive the centre and
 * ring radius and rebuilds the legend. onDraw draws the rose and then every satellite in the
 * current list. The setters store the heading, declination or list and call invalidate to redraw.
 * The Paint objects are shared, mutable state: helpers change their colour, alpha, stroke width
 * and alignment while drawing, so each step sets what it needs first.
 */
package com.velrinex.mobiletopographergis.CustomViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.velrinex.mobiletopographergis.R;

import java.util.ArrayList;

import unnamed.GnssConstellation;
import unnamed.GnssSatellite;

public class SkyCompassView extends View {

    public final int darkBlueColor = 0xFF2C2F34;
    public final int whiteColor = 0xFFFFFFFF;
    public final int greyColor = 0xFF808080;
    // indexed by constellation code
    public final int[] constellationColors = {
            0x00000000,
            0xFF0097A7,
            0xFFE51C23,
            0xFF4F9F0F,
            0xFF616161,
            0xFF303F9F
    };
    /**
     * Reused on every frame: ringPaint strokes the rings and cross, labelPaint draws the compass
     * letters, and satellitePaint fills the markers and their labels.
     */
    public final Paint ringPaint = new Paint();
    public final Paint labelPaint = new Paint();
    public final Paint satellitePaint = new Paint();
    public final Paint extraPaint = new Paint();

    /**
     * Set in readStyle from the fixcolor and nofixcolor attributes; redColor colours the north arm
     * and the N letter.
     */
    public int greenColor;
    public int redColor;

    public Bitmap legendBitmap;
    public Canvas legendCanvas;
    /**
     * Raw list whose entries onDraw casts to GnssSatellite; null means only the rose is drawn.
     */
    public ArrayList satellites;
    /**
     * The heading is in radians, since drawCompass converts it with 360/(2π) and drawSatellite
     * subtracts it after Math.toRadians, while declination is in degrees. Both are boxed, so a
     * null value makes the next onDraw throw NullPointerException on unboxing.
     */
    public Float azimut = 0f;
    public Float declination = 0f;
    public float rulerTextSize = 12.0f;
    public float satTextSize = 10.0f;
    public float satCircleRadius = 10.0f;
    public int viewWidth = 100;
    public int viewHeight = 100;
    public int centerX;
    public int centerY;
    public int radius;
    public float ringRadius = 0;
    public final Rect bounds = new Rect();
    /**
     * The extra halo radius, in pixels, for an SNR of 50; the halo scales linearly with SNR.
     */
    public float snrScale = 10;

    public float density;
    public float scaledDensity;

    public float strokeWidth = 1.0f;


    public SkyCompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public final void updateCenter() {

        // Integer division: a 101-pixel width gives centerX 50 with 51 on the other side, and
        // radius takes the smaller value, 50.
        centerX = viewWidth/2;
        centerY = viewHeight/2;

        // TODO: this does not account for paint width!
        radius = Math.min(Math.min(centerX, centerY), Math.min(viewWidth - centerX, viewHeight - centerY));

        bounds.set(0, 0, viewWidth, viewHeight);

        // Leaves two label text heights outside the ring for the N, E, S and W letters;
        // labelPaint's text size is set in init, before any layout.
        ringRadius = radius - labelPaint.getTextSize()*2f;
    }

    public final void drawCompass(Canvas canvas) {

        canvas.save();
        // Turns the whole rose by minus the heading plus declination. With azimut π/2 and
        // declination 0 it turns by -90°, so N moves to the left edge and E to the top.
        canvas.rotate(-azimut * 360f / (2f * (float) Math.PI) - declination, centerX, centerY);

        // Outer ring -- scale
        ringPaint.setStrokeWidth(2*strokeWidth);
        // The outer ring takes the colour ringPaint already holds, which is darkBlueColor after
        // init and after each completed drawCompass.
        canvas.drawCircle(centerX, centerY, ringRadius, ringPaint);

        // Concentric circles
        ringPaint.setStrokeWidth(strokeWidth);
        ringPaint.setColor(greyColor);
        // Rings at 3/4, 1/2 and 1/4 of ringRadius mark elevations of 22.5°, 45° and 67.5° under
        // drawSatellite's linear mapping.
        canvas.drawCircle(centerX, centerY, 3f * ringRadius/4f, ringPaint);
        canvas.drawCircle(centerX, centerY, ringRadius/2f, ringPaint);
        canvas.drawCircle(centerX, centerY, ringRadius/4f, ringPaint);

        // Elevation/azimuth cross
        ringPaint.setColor(redColor);
        // Only the north arm is red; the east-west line and the south arm are dark blue.
        canvas.drawLine(centerX, centerY - ringRadius, centerX, centerY , ringPaint);
        ringPaint.setColor(darkBlueColor);
        canvas.drawLine(centerX - ringRadius, centerY , centerX + ringRadius, centerY, ringPaint);
        canvas.drawLine(centerX, centerY , centerX, centerY  + ringRadius, ringPaint);

        labelPaint.setColor(redColor);
        // The baseline puts the letter's vertical centre one text size beyond the ring: ascent is
        // negative, so subtracting (descent + ascent)/2 moves the text down by half its glyph
        // height.
        canvas.drawText("N", centerX,
                centerY - ringRadius  - labelPaint.getTextSize() - (labelPaint.descent()
                        + labelPaint.ascent()) / 2f,
                labelPaint);
        // East
        canvas.rotate(90.0f, centerX, centerY);
        labelPaint.setColor(darkBlueColor);
        // Each 90° turn before drawing reuses the same top position, so E, S and W land at the
        // right, bottom and left of the rose.
        canvas.drawText("E", centerX,
                centerY - ringRadius - labelPaint.getTextSize() - (labelPaint.descent()
                        + labelPaint.ascent()) / 2f,
                labelPaint);

        // South
        canvas.rotate(90.0f, centerX, centerY);
        canvas.drawText("S", centerX,
                centerY - ringRadius - labelPaint.getTextSize() - (labelPaint.descent()
                        + labelPaint.ascent()) / 2f,
                labelPaint);

        // West
        canvas.rotate(90.0f, centerX, centerY);
        canvas.drawText("W", centerX,
                centerY - ringRadius - labelPaint.getTextSize() - (labelPaint.descent()
                        + labelPaint.ascent()) / 2f,
                labelPaint);


        // restore Canvas to remove the rotation
        canvas.restore();
    }

    public final void drawSatellite(Canvas canvas, GnssSatellite satellite ) {

        // A code outside 0..5 throws ArrayIndexOutOfBoundsException. The colour is set again for
        // each satellite because drawSatelliteMarker leaves satellitePaint white or dark blue.
        satellitePaint.setColor(constellationColors[satellite.getConstellation().getCode()]);

        // Elevation 90° maps to the centre and 0° to the outer ring; 45° gives half of ringRadius.
        final float elevationDistance = ringRadius * (1f - satellite.getElevation()/90f);

        // For example, satellite azimuth 90°, declination 0 and heading π/2 give a = 0, so satX =
        // centerX and satY sits above the centre, where the turned rose shows E.
        float a = (float) Math.toRadians(satellite.getAzimuth() - declination ) - azimut;

        float satX = centerX + (float) ((double)elevationDistance * Math.sin(a));
        float satY = centerY - (float) ((double)elevationDistance * Math.cos(a));

        drawSatelliteMarker(canvas, (float)satX, (float)satY, "" + satellite.getPrn(), satellite.isUsedInFix(), satellite.getSnr(), satellitePaint);
    }

    public final void drawSatelliteMarker(Canvas canvas, float x, float y, String label, boolean isUsedInSolution, float snr, Paint paint) {

        // SNR range graphic
        satellitePaint.setAlpha(64);
        // The halo radius grows linearly: SNR 50 adds snrScale pixels and SNR 25 adds half that.
        // It is drawn at alpha 64, set on satellitePaint, which is the paint every caller here
        // passes.
        canvas.drawCircle(x, y, satCircleRadius + snrScale*snr/50f, paint);
        satellitePaint.setAlpha(255);

        // Satellite disc
        canvas.drawCircle(x, y, satCircleRadius, paint);

        // A satellite not used in the fix shows as a coloured ring around a white centre with a
        // dark blue label; one in use is a solid disc with a white bold label.
        if( !isUsedInSolution) {
            // white out the centre
            satellitePaint.setColor(whiteColor);
            canvas.drawCircle(x, y, 0.8f * satCircleRadius, satellitePaint);
        }


        if( isUsedInSolution ) {
            satellitePaint.setColor(whiteColor);
        }
        else {
            satellitePaint.setColor(darkBlueColor);
        }
        satellitePaint.setTypeface(isUsedInSolution ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        // Leaves satellitePaint with the label colour and typeface, so each caller resets the
        // colour before the next marker.
        canvas.drawText(label, x, y - (satellitePaint.descent() + satellitePaint.ascent()) / 2f, satellitePaint);
    }

    /**
     * All sizes use u = satCircleRadius + snrScale*20/50, the extent of a marker drawn with SNR
     * 20. With n rows the bitmap is 8u plus the longest name wide and (3n+1)u tall. Row i is
     * centred at y = (3i-1)u, so row 1 sits at 2u and the last row at (3n-1)u, leaving u below. A
     * new bitmap is allocated on each call, and onLayout calls this on every layout pass.
     */
    public void buildLegend() {

        // find the longest constellation string len
        satellitePaint.setTextAlign(Paint.Align.LEFT);

        float maxLabelLen = 0;

        int numberOfLines = 0;
        // Names are measured with left alignment because they are drawn left-aligned.
        for (GnssConstellation c: GnssConstellation.values()) {
            if( !c.equals(GnssConstellation.GNSS)) {
                numberOfLines++;
                if (c.getCode() != GnssConstellation.GNSS.getCode()) {
                    float thisLen = satellitePaint.measureText(c.name());
                    maxLabelLen = Math.max(maxLabelLen, thisLen);
                }
            }
        }

        satellitePaint.setTextAlign(Paint.Align.CENTER);

        // 2 satellites in the width, then the text
        float legendWidth = (int) Math.ceil(8f * (satCircleRadius + snrScale*20f/50f) + maxLabelLen);
        float legendHeight = (int) ((3*numberOfLines+1) * (satCircleRadius + snrScale*20f/50f));


        legendBitmap = Bitmap.createBitmap( (int)legendWidth, (int)legendHeight, Bitmap.Config.ARGB_8888);
        legendCanvas = new Canvas(legendBitmap);

        int i=0;
        for (GnssConstellation c: GnssConstellation.values()) {
            if( c.getCode() != GnssConstellation.GNSS.getCode()) {
                i++;
                // Unused marker
                satellitePaint.setColor(constellationColors[c.getCode()]);
                // Markers sit at x = 2u and 5u, and names start at 7u, which leaves u after the
                // longest name. The colour is set before each draw because drawSatelliteMarker
                // changes it.
                drawSatelliteMarker(legendCanvas, 2*(satCircleRadius + snrScale * 20f / 50f), (satCircleRadius + snrScale * 20f / 50f) * (i * 3 - 1), "XX", false, 20, satellitePaint);
                // Active marker
                satellitePaint.setColor(constellationColors[c.getCode()]);
                drawSatelliteMarker(legendCanvas, 5*(satCircleRadius + snrScale * 20f / 50f), (satCircleRadius + snrScale * 20f / 50f) * (i * 3 - 1), "XX", true, 20, satellitePaint);

                // Descriptor to right of markers
                satellitePaint.setColor(constellationColors[c.getCode()]);
                satellitePaint.setTextAlign(Paint.Align.LEFT);
                legendCanvas.drawText(c.name(), 7*(satCircleRadius + snrScale * 20f / 50f), (satCircleRadius + snrScale * 20f / 50f) * (i * 3 - 1) - (satellitePaint.descent() + satellitePaint.ascent()) / 2f, satellitePaint);
                satellitePaint.setTextAlign(Paint.Align.CENTER);
            }
        }

    }

    /**
     * With null attrs, greenColor and redColor stay 0, which is fully transparent. On API 23 and
     * later the theme-aware getColor overload resolves the default colours.
     */
    public final void readStyle(Context context, AttributeSet attrs) {

        if (attrs != null) {

            TypedArray tableAttrs = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SkyCompassView, 0, 0);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                greenColor = tableAttrs.getColor(R.styleable.SkyCompassView_fixcolor, getResources().getColor(R.color.green_A700, context.getTheme()));
                redColor = tableAttrs.getColor(R.styleable.SkyCompassView_nofixcolor, getResources().getColor(R.color.red_A700, context.getTheme()));
            } else {
                greenColor = tableAttrs.getColor(R.styleable.SkyCompassView_fixcolor, getResources().getColor(R.color.green_A700));
                redColor = tableAttrs.getColor(R.styleable.SkyCompassView_nofixcolor, getResources().getColor(R.color.red_A700));
            }
            tableAttrs.recycle();
        }
    }

    /**
     * Initializer called from the constructor
     */
    public final void init(Context context, AttributeSet attrs) {

        // Save some density information
        density = context.getResources().getDisplayMetrics().density;
        scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;

        // One density-independent pixel in pixels; the outer ring is drawn at twice this width.
        strokeWidth = density * 1f;

        // read style
        readStyle(context, attrs);

        // Overall scale for SNR
        snrScale = getResources().getDimensionPixelSize(R.dimen.sv_scaleSnr);

        // The compass letters use two-thirds of the sv_rulerTextSize dimension.
        rulerTextSize = getResources().getDimensionPixelSize(R.dimen.sv_rulerTextSize)/1.5f;
        satTextSize = getResources().getDimensionPixelSize(R.dimen.sv_satTextSize);
        satCircleRadius = getResources().getDimensionPixelSize(R.dimen.sv_satCircleRadius);

        // Keeps onDraw being called for this custom View.
        setWillNotDraw(false);
        setDrawingCacheEnabled(true);

        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(strokeWidth);
        ringPaint.setAntiAlias(true);
        ringPaint.setColor(darkBlueColor);

        // Centre alignment makes drawText's x the middle of each letter, so the letters stay
        // centred on the cross arms.
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setAntiAlias(true);
        labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
        labelPaint.setTextSize(rulerTextSize);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setColor(darkBlueColor);

        satellitePaint.setStyle(Paint.Style.FILL);
        satellitePaint.setAntiAlias(true);
        satellitePaint.setTypeface(Typeface.DEFAULT_BOLD);
        satellitePaint.setTextSize(satTextSize);
        satellitePaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void onDraw(Canvas canvas) {

        // Draw the compass
        drawCompass(canvas);

        // Each element is cast, so an entry that is not a GnssSatellite throws ClassCastException.
        if( satellites != null ) {
            // Add satellites
            for (Object s : satellites)
            {
                drawSatellite(canvas, (GnssSatellite)s);
            }
        }

    }

    @Override
    public void onLayout(boolean xChanged, int l, int t, int r, int b) {

        super.onLayout(xChanged, l, t, r, b);
        // The layout bounds replace the sizes onMeasure stored, and the centre and legend are then
        // recomputed from them.
        viewWidth = r - l;
        viewHeight = b - t;

        updateCenter();

        buildLegend();
    }

    @Override
    public void onMeasure(int wMeasureSpec, int hMeasureSpec) {
        super.onMeasure(wMeasureSpec, hMeasureSpec);
        // These are the spec sizes, which can be 0 under UNSPECIFIED, and onLayout later
        // overwrites them with the final size.
        int wSize = MeasureSpec.getSize(wMeasureSpec);
        int hSize = MeasureSpec.getSize(hMeasureSpec);
        viewWidth = wSize;
        viewHeight = hSize;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if(state instanceof Bundle) {
            Bundle b = (Bundle) state;
            super.onRestoreInstanceState(b.getParcelable("SuperClass"));

            // Missing keys restore the heading and declination as 0 and the satellites as null;
            // the list comes back from the putSerializable entry written in onSaveInstanceState.
            this.azimut = b.getFloat("azimut", 0f);
            this.declination = b.getFloat("declination", 0f);
            this.satellites = (ArrayList)b.getSerializable("satelliteArrayList");
        } else super.onRestoreInstanceState(state);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle b = new Bundle();
        b.putParcelable("SuperClass", super.onSaveInstanceState());

        b.putFloat("azimut",azimut);
        b.putFloat("declination", declination);
        b.putSerializable("satelliteArrayList", satellites);

        return b;
    }

    /**
     * Takes radians, matching drawCompass and drawSatellite; setDeclination takes degrees.
     */
    public void setAzimut(Float azimut) {
        this.azimut = azimut;
        invalidate();
    }

    public void setDeclination(Float declination) {
        this.declination = declination;
        invalidate();
    }

    public void setSatelittes( ArrayList<GnssSatellite> satellites ) {
        this.satellites = satellites;
        invalidate();
    }

    public Bitmap getLegend() {
        return legendBitmap;
    }
}
