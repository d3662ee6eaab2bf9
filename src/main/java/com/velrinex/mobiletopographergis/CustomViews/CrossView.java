/*
 * Draws a fixed crosshair overlay and, optionally, the coordinates at its centre. onLayout derives
 * the centre, arrow extents and circle radii from the view size and mapPadding, then renders the
 * cross once into crossBitmap with renderCross. onDraw copies that bitmap and draws the latitude
 * and longitude text. The geometry, coordinates, label flag and padding are saved to and restored
 * from a Bundle whose keys must match between the two methods.
 */
package com.velrinex.mobiletopographergis.CustomViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velrinex.mobiletopographergis.R;
import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

import unnamed.AppSettings;
import unnamed.MapUtils;

public class CrossView extends View {

	/**
	 * Derived in onLayout. The x2 and y2 values are where the arrow bases sit, centerDev from the
	 * centre on each axis.
	 */
	public float centerX, centerY, centerDev, startx2, endx2, starty2, endy2;
	public float radius, radius2, radius4;
	public final Paint crossPaint = new Paint();
	public final Paint textPaint = new Paint();
  public final Paint pathPaint = new Paint();
	
	public final Path crossPath = new Path();
  public final boolean usingMapCalibration = false;
	
	// Padding that shifts the cross centre vertically
	public int mapPadding = 0;
	public int viewWidth = 100, viewHeight = 100;
	
	public Bitmap crossBitmap;
	public Canvas bitmapCanvas;
  public AppSettings settings;
	
	public LatLng displayCoords;	
	public boolean showLatLon = true; 
	
	public CrossView(Context context, AttributeSet attrs) {
		super(context, attrs);
		displayCoords = new LatLng(0,0);
		initPaints();
	}
	
	/**
	 * Called only from onLayout, so the bitmap reflects the geometry as of the last layout.
	 */
	public void renderCross() {
		crossBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888); 
		bitmapCanvas = new Canvas(crossBitmap); 
		
		// Clear the canvas
    bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    
    // Draw middle holes
    bitmapCanvas.drawCircle(centerX, centerY, radius, crossPaint);
    bitmapCanvas.drawCircle(centerX, centerY, radius2, crossPaint);
    
    // Draw ticks and arrow heads
    crossPath.reset();
    // Each triangle's tip sits 1 px from the centre, and its base is 2*radius4 wide at centerDev
    // away. The path is never reset between arrows, so each drawPath call repaints the earlier
    // triangles as well.
    crossPath.moveTo(centerX-1, centerY);
    crossPath.lineTo(startx2, centerY-radius4);
    crossPath.lineTo(startx2, centerY+radius4);
    bitmapCanvas.drawPath(crossPath, pathPaint);
    
    crossPath.moveTo(centerX+1, centerY);
    crossPath.lineTo(endx2, centerY-radius4);
    crossPath.lineTo(endx2, centerY+radius4);
    bitmapCanvas.drawPath(crossPath, pathPaint);
    
    crossPath.moveTo(centerX, centerY-1);
    crossPath.lineTo(centerX-radius4, starty2);
    crossPath.lineTo(centerX+radius4, starty2);
    bitmapCanvas.drawPath(crossPath, pathPaint);
    
    crossPath.moveTo(centerX, centerY+1);
    crossPath.lineTo(centerX-radius4, endy2);
    crossPath.lineTo(centerX+radius4, endy2);
    bitmapCanvas.drawPath(crossPath, pathPaint);
	}
	
	/**
	 * Also reloads settings. A 1 dp stroke keeps the circles the same physical thickness across
	 * screen densities.
	 */
	public void initPaints() {
		
	  settings = MapUtils.loadSettings(getContext());
    
		// Convert 1 DIP to pixel values
		final float segmentWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getContext().getResources().getDisplayMetrics() );
		
		crossPaint.setStyle(Paint.Style.STROKE);
	  crossPaint.setColor(Color.WHITE);
	  crossPaint.setStrokeWidth(segmentWidth);
	  crossPaint.setAntiAlias(true);
		
	  textPaint.setColor(Color.WHITE);
	  textPaint.setTextSize(30.0f);
	  // The black shadow keeps the white text readable over light map areas.
	  textPaint.setShadowLayer(5, 0, 0, Color.BLACK);
	  textPaint.setAntiAlias(true);
	  
	  pathPaint.setColor(ContextCompat.getColor(getContext(), R.color.red_A700));
    pathPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    pathPaint.setAntiAlias(true);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
	  
	  canvas.drawBitmap(crossBitmap, 0, 0, crossPaint);

	  if (showLatLon) {
      Locale l = Locale.US;
      // Locale.US keeps a point as the decimal separator, with eight decimals.
      String strLat = String.format(l, "%.8f", displayCoords.latitude);
      String strLng = String.format(l, "%.8f", displayCoords.longitude);

      canvas.drawText(strLat, centerX+20, centerY+50, textPaint);
      canvas.drawText(strLng, centerX+20, centerY+85, textPaint);
    } 
	}
	
	@Override 
  public void onLayout(boolean changed, int l, int t, int r, int b) { 
       super.onLayout(changed, l, t, r, b); 
       viewWidth = r-l;
       viewHeight = b-t;
       
       centerX = (viewWidth + .5f) / 2;
       // For example, viewHeight 1000 and mapPadding 200 give centerY = 1200.5/2 = 600.25, which
       // is 100 px below the plain centre.
       centerY = (viewHeight + mapPadding + .5f) / 2;
       
       // All sizes scale with the shorter half-extent. For example, min 540.25 gives centerDev ≈
       // 135.1, radius ≈ 54.0, radius2 ≈ 27.0 and radius4 ≈ 10.8.
       centerDev = Math.min(centerX, centerY)/4.0f;
       startx2 = centerX-centerDev;
       endx2 = centerX+centerDev;
       starty2 = centerY-centerDev;
       endy2 = centerY+centerDev;
       radius = Math.min(centerX, centerY)/10.0f;
       radius2 = Math.min(centerX, centerY)/20.0f;
       radius4 = Math.min(centerX, centerY)/50.0f;
       renderCross();
  }
  
	@Override 
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { 
       super.onMeasure(widthMeasureSpec, heightMeasureSpec); 
       viewWidth = MeasureSpec.getSize(widthMeasureSpec);
       viewHeight = MeasureSpec.getSize(heightMeasureSpec);
  }
	
	@Override
	public void onRestoreInstanceState(Parcelable state) {

	    if (state instanceof Bundle) {
	        Bundle bundle = (Bundle) state;
	        // The parent's state is unwrapped from the Bundle it was stored in by
	        // onSaveInstanceState.
	        super.onRestoreInstanceState(bundle.getParcelable("SuperClass"));
	        
	        // Each stored value falls back to the current field if its key is absent.
	        this.centerX = bundle.getFloat("centerx", this.centerX);
	        this.centerY = bundle.getFloat("centery", this.centerY);
	        this.centerDev = bundle.getFloat("centerDev", this.centerDev);
	        this.startx2 = bundle.getFloat("startx2", this.startx2);
	        this.endx2 = bundle.getFloat("endx2", this.endx2);
	        this.starty2 = bundle.getFloat("starty2", this.starty2);
	        this.endy2 = bundle.getFloat("endy2", this.endy2);
	        this.radius = bundle.getFloat("radius", this.radius);
	        this.radius2 = bundle.getFloat("radius2", this.radius2);
	        this.radius4 = bundle.getFloat("radius4", this.radius4);
	        
          LatLng savedCoords = bundle.getParcelable("mapcenter");
          // A missing coordinate leaves the current one in place, so displayCoords never becomes
          // null here.
          if (savedCoords != null) {
            this.displayCoords = savedCoords;
          }
          
          this.showLatLon = bundle.getBoolean("showLatlon", this.showLatLon);
          bundle.getBoolean("usingMapCalibration", this.usingMapCalibration);
          
          this.mapPadding = bundle.getInt("mapPadding", this.mapPadding);
          // Reapplies paints and reloads settings. The cross bitmap itself is rebuilt only on the
          // next onLayout.
          this.initPaints();
	    } else {
	        super.onRestoreInstanceState(state);
	    }
	}

	@Override
	public Parcelable onSaveInstanceState() {

	    Bundle bundle = new Bundle();
	    // The parent's state is nested under "SuperClass" so onRestoreInstanceState can pass it
	    // back unchanged.
	    bundle.putParcelable("SuperClass", super.onSaveInstanceState());
	    
	    // Store the cross geometry
	    bundle.putFloat("centerx", this.centerX);
	    bundle.putFloat("centery", this.centerY);
	    bundle.putFloat("centerDev", this.centerDev);
	    bundle.putFloat("startx2", this.startx2);
	    bundle.putFloat("endx2", this.endx2);
	    bundle.putFloat("starty2", this.starty2);
	    bundle.putFloat("endy2", this.endy2);
	    bundle.putFloat("radius", this.radius);
	    bundle.putFloat("radius2", this.radius2);
	    bundle.putFloat("radius4", this.radius4);
	    
	    bundle.putParcelable("mapcenter", this.displayCoords);
	    bundle.putBoolean("showLatlon", this.showLatLon);
	    
	    bundle.putBoolean("usingMapCalibration", this.usingMapCalibration);
	    
	    bundle.putInt("mapPadding", mapPadding);
	    
	    return bundle;
	}

	public void setDisplayCoords(LatLng displayCoords) {
		this.displayCoords = displayCoords;
		this.invalidate();
	}
	
	@Override
	public void onVisibilityChanged(View changedView, int visibility){
		super.onVisibilityChanged(changedView, visibility);
	}
	
	public void setMapPadding(int mapPadding){
		this.mapPadding = mapPadding;
	}

  public void setShowLatLon(boolean showLatLon) {
    this.showLatLon = showLatLon;
  }
	
}
