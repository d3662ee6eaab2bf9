/*
 * Holds the state of a survey map screen and builds route lines and distance labels for it.
 * LoadTask does the geometry work off the UI thread: it turns survey contours and point pairs into
 * option objects, converts coordinates with the map offset and widens the tracked bounds. It then
 * posts small Runnables to the UI thread, which pass those options to googleMap and record the
 * results in lists such as lineList. Each Runnable checks googleMap again when it runs, because
 * the map may be gone by the time the posted work executes. The fragment also takes results from
 * many dialog fragments through the listener interfaces it implements.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.os.AsyncTask;
import android.view.View;

import androidx.fragment.app.Fragment;
import com.velrinex.mobiletopographergis.CustomViews.CrossView;
import com.velrinex.mobiletopographergis.DialogFragments.AddAreaFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddEntityFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddPointFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddShapeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddSubsurveyFragment;
import com.velrinex.mobiletopographergis.DialogFragments.ChooseParentDialogFragment;
import com.velrinex.mobiletopographergis.DialogFragments.ChoosePositionDialogFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditAreaFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditEntityFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditPointFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditPointsFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditRouteFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditShapeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditSurveyFragment;
import com.velrinex.mobiletopographergis.DialogFragments.GetImportParametersFragment;
import com.velrinex.mobiletopographergis.DialogFragments.IndirectPointFragment;
import com.velrinex.mobiletopographergis.DialogFragments.IndirectTypeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.RemoveObjectFragment;
import com.velrinex.mobiletopographergis.DialogFragments.SelectObjectFragment;
import com.velrinex.mobiletopographergis.DialogFragments.UniqueInstanceFragment;
import com.velrinex.mobiletopographergis.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import java.util.ArrayList;

import unnamed.AppSettings;
import unnamed.Area;
import unnamed.Contour;
import unnamed.Contour2;
import unnamed.ContourPoint;
import unnamed.ContoursePolyline;
import unnamed.MapObject;
import unnamed.MapUtils;
import unnamed.NodePair;
import unnamed.Point2;
import unnamed.PointData;
import unnamed.Shape;
import unnamed.Survey;
import unnamed.SurveyLayer;
import unnamed.SurveyPlan;
import unnamed.SurveyUnit;
import unnamed.ab0;
import unnamed.hb;
import unnamed.l00;
import unnamed.yl0;
import unnamed.yo0;
import unnamed.za0;
import unnamed.zo0;

public class SurveyMapFragment extends Fragment implements yl0, l00.h, AddSubsurveyFragment.SurveyAddListener, AddEntityFragment.EntityAddListener, AddShapeFragment.ShapeAddListener, AddPointFragment.PointAddListener, AddAreaFragment.AreaAddListener, RemoveObjectFragment.ObjectRemoveListener, SelectObjectFragment.ObjectSelectListener, EditSurveyFragment.SurveyEditListener, EditEntityFragment.EntityEditListener, EditShapeFragment.ShapeEditListener, EditPointFragment.PointEditListener, EditAreaFragment.AreaEditListener, EditRouteFragment.Listener, ChooseParentDialogFragment.ParentChooseListener, ChoosePositionDialogFragment.ChoosePositionListener, UniqueInstanceFragment.InstanceConfirmListener, GetImportParametersFragment.ImportParametersListener, IndirectTypeFragment.TypeSelectionListener, IndirectPointFragment.IndirectPointListener, EditPointsFragment.PointsListener
{
    /**
     * Evaluates to the simple class name, "SurveyMapFragment", with no package part.
     */
    public static final String classPrefix = SurveyMapFragment.class.getSimpleName();
    public AppSettings mapSettings;
    public double lastLatitude;
    public double lastLongitude;
    public int viewWidth;
    public int viewHeight;
    public CrossView crossView;
    public Shape selectedShape;
    public SurveyUnit selectedUnit;
    public View rootView;
    public Survey currentSurvey;
    public MapObject selectedObject;
    public BottomSheetBehavior bottomSheetBehavior;
    public int requestCode;
    /**
     * Bounding values kept as plain fields, starting at 0.0; the extendBounds helper receives each
     * converted route point's latitude and longitude.
     */
    public double minLatitude;
    public double maxLatitude;
    public double minLongitude;
    public double maxLongitude;
    public double minElevation;
    public double maxElevation;

    public boolean displayDistances = false;
    public boolean displayLabels = false;
    public boolean displayImageOverlay = false;
    /**
     * Starts at -1 rather than 0, so a code of 0 can mean a real setting distinct from the initial
     * value.
     */
    public int usingPositionCalibration = -1;
    public boolean tiltEnabled = false;
    public int selectingPoint = 0;
    public SurveyLayer selectedLayer = null;
    public boolean averaging = false;
    public boolean displaySatellites = true;
    public boolean displaySettings = true;
    public boolean crossViewMove = false;
    public boolean crossViewNew = false;
    public int mapPadding = 0;
    public boolean dataHaveChanged = false;
    /**
     * 4326 is the EPSG code for WGS 84 latitude and longitude.
     */
    public int srid = 4326;
    /**
     * Starts as NaN, so any numeric comparison with it is false until a real value is stored.
     */
    public Float declination = Float.NaN;
    /**
     * Six flags with only the first set, so hasAnyLayerVisible returns true until that entry is
     * cleared.
     */
    public boolean[] gnssTypeExists = new boolean[]{true, false, false, false, false, false};

    public boolean hasFix = false;
    public boolean firstFix = false;
    public int fixCount = 0;

    /**
     * Raw ArrayLists with no element type; lineList receives NodePair objects from
     * AddLayerRunnable.
     */
    public final ArrayList pointMarkers = new ArrayList<>();
    public final ArrayList lineList = new ArrayList<>();
    public final ArrayList labelMarkers = new ArrayList<>();
    public final ArrayList selectedMarkers = new ArrayList<>();
    public final Paint labelPaint = new Paint();
    public Point2 selectedPoint = null;
    public LatLng pickedLatLng = null;
    public Point2 referencePoint = null;

    public boolean isDrawing() {return averaging;}

    /**
     * Any nonzero selectingPoint counts as busy, whatever its sign.
     */
    public boolean isBusy() {return selectingPoint != 0;}

    /**
     * Returns on the first true flag; an all-false array, or an empty one, gives false.
     */
    public final boolean hasAnyLayerVisible() {
        for (boolean enabled : gnssTypeExists) {
            if (enabled) return true;
        }
        return false;
    }

    /**
     * Shifts by a single turn only: 190 becomes -170 and 540 becomes 180, while 180 itself and
     * every smaller value, including those below -180, are returned unchanged.
     */
    public final float normalizeLongitude(float longitude) {
        if (longitude > 180.0f) return longitude - 360.0f;
        return longitude;
    }

    @Override
    public void onPositionChosen(int requestCode, Point2 point, PointData data) {
        applyChosenPosition(point, data);
    }

    /**
     * Posted to the UI thread by LoadTask.drawDistanceLabel with the finished options and the two
     * end points.
     */
    public class AddLayerRunnable implements Runnable {
        public final ab0 mp;
        public final Point2 Position;
        public final Point2 Point2;

        public AddLayerRunnable(ab0 mp, Point2 Position, Point2 Point2) {
            this.mp = mp;
            this.Position = Position;
            this.Point2 = Point2;
        }

        @Override
        public void run() {
            // Runs later than it was posted, so the map may no longer exist; in that case nothing
            // is added and nothing is recorded.
            if (googleMap == null || lineList == null) {
                return;
            }
            za0 m = googleMap.c(mp);
            // Keeps the object returned by googleMap.c together with both end points, so each
            // result can later be traced back to the pair it measures.
            lineList.add(new NodePair(m, Position, Point2));
        }
    }

    public class AddElementRunnable implements Runnable {
        public final zo0 p;
        public final SurveyUnit rSurvey;
        public final Area area;
        public final Contour contour;
        public final int lineColor;

        public AddElementRunnable(zo0 p, SurveyUnit rSurvey, Area area, Contour contour, int lineColor) {
            this.p = p;
            this.rSurvey = rSurvey;
            this.area = area;
            this.contour = contour;
            this.lineColor = lineColor;
        }

        @Override
        public void run() {
            // Both googleMap and the list from contourPolylines are checked, because either can be
            // null by the time this runs on the UI thread.
            if (googleMap == null || SurveyMapFragment.contourPolylines(SurveyMapFragment.this) == null) {
                return;
            }
            yo0 polyline = googleMap.e(p);
            polyline.f(true);
            // Stores the returned object together with its unit, area, contour and colour, so each
            // drawn line stays linked to its survey data.
            SurveyMapFragment.contourPolylines(SurveyMapFragment.this).add(new ContoursePolyline(polyline, rSurvey, area, contour, lineColor));
        }
    }

    public class AddMarkerRunnable implements Runnable {
        public final ab0 mp;

        public AddMarkerRunnable(ab0 mp) {
            this.mp = mp;
        }

        @Override
        public void run() {
            // Reads the field once into a local, so the null check and the call use the same
            // reference.
            l00 map = googleMap;
            if (map == null) {
                return;
            }
            map.c(mp);
        }
    }

    /**
     * The work runs on the background thread, and each finished options object goes to the UI
     * thread through runOnUiThread.
     */
    public class LoadTask extends AsyncTask {
        public ArrayList routes = new ArrayList<>();
        public l00 gtm;

        public LoadTask(l00 g)
        {
            gtm = g;
        }

        public final void drawRoutes(SurveyPlan l, SurveyUnit rSurvey) {
            // A plan with no contours posts nothing.
            if (l.getContourCount() > 0)
            {
                for (Contour2 c : l.getContours()) {
                    zo0 polyOpts = new zo0();
                    // The thickness stays 0 unless isCompassOn is true, in which case it takes the
                    // maplinethickness dimension in pixels.
                    float borderThickness = 0.0f;
                    if (SurveyMapFragment.isCompassOn(SurveyMapFragment.this)) {
                        borderThickness = getResources().getDimensionPixelSize(R.dimen.maplinethickness);
                    }
                    polyOpts.r(borderThickness);
                    polyOpts.f(l.getLineColor());
                    polyOpts.s(5.0f);
                    for (ContourPoint fp : c.getPoints())
                    {
                        // Every point is shifted by addGoogleOffset before it is both added to the
                        // options and fed into the bounds, so the bounds match the converted
                        // coordinates rather than the raw survey ones.
                        LatLng latLng = MapUtils.addGoogleOffset(new LatLng(fp.getPoint().getLatitude(), fp.getPoint().getLongitude()), mapSettings, SurveyMapFragment.useMapOffset(SurveyMapFragment.this));
                        polyOpts.c(latLng);
                        SurveyMapFragment.extendBounds(SurveyMapFragment.this, latLng.latitude, latLng.longitude);
                    }
                    android.app.Activity activity = getActivity();
                    // The check runs once per contour, so cancelling the task stops further lines
                    // from being posted part way through a plan.
                    if (!isCancelled() && activity != null)
                    {
                        activity.runOnUiThread(new AddElementRunnable(polyOpts, rSurvey, l.getArea(), c.getContour(), l.getLineColor()));
                    }
                }
            }
        }

        /**
         * Does nothing if either end point is null or the fragment has no context.
         */
        public final void drawDistanceLabel(Point2 mapPoint1, Point2 Point2) {
            if (mapPoint1 == null || Point2 == null) {
                return;
            }

            float[] results = new float[2];
            // Location.distanceBetween writes the distance in metres to results[0] and the initial
            // bearing in degrees to results[1]; two slots are enough for both.
            Location.distanceBetween(mapPoint1.getLatitude(), mapPoint1.getLongitude(), Point2.getLatitude(), Point2.getLongitude(), results);
            android.content.Context context = getContext();
            if (context == null) {
                return;
            }
            String distance = MapUtils.formatDistanceFloat(context, mapSettings.unitsMode, results[0], 2, true);
            // Concatenating with "" turns the float bearing into a String, for example "45.0".
            String bearing = "" + results[1];

            String gecode11 = mapPoint1.getLabel() + " [" + mapPoint1.getCode() + "]";
            String gecode22 = Point2.getLabel() + " [" + Point2.getCode() + "]";

            // Sizes the bitmap to the measured text, so its width and height depend on the
            // formatted distance string.
            Rect enclosing = new Rect();
            labelPaint.getTextBounds(distance, 0, distance.length(),
                    enclosing);
            // Grow the bounds vertically so descenders fit
            enclosing.inset(0,
                    (int) -labelPaint.descent());
            // After the inset, the height includes one descent above and one below the text.
            Bitmap bm = Bitmap.createBitmap(enclosing.width(),
                    enclosing.height(), Bitmap.Config.ARGB_8888);

            // Render the distance text into the marker bitmap
            Canvas bufferCanvas = new Canvas(bm);
            // Centre alignment means the x of width / 2 marks the middle of the text, not its left
            // edge.
            labelPaint.setTextAlign(Paint.Align.CENTER);

            bufferCanvas.drawText(distance, bufferCanvas.getWidth() / 2,
                    bufferCanvas.getHeight() - labelPaint.descent(), labelPaint);

            // Snippet: type, distance, bearing, label lengths, then both labels
            String snippet = "1,"
                    + distance + "," + bearing + "," + gecode11.length() + "," + gecode22.length() + "," + gecode11 + gecode22;

            // The position is the plain average of both coordinates, for example (10, 20) and (12,
            // 22) give (11, 21), then shifted by addGoogleOffset. The value passed to w is the
            // bearing plus 90, so a bearing of 30 gives 120.
            ab0 mp = new ab0()
                    .v(MapUtils.addGoogleOffset(new LatLng((mapPoint1.getLatitude() + Point2.getLatitude()) / 2.0, (mapPoint1.getLongitude() + Point2.getLongitude()) / 2.0), mapSettings, SurveyMapFragment.useMapOffset(SurveyMapFragment.this)))
                    .q(hb.a(bm))
                    .d(0.5f, 1.0f).y("" + context.getString(R.string.surveymap_distazi)).w(results[1] + 90.0f)
                    .z(5.0f).e(false).x(snippet).f(true);

            // The task's cancel state is checked last, so a cancelled task builds the bitmap but
            // does not post it.
            if (!isCancelled())
                getActivity().runOnUiThread(new AddLayerRunnable(mp, mapPoint1, Point2));
        }
    }

    public interface MapActionListener {
        void onCancel();
        void onCancelled();
    }

    /**
     * Captures state and pos when it is built and passes them to setDisplayMode only when it is
     * run, on whichever thread runs it.
     */
    public class DelayedUpdateTask implements Runnable {
        public final boolean state;
        public final int pos;

        public DelayedUpdateTask(boolean state, int pos)
        {
            this.state = state;
            this.pos = pos;
        }

        @Override
        public void run() {
            setDisplayMode(state, pos);
        }
    }
}
