/*
 * Draws a compass that shows a target's bearing and distance. init sets up the paints, theme
 * colours, labels and needle image. On each layout, layoutCompass works out the geometry and
 * buildDialBitmap renders the static parts once into dialBitmap. onDraw copies that bitmap onto
 * the screen and then draws the parts that change, each rotated by the current readings: the
 * magnetic-north arcs, the true-north arcs when declination is non-zero, the distance and bearing
 * values, and the needle. Setters store azimut, bearing and declination and trigger a redraw. A
 * new declination also triggers a relayout, because its text is baked into the dial bitmap.
 */
package com.velrinex.mobiletopographergis.CustomViews;

import android.content.Context;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.velrinex.mobiletopographergis.R;

import java.util.Locale;

import unnamed.AppSettings;
import unnamed.MapUtils;

public class CompassView extends View {

  public final Context context;
  /**
   * Angles in degrees, used directly as canvas rotations; declination 0 hides the true-north marks
   * and its label suffix.
   */
  public Float azimut = 0F, declination = 0F;
  /**
   * NaN means no value yet; onDraw then prints "-" instead of a number.
   */
  public double distance = Double.NaN, bearing = Double.NaN;

  public float density; 
  public final Paint linePaint = new Paint();
  public final Paint bitmapPaint = new Paint();
  public final Paint distancePaint = new Paint();
  public final Paint northPaint = new Paint();
  public final Paint magneticPaint = new Paint();
  public int fixColor,noFixColor, resultsColor;
  public String distanceLabel, bearingLabel;

  /**
   * Placeholder sizes; init sets the needle sizes from the decoded image, and onMeasure, onLayout
   * and layoutCompass replace the rest.
   */
  public int  viewWidth = 100, viewHeight = 100, dialSize, centerX, centerY, needleWidth = 100, needleHeight = 100,
        scaledNeedleWidth = 100, scaledNeedleHeight = 100, labelRadius = 0;
  public float scaleFactor, northLineY, magneticLineY, distanceLabelY, bearingLabelY, northTextOffset = 0, 
           labelX = 0;
  public Bitmap dialBitmap, needleBitmap, scaledNeedleBitmap;
  public final Rect needleRect = new Rect();
  public final Rect viewRect = new Rect();
  public final RectF outerDialRect = new RectF();
  public final RectF innerDialRect = new RectF();
  public Canvas dialCanvas;
  public boolean needleVisible = false;
  /**
   * Given in dp and multiplied by screen density in init; the north and magnetic text size is
   * twice this value.
   */
  public float strokeWidth = 6.6f;

  // Heights, offsets and scales for scaling relative to screen dimensions
  public float textOffset = 13.3f;
  /**
   * Overwritten in layoutCompass from the dial size; it is half the angular gap left at the top of
   * each pair of arcs.
   */
  public float arcSweepOffset = 5f;
  public final float arcSpan = 45f;
  public AppSettings formatter;


  public CompassView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;

    init();
  }
  
  /**
   * Resolves each theme attribute to a colour resource id and then to a colour. The TypedArray
   * indices 0 to 2 follow the order of the attributes array.
   */
  private void getThemeValues() {
    final Theme theme = context.getTheme();
    int[] attributes = {
      R.attr.fixcolor,
      R.attr.nofixcolor,
      R.attr.results
    };

    TypedArray a = theme.obtainStyledAttributes(attributes);

    fixColor = (context.getResources().getColor(a.getResourceId(0, 0)));
    noFixColor = (context.getResources().getColor(a.getResourceId(1, 0)));
    resultsColor = (context.getResources().getColor(a.getResourceId(2, 0)));
    a.recycle();
  }

  /**
   * Calculates the positions and geometry for the custom views elements. Should be called whenever the size of the view changes.
   */
  public final void layoutCompass() {

    viewRect.set(0, 0, viewWidth, viewHeight);

    // Adjust compass marks to fit circular view
    dialSize = Math.min(viewWidth, viewHeight);
    centerX = viewWidth/2;
    centerY = viewHeight/2;

    // Angular gap around the north marks, smaller on larger dials
    int largeDistanceMeters = 1500;
    // Integer over float division; a 600 px dial gives 1500/600 = 2.5 degrees.
    arcSweepOffset = largeDistanceMeters/(float)dialSize;

    // Handle the scaling of the needle if required
    int minScreenDimension = Math.min(viewHeight, viewWidth);
    int largestNeedleDimension = Math.max(needleHeight, needleWidth);
    // Float division, because the text size is a float. For example, a 200x400 needle, a 1080 px
    // short side and a 26.4 px text size give 400/(1080-105.6) ≈ 0.41. Dividing by this factor can
    // therefore enlarge the needle as well as shrink it.
    scaleFactor = largestNeedleDimension / 
        (minScreenDimension - 4*magneticPaint.getTextSize());
    
    // Floors keep the scaled needle at least 3x10 px, so createScaledBitmap never gets a zero
    // size.
    scaledNeedleWidth = Math.max((int)(needleWidth/scaleFactor), 3);
    scaledNeedleHeight = Math.max((int)(needleHeight/scaleFactor), 10);
    scaledNeedleBitmap = Bitmap.createScaledBitmap(this.needleBitmap, 
        scaledNeedleWidth,
        scaledNeedleHeight,
        true
        );

    // For example, a 1080 px short side with a 13.2 px stroke gives 540 - 16.5 = 523.5, truncated
    // to 523.
    labelRadius = (int)(Math.min(viewWidth, viewHeight)/2 - strokeWidth*1.25f);
    northTextOffset = northPaint.measureText("N");
    // Width of the wider caption, so the values drawn at labelX + 15 in onDraw line up to the
    // right of both captions.
    labelX = Math.max(distancePaint.measureText(distanceLabel), distancePaint.measureText(bearingLabel));

    outerDialRect.set(centerX - labelRadius, centerY - labelRadius, centerX + labelRadius, centerY + labelRadius);

    // The compound assignment truncates back to int: 523 - 26.4 becomes 496. The inner arcs sit
    // one text height inside the outer ones.
    labelRadius -= northPaint.getTextSize();
    innerDialRect.set(centerX - labelRadius, centerY - labelRadius, centerX + labelRadius, centerY + labelRadius);

    // Calculate y-positions of the offset labels
    northLineY = northPaint.getTextSize();
    // The legend rows sit at one and two text heights from the top; the offset captions sit on the
    // last two text rows at the bottom.
    magneticLineY = 2*northPaint.getTextSize();
    distanceLabelY = viewHeight - 2*(distancePaint.getTextSize()); 
    bearingLabelY = viewHeight - (distancePaint.getTextSize()); 
  }

  public final void buildDialBitmap() {
    // Zero sizes fall back to 1 px, because a bitmap cannot be created with a zero dimension.
    dialBitmap = Bitmap.createBitmap (viewWidth != 0 ? viewWidth : 1, 
        viewHeight != 0 ? viewHeight : 1, Bitmap.Config.ARGB_8888);
    dialCanvas = new Canvas (dialBitmap);

    // Draw cross hair
    dialCanvas.drawLine(centerX - dialSize/2, centerY, centerX + dialSize/2, centerY, linePaint);
    dialCanvas.drawLine(centerX, centerY - dialSize/2, centerX, centerY + dialSize/2, linePaint);

    // Draw N Markers
    northPaint.setStyle(Paint.Style.STROKE);
    dialCanvas.drawLine(5, northLineY, 5+textOffset, northLineY, northPaint);
    dialCanvas.drawLine(5+textOffset+northTextOffset*2, northLineY, 
        5+2*textOffset+northTextOffset*2, northLineY, northPaint);
    northPaint.setStyle(Paint.Style.FILL);
    // Adding 0.35 of the text size to the baseline roughly centres the glyphs on the marker line.
    // The declination is appended with two decimals only when it is non-zero.
    dialCanvas.drawText("N", 5+textOffset+northTextOffset/2, northLineY + northPaint.getTextSize() * 0.35f, northPaint);
    dialCanvas.drawText(getResources().getText(R.string.truetext).toString() +
        (declination != 0 ? " ("+ String.format(Locale.US, "%.2f", declination) + "°)" : ""),
        5+2*textOffset+northTextOffset*2.5f, northLineY + northPaint.getTextSize() * 0.35f, northPaint);

    // Draw Magnetic North Markers
    magneticPaint.setStyle(Paint.Style.STROKE);
    dialCanvas.drawLine(5, magneticLineY, 5+textOffset, magneticLineY, magneticPaint);
    dialCanvas.drawLine(5+textOffset+northTextOffset*2, magneticLineY, 
        5+2*textOffset+northTextOffset*2, magneticLineY, magneticPaint);
    magneticPaint.setStyle(Paint.Style.FILL);
    dialCanvas.drawText("N", 5+textOffset+northTextOffset/2, magneticLineY + northPaint.getTextSize() * 0.35f, magneticPaint);
    dialCanvas.drawText(getResources().getText(R.string.magnetictext).toString(),
        5+2*textOffset+northTextOffset*2.5f, magneticLineY + northPaint.getTextSize() * 0.35f, magneticPaint);

    // Offset labels
    dialCanvas.drawText(distanceLabel, 5, distanceLabelY + distancePaint.getTextSize() * 0.35f, distancePaint);
    dialCanvas.drawText(bearingLabel, 5, bearingLabelY + distancePaint.getTextSize() * 0.35f, distancePaint);
  }


  /**
   * Runs once from the constructor, before any layout. layoutCompass relies on the needle bitmap,
   * paints and label strings set here.
   */
  public final void init() {

    // Scale relevant view parameters to the screen size
    density = context.getResources().getDisplayMetrics().density;
    strokeWidth *= density;
    textOffset *= density;

    // Load theme specific parameters
    try {
      // If a theme colour cannot be resolved, the stack trace is printed and every colour keeps
      // its default value of 0.
      getThemeValues();
    }
    catch (NullPointerException e) {
      e.printStackTrace();
    }

    // Init view (this allows onDraw to be called)
    setWillNotDraw(false);
    // start caching, cache will be reused
    setDrawingCacheEnabled(true);

    // Set up painting
    linePaint.setStyle(Paint.Style.FILL);
    linePaint.setAntiAlias(true);
    linePaint.setColor(resultsColor);

    bitmapPaint.setFilterBitmap(true);
    bitmapPaint.setDither(true);
    bitmapPaint.setAntiAlias(true);

    needleBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.needle);
    needleWidth = needleBitmap.getWidth();
    needleHeight = needleBitmap.getHeight();
    needleRect.set(0, 0, needleWidth, needleHeight);

    distancePaint.setStyle(Paint.Style.FILL);
    distancePaint.setAntiAlias(true);
    distancePaint.setTypeface(Typeface.DEFAULT_BOLD);
    distancePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.drive_me_compass_text_size));
    distancePaint.setColor(resultsColor);

    northPaint.setStyle(Paint.Style.STROKE);
    northPaint.setStrokeWidth(strokeWidth);
    northPaint.setAntiAlias(true);
    northPaint.setTypeface(Typeface.DEFAULT_BOLD);
    northPaint.setTextSize(2*strokeWidth);
    northPaint.setColor(resultsColor);

    magneticPaint.setStyle(Paint.Style.STROKE);
    magneticPaint.setStrokeWidth(strokeWidth);
    magneticPaint.setAntiAlias(true);
    magneticPaint.setTypeface(Typeface.DEFAULT_BOLD);
    magneticPaint.setTextSize(2*strokeWidth);
    magneticPaint.setColor(noFixColor);

    distanceLabel = getResources().getString(R.string.distance_sc);
    bearingLabel = getResources().getText(R.string.bearing_sc).toString();
    
    formatter = MapUtils.loadSettings(getContext());
  }

  @Override
  public void onDraw(Canvas canvas) {
    // Draw the prerendered dial
    canvas.drawBitmap(dialBitmap, 0,  0, bitmapPaint);

    // The true-north pair is rotated by the azimut plus the declination. Magnetic north below is
    // rotated by the azimut alone, so the two differ by exactly the declination.
    if (declination != 0) {
      // Draw true north marks.
      northPaint.setStyle(Paint.Style.STROKE);
      canvas.save();
      canvas.rotate(-azimut - declination, centerX, centerY);
      // Angles start at 3 o'clock and run clockwise, so -90 is the top. With an offset of 2.5, the
      // arcs run from -87.5 to -45 and from -135 to -92.5. This leaves a 5 degree gap around the
      // "N" label.
      canvas.drawArc(outerDialRect, -90F + arcSweepOffset, arcSpan - arcSweepOffset, false, northPaint);
      canvas.drawArc(outerDialRect, -90F - arcSpan, arcSpan - arcSweepOffset, false, northPaint);
      northPaint.setStyle(Paint.Style.FILL);
      canvas.drawText("N", (viewWidth-northTextOffset)/2.0f, 
          outerDialRect.top + northPaint.getTextSize() * 0.35f, northPaint);
      canvas.restore();
    }
    magneticPaint.setStyle(Paint.Style.STROKE);
    canvas.save();
    canvas.rotate(-azimut, centerX, centerY);
    canvas.drawArc(innerDialRect, -90F + arcSweepOffset, arcSpan - arcSweepOffset, false, magneticPaint);
    canvas.drawArc(innerDialRect, -90F - arcSpan, arcSpan - arcSweepOffset, false, magneticPaint);
    magneticPaint.setStyle(Paint.Style.FILL);
    canvas.drawText("N", (viewWidth-northTextOffset)/2.0f, 
        innerDialRect.top + northPaint.getTextSize() * 0.35f, magneticPaint);
    canvas.restore();

    // Draw the dynamic labels
    canvas.drawText(Double.isNaN(distance) ? "-" : MapUtils.formatDistance(getContext(), 
          formatter.units, distance, 2, true), 
        labelX + 5 + 10, distanceLabelY + 0.35f*distancePaint.getTextSize(), distancePaint);
    // The bearing is printed with ten decimals and Locale.US, so the decimal separator is always a
    // point.
    canvas.drawText(!Double.isNaN(bearing) ? String.format(Locale.US, "%.10f", bearing)+"°" : "-", 
        labelX + 5 + 10, bearingLabelY + 0.35f*distancePaint.getTextSize(), distancePaint);
    
    // Draw the needle
    if(needleVisible && scaledNeedleHeight > 0 && scaledNeedleWidth > 0) {
      // Left unrestored because nothing is drawn after the needle. The rotation turns the needle
      // to the bearing relative to the device heading.
      canvas.rotate((float) bearing - declination - azimut, viewWidth/2, viewHeight/2);
      canvas.drawBitmap(scaledNeedleBitmap, (viewWidth-scaledNeedleWidth)/2f, (viewHeight-scaledNeedleHeight)/2, bitmapPaint);
    }
  }

  @Override
  public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);

    // Replaces the sizes recorded in onMeasure with the final bounds, then rebuilds the geometry
    // and the dial bitmap in that order, since the bitmap uses the geometry.
    viewWidth = right - left;
    viewHeight = bottom - top;

    layoutCompass();
    buildDialBitmap();
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    // Records the spec sizes only; they are provisional until onLayout.
    viewWidth = MeasureSpec.getSize(widthMeasureSpec);
    viewHeight = MeasureSpec.getSize(heightMeasureSpec);
  }

  public void setAzimut(Float azimut) {
    this.azimut = azimut;
    invalidate();
  }

  public void setBearing(double bearing) {
    this.bearing = bearing;
    invalidate();
  }

  public void setDeclination(Float deklination) {
    this.declination = deklination;
    // Forces onLayout, which rebuilds the dial bitmap whose true-north legend includes the
    // declination value.
    this.requestLayout();
    invalidate();
  }
  
  public void setNeedleVisible(boolean visible) {
    // Only stores the value; it shows on the next redraw, for example after setAzimut or
    // setBearing.
    this.needleVisible = visible;
  }

  public void setDistance(double distance) {
    // Only stores the value; it shows on the next redraw.
    this.distance = distance;
  }
}
