// Stand-in for com.google.android.gms.maps.MapView (Google Maps SDK), which can't be had without
// Google Play services: a FrameLayout that holds a stand-in GoogleMap, hands it to
// OnMapReadyCallback (getMapAsync, on the main thread), counts as loaded once it has a size, keeps the
// camera across onSaveInstanceState / onCreate, shows info windows as child views, passes taps, long
// presses and drags to the map, and draws a plain background per map type with the shapes and
// markers (no map tiles).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Acts as the view side of GoogleMap: the map calls back into it to redraw and re-place the info
 * window when the camera moves, to show or hide one info window at a time, and to find the topmost
 * marker, polygon or polyline under a touch by searching from the highest z-index down, while
 * onDraw paints everything in rising z-index order through the map's current Projection.
 */
public class MapView extends FrameLayout {

    private static final String CAMERA_KEY = "com.google.android.gms.maps.MapView.camera";
    private static final int[] BACKGROUNDS = {
            Color.rgb(224, 224, 224), Color.rgb(242, 239, 233), Color.rgb(46, 74, 52),
            Color.rgb(214, 228, 198), Color.rgb(58, 64, 54)};

    private final GoogleMap map;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;
    private FrameLayout infoWindow;
    private Marker dragged;
    private boolean scrolling;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        map = new GoogleMap(this);
        setWillNotDraw(false);
        setClickable(true);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                map.tap(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                dragged = map.longPress(e.getX(), e.getY());
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (dragged == null && map.getUiSettings().isScrollGesturesEnabled()) {
                    map.scrollByGesture(distanceX, distanceY, !scrolling);
                    scrolling = true;
                }
                return true;
            }
        });
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        handler.post(() -> callback.onMapReady(map));
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            Bundle state = savedInstanceState.getBundle(CAMERA_KEY);
            if (state != null) {
                state.setClassLoader(MapView.class.getClassLoader());
                map.restoreCamera(state.getParcelable("camera"));
            }
        }
    }

    /**
     * Empty in this stub, whereas the real MapView needs onStart, onResume, onPause, onStop and
     * onLowMemory forwarded because it starts, pauses and frees its rendering through them.
     */
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        // Dropping every queued message means an onMapReady posted by getMapAsync but not yet run
        // never runs; nothing else is released here, unlike the real view, which tears down its
        // renderer.
        handler.removeCallbacksAndMessages(null);
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
        Bundle state = new Bundle();
        state.putParcelable("camera", map.getCameraPosition());
        outState.putBundle(CAMERA_KEY, state);
    }

    // ---- for GoogleMap ----

    boolean isLoaded() {
        return getWidth() > 0 && getHeight() > 0;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            map.notifyMapLoaded();
        }
    }

    void cameraChanged() {
        placeInfoWindow();
        invalidate();
    }

    void showInfoWindow(final Marker marker) {
        hideInfoWindow();
        View content = null;
        GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
        if (adapter != null) {
            content = adapter.getInfoWindow(marker);
            if (content == null) {
                content = adapter.getInfoContents(marker);
                if (content != null) {
                    content = frame(content);
                }
            }
        }
        if (content == null) {
            content = frame(defaultContents(marker));
        }
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        // the window takes the touches (as the real map renders it as one picture)
        infoWindow = new FrameLayout(getContext()) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                return true;
            }
        };
        infoWindow.addView(content);
        infoWindow.setOnClickListener(v -> map.infoWindowClicked(marker));
        addView(infoWindow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        placeInfoWindow();
    }

    void hideInfoWindow() {
        if (infoWindow != null) {
            removeView(infoWindow);
            infoWindow = null;
        }
    }

    private View frame(View contents) {
        if (contents.getParent() instanceof ViewGroup) {
            ((ViewGroup) contents.getParent()).removeView(contents);
        }
        FrameLayout frame = new FrameLayout(getContext());
        int pad = dp(8);
        frame.setPadding(pad, pad, pad, pad);
        frame.setBackgroundColor(Color.WHITE);
        frame.addView(contents);
        return frame;
    }

    private View defaultContents(Marker marker) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        if (marker.getTitle() != null) {
            TextView title = new TextView(getContext());
            title.setText(marker.getTitle());
            title.setTextColor(Color.BLACK);
            layout.addView(title);
        }
        if (marker.getSnippet() != null) {
            TextView snippet = new TextView(getContext());
            snippet.setText(marker.getSnippet());
            snippet.setTextColor(Color.DKGRAY);
            layout.addView(snippet);
        }
        return layout;
    }

    private void placeInfoWindow() {
        Marker marker = map.getInfoWindowMarker();
        if (infoWindow == null || marker == null) {
            return;
        }
        infoWindow.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // laid out at once, so a snapshot taken before the next layout pass shows it
        infoWindow.layout(0, 0, infoWindow.getMeasuredWidth(), infoWindow.getMeasuredHeight());
        Point p = map.getProjection().toScreenLocation(marker.getPosition());
        int[] size = iconSize(marker);
        infoWindow.setTranslationX(p.x - infoWindow.getMeasuredWidth() / 2f);
        infoWindow.setTranslationY(p.y - size[1] * marker.getAnchorV() - infoWindow.getMeasuredHeight());
    }

    // ---- touch ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestures.onTouchEvent(event);
        int action = event.getActionMasked();
        // after a long press the detector reports no more moves: they drag the marker
        if (action == MotionEvent.ACTION_MOVE && dragged != null) {
            map.drag(dragged, event.getX(), event.getY(), false);
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (dragged != null) {
                map.drag(dragged, event.getX(), event.getY(), true);
                dragged = null;
            }
            if (scrolling) {
                scrolling = false;
                map.gestureEnded();
            }
        }
        return true;
    }

    Marker markerAt(float x, float y) {
        List<Marker> markers = sorted(map.markers, Marker::getZIndex);
        Projection projection = map.getProjection();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (marker.isVisible() && iconRect(marker, projection).contains(x, y)) {
                return marker;
            }
        }
        return null;
    }

    Polygon polygonAt(float x, float y) {
        List<Polygon> polygons = sorted(map.polygons, Polygon::getZIndex);
        Projection projection = map.getProjection();
        for (int i = polygons.size() - 1; i >= 0; i--) {
            Polygon polygon = polygons.get(i);
            if (polygon.isVisible() && polygon.isClickable()) {
                Path path = polygonPath(polygon, projection);
                RectF bounds = new RectF();
                path.computeBounds(bounds, true);
                if (bounds.contains(x, y) && inside(polygon, projection, x, y)) {
                    return polygon;
                }
            }
        }
        return null;
    }

    Polyline polylineAt(float x, float y) {
        List<Polyline> polylines = sorted(map.polylines, Polyline::getZIndex);
        Projection projection = map.getProjection();
        for (int i = polylines.size() - 1; i >= 0; i--) {
            Polyline polyline = polylines.get(i);
            if (!polyline.isVisible() || !polyline.isClickable()) {
                continue;
            }
            double tolerance = Math.max(polyline.getWidth() / 2.0, dp(12));
            List<LatLng> points = polyline.getPoints();
            for (int j = 1; j < points.size(); j++) {
                Point a = projection.toScreenLocation(points.get(j - 1));
                Point b = projection.toScreenLocation(points.get(j));
                if (distanceToSegment(x, y, a, b) <= tolerance) {
                    return polyline;
                }
            }
        }
        return null;
    }

    private static boolean inside(Polygon polygon, Projection projection, float x, float y) {
        boolean in = insideRing(polygon.getPoints(), projection, x, y);
        for (List<LatLng> hole : polygon.getHoles()) {
            if (insideRing(hole, projection, x, y)) {
                in = !in;
            }
        }
        return in;
    }

    private static boolean insideRing(List<LatLng> ring, Projection projection, float x, float y) {
        boolean in = false;
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            Point a = projection.toScreenLocation(ring.get(i));
            Point b = projection.toScreenLocation(ring.get(j));
            if ((a.y > y) != (b.y > y) && x < (double) (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x) {
                in = !in;
            }
        }
        return in;
    }

    private static double distanceToSegment(float x, float y, Point a, Point b) {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double len = dx * dx + dy * dy;
        double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((x - a.x) * dx + (y - a.y) * dy) / len));
        return Math.hypot(x - (a.x + t * dx), y - (a.y + t * dy));
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas canvas) {
        int type = map.getMapType();
        // A map type outside 0 to 4 falls back to the colour at index 1.
        canvas.drawColor(BACKGROUNDS[type >= 0 && type < BACKGROUNDS.length ? type : 1]);
        Projection projection = map.getProjection();
        for (GroundOverlay overlay : sorted(map.groundOverlays, GroundOverlay::getZIndex)) {
            Bitmap bitmap = overlay.getImage().getBitmap();
            if (overlay.isVisible() && bitmap != null && overlay.getBounds() != null) {
                Point sw = projection.toScreenLocation(overlay.getBounds().southwest);
                Point ne = projection.toScreenLocation(overlay.getBounds().northeast);
                paint.setAlpha(Math.round(255 * (1f - overlay.getTransparency())));
                canvas.drawBitmap(bitmap, null, new Rect(sw.x, ne.y, ne.x, sw.y), paint);
                paint.setAlpha(255);
            }
        }
        for (Polygon polygon : sorted(map.polygons, Polygon::getZIndex)) {
            if (polygon.isVisible()) {
                Path path = polygonPath(polygon, projection);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(polygon.getFillColor());
                canvas.drawPath(path, paint);
                stroke(polygon.getStrokeColor(), polygon.getStrokeWidth());
                canvas.drawPath(path, paint);
            }
        }
        for (Polyline polyline : sorted(map.polylines, Polyline::getZIndex)) {
            if (polyline.isVisible()) {
                stroke(polyline.getColor(), polyline.getWidth());
                canvas.drawPath(path(polyline.getPoints(), projection, false), paint);
            }
        }
        for (Circle circle : sorted(map.circles, Circle::getZIndex)) {
            if (circle.isVisible() && circle.getCenter() != null) {
                Point c = projection.toScreenLocation(circle.getCenter());
                float r = (float) (circle.getRadius() / metersPerPixel(circle.getCenter().latitude));
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(circle.getFillColor());
                canvas.drawCircle(c.x, c.y, r, paint);
                stroke(circle.getStrokeColor(), circle.getStrokeWidth());
                canvas.drawCircle(c.x, c.y, r, paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : sorted(map.markers, Marker::getZIndex)) {
            if (marker.isVisible()) {
                drawMarker(canvas, marker, iconRect(marker, projection));
            }
        }
    }

    private void stroke(int color, float width) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(width);
    }

    private void drawMarker(Canvas canvas, Marker marker, RectF rect) {
        BitmapDescriptor icon = marker.getIcon();
        paint.setAlpha(Math.round(255 * marker.getAlpha()));
        if (icon != null && icon.getBitmap() != null) {
            canvas.drawBitmap(icon.getBitmap(), null, rect, paint);
        } else if (icon != null && icon.getResourceId() != 0 && drawable(icon.getResourceId()) != null) {
            Drawable drawable = drawable(icon.getResourceId());
            drawable.setBounds(Math.round(rect.left), Math.round(rect.top), Math.round(rect.right), Math.round(rect.bottom));
            drawable.draw(canvas);
        } else {
            // With no bitmap and no loadable resource, the stub draws a filled circle in the
            // descriptor's hue at the top of the icon box, red when no hue is set, where the real
            // map draws its pin image.
            float hue = icon != null && icon.getHue() >= 0 ? icon.getHue() : 0f;
            paint.setColor(Color.HSVToColor(Math.round(255 * marker.getAlpha()), new float[]{hue, 1f, 1f}));
            canvas.drawCircle(rect.centerX(), rect.top + rect.width() / 2f, rect.width() / 2f, paint);
        }
        paint.setAlpha(255);
    }

    private Drawable drawable(int id) {
        try {
            return getContext().getDrawable(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private int[] iconSize(Marker marker) {
        BitmapDescriptor icon = marker.getIcon();
        if (icon != null && icon.getBitmap() != null) {
            return new int[]{icon.getBitmap().getWidth(), icon.getBitmap().getHeight()};
        }
        if (icon != null && icon.getResourceId() != 0) {
            Drawable drawable = drawable(icon.getResourceId());
            if (drawable != null && drawable.getIntrinsicWidth() > 0) {
                return new int[]{drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()};
            }
        }
        return new int[]{dp(27), dp(43)};
    }

    private RectF iconRect(Marker marker, Projection projection) {
        Point p = projection.toScreenLocation(marker.getPosition());
        int[] size = iconSize(marker);
        float left = p.x - size[0] * marker.getAnchorU();
        float top = p.y - size[1] * marker.getAnchorV();
        return new RectF(left, top, left + size[0], top + size[1]);
    }

    private static Path polygonPath(Polygon polygon, Projection projection) {
        Path path = path(polygon.getPoints(), projection, true);
        path.setFillType(Path.FillType.EVEN_ODD);
        for (List<LatLng> hole : polygon.getHoles()) {
            path.addPath(path(hole, projection, true));
        }
        return path;
    }

    private static Path path(List<LatLng> points, Projection projection, boolean close) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            Point p = projection.toScreenLocation(points.get(i));
            if (i == 0) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        if (close && !points.isEmpty()) {
            path.close();
        }
        return path;
    }

    private double metersPerPixel(double latitude) {
        double world = Projection.worldSize(map.getCameraPosition().zoom, map.getDensity());
        return Math.cos(Math.toRadians(latitude)) * 2.0 * Math.PI * 6378137.0 / world;
    }

    private static <T> List<T> sorted(List<T> items, final ZIndex<T> zIndex) {
        List<T> copy = new ArrayList<>(items);
        copy.sort(Comparator.comparingDouble(zIndex::of));
        return copy;
    }

    private interface ZIndex<T> {
        float of(T item);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
