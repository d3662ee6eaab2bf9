/*
 * Renders a sky dome of GNSS satellites on an Android view from a 4x4 orientation matrix supplied
 * through setMatrix. Each draw runs onDraw into drawContent. That refreshes the shared label
 * direction, then paints cardinal letters, the azimuth/elevation grid with its ruler, zenith and
 * nadir markers, and finally one marker per satellite so satellites sit on top. Every sky position
 * is found by rotating the upper-left 3x3 of the matrix by azimuth and elevation in
 * rotationMatrix. The second row of the result gives screen offsets, scaled by pixelScale (density
 * times zoom) from the centre set in onLayout. The paints, the scratch text path and the reusable
 * SkyPoint objects are shared state, so each step sets the colours and widths it needs and several
 * restore them afterward; onLayout also rebuilds the legend bitmap returned by getLegend.
 */
package com.velrinex.mobiletopographergis.CustomViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.velrinex.mobiletopographergis.R;

import java.util.ArrayList;

import unnamed.GnssConstellation;
import unnamed.GnssSatellite;

/**
 * Built through the Context and AttributeSet constructor, as when inflated from a layout, which
 * loads dimensions and configures every paint before any draw.
 */
public class SkyDomeView extends View
{
    public final Context context;
    public ArrayList<GnssSatellite> satellites;
    public Canvas legendCanvas;
    public Bitmap legendBitmap;
    public float declination = 0f;
    /**
     * Row-major 4x4 orientation matrix from setMatrix; only indices 0–2, 4–6 and 8–10 are read,
     * and while it is null onDraw paints nothing.
     */
    public float[] matrix;
    /**
     * azimuth, bearing and tilt are written in degrees by LabelPath.update on every draw, derived
     * from the current matrix.
     */
    public float azimuth;
    public float bearing;
    public float tilt;
    public final Paint linePaint = new Paint();
    public final Paint tickPaint = new Paint();
    public final Paint cardinalPaint = new Paint();
    public final Paint satellitePaint = new Paint();
    public final Paint rulerPaint = new Paint();
    public int width = 100;
    public int height = 100;
    public int centerX = 0;
    public int centerY = 0;
    public final Rect bounds = new Rect();
    /**
     * pixelScale must be recomputed as density times zoom whenever this changes, which zoomIn,
     * zoomOut, setZoom and initPaints do.
     */
    public float zoom = 600f;
    public float tickSize = 300f;
    /**
     * Pixels per unit of projected coordinate, 0 until initPaints runs; for example density 2 and
     * zoom 600 give 1200, so a projected x of 0.1 lands 120 px right of centerX.
     */
    public float pixelScale = 0f;
    public boolean perspective = false;
    public boolean showRuler = true;
    public int majorStrokeWidth = 3;
    public int minorStrokeWidth = 1;
    public float density;
    public float scaledDensity;
    public float zenithRadius = 10f;
    public float satCircleRadius = 10f;
    /**
     * Marker colours indexed directly by a constellation's code, so codes must lie in 0..5; index
     * 0 is fully transparent.
     */
    public final int[] systemColors = new int[]{
            0x00000000,
            0xFF0097A7,
            0xFFE51C23,
            0xFF4F9F0F,
            0xFF616161,
            0xFF303F9F};
    public float snrScale = 10f;
    public float satTextSize = 10f;
    public float rulerTextSize = 12f;
    public float titleTextSize = 18f;
    /**
     * Built during field initialisation from a zero matrix, before onLayout or setMatrix;
     * drawContent refreshes it at the start of every draw, and its dirX/dirY orient all text
     * paths.
     */
    public final LabelPath labelDirection = new LabelPath(centerX, centerY, new float[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, zoom);
    /**
     * labelPoint, lastPoint and currentPoint are reused scratch points so grid drawing creates no
     * SkyPoint per segment; their constructors project a zero matrix only to give starting values.
     */
    public final SkyPoint labelPoint = new SkyPoint(new float[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 0, 0);
    /**
     * Scratch path reset and rebuilt for every text label; text is laid along it centred on the
     * label point because the text paints use centre alignment.
     */
    public final Path textPath = new Path();
    public final SkyPoint lastPoint = new SkyPoint(new float[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 0, 0);
    public final SkyPoint currentPoint = new SkyPoint(new float[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 0, 0);

    public SkyDomeView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        this.context = context;
        initPaints();
    }

    /**
     * Each step adds 50 and redraws, with no upper limit.
     */
    public float zoomIn()
    {
        zoom += 50;
        pixelScale = density * zoom;
        invalidate();
        return zoom;
    }

    /**
     * A zoom under 50 is left as it is, so stepping down from 600 stops at 0, where pixelScale is
     * 0 and every projected point collapses onto the centre.
     */
    public float zoomOut()
    {
        if(zoom >= 50)
        {
            zoom -= 50;
            pixelScale = density * zoom;
            invalidate();
        }
        return zoom;
    }

    /**
     * Static form of rotationMatrix, passing azimuth, bearing and tilt as its x, y and z angles.
     */
    public static float[] rotationOf(SkyDomeView skyDomeView, float[] matrix, double azimuth, double bearing, double tilt)
    {
        return skyDomeView.rotationMatrix(matrix, azimuth, bearing, tilt);
    }

    /**
     * Copies the 3x3 rotation part of a row-major 4x4 matrix into an android.graphics.Matrix, then
     * post-concatenates up to three rotations, each by the negated angle in degrees. postConcat
     * left-multiplies, so the z rotation is applied first, then y, then x, and a zero angle skips
     * its step. A new 4x4 array with zero translation and 1 in the corner is returned on each
     * call; the input is not modified. For example z = -90 gives a 90° angle with sin 1 and cos 0.
     */
    public final float[] rotationMatrix(float[] matrix, double x, double y, double z)
    {
        final Matrix rotation = new Matrix();
        rotation.reset();
        rotation.setValues(new float[]{
                matrix[0], matrix[1], matrix[2],
                matrix[4], matrix[5], matrix[6],
                matrix[8], matrix[9], matrix[10]});
        // Rotate z axis
        if(z != 0)
        {
            // Rotates within the first two axes, leaving the third unchanged.
            final Matrix rotX9 = new Matrix();
            double angle = Math.toRadians(-z);
            float sin = (float) Math.sin(angle);
            float cos = (float) Math.cos(angle);
            rotX9.setValues(new float[]{
                    cos, -sin, 0f,
                    sin, cos, 0f,
                    0f, 0f, 1f});
            rotation.postConcat(rotX9);
        }
        // Rotate y axis
        if(y != 0)
        {
            // Rotates within the first and third axes, leaving the second unchanged.
            final Matrix rotY9 = new Matrix();
            double angle = Math.toRadians(-y);
            float sin = (float) Math.sin(angle);
            float cos = (float) Math.cos(angle);
            rotY9.setValues(new float[]{
                    cos, 0, sin,
                    0, 1, 0,
                    -sin, 0, cos});
            rotation.postConcat(rotY9);
        }
        // Rotate x axis
        if(x != 0)
        {
            // Rotates within the second and third axes, leaving the first unchanged.
            final Matrix rotZ9 = new Matrix();
            double angle = Math.toRadians(-x);
            float sin = (float) Math.sin(angle);
            float cos = (float) Math.cos(angle);
            rotZ9.setValues(new float[]{
                    1, 0, 0,
                    0, cos, -sin,
                    0, sin, cos});
            rotation.postConcat(rotZ9);
        }
        // Rows of the 3x3 result are spread into rows 0–2 of the 4x4 layout, so result[3..5]
        // become indices 4..6, the x, y and depth values the projection code reads.
        float[] result = new float[9];
        rotation.getValues(result);
        return new float[]{
                result[0], result[1], result[2], 0,
                result[3], result[4], result[5], 0,
                result[6], result[7], result[8], 0,
                0, 0, 0, 1};
    }

    /**
     * Must run after width and height change, since projection offsets every point from the
     * centre; a 1080x1920 view centres at (540, 960), and integer division drops the half pixel of
     * an odd size.
     */
    public final void updateCenter()
    {
        centerX = width / 2;
        centerY = height / 2;
        bounds.set(0, 0, width, height);
    }

    /**
     * Draws meridians from horizon to zenith every 10° of azimuth, then parallels every 10° of
     * elevation from 0° to 80°, as straight segments between projected 10° points. A segment is
     * drawn when either end is visible, so lines continue to the view edge instead of stopping at
     * the last in-bounds point. lastPoint copies currentPoint before each projection, which makes
     * each segment start where the previous one ended.
     */
    public final void drawGrid(Canvas canvas, float[] matrix)
    {
        // Draw a line from the horizon to the zenith for every 10° of azimuth
        for(int i = 0; i < 360; i += 10)
        {
            currentPoint.project(matrix, i, 0);
            for(int j = 10; j <= 90; j += 10)
            {
                lastPoint.copyFrom(currentPoint);
                currentPoint.project(matrix, i, j);
                boolean withinSight = lastPoint.visible || currentPoint.visible;
                if(withinSight)
                {
                    double azimuth = (double) i;
                    // With the ruler on, the meridians at 0°, 90°, 180° and 270° get a thick line
                    // and 1° ticks; north (0°) is dark red with red ticks, the others black.
                    if(azimuth % 90 == 0 && showRuler)
                    {
                        if(azimuth == 0)
                        {
                            linePaint.setColor(Color.rgb(0x8f, 0x0, 0x0));
                            tickPaint.setColor(Color.rgb(0x8f, 0x0, 0x0));
                        }
                        else
                        {
                            linePaint.setColor(Color.rgb(0, 0, 0));
                        }
                        // The tick is perpendicular to this segment: with slope = dx/dy its half
                        // vector is (yh/slope, -yh), whose squared length equals tickSize. For
                        // example tickSize 16 and dx = dy give yh = xh ≈ 2.83, a half-length of 4
                        // px.
                        float segmentX = currentPoint.x - lastPoint.x;
                        float segmentY = currentPoint.y - lastPoint.y;
                        float tickCenterToEndDistance = tickSize;
                        float xh = 0f;
                        float yh;
                        if(segmentY != 0)
                        {
                            double slope = segmentX / segmentY;
                            yh = (float) Math.sqrt((double) tickCenterToEndDistance / (1.0 + 1.0 / (slope * slope)));
                            xh = (float) ((double) yh / slope);
                        }
                        else
                        {
                            // A horizontal segment gets a vertical tick whose half-length is
                            // tickSize itself.
                            yh = tickCenterToEndDistance;
                        }
                        linePaint.setStrokeWidth(majorStrokeWidth);
                        canvas.drawLine(currentPoint.x, currentPoint.y, lastPoint.x, lastPoint.y, linePaint);
                        // Ten ticks per 10° segment, one per degree starting at currentPoint;
                        // those at k = 0 and k = 5 are twice as long, marking each 10° and 5°.
                        for(int k = 0; k < 10; ++k)
                        {
                            float tickCenterX = (float) ((double) currentPoint.x + (double) ((lastPoint.x - currentPoint.x) * k) / 10.0);
                            float tickCenterY = (float) ((double) currentPoint.y + (double) ((lastPoint.y - currentPoint.y) * k) / 10.0);
                            int tfac = k == 0 || k == 5 ? 2 : 1;
                            float x0 = xh * (float) tfac;
                            float y0 = yh * (float) tfac;
                            canvas.drawLine(tickCenterX - x0, tickCenterY + y0, tickCenterX + x0, tickCenterY - y0, tickPaint);
                        }
                        // Restores the thin grey style used by plain grid lines, since linePaint
                        // is shared with the rest of the pass.
                        linePaint.setStrokeWidth(minorStrokeWidth);
                        linePaint.setColor(Color.rgb(0x2c, 0x2f, 0x34));
                        if(azimuth == 0)
                        {
                            tickPaint.setColor(Color.rgb(0, 0, 0));
                        }
                    }
                    else
                    {
                        // Plain meridian segment in linePaint's current style, normally thin grey.
                        canvas.drawLine(currentPoint.x, currentPoint.y, lastPoint.x, lastPoint.y, linePaint);
                    }
                }
            }
        }
        // -(ascent + descent) / 2 centres a glyph's height on the text path; vOffset adds one text
        // size so horizon azimuth labels sit a line off the horizon, and hOffset slides elevation
        // labels one text size along their path.
        float vOffset = rulerPaint.getTextSize() - (rulerPaint.ascent() + rulerPaint.descent()) / 2.0f;
        float hOffset = 0.0f + rulerPaint.getTextSize();
        float vOffset2 = -(rulerPaint.ascent() + rulerPaint.descent()) / 2.0f;
        // Each ring starts at azimuth 0 and steps to 360, so the segment at i = 360 closes the
        // ring back at north.
        for(int j = 0; j < 90; j += 10)
        {
            currentPoint.project(matrix, 0, j);
            for(int i = 10; i <= 360; i += 10)
            {
                lastPoint.copyFrom(currentPoint);
                currentPoint.project(matrix, i, j);
                boolean withinSight = lastPoint.visible || currentPoint.visible;
                if(withinSight)
                {
                    // The horizon ring is drawn thick and black; with the ruler on, each 10° point
                    // also gets its azimuth label and 1° ticks as on the major meridians.
                    if(j == 0)
                    {
                        // Draw great circle of elevation 0° in black
                        linePaint.setStrokeWidth(majorStrokeWidth);
                        linePaint.setColor(Color.rgb(0, 0, 0));
                        if(showRuler)
                        {
                            labelPoint.project(matrix, i, j);
                            textPath.reset();
                            textPath.moveTo(labelPoint.x - labelDirection.dirX * pixelScale, labelPoint.y - labelDirection.dirY * pixelScale);
                            textPath.lineTo(labelPoint.x + labelDirection.dirX * pixelScale, labelPoint.y + labelDirection.dirY * pixelScale);
                            // The label at 360 is written as 0 in dark red to mark north, and
                            // rulerPaint goes back to black for the rest.
                            if(i == 360)
                            {
                                rulerPaint.setColor(Color.rgb(0x8f, 0x0, 0x0));
                                canvas.drawTextOnPath("0", textPath, 0, vOffset, rulerPaint);
                                rulerPaint.setColor(Color.rgb(0, 0, 0));
                            }
                            else
                            {
                                canvas.drawTextOnPath("" + i, textPath, 0, vOffset, rulerPaint);
                            }
                            float segmentX = currentPoint.x - lastPoint.x;
                            float segmentY = currentPoint.y - lastPoint.y;
                            float xh = 0f;
                            float yh;
                            if(segmentY != 0)
                            {
                                double slope = segmentX / segmentY;
                                yh = (float) Math.sqrt((double) tickSize / (1.0 + 1.0 / (slope * slope)));
                                xh = (float) ((double) yh / slope);
                            }
                            else
                            {
                                yh = tickSize;
                            }
                            for(int k = 0; k < 10; ++k)
                            {
                                float tickCenterX = (float) ((double) currentPoint.x + (double) ((lastPoint.x - currentPoint.x) * k) / 10.0);
                                float tickCenterY = (float) ((double) currentPoint.y + (double) ((lastPoint.y - currentPoint.y) * k) / 10.0);
                                int tfac = k == 0 || k == 5 ? 2 : 1;
                                float x0 = xh * (float) tfac;
                                float y0 = yh * (float) tfac;
                                canvas.drawLine(tickCenterX - x0, tickCenterY + y0, tickCenterX + x0, tickCenterY - y0, tickPaint);
                            }

                        }
                        canvas.drawLine(currentPoint.x, currentPoint.y, lastPoint.x, lastPoint.y, linePaint);
                        linePaint.setColor(Color.rgb(0x2c, 0x2f, 0x34));
                        linePaint.setStrokeWidth(minorStrokeWidth);
                    }
                    else
                    {
                        // Higher rings get an elevation label only where they meet the 90°, 180°,
                        // 270° and 360° meridians, red at north.
                        if(showRuler && (i == 360 || i == 90 || i == 180 || i == 270))
                        {
                            labelPoint.project(matrix, i, j);
                            textPath.reset();
                            textPath.moveTo(labelPoint.x - labelDirection.dirX * pixelScale, labelPoint.y - labelDirection.dirY * pixelScale);
                            textPath.lineTo(labelPoint.x + labelDirection.dirX * pixelScale, labelPoint.y + labelDirection.dirY * pixelScale);
                            if(i == 360)
                            {
                                rulerPaint.setColor(Color.rgb(0x8f, 0x0, 0x0));
                                canvas.drawTextOnPath("" + j, textPath, hOffset, vOffset2, rulerPaint);
                                rulerPaint.setColor(Color.rgb(0, 0, 0));
                            }
                            else
                            {
                                canvas.drawTextOnPath("" + j, textPath, hOffset, vOffset2, rulerPaint);
                            }
                        }
                        canvas.drawLine(currentPoint.x, currentPoint.y, lastPoint.x, lastPoint.y, linePaint);
                    }
                }
            }
        }
    }

    /**
     * Places N, E, S and W on the horizon at azimuths 0, 90, 180 and -90, and draws none while
     * |matrix[10]| is 0.8 or more. Which letters appear follows the signs of matrix[6] (N when
     * negative, S when positive) and matrix[2] (W when positive, E when negative); a component of
     * exactly 0 shows neither of its pair. Letters sit two text sizes off the horizon and only N
     * is red.
     */
    public final void drawCardinals(Canvas canvas, float[] matrix)
    {
        // Draw cardinals, N, E, W and S
        if(Math.abs(matrix[10]) < .8f)
        {
            if(matrix[6] < 0)
            {
                labelPoint.project(matrix, 0f, 0f);
                textPath.reset();
                textPath.moveTo(labelPoint.x - labelDirection.dirX * pixelScale, labelPoint.y - labelDirection.dirY * pixelScale);
                textPath.lineTo(labelPoint.x + labelDirection.dirX * pixelScale, labelPoint.y + labelDirection.dirY * pixelScale);
                cardinalPaint.setColor(Color.rgb(0x8f, 0x0, 0x0));
                canvas.drawTextOnPath("N", textPath, 0, cardinalPaint.getTextSize() * 2, cardinalPaint);
                cardinalPaint.setColor(Color.rgb(0, 0, 0));
            }
            if(matrix[2] > 0)
            {
                labelPoint.project(matrix, -90f, 0f);
                textPath.reset();
                textPath.moveTo(labelPoint.x - labelDirection.dirX * pixelScale, labelPoint.y - labelDirection.dirY * pixelScale);
                textPath.lineTo(labelPoint.x + labelDirection.dirX * pixelScale, labelPoint.y + labelDirection.dirY * pixelScale);
                canvas.drawTextOnPath("W", textPath, 0, cardinalPaint.getTextSize() * 2, cardinalPaint);
            }
            if(matrix[2] < 0)
            {
                labelPoint.project(matrix, 90f, 0f);
                textPath.reset();
                textPath.moveTo(labelPoint.x - labelDirection.dirX * pixelScale, labelPoint.y - labelDirection.dirY * pixelScale);
                textPath.lineTo(labelPoint.x + labelDirection.dirX * pixelScale, labelPoint.y + labelDirection.dirY * pixelScale);
                canvas.drawTextOnPath("E", textPath, 0, cardinalPaint.getTextSize() * 2, cardinalPaint);
            }
            if(matrix[6] > 0)
            {
                labelPoint.project(matrix, 180f, 0f);
                textPath.reset();
                textPath.moveTo(labelPoint.x - labelDirection.dirX * pixelScale, labelPoint.y - labelDirection.dirY * pixelScale);
                textPath.lineTo(labelPoint.x + labelDirection.dirX * pixelScale, labelPoint.y + labelDirection.dirY * pixelScale);
                canvas.drawTextOnPath("S", textPath, 0, cardinalPaint.getTextSize() * 2, cardinalPaint);
            }
        }
    }

    /**
     * Marks the nadir only when matrix[10] is positive, at the centre minus the scaled (matrix[8],
     * -matrix[9]) offset, the point opposite where drawZenith puts the zenith. The dot takes
     * linePaint's current colour, the text path's half-length is scaled by pixelScale squared, and
     * the negative offset places the label on the opposite side of its path from where the horizon
     * labels sit on theirs.
     */
    public final void drawNadir(Canvas canvas, float[] matrix)
    {
        // Draw Nadir
        if(matrix[10] > 0)
        {
            float cx = centerX - matrix[8] * pixelScale;
            float cy = centerY + matrix[9] * pixelScale;
            // Fill is turned on only for the dot and put back to stroke, which every grid line
            // depends on.
            linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawCircle(cx, cy, zenithRadius, linePaint);
            linePaint.setStyle(Paint.Style.STROKE);
            textPath.reset();
            textPath.moveTo(cx - labelDirection.dirX * pixelScale * pixelScale, cy - labelDirection.dirY * pixelScale * pixelScale);
            textPath.lineTo(cx + labelDirection.dirX * pixelScale * pixelScale, cy + labelDirection.dirY * pixelScale * pixelScale);
            float yquad = -rulerPaint.getTextSize() - (rulerPaint.ascent() + rulerPaint.descent()) / 2.0f;
            canvas.drawTextOnPath("Nadir", textPath, 0, yquad, rulerPaint);
        }
    }

    /**
     * Projects a satellite the way SkyPoint.project does, with elevation as the x angle and
     * negated azimuth as z, and draws it when depth rotMatrix[6] is 0 or less. Unlike the grid
     * there is no bounds test, so markers off the view are still drawn and clipped by the canvas.
     */
    public final void drawSatellite(Canvas canvas, GnssSatellite satellite, LabelPath labelDirection, float[] matrix)
    {
        // Set for each satellite because drawSatMarker leaves satellitePaint white or black; a
        // code outside 0..5 throws ArrayIndexOutOfBoundsException here.
        satellitePaint.setColor(systemColors[satellite.getConstellation().getCode()]);
        float[] rotMatrix = rotationMatrix(matrix, satellite.getElevation(), 0, -satellite.getAzimuth());
        if(rotMatrix[6] <= 0)
        {
            float x, y;
            if(perspective)
            {
                // Perspective maps a component v to v / sqrt(1 - v²), e.g. 0.5 becomes 0.577; a v
                // of exactly 1 is taken as 0 so no division by zero occurs.
                double tangent = rotMatrix[4] == 1 ? 0.0f : rotMatrix[4] / Math.sqrt(1.0 - rotMatrix[4] * rotMatrix[4]);
                x = centerX + (float) tangent * pixelScale;
                tangent = rotMatrix[5] == 1 ? 0.0f : rotMatrix[5] / Math.sqrt(1.0 - rotMatrix[5] * rotMatrix[5]);
                y = centerY - (float) tangent * pixelScale;
            }
            else
            {
                x = centerX + rotMatrix[4] * pixelScale;
                y = centerY - rotMatrix[5] * pixelScale;
            }
            drawSatMarker(canvas, labelDirection, x, y, satellite.getPrn() + "",satellite.isUsedInFix(), satellite.getSnr(), satellitePaint);
        }
    }

    /**
     * Only a changed layout resizes: the centre and bounds are recomputed and the legend bitmap is
     * rebuilt at the current sizes.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        if(changed)
        {
            width = right - left;
            height = bottom - top;
            updateCenter();
            buildLegend();
        }
    }

    /**
     * Draws a translucent halo that grows with SNR, e.g. satCircleRadius 15, snrScale 20 and snr
     * 40 give 15 + 40·20/50 = 31, then a solid disc. The alpha changes go to satellitePaint, so
     * they shape the halo because every caller passes that same paint as color. Satellites not
     * used in a fix get a white disc at 80% radius, leaving a coloured ring, and black regular
     * text; used ones get white bold text, centred on the point along the label direction.
     */
    public final void drawSatMarker(Canvas canvas, LabelPath labelDirection, float x, float y, String id, boolean usedInFix, float snr, Paint color)
    {
        satellitePaint.setAlpha(64);
        canvas.drawCircle(x, y, satCircleRadius + snr * snrScale / 50.0f, color);
        satellitePaint.setAlpha(255);
        canvas.drawCircle(x, y, satCircleRadius, color);
        if(!usedInFix)
        {
            satellitePaint.setColor(Color.WHITE);
            canvas.drawCircle(x, y, satCircleRadius * 0.8f, satellitePaint);
        }
        satellitePaint.setColor(usedInFix ? Color.WHITE : Color.BLACK);
        satellitePaint.setTypeface(usedInFix ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        textPath.reset();
        textPath.moveTo(x - labelDirection.dirX * pixelScale, y - labelDirection.dirY * pixelScale);
        textPath.lineTo(x + labelDirection.dirX * pixelScale, y + labelDirection.dirY * pixelScale);
        float yquad = -(satellitePaint.ascent() + satellitePaint.descent()) / 2.0f;
        canvas.drawTextOnPath(id, textPath, 0, yquad, satellitePaint);
    }

    /**
     * Reads display density and the dimension resources so sizes follow the screen, and derives
     * pixelScale from density and zoom. setWillNotDraw(false) makes the framework call onDraw for
     * this view. Satellite text size and circle radius are 1.5 times their resources, and the
     * cardinal title size is 1.5 times the ruler size.
     */
    public final void initPaints()
    {
        density = context.getResources().getDisplayMetrics().density;
        scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        pixelScale = density * zoom;
        snrScale = getResources().getDimensionPixelSize(R.dimen.sv_scaleSnr);
        rulerTextSize = getResources().getDimensionPixelSize(R.dimen.sv_rulerTextSize);
        titleTextSize = rulerTextSize * 1.5f;
        satTextSize = getResources().getDimensionPixelSize(R.dimen.sv_satTextSize) * 1.5f;
        satCircleRadius = getResources().getDimensionPixelSize(R.dimen.sv_satCircleRadius) * 1.5f;
        zenithRadius = getResources().getDimensionPixelSize(R.dimen.sv_zenithRadius);
        tickSize = getResources().getDimensionPixelSize(R.dimen.sv_tickSize);
        setWillNotDraw(false);
        setDrawingCacheEnabled(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(minorStrokeWidth);
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.rgb(0x2c, 0x2f, 0x34));
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeWidth(majorStrokeWidth);
        tickPaint.setAntiAlias(true);
        tickPaint.setColor(Color.rgb(0, 0, 0));
        cardinalPaint.setStyle(Paint.Style.FILL);
        cardinalPaint.setAntiAlias(true);
        cardinalPaint.setTypeface(Typeface.DEFAULT_BOLD);
        cardinalPaint.setTextSize(titleTextSize);
        cardinalPaint.setTextAlign(Paint.Align.CENTER);
        cardinalPaint.setColor(Color.rgb(0, 0, 0));
        satellitePaint.setStyle(Paint.Style.FILL);
        satellitePaint.setAntiAlias(true);
        satellitePaint.setTypeface(Typeface.DEFAULT_BOLD);
        satellitePaint.setTextSize(satTextSize);
        satellitePaint.setTextAlign(Paint.Align.CENTER);
        rulerPaint.setStyle(Paint.Style.FILL);
        rulerPaint.setAntiAlias(true);
        rulerPaint.setTypeface(Typeface.DEFAULT);
        rulerPaint.setTextSize(rulerTextSize);
        rulerPaint.setTextAlign(Paint.Align.CENTER);
        rulerPaint.setColor(Color.rgb(0, 0, 0));
    }

    /**
     * Null until onLayout has run with a changed layout.
     */
    public Bitmap getLegend()
    {
        return legendBitmap;
    }

    public static int getWidthOf(SkyDomeView view)
    {
        return view.width;
    }

    public static int getHeightOf(SkyDomeView view)
    {
        return view.height;
    }

    public float getZoom()
    {
        return zoom;
    }

    public static int getCenterX(SkyDomeView view)
    {
        return view.centerX;
    }

    public static int getCenterY(SkyDomeView view)
    {
        return view.centerY;
    }

    public static boolean isPerspective(SkyDomeView view)
    {
        return view.perspective;
    }

    public static float getPixelScale(SkyDomeView view)
    {
        return view.pixelScale;
    }

    /**
     * Does nothing until setMatrix supplies a matrix. labelDirection is updated first because
     * every label below reads its direction; the remaining calls paint in order, so satellites end
     * up above the grid, and a null satellite list just leaves markers out.
     */
    public final void drawContent(Canvas canvas, float[] matrix)
    {
        if(matrix != null)
        {
            labelDirection.update(centerX, centerY, matrix, zoom);
            drawCardinals(canvas, matrix);
            drawGrid(canvas, matrix);
            drawZenith(canvas, matrix);
            drawNadir(canvas, matrix);
            if(satellites != null)
            {
                for(GnssSatellite satellite : satellites)
                {
                    drawSatellite(canvas, satellite, labelDirection, matrix);
                }
            }
        }
    }

    /**
     * Drawn only when matrix[10] is negative, so zenith and nadir never show together, at the
     * centre plus the scaled (matrix[8], -matrix[9]). Dot and label are dark red, and linePaint
     * and rulerPaint are put back to grey and black afterward for the steps that follow.
     */
    public final void drawZenith(Canvas canvas, float[] matrix)
    {
        //Draw Zenith
        if(matrix[10] < 0)
        {
            float cx = centerX + matrix[8] * pixelScale;
            float cy = centerY - matrix[9] * pixelScale;
            linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            linePaint.setColor(Color.rgb(0x8f, 0, 0));
            canvas.drawCircle(cx, cy, zenithRadius, linePaint);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setColor(Color.rgb(0x2c, 0x2f, 0x34));
            rulerPaint.setColor(Color.rgb(0x8f, 0, 0));
            textPath.reset();
            textPath.moveTo(cx - labelDirection.dirX * pixelScale * pixelScale, cy - labelDirection.dirY * pixelScale * pixelScale);
            textPath.lineTo(cx + labelDirection.dirX * pixelScale * pixelScale, cy + labelDirection.dirY * pixelScale * pixelScale);
            float yquad = -rulerPaint.getTextSize() - (rulerPaint.ascent() + rulerPaint.descent()) / 2.0f;
            canvas.drawTextOnPath("Zenith", textPath, 0, yquad, rulerPaint);
            rulerPaint.setColor(Color.rgb(0, 0, 0));
        }
    }

    /**
     * Same marker as drawSatMarker, but the id is drawn horizontally at the point because the
     * legend bitmap has no sky orientation.
     */
    public final void drawLegendItem(Canvas canvas, float x, float y, String id, boolean usedInFix, float snr, Paint color)
    {
        satellitePaint.setAlpha(64);
        canvas.drawCircle(x, y, satCircleRadius + snr * snrScale / 50.0f, color);
        satellitePaint.setAlpha(255);
        canvas.drawCircle(x, y, satCircleRadius, color);
        if(!usedInFix)
        {
            satellitePaint.setColor(Color.WHITE);
            canvas.drawCircle(x, y, satCircleRadius * 0.8f, satellitePaint);
        }
        satellitePaint.setColor(usedInFix ? Color.WHITE : Color.BLACK);
        satellitePaint.setTypeface(usedInFix ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        float yquad = -(satellitePaint.ascent() + satellitePaint.descent()) / 2.0f;
        canvas.drawText(id, x, y + yquad, satellitePaint);
    }

    /**
     * Sizes the bitmap in units of u = satCircleRadius + snrScale·20/50, the halo radius at SNR
     * 20: width 8u plus the widest name, height (entries·3 + 1)u, where entries counts
     * constellations other than GNSS. For example satCircleRadius 15 and snrScale 20 give u = 23,
     * and three entries give 230 px. Row centres sit at (3·row - 1)u, with an unused sample at x =
     * 2u, a used one at 5u and the name left-aligned from 7u.
     */
    public void buildLegend()
    {
        int numLegend = 0;
        float labelMaxWidth = 0;
        // Centre alignment is restored after measuring because marker text relies on it.
        satellitePaint.setTextAlign(Paint.Align.LEFT);
        for(GnssConstellation consellation : GnssConstellation.values())
        {
            if(!consellation.equals(GnssConstellation.GNSS))
            {
                ++numLegend;
                if(consellation.getCode() != GnssConstellation.GNSS.getCode())
                {
                    labelMaxWidth = Math.max(labelMaxWidth, satellitePaint.measureText(consellation.name()));
                }
            }
        }
        satellitePaint.setTextAlign(Paint.Align.CENTER);
        legendBitmap = Bitmap.createBitmap((int) Math.ceil(8 * (satCircleRadius + snrScale * 20.0f / 50.0f) + labelMaxWidth), (int) ((numLegend * 3 + 1) * (satCircleRadius + snrScale * 20.0f / 50.0f)), Bitmap.Config.ARGB_8888);
        legendCanvas = new Canvas(legendBitmap);
        // Draw legend items
        int ly = 0;
        for(GnssConstellation consellation : GnssConstellation.values())
        {
            if(consellation.getCode() != GnssConstellation.GNSS.getCode())
            {
                ++ly;
                float yorig = (3 * ly - 1) * (satCircleRadius + snrScale * 20.0f / 50.0f);
                // Colour is reset before each item because drawLegendItem leaves satellitePaint
                // white or black.
                satellitePaint.setColor(systemColors[consellation.getCode()]);
                drawLegendItem(legendCanvas, 2 * (satCircleRadius + snrScale * 20.0f / 50.0f), yorig, "XX", false, 20.0f, satellitePaint);
                satellitePaint.setColor(systemColors[consellation.getCode()]);
                drawLegendItem(legendCanvas, 5 * (satCircleRadius + snrScale * 20.0f / 50.0f), yorig, "XX", true, 20.0f, satellitePaint);
                satellitePaint.setColor(systemColors[consellation.getCode()]);
                satellitePaint.setTextAlign(Paint.Align.LEFT);
                legendCanvas.drawText(consellation.name(), 7 * (satCircleRadius + snrScale * 20.0f / 50.0f), yorig - (satellitePaint.ascent() + satellitePaint.descent()) / 2.0f, satellitePaint);
                satellitePaint.setTextAlign(Paint.Align.CENTER);
            }
        }
    }

    /**
     * Keeps the list reference and schedules a redraw; null shows no satellites.
     */
    public void setSatelittes(ArrayList<GnssSatellite> satellites)
    {
        this.satellites = satellites;
        invalidate();
    }

    public void setDeclination(float declination)
    {
        this.declination = declination;
        invalidate();
    }

    /**
     * Expects a 16-element row-major array, or null to blank the view, then schedules a redraw.
     */
    public void setMatrix(float[] matrix)
    {
        this.matrix = matrix;
        invalidate();
    }

    public void setPerspective(boolean perspective)
    {
        this.perspective = perspective;
        invalidate();
    }

    public void setShowRuler(boolean showRuler)
    {
        this.showRuler = showRuler;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        drawContent(canvas, matrix);
    }

    public void setZoom(float zoom)
    {
        this.zoom = zoom;
        pixelScale = density * zoom;
        invalidate();
    }

    /**
     * A projected sky position: screen x/y, the rotated matrix it came from and whether it counts
     * as visible.
     */
    public class SkyPoint
    {
        public float x = 0, y = 0;
        public float[] matrix = new float[16];
        public boolean visible = true;

        /**
         * Shares the other point's matrix array instead of copying it, which holds because project
         * always assigns a fresh array rather than writing into the old one.
         */
        public void copyFrom(SkyPoint other)
        {
            this.x = other.x;
            this.y = other.y;
            this.matrix = other.matrix;
            this.visible = other.visible;
        }

        public SkyPoint(float[] match, float latitude, float longitude)
        {
            project(match, latitude, longitude);
        }

        /**
         * Rotates the base matrix by bearing as the x angle and negated azimuth as z, then reads
         * offsets from matrix[4] and matrix[5], inverting y because screen y grows downward. For
         * example centerX 540, centerY 960, pixelScale 1200, matrix[4] = 0.1 and matrix[5] = 0.2
         * give x = 660, y = 720 in orthographic mode.
         */
        public void project(float[] rotation, float azimuth, float bearing)
        {
            float tangent = 0;
            matrix = rotationMatrix(rotation, bearing, 0, -azimuth);
            if(isPerspective(SkyDomeView.this))
            {
                tangent = matrix[4] == 1 ? 0.0f : (float) (matrix[4] / Math.sqrt(1.0 - matrix[4] * matrix[4]));
                x = centerX + tangent * pixelScale;
                tangent = matrix[5] == 1 ? 0.0f : (float) (matrix[5] / Math.sqrt(1.0 - matrix[5] * matrix[5]));
                y = centerY - tangent * pixelScale;
            }
            else
            {
                x = centerX + matrix[4] * pixelScale;
                y = centerY - matrix[5] * pixelScale;
            }
            // Visible when in front of the viewer and inside the view bounds
            visible = matrix[6] < 0 && x > 0 && y > 0 && x < width && y < height;
        }
    }

    /**
     * Holds the on-screen text direction shared by all labels, recomputed from the orientation
     * matrix on each draw.
     */
    public class LabelPath extends Path
    {
        public final Path path = new Path();
        public float x = 0;
        public float y = 0;
        public float dirX = 0;
        public float dirY = 0;

        public LabelPath(float cx, float cy, float[] matrix, float pixelScale)
        {
            update(cx,cy,matrix,pixelScale);
        }

        /**
         * Sets dirX/dirY from matrix[9] and matrix[8]; every label path runs from its point minus
         * dir·pixelScale to its point plus dir·pixelScale, so these fix the text angle. y is
         * shifted from cy by matrix[10] times pixelScale, through its tangent in perspective mode,
         * and the outer azimuth, bearing and tilt are also written.
         */
        public void update(float cx, float cy, float[] matrix, float scale)
        {
            x = cx;
            if(isPerspective(SkyDomeView.this))
            {
                double tangent = matrix[10] / Math.sqrt(1 - matrix[10] * matrix[10]);
                y = cy - (float) tangent * getPixelScale(SkyDomeView.this);
            }
            else
            {
                y = cy - matrix[10] * getPixelScale(SkyDomeView.this);
            }
            dirX = matrix[9];
            dirY = matrix[8];
            path.reset();
            path.moveTo(x - dirX * getPixelScale(SkyDomeView.this), y - dirY * getPixelScale(SkyDomeView.this));
            path.lineTo(x + dirX * getPixelScale(SkyDomeView.this), y + dirY * getPixelScale(SkyDomeView.this));
            // Orientation angles in degrees derived from the rotation matrix
            azimuth = (float) Math.toDegrees(Math.atan2(matrix[1] - matrix[4], matrix[0] + matrix[5]));
            // atan2(matrix[8], matrix[9]) gives 90° for (1, 0) and 0° for (0, 1).
            bearing = (float) Math.toDegrees(Math.atan2(matrix[8], matrix[9]));
            // 0 when matrix[10] is 0, 90 when it is -1 and -90 when it is 1; a value outside [-1,
            // 1] makes acos return NaN.
            tilt = (float) (Math.toDegrees(Math.acos(matrix[10])) - 90);
        }

    }
}
