package com.velrinex.mobiletopographergis.NavigationFragments;

import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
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
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import java.util.ArrayList;
import unnamed.ActivityLauncher;
import unnamed.AppSettings;
import unnamed.Entity;
import unnamed.FullPoint;
import unnamed.Point2;
import unnamed.Shape;
import unnamed.Survey;
import unnamed.SurveyEntity;
import unnamed.SurveyUnit;
import android.graphics.Color;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;
import unnamed.SurveyItem;
import unnamed.ReversibleAction;
import unnamed.ShapePoint;
import unnamed.Feature;
import unnamed.RouteDetails;
import unnamed.PointGroupItem;
import unnamed.MapUtils;
import unnamed.ArItem;
import unnamed.PlacedEntity;
import unnamed.Reading;
import unnamed.DataManager;
import unnamed.SurveyPlan;
import unnamed.Route;
import unnamed.ShapePointLink;
import unnamed.RouteLeg;
import unnamed.AreaStyle;
import unnamed.Attribute;
import android.animation.LayoutTransition;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import androidx.appcompat.widget.Toolbar;
import java.util.Locale;
import unnamed.GnssConstellation;
import unnamed.LocationTracker;
import unnamed.OrientationSensorTracker;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.view.Menu;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;
import com.velrinex.mobiletopographergis.CustomViews.GnssConstellationsView;
import com.google.android.gms.maps.model.LatLngBounds;
import unnamed.AbstractEntity;
import android.net.Uri;
import com.velrinex.mobiletopographergis.MainActivity;
import unnamed.IndirectMeasurement;
import unnamed.Coordinate;
import unnamed.DoublePoint;
import unnamed.Geometry;
import unnamed.Tolerance;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import androidx.fragment.app.DialogFragment;
import com.velrinex.mobiletopographergis.CustomViews.SkyCompassView;
import com.google.android.gms.maps.model.CameraPosition;
import java.util.Iterator;
import unnamed.MeasureLabel;
import android.util.Log;
import android.view.LayoutInflater;
import unnamed.LocationMonitor;
import android.widget.CheckBox;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.velrinex.mobiletopographergis.CustomViews.FabWithMenu;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import android.graphics.Point;
import android.os.AsyncTask;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;
import com.velrinex.mobiletopographergis.CustomViews.CGSButtonView;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import unnamed.ContoursePolyline;
import unnamed.Contour;
import unnamed.NodePair;
import android.view.animation.TranslateAnimation;
import java.util.List;
import android.view.MenuItem;
import androidx.annotation.Nullable;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;
import android.view.MotionEvent;
import androidx.appcompat.app.AlertDialog;
import unnamed.DialogAction;
import unnamed.BitmapUtils;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.transition.Fade;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import android.transition.Slide;
import unnamed.WmsTileProvider;
import unnamed.ShapefileGroup;
import unnamed.TextFileChecker;
import unnamed.Contour2;
import unnamed.ContourPoint;
import unnamed.ReferencePoint;
import android.graphics.drawable.Drawable;
import androidx.documentfile.provider.DocumentFile;
import android.widget.ProgressBar;
import unnamed.DxfLineEntity;
import unnamed.DxfPoint;
import unnamed.DxfPolylineEntity;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import unnamed.DbfReader;
import unnamed.GeometryBuilder;
import unnamed.SampleRecord;
import unnamed.DxfEntry;
import unnamed.ShapeGeometry;
import unnamed.PolyLineShape;
import unnamed.PolyLineShape;
import unnamed.DxfUtils;
import unnamed.ShapefileReader;
import unnamed.DbfField;
import unnamed.DxfLayerEntry;
import unnamed.CoordinatePair;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import unnamed.DxfFileReader;
import unnamed.PolygonOverlay;
import unnamed.PolylineOverlay;

/**
 * Implementing each dialog's listener interface lets those dialogs hand their results back to this
 * fragment.
 */
public class SurveyMapFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMapLoadedCallback, AddSubsurveyFragment.SurveyAddListener, AddEntityFragment.EntityListener, AddShapeFragment.ShapeDialogListener, AddPointFragment.Host, AddAreaFragment.AreaAddListener,
        RemoveObjectFragment.ObjectRemoveListener, SelectObjectFragment.ObjectSelectListener, EditSurveyFragment.SurveyEditListener, EditEntityFragment.EntityEditListener, EditShapeFragment.ShapeEditListener, EditPointFragment.PointEditListener, EditAreaFragment.AreaSaveListener, EditRouteFragment.Listener,
        ChooseParentDialogFragment.ParentChoiceListener, ChoosePositionDialogFragment.ChoosePositionListener,
        UniqueInstanceFragment.InstanceConfirmListener,
        GetImportParametersFragment.ImportParametersListener, IndirectTypeFragment.TypeSelectionListener, IndirectPointFragment.IndirectPointListener, EditPointsFragment.PointsListener{

    /**
     * Receives map actions and cancellations from this fragment.
     */
    public interface MapActionListener {
        void onCancel();

        void onCancelled();
}

    /**
     * First segment of every request id built here. onBack and onConfirm split ids on '.', so this
     * prefix must contain no dot or no reply will ever match it.
     */
    public static final String classPrefix = SurveyMapFragment.class.getSimpleName();
  public           double           pdop;
    public GroundOverlay zoomImageGroundOverlay = null;
    public double centerLatitude2;
    public double centerLongitude2;                  //4326 = WGS84 geographic coordinates
  public           double           accuracy2;
    // Projection helper
    public Polygon selectedAreaPolygon = null;
    public double lastLatitude;
    public double lastLongitude;
    public int fillColor;
    public double accuracyMeters;
    public int strokeColor;
    public double altitudeMeters;
    public int textColor;
    public double bearingDegrees;
    public int lineWidth;
    public int fixCount = 0;
    public int textSize;
    public int satelliteCount;
    public long lastFixTime;
    public MarkerInfoWindowAdapter markerAdapter;
    public CrossView measureCrossView;
    public LatLng lastCameraPosition;
    public float previousZoom;
    public MapView mapHelper;
    public SurveyUnit editedUnit;
    public float dragOffsetX;
    public float dragOffsetY;
    /* Members */
    public View rootView;
    public Survey survey;
    /** The map that the overlays are added to */
    public GoogleMap googleMap;

    /**
     * This may be null; it is checked before use.
     */
    public MapActionListener listener = null;
    public SurveyEntity surveyEntity;
    public GoogleMap zoomMap;
  public           AppSettings      mapSettings;
    public BottomSheetBehavior bottomSheetBehavior;
  public           CrossView        crossView;
    public double originX;
    public int viewWidth;
    public double originY;
    public int viewHeight;
    public double originZ;
    public double targetX;
    public double targetY;
    public double centerLatitude;
    public double targetZ;
    public double centerLongitude;
    public double pinchStartDistance;
    public double altitude;
    public double bearingOffset;
    public double horizontalAccuracy;
    public double verticalAccuracy;
  public           double           hdop;

    public double latitude,longitude,measuredLatitude,measuredLongitude,geoidHeight,
            accuracy, vdop;
    public GroundOverlay imageGroundOverlay = null;

    /**
     * Selects which display items can be toggled in updateMenuState. Points and lines are allowed
     * in modes 0 and 2, hatch and labels only in 0, and contours and reference points in 0 and 1.
     */
    public int mode = 0;

    /**
     * -1 means no id was passed. onCreate picks the area or route mode only when this is -1.
     */
    public long selectedEntityId = -1;
    /**
     * -1L means no area or route is selected, as with selectedEntityId.
     */
    public long areaId = -1L;
    public long routeId = -1L;
    public boolean hasSelection = false, needsRedraw = false, followUser = true, displayLabels = false,
            displayRefpoints = false, measuring = false;
  /**
   * This is set before each redrawMap call made by the toggle methods.
   */

    public boolean boundsDirty = false, bottomBarHidden = false;
    /**
     * Bounds start at opposite infinities so the first coordinate folded in becomes both min and
     * max: after one point at latitude 10, minLatitude and maxLatitude are both 10. While no point
     * has been folded in, min stays greater than max, which is how an empty extent shows.
     */
    public double minLatitude = Double.POSITIVE_INFINITY;
    /**
     * Extent starts inverted (min = +inf, max = -inf) so the first coordinate seen sets both ends.
     * Example: after one point at 46.1, minLatitude and maxLatitude are both 46.1. While min >
     * max, no data has been added.
     */
    public double maxLatitude = Double.NEGATIVE_INFINITY;
    /**
     * The minimums start at positive infinity and the maximums at negative infinity, so the first
     * coordinate compared replaces both.
     */
    public double minLongitude = Double.POSITIVE_INFINITY;
    public double maxLongitude = Double.NEGATIVE_INFINITY;

    // map params
    public boolean firstShow = true;
    /**
     * Starts true so the first follow or compass update can move the camera. After that it stays
     * false until onReset runs.
     */
    public boolean mapLoaded = true;
    public boolean networkConnected = true;
    public boolean displayPoints = true;
    public boolean displayLines = true;
    public boolean displayHatch = true;
  public           boolean          displayDistances = false;
  public           boolean          displayContours = false;
    public boolean displayImageOverlay = false;
    public boolean displayWmsOverlay = false;
  public           boolean          usingMapCalibration = false;
    public int selectedLayerIndex = -1;
    public boolean currentPositionEnabled = false;
    /**
     * Locate me button state before map measuring started
     */
    public boolean currentPositionEnabledBeforeMeasuring = false;
    public boolean followEnabled = false;
    public boolean rotateEnabled = false;
    public boolean tiltEnabled = false;
    /**
     * -1 means no marker is selected. reloadMapData resets it to -1, and relies on selectedMarker
     * being non-null whenever it is not -1.
     */
    public int selectedMarkerType = -1;
    public boolean followingBeforeMeasuring = false, averaging = false, displaySettings = true, displayAccPosition = true,
            displayCondensed = false, toolbarVisible = true, crossViewMove = false, crossViewNew = false;
    public int pendingAction = 0;
    /**
     * Both stay null until something is selected or a survey is set.
     */
    public SurveyUnit selectedObject = null;

    /**
     * Null until a survey is chosen.
     */
    public Entity currentSurvey = null;
  public           Shape            activePoint = null;
    /**
     * -1 is the starting value and the default when the saved bundle lacks this key.
     */
    public int measuringPositionIntoParent = -1;

    // Variables to keep track of the averaging process
    public boolean finishedAveraging = false;
	/**
	 * Averaging starts in automatic mode. updateCalibrationControls() copies this value to the
	 * switch and to the survey manager.
	 */
	public boolean autoAveraging = true;
  public           boolean          decimal = true;
    public boolean showScale = true;
    public boolean showCompass = true;
    public boolean showZoomButtons = true;
    public boolean dataHaveChanged = false;
    public boolean showStatusBar = true;
    public boolean editing = false;
    public boolean dragging = false;
    public int editMode = 0;
    public boolean panning = false;
    public boolean zooming = false;
    public boolean rotating = false;
    public boolean autoCenter = true;
    /**
     * The default SRID of 4326 selects the latitude/longitude display in updateAccuracyViews.
     */
    public int srid = 4326;
    /**
     * NaN until a value is set; NaN compares false with every number, so checks must use isNaN,
     * not equality. Being a boxed Float, it can also be null if assigned so.
     */
    public Float declination = Float.NaN;
    public boolean declinationLoaded = false;
    /**
     * The six GNSS arrays are parallel and indexed the same way. onCreate restores each with these
     * same six-entry defaults when the bundle lacks it, so their lengths stay equal.
     */
    public int[] gnssFixTypes = {1, 1, 1, 1, 1, 1};
    /**
     * One counter per slot, six slots. updateSatellites replaces these arrays by reference rather
     * than copying into them.
     */
    public int satsInUse[] = {0,0,0,0,0,0};
    public int[] satsInView = {0, 0, 0, 0, 0, 0};
    /**
     * Six signal values, all zero until they are set elsewhere.
     */
    public float[] satsSignal = new float[] { 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F };
    /**
     * Only slot 0 is marked present at start, so the other slots count only once set to true.
     */
    public boolean[] gnssTypeExists = {true, false, false, false, false, false};
    public boolean hasFix = false;
  /**
   * After the first fix, a lost position shows "-" instead of the no-fix text.
   */
  public           boolean          firstFix = false;
    /**
     * The provider name "gps" matches LocationManager.GPS_PROVIDER; the object exists from
     * construction, so reads never see null.
     */
    public Location location = new Location("gps");
    /**
     * Used as a stack: the last element is the most recent action, and undoLastAction pops from
     * the end.
     */
    public ArrayList<ReversibleAction> reversibleActions = new ArrayList<>();
  public android.os.Bundle savedState = null;
    public LoadTask backgroundTask = null;
  /**
   * Values 0 to 3 select an entity type for the import. Any other value offers no fixed type.
   */
  public int importType = 0;
    public boolean cancelling = false;
    public IndirectPointFragment indirectPointDialog = null;
    public ActivityLauncher entityFilter = null;

    /**
     * Passed as-is to setMapType(...) in configureMap, so a change takes effect only on the next
     * configureMap call.
     */
    public int mapBackground = 4;
    /**
     * These lists are final: they are filled and cleared in place, never replaced, so any holder
     * of a reference keeps seeing current contents. Being raw types, their element types are not
     * checked at compile time.
     */
    public final ArrayList layers = new ArrayList<>();
    public final ArrayList lineList = new ArrayList<>();
    public final ArrayList markerOverlays = new ArrayList<>();
    public final ArrayList areaEntries = new ArrayList<>();
    public final ArrayList routeList = new ArrayList<>();

    /**
     * These lists are raw. circleOverlays must hold Circle, activeOverlays Marker, and
     * lineOverlays Polyline, or the casts in onIndirectPointReturned fail.
     */
    public final ArrayList circleOverlays = new ArrayList<>();
    public final ArrayList activeOverlays = new ArrayList<>();
    public final ArrayList lineOverlays = new ArrayList<>();
    public GroundOverlay areaStyle = null;
    public GroundOverlayOptions imageOverlayOptions = null;
    public TileOverlayOptions overlayStyle = null;
    /**
     * Both paints are created once and shared; setting a colour or width on one changes every
     * later draw that uses it.
     */
    public final Paint fillPaint = new Paint();
    public final Paint strokePaint = new Paint();
    public Point2 crossViewPoint = null;
    /**
     * Final and allocated once, so these points are overwritten in place rather than reallocated
     * on each update.
     */
    public final FullPoint cursorPoint = new FullPoint();
    public final FullPoint centerPoint = new FullPoint();

    // crossView mode
    public LatLng crossViewInitialPosition = null;
    public Point2 activeSampleLocation = null;

    /**
     * The marker in the map, whose information window is shown
     */
    public Marker selectedMarker = null;
    public TileOverlay wmsTileOverlay = null;
    public TileOverlay zoomWmsTileOverlay = null;
    public Polyline selectedLine = null;
    public Polyline highlightedLine = null;
  public           Survey           surveyData;
    public Route currentReference;
    public int recordMode;
    public boolean isLocked = false;
    public Entity currentEntity = null;

    /**
     * Starts false for every new fragment instance.
     */

    // Reacts to the results of data manager operations
    public final DataManager.DataCallback callbackListener = new DataManager.DataCallback() {
        @Override
        public void onAreaLoaded(int status, ArItem area, String tag) {
            if (status == 0) {
                SurveyMapFragment.redrawMap(SurveyMapFragment.this);
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            }
        }

        @Override
        public void onPointUpdated(int status, Point2 point, ShapePointLink link, String tag) {
            // switch on a String throws NullPointerException for null, so every data manager
            // result routed here must carry a non-null tag. The equals calls below have the same
            // requirement.
            switch (tag) {
                case "SurveyMapFragment.pointMoved":
                    SurveyMapFragment.reloadData(SurveyMapFragment.this);
                    // On a failed drag the data is reloaded first, the newest undo entry is
                    // dropped, and then the map is redrawn so the point returns to where it was
                    // stored.
                    if (status == -1) {
                        MapUtils.showToastText(SurveyMapFragment.this.getContext(), R.drawable.point_icon2, SurveyMapFragment.this.getString(R.string.errormovingpoint), Toast.LENGTH_LONG);
                        // Precondition: the undo list must not be empty here, or remove(size() -
                        // 1) throws. The entry for this move is assumed to be the last one, so
                        // dropping it on failure leaves nothing to undo for a move that never
                        // happened.
                        SurveyMapFragment.getUndoActions(SurveyMapFragment.this).remove(SurveyMapFragment.getUndoActions(SurveyMapFragment.this).size() - 1);
                        SurveyMapFragment.redrawMap(SurveyMapFragment.this);
                    }
                    break;
                case "SurveyMapFragment.pointMovedByCross":
                    // The moving point is cleared on both success and failure, so a failed move
                    // does not leave the map waiting on that point.
                    SurveyMapFragment.setMovingPoint(SurveyMapFragment.this, null);
                    if (status == 0) {
                        MapUtils.showToastText(SurveyMapFragment.this.getContext(), R.drawable.point_icon2, SurveyMapFragment.this.getString(R.string.pointupdated), Toast.LENGTH_LONG);
                        SurveyMapFragment.reloadData(SurveyMapFragment.this);
                    } else {
                        MapUtils.showToastText(SurveyMapFragment.this.getContext(), R.drawable.point_icon2, SurveyMapFragment.this.getString(R.string.errormovingpoint), Toast.LENGTH_LONG);
                        // As with the drag case, a failed move removes the newest undo entry, so
                        // the list must hold at least one entry when this result arrives.
                        SurveyMapFragment.getUndoActions(SurveyMapFragment.this).remove(SurveyMapFragment.getUndoActions(SurveyMapFragment.this).size() - 1);
                    }
                    break;
                case "SurveyMapFragment.reverseMovePoint":
                    if (status == 0) {
                        MapUtils.showToastText(SurveyMapFragment.this.getContext(), R.drawable.point_icon2, SurveyMapFragment.this.getString(R.string.pointmoveundone), Toast.LENGTH_LONG);
                        SurveyMapFragment.reloadData(SurveyMapFragment.this);
                    } else {
                        MapUtils.showToastText(SurveyMapFragment.this.getContext(), R.drawable.point_icon2, SurveyMapFragment.this.getString(R.string.errorreversingpointmovement), Toast.LENGTH_LONG);
                    }
                    break;
                case "SurveyMapFragment.EditPoint":
                    if (status == 0) {
                        // The selection is cleared before the redraw, so the map does not
                        // highlight the object as it was before the edit.
                        SurveyMapFragment.setSelectedIndex(SurveyMapFragment.this, -1);
                        SurveyMapFragment.setSelectedObject(SurveyMapFragment.this, null);
                        SurveyMapFragment.redrawMap(SurveyMapFragment.this);
                        SurveyMapFragment.reloadData(SurveyMapFragment.this);
                    }
                    break;
                default:
                    break;
            }
        }

        // After a point was moved into a shape, or that move was undone
        @Override
        public void onPointMovedIntoShape(int status, Point2 point, Shape shape, int position, int oldPosition, String tag) {
            if (status == 0) {
                switch (tag) {
                    case "SurveyMapFragment.movePointIntoShape":
                        // An undo entry is recorded only when the index really changed. It keeps
                        // the shape id and the old index so the point can be put back. For
                        // example, moving from index 4 to index 1 stores oldPosition 4.
                        if (position != oldPosition) {
                            Bundle args = new Bundle();
                            args.putLong("shape_id", shape.getId());
                            args.putInt("oldPosition", oldPosition);
                            SurveyMapFragment.getUndoActions(SurveyMapFragment.this).add(new ReversibleAction(2, point, args));
                            SurveyMapFragment.reloadData(SurveyMapFragment.this);
                            MapUtils.showToastText(SurveyMapFragment.this.getContext(), R.drawable.point_icon2, SurveyMapFragment.this.getString(R.string.pointmovedintoshape), Toast.LENGTH_LONG);
                        }
                        // The edited shape is removed and the selection cleared even when the
                        // index did not change, so the editing state always ends once the move is
                        // confirmed.
                        if (SurveyMapFragment.getEditedShape(SurveyMapFragment.this) != null) {
                            SurveyMapFragment.getEditedShape(SurveyMapFragment.this).remove();
                            SurveyMapFragment.setSelectedIndex(SurveyMapFragment.this, -1);
                            SurveyMapFragment.setSelectedObject(SurveyMapFragment.this, null);
                            SurveyMapFragment.redrawMap(SurveyMapFragment.this);
                        }
                        break;
                    case "SurveyMapFragment.undoMovePointIntoShape":
                        SurveyMapFragment.reloadData(SurveyMapFragment.this);
                        MapUtils.showToastText(SurveyMapFragment.this.getContext(), R.drawable.point_icon2, SurveyMapFragment.this.getString(R.string.pointmoveintoshapeundone), Toast.LENGTH_LONG);
                        break;
                    default:
                        break;
                }
            } else {
                // Any non-zero result, for either tag, is reported as a cancelled move, and
                // nothing is reloaded.
                MapUtils.showToastText(SurveyMapFragment.this.getContext(), R.drawable.point_icon2, SurveyMapFragment.this.getString(R.string.pointmovecancelled), Toast.LENGTH_LONG);
            }
        }

        @Override
        public void onSurveyUpdated(int status, SurveyUnit survey, String tag) {
            // The tag check means edits started from other screens do not redraw this map, though
            // they reach this callback.
            if (tag.equals("SurveyMapFragment.EditSurvey") && status == 0) {
                SurveyMapFragment.setSelectedIndex(SurveyMapFragment.this, -1);
                SurveyMapFragment.setSelectedObject(SurveyMapFragment.this, null);
                SurveyMapFragment.redrawMap(SurveyMapFragment.this);
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            }
        }

        @Override
        public void onContentsAdded(int status, SurveyUnit survey, Survey contents, String tag) {
            if (status == 0) {
                // The success message reports the entity, shape and point counts of the imported
                // survey.
                MapUtils.showToastText(SurveyMapFragment.this.getContext(), R.drawable.ic_import, SurveyMapFragment.this.getString(R.string.surveyimportcompleted, contents.countOwnEntities(), contents.countOwnShapes(), contents.countOwnPoints()), Toast.LENGTH_LONG);
                SurveyMapFragment.redrawMap(SurveyMapFragment.this);
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            } else {
                // Any non-zero result is shown as a cancelled import. The map is left as it was.
                MapUtils.showToastResource(SurveyMapFragment.this.getContext(), R.drawable.ic_import, R.string.surveyimportcancelled, Toast.LENGTH_LONG);
            }
        }

        @Override
        public void onShapeUpdated(int status, Shape shape, PlacedEntity link, String tag) {
            if (tag.equals("SurveyMapFragment.EditShape") && status == 0) {
                SurveyMapFragment.redrawMap(SurveyMapFragment.this);
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            }
        }

        @Override
        public void onAreaUpdated(int status, ArItem area, AreaStyle style, String tag) {
            if (tag.equals("SurveyMapFragment.EditArea") && status == 0) {
                SurveyMapFragment.redrawMap(SurveyMapFragment.this);
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            }
        }

        @Override
        public void onAreaDeleted(int status, ArItem area, String tag) {
            // Unlike the edit handlers, deletion is not filtered by tag. Any successful area
            // deletion redraws and reloads.
            if (status == 0) {
                SurveyMapFragment.redrawMap(SurveyMapFragment.this);
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            }
        }

        @Override
        public void onEntityUpdated(int status, Entity entity, Attribute attribute, String tag) {
            if (tag.equals("SurveyMapFragment.EditEntity") && status == 0) {
                SurveyMapFragment.redrawMap(SurveyMapFragment.this);
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            }
        }

        @Override
        public void onRouteDetailsLoaded(int status, Feature route, RouteDetails details, String tag) {
            // Only results tagged with this fragment's request tag are used. Loads requested
            // elsewhere through the same callback are ignored.
            if (tag.equals(SurveyMapFragment.getRequestTag())) {
                SurveyMapFragment.setLoading(SurveyMapFragment.this, false, 1);
                SurveyMapFragment.setRoute(SurveyMapFragment.this, details.getRoute());
                // Loading a route replaces the current survey with a fresh one built only from
                // that route.
                SurveyMapFragment.setSurvey(SurveyMapFragment.this, new Survey());
                // Placeholder unit with id -1, so the route can be shown through the same path as
                // a stored survey.
                SurveyMapFragment.getSurvey(SurveyMapFragment.this).setSurveyInfo(new SurveyUnit(-1L, "-", null, 0L, 0L, ""));
                // The whole route becomes one entity at index 0. Every leg below attaches to it
                // through get(0), so nothing may be inserted ahead of it before the loop ends.
                SurveyMapFragment.getSurvey(SurveyMapFragment.this).getEntities().add(new SurveyEntity(new Entity(-1L, 3, details.getRoute().getLabel(), null), null, details.getRoute().getMarker(), details.getRoute().getMarkerColor(), details.getRoute().getLineColor(), -1, true));
                ArrayList<RouteLeg> legs = details.getLegs();
                for (RouteLeg leg : legs) {
                    // Each leg becomes one line shape whose parent id is the entity at index 0.
                    PointGroupItem lineItem = new PointGroupItem(new Shape(SurveyMapFragment.getSurvey(SurveyMapFragment.this).getEntities().get(0).getEntity().getId(), 3, leg.getLeg().getLabel(), leg.getLeg().getNotes()), null, (int) SurveyMapFragment.getSurvey(SurveyMapFragment.this).getEntities().get(0).getEntity().getId(), -1, true);
                    SurveyMapFragment.getSurvey(SurveyMapFragment.this).getEntities().get(0).getShapes().add(lineItem);
                    ArrayList<Reading> readings = leg.getMeasPoints();
                    for (Reading reading : readings) {
                        // The point id comes from the survey's point count when the point is made.
                        // The name is the leg name, a dash, and the shape id: leg "A" in shape 5
                        // gives "A-5".
                        ShapePoint point = new ShapePoint(new Point2(SurveyMapFragment.getSurvey(SurveyMapFragment.this).countPoints(), leg.getLeg().getLabel() + "-" + lineItem.getShape().getId(), reading.getLatitude(), reading.getLongitude(), reading.getAltitude(), reading.getHeight(), reading.getHorizontalAccuracy(), reading.getVerticalAccuracy(), reading.getHdop(), reading.getVdop(), reading.getTimestamp(),
                                1, 1, null, null), (int) lineItem.getShape().getId(), true);
                        lineItem.getPoints().add(point);
                    }
                }
                // The survey is shown only after all legs and readings are attached, so the first
                // draw sees the complete route.
                SurveyMapFragment.showSurvey(SurveyMapFragment.this, SurveyMapFragment.getSurvey(SurveyMapFragment.this));
                // Zooming happens here only when the map is ready. Otherwise the survey is shown
                // without zooming.
                if (SurveyMapFragment.isMapReady(SurveyMapFragment.this)) SurveyMapFragment.zoomToSurvey(SurveyMapFragment.this);
            }
        }

        @Override
        public void onRouteUpdated(int status, Route route, String tag) {
            if (tag.equals("SurveyMapFragment.EditRoute") && status == 0) {
                SurveyMapFragment.redrawMap(SurveyMapFragment.this);
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            }
        }

        @Override
        public void onSurveyLoaded(int status, SurveyUnit survey, Survey contents, String tag) {
            if (tag.equals(SurveyMapFragment.getRequestTag())) {
                SurveyMapFragment.setLoading(SurveyMapFragment.this, false, 1);
                SurveyMapFragment.showSurvey(SurveyMapFragment.this, contents);
                if (SurveyMapFragment.isMapReady(SurveyMapFragment.this)) SurveyMapFragment.zoomToSurvey(SurveyMapFragment.this);
            }
        }

        @Override
        public void onInstancesCounted(int status, Feature parent, Feature child, long count, String tag) {
            switch (tag) {
                case "SurveyMapFragment.RemoveObjectPoint":
                    if (status == 0) {
                        // A count above 1 goes straight to the gisEngine call without asking the
                        // user. A count of 1 or less asks for confirmation through
                        // UniqueInstanceFragment. If gisEngine is null, the first branch does
                        // nothing and shows no message.
                        if (count > 1) {
                            if (MyApplication.gisEngine != null)
                                MyApplication.gisEngine.requestPointRemove(tag, (Shape) parent, (Point2) child);
                        } else {
                            // The dialog is shown only when isAdded() holds. Otherwise the result is
                            // dropped.
                            if (SurveyMapFragment.this.isAdded()) {
                                UniqueInstanceFragment newFragment = UniqueInstanceFragment.newInstance(child, parent, tag);
                                newFragment.show(SurveyMapFragment.this.getChildFragmentManager(), "UniqueInstanceFragment");
                            }
                        }
                    } else
                        MapUtils.showToastText(SurveyMapFragment.this.getContext(), R.drawable.point_icon2, SurveyMapFragment.this.getString(R.string.errorremovingpoint), Toast.LENGTH_LONG);
                    break;
                case "SurveyMapFragment.RemoveObjectPolyline":
                    if (status == 0) {
                        // Same rule for lines: above 1 goes to the engine, otherwise the user
                        // confirms.
                        if (count > 1) {
                            if (MyApplication.gisEngine != null)
                                MyApplication.gisEngine.requestShapeRemove(tag, (Entity) parent, (Shape) child);
                        } else {
                            if (SurveyMapFragment.this.isAdded()) {
                                UniqueInstanceFragment newFragment = UniqueInstanceFragment.newInstance(child, parent, tag);
                                newFragment.show(SurveyMapFragment.this.getChildFragmentManager(), "UniqueInstanceFragment");
                            }
                        }
                    } else
                        MapUtils.showToastText(SurveyMapFragment.this.getContext(), R.drawable.shape_icon, SurveyMapFragment.this.getString(R.string.errorremovingshape), Toast.LENGTH_LONG);
                    break;
                case "SurveyMapFragment.RemoveObjectPolygon":
                    if (status == 0) {
                        // Same rule for polygons. A failure uses the shape icon and message, as
                        // for lines.
                        if (count > 1) {
                            if (MyApplication.gisEngine != null) {
                                MyApplication.gisEngine.requestShapeRemove(tag, (Entity) parent, (Shape) child);
                            }
                        } else {
                            if (SurveyMapFragment.this.isAdded()) {
                                UniqueInstanceFragment newFragment = UniqueInstanceFragment.newInstance(child, parent, tag);
                                newFragment.show(SurveyMapFragment.this.getChildFragmentManager(), "UniqueInstanceFragment");
                            }
                        }
                    } else
                        MapUtils.showToastText(SurveyMapFragment.this.getContext(), R.drawable.shape_icon, SurveyMapFragment.this.getString(R.string.errorremovingshape), Toast.LENGTH_LONG);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onAreaDetailsLoaded(SurveyPlan surveyPlan, String tag) {
            if (tag.equals(SurveyMapFragment.getRequestTag())) {
                SurveyMapFragment.setLoading(SurveyMapFragment.this, false, 1);
                // A loaded plan replaces the current survey with a new one holding only this plan.
                SurveyMapFragment.setSurvey(SurveyMapFragment.this, new Survey());
                // The plan is given a fixed type and fixed line and fill colours before display,
                // whatever it held when loaded.
                surveyPlan.setMarker(1);
                surveyPlan.setLineColor(Color.rgb(216, 255, 0));
                surveyPlan.setMarkerColor(Color.rgb(84, 255, 136));
                SurveyMapFragment.getSurvey(SurveyMapFragment.this).getAreas().add(surveyPlan);
                // Placeholder unit with id -1 and an empty name, so the plan goes through the
                // usual survey display.
                SurveyMapFragment.getSurvey(SurveyMapFragment.this).setSurveyInfo(new SurveyUnit(-1L, "", null, 0L, 0L, ""));
                SurveyMapFragment.showSurvey(SurveyMapFragment.this, SurveyMapFragment.getSurvey(SurveyMapFragment.this));
                if (SurveyMapFragment.isMapReady(SurveyMapFragment.this)) SurveyMapFragment.zoomToSurvey(SurveyMapFragment.this);
            }
        }

        // Only a result code of 0 reloads the data. Other codes leave the map unchanged and show
        // no message.
        @Override
        public void onPointAdded(int status, Point2 point, ShapePointLink link, String tag) {
            if (status == 0) {
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            }
        }

        @Override
        public void onPointsLoaded(int status, Shape shape, ArrayList points, int position, String tag) {
            if (status == 0) {
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            }
        }

        @Override
        public void onAreaAdded(int status, ArItem area, AreaStyle style, String tag) {
            if (status == 0) {
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            }
        }

        @Override
        public void onSubsurveyAdded(int status, SurveyUnit survey, SurveyItem surveyItem, String tag) {
            if (status == 0) {
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            }
        }

        @Override
        public void onSurveyAdded(int status, SurveyUnit survey, String tag) {
            if (status == 0) {
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            }
        }

        @Override
        public void onEntityAdded(int status, Entity entity, Attribute attribute, String tag) {
            if (status == 0) {
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            }
        }

        // Status changes do not change the map.
        @Override
        public void onStatusChanged(int status) {

        }

        @Override
        public void onPointCreated(int status, Point2 point, ShapePointLink link, String tag) {
            if (status == 0) {
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            }
        }

        @Override
        public void onShapeAdded(int status, Shape shape, PlacedEntity link, String tag) {
            if (status == 0) {
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            }
        }

        @Override
        public void onPointRemoved(int status, Point2 point, ShapePointLink link, String tag) {
            if (status == 0) {
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            }
        }

        @Override
        public void onSurveyDeleted(int status, SurveyUnit survey, String tag) {
            if (status == 0) {
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            }
        }

        // A reset does not change the map. The shown survey stays until another load replaces it.
        public void onMapLoaded()
        {
        }

        @Override
        public void onEntityCreated(int status, Entity entity, Attribute attribute, String tag) {
            if (status == 0) {
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            }
        }

        @Override
        public void onShapeCreated(int status, Shape shape, PlacedEntity link, String tag) {
            if (status == 0) {
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            }
        }

        @Override
        public void onEntityRemoved(int status, Entity entity, Attribute attribute, String tag) {
            if (status == 0) {
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            }
        }

        @Override
        public void onAreaCreated(int status, ArItem area, AreaStyle style, String tag) {
            if (status == 0) {
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            }
        }

        @Override
        public void onSubsurveyRemoved(int status, SurveyUnit survey, SurveyItem surveyItem, String tag)
        {
            if (status == 0) {
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            }
        }

        @Override
        public void onAreaRemoved(int status, ArItem area, AreaStyle style, String tag)
        {
            if (status == 0) {
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            }
        }

        @Override
        public void onShapeRemoved(int status, Shape shape, PlacedEntity link, String tag)
        {
            if (status == 0) {
                SurveyMapFragment.reloadData(SurveyMapFragment.this);
            }
        }
    };

    public static final String TAG = "SurveyMapFragment";

    /**
     * Holds 0 until configureMap runs, then the toolbar height plus margin in pixels.
     */
    public int mapPadding = 0;

    // Wraps a scheduleRedraw call so it can be posted with runOnUiThread. The loader posts it with
    // true when a stage starts and false when it ends, using the same position: 5 around the
    // unzip, 6 around parsing.
    public class DelayedUpdateTask implements Runnable
    {
        public final boolean redraw;
        public final int cancelMarker;

        public DelayedUpdateTask(boolean enabled, int position)
        {
            super();
            this.redraw = enabled;
            this.cancelMarker = position;
        }
        @Override
        public void run() {
            SurveyMapFragment.scheduleRedraw(SurveyMapFragment.this, redraw, cancelMarker);
        }
    }

    /**
     * Declination sets the bearing before refreshBearing runs, so the refresh uses the new value.
     */
    public final OrientationSensorTracker.OrientationCallback mapEventListener = new OrientationSensorTracker.OrientationCallback() {
        @Override
        public void onDeclinationChanged(double declination) {
            SurveyMapFragment.setBearing(SurveyMapFragment.this, (float) declination);
            SurveyMapFragment.refreshBearing(SurveyMapFragment.this);
        }

        @Override
        public void onOrientationChanged(float bearing, float x, float y, float[] rotationMatrix, float[] orientationValues,
                                         float[] rotationValues) {
            // Only the bearing and the x value are passed on. The rotation and orientation arrays
            // are ignored.
            SurveyMapFragment.panBy(SurveyMapFragment.this, bearing, x);
        }
    };

    public final LocationTracker.TrackerListener trackingListener = new LocationTracker.TrackerListener() {
        @Override
        public void onFlagChanged(int status, boolean available) {
            LocationTracker manager = MyApplication.locationTracker;
            if (manager != null) {
                SurveyMapFragment.setFixFlag(SurveyMapFragment.this, manager.hasFix());
                SurveyMapFragment.setPendingRequest(SurveyMapFragment.this, MyApplication.locationTracker.getFixType());
                SurveyMapFragment.resetViews(SurveyMapFragment.this);
                SurveyMapFragment.updateStatusViews(SurveyMapFragment.this);
            }
            // Runs even when the survey manager is null, so the tracker state is refreshed in
            // every case.
            SurveyMapFragment.refreshTrackerState(SurveyMapFragment.this);
            if (SurveyMapFragment.isTrackerEnabled(SurveyMapFragment.this)) {
                if (SurveyMapFragment.isFollowing(SurveyMapFragment.this)) {
                    SurveyMapFragment.moveCamera(SurveyMapFragment.this,
                            SurveyMapFragment.getTouchX(SurveyMapFragment.this), SurveyMapFragment.getTouchY(SurveyMapFragment.this),
                            SurveyMapFragment.getCameraLeft(SurveyMapFragment.this), SurveyMapFragment.getCameraTop(SurveyMapFragment.this),
                            SurveyMapFragment.getCameraRight(SurveyMapFragment.this), SurveyMapFragment.getCameraBottom(SurveyMapFragment.this),
                            SurveyMapFragment.getCameraZoomX(SurveyMapFragment.this), SurveyMapFragment.getCameraZoomY(SurveyMapFragment.this));
                }
                // Both branches move to the end point. With cross view active it always happens;
                // otherwise only when there is at least one marker or the map height is non-zero.
                if (SurveyMapFragment.isCrossViewActive(SurveyMapFragment.this)) {
                    moveToEnd();
                } else if (SurveyMapFragment.getMarkerCount(SurveyMapFragment.this) != 0
                        || SurveyMapFragment.getMapHeight(SurveyMapFragment.this) != 0) {
                    moveToEnd();
                }
            } else {
                // With the tracker disabled the overlay is cleared and the camera is left where it
                // is.
                SurveyMapFragment.clearTrackerOverlay(SurveyMapFragment.this);
            }
        }

        // Converts the stored end coordinates with the current map layer and pending request
        // before moving, so a layer change between fixes is honoured.
        private void moveToEnd() {
            double displayLatitude = MapUtils.addPointLatitude(SurveyMapFragment.getEndX(SurveyMapFragment.this),
                    SurveyMapFragment.getMapLayer(SurveyMapFragment.this), SurveyMapFragment.getPendingRequest(SurveyMapFragment.this));
            double displayLongitude = MapUtils.addPointLongitude(SurveyMapFragment.getEndY(SurveyMapFragment.this),
                    SurveyMapFragment.getMapLayer(SurveyMapFragment.this), SurveyMapFragment.getPendingRequest(SurveyMapFragment.this));
            SurveyMapFragment.moveMapTo(SurveyMapFragment.this, displayLatitude, displayLongitude,
                    SurveyMapFragment.getStartX(SurveyMapFragment.this), SurveyMapFragment.getStartY(SurveyMapFragment.this),
                    SurveyMapFragment.getSpanX(SurveyMapFragment.this), SurveyMapFragment.getSpanY(SurveyMapFragment.this),
                    SurveyMapFragment.getCenterLatitude(SurveyMapFragment.this), SurveyMapFragment.getCenterLongitude(SurveyMapFragment.this),
                    SurveyMapFragment.getMarkerCount(SurveyMapFragment.this), SurveyMapFragment.getMapHeight(SurveyMapFragment.this));
        }

        @Override
        public void onConverged(double convergenceLatitude, double convergenceLongitude, double originLatitude, double originLongitude,
                                double spanLatitude, double spanLongitude, double deltaLatitude, double deltaLongitude, int totalSatellites,
                                int usedSatellites) {
            // The raw convergence coordinates are stored before conversion, so moveToEnd can
            // convert them again later with whatever map layer and pending request are current
            // then.
            SurveyMapFragment.setEndX(SurveyMapFragment.this, convergenceLatitude);
            SurveyMapFragment.setEndY(SurveyMapFragment.this, convergenceLongitude);
            double displayLatitude = MapUtils.addPointLatitude(convergenceLatitude, SurveyMapFragment.getMapLayer(SurveyMapFragment.this),
                    SurveyMapFragment.getPendingRequest(SurveyMapFragment.this));
            double displayLongitude = MapUtils.addPointLongitude(convergenceLongitude, SurveyMapFragment.getMapLayer(SurveyMapFragment.this),
                    SurveyMapFragment.getPendingRequest(SurveyMapFragment.this));
            SurveyMapFragment.setMapBounds(SurveyMapFragment.this, displayLatitude, displayLongitude, originLatitude, originLongitude,
                    spanLatitude, spanLongitude, deltaLatitude, deltaLongitude, totalSatellites, usedSatellites);
        }

        @Override
        public void onFixStatusChanged(int value1, int value2, int value3) {
            // The map layer is reloaded first because the fix flag, pending request and view
            // resets that follow depend on the current layer.
            SurveyMapFragment.setMapLayer(SurveyMapFragment.this, MapUtils.loadSettings(getContext()));
            SurveyMapFragment.setFixFlag(SurveyMapFragment.this, MyApplication.locationTracker.hasFix());
            SurveyMapFragment.setPendingRequest(SurveyMapFragment.this, MyApplication.locationTracker.getFixType());
            SurveyMapFragment.resetViews(SurveyMapFragment.this);
            SurveyMapFragment.updateStatusViews(SurveyMapFragment.this);
        }

        @Override
        public void onEstimates(double convergenceLatitude, double convergenceLongitude, double originLatitude, double originLongitude,
                                   double spanLatitude, double spanLongitude, double deltaLatitude, double deltaLongitude, int totalSatellites,
                                   int usedSatellites) {
            // Cross-view coordinates are kept unconverted, while the map itself moves to the
            // converted position.
            SurveyMapFragment.setCrossViewLatitude(SurveyMapFragment.this, convergenceLatitude);
            SurveyMapFragment.setCrossViewLongitude(SurveyMapFragment.this, convergenceLongitude);
            double displayLatitude = MapUtils.addPointLatitude(convergenceLatitude, SurveyMapFragment.getMapLayer(SurveyMapFragment.this),
                    SurveyMapFragment.getPendingRequest(SurveyMapFragment.this));
            double displayLongitude = MapUtils.addPointLongitude(convergenceLongitude, SurveyMapFragment.getMapLayer(SurveyMapFragment.this),
                    SurveyMapFragment.getPendingRequest(SurveyMapFragment.this));
            SurveyMapFragment.moveMapTo(SurveyMapFragment.this, displayLatitude, displayLongitude, originLatitude, originLongitude,
                    spanLatitude, spanLongitude, deltaLatitude, deltaLongitude, totalSatellites, usedSatellites);
        }

        @Override
        public void onEvent(int evCode) {
            // -5 ends with a full reloadMap, while -1 and 1 only refreshMap after the same GNSS
            // snapshot. 20 (a fix) and 22 (the first fix) set the fix flags, refresh the menu and
            // reset the views, and 21 clears the fix. Any other code is ignored.
            switch (evCode) {
                case -5: {
                    LocationTracker manager = MyApplication.locationTracker;
                    if (manager != null) {
                        SurveyMapFragment.applyGnssSnapshot(SurveyMapFragment.this, manager.getSatellites(),
                                MyApplication.locationTracker.getUsedSatCounts(), MyApplication.locationTracker.getVisibleSatCounts(),
                                MyApplication.locationTracker.getVisibleTotal(), MyApplication.locationTracker.getUsedTotal());
                        SurveyMapFragment.applyLayerVisibility(SurveyMapFragment.this, MyApplication.locationTracker.getConstellationUsed());
                        SurveyMapFragment.updateRenderState(SurveyMapFragment.this, MyApplication.locationTracker.getConstellationFixType(),
                                MyApplication.locationTracker.getSnrSums());
                        SurveyMapFragment.reloadMap(SurveyMapFragment.this);
                    }
                    break;
                }
                case -1:
                case 1: {
                    LocationTracker manager = MyApplication.locationTracker;
                    if (manager != null) {
                        SurveyMapFragment.applyGnssSnapshot(SurveyMapFragment.this, manager.getSatellites(),
                                MyApplication.locationTracker.getUsedSatCounts(), MyApplication.locationTracker.getVisibleSatCounts(),
                                MyApplication.locationTracker.getVisibleTotal(), MyApplication.locationTracker.getUsedTotal());
                        SurveyMapFragment.applyLayerVisibility(SurveyMapFragment.this, MyApplication.locationTracker.getConstellationUsed());
                        SurveyMapFragment.updateRenderState(SurveyMapFragment.this, MyApplication.locationTracker.getConstellationFixType(),
                                MyApplication.locationTracker.getSnrSums());
                        SurveyMapFragment.refreshMap(SurveyMapFragment.this);
                    }
                    break;
                }
                case 22:
                case 20:
                    SurveyMapFragment.refreshLayers(SurveyMapFragment.this);
                    SurveyMapFragment.setTouchDragging(SurveyMapFragment.this, true);
                    SurveyMapFragment.setMultiTouch(SurveyMapFragment.this, true);
                    SurveyMapFragment.resetViews(SurveyMapFragment.this);
                    break;
                case 21:
                    SurveyMapFragment.refreshLayers(SurveyMapFragment.this);
                    SurveyMapFragment.setTouchDragging(SurveyMapFragment.this, false);
                    break;
            }
        }

        @Override
        public void onLocationUpdate(double latitude, double longitude, double accuracyH, double accuracyV, double declination, long time,
                                     double bearing, double speed, double hdop, int num, int numVisible) {
            // The raw latitude and longitude are kept as the touch position, which onStatusChanged
            // reads back when following the user.
            SurveyMapFragment.setTouchX(SurveyMapFragment.this, latitude);
            SurveyMapFragment.setTouchY(SurveyMapFragment.this, longitude);
            double displayLatitude = MapUtils.addPointLatitude(latitude, SurveyMapFragment.getMapLayer(SurveyMapFragment.this),
                    SurveyMapFragment.getPendingRequest(SurveyMapFragment.this));
            double displayLongitude = MapUtils.addPointLongitude(longitude, SurveyMapFragment.getMapLayer(SurveyMapFragment.this),
                    SurveyMapFragment.getPendingRequest(SurveyMapFragment.this));
            SurveyMapFragment.moveCamera(SurveyMapFragment.this, displayLatitude, displayLongitude, accuracyH, accuracyV, declination,
                    bearing, speed, hdop);
        }

        @Override
        public void onConstellationStats(int[] constellations, float[] signals, float[] sortedSignals) {
            // The signals argument is not used. The fix types in constellations are applied
            // together with the sorted signals.
            SurveyMapFragment.updateRenderState(SurveyMapFragment.this, constellations, sortedSignals);
        }

        @Override
        public void onConstellationFix(GnssConstellation constellation, boolean hasFix) {
            // The constellation and its fix state are not used. All used-constellation flags are
            // re-read from the survey manager instead.
            SurveyMapFragment.applyLayerVisibility(SurveyMapFragment.this, MyApplication.locationTracker.getConstellationUsed());
        }

        @Override
        public void onSatellites(ArrayList satellites, int visible, int used, int[] visibleCounts, int[] usedCounts, int visibleTotal,
                                 int usedTotal) {
            SurveyMapFragment.applyGnssSnapshot(SurveyMapFragment.this, satellites, visibleCounts, usedCounts, visibleTotal, usedTotal);
        }
    };

    /**
     * Forwards location-monitor on/off changes to the static handler, bound to this fragment
     * instance.
     */
    public final LocationMonitor.Listener settingsListener = new LocationMonitor.Listener() {
        @Override
        public void onNetworkChanged(boolean enabled) {
            SurveyMapFragment.onLocationMonitorChanged(SurveyMapFragment.this, enabled);
        }
    };


    /**
     * The ids go into the fragment arguments, which Android restores when it recreates the
     * fragment.
     */
    public static SurveyMapFragment newInstance(long surveyId, long areaId, long routeId){
        SurveyMapFragment smf = new SurveyMapFragment();
        Bundle args = new Bundle();
        args.putLong("surveyId", surveyId);
        args.putLong("areaId", areaId);
        args.putLong("routeId", routeId);
        smf.setArguments(args);
        return smf;
    }

    @Override
    public void onBack2(SurveyUnit parent, String message) {
        // Both this and onSurveyPicked open the same dialog tag. The request string is what
        // separates a subsurvey request from a point request.
        ChooseParentDialogFragment.newInstance(
                parent, 0, 0, false,
                TAG + ".addNewSubsurveyRequest"
        ).show(getChildFragmentManager(), "ChooseParentDialogFragment");
    }

    /**
     * Returns null and adds nothing while googleMap is not set. Names are joined without
     * separators, so their lengths come first to allow splitting them back apart. With averages
     * {12.5, 340.6, 1.2, 0.8}, 4 points, parent "A", survey "Srv" and shape "Roof", the snippet is
     * "3,12.5,341,1.2,0.8,4,1,3,4,ASrvRoof". Only the second average is rounded to a whole number,
     * with Locale.US so the decimal mark never depends on the device locale.
     */
    public final Marker addAreaMarker(LatLng position, double[] averageCoordinates, SurveyUnit parent, Entity parentSurvey, Shape shape, int pointsCount) {
        if (googleMap != null) {
            // snippet: type 3, averaged values, counts, name lengths, then the concatenated names
            return googleMap.addMarker(
                    new MarkerOptions()
                    .position(new LatLng(position.latitude, position.longitude))
                    .alpha(0f)
                    .draggable(false)
                    .zIndex(5f)
                    .title("" + shape.getLabel())
                    .snippet("3," + averageCoordinates[0] + "," + String.format(Locale.US, "%.0f", averageCoordinates[1]) +
                            "," + averageCoordinates[2] + "," + averageCoordinates[3] + "," + pointsCount + "," +
                            parent.getLabel().length() + "," + parentSurvey.getLabel().length() + "," + shape.getLabel().length() + "," +
                            parent.getLabel() + parentSurvey.getLabel() + shape.getLabel())
                    .flat(true)
                    .anchor(0.5f, 0.5f)
                    .infoWindowAnchor(0.5f, 0.5f)
            );
        } else return null;
    }

    /**
     * Does nothing until rootView exists. The title is only rewritten when nothing is selected, so
     * a selection title stays in place. The toolbar is hidden while measuring.
     */
    public final void setupToolbar() {
        if (rootView != null) {
            ((Toolbar)rootView.findViewById(R.id.TB_map)).inflateMenu(R.menu.map_menu);
            ((Toolbar)rootView.findViewById(R.id.TB_map))
                    .setNavigationOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // onCancelled is only forwarded when isAdded() returns true.
                            if (SurveyMapFragment.this.isAdded()) {
                                SurveyMapFragment.getMapActionListener(SurveyMapFragment.this).onCancelled();
                            }
                        }
                    });
            if (!hasSelection) { updateToolbarTitle(); }
            rootView.findViewById(R.id.TB_map).setVisibility((measuring)?View.GONE:View.VISIBLE);
        }
    }

    /**
     * Ignored until the map exists, and followUser then keeps its old value.
     */
    public final void setFollowUser(boolean follow) {
        if (googleMap != null) {
            followUser = follow;
            // Turning following off also hides labels, unless reference points are shown.
            if (!follow && !displayRefpoints) displayLabels = false;
            // Set before refreshViews so that refresh picks up the pending redraw.
            needsRedraw = true;
            requestMapRefresh();
        }
    }

    @Override
    public void onSurveyPicked(SurveyUnit parent, String message) {
        ChooseParentDialogFragment.newInstance(
                parent, 3, 2, false,
                TAG + ".addNewPointRequest"
        ).show(getChildFragmentManager(), "ChooseParentDialogFragment");
    }

    /**
     * Snippet layout is "5,latLng,formatted distance,parent name,point name". The parent name is
     * replaced by "-" whenever mode is not 0, e.g. latLng 2 with mode 1 and point "P1" gives
     * "5,2,<distance>,-,P1". mapSettings must be set once googleMap is, because its units are read
     * here.
     */
    public final Marker addPointMarker(LatLng position, SurveyUnit parent, ArItem point, double descriptionResource, int latLng) {
        if (googleMap != null) {
            return googleMap.addMarker(
                    new MarkerOptions()
                    .position(new LatLng(position.latitude, position.longitude))
                    .alpha(0f)
                    .draggable(false)
                    .zIndex(5f)
                    .title("" + point.getLabel())
                    .snippet("5," + latLng + "," +
                            MapUtils.formatDistance(getContext(), mapSettings.units, descriptionResource, 2, true) + "," +
                            (mode == 0 ? parent.getLabel() : "-") + "," + point.getLabel())
                    .flat(true)
                    .anchor(0.5f, 0.5f)
                    .infoWindowAnchor(0.5f, 0.5f)
            );
        } else return null;
    }

    /**
     * Does nothing before rootView exists. Each container gets its own transition, and parent
     * hierarchy animation is off so the animation stays inside that container.
     */
    public final void setupLayoutTransitions() {
        if (rootView != null) {
            ViewGroup mapbbButtons = (ViewGroup)rootView.findViewById(R.id.map_bb_buttons);

            LayoutTransition layoutTrans2 = new LayoutTransition();
            mapbbButtons.setLayoutTransition(layoutTrans2);
            // LayoutTransition leaves CHANGING off by default, so it has to be enabled explicitly.
            layoutTrans2.enableTransitionType(LayoutTransition.CHANGING);
            // The button bar does not animate siblings shifting when a child appears or
            // disappears. Only the child itself and plain layout changes animate.
            layoutTrans2.disableTransitionType(LayoutTransition.CHANGE_APPEARING);
            layoutTrans2.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
            layoutTrans2.enableTransitionType(LayoutTransition.APPEARING);
            layoutTrans2.enableTransitionType(LayoutTransition.DISAPPEARING);
            layoutTrans2.setStartDelay(LayoutTransition.CHANGING, 0);
            layoutTrans2.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
            layoutTrans2.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
            layoutTrans2.setStartDelay(LayoutTransition.APPEARING, 0);
            // Disappearing buttons wait 100 ms before fading, and every animation in this bar
            // lasts 100 ms.
            layoutTrans2.setStartDelay(LayoutTransition.DISAPPEARING, 100);
            layoutTrans2.setDuration(LayoutTransition.CHANGING, 100);
            layoutTrans2.setDuration(LayoutTransition.CHANGE_APPEARING, 100);
            layoutTrans2.setDuration(LayoutTransition.CHANGE_DISAPPEARING, 100);
            layoutTrans2.setDuration(LayoutTransition.APPEARING, 100);
            layoutTrans2.setDuration(LayoutTransition.DISAPPEARING, 100);
            layoutTrans2.setAnimateParentHierarchy(false);

            // The measuring cards container animates all five transition types.
            LayoutTransition layoutTrans3 = new LayoutTransition();
            ((RelativeLayout)rootView.findViewById(R.id.mapview_RL_measuringcards)).setLayoutTransition(layoutTrans3);
            layoutTrans3.enableTransitionType(LayoutTransition.CHANGING);
            layoutTrans3.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
            layoutTrans3.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
            layoutTrans3.enableTransitionType(LayoutTransition.APPEARING);
            layoutTrans3.enableTransitionType(LayoutTransition.DISAPPEARING);
            layoutTrans3.setStartDelay(LayoutTransition.CHANGING, 300);
            layoutTrans3.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
            layoutTrans3.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
            layoutTrans3.setStartDelay(LayoutTransition.APPEARING, 300);
            layoutTrans3.setStartDelay(LayoutTransition.DISAPPEARING, 300);
            layoutTrans3.setAnimateParentHierarchy(false);

            // The settings panel also animates all five transition types.
            LayoutTransition layoutTrans4 = new LayoutTransition();
            ((LinearLayout)rootView.findViewById(R.id.mapview_LL_settings)).setLayoutTransition(layoutTrans4);
            layoutTrans4.enableTransitionType(LayoutTransition.CHANGING);
            layoutTrans4.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
            layoutTrans4.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
            layoutTrans4.enableTransitionType(LayoutTransition.APPEARING);
            layoutTrans4.enableTransitionType(LayoutTransition.DISAPPEARING);
            layoutTrans4.setStartDelay(LayoutTransition.CHANGING, 300);
            layoutTrans4.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
            layoutTrans4.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
            layoutTrans4.setStartDelay(LayoutTransition.APPEARING, 300);
            layoutTrans4.setStartDelay(LayoutTransition.DISAPPEARING, 300);
            layoutTrans4.setAnimateParentHierarchy(false);
        }
    }

	// The same map as googleMap, under the name some of the drawing code reads.
	public GoogleMap map;

	public boolean cameraPositionSet = false;
	public boolean zoomPending = false;

	//The first zoom moves the camera without animation
	public boolean firstZoom = true;

	public boolean stayCentered = true;

	public boolean centered = false;

	public boolean followLocation = false;

	public boolean googleOffsetEnabled = false;

	public boolean gnssEnabled = false;

	public boolean locationListening = false;

	public boolean compassEnabled = false;

	//Marker of the last measured position
	public Marker positionMarker;

	public double lastAltitude, lastHeight, lastMinHorizontalAccuracy, lastMaxHorizontalAccuracy, lastMinVerticalAccuracy, lastMaxVerticalAccuracy;
	public int lastTotalSpaceVehicles, lastSpaceVehiclesInLastState;

	//Selected feature
	public SurveyUnit selectedSurveyUnit = null;
    public Entity selectedEntity = null;
	public Shape selectedShape = null;

	public boolean uiReady = false;

	public boolean indirectPointActive = false;

	//Current EPSG code
	public int epsgCode = 4326;

	public boolean gnssTypeInfoExists = false;

	/**
	 * These arrays hold one entry per constellation and have six entries, the same as
	 * gnssTypeExists.
	 */
	public int [] constellationStates = {1, 1, 1, 1, 1, 1};
	public int [] satellitesInView = {0, 0, 0, 0, 0, 0};
	public int [] satellitesUsed = {0, 0, 0, 0, 0, 0};

	public float [] constellationUncertainties = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};

	public int totalSatellitesInView;
	public int totalSatellitesUsed;

	public final Paint textPaint = new Paint();

	public final FullPoint lastPoint = new FullPoint();

	public AppSettings settings;

	public final void setFollowLocation(boolean follow) {
		if (map != null) {
			followLocation = follow;
			if (!stayCentered && !follow)
				centered = false;
			// Setting this makes zoomToBounds do nothing from now on, because it only acts while
			// no camera position has been set.
			cameraPositionSet = true;
			reloadMapData();
		}
	}

	@Override
	public void onTypeSelected(int returnCode, int requestCode, int indirectType, String callInfo) {
		// Only 0 continues and -2 reports a cancel. Any other return code is ignored.
		if (returnCode != -2) {
			if (returnCode == 0) {
				int parentType;
				// The incoming callInfo is replaced, and the parent chooser reports back under
				// this fragment's TAG plus a request suffix.
				callInfo = TAG;
				switch (indirectType) {
					case 0:
						parentType = 2;
						callInfo += ".addIndirectPoint1PRequest";
						break;
					case 1:
						parentType = 2;
						callInfo += ".addIndirectPoint2PDRequest";
						break;
					case 2:
						parentType = 2;
						callInfo += ".addIndirectPoint2PARequest";
						break;
					case 3:
						parentType = 2;
						callInfo += ".addIndirectPoint3PRequest";
						break;
					case 7:
						parentType = 1;
						callInfo += ".addParallelLine2P";
						break;
					case 8:
						parentType = 1;
						callInfo += ".addParallelLine3P";
						break;
					// Unlisted types use parent type 1 and leave callInfo as the bare TAG, without
					// a suffix.
					default:
						parentType = 1;
						break;
				}
				ChooseParentDialogFragment.newInstance(surveyData.getSurveyInfo(), 3, parentType, true, callInfo)
						.show(getChildFragmentManager(), "ChooseParentDialogFragment");
			}
		} else {
			//Request 0 is an indirect point, any other a parallel line
			if (requestCode == 0)
				MapUtils.showToastText(getContext(), R.drawable.ic_indirect, getString(R.string.addindirectpointcancelled), Toast.LENGTH_LONG);
			else
				MapUtils.showToastText(getContext(), R.drawable.ic_parallel, getString(R.string.parallellinecancelled), Toast.LENGTH_LONG);
		}
	}

	public final Marker addDistanceMarker(Point2 startPoint, Point2 endPoint) {
		if (map != null) {
			float[] array = new float[2];
			// results[0] is the distance in metres and results[1] the initial bearing in degrees,
			// in the range -180 to 180.
			Location.distanceBetween(startPoint.getLatitude(), startPoint.getLongitude(), endPoint.getLatitude(), endPoint.getLongitude(), array);

			String distanceText = MapUtils.formatDistanceFloat(getContext(), mapSettings.units, array[0], 2, true);
			String value = array[1]+"";

			String startPointInfo = startPoint.getLabel()+" ["+startPoint.getId()+"]";
			String endPointInfo = endPoint.getLabel()+" ["+endPoint.getId()+"]";

			Rect bounds = new Rect();
			textPaint.getTextBounds(distanceText, 0, distanceText.length(), bounds);
			// A negative inset grows the rectangle, so the bitmap gains one descent of height at
			// both top and bottom.
			bounds.inset(0, (int)-textPaint.descent());
			Bitmap bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// The baseline is raised by the descent so that descenders stay inside the bitmap.
			canvas.drawText(distanceText, canvas.getWidth() / 2, canvas.getHeight() - textPaint.descent(), textPaint);

			// The label sits at the plain average of the two latitudes and longitudes.
			LatLng location = new LatLng((startPoint.getLatitude() + endPoint.getLatitude()) / 2.0, (startPoint.getLongitude() + endPoint.getLongitude()) / 2.0);

			// The snippet is "1,distance,bearing,startLength,endLength,start+end". The two lengths
			// let a reader split the joined names even if they contain commas. For example, "P1
			// [T]" and "P2 [T]" give "...,6,6,P1 [T]P2 [T]".
			return map.addMarker(new MarkerOptions().position(MapUtils.addGoogleOffset(location, mapSettings, googleOffsetEnabled)).icon(BitmapDescriptorFactory.fromBitmap(bitmap)).zIndex(5.0f).anchor(0.5f, 1.0f).title("" + getString(R.string.surveymap_distazi))
					.rotation(array[1] + 90.0f).draggable(false).snippet("1," + distanceText + "," + value + "," + startPointInfo.length() + "," + endPointInfo.length() + "," + startPointInfo + endPointInfo).flat(true));
		}
		return null;
	}

	public final void onGnssMeasurementFinished(double latitude, double longitude, double altitude, double height, double minHorizontalAccuracy, double maxHorizontalAccuracy, double minVerticalAccuracy, double maxVerticalAccuracy, int totalNumberOfSpaceVehicles, int numberOfSpaceVehiclesInLastState) {

		// Before the UI is ready the whole result is dropped: no stored values, no finishedAveraging
		// and no dialog.
		if (uiReady) {
			// The marker and lastPoint need both counts above zero, but the dialog below only
			// needs their sum to be non-zero. With exactly one count at zero, the dialog opens
			// while the marker stays hidden.
			if (totalNumberOfSpaceVehicles > 0 && numberOfSpaceVehiclesInLastState > 0) {
				positionMarker = addOrUpdateMarker(positionMarker, latitude, longitude, 2);
				accuracyReached = true;
				lastPoint.setGeodeticDefault(mapSettings.crsCode, "", latitude, longitude, altitude, height);
			} else {
				accuracyReached = false;
			}

			setSurveyMode(false);

			finishedAveraging = true;

			lastLatitude = latitude;
			lastLongitude = longitude;
			lastAltitude = altitude;
			lastHeight = height;
			lastMinHorizontalAccuracy = minHorizontalAccuracy;
			lastMaxHorizontalAccuracy = maxHorizontalAccuracy;
			lastMinVerticalAccuracy = minVerticalAccuracy;
			lastMaxVerticalAccuracy = maxVerticalAccuracy;
			lastTotalSpaceVehicles = totalNumberOfSpaceVehicles;
			lastSpaceVehiclesInLastState = numberOfSpaceVehiclesInLastState;
			lastFixTime = System.currentTimeMillis();

			updateAccuracyViews();
			updateTextColors();
			setGetPointAnimating(false);

			if (totalNumberOfSpaceVehicles + numberOfSpaceVehiclesInLastState != 0) {
				showNewGnssPointDialog(lastLatitude, lastLongitude, lastAltitude, lastHeight, lastMinHorizontalAccuracy, lastMinVerticalAccuracy, lastMaxVerticalAccuracy, lastTotalSpaceVehicles, lastSpaceVehiclesInLastState, lastFixTime);
			} else {
				MapUtils.showToastText(getContext(), R.drawable.point_icon2, getString(R.string.newgnsspointnodata), Toast.LENGTH_LONG);
			}
		}
	}

	/**
	 * GNSS, location listening and the compass form a chain. Turning GNSS off also turns off
	 * listening and, through it, the compass. The flag is written only after that cascade.
	 */
	public final void setGnssEnabled(boolean enabled) {
		if (enabled) {
			setGpsTracking(true);
		} else {
			setLocationListening(false);
		}

		followEnabled = enabled;
	}

	public final Marker addShapeInfoMarker(LatLng latLng, float[] array, SurveyUnit surveyUnit, Entity entity, Shape shape, int index) {
		if (map != null) {
			// Locale.US keeps the rounded value in ASCII digits whatever the device locale is. The
			// other numbers are joined with the locale-independent default conversion.
			return map.addMarker(new MarkerOptions().position(new LatLng(latLng.latitude, latLng.longitude)).alpha(0.0f).draggable(false).zIndex(5.0f).title("" + shape.getLabel()).snippet("4," + array[0] + "," + String.format(Locale.US, "%.0f", array[1]) + "," + array[2] + "," + array[3] + "," + index + "," + surveyUnit.getLabel().length() + "," + entity.getLabel().length() + "," + shape.getLabel().length() + "," + surveyUnit.getLabel() + entity.getLabel() + shape.getLabel()).flat(true).infoWindowAnchor(0.5f, 0.5f).anchor(0.5f, 0.5f));
		}
		return null;
	}

	public final void updateGnssMenuLamp() {
		if (rootView != null) {
			Menu menu = ((Toolbar)rootView.findViewById(R.id.TB_map)).getMenu();
			if (menu != null && MyApplication.locationTracker != null) {
				if (MyApplication.locationTracker.isGpsActive()) {
					menu.findItem(R.id.map_action_gnss).setVisible(true);
					if (MyApplication.locationTracker.isGnssAvailableFlag()) {
						((ImageView)menu.findItem(R.id.map_action_gnss).getActionView().findViewById(R.id.map_gnss_lamp)).setImageResource(R.drawable.lamp_green);
					} else {
						((ImageView)menu.findItem(R.id.map_action_gnss).getActionView().findViewById(R.id.map_gnss_lamp)).setImageResource(R.drawable.lamp_red);
					}
				} else {
					menu.findItem(R.id.map_action_gnss).setVisible(false);
				}
			}
		}
	}

	/**
	 * Listening needs GNSS, so enabling it turns GNSS on. setGnssEnabled(true) does not call back
	 * here, so the calls cannot loop.
	 */
	public final void setLocationListening(boolean enabled) {
		if (enabled) {
			setGnssEnabled(true);
			if (MyApplication.sensorTracker != null)
				MyApplication.sensorTracker.start(TAG);
		} else {
			if (MyApplication.sensorTracker != null) {
				MyApplication.sensorTracker.stop(TAG);
			}
			setCompassEnabled(false);
		}

		rotateEnabled = enabled;
	}

	public final Marker addParallelLineMarker(LatLng latLng, int lineNumber) {
		if (map != null) {
			// The leading number of the snippet tells the marker kinds apart: 1 for distance, 4
			// for shape info and 7 for a parallel line.
			return map.addMarker(new MarkerOptions().position(new LatLng(latLng.latitude, latLng.longitude)).alpha(0.0f).draggable(false).zIndex(5.0f).title(getString(R.string.parallelline) + " " + lineNumber).snippet("7," + lineNumber).flat(true).infoWindowAnchor(0.5f, 0.5f).anchor(0.5f, 0.5f));
		}
		return null;
	}

	/**
	 * The marker and stored values change only when the UI is ready, but the accuracy views are
	 * refreshed either way. lastFixTime is set only when a measurement finishes.
	 */
	public final void onGnssMeasurementUpdated(double latitude, double longitude, double altitude, double height, double minHorizontalAccuracy, double maxHorizontalAccuracy, double minVerticalAccuracy, double maxVerticalAccuracy, int totalNumberOfSpaceVehicles, int numberOfSpaceVehiclesInLastState) {
		if (uiReady) {
			positionMarker = addOrUpdateMarker(positionMarker, latitude, longitude, 2);
			accuracyReached = true;
			lastPoint.setGeodeticDefault(mapSettings.crsCode, "", latitude, longitude, altitude, height);

			lastLatitude = latitude;
			lastLongitude = longitude;
			lastAltitude = altitude;
			lastHeight = height;
			lastMinHorizontalAccuracy = minHorizontalAccuracy;
			lastMaxHorizontalAccuracy = maxHorizontalAccuracy;
			lastMinVerticalAccuracy = minVerticalAccuracy;
			lastMaxVerticalAccuracy = maxVerticalAccuracy;
			lastTotalSpaceVehicles = totalNumberOfSpaceVehicles;
			lastSpaceVehiclesInLastState = numberOfSpaceVehiclesInLastState;
		}

		updateAccuracyViews();
	}

	/**
	 * Enabling the compass pulls in location listening and therefore GNSS. Disabling it leaves
	 * them running.
	 */
	public final void setCompassEnabled(boolean enabled) {
		if (enabled)
			setLocationListening(true);
		tiltEnabled = enabled;
	}

	@Override
	public void onPointResult(int resultCode, Point2 point, AbstractEntity parent, String responseData) {
		// Every result code other than 0 is reported as a cancelled add.
		if (resultCode == 0) {
			MapUtils.showToastText(getContext(), R.drawable.point_icon2, getString(R.string.surveypointadded), Toast.LENGTH_LONG);
		} else {
			MapUtils.showToastText(getContext(), R.drawable.point_icon2, getString(R.string.surveyaddpointcancelled), Toast.LENGTH_LONG);
		}
	}

	public final void zoomToBounds() {
		// zoomPending is cleared only once a map exists. A request made before that stays pending
		// and runs on a later call.
		if (zoomPending && !cameraPositionSet) {
			if (map != null) {
				// The infinities mark bounds that nothing has extended yet. In that case the
				// camera is left alone and the zoom stays pending until the survey is drawn.
				if (minLatitude != Double.POSITIVE_INFINITY && maxLatitude != Double.NEGATIVE_INFINITY && minLongitude != Double.POSITIVE_INFINITY && maxLongitude != Double.NEGATIVE_INFINITY) {
					// A single point has no extent to fit bounds to, so the camera is only moved
					// onto it. The midpoint of equal values is that point.
					if (minLatitude == maxLatitude && minLongitude == maxLongitude) {
						LatLng location = new LatLng((minLatitude + maxLatitude) / 2.0, (minLongitude + maxLongitude) / 2.0);
						if (firstZoom) {
							CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(location, map.getCameraPosition().zoom);
							map.moveCamera(cameraUpdate);
							firstZoom = false;
						} else {
							CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(location, map.getCameraPosition().zoom);
							map.animateCamera(cameraUpdate);
						}
					} else if (firstZoom) {
						CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(minLatitude, minLongitude), new LatLng(maxLatitude, maxLongitude)), getResources().getDimensionPixelSize(R.dimen.mapzoompadding));
						map.moveCamera(cameraUpdate);
						firstZoom = false;
					} else {
						CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(minLatitude, minLongitude), new LatLng(maxLatitude, maxLongitude)), getResources().getDimensionPixelSize(R.dimen.mapzoompadding));
						map.animateCamera(cameraUpdate);
					}
					zoomPending = false;
				}
			}
		}
	}

	public final void updateConstellationView() {
		GnssConstellationsView gnssConstellationsView;
		try {
			// rootView is null before the view exists and after it is gone. The caught exception
			// covers that case, and the constellation view is then simply not updated.
			if ((gnssConstellationsView = rootView.findViewById(R.id.mapview_GC_constellations)) == null) {
				return;
			}
		} catch (NullPointerException nullPointerException) {
			return;
		}
		gnssConstellationsView.setActiveConstellations(gnssTypeExists);
		gnssConstellationsView.setSignalData(constellationStates, constellationUncertainties);
		gnssConstellationsView.setCounts(satellitesInView, satellitesUsed, totalSatellitesInView, totalSatellitesUsed);
	}

	public final void setButtonHighlighted(ImageButton imageButton, boolean highlighted) {
		if (highlighted) {
			// The two-argument getColor exists only from API 23 on. Older versions need the
			// one-argument form.
			if (Build.VERSION.SDK_INT >= 23) {
				imageButton.setColorFilter(getResources().getColor(R.color.colorAccent, null));
			} else {
				imageButton.setColorFilter(getResources().getColor(R.color.colorAccent));
			}
		} else {
			imageButton.clearColorFilter();
		}
	}

	@Override
	public void onDialogAction(int returnCode, int requestCode, ArrayList list, String requiredCallInfo) {
		// An empty result or a missing first point counts as cancelled
		if (list != null && (list.size() == 0 || list.get(0) == null)) {
			returnCode = -2;
		}

		// -3 reopens the matching chooser. Requests 0 to 3 return to the indirect type dialog, and
		// 7 and 8 to the parallel line type chooser. Other request codes do nothing.
		if (returnCode != -3) {
			if (returnCode != -2) {
				if (returnCode == 0) {
					// Request 5 sends all returned points to the multi-point editor. Request 6
					// falls through to the two-point check below, which reads entries 0 and 1, so
					// its list must hold at least two points.
					if (requestCode != 5) {
						if (requestCode != 6) {
							// Only requests 5, 6 and 7 can reach the multi-point editor. Request 7
							// with at least one point sends every point there, and every other
							// request edits just the first returned point.
							if (requestCode != 7 || list.size() == 0) {
								// Only latitude, longitude, altitude, height and accuracy come
								// from the FullPoint. The remaining fields get the fixed values -1
								// and 0, empty strings and the current time.
								EditPointFragment.newInstance(surveyData, selectedObject, currentSurvey, activePoint, new Point2(-1L, ((FullPoint) list.get(0)).getName(), ((FullPoint) list.get(0)).getPhi(), ((FullPoint) list.get(0)).getLambda(), ((FullPoint) list.get(0)).getAlt(), ((FullPoint) list.get(0)).getHeight(), -1.0, -1.0, -1.0, -1.0, System.currentTimeMillis(), 0, 0, "", ""),
										measuringPositionIntoParent, true, getString(R.string.indirectpoint), TAG + ".EditIndirectPoint").show(getChildFragmentManager(), "EditPointFragment");
								return;
							}
							ArrayList<Point2> arrayList = new ArrayList<Point2>();
							for (int i = 0; i < list.size(); ++i) {
								arrayList.add(new Point2(-1L, ((FullPoint) list.get(i)).getName(), ((FullPoint) list.get(i)).getPhi(), ((FullPoint) list.get(i)).getLambda(), ((FullPoint) list.get(i)).getAlt(), ((FullPoint) list.get(i)).getHeight(), -1.0, -1.0, -1.0, -1.0, System.currentTimeMillis(), 0, 0, "", ""));
							}
							EditPointsFragment.newInstance(requestCode, surveyData, selectedObject, currentSurvey, activePoint, arrayList, measuringPositionIntoParent, true, getString(R.string.indirectpoints), TAG + ".EditIndirectPoints").show(getChildFragmentManager(), "EditPointsFragment");
							return;
						}
					} else if (list.size() != 0) {
						ArrayList<Point2> arrayList = new ArrayList<Point2>();
						for (int i = 0; i < list.size(); ++i) {
							arrayList.add(new Point2(-1L, ((FullPoint) list.get(i)).getName(), ((FullPoint) list.get(i)).getPhi(), ((FullPoint) list.get(i)).getLambda(), ((FullPoint) list.get(i)).getAlt(), ((FullPoint) list.get(i)).getHeight(), -1.0, -1.0, -1.0, -1.0, System.currentTimeMillis(), 0, 0, "", ""));
						}
						EditPointsFragment.newInstance(requestCode, surveyData, selectedObject, currentSurvey, activePoint, arrayList, measuringPositionIntoParent, true, getString(R.string.indirectpoints), TAG + ".EditIndirectPoints").show(getChildFragmentManager(), "EditPointsFragment");
						return;
					}

					//Use both points if both are valid, else the first valid one
					if (((FullPoint) list.get(0)).isInitialized() && !((FullPoint) list.get(0)).isOutOfBounds() && ((FullPoint) list.get(1)).isInitialized() && !((FullPoint) list.get(1)).isOutOfBounds()) {
						ArrayList<Point2> arrayList = new ArrayList<Point2>();
						// Every entry is copied, so a list longer than two passes all of its
						// points, not just the two that were checked.
						for (int i = 0; i < list.size(); ++i) {
							arrayList.add(new Point2(-1L, ((FullPoint) list.get(i)).getName(), ((FullPoint) list.get(i)).getPhi(), ((FullPoint) list.get(i)).getLambda(), ((FullPoint) list.get(i)).getAlt(), ((FullPoint) list.get(i)).getHeight(), -1.0, -1.0, -1.0, -1.0, System.currentTimeMillis(), 0, 0, "", ""));
						}
						EditPointsFragment.newInstance(requestCode, surveyData, selectedObject, currentSurvey, activePoint, arrayList, measuringPositionIntoParent, true, getString(R.string.indirectpoints), TAG + ".EditIndirectPoints").show(getChildFragmentManager(), "EditPointsFragment");
					} else if (((FullPoint) list.get(0)).isInitialized() && !((FullPoint) list.get(0)).isOutOfBounds()) {
						EditPointFragment.newInstance(surveyData, selectedObject, currentSurvey, activePoint, new Point2(-1L, ((FullPoint) list.get(0)).getName(), ((FullPoint) list.get(0)).getPhi(), ((FullPoint) list.get(0)).getLambda(), ((FullPoint) list.get(0)).getAlt(), ((FullPoint) list.get(0)).getHeight(), -1.0, -1.0, -1.0, -1.0, System.currentTimeMillis(), 0, 0, "", ""),
								measuringPositionIntoParent, true, getString(R.string.indirectpoint), TAG + ".EditIndirectPoint").show(getChildFragmentManager(), "EditPointFragment");
					} else {
						// This branch is also reached when neither point is valid, and the second
						// point is then passed on as it is.
						EditPointFragment.newInstance(surveyData, selectedObject, currentSurvey, activePoint, new Point2(-1L, ((FullPoint) list.get(1)).getName(), ((FullPoint) list.get(1)).getPhi(), ((FullPoint) list.get(1)).getLambda(), ((FullPoint) list.get(1)).getAlt(), ((FullPoint) list.get(1)).getHeight(), -1.0, -1.0, -1.0, -1.0, System.currentTimeMillis(), 0, 0, "", ""),
								measuringPositionIntoParent, true, getString(R.string.indirectpoint), TAG + ".EditIndirectPoint").show(getChildFragmentManager(), "EditPointFragment");
					}
				}
			}
			else {
				MapUtils.showToastText(getContext(), R.drawable.ic_indirect, getString(R.string.addindirectpointcancelled), Toast.LENGTH_LONG);
			}

		} else {
			switch (requestCode) {
				case 0:
				case 1:
				case 2:
				case 3: {
					showIndirectTypeDialog(surveyData.getSurveyInfo());
					return;
				}
				case 7:
				case 8: {
					setupParallelLineType(surveyData.getSurveyInfo());
					return;
				}
			}
		}
	}

	public final void setGnssTypes(boolean [] types) {
		// The caller's array is kept as it is, not copied, so later changes to it show up here. It
		// needs the same six entries as the other per-constellation arrays.
		gnssTypeExists = types;
		gnssTypeInfoExists = hasAnyLayerVisible();
		updateConstellationView();
	}
    public GoogleMap mMap;
    public boolean connected = false;
    public boolean simulated = false;

    public boolean isMeasuring = false;
    public boolean tempVectorAveraging = false;
    public boolean accuracyReached = false;

    /**
     * Starts or stops averaging, and only while measuring; with measuring false nothing happens,
     * not even a view refresh. The estimation calls and the drawer lock run only when calc differs
     * from the current state, but the views below are refreshed on every call.
     */
    public final void setSurveyMode(boolean calc) {
        if (measuring) {
            boolean wasAveraging = averaging;
            if (calc != wasAveraging) {
                if (calc && !wasAveraging) {
                    // Start averaging
                    resetPositionValues();
                    LocationTracker manager = MyApplication.locationTracker;
                    if (manager != null) {
                        manager.startEstimation(autoAveraging);
                    }
                    finishedAveraging = false;
                    accuracyReached = false;
                } else if (!calc && wasAveraging) {
                    // Stop current averaging
                    LocationTracker manager = MyApplication.locationTracker;
                    if (manager != null) {
                        manager.notifyConverged(autoAveraging);
                    }
                }

                // Set after the manager calls, so the flag flips even when no survey manager
                // exists.
                averaging = calc;

                ((MainActivity) getActivity()).setDrawerLocked(calc);
            }
            // Button color update
            updateTextColors();
            // Update measure button icons accordingly
            setGetPointAnimating(calc);
            // Coordinate block update
            updateCoordinateLabels();
            // Update averaging panels
            updateMeasuringPanels();
            updateAccuracyViews();
        }
    }

    @Override
    public void onImportParametersResult(int result, Uri firstUri, Uri secondUri, Uri thirdUri, int mode, String layerLabel, boolean clearOldData, int idColumn, int[] codeColumns, ArrayList codeFields, Bundle args, String fileName) {
        // A result of 0 starts the import with the three URIs in this order; any other result only
        // shows the cancellation toast.
        if (result == 0) {
            new ImportTask(mode, layerLabel, idColumn, codeColumns, clearOldData, codeFields, args, fileName).execute(new Uri[]{firstUri, secondUri, thirdUri});
        } else {
            MapUtils.showToastResource(getContext(), R.drawable.ic_import, R.string.surveyimportcancelled, Toast.LENGTH_LONG);
        }
    }

    /**
     * Overlays are only appended to the three lists here and nothing is removed, so earlier
     * entries stay until something else clears them. Modes 8 and 9 read a third measurement, and
     * mode 7 reads four found points.
     */
    public final void showIndirectOverlays(int mode, ArrayList<FullPoint> foundPoints, ArrayList<IndirectMeasurement> measurements) {
        Coordinate C, D1, D2;
        androidx.fragment.app.FragmentManager fm = getChildFragmentManager();
        indirectPointDialog = (IndirectPointFragment) fm.findFragmentByTag("IndirectPointFragment");
        fm.beginTransaction().setReorderingAllowed(true).remove(indirectPointDialog).commit();
        setToolbarVisible(false);

        updateTextColors();

        setLayersEnabled(false);
        // the bar's back button shows while the session lasts
        updateButtonVisibility();

        if (mMap != null) {
            MarkerOptions marker;
            CircleOptions circle;
            new MarkerOptions();
            new CircleOptions();
            PolylineOptions line = new PolylineOptions();
            // Adjust icon color to match survey color
            BitmapDescriptor pointIcon;
            // Measured points use the indirect point colour, which keeps them apart from the
            // accent-coloured results.
            pointIcon = MapUtils.drawableToSquareBitmap(getContext(), R.drawable.marker10, getResources().getDimensionPixelSize(R.dimen.mapmarkersize), ContextCompat.getColor(getContext(), R.color.indirect_point_color));
            // Draw measurements
            for (int i = 0; i < measurements.size(); i++) {
                if (measurements.get(i) != null) {
                    marker = new MarkerOptions();
                    // The snippet is a comma-separated record, with "-" for a missing distance or
                    // bearing. Locale.US keeps a '.' decimal point, since a ',' decimal separator
                    // would split a number into two fields.
                    marker.position(new LatLng(measurements.get(i).getPoint().getPhi(), measurements.get(i).getPoint().getLambda())).icon(pointIcon).title("" + measurements.get(i).getPoint().getName()).zIndex(6f).draggable(false).snippet("6,2131231278," + ContextCompat.getColor(getContext(), R.color.indirect_point_color) + "," + measurements.get(i).getPoint().formatPhiWithUnit(false) + "," + measurements.get(i).getPoint().formatLambdaWithUnit(false) + "," + measurements.get(i).getPoint().formatAlt(getContext(), 1, false) + "," + measurements.get(i).getPoint().formatHeight(getContext(), 1, false) + "," + (Double.isNaN(measurements.get(i).getDistance()) ? "-" : String.format(Locale.US, "%.8f", measurements.get(i).getDistance())) + "," + (Double.isNaN(measurements.get(i).getBearing()) ? "-" : String.format(Locale.US, "%.8f", measurements.get(i).getBearing()))).anchor(0.5f, 0.5f).infoWindowAnchor(0.5f, 0.5f);
                    // Add to markers list
                    activeOverlays.add(mMap.addMarker(marker));
                    // Draw radius (if distances given)
                    if (!Double.isNaN(measurements.get(i).getDistance()) && ((mode == 0 && Double.isNaN(measurements.get(i).getBearing())) || mode == 1 || mode == 3)) {
                        circle = new CircleOptions();
                        circle.center(new LatLng(measurements.get(i).getPoint().getPhi(), measurements.get(i).getPoint().getLambda())).radius(measurements.get(i).getDistance()).zIndex(6f).strokeColor(getResources().getColor(R.color.colorAccent)).strokeWidth(getResources().getDimensionPixelSize(R.dimen.maplinethickness)).fillColor(getResources().getColor(R.color.circle_fill));
                        circleOverlays.add(mMap.addCircle(circle));
                    }
                    // Draw lines (bearing)
                    if (!Double.isNaN(measurements.get(i).getBearing()) && ((mode == 0 && Double.isNaN(measurements.get(i).getDistance()) || (mode == 2 && (foundPoints == null || foundPoints.size() == 0))))) {
                        C = new Coordinate(measurements.get(i).getPoint().getPhi(), measurements.get(i).getPoint().getLambda());
                        // Point 1000 units away along the bearing
                        D1 = new Coordinate(0.0, 0.0);
                        // 90 - bearing turns a clockwise-from-north bearing into a
                        // counterclockwise-from-x angle. Bearing 0 gives an offset of (0, +1000),
                        // and bearing 90 gives (+1000, 0).
                        D1 = new Coordinate(C.x + (1000d * Math.cos(Math.toRadians(90 - measurements.get(i).getBearing()))), C.y + (1000d * Math.sin(Math.toRadians(90 - measurements.get(i).getBearing()))));
                        // In mode 0 the line runs from the measured point out along the bearing.
                        // Other modes replace T2 so the line passes through the point in both
                        // directions.
                        LatLng T1 = new LatLng(D1.x, D1.y), T2 = (mode == 0 ? new LatLng(measurements.get(i).getPoint().getPhi(), measurements.get(i).getPoint().getLambda()) : null);
                        if (mode != 0) {
                            // Extend the line to the opposite side as well
                            D2 = new Coordinate(0.0, 0.0);
                            // -90 - bearing points exactly opposite D1. Bearing 90 gives an offset
                            // of (-1000, 0), so the whole line is 2000 units long with C at its
                            // middle.
                            D2 = new Coordinate(C.x + (1000d * Math.cos(Math.toRadians(-90 - measurements.get(i).getBearing()))), C.y + (1000d * Math.sin(Math.toRadians(-90 - measurements.get(i).getBearing()))));
                            T2 = new LatLng(D2.x, D2.y);
                        }
                        line = new PolylineOptions();
                        line.add(T1).add(T2).color(getResources().getColor(R.color.colorAccent)).width(getResources().getDimensionPixelSize(R.dimen.maplinethickness)).zIndex(6).geodesic(false);
                        lineOverlays.add(mMap.addPolyline(line));
                    }
                }
            }
            // Line between the first two measurements
            if (measurements.size() > 1) {
                // Modes 4 and 5 draw this line in the accent colour, and modes 6 to 9 in the
                // indirect point colour.
                if (mode == 4 || mode == 5 || mode == 6 || mode == 7 || mode == 8 || mode == 9) {
                    if (measurements.get(0) != null && measurements.get(1) != null) {
                        line = new PolylineOptions();
                        line.add(new LatLng(measurements.get(0).getPoint().getPhi(), measurements.get(0).getPoint().getLambda())).add(new LatLng(measurements.get(1).getPoint().getPhi(), measurements.get(1).getPoint().getLambda())).color(getResources().getColor((mode == 4 || mode == 5 ? R.color.colorAccent : R.color.indirect_point_color))).width(getResources().getDimensionPixelSize(R.dimen.maplinethickness)).zIndex(6).geodesic(false);
                        lineOverlays.add(mMap.addPolyline(line));
                    }
                }
            }
            // Applies only when there are exactly two measurements.
            if (mode == 6 && measurements.size() == 2) {
                // Extend the line beyond each end point whose distance is not given
                D2 = new Coordinate(measurements.get(0).getPoint().getPhi(), measurements.get(0).getPoint().getLambda());
                D1 = new Coordinate(measurements.get(1).getPoint().getPhi(), measurements.get(1).getPoint().getLambda());
                // Scales the A-B vector to 1000 units. Points 250 apart give a factor of 4, and
                // (D2 - D1) * 4 is then 1000 long.
                double factor = 1000 / Geometry.distance(new DoublePoint(D2.x, D2.y), new DoublePoint(D1.x, D1.y));
                if (Double.isNaN(measurements.get(0).getDistance())) {
                    C = new Coordinate();
                    C = new Coordinate(D2.x + (D2.x - D1.x) * factor, D2.y + (D2.y - D1.y) * factor);
                    line = new PolylineOptions();
                    line.add(new LatLng(measurements.get(0).getPoint().getPhi(), measurements.get(0).getPoint().getLambda())).add(new LatLng(C.x, C.y)).color(getResources().getColor(R.color.colorAccent)).width(getResources().getDimensionPixelSize(R.dimen.maplinethickness)).zIndex(6).geodesic(false);
                    lineOverlays.add(mMap.addPolyline(line));
                }
                if (Double.isNaN(measurements.get(1).getDistance())) {
                    C = new Coordinate();
                    C = new Coordinate(D1.x + (D1.x - D2.x) * factor, D1.y + (D1.y - D2.y) * factor);
                    line = new PolylineOptions();
                    line.add(new LatLng(measurements.get(1).getPoint().getPhi(), measurements.get(1).getPoint().getLambda())).add(new LatLng(C.x, C.y)).color(getResources().getColor(R.color.colorAccent)).width(getResources().getDimensionPixelSize(R.dimen.maplinethickness)).zIndex(6).geodesic(false);
                    lineOverlays.add(mMap.addPolyline(line));
                }
            }
            // Draw result markers (if found)
            if (foundPoints != null) {
                // Result points reuse pointIcon with a different drawable and the accent colour,
                // so it must not be reused for measurements after this point.
                pointIcon = MapUtils.drawableToSquareBitmap(getContext(), R.drawable.marker8b, getResources().getDimensionPixelSize(R.dimen.mapmarkersize), ContextCompat.getColor(getContext(), R.color.colorAccent));
                for (FullPoint fp : foundPoints) {
                    marker = new MarkerOptions();
                    marker.position(new LatLng(fp.getPhi(), fp.getLambda())).icon(pointIcon).title("" + fp.getName()).zIndex(6f).draggable(false).snippet("6,2131231286," + ContextCompat.getColor(getContext(), R.color.colorAccent) + "," + fp.formatPhiWithUnit(false) + "," + fp.formatLambdaWithUnit(false) + "," + fp.formatAlt(getContext(), 1, false) + "," + fp.formatHeight(getContext(), 1, false) + ",-,-").anchor(0.5f, 0.5f).infoWindowAnchor(0.5f, 0.5f);
                    // Add to markers list
                    activeOverlays.add(mMap.addMarker(marker));
                }
                // Draw line from the first measurement to the first found point
                if ((mode == 0 || mode == 2) && foundPoints.size() > 0) {
                    line = new PolylineOptions();
                    line.add(new LatLng(measurements.get(0).getPoint().getPhi(), measurements.get(0).getPoint().getLambda())).add(new LatLng(foundPoints.get(0).getPhi(), foundPoints.get(0).getLambda())).color(getResources().getColor(R.color.colorAccent)).width(getResources().getDimensionPixelSize(R.dimen.maplinethickness)).zIndex(6).geodesic(false);
                    lineOverlays.add(mMap.addPolyline(line));
                }
                // Draw line from the second measurement to the first found point
                if (mode == 2 && foundPoints.size() > 0) {
                    line = new PolylineOptions();
                    line.add(new LatLng(measurements.get(1).getPoint().getPhi(), measurements.get(1).getPoint().getLambda())).add(new LatLng(foundPoints.get(0).getPhi(), foundPoints.get(0).getLambda())).color(getResources().getColor(R.color.colorAccent)).width(getResources().getDimensionPixelSize(R.dimen.maplinethickness)).zIndex(6).geodesic(false);
                    lineOverlays.add(mMap.addPolyline(line));
                }
                // In mode 6 only an end point whose distance is known gets a line to a result: the
                // first measurement to the first result, the second to the last.
                if (mode == 6 && measurements.size() == 2 && foundPoints.size() > 0) {
                    if (!Double.isNaN(measurements.get(0).getDistance())) {
                        line = new PolylineOptions();
                        line.add(new LatLng(measurements.get(0).getPoint().getPhi(), measurements.get(0).getPoint().getLambda())).add(new LatLng(foundPoints.get(0).getPhi(), foundPoints.get(0).getLambda())).color(getResources().getColor(R.color.colorAccent)).width(getResources().getDimensionPixelSize(R.dimen.maplinethickness)).zIndex(6).geodesic(false);
                        lineOverlays.add(mMap.addPolyline(line));
                    }
                    // Second measurement to the last found point
                    if (!Double.isNaN(measurements.get(1).getDistance())) {
                        line = new PolylineOptions();
                        line.add(new LatLng(measurements.get(1).getPoint().getPhi(), measurements.get(1).getPoint().getLambda())).add(new LatLng(foundPoints.get(foundPoints.size() - 1).getPhi(), foundPoints.get(foundPoints.size() - 1).getLambda())).color(getResources().getColor(R.color.colorAccent)).width(getResources().getDimensionPixelSize(R.dimen.maplinethickness)).zIndex(6).geodesic(false);
                        lineOverlays.add(mMap.addPolyline(line));
                    }
                }
                // Mode 7 pairs results 0-1 and 2-3 as geodesic lines, each picked by a tap. Modes 8
                // and 9 connect the third measurement to the first result.
                if ((mode == 7 || mode == 8 || mode == 9) && foundPoints.size() != 0) {
                    line = new PolylineOptions();
                    if (mode == 7) {
                        line.add(new LatLng(foundPoints.get(0).getPhi(), foundPoints.get(0).getLambda())).add(new LatLng(foundPoints.get(1).getPhi(), foundPoints.get(1).getLambda())).color(getResources().getColor(R.color.colorAccent)).width(getResources().getDimensionPixelSize(R.dimen.maplinethickness)).zIndex(6).geodesic(true).clickable(true);
                        lineOverlays.add(mMap.addPolyline(line));
                        line = new PolylineOptions();
                        line.add(new LatLng(foundPoints.get(2).getPhi(), foundPoints.get(2).getLambda())).add(new LatLng(foundPoints.get(3).getPhi(), foundPoints.get(3).getLambda())).color(getResources().getColor(R.color.colorAccent)).width(getResources().getDimensionPixelSize(R.dimen.maplinethickness)).zIndex(6).geodesic(true).clickable(true);
                        lineOverlays.add(mMap.addPolyline(line));
                    } else {
                        line.add(new LatLng(measurements.get(2).getPoint().getPhi(), measurements.get(2).getPoint().getLambda())).add(new LatLng(foundPoints.get(0).getPhi(), foundPoints.get(0).getLambda())).color(getResources().getColor(R.color.colorAccent)).width(getResources().getDimensionPixelSize(R.dimen.maplinethickness)).zIndex(6).geodesic(false);
                        lineOverlays.add(mMap.addPolyline(line));
                    }
                }
                if (mode == 9 && foundPoints.size() > 0) {
                    // Triangle ABC; if C does not lie between A and B (AB != AC + CB), draw a line to C
                    DoublePoint pointA = new DoublePoint(measurements.get(0).getPoint().getGx(), measurements.get(0).getPoint().getGy());
                    DoublePoint pointB = new DoublePoint(measurements.get(1).getPoint().getGx(), measurements.get(1).getPoint().getGy());
                    DoublePoint pointC = new DoublePoint(foundPoints.get(0).getGx(), foundPoints.get(0).getGy());
                    double a = Geometry.distance(pointA, pointB), b = Geometry.distance(pointC, pointA), c = Geometry.distance(pointC, pointB);
                    // a = AB, b = CA, c = CB. C lies on segment AB when a - b - c is within
                    // tolerance. For A=(0,0), B=(10,0): C=(4,0) gives 10 - 4 - 6 = 0, so no line
                    // is drawn. C=(12,0) gives 10 - 12 - 2 = -4, and since c < b the line is BC.
                    if (Math.abs((a - b) - c) > Tolerance.epsilon) {
                        line = new PolylineOptions();
                        // Draw from the end point nearer to C
                        if (c > b) {
                            // Draw AC
                            line.add(new LatLng(measurements.get(0).getPoint().getPhi(), measurements.get(0).getPoint().getLambda())).add(new LatLng(foundPoints.get(0).getPhi(), foundPoints.get(0).getLambda())).color(getResources().getColor(R.color.colorAccent)).width(getResources().getDimensionPixelSize(R.dimen.maplinethickness)).zIndex(6).geodesic(false);
                            lineOverlays.add(mMap.addPolyline(line));
                        } else {
                            // Draw BC
                            line.add(new LatLng(measurements.get(1).getPoint().getPhi(), measurements.get(1).getPoint().getLambda())).add(new LatLng(foundPoints.get(0).getPhi(), foundPoints.get(0).getLambda())).color(getResources().getColor(R.color.colorAccent)).width(getResources().getDimensionPixelSize(R.dimen.maplinethickness)).zIndex(6).geodesic(false);
                            lineOverlays.add(mMap.addPolyline(line));
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps the given arrays themselves, not copies, so later changes by the caller show through.
     * The views are refreshed before hasFix is recomputed.
     */
    public final void setMapParameters(int[] gnssFix, float[] snr) {
        // Save GNSS info
        gnssFixTypes = gnssFix;
        satsSignal = snr;
        // Update satellite strength view
        updateConstellationView();

        setGetPointAnimating(averaging);

        updateConstellationView();

        // A fix type of 1 at index 0 means no fix, and any other value counts as a fix.
        boolean st = !(gnssFixTypes[0] == 1);
        if (hasFix != st) {
            hasFix = st;
        }
        // firstFix latches: once any fix is seen it stays true here, even after the fix is lost.
        if (hasFix) {
            firstFix = true;
        }
    }


    /**
     * Alternates between EPSG 4326 (WGS 84 latitude/longitude) and the project SRID read at the
     * time of the toggle. If the project SRID is itself 4326, the value never changes.
     */
    public final void toggleSrid() {
        srid = (srid == 4326 ? mapSettings.crsCode : 4326);
        updateCoordinateSystemButton();
        updateCoordinateLabels();
        updateStatusDisplay();
        updateAccuracyViews();
    }

    @Override
    public void onPointSaved(int replyCode, SurveyUnit surveyData, Entity proj, Shape area, Point2 point, int type, String reqID){

        // Request ids have the form "prefix.action". The dot is escaped because split takes a
        // regex. Ids with no dot, or with another owner's prefix, are ignored.
        String [] fields = reqID.split("\\.");
        if (fields.length<2)return;
        if (!fields[0].equals(classPrefix))return;

        switch (fields[1]) {
            case "addNewPointOnMapRequest" :
                if (replyCode==0){
                    MapUtils.showToastText(getContext(), R.drawable.point_icon2, getString(R.string.newpointonmapadded), Toast.LENGTH_LONG);
                    setPickingMode(false);
                }else{
                    MapUtils.showToastText(getContext(), R.drawable.point_icon2, getString(R.string.newpointonmapcancelled), Toast.LENGTH_LONG);
                }
                break;
            case "EditIndirectPoint" :
                if (replyCode==0){
                    MapUtils.showToastText(getContext(), R.drawable.ic_indirect, getString(R.string.indirectpointadded), Toast.LENGTH_LONG);
                }else{
                    MapUtils.showToastText(getContext(), R.drawable.ic_indirect, getString(R.string.addindirectpointcancelled), Toast.LENGTH_LONG);
                }
                break;
            case "NewGNSSPointDetails" :
                if (replyCode==0){
                    MapUtils.showToastText(getContext(), R.drawable.point_icon2, getString(R.string.newgnsspointadded), Toast.LENGTH_LONG);
                }else{
                    MapUtils.showToastText(getContext(), R.drawable.point_icon2, getString(R.string.newgnsspointcancelled), Toast.LENGTH_LONG);
                }
                // The GNSS marker is released whether the point was added or cancelled.
                if (googleMap!=null){
                    if (gnssMarker!=null){
                        gnssMarker.remove();
                        gnssMarker=null;
                    }
                }
                break;
            case "EditPoint" :
                if (replyCode==0){
                    MapUtils.showToastText(getContext(), R.drawable.point_icon2, getString(R.string.pointupdated), Toast.LENGTH_LONG);
                }else{
                    MapUtils.showToastText(getContext(), R.drawable.point_icon2, getString(R.string.pointupdatecancelled), Toast.LENGTH_LONG);
                }

        }
    }
    public Marker gnssMarker;

    /**
     * The point selection state; 4 while indirect points are picked, 5 while one of their solutions is picked
     */
    public int selectingPoint = 0;
    public boolean displaySatellites = true;        //the cross view is shown while this or crossViewNew is set

    // positioning parameters
    public boolean positionReceived = false;

    // map
    public int currentTab;
  public           int              currentMode;

    public LatLng prevTarget;
    public float prevZoom;
    public Marker activeSample = null;

    public int greenA700Color;

    public int activeTextColor, defaultTextColor, alertTextColor, alternateColor;

    @Override
    public void onAddResult(int replyCode, ArItem newProj, AbstractEntity policy, String reqID){
        if (replyCode==0){
            MapUtils.showToastText(getContext(), R.drawable.contours, getString(R.string.surveyareaadded), Toast.LENGTH_LONG);
        }else{
            MapUtils.showToastText(getContext(), R.drawable.contours, getString(R.string.surveyaddareacancelled), Toast.LENGTH_LONG);
        }
    }

    public final FullPoint format = new FullPoint();

    /**
     * Any existing entry is discarded before the new one is added. With no map the old entry is
     * returned untouched. A NaN coordinate returns null, so the caller's reference is cleared.
     * Type 1 uses alternateColor, type 2 uses greenA700Color, and 0 or any other value uses the
     * accent colour.
     */
    public final Marker addOrUpdateMarker(Marker entry, double latitude, double longitude, int type){

        if (googleMap==null)return entry;
        if (entry!=null)entry.remove();
        if (Double.isNaN(latitude) || Double.isNaN(longitude)) return null;
        int color;
        switch (type) {
            case 0:
                // The Resources.getColor overload that takes a theme exists only from API 23 (M).
                // Older devices need the single-argument form.
                color = Build.VERSION.SDK_INT>=Build.VERSION_CODES.M?getResources().getColor(R.color.colorAccent, null):getResources().getColor(R.color.colorAccent);
                break;
            case 2:
                color=greenA700Color;
                break;
            case 1:
                color=alternateColor;
                break;
            default:
                color = Build.VERSION.SDK_INT>=Build.VERSION_CODES.M?getResources().getColor(R.color.colorAccent, null):getResources().getColor(R.color.colorAccent);
        }
        entry = googleMap.addMarker(new MarkerOptions().icon(MapUtils.createCurrentPositionMarker(getResources(), color))
                .position(MapUtils.addGoogleOffset(new LatLng(latitude, longitude), mapSettings, usingMapCalibration))
                .draggable(false).visible(true).anchor(0.5f, 0.5f));
        // mapLoaded works as a gate: it is cleared before each camera move and only onReset sets
        // it back to true. While a move is pending, further follow updates are dropped instead of
        // queued.
        if (followEnabled && mapLoaded){
            mapLoaded = false;
            googleMap.setOnMapLoadedCallback(this);
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(MapUtils.addGoogleOffset(new LatLng(latitude, longitude), mapSettings, usingMapCalibration)));
        }
        return entry;
    }

    public final void updateImageOverlayMenu(){
        if (rootView==null)return;
        Toolbar bar = rootView.findViewById(R.id.TB_map);
        Menu overFlowMenu = bar.getMenu();
        if (overFlowMenu!=null){
            overFlowMenu.findItem(R.id.map_action_mapoverlay_image)
                    .setEnabled(mapSettings.hasOverlayImage());
            overFlowMenu.findItem(R.id.map_action_mapoverlay_image).setChecked(displayImageOverlay);
        }
    }

    public final void setPickingMode(boolean mode){
        crossView.setVisibility(mode?View.VISIBLE:View.GONE);
        if (mode){
            // The camera is saved only when a map exists. Leaving picking mode returns to
            // prevTarget and prevZoom.
            if (googleMap!=null){
                prevTarget = googleMap.getCameraPosition().target;
                prevZoom = googleMap.getCameraPosition().zoom;
            }
            crossView.setMapPadding(mapPadding);
            crossView.setDisplayCoords(prevTarget);
            // In move mode the cross starts on the existing point's position, and the marker is
            // hidden so only the cross shows. selectedMarker must be non-null and known to
            // findOverlayWrapper here.
            if (crossViewMove) {
                crossViewPoint = findOverlayWrapper(selectedMarker).toPoint();
                dataHaveChanged=false;
                selectedMarker.remove();
            }else{
                // The camera target carries the display offset. It is removed here so the picked
                // point holds survey coordinates, and added back below to position the camera.
                crossViewPoint = new Point2(-1L,"",MapUtils.removeGoogleLatitude(googleMap.getCameraPosition().target.latitude, mapSettings, usingMapCalibration),
                        MapUtils.removeGoogleLongitude(googleMap.getCameraPosition().target.longitude, mapSettings, usingMapCalibration),0.0,0.0, -1.0,-1.0,-1.0,-1.0,
                        System.currentTimeMillis(), 0, 0, "","");
            }
            crossViewInitialPosition = MapUtils.addGoogleOffset(new LatLng(crossViewPoint.getLatitude(), crossViewPoint.getLongitude()), mapSettings, usingMapCalibration);
            if (googleMap!=null){
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(crossViewInitialPosition, googleMap.getCameraPosition().zoom));
            }

        }else{
            // Leaving picking mode also ends adding on the map, drops the selection and clears
            // the move or new flags, so the next pick starts clean.
            addOnMapMode = false;
            crossViewMove = false;
            crossViewNew = false;
            selectedMarkerType = -1;
            selectedMarker = null;
            if (googleMap!=null){
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(prevTarget, prevZoom));
            }

        }
        updateButtonVisibility();

    }

    public final void showObjectPickerMode5(SurveyUnit data){
        String prefix = classPrefix;
        // The number is the picker mode. All pickers reply with the same ".EditObject" id.
        SelectObjectFragment fragment = SelectObjectFragment.newInstance(data, 5, prefix + ".EditObject");
        fragment.show(getChildFragmentManager(), "SelectObjectFragment");
    }

    public final void syncMapTypes(){
        // setMapType is called only when the type differs from mapBackground.
        if (googleMap!=null && googleMap.getMapType()!=mapBackground){
            googleMap.setMapType(mapBackground);
        }
        if (zoomMap!=null && zoomMap.getMapType()!=mapBackground){
            zoomMap.setMapType(mapBackground);
        }
    }

    public final void toggleGridOverlay(){
        // Switching between decimal and the other coordinate format applies only while measuring
        // in SRID 4326. In other systems the toggle does nothing.
        if (measuring && srid==4326){
            decimal = !decimal;
            updateStatusDisplay();
            updateAccuracyViews();
        }
    }

    public final void showObjectPickerMode2(SurveyUnit data){
        String prefix = classPrefix;
        SelectObjectFragment fragment = SelectObjectFragment.newInstance(data, 2, prefix + ".EditObject");
        fragment.show(getChildFragmentManager(), "SelectObjectFragment");
    }

    public final void setButtonEnabled(ImageButton button, boolean enabled){
        // Disabled buttons are dimmed to 30% opacity as well as made unclickable.
        button.setAlpha(enabled?1f:0.3f);
        button.setEnabled(enabled);
    }

    public final void setShowMapControls(boolean res){
        // Acts only on a change, so showNetworkStatus is not repeated for the same state.
        if (res!=networkConnected){
            networkConnected = res;
            showNetworkStatus(networkConnected);
        }
    }

    public final void editSelectedPoint(){
        if (selectedMarkerType==0 && selectedMarker!=null){
            MeasureLabel entry = findOverlayWrapper(selectedMarker);
            DialogFragment fragment = EditPointFragment.newInstance(surveyData, entry.getSurveyUnit(), entry.getEntity(), entry.getShape(),
                    entry.toPoint(), entry.getPosition(), true, getString(R.string.edit_point), classPrefix + ".EditPoint");
            fragment.show(getChildFragmentManager(), "EditPointFragment");
        }
    }

    public final void updateTargetLocation(double lat, double lng, double altitude, double geoidHeight, double accuracy, double pdop, double hdop, double vdop) {

        this.latitude = lat;
        this.longitude = lng;
        // latitude and longitude are always updated because onCompassUpdate centres the camera on
        // them. The measured values and the marker colour (type 1) change only while measuring.
        activeSample = addOrUpdateMarker(activeSample, lat, lng, measuring?1:0);
        if (measuring){
            positionReceived = true;
            coordinateFormatter.setGeodeticDefault(mapSettings.crsCode,"", lat, lng, altitude, geoidHeight);
            this.measuredLatitude = lat;
            this.measuredLongitude = lng;
            this.altitude = altitude;
            this.geoidHeight = geoidHeight;
            this.accuracy = accuracy;
            this.pdop = pdop;
            this.hdop = hdop;
            this.vdop = vdop;
            updateStatusDisplay();
        }
    }

    public final void setSurveyMode2(boolean mode){
        if (mode!=measuring){
            if (mode){
                selectedObject = null;
                currentSurvey = null;
                activePoint = null;
                measuringPositionIntoParent = -1;
                hasFix = false;
                firstFix = false;
                // Remembers whether follow and current position were on before measuring. Leaving
                // measuring only switches off what measuring itself switched on.
                currentPositionEnabledBeforeMeasuring = currentPositionEnabled;
                followingBeforeMeasuring = followEnabled;
                if (MyApplication.locationTracker!=null){
                    MyApplication.locationTracker.requestGps(classPrefix);
                }
                if (MyApplication.sensorTracker!=null){
                    MyApplication.sensorTracker.start(classPrefix);
                }
                if (!followEnabled){
                    setGnssEnabled(true);
                }
                resetPositionValues();
                finishedAveraging = false;
                accuracyReached = false;
                if (MyApplication.locationTracker!=null){
                    MyApplication.locationTracker.requestDefaultLocation();
                }
                // surveyData must be non-null when measuring starts.
                chooseGnssPointParent(surveyData.getSurveyInfo());
            }else{
                if (!followingBeforeMeasuring){
                    setGnssEnabled(false);
                }
                if (!currentPositionEnabledBeforeMeasuring){
                    setGpsTracking(false);
                }
                // The sensor tracker stays running while rotation is enabled, because
                // onCompassUpdate still needs its readings.
                if (!rotateEnabled){
                    if (MyApplication.sensorTracker!=null){
                        MyApplication.sensorTracker.stop(classPrefix);
                    }
                }
            }
            setToolbarVisible(!mode);
            // Set before the refresh calls below, which read measuring to decide what to show.
            measuring = mode;
            updateButtonVisibility();
            updateMenuState();
            updateMeasuringPanels();
            updateTextColors();
            updateSettingsPanel(averaging);
        }
    }

    @Override
    public void onDialogResult(int replyCode, Shape areaData, AbstractEntity policy, String reqID){
        if (replyCode==0){
            MapUtils.showToastText(getContext(), R.drawable.shape_icon, getString(R.string.surveyshapeadded), Toast.LENGTH_LONG);
        }else{
            MapUtils.showToastText(getContext(), R.drawable.shape_icon, getString(R.string.surveyaddshapecancelled), Toast.LENGTH_LONG);
        }
    }

    public final void showObjectPickerMode4(SurveyUnit data){
        String prefix = classPrefix;
        SelectObjectFragment fragment = SelectObjectFragment.newInstance(data, 4, prefix + ".EditObject");
        fragment.show(getChildFragmentManager(), "SelectObjectFragment");
    }

    public final void onCompassUpdate(float reading, float pitch){
        if (googleMap!=null && rotateEnabled && mapLoaded){
            mapLoaded = false;
            googleMap.setOnMapLoadedCallback(this);
            CameraPosition position = new CameraPosition.Builder()
                    .target(new LatLng(latitude, longitude))
                    .bearing(reading)
                    .tilt(tiltEnabled ?Math.abs(pitch): googleMap.getCameraPosition().tilt)
                    .zoom(googleMap.getCameraPosition().zoom)
                    .build();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
        }
        if (measuring && displaySatellites){
            SkyCompassView viewCompass = (SkyCompassView)rootView.findViewById(R.id.mapview_CV_compass);
            // SkyCompassView takes the azimuth in radians. The compass reading is in degrees.
            viewCompass.setAzimut((float)Math.toRadians(reading));
        }
    }

    public final void setToolbarVisible(boolean visible){
        if (rootView!=null){
            final View toolbar = rootView.findViewById(R.id.TB_map);

            int margin = getResources().getDimensionPixelSize(R.dimen.maptoolbarmargin);
            // Moves the toolbar above its own top edge by its height plus the margin. For example,
            // a 56 px toolbar with an 8 px margin gives -64.
            float trY = -(toolbar.getHeight()+margin);
            if (visible){
                if (!toolbarVisible){
                    // The toolbar is placed off-screen before it becomes visible, so it slides in
                    // instead of flashing at its final spot.
                    toolbar.setTranslationY(trY);
                    toolbar.setVisibility(View.VISIBLE);
                    toolbar.animate().translationY(0f)
                            .setDuration(150)
                            .setInterpolator(new DecelerateInterpolator())
                            .setListener(new AnimatorListenerAdapter(){
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    toolbar.setTranslationY(0f);
                                }
                            });
                    // The flag changes immediately, not when the animation ends. A repeated call
                    // with the same value does nothing.
                    toolbarVisible = true;
                }
            }else{
                if (toolbarVisible){
                    toolbar.animate().translationY(trY).setDuration(150)
                            .setInterpolator(new AccelerateInterpolator())
                            .setListener(new AnimatorListenerAdapter(){
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    // GONE is applied only after the slide-out ends, so the
                                    // animation stays visible.
                                    toolbar.setVisibility(View.GONE);
                                }
                            });
                    toolbarVisible = false;
                }
            }

        }
    }

    public final void editRoute(Route route){
        EditRouteFragment fragment = EditRouteFragment.newInstance(route,
                route.getMarkerColor(), route.getLineColor(), route.getMarker(),
                true, classPrefix + ".EditRoute");
        fragment.show(getChildFragmentManager(), "EditRouteFragment");
    }

    public final void updateSatellites(ArrayList sats,
                                  int[] numSatsInUse, int[] numSatsInView, int type, int constellations){
        satsInUse=numSatsInUse;
        satsInView=numSatsInView;
        currentTab = type;
        currentMode = constellations;
        if (measuring && displaySatellites){
            updateConstellationView();
            SkyCompassView viewCompass = (SkyCompassView)rootView.findViewById(R.id.mapview_CV_compass);
            viewCompass.setSatelittes(sats);
        }
    }

    /**
     * Each axis widens independently. Points (10, 20) then (12, 18) give a latitude range of
     * 10..12 and a longitude range of 18..20.
     */
    public final void expandBounds(double latitude, double longitude){
        if (latitude < minLatitude) minLatitude = latitude;
        if (latitude > maxLatitude) maxLatitude = latitude;
        if (longitude < minLongitude) minLongitude = longitude;
        if (longitude > maxLongitude) maxLongitude = longitude;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MapActionListener){
            listener = (MapActionListener)context;
        }
    }

    public final void showObjectPickerMode3(SurveyUnit data){
        String prefix = classPrefix;
        SelectObjectFragment fragment = SelectObjectFragment.newInstance(data, 3, prefix + ".EditObject");
        fragment.show(getChildFragmentManager(), "SelectObjectFragment");
    }

    public final void setSurvey(Survey data){
        // The selection is cleared even when data is null. Ids are normalised before the redraw is
        // requested.
        hasSelection = false;
        surveyData = data;
        updateToolbarTitle();
        selectedMarkerType = -1;
        selectedMarker = null;
        updateButtonVisibility();
        if (data!=null){
            surveyData.normalizeIds();
            needsRedraw = true;
            requestMapRefresh();
        }
    }

    public final void showObjectPickerMode1(SurveyUnit data){
        String prefix = classPrefix;
        SelectObjectFragment fragment = SelectObjectFragment.newInstance(data, 1, prefix + ".EditObject");
        fragment.show(getChildFragmentManager(), "SelectObjectFragment");
    }

    public final void updateWmsOverlayMenu(){
        if (rootView==null)return;
        Toolbar bar = rootView.findViewById(R.id.TB_map);
        Menu overFlowMenu = bar.getMenu();
        if (overFlowMenu!=null){
            overFlowMenu.findItem(R.id.map_action_mapoverlay_wms)
                    .setEnabled(mapSettings.hasWmsServer());
            overFlowMenu.findItem(R.id.map_action_mapoverlay_wms)
                    .setChecked(displayWmsOverlay);
        }
    }

    public void onIndirectPointReturned(Point2 result){

        setToolbarVisible(true);
        if (indirectPointDialog!=null){
            // Shows the indirect point dialog again. The picked point fills the slot named by
            // selectingPoint, and a null result leaves the dialog unchanged.
            indirectPointDialog.show(getChildFragmentManager(), "IndirectPointFragment");
            if (result!=null){
                indirectPointDialog.applyPointSelection(selectingPoint, result);
            }
        }
        // 0 means no indirect point is being picked.
        selectingPoint = 0;
        setLayersEnabled(true);
        // Temporary overlays are removed from the map before the lists are cleared. Clearing first
        // would leave them drawn.
        for (Iterator it = circleOverlays.iterator(); it.hasNext();) {
            Circle obj = (Circle)it.next();
            obj.remove();
        }
        circleOverlays.clear();
        for (Iterator it = activeOverlays.iterator(); it.hasNext();) {
            Marker marker = (Marker) it.next();
            marker.remove();
        }
        activeOverlays.clear();
        for (Iterator it = lineOverlays.iterator(); it.hasNext();) {
            Polyline line = (Polyline) it.next();
            line.remove();
        }
        lineOverlays.clear();
        // Type 7 marks a marker used during indirect point picking. It is hidden once picking
        // ends.
        if (selectedMarker !=null && selectedMarkerType==7)selectedMarker.remove();
        updateButtonVisibility();
    }

    public final void showRemoveAreaDialog(SurveyUnit data){
        String prefix = classPrefix;
        // Area removal uses mode 5, matching showObjectPickerMode5.
        RemoveObjectFragment fragment = RemoveObjectFragment.newInstance(data, 5, prefix + ".RemoveArea");
        fragment.show(getChildFragmentManager(), "RemoveObjectFragment");
    }

    /**
     * Reopens the camera gate shared by addOrUpdateMarker and onCompassUpdate, then refreshes the
     * bounds.
     */
    @Override
    public void onMapLoaded(){
        mapLoaded = true;
        // While the survey is still being drawn its bounds hold only part of it; the drawing's
        // end fits the camera then.
        if (backgroundTask == null || backgroundTask.getStatus() == AsyncTask.Status.FINISHED)
            zoomToBounds();
    }
    /**
     * A value of -1 means position calibration is off; any other value shows its menu item as
     * checked.
     */
    public int usingPositionCalibration = -1;
    public boolean infowindowFirstView = true;
    public boolean displaySettingsBeforeAveraging = true;
    public boolean displayCurPosition = true;

    public boolean gnssTypeInfoExist = false;
    public double accuracyLat;
    public double accuracyLon;
    public double alt;
    public double calcLon;

    public boolean pendingRequestForData = false;
  /**
   * This is set once a parent is chosen for an import.
   */
  public SurveyUnit importDBRSurvey;
    /**
     * Set only when an addImportEntityRequest succeeds, just before the file picker opens, so the
     * import callbacks can refer to it.
     */
    public SurveyEntity importDBEntity;

    /**
     * The view that holds the map
     */
    public MapView mapController;

    public double boundsTop;
    public double boundsLeft;
    public double boundsBottom;

    // map
    public LatLng previousTarget;

    /**
     * The integer passed with each removal request (1 subsurvey, 2 entity, 3 shape, 4 point) goes
     * to the dialog together with a matching request id.
     */
    public final void requestRemoveSubsurvey(SurveyUnit dbrSurvey) {
        RemoveObjectFragment.newInstance(dbrSurvey, 1, classPrefix + ".RemoveSubsurvey")
                .show(getChildFragmentManager(), "RemoveObjectFragment");
    }

    public final void requestRemoveEntity(SurveyUnit dbrSurvey) {
        RemoveObjectFragment.newInstance(dbrSurvey, 2, classPrefix + ".RemoveEntity")
                .show(getChildFragmentManager(), "RemoveObjectFragment");
    }

    public final void requestRemoveShape(SurveyUnit dbrSurvey) {
        RemoveObjectFragment.newInstance(dbrSurvey, 3, classPrefix + ".RemoveShape")
                .show(getChildFragmentManager(), "RemoveObjectFragment");
    }

    public final void requestRemovePoint(SurveyUnit dbrSurvey) {
        RemoveObjectFragment.newInstance(dbrSurvey, 4, classPrefix + ".RemovePoint")
                .show(getChildFragmentManager(), "RemoveObjectFragment");
    }

    /**
     * The request id carries classPrefix, so a reply can be routed back to this fragment by its
     * second segment.
     */
    public final void requestExtendLine(SurveyUnit dbrSurvey) {
        ChooseParentDialogFragment.newInstance(dbrSurvey, 3, 1, false, classPrefix + ".extendLineRequest")
                .show(getChildFragmentManager(), "ChooseParentDialogFragment");
    }

    /**
     * Matches the tracking toggle to the survey manager's current state, then refreshes the
     * controls that depend on it.
     */
    public final void restoreGpsTracking() {
        setGpsTracking(MyApplication.locationTracker.isGpsActive());
        updateButtonVisibility();
    }

    /**
     * Registers with the app-wide engines that exist, loads map settings, and then sets state.
     * Fresh state comes from the arguments; re-created state comes from the saved bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Each shared service is checked for null, and only the ones present get a listener.
        if (MyApplication.gisEngine != null) {
            MyApplication.gisEngine.addListener(callbackListener);
        }

        if (MyApplication.locationTracker != null) {
            MyApplication.locationTracker.addListener(trackingListener);
            MyApplication.locationTracker.requestDefaultLocation();
            usingMapCalibration = MyApplication.locationTracker.hasFix();
            usingPositionCalibration = MyApplication.locationTracker.getFixType();
        }

        if (MyApplication.getSensorHelper() != null) {
            MyApplication.getSensorHelper().addListener(mapEventListener);
        }

        if (MyApplication.locationMonitor != null) {
            MyApplication.locationMonitor.addListener(settingsListener);
        }

        mapSettings = MapUtils.loadSettings(getActivity());

        // Set only on first creation. On re-creation the saved "display_condensed" value is used
        // instead.
        if (savedInstanceState == null) {
            displayCondensed = !mapSettings.measuringDetails;
        }

        setDisplayMode(mapSettings.mapBackground);

        displayImageOverlay = mapSettings.imageOverlay
                && mapSettings.hasOverlayImage();

        displayWmsOverlay = mapSettings.wmsOverlay
                && mapSettings.hasWmsServer();

        // First creation. When no survey id is given, an area id selects mode 1 (contours and
        // reference points only) and a route id selects mode 2 (points and lines). If both are
        // given, area wins. If neither is given, mode stays 0.
        if (savedInstanceState == null) {
            selectedEntityId = getArguments().getLong("surveyId", -1);
            areaId = getArguments().getLong("areaId", -1);
            routeId = getArguments().getLong("routeId", -1);

            if (selectedEntityId == -1) {
                if (areaId != -1) {
                    mode = 1;
                    displayPoints = false;
                    displayLines = false;
                    displayHatch = false;
                    displayDistances = false;
                    displayLabels = false;
                    displayRefpoints = true;
                    displayContours = true;
                } else if (routeId != -1) {
                    mode = 2;
                    displayPoints = true;
                    displayLines = true;
                    displayHatch = false;
                    displayDistances = false;
                    displayLabels = false;
                    displayRefpoints = false;
                    displayContours = false;
                }
            }

            // Called after the mode flags are set, so the defaults are applied for the chosen
            // mode.
            resetModeDefaults();

            pendingRequestForData = true;
        } else {
            // Each key must match the one used when the bundle was written. A missing key keeps
            // the field's current value as the default.
            selectedEntityId = savedInstanceState.getLong("surveyId", selectedEntityId);
            areaId = savedInstanceState.getLong("areaId", areaId);
            routeId = savedInstanceState.getLong("routeId", routeId);

            mode = savedInstanceState.getInt("mode", mode);
            pendingRequestForData = savedInstanceState.getBoolean("pendingRequestForData", pendingRequestForData);

            minLatitude = savedInstanceState.getDouble("minPhi", minLatitude);
            maxLatitude = savedInstanceState.getDouble("maxPhi", maxLatitude);
            minLongitude = savedInstanceState.getDouble("minLambda", minLongitude);
            maxLongitude = savedInstanceState.getDouble("maxLambda", maxLongitude);

            firstShow = savedInstanceState.getBoolean("firstShow", firstShow);
            mapLoaded = savedInstanceState.getBoolean("mapLoaded", mapLoaded);

            mapBackground = savedInstanceState.getInt("mapBackground", mapBackground);

            networkConnected = savedInstanceState.getBoolean("networkConnected", networkConnected);
            displayPoints = savedInstanceState.getBoolean("display_points", displayPoints);
            displayLines = savedInstanceState.getBoolean("display_lines", displayLines);
            displayHatch = savedInstanceState.getBoolean("display_hatch", displayHatch);
            displayDistances = savedInstanceState.getBoolean("display_distances", displayDistances);
            displayLabels = savedInstanceState.getBoolean("display_labels", displayLabels);
            displayContours = savedInstanceState.getBoolean("display_contours", displayContours);
            displayRefpoints = savedInstanceState.getBoolean("display_refpoints", displayRefpoints);
            displayImageOverlay = savedInstanceState.getBoolean("display_image_overlay", displayImageOverlay);
            displayWmsOverlay = savedInstanceState.getBoolean("display_wms_overlay", displayWmsOverlay);
            usingMapCalibration = savedInstanceState.getBoolean("usingMapCalibration", usingMapCalibration);
            usingPositionCalibration = savedInstanceState.getInt("usingPositionCalibration", usingPositionCalibration);

            currentPositionEnabled = savedInstanceState.getBoolean("currentPositionEnabled", currentPositionEnabled);
            currentPositionEnabledBeforeMeasuring = savedInstanceState.getBoolean("currentPositionEnabledBeforeMeasuring", currentPositionEnabledBeforeMeasuring);
            followEnabled = savedInstanceState.getBoolean("followEnabled", followEnabled);
            rotateEnabled = savedInstanceState.getBoolean("rotateEnabled", rotateEnabled);
            tiltEnabled = savedInstanceState.getBoolean("tiltEnabled", tiltEnabled);
            bottomBarHidden = savedInstanceState.getBoolean("bottomBarHidden", bottomBarHidden);
            selectedMarkerType = savedInstanceState.getInt("selectedMarkerType", selectedMarkerType);

            infowindowFirstView = savedInstanceState.getBoolean("infowindowFirstView", infowindowFirstView);

            measuring = savedInstanceState.getBoolean("measuring", measuring);
            // Parcelable reads have no default. A missing key leaves these references null.
            selectedObject = savedInstanceState.getParcelable("measuringParentDBRSurvey");
            currentSurvey = savedInstanceState.getParcelable("measuringParentDBREntity");
            activePoint = savedInstanceState.getParcelable("measuringParentDBRShape");
            measuringPositionIntoParent = savedInstanceState.getInt("measuringPositionIntoParent", measuringPositionIntoParent);
            selectingPoint = savedInstanceState.getInt("selectingPoint", selectingPoint);
            followingBeforeMeasuring = savedInstanceState.getBoolean("followingBeforeMeasuring", followingBeforeMeasuring);
            averaging = savedInstanceState.getBoolean("averaging", averaging);
            autoAveraging = savedInstanceState.getBoolean("autoAveraging", autoAveraging);
            finishedAveraging = savedInstanceState.getBoolean("finishedAveraging", finishedAveraging);

            displaySatellites = savedInstanceState.getBoolean("display_satellites", displaySatellites);
            displaySettings = savedInstanceState.getBoolean("display_settings", displaySettings);
            displaySettingsBeforeAveraging = savedInstanceState.getBoolean("display_settingsBeforeAveraging", displaySettingsBeforeAveraging);
            displayCurPosition = savedInstanceState.getBoolean("display_curposition", displayCurPosition);
            displayAccPosition = savedInstanceState.getBoolean("display_accposition", displayAccPosition);
            displayCondensed = savedInstanceState.getBoolean("display_condensed", displayCondensed);

            toolbarVisible = savedInstanceState.getBoolean("toolbarVisible", toolbarVisible);

            crossViewMove = savedInstanceState.getBoolean("crossViewMove", crossViewMove);
            crossViewNew = savedInstanceState.getBoolean("crossViewNew", crossViewNew);
            crossViewInitialPosition = savedInstanceState.getParcelable("crossViewInitialPosition");
            crossViewPoint = savedInstanceState.getParcelable("crossViewPoint");

            previousTarget = savedInstanceState.getParcelable("previousTarget");
            previousZoom = savedInstanceState.getFloat("previousZoom", previousZoom);
            mapPadding = savedInstanceState.getInt("mapPadding", mapPadding);

            dataHaveChanged = savedInstanceState.getBoolean("dataHaveChanged", dataHaveChanged);
            positionReceived = savedInstanceState.getBoolean("positionReceived", positionReceived);

            decimal = savedInstanceState.getBoolean("decimal", decimal);
            srid = savedInstanceState.getInt("cgs", srid);
            // getFloat returns a primitive, so the current value is unboxed to serve as the
            // default and the result is boxed again.
            declination = savedInstanceState.getFloat("declination", declination.floatValue());

            gnssTypeInfoExist = savedInstanceState.getBoolean("gnssTypeInfoExist", gnssTypeInfoExist);
            // getIntArray and similar calls return null for a missing key. Each array is then
            // reset to the same default as its field initializer, so later code can index it
            // without a null check.
            gnssFixTypes = savedInstanceState.getIntArray("gnssFixTypes");
            if (gnssFixTypes == null) {
                gnssFixTypes = new int[]{1, 1, 1, 1, 1, 1};
            }
            satsInUse = savedInstanceState.getIntArray("satsInUse");
            if (satsInUse == null) {
                satsInUse = new int[]{0, 0, 0, 0, 0, 0};
            }
            satsInView = savedInstanceState.getIntArray("satsInView");
            if (satsInView == null) {
                satsInView = new int[]{0, 0, 0, 0, 0, 0};
            }
            currentTab = savedInstanceState.getInt("satsGpsAlmanac", currentTab);
            currentMode = savedInstanceState.getInt("satsGpsEphimerides", currentMode);
            satsSignal = savedInstanceState.getFloatArray("satsSignal");
            if (satsSignal == null) {
                satsSignal = new float[]{0, 0, 0, 0, 0, 0};
            }
            gnssTypeExists = savedInstanceState.getBooleanArray("gnssTypeExists");
            if (gnssTypeExists == null) {
                gnssTypeExists = new boolean[]{true, false, false, false, false, false};
            }
            accuracyMeters = savedInstanceState.getDouble("ucCurrLat", accuracyMeters);
            altitudeMeters = savedInstanceState.getDouble("ucCurrLon", altitudeMeters);
            bearingDegrees = savedInstanceState.getDouble("ucCalcLat", bearingDegrees);
            calcLon = savedInstanceState.getDouble("ucCalcLon", calcLon);
            accuracyLat = savedInstanceState.getDouble("ucAccuLat", accuracyLat);
            accuracyLon = savedInstanceState.getDouble("ucAccuLon", accuracyLon);
            boundsLeft = savedInstanceState.getDouble("lat", boundsLeft);
            boundsTop = savedInstanceState.getDouble("lon", boundsTop);
            alt = savedInstanceState.getDouble("alt", alt);
            boundsBottom = savedInstanceState.getDouble("height", boundsBottom);
            accuracy2 = savedInstanceState.getDouble("accuracy", accuracy2);
            pdop = savedInstanceState.getDouble("pdop", pdop);
            hdop = savedInstanceState.getDouble("hdop", hdop);
            vdop = savedInstanceState.getDouble("vdop", vdop);
            hasFix = savedInstanceState.getBoolean("hasFix", hasFix);
            firstFix = savedInstanceState.getBoolean("firstFix", firstFix);
            // Replaced with an empty GPS-provider Location when absent, so location is never null
            // after onCreate.
            location = savedInstanceState.getParcelable("location");
            if (location == null) {
                location = new Location(LocationManager.GPS_PROVIDER);
            }
            // Never left null. An empty list stands in when nothing was saved.
            reversibleActions = savedInstanceState.getParcelableArrayList("reversibleActions");
            if (reversibleActions == null) {
                reversibleActions = new ArrayList();
            }
            importType = savedInstanceState.getInt("importType", importType);
            importDBRSurvey = savedInstanceState.getParcelable("importDBRSurvey");
            importDBEntity = savedInstanceState.getParcelable("importDBEntity");
            cancelling = savedInstanceState.getBoolean("cancelling", cancelling);

            savedState = savedInstanceState.getBundle("mapSIS");

            // If no data request was outstanding when state was saved, mode defaults are reapplied
            // and a reload is queued. This way every path through onCreate ends with
            // pendingRequestForData set to true.
            if (!pendingRequestForData) {
                resetModeDefaults();

                pendingRequestForData = true;
            }
        }

        // Map controls are shown or hidden from the monitor's state only when the monitor exists.
        if (MyApplication.locationMonitor != null) {
            setShowMapControls(MyApplication.locationMonitor.isConnected());
        }

        entityFilter = new ActivityLauncher(this);

        // These run after the mode and display flags are final, because the refreshes read them.
        resetMapHelper();
        requestMapRefresh();
        requestLabelRefresh();
        loadColors();
        initTextPaints();
        // The survey, area or route of the screen is requested once the mode and ids are final.
        reloadData();

        if (getActivity() != null && ((MainActivity) getActivity()).getService() != null) {
            ((MainActivity) getActivity()).getService().recordFailure();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Marked not loaded until the map controller reports back.
        mapLoaded = false;
        // An inflation or attach failure is logged with classPrefix and does not stop the setup
        // calls below.
        try {
            rootView = inflater.inflate(R.layout.survey_map, container, false);

            updateLoadingIndicator(pendingRequestForData, 1);

            mapController.getMapAsync(this);
        } catch (Exception ex) {
            Log.e("MobileTopographerGIS", classPrefix + ".onCreateView(): " + ex.getMessage());
        }

        setupLayoutTransitions();
        setupSwitchListeners();
        updateCrossView();
        setupToolbar();
        setupBottomSheet();
        setupFabMenus();
        setupSwitchListeners();

        // Saved toggles are applied only after the views they drive have been built by the setup
        // calls above.
        setGpsTracking(currentPositionEnabled);
        setGnssEnabled(followEnabled);
        setLocationListening(rotateEnabled);
        setCompassEnabled(tiltEnabled);

        return rootView;
    }

    /**
     * Linear search for the label wrapping the given overlay, compared with equals. Returns null
     * when there is no match. Every entry in layers is cast to MeasureLabel.
     */
    public final MeasureLabel findOverlayWrapper(Marker overlay) {
        if (layers != null) {
            for (Object layer : layers) {
                MeasureLabel mw = (MeasureLabel) layer;
                if (mw.getOverlay().equals(overlay)) {
                    return mw;
                }
            }
        }
        return null;
    }

    /**
     * Ends a point-selection session. It re-shows a pending indirect-point dialog with the result
     * code, re-enables layers, and removes all temporary overlays.
     */
    public void clearPendingWork(int returnCode) {
        setToolbarVisible(true);

        // Copied to a local so the null check and the show call act on the same reference.
        DialogFragment dialog = indirectPointDialog;
        if (dialog != null) {
            dialog.show(getChildFragmentManager(), "IndirectPointFragment");

            indirectPointDialog.setDisplayResult(returnCode);
        }

        // 0 means no point selection is in progress.
        selectingPoint = 0;

        setLayersEnabled(true);

        // remove the temporary overlays
        for (Object offset : circleOverlays) {
            ((Circle) offset).remove();
        }

        // Each list is cleared after its items are cancelled or removed, so the next session
        // starts with no leftovers and no item is removed twice.
        circleOverlays.clear();

        for (Object circle : activeOverlays) {
            ((Marker) circle).remove();
        }

        activeOverlays.clear();

        for (Object line : lineOverlays) {
            ((Polyline) line).remove();
        }

        lineOverlays.clear();

        // Only a marker of type 7 is deselected here. Other selected markers keep their selection.
        if (selectedMarker != null && selectedMarkerType == 7) {
            selectedMarker.hideInfoWindow();
        }

        updateButtonVisibility();
    }

    @Override
    public void onBack(SurveyUnit newObject, Feature objectType,
                       SurveyUnit parentObject,
                       Entity parentEntity, Shape parentShape,
                       int returnCode, String requestId) {
        // request ids have the form <classPrefix>.<request name>
        String[] requestValues = requestId.split("\\.");
        // Ids with fewer than two segments, or with a foreign prefix, are ignored. Segments after
        // the second are not read.
        if (requestValues.length >= 2) {
            if (requestValues[0].equals(classPrefix)) {
                switch (requestValues[1]) {
                    // All four indirect-point requests return to the same type-choice dialog for
                    // the current survey.
                    case "addIndirectPoint1PRequest":
                    case "addIndirectPoint2PDRequest":
                    case "addIndirectPoint2PARequest":
                    case "addIndirectPoint3PRequest":
                        showIndirectTypeDialog(surveyData.getSurveyInfo());
                        break;
                    // Both parallel-line requests go back to the line-type choice.
                    case "addParallelLine2P":
                    case "addParallelLine3P":
                        setupParallelLineType(surveyData.getSurveyInfo());
                        break;
                }
            }
        }
    }

    @Override
    public void onConfirm(int result, Feature objectType, Feature parent,
                          String requestId) {
        // Same routing rule as onBack: the prefix must equal classPrefix and the second segment
        // picks the case.
        String[] requestValues = requestId.split("\\.");
        if (requestValues.length >= 2) {
            if (requestValues[0].equals(classPrefix)) {
                switch (requestValues[1]) {
                    case "RemoveObjectPoint":
                        // A result of 0 links the object to its parent through the GIS engine, or
                        // does nothing if no engine exists. Any other result only shows an error
                        // toast.
                        if (result == 0) {
                            if (MyApplication.gisEngine != null) {
                                // The full requestId is passed on, not just the second segment.
                                MyApplication.gisEngine.requestPointRemove(requestId, (Shape) objectType, (Point2) parent);
                            }
                        } else {
                            MapUtils.showToastText(getContext(), R.drawable.point_icon2,
                                    getString(R.string.errorremovingpoint), Toast.LENGTH_LONG);
                        }
                        break;
                    case "RemoveObjectPolygon":
                    // Polygons and polylines share one path with the entity/shape cast pair.
                    case "RemoveObjectPolyline":
                        if (result == 0) {
                            if (MyApplication.gisEngine != null) {
                                MyApplication.gisEngine.requestShapeRemove(requestId, (Entity) objectType, (Shape) parent);
                            }
                        } else {
                            MapUtils.showToastText(getContext(), R.drawable.shape_icon,
                                    getString(R.string.errorremovingshape), Toast.LENGTH_LONG);
                        }
                        break;
                }
            }
        }
    }
    /**
     * Used as the requester key with the engine and trackers, and as the prefix of dialog response
     * tags.
     */
    public static final String LOG_TAG = "SurveyMapFragment";
    /**
     * Set to true by reloadData after a request goes out.
     */
    public boolean needsReload = false;
    public boolean showPoints = true;
    public boolean showLines = true;
    public boolean showRefPoints = false;
    public boolean showHatch = true;
    public boolean showDistances = false;
    public boolean showContours = false;
    public boolean showLabels = false;
    /**
     * Not read: the bottom bar follows selectedMarkerType, where 0, 3 and 4 show the object
     * buttons (remove_object, edit_object).
     */
    public int selectedObjectType = -1;
    /**
     * Not read: reloadData uses selectedEntityId, areaId and routeId by mode.
     */
    public long pointId = -1L;
    public long lineId = -1L;
    public boolean satelliteOn = false;
    public int lockState = 0;
    public Entity parentEntity = null;
    public boolean settingsExpanded = false;
    public boolean showSatellites = true;
    public boolean showSettings = true;
    public boolean showCurrentPosition = true;
    public boolean showAccuratePosition = true;
    public boolean condensedView = false;
    public boolean moveMode = false;
    public boolean addOnMapMode = false;
    public boolean returnAllowed = false;
    /**
     * Not read: the revert button shows while reversibleActions is non-empty.
     */
    public ArrayList editHistory = new ArrayList<>();
    public Marker importTask = null;

    public Survey surveyStore;
    public double scaleFactor;
    public int unitsMode;

    // Listeners

    public final LocationMonitor.Listener gpsStateListener = new LocationMonitor.Listener()
    {
        @Override
        public void onNetworkChanged(boolean enabled)
        {
            SurveyMapFragment.applyFollowSetting(SurveyMapFragment.this, enabled);
        }
    };

    /**
     * Each content checkbox is enabled only in the edit modes that draw it. Distances also need
     * lines shown, and labels need points shown. Their checked state follows the flags even while
     * disabled.
     */
    public final void updateContentsView()
    {
        if (rootView != null)
        {
            rootView.findViewById(R.id.mapview_contents_points).setEnabled(mode == 0 || mode == 2);
            ((CheckBox) rootView.findViewById(R.id.mapview_contents_points)).setChecked(displayPoints);
            rootView.findViewById(R.id.mapview_contents_lines).setEnabled(mode == 0 || mode == 2);
            ((CheckBox) rootView.findViewById(R.id.mapview_contents_lines)).setChecked(displayLines);
            rootView.findViewById(R.id.mapview_contents_hatch).setEnabled(mode == 0);
            ((CheckBox) rootView.findViewById(R.id.mapview_contents_hatch)).setChecked(displayHatch);
            rootView.findViewById(R.id.mapview_contents_distances).setEnabled((mode == 0 || mode == 2) && displayLines);
            ((CheckBox) rootView.findViewById(R.id.mapview_contents_distances)).setChecked(displayDistances);
            rootView.findViewById(R.id.mapview_contents_labels).setEnabled(mode == 0 && displayPoints);
            ((CheckBox) rootView.findViewById(R.id.mapview_contents_labels)).setChecked(displayLabels);
            rootView.findViewById(R.id.mapview_contents_contours).setEnabled(mode == 0 || mode == 1);
            ((CheckBox) rootView.findViewById(R.id.mapview_contents_contours)).setChecked(displayContours);
            rootView.findViewById(R.id.mapview_contents_refpoints).setEnabled(mode == 0 || mode == 1);
            ((CheckBox) rootView.findViewById(R.id.mapview_contents_refpoints)).setChecked(displayRefpoints);
            ((CheckBox) rootView.findViewById(R.id.mapview_contents_contentsall)).setChecked(displayPoints && displayHatch && displayDistances && displayLines && displayLabels && displayContours && displayRefpoints);
            ((CheckBox) rootView.findViewById(R.id.mapview_contents_curposition)).setChecked(displayCurPosition);
            ((CheckBox) rootView.findViewById(R.id.mapview_contents_accposition)).setChecked(displayAccPosition);
            ((CheckBox) rootView.findViewById(R.id.mapview_contents_satellites)).setChecked(displaySatellites);
            ((CheckBox) rootView.findViewById(R.id.mapview_contents_settings)).setChecked(displaySettings);
            ((CheckBox) rootView.findViewById(R.id.mapview_contents_condensed)).setChecked(displayCondensed);
            // While settingsExpanded is true, the settings table is GONE and its container shrinks
            // to its content. Otherwise the container fills the parent width.
            rootView.findViewById(R.id.mapview_TBL_settings).setVisibility(settingsExpanded ? View.GONE : View.VISIBLE);
            ViewGroup.LayoutParams l = rootView.findViewById(R.id.mapview_LL_settings).getLayoutParams();
            l.width = settingsExpanded ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
            // The changed params are set again so the width change is laid out.
            rootView.findViewById(R.id.mapview_LL_settings).setLayoutParams(l);
        }
    }

    /**
     * Does nothing while gisEngine is null, and needsReload then keeps its old value.
     */
    public final void reloadData()
    {
        if (MyApplication.gisEngine != null)
        {
            updateLoadingIndicator(true, 1);
            // Each mode reloads by its own id: mode 0 the survey, mode 1 the area, mode 2 the
            // route. Any other mode sends no request, but the loading indicator and needsReload
            // are still set.
            switch (mode)
            {
                case 0:
                    MyApplication.gisEngine.requestSurveyTree(LOG_TAG, selectedEntityId, true);
                    break;
                case 1:
                    MyApplication.gisEngine.requestAreaDetails(LOG_TAG, areaId, false, true, false, true, true);
                    break;
                case 2:
                    MyApplication.gisEngine.requestRouteDetails(LOG_TAG, routeId, true, true, true);
                    break;
            }
            needsReload = true;
        }
    }

    /**
     * Calls super first, then releases everything tied to this screen. Every listener and
     * requester is removed using the same LOG_TAG or the same final listener instance it was
     * registered with. mapController is not null-checked, so it must be set by now. The services
     * on MyApplication may be null and are each checked.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        mapController.onDestroy();

        if (MyApplication.gisEngine != null)
            MyApplication.gisEngine.removeListener(callbackListener);

        if (MyApplication.locationTracker != null)
        {
            MyApplication.locationTracker.stopEstimation();
            MyApplication.locationTracker.removeRequester(LOG_TAG);
            MyApplication.locationTracker.removeListener(trackingListener);
        }

        if (MyApplication.sensorTracker != null)
        {
            MyApplication.sensorTracker.stop(LOG_TAG);
            MyApplication.sensorTracker.removeListener(mapEventListener);
        }

        if (MyApplication.locationMonitor != null)
            MyApplication.locationMonitor.removeListener(settingsListener);
    }

    /**
     * A non-zero lockState hides every button except back. Almost every button also needs mode
     * 0. Edit also shows in mode 2, and driveme ignores mode.
     */
    public final void updateButtonVisibility()
    {
        if (rootView != null)
        {
            // Back shows only while isBusy() is true in mode 0, whatever lockState is.
            rootView.findViewById(R.id.map_bb_back).setVisibility((mode == 0) && isBusy() ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.map_bb_add).setVisibility((mode == 0) && selectedMarkerType != 0 && selectedMarkerType != 4 && selectedMarkerType != 3 && !moveMode && !addOnMapMode && lockState == 0 ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.map_bb_remove).setVisibility((mode == 0) && selectedMarkerType != 0 && selectedMarkerType != 4 && selectedMarkerType != 3 && !moveMode && !addOnMapMode && lockState == 0 ? View.VISIBLE : View.GONE);
            // This is the add/remove rule inverted and widened to modes 0 and 2, so edit can stay
            // visible in mode 2 while the others hide.
            rootView.findViewById(R.id.map_bb_edit).setVisibility((mode != 0 && mode != 2) || (selectedMarkerType == 0 || selectedMarkerType == 4 || selectedMarkerType == 3) || moveMode || addOnMapMode || lockState != 0 ? View.GONE : View.VISIBLE);
            rootView.findViewById(R.id.map_bb_import).setVisibility((mode == 0) && importTask == null && !moveMode && !addOnMapMode && lockState == 0 ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.map_bb_move_left).setVisibility((mode == 0) && (moveMode || addOnMapMode) && lockState == 0 ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.map_bb_move_up).setVisibility((mode == 0) && (moveMode || addOnMapMode) && lockState == 0 ? View.VISIBLE : View.GONE);
            // Return belongs to move mode only. The arrows and check also serve add-on-map mode.
            rootView.findViewById(R.id.map_bb_move_return).setVisibility((mode == 0) && moveMode && lockState == 0 ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.map_bb_move_down).setVisibility((mode == 0) && (moveMode || addOnMapMode) && lockState == 0 ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.map_bb_move_right).setVisibility((mode == 0) && (moveMode || addOnMapMode) && lockState == 0 ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.map_bb_add_on_map).setVisibility((mode == 0) && selectedMarkerType != 0 && selectedMarkerType != 4 && selectedMarkerType != 3 && !addOnMapMode && lockState == 0 ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.map_bb_satellite).setVisibility((mode == 0) && selectedMarkerType != 0 && selectedMarkerType != 4 && selectedMarkerType != 3 && !moveMode && !addOnMapMode && lockState == 0 ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.map_bb_remove_object).setVisibility((mode == 0) && (selectedMarkerType == 0 || selectedMarkerType == 4 || selectedMarkerType == 3) && lockState == 0 ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.map_bb_edit_object).setVisibility((mode == 0) && (selectedMarkerType == 0 || selectedMarkerType == 4 || selectedMarkerType == 3) && lockState == 0 ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.map_bb_move).setVisibility((mode == 0) && (selectedMarkerType == 0 || moveMode) && lockState == 0 ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.map_bb_move_position).setVisibility((mode == 0) && (selectedMarkerType == 0) && lockState == 0 ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.map_bb_driveme).setVisibility((selectedMarkerType == 0) && lockState == 0 ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.map_bb_tools).setVisibility((mode == 0) && selectedMarkerType != 0 && selectedMarkerType != 4 && selectedMarkerType != 3 && !moveMode && !addOnMapMode && lockState == 0 ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.map_bb_revert).setVisibility((mode == 0) && reversibleActions.size() != 0 && selectedMarkerType != 0 && !moveMode && !addOnMapMode && lockState == 0 ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.map_bb_check).setVisibility((mode == 0) && (moveMode || addOnMapMode) && lockState == 0 ? View.VISIBLE : View.GONE);
            // These buttons stay visible but are disabled while measuring is true. The satellite
            // button itself stays enabled so it can be switched back off.
            setButtonEnabled(((ImageButton) rootView.findViewById(R.id.map_bb_add)), !measuring);
            setButtonEnabled(((ImageButton) rootView.findViewById(R.id.map_bb_remove)), !measuring);
            setButtonEnabled(((ImageButton) rootView.findViewById(R.id.map_bb_edit)), !measuring);
            setButtonEnabled(((ImageButton) rootView.findViewById(R.id.map_bb_import)), !measuring);
            setButtonEnabled(((ImageButton) rootView.findViewById(R.id.map_bb_add_on_map)), !measuring);
            setButtonEnabled(((ImageButton) rootView.findViewById(R.id.map_bb_tools)), !measuring);
            setButtonEnabled(((ImageButton) rootView.findViewById(R.id.map_bb_move_return)), returnAllowed);
            // Check is enabled in add-on-map mode even when returnAllowed is false.
            setButtonEnabled(((ImageButton) rootView.findViewById(R.id.map_bb_check)), returnAllowed || addOnMapMode);
            setButtonHighlighted((ImageButton) rootView.findViewById(R.id.map_bb_satellite), measuring);
            // The expanded state is read from the FabWithMenu views found through getView(), not
            // through rootView.
            setButtonHighlighted((ImageButton) rootView.findViewById(R.id.map_bb_add), ((FabWithMenu) getView().findViewById(R.id.mapview_FWM_add)).getExpanded());
            setButtonHighlighted((ImageButton) rootView.findViewById(R.id.map_bb_remove), ((FabWithMenu) getView().findViewById(R.id.mapview_FWM_remove)).getExpanded());
            setButtonHighlighted((ImageButton) rootView.findViewById(R.id.map_bb_edit), ((FabWithMenu) getView().findViewById(R.id.mapview_FWM_edit)).getExpanded());
            setButtonHighlighted((ImageButton) rootView.findViewById(R.id.map_bb_import), ((FabWithMenu) getView().findViewById(R.id.mapview_FWM_import)).getExpanded());
            setButtonHighlighted((ImageButton) rootView.findViewById(R.id.map_bb_move), moveMode);
            setButtonHighlighted((ImageButton) rootView.findViewById(R.id.map_bb_add_on_map), addOnMapMode);
            setButtonHighlighted((ImageButton) rootView.findViewById(R.id.map_bb_tools), ((FabWithMenu) getView().findViewById(R.id.mapview_FWM_tools)).getExpanded());
            // At most one of the three branches below runs per call: the first and third need
            // opposite visibility, and the second and third need opposite measuring values. When
            // the button is visible and measuring is true, nothing changes.
            if (rootView.findViewById(R.id.mapview_FAB_getpoint).getVisibility() == View.GONE && measuring == false)
            {
                final FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.mapview_FAB_getpoint);
                // The hidden button is kept at zero scale so that the 150 ms grow-in below always
                // starts from nothing rather than popping in at full size.
                fab.setScaleX(0);
                fab.setScaleY(0);
            }
            if (rootView.findViewById(R.id.mapview_FAB_getpoint).getVisibility() == View.GONE && measuring == true)
            {
                final FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.mapview_FAB_getpoint);
                final CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
                fab.animate()
                        .scaleY(1)
                        .scaleX(1)
                        .setDuration(150)
                        .setListener(new Animator.AnimatorListener()
                        {
                            @Override
                            public void onAnimationStart(Animator animation)
                            {
                                // Visibility turns VISIBLE only once the animation starts, so the
                                // GONE check at the top still matches until then.
                                params.setAnchorId(R.id.mapview_bottomsheet);
                                fab.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation)
                            {

                            }

                            @Override
                            public void onAnimationCancel(Animator animation)
                            {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation)
                            {

                            }
                        })
                        .start();

            }
            if (rootView.findViewById(R.id.mapview_FAB_getpoint).getVisibility() == View.VISIBLE && measuring == false)
            {
                final FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.mapview_FAB_getpoint);
                final CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
                fab.animate()
                        .scaleY(0)
                        .scaleX(0)
                        .setDuration(150)
                        .setListener(new Animator.AnimatorListener()
                        {
                            @Override
                            public void onAnimationStart(Animator animation)
                            {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation)
                            {
                                // The button becomes GONE only after the shrink ends. Setting it
                                // earlier would cut the animation off.
                                params.setAnchorId(-1);
                                fab.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation)
                            {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation)
                            {

                            }
                        })
                        .start();
            }

        }
    }

    public final void chooseGnssPointParent(SurveyUnit _unit)
    {
        // The response tag is LOG_TAG plus a suffix, so the reply can be told apart from other
        // requests from this fragment.
        ChooseParentDialogFragment chooseParentFrag = ChooseParentDialogFragment.newInstance(_unit, 3, 2, false, LOG_TAG + ".requestGNSSPointParent");
        chooseParentFrag.show(getChildFragmentManager(), "ChooseParentDialogFragment");
    }

    /**
     * Result 0 reports success, -2 a cancel and -1 an error. Any other value shows no toast.
     */
    @Override
    public void onShapeEdited(int result, Shape edited, PlacedEntity mapped, String refTag)
    {
        if (result == 0)
        {
            MapUtils.showToastText(getContext(), R.drawable.shape_icon, getString(R.string.shapeupdated), Toast.LENGTH_LONG);
        }
        if (result == -2)
        {
            MapUtils.showToastText(getContext(), R.drawable.shape_icon, getString(R.string.shapeupdatecancelled), Toast.LENGTH_LONG);
        }
        if (result == -1)
        {
            MapUtils.showToastText(getContext(), R.drawable.shape_icon, getString(R.string.errorupdatingshape), Toast.LENGTH_LONG);
        }
    }
    public double currentLatitude;
    public double currentLongitude;
    public double currentAltitude;
    public double currentHeight;
    public double averageLatitude;
    public double averageLongitude;
    public double averageAltitude;
    public double averageHeight;
    public int horizontalMeasurements;

    /**
     * Does nothing until both the view and the survey manager exist, so it is safe to call before
     * the view is built.
     */
    public final void updateCalibrationControls() {
        if (rootView != null && MyApplication.locationTracker != null) {
            ((ImageView)rootView.findViewById(R.id.mapview_IV_calmap))
                    .setImageResource(MapUtils.getLampDrawable(MyApplication.locationTracker.getFixStatus0()));
            ((ImageView)rootView.findViewById(R.id.mapview_IV_calonmap))
                    .setImageResource(MapUtils.getLampDrawable(MyApplication.locationTracker.getFixStatus1()));
            ((ImageView)rootView.findViewById(R.id.mapview_IV_calknownpoint))
                    .setImageResource(MapUtils.getLampDrawable(MyApplication.locationTracker.getFixStatus2()));

            ((SwitchCompat)rootView.findViewById(R.id.mapview_SW_auto)).setChecked(autoAveraging);
            // Refreshing the controls also pushes the local autoAveraging flag into the survey
            // manager. Here the fragment's value wins over the manager's.
            MyApplication.locationTracker.setConvergenceEnabled(autoAveraging);

            ((SwitchCompat)rootView.findViewById(R.id.mapview_SW_calmap))
                    .setChecked(MyApplication.locationTracker.hasFix());
            // Each calibration switch can be toggled only at level 2 or above. Below that it still
            // shows its state but is disabled.
            rootView.findViewById(R.id.mapview_SW_calmap)
                    .setEnabled(MyApplication.locationTracker.getFixStatus0() >= 2);

            ((SwitchCompat)rootView.findViewById(R.id.mapview_SW_calonmap))
                    .setChecked(MyApplication.locationTracker.getFixType() == 1);
            rootView.findViewById(R.id.mapview_SW_calonmap)
                    .setEnabled(MyApplication.locationTracker.getFixStatus1() >= 2);

            ((SwitchCompat)rootView.findViewById(R.id.mapview_SW_calknownpoint))
                    .setChecked(MyApplication.locationTracker.getFixType() == 2);
            rootView.findViewById(R.id.mapview_SW_calknownpoint)
                    .setEnabled(MyApplication.locationTracker.getFixStatus2() >= 2);
        }
    }

	public final void requestMapRefresh() {

	    // The flag is set before reloadMapData() runs, so the reload sees that a redraw was requested.
	    needsRedraw = true;
	    reloadMapData();

    }

    @Override
    public void requestMapScreenshot(SurveyUnit selectedObject) {

        // Without a map nothing is captured, and the info window is left untouched.
        if (googleMap != null) {

            // The route state is captured in final locals before the snapshot is requested. The
            // callback runs later, after the info window has already been hidden, so reading the
            // marker then would always report it as closed.
            final boolean passedWasRouting;
            final Marker passedRoute = selectedMarker;

            // With no selected marker there is nothing to hide or restore, and the snapshot is
            // taken as is.
            if (passedRoute != null) {
                passedWasRouting = passedRoute.isInfoWindowShown();
                if (passedWasRouting) {
                    // Keep the info window out of the snapshot
                    selectedMarker.hideInfoWindow();
                }
            } else {
                passedWasRouting = false;
            }

            googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                @Override
                public void onSnapshotReady(Bitmap snapshot) {
                    Point centralPoint = googleMap.getProjection().toScreenLocation(googleMap.getCameraPosition().target);
                    // Find the highest square size that can be cropped out of the snapshot
                    int imageSize = Math.min(512, Math.min(snapshot.getHeight() - 2, snapshot.getWidth() - 2));

                    snapshot = Bitmap.createBitmap(snapshot,
                            centralPoint.x - imageSize / 2, centralPoint.y - imageSize / 2,
                            imageSize, imageSize);
                    // The snapshot is handed over only while the fragment tagged
                    // "EditSurveyFragment" is found. Otherwise the cropped image is dropped.
                    EditSurveyFragment editSurveyFragment = (EditSurveyFragment)getChildFragmentManager()
                            .findFragmentByTag("EditSurveyFragment");
                    if (editSurveyFragment != null) {
                        editSurveyFragment.setPhoto(snapshot, true);
                    }

                    // The info window is restored only if it was open before the snapshot. For
                    // marker types 3 and 4, a replacement marker copied from the old one's
                    // position, alpha, drag, title, snippet and flat settings becomes the travel
                    // marker, with its anchors centred.
                    if (passedWasRouting) {
                        if (passedRoute != null &&
                                (getMarkerType(SurveyMapFragment.this, passedRoute) == 4 ||
                                getMarkerType(SurveyMapFragment.this, passedRoute) == 3)) {
                            setTravelMarker(SurveyMapFragment.this,
                                    googleMap.addMarker(new MarkerOptions()
                                            .position(passedRoute.getPosition())
                                            .alpha(passedRoute.getAlpha())
                                            .draggable(passedRoute.isDraggable())
                                            .title(passedRoute.getTitle())
                                            .snippet(passedRoute.getSnippet())
                                            .flat(passedRoute.isFlat())
                                            .anchor(0.5f, 0.5f).infoWindowAnchor(0.5f, 0.5f)));
                            // The travel marker type is read back from the new marker, so the
                            // stored type matches whatever marker is now current.
                            setTravelMarkerType(SurveyMapFragment.this,
                                    getMarkerType(SurveyMapFragment.this, getTravelMarker(SurveyMapFragment.this)));
                        }
                        // Show the info window again
                        getTravelMarker(SurveyMapFragment.this).showInfoWindow();
                    }

                }
            });

        }
    }

	@Override
	public void onDestroyView() {
        // The field is read once into a local, so the null check and the cancel act on the same
        // task. Passing true allows a running task to be interrupted.
        AsyncTask task = backgroundTask;
        if (task != null) task.cancel(true);
        // Empty the map container before the view is destroyed
        try {
            ((FrameLayout)getView()
                    .findViewById(R.id.FL_container))
                    .removeAllViews();
        } catch (Exception e) {
            // Failures here are only logged, so that super.onDestroyView() still runs.
            Log.e("MobileTopographerGIS", classPrefix + ".onDestroyView(): " + e.getMessage());
        }
        super.onDestroyView();
	}

    public final void updateCondensedLayout() {
        if (rootView != null) {
            // A single layout-params object taken from the declination row is set on all four
            // rows. Any margin change therefore applies to every one of them.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) rootView
                    .findViewById(R.id.mapview_TR_declination).getLayoutParams();
            // The condensed display drops the top margin and shows a single DOP value
            layoutParams.setMargins(0,
                    displayCondensed ? 0 : getResources().getDimensionPixelSize(R.dimen.ggp_TV_seperator),
                    0, 0);
            // Condensed mode hides the latitude and longitude labels and the HDOP/VDOP fields, and
            // relabels PDOP as "DOP:".
            rootView.findViewById(R.id.mapview_TV_curlatlabel).setVisibility(displayCondensed ? View.GONE : View.VISIBLE);
            rootView.findViewById(R.id.mapview_TV_curlonlabel).setVisibility(displayCondensed ? View.GONE : View.VISIBLE);
            ((TextView)rootView.findViewById(R.id.mapview_TV_curpdoplabel))
                    .setText(displayCondensed ? "DOP:" : "PDOP:");
            rootView.findViewById(R.id.mapview_TV_curhdoplabel).setVisibility(displayCondensed ? View.GONE : View.VISIBLE);
            rootView.findViewById(R.id.mapview_TV_curvdoplabel).setVisibility(displayCondensed ? View.GONE : View.VISIBLE);
            rootView.findViewById(R.id.mapview_TV_curhdop).setVisibility(displayCondensed ? View.GONE : View.VISIBLE);
            rootView.findViewById(R.id.mapview_TV_curvdop).setVisibility(displayCondensed ? View.GONE : View.VISIBLE);
            rootView.findViewById(R.id.mapview_TR_curaccuracy).setLayoutParams(layoutParams);
            rootView.findViewById(R.id.mapview_TR_declination).setLayoutParams(layoutParams);
            rootView.findViewById(R.id.mapview_TV_acclatlabel).setVisibility(displayCondensed ? View.GONE : View.VISIBLE);
            rootView.findViewById(R.id.mapview_TV_acclonlabel).setVisibility(displayCondensed ? View.GONE : View.VISIBLE);
            ((TextView)rootView.findViewById(R.id.mapview_TV_accpdoplabel))
                    .setText(!displayCondensed ? "PDOP:" : "DOP:");
            rootView.findViewById(R.id.mapview_TV_acchdoplabel).setVisibility(displayCondensed ? View.GONE : View.VISIBLE);
            rootView.findViewById(R.id.mapview_TV_accvdoplabel).setVisibility(displayCondensed ? View.GONE : View.VISIBLE);
            rootView.findViewById(R.id.mapview_TV_acchdop).setVisibility(displayCondensed ? View.GONE : View.VISIBLE);
            rootView.findViewById(R.id.mapview_TV_accvdop).setVisibility(displayCondensed ? View.GONE : View.VISIBLE);
            rootView.findViewById(R.id.mapview_TR_accaccuracy).setLayoutParams(layoutParams);
            rootView.findViewById(R.id.mapview_TR_measurements).setLayoutParams(layoutParams);
        }
    }

    public final void requestLabelRefresh() {

        // The flag is set before zoomToBounds() runs, so the bounds update sees that they
        // are stale.
        zoomPending = true;
        zoomToBounds();

    }

    /**
     * Hook method called when a fragment is no longer attached to its activity.
     */
    @Override
    public void onDetach() {

        super.onDetach();
        // The listener is cleared once detached, so later events do not reach the old host.
        listener = null;

    }

	/**
	 * Only gnssFixTypes[0] is consulted. A value of 1 gives the active colour, and anything else
	 * the default colour.
	 */
	public final void updateTextColors() {
		if (rootView != null) {

            ((TextView)rootView.findViewById(R.id.mapview_TV_curlat)).setTextColor(gnssFixTypes[0] == 1 ?
                    activeTextColor : defaultTextColor);
            ((TextView)rootView.findViewById(R.id.mapview_TV_curlon)).setTextColor(gnssFixTypes[0] == 1 ?
                    activeTextColor : defaultTextColor);
            ((TextView)rootView.findViewById(R.id.mapview_TV_curalt)).setTextColor(gnssFixTypes[0] == 1 ?
                    activeTextColor : defaultTextColor);
            ((TextView)rootView.findViewById(R.id.mapview_TV_curhei)).setTextColor(gnssFixTypes[0] == 1 ?
                    activeTextColor : defaultTextColor);
            ((TextView)rootView.findViewById(R.id.mapview_TV_curaccurracy)).setTextColor(gnssFixTypes[0] == 1 ?
                    activeTextColor : defaultTextColor);
            ((TextView)rootView.findViewById(R.id.mapview_TV_curpdop)).setTextColor(gnssFixTypes[0] == 1 ?
                    activeTextColor : defaultTextColor);
            ((TextView)rootView.findViewById(R.id.mapview_TV_curhdop)).setTextColor(gnssFixTypes[0] == 1 ?
                    activeTextColor : defaultTextColor);
            ((TextView)rootView.findViewById(R.id.mapview_TV_curvdop)).setTextColor(gnssFixTypes[0] == 1 ?
                    activeTextColor : defaultTextColor);
            ((TextView)rootView.findViewById(R.id.mapview_TV_curdec)).setTextColor(gnssFixTypes[0] == 1 ?
                    activeTextColor : defaultTextColor);
            ((TextView)rootView.findViewById(R.id.mapview_TV_acclat)).setTextColor(
                    accuracyReached && finishedAveraging ? alertTextColor :
                            gnssFixTypes[0] == 1 ?
                            activeTextColor : defaultTextColor);
            ((TextView)rootView.findViewById(R.id.mapview_TV_acclon)).setTextColor(
                    accuracyReached && finishedAveraging ? alertTextColor :
                            gnssFixTypes[0] == 1 ?
                            activeTextColor : defaultTextColor);
            ((TextView)rootView.findViewById(R.id.mapview_TV_accalt)).setTextColor(
                    accuracyReached && finishedAveraging ? alertTextColor :
                            gnssFixTypes[0] == 1 ?
                            activeTextColor : defaultTextColor);
            ((TextView)rootView.findViewById(R.id.mapview_TV_acchei)).setTextColor(
                    accuracyReached && finishedAveraging ? alertTextColor :
                            gnssFixTypes[0] == 1 ?
                                    activeTextColor : defaultTextColor);
            ((TextView)rootView.findViewById(R.id.mapview_TV_accaccurracy)).setTextColor(
                    accuracyReached && finishedAveraging ? alertTextColor :
                            gnssFixTypes[0] == 1 ?
                            activeTextColor : defaultTextColor);
            ((TextView)rootView.findViewById(R.id.mapview_TV_accpdop)).setTextColor(
                    accuracyReached && finishedAveraging ?
                            alertTextColor :
                            gnssFixTypes[0] == 1 ?
                                    activeTextColor : defaultTextColor);
            ((TextView)rootView.findViewById(R.id.mapview_TV_acchdop)).setTextColor(
                    accuracyReached && finishedAveraging ?
                            alertTextColor :
                            gnssFixTypes[0] == 1 ?
                                    activeTextColor : defaultTextColor);
            ((TextView)rootView.findViewById(R.id.mapview_TV_accvdop)).setTextColor(
                    accuracyReached && finishedAveraging ?
                            alertTextColor :
                            gnssFixTypes[0] == 1 ?
                                    activeTextColor : defaultTextColor);
            ((TextView)rootView.findViewById(R.id.mapview_TV_accmeas)).setTextColor(
                    accuracyReached && finishedAveraging ?
                            alertTextColor :
                            gnssFixTypes[0] == 1 ?
                                    activeTextColor : defaultTextColor);
        }
	}

    /**
     * NaN marks a coordinate that has no value yet, as distinct from a real zero. The measurement
     * and fix counters restart at 0.
     */
    public final void resetPositionValues() {
        currentHeight = Double.NaN;
        currentAltitude = Double.NaN;
        currentLongitude = Double.NaN;
        currentLatitude = Double.NaN;
        averageHeight = Double.NaN;
        averageAltitude = Double.NaN;
        averageLongitude = Double.NaN;
        averageLatitude = Double.NaN;
        horizontalMeasurements = 0;
        fixCount = 0;
    }

    public final void updateCoordinateSystemButton() {
        // Returns quietly when the view or the button is missing, for example in layouts without
        // the button.
        if (rootView != null && rootView.findViewById(R.id.mapview_CGS_button) != null) {
            // SRID 4326 uses the fixed WGS 84 label with state 0. Any other SRID gets its name
            // from MapUtils and state 1.
            if (srid == 4326) {
                ((CGSButtonView)rootView.findViewById(R.id.mapview_CGS_button))
                        .setText(R.string.cwgs84);
                ((CGSButtonView)rootView.findViewById(R.id.mapview_CGS_button))
                        .setCoordSystem(0, true);
            } else {
                ((CGSButtonView)rootView.findViewById(R.id.mapview_CGS_button))
                        .setText(MapUtils.getCoordinateSystemName(getActivity(), srid));
                ((CGSButtonView)rootView.findViewById(R.id.mapview_CGS_button))
                        .setCoordSystem(1, true);
            }
        }
    }

    public Route currentSurvey2;

    /**
     * Slides each visible bottom-bar button back to translationY 0 in a staggered cascade. Delays
     * start at 300 ms and grow by 100 ms only for visible buttons, so hidden ones leave no gap.
     * For example, with only add, edit and revert visible, they start at 300, 400 and 500 ms.
     */
    public final void animateButtons() {
        if (rootView != null) {
            rootView.findViewById(R.id.map_bb_buttons).getHeight();
            int delay = 300;
            if (rootView.findViewById(R.id.map_bb_extends).getVisibility() == View.VISIBLE) {
                rootView.findViewById(R.id.map_bb_extends).animate().translationY(0).setStartDelay(delay).withLayer();
                delay += 100;
            }

            if (rootView.findViewById(R.id.map_bb_add).getVisibility() == View.VISIBLE) {
                rootView.findViewById(R.id.map_bb_add).animate().translationY(0).setStartDelay(delay).withLayer();
                delay += 100;
            }

            if (rootView.findViewById(R.id.map_bb_remove).getVisibility() == View.VISIBLE) {
                rootView.findViewById(R.id.map_bb_remove).animate().translationY(0).setStartDelay(delay).withLayer();
                delay += 100;
            }

            if (rootView.findViewById(R.id.map_bb_edit).getVisibility() == View.VISIBLE) {
                rootView.findViewById(R.id.map_bb_edit).animate().translationY(0).setStartDelay(delay).withLayer();
                delay += 100;
            }

            if (rootView.findViewById(R.id.map_bb_import).getVisibility() == View.VISIBLE) {
                rootView.findViewById(R.id.map_bb_import).animate().translationY(0).setStartDelay(delay).withLayer();
                delay += 100;
            }

            if (rootView.findViewById(R.id.map_bb_move_left).getVisibility() == View.VISIBLE) {
                rootView.findViewById(R.id.map_bb_move_left).animate().translationY(0).setStartDelay(delay).withLayer();
                delay += 100;
            }

            if (rootView.findViewById(R.id.map_bb_move_up).getVisibility() == View.VISIBLE) {
                rootView.findViewById(R.id.map_bb_move_up).animate().translationY(0).setStartDelay(delay).withLayer();
                delay += 100;
            }

            if (rootView.findViewById(R.id.map_bb_move_return).getVisibility() == View.VISIBLE) {
                rootView.findViewById(R.id.map_bb_move_return).animate().translationY(0).setStartDelay(delay).withLayer();
                delay += 100;
            }

            if (rootView.findViewById(R.id.map_bb_move_down).getVisibility() == View.VISIBLE) {
                rootView.findViewById(R.id.map_bb_move_down).animate().translationY(0).setStartDelay(delay).withLayer();
                delay += 100;
            }

            if (rootView.findViewById(R.id.map_bb_move_right).getVisibility() == View.VISIBLE) {
                rootView.findViewById(R.id.map_bb_move_right).animate().translationY(0).setStartDelay(delay).withLayer();
                delay += 100;
            }

            if (rootView.findViewById(R.id.map_bb_add_on_map).getVisibility() == View.VISIBLE) {
                rootView.findViewById(R.id.map_bb_add_on_map).animate().translationY(0).setStartDelay(delay).withLayer();
                delay += 100;
            }

            if (rootView.findViewById(R.id.map_bb_satellite).getVisibility() == View.VISIBLE) {
                rootView.findViewById(R.id.map_bb_satellite).animate().translationY(0).setStartDelay(delay).withLayer();
                delay += 100;
            }

            if (rootView.findViewById(R.id.map_bb_remove_object).getVisibility() == View.VISIBLE) {
                rootView.findViewById(R.id.map_bb_remove_object).animate().translationY(0).setStartDelay(delay).withLayer();
                delay += 100;
            }

            if (rootView.findViewById(R.id.map_bb_edit_object).getVisibility() == View.VISIBLE) {
                rootView.findViewById(R.id.map_bb_edit_object).animate().translationY(0).setStartDelay(delay).withLayer();
                delay += 100;
            }

            if (rootView.findViewById(R.id.map_bb_move).getVisibility() == View.VISIBLE) {
                rootView.findViewById(R.id.map_bb_move).animate().translationY(0).setStartDelay(delay).withLayer();
                delay += 100;
            }

            if (rootView.findViewById(R.id.map_bb_check).getVisibility() == View.VISIBLE) {
                rootView.findViewById(R.id.map_bb_check).animate().translationY(0).setStartDelay(delay).withLayer();
                delay += 100;
            }

            if (rootView.findViewById(R.id.map_bb_move_position).getVisibility() == View.VISIBLE) {
                rootView.findViewById(R.id.map_bb_move_position).animate().translationY(0).setStartDelay(delay).withLayer();
                delay += 100;
            }

            if (rootView.findViewById(R.id.map_bb_driveme).getVisibility() == View.VISIBLE) {
                rootView.findViewById(R.id.map_bb_driveme).animate().translationY(0).setStartDelay(delay).withLayer();
                delay += 100;
            }

            if (rootView.findViewById(R.id.map_bb_tools).getVisibility() == View.VISIBLE) {
                rootView.findViewById(R.id.map_bb_tools).animate().translationY(0).setStartDelay(delay).withLayer();
                delay += 100;
            }

            if (rootView.findViewById(R.id.map_bb_revert).getVisibility() == View.VISIBLE) {
                rootView.findViewById(R.id.map_bb_revert).animate().translationY(0).setStartDelay(delay).withLayer();
            }
        }
        // The flag is cleared even when rootView is null and nothing was animated.
        bottomBarHidden = false;
    }

    @Override
    public void onEntityResult(final int result, final Entity entity, final Attribute attribute, final String requestParams) {
        // Result codes are 0 for success, -2 for cancelled and -1 for error. Any other code shows
        // no toast.
        if (result == 0) {
            MapUtils.showToastText(getContext(), R.drawable.entity_icon, getString(R.string.entityupdated), Toast.LENGTH_LONG);
        } else if (result == -2) {
            MapUtils.showToastText(getContext(), R.drawable.entity_icon, getString(R.string.entityupdatecancelled), Toast.LENGTH_LONG);
        } else if (result == -1) {
            MapUtils.showToastText(getContext(), R.drawable.entity_icon, getString(R.string.errorupdatingentity), Toast.LENGTH_LONG);
        }
    }

    /**
     * The SRID picks the label set for both the current-position and accuracy rows. 4326 uses the
     * lat/lon/alt resources, and any other SRID shows E/N/Z. The label in the lat slot then reads
     * "E:" and the one in the lon slot reads "N:".
     */
    public final void updateCoordinateLabels() {
        if (rootView != null) {
            if (srid == 4326) {
                // WGS84 values
                ((TextView) rootView.findViewById(R.id.mapview_TV_curlatlabel)).setText(R.string.lat_short);
                ((TextView) rootView.findViewById(R.id.mapview_TV_curlonlabel)).setText(R.string.lon_short);
                ((TextView) rootView.findViewById(R.id.mapview_TV_curaltlabel)).setText(R.string.alt_short);
                ((TextView) rootView.findViewById(R.id.mapview_TV_acclatlabel)).setText(R.string.lat_short);
                ((TextView) rootView.findViewById(R.id.mapview_TV_acclonlabel)).setText(R.string.lon_short);
                ((TextView) rootView.findViewById(R.id.mapview_TV_accaltlabel)).setText(R.string.alt_short);
            } else {
                // OTHER VALUES
                ((TextView) rootView.findViewById(R.id.mapview_TV_curlatlabel)).setText("E:");
                ((TextView) rootView.findViewById(R.id.mapview_TV_curlonlabel)).setText("N:");
                ((TextView) rootView.findViewById(R.id.mapview_TV_curaltlabel)).setText("Z:");
                ((TextView) rootView.findViewById(R.id.mapview_TV_acclatlabel)).setText("E:");
                ((TextView) rootView.findViewById(R.id.mapview_TV_acclonlabel)).setText("N:");
                ((TextView) rootView.findViewById(R.id.mapview_TV_accaltlabel)).setText("Z:");
            }
        }
    }

    // Undo last given action in the stack
    public final void undoLastAction() {
        // Precondition: the undo stack must not be empty. On an empty list get(size() - 1) throws
        // IndexOutOfBoundsException before anything is reverted.
        ReversibleAction actionToUndo = reversibleActions.get(reversibleActions.size() - 1);
        switch (actionToUndo.getType()) {
            case 1:
                // Revert the move of a point
                if (MyApplication.gisEngine != null)
                    MyApplication.gisEngine.requestPointUpdate("SurveyMapFragment.reverseMovePoint", null, (Point2) actionToUndo.getDbRecord(), null);
                break;
            case 2:
                // Revert the move of a point into a shape
                if (MyApplication.gisEngine != null)
                    MyApplication.gisEngine.requestPointOnShape((Point2) actionToUndo.getDbRecord(), actionToUndo.getBundle().getLong("shape_id", -1L),
                            actionToUndo.getBundle().getInt("oldPosition", -1), "SurveyMapFragment.undoMovePointIntoShape");
                break;
        }
        // The action is popped whether or not it was replayed: types other than 1 and 2, or a null
        // gisEngine, still drop it from the stack. Removing only after the switch keeps it
        // readable while being reverted.
        reversibleActions.remove(reversibleActions.size() - 1);
        // onUndoStackEmpty fires only on the pop that empties the stack, so the listener runs once
        // per drain.
        if (reversibleActions.size() == 0)
            updateButtonVisibility();
    }

    /*
     *   RESPONSE FROM STORE INTERFACES CALLED
     * */

    @Override
    public void onResult(int result, Entity entity, AbstractEntity abstractEntity, String requestParams) {
        // REQUEST PARAMS HAVE ALL REQUESTER DATA
        String[] params = requestParams.split("\\.");
        // IF ANSWER IS FOR SURVEY MAP
        if (params.length >= 2 && params[0].equals(classPrefix)) {
            // requestParams is split on literal dots, so the format is
            // "<classPrefix>.<operation>...". Replies with another prefix or fewer than two parts
            // are ignored, and a null requestParams throws in split.
            switch (params[1]) {
                case "addNewEntityRequest":
                    // Any non-zero result, including errors, is shown as a cancelled add.
                    if (result == 0)
                        MapUtils.showToastResource(getContext(), R.drawable.entity_icon, R.string.surveyentityadded, Toast.LENGTH_LONG);
                    else
                        MapUtils.showToastResource(getContext(), R.drawable.entity_icon, R.string.surveyaddentitycancelled, Toast.LENGTH_LONG);
                    break;
                case "addImportEntityRequest":
                    if (result == 0) {
                        // On success abstractEntity must be an Attribute, or this cast throws
                        // ClassCastException. Its name, code, description and category seed the
                        // entity the import will fill.
                        Attribute attribute = (Attribute) abstractEntity;
                        importDBEntity = new SurveyEntity(entity, null, attribute.getMarker(), attribute.getMarkerColor(),
                                attribute.getLineColor(), attribute.getFillColor(), true);
                        // LET THE USER PICK THE FILES TO IMPORT
                        entityFilter.configure(30, Intent.ACTION_OPEN_DOCUMENT, null, null, Uri.parse(mapSettings.appFolder), true,
                                new ActivityLauncher.ResultCallback() {
                                    @Override
                                    public void onUriSelected(Uri uri, int code) {
                                        // Upper-casing the extension makes matching
                                        // case-insensitive, so "csv" and "CSV" take the same
                                        // branch.
                                        switch (MapUtils.getFileExtension(getContext(), uri).toUpperCase()) {
                                            case "CSV":
                                                importCsvFile(SurveyMapFragment.this, uri, requestParams);
                                                break;
                                            case "DXF":
                                            case "TXT":
                                            case "ZIP":
                                                // With no gisEngine this branch does nothing and
                                                // shows no toast. Interaction is disabled before the
                                                // task starts and the original requestParams travel
                                                // with it.
                                                if (MyApplication.gisEngine != null) {
                                                    setInteractionEnabled(SurveyMapFragment.this, false);
                                                    new FileInfoTask(0, requestParams).execute(uri);
                                                }
                                                break;
                                            case "SHP":
                                            case "SHX":
                                            case "DBF":
                                                // A lone SHP, SHX or DBF is refused here. A
                                                // shapefile is only importable through the
                                                // three-file selection handled in onUrisSelected.
                                                MapUtils.showToastResource(getContext(), R.drawable.ic_import, R.string.errorshapefile, Toast.LENGTH_LONG);
                                                break;
                                            default:
                                                MapUtils.showToastResource(getContext(), R.drawable.ic_import, R.string.areareadings_importinglistunsupportederror, Toast.LENGTH_LONG);
                                                break;
                                        }
                                    }

                                    @Override
                                    public void onUrisSelected(Uri[] uris, int code) {
                                        // The multi-select path reads uris[0] as the reference
                                        // name, so an empty array throws
                                        // ArrayIndexOutOfBoundsException here.
                                        String filename = MapUtils.getFileName(uris[0], false);
                                        boolean samefile = true;
                                        Uri shpFile = null, shxFile = null, dbfFile = null;
                                        for (Uri uri : uris) {
                                            samefile &= MapUtils.getFileName(uri, false).equals(filename);
                                            switch (MapUtils.getFileExtension(getContext(), uri).toUpperCase()) {
                                                case "SHP":
                                                    shpFile = uri;
                                                    break;
                                                case "SHX":
                                                    shxFile = uri;
                                                    break;
                                                case "DBF":
                                                    dbfFile = uri;
                                                    break;
                                            }
                                        }
                                        // Only exactly three files sharing one name, one each of
                                        // SHP, SHX and DBF, are accepted. A repeated extension
                                        // overwrites the earlier slot and leaves another null, so
                                        // it is rejected. For example a.shp, a.shx, a.dbf pass,
                                        // while a.shp, a.shx, b.dbf fail on samefile.
                                        if (uris.length == 3 && samefile && shpFile != null && shxFile != null && dbfFile != null) {
                                            setInteractionEnabled(SurveyMapFragment.this, false);
                                            // The files are always passed as shp, shx, dbf,
                                            // whatever order the user picked them in.
                                            new FileInfoTask(0, requestParams).execute(shpFile, shxFile, dbfFile);
                                        } else
                                            MapUtils.showToastResource(getContext(), R.drawable.ic_import, R.string.surveyimporterror, Toast.LENGTH_LONG);
                                    }

                                    @Override
                                    public void onCancelled(int requestCode) {
                                        MapUtils.showToastResource(getContext(), R.drawable.ic_import, R.string.surveyimportcancelled, Toast.LENGTH_LONG);
                                    }
                                }
                        );
                        // Launching only after configure means the callbacks above see
                        // importDBEntity already set. They run later, when the picker returns.
                        entityFilter.launch();
                    } else MapUtils.showToastResource(getContext(), R.drawable.ic_import, R.string.surveyimportcancelled, Toast.LENGTH_LONG);
                    break;
            }
        }
    }
    public boolean optionFlag = false;

    /**
     * Rebuilds enabled and checked state of the map toolbar menu from the fields above. Call it
     * again after changing mode, displayLines or displayPoints, because other items depend on
     * them.
     */
    public final void updateMenuState()
    {
        // Returning early leaves the menu as it was; nothing is queued for later.
        if(rootView == null || MyApplication.locationTracker == null)
            return; //View or survey manager is not yet available

        // The toolbar must be inside rootView, otherwise findViewById returns null and getMenu
        // throws.
        Menu menu = ((Toolbar)rootView.findViewById(R.id.TB_map)).getMenu();

        //Calibration
        menu.findItem(R.id.map_action_cal_map).setEnabled(MyApplication.locationTracker.getFixStatus0() >= 2);
        menu.findItem(R.id.map_action_cal_map).setChecked(usingMapCalibration);
        // Two points of either kind are enough, for example 1 position point plus 2 GNSS points
        // enables it.
        menu.findItem(R.id.map_action_cal_pos).setEnabled(MyApplication.locationTracker.getFixStatus1() >= 2 || MyApplication.locationTracker.getFixStatus2() >= 2);
        menu.findItem(R.id.map_action_cal_pos).setChecked(usingPositionCalibration != -1);

        //Positioning
        if(!MyApplication.locationTracker.isLocationEnabled())
        {
            // Items are unchecked as well as disabled, but the fields keep their values, so the
            // checks return once location becomes available again.
            menu.findItem(R.id.map_action_current).setEnabled(false);
            menu.findItem(R.id.map_action_follow).setEnabled(false);
            menu.findItem(R.id.map_action_rotate).setEnabled(false);
            menu.findItem(R.id.map_action_tilt).setEnabled(false);
            menu.findItem(R.id.map_action_current).setChecked(false);
            menu.findItem(R.id.map_action_follow).setChecked(false);
            menu.findItem(R.id.map_action_rotate).setChecked(false);
            menu.findItem(R.id.map_action_tilt).setChecked(false);

        }
        else
        {
            menu.findItem(R.id.map_action_current).setEnabled(true);
            menu.findItem(R.id.map_action_follow).setEnabled(true);
            menu.findItem(R.id.map_action_rotate).setEnabled(true);
            menu.findItem(R.id.map_action_tilt).setEnabled(true);
            menu.findItem(R.id.map_action_current).setChecked(currentPositionEnabled);
            menu.findItem(R.id.map_action_follow).setChecked(followEnabled);
            menu.findItem(R.id.map_action_rotate).setChecked(rotateEnabled);
            menu.findItem(R.id.map_action_tilt).setChecked(tiltEnabled);
        }

        //Display Mode
        menu.findItem(R.id.map_action_points).setChecked(displayPoints);
        menu.findItem(R.id.map_action_points).setEnabled(mode == 0 || mode == 2);
        menu.findItem(R.id.map_action_lines).setChecked(displayLines);
        menu.findItem(R.id.map_action_lines).setEnabled(mode == 0 || mode == 2);
        menu.findItem(R.id.map_action_hatch).setChecked(displayHatch);
        menu.findItem(R.id.map_action_hatch).setEnabled(mode == 0);
        menu.findItem(R.id.map_action_distances).setChecked(displayDistances);
        // Distances also require lines to be shown, and labels below require points, so turning
        // off the parent item disables the child.
        menu.findItem(R.id.map_action_distances).setEnabled((mode == 0 || mode == 2) && displayLines);
        menu.findItem(R.id.map_action_labels).setChecked(displayLabels);
        menu.findItem(R.id.map_action_labels).setEnabled(mode == 0 && displayPoints);
        menu.findItem(R.id.map_action_contours).setChecked(displayContours);
        menu.findItem(R.id.map_action_contours).setEnabled(mode == 0 || mode == 1);
        menu.findItem(R.id.map_action_refpoints).setChecked(displayRefpoints);
        menu.findItem(R.id.map_action_refpoints).setEnabled(mode == 0 || mode == 1);

        // This runs after the location branch and overrides its enabled state for this item in
        // both directions, so it must stay last.
        menu.findItem(R.id.map_action_current).setEnabled(MyApplication.locationTracker.isFirstFixReceived());

        updateGnssMenuLamp();
    }

    /**
     * Requires bottomSheetBehavior to be set already, because it is used below without a null
     * check. Calling this twice adds the bottom sheet callback twice.
     */
    public final void bindContentsListeners() {
        if (rootView == null) return;
        rootView.findViewById(R.id.mapview_contents_contentsall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox has already toggled itself when onClick runs, so isChecked is the
                // new state. Visibility is applied before redrawing so that the refresh sees it.
                setAllContentsVisible(SurveyMapFragment.this, ((CheckBox)v).isChecked());
                applyVisibility(SurveyMapFragment.this);
                refreshMap(SurveyMapFragment.this);
            }
        });
        rootView.findViewById(R.id.mapview_contents_points).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPointsVisible(SurveyMapFragment.this, ((CheckBox)v).isChecked());
                applyVisibility(SurveyMapFragment.this);
                refreshMap(SurveyMapFragment.this);
            }
        });
        rootView.findViewById(R.id.mapview_contents_lines).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLinesVisible(SurveyMapFragment.this, ((CheckBox)v).isChecked());
                applyVisibility(SurveyMapFragment.this);
                refreshMap(SurveyMapFragment.this);
            }
        });
        rootView.findViewById(R.id.mapview_contents_hatch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setHatchVisible(SurveyMapFragment.this, ((CheckBox)v).isChecked());
                applyVisibility(SurveyMapFragment.this);
                refreshMap(SurveyMapFragment.this);
            }
        });
        rootView.findViewById(R.id.mapview_contents_distances).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDistancesVisible(SurveyMapFragment.this, ((CheckBox)v).isChecked());
                applyVisibility(SurveyMapFragment.this);
                refreshMap(SurveyMapFragment.this);
            }
        });
        rootView.findViewById(R.id.mapview_contents_labels).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLabelsVisible(SurveyMapFragment.this, ((CheckBox)v).isChecked());
                applyVisibility(SurveyMapFragment.this);
                refreshMap(SurveyMapFragment.this);
            }
        });
        rootView.findViewById(R.id.mapview_contents_contours).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setContoursVisible(SurveyMapFragment.this, ((CheckBox)v).isChecked());
                applyVisibility(SurveyMapFragment.this);
                refreshMap(SurveyMapFragment.this);
            }
        });
        rootView.findViewById(R.id.mapview_contents_refpoints).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRefPointsVisible(SurveyMapFragment.this, ((CheckBox)v).isChecked());
                applyVisibility(SurveyMapFragment.this);
                refreshMap(SurveyMapFragment.this);
            }
        });
        rootView.findViewById(R.id.mapview_contents_curposition).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These rows are not driven by a checkbox state: the stored flag is inverted, and
                // refreshContentsView then redraws the rows to match.
                setCurrentPositionVisible(SurveyMapFragment.this, !isCurrentPositionVisible(SurveyMapFragment.this));
                refreshMap(SurveyMapFragment.this);
                refreshContentsView(SurveyMapFragment.this);
            }
        });
        rootView.findViewById(R.id.mapview_contents_accposition).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAccuratePositionVisible(SurveyMapFragment.this, !isAccuratePositionVisible(SurveyMapFragment.this));
                refreshMap(SurveyMapFragment.this);
                refreshContentsView(SurveyMapFragment.this);
            }
        });
        rootView.findViewById(R.id.mapview_contents_condensed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCondensedView(SurveyMapFragment.this, !isCondensedView(SurveyMapFragment.this));
                refreshMap(SurveyMapFragment.this);
                refreshContentsView(SurveyMapFragment.this);
            }
        });
        rootView.findViewById(R.id.mapview_contents_satellites).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSatellitesVisible(SurveyMapFragment.this, !isSatellitesVisible(SurveyMapFragment.this));
                refreshMap(SurveyMapFragment.this);
                refreshContentsView(SurveyMapFragment.this);
            }
        });
        rootView.findViewById(R.id.mapview_contents_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCameraLocked(SurveyMapFragment.this, !isSettingsVisible(SurveyMapFragment.this));
                refreshMap(SurveyMapFragment.this);
                refreshContentsView(SurveyMapFragment.this);
            }
        });


        rootView.findViewById(R.id.map_bb_bottomsheet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Only an expanded sheet collapses; any other state, such as dragging or hidden,
                // is sent to collapsed too, so a click never opens a non-collapsed sheet.
                getBottomSheet(SurveyMapFragment.this).setState(getBottomSheet(SurveyMapFragment.this).getState() == BottomSheetBehavior.STATE_COLLAPSED ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED);
                MapUtils.showToast(arg0.getContext(), R.drawable.openclose, true, arg0.getContentDescription().toString(), Toast.LENGTH_SHORT);
            }
        });

        rootView.findViewById(R.id.map_bb_bottomsheet).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                // Returning true consumes the long press so the click handler above does not also
                // toggle the sheet.
                MapUtils.showToast(arg0.getContext(), R.drawable.openclose, true, arg0.getContentDescription().toString(), Toast.LENGTH_SHORT);
                return true;
            }
        });

        // The icon is derived from the behaviour's current state rather than newState. Expanded
        // shows the close image; every other state shows the open image. The tint is applied again
        // on each change.
        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                ((ImageButton)getMapView(SurveyMapFragment.this).findViewById(R.id.map_bb_bottomsheet)).setImageResource(getBottomSheet(SurveyMapFragment.this).getState() == BottomSheetBehavior.STATE_EXPANDED ? R.drawable.bottomsheet_close : R.drawable.bottomsheet_open);
                ((ImageButton)getMapView(SurveyMapFragment.this).findViewById(R.id.map_bb_bottomsheet)).setColorFilter(ContextCompat.getColor(SurveyMapFragment.this.getContext(), R.color.colorPrimaryDark));
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }
        });

    }

    /**
     * Each panel shows only while measuring and its own display flag is set. Leaving measuring
     * hides all of them regardless of the flags.
     */
    public final void updateMeasuringPanels()
    {
        if(rootView != null)
        {
            rootView.findViewById(R.id.mapview_LL_measuringbottomsheetoptions).setVisibility(measuring ? View.VISIBLE : View.GONE);
            setViewVisibility(rootView.findViewById(R.id.mapview_LL_gnss), measuring && displaySatellites);
            setViewVisibility(rootView.findViewById(R.id.mapview_LL_settings), measuring && displaySettings);
            setViewVisibility(rootView.findViewById(R.id.mapview_LL_curlocation), measuring && displayCurPosition);
            setViewVisibility(rootView.findViewById(R.id.mapview_LL_acclocation), measuring && displayAccPosition);
        }

        // These run even when rootView is null.
        updateCoordinateLabels();
        updateStatusDisplay();
        updateAccuracyViews();
    }

    public final void bindMapButtons() {
        // Without a root view nothing is bound. Every id looked up below must exist in its
        // hierarchy, since findViewById returns null for a missing id and the listener call would
        // then throw. Calling this again replaces the listeners already set.
        if (rootView != null) {
            rootView.findViewById(R.id.map_bb_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onIndirectPointReturned(null);
                }
            });

            rootView.findViewById(R.id.map_bb_back).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Every long-click shows the button's content description as a hint and
                    // returns true, which consumes the long click so no click follows it.
                    // getContentDescription() must be set on each of these views, or toString()
                    // throws.
                    MapUtils.showToast(v.getContext(),R.drawable.ic_action_back, true, v.getContentDescription().toString(), Toast.LENGTH_SHORT);
                    return true;
                }
            });

            rootView.findViewById(R.id.map_bb_extends).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Follow mode is turned on before recentering, so the recenter runs with
                    // following already active.
                    setFollowEnabled(SurveyMapFragment.this, true);
                    recenterMap(SurveyMapFragment.this);
                }
            });

            rootView.findViewById(R.id.map_bb_extends).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToast(v.getContext(),R.drawable.target, true, v.getContentDescription().toString(), Toast.LENGTH_SHORT);
                    return true;
                }
            });

            rootView.findViewById(R.id.map_bb_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If the menu view is not found, the press does nothing. Other menus stay as
                    // they are and the toolbar is not refreshed.
                    FabWithMenu fab = (FabWithMenu) getView().findViewById(R.id.mapview_FWM_add);
                    if (fab != null) {
                        // The other four menus are hidden first so that only this one can be
                        // expanded at a time.
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_remove, false);
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_edit, false);
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_import, false);
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_tools, false);

                        // Only a selection of type 1 or 5 is dropped here; other selections
                        // survive opening this menu. clear() runs before the marker reference is
                        // set to null, because afterwards it can no longer be reached.
                        if (getSelectedMarker(SurveyMapFragment.this) != null && (getSelectedType(SurveyMapFragment.this) == 1 || getSelectedType(SurveyMapFragment.this) == 5)) {
                            getSelectedMarker(SurveyMapFragment.this).hideInfoWindow();
                            setSelectedType(SurveyMapFragment.this, -1);
                            setSelectedMarker(SurveyMapFragment.this, null);
                        }

                        // Each press flips the menu between expanded and collapsed.
                        fab.setExpanded(!fab.getExpanded());

                        // Runs after the selection and menu changes so the toolbar reflects the
                        // new state.
                        refreshToolbar(SurveyMapFragment.this);
                    }
                }
            });

            rootView.findViewById(R.id.map_bb_add).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToast(v.getContext(),R.drawable.add, true, v.getContentDescription().toString(), Toast.LENGTH_SHORT);
                    return true;
                }
            });

            rootView.findViewById(R.id.map_bb_remove).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FabWithMenu fab = (FabWithMenu) getView().findViewById(R.id.mapview_FWM_remove);
                    if (fab != null) {
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_add, false);
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_edit, false);
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_import, false);
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_tools, false);

                        if (getSelectedMarker(SurveyMapFragment.this) != null && (getSelectedType(SurveyMapFragment.this) == 1 || getSelectedType(SurveyMapFragment.this) == 5)) {
                            getSelectedMarker(SurveyMapFragment.this).hideInfoWindow();
                            setSelectedType(SurveyMapFragment.this, -1);
                            setSelectedMarker(SurveyMapFragment.this, null);
                        }

                        fab.setExpanded(!fab.getExpanded());

                        refreshToolbar(SurveyMapFragment.this);
                    }
                }
            });

            rootView.findViewById(R.id.map_bb_remove).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToast(v.getContext(),R.drawable.remove_white, true, v.getContentDescription().toString(), Toast.LENGTH_SHORT);
                    return true;
                }
            });

            rootView.findViewById(R.id.map_bb_edit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // With map type 2 the edit button starts editing directly and no edit menu is
                    // shown.
                    if (getMapType(SurveyMapFragment.this) == 2) {

                        startEditing(SurveyMapFragment.this, getMapController(SurveyMapFragment.this));

                    } else {

                        FabWithMenu fab = (FabWithMenu) getView().findViewById(R.id.mapview_FWM_edit);
                        if (fab != null) {
                            setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_add, false);
                            setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_remove, false);
                            setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_import, false);
                            setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_tools, false);

                            if (getSelectedMarker(SurveyMapFragment.this) != null && (getSelectedType(SurveyMapFragment.this) == 1 || getSelectedType(SurveyMapFragment.this) == 5)) {
                                getSelectedMarker(SurveyMapFragment.this).hideInfoWindow();
                                setSelectedType(SurveyMapFragment.this, -1);
                                setSelectedMarker(SurveyMapFragment.this, null);
                            }

                            fab.setExpanded(!fab.getExpanded());

                            refreshToolbar(SurveyMapFragment.this);
                        }
                    }
                }
            });

            rootView.findViewById(R.id.map_bb_edit).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    if (getMapType(SurveyMapFragment.this) == 2) {

                        // Map type 2 gets its own hint text because the button does something else
                        // in that mode.
                        MapUtils.showToast(v.getContext(), R.drawable.edit, true, getContext().getString(R.string.map_bb_cd_edit2), Toast.LENGTH_SHORT);

                    } else {
                        MapUtils.showToast(v.getContext(), R.drawable.edit, true, v.getContentDescription().toString(), Toast.LENGTH_SHORT);
                    }

                    return true;
                }
            });

            rootView.findViewById(R.id.map_bb_import).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FabWithMenu fab = (FabWithMenu) getView().findViewById(R.id.mapview_FWM_import);
                    if (fab != null) {
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_add, false);
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_remove, false);
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_edit, false);
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_tools, false);

                        // Unlike the add, remove and edit menus, this drops the selection whatever
                        // its type.
                        if (getSelectedMarker(SurveyMapFragment.this) != null) {
                            getSelectedMarker(SurveyMapFragment.this).hideInfoWindow();
                            setSelectedType(SurveyMapFragment.this, -1);
                            setSelectedMarker(SurveyMapFragment.this, null);
                        }

                        fab.setExpanded(!fab.getExpanded());

                        refreshToolbar(SurveyMapFragment.this);
                    }
                }
            });

            rootView.findViewById(R.id.map_bb_import).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToast(v.getContext(),R.drawable.ic_import, true, v.getContentDescription().toString(), Toast.LENGTH_SHORT);
                    return true;
                }
            });


            rootView.findViewById(R.id.map_bb_add_on_map).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each press flips the loading flag, and the branch below acts on the new
                    // value.
                    setLoading(SurveyMapFragment.this, !isLoading(SurveyMapFragment.this));

                    if (isLoading(SurveyMapFragment.this)) {
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_add, true);
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_remove, true);
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_edit, true);
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_import, true);
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_tools, true);

                        // Only a type 5 selection is dropped when this mode starts; other
                        // selections stay.
                        if (getSelectedMarker(SurveyMapFragment.this) != null && getSelectedType(SurveyMapFragment.this) == 5) {
                            getSelectedMarker(SurveyMapFragment.this).hideInfoWindow();
                            setSelectedType(SurveyMapFragment.this, -1);
                            setSelectedMarker(SurveyMapFragment.this, null);
                        }

                        // Dragging is switched off whenever loading is turned on.
                        setDragging(SurveyMapFragment.this, false);
                    }

                    // The cross is shown exactly while loading is on, and hidden again on the
                    // press that turns it off.
                    setPickingMode(isLoading(SurveyMapFragment.this));
                }
            });

            rootView.findViewById(R.id.map_bb_add_on_map).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToast(v.getContext(), R.drawable.add_on_map, true, v.getContentDescription().toString(), Toast.LENGTH_SHORT);
                    return true;
                }
            });

            rootView.findViewById(R.id.map_bb_satellite).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (! isSatelliteOn(SurveyMapFragment.this)) {

                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_add, true);
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_remove, true);
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_edit, true);
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_import, true);
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_tools, true);

                        // As in add-on-map mode, only a type 5 selection is dropped.
                        if (getSelectedMarker(SurveyMapFragment.this) != null && getSelectedType(SurveyMapFragment.this) == 5) {
                            getSelectedMarker(SurveyMapFragment.this).hideInfoWindow();
                            setSelectedType(SurveyMapFragment.this, -1);
                            setSelectedMarker(SurveyMapFragment.this, null);
                        }

                        setSatelliteMode(SurveyMapFragment.this, true);

                    } else {

                        //detect point returned mode ...
                        if (getPointActive(SurveyMapFragment.this)) {

                            // While get-point mode is active, a press here only leaves that mode
                            // and satellite mode stays on. Only the next press turns satellite
                            // mode off.
                            setGetPointActive(SurveyMapFragment.this, false);

                        } else {

                            setSatelliteMode(SurveyMapFragment.this, false);

                        }

                    }

                }
            });

            rootView.findViewById(R.id.map_bb_satellite).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToast(v.getContext(), R.drawable.satellite, true, v.getContentDescription().toString(), Toast.LENGTH_SHORT);
                    return true;
                }
            });

            rootView.findViewById(R.id.map_bb_edit_object).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Type 0 moves the target, 3 edits an area and 4 edits a line. Any other
                    // selected type, including -1 for no selection, does nothing.
                    switch (getSelectedType(SurveyMapFragment.this)) {
                        case 0:
                            onMoveTarget(SurveyMapFragment.this);
                            break;
                        case 3:
                            for (PolygonOverlay area: getMarkerOverlays(SurveyMapFragment.this)) {
                                if (area.getKey().equals(getSelectedShapeId(SurveyMapFragment.this))) {
                                    // The selection is dropped before the dialog opens, so the
                                    // shape stays unselected whether or not the dialog is
                                    // confirmed. If no overlay key matches the selected id,
                                    // nothing is cleared and no dialog opens.
                                    getSelectedMarker(SurveyMapFragment.this).hideInfoWindow();
                                    setSelectedMarker(SurveyMapFragment.this, null);
                                    setSelectedType(SurveyMapFragment.this, -1);
                                    setSelectedShape(SurveyMapFragment.this, null);

                                    EditShapeFragment.newInstance(getSelectedObject(SurveyMapFragment.this), area.getSurvey(), area.getRecord().getEntity(), area.getParent().getShape(), area.getParent().getPosition(), area.getParent().getContainer(), "SurveyMapFragment.EditShape")
                                            .show(getChildFragmentManager(), "EditShapeFragment");
                                    // This break only leaves the loop, so the first overlay with a
                                    // matching key is used. The break after the loop leaves the
                                    // switch.
                                    break;
                                }
                            }

                            break;
                        case 4:
                            for (PolylineOverlay _line: getLabelOverlays(SurveyMapFragment.this)) {
                                if (_line.getKey().equals(getSelectedPolylineId(SurveyMapFragment.this))) {
                                    getSelectedMarker(SurveyMapFragment.this).hideInfoWindow();
                                    setSelectedMarker(SurveyMapFragment.this, null);
                                    setSelectedType(SurveyMapFragment.this, -1);
                                    setSelectedPolyline(SurveyMapFragment.this, null);

                                    // Each shape passes its own container: -1 for a line, 0
                                    // (outer ring) or 1 (hole) for an area.
                                    EditShapeFragment.newInstance(getSelectedObject(SurveyMapFragment.this), _line.getSurvey(), _line.getRecord().getEntity(), _line.getParent().getShape(), _line.getParent().getPosition(), _line.getParent().getContainer(), "SurveyMapFragment.EditShape")
                                            .show(getChildFragmentManager(), "EditShapeFragment");
                                    break;
                                }
                            }

                            break;
                    }
                }
            });

            rootView.findViewById(R.id.map_bb_edit_object).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToast(v.getContext(), R.drawable.edit, true, v.getContentDescription().toString(), Toast.LENGTH_SHORT);
                    return true;
                }
            });

            rootView.findViewById(R.id.map_bb_remove_object).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (getSelectedType(SurveyMapFragment.this)) {
                        case 0:
                            // Point removal looks up the label of the selected marker twice, once
                            // for the shape and once for the location. The tag string differs for
                            // points, polygons and polylines.
                            MyApplication.gisEngine.requestInstancesCount("SurveyMapFragment.RemoveObjectPoint",
                                            findPolyline(SurveyMapFragment.this, getSelectedMarker(SurveyMapFragment.this)).getShape(),
                                            findPolyline(SurveyMapFragment.this, getSelectedMarker(SurveyMapFragment.this)).getLocation());
                            break;
                        case 3:
                            for (PolygonOverlay area: getMarkerOverlays(SurveyMapFragment.this)) {
                                if (area.getKey().equals(getSelectedShapeId(SurveyMapFragment.this))) {
                                    getSelectedMarker(SurveyMapFragment.this).hideInfoWindow();
                                    setSelectedMarker(SurveyMapFragment.this, null);
                                    setSelectedType(SurveyMapFragment.this, -1);
                                    setSelectedShape(SurveyMapFragment.this, null);

                                    // Same pattern as editing: the selection is dropped first,
                                    // then the request is made for the first area whose key
                                    // matches.
                                    MyApplication.gisEngine.requestInstancesCount("SurveyMapFragment.RemoveObjectPolygon", area.getRecord().getEntity(), area.getParent().getShape());
                                    break;
                                }
                            }

                            break;
                        case 4:
                            for (PolylineOverlay _line: getLabelOverlays(SurveyMapFragment.this)) {
                                if (_line.getKey().equals(getSelectedPolylineId(SurveyMapFragment.this))) {
                                    getSelectedMarker(SurveyMapFragment.this).hideInfoWindow();
                                    setSelectedMarker(SurveyMapFragment.this, null);
                                    setSelectedType(SurveyMapFragment.this, -1);
                                    setSelectedPolyline(SurveyMapFragment.this, null);

                                    // Same as the area case, but for the first line whose key
                                    // matches the selected polyline id.
                                    MyApplication.gisEngine.requestInstancesCount("SurveyMapFragment.RemoveObjectPolyline", _line.getRecord().getEntity(), _line.getParent().getShape());
                                    break;
                                }
                            }

                            break;
                    }
                }
            });

            rootView.findViewById(R.id.map_bb_remove_object).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToast(v.getContext(), R.drawable.delete, true, v.getContentDescription().toString(), Toast.LENGTH_SHORT);
                    return true;
                }
            });


            rootView.findViewById(R.id.map_bb_move_left).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LatLng target = googleMap.getCameraPosition().target;

                    // scroll by a growing step until the camera target actually changes
                    int i = 0;
                    do {
                        // Each pass scrolls by (-i, zoom / 2). At zoom level 10 that is (-1, 5.0),
                        // then (-2, 5.0), and so on. The vertical part stays at half the zoom on
                        // every pass. The loop ends only once the target differs from the one read
                        // before the first move.
                        googleMap.moveCamera(CameraUpdateFactory.scrollBy(-(++i), (getZoomLevel(SurveyMapFragment.this) / 2.0F)));
                    } while (googleMap.getCameraPosition().target.equals(target));
                }
            });

            rootView.findViewById(R.id.map_bb_move_left).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToast(v.getContext(), R.drawable.move_left, true, v.getContentDescription().toString(), Toast.LENGTH_SHORT);
                    return true;
                }
            });

            rootView.findViewById(R.id.map_bb_move_up).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LatLng target = googleMap.getCameraPosition().target;

                    int i = 0;
                    do {
                        i++;
                        // Only the vertical offset changes here, and it shrinks by one per pass.
                        // At zoom level 10 the passes scroll by 4.0, 3.0, 2.0 and so on. After
                        // zoom / 2 passes the offset is zero or negative.
                        googleMap.moveCamera(CameraUpdateFactory.scrollBy(0, ((getZoomLevel(SurveyMapFragment.this) / 2.0F) - i)));
                    } while (googleMap.getCameraPosition().target.equals(target));
                }
            });

            rootView.findViewById(R.id.map_bb_move_up).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToast(v.getContext(), R.drawable.move_up, true, v.getContentDescription().toString(), Toast.LENGTH_SHORT);
                    return true;
                }
            });

            rootView.findViewById(R.id.map_bb_move_return).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Jumps straight to the cursor position, with no stepping loop like the arrow
                    // buttons use.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLng(getCursorPosition(SurveyMapFragment.this)));
                }
            });

            rootView.findViewById(R.id.map_bb_move_return).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToast(v.getContext(), R.drawable.move_return, true, v.getContentDescription().toString(), Toast.LENGTH_SHORT);
                    return true;
                }
            });

            rootView.findViewById(R.id.map_bb_move_down).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LatLng target = googleMap.getCameraPosition().target;

                    int i = 0;
                    do {
                        // Mirror of the up button: the vertical offset grows by one per pass. At
                        // zoom level 10 the passes scroll by 6.0, 7.0, 8.0 and so on, with no
                        // horizontal part.
                        googleMap.moveCamera(CameraUpdateFactory.scrollBy(0, (getZoomLevel(SurveyMapFragment.this) / 2.0F) + (++i) ));
                    } while (googleMap.getCameraPosition().target.equals(target)
                            && (getZoomLevel(SurveyMapFragment.this) / 2.0F) + i < rootView.getHeight());
                }
            });

            rootView.findViewById(R.id.map_bb_move_down).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToast(v.getContext(), R.drawable.move_down, true,v.getContentDescription().toString(), Toast.LENGTH_SHORT);
                    return true;
                }
            });

            rootView.findViewById(R.id.map_bb_move_right).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LatLng target = googleMap.getCameraPosition().target;

                    int i = 0;
                    do {
                        // Mirror of the left button: (1, 5.0), then (2, 5.0) at zoom level 10. The
                        // vertical part stays at half the zoom on every pass.
                        googleMap.moveCamera(CameraUpdateFactory.scrollBy(++i, (getZoomLevel(SurveyMapFragment.this) / 2.0F)));
                    } while (googleMap.getCameraPosition().target.equals(target));
                }
            });

            rootView.findViewById(R.id.map_bb_move_right).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToast(v.getContext(), R.drawable.move_right, true,v.getContentDescription().toString(), Toast.LENGTH_SHORT);
                    return true;
                }
            });

            rootView.findViewById(R.id.map_bb_move).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dragging is set to the negation of what isCompassOn reports, and the branch
                    // below reads isCompassOn again after that call.
                    setDragging(SurveyMapFragment.this, !isCompassOn(SurveyMapFragment.this));

                    if (isCompassOn(SurveyMapFragment.this)) {
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_add, true);
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_remove, true);
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_edit, true);
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_import, true);
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_tools, true);

                        // Turning this mode on switches loading off. The add-on-map button in turn
                        // switches dragging off when it turns loading on.
                        setLoading(SurveyMapFragment.this, false);
                    }

                    // As with the add-on-map button, label visibility follows the state just set.
                    setLabelsShown(SurveyMapFragment.this, isCompassOn(SurveyMapFragment.this));
                }
            });

            rootView.findViewById(R.id.map_bb_move).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToast(v.getContext(), R.drawable.move, true, v.getContentDescription().toString(), Toast.LENGTH_SHORT);
                    return true;
                }
            });

            rootView.findViewById(R.id.map_bb_move_position).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getSelectedType(SurveyMapFragment.this) == 0) {

                        MeasureLabel label = findPolyline(SurveyMapFragment.this, getSelectedMarker(SurveyMapFragment.this));

                        // Only labels whose shape type is 3 or 4 can be moved this way; other
                        // types do nothing.
                        if (label.getShape().getType() == 3 || label.getShape().getType() == 4) {

                            for (PointGroupItem point : (ArrayList<PointGroupItem>) getSelectedObject(SurveyMapFragment.this).collectAllShapes()) {
                                // The first shape whose layer id equals the label's shape id is
                                // used. If none matches, no dialog is shown.
                                if (point.getShape().getId() == label.getShape().getId()) {
                                    ChoosePositionDialogFragment.newInstance(point, label.getPosition(), true, false,"SurveyMapFragment" + ".MovePosition")
                                            .show(getChildFragmentManager(),"SurveyMapFragment.MovePoint");
                                    break;
                                }
                            }

                        }

                    }
                }
            });

            rootView.findViewById(R.id.map_bb_move_position).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToast(v.getContext(), R.drawable.move_point, true,v.getContentDescription().toString(), Toast.LENGTH_SHORT);
                    return true;
                }
            });

                rootView.findViewById(R.id.map_bb_driveme).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only a type 0 selection is handled. Within it, map types other than 0
                        // and 2 do nothing.
                        if (getSelectedType(SurveyMapFragment.this) == 0) {
                            if (getMapType(SurveyMapFragment.this) == 0) {
                                MeasureLabel label = findPolyline(SurveyMapFragment.this, getSelectedMarker(SurveyMapFragment.this));

                                new DriveMeFragment();
                                DriveMeFragment.newInstance (label.getLocation().getLatitude(),
                                        label.getLocation().getLongitude()).show(getChildFragmentManager(),"DriveMeFragment");
                            } else if (getMapType(SurveyMapFragment.this) == 2) {
                                String tmp = getSelectedMarker(SurveyMapFragment.this).getSnippet();
                                String tmpA[] = tmp.split(",");

                                new DriveMeFragment();
                                // The coordinates text is split on commas and fields 1 and 2 are
                                // read as latitude and longitude; field 0 is skipped. For
                                // "a,45.5,9.2" that gives 45.5 and 9.2. With fewer than three
                                // fields the index throws, and a non-numeric field makes
                                // Double.valueOf throw NumberFormatException.
                                DriveMeFragment.newInstance (Double.valueOf(tmpA[1]), Double.valueOf(tmpA[2])).show(getChildFragmentManager(),"DriveMeFragment");

                            }
                        }
                    }
                });

            rootView.findViewById(R.id.map_bb_driveme).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToast(v.getContext(), R.drawable.driveme, true,v.getContentDescription().toString(), Toast.LENGTH_SHORT);
                    return true;
                }
            });


            rootView.findViewById(R.id.map_bb_tools).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FabWithMenu fab = (FabWithMenu) getView().findViewById(R.id.mapview_FWM_tools);
                    if (fab != null) {
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_add, false);
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_remove, false);
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_edit, false);
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_import, false);

                        // Like the import menu, this drops the selection whatever its type.
                        if (getSelectedMarker(SurveyMapFragment.this) != null) {
                            getSelectedMarker(SurveyMapFragment.this).hideInfoWindow();
                            setSelectedType(SurveyMapFragment.this, -1);
                            setSelectedMarker(SurveyMapFragment.this, null);
                        }

                        fab.setExpanded(!fab.getExpanded());

                        refreshToolbar(SurveyMapFragment.this);
                    }
                }
            });

            rootView.findViewById(R.id.map_bb_tools).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToast(v.getContext(),R.drawable.ic_tools, true, v.getContentDescription().toString(), Toast.LENGTH_SHORT);
                    return true;
                }
            });


            rootView.findViewById(R.id.map_bb_revert).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nothing happens when the undo stack is null or empty.
                    if (getUndoStack(SurveyMapFragment.this) != null && getUndoStack(SurveyMapFragment.this).size() != 0) {
                        refreshOverlays(SurveyMapFragment.this);
                    }

                }
            });

            rootView.findViewById(R.id.map_bb_revert).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToast(v.getContext(),R.drawable.revert, true, v.getContentDescription().toString(), Toast.LENGTH_SHORT);
                    return true;
                }
            });

            rootView.findViewById(R.id.map_bb_check).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isCompassOn(SurveyMapFragment.this)) {

                        // Both flags must hold. If labels are hidden, the press does nothing and
                        // the cross stays visible.
                        if (isLabelsShown(SurveyMapFragment.this)) {

                            setStartPoint(SurveyMapFragment.this, new Point2(getEndPoint(SurveyMapFragment.this)));

                            if (getStartPoint(SurveyMapFragment.this) != null) {
                                // The undo entry is built from the start point before setLatitude
                                // and setLongitude run below. Keep this order so the entry is made
                                // from the coordinates the point had before the move.
                                getUndoStack(SurveyMapFragment.this).add(new ReversibleAction(1, new Point2(getStartPoint(SurveyMapFragment.this)), null));

                                // The point takes the camera target, the map position under the
                                // cross, as its new location.
                                getStartPoint(SurveyMapFragment.this).setLatitude(googleMap.getCameraPosition().target.latitude);
                                getStartPoint(SurveyMapFragment.this).setLongitude(googleMap.getCameraPosition().target.longitude);

                                MyApplication.gisEngine.requestPointUpdate("SurveyMapFragment.pointMovedByCross", null, getStartPoint(SurveyMapFragment.this), null);
                            }

                            // Leaving the mode hides the cross, stops dragging and writes -1 as
                            // the selected type, the value used throughout for no selection.
                            getCrossView(SurveyMapFragment.this).setVisibility(View.GONE);
                            setDragging(SurveyMapFragment.this, false);
                            setSelectedType(SurveyMapFragment.this, -1);
                            setSelectedMarker(SurveyMapFragment.this, null);

                            refreshToolbar(SurveyMapFragment.this);

                        }

                    } else if (isLoading(SurveyMapFragment.this)) {

                        // Outside the cross-move mode, this button acts only while loading is on.
                        selectElement(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo());

                    }
                }
            });

            rootView.findViewById(R.id.map_bb_check).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToast(v.getContext(),R.drawable.check, true, v.getContentDescription().toString(), Toast.LENGTH_SHORT);
                    return true;
                }
            });


            rootView.findViewById(R.id.mapview_FAB_getpoint).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each press flips get-point mode; the satellite button also leaves this mode
                    // while it is active.
                    setGetPointActive(SurveyMapFragment.this, !getPointActive(SurveyMapFragment.this));
                }
            });

            rootView.findViewById(R.id.mapview_FAB_getpoint).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToast(v.getContext(), R.drawable.target, true, v.getContentDescription().toString(), Toast.LENGTH_SHORT);
                    return true;
                }
            });


            rootView.findViewById(R.id.mapview_CGS_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetState(SurveyMapFragment.this);
                }
            });

            rootView.findViewById(R.id.mapview_CGS_button).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToastText(v.getContext(),0, v.getContentDescription().toString(), Toast.LENGTH_LONG);
                    return true;
                }
            });

            rootView.findViewById(R.id.mapview_TR_curlatitude).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // All four coordinate and accuracy fields drop the selection when tapped.
                    clearSelection(v);
                }
            });

            rootView.findViewById(R.id.mapview_TR_curlatitude).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToast(v.getContext(), R.drawable.target, true,v.getContentDescription().toString(), Toast.LENGTH_SHORT);
                    return true;
                }
            });

            rootView.findViewById(R.id.mapview_TR_curlongitude).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearSelection(v);
                }
            });

            rootView.findViewById(R.id.mapview_TR_curlongitude).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToast(v.getContext(), R.drawable.target, true,v.getContentDescription().toString(), Toast.LENGTH_SHORT);
                    return true;
                }
            });


            rootView.findViewById(R.id.mapview_TR_acclatitude).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearSelection(v);
                }
            });

            rootView.findViewById(R.id.mapview_TR_acclatitude).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToast(v.getContext(), R.drawable.target, true,v.getContentDescription().toString(), Toast.LENGTH_SHORT);
                    return true;
                }
            });

            rootView.findViewById(R.id.mapview_TR_acclongitude).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearSelection(v);
                }
            });

            rootView.findViewById(R.id.mapview_TR_acclongitude).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToast(v.getContext(), R.drawable.target, true,v.getContentDescription().toString(), Toast.LENGTH_SHORT);
                    return true;
                }
            });
        }
    }
    public MarkerInfoWindowAdapter infoWindowAdapter;

    public final void setGetPointAnimating(boolean animate) {
        // A call before the view exists, or after it is gone, does nothing instead of failing on
        // findViewById.
        if (rootView == null)
            return;

        if (animate) {
            // View.setBackgroundTintList exists only from API 21 (Lollipop). On older devices the
            // button keeps its colour and only pulses.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // alternateColor is never assigned in this class. If nothing sets it first, it is
                // 0, which as an ARGB colour is fully transparent.
                rootView.findViewById(R.id.mapview_FAB_getpoint).setBackgroundTintList(ColorStateList.valueOf(alternateColor));
            }
            // The pivot is at 0.5 of the view's own size on both axes, so the button shrinks
            // toward its centre rather than its corner.
            Animation a = new ScaleAnimation(1.0f, 0.75f, 1.0f, 0.75f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            a.setDuration(300);
            a.setInterpolator(new FastOutSlowInInterpolator());
            // With REVERSE and INFINITE repeats, each 300 ms run to 0.75 is followed by 300 ms
            // back to 1.0. That gives a 600 ms pulse that lasts until clearAnimation().
            a.setRepeatCount(Animation.INFINITE);
            a.setRepeatMode(Animation.REVERSE);
            rootView.findViewById(R.id.mapview_FAB_getpoint).startAnimation(a);
        }
        else {
            // The infinite animation is stopped before the tint is reset, so the button does not
            // keep pulsing in its accent colour.
            rootView.findViewById(R.id.mapview_FAB_getpoint).clearAnimation();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // Restores the tint from R.color.colorAccent, so the idle colour follows the
                // resource, not a stored field.
                rootView.findViewById(R.id.mapview_FAB_getpoint).setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorAccent)));
            }
        }
    }

    public final void setupFabMenus() {
        // Without a view no listeners are attached. The method has to run again once rootView is
        // set, or the menus stay inert.
        if (rootView == null)
            return;

        final FabWithMenu add_menu = (FabWithMenu)rootView.findViewById(R.id.mapview_FWM_add);
        // Each menu is looked up separately and skipped if the layout lacks it, so a layout may
        // leave out any of the five.
        if (add_menu != null) {
            // Every handler here and below follows the same order: collapse the menu, clear any
            // pending action, then act only if an object is selected. With no selection, a click
            // just closes the menu and cancels the pending action.
            add_menu.setItemClickListener(0, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    add_menu.setExpanded(false);
                    clearPendingAction(SurveyMapFragment.this);
                    if (getSelectedObject(SurveyMapFragment.this) != null)
                        removeElement(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo());

                }
            });
            add_menu.setItemClickListener(1, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    add_menu.setExpanded(false);
                    clearPendingAction(SurveyMapFragment.this);
                    if (getSelectedObject(SurveyMapFragment.this) != null)
                        editElement(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo());

                }
            });
            add_menu.setItemClickListener(2, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    add_menu.setExpanded(false);
                    clearPendingAction(SurveyMapFragment.this);
                    if (getSelectedObject(SurveyMapFragment.this) != null)
                        hideElement(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo());

                }
            });
            add_menu.setItemClickListener(3, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    add_menu.setExpanded(false);
                    clearPendingAction(SurveyMapFragment.this);
                    if (getSelectedObject(SurveyMapFragment.this) != null)
                        showElement(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo());

                }
            });
            add_menu.setItemClickListener(4, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    add_menu.setExpanded(false);
                    clearPendingAction(SurveyMapFragment.this);
                    if (getSelectedObject(SurveyMapFragment.this) != null)
                        highlightElement(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo());

                }
            });
        }
        final FabWithMenu remove_menu = (FabWithMenu)rootView.findViewById(R.id.mapview_FWM_remove);
        if (remove_menu != null) {
            // Positions 0 to 4 are bound to drawElement, drawLabel, drawLine, drawArea and
            // drawPoint.
            remove_menu.setItemClickListener(0, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    remove_menu.setExpanded(false);
                    clearPendingAction(SurveyMapFragment.this);
                    if (getSelectedObject(SurveyMapFragment.this) != null)
                        drawElement(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo());

                }
            });
            remove_menu.setItemClickListener(1, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    remove_menu.setExpanded(false);
                    clearPendingAction(SurveyMapFragment.this);
                    if (getSelectedObject(SurveyMapFragment.this) != null)
                        drawLabel(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo());

                }
            });
            remove_menu.setItemClickListener(2, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    remove_menu.setExpanded(false);
                    clearPendingAction(SurveyMapFragment.this);
                    if (getSelectedObject(SurveyMapFragment.this) != null)
                        drawLine(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo());

                }
            });
            remove_menu.setItemClickListener(3, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    remove_menu.setExpanded(false);
                    clearPendingAction(SurveyMapFragment.this);
                    if (getSelectedObject(SurveyMapFragment.this) != null)
                        drawArea(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo());
                }
            });
            remove_menu.setItemClickListener(4, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    remove_menu.setExpanded(false);
                    clearPendingAction(SurveyMapFragment.this);
                    if (getSelectedObject(SurveyMapFragment.this) != null)
                        drawPoint(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo());

                }
            });
        }
            final FabWithMenu edit_menu = (FabWithMenu)rootView.findViewById(R.id.mapview_FWM_edit);
            if (edit_menu != null) {
                // Positions 0 to 4 are bound to move, toggle, open, close and focus.
                edit_menu.setItemClickListener(0, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        edit_menu.setExpanded(false);
                        clearPendingAction(SurveyMapFragment.this);
                        if (getSelectedObject(SurveyMapFragment.this) != null)
                            moveElement(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo());

                    }
                });
                edit_menu.setItemClickListener(1, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        edit_menu.setExpanded(false);
                        clearPendingAction(SurveyMapFragment.this);
                        if (getSelectedObject(SurveyMapFragment.this) != null)
                            toggleElement(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo());

                    }
                });
                edit_menu.setItemClickListener(2, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        edit_menu.setExpanded(false);
                        clearPendingAction(SurveyMapFragment.this);
                        if (getSelectedObject(SurveyMapFragment.this) != null)
                            openElement(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo());

                    }
                });
                edit_menu.setItemClickListener(3, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        edit_menu.setExpanded(false);
                        clearPendingAction(SurveyMapFragment.this);
                        if (getSelectedObject(SurveyMapFragment.this) != null)
                            closeElement(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo());
                    }
                });
                edit_menu.setItemClickListener(4, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        edit_menu.setExpanded(false);
                        clearPendingAction(SurveyMapFragment.this);
                        if (getSelectedObject(SurveyMapFragment.this) != null)
                            focusElement(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo());

                    }
                });
            }

            final FabWithMenu import_menu = (FabWithMenu)rootView.findViewById(R.id.mapview_FWM_import);
            if (import_menu != null) {
                // All four positions call drawMarker, and the item position is passed as its last
                // argument. A fifth item would get no listener.
                import_menu.setItemClickListener(0, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        import_menu.setExpanded(false);
                        clearPendingAction(SurveyMapFragment.this);
                        if (getSelectedObject(SurveyMapFragment.this) != null)
                            drawMarker(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo(), 0);

                    }
                });
                import_menu.setItemClickListener(1, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        import_menu.setExpanded(false);
                        clearPendingAction(SurveyMapFragment.this);
                        if (getSelectedObject(SurveyMapFragment.this) != null)
                            drawMarker(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo(), 1);

                    }
                });
                import_menu.setItemClickListener(2, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        import_menu.setExpanded(false);
                        clearPendingAction(SurveyMapFragment.this);
                        if (getSelectedObject(SurveyMapFragment.this) != null)
                            drawMarker(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo(), 2);

                    }
                });
                import_menu.setItemClickListener(3, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        import_menu.setExpanded(false);
                        clearPendingAction(SurveyMapFragment.this);
                        if (getSelectedObject(SurveyMapFragment.this) != null)
                            drawMarker(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo(), 3);

                    }
                });
            }
            final FabWithMenu toolbox_menu = (FabWithMenu) rootView.findViewById(R.id.mapview_FWM_tools);
            if (toolbox_menu != null) {
                // This is the only menu with six positions, 0 to 5.
                toolbox_menu.setItemClickListener(0, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toolbox_menu.setExpanded(false);
                        clearPendingAction(SurveyMapFragment.this);
                        if (getSelectedObject(SurveyMapFragment.this) != null)
                            previewElement(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo());

                    }
                });
                toolbox_menu.setItemClickListener(1, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toolbox_menu.setExpanded(false);
                        clearPendingAction(SurveyMapFragment.this);
                        if (getSelectedObject(SurveyMapFragment.this) != null)
                            undoElement(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo());

                    }
                });
                toolbox_menu.setItemClickListener(2, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toolbox_menu.setExpanded(false);
                        clearPendingAction(SurveyMapFragment.this);
                        if (getSelectedObject(SurveyMapFragment.this) != null)
                            saveElement(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo());

                    }
                });
                toolbox_menu.setItemClickListener(3, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toolbox_menu.setExpanded(false);
                        clearPendingAction(SurveyMapFragment.this);
                        if (getSelectedObject(SurveyMapFragment.this) != null)
                            deselectElement(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo());

                    }
                });
                toolbox_menu.setItemClickListener(4, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toolbox_menu.setExpanded(false);
                        clearPendingAction(SurveyMapFragment.this);
                        if (getSelectedObject(SurveyMapFragment.this) != null)
                            measureElement(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo());

                    }
                });
                toolbox_menu.setItemClickListener(5, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toolbox_menu.setExpanded(false);
                        clearPendingAction(SurveyMapFragment.this);
                        if (getSelectedObject(SurveyMapFragment.this) != null)
                            calibrateElement(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo());

                    }
                });
            }
        }

    // The group index is the leading number of the comma-separated tag.
    public final int getGroupIndex(Marker route) {
        // A null tag gives -1. Any other tag must start with an integer: Integer.valueOf throws
        // NumberFormatException on a leading part like " 3" or "a", instead of returning -1.
        if (route.getSnippet() == null)
            return -1;

        // The limit of 2 splits only at the first comma, so later commas stay in sep[1]. For
        // "3,a,b" this gives sep[0] = "3" and sep[1] = "a,b", and the method returns 3.
        String[] sep = route.getSnippet().split(",", 2);
        // Only 0 through 7 count as groups. A well-formed tag such as "9,x" or "-1,x" falls
        // through to -1.
        switch (Integer.valueOf(sep[0])) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 6;
            case 7:
                return 7;
        }
        return -1;
    }

    public final void configureMap(GoogleMap googleMap) {
        if (googleMap == null)
            return;

        googleMap.setMapType(mapBackground);
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        // Unlike the other methods, this one does not check rootView for null. The view must exist
        // before the map is configured.
        View buttonbar = rootView.findViewById(R.id.TB_map);
        // View.getHeight() is 0 until the toolbar has been laid out, so this must run after layout
        // or the offset is only the margin. For example, a 112 px toolbar plus a 16 px margin
        // gives 128.
        mapPadding = buttonbar.getHeight() + getResources().getDimensionPixelSize(R.dimen.maptoolbarmargin);
        // The toolbar offset is passed only as the second of the four values. The other three are
        // always 0.
        googleMap.setPadding(0, mapPadding, 0, 0);
        // Each call makes a new adapter and overwrites the field, so only the latest instance
        // stays referenced here.
        infoWindowAdapter = new MarkerInfoWindowAdapter();
        googleMap.setInfoWindowAdapter(infoWindowAdapter);
        // Passes this fragment, which implements GoogleMap.OnMapLoadedCallback.
        googleMap.setOnMapLoadedCallback(this);
    }

    /**
     * Runs on the UI thread. It keeps the added marker together with both endpoint points, so the
     * label can be matched to its pair later.
     */
    public class AddLayerRunnable implements Runnable {
        public final MarkerOptions key;

        @Override
        public void run() {
            // Both the map and the overlay list are checked when the runnable runs, not when it is
            // built. If either is null then, nothing is drawn or recorded.
            if (googleMap != null && getMeasureOverlays(SurveyMapFragment.this) != null) {
                Marker marker = googleMap.addMarker(key);
                // The result of googleMap.addMarker(key) is stored with both points, so the list keeps
                // each result alongside its endpoints.
                getMeasureOverlays(SurveyMapFragment.this).add(new NodePair(marker, first, second));
            }
        }
        public final Point2 first, second;

        public AddLayerRunnable(MarkerOptions key,
                         Point2 first, Point2 second)
        {
            this.key = key;
            this.first = first;
            this.second = second;
        }
}

    // Posted work that creates one contour polyline, shows it and records it in the polyline
    // overlays.
    public class AddElementRunnable implements Runnable
    {
        public final PolylineOptions key;
        public final SurveyUnit survey;
        public final ArItem area;
        public final Contour contour;
        public final int lineColor;

        public AddElementRunnable(PolylineOptions key, SurveyUnit survey, ArItem area, Contour contour, int lineColor) {
            this.key = key;
            this.survey = survey;
            this.area = area;
            this.contour = contour;
            this.lineColor = lineColor;
        }

        @Override
        public void run() {
            // Same run-time check as AddLayerRunnable, against the polyline list this time.
            if (googleMap != null && getPolylineOverlays(SurveyMapFragment.this) != null) {
                Polyline polyline = googleMap.addPolyline(key);
                // setVisible(true) is applied before the wrapper is recorded, so anything in the list has
                // already had it set.
                polyline.setVisible(true);
                // The wrapper keeps the survey unit, area, contour and line colour given at
                // construction time, not values read when it runs.
                getPolylineOverlays(SurveyMapFragment.this).add(new ContoursePolyline(polyline, survey, area, contour, lineColor));
            }
        }
}

    /**
     * Posted to the UI thread with a marker built off that thread.
     */
    public class RemoveLayerRunnable implements Runnable {
        public final MarkerOptions key;

        public RemoveLayerRunnable(MarkerOptions key) {
            this.key = key;
        }

        @Override
        public void run() {
            // The field is read once into a local, so the null check and the call use the same
            // reference.
            GoogleMap map = googleMap;
            // The result is discarded, and neither overlay list is touched.
            if (map != null)
                map.addMarker(key);
        }
}
    public boolean statusFlag = false;

    @Override
    public void onSelectionResult(int result, int value, Feature layer, SurveyUnit surveyUnit, Entity entity, Shape shape, String tag) {
        // Only results whose tag is this fragment's ".EditObject" request are handled here;
        // results for any other request tag fall through untouched. A null tag throws here.
        if (tag.equals(classPrefix + ".EditObject")) {
            // A result of 0 means an object was picked; any other result ends the edit with the
            // cancelled toast.
            if (result == 0) {
                // 1 survey, 2 entity, 3 shape, 4 point, 5 area
                switch (value) {
                    case 1:
                        EditSurveyFragment.newInstance((SurveyUnit) layer, true, classPrefix + ".EditSurvey").show(getChildFragmentManager(), "EditSurveyFragment");
                        break;
                    case 2: {
                        // All four indices stay -1 when no matching SurveyEntity is found, and the
                        // edit dialog is opened with those -1 values.
                        int style = -1, line = -1, marker = -1, fill = -1;

                        // Look up the entity's indices in the main survey or in the subsurvey it belongs to
                        if (surveyData.getSurveyInfo().getId() == surveyUnit.getId()) {
                            for (SurveyEntity se : surveyData.getEntities()) {
                                if (se.getEntity().getId() == layer.getId()) {
                                    style = se.getMarker();
                                    line = se.getLineColor();
                                    marker = se.getMarkerColor();
                                    fill = se.getFillColor();

                                    break;
                                }
                            }
                        } else {
                            for (Survey subsurvey : (ArrayList<Survey>) surveyData.collectAllSubsurveys()) {
                                if (subsurvey.getSurveyInfo().getId() == surveyUnit.getId()) {
                                    for (SurveyEntity se : subsurvey.getEntities()) {
                                        if (se.getEntity().getId() == layer.getId()) {
                                            style = se.getMarker();
                                            line = se.getLineColor();
                                            marker = se.getMarkerColor();
                                            fill = se.getFillColor();

                                            break;
                                        }
                                    }

                                    break;
                                }
                            }
                        }

                        EditEntityFragment.newInstance(surveyData, surveyUnit, (Entity) layer, style, line, marker, fill, classPrefix + ".EditEntity").show(getChildFragmentManager(), "EditEntityFragment");
                        break;
                    }
                    case 3: {
                        // Both indices stay -1 unless the parent entity and a point group for this
                        // shape are both found.
                        int lIndex = -1, pgIndex = -1;

                        // Searches entities from the whole survey tree by the parent entity's id,
                        // so the entity argument must be non-null for value 3.
                        for (SurveyEntity se : (ArrayList<SurveyEntity>) surveyData.collectAllEntities()) {
                            if (se.getEntity().getId() == entity.getId()) {
                                for (PointGroupItem pg : se.getShapes()) {
                                    if (pg.getShape().getId() == layer.getId()) {
                                        lIndex = pg.getPosition();
                                        pgIndex = pg.getContainer();
                                        break;
                                    }
                                }

                                // Stops after the first entity with that id, whether or not the
                                // shape was among its point groups.
                                break;
                            }
                        }

                        EditShapeFragment.newInstance(surveyData, surveyUnit, entity, (Shape) layer, lIndex, pgIndex, classPrefix + ".EditShape").show(getChildFragmentManager(), "EditShapeFragment");
                        break;
                    }
                    case 4: {
                        // Stays -1 when the point is not found under the given shape. The shape
                        // argument must be non-null for value 4.
                        int lIndex = -1;

                        // The point index is taken from the first point group whose layer id
                        // equals the shape's id, then from the first point in it with the picked
                        // feature's id.
                        for (PointGroupItem pg : (ArrayList<PointGroupItem>) surveyData.collectAllShapes()) {
                            if (pg.getShape().getId() == shape.getId()) {
                                for (ShapePoint sp : pg.getPoints()) {
                                    if (sp.getPoint().getId() == layer.getId()) {
                                        lIndex = sp.getPosition();
                                        break;
                                    }
                                }

                                break;
                            }
                        }

                        EditPointFragment.newInstance(surveyData, surveyUnit, entity, shape, (Point2) layer, lIndex, true, getString(R.string.edit_point), classPrefix + ".EditPoint").show(getChildFragmentManager(), "EditPointFragment");
                        break;
                    }
                    case 5: {
                        // The three area indices stay -1 when no SurveyPlan matches. The
                        // main-survey and subsurvey lookup follows the same rule as the entity
                        // case.
                        int arIndex = -1, inIndex = -1, exIndex = -1;

                        if (surveyData.getSurveyInfo().getId() == surveyUnit.getId()) {
                            for (SurveyPlan sp : surveyData.getAreas()) {
                                if (sp.getArea().getId() == layer.getId()) {
                                    arIndex = sp.getMarker();
                                    inIndex = sp.getMarkerColor();
                                    exIndex = sp.getLineColor();

                                    break;
                                }
                            }
                        } else {
                            for (Survey subsurvey : (ArrayList<Survey>) surveyData.collectAllSubsurveys()) {
                                if (subsurvey.getSurveyInfo().getId() == surveyUnit.getId()) {
                                    for (SurveyPlan sp : subsurvey.getAreas()) {
                                        if (sp.getArea().getId() == layer.getId()) {
                                            arIndex = sp.getMarker();
                                            inIndex = sp.getMarkerColor();
                                            exIndex = sp.getLineColor();

                                            break;
                                        }
                                    }

                                    break;
                                }
                            }
                        }

                        EditAreaFragment.newInstance(surveyData, surveyUnit, (ArItem) layer, arIndex, inIndex, exIndex, true, classPrefix + ".EditArea").show(getChildFragmentManager(), "EditAreaFragment");
                        break;
                    }
                }
            } else {
                MapUtils.showToastText(getContext(), R.drawable.edit, getString(R.string.editingcancelled), Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * The chooser reports back through this fragment's listener under the ".addDivideLineRequest"
     * tag, so that suffix must match the handler that processes it.
     */
    public final void showDivideLineParentDialog(SurveyUnit surveyUnit) {
        ChooseParentDialogFragment.newInstance(surveyUnit, 3, 1, false, classPrefix + ".addDivideLineRequest").show(getChildFragmentManager(), "ChooseParentDialogFragment");
    }

    @SuppressWarnings("deprecation")
    public final void loadColors() {
        // The getColor(int, Theme) overload exists only from API 23 (M); older devices need the
        // deprecated one-argument form. Both branches must fill the same five fields with the same
        // colour resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            greenA700Color = getResources().getColor(R.color.green_A700, getContext().getTheme());
            alternateColor = getResources().getColor(R.color.red_A700, getContext().getTheme());

            defaultTextColor = getResources().getColor(R.color.green_900, getContext().getTheme());
            activeTextColor = getResources().getColor(R.color.red_900, getContext().getTheme());
            alertTextColor = getResources().getColor(android.R.color.primary_text_light, getContext().getTheme());
        } else {
            greenA700Color = getResources().getColor(R.color.green_A700);
            alternateColor = getResources().getColor(R.color.red_A700);

            defaultTextColor = getResources().getColor(R.color.green_900);
            activeTextColor = getResources().getColor(R.color.red_900);
            alertTextColor = getResources().getColor(android.R.color.primary_text_light);
        }
    }

    /**
     * The mode is stored before syncMapTypes() runs so that the sync sees the new value.
     */
    public final void setDisplayMode(int which) {
        mapBackground = which;

        syncMapTypes();
    }

    @Override
    public void onPause() {
        super.onPause();
        uiReady = false;

        // Nothing is stopped when no map controller exists.
        if (mapController != null) {
            mapController.onPause();

            // The sensor helper is looked up twice, so a null from the first call skips the
            // update.
            if (MyApplication.getSensorHelper() != null)
                MyApplication.getSensorHelper().stop(classPrefix);
        }
    }

    /**
     * The type dialog reports back under the ".addIndirectPointRequest" tag.
     */
    public final void showIndirectTypeDialog(SurveyUnit surveyUnit) {
        IndirectTypeFragment.newInstance(0, 0, false, classPrefix + ".addIndirectPointRequest").show(getChildFragmentManager(), "IndirectTypeFragment");
    }

    /**
     * Moves every currently visible bottom-bar button down by the height of the map_bb_buttons
     * bar. For example, a 96 px bar puts each visible button 96 px lower. Buttons that are not
     * VISIBLE keep their translation.
     */
    public final void hideMapButtons() {
        View v = rootView;

        if (v != null) {
            // Before layout getHeight() returns 0, so a call made then moves nothing while still
            // marking the bar hidden.
            int height = v.findViewById(R.id.map_bb_buttons).getHeight();

            Animation a = new TranslateAnimation(0, 0, 0, height);
            a.setFillAfter(true);
            a.setDuration(0);

            if (rootView.findViewById(R.id.map_bb_extends).getVisibility() == View.VISIBLE)
                rootView.findViewById(R.id.map_bb_extends).setTranslationY(height);
            if (rootView.findViewById(R.id.map_bb_add).getVisibility() == View.VISIBLE)
                rootView.findViewById(R.id.map_bb_add).setTranslationY(height);
            if (rootView.findViewById(R.id.map_bb_remove).getVisibility() == View.VISIBLE)
                rootView.findViewById(R.id.map_bb_remove).setTranslationY(height);
            if (rootView.findViewById(R.id.map_bb_edit).getVisibility() == View.VISIBLE)
                rootView.findViewById(R.id.map_bb_edit).setTranslationY(height);
            if (rootView.findViewById(R.id.map_bb_import).getVisibility() == View.VISIBLE)
                rootView.findViewById(R.id.map_bb_import).setTranslationY(height);
            if (rootView.findViewById(R.id.map_bb_add_on_map).getVisibility() == View.VISIBLE)
                rootView.findViewById(R.id.map_bb_add_on_map).setTranslationY(height);
            if (rootView.findViewById(R.id.map_bb_satellite).getVisibility() == View.VISIBLE)
                rootView.findViewById(R.id.map_bb_satellite).setTranslationY(height);
            if (rootView.findViewById(R.id.map_bb_extends).getVisibility() == View.VISIBLE)
                rootView.findViewById(R.id.map_bb_extends).setTranslationY(height);
            if (rootView.findViewById(R.id.map_bb_remove_object).getVisibility() == View.VISIBLE)
                rootView.findViewById(R.id.map_bb_remove_object).setTranslationY(height);
            if (rootView.findViewById(R.id.map_bb_edit_object).getVisibility() == View.VISIBLE)
                rootView.findViewById(R.id.map_bb_edit_object).setTranslationY(height);
            if (rootView.findViewById(R.id.map_bb_move_left).getVisibility() == View.VISIBLE)
                rootView.findViewById(R.id.map_bb_move_left).setTranslationY(height);
            if (rootView.findViewById(R.id.map_bb_move_up).getVisibility() == View.VISIBLE)
                rootView.findViewById(R.id.map_bb_move_up).setTranslationY(height);
            if (rootView.findViewById(R.id.map_bb_move_return).getVisibility() == View.VISIBLE)
                rootView.findViewById(R.id.map_bb_move_return).setTranslationY(height);
            if (rootView.findViewById(R.id.map_bb_move_down).getVisibility() == View.VISIBLE)
                rootView.findViewById(R.id.map_bb_move_down).setTranslationY(height);
            if (rootView.findViewById(R.id.map_bb_move_right).getVisibility() == View.VISIBLE)
                rootView.findViewById(R.id.map_bb_move_right).setTranslationY(height);
            if (rootView.findViewById(R.id.map_bb_move).getVisibility() == View.VISIBLE)
                rootView.findViewById(R.id.map_bb_move).setTranslationY(height);
            if (rootView.findViewById(R.id.map_bb_move_position).getVisibility() == View.VISIBLE)
                rootView.findViewById(R.id.map_bb_move_position).setTranslationY(height);
            if (rootView.findViewById(R.id.map_bb_driveme).getVisibility() == View.VISIBLE)
                rootView.findViewById(R.id.map_bb_driveme).setTranslationY(height);
            if (rootView.findViewById(R.id.map_bb_tools).getVisibility() == View.VISIBLE)
                rootView.findViewById(R.id.map_bb_tools).setTranslationY(height);
            if (rootView.findViewById(R.id.map_bb_check).getVisibility() == View.VISIBLE)
                rootView.findViewById(R.id.map_bb_check).setTranslationY(height);
            if (rootView.findViewById(R.id.map_bb_revert).getVisibility() == View.VISIBLE)
                rootView.findViewById(R.id.map_bb_revert).setTranslationY(height);
        }

        // Set even when rootView is null, so the flag can say hidden while no view was moved.
        bottomBarHidden = true;
    }
    public boolean stateFlag = false;

    /**
     * Wires every map callback to this fragment's selection, drag, undo and toolbar state. Each
     * callback reads that state when it fires, not when it is registered.
     */
    public final void setupMapListeners() {
        if(googleMap != null){
            googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener(){
                @Override
                public void onCameraMove() {
                    // refresh the shown coordinates on moving the map with crosshair on center
                    if(SurveyMapFragment.isLoading(SurveyMapFragment.this) || SurveyMapFragment.isLabelsShown(SurveyMapFragment.this)){
                        double latitude = googleMap.getCameraPosition().target.latitude;
                        double longitude = googleMap.getCameraPosition().target.longitude;
                        SurveyMapFragment.getCrossView(SurveyMapFragment.this).setDisplayCoords(MapUtils.removeGoogleOffset(new LatLng(latitude, longitude), SurveyMapFragment.getMapLayer(SurveyMapFragment.this), SurveyMapFragment.getCoordinateScale(SurveyMapFragment.this)));
                    }
                }
            });
        }
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener(){
            @Override
            public void onCameraIdle() {
                if(SurveyMapFragment.isLoading(SurveyMapFragment.this)) {
                    // The compass is switched on whenever the camera centre differs from the
                    // cursor position, and off when they match.
                    SurveyMapFragment.setCompassOn(SurveyMapFragment.this, !googleMap.getCameraPosition().target.equals(SurveyMapFragment.getCursorPosition(SurveyMapFragment.this)));
                    SurveyMapFragment.refreshMapState(SurveyMapFragment.this);
                }
            }
        });


        googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragEnd(Marker marker) {
                setZoomViewShown(false);
                // The point the drag started with: a redraw landing during the drag replaces the
                // markers, so the dragged one is no longer in the lists.
                MyApplication.gisEngine.requestPointUpdate("SurveyMapFragment.pointMoved", null, SurveyMapFragment.getStartPoint(SurveyMapFragment.this), null);
            }

            @Override
            public void onMarkerDragStart(Marker marker) {
                SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_add, true);
                SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_remove, true);
                SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_edit, true);
                SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_import, true);
                SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_tools, true);
                // A drag clears any existing point selection and restores the toolbar layers, so
                // the dragged point is not also left selected.
                if (SurveyMapFragment.getSelectedIndex(SurveyMapFragment.this) != -1) {
                    SurveyMapFragment.getSelectionTracker(SurveyMapFragment.this).hideInfoWindow();
                    SurveyMapFragment.setSelectedIndex(SurveyMapFragment.this, -1);
                    SurveyMapFragment.setSelectedNode(SurveyMapFragment.this, null);
                    SurveyMapFragment.refreshMapState(SurveyMapFragment.this);
                }
                // Either the loading or the labels-shown flag ends dragging mode here. The flags
                // are checked in turn, and the outcome is the same for both.
                if (SurveyMapFragment.isLoading(SurveyMapFragment.this)) {
                    SurveyMapFragment.setDragging(SurveyMapFragment.this, false);
                }
                else
                    if (SurveyMapFragment.isLabelsShown(SurveyMapFragment.this)) {
                    SurveyMapFragment.setDragging(SurveyMapFragment.this, false);
                }


                // The start point is the model point behind the dragged marker. The whole drag
                // updates this one object.
                SurveyMapFragment.setStartPoint(SurveyMapFragment.this, SurveyMapFragment.findPolyline(SurveyMapFragment.this, marker).getPoint());
                // The copy of the point must be pushed before updatePointCoordinates, which
                // overwrites the same Point2 in place. Pushing it afterwards would record the
                // moved position as the undo state.
                SurveyMapFragment.getUndoStack(SurveyMapFragment.this).add(new ReversibleAction(1, new Point2(SurveyMapFragment.getStartPoint(SurveyMapFragment.this)), null));
                // Calling these at drag start as well lets the model and linked shapes follow the
                // marker from the first event.
                updatePointCoordinates(SurveyMapFragment.getStartPoint(SurveyMapFragment.this), marker.getPosition());
                updateLinkedOverlays(SurveyMapFragment.getStartPoint(SurveyMapFragment.this), marker);
                setZoomViewShown(true);
                updateZoomView(marker);
            }

            @Override
            public void onMarkerDrag(Marker marker) {
                updateZoomView(marker);
                updatePointCoordinates(SurveyMapFragment.getStartPoint(SurveyMapFragment.this), marker.getPosition());
                updateLinkedOverlays(SurveyMapFragment.getStartPoint(SurveyMapFragment.this), marker);
            }

            // The zoom map re-centres on the marker at its current zoom, so only its position
            // changes during a drag. Nothing happens until both the coordinate label and the
            // second map exist.
            public final void updateZoomView(Marker marker) {
                if (SurveyMapFragment.getCoordinateLabel(SurveyMapFragment.this) != null) {
                    if (zoomMap != null) {
                        SurveyMapFragment.getCoordinateLabel(SurveyMapFragment.this).setDisplayCoords(marker.getPosition());
                        float zoom = zoomMap.getCameraPosition().zoom;
                        zoomMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), zoom));
                    }
                }

            }

            public final void setZoomViewShown(boolean visible) {
                // Showing starts the view at alpha 0 and scale 0.1 and grows it over 200 ms. The
                // inner crosshair appears only once that animation ends.
                final View zoomView = SurveyMapFragment.getMapView(SurveyMapFragment.this).findViewById(R.id.CV_mapZoomView);
                if (visible) {
                    zoomView.setAlpha(0.0f);
                    zoomView.setVisibility(View.VISIBLE);
                    zoomView.setScaleX(0.1f);
                    zoomView.setScaleY(0.1f);
                    zoomView.animate().setDuration(200).alpha(1.0f).scaleX(1.0f).scaleY(1.0f).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            super.onAnimationEnd(animator);
                            SurveyMapFragment.getMapView(SurveyMapFragment.this).findViewById(R.id.CV_CrossZoom).setVisibility(View.VISIBLE);
                        }
                    });
                    SurveyMapFragment.getMapView(SurveyMapFragment.this).findViewById(R.id.FG_mapZoomView).setVisibility(View.VISIBLE);
                } else {
                    // On hide, the crosshair goes at once, but the view and its frame are set GONE
                    // only at the end, so the 200 ms shrink stays visible.
                    SurveyMapFragment.getMapView(SurveyMapFragment.this).findViewById(R.id.CV_CrossZoom).setVisibility(View.GONE);
                    zoomView.animate().setDuration(200).alpha(0.0f).scaleX(0.1f).scaleY(0.1f).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            super.onAnimationEnd(animator);
                            zoomView.setVisibility(View.GONE);
                            SurveyMapFragment.getMapView(SurveyMapFragment.this).findViewById(R.id.FG_mapZoomView).setVisibility(View.GONE);
                        }
                    });
                }
            }


            public final void updateLinkedOverlays(Point2 point, Marker marker) {
                for (int i = 0; i < SurveyMapFragment.getRouteOverlays(SurveyMapFragment.this).size(); i++) {
                    // Overlays are matched by point id, so every shape vertex or label built from
                    // this point moves together.
                    if (((MeasureLabel) SurveyMapFragment.getRouteOverlays(SurveyMapFragment.this).get(i)).getPoint().getId() == point.getId()) {
                        if (((MeasureLabel) SurveyMapFragment.getRouteOverlays(SurveyMapFragment.this).get(i)).getPolyline() != null) {
                            updatePolylineVertex((MeasureLabel) SurveyMapFragment.getRouteOverlays(SurveyMapFragment.this).get(i), marker);
                        } else if (((MeasureLabel) SurveyMapFragment.getRouteOverlays(SurveyMapFragment.this).get(i)).getPolygon() != null) {
                            updatePolygonVertex((MeasureLabel) SurveyMapFragment.getRouteOverlays(SurveyMapFragment.this).get(i), marker);
                        } else {
                            moveMarkerLabel((MeasureLabel) SurveyMapFragment.getRouteOverlays(SurveyMapFragment.this).get(i), marker);
                        }
                        // only refresh state on first stroke
                        if (SurveyMapFragment.getUndoStack(SurveyMapFragment.this).size() == 1) {
                            SurveyMapFragment.refreshMapState(SurveyMapFragment.this);
                        }
                    }
                }
            }

            // Turns the marker's map position back into stored coordinates by removing the offset
            // for the current map layer and coordinate scale. The result is written into the given
            // point in place.
            public final void updatePointCoordinates(Point2 point, LatLng nodeData) {
                point.setLatitude(MapUtils.removeGoogleLatitude(nodeData.latitude, SurveyMapFragment.getMapLayer(SurveyMapFragment.this), SurveyMapFragment.getCoordinateScale(SurveyMapFragment.this)));
                point.setLongitude(MapUtils.removeGoogleLongitude(nodeData.longitude, SurveyMapFragment.getMapLayer(SurveyMapFragment.this), SurveyMapFragment.getCoordinateScale(SurveyMapFragment.this)));
            }


            // The label marker moves only while touch is active. Otherwise only the model point
            // and shapes follow.
            public final void moveMarkerLabel(MeasureLabel measureLabel, Marker marker) {
                if (SurveyMapFragment.isTouchActive(SurveyMapFragment.this)) {
                    if (measureLabel.getMarker() != null) {
                        measureLabel.getMarker().setPosition(marker.getPosition());
                    }
                }

            }


            public final void updatePolygonVertex(MeasureLabel measureLabel, Marker marker) {
                Polygon polygon = measureLabel.getPolygon();
                polygon.remove();
                PolygonOptions polygonOptions = new PolygonOptions();
                int ringIndex = measureLabel.getRingIndex();
                // A ring index of -1 means the outer ring. Holes are numbered from 1, so ring
                // index 1 edits holes.get(0).
                if (ringIndex == -1) {
                    polygonOptions.addAll(polygon.getPoints());
                    LatLng moved = polygonOptions.getPoints().remove(measureLabel.getVertexIndex());
                    // Moving vertex 0 of a closed ring also replaces the ring's last point. For
                    // example, [A,B,C,D,A] with A moved to A' becomes [B,C,D,A], then [B,C,D,A'],
                    // then [A',B,C,D,A']. An open ring [A,B,C,D] keeps its last point. Any other
                    // index is a plain remove-and-insert at the same slot.
                    if (measureLabel.getVertexIndex() == 0 && polygonOptions.getPoints().size() > 1
                            && polygonOptions.getPoints().get(polygonOptions.getPoints().size() - 1).equals(moved)) {
                        polygonOptions.getPoints().set(polygonOptions.getPoints().size() - 1, marker.getPosition());
                    }
                    polygonOptions.getPoints().add(measureLabel.getVertexIndex(), marker.getPosition());
                    for (List<LatLng> hole : polygon.getHoles()) {
                        polygonOptions.addHole(hole);
                    }
                } else {
                    // The holes are copied into the options before the edit, because the edited
                    // hole is addressed by its position in this copied list.
                    polygonOptions.addAll(polygon.getPoints());
                    for (List<LatLng> hole : polygon.getHoles()) {
                        polygonOptions.addHole(hole);
                    }
                    ((List) polygonOptions.getHoles().get(ringIndex - 1)).remove(measureLabel.getVertexIndex());
                    // Vertex 0 of a hole follows the same rule as the outer ring: the hole's last
                    // point is dropped too, then the new position is inserted at index 0.
                    if (measureLabel.getVertexIndex() == 0 && ((List) polygonOptions.getHoles().get(ringIndex - 1)).size() > 1) {
                        ((List) polygonOptions.getHoles().get(ringIndex - 1)).remove(((List) polygonOptions.getHoles().get(ringIndex - 1)).size() - 1);
                    }
                    ((List) polygonOptions.getHoles().get(ringIndex - 1)).add(measureLabel.getVertexIndex(), marker.getPosition());
                }
                polygonOptions.strokeWidth(polygon.getStrokeWidth());
                polygonOptions.fillColor(polygon.getFillColor());
                polygonOptions.zIndex(polygon.getZIndex());
                // The edited shape is added as a new polygon. Every overlay that still holds the
                // old polygon, compared with equals, is repointed to it so the next drag edits the
                // current shape.
                Polygon addPolygon = googleMap.addPolygon(polygonOptions);
                addPolygon.setClickable(true);
                for (MeasureLabel measureOverlay : (ArrayList<MeasureLabel>) SurveyMapFragment.getRouteOverlays(SurveyMapFragment.this)) {
                    if (measureOverlay.getPolygon() != null && measureOverlay.getPolygon().equals(polygon)) {
                        measureOverlay.setPolygon(addPolygon);
                    }
                }
                // As with a plain point label, the vertex label follows the drag only while touch
                // is active.
                if (SurveyMapFragment.isTouchActive(SurveyMapFragment.this)) {
                    if (measureLabel.getMarker() != null) {
                        measureLabel.getMarker().setPosition(marker.getPosition());
                    }
                }
                // While locked, every measurement touching the moved point's id is removed and
                // redrawn between its two endpoints. The label paint takes the shape's color first
                // so the new measurement is drawn in it.
                if (SurveyMapFragment.isLocked(SurveyMapFragment.this)) {
                    SurveyMapFragment.getLabelPaint(SurveyMapFragment.this).setColor(measureLabel.getPolygon().getFillColor());
                    long originId = measureLabel.getPoint().getId();
                    for (int i = 0; i < SurveyMapFragment.getMeasureOverlays(SurveyMapFragment.this).size(); i++) {
                        NodePair nodePair = (NodePair) SurveyMapFragment.getMeasureOverlays(SurveyMapFragment.this).get(i);
                        if (nodePair.matchesAnyId(originId)) {
                            nodePair.getNode().remove();
                            nodePair.setNode(SurveyMapFragment.measureBetween(SurveyMapFragment.this, nodePair.getFirst(), nodePair.getSecond()));
                        }
                    }
                }
                // Marker overlays keep their own polygon reference and must be repointed as well.
                // Otherwise they stay tied to the replaced polygon.
                for (PolygonOverlay polygonLabel : SurveyMapFragment.getMarkerOverlays(SurveyMapFragment.this)) {
                    if (polygonLabel.getPolygon() != null && polygonLabel.getPolygon().equals(polygon)) {
                        polygonLabel.setPolygon(addPolygon);
                    }
                }
            }


            public final void updatePolylineVertex(MeasureLabel measureLabel, Marker marker) {
                Polyline Polyline = measureLabel.getPolyline();
                Polyline.remove();
                PolylineOptions polylineOptions = new PolylineOptions();
                polylineOptions.addAll(Polyline.getPoints());
                // Removing and inserting at the same index replaces one vertex. A polyline has no
                // closing point, so no extra removal is done here.
                polylineOptions.getPoints().remove(measureLabel.getPolylineIndex());
                polylineOptions.getPoints().add(measureLabel.getPolylineIndex(), marker.getPosition());
                polylineOptions.width(Polyline.getWidth());
                polylineOptions.color(Polyline.getColor());
                Polyline addPolyLine = googleMap.addPolyline(polylineOptions);
                addPolyLine.setClickable(true);
                // As with polygons, the rebuilt polyline replaces the old one in every route
                // overlay that matched it by equals.
                for (MeasureLabel measureOverlay : (ArrayList<MeasureLabel>) SurveyMapFragment.getRouteOverlays(SurveyMapFragment.this)) {
                    if (measureOverlay.getPolyline() != null && measureOverlay.getPolyline().equals(Polyline)) {
                        measureOverlay.setPolyline(addPolyLine);
                    }
                }
                if (SurveyMapFragment.isTouchActive(SurveyMapFragment.this)) {
                    if (measureLabel.getMarker() != null) {
                        measureLabel.getMarker().setPosition(marker.getPosition());
                    }
                }
                // Same measurement rebuild as for polygons, with the paint taking the polyline's
                // color.
                if (SurveyMapFragment.isLocked(SurveyMapFragment.this)) {
                    long originId = measureLabel.getPoint().getId();
                    SurveyMapFragment.getLabelPaint(SurveyMapFragment.this).setColor(measureLabel.getPolyline().getColor());
                    for (int i = 0; i < SurveyMapFragment.getMeasureOverlays(SurveyMapFragment.this).size(); i++) {
                        NodePair nodePair = (NodePair) SurveyMapFragment.getMeasureOverlays(SurveyMapFragment.this).get(i);
                        if (nodePair.matchesAnyId(originId)) {
                            nodePair.getNode().remove();
                            nodePair.setNode(SurveyMapFragment.measureBetween(SurveyMapFragment.this, nodePair.getFirst(), nodePair.getSecond()));
                        }
                    }
                }
                // Line-marker overlays hold their own polyline reference and are repointed the
                // same way.
                for (PolylineOverlay PolylineOverlay : (ArrayList<PolylineOverlay>) SurveyMapFragment.getLineMarkerOverlays(SurveyMapFragment.this)) {
                    if (PolylineOverlay.getPolyline() != null && PolylineOverlay.getPolyline().equals(Polyline)) {
                        PolylineOverlay.setPolyline(addPolyLine);
                    }
                }
            }

        });

        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // When not busy, a click selects the point and hides the toolbar layers until a
                // map click restores them.
                if (!SurveyMapFragment.this.isBusy()) {
                    if (SurveyMapFragment.isLoading(SurveyMapFragment.this) || SurveyMapFragment.isLabelsShown(SurveyMapFragment.this)) {
                        SurveyMapFragment.setDragging(SurveyMapFragment.this, false);
                    }
                    SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_add, false);
                    SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_remove, false);
                    SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_edit, false);
                    SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_import, false);
                    SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_tools, false);
                    SurveyMapFragment.setSelectedNode(SurveyMapFragment.this, marker);
                    SurveyMapFragment.setSelectedIndex(SurveyMapFragment.this, SurveyMapFragment.getNodeIndex(SurveyMapFragment.this, marker));
                    SurveyMapFragment.refreshMapState(SurveyMapFragment.this);
                    marker.showInfoWindow();
                    SurveyMapFragment.onPointSelected(SurveyMapFragment.this, marker);
                } else {
                    // When busy, pick states 1 to 3 hand the clicked point to the indirect-point
                    // flow. States 4 and 5 select it only if it is already in the selection list,
                    // and other states ignore the click.
                    int mode = SurveyMapFragment.getSelectingPoint(SurveyMapFragment.this);

                    if (mode != 1 && mode != 2 && mode != 3){
                        if ((mode == 4 || mode == 5) && SurveyMapFragment.getSelectionList(SurveyMapFragment.this).contains(marker)){
                            SurveyMapFragment.setSelectedNode(SurveyMapFragment.this, marker);
                            SurveyMapFragment.setSelectedIndex(SurveyMapFragment.this, SurveyMapFragment.getNodeIndex(SurveyMapFragment.this, marker));
                            marker.showInfoWindow();
                            SurveyMapFragment.onPointSelected(SurveyMapFragment.this, marker);
                        }
                    } else {
                        MeasureLabel measureOverlay = SurveyMapFragment.findPolyline(SurveyMapFragment.this, marker);
                        if (measureOverlay != null){
                            SurveyMapFragment.this.onIndirectPointReturned(measureOverlay.getPoint());
                        }
                    }
                }
                // The method returns true on every path, including clicks it ignores.
                return true;
            }
        });

        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // A map click ends dragging mode, drops any selected point and brings the toolbar
                // layers back.
                if (SurveyMapFragment.isLoading(SurveyMapFragment.this) || SurveyMapFragment.isLabelsShown(SurveyMapFragment.this)) {
                    SurveyMapFragment.setDragging(SurveyMapFragment.this, false);
                }
                if (SurveyMapFragment.getSelectedIndex(SurveyMapFragment.this) != -1) {
                    SurveyMapFragment.setSelectedIndex(SurveyMapFragment.this, -1);
                    SurveyMapFragment.setSelectedNode(SurveyMapFragment.this, null);
                }
                SurveyMapFragment.refreshMapState(SurveyMapFragment.this);

                SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_add, true);
                SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_remove, true);
                SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_edit, true);
                SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_import, true);
                SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_tools, true);

            }
        });

        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // When not busy, a tap restores the toolbar layers and toggles the overlay flag.
                if (!SurveyMapFragment.this.isBusy()) {
                    SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_add, true);
                    SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_remove, true);
                    SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_edit, true);
                    SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_import, true);
                    SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_tools, true);

                    SurveyMapFragment.setOverlayEnabled(SurveyMapFragment.this, !SurveyMapFragment.isOverlayEnabled(SurveyMapFragment.this));
                    marker.showInfoWindow();
                } else {
                    // When busy, only pick state 5 reacts. It ends the session with the solution
                    // chosen by the selected marker kind: 6 uses the marker's list position, 7 uses
                    // its snippet.
                    if(SurveyMapFragment.getSelectingPoint(SurveyMapFragment.this) == 5) {
                        if (SurveyMapFragment.getSelectedIndex(SurveyMapFragment.this) == 6) {
                            // Only markers at list position 2 or later act here, and the argument
                            // is one less than that position, so position 4 passes 3. A marker not
                            // in the list gives -1 and is ignored.
                            if (SurveyMapFragment.getSelectionList(SurveyMapFragment.this).indexOf(marker) > 1){
                                SurveyMapFragment.getSelectionTracker(SurveyMapFragment.this).hideInfoWindow();
                                SurveyMapFragment.this.clearPendingWork(SurveyMapFragment.getSelectionList(SurveyMapFragment.this).indexOf(marker)-1);
                            }
                        } else if (SurveyMapFragment.getSelectedIndex(SurveyMapFragment.this) == 7) {
                            String[] split = marker.getSnippet().split(",");
                            SurveyMapFragment.getSelectionTracker(SurveyMapFragment.this).hideInfoWindow();
                            // The marker snippet "7,n" names parallel line n. The argument is
                            // 2n-1, the line's start, so a snippet "7,3" clears from 5.
                            SurveyMapFragment.this.clearPendingWork((Integer.parseInt(split[1]) * 2) - 1);
                        }
                    }
                }
            }
        });

        googleMap.setOnInfoWindowCloseListener(new GoogleMap.OnInfoWindowCloseListener() {
            @Override
            public void onInfoWindowClose(Marker marker) {
                // For selected index 3, 4, 5 or 7, the released marker is removed. The selection
                // is cleared in every case.
                if (SurveyMapFragment.getSelectedIndex(SurveyMapFragment.this) == 4 || SurveyMapFragment.getSelectedIndex(SurveyMapFragment.this) == 3 || SurveyMapFragment.getSelectedIndex(SurveyMapFragment.this) == 5 || SurveyMapFragment.getSelectedIndex(SurveyMapFragment.this) == 7) {
                    marker.remove();
                }
                SurveyMapFragment.setSelectedIndex(SurveyMapFragment.this, -1);
                SurveyMapFragment.setSelectedNode(SurveyMapFragment.this, null);
                SurveyMapFragment.refreshMapState(SurveyMapFragment.this);
            }

        });

        googleMap.setOnPolygonClickListener(new GoogleMap.OnPolygonClickListener() {
            @Override
            public void onPolygonClick(Polygon polygon) {
                // Polygon selection acts only while no point is being picked. It clears any point
                // selection so that only the polygon is selected.
                if (SurveyMapFragment.getSelectingPoint(SurveyMapFragment.this) == 0) {
                    SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_add, false);
                    SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_remove, false);
                    SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_edit, false);
                    SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_import, false);
                    SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_tools, false);
                    if (SurveyMapFragment.isLoading(SurveyMapFragment.this) || SurveyMapFragment.isLabelsShown(SurveyMapFragment.this)) {
                        SurveyMapFragment.setDragging(SurveyMapFragment.this, false);
                    }
                    SurveyMapFragment.setSelectedIndex(SurveyMapFragment.this, -1);
                    SurveyMapFragment.setSelectedNode(SurveyMapFragment.this, null);
                    SurveyMapFragment.setSelectedPolygon(SurveyMapFragment.this, polygon);
                    SurveyMapFragment.refreshMapState(SurveyMapFragment.this);
                }
            }
        });

        googleMap.setOnPolylineClickListener(new GoogleMap.OnPolylineClickListener() {
            @Override
            public void onPolylineClick(Polyline polyLine) {
                // Polyline selection while no point is being picked works like polygon selection.
                // In pick state 5 it instead clears the point selection and appends the polyline
                // as a node.
                if (SurveyMapFragment.getSelectingPoint(SurveyMapFragment.this) == 0) {
                    SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_add, false);
                    SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_remove, false);
                    SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_edit, false);
                    SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_import, false);
                    SurveyMapFragment.setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_tools, false);
                    if (SurveyMapFragment.isLoading(SurveyMapFragment.this) || SurveyMapFragment.isLabelsShown(SurveyMapFragment.this)) {
                        SurveyMapFragment.setDragging(SurveyMapFragment.this, false);
                    }
                    SurveyMapFragment.setSelectedIndex(SurveyMapFragment.this, -1);
                    SurveyMapFragment.setSelectedNode(SurveyMapFragment.this, null);
                    SurveyMapFragment.callPlaceSelectedObject(SurveyMapFragment.this, polyLine);
                    SurveyMapFragment.refreshMapState(SurveyMapFragment.this);
                } else if (SurveyMapFragment.getSelectingPoint(SurveyMapFragment.this) == 5){
                    SurveyMapFragment.setSelectedIndex(SurveyMapFragment.this, -1);
                    SurveyMapFragment.setSelectedNode(SurveyMapFragment.this, null);
                    SurveyMapFragment.addPolylineNode(SurveyMapFragment.this, polyLine);
                }
            }
        });
    }

    @Override
    public void onLinesSelected(int type, int mode, ArrayList points) {
        // The selection type must be set before the indirect selection starts, and the prompt is
        // shown afterwards.
        selectingPoint = type;
        showIndirectOverlays(mode, null, points);
        MapUtils.showToastText(getContext(), R.drawable.ic_indirect, getString(R.string.selectapointonthemap), Toast.LENGTH_LONG);
    }

    @Override
    public void onBackRequested(SurveyUnit parent, String tag) {
        // The request key built from classPrefix tells which request a parent-choice result
        // belongs to. Each caller uses its own suffix.
        ChooseParentDialogFragment chooseParentDialogFragment = ChooseParentDialogFragment.newInstance(parent, 2, 0, false, classPrefix + ".addNewShapeRequest");
        chooseParentDialogFragment.show(getChildFragmentManager(), "ChooseParentDialogFragment");
    }

    public final void chooseEntityParent(SurveyUnit parent) {
        ChooseParentDialogFragment chooseParentDialogFragment = ChooseParentDialogFragment.newInstance(parent, 1, 0, false, classPrefix + ".addNewEntityRequest");
        chooseParentDialogFragment.show(getChildFragmentManager(), "ChooseParentDialogFragment");
    }

    public final void chooseMidPointParent(SurveyUnit parent) {
        ChooseParentDialogFragment chooseParentDialogFragment = ChooseParentDialogFragment.newInstance(parent, 3, 2, false, classPrefix + ".addMidPointRequest");
        chooseParentDialogFragment.show(getChildFragmentManager(), "ChooseParentDialogFragment");
    }

    public final void chooseAreaParent(SurveyUnit parent) {
        ChooseParentDialogFragment chooseParentDialogFragment = ChooseParentDialogFragment.newInstance(parent, 4, 0, false, classPrefix + ".addNewAreaRequest");
        chooseParentDialogFragment.show(getChildFragmentManager(), "ChooseParentDialogFragment");
    }

    public final void startImportEntity(SurveyUnit parent, int type) {
        // Any state held by the activity's service is cleared before a new import starts. This
        // only happens when the host activity and its service exist.
        if (getActivity() != null && ((MainActivity) getActivity()).getService() != null) {
            ((MainActivity) getActivity()).getService().recordFailure();
        }
        // The import type is stored before the dialog opens so that the parent-choice result can
        // be handled with it.
        importType = type;
        ChooseParentDialogFragment chooseParentDialogFragment = ChooseParentDialogFragment.newInstance(parent, 1, 0, false, classPrefix + ".addImportEntityRequest");
        chooseParentDialogFragment.show(getChildFragmentManager(), "ChooseParentDialogFragment");
    }

    public final void setupMapTypeMenu() {

        // There is no view to hold the toolbar yet, so the menu cannot be set up.
        if (rootView == null) {
            return;
        }

        Toolbar toolbar = rootView.findViewById(R.id.TB_map);

        Menu menu = toolbar.getMenu();
        if (menu == null) {
            return;
        }
        // The codes 0 to 4 are the same values the listeners below pass to setPage. Any other
        // value leaves no map type checked, and the default of 4 selects hybrid.
        switch (mapBackground) {
            case 0: //none
                menu.findItem(R.id.map_action_maptype_none).setChecked(true);
                break;
            case 1: //map
                menu.findItem(R.id.map_action_maptype_map).setChecked(true);
                break;
            case 2: //aerial
                menu.findItem(R.id.map_action_maptype_satellite).setChecked(true);
                break;
            case 3: //terrain
                menu.findItem(R.id.map_action_maptype_terrain).setChecked(true);
                break;
            case 4: //hybrid
                menu.findItem(R.id.map_action_maptype_hybrid).setChecked(true);
                break;
        }

        menu.findItem(R.id.map_action_maptype_map).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                menuItem.setChecked(true);
                SurveyMapFragment.setPage(SurveyMapFragment.this, 1);
                return true;
            }
        });

        menu.findItem(R.id.map_action_maptype_satellite).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                menuItem.setChecked(true);
                SurveyMapFragment.setPage(SurveyMapFragment.this, 2);
                return true;
            }
        });

        menu.findItem(R.id.map_action_maptype_hybrid).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                menuItem.setChecked(true);
                SurveyMapFragment.setPage(SurveyMapFragment.this, 4);
                return true;
            }
        });

        menu.findItem(R.id.map_action_maptype_terrain).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                menuItem.setChecked(true);
                SurveyMapFragment.setPage(SurveyMapFragment.this, 3);
                return true;
            }
        });

        menu.findItem(R.id.map_action_maptype_none).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                menuItem.setChecked(true);
                SurveyMapFragment.setPage(SurveyMapFragment.this, 0);
                return true;
            }
        });

        menu.findItem(R.id.map_action_mapoverlay_image).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Overlay items toggle their own checked state first and pass the new state on.
                // The map is then rebuilt because overlays change what is drawn.
                menuItem.setChecked(!menuItem.isChecked());
                SurveyMapFragment.setFollowLocation(SurveyMapFragment.this, menuItem.isChecked());
                SurveyMapFragment.rebuildMap(SurveyMapFragment.this);
                return true;
            }
        });

        menu.findItem(R.id.map_action_mapoverlay_wms).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                menuItem.setChecked(!menuItem.isChecked());
                SurveyMapFragment.setWmsOverlay(SurveyMapFragment.this, menuItem.isChecked());
                SurveyMapFragment.rebuildMap(SurveyMapFragment.this);
                return true;
            }
        });


        updateImageOverlayMenu();
        updateWmsOverlayMenu();

        menu.findItem(R.id.map_action_contentsall).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Layer toggles pass the inverse of the current check and do not change the item's
                // checked state here. When isAdded() is false, the click is still consumed with no
                // effect.
                if (isAdded()) {
                    SurveyMapFragment.setAllContents(SurveyMapFragment.this, !menuItem.isChecked());
                    SurveyMapFragment.refreshLayers(SurveyMapFragment.this);
                    SurveyMapFragment.invalidateMap(SurveyMapFragment.this);
                }
                return true;
            }
        });

        menu.findItem(R.id.map_action_points).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (isAdded()) {
                    SurveyMapFragment.setPointsVisible(SurveyMapFragment.this, !menuItem.isChecked());
                    SurveyMapFragment.refreshLayers(SurveyMapFragment.this);
                    SurveyMapFragment.invalidateMap(SurveyMapFragment.this);
                }
                return true;
            }
        });

        menu.findItem(R.id.map_action_lines).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (isAdded()) {
                    SurveyMapFragment.setLinesVisible(SurveyMapFragment.this, !menuItem.isChecked());
                    SurveyMapFragment.refreshLayers(SurveyMapFragment.this);
                    SurveyMapFragment.invalidateMap(SurveyMapFragment.this);
                }
                return true;
            }
        });

        menu.findItem(R.id.map_action_hatch).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (isAdded()) {
                    SurveyMapFragment.setHatchVisible(SurveyMapFragment.this, !menuItem.isChecked());
                    SurveyMapFragment.refreshLayers(SurveyMapFragment.this);
                    SurveyMapFragment.invalidateMap(SurveyMapFragment.this);
                }
                return true;
            }
        });

        menu.findItem(R.id.map_action_distances).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (isAdded()) {
                    SurveyMapFragment.setDistancesVisible(SurveyMapFragment.this, !menuItem.isChecked());
                    SurveyMapFragment.refreshLayers(SurveyMapFragment.this);
                    SurveyMapFragment.invalidateMap(SurveyMapFragment.this);
                }
                return true;
            }
        });

        menu.findItem(R.id.map_action_labels).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (isAdded()) {
                    SurveyMapFragment.setLabelsVisible(SurveyMapFragment.this, !menuItem.isChecked());
                    SurveyMapFragment.refreshLayers(SurveyMapFragment.this);
                    SurveyMapFragment.invalidateMap(SurveyMapFragment.this);
                }
                return true;
            }
        });

        menu.findItem(R.id.map_action_contours).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (isAdded()) {
                    SurveyMapFragment.setContoursVisible(SurveyMapFragment.this, !menuItem.isChecked());
                    SurveyMapFragment.refreshLayers(SurveyMapFragment.this);
                    SurveyMapFragment.invalidateMap(SurveyMapFragment.this);
                }
                return true;
            }
        });

        menu.findItem(R.id.map_action_refpoints).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (isAdded()) {
                    SurveyMapFragment.setRefPointsVisible(SurveyMapFragment.this, !menuItem.isChecked());
                    SurveyMapFragment.refreshLayers(SurveyMapFragment.this);
                    SurveyMapFragment.invalidateMap(SurveyMapFragment.this);
                }
                return true;
            }
        });

        // setOnMenuItemClickListener keeps only the last listener, so this one replaces the one
        // set earlier on the same item.
        menu.findItem(R.id.map_action_points).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (isAdded()) {
                    SurveyMapFragment.setPointsVisible(SurveyMapFragment.this, !menuItem.isChecked());
                    SurveyMapFragment.refreshLayers(SurveyMapFragment.this);
                    SurveyMapFragment.invalidateMap(SurveyMapFragment.this);
                }
                return true;
            }
        });

        menu.findItem(R.id.map_action_cal_map).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                LocationTracker tracker = MyApplication.locationTracker;
                if (tracker != null) {
                    // This flips the tracker's fix flag to the opposite of the current calibration
                    // state. Nothing happens when no tracker exists.
                    tracker.setHasFix(!SurveyMapFragment.isMapCalibrationOn(SurveyMapFragment.this));
                }
                return true;
            }
        });

        menu.findItem(R.id.map_action_cal_pos).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                LocationTracker tracker = MyApplication.locationTracker;
                if (tracker != null) {
                    // When no request is pending (-1), the fix type becomes 1 if the tracker
                    // status is at least 2 and 2 otherwise. Any other pending value sets -1. For
                    // example, pending -1 with status 3 gives 1, and pending 5 gives -1.
                    tracker.setFixType(SurveyMapFragment.getPendingRequest(SurveyMapFragment.this) == -1 ? MyApplication.locationTracker.getFixStatus1() >= 2 ? 1 : 2 : -1);
                }
                return true;
            }
        });

        menu.findItem(R.id.map_action_current).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (isAdded()) {
                    SurveyMapFragment.setCurrentVisible(SurveyMapFragment.this, !menuItem.isChecked());
                    SurveyMapFragment.refreshLayers(SurveyMapFragment.this);
                    SurveyMapFragment.invalidateMap(SurveyMapFragment.this);
                }
                return true;
            }
        });

        menu.findItem(R.id.map_action_follow).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (isAdded()) {
                    SurveyMapFragment.setFollowMode(SurveyMapFragment.this, !menuItem.isChecked());
                    SurveyMapFragment.refreshLayers(SurveyMapFragment.this);
                    SurveyMapFragment.invalidateMap(SurveyMapFragment.this);
                }
                return true;
            }
        });
        menu.findItem(R.id.map_action_rotate).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (isAdded()) {
                    SurveyMapFragment.setRotateEnabled(SurveyMapFragment.this, !menuItem.isChecked());
                    SurveyMapFragment.refreshLayers(SurveyMapFragment.this);
                    SurveyMapFragment.invalidateMap(SurveyMapFragment.this);
                }
                return true;
            }
        });
        menu.findItem(R.id.map_action_tilt).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (isAdded()) {
                    SurveyMapFragment.setTiltEnabled(SurveyMapFragment.this, !menuItem.isChecked());
                    SurveyMapFragment.refreshLayers(SurveyMapFragment.this);
                    SurveyMapFragment.invalidateMap(SurveyMapFragment.this);
                }
                return true;
            }
        });
    }

    /**
     * Shows or hides the label layer of every point in the list; the points stay, to be picked.
     * An empty list, or points drawn without labels, do nothing.
     */
    public final void setLayersEnabled(boolean visible) {
        for (MeasureLabel m : (ArrayList<MeasureLabel>) layers) {
            if (m.getLayer() != null) m.getLayer().setVisible(visible);
        }
    }

    // Centers the camera on the current marker or the given position, takes a snapshot
    // for the point editors and then restores the previous camera.
    @Override
    public void onPointLocated(@Nullable final Point2 newViewPosition, @Nullable final BitmapDescriptor defWithBackground) {
        if (googleMap == null) {
            return;
        }

        boolean changedMarkerVisibility = false;
        // The selected marker is taken off the map before the snapshot. currentVisible records
        // this so the callback can refresh the marker afterwards.
        if (selectedMarker != null && selectedMarker.isVisible()) {
            changedMarkerVisibility = true;
            selectedMarker.remove();
        }

        // The camera is captured before any move, so the snapshot callback can put the view back
        // exactly where the user left it.
        final CameraPosition cp = googleMap.getCameraPosition();

        final LatLng centerPos;
        Marker newSelectedMarker = null;
        // The center is chosen in a fixed order: the selected marker, then the GNSS marker, then
        // the active sample, then the current target when crossViewNew is set, then the given
        // position. If none of these applies, the camera stays where it is.
        if (selectedMarker != null) {
            centerPos = selectedMarker.getPosition();
        } else if (gnssMarker != null) {
            centerPos = gnssMarker.getPosition();
        } else if (activeSample != null) {
            centerPos = activeSample.getPosition();
        } else if (crossViewNew) {
            centerPos = cp.target;
        } else if (newViewPosition != null && !Double.isNaN(newViewPosition.getLatitude()) && !Double.isNaN(newViewPosition.getLongitude())) {
            // The map offset and calibration are applied only to this explicit position. Marker
            // positions are used as they are.
            centerPos = MapUtils.addGoogleOffset(new LatLng(newViewPosition.getLatitude(), newViewPosition.getLongitude()), mapSettings, usingMapCalibration);
            if (defWithBackground != null) {
                // A temporary marker is added only when an icon is given. It is centered on the
                // point by the 0.5/0.5 anchor.
                newSelectedMarker = googleMap.addMarker(new MarkerOptions().position(centerPos).icon(defWithBackground).anchor(0.5f, 0.5f));
            }
        } else {
            centerPos = cp.target;
        }
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(centerPos));

        // The anonymous callback can only capture effectively final locals, so both values are
        // copied into final variables here.
        final boolean currentVisible = changedMarkerVisibility;
        final Marker replacementMarker = newSelectedMarker;

        googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {

            @Override
            public void onSnapshotReady(Bitmap snapshot) {
                Point screenPoint = googleMap.getProjection().toScreenLocation(centerPos);
                // The crop is a square of at most 200 pixels, and always at least 2 pixels smaller
                // than either side of the snapshot. For example, a 1080x1920 snapshot with the
                // center at (540, 960) is cut to the 200x200 square that starts at (440, 860). A
                // 150-pixel-wide snapshot gives a side of 148.
                int size = Math.min(200, Math.min(snapshot.getHeight() - 2, snapshot.getWidth() - 2));
                snapshot = Bitmap.createBitmap(snapshot, screenPoint.x - size / 2, screenPoint.y - size / 2, size, size);


                // Both point editors are looked up by tag, and each one that is currently open
                // receives the same cropped bitmap.
                EditPointFragment epf = (EditPointFragment) getChildFragmentManager().findFragmentByTag("EditPointFragment");
                if (epf != null) {
                    epf.setPhoto(snapshot, true);
                }
                EditPointsFragment epsf = (EditPointsFragment) getChildFragmentManager().findFragmentByTag("EditPointsFragment");
                if (epsf != null) {
                    epsf.setScreenshot(snapshot, true);
                }

                // The temporary marker is hidden before the camera is restored, so it does not
                // stay on the map after the snapshot.
                if (replacementMarker != null) {
                    replacementMarker.remove();
                }

                // This runs only after the crop is taken, so the snapshot shows the centered view
                // and the user gets the original camera back.
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cp));

                if (currentVisible && SurveyMapFragment.getSelectedMarker(SurveyMapFragment.this) != null) {
                    SurveyMapFragment.getSelectedMarker(SurveyMapFragment.this).showInfoWindow();
                }
            }
        });

    }
    public double height;


    /**
     * This records where a touch starts on the measuring cards. It returns false so the touch is
     * not consumed and other handlers still receive it. It does nothing before the view exists.
     */
    public final void installMeasuringTouchListener() {
        if (this.rootView != null)
            this.rootView.findViewById(R.id.mapview_RL_measuringcards).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    switch (e.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            SurveyMapFragment.this.dragOffsetX = e.getX();
                            SurveyMapFragment.this.dragOffsetY = e.getY();
                            break;
                    }
                    return false;
                }
            });
    }


    /**
     * The tag ends in addNewPointOnMapRequest. onResult reacts to it by storing the chosen
     * position and adding a point at the current location.
     */
    public final void requestNewPointOnMap(SurveyUnit survey) {
        ChooseParentDialogFragment dialogFragment = ChooseParentDialogFragment.newInstance(survey, 3,
                2, false, classPrefix + ".addNewPointOnMapRequest");
        dialogFragment.show(getChildFragmentManager(), "ChooseParentDialogFragment");
    }

    /**
     * This is a linear scan over all shapes in the survey. It returns the first item whose layer
     * id equals the point's id, or null when none matches.
     */
    public final PointGroupItem findSurveyEntity(Shape point) {
        ArrayList<PointGroupItem> surveyShapes = this.surveyData.collectAllShapes();
        for (PointGroupItem item : surveyShapes) {
            if (item.getShape().getId() == point.getId()) return item;
        }
        return null;
    }


    /**
     * The delimiter choice is kept in a one-element array because the click listeners can only
     * capture effectively final locals. It starts at 0, which matches the preselected item.
     */
    public final void importSurveyFile(final Uri uri, final String Name) {
        final int[] delimiterType = {0};
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setIcon(R.drawable.ic_import_color);
        builder.setTitle(R.string.selectdelimiter);
        builder.setSingleChoiceItems(R.array.delimiters, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                delimiterType[0] = which;
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The import flag is cleared before the file task starts, and the task receives
                // the chosen delimiter index.
                SurveyMapFragment.setImportFlag(SurveyMapFragment.this, false);
                FileInfoTask fileInfoTask = new FileInfoTask(delimiterType[0], Name);
                fileInfoTask.execute(new Uri[]{uri});
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MapUtils.showToastResource(getContext(), R.drawable.ic_import, R.string.surveyimportcancelled, Toast.LENGTH_LONG);
            }
        });
        Dialog dialog = builder.create();
        // Touching outside does not dismiss the dialog. Only the buttons or the back key close it,
        // and both of those paths report a cancellation.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent event) {
                // Key code 4 is the back key. Checking for ACTION_UP shows the toast once per
                // press. Returning false lets the dialog's default back handling still dismiss it.
                if (i == 4 && event.getAction() == KeyEvent.ACTION_UP)
                    MapUtils.showToastResource(getContext(), R.drawable.ic_import, R.string.surveyimportcancelled, Toast.LENGTH_LONG);
                return false;
            }
        });
        dialog.show();
    }

    @Override
    public void onMapScreenshotRequested(final ArItem area) {
        if (this.googleMap != null) {
            final boolean oldOverlayVisible;
            // The marker and its info-window state are captured into finals because the snapshot
            // callback runs later and needs the state from before the hide.
            final Marker oldOverlay = this.selectedMarker;
            if (oldOverlay != null) {
                oldOverlayVisible = oldOverlay.isInfoWindowShown();
                // Hide the info window so it does not appear in the snapshot
                if (oldOverlayVisible) {
                    this.selectedMarker.hideInfoWindow();
                }
            } else {
                oldOverlayVisible = false;
            }

            this.googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {

                @Override
                public void onSnapshotReady(Bitmap snapshot) {

                    // Crop a square of at most 512 px around the map center as the area preview
                    Point point = SurveyMapFragment.this.googleMap.getProjection()
                            .toScreenLocation(SurveyMapFragment.this.googleMap.getCameraPosition().target);
                    // The crop is the shorter snapshot side minus 2, capped at 512. A 1080x1920
                    // snapshot gives 512, and a 400x800 one gives 398. The square is centered on
                    // the camera target's screen point, so that point must lie at least size/2
                    // from every edge for createBitmap to accept it.
                    int size = Math.min(512, Math.min(snapshot.getHeight() - 2, snapshot.getWidth() - 2));

                    Bitmap image = Bitmap.createBitmap(snapshot, point.x - size / 2, point.y - size / 2, size, size);

                    // The edit dialog is looked up by tag when the snapshot arrives. If it has
                    // already gone, the preview is dropped.
                    EditAreaFragment editAreaFragment = (EditAreaFragment) SurveyMapFragment.this.getChildFragmentManager().findFragmentByTag("EditAreaFragment");
                    if (editAreaFragment != null) {
                        editAreaFragment.setPhoto(image, true);
                    }

                    if (oldOverlayVisible) {
                        if (oldOverlay != null && (SurveyMapFragment.getMarkerType(SurveyMapFragment.this, oldOverlay) == 4 || SurveyMapFragment.getMarkerType(SurveyMapFragment.this, oldOverlay) == 3)) {
                            // For marker types 4 and 3, a new marker is added that copies
                            // position, title, snippet, rotation, z-index and alpha, with both
                            // anchors centered. It becomes the selected marker, and its type is
                            // read back from it.
                            MarkerOptions newOverlay = new MarkerOptions().position(oldOverlay.getPosition()).title(oldOverlay.getTitle()).snippet(oldOverlay.getSnippet()).rotation(oldOverlay.getRotation()).zIndex(oldOverlay.getZIndex()).alpha(oldOverlay.getAlpha()).anchor(0.5f, 0.5f).infoWindowAnchor(0.5f, 0.5f);
                            SurveyMapFragment.setSelectedMarker(SurveyMapFragment.this, SurveyMapFragment.this.googleMap.addMarker(newOverlay));
                            SurveyMapFragment.setSelectedMarkerType(SurveyMapFragment.this, SurveyMapFragment.getMarkerType(SurveyMapFragment.this, SurveyMapFragment.getSelectedMarker(SurveyMapFragment.this)));
                        }
                        // This shows the info window on whichever marker is selected now, which is
                        // the replacement for types 4 and 3.
                        SurveyMapFragment.getSelectedMarker(SurveyMapFragment.this).showInfoWindow();
                    }
                }
            });
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        uiReady = true;
        if (this.mapController != null) {
            this.mapController.onResume();
            // The sensor listener is registered only while rotation is enabled or a point is
            // being measured, and a map controller exists.
            if (MyApplication.getSensorHelper() != null && (this.rotateEnabled || this.measuring))
                MyApplication.getSensorHelper().start(classPrefix);
        }

        // The previous settings are kept only to compare the overlay fields against the reloaded
        // ones.
        AppSettings oldSettings = this.mapSettings;
        this.mapSettings = MapUtils.loadSettings(getContext());
        updateCoordinateSystemButton();
        updateMenuState();
        refreshMapOverlays();
        // If the reloaded settings no longer have an image overlay, displaying it is switched off.
        // WMS is handled the same way below.
        if (!this.mapSettings.hasOverlayImage()) this.displayImageOverlay = false;
        // Drop the cached overlay when its image, bounds or transparency changed
        if (!(oldSettings.imageUri.equals(this.mapSettings.imageUri)
                && oldSettings.ulLat.equals(this.mapSettings.ulLat)
                && oldSettings.ulLon.equals(this.mapSettings.ulLon)
                && oldSettings.brLat.equals(this.mapSettings.brLat)
                && oldSettings.brLon.equals(this.mapSettings.brLon)
                && oldSettings.imageTransparency == this.mapSettings.imageTransparency))
            this.imageOverlayOptions = null;
        updateImageOverlayMenu();
        if (!this.mapSettings.hasWmsServer()) this.displayWmsOverlay = false;
        updateWmsOverlayMenu();
        // This runs after the flags are updated and the cached overlay is possibly dropped, so the
        // overlays are rebuilt from the new settings.
        refreshMapOverlays();

        // Show the averaged GNSS point once averaging has finished
        if (this.finishedAveraging)
            showNewGnssPointDialog(lastLatitude, lastLongitude, lastAltitude, lastHeight, lastMinHorizontalAccuracy, lastMinVerticalAccuracy, lastMaxVerticalAccuracy, lastTotalSpaceVehicles, lastSpaceVehiclesInLastState, lastFixTime);
    }

    /**
     * This is the same request as requestNewPointOnMap but with the tag suffix addNewPointRequest.
     */
    public final void requestNewPoint(SurveyUnit survey) {
        ChooseParentDialogFragment dialogFragment = ChooseParentDialogFragment.newInstance(survey, 3,
                2, false, classPrefix + ".addNewPointRequest");
        dialogFragment.show(getChildFragmentManager(), "ChooseParentDialogFragment");
    }


    public final void showNewGnssPointDialog(double centerLongitude, double longitude, double altitude, double height, double horizontalAccuracy, double centerLatitude, double accuracy, int horizontalMeasurements, int fixCount, long lastFixTime) {
        Point2 p = new Point2(-1L, "", centerLongitude, longitude, altitude, height, horizontalAccuracy, horizontalAccuracy, centerLatitude, accuracy, lastFixTime, horizontalMeasurements, fixCount, "", "");

        DialogFragment dialogFragment = EditPointFragment.newInstance(this.surveyData, this.selectedObject, this.currentSurvey, this.activePoint, p, this.measuringPositionIntoParent, true, getString(R.string.edit_point), "SurveyMapFragment.NewGNSSPointDetails");
        if (isAdded()) {
            // Show the point dialog
            this.finishedAveraging = false;
            dialogFragment.show(getChildFragmentManager(), "EditPointFragment");
        } else {
            // Fragment is not active; notify with a toast instead
            MapUtils.showToastResource(getContext(), R.drawable.satellite, R.string.mtaccuratepositioningcompleted, Toast.LENGTH_LONG);
        }
    }


    /**
     * The image overlay options are built once and cached in imageOverlayOptions. They are rebuilt only when
     * imageOverlayOptions is null, for example after a settings change in onResume.
     */
    public final void refreshMapOverlays() {
        if (this.displayImageOverlay) {
            if (this.imageOverlayOptions == null && this.mapSettings.hasOverlayImage()) {
                try (InputStream overlayStream = getContext().getContentResolver().openInputStream(Uri.parse(this.mapSettings.imageUri))) {
                    Bitmap bitmapIn = BitmapFactory.decodeStream(overlayStream);
                    // The bounds run from (south, west) to (north, east). The stored strings are
                    // parsed with Double.valueOf, so a malformed value throws into the catch
                    // below.
                    this.imageOverlayOptions = new GroundOverlayOptions().image(BitmapDescriptorFactory.fromBitmap(bitmapIn)).positionFromBounds(new LatLngBounds(new LatLng(Double.valueOf(this.mapSettings.brLat), Double.valueOf(this.mapSettings.ulLon)), new LatLng(Double.valueOf(this.mapSettings.ulLat), Double.valueOf(this.mapSettings.brLon)))).visible(true).zIndex(2.0F).transparency(this.mapSettings.imageTransparency);
                } catch (Exception e) {
                    // On any failure, imageOverlayOptions stays null, so the next refresh tries to load the
                    // image again.
                    Log.e("MobileTopographerGIS", classPrefix + ".showMapOverlays(): " + e.getMessage());
                    MapUtils.showToastText(getContext(),  R.drawable.project_on_map_color, getString(R.string.errorloadingmapoverlay), Toast.LENGTH_LONG);
                }
            }

            // Each map's previous overlay is removed before the cached options are added again, so
            // repeated refreshes do not stack copies. Each map keeps its own handle.
            if (this.googleMap != null) {
                if (this.imageGroundOverlay != null) {
                    this.imageGroundOverlay.remove();
                }
                if (this.imageOverlayOptions != null) {
                    this.imageGroundOverlay = this.googleMap.addGroundOverlay(this.imageOverlayOptions);
                }
            }
            if (this.zoomMap != null) {
                if (this.zoomImageGroundOverlay != null) {
                    this.zoomImageGroundOverlay.remove();
                }
                if (this.imageOverlayOptions != null) {
                    this.zoomImageGroundOverlay = this.zoomMap.addGroundOverlay(this.imageOverlayOptions);
                }
            }
        } else {

            if (this.googleMap != null) {
                if (this.imageGroundOverlay != null) {
                    this.imageGroundOverlay.remove();
                }
            }

            if (this.zoomMap != null) {
                if (this.zoomImageGroundOverlay != null) {
                    this.zoomImageGroundOverlay.remove();
                }
            }
        }

        // When enabled, the WMS overlay is removed and re-created on every refresh.
        if (this.displayWmsOverlay) {
            if (this.googleMap != null) {
                if (this.wmsTileOverlay != null) {
                    this.wmsTileOverlay.remove();
                }
                this.wmsTileOverlay = addTileLayer(this.googleMap);
            }
            if (this.zoomMap != null) {
                if (this.zoomWmsTileOverlay != null) {
                    this.zoomWmsTileOverlay.remove();
                }
                this.zoomWmsTileOverlay = addTileLayer(this.zoomMap);
            }
        } else {
            if (this.googleMap != null && this.wmsTileOverlay != null) {
                this.wmsTileOverlay.remove();
            }
            if (this.zoomMap != null && this.zoomWmsTileOverlay != null) {
                this.zoomWmsTileOverlay.remove();
            }
        }
    }


    /**
     * Only tags shaped as classPrefix, a dot, then an action name are handled, and any later
     * segments are ignored. split takes a regex, so the dot is escaped. classPrefix itself must
     * not contain a dot, or tags[0] would never equal it.
     */
    @Override
    public void onResult(int result, int value, String refTag) {
        String[] tags = refTag.split("\\.");
        if (tags.length < 2) return;
        if (!tags[0].equals(classPrefix)) return;

        // Action names not listed below fall through without effect. In every branch, a result of
        // 0 is the confirmed choice and value carries the chosen position.
        switch (tags[1]) {

            case "MovePosition":

                // A value of -1 means no position was picked. The move is only requested while the
                // selected marker is of type 0 and an engine and overlay wrapper are both
                // available.
                if (value != -1 && this.selectedMarkerType == 0) {
                    MeasureLabel marker = findOverlayWrapper(this.selectedMarker);
                    DataManager engine = MyApplication.gisEngine;

                    if (engine != null && marker != null) {
                        engine.requestPointOnShape(marker.getLayerId(), marker.getObjectId(), value, classPrefix + ".movePointIntoShape");
                    }
                }
                break;

            case "requestGNSSPointParent":


                if (result == 0) {
                    this.measuringPositionIntoParent = value;
                } else {
                    setSurveyMode2(false);
                    MapUtils.showToastText(getContext(),  R.drawable.point_icon2, getString(R.string.newgnsspointcancelled), Toast.LENGTH_LONG);
                }
                break;

            case "addNewPointOnMapRequest":
                if (result == 0) {
                    this.measuringPositionIntoParent = value;
                    // The full refTag is passed on, not just the action name.
                    addPointAtCurrentPosition(refTag);
                } else {
                    setPickingMode(false);
                    MapUtils.showToastText(getContext(),  R.drawable.point_icon2, getString(R.string.newgnsspointcancelled), Toast.LENGTH_LONG);
                }
                break;

            case "addIndirectPoint1PRequest":
            case "addIndirectPoint3PRequest":
            case "addIndirectPoint2PDRequest":
            case "addIndirectPoint2PARequest":
                if (result == 0) {
                    this.measuringPositionIntoParent = value;
                    // The suffix picks the mode: 1P gives 0, 2PD gives 1, 2PA gives 2, and
                    // anything else (here 3P) gives 3.
                    IndirectPointFragment indirectPointFragment = (refTag.equals(classPrefix + ".addIndirectPoint1PRequest")) ?
                            IndirectPointFragment.newInstance(this.surveyData.getSurveyInfo(), 0, refTag)
                            : (refTag.equals(classPrefix + ".addIndirectPoint2PDRequest")) ?
                            IndirectPointFragment.newInstance(this.surveyData.getSurveyInfo(), 1, refTag) :
                            (refTag.equals(classPrefix + ".addIndirectPoint2PARequest")) ?
                                    IndirectPointFragment.newInstance(this.surveyData.getSurveyInfo(), 2, refTag) : IndirectPointFragment.newInstance(this.surveyData.getSurveyInfo(), 3, refTag);
                    indirectPointFragment.show(getChildFragmentManager(), "IndirectPointFragment");
                } else {
                    MapUtils.showToastText(getContext(),  R.drawable.ic_indirect, getString(R.string.addindirectpointcancelled), Toast.LENGTH_LONG);
                }
                break;

            case "addMidPointRequest":
                if (result == 0) {
                    this.measuringPositionIntoParent = value;
                    IndirectPointFragment indirectPointFragment = IndirectPointFragment.newInstance(this.surveyData.getSurveyInfo(), 4, refTag);
                    indirectPointFragment.show(getChildFragmentManager(), "IndirectPointFragment");
                    Log.d("MobileTopographerGIS", classPrefix + ".onIndirectTypeFragmentFinished(Status=OK):... type=4");
                } else {
                    MapUtils.showToastText(getContext(),  R.drawable.ic_midpoint, getString(R.string.addmidpointcancelled), Toast.LENGTH_LONG);
                }
                break;

            case "addParallelLine2P":
            case "addParallelLine3P":
                if (result == 0) {
                    this.measuringPositionIntoParent = value;
                    // 2P gives mode 7 and 3P gives mode 8.
                    IndirectPointFragment indirectPointFragment = IndirectPointFragment.newInstance(this.surveyData.getSurveyInfo(), (refTag.equals(classPrefix + ".addParallelLine2P")) ? 7 : 8, refTag);
                    indirectPointFragment.show(getChildFragmentManager(), "IndirectPointFragment");
                    Log.d("MobileTopographerGIS", classPrefix + ".onIndirectTypeFragmentFinished(Status=OK):... type=8");
                } else {
                    MapUtils.showToastText(getContext(),  R.drawable.ic_parallel, getString(R.string.parallellinecancelled), Toast.LENGTH_LONG);
                }
                break;

            case "perpendicularRequest":
                if (result == 0) {
                    this.measuringPositionIntoParent = value;
                    IndirectPointFragment indirectPointFragment = IndirectPointFragment.newInstance(this.surveyData.getSurveyInfo(), 9, refTag);
                    indirectPointFragment.show(getChildFragmentManager(), "IndirectPointFragment");
                    Log.d("MobileTopographerGIS", classPrefix + ".onIndirectTypeFragmentFinished(Status=OK):... type=9");
                } else {
                    MapUtils.showToastText(getContext(),  R.drawable.ic_perpendicular, getString(R.string.perpendicularcancelled), Toast.LENGTH_LONG);
                }
                break;

            case "extendLineRequest":
                if (result == 0) {
                    this.measuringPositionIntoParent = value;
                    IndirectPointFragment indirectPointFragment = IndirectPointFragment.newInstance(this.surveyData.getSurveyInfo(), 6, refTag);
                    indirectPointFragment.show(getChildFragmentManager(), "IndirectPointFragment");
                    Log.d("MobileTopographerGIS", classPrefix + ".onIndirectTypeFragmentFinished(Status=OK):... type=6");
                } else {
                    MapUtils.showToastText(getContext(),  R.drawable.ic_extend, getString(R.string.lineextensioncancelled), Toast.LENGTH_LONG);
                }
                break;

            case "addDivideLineRequest":
                if (result == 0) {
                    this.measuringPositionIntoParent = value;
                    IndirectPointFragment indirectPointFragment = IndirectPointFragment.newInstance(this.surveyData.getSurveyInfo(), 5, refTag);
                    indirectPointFragment.show(getChildFragmentManager(), "IndirectPointFragment");
                    Log.d("MobileTopographerGIS", classPrefix + ".onIndirectTypeFragmentFinished(Status=OK):... type=5");
                } else {
                    MapUtils.showToastText(getContext(),  R.drawable.ic_divide, getString(R.string.dividelinecancelled), Toast.LENGTH_LONG);
                }
                break;
        }
    }

    public Survey surveyDatabase;

    public Polyline selectedObject2 = null;

    public final FullPoint coordinateFormatter2 = new FullPoint();

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Bundle keys do not always match the field names, and restoring code must read the same
        // key. Here "surveyId" holds selectedEntityId.
        outState.putLong("surveyId", selectedEntityId);
        outState.putLong("areaId", areaId);
        outState.putLong("routeId", routeId);
        outState.putInt("mode", mode);

        // The key "pendingRequestForData" holds hasSelection.
        outState.putBoolean("pendingRequestForData", hasSelection);
        // The bounds are saved as they are. They still hold the infinities if no coordinate has
        // been taken into account yet.
        outState.putDouble("minPhi", minLatitude);
        outState.putDouble("maxPhi", maxLatitude);
        outState.putDouble("minLambda", minLongitude);
        outState.putDouble("maxLambda", maxLongitude);
        outState.putBoolean("firstShow", firstShow);
        outState.putBoolean("mapLoaded", mapLoaded);
        outState.putInt("mapBackground", mapBackground);
        outState.putBoolean("networkConnected", networkConnected);

        outState.putBoolean("display_points", displayPoints);
        outState.putBoolean("display_lines", displayLines);
        outState.putBoolean("display_hatch", displayHatch);
        outState.putBoolean("display_distances", displayDistances);
        outState.putBoolean("display_labels", displayLabels);
        outState.putBoolean("display_contours", displayContours);
        outState.putBoolean("display_refpoints", displayRefpoints);
        outState.putBoolean("display_image_overlay", displayImageOverlay);
        outState.putBoolean("display_wms_overlay", displayWmsOverlay);
        outState.putBoolean("usingMapCalibration", usingMapCalibration);
        outState.putInt("usingPositionCalibration", usingPositionCalibration);
        outState.putBoolean("currentPositionEnabled", currentPositionEnabled);
        outState.putBoolean("currentPositionEnabledBeforeMeasuring", currentPositionEnabledBeforeMeasuring);
        outState.putBoolean("followEnabled", followEnabled);

        outState.putBoolean("rotateEnabled", rotateEnabled);
        outState.putBoolean("tiltEnabled", tiltEnabled);
        outState.putBoolean("bottomBarHidden", bottomBarHidden);
        outState.putInt("selectedMarkerType", selectedMarkerType);
        outState.putBoolean("infowindowFirstView", infowindowFirstView);
        outState.putBoolean("measuring", measuring);
        outState.putParcelable("measuringParentDBRSurvey", selectedObject);
        outState.putParcelable("measuringParentDBREntity", currentSurvey);
        outState.putParcelable("measuringParentDBRShape", activePoint);
        outState.putInt("measuringPositionIntoParent", measuringPositionIntoParent);
        outState.putInt("selectingPoint", selectingPoint);

        outState.putBoolean("followingBeforeMeasuring", followingBeforeMeasuring);
        outState.putBoolean("averaging", averaging);
        outState.putBoolean("autoAveraging", autoAveraging);
        outState.putBoolean("finishedAveraging", finishedAveraging);
        outState.putBoolean("display_satellites", displaySatellites);
        outState.putBoolean("display_settings", displaySettings);
        outState.putBoolean("display_settingsBeforeAveraging", displaySettingsBeforeAveraging);
        outState.putBoolean("display_curposition", displayCurPosition);
        outState.putBoolean("display_accposition", displayAccPosition);
        outState.putBoolean("display_condensed", displayCondensed);
        outState.putBoolean("toolbarVisible", toolbarVisible);
        outState.putBoolean("crossViewMove", crossViewMove);
        outState.putBoolean("crossViewNew", crossViewNew);
        outState.putParcelable("crossViewInitialPosition", crossViewInitialPosition);
        outState.putParcelable("crossViewPoint", crossViewPoint);
        outState.putParcelable("previousTarget", previousTarget);
        outState.putFloat("previousZoom", previousZoom);

        outState.putInt("mapPadding", mapPadding);

        outState.putBoolean("dataHaveChanged", dataHaveChanged);

        outState.putBoolean("positionReceived", positionReceived);

        outState.putBoolean("decimal", decimal);
        outState.putInt("cgs", srid);

        // The field is a boxed Float, so it must never be null here, or unboxing for putFloat
        // throws.
        outState.putFloat("declination", declination);

        outState.putBoolean("gnssTypeInfoExist", gnssTypeInfoExist);
        outState.putIntArray("gnssFixTypes", gnssFixTypes);
        outState.putIntArray("satsInUse", satsInUse);
        outState.putIntArray("satsInView", satsInView);
        // "satsGpsAlmanac" holds currentTab and "satsGpsEphimerides" holds currentMode.
        outState.putInt("satsGpsAlmanac", currentTab);
        outState.putInt("satsGpsEphimerides", currentMode);
        outState.putFloatArray("satsSignal", satsSignal);
        outState.putBooleanArray("gnssTypeExists", gnssTypeExists);

        // The six keys hold, in order, accuracyMeters, altitudeMeters, bearingDegrees, calcLon,
        // accuracyLat and accuracyLon.
        outState.putDouble("ucCurrLat", accuracyMeters);
        outState.putDouble("ucCurrLon", altitudeMeters);
        outState.putDouble("ucCalcLat", bearingDegrees);
        outState.putDouble("ucCalcLon", calcLon);
        outState.putDouble("ucAccuLat", accuracyLat);
        outState.putDouble("ucAccuLon", accuracyLon);

        // "lat" holds boundsLeft, "lon" holds boundsTop, and "height" (below) holds boundsBottom.
        outState.putDouble("lat", boundsLeft);
        outState.putDouble("lon", boundsTop);
        outState.putDouble("alt", alt);
        outState.putDouble("height", boundsBottom);
        outState.putDouble("accuracy", accuracy2);

        outState.putDouble("pdop", pdop);
        outState.putDouble("hdop", hdop);
        outState.putDouble("vdop", vdop);

        outState.putBoolean("hasFix", hasFix);
        outState.putBoolean("firstFix", firstFix);
        outState.putParcelable("location", location);
        // Every element of the raw list must be Parcelable, or writing the bundle fails.
        outState.putParcelableArrayList("reversibleActions", reversibleActions);

        outState.putInt("importType", importType);
        outState.putParcelable("importDBRSurvey", importDBRSurvey);
        outState.putParcelable("importDBEntity", importDBEntity);
        outState.putBoolean("cancelling", cancelling);
        // The map controller writes its state into savedState, which is then stored as a nested
        // bundle under "mapSIS".
        savedState = new android.os.Bundle();
        mapController.onSaveInstanceState(savedState);
        outState.putBundle("mapSIS", savedState);
    }

    /**
     * Choose a parent for a new Shape to be added
     *
     * @param dbrSurvey The parent dbrSurvey
     */
    public final void chooseParentForNewShape(SurveyUnit dbrSurvey) {

        String tag = LOG_TAG + ".addNewShapeRequest";
        ChooseParentDialogFragment newFragment = null;

        newFragment = ChooseParentDialogFragment.newInstance(dbrSurvey, 2, 0, false, tag);

        // Show DialogFragment
        newFragment.show(getChildFragmentManager(), "ChooseParentDialogFragment");
    }

    /**
     * Show a short message indicating an internet connection (or the lack of)
     *
     * @param networkConnected a value indicating whether the network connectivity exists
     */
    public final void showNetworkStatus(boolean networkConnected) {
        // The parameter shadows the field; only a message is shown and the field keeps its value.
        if (networkConnected) {
            MapUtils.showToastResource(getContext(),
                    com.velrinex.mobiletopographergis.R.drawable.internet_white,
                    com.velrinex.mobiletopographergis.R.string.datanetworkavailable,
                    1);
        } else {
            MapUtils.showToastResource(getContext(),
                    com.velrinex.mobiletopographergis.R.drawable.warning_white,
                    com.velrinex.mobiletopographergis.R.string.datanetworknotavailable,
                    1);
        }
    }

    @Override
    public void onPointsCreated(int resultCode, SurveyUnit result,
                                Entity result2, Shape selectedObject, ArrayList selectedObjects, int mode, String tag) {
        // Result code 0 counts as success; every other code shows the cancelled message.
        if (resultCode == 0) {
            MapUtils.showToastText(getContext(), com.velrinex.mobiletopographergis.R.drawable.ic_divide,
                    getString(com.velrinex.mobiletopographergis.R.string.dividelineadded),
                    1);
        } else {
            MapUtils.showToastText(getContext(), com.velrinex.mobiletopographergis.R.drawable.ic_divide,
                    getString(com.velrinex.mobiletopographergis.R.string.dividelinecancelled),
                    1);
        }
    }

    @Override
    public void onDialogResult(int resultCode, SurveyUnit result, String tag) {
        // Result code 0 counts as success; every other code shows the cancelled message.
        if (resultCode == 0) {
            MapUtils.showToastText(getContext(), com.velrinex.mobiletopographergis.R.drawable.survey_dark,
                    getString(com.velrinex.mobiletopographergis.R.string.surveyupdated),
                    1);
        } else {
            MapUtils.showToastText(getContext(), com.velrinex.mobiletopographergis.R.drawable.survey_dark,
                    getString(com.velrinex.mobiletopographergis.R.string.surveyupdatecancelled),
                    1);
        }
    }

    /**
     * Choose a parent for a new {@link SurveyUnit} to be added
     *
     * @param dbrSurvey The parent dbrSurvey
     */
    public final void chooseParentForNewSubsurvey(SurveyUnit dbrSurvey) {
        // This tag is a literal rather than being built from LOG_TAG. Changing LOG_TAG would make
        // onBack and similar tag checks stop matching it.
        String tag = "SurveyMapFragment.addNewSubsurveyRequest";
        ChooseParentDialogFragment newFragment = null;

        newFragment = ChooseParentDialogFragment.newInstance(dbrSurvey, 0, 0, false, tag);

        // Show DialogFragment
        newFragment.show(getChildFragmentManager(), "SurveyMapFragment.ChooseParentDialogFragment");
    }

    /**
     * Opens the point editor for a new point at the map's centre
     *
     * @param entityTag The request tag handed to the point editor
     */
    public final void addPointAtCurrentPosition(String entityTag) {
        // Without a map there is no camera target, so no editor opens.
        if (googleMap != null) {
            // The camera target is converted into survey coordinates, applying map calibration
            // when enabled, before formatting. Height is 0.0 and elevation is NaN.
            coordinateFormatter2.setGeodeticDefault(mapSettings.crsCode, "",
                    MapUtils.removeGoogleLatitude(googleMap.getCameraPosition().target.latitude,
                            mapSettings, usingMapCalibration),
                    MapUtils.removeGoogleLongitude(googleMap.getCameraPosition().target.longitude,
                            mapSettings, usingMapCalibration),
                    0.0, Double.NaN);

            // The new point gets id -1L, empty name fields and the current time. The measuring
            // parents and the position index are passed on with it.
            EditPointFragment.newInstance(surveyData, selectedObject,
                    currentSurvey,
                    activePoint,
                    new Point2(-1L,
                            "",
                            coordinateFormatter2.getPhi(),
                            coordinateFormatter2.getLambda(),
                            coordinateFormatter2.getHeight(),
                            coordinateFormatter2.getHeight(),
                            -1.0,
                            -1.0,
                            -1.0,
                            -1.0,
                            System.currentTimeMillis(),
                            0,
                            0,
                            "",
                            ""),
                    measuringPositionIntoParent,
                    true,
                    getString(com.velrinex.mobiletopographergis.R.string.edit_point),
                    entityTag).show(getChildFragmentManager(), "EditPointFragment");
        }
    }

    /**
     * Shows a marker for the given line overlay at the drag position and centres the map on it.
     *
     * @param markerName The line overlay to search for
     */
    public final void selectMarker(Polyline markerName) {
        if (googleMap != null) {
            int i = 0;
            i = 0;
            while (i < lineOverlays.size()) {
                // The first equal overlay wins. Without a match, the selection fields stay
                // unchanged.
                if (((Polyline) lineOverlays.get(i)).equals(markerName)) {
                    // The marker is placed where the drag or tap happened, converted from screen
                    // pixels to LatLng. i is the overlay's index in lineOverlays.
                    selectedMarker = addParallelLineMarker(googleMap.getProjection().fromScreenLocation(new android.graphics.Point(
                            (int) dragOffsetX,
                            (int) dragOffsetY)),
                            i);
                    selectedMarkerType = 7;
                    selectedObject2 = markerName;
                    selectedMarker.showInfoWindow();
                    centerMapOn(selectedMarker);
                    break;
                } else {
                    ++i;
                }
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // The low memory call is passed on to the map view as well.
        mapController.onLowMemory();
    }

    @Override
    public void onLinesChanged(int resultCode, ArrayList lines, ArrayList contours) {
        // The value is 5 only when the result code is 1 or 7 and at least one line came back;
        // otherwise it is 4. For example, code 1 with two lines gives 5, and code 1 with no lines
        // gives 4. Because of short-circuiting, lines is only dereferenced for codes 1 and 7.
        selectingPoint = (resultCode != 1 && resultCode != 7) || lines.size() == 0 ? 4 : 5;

        // The overlays are drawn for every result code, before the state message is chosen.
        showIndirectOverlays(resultCode, lines, contours);

        if (selectingPoint == 4) {
            MapUtils.showToastText(getContext(), com.velrinex.mobiletopographergis.R.drawable.ic_indirect,
                    getString(com.velrinex.mobiletopographergis.R.string.pressbacktoexit),
                    1);
        } else {
            MapUtils.showToastText(getContext(), com.velrinex.mobiletopographergis.R.drawable.ic_indirect,
                    getString(com.velrinex.mobiletopographergis.R.string.selectfromsolutions),
                    1);
        }
    }

    /**
     * Add a new tile layer to the given map
     *
     * @return the added layer, or null when there is no map
     */
    public final TileOverlay addTileLayer(GoogleMap maps) {
        // Callers must handle null when there is no map.
        if (maps == null) {
            return null;
        }

        TileProvider tileSource = WmsTileProvider.create();
        // The tile layer is added at z-index 1.0.
        return maps.addTileOverlay(new TileOverlayOptions().tileProvider(tileSource).zIndex(1.0F));
    }

    /**
     * Shows a marker for the given area overlay at the drag position and centres the map on it.
     *
     * @param areaPolygon The area overlay to search for (used for equality checking)
     */
    public final void placeAreaPoint(Polygon areaPolygon) {
        if (googleMap != null) {
            PolygonOverlay candidate = null;

            Iterator nextOverlay = areaEntries.iterator();
            while (nextOverlay.hasNext()) {
                candidate = (PolygonOverlay) nextOverlay.next();

                // The argument is compared with each overlay's map object; the first equal area
                // overlay is used.
                if (areaPolygon.equals(candidate.getMapObject())) {
                    double[] myCoords = BitmapUtils.getAreaValues(candidate.getRecord(),
                            candidate.getParent(),
                            mapSettings.crsCode);
                    selectedMarker = addAreaMarker(googleMap.getProjection().fromScreenLocation(new android.graphics.Point(
                            (int) dragOffsetX,
                            (int) dragOffsetY)),
                            myCoords,
                            candidate.getSurvey(),
                            candidate.getRecord().getEntity(),
                            candidate.getParent().getShape(),
                            candidate.getIndex());
                    selectedMarkerType = 3;
                    // An area selection is remembered in selectedAreaPolygon, while points, contours
                    // and lines use selectedObject2.
                    this.selectedAreaPolygon = areaPolygon;
                    selectedMarker.showInfoWindow();
                    centerMapOn(selectedMarker);
                    break;
                }
            }
        }
    }

    @Override
    public void onBack(DialogAction dialogAction, String tag) {
        // String.split takes a regular expression, so the dot is escaped; an unescaped "." would
        // match every character. "SurveyMapFragment.addMidPointRequest" splits into the prefix and
        // "addMidPointRequest".
        String[] data = tag.split("\\.");
        // Tags without a dot, or with another prefix, are left alone. The length check must come
        // before data[1] is read. Segments after the second are ignored.
        if ((data.length < 2) || !data[0].equals(LOG_TAG)) {
            return;
        }
        switch (data[1]) {
            case "addNewPointOnMapRequest":
                // Going back from this dialog restarts the request at the root survey rather than
                // at the previously chosen parent.
                requestNewPointOnMap(surveyData.getSurveyInfo());
                break;
            case "requestGNSSPointParent":
                chooseGnssPointParent(surveyData.getSurveyInfo());
                break;
            case "addIndirectPoint1PRequest":
                // The original tag is passed on unchanged, so the reopened dialog answers under
                // the same request name.
                ChooseParentDialogFragment.newInstance(surveyData.getSurveyInfo(), 3, 2, true, tag)
                        .show(getChildFragmentManager(), "ChooseParentDialogFragment");
                break;
            case "addIndirectPoint2PDRequest":
                ChooseParentDialogFragment.newInstance(surveyData.getSurveyInfo(), 3, 1, true, tag)
                        .show(getChildFragmentManager(), "ChooseParentDialogFragment");
                break;
            case "addMidPointRequest":
            case "extendLineRequest":
            case "addDivideLineRequest":
                ChooseParentDialogFragment.newInstance(surveyData.getSurveyInfo(), 3, 1, false, tag)
                        .show(getChildFragmentManager(), "ChooseParentDialogFragment");
                break;
            // These cases open the same dialog with the same arguments as
            // addIndirectPoint2PDRequest and differ only in the tag they pass through.
            case "addIndirectPoint2PARequest":
            case "addIndirectPoint3PRequest":
                ChooseParentDialogFragment.newInstance(surveyData.getSurveyInfo(), 3, 1, true, tag)
                        .show(getChildFragmentManager(), "ChooseParentDialogFragment");
                break;
            case "addParallelLine2P":
            case "addParallelLine3P":
                ChooseParentDialogFragment.newInstance(surveyData.getSurveyInfo(), 3, 1, true, tag)
                        .show(getChildFragmentManager(), "ChooseParentDialogFragment");
                break;
            case "perpendicularRequest":
                ChooseParentDialogFragment.newInstance(surveyData.getSurveyInfo(), 3, 2, false, tag)
                        .show(getChildFragmentManager(), "ChooseParentDialogFragment");
                break;
            default:
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((FrameLayout) getView().findViewById(com.velrinex.mobiletopographergis.R.id.FL_container)).addView(mapController);
        if (listener != null) {
            listener.onCancel();
        }

        // The current measuring and averaging flags are applied before the toolbar, touch listener
        // and buttons are bound, so those start in the matching mode.
        setSurveyMode2(measuring);
        setSurveyMode(averaging);
        updateToolbarTitle();
        installMeasuringTouchListener();
        bindMapButtons();
        setupMapTypeMenu();
        bindContentsListeners();
        updateContentsView();
        prepareMapZoom();
        updateMeasuringPanels();
        updateCalibrationControls();
        updateMenuState();
        // The pre-draw callback is added last, after every view has been configured.
        addPreDrawCallback();
    }

    /**
     * Animate centering the map to the given marker, keeping its information window
     * clear of the map toolbar
     *
     * @param region the marker to center on
     */
    public final void centerMapOn(Marker region) {
        // Nothing moves until the map, the root view and the info window adapter all exist,
        // because the window height and toolbar size come from them.
        if (googleMap == null || rootView == null || infoWindowAdapter == null) {
            return;
        }
        Projection projection = googleMap.getProjection();
        // The point where the info window stays clear of the toolbar is half the container height
        // plus 1.5 toolbar margins minus the toolbar height. For example, a 1200 px container, 16
        // px margin and 112 px toolbar give 600 + 24 - 112 = 512 px.
        float visibleCenter = rootView.findViewById(com.velrinex.mobiletopographergis.R.id.FL_container).getHeight() / 2
                + getResources().getDimensionPixelSize(com.velrinex.mobiletopographergis.R.dimen.maptoolbarmargin) * 1.5F
                - rootView.findViewById(com.velrinex.mobiletopographergis.R.id.TB_map).getHeight();

        // Only the part of the info window taller than that space moves the map. A 600 px window
        // against 512 px gives 88 px, and a short window gives 0, which leaves the marker exactly
        // centred.
        float offset = Math.max(0.0F, infoWindowAdapter.getInfoWindowHeight() - visibleCenter);
        // The pixel shift is turned into degrees at the current camera target. The same lat/lon
        // delta is then added to the marker position, so the marker lands offset pixels below the
        // centre and its window fits above it.
        Point point = projection.toScreenLocation(googleMap.getCameraPosition().target);
        point.y = (int) (point.y - offset);
        LatLng centeredCoords = projection.fromScreenLocation(point);

        float latDelta = (float) (centeredCoords.latitude - googleMap.getCameraPosition().target.latitude);
        float lonDelta = (float) (centeredCoords.longitude - googleMap.getCameraPosition().target.longitude);

        googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(
                        region.getPosition().latitude + latDelta,
                        region.getPosition().longitude + lonDelta)),
                null);
    }

    /**
     * Prompt to select the type of a parallel line
     *
     * @param surveyReference the survey the request belongs to
     */
    public final void setupParallelLineType(SurveyUnit surveyReference) {
        String tag = LOG_TAG + ".addParallelLineRequest";
        IndirectTypeFragment newFragment =
                IndirectTypeFragment.newInstance(1, 7, false, tag);
        // Show DialogFragment
        newFragment.show(getChildFragmentManager(), "IndirectTypeFragment");
    }

    /**
     * Shows a marker for the given point or contour overlay at the drag position and centres the map on it.
     *
     * @param dbrSurvey The overlay to search for (used for equality checking)
     */
    public final void placeSelectedObject(Polyline dbrSurvey) {
        if (googleMap != null) {
            float[] myCoords = null;
            PolylineOverlay candidate = null;

            Iterator nextOverlay = markerOverlays.iterator();
            while (nextOverlay.hasNext()) {
                candidate = (PolylineOverlay) nextOverlay.next();

                if (dbrSurvey.equals(candidate.getMapObject())) {
                    myCoords = BitmapUtils.getPointValues(candidate.getRecord(),
                            candidate.getParent());
                    selectedMarker = addShapeInfoMarker(googleMap.getProjection().fromScreenLocation(new android.graphics.Point(
                            (int) dragOffsetX,
                            (int) dragOffsetY)),
                            myCoords,
                            candidate.getSurvey(),
                            candidate.getRecord().getEntity(),
                            candidate.getParent().getShape(),
                            candidate.getIndex());
                    // Marker type codes set by this class are 3 for areas, 4 for points, 5 for
                    // contours and 7 for line overlays. selectedMarkerType is saved and restored
                    // with them, so they must stay distinct.
                    selectedMarkerType = 4;
                    selectedObject2 = dbrSurvey;
                    selectedMarker.showInfoWindow();
                    centerMapOn(selectedMarker);
                    // Point overlays are searched first, and a match returns at once, so contours
                    // are only checked when no marker overlay matches.
                    return;
                }
            }
            // routeList holds ContoursePolyline entries.
            nextOverlay = routeList.iterator();
            while (nextOverlay.hasNext()) {
                ContoursePolyline contoureCandidate = (ContoursePolyline) nextOverlay.next();
                if (dbrSurvey.equals(contoureCandidate.getPolyline())) {
                    selectedMarker = addPointMarker(googleMap.getProjection().fromScreenLocation(new android.graphics.Point(
                            (int) dragOffsetX,
                            (int) dragOffsetY)),
                            contoureCandidate.getSurvey(),
                            contoureCandidate.getArea(),
                            contoureCandidate.getContourValue(),
                            contoureCandidate.getLineColor());
                    selectedMarkerType = 5;
                    selectedObject2 = dbrSurvey;
                    selectedMarker.showInfoWindow();
                    centerMapOn(selectedMarker);
                    break;
                }
            }
        }
    }

    @Override
    public void onRouteSaved(int resultCode, Route result, String tag) {
        // Only the route editor request of this fragment is handled.
        if (tag.equals(LOG_TAG + ".EditRoute")) {
            // Code -2 reports a cancel and 0 an update; any other code shows nothing.
            if (resultCode == -2) {
                MapUtils.showToastResource(getContext(),
                        com.velrinex.mobiletopographergis.R.drawable.route,
                        com.velrinex.mobiletopographergis.R.string.routeupdatecancelled,
                        1);
            } else if (resultCode == 0) {
                MapUtils.showToastText(getContext(), com.velrinex.mobiletopographergis.R.drawable.route,
                        getString(com.velrinex.mobiletopographergis.R.string.routeupdated),
                        1);
            }
        }
    }

    private final static int MODE_SURVEY = 0;
    private final static int MODE_PLAN = 1;
    private final static int MODE_ENTITY = 2;

    public final void setViewVisibility(View v, boolean visible)
    {
        // Only GONE and VISIBLE are switched here. An INVISIBLE view stays INVISIBLE when visible
        // is true, and becomes GONE when visible is false.
        if (v.getVisibility() == View.GONE) {
            if (visible)
                v.setVisibility(View.VISIBLE);
        }
        else if (!visible)
            v.setVisibility(View.GONE);
    }

    public final void requestPerpendicularParent(SurveyUnit parent)
    {
        // The context string tags the reply, so the listener can tell this request apart from the
        // area request in onBack.
        ChooseParentDialogFragment newFragment = ChooseParentDialogFragment.newInstance(parent, 3, 2, false, classPrefix + ".perpendicularRequest");
        newFragment.show(getChildFragmentManager(), "ChooseParentDialogFragment");
    }

    @Override
    public void onSurveyResult(int result, SurveyUnit parent, AbstractEntity extra, String context) {
        // A result of 0 reports success, and any other value reports a cancel.
        if (result == 0)
            MapUtils.showToastText(requireContext(), R.drawable.survey_dark, getString(R.string.subsurveyadded), Toast.LENGTH_LONG );
        else
            MapUtils.showToastResource(requireContext(), R.drawable.survey_dark, R.string.surveyaddsubsurveycancelled, Toast.LENGTH_LONG);
    }

    @Override
    public void onRemove(int result, int type, Feature feature, AbstractEntity extra, String context) {
        // Type codes 1 to 5 each have a toast. Any other type shows nothing.
        switch (type) {
            case 1:
            {
                //sub-survey
                if (result == 0)
                    MapUtils.showToastText(requireContext(), R.drawable.survey_dark, getString(R.string.subsurveyremoved), Toast.LENGTH_LONG);
                else
                    MapUtils.showToastResource(requireContext(), R.drawable.survey_dark, R.string.surveyremovesubsurveycancelled, Toast.LENGTH_LONG);
            }
            break;

            case 2:
            {
                //entity
                if (result == 0)
                    MapUtils.showToastText(requireContext(), R.drawable.entity_icon, getString(R.string.entityremoved), Toast.LENGTH_LONG);
                else
                    MapUtils.showToastResource(requireContext(), R.drawable.entity_icon, R.string.surveyremoveentitycancelled, Toast.LENGTH_LONG);
            }
            break;

            case 3:
            {
                //shape
                if (result == 0)
                    MapUtils.showToastText(requireContext(), R.drawable.shape_icon, getString(R.string.shaperemoved), Toast.LENGTH_LONG);
                else
                    MapUtils.showToastResource(requireContext(), R.drawable.shape_icon, R.string.surveyremoveshapecancelled, Toast.LENGTH_LONG);
            }
            break;

            case 4:
            {
                //point
                if (result == 0)
                    MapUtils.showToastText(requireContext(), R.drawable.point_icon, getString(R.string.pointremoved), Toast.LENGTH_LONG);
                else
                    MapUtils.showToastResource(requireContext(), R.drawable.point_icon, R.string.surveyremovepointcancelled, Toast.LENGTH_LONG);
            }
            break;

            case 5:
            {
                //area
                if (result == 0)
                    MapUtils.showToastText(requireContext(), R.drawable.contours, getString(R.string.arearemoved), Toast.LENGTH_LONG);
                else
                    MapUtils.showToastResource(requireContext(), R.drawable.contours, R.string.surveyremoveareacancelled, Toast.LENGTH_LONG);
            }
            break;
        }
    }

    @Override
    public void onScreenshotRequested(Route reference) {
        if (googleMap == null)
            return;

        Marker temp = activeSample;
        // Whether the sample was active is read before deactivating it, so the callback knows
        // whether to restore it after the snapshot.
        final boolean wasActive = (temp != null && activeSample.isInfoWindowShown());
        if (wasActive)
            activeSample.hideInfoWindow();
        // The sample is held in a final local because the callback runs later. By then
        // activeSample may refer to a different object.
        final Marker selectedRoute = temp;
        googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap snapshot) {
                // crop a square of at most 512 px around the camera centre
                Point center = googleMap.getProjection().toScreenLocation(googleMap.getCameraPosition().target);
                // The crop side is the smallest of 512 and the snapshot's height and width, each
                // less 2. For a 1080×720 snapshot that gives min(512, 718) = 512, and for a
                // 400×300 snapshot it gives 298.
                int size = Math.min(512, Math.min(snapshot.getHeight() - 2, snapshot.getWidth() - 2));
                // The square is centred on the camera centre's screen point. With size 512 and a
                // centre of (540, 360), the crop starts at (284, 104). Bitmap.createBitmap throws
                // if the square reaches past any edge of the snapshot.
                snapshot = Bitmap.createBitmap(snapshot, center.x - (int)(size / 2.0), center.y - (int)(size / 2.0), size, size);
                EditRouteFragment fragment = (EditRouteFragment)getChildFragmentManager().findFragmentByTag("EditRouteFragment");
                if (fragment != null)
                    fragment.setPhoto(snapshot, true);
                // Only route kinds 3 and 4 get a new marker after the snapshot. For other kinds
                // nothing is recreated.
                if (wasActive && selectedRoute != null && (routeKindOf(SurveyMapFragment.this, selectedRoute) == 4 || routeKindOf(SurveyMapFragment.this, selectedRoute) == 3)) {
                    // recreate the marker that was deactivated for the snapshot
                    setActiveSample(SurveyMapFragment.this, googleMap.addMarker(new MarkerOptions().position(selectedRoute.getPosition())
                    .alpha(selectedRoute.getAlpha()).draggable(selectedRoute.isDraggable())
                    .title(selectedRoute.getTitle()).snippet(selectedRoute.getSnippet()).flat(selectedRoute.isFlat())
                    .anchor(0.5f, 0.5f).infoWindowAnchor(0.5f, 0.5f)));
                    // The mode is taken from the kind of the newly set active sample, not from the
                    // captured route.
                    setMode(SurveyMapFragment.this, routeKindOf(SurveyMapFragment.this, getActiveSample(SurveyMapFragment.this)));
                }
                // release() runs on whatever getActiveSample returns at this point. That is the
                // recreated marker when the branch above ran.
                if (wasActive)
                    getActiveSample(SurveyMapFragment.this).showInfoWindow();
            }
        });
    }

    @Override
    public void onBack(SurveyUnit parent, String context) {
        ChooseParentDialogFragment newFragment = ChooseParentDialogFragment.newInstance(parent, 4, 0, false, classPrefix + ".addNewAreaRequest");
        newFragment.show(getChildFragmentManager(), "ChooseParentDialogFragment");
    }

    public final void updateLoadingIndicator(boolean show, int type)
    {
        if (rootView != null)
        {
            if (show) {
                if (type == 1) {
                    rootView.findViewById(R.id.survey_map_PBloadonly).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.survey_map_PBloadorsave).setVisibility(View.GONE);
                }
                else {
                    rootView.findViewById(R.id.survey_map_PBloadonly).setVisibility(View.GONE);
                    rootView.findViewById(R.id.survey_map_PBloadorsave).setVisibility(View.VISIBLE);
                }
            }
            ((TextView)rootView.findViewById(R.id.survey_map_TVloadorsave)).setText(type == 1 ? R.string.loading : type == 2 ? R.string.saving : type == 3 ? R.string.importing : type == 4 ? R.string.exporting : type == 5 ? R.string.unzipping : R.string.checking);
            rootView.findViewById(R.id.survey_map_LLloadorsave).setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The infinite extremes make the first point compared replace both the min and the max. While
     * no point has been added, the min stays above the max.
     */
    public final void resetBounds()
    {
        minLatitude = Double.POSITIVE_INFINITY;
        maxLatitude = Double.NEGATIVE_INFINITY;
        minLongitude = Double.POSITIVE_INFINITY;
        maxLongitude = Double.NEGATIVE_INFINITY;
    }

    /**
     * The listener runs once per frame until it removes itself. If getBottomButtons returns null,
     * it stays registered and applyInitialView and finishLayout run again on every pre-draw.
     */
    public final void addPreDrawCallback()
    {
        if (rootView != null) {
            rootView.findViewById(R.id.map_bb_buttons).getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    if (getBottomButtons(SurveyMapFragment.this) != null)
                        getBottomButtons(SurveyMapFragment.this).findViewById(R.id.map_bb_buttons).getViewTreeObserver().removeOnPreDrawListener(this);
                    applyInitialView(SurveyMapFragment.this);
                    finishLayout(SurveyMapFragment.this);
                    // Returning true lets the current frame draw.
                    return true;
                }
            });
        }
    }

    public final void updateToolbarTitle()
    {
        if (surveyData != null && rootView != null) {
            // In plan and entity modes the title comes from the first list item only. An empty
            // list, or a missing area or entity, keeps the previous title.
            switch (mode) {
                case MODE_SURVEY: {
                    if (surveyData.getSurveyInfo() != null)
                        ((Toolbar)rootView.findViewById(R.id.TB_map)).setTitle((surveyData.getSurveyInfo().getLabel()));
                }
                break;

                case MODE_PLAN: {
                    if (surveyData.getAreas().size() > 0 && surveyData.getAreas().get(0).getArea() != null)
                        ((Toolbar)rootView.findViewById(R.id.TB_map)).setTitle((surveyData.getAreas().get(0).getArea().getLabel()));
                }
                break;

                case MODE_ENTITY: {
                    if (surveyData.getEntities().size() > 0 && surveyData.getEntities().get(0).getEntity() != null)
                        ((Toolbar)rootView.findViewById(R.id.TB_map)).setTitle((surveyData.getEntities().get(0).getEntity().getLabel()));
                }
                break;
            }
        }
    }

    /**
     * This method requires rootView to be non-null. updateFabState runs only when a menu was
     * actually collapsed and update is true.
     */
    public final void collapseFabMenu(int id, boolean update)
    {
        FabWithMenu f = (FabWithMenu) rootView.findViewById(id);
        if (f != null && f.getExpanded()) {
            f.setExpanded(false);
            if (update)
                updateButtonVisibility();
        }
    }

    public final void setupBottomSheet()
    {
        if (rootView != null) {
            // BottomSheetBehavior.from needs the view to be a child of a CoordinatorLayout that
            // has a bottom sheet behaviour. Otherwise it throws.
            bottomSheetBehavior = BottomSheetBehavior.from(rootView.findViewById(R.id.mapview_bottomsheet));
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            final LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.LL_bottomsheetcontents);
            // getLayoutTransition returns null unless the layout enables animateLayoutChanges on
            // this LinearLayout.
            LayoutTransition layoutTransition = linearLayout.getLayoutTransition();
            layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
            layoutTransition.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
            layoutTransition.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
            layoutTransition.enableTransitionType(LayoutTransition.APPEARING);
            layoutTransition.enableTransitionType(LayoutTransition.DISAPPEARING);
            // Parent views are not animated, so only the sheet contents move when children change.
            layoutTransition.setAnimateParentHierarchy(false);
        }
    }

    /**
     * The camera centre is stored as the last position before GPS is requested. This happens only
     * when fine location permission is granted. currentPositionEnabled is still set to true when
     * permission is missing.
     */
    public final void setGpsTracking(boolean enabled)
    {
        if (enabled) {
            if (MyApplication.locationTracker != null && MyApplication.locationTracker.checkFinePermission()) {
                if (googleMap != null) {
                    lastLatitude = googleMap.getCameraPosition().target.latitude;
                    lastLongitude = googleMap.getCameraPosition().target.longitude;
                }
                if (MyApplication.locationTracker != null)
                    MyApplication.locationTracker.requestGps(classPrefix);
            }
        }
        else {
            // The requester key must be classPrefix, the same key passed to requestGps.
            if (MyApplication.locationTracker != null)
                MyApplication.locationTracker.removeRequester(classPrefix);
            setGnssEnabled(false);
            // The selected marker is closed only while a map exists, but it is cleared in both
            // cases.
            if (selectedMarker != null) {
                if (googleMap != null)
                    selectedMarker.hideInfoWindow();
                selectedMarker = null;
            }
        }
        currentPositionEnabled = enabled;
    }

    /**
     * Every field shows "-" until accuracyReached is set. mapSettings must be non-null by then.
     */
    public final void updateAccuracyViews()
    {
        if (rootView != null) {
            Context context = requireContext();
            // SRID 4326 shows latitude and longitude, either decimal or degrees-minutes-seconds.
            // Any other SRID shows projected coordinates in the same three fields.
            if (srid == 4326) {
                ((TextView)rootView.findViewById(R.id.mapview_TV_acclat)).setText(accuracyReached ? (decimal ? lastPoint.formatPhi() : lastPoint.phiDms()) : "-");
                ((TextView)rootView.findViewById(R.id.mapview_TV_acclon)).setText(accuracyReached ? (decimal ? lastPoint.formatLambda() : lastPoint.lambdaDms()) : "-");
                ((TextView)rootView.findViewById(R.id.mapview_TV_accalt)).setText(accuracyReached ? lastPoint.formatAlt(context, mapSettings.units, true) + " " + getString(R.string.altgeoid) : "-");
            }
            else {
                ((TextView)rootView.findViewById(R.id.mapview_TV_acclat)).setText(accuracyReached ? lastPoint.formatFullCoordinate(context, mapSettings.unitsEnz, true) : "-");
                ((TextView)rootView.findViewById(R.id.mapview_TV_acclon)).setText(accuracyReached ? lastPoint.formatGy(context, mapSettings.unitsEnz, true) : "-");
                ((TextView)rootView.findViewById(R.id.mapview_TV_accalt)).setText(accuracyReached ? lastPoint.formatGz(context, mapSettings.unitsEnz, true) + " " + getString(R.string.altgeoid) : "-");
            }
            ((TextView)rootView.findViewById(R.id.mapview_TV_acchei)).setText(accuracyReached ? lastPoint.formatHeight(context, mapSettings.units, true) + " " + getString(R.string.altmsl) : "-");
            ((TextView)rootView.findViewById(R.id.mapview_TV_accaccurracy)).setText(accuracyReached ? MapUtils.formatDistance(requireContext(), mapSettings.units, lastMinHorizontalAccuracy, 2, true) : "-");
            // In condensed mode the first field packs three values separated by slashes, for
            // example "1.8/0.9/1.5". Locale.US keeps the decimal point a dot on every device
            // locale.
            if (displayCondensed)
                ((TextView)rootView.findViewById(R.id.mapview_TV_accpdop)).setText(accuracyReached ? String.format(Locale.US, "%.1f", lastMaxHorizontalAccuracy) + "/" + String.format(Locale.US, "%.1f", lastMinVerticalAccuracy) + "/" + String.format(Locale.US, "%.1f", lastMaxVerticalAccuracy) : "-/-/-");
            else
                ((TextView)rootView.findViewById(R.id.mapview_TV_accpdop)).setText(accuracyReached ? String.format(Locale.US, "%.1f", lastMaxHorizontalAccuracy) : "-");
            ((TextView)rootView.findViewById(R.id.mapview_TV_acchdop)).setText(accuracyReached ? String.format(Locale.US, "%.1f", lastMinVerticalAccuracy) : "-");
            ((TextView)rootView.findViewById(R.id.mapview_TV_accvdop)).setText(accuracyReached ? String.format(Locale.US, "%.1f", lastMaxVerticalAccuracy) : "-");
            ((TextView)rootView.findViewById(R.id.mapview_TV_accmeas)).setText(accuracyReached ? "H=" + lastTotalSpaceVehicles + "/V=" + lastSpaceVehiclesInLastState : "-/-");
        }
    }

    public final void setupSwitchListeners()
    {
        if (rootView != null) {
            ((SwitchCompat)rootView.findViewById(R.id.mapview_SW_auto)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setAutoLocate(SurveyMapFragment.this, isChecked);
                }
            });
            ((SwitchCompat)rootView.findViewById(R.id.mapview_SW_calmap)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ((MainActivity)getActivity()).setMapsCalibrationSwitch(isChecked);
                }
            });
            ((SwitchCompat)rootView.findViewById(R.id.mapview_SW_calonmap)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ((MainActivity)getActivity()).setOnMapCalibrationSwitch(isChecked);
                }
            });
            ((SwitchCompat)rootView.findViewById(R.id.mapview_SW_calknownpoint)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ((MainActivity)getActivity()).setKnownPointSwitch(isChecked);
                }
            });
        }
        // Calibration controls are updated even when rootView is null and no listeners were
        // attached.
        updateCalibrationControls();
    }

    /**
     * This does nothing until the map exists. All seven layer flags get the same value.
     */
    public final void setLayerFlags(boolean enabled)
    {
        if (googleMap != null) {
            displayPoints = enabled;
            displayLines = enabled;
            displayHatch = enabled;
            displayDistances = enabled;
            displayLabels = enabled;
            displayContours = enabled;
            displayRefpoints = enabled;
            updateMenuState();
            requestMapRefresh();
            // The redraw flag is set before redrawMap runs.
            needsRedraw = true;
            reloadMapData();
        }
    }
  /**
   * This does nothing until rootView exists. Each field shows the value when a position is
   * received. It shows "-" when firstFix is set but there is no current position, and the no-fix
   * text otherwise.
   */
  public final void updateStatusDisplay() {
  	if (rootView != null) {
      Context japplcontext = getContext();

      // SRID 4326 shows latitude and longitude in decimal or DMS. Any other SRID shows projected
      // coordinates in the configured coordinate units.
      if (srid == 4326) {
        ((TextView) rootView.findViewById(R.id.mapview_TV_curlat)).setText(positionReceived ?
          (decimal ? coordinateFormatter.formatPhiWithUnit(true) : coordinateFormatter.phiDms()) : (firstFix ? "-" : getResources().getString(R.string.nogpsfix)));
        ((TextView) rootView.findViewById(R.id.mapview_TV_curlon)).setText(positionReceived ?
          (decimal ? coordinateFormatter.formatLambdaWithUnit(true) : coordinateFormatter.lambdaDms()) : (firstFix ? "-" : getResources().getString(R.string.nogpsfix)));
        ((TextView) rootView.findViewById(R.id.mapview_TV_curalt)).setText(positionReceived ?
          (coordinateFormatter.formatAlt(japplcontext, mapSettings.units, true) + " " + getString(R.string.altgeoid)) : (firstFix ? "-" : getResources().getString(R.string.nogpsfix)));
  		} else {
        ((TextView) rootView.findViewById(R.id.mapview_TV_curlat)).setText(positionReceived ?
          (coordinateFormatter.formatFullCoordinate(japplcontext, mapSettings.unitsEnz, true)) : (firstFix ? "-" : getResources().getString(R.string.nogpsfix)));
        ((TextView) rootView.findViewById(R.id.mapview_TV_curlon)).setText(positionReceived ?
          (coordinateFormatter.formatGy(japplcontext, mapSettings.unitsEnz, true)) : (firstFix ? "-" : getResources().getString(R.string.nogpsfix)));
        ((TextView) rootView.findViewById(R.id.mapview_TV_curalt)).setText(positionReceived ?
          (coordinateFormatter.formatGz(japplcontext, mapSettings.unitsEnz, true) + " " + getString(R.string.altgeoid)) : (firstFix ? "-" : getResources().getString(R.string.nogpsfix)));
      }

      ((TextView) rootView.findViewById(R.id.mapview_TV_curhei)).setText(positionReceived ?
        (coordinateFormatter.formatHeight(japplcontext, mapSettings.units, true) + " " + getString(R.string.altmsl)) : (firstFix ? "-" : getResources().getString(R.string.nogpsfix)));
      ((TextView) rootView.findViewById(R.id.mapview_TV_curaccurracy)).setText(positionReceived ?
        (MapUtils.formatDistance(getContext(), mapSettings.units, accuracy2, 2, true)) : (firstFix ? "-" : getResources().getString(R.string.nogpsfix)));

      // In condensed mode the three DOP values share one field. With pdop 1.84, hdop 0.96 and vdop
      // 1.57 it shows "1.8/1.0/1.6". Locale.US keeps the dot separator whatever the device locale
      // is.
      if (displayCondensed) {
        ((TextView) rootView.findViewById(R.id.mapview_TV_curpdop)).setText(positionReceived ?
          (java.lang.String.format(Locale.US, "%.1f", pdop) + "/" + java.lang.String.format(Locale.US, "%.1f", hdop) + "/" + java.lang.String.format(Locale.US, "%.1f", vdop)) : (firstFix ? "-/-/-" : getResources().getString(R.string.nogpsfix)));
      } else {
        ((TextView) rootView.findViewById(R.id.mapview_TV_curpdop)).setText(positionReceived ? (java.lang.String.format(Locale.US, "%.1f", pdop)) : (firstFix ? "-" : getResources().getString(R.string.nogpsfix)));
      }
      ((TextView) rootView.findViewById(R.id.mapview_TV_curhdop)).setText(positionReceived ? (java.lang.String.format(Locale.US, "%.1f", hdop)) : (firstFix ? "-" : getResources().getString(R.string.nogpsfix)));
      ((TextView) rootView.findViewById(R.id.mapview_TV_curvdop)).setText(positionReceived ? (java.lang.String.format(Locale.US, "%.1f", vdop)) : (firstFix ? "-" : getResources().getString(R.string.nogpsfix)));

      updateDegreesDisplay();
  	}
  }
  public final void updateCrossView() {
  	if (rootView != null) {
      // The view is looked up again on each call, so it always follows the current rootView.
      crossView = (CrossView)rootView.findViewById(R.id.CV_Cross);
      crossView.setMapPadding(mapPadding);

      // The cross is visible while either flag is set and gone when both are clear.
      if (crossViewMove || crossViewNew) {
        crossView.setVisibility(View.VISIBLE);
      } else {
        crossView.setVisibility(View.GONE);
      }

      // Without a map the cross keeps its last coordinates. With one, the camera target goes
      // through removeGoogleOffset with the current settings and calibration flag before it is
      // displayed.
      if (googleMap != null) {
        crossView.setDisplayCoords(MapUtils.removeGoogleOffset(new LatLng(googleMap.getCameraPosition().target.latitude, googleMap.getCameraPosition().target.longitude), mapSettings, usingMapCalibration));
      }
    }
  }
  @Override
  public void onAreaEdited(int result, ArItem area, AreaStyle style, String contentDescriptor) {
    // 0 means updated, -2 cancelled and -1 failed. Any other code shows no toast.
    if (result == 0) {
      MapUtils.showToastText(getContext(), R.drawable.contours, getString(R.string.areaupdated), Toast.LENGTH_LONG);
    } else if (result == -2) {
      MapUtils.showToastText(getContext(), R.drawable.contours, getString(R.string.areaupdatecancelled), Toast.LENGTH_LONG);
    } else if (result == -1) {
      MapUtils.showToastText(getContext(), R.drawable.contours, getString(R.string.errorupdatingarea), Toast.LENGTH_LONG);
    }
  }

  /**
   * This single formatter instance is shared by every status field.
   */
  public final FullPoint coordinateFormatter = new FullPoint();
  /**
   * Both the view and a real declination value are required. For 3.456 it shows "3.46" followed by
   * the degrees text, and NaN shows "-". A null declination would throw, which is why it starts as
   * NaN.
   */
  public final void updateDegreesDisplay() {
    if ((rootView != null) && (rootView.findViewById(R.id.mapview_TV_curdec) != null)) {
      ((TextView) rootView.findViewById(R.id.mapview_TV_curdec)).setText(!declination.isNaN() ? (java.lang.String.format(Locale.US, "%.2f", declination) + getString(R.string.degrees)) : "-");
    }
  }
  /**
   * googleMap is cleared first, so the two toggle methods below do nothing until a map is set
   * again. savedState may still be null when the helper restores from it.
   */
  public final void resetMapHelper() {
  	googleMap = map = mMap = null;
    MapsInitializer.initialize(getContext());
  	mapController = new MapView(getContext());
  	mapController.onCreate(savedState);
  }
  /**
   * This sets displayDistances. The flag is dropped, not stored, while googleMap is null.
   * needsRedraw is set before redrawMap is called.
   */
  public final void setCompassEnabled2(boolean flag) {
    if (googleMap != null) {
      displayDistances = flag;
      needsRedraw = true;
      this.reloadMapData();
    }
  }
  /**
   * This sets displayContours under the same rule: it is ignored without a map and redraws
   * immediately.
   */
  public final void setTrackingEnabled2(boolean flag) {
    if (googleMap != null) {
      displayContours = flag;
      needsRedraw = true;
      this.reloadMapData();
    }
  }
  public void onChooseParentRequested(SurveyUnit sunit, String cd) {
    // The same descriptor is passed to the parent dialog, so its result comes back through
    // onResult and the prefix check.
    ChooseParentDialogFragment.newInstance(sunit, 1, 0, false, cd).show(getChildFragmentManager(), "ChooseParentDialogFragment");
  }
  @Override
  public void onResult(int result, SurveyUnit csur, Feature feature, SurveyUnit sub, Entity entity, Shape shape, int optionSelected, String contentDescriptor) {
    Log.d("MobileTopographerGIS", classPrefix + ".onChooseParentDialogFragmentFinished(): status=" + result + " callingSurvey=" + csur + " selectedRecord=" + feature + " dbrEntity=" + entity + " dbrShape=" + shape + "cd=" + contentDescriptor);
    // The descriptor is split on literal dots, so the regex needs the escape.
    // "SurveyMapFragment.addNewShapeRequest" routes to "addNewShapeRequest". Anything with no dot,
    // or whose first part is not this class's simple name, is ignored without a message. A null
    // descriptor throws here.
    final String[] cdParts = contentDescriptor.split("\\.");
    if (cdParts.length >= 2 && cdParts[0].equals(classPrefix)) {
      switch (cdParts[1]) {
        case "addNewShapeRequest":
        {
          // Only 0 counts as a chosen parent. Any other result is handled as a cancel.
          if (result == 0) {
            // The parent is cast to Entity here but to SurveyUnit or Shape in the other cases. A
            // parent of another type throws ClassCastException.
            AddShapeFragment.newInstance(csur, (Entity) feature, 0, 0, contentDescriptor).show(getChildFragmentManager(), "AddShapeFragment");
          } else {
            MapUtils.showToastText(this.getContext(), R.drawable.shape_icon, this.getString(R.string.surveyaddshapecancelled), Toast.LENGTH_LONG);
          }
        } break;
        case "addNewSubsurveyRequest":
        {
          if (result == 0) {
            AddSubsurveyFragment.newInstance(csur, (SurveyUnit) feature, 0, 0, contentDescriptor).show(getChildFragmentManager(), "AddSubsurveyFragment");
          } else {
            MapUtils.showToastText(this.getContext(), R.drawable.survey_dark, this.getString(R.string.surveyaddsubsurveycancelled), Toast.LENGTH_LONG);
          }
        } break;
        case "addNewEntityRequest":
        {
          if (result == 0) {
            AddEntityFragment.newInstance(csur, (SurveyUnit) feature, 0, 0, null, contentDescriptor).show(getChildFragmentManager(), "AddEntityFragment");
          } else {
            MapUtils.showToastText(this.getContext(), R.drawable.entity_icon, this.getString(R.string.surveyaddentitycancelled), Toast.LENGTH_LONG);
          }
        } break;
        case "addNewAreaRequest":
        {
          if (result == 0) {
            AddAreaFragment.newInstance(csur, (SurveyUnit) feature, 0, 0, contentDescriptor).show(getChildFragmentManager(), "AddAreaFragment");
          } else {
            MapUtils.showToastText(this.getContext(), R.drawable.shape_icon, this.getString(R.string.surveyaddareacancelled), Toast.LENGTH_LONG);
          }
        } break;
        case "addNewPointRequest":
        {
          if (result == 0) {
            AddPointFragment.newInstance(csur, (Shape) feature, 0, 0, contentDescriptor).show(getChildFragmentManager(), "AddPointFragment");
          } else {
            MapUtils.showToastText(this.getContext(), R.drawable.point_icon2, this.getString(R.string.surveyaddpointcancelled), Toast.LENGTH_LONG);
          }
        } break;
        // Unlike the other requests, a non-zero result here shows no cancel toast.
        case "addNewPointOnMapRequest":
        {
          if (result == 0) {
            this.selectedObject = sub;
            this.currentSurvey = entity;
            // activePoint is assigned before the lookup even when findSurveyEntity returns null.
            // In that case no dialog opens and no toast is shown.
            final PointGroupItem sloc = findSurveyEntity(this.activePoint = (Shape) feature);
            if (sloc != null) {
              ChoosePositionDialogFragment.newInstance(sloc, sloc.getPosition(), false,true, contentDescriptor).show(getChildFragmentManager(), "ChoosePositionDialogFragment");
            }
          }
        } break;
        case "perpendicularRequest":
        {
          if (result == 0) {
            this.selectedObject = sub;
            this.currentSurvey = entity;
            final PointGroupItem sloc = findSurveyEntity(this.activePoint = (Shape) feature);
            if (sloc != null) {
              ChoosePositionDialogFragment.newInstance(sloc, sloc.getPosition(), false, true, contentDescriptor).show(getChildFragmentManager(), "ChoosePositionDialogFragment");
            }
          } else {
            MapUtils.showToastText(this.getContext(), R.drawable.ic_perpendicular, this.getString(R.string.perpendicularcancelled), Toast.LENGTH_LONG);
          }
        } break;
        case "requestGNSSPointParent":
        {
          if (result == 0) {
            this.selectedObject = sub;
            this.currentSurvey = entity;
            final PointGroupItem sloc = findSurveyEntity(this.activePoint = (Shape) feature);
            if (sloc != null) {
              ChoosePositionDialogFragment.newInstance(sloc, sloc.getPosition(), false, true, contentDescriptor).show(getChildFragmentManager(), "ChoosePositionDialogFragment");
            }
          } else {
            // Survey mode is switched off before the toast, so a cancelled GNSS parent choice
            // leaves no survey in progress.
            this.setSurveyMode2(false);
            MapUtils.showToastText(this.getContext(), R.drawable.point_icon2, this.getString(R.string.newgnsspointcancelled), Toast.LENGTH_LONG);
          }
        } break;
        case "addImportEntityRequest":
        {
          if (result == 0) {
            // The chosen parent is kept in a field so that later import steps can still reach it
            // after this callback returns.
            importDBRSurvey = (SurveyUnit) feature;
            // the entity type offered for the import follows the chosen import type
            int[] importTypes;
            // Import types 0 to 3 map to entity types 1 to 4. Any other value passes null, as
            // addNewEntityRequest does.
            switch (importType) {
              case 0: importTypes = new int[] {1}; break;
              case 1: importTypes = new int[] {2}; break;
              case 2: importTypes = new int[] {3}; break;
              case 3: importTypes = new int[] {4}; break;
              default: importTypes = null; break;
            }
            // Mode 3 is passed here, where addNewEntityRequest passes 0, together with the one
            // allowed import type.
            AddEntityFragment.newInstance(csur, (SurveyUnit) feature, 3, 0, importTypes, contentDescriptor).show(getChildFragmentManager(), "AddEntityFragment");
          } else {
            MapUtils.showToastText(this.getContext(), R.drawable.ic_import, this.getString(R.string.surveyimportcancelled), Toast.LENGTH_LONG);
          }
        } break;
        case "addMidPointRequest":
        {
          if (result == 0) {
            this.selectedObject = sub;
            this.currentSurvey = entity;
            final PointGroupItem sloc = findSurveyEntity(this.activePoint = (Shape) feature);
            if (sloc != null) {
              ChoosePositionDialogFragment.newInstance(sloc, sloc.getPosition(), false,true, contentDescriptor).show(getChildFragmentManager(), "ChoosePositionDialogFragment");
            }
          } else {
            MapUtils.showToastText(this.getContext(), R.drawable.ic_midpoint, this.getString(R.string.addmidpointcancelled), Toast.LENGTH_LONG);
          }
        } break;
        // All four indirect-point requests share one path. The full descriptor is passed on, so
        // the position dialog can tell them apart.
        case "addIndirectPoint1PRequest":
        case "addIndirectPoint2PARequest":
        case "addIndirectPoint3PRequest":
        case "addIndirectPoint2PDRequest":
        {
          if (result == 0) {
            this.selectedObject = sub;
            this.currentSurvey = entity;
            final PointGroupItem sloc = findSurveyEntity(this.activePoint = (Shape) feature);
            if (sloc != null) {
              ChoosePositionDialogFragment.newInstance(sloc, sloc.getPosition(), false,true, contentDescriptor).show(getChildFragmentManager(), "ChoosePositionDialogFragment");
            }
          } else {
            MapUtils.showToastText(this.getContext(), R.drawable.ic_indirect, this.getString(R.string.addindirectpointcancelled), Toast.LENGTH_LONG);
          }
        } break;
        case "addDivideLineRequest":
        {
          if (result == 0) {
            this.selectedObject = sub;
            this.currentSurvey = entity;
            final PointGroupItem sloc = findSurveyEntity(this.activePoint = (Shape) feature);
            if (sloc != null) {
              ChoosePositionDialogFragment.newInstance(sloc, sloc.getPosition(), false,true, contentDescriptor).show(getChildFragmentManager(), "ChoosePositionDialogFragment");
            }
          } else {
            MapUtils.showToastText(this.getContext(), R.drawable.ic_divide, this.getString(R.string.dividelinecancelled), Toast.LENGTH_LONG);
          }
        } break;
        // Both parallel-line variants share one path and are told apart later by the descriptor.
        case "addParallelLine2P":
        case "addParallelLine3P":
        {
          if (result == 0) {
            this.selectedObject = sub;
            this.currentSurvey = entity;
            final PointGroupItem sloc = findSurveyEntity(this.activePoint = (Shape) feature);
            if (sloc != null) {
              ChoosePositionDialogFragment.newInstance(sloc, sloc.getPosition(), false,true, contentDescriptor).show(getChildFragmentManager(), "ChoosePositionDialogFragment");
            }
          } else {
            MapUtils.showToastText(this.getContext(), R.drawable.ic_parallel, this.getString(R.string.parallellinecancelled), Toast.LENGTH_LONG);
          }
        } break;
        case "extendLineRequest":
        {
          if (result == 0) {
            this.selectedObject = sub;
            this.currentSurvey = entity;
            final PointGroupItem sloc = findSurveyEntity(this.activePoint = (Shape) feature);
            if (sloc != null) {
              ChoosePositionDialogFragment.newInstance(sloc, sloc.getPosition(), false,true, contentDescriptor).show(getChildFragmentManager(), "ChoosePositionDialogFragment");
            }
          } else {
            MapUtils.showToastText(this.getContext(), R.drawable.ic_extend, this.getString(R.string.lineextensioncancelled), Toast.LENGTH_LONG);
          }
        } break;
      }
    }

  }
    public CrossView crossView2;

    /**
     * Handles the outcome of reading an import file. On success it opens
     * GetImportParametersFragment, but only if the file's geometry matches importType. For
     * fileCode 6, zone carries the shape type.
     */
    public final void onImportResult(int resultCode, int recordCount, Uri shapeFile,
                               Uri shapeProjectionFile, Uri shapeDataFile, int fileCode,
                               String delimiter, boolean header, int importRow, int[] positions,
                               int zone, ArrayList layerNames, String fileInfo) {

        // -1 signals failure. A positive recordCount then selects a detailed message, and the
        // generic import error is shown in every failure case.
        boolean error = resultCode == -1;

        if(error) {
            // fileCodes 1, 2 and 5 take their status text from TextFileChecker; 6 and 7 take
            // theirs from ShapefileGroup. With any other fileCode, or with recordCount 0 or less,
            // only the generic error appears.
            if(recordCount > 0)
                if(fileCode == 1 || fileCode == 2 || fileCode == 5)
                    MapUtils.showToastText(getContext(), R.drawable.ic_import, TextFileChecker.getStatusMessage(recordCount), Toast.LENGTH_LONG);
                else if(fileCode == 6 || fileCode == 7) MapUtils.showToastText(getContext(), R.drawable.ic_import, ShapefileGroup.describeError(recordCount), Toast.LENGTH_LONG);
            MapUtils.showToastResource(getContext(), R.drawable.ic_import, R.string.surveyimporterror, Toast.LENGTH_LONG);
        }
        // Shape types come as plain, Z (+10) and M (+20) variants
        else if(importType == 0 && fileCode == 6 && zone != 1 && zone != 21 && zone != 11) {
            // importType 0 accepts only shape types 1, 11 and 21. The checks below only apply to
            // fileCode 6, so other codes pass straight to the parameter dialog.
            MapUtils.showToastText(getContext(), R.drawable.ic_import, getString(R.string.errorshapenotpoint), Toast.LENGTH_LONG);
        }
        else if(importType == 1 && fileCode == 6 && zone != 8 && zone != 28 && zone != 18) {
            MapUtils.showToastText(getContext(), R.drawable.ic_import, getString(R.string.errorshapenotmultipoint), Toast.LENGTH_LONG);
        }
        else if(importType == 2 && fileCode == 6 && zone != 3 && zone != 23 && zone != 13) {
            MapUtils.showToastText(getContext(), R.drawable.ic_import, getString(R.string.errorshapenotpolyline), Toast.LENGTH_LONG);
        }
        else if(importType == 3 && fileCode == 6 && zone != 5 && zone != 25 && zone != 15) {
            MapUtils.showToastText(getContext(), R.drawable.ic_import, getString(R.string.errorshapenotpolygon), Toast.LENGTH_LONG);
        }
        else if(importType == 3 && fileCode == 5)
            MapUtils.showToastText(getContext(), R.drawable.ic_import, getString(R.string.dxfcannotimportpolygons), Toast.LENGTH_LONG);
        else {
            // Shifts importType up by one for the dialog: 0→1, 1→2, 2→3. Every other value, not
            // just 3, becomes 4.
            int iType = importType == 0 ? 1 : importType == 1 ? 2 :
                        importType == 2 ? 3 : 4;
            GetImportParametersFragment gf = GetImportParametersFragment.newInstance(iType, shapeFile, shapeProjectionFile, shapeDataFile, fileCode, delimiter,
                    header, importRow, positions, zone, layerNames, fileInfo);
            gf.show(getChildFragmentManager(),"GetImportParameters");
        }
    }

    /**
     * Binds the second map (the zoom view) to zoomMap and sets up its cross view. A failure to
     * find or bind that map is only logged. The cross view is still set up afterwards.
     */
    public final void prepareMapZoom() {
        SupportMapFragment smf;
        try {
            smf = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.FG_mapZoomView);
            smf.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // Applies the current mapBackground when this map becomes ready. A later
                    // change to mapBackground is not applied here.
                    zoomMap = googleMap;
                    zoomMap.setMapType(mapBackground);
                }
            });
        }
        catch (Exception e) {
            Log.e("MobileTopographerGIS", LOG_TAG + ".prepareMapZoom(): " + e.getMessage());
        }
        // If rootView is null, crossView2 is left unset.
        if(rootView != null) {
            crossView2 =  rootView.findViewById(R.id.CV_CrossZoom);
            crossView2.setShowLatLon(false);
        }
    }

    /**
     * Calls made before the map is ready are dropped. The flag is not stored, so the value chosen
     * then has no effect later.
     */
    public final void setDisplayHatch(boolean displayHatch) {
        if(googleMap != null) {
            this.displayHatch = displayHatch;
            needsRedraw = true;
            reloadMapData();
        }
    }

    @Override
    public void onMapReady(GoogleMap loadedMap) {
        googleMap = map = mMap = loadedMap;
        configureMap(loadedMap);
        setupMapListeners();
        syncMapTypes();
        setGpsTracking(currentPositionEnabled);

        // A redraw or camera update requested while there was no map runs now, unless something is
        // selected. In that case the flags stay set for later.
        if (needsRedraw && !hasSelection)
            reloadMapData();
        if (zoomPending && !hasSelection)
            zoomToBounds();
    }

    /**
     * resultCode 0 means the import finished, and only then is the survey written to the database.
     * survey must be non-null in that case.
     */
    public final void onImportContents(int resultCode, int count, Survey survey, String name) {
        if(resultCode == 0)
            MyApplication.gisEngine.requestSurveyContentsAdd(LOG_TAG + "AddImportContents", survey.getSurveyInfo(), survey);
        else
            MapUtils.showToastResource(getContext(), R.drawable.ic_import, R.string.surveyimportcancelled, Toast.LENGTH_LONG);
    }

    /**
     * fillPaint is sized for distance text and strokePaint for point labels. Both draw black,
     * centred, anti-aliased text.
     */
    public final void initTextPaints() {
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.mapdistancetextsize));
        this.fillPaint.setTextAlign(Paint.Align.CENTER);
        this.fillPaint.setColor(ContextCompat.getColor(getContext(), android.R.color.black));

        this.strokePaint.setStyle(Paint.Style.FILL);
        this.strokePaint.setAntiAlias(true);
        this.strokePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.mappointlabeltextsize));
        this.strokePaint.setTextAlign(Paint.Align.CENTER);
        this.strokePaint.setColor(ContextCompat.getColor(getContext(), android.R.color.black));
    }

    public final void setDisplayLabels(boolean displayLabels) {
        if(googleMap != null) {
            this.displayLabels = displayLabels;
            needsRedraw = true;
            reloadMapData();
        }
    }

    /**
     * Rebuilds every overlay from surveyData. It does nothing unless a redraw is pending and the
     * map exists.
     */
    public final void reloadMapData() {
        if(needsRedraw && googleMap != null) {
            if (surveyData != null) {
                // Any earlier load is cancelled before the lists and map are cleared. Only the
                // task started below is then kept in backgroundTask.
                if (backgroundTask != null) backgroundTask.cancel(true);
                // The info window is closed and the selection reset here, because
                // googleMap.clear() below removes the selected marker.
                if(selectedMarkerType != -1) {
                    selectedMarker.hideInfoWindow();
                    selectedMarkerType = -1;
                    selectedMarker = null;
                    updateButtonVisibility();
                }
                // These are nulled as well as removed, so nothing keeps pointing at markers that
                // are gone from the map.
                if(activeSample != null) {
                    activeSample.remove();
                    activeSample = null;
                }
                if(gnssMarker != null) {
                    gnssMarker.remove();
                    gnssMarker = null;
                }
                layers.clear();
                lineList.clear();
                markerOverlays.clear();
                areaEntries.clear();
                routeList.clear();
                activeOverlays.clear();
                circleOverlays.clear();
                lineOverlays.clear();
                googleMap.clear();
                // Bounds are reset before loading, so they are rebuilt only from the newly loaded
                // objects.
                resetBounds();
                backgroundTask = new LoadTask(googleMap);
                backgroundTask.execute(surveyData);
            }
            else needsRedraw = false;
            // Runs in both cases, with or without a survey.
            refreshMapOverlays();
        }
    }

    public final void setupTransitions() {
        // The transition objects are only set on API 21 and later. Older devices get no fragment
        // transitions.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Slide enterTransition = new Slide();
            setEnterTransition(enterTransition);
            Fade exitTransition = new Fade();
            setExitTransition(exitTransition);
            Fade backTransition = new Fade();
            setReenterTransition(backTransition);
            Slide reEnterTransition = new Slide();
            setReturnTransition(reEnterTransition);
        }
    }

    /**
     * Same rule as setDisplayHatch: the change is ignored until the map is ready.
     */
    public final void setDisplayLines(boolean displayLines) {
        if(googleMap != null) {
            this.displayLines = displayLines;
            // Distances are never left on while lines are hidden. Turning lines back on does not
            // restore them.
            if(!displayLines) displayDistances = false;
            needsRedraw = true;
            reloadMapData();
        }
    }

    /**
     * Static accessors for this fragment's members and methods. The setters return the value they
     * stored, so they can be used inside expressions.
     */
    // Accessors used by the listeners, tasks and runnables: each one stands for the member in its body.
    public static void reloadData(SurveyMapFragment fragment) { fragment.reloadData(); }
    public static void redrawMap(SurveyMapFragment fragment) { fragment.requestMapRefresh(); }
    public static void reloadMap(SurveyMapFragment fragment) { fragment.requestMapRefresh(); }
    public static void invalidateMap(SurveyMapFragment fragment) { fragment.requestMapRefresh(); }
    public static void refreshMap(SurveyMapFragment fragment) { fragment.requestMapRefresh(); }
    public static void refreshLayers(SurveyMapFragment fragment) { fragment.updateMenuState(); }
    public static void refreshMapState(SurveyMapFragment fragment) { fragment.updateButtonVisibility(); }
    public static void refreshToolbar(SurveyMapFragment fragment) { fragment.updateButtonVisibility(); }
    public static void applyVisibility(SurveyMapFragment fragment) { fragment.updateContentsView(); }
    public static void refreshContentsView(SurveyMapFragment fragment) { fragment.updateMeasuringPanels(); }
    public static void rebuildMap(SurveyMapFragment fragment) { fragment.refreshMapOverlays(); }
    public static Survey getSurvey(SurveyMapFragment fragment) { return fragment.surveyData; }
    public static Survey setSurvey(SurveyMapFragment fragment, Survey survey) { fragment.surveyData = survey; return survey; }
    public static Survey getSelectedObject(SurveyMapFragment fragment) { return fragment.surveyData; }
    public static void showSurvey(SurveyMapFragment fragment, Survey survey) { fragment.setSurvey(survey); }
    public static boolean isMapReady(SurveyMapFragment fragment) { return fragment.googleMap != null; }
    public static void zoomToSurvey(SurveyMapFragment fragment) { fragment.zoomToBounds(); }
    public static void onSurveyLoaded(SurveyMapFragment fragment) { fragment.zoomToBounds(); }
    public static void setLoading(SurveyMapFragment fragment, boolean show, int type) { fragment.updateLoadingIndicator(show, type); }
    public static void scheduleRedraw(SurveyMapFragment fragment, boolean show, int type) { fragment.updateLoadingIndicator(show, type); }
    public static boolean isLoading(SurveyMapFragment fragment) { return fragment.addOnMapMode; }
    public static boolean setLoading(SurveyMapFragment fragment, boolean addOnMapMode) { fragment.addOnMapMode = addOnMapMode; return addOnMapMode; }
    public static boolean isLabelsShown(SurveyMapFragment fragment) { return fragment.crossViewMove; }
    public static boolean setLabelsShown(SurveyMapFragment fragment, boolean shown) { fragment.crossViewMove = shown; return shown; }
    public static boolean setDragging(SurveyMapFragment fragment, boolean moveMode) { fragment.moveMode = moveMode; return moveMode; }
    public static Route setRoute(SurveyMapFragment fragment, Route route) { fragment.currentReference = route; return route; }
    public static Point2 setMovingPoint(SurveyMapFragment fragment, Point2 point) { fragment.crossViewPoint = point; return point; }
    public static Point2 getStartPoint(SurveyMapFragment fragment) { return fragment.crossViewPoint; }
    public static Point2 setStartPoint(SurveyMapFragment fragment, Point2 point) { fragment.crossViewPoint = point; return point; }
    public static Point2 getEndPoint(SurveyMapFragment fragment) {
        MeasureLabel label = fragment.findOverlayWrapper(fragment.selectedMarker);
        return label == null ? null : label.getPoint();
    }
    public static ArrayList<ReversibleAction> getUndoActions(SurveyMapFragment fragment) { return fragment.reversibleActions; }
    public static ArrayList<ReversibleAction> getUndoStack(SurveyMapFragment fragment) { return fragment.reversibleActions; }
    public static int getSelectedIndex(SurveyMapFragment fragment) { return fragment.selectedMarkerType; }
    public static int setSelectedIndex(SurveyMapFragment fragment, int index) { fragment.selectedMarkerType = index; return index; }
    public static SurveyUnit setSelectedObject(SurveyMapFragment fragment, SurveyUnit unit) { fragment.selectedObject = unit; return unit; }
    public static Polyline getEditedShape(SurveyMapFragment fragment) { return fragment.highlightedLine; }
    public static int getSelectedType(SurveyMapFragment fragment) { return fragment.selectedMarkerType; }
    public static int setSelectedType(SurveyMapFragment fragment, int type) { fragment.selectedMarkerType = type; return type; }
    public static int setMode(SurveyMapFragment fragment, int type) { fragment.selectedMarkerType = type; return type; }
    public static Marker getTravelMarker(SurveyMapFragment fragment) { return fragment.selectedMarker; }
    public static Marker setTravelMarker(SurveyMapFragment fragment, Marker marker) { fragment.selectedMarker = marker; return marker; }
    public static int setTravelMarkerType(SurveyMapFragment fragment, int type) { fragment.selectedMarkerType = type; return type; }
    public static Marker getActiveSample(SurveyMapFragment fragment) { return fragment.activeSample; }
    public static Marker setActiveSample(SurveyMapFragment fragment, Marker marker) { fragment.activeSample = marker; return marker; }
    public static Marker setSelectedNode(SurveyMapFragment fragment, Marker marker) { fragment.selectedMarker = marker; return marker; }
    public static int getNodeIndex(SurveyMapFragment fragment, Marker marker) { return fragment.getGroupIndex(marker); }
    public static ArrayList getSelectionList(SurveyMapFragment fragment) { return fragment.activeOverlays; }
    public static ArrayList getMarkers(SurveyMapFragment fragment) { return fragment.activeOverlays; }
    public static int getSelectionMode(SurveyMapFragment fragment) { return fragment.selectingPoint; }
    public static int getMarkerType(SurveyMapFragment fragment, Marker marker) { return fragment.getGroupIndex(marker); }
    public static int routeKindOf(SurveyMapFragment fragment, Marker marker) { return fragment.getGroupIndex(marker); }
    public static MeasureLabel findPolyline(SurveyMapFragment fragment, Marker marker) { return fragment.findOverlayWrapper(marker); }
    public static Polygon setSelectedPolygon(SurveyMapFragment fragment, Polygon polygon) { fragment.placeAreaPoint(polygon); return polygon; }
    public static Polygon setSelectedShape(SurveyMapFragment fragment, Polygon polygon) { fragment.selectedAreaPolygon = polygon; return polygon; }
    public static Polyline setSelectedPolyline(SurveyMapFragment fragment, Polyline polyline) { fragment.selectedObject2 = polyline; return polyline; }
    public static ArrayList getRouteOverlays(SurveyMapFragment fragment) { return fragment.layers; }
    public static ArrayList getMeasureOverlays(SurveyMapFragment fragment) { return fragment.lineList; }
    public static ArrayList<PolygonOverlay> getMarkerOverlays(SurveyMapFragment fragment) { return fragment.areaEntries; }
    public static ArrayList<PolylineOverlay> getLabelOverlays(SurveyMapFragment fragment) { return fragment.markerOverlays; }
    public static ArrayList getLineMarkerOverlays(SurveyMapFragment fragment) { return fragment.markerOverlays; }
    public static ArrayList getPolylineOverlays(SurveyMapFragment fragment) { return fragment.routeList; }
    public static Paint getLabelPaint(SurveyMapFragment fragment) { return fragment.labelPaint; }
    public static Paint getLinePaint(SurveyMapFragment fragment) { return fragment.strokePaint; }
    public static void setLayerVisible(SurveyMapFragment fragment, int id, boolean update) { fragment.collapseFabMenu(id, update); }
    public static int clearPendingAction(SurveyMapFragment fragment) { fragment.pendingAction = 0; return 0; }
    public static BottomSheetBehavior getBottomSheet(SurveyMapFragment fragment) { return fragment.bottomSheetBehavior; }
    public static View getMapView(SurveyMapFragment fragment) { return fragment.rootView; }
    public static View getBottomButtons(SurveyMapFragment fragment) { return fragment.rootView.findViewById(R.id.map_bb_buttons); }
    public static CrossView getCoordinateLabel(SurveyMapFragment fragment) { return fragment.crossView2; }
    public static LatLng getCursorPosition(SurveyMapFragment fragment) { return fragment.crossViewInitialPosition; }
    public static boolean isCompassOn(SurveyMapFragment fragment) { return fragment.moveMode; }
    public static boolean setCompassOn(SurveyMapFragment fragment, boolean moved) { fragment.returnAllowed = moved; return moved; }
    public static boolean setAllContents(SurveyMapFragment fragment, boolean visible) {
        fragment.displayPoints = fragment.displayLines = fragment.displayHatch = fragment.displayDistances = visible;
        fragment.displayLabels = fragment.displayContours = fragment.displayRefpoints = visible;
        return visible;
    }
    public static boolean setAllContentsVisible(SurveyMapFragment fragment, boolean visible) { return setAllContents(fragment, visible); }
    public static boolean setPointsVisible(SurveyMapFragment fragment, boolean visible) { fragment.displayPoints = visible; return visible; }
    public static boolean setLinesVisible(SurveyMapFragment fragment, boolean visible) { fragment.displayLines = visible; return visible; }
    public static boolean setHatchVisible(SurveyMapFragment fragment, boolean visible) { fragment.displayHatch = visible; return visible; }
    public static boolean setDistancesVisible(SurveyMapFragment fragment, boolean visible) { fragment.displayDistances = visible; return visible; }
    public static boolean setLabelsVisible(SurveyMapFragment fragment, boolean visible) { fragment.displayLabels = visible; return visible; }
    public static boolean setContoursVisible(SurveyMapFragment fragment, boolean visible) { fragment.displayContours = visible; return visible; }
    public static boolean setRefPointsVisible(SurveyMapFragment fragment, boolean visible) { fragment.displayRefpoints = visible; return visible; }
    public static boolean isShowingPoints(SurveyMapFragment fragment) { return fragment.displayPoints; }
    public static boolean isShowingSegments(SurveyMapFragment fragment) { return fragment.displayDistances; }
    public static boolean isStrokeEnabled(SurveyMapFragment fragment) { return fragment.displayLines; }
    public static boolean isFillEnabled(SurveyMapFragment fragment) { return fragment.displayHatch; }
    public static boolean isShowingLabels(SurveyMapFragment fragment) { return fragment.displayLabels; }
    public static boolean isShowingPlans(SurveyMapFragment fragment) { return fragment.displayContours; }
    public static boolean isShowingReferencePoints(SurveyMapFragment fragment) { return fragment.displayRefpoints; }
    public static boolean isCurrentPositionVisible(SurveyMapFragment fragment) { return fragment.displayCurPosition; }
    public static boolean setCurrentPositionVisible(SurveyMapFragment fragment, boolean visible) { fragment.displayCurPosition = visible; return visible; }
    public static boolean isAccuratePositionVisible(SurveyMapFragment fragment) { return fragment.displayAccPosition; }
    public static boolean setAccuratePositionVisible(SurveyMapFragment fragment, boolean visible) { fragment.displayAccPosition = visible; return visible; }
    public static boolean isCondensedView(SurveyMapFragment fragment) { return fragment.displayCondensed; }
    public static boolean setCondensedView(SurveyMapFragment fragment, boolean condensed) { fragment.displayCondensed = condensed; return condensed; }
    public static boolean isSatellitesVisible(SurveyMapFragment fragment) { return fragment.displaySatellites; }
    public static boolean setSatellitesVisible(SurveyMapFragment fragment, boolean visible) { fragment.displaySatellites = visible; return visible; }
    public static boolean isSettingsVisible(SurveyMapFragment fragment) { return fragment.displaySettings; }
    public static boolean setCameraLocked(SurveyMapFragment fragment, boolean visible) { fragment.displaySettings = visible; return visible; }
    public static boolean setFollowLocation(SurveyMapFragment fragment, boolean display) { fragment.displayImageOverlay = display; return display; }
    public static boolean setWmsOverlay(SurveyMapFragment fragment, boolean display) { fragment.displayWmsOverlay = display; return display; }
    public static void setCurrentVisible(SurveyMapFragment fragment, boolean enabled) { fragment.setGpsTracking(enabled); }
    public static void setFollowMode(SurveyMapFragment fragment, boolean follow) { fragment.setGnssEnabled(follow); }
    public static boolean setFollowEnabled(SurveyMapFragment fragment, boolean follow) { fragment.followEnabled = follow; return follow; }
    public static void recenterMap(SurveyMapFragment fragment) { fragment.zoomToBounds(); }
    public static boolean setRotateEnabled(SurveyMapFragment fragment, boolean rotate) { fragment.setLocationListening(rotate); return rotate; }
    public static boolean setTiltEnabled(SurveyMapFragment fragment, boolean tilt) { fragment.setCompassEnabled(tilt); return tilt; }
    public static boolean isTiltEnabled(SurveyMapFragment fragment) { return fragment.tiltEnabled; }
    public static void setPage(SurveyMapFragment fragment, int mapType) { fragment.mapBackground = mapType; fragment.syncMapTypes(); }
    public static int getMapType(SurveyMapFragment fragment) { return fragment.mode; }
    public static int getPointMode(SurveyMapFragment fragment) { return fragment.mode; }
    public static Route getMapController(SurveyMapFragment fragment) { return fragment.currentReference; }
    public static void startEditing(SurveyMapFragment fragment, Route route) { fragment.editRoute(route); }
    public static float getZoomLevel(SurveyMapFragment fragment) { return fragment.viewHeight; }
    public static boolean getPointActive(SurveyMapFragment fragment) { return fragment.averaging; }
    public static boolean setGetPointActive(SurveyMapFragment fragment, boolean active) { fragment.setSurveyMode(active); return active; }
    public static boolean isSatelliteOn(SurveyMapFragment fragment) { return fragment.measuring; }
    public static boolean setSatelliteMode(SurveyMapFragment fragment, boolean on) { fragment.setSurveyMode2(on); return on; }
    public static boolean setAutoLocate(SurveyMapFragment fragment, boolean auto) { fragment.autoAveraging = auto; return auto; }
    public static void resetState(SurveyMapFragment fragment) { fragment.toggleSrid(); }
    public static void onMoveTarget(SurveyMapFragment fragment) { fragment.editSelectedPoint(); }
    public static void importCsvFile(SurveyMapFragment fragment, Uri uri, String name) { fragment.importSurveyFile(uri, name); }
    public static void setInteractionEnabled(SurveyMapFragment fragment, boolean enabled) { fragment.setShowMapControls(enabled); }
    public static boolean setImportFlag(SurveyMapFragment fragment, boolean cancelling) { fragment.cancelling = cancelling; return cancelling; }
    public static boolean isImportCancelled(SurveyMapFragment fragment) { return fragment.cancelling; }
    public static boolean isFragmentGone(SurveyMapFragment fragment) { return !fragment.isAdded(); }
    public static int getImportType(SurveyMapFragment fragment) { return fragment.importType; }
    public static int getActiveTool(SurveyMapFragment fragment) { return fragment.importType; }
    public static SurveyEntity getTemplateEntity(SurveyMapFragment fragment) { return fragment.importDBEntity; }
    public static SurveyEntity getSurveyModel(SurveyMapFragment fragment) { return fragment.importDBEntity; }
    public static SurveyUnit getSelectedElement(SurveyMapFragment fragment) { return fragment.importDBRSurvey; }
    public static void showDialog(SurveyMapFragment fragment, Integer result, int count, Survey survey, String name) { fragment.onImportContents(result, count, survey, name); }
    public static AppSettings getSettings(SurveyMapFragment fragment) { return fragment.mapSettings; }
    public static AppSettings getMapLayer(SurveyMapFragment fragment) { return fragment.mapSettings; }
    public static AppSettings getTransformation(SurveyMapFragment fragment) { return fragment.mapSettings; }
    public static AppSettings setMapLayer(SurveyMapFragment fragment, AppSettings settings) { fragment.mapSettings = settings; return settings; }
    public static boolean isTransformEnabled(SurveyMapFragment fragment) { return fragment.usingMapCalibration; }
    public static boolean useMapOffset(SurveyMapFragment fragment) { return fragment.usingMapCalibration; }
    public static boolean getCoordinateScale(SurveyMapFragment fragment) { return fragment.usingMapCalibration; }
    public static boolean isMapCalibrationOn(SurveyMapFragment fragment) { return fragment.usingMapCalibration; }
    public static int getPendingRequest(SurveyMapFragment fragment) { return fragment.usingPositionCalibration; }
    public static int setPendingRequest(SurveyMapFragment fragment, int type) { fragment.usingPositionCalibration = type; return type; }
    public static boolean isForward(SurveyMapFragment fragment) { return fragment.infowindowFirstView; }
    public static float normalizeAngle(SurveyMapFragment fragment, float angle) { return fragment.normalizeLongitude(angle); }
    public static void extendBounds(SurveyMapFragment fragment, double latitude, double longitude) { fragment.expandBounds(latitude, longitude); }
    public static boolean setFixFlag(SurveyMapFragment fragment, boolean fix) { fragment.usingMapCalibration = fix; return fix; }
    public static void resetViews(SurveyMapFragment fragment) { fragment.updateCalibrationControls(); }
    public static void updateStatusViews(SurveyMapFragment fragment) { fragment.updateStatusDisplay(); }
    public static void refreshTrackerState(SurveyMapFragment fragment) { fragment.updateGnssMenuLamp(); }
    public static boolean isTrackerEnabled(SurveyMapFragment fragment) { return fragment.currentPositionEnabled; }
    public static boolean isFollowing(SurveyMapFragment fragment) { return fragment.followEnabled; }
    public static boolean isCrossViewActive(SurveyMapFragment fragment) { return fragment.finishedAveraging; }
    public static void clearTrackerOverlay(SurveyMapFragment fragment) { fragment.resetPositionValues(); }
    public static double getTouchX(SurveyMapFragment fragment) { return fragment.latitude; }
    public static double getTouchY(SurveyMapFragment fragment) { return fragment.longitude; }
    public static double setTouchX(SurveyMapFragment fragment, double latitude) { fragment.latitude = latitude; return latitude; }
    public static double setTouchY(SurveyMapFragment fragment, double longitude) { fragment.longitude = longitude; return longitude; }
    public static double getCameraLeft(SurveyMapFragment fragment) { return fragment.altitude; }
    public static double getCameraTop(SurveyMapFragment fragment) { return fragment.geoidHeight; }
    public static double getCameraRight(SurveyMapFragment fragment) { return fragment.accuracy; }
    public static double getCameraBottom(SurveyMapFragment fragment) { return fragment.pdop; }
    public static double getCameraZoomX(SurveyMapFragment fragment) { return fragment.hdop; }
    public static double getCameraZoomY(SurveyMapFragment fragment) { return fragment.vdop; }
    public static void moveCamera(SurveyMapFragment fragment, double lat, double lng, double altitude, double geoidHeight, double accuracy, double pdop, double hdop, double vdop) {
        fragment.updateTargetLocation(lat, lng, altitude, geoidHeight, accuracy, pdop, hdop, vdop);
    }
    public static double getEndX(SurveyMapFragment fragment) { return fragment.lastLatitude; }
    public static double getEndY(SurveyMapFragment fragment) { return fragment.lastLongitude; }
    public static double setEndX(SurveyMapFragment fragment, double latitude) { fragment.lastLatitude = latitude; return latitude; }
    public static double setEndY(SurveyMapFragment fragment, double longitude) { fragment.lastLongitude = longitude; return longitude; }
    public static double getStartX(SurveyMapFragment fragment) { return fragment.lastAltitude; }
    public static double getStartY(SurveyMapFragment fragment) { return fragment.lastHeight; }
    public static double getSpanX(SurveyMapFragment fragment) { return fragment.lastMinHorizontalAccuracy; }
    public static double getSpanY(SurveyMapFragment fragment) { return fragment.lastMaxHorizontalAccuracy; }
    public static double getCenterLatitude(SurveyMapFragment fragment) { return fragment.lastMinVerticalAccuracy; }
    public static double getCenterLongitude(SurveyMapFragment fragment) { return fragment.lastMaxVerticalAccuracy; }
    public static int getMarkerCount(SurveyMapFragment fragment) { return fragment.lastTotalSpaceVehicles; }
    public static int getMapHeight(SurveyMapFragment fragment) { return fragment.lastSpaceVehiclesInLastState; }
    public static void moveMapTo(SurveyMapFragment fragment, double latitude, double longitude, double altitude, double height, double minH, double maxH, double minV, double maxV, int total, int inState) {
        fragment.onGnssMeasurementUpdated(latitude, longitude, altitude, height, minH, maxH, minV, maxV, total, inState);
    }
    public static void setMapBounds(SurveyMapFragment fragment, double latitude, double longitude, double altitude, double height, double minH, double maxH, double minV, double maxV, int total, int inState) {
        fragment.onGnssMeasurementFinished(latitude, longitude, altitude, height, minH, maxH, minV, maxV, total, inState);
    }
    public static double setCrossViewLatitude(SurveyMapFragment fragment, double latitude) { fragment.averageLatitude = latitude; return latitude; }
    public static double setCrossViewLongitude(SurveyMapFragment fragment, double longitude) { fragment.averageLongitude = longitude; return longitude; }
    public static void applyGnssSnapshot(SurveyMapFragment fragment, ArrayList satellites, int[] inUse, int[] inView, int type, int constellations) {
        fragment.updateSatellites(satellites, inUse, inView, type, constellations);
    }
    public static void applyLayerVisibility(SurveyMapFragment fragment, boolean[] types) { fragment.setGnssTypes(types); }
    public static void updateRenderState(SurveyMapFragment fragment, int[] fixTypes, float[] signals) { fragment.setMapParameters(fixTypes, signals); }
    public static boolean setTouchDragging(SurveyMapFragment fragment, boolean fix) { fragment.hasFix = fix; return fix; }
    public static boolean setMultiTouch(SurveyMapFragment fragment, boolean fix) { fragment.firstFix = fix; return fix; }
    public static Float setBearing(SurveyMapFragment fragment, float declination) { fragment.declination = declination; return declination; }
    public static void refreshBearing(SurveyMapFragment fragment) { fragment.updateDegreesDisplay(); }
    public static void panBy(SurveyMapFragment fragment, float bearing, float pitch) { fragment.onCompassUpdate(bearing, pitch); }
    public static void onLocationMonitorChanged(SurveyMapFragment fragment, boolean connected) { fragment.showNetworkStatus(connected); }
    public static void applyFollowSetting(SurveyMapFragment fragment, boolean enabled) { fragment.setFollowUser(enabled); }
    public static void onPointSelected(SurveyMapFragment fragment, Marker marker) { fragment.selectedMarker = marker; fragment.selectedMarkerType = fragment.getGroupIndex(marker); fragment.updateButtonVisibility(); }

    // The FAB menus: the items of each menu in the order of its layout.
    public static void removeElement(SurveyMapFragment fragment, SurveyUnit unit) { fragment.chooseParentForNewSubsurvey(unit); }
    public static void editElement(SurveyMapFragment fragment, SurveyUnit unit) { fragment.chooseEntityParent(unit); }
    public static void hideElement(SurveyMapFragment fragment, SurveyUnit unit) { fragment.chooseParentForNewShape(unit); }
    public static void showElement(SurveyMapFragment fragment, SurveyUnit unit) { fragment.requestNewPoint(unit); }
    public static void highlightElement(SurveyMapFragment fragment, SurveyUnit unit) { fragment.chooseAreaParent(unit); }
    public static void drawElement(SurveyMapFragment fragment, SurveyUnit unit) { fragment.requestRemoveSubsurvey(unit); }
    public static void drawLabel(SurveyMapFragment fragment, SurveyUnit unit) { fragment.requestRemoveEntity(unit); }
    public static void drawLine(SurveyMapFragment fragment, SurveyUnit unit) { fragment.requestRemoveShape(unit); }
    public static void drawArea(SurveyMapFragment fragment, SurveyUnit unit) { fragment.requestRemovePoint(unit); }
    public static void drawPoint(SurveyMapFragment fragment, SurveyUnit unit) { fragment.showRemoveAreaDialog(unit); }
    public static void moveElement(SurveyMapFragment fragment, SurveyUnit unit) { fragment.showObjectPickerMode1(unit); }
    public static void toggleElement(SurveyMapFragment fragment, SurveyUnit unit) { fragment.showObjectPickerMode2(unit); }
    public static void openElement(SurveyMapFragment fragment, SurveyUnit unit) { fragment.showObjectPickerMode3(unit); }
    public static void closeElement(SurveyMapFragment fragment, SurveyUnit unit) { fragment.showObjectPickerMode4(unit); }
    public static void focusElement(SurveyMapFragment fragment, SurveyUnit unit) { fragment.showObjectPickerMode5(unit); }
    public static void drawMarker(SurveyMapFragment fragment, SurveyUnit unit, int type) { fragment.startImportEntity(unit, type); }
    public static void previewElement(SurveyMapFragment fragment, SurveyUnit unit) { fragment.showIndirectTypeDialog(unit); }
    public static void undoElement(SurveyMapFragment fragment, SurveyUnit unit) { fragment.chooseMidPointParent(unit); }
    public static void saveElement(SurveyMapFragment fragment, SurveyUnit unit) { fragment.showDivideLineParentDialog(unit); }
    public static void deselectElement(SurveyMapFragment fragment, SurveyUnit unit) { fragment.requestExtendLine(unit); }
    public static void measureElement(SurveyMapFragment fragment, SurveyUnit unit) { fragment.setupParallelLineType(unit); }
    public static void calibrateElement(SurveyMapFragment fragment, SurveyUnit unit) { fragment.requestPerpendicularParent(unit); }
    public static void selectElement(SurveyMapFragment fragment, SurveyUnit unit) { fragment.requestNewPointOnMap(unit); }
    public static void refreshOverlays(SurveyMapFragment fragment) { fragment.undoLastAction(); }
    public static boolean isTouchActive(SurveyMapFragment fragment) { return fragment.displayLabels; }
    public static boolean isLocked(SurveyMapFragment fragment) { return fragment.displayDistances; }
    public static Marker measureBetween(SurveyMapFragment fragment, Point2 first, Point2 second) {
        return fragment.googleMap.addMarker(fragment.new LoadTask(fragment.googleMap).distanceLabel(first, second));
    }
    public static Marker getSelectionTracker(SurveyMapFragment fragment) { return fragment.selectedMarker; }
    public static boolean isOverlayEnabled(SurveyMapFragment fragment) { return fragment.infowindowFirstView; }
    public static boolean setOverlayEnabled(SurveyMapFragment fragment, boolean first) { fragment.infowindowFirstView = first; return first; }
    public static void addPolylineNode(SurveyMapFragment fragment, Polyline polyline) { fragment.selectMarker(polyline); }
    public static MapActionListener getMapActionListener(SurveyMapFragment fragment) { return fragment.listener; }
    public static void applyInitialView(SurveyMapFragment fragment) { fragment.updateButtonVisibility(); fragment.hideMapButtons(); }
    public static void finishLayout(SurveyMapFragment fragment) { fragment.animateButtons(); }
    public static String getSelectedShapeId(SurveyMapFragment fragment) { return fragment.selectedAreaPolygon == null ? null : fragment.selectedAreaPolygon.getId(); }
    public static String getSelectedPolylineId(SurveyMapFragment fragment) { return fragment.selectedObject2 == null ? null : fragment.selectedObject2.getId(); }
    public static void callRequestMapRefresh(SurveyMapFragment fragment) {
        fragment.requestMapRefresh();
    }

    public static void callChooseParallelLineType(SurveyMapFragment fragment, SurveyUnit unit) {
        fragment.setupParallelLineType(unit);
    }

    public static double setPinchStartDistance(SurveyMapFragment fragment, double distance) {
        fragment.pinchStartDistance = distance;
        return distance;
    }

    public static CrossView getCrossView(SurveyMapFragment fragment) {
        return fragment.crossView2;
    }

    public static boolean setDisplayWmsOverlay(SurveyMapFragment fragment, boolean display) {
        fragment.displayWmsOverlay = display;
        return display;
    }

    public static void callShowPerpendicularRequest(SurveyMapFragment fragment, SurveyUnit unit) {
        fragment.requestPerpendicularParent(unit);
    }

    public static void callRecordGnssFix(SurveyMapFragment fragment, double latitude, double longitude, double altitude, double height, double minHorizontalAccuracy,
            double maxHorizontalAccuracy, double minVerticalAccuracy, double maxVerticalAccuracy, int totalNumberOfSpaceVehicles, int numberOfSpaceVehiclesInLastState) {
        fragment.onGnssMeasurementFinished(latitude, longitude, altitude, height, minHorizontalAccuracy, maxHorizontalAccuracy, minVerticalAccuracy, maxVerticalAccuracy, totalNumberOfSpaceVehicles, numberOfSpaceVehiclesInLastState);
    }

    public static int callFindRouteIndex(SurveyMapFragment fragment, Marker route) {
        return fragment.getGroupIndex(route);
    }

    public static void callSetLayerFlags(SurveyMapFragment fragment, boolean flag) {
        fragment.setLayerFlags(flag);
    }

    public static MapActionListener getListener(SurveyMapFragment fragment) {
        return fragment.listener;
    }

    public static int[] getGnssFixTypes(SurveyMapFragment fragment) {
        return fragment.gnssFixTypes;
    }

    public static void callCenterMapOn(SurveyMapFragment fragment, Marker route) {
        fragment.centerMapOn(route);
    }

    public static void callRedrawMap(SurveyMapFragment fragment) {
        fragment.reloadMapData();
    }

    public static int getMapBackground(SurveyMapFragment fragment) {
        return fragment.mapBackground;
    }

    public static boolean isUsingMapCalibration(SurveyMapFragment fragment) {
        return fragment.usingMapCalibration;
    }

    public static int getSelectingPoint(SurveyMapFragment fragment) {
        return fragment.selectingPoint;
    }

    public static void callSetFollowUser(SurveyMapFragment fragment, boolean follow) {
        fragment.setFollowUser(follow);
    }

    public static void callHideMapButtons(SurveyMapFragment fragment) {
        fragment.hideMapButtons();
    }

    public static boolean setUsingMapCalibration(SurveyMapFragment fragment, boolean using) {
        fragment.usingMapCalibration = using;
        return using;
    }

    public static ArrayList getActiveOverlays(SurveyMapFragment fragment) {
        return fragment.activeOverlays;
    }

    public static void callSetDisplayLines(SurveyMapFragment fragment, boolean display) {
        fragment.setDisplayLines(display);
    }

    public static void callUpdateMenuState(SurveyMapFragment fragment) {
        fragment.updateMenuState();
    }

    public static void callUpdateMeasuringPanels(SurveyMapFragment fragment) {
        fragment.updateMeasuringPanels();
    }

    public static int getSelectedMarkerType(SurveyMapFragment fragment) {
        return fragment.selectedMarkerType;
    }

    public static void callSetDisplayHatch(SurveyMapFragment fragment, boolean display) {
        fragment.setDisplayHatch(display);
    }

    public static boolean setAutoAveraging(SurveyMapFragment fragment, boolean autoAveraging) {
        fragment.autoAveraging = autoAveraging;
        return autoAveraging;
    }

    public static void callRequestLabelRefresh(SurveyMapFragment fragment) {
        fragment.requestLabelRefresh();
    }

    public static boolean isInfowindowFirstView(SurveyMapFragment fragment) {
        return fragment.infowindowFirstView;
    }

    public static void callSetCompassEnabled2(SurveyMapFragment fragment, boolean enabled) {
        fragment.setCompassEnabled2(enabled);
    }

    public static void callImportSurveyFile(SurveyMapFragment fragment, Uri uri, String name) {
        fragment.importSurveyFile(uri, name);
    }

    public static boolean isMeasuring(SurveyMapFragment fragment) {
        return fragment.measuring;
    }

    public static boolean setInfowindowFirstView(SurveyMapFragment fragment, boolean firstView) {
        fragment.infowindowFirstView = firstView;
        return firstView;
    }

    public static void callSetDisplayLabels(SurveyMapFragment fragment, boolean display) {
        fragment.setDisplayLabels(display);
    }

    public static boolean isCancelling(SurveyMapFragment fragment) {
        return fragment.cancelling;
    }

    public static boolean isFirstShow(SurveyMapFragment fragment) {
        return fragment.firstShow;
    }

    public static int setSelectedMarkerType(SurveyMapFragment fragment, int type) {
        fragment.selectedMarkerType = type;
        return type;
    }

    public static void callSetTrackingEnabled2(SurveyMapFragment fragment, boolean enabled) {
        fragment.setTrackingEnabled2(enabled);
    }

    public static boolean setCancelling(SurveyMapFragment fragment, boolean cancelling) {
        fragment.cancelling = cancelling;
        return cancelling;
    }

    public static boolean isPositionReceived(SurveyMapFragment fragment) {
        return fragment.positionReceived;
    }

    public static void callPlaceAreaPoint(SurveyMapFragment fragment, Polygon helper) {
        fragment.placeAreaPoint(helper);
    }

    public static void callSetTrackingEnabled(SurveyMapFragment fragment, boolean enabled) {
        fragment.setTrackingEnabled2(enabled);
    }

    public static void callUpdateDegreesDisplay(SurveyMapFragment fragment) {
        fragment.updateDegreesDisplay();
    }

    public static boolean setFirstShow(SurveyMapFragment fragment, boolean firstShow) {
        fragment.firstShow = firstShow;
        return firstShow;
    }

    public static void callPlaceSelectedObject(SurveyMapFragment fragment, Polyline line) {
        fragment.placeSelectedObject(line);
    }

    public static ArrayList getReversibleActions(SurveyMapFragment fragment) {
        return fragment.reversibleActions;
    }

    public static float callNormalizeLongitude(SurveyMapFragment fragment, float value) {
        return fragment.normalizeLongitude(value);
    }

    public static double getHeight(SurveyMapFragment fragment) {
        return fragment.height;
    }

    public static void callSelectMarker(SurveyMapFragment fragment, Polyline line) {
        fragment.selectMarker(line);
    }

    public static void callSetGpsTracking(SurveyMapFragment fragment, boolean enabled) {
        fragment.setGpsTracking(enabled);
    }

    public static boolean isDisplayContours(SurveyMapFragment fragment) {
        return fragment.displayContours;
    }

    public static double getAltitude(SurveyMapFragment fragment) {
        return fragment.altitude;
    }

    public static int getMode(SurveyMapFragment fragment) {
        return fragment.mode;
    }

    public static void callSetGnssEnabled(SurveyMapFragment fragment, boolean enabled) {
        fragment.setGnssEnabled(enabled);
    }

    public static boolean isDisplayRefpoints(SurveyMapFragment fragment) {
        return fragment.displayRefpoints;
    }

    public static double getHorizontalAccuracy(SurveyMapFragment fragment) {
        return fragment.horizontalAccuracy;
    }

    public static void callEditRoute(SurveyMapFragment fragment, Route route) {
        fragment.editRoute(route);
    }

    public static void callSetLocationListening(SurveyMapFragment fragment, boolean enabled) {
        fragment.setLocationListening(enabled);
    }

    public static Paint getStrokePaint(SurveyMapFragment fragment) {
        return fragment.strokePaint;
    }

    public static double getPdop(SurveyMapFragment fragment) {
        return fragment.pdop;
    }

    public static void callSetSurveyMode2(SurveyMapFragment fragment, boolean enabled) {
        fragment.setSurveyMode2(enabled);
    }

    public static void callSetCompassEnabled(SurveyMapFragment fragment, boolean enabled) {
        fragment.setCompassEnabled(enabled);
    }

    public static boolean isDisplayLines(SurveyMapFragment fragment) {
        return fragment.displayLines;
    }

    public static double getHdop(SurveyMapFragment fragment) {
        return fragment.hdop;
    }

    public static void callSetSurveyMode(SurveyMapFragment fragment, boolean enabled) {
        fragment.setSurveyMode(enabled);
    }

    public static boolean isDisplayCurPosition(SurveyMapFragment fragment) {
        return fragment.displayCurPosition;
    }

    public static boolean isDisplayHatch(SurveyMapFragment fragment) {
        return fragment.displayHatch;
    }

    public static double getVdop(SurveyMapFragment fragment) {
        return fragment.vdop;
    }

    public static void callEditSelectedPoint(SurveyMapFragment fragment) {
        fragment.editSelectedPoint();
    }

    public static boolean setDisplayCurPosition(SurveyMapFragment fragment, boolean display) {
        fragment.displayCurPosition = display;
        return display;
    }

    public static boolean isDisplayPoints(SurveyMapFragment fragment) {
        return fragment.displayPoints;
    }

    public static boolean isAveraging(SurveyMapFragment fragment) {
        return fragment.averaging;
    }

    public static Polyline getSelectedObject2(SurveyMapFragment fragment) {
        return fragment.selectedObject2;
    }

    public static void callRefreshControls(SurveyMapFragment fragment) {
        fragment.updateButtonVisibility();
    }

    public static void callExpandBounds(SurveyMapFragment fragment, double latitude, double longitude) {
        fragment.expandBounds(latitude, longitude);
    }

    public static double getAlt(SurveyMapFragment fragment) {
        return fragment.alt;
    }

    public static Polyline setSelectedObject2(SurveyMapFragment fragment, Polyline line) {
        fragment.selectedObject2 = line;
        return line;
    }

    public static boolean isDisplayAccPosition(SurveyMapFragment fragment) {
        return fragment.displayAccPosition;
    }

    public static boolean setNeedsRedraw(SurveyMapFragment fragment, boolean needsRedraw) {
        fragment.needsRedraw = needsRedraw;
        return needsRedraw;
    }

    public static double getAccuracy2(SurveyMapFragment fragment) {
        return fragment.accuracy2;
    }

    public static Marker getSelectedMarker(SurveyMapFragment fragment) {
        return fragment.selectedMarker;
    }

    public static boolean setDisplayAccPosition(SurveyMapFragment fragment, boolean display) {
        fragment.displayAccPosition = display;
        return display;
    }

    public static void callUpdateCameraBounds(SurveyMapFragment fragment) {
        fragment.zoomToBounds();
    }

    public static void callAnimateButtons(SurveyMapFragment fragment) {
        fragment.animateButtons();
    }

    public static Polygon getSelectedAreaPolygon(SurveyMapFragment fragment) {
        return fragment.selectedAreaPolygon;
    }

    public static boolean isDisplayCondensed(SurveyMapFragment fragment) {
        return fragment.displayCondensed;
    }

    public static void callUpdateSatellites(SurveyMapFragment fragment, ArrayList sats, int[] numSatsInUse, int[] numSatsInView, int type, int constellations) {
        fragment.updateSatellites(sats, numSatsInUse, numSatsInView, type, constellations);
    }

    public static double getBoundsBottom(SurveyMapFragment fragment) {
        return fragment.boundsBottom;
    }

    public static Polygon setSelectedAreaPolygon(SurveyMapFragment fragment, Polygon polygon) {
        fragment.selectedAreaPolygon = polygon;
        return polygon;
    }

    public static boolean setDisplayCondensed(SurveyMapFragment fragment, boolean condensed) {
        fragment.displayCondensed = condensed;
        return condensed;
    }

    public static ArrayList getRouteList(SurveyMapFragment fragment) {
        return fragment.routeList;
    }

    public static double getAccuracyLon(SurveyMapFragment fragment) {
        return fragment.accuracyLon;
    }

    public static Marker setSelectedMarker(SurveyMapFragment fragment, Marker marker) {
        fragment.selectedMarker = marker;
        return marker;
    }

    public static boolean isDisplaySatellites(SurveyMapFragment fragment) {
        return fragment.displaySatellites;
    }
    public SurveyUnit selectedUnit;
    public int requestCode;
    public double minElevation;
    public double maxElevation;

    public final ArrayList pointMarkers = new ArrayList<>();
    public final ArrayList labelMarkers = new ArrayList<>();
    public final Paint labelPaint = new Paint();
    public Point2 selectedPoint = null;
    public LatLng pickedLatLng = null;
    public Point2 referencePoint = null;

    /**
     * True only while averaging is set; no other state counts.
     */
    public boolean isDrawing() {return averaging;}

    /**
     * Display defaults for the mode: an area shows its contours and reference points, a route its
     * points and lines.
     */
    public final void resetModeDefaults() {
        if (mode == 1) {
            displayPoints = displayLines = displayHatch = displayDistances = displayLabels = false;
            displayContours = displayRefpoints = true;
        } else if (mode == 2) {
            displayPoints = displayLines = true;
            displayHatch = displayDistances = displayLabels = displayContours = displayRefpoints = false;
        }
    }

    /**
     * Leaving the measuring mode reloads the survey so it is drawn again.
     */
    public final void loadSurvey(SurveyUnit unit) {
        reloadData();
    }

    /**
     * The settings panel is hidden while averaging and shown again as it was before.
     */
    public final void updateSettingsPanel(boolean averaging) {
        if (averaging) {
            displaySettingsBeforeAveraging = displaySettings;
            displaySettings = false;
        } else {
            displaySettings = displaySettingsBeforeAveraging;
        }
        updateContentsView();
    }

    // The host's back handling asks these: an averaging run keeps the screen, and a pending map pick
    // is cancelled as the back button on the map does.
    public boolean isAccuracyProcedureRunning() {
        return isDrawing();
    }

    public boolean isSelectionActive() {
        return isBusy();
    }

    public void clearSelection(View view) {
        onIndirectPointReturned(null);
    }

    @Override
    public void onPointSelected(int requestId, Point2 point, BitmapDescriptor icon) {
        onPointLocated(point, icon);
    }

    public static String logTag() {
        return LOG_TAG;
    }

    public static String logPrefix() {
        return LOG_TAG;
    }

    public static String getLogTag() {
        return LOG_TAG;
    }

    public static String getLogPrefix() {
        return LOG_TAG;
    }

    public static String getClassTag() {
        return classPrefix;
    }

    public static String getRequestTag() {
        return LOG_TAG;
    }

    /**
     * Any non-zero selectingPoint, including a negative one, counts as busy.
     */
    public boolean isBusy() {return selectingPoint != 0;}

    /**
     * Returns false for an empty array. With the default array this is true, because the first
     * entry is set.
     */
    public final boolean hasAnyLayerVisible() {
        for (boolean enabled : gnssTypeExists) {
            if (enabled) return true;
        }
        return false;
    }

    /**
     * Shifts only values above 180 down by one turn, once. For example, 190 becomes -170 and 540
     * becomes 180. Values at or below 180, including those under -180, are returned unchanged.
     */
    public final float normalizeLongitude(float longitude) {
        if (longitude > 180.0f) return longitude - 360.0f;
        return longitude;
    }


    /**
     * Adds the marker without keeping the returned handle, so it cannot be looked up through this
     * fragment afterwards.
     */
    public class AddMarkerRunnable implements Runnable {
        public final MarkerOptions mp;

        public AddMarkerRunnable(MarkerOptions mp) {
            this.mp = mp;
        }

        @Override
        public void run() {
            GoogleMap map = googleMap;
            if (map == null) {
                return;
            }
            map.addMarker(mp);
        }
    }

    /**
     * Builds map objects on a background thread. Every change to the map is handed to the UI
     * thread through post.
     */
    public class LoadTask extends AsyncTask<Survey, Void, Void> {
        public ArrayList routes = new ArrayList<>();
        public GoogleMap gtm;

        public LoadTask(GoogleMap g)
        {
            gtm = g;
        }

        /**
         * Hands r to the UI thread. There it does nothing once this task is cancelled: the redraw
         * that cancelled it has cleared the map for the task that replaces it. Once the fragment
         * has left its activity, r is dropped.
         */
        public final void post(final Runnable r) {
            android.app.Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isCancelled()) r.run();
                }
            });
        }

        /**
         * Builds one polyline per contour of the plan, with the map's line thickness while
         * contours are shown.
         */
        public final void drawRoutes(SurveyPlan l, SurveyUnit rSurvey) {
            if (l.getContourCount() > 0)
            {
                for (Contour2 c : l.getContours()) {
                    PolylineOptions polyOpts = new PolylineOptions();
                    float borderThickness = 0.0f;
                    if (SurveyMapFragment.isShowingPlans(SurveyMapFragment.this)) {
                        borderThickness = getResources().getDimensionPixelSize(R.dimen.maplinethickness);
                    }
                    polyOpts.width(borderThickness);
                    polyOpts.color(l.getLineColor());
                    polyOpts.zIndex(5.0f);
                    for (ContourPoint fp : c.getPoints())
                    {
                        LatLng latLng = MapUtils.addGoogleOffset(new LatLng(fp.getLinepoint().getY(), fp.getLinepoint().getX()), mapSettings, SurveyMapFragment.useMapOffset(SurveyMapFragment.this));
                        polyOpts.add(latLng);
                        // Bounds grow from the offset-applied coordinate, so they cover where the
                        // line is drawn rather than the stored point.
                        SurveyMapFragment.extendBounds(SurveyMapFragment.this, latLng.latitude, latLng.longitude);
                    }
                    // This is checked per contour, so cancelling mid-loop stops later posts. The
                    // bounds were still extended for the contour just built.
                    if (!isCancelled())
                    {
                        post(new AddElementRunnable(polyOpts, rSurvey, l.getArea(), c.getContour(), l.getLineColor()));
                    }
                }
            }
        }

        /**
         * Does nothing if either point is null.
         */
        public final void drawDistanceLabel(Point2 mapPoint1, Point2 Point2) {
            if (mapPoint1 == null || Point2 == null) {
                return;
            }
            MarkerOptions mp = distanceLabel(mapPoint1, Point2);

            // Skips the UI post once cancelled, even though the bitmap is already built.
            if (mp != null && !isCancelled())
                post(new AddLayerRunnable(mp, mapPoint1, Point2));
        }

        /**
         * The distance and azimuth label between two points, as marker options, or null once the
         * fragment has no context.
         */
        public final MarkerOptions distanceLabel(Point2 mapPoint1, Point2 Point2) {

            float[] results = new float[2];
            // results[0] receives the distance in metres and results[1] the initial bearing in
            // degrees. The array needs at least two slots for the bearing to be written.
            Location.distanceBetween(mapPoint1.getLatitude(), mapPoint1.getLongitude(), Point2.getLatitude(), Point2.getLongitude(), results);
            Context context = getContext();
            if (context == null) {
                return null;
            }
            String distance = MapUtils.formatDistanceFloat(context, mapSettings.units, results[0], 2, true);
            // The bearing is kept as the raw float text, not formatted like the distance.
            String bearing = "" + results[1];

            // The snippet records both label lengths so the two joined strings can be split again.
            // For example, "A [1]" and "B [2]" give lengths 5 and 5, followed by "A [1]B [2]".
            String gecode11 = mapPoint1.getLabel() + " [" + mapPoint1.getId() + "]";
            String gecode22 = Point2.getLabel() + " [" + Point2.getId() + "]";

            Rect enclosing = new Rect();
            labelPaint.getTextBounds(distance, 0, distance.length(),
                    enclosing);
            // Grow the bounds vertically so descenders fit
            enclosing.inset(0,
                    (int) -labelPaint.descent());
            Bitmap bm = Bitmap.createBitmap(enclosing.width(),
                    enclosing.height(), Bitmap.Config.ARGB_8888);

            // Render the distance text into the marker bitmap
            Canvas bufferCanvas = new Canvas(bm);
            labelPaint.setTextAlign(Paint.Align.CENTER);

            bufferCanvas.drawText(distance, bufferCanvas.getWidth() / 2,
                    bufferCanvas.getHeight() - labelPaint.descent(), labelPaint);

            // Snippet: type, distance, bearing, label lengths, then both labels
            String snippet = "1,"
                    + distance + "," + bearing + "," + gecode11.length() + "," + gecode22.length() + "," + gecode11 + gecode22;

            // The marker sits at the plain average of the two endpoints' latitudes and longitudes.
            // The map offset is applied after averaging, as for route vertices.
            MarkerOptions mp = new MarkerOptions()
                    .position(MapUtils.addGoogleOffset(new LatLng((mapPoint1.getLatitude() + Point2.getLatitude()) / 2.0, (mapPoint1.getLongitude() + Point2.getLongitude()) / 2.0), mapSettings, SurveyMapFragment.useMapOffset(SurveyMapFragment.this)))
                    .icon(BitmapDescriptorFactory.fromBitmap(bm))
                    .anchor(0.5f, 1.0f).title("" + context.getString(R.string.surveymap_distazi)).rotation(results[1] + 90.0f)
                    .zIndex(5.0f).draggable(false).snippet(snippet).flat(true);
            return mp;
        }

        public ArrayList bitmaps = new ArrayList<>();
        public GoogleMap loader;

        /**
         * Builds one point marker, and a label marker when labels are shown. Both are handed to
         * the UI thread with the point's indices. Line and area callers pass ring index -1 for
         * points not in a hole.
         */
        public final void drawPointWithLabel(SurveyUnit unit, Entity entity, int itemId, Shape shape, int pointId,
                Point2 point, BitmapDescriptor icon, int pointStyle, int labelColour, Polyline line, int lineIndex, Polygon polygon,
                int pointIndex, int ringIndex) {
            // The marker sits at the transformed position, but the snippet below keeps the raw
            // stored coordinates.
            double latitude = MapUtils.addGoogleLatitude(point.getLatitude(),
                    SurveyMapFragment.getTransformation(SurveyMapFragment.this),
                    SurveyMapFragment.isTransformEnabled(SurveyMapFragment.this));
            double longitude = MapUtils.addGoogleLongitude(point.getLongitude(),
                    SurveyMapFragment.getTransformation(SurveyMapFragment.this),
                    SurveyMapFragment.isTransformEnabled(SurveyMapFragment.this));
            LatLng center = new LatLng(latitude, longitude);
            MarkerOptions labelMarker = SurveyMapFragment.isShowingLabels(SurveyMapFragment.this)
                    ? createLabelMarker(center, point.getLabel()) : null;
            MarkerOptions feature = new MarkerOptions().icon(icon).position(center)
                    .title(SurveyMapFragment.this.getString(com.velrinex.mobiletopographergis.R.string.point_sc) + " "
                            + point.getLabel())
                    .zIndex(5.0F).draggable(true);
            //The snippet carries the point's data as comma separated values
            StringBuilder builder = new StringBuilder().append("0,");
            // Locale.US keeps the decimal separator a dot, so a number can never add a comma to
            // the comma separated snippet.
            Locale locale = Locale.US;
            // Snippet layout: type tag, latitude, longitude, altitude, height, point style,
            // label colour, then the lengths of the unit, entity and shape names, then the three
            // names joined with no separator. The lengths are the only way to split the names
            // apart, and names may hold commas. For unit "A1", entity "Road" and shape "Edge" the
            // tail reads "2,4,4,A1RoadEdge".
            MarkerOptions pointMarker = feature.snippet(builder.append(String.format(locale, "%.8f", point.getLatitude())).append(",")
                    .append(String.format(locale, "%.8f", point.getLongitude())).append(",")
                    .append(point.getAltitude() == Double.NaN ? "NaN"
                            : String.format(locale, "%.8f", point.getAltitude()))
                    .append(",")
                    .append(point.getHeight() != Double.NaN ? String.format(locale, "%.8f", point.getHeight())
                            : "NaN")
                    .append(",").append(pointStyle).append(",").append(labelColour).append(",")
                    .append(unit.getLabel().length()).append(",")
                    .append(entity.getLabel().length()).append(",").append(shape.getLabel().length()).append(",")
                    .append(unit.getLabel())
                    .append(entity.getLabel()).append(shape.getLabel()).toString()).infoWindowAnchor(0.5F, 0.5F).anchor(0.5F, 0.5F);
            // Once the task is cancelled nothing more is posted to the UI thread, and the bounds
            // are not widened for points that were never shown.
            if (!isCancelled()) {
                post(new AddFeatureRunnable(pointMarker, center, unit, entity,
                        itemId, shape, pointId, point, line, lineIndex, polygon, pointIndex, ringIndex, labelMarker));
                SurveyMapFragment.extendBounds(SurveyMapFragment.this, latitude, longitude);
            }
        }

        /**
         * Type 4 entities become polygons. All other types go through drawFeatures, which splits
         * items into lines and points.
         */
        public final void drawEntity(SurveyUnit unit, SurveyEntity sSE) {
            int lineColour = sSE.getLineColor();
            int fillColour = sSE.getFillColor();
            // The line and label paints are shared across entities. Their colours must be set
            // here, before this entity's labels are rendered.
            SurveyMapFragment.getLinePaint(SurveyMapFragment.this).setColor(lineColour);
            SurveyMapFragment.getLabelPaint(SurveyMapFragment.this).setColor(sSE.getMarkerColor());
            BitmapDescriptor icon = sSE.getIcon(SurveyMapFragment.this.getResources());
            //Type 4 entities are drawn as areas
            if (sSE.getEntity().getType() == 4) {
                drawArea(unit, sSE, icon, lineColour, fillColour, sSE.getMarkerDrawableId(), sSE.getMarkerColor());
            } else {
                drawFeatures(unit, sSE, icon, lineColour, sSE.getMarkerDrawableId(), sSE.getMarkerColor());
            }
        }

        /**
         * Same marker and snippet as drawPointWithLabel. The label marker is built but not passed
         * on, and the marker is posted through RemoveLayerRunnable.
         */
        public final void drawPoint(SurveyUnit unit, Entity entity, int itemId, Shape shape, int pointId,
                Point2 point, BitmapDescriptor icon, int pointStyle, int labelColour, Polyline line, int lineIndex, Polygon polygon,
                int pointIndex, int ringIndex) {
            double latitude = MapUtils.addGoogleLatitude(point.getLatitude(),
                    SurveyMapFragment.getTransformation(SurveyMapFragment.this),
                    SurveyMapFragment.isTransformEnabled(SurveyMapFragment.this));
            double longitude = MapUtils.addGoogleLongitude(point.getLongitude(),
                    SurveyMapFragment.getTransformation(SurveyMapFragment.this),
                    SurveyMapFragment.isTransformEnabled(SurveyMapFragment.this));
            LatLng center = new LatLng(latitude, longitude);
            if (SurveyMapFragment.isShowingLabels(SurveyMapFragment.this)) {
                createLabelMarker(center, point.getLabel());
            }
            MarkerOptions feature = new MarkerOptions().icon(icon).position(center)
                    .title(SurveyMapFragment.this.getString(com.velrinex.mobiletopographergis.R.string.point_sc) + " "
                            + point.getLabel())
                    .zIndex(5.0F).draggable(false);
            StringBuilder builder = new StringBuilder().append("0,");
            Locale locale = Locale.US;
            MarkerOptions pointMarker = feature.snippet(builder.append(String.format(locale, "%.8f", point.getLatitude())).append(",")
                    .append(String.format(locale, "%.8f", point.getLongitude())).append(",")
                    .append(point.getAltitude() == Double.NaN ? "NaN"
                            : String.format(locale, "%.8f", point.getAltitude()))
                    .append(",")
                    .append(point.getHeight() != Double.NaN ? String.format(locale, "%.8f", point.getHeight())
                            : "NaN")
                    .append(",").append(pointStyle).append(",").append(labelColour).append(",")
                    .append(unit.getLabel().length()).append(",")
                    .append(entity.getLabel().length()).append(",").append(shape.getLabel().length()).append(",")
                    .append(unit.getLabel())
                    .append(entity.getLabel()).append(shape.getLabel()).toString()).infoWindowAnchor(0.5F, 0.5F).anchor(0.5F, 0.5F);
            if (!isCancelled()) {
                post(new RemoveLayerRunnable(pointMarker));
                SurveyMapFragment.extendBounds(SurveyMapFragment.this, latitude, longitude);
            }
        }

        /**
         * Builds one open polyline through the item's points in order. Unlike an area, the last
         * point is not joined back to the first.
         */
        public final void drawLine(SurveyUnit unit, SurveyEntity sSE, PointGroupItem srli, int lineColour, BitmapDescriptor icon,
                int pointStyle, int labelColour) {
            PolylineOptions polyline = new PolylineOptions();
            // When stroke is disabled the width is 0.
            polyline.width(SurveyMapFragment.isStrokeEnabled(SurveyMapFragment.this)
                    ? SurveyMapFragment.this.getResources()
                    .getDimensionPixelSize(com.velrinex.mobiletopographergis.R.dimen.maplinethickness) : 0.0F);
            polyline.color(lineColour);
            polyline.zIndex(5.0F);
            // This is only advanced while segments are shown, so the first iteration never uses
            // the null value.
            Point2 previousPoint = null;
            for (int i = 0; i < srli.getPoints().size(); i++) {
                Point2 s = srli.getPoints().get(i).getPoint();
                LatLng center = MapUtils.addGoogleOffset(new LatLng(s.getLatitude(), s.getLongitude()),
                        SurveyMapFragment.getTransformation(SurveyMapFragment.this),
                        SurveyMapFragment.isTransformEnabled(SurveyMapFragment.this));
                // Point mode 2 draws plain markers. Every other mode goes through
                // drawPointWithLabel.
                if (SurveyMapFragment.isShowingPoints(SurveyMapFragment.this)
                        && srli.getPoints().get(i).isShow()) {
                    if (SurveyMapFragment.getPointMode(SurveyMapFragment.this) == 2) {
                        drawPoint(unit, sSE.getEntity(), (int) srli.getShape().getId(), srli.getShape(),
                                srli.getPoints().get(i).getId(),
                                srli.getPoints().get(i).getPoint(), icon,
                                pointStyle, labelColour, null, i, null, 0, -1);
                    } else {
                        drawPointWithLabel(unit, sSE.getEntity(), (int) srli.getShape().getId(), srli.getShape(),
                                srli.getPoints().get(i).getId(),
                                srli.getPoints().get(i).getPoint(), icon,
                                pointStyle, labelColour, null, i, null, 0, -1);
                    }
                } else {
                    // With points hidden the vertex still widens the bounds, so the camera framing
                    // covers the whole line.
                    SurveyMapFragment.extendBounds(SurveyMapFragment.this, center.latitude, center.longitude);
                }
                polyline.add(center);
                // Segments join each point to the previous one, starting from the second point.
                if (SurveyMapFragment.isShowingSegments(SurveyMapFragment.this)) {
                    if (i != 0) {
                        drawDistanceLabel(previousPoint, s);
                    }
                    previousPoint = s;
                }
            }
            // The route is posted after every vertex has been added, so the UI thread receives a
            // complete polyline.
            post(new AddRouteRunnable(polyline, unit, sSE, srli, lineColour));
        }

        /**
         * Reference point snippets use tag 2. They carry only two name lengths, the unit and the
         * plan owner, in place of three.
         */
        public final void drawReferencePoints(SurveyPlan surveyPlan, String unitName) {
            BitmapDescriptor icon = surveyPlan.getMarkerIcon(SurveyMapFragment.this.getResources());
            if (surveyPlan.getRefPointCount() > 0) {
                for (ReferencePoint refPoint : surveyPlan.getRefPoints()) {
                    LatLng center = MapUtils.addGoogleOffset(new LatLng(refPoint.getLatitude(), refPoint.getLongitude()),
                            SurveyMapFragment.getTransformation(SurveyMapFragment.this),
                            SurveyMapFragment.isTransformEnabled(SurveyMapFragment.this));
                    MarkerOptions feature = new MarkerOptions().icon(icon).position(center)
                            .title("" + SurveyMapFragment.this.getString(com.velrinex.mobiletopographergis.R.string.refpoint_sc))
                            .zIndex(5.0F).draggable(false);
                    StringBuilder builder = new StringBuilder().append("2,");
                    Locale locale = Locale.US;
                    StringBuilder coordinates = builder.append(String.format(locale, "%.8f", refPoint.getLatitude()))
                            .append(",").append(String.format(locale, "%.8f", refPoint.getLongitude())).append(",");
                    double elevation = refPoint.getAltitude();
                    String height = "NaN";
                    StringBuilder withElevation = coordinates.append(elevation == Double.NaN ? "NaN"
                            : String.format(locale, "%.8f", refPoint.getAltitude())).append(",");
                    if (refPoint.getHeight() != Double.NaN) {
                        height = String.format(locale, "%.8f", refPoint.getHeight());
                    }
                    // Height is read once here, and the formatted value or "NaN" is appended in
                    // the same slot as for survey points.
                    MarkerOptions pointMarker = feature.snippet(withElevation.append(height).append(",")
                            .append(surveyPlan.getMarkerDrawableId()).append(",").append(surveyPlan.getMarkerColor())
                            .append(",").append(unitName.length()).append(",")
                            .append(surveyPlan.getArea().getLabel().length()).append(",")
                            .append(unitName).append(surveyPlan.getArea().getLabel()).toString())
                            .infoWindowAnchor(0.5F, 0.5F).anchor(0.5F, 0.5F);
                    if (!isCancelled()) {
                        post(new RemoveLayerRunnable(pointMarker));
                        SurveyMapFragment.extendBounds(SurveyMapFragment.this, center.latitude, center.longitude);
                    }
                }
            }
        }

        public final void drawFeatures(SurveyUnit unit, SurveyEntity sSE, BitmapDescriptor icon, int lineColour, int pointStyle,
                int labelColour) {
            // Hidden items are skipped entirely and do not widen the bounds.
            for (PointGroupItem srli : sSE.getShapes()) {
                if (srli.isShow()) {
                    //Type 3 shapes are drawn as lines, the others as points
                    if (srli.getShape().getType() != 3) {
                        if (SurveyMapFragment.isShowingPoints(SurveyMapFragment.this)) {
                            for (ShapePoint sp : srli.getPoints()) {
                                if (sp.isShow()) {
                                    drawPointWithLabel(unit, sSE.getEntity(), (int) srli.getShape().getId(), srli.getShape(),
                                            sp.getId(), sp.getPoint(), icon, pointStyle, labelColour, null, 0, null,
                                            0, -1);
                                }
                            }
                        }
                    } else {
                        drawLine(unit, sSE, srli, lineColour, icon, pointStyle, labelColour);
                    }
                }
            }
        }

        /**
         * Draws an area entity as one polygon per outer ring, with later rings as its holes. Point
         * markers and edge segments are drawn per vertex when those layers are on.
         */
        public final void drawArea(SurveyUnit unit, SurveyEntity sSE, BitmapDescriptor icon, int lineColour, int fillColour,
                int pointStyle, int labelColour) {
            PolygonOptions polygon = new PolygonOptions();
            Point2 firstPoint = null;
            Point2 previousPoint = null;
            PointGroupItem previousItem = null;
            // This numbers the holes since the last outer ring, starting at 1. Vertices of an
            // outer ring pass -1 as their ring index instead.
            int groupID = 0;
            // This counts the vertex markers drawn for the current outer ring and its holes. It
            // restarts at each outer ring.
            int featureIndex = 0;
            // This is set only after an outer ring adds at least one vertex. An outer ring with no
            // points is therefore never posted, and neither are the holes that follow it.
            boolean hasOuterRing = false;
            for (PointGroupItem srli : sSE.getShapes()) {
                // Container 0 (an outer ring) starts a new outer polygon. Every following item
                // with container 1 becomes a hole in that polygon until the next container 0 item.
                if (srli.getContainer() == 0) {
                    //It's an outer polygon, post the previous one first
                    if (hasOuterRing && !isCancelled()) {
                        post(new AddIndirectRunnable(polygon, unit, sSE,
                                previousItem, lineColour, featureIndex));
                    }
                    polygon = new PolygonOptions();
                    polygon.strokeColor(lineColour);
                    polygon.strokeWidth(SurveyMapFragment.isStrokeEnabled(SurveyMapFragment.this)
                            ? SurveyMapFragment.this.getResources()
                            .getDimensionPixelSize(com.velrinex.mobiletopographergis.R.dimen.maplinethickness)
                            : 0.0F);
                    polygon.fillColor(SurveyMapFragment.isFillEnabled(SurveyMapFragment.this) ? fillColour
                            : ContextCompat.getColor(SurveyMapFragment.this.getContext(), android.R.color.transparent));
                    polygon.zIndex(5.0F);
                    // Both counters restart only after the previous polygon has been posted with
                    // its own values.
                    featureIndex = 0;
                    hasOuterRing = false;
                    for (int i = 0; i < srli.getPoints().size(); i++) {
                        Point2 s = srli.getPoints().get(i).getPoint();
                        LatLng center = MapUtils.addGoogleOffset(new LatLng(s.getLatitude(), s.getLongitude()),
                                SurveyMapFragment.getTransformation(SurveyMapFragment.this),
                                SurveyMapFragment.isTransformEnabled(SurveyMapFragment.this));
                        polygon.add(center);
                        if (SurveyMapFragment.isShowingPoints(SurveyMapFragment.this)) {
                            if (srli.getPoints().get(i).isShow()) {
                                drawPointWithLabel(unit, sSE.getEntity(), (int) srli.getShape().getId(), srli.getShape(),
                                        srli.getPoints().get(i).getId(),
                                        srli.getPoints().get(i).getPoint(), icon, pointStyle,
                                        labelColour, null, 0, null, i, -1);
                                featureIndex++;
                            }
                        } else {
                            SurveyMapFragment.extendBounds(SurveyMapFragment.this, center.latitude,
                                    center.longitude);
                        }
                        if (SurveyMapFragment.isShowingSegments(SurveyMapFragment.this)) {
                            if (i == 0) {
                                firstPoint = s;
                                previousPoint = firstPoint;
                            } else {
                                drawDistanceLabel(previousPoint, s);
                                previousPoint = s;
                            }
                        }
                        // Set inside the vertex loop, so it stays false when the ring has no
                        // points.
                        hasOuterRing = true;
                    }
                    //Add the final segment
                    if (SurveyMapFragment.isShowingSegments(SurveyMapFragment.this)) {
                        drawDistanceLabel(previousPoint, firstPoint);
                    }
                    previousItem = srli;
                    // The next hole after this outer ring will be numbered 1.
                    groupID = 0;
                } else {
                    //handle inner polygons
                    groupID++;
                    // Hole vertices are collected first and handed to the polygon as one ring.
                    ArrayList<LatLng> listII = new ArrayList<>();
                    for (int j = 0; j < srli.getPoints().size(); j++) {
                        Point2 s = srli.getPoints().get(j).getPoint();
                        listII.add(MapUtils.addGoogleOffset(new LatLng(s.getLatitude(), s.getLongitude()),
                                SurveyMapFragment.getTransformation(SurveyMapFragment.this),
                                SurveyMapFragment.isTransformEnabled(SurveyMapFragment.this)));
                        if (SurveyMapFragment.isShowingPoints(SurveyMapFragment.this)
                                && srli.getPoints().get(j).isShow()) {
                            drawPointWithLabel(unit, sSE.getEntity(), (int) srli.getShape().getId(), srli.getShape(),
                                    srli.getPoints().get(j).getId(),
                                    srli.getPoints().get(j).getPoint(), icon, pointStyle,
                                    labelColour, null, 0, null, j, groupID);
                            featureIndex++;
                        }
                        if (SurveyMapFragment.isShowingSegments(SurveyMapFragment.this)) {
                            if (j == 0) {
                                firstPoint = s;
                                previousPoint = firstPoint;
                            } else {
                                drawDistanceLabel(previousPoint, s);
                                previousPoint = s;
                            }
                        }
                    }
                    polygon.addHole(listII); //Add the inner boundary ring
                    if (SurveyMapFragment.isShowingSegments(SurveyMapFragment.this)) {
                        drawDistanceLabel(previousPoint, firstPoint);
                    }
                }
            }
            // The last polygon has no following ring 0 item to trigger its post, so it is posted
            // here.
            if (hasOuterRing && !isCancelled()) {
                post(new AddIndirectRunnable(polygon, unit, sSE, previousItem,
                        lineColour, featureIndex));
            }
        }

        /**
         * Walks the survey depth first: its visible entities, then its plans and reference points,
         * then each visible subsurvey. A hidden subsurvey hides all of its descendants as well.
         */
        public final void loadSurvey(Survey survey) {
            for (SurveyEntity sSE : survey.getEntities()) {
                if (sSE.isShow()) {
                    drawEntity(survey.getSurveyInfo(), sSE);
                }
            }
            // The plan list is only walked when at least one of the two plan layers is on.
            if (SurveyMapFragment.isShowingPlans(SurveyMapFragment.this)
                    || SurveyMapFragment.isShowingReferencePoints(SurveyMapFragment.this)) {
                for (SurveyPlan surveyPlan : survey.getAreas()) {
                    if (SurveyMapFragment.isShowingPlans(SurveyMapFragment.this)) {
                        // Plans take the unit of the fragment's survey. Reference points take the
                        // unit name of the survey being walked.
                        drawRoutes(surveyPlan, SurveyMapFragment.getSurvey(SurveyMapFragment.this).getSurveyInfo());
                    }
                    if (SurveyMapFragment.isShowingReferencePoints(SurveyMapFragment.this)) {
                        drawReferencePoints(surveyPlan, survey.getSurveyInfo().getLabel());
                    }
                }
            }
            for (Survey child : survey.getSubsurveys()) {
                if (child.isShow()) {
                    loadSurvey(child);
                }
            }
        }

        /**
         * AsyncTask calls this on the UI thread, and only when the task was not cancelled. The
         * map now shows the survey, so no redraw is pending any more.
         */
        @Override
        public void onPostExecute(Void v) {
            super.onPostExecute(v);
            SurveyMapFragment.setNeedsRedraw(SurveyMapFragment.this, false);
            SurveyMapFragment.onSurveyLoaded(SurveyMapFragment.this);
        }

        /**
         * Renders the label text into a bitmap for a marker. Anchor (0.5, 1.0) puts the bottom
         * centre of the bitmap on the point. A label that measures no width gets a bitmap one pixel
         * wide, because Bitmap.createBitmap rejects a zero width.
         */
        public final MarkerOptions createLabelMarker(LatLng position, String label) {
            Rect bound = new Rect();
            SurveyMapFragment.getLabelPaint(SurveyMapFragment.this).getTextBounds(label, 0, label.length(), bound);
            //Make room for the descenders
            bound.inset(0, (int) -SurveyMapFragment.getLabelPaint(SurveyMapFragment.this).descent());
            // The inset grows the text bounds by the descent at top and bottom. Bounds 20 pixels
            // high with a descent of 5 give a bitmap 30 pixels high, with the baseline at 25.
            // ARGB_8888 keeps the area outside the glyphs transparent.
            Bitmap labelBitmap = Bitmap.createBitmap(Math.max(1, bound.width()), bound.height(), Bitmap.Config.ARGB_8888);
            Canvas bitmapCanvas = new Canvas(labelBitmap);
            SurveyMapFragment.getLabelPaint(SurveyMapFragment.this).setTextAlign(Paint.Align.CENTER);
            // The baseline sits one descent above the bottom edge, so descenders stay inside the
            // bitmap.
            bitmapCanvas.drawText(label, bitmapCanvas.getWidth() / 2,
                    bitmapCanvas.getHeight() - SurveyMapFragment.getLabelPaint(SurveyMapFragment.this).descent(),
                    SurveyMapFragment.getLabelPaint(SurveyMapFragment.this));
            return new MarkerOptions().position(position).zIndex(5.0F).icon(BitmapDescriptorFactory.fromBitmap(labelBitmap)).anchor(0.5F, 1.0F);
        }

        @Override
        public Void doInBackground(Survey... surveys) {
            // Only the first survey argument is loaded. Subsurveys are reached by recursion.
            loadSurvey(surveys[0]);
            return null;
        }
}

    // class to handle the information windows on the map
    public class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        /**
         * Holds the most recently built popup view; every call to getInfoContents replaces it.
         */
        public View infoView = null;

        public MarkerInfoWindowAdapter() {}

        public int getInfoWindowHeight() {
            return infoView == null ? 0 : infoView.getHeight();
        }

        /**
         * Builds the popup for one map object from its info string, shaped "<type>,<data>".
         * Returns null when the object has no info or the type is not 0 to 7. The layout is
         * inflated fresh on every call, so rows hidden for one object never carry over to the
         * next. Each case therefore hides only the rows it does not use; rows it leaves alone keep
         * the layout's own defaults.
         */
        @Override
        public View getInfoContents(Marker Polyline) {
            // Objects without info get no custom popup.
            if (Polyline.getSnippet() == null) {
                return null;
            }
            // Getting view from the layout file
            infoView = getLayoutInflater().inflate(R.layout.myinfowindow, null);

            ((TextView) infoView.findViewById(R.id.title)).setText(Polyline.getTitle());
            // the marker info holds the object type followed by its comma-separated data
            String[] parts = Polyline.getSnippet().split(",", 2);

            // The type prefix must parse as an integer; a non-numeric prefix throws
            // NumberFormatException instead of reaching the default branch. Splitting with limit 2
            // keeps every comma after the type inside parts[1]; each case then splits that again.
            switch (Integer.valueOf(parts[0])) {
                // Field layout: [0] and [1] coordinates, [2] and [3] numbers or "NaN", [4]
                // drawable resource id, [5] tint colour, [6] to [8] name lengths, [9] the three
                // names joined together.
                case 0:
                    // single point
                    String[] vals = parts[1].split(",");
                    // The "NaN" check maps a literal NaN field straight to Double.NaN, so a point
                    // missing those values can still be built and formatted.
                    FullPoint fp = new FullPoint(1, getSettings(SurveyMapFragment.this).crsCode, Polyline.getTitle(), Double.valueOf(vals[0]), Double.valueOf(vals[1]), vals[2].equals("NaN") ? Double.NaN : Double.valueOf(vals[2]), vals[3].equals("NaN") ? Double.NaN : Double.valueOf(vals[3]));
                    int iconSize = getResources().getDimensionPixelSize(R.dimen.mapmarkersize);
                    // The icon and tint come as decimal integers. The tint is a packed colour int
                    // written signed, so a fully opaque colour arrives as a negative number; an
                    // unsigned value above Integer.MAX_VALUE would throw here.
                    Drawable icon = VectorDrawableCompat.create(getResources(), Integer.valueOf(vals[4]), null);
                    // Every marker icon is forced to the same square size taken from
                    // mapmarkersize, whatever the drawable's own size.
                    icon.setBounds(0, 0, iconSize, iconSize);
                    icon.setTint(Integer.valueOf(vals[5]));
                    ((ImageView) infoView.findViewById(R.id.IV_marker)).setImageDrawable(icon);
                    ((TextView) infoView.findViewById(R.id.TVl1l)).setText(R.string.lat);
                    ((TextView) infoView.findViewById(R.id.TVl1t)).setText(fp.formatPhi());
                    ((TextView) infoView.findViewById(R.id.TVl2l)).setText(R.string.lon);
                    ((TextView) infoView.findViewById(R.id.TVl2t)).setText(fp.formatLambda());
                    ((TextView) infoView.findViewById(R.id.TVl3l)).setText(R.string.alt);
                    ((TextView) infoView.findViewById(R.id.TVl3t)).setText(fp.formatAlt(getContext(), getSettings(SurveyMapFragment.this).units, true));
                    ((TextView) infoView.findViewById(R.id.TVl4l)).setText(R.string.x);
                    ((TextView) infoView.findViewById(R.id.TVl4t)).setText(fp.formatFullCoordinate(getContext(), getSettings(SurveyMapFragment.this).unitsEnz, true));
                    ((TextView) infoView.findViewById(R.id.TVl5l)).setText(R.string.y);
                    ((TextView) infoView.findViewById(R.id.TVl5t)).setText(fp.formatGy(getContext(), getSettings(SurveyMapFragment.this).unitsEnz, true));
                    ((TextView) infoView.findViewById(R.id.TVl6l)).setText(R.string.z);
                    ((TextView) infoView.findViewById(R.id.TVl6t)).setText(fp.formatGz(getContext(), getSettings(SurveyMapFragment.this).unitsEnz, true));
                    ((TextView) infoView.findViewById(R.id.TVl7l)).setText(R.string.height);
                    ((TextView) infoView.findViewById(R.id.TVl7t)).setText(fp.formatHeight(getContext(), getSettings(SurveyMapFragment.this).units, true));
                    ((TextView) infoView.findViewById(R.id.TVl8l)).setText(R.string.survey_sc);
                    ((TextView) infoView.findViewById(R.id.TVl8t)).setText(vals[9].substring(0, Integer.valueOf(vals[6])));
                    ((TextView) infoView.findViewById(R.id.TVl9l)).setText(R.string.entity_sc);
                    ((TextView) infoView.findViewById(R.id.TVl9t)).setText(vals[9].substring(Integer.valueOf(vals[6]), Integer.valueOf(vals[6]) + Integer.valueOf(vals[7])));
                    ((TextView) infoView.findViewById(R.id.TVl10l)).setText(R.string.shape_sc);
                    ((TextView) infoView.findViewById(R.id.TVl10t)).setText(vals[9].substring(Integer.valueOf(vals[6]) + Integer.valueOf(vals[7]), Integer.valueOf(vals[6]) + Integer.valueOf(vals[7]) + Integer.valueOf(vals[8])));
                    // All ten rows are used for a point; only the click hint is hidden. The names
                    // below are cut from vals[9] by the lengths in vals[6], vals[7] and vals[8].
                    // For example, lengths 3, 4, 5 and "ABCDEFGHIJKL" give survey "ABC", entity
                    // "DEFG" and shape "HIJKL". The lengths must add up to no more than the joined
                    // string, or substring throws.
                    infoView.findViewById(R.id.TVclick).setVisibility(View.GONE);
                    break;
                // Measurement fields: [0] distance shown as given, [1] azimuth in degrees, [2] and
                // [3] name lengths, [4] both point names joined, "from" first.
                case 1:
                    // distance/azimuth measurement
                    String[] msrm = parts[1].split(",");
                    // The icon is a fixed drawable with no tint, so this record carries no colour
                    // field.
                    Drawable iconMsrm = VectorDrawableCompat.create(getResources(), R.drawable.distazi, null);
                    iconSize = getResources().getDimensionPixelSize(R.dimen.mapmarkersize);
                    iconMsrm.setBounds(0, 0, iconSize, iconSize);
                    ((ImageView) infoView.findViewById(R.id.IV_marker)).setImageDrawable(iconMsrm);
                    ((TextView) infoView.findViewById(R.id.TVl1l)).setText(getString(R.string.surveymap_pointfromto, getText(R.string.surveymap_pointfrom)));
                    ((TextView) infoView.findViewById(R.id.TVl1t)).setText(isForward(SurveyMapFragment.this) ? msrm[4].substring(0, Integer.valueOf(msrm[2])) :
                            msrm[4].substring(Integer.valueOf(msrm[2]), Integer.valueOf(msrm[2]) + Integer.valueOf(msrm[3])));
                    ((TextView) infoView.findViewById(R.id.TVl2l)).setText(getString(R.string.surveymap_pointfromto, getText(R.string.surveymap_pointto)));
                    ((TextView) infoView.findViewById(R.id.TVl2t)).setText(isForward(SurveyMapFragment.this) ? msrm[4].substring(Integer.valueOf(msrm[2]), Integer.valueOf(msrm[2]) + Integer.valueOf(msrm[3])) :
                            msrm[4].substring(0, Integer.valueOf(msrm[2])));
                    ((ViewGroup.MarginLayoutParams) infoView.findViewById(R.id.TVl3l).getLayoutParams()).setMargins(0, getResources().getDimensionPixelSize(R.dimen.mapinfodivider), 0, 0);
                    ((TextView) infoView.findViewById(R.id.TVl3l)).setText(R.string.distance_sc);
                    ((ViewGroup.MarginLayoutParams) infoView.findViewById(R.id.TVl3t).getLayoutParams()).setMargins(0, getResources().getDimensionPixelSize(R.dimen.mapinfodivider), 0, 0);
                    ((TextView) infoView.findViewById(R.id.TVl3t)).setText(msrm[0]);
                    ((TextView) infoView.findViewById(R.id.TVl4l)).setText(R.string.azimuth_sc);
                    ((TextView) infoView.findViewById(R.id.TVl4t)).setText("" + normalizeAngle(SurveyMapFragment.this, Float.valueOf(msrm[1]) + (isForward(SurveyMapFragment.this) ? 0 : 180)) + "\u00b0");
                    // When isForward is false, the from and to names are swapped and the azimuth
                    // gets 180 added before normalizeAngle. For example, 30 becomes 210 and 300
                    // becomes 480 before normalizing. Rows 5 to 10 are unused. The click hint is
                    // left as the layout sets it. The row 3 margins add a divider gap between the
                    // names and the values.
                    infoView.findViewById(R.id.TVl5l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl5t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl6l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl6t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl7l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl7t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl8l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl8t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl9l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl9t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl10l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl10t).setVisibility(View.GONE);
                    break;
                // Area vertex: like type 0, but only two names, survey and area. Their lengths are
                // in [6] and [7], and the joined names are in [8].
                case 2:
                    // single point of an area
                    String[] vals_f = parts[1].split(",");
                    // Same NaN handling as type 0; "NaN" fields become Double.NaN.
                    FullPoint fpf = new FullPoint(1, getSettings(SurveyMapFragment.this).crsCode, Polyline.getTitle(), Double.valueOf(vals_f[0]), Double.valueOf(vals_f[1]), vals_f[2].equals("NaN") ? Double.NaN : Double.valueOf(vals_f[2]), vals_f[3].equals("NaN") ? Double.NaN : Double.valueOf(vals_f[3]));
                    int iconSizef = getResources().getDimensionPixelSize(R.dimen.mapmarkersize);
                    Drawable iconf = VectorDrawableCompat.create(getResources(), Integer.valueOf(vals_f[4]), null);
                    iconf.setBounds(0, 0, iconSizef, iconSizef);
                    iconf.setTint(Integer.valueOf(vals_f[5]));
                    ((ImageView) infoView.findViewById(R.id.IV_marker)).setImageDrawable(iconf);
                    ((TextView) infoView.findViewById(R.id.TVl1l)).setText(R.string.lat);
                    ((TextView) infoView.findViewById(R.id.TVl1t)).setText(fpf.formatPhi());
                    ((TextView) infoView.findViewById(R.id.TVl2l)).setText(R.string.lon);
                    ((TextView) infoView.findViewById(R.id.TVl2t)).setText(fpf.formatLambda());
                    ((TextView) infoView.findViewById(R.id.TVl3l)).setText(R.string.alt);
                    ((TextView) infoView.findViewById(R.id.TVl3t)).setText(fpf.formatAlt(getContext(), getSettings(SurveyMapFragment.this).units, true));
                    ((TextView) infoView.findViewById(R.id.TVl4l)).setText(R.string.x);
                    ((TextView) infoView.findViewById(R.id.TVl4t)).setText(fpf.formatFullCoordinate(getContext(), getSettings(SurveyMapFragment.this).unitsEnz, true));
                    ((TextView) infoView.findViewById(R.id.TVl5l)).setText(R.string.y);
                    ((TextView) infoView.findViewById(R.id.TVl5t)).setText(fpf.formatGy(getContext(), getSettings(SurveyMapFragment.this).unitsEnz, true));
                    ((TextView) infoView.findViewById(R.id.TVl6l)).setText(R.string.z);
                    ((TextView) infoView.findViewById(R.id.TVl6t)).setText(fpf.formatGz(getContext(), getSettings(SurveyMapFragment.this).unitsEnz, true));
                    ((TextView) infoView.findViewById(R.id.TVl7l)).setText(R.string.height);
                    ((TextView) infoView.findViewById(R.id.TVl7t)).setText(fpf.formatHeight(getContext(), getSettings(SurveyMapFragment.this).units, true));
                    ((TextView) infoView.findViewById(R.id.TVl8l)).setText(R.string.survey_sc);
                    ((TextView) infoView.findViewById(R.id.TVl8t)).setText(vals_f[8].substring(0, Integer.valueOf(vals_f[6])));
                    ((TextView) infoView.findViewById(R.id.TVl9l)).setText(R.string.area_sc);
                    ((TextView) infoView.findViewById(R.id.TVl9t)).setText(vals_f[8].substring(Integer.valueOf(vals_f[6]), Integer.valueOf(vals_f[6]) + Integer.valueOf(vals_f[7])));
                    // Only a survey and an area name exist here, so row 10 and the click hint are
                    // hidden.
                    infoView.findViewById(R.id.TVl10l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl10t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVclick).setVisibility(View.GONE);
                    break;
                // Area fields: [0] enclosed area, [1] hole count, [2] area of holes, [3] net area,
                // [4] tint, [5] to [7] name lengths, [8] survey, entity and shape names joined.
                case 3:
                    // area
                    String[] areas = parts[1].split(",");
                    int iconArea = getResources().getDimensionPixelSize(R.dimen.mapmarkersize);
                    // The icon is the fixed area drawable, tinted with the colour in [4].
                    Drawable iconArr = VectorDrawableCompat.create(getResources(), R.drawable.area, null);
                    iconArr.setBounds(0, 0, iconArea, iconArea);
                    iconArr.setTint(Integer.valueOf(areas[4]));
                    ((ImageView) infoView.findViewById(R.id.IV_marker)).setImageDrawable(iconArr);
                    ((TextView) infoView.findViewById(R.id.TVl1l)).setText(R.string.surveymap_enclosedarea_sc);
                    ((TextView) infoView.findViewById(R.id.TVl1t)).setText(MapUtils.formatArea(getContext(), getSettings(SurveyMapFragment.this).units, Double.valueOf(areas[0]), 3, true));
                    ((TextView) infoView.findViewById(R.id.TVl2l)).setText(R.string.surveymap_numberofholes_sc);
                    ((TextView) infoView.findViewById(R.id.TVl2t)).setText("" + Integer.valueOf(areas[1]));
                    ((TextView) infoView.findViewById(R.id.TVl3l)).setText(R.string.surveymap_areaofholes_sc);
                    ((TextView) infoView.findViewById(R.id.TVl3t)).setText(MapUtils.formatArea(getContext(), getSettings(SurveyMapFragment.this).units, Double.valueOf(areas[2]), 3, true));
                    ((TextView) infoView.findViewById(R.id.TVl4l)).setText(R.string.surveymap_netareaofpolygon_sc);
                    ((TextView) infoView.findViewById(R.id.TVl4t)).setText(MapUtils.formatArea(getContext(), getSettings(SurveyMapFragment.this).units, Double.valueOf(areas[3]), 3, true));
                    // Rows 5 to 7 are unused. Rows 8 to 10 show the names, split from [8] by the
                    // lengths in [5], [6] and [7].
                    infoView.findViewById(R.id.TVl5l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl5t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl6l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl6t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl7l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl7t).setVisibility(View.GONE);
                    ((TextView) infoView.findViewById(R.id.TVl8l)).setText(R.string.survey_sc);
                    ((TextView) infoView.findViewById(R.id.TVl8t)).setText(areas[8].substring(0, Integer.valueOf(areas[5])));
                    ((TextView) infoView.findViewById(R.id.TVl9l)).setText(getResources().getText(R.string.entity) + " (" + getResources().getText(R.string.polygon) + "):");
                    ((TextView) infoView.findViewById(R.id.TVl9t)).setText(areas[8].substring(Integer.valueOf(areas[5]), Integer.valueOf(areas[5]) + Integer.valueOf(areas[6])));
                    ((TextView) infoView.findViewById(R.id.TVl10l)).setText(getResources().getText(R.string.shape) + " (" + getResources().getText(R.string.ring) + "):");
                    ((TextView) infoView.findViewById(R.id.TVl10t)).setText(areas[8].substring(Integer.valueOf(areas[5]) + Integer.valueOf(areas[6]), Integer.valueOf(areas[5]) + Integer.valueOf(areas[6]) + Integer.valueOf(areas[7])));
                    // Ring names are cut the same way as type 0, so the three lengths must fit
                    // inside [8].
                    infoView.findViewById(R.id.TVclick).setVisibility(View.GONE);
                    break;
                // Polyline fields: [0] total length, [1] number of legs, [2] leg length, [3] leg
                // start-to-end distance, [4] tint, [5] to [7] name lengths, [8] names joined.
                case 4:
                    // polyline
                    String[] lines = parts[1].split(",");
                    int iconSizePl = getResources().getDimensionPixelSize(R.dimen.mapmarkersize);
                    Drawable iconPl = VectorDrawableCompat.create(getResources(), R.drawable.polyline, null);
                    iconPl.setBounds(0, 0, iconSizePl, iconSizePl);
                    // The tint in [4] is a signed colour int, as in type 0.
                    iconPl.setTint(Integer.valueOf(lines[4]));
                    ((ImageView) infoView.findViewById(R.id.IV_marker)).setImageDrawable(iconPl);
                    ((TextView) infoView.findViewById(R.id.TVl1l)).setText(R.string.surveymap_leglength_sc);
                    ((TextView) infoView.findViewById(R.id.TVl1t)).setText(MapUtils.formatDistance(getContext(), getSettings(SurveyMapFragment.this).units, Double.valueOf(lines[2]), 2, true));
                    ((TextView) infoView.findViewById(R.id.TVl2l)).setText(R.string.surveymap_legstartend_sc);
                    ((TextView) infoView.findViewById(R.id.TVl2t)).setText(MapUtils.formatDistance(getContext(), getSettings(SurveyMapFragment.this).units, Double.valueOf(lines[3]), 2, true));
                    ((TextView) infoView.findViewById(R.id.TVl3l)).setText(R.string.surveymap_numlegs_sc);
                    ((TextView) infoView.findViewById(R.id.TVl3t)).setText("" + Integer.valueOf(lines[1]));
                    ((TextView) infoView.findViewById(R.id.TVl4l)).setText(R.string.surveymap_polylinelength_sc);
                    ((TextView) infoView.findViewById(R.id.TVl4t)).setText(MapUtils.formatDistance(getContext(), getSettings(SurveyMapFragment.this).units, Double.valueOf(lines[0]), 2, true));
                    // Rows 5 to 7 are unused. Rows 8 to 10 hold the survey, the polyline entity
                    // and the leg.
                    infoView.findViewById(R.id.TVl5l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl5t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl6l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl6t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl7l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl7t).setVisibility(View.GONE);
                    ((TextView) infoView.findViewById(R.id.TVl8l)).setText(R.string.survey_sc);
                    ((TextView) infoView.findViewById(R.id.TVl8t)).setText(lines[8].substring(0, Integer.valueOf(lines[5])));
                    ((TextView) infoView.findViewById(R.id.TVl9l)).setText(getResources().getText(R.string.entity) + " (" + getResources().getText(R.string.polyline) + "):");
                    ((TextView) infoView.findViewById(R.id.TVl9t)).setText(lines[8].substring(Integer.valueOf(lines[5]), Integer.valueOf(lines[5]) + Integer.valueOf(lines[6])));
                    ((TextView) infoView.findViewById(R.id.TVl10l)).setText(getResources().getText(R.string.shape) + " (" + getResources().getText(R.string.leg) + "):");
                    ((TextView) infoView.findViewById(R.id.TVl10t)).setText(lines[8].substring(Integer.valueOf(lines[5]) + Integer.valueOf(lines[6]), Integer.valueOf(lines[5]) + Integer.valueOf(lines[6]) + Integer.valueOf(lines[7])));
                    // Leg names are cut from [8] the same way as the area case.
                    infoView.findViewById(R.id.TVclick).setVisibility(View.GONE);
                    break;
                // Contour fields: [0] tint, [1] Z value shown as given, [2] survey name, [3] area
                // name. The fields are trimmed, so they may carry spaces after the commas.
                case 5:
                    // contour line
                    String[] contour = parts[1].split(",");
                    int iconSizeCt = getResources().getDimensionPixelSize(R.dimen.mapmarkersize);
                    Drawable iconCt = VectorDrawableCompat.create(getResources(), R.drawable.contours_color, null);
                    iconCt.setBounds(0, 0, iconSizeCt, iconSizeCt);
                    // trim() is needed here because Integer.valueOf rejects surrounding spaces.
                    iconCt.setTint(Integer.valueOf(contour[0].trim()));
                    ((ImageView) infoView.findViewById(R.id.IV_marker)).setImageDrawable(iconCt);
                    ((TextView) infoView.findViewById(R.id.TVl1l)).setText("Z:");
                    ((TextView) infoView.findViewById(R.id.TVl1t)).setText(contour[1]);
                    // Only row 1 (Z) and rows 9 and 10 (survey and area) are shown for a contour.
                    infoView.findViewById(R.id.TVl2l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl2t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl3l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl3t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl4l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl4t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl5l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl5t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl6l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl6t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl7l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl7t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl8l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl8t).setVisibility(View.GONE);
                    ((TextView) infoView.findViewById(R.id.TVl9l)).setText(R.string.survey_sc);
                    ((TextView) infoView.findViewById(R.id.TVl9t)).setText(contour[2].trim());
                    ((TextView) infoView.findViewById(R.id.TVl10l)).setText(getResources().getText(R.string.area_sc));
                    ((TextView) infoView.findViewById(R.id.TVl10t)).setText(contour[3].trim());
                    // Contours never offer the click hint.
                    infoView.findViewById(R.id.TVclick).setVisibility(View.GONE);
                    break;
                // Local point fields: [0] drawable resource id, [1] tint, [2] and [3] latitude and
                // longitude, [4] and [5] altitude and height or "NaN", [6] distance or "-", [7]
                // azimuth or "-".
                case 6:
                    // single point in local coordinates
                    String[] valf = parts[1].split(",");
                    // The point gets an empty name; the popup title comes from the marker instead.
                    FullPoint flP = new FullPoint(1, getSettings(SurveyMapFragment.this).crsCode, "", Double.valueOf(valf[2]), Double.valueOf(valf[3]), valf[4].equals("NaN") ? Double.NaN : Double.valueOf(valf[4]), valf[5].equals("NaN") ? Double.NaN : Double.valueOf(valf[5]));
                    // Latitude and longitude are shown as the raw strings from [2] and [3], not
                    // formatted by FullPoint. X, Y and Z use localDisplayFormat, while altitude
                    // and height keep displayFormat.
                    int iconSizeX = getResources().getDimensionPixelSize(R.dimen.mapmarkersize);
                    Drawable iconfX = VectorDrawableCompat.create(getResources(), Integer.valueOf(valf[0]), null);
                    iconfX.setBounds(0, 0, iconSizeX, iconSizeX);
                    iconfX.setTint(Integer.valueOf(valf[1]));
                    ((ImageView) infoView.findViewById(R.id.IV_marker)).setImageDrawable(iconfX);
                    ((TextView) infoView.findViewById(R.id.TVl1l)).setText(R.string.lat);
                    ((TextView) infoView.findViewById(R.id.TVl1t)).setText(valf[2]);
                    ((TextView) infoView.findViewById(R.id.TVl2l)).setText(R.string.lon);
                    ((TextView) infoView.findViewById(R.id.TVl2t)).setText(valf[3]);
                    ((TextView) infoView.findViewById(R.id.TVl3l)).setText(R.string.alt);
                    ((TextView) infoView.findViewById(R.id.TVl3t)).setText(flP.formatAlt(getContext(), getSettings(SurveyMapFragment.this).units, true));
                    ((TextView) infoView.findViewById(R.id.TVl4l)).setText(R.string.x);
                    ((TextView) infoView.findViewById(R.id.TVl4t)).setText(flP.formatGx(getContext(), getSettings(SurveyMapFragment.this).unitsEnz, true, true));
                    ((TextView) infoView.findViewById(R.id.TVl5l)).setText(R.string.y);
                    ((TextView) infoView.findViewById(R.id.TVl5t)).setText(flP.formatGy(getContext(), getSettings(SurveyMapFragment.this).unitsEnz, true));
                    ((TextView) infoView.findViewById(R.id.TVl6l)).setText(R.string.z);
                    ((TextView) infoView.findViewById(R.id.TVl6t)).setText(flP.formatGz(getContext(), getSettings(SurveyMapFragment.this).unitsEnz, true));
                    ((TextView) infoView.findViewById(R.id.TVl7l)).setText(R.string.height);
                    ((TextView) infoView.findViewById(R.id.TVl7t)).setText(flP.formatHeight(getContext(), getSettings(SurveyMapFragment.this).units, true));
                    // A "-" means no distance is available, so the row is hidden instead of
                    // parsing the dash.
                    if (!valf[6].equals("-")) {
                        ((TextView) infoView.findViewById(R.id.TVl8l)).setText(R.string.distance_sc);
                        ((TextView) infoView.findViewById(R.id.TVl8t)).setText(MapUtils.formatDistance(getContext(), getSettings(SurveyMapFragment.this).units, Double.valueOf(valf[6]), 8, true));
                    } else {
                        infoView.findViewById(R.id.TVl8l).setVisibility(View.GONE);
                        infoView.findViewById(R.id.TVl8t).setVisibility(View.GONE);
                    }
                    // A "-" means no azimuth; otherwise the value is shown as given with a degree
                    // sign.
                    if (!valf[7].equals("-")) {
                        ((TextView) infoView.findViewById(R.id.TVl9l)).setText(R.string.azimuth_sc);
                        ((TextView) infoView.findViewById(R.id.TVl9t)).setText(valf[7] + "\u00b0");
                    } else {
                        infoView.findViewById(R.id.TVl9l).setVisibility(View.GONE);
                        infoView.findViewById(R.id.TVl9t).setVisibility(View.GONE);
                    }
                    // Row 10 is never used for a local point.
                    infoView.findViewById(R.id.TVl10l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl10t).setVisibility(View.GONE);
                    // The hint shows only in selection mode 5 and only for markers past the first
                    // two in getMarkers. A marker missing from that list gets indexOf -1, so it
                    // never shows the hint.
                    if (getSelectionMode(SurveyMapFragment.this) == 5 && getMarkers(SurveyMapFragment.this).indexOf(Polyline) > 1) {
                        ((TextView) infoView.findViewById(R.id.TVclick)).setText(R.string.clicktoselect);
                        infoView.findViewById(R.id.TVclick).setVisibility(View.VISIBLE);
                    } else {
                        infoView.findViewById(R.id.TVclick).setVisibility(View.GONE);
                    }
                    break;
                // Parallel marker: only the icon and, in selection mode 5, the click hint are
                // shown. No field from the data is displayed.
                case 7:
                    // parallel marker
                    parts[1].split(",");
                    int iconSizeXP = getResources().getDimensionPixelSize(R.dimen.mapmarkersize);
                    Drawable iconfXP = VectorDrawableCompat.create(getResources(), R.drawable.ic_parallel_color, null);
                    iconfXP.setBounds(0, 0, iconSizeXP, iconSizeXP);
                    ((ImageView) infoView.findViewById(R.id.IV_marker)).setImageDrawable(iconfXP);
                    // All ten rows are hidden; the popup is just the title, the icon and the
                    // optional hint.
                    infoView.findViewById(R.id.TVl1l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl1t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl2l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl2t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl3l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl3t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl4l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl4t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl5l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl5t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl6l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl6t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl7l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl7t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl8l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl8t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl9l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl9t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl10l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl10t).setVisibility(View.GONE);
                    // Unlike type 6, there is no marker-index condition here; mode 5 alone shows
                    // the hint.
                    if (getSelectionMode(SurveyMapFragment.this) == 5)
                    {
                        ((TextView) infoView.findViewById(R.id.TVclick)).setText(R.string.clicktoselect);
                        infoView.findViewById(R.id.TVclick).setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        infoView.findViewById(R.id.TVclick).setVisibility(View.GONE);
                    }
                    break;
                default:
                    // Unknown types give no custom popup, the same as objects without info.
                    return null;
            }
            // The same view is also kept in infoView until the next call.
            return infoView;
        }

        /**
         * Returns 0 until infoView has been assigned, so callers can ask for the height before any
         * view exists.
         */
        public int measuredHeight() {
            View view = infoView;
            if (view != null) {
                return view.getMeasuredHeight();
            }
            return 0;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Always returns null for every marker.
            return null;
        }
}
    public double savedDouble;

    /**
     * Holds the import settings and, during processPoint, the values of the current point. Each
     * call overwrites label, latitude, zone and the other per-point fields, so one instance can
     * work on only one point at a time.
     */
    public class ImportTask extends AsyncTask {

        public boolean readNames;
        public boolean readCodes;
        public boolean readDescriptions;
        public boolean keepPoints;
        public boolean linesAsPolylines;
        public boolean keepPolylines;
        public boolean linesToPoints;
        public boolean polylinesToPoints;
        public int zone;
        public String hemisphere;
        public boolean zIsAltitude;
        public boolean singleEntity;
        public int nameColumn;
        public int codeColumn;
        public int descriptionColumn;
        public int xColumn;
        public int yColumn;
        public int coordinateFormat;
        public String coordinateUnit;
        public int zColumn;
        public int hdopColumn;
        public int vdopColumn;
        public int hAccuracyColumn;
        public int vAccuracyColumn;
        public int timeColumn;
        public int satellitesColumn;
        public String pointName;
        public String pointCode;
        public double xValue;
        public double yValue;
        public double zValue;
        public double heightValue;
        public int satellites;
        public String pointDescription;
        public double hdop;
        public ProgressBar progressBar;
        public double vdop;
        public double hAccuracy;
        public double vAccuracy;
        public long time;
        public boolean readX;
        public int lineCount;
        public boolean readY;
        public int pointCount;
        public boolean readZ;
        public boolean readHdop;
        public boolean readVdop;
        public boolean readHAccuracy;
        public boolean readVAccuracy;
        public boolean readTime;
        public boolean readSatellites;
        public boolean degreesInput;
        public boolean minutesInput;
        public boolean gradsInput;
        public boolean radiansInput;
        public int importType = 1;
        public String separator = ",";
        public int firstLine = 0;
        public int[] columnOrder = null;
        public boolean hasHeader = false;
        public boolean firstRow = true;
        public int progress = 0;
        public int lastProgress = -1;
        /**
         * Each task starts with its own empty survey, and every converted entity is appended to
         * it.
         */
        public Survey importedSurvey = new Survey();
        public ArrayList importList;
        public Bundle parameters;
        public String surveyName;

        /**
         * Only the listed values are set here. Flags such as keepPoints, linesToPoints and
         * zIsAltitude keep their Java defaults (false, 0 or null) unless assigned before the
         * import runs.
         */
        public ImportTask(int importType, String separator, int firstLine, int[] columnOrder, boolean hasHeader, ArrayList importList, Bundle parameters, String surveyName) {
            this.importType = importType;
            this.separator = separator;
            this.firstLine = firstLine;
            this.columnOrder = columnOrder;
            this.hasHeader = hasHeader;
            this.columns = importList;
            this.arguments = parameters;
            this.surveyName = surveyName;
        }

        // Turns the read DXF points, lines and polylines into survey entities, depending on the selected object type
        public final int convertDXFObjectsToGIS(ArrayList points, ArrayList lines, ArrayList polylines, Uri uri) {
            FullPoint converter = new FullPoint();
            // The output format is set once for the whole import. The input coordinate system is
            // read again from the settings for each point.
            converter.setPrefags(SurveyMapFragment.getSettings(SurveyMapFragment.this).crsCode);
            String fileName;
            try {
                // The file name only feeds the "imported from" descriptions. A null name or any
                // exception while resolving it aborts the whole conversion before any entity is
                // added.
                fileName = DocumentFile.fromSingleUri(SurveyMapFragment.this.getContext(), uri).getName();
                if (fileName == null) {
                    Log.e("MobileTopographerGIS",
                            SurveyMapFragment.getLogPrefix()
                            + " doImportFile_AT.convertDXFObjectsToGIS(): filename from uri is null!");
                    return -1;
                }
            } catch (Exception exception) {
                Log.e("MobileTopographerGIS",
                        SurveyMapFragment.getLogPrefix() + " doImportFile_AT.convertDXFObjectsToGIS(): " + exception.getMessage());
                return -1;
            }
            // The mode comes from the fragment, not from this task's importType field. Mode 0
            // makes one entity per point, mode 1 puts all points into one entity and shape, and
            // mode 2 turns polylines into shapes. Any other value adds nothing and still returns
            // 0.
            int objectType = SurveyMapFragment.getImportType(SurveyMapFragment.this);
            if (objectType != 0) {
                if (objectType != 1) {
                    if (objectType == 2) {
                        // Clearing happens before the lines are appended, so with keepPolylines
                        // off only polylines made from single lines remain.
                        if (!keepPolylines) {
                            polylines.clear();
                        }
                        if (linesAsPolylines) {
                            // Each DXF line becomes a two-vertex polyline from start to end and
                            // keeps the line's layer. It is appended after any kept polylines, so
                            // its index continues their numbering.
                            for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
                                polylines.add(new DxfPolylineEntity());
                                ((DxfPolylineEntity) polylines.get(polylines.size() - 1)).vertices.add(((DxfLineEntity) lines.get(lineIndex)).start);
                                ((DxfPolylineEntity) polylines.get(polylines.size() - 1)).vertices.add(((DxfLineEntity) lines.get(lineIndex)).end);
                                ((DxfPolylineEntity) polylines.get(polylines.size() - 1)).layer = ((DxfLineEntity) lines.get(lineIndex)).layer;
                            }
                        }
                        if (singleEntity) {
                            // One shared entity for all polylines, named after the template
                            // without an index suffix.
                            ArrayList entities = importedSurvey.getEntities();
                            String entityName = SurveyMapFragment.getTemplateEntity(SurveyMapFragment.this).getEntity().getLabel();
                            String entityDescription = SurveyMapFragment.this.getString(com.velrinex.mobiletopographergis.R.string.importedfrom)
                                    + " " + fileName;
                            Entity entity = new Entity(-1L, 3, entityName, entityDescription);
                            int color = SurveyMapFragment.getTemplateEntity(SurveyMapFragment.this).getMarker();
                            int fillColor = SurveyMapFragment.getTemplateEntity(SurveyMapFragment.this).getFillColor();
                            int lineWidth = SurveyMapFragment.getTemplateEntity(SurveyMapFragment.this).getLineColor();
                            int pointSize = SurveyMapFragment.getTemplateEntity(SurveyMapFragment.this).getFillColor();
                            entities.add(new SurveyEntity(entity, null, color, fillColor, lineWidth, pointSize, true));
                        }
                        for (int polylineIndex = 0; polylineIndex < polylines.size(); polylineIndex++) {
                            if (!singleEntity) {
                                ArrayList entities = importedSurvey.getEntities();
                                // The per-polyline entity name adds " - " and the polyline index
                                // to the template name, for example "Template - 4" for polyline 4.
                                String entityName = SurveyMapFragment.getTemplateEntity(SurveyMapFragment.this).getEntity().getLabel() + " - " + polylineIndex;
                                String entityDescription = SurveyMapFragment.this.getString(com.velrinex.mobiletopographergis.R.string.importedfrom)
                                        + " " + fileName;
                                Entity entity = new Entity(-1L, 3, entityName, entityDescription);
                                int color = SurveyMapFragment.getTemplateEntity(SurveyMapFragment.this).getMarker();
                                int fillColor = SurveyMapFragment.getTemplateEntity(SurveyMapFragment.this).getFillColor();
                                int lineWidth = SurveyMapFragment.getTemplateEntity(SurveyMapFragment.this).getLineColor();
                                int pointSize = SurveyMapFragment.getTemplateEntity(SurveyMapFragment.this).getFillColor();
                                entities.add(new SurveyEntity(entity, null, color, fillColor, lineWidth, pointSize, true));
                            }
                            // Shapes always go to the last entity in the list. With singleEntity
                            // that is the one entity added before the loop, so it collects every
                            // polyline. Otherwise it is the entity just added for this polyline.
                            ArrayList shapes = importedSurvey.getEntities().get(importedSurvey.countOwnEntities() - 1).getShapes();
                            String shapeName = new StringBuilder()
                                    .append(SurveyMapFragment.this.getString(com.velrinex.mobiletopographergis.R.string.segment))
                                    .append(singleEntity ? "-" + polylineIndex : "").toString();
                            String shapeDescription = SurveyMapFragment.this.getString(com.velrinex.mobiletopographergis.R.string.importedfrom)
                                    + " " + fileName;
                            Shape shape = new Shape(-1L, 3, shapeName, shapeDescription);
                            // With singleEntity the shape's position is the polyline index, so
                            // shapes keep file order inside the shared entity. Each per-polyline
                            // entity holds exactly one shape at position 0.
                            int shapeIndex = singleEntity ? polylineIndex : 0;
                            shapes.add(new PointGroupItem(shape, null, shapeIndex, -1, true));
                            for (int vertexIndex = 0; vertexIndex < ((DxfPolylineEntity) polylines.get(polylineIndex)).getVertices().size(); vertexIndex++) {
                                int coordinateSystem = SurveyMapFragment.getSettings(SurveyMapFragment.this).crsCode;
                                double x = ((DxfPolylineEntity) polylines.get(polylineIndex)).getVertices().get(vertexIndex).x;
                                double y = ((DxfPolylineEntity) polylines.get(polylineIndex)).getVertices().get(vertexIndex).y;
                                // The DXF z value fills exactly one of altitude and height, and
                                // the other is NaN. For example, z = 12.5 with zIsAltitude gives
                                // altitude 12.5 and height NaN. Without zIsAltitude it gives
                                // altitude NaN and height 12.5.
                                double inputAltitude = zIsAltitude ? ((DxfPolylineEntity) polylines.get(polylineIndex)).getVertices().get(vertexIndex).z : Double.NaN;
                                double inputHeight;
                                if (zIsAltitude) {
                                    inputHeight = Double.NaN;
                                } else {
                                    inputHeight = ((DxfPolylineEntity) polylines.get(polylineIndex)).getVertices().get(vertexIndex).z;
                                }
                                converter.setCoordinates(2, coordinateSystem, "", x, y, inputAltitude, inputHeight, zone, hemisphere);
                                // Vertices the converter rejects are skipped without notice, so a
                                // shape can end up with fewer points, or none. The vertex index is
                                // still used as the position, so skipped vertices leave gaps. For
                                // example, with vertex 1 rejected the positions are 0, 2, 3.
                                if (!converter.isOutOfBounds()) {
                                    ArrayList shapePoints = (importedSurvey.getEntities().get(importedSurvey.countOwnEntities() - 1).getShapes()
                                            .get(importedSurvey.getEntities().get(importedSurvey.countOwnEntities() - 1).getShapeCount() - 1)).getPoints();
                                    String pointName = SurveyMapFragment.this.getString(com.velrinex.mobiletopographergis.R.string.point)
                                            + " " + polylineIndex + "-" + vertexIndex;
                                    double latitude = converter.getPhi();
                                    double longitude = converter.getLambda();
                                    double altitude = converter.getAlt();
                                    double height = converter.getHeight();
                                    // The timestamp is the time of import, not anything read from
                                    // the file.
                                    long currentTimeMillis = System.currentTimeMillis();
                                    // Polyline points get an empty description, while the
                                    // point-based modes use the "imported from" text.
                                    Point2 point = new Point2(-1L, pointName, latitude, longitude, altitude, height, -1.0, -1.0, -1.0, -1.0, currentTimeMillis,
                                            0, 0, "", "");
                                    shapePoints.add(new ShapePoint(point, vertexIndex, true));
                                }
                            }
                        }
                    }
                } else {
                    if (!keepPoints) {
                        points.clear();
                    }
                    // Endpoints are appended after any kept points, so each line adds two points,
                    // start before end.
                    if (linesToPoints) {
                        for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
                            points.add(((DxfLineEntity) lines.get(lineIndex)).start);
                            points.add(((DxfLineEntity) lines.get(lineIndex)).end);
                        }
                    }
                    if (polylinesToPoints) {
                        for (int polylineIndex = 0; polylineIndex < polylines.size(); polylineIndex++) {
                            points.addAll(((DxfPolylineEntity) polylines.get(polylineIndex)).vertices);
                        }
                    }
                    ArrayList entities = importedSurvey.getEntities();
                    String entityName = SurveyMapFragment.getTemplateEntity(SurveyMapFragment.this).getEntity().getLabel();
                    String entityDescription = SurveyMapFragment.this.getString(com.velrinex.mobiletopographergis.R.string.importedfrom)
                            + " " + fileName;
                    Entity entity = new Entity(-1L, 2, entityName, entityDescription);
                    int color = SurveyMapFragment.getTemplateEntity(SurveyMapFragment.this).getMarker();
                    int fillColor = SurveyMapFragment.getTemplateEntity(SurveyMapFragment.this).getFillColor();
                    int lineWidth = SurveyMapFragment.getTemplateEntity(SurveyMapFragment.this).getLineColor();
                    int pointSize = SurveyMapFragment.getTemplateEntity(SurveyMapFragment.this).getFillColor();
                    entities.add(new SurveyEntity(entity, null, color, fillColor, lineWidth, pointSize, true));
                    ArrayList shapes = importedSurvey.getEntities().get(importedSurvey.countOwnEntities() - 1).getShapes();
                    String shapeName = SurveyMapFragment.getTemplateEntity(SurveyMapFragment.this).getEntity().getLabel();
                    String shapeDescription = SurveyMapFragment.this.getString(com.velrinex.mobiletopographergis.R.string.importedfrom)
                            + " " + fileName;
                    Shape shape = new Shape(-1L, 2, shapeName, shapeDescription);
                    shapes.add(new PointGroupItem(shape, null, 0, -1, true));
                    // Every valid point lands in the one shape created above, and each one gets
                    // position 0.
                    for (int pointIndex = 0; pointIndex < points.size(); pointIndex++) {
                        converter.setCoordinates(2, SurveyMapFragment.getSettings(SurveyMapFragment.this).crsCode, "", ((DxfPoint) points.get(pointIndex)).x,
                                ((DxfPoint) points.get(pointIndex)).y, zIsAltitude ? ((DxfPoint) points.get(pointIndex)).z : Double.NaN,
                                zIsAltitude ? Double.NaN : ((DxfPoint) points.get(pointIndex)).z, zone, hemisphere);
                        if (!converter.isOutOfBounds()) {
                            ArrayList shapePoints = (importedSurvey.getEntities().get(importedSurvey.countOwnEntities() - 1).getShapes()
                                    .get(importedSurvey.getEntities().get(importedSurvey.countOwnEntities() - 1).getShapeCount() - 1)).getPoints();
                            String pointName = SurveyMapFragment.this.getString(com.velrinex.mobiletopographergis.R.string.point)
                                    + " - " + pointIndex;
                            double latitude = converter.getPhi();
                            double longitude = converter.getLambda();
                            double altitude = converter.getAlt();
                            double height = converter.getHeight();
                            long currentTimeMillis = System.currentTimeMillis();
                            String pointDescriptionText = SurveyMapFragment.this.getString(com.velrinex.mobiletopographergis.R.string.importedfrom)
                                    + " " + fileName;
                            Point2 point = new Point2(-1L, pointName, latitude, longitude, altitude, height, -1.0, -1.0, -1.0, -1.0, currentTimeMillis, 0, 0,
                                    "", pointDescriptionText);
                            shapePoints.add(new ShapePoint(point, 0, true));
                        }
                    }
                }
            } else {
                // Points are cleared before line endpoints and polyline vertices are appended, so
                // with keepPoints off only converted geometry remains.
                if (!keepPoints) {
                    points.clear();
                }
                if (linesToPoints) {
                    for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
                        points.add(((DxfLineEntity) lines.get(lineIndex)).start);
                        points.add(((DxfLineEntity) lines.get(lineIndex)).end);
                    }
                }
                if (polylinesToPoints) {
                    for (int polylineIndex = 0; polylineIndex < polylines.size(); polylineIndex++) {
                        points.addAll(((DxfPolylineEntity) polylines.get(polylineIndex)).vertices);
                    }
                }
                // A point the converter rejects gets no entity at all, so entity names keep the
                // original point index and may skip numbers.
                for (int pointIndex = 0; pointIndex < points.size(); pointIndex++) {
                    converter.setCoordinates(2, SurveyMapFragment.getSettings(SurveyMapFragment.this).crsCode, "", ((DxfPoint) points.get(pointIndex)).x,
                            ((DxfPoint) points.get(pointIndex)).y, zIsAltitude ? ((DxfPoint) points.get(pointIndex)).z : Double.NaN,
                            zIsAltitude ? Double.NaN : ((DxfPoint) points.get(pointIndex)).z, zone, hemisphere);
                    if (!converter.isOutOfBounds()) {
                        ArrayList entities = importedSurvey.getEntities();
                        String entityName = SurveyMapFragment.getTemplateEntity(SurveyMapFragment.this).getEntity().getLabel() + " - " + pointIndex;
                        String entityDescription = SurveyMapFragment.this.getString(com.velrinex.mobiletopographergis.R.string.importedfrom)
                                + " " + fileName;
                        // The same type code is passed to the Entity and the Shape in each mode: 1
                        // for per-point entities, 2 for the shared point entity and 3 for
                        // polylines.
                        Entity entity = new Entity(-1L, 1, entityName, entityDescription);
                        int color = SurveyMapFragment.getTemplateEntity(SurveyMapFragment.this).getMarker();
                        int fillColor = SurveyMapFragment.getTemplateEntity(SurveyMapFragment.this).getFillColor();
                        int lineWidth = SurveyMapFragment.getTemplateEntity(SurveyMapFragment.this).getLineColor();
                        int pointSize = SurveyMapFragment.getTemplateEntity(SurveyMapFragment.this).getFillColor();
                        entities.add(new SurveyEntity(entity, null, color, fillColor, lineWidth, pointSize, true));
                        // The new entity and its single shape are looked up as the last entry.
                        ArrayList shapes = importedSurvey.getEntities().get(importedSurvey.countOwnEntities() - 1).getShapes();
                        String shapeName = SurveyMapFragment.this.getString(com.velrinex.mobiletopographergis.R.string.shape)
                                + " - " + pointIndex;
                        String shapeDescription = SurveyMapFragment.this.getString(com.velrinex.mobiletopographergis.R.string.importedfrom)
                                + " " + fileName;
                        Shape shape = new Shape(-1L, 1, shapeName, shapeDescription);
                        shapes.add(new PointGroupItem(shape, null, 0, -1, true));
                        ArrayList shapePoints = importedSurvey.getEntities().get(importedSurvey.countOwnEntities() - 1).getShapes().get(0).getPoints();
                        String pointName = SurveyMapFragment.this.getString(com.velrinex.mobiletopographergis.R.string.point)
                                + " - " + pointIndex;
                        double latitude = converter.getPhi();
                        double longitude = converter.getLambda();
                        double altitude = converter.getAlt();
                        double height = converter.getHeight();
                        long currentTimeMillis = System.currentTimeMillis();
                        String pointDescriptionText = SurveyMapFragment.this.getString(com.velrinex.mobiletopographergis.R.string.importedfrom)
                                + " " + fileName;
                        Point2 point = new Point2(-1L, pointName, latitude, longitude, altitude, height, -1.0, -1.0, -1.0, -1.0, currentTimeMillis, 0, 0, "",
                                pointDescriptionText);
                        // The position is the point's index in the combined list, not 0, even
                        // though the shape holds only this point.
                        shapePoints.add(new ShapePoint(point, pointIndex, true));
                    }
                }
            }
            return 0;
        }

        /**
         * Type 5 reads a DXF file from the first URI. Types 6 and 7 need at least three URIs,
         * passed to importShp in order. Every other type is read as a text file from the first
         * URI. Passing fewer URIs than the type needs throws ArrayIndexOutOfBoundsException.
         */
        public Integer importFiles(Uri... uris) {
            int type = importType;
            if (type != 5) {
                if (type != 6 && type != 7) {
                    return readTextFile(uris[0]);
                }
                return importShp(uris[0], uris[1], uris[2]);
            }
            return importDxf(uris[0]);
        }

        public Bundle arguments;
        public String fileName;
        public ArrayList resultItems;
        public int mode = 1;
        public int column = 0;
        public int progressBarValue = 0;
        public int groupIndex = -1;
        /**
         * A fresh Survey for this import. It is handed to the result dialog in onPostExecute.
         */
        public Survey converter = importedSurvey;

        public int[] columnIndexes = null;
        public boolean clearBeforeImport = true;
        public boolean hasLabel;
        public int labelColumn;
        public boolean hasPrefix;

        public String label, labelPrefix;
        public boolean hasLatitude;
        public int latitudeColumn;
        public boolean hasLongitude;
        public int longitudeColumn;
        public boolean hasAltitude;
        public int altitudeColumn;
    public boolean hasHeight;
    public int heightColumn;
        // column settings:
        public boolean hasCoordinates, hasZone;
        public String zoneSpec;
        public boolean hasHemisphere;
        public String hemisphereSpec;

        public boolean swapAxes;
        public boolean importPoints;
        public boolean groupSegments;
        public boolean importPolylines;
        public boolean importLinePoints;
        public boolean hasUnusedFlag;
        public boolean useZ;
        public boolean onePolyline;

        public boolean hasHAccuracy;
        public boolean hasVAccuracy;
        public boolean hasHdop;
        public boolean hasVdop;
        public boolean hasTimestamp;
        public int timestampColumn;
        public boolean hasHMeasurements;
        public int hMeasurementsColumn;
    public boolean hasVMeasurements;
    public int vMeasurementsColumn;

        /**
         * This method reads the DXF file section by section and then hands the gathered geometry
         * to doImportFile. It returns -1 when the URI is missing, cannot be opened or holds
         * malformed entries, and otherwise returns doImportFile's result.
         */
        public final int importDxf(Uri dxfUri) {
            ArrayList layers = new ArrayList<>();
            ArrayList textList = new ArrayList<>();
            ArrayList lines = new ArrayList<>();
            ArrayList avgPointList = new ArrayList<>();
            DxfEntry entry;

            DxfEntry sectionEntry;

            // The Bundle keys do not match the field names. "wgs84" feeds swapAxes, "lines" feeds
            // groupSegments, "polylinePoints" feeds hasUnusedFlag, "forcedZone" feeds
            // coordinateFormat and "forcedNs" feeds coordinateUnit. Callers must keep these keys
            // in step with this method.
            swapAxes = arguments.getBoolean("wgs84", false);
            importPoints = arguments.getBoolean("points", false);
            groupSegments = arguments.getBoolean("lines", false);
            importPolylines = arguments.getBoolean("polylines", false);
            importLinePoints = arguments.getBoolean("linePoints", false);
            hasUnusedFlag = arguments.getBoolean("polylinePoints", false);
            coordinateFormat = arguments.getInt("forcedZone", -2);
            coordinateUnit = arguments.getString("forcedNs", "NA");
            useZ = arguments.getBoolean("zellipsoidal", false);
            onePolyline = arguments.getBoolean("onePolyline", true);

            // A null URI or one that does not resolve to an existing file fails before any stream
            // is opened.
            if (dxfUri == null) {
                Log.e("MobileTopographerGIS", logTag() + ".doInBackgroundDXF(): uri is NULL...");
                return -1;
            }

            if (!DocumentFile.fromSingleUri(MyApplication.getAppContext(), dxfUri).exists()) {
                Log.e("MobileTopographerGIS", logTag() + ".doInBackgroundDXF(): uri not found!");
                return -1;
            }

            InputStream fileInput = null;
            InputStreamReader fileInputReader = null;
            BufferedReader reader;
            try {
                // If opening fails, whichever of the stream and the reader already exists is
                // closed before returning -1.
                fileInput = MyApplication.getAppContext().getContentResolver().openInputStream(dxfUri);
                fileInputReader = new InputStreamReader(fileInput);
                reader = new BufferedReader(fileInputReader);

            } catch (Exception ex) {
                Log.e("MobileTopographerGIS", logTag() + ".doInBackgroundDXF(): uri cannot be opened!");
                try {
                    if (fileInputReader != null)
                        fileInputReader.close();
                    if (fileInput != null)
                        fileInput.close();
                } catch (IOException e) {
                    Log.e("MobileTopographerGIS", logTag() + ".doInBackgroundDXF(): " + e.getMessage());
                }
                return -1;
            }

            // This is the running sum of the lengths of the entries read, published after each
            // entry.
            int progress = 0;

            // reads the file section by section until the end-of-file entry
            while (true) {
                entry = DxfUtils.readDxfEntry(reader);
                if (entry == null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e("MobileTopographerGIS", logTag() + ".doInBackgroundDXF(): " + e.getMessage());
                    }
                    return -1;
                }

                progress += entry.length;
                if (isCancelled() || isFragmentGone(SurveyMapFragment.this)) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e("MobileTopographerGIS", logTag() + ".doInBackgroundDXF(): " + e.getMessage());
                        return -2;
                    }
                    return -2;
                }
                publishProgress(new Integer[]{progress});

                // An entry lacking either its code or its value is treated as a malformed file.
                if (entry.code == null || entry.value == null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e("MobileTopographerGIS", logTag() + ".doInBackgroundDXF(): " + e.getMessage());
                    }
                    return -1;
                }

                // Only this end-of-file entry leads to a normal result. The collected text, lines
                // and averaged points go to doImportFile, while the layers gathered from TABLES
                // are not passed on.
                if (entry.equals(DxfEntry.EOF_MARKER)) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e("MobileTopographerGIS", logTag() + ".doInBackgroundDXF(): " + e.getMessage());
                        return -1;
                    }

                    return convertDXFObjectsToGIS(textList, lines, avgPointList, dxfUri);
                }

                // Every top-level group must be a code "0" entry with value "SECTION". Anything
                // else, including a stray entry between sections, ends the import with -1.
                if (!entry.code.equals("0") || !entry.value.equals("SECTION")) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e("MobileTopographerGIS", logTag() + ".doInBackgroundDXF(): " + e.getMessage());
                    }
                    return -1;
                }
                // The entry after SECTION names the section, which chooses the parser below.
                sectionEntry = DxfUtils.readDxfEntry(reader);
                if (sectionEntry == null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e("MobileTopographerGIS", logTag() + ".doInBackgroundDXF(): " + e.getMessage());
                    }
                    return -1;
                }

                progress += sectionEntry.length;
                publishProgress(new Integer[]{progress});

                // parsing TABLES
                if (sectionEntry.equals(DxfEntry.TABLES_SECTION)) {
                    // TABLES only fills layers. A negative return marks a parse failure.
                    progress = parseTables(reader, progress, layers);
                    if (progress < 0) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            Log.e("MobileTopographerGIS", logTag() + ".doInBackgroundDXF(): " + e.getMessage());
                            return -1;
                        }
                        return -1;
                    }

                } else if (sectionEntry.equals(DxfEntry.ENTITIES_SECTION)) {
                    // ENTITIES fills textList, lines and avgPointList, which are later passed to
                    // doImportFile.
                    progress = parseEntities(reader, progress, textList, lines, avgPointList);
                    if (progress < 0) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            Log.e("MobileTopographerGIS", logTag() + ".doInBackgroundDXF(): " + e.getMessage());
                            return -1;
                        }
                        return -1;
                    }

                } else {
                    // Sections other than TABLES and ENTITIES are read through here. The next
                    // iteration expects a 0/SECTION entry, so this call has to leave the reader
                    // past the end of the skipped section.
                    progress = readUntilSectionEnd(reader, progress);
                    if (progress < 0) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            Log.e("MobileTopographerGIS", logTag() + ".doInBackgroundDXF(): " + e.getMessage());
                            return -1;
                        }
                        return -1;
                    }

                }
            }
        }

        /**
         * This method reads the DBF header first, then the shapefile geometry, and then turns each
         * record into entities of converter. It returns 0 on completion, -1 on any read or
         * processing failure, and -2 if the fragment went away.
         */
        public final int importShp(Uri uriSHP, Uri uriSHX, Uri uriDBF) {
            InputStream doc = null;
            String fileName;
            ShapefileReader reader;
            DbfReader dbf;
            try {
                // The resolved file name is also used in every imported description as
                // "<importedfrom> <fileName>".
                fileName = DocumentFile.fromSingleUri(getContext(), uriSHP).getName();
                if (fileName == null)
                    return -1;

                doc = MyApplication.getAppContext().getContentResolver().openInputStream(uriDBF);
                dbf = new DbfReader(doc);
                // The fragment is checked between each blocking step, so a detached fragment stops
                // the import with -2 before the next read begins.
                if (isFragmentGone(SurveyMapFragment.this)) {
                    doc.close();
                    return -2;
                }

                dbf.read();

                if (isFragmentGone(SurveyMapFragment.this)) {
                    doc.close();
                    return -2;
                }

                // The DBF stream is closed before the SHP stream is opened, so at most one of them
                // is open at a time.
                doc.close();
                doc = MyApplication.getAppContext().getContentResolver().openInputStream(uriSHP);
                reader = new ShapefileReader(doc);
                if (isFragmentGone(SurveyMapFragment.this)) {
                    doc.close();
                    return -2;
                }

                reader.read(true);
                doc.close();
                if (isFragmentGone(SurveyMapFragment.this)) {
                    return -2;
                }

            } catch (Exception ex) {
                Log.e("MobileTopographerGIS", logTag() + " doImportFile_AT.doInBackgroundSHP(): " + ex.getMessage());
                try {
                    if (doc != null)
                        doc.close();
                } catch (IOException e) {
                    Log.e("MobileTopographerGIS", logTag() + " doImportFile_AT.doInBackgroundSHP(): " + e.getMessage());
                }
                return -1;
            }

            // The progress counter starts from column and then rises by one for each imported
            // point.
            progressBarValue = column;
            publishProgress(new Integer[]{progressBarValue});

            // Here "wgs84" defaults to true, whereas importDxf reads the same key with a default
            // of false.
            swapLatLon = swapAxes = arguments.getBoolean("wgs84", true);
            // A column of -99 means the key was absent, and each has* flag follows from that. For
            // example, arguments without "hdop" give hdopColumn = -99 and hasHdop = false. The
            // string options use null the same way.
            labelField = labelColumn = arguments.getInt("label", -99);
            hasLabel = labelColumn != -99;
            labelPrefix = arguments.getString("prefix", null);
            hasPrefix = labelPrefix != null;
            latitudeField = latitudeColumn = arguments.getInt("latitude", -99);
            hasLatitude = latitudeColumn != -99;
            longitudeField = longitudeColumn = arguments.getInt("longitude", -99);
            hasLongitude = longitudeColumn != -99;
            altitudeField = altitudeColumn = arguments.getInt("altitude", -99);
            hasAltitude = altitudeColumn != -99;
            heightField = heightColumn = arguments.getInt("height", -99);
            hasHeight = heightColumn != -99;
            zoneSpec = arguments.getString("zone", null);
            hasZone = zoneSpec != null;
            hemisphereSpec = arguments.getString("NS", null);
            hasHemisphere = hemisphereSpec != null;

            hAcruracyField = hAccuracyColumn = arguments.getInt("haccuracy", -99);
            hasHAccuracy = hAccuracyColumn != -99;
            vAcruracyField = vAccuracyColumn = arguments.getInt("vaccuracy", -99);
            hasVAccuracy = vAccuracyColumn != -99;
            hDopField = hdopColumn = arguments.getInt("hdop", -99);
            hasHdop = hdopColumn != -99;
            vDopField = vdopColumn = arguments.getInt("vdop", -99);
            hasVdop = vdopColumn != -99;
            timestampField = timestampColumn = arguments.getInt("timestamp", -99);
            hasTimestamp = timestampColumn != -99;
            hMeasurementsField = hMeasurementsColumn = arguments.getInt("hmeasurements", -99);
            hasHMeasurements = hMeasurementsColumn != -99;
            vMeasurementsField = vMeasurementsColumn = arguments.getInt("vmeasurements", -99);
            hasVMeasurements = vMeasurementsColumn != -99;
            // the polyline and polygon vertices read their DBF column types from these lists
            fieldList = dbfFields = columns;

            ArrayList<FullPoint> pointsList = new ArrayList<>();
            // One FullPoint is set to the map layer's coordinate system once and then passed to
            // every process* call, so all points of this file use that same conversion.
            FullPoint tempPoint = new FullPoint();
            tempPoint.updateConversion(getMapLayer(SurveyMapFragment.this).crsCode);

            // shapefile shape types: point, polyline, polygon and multipoint, each also in its Z and M forms
            switch (reader.getShapeType()) {
                case 1:
                case 11:
                case 21:

                    // Each point record becomes its own SurveyEntity named "<survey name> -
                    // <index>", with the current survey's bounds. It holds a single group, and the
                    // point goes into group 0.
                    for (int i = 0; i < reader.getPoints().size(); i++) {
                        converter.getEntities().add(new SurveyEntity(
                                new Entity(-1L, 1,
                                        getSurveyModel(SurveyMapFragment.this).getEntity().getLabel() + " - " + i,
                                        getString(R.string.importedfrom) + " " + fileName),
                                null,
                                getSurveyModel(SurveyMapFragment.this).getMarker(),
                                getSurveyModel(SurveyMapFragment.this).getMarkerColor(),
                                getSurveyModel(SurveyMapFragment.this).getLineColor(),
                                getSurveyModel(SurveyMapFragment.this).getFillColor(), true)
                        );
                        converter.getEntities()
                                .get(i)
                                .getShapes()
                                .add(new PointGroupItem(
                                        new Shape(-1L, 1, "0", getString(R.string.importedfrom) + " " + fileName),
                                        null, 0, -1, true)
                                );

                        ShapePoint shapePoint = processPoint(
                                reader.getPoints().get(i),
                                i,
                                dbf,
                                tempPoint,
                                fileName
                        );
                        // A point that cannot be processed stops the import with -1. Entities
                        // already appended to converter stay there.
                        if (shapePoint == null)
                            return -1;

                        converter.getEntities()
                                .get(i)
                                .getShapes()
                                .get(0)
                                .getPoints()
                                .add(shapePoint);

                        progressBarValue++;
                        publishProgress(new Integer[]{progressBarValue});
                    }
                    break;

                case 3:
                case 13:
                case 23:
                    for (int i = 0; i < reader.getPolyLines().size(); i++) {
                        // As with points, there is one entity per polyline record, named "<survey
                        // name> - <index>" and using the current survey's bounds.
                        converter.getEntities().add(new SurveyEntity(
                                new Entity(-1L, 3,
                                        getSurveyModel(SurveyMapFragment.this).getEntity().getLabel() + " - " + i,
                                        getString(R.string.importedfrom) + " " + fileName),
                                null,
                                getSurveyModel(SurveyMapFragment.this).getMarker(),
                                getSurveyModel(SurveyMapFragment.this).getMarkerColor(),
                                getSurveyModel(SurveyMapFragment.this).getLineColor(),
                                getSurveyModel(SurveyMapFragment.this).getFillColor()
                        , true));
                        // Each part of a polyline becomes its own group, named "<record>-<part>"
                        // and carrying the part index. For example, the second part of the third
                        // record is "2-1". Groups are added in part order, so get(s) returns the
                        // group created for part s.
                        for (int s = 0; s < ((PolyLineShape) reader.getPolyLines().get(i)).getNumParts(); s++) {
                            converter.getEntities()
                                    .get(i)
                                    .getShapes()
                                    .add(new PointGroupItem(
                                            new Shape(-1L, 3, i + "-" + s, getString(R.string.importedfrom) + " " + fileName),
                                            null, s, -1, true)
                                    );
                            for (int c = 0; c < ((PolyLineShape) reader.getPolyLines().get(i)).getPartLength(s); c++) {

                                ShapePoint shapePoint = proccesPoint(
                                        (PolyLineShape) reader.getPolyLines().get(i),
                                        i,
                                        s,
                                        c,
                                        dbf,
                                        tempPoint,
                                        fileName
                                );
                                if (shapePoint == null)
                                    return -1;

                                converter.getEntities()
                                        .get(i)
                                        .getShapes()
                                        .get(s)
                                        .getPoints()
                                        .add(shapePoint);

                                progressBarValue++;
                                publishProgress(new Integer[]{progressBarValue});
                            }
                        }
                    }
                    break;

                case 5:
                case 15:
                case 25:
                    // There is one entity per polygon record, and each ring becomes a group named
                    // "<record>-<ring>".
                    for (int i = 0; i < reader.getPolygons().size(); i++) {
                        converter.getEntities().add(new SurveyEntity(
                                new Entity(-1L, 4,
                                        getSurveyModel(SurveyMapFragment.this).getEntity().getLabel() + " - " + i,
                                        getString(R.string.importedfrom) + " " + fileName),
                                null,
                                getSurveyModel(SurveyMapFragment.this).getMarker(),
                                getSurveyModel(SurveyMapFragment.this).getMarkerColor(),
                                getSurveyModel(SurveyMapFragment.this).getLineColor(),
                                getSurveyModel(SurveyMapFragment.this).getFillColor()
                        , true));
                        for (int s = 0; s < ((ShapeGeometry) reader.getPolygons().get(i)).getNumParts(); s++) {
                            // The first ring of every polygon must have a true part flag, because
                            // a false flag marks a hole and a hole cannot open a polygon. Any such
                            // record aborts the whole import with -1.
                            if(s == 0 && !((Boolean) ((ShapeGeometry) reader.getPolygons().get(i)).getPartFlags().get(s))){
                                Log.e("MobileTopographerGIS", logTag() + " doImportFile_AT.doInBackgroundSHP(): First ring cannot be a hole!");
                                return -1;
                            }
                            // The part flag becomes the group's fourth argument: true gives 0 and
                            // false gives 1. For example, an outer ring followed by one hole
                            // yields groups with 0 then 1.
                            converter.getEntities()
                                    .get(i)
                                    .getShapes()
                                    .add(new PointGroupItem(
                                            new Shape(-1L, 4, i + "-" + s, getString(R.string.importedfrom) + " " + fileName),
                                            null, s, ((Boolean) ((ShapeGeometry) reader.getPolygons().get(i)).getPartFlags().get(s)) ? 0 : 1, true)
                                    );
                            // the last vertex of a ring repeats the first one
                            for (int c = 0; c < ((ShapeGeometry) reader.getPolygons().get(i)).getPartLength(s) - 1; c++) {

                                ShapePoint shapePoint = processPoint(
                                        (ShapeGeometry) reader.getPolygons().get(i),
                                        i,
                                        s,
                                        c,
                                        dbf,
                                        tempPoint,
                                        fileName
                                );
                                if (shapePoint == null)
                                    return -1;

                                converter.getEntities()
                                        .get(i)
                                        .getShapes()
                                        .get(s)
                                        .getPoints()
                                        .add(shapePoint);

                                progressBarValue++;
                                publishProgress(new Integer[]{progressBarValue});
                            }
                        }
                    }

                    break;

                case 8:
                case 18:
                case 28:
                    for (int i = 0; i < reader.getMultiPoints().size(); i++) {
                        converter.getEntities().add(new SurveyEntity(
                                new Entity(-1L, 2,
                                        getSurveyModel(SurveyMapFragment.this).getEntity().getLabel() + " - " + i,
                                        getString(R.string.importedfrom) + " " + fileName),
                                null,
                                getSurveyModel(SurveyMapFragment.this).getMarker(),
                                getSurveyModel(SurveyMapFragment.this).getMarkerColor(),
                                getSurveyModel(SurveyMapFragment.this).getLineColor(),
                                getSurveyModel(SurveyMapFragment.this).getFillColor()
                        , true));
                        // This loop runs once per point of the multipoint record, and the first
                        // pass adds the record's one group, named "<record>-0".
                        for (int s = 0; s < ((GeometryBuilder) reader.getMultiPoints().get(i)).getNumPoints(); s++) {
                            if (s == 0) converter.getEntities()
                                    .get(converter.countOwnEntities() - 1)
                                    .getShapes()
                                    .add(new PointGroupItem(
                                            new Shape(-1L, 2, i + "-" + s, getString(R.string.importedfrom) + " " + fileName),
                                            null, 0, -1, true)
                                    );

                            ShapePoint shapePoint = processPoint(
                                    (GeometryBuilder) reader.getMultiPoints().get(i),
                                    i,
                                    s,
                                    dbf,
                                    tempPoint,
                                    fileName
                            );
                            if (shapePoint == null)
                                return -1;

                            converter.getEntities()
                                    .get(i)
                                    .getShapes()
                                    .get(0)
                                    .getPoints()
                                    .add(shapePoint);

                            progressBarValue++;
                            publishProgress(new Integer[]{progressBarValue});
                        }
                    }

                    break;

                // Any other shape type adds no entities and still returns 0.
                default:
                    break;

            }

            // A result of 0 means that converter's entity list holds everything read from the
            // file.
            return 0;
        }
        public boolean completed;
        public String zoneSettings;
        public String hemisphereSettings;
        public double latitude;
        public double longitude;
        public double altitude;
    public double height;
        public long timestamp;
        public int hMeasurements;
        public int  vMeasurements;
        public int fileType = 1;
        public int importedCount = 0;

        /**
         * Entries are DbfField objects looked up by column index. Every *Column field and the
         * number after the first character of zoneSpec or hemisphereSpec must be a valid index
         * into this list.
         */
        public ArrayList columns;
        public String filePath;

        // -99 marks a column that was not assigned, 78 ('N') is the numeric column type
        public final int readTextFile(Uri path) {
            // Returns 0 on success, -1 on the first bad row or any exception (logged), and -2 when
            // the file name cannot be resolved or the import is cancelled. swapAxes defaults to
            // true when the "wgs84" key is absent.
            swapAxes = arguments.getBoolean("wgs84", true);
            hasLabel = (labelColumn = arguments.getInt("label", -99)) != -99;
            hasPrefix = (labelPrefix = arguments.getString("prefix", null)) != null;

            hasLatitude = (latitudeColumn = arguments.getInt("latitude", -99)) != -99;
            hasLongitude = (longitudeColumn = arguments.getInt("longitude", -99)) != -99;

            hasAltitude = (altitudeColumn = arguments.getInt("altitude", -99)) != -99;
            hasHeight = (heightColumn = arguments.getInt("height", -99)) != -99;

            hasZone = (zoneSettings = arguments.getString("zone", null)) != null;
            hasHemisphere = (hemisphereSettings = arguments.getString("NS", null)) != null;

            hasHAccuracy = (hAccuracyColumn = arguments.getInt("haccuracy", -99)) != -99;
            hasVAccuracy = (vAccuracyColumn = arguments.getInt("vaccuracy", -99)) != -99;
            hasHdop = (hdopColumn = arguments.getInt("hdop", -99)) != -99;
            hasVdop = (vdopColumn = arguments.getInt("vdop", -99)) != -99;
            hasTimestamp = (timestampColumn = arguments.getInt("timestamp", -99)) != -99;
            hasHMeasurements = (hMeasurementsColumn = arguments.getInt("hmeasurements", -99)) != -99;
            hasVMeasurements = (vMeasurementsColumn = arguments.getInt("vmeasurements", -99)) != -99;

            ArrayList<Point2> points = new ArrayList<>();
            FullPoint item = new FullPoint();
            // The conversion is bound to the map layer's coordinate system before any row, because
            // setCoordinates below relies on it. hasZones and hasGeocentric are read from this
            // same item.
            item.updateConversion(getMapLayer(SurveyMapFragment.this).crsCode);

            String fileName;

            try (InputStream is = MyApplication.getAppContext().getContentResolver().openInputStream(path);
                 InputStreamReader isr = new InputStreamReader(is);
                 BufferedReader br = new BufferedReader(isr)) {

                fileName = DocumentFile.fromSingleUri(SurveyMapFragment.this.getContext(), path).getName();

                // Closes all three streams before returning -2, so nothing is read from a file
                // whose name could not be resolved.
                if (fileName == null || isImportCancelled(SurveyMapFragment.this)) {
                    br.close();
                    isr.close();
                    is.close();

                    return -2;
                }

                if (hasHeader) {
                    // The first line is discarded only when hasHeader is set. Otherwise it is
                    // parsed as data.
                    br.readLine();
                }

                String[] fields = new String[columns.size()];
                int ln = 0;
                String rawLine;

                while ((rawLine = br.readLine()) != null) {
                    // Cancellation is checked before each row. A cancelled import returns -2 and
                    // discards every point collected so far.
                    if (isImportCancelled(SurveyMapFragment.this)) {
                        br.close();
                        isr.close();
                        is.close();

                        return -2;
                    }

                    // ln counts data rows from 1, after any skipped header. It supplies default
                    // labels and the row number in log messages.
                    ln++;

                    // String.split treats the separator as a regular expression and drops trailing
                    // empty strings. A row shorter than a referenced column index throws when
                    // indexed, and a blank cell throws when parsed. The catch below turns either
                    // case into -1 for the whole import.
                    String[] curLine = rawLine.split(separator);

                    if (!hasLabel) {
                        label = String.valueOf(ln);
                    } else {
                        if (labelColumn == -99) {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + ln + "): empty label!");

                            return -1;
                        }

                        // -2 means the row number is used as label
                        label = (labelColumn != -2 ? curLine[labelColumn] : String.valueOf(ln));
                        // The prefix is applied to column labels and to row-number labels alike.
                        // For example, prefix "P" with cell "12" gives "P12", and row 3 with
                        // column -2 gives "P3".
                        label = "" + (hasPrefix ? labelPrefix : "") + label;
                    }

                    // Latitude and longitude are mandatory and hasLatitude/hasLongitude are never
                    // consulted. An unassigned column fails on the first data row with -1.
                    if (latitudeColumn == -99) {
                        Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + ln + "): empty latitude!");

                        return -1;
                    } else {
                        // The test uses the column's declared type from columns, not the cell
                        // text. A numeric column whose cell does not parse still fails, through
                        // the exception path.
                        if (((DbfField) columns.get(latitudeColumn)).getType() != 78) {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT r=" + ln + " df=" + latitudeColumn + "): latitudeContent not numeric!");

                            return -1;
                        } else {
                            latitude = Double.parseDouble(curLine[latitudeColumn]);
                        }
                    }

                    if (longitudeColumn == -99) {
                        Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + ln + "): empty longitude!");

                        return -1;
                    } else {
                        if (((DbfField) columns.get(longitudeColumn)).getType() != 78) {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT r=" + ln + " df=" + longitudeColumn + "): longitudeContent not numeric!");

                            return -1;
                        } else {
                            longitude = Double.parseDouble(curLine[longitudeColumn]);
                        }
                    }

                    // Optional values left unassigned default per row. Doubles become NaN,
                    // timestamp becomes 0, measurement counts become 0, zone becomes -2 and
                    // hemisphere becomes "NA".
                    if (!hasAltitude) {
                        altitude = Double.NaN;
                    } else {
                        if (altitudeColumn == -99) {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + ln + "): empty altitude!");

                            return -1;
                        } else {
                            if (((DbfField) columns.get(altitudeColumn)).getType() != 78) {
                                Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT r=" + ln + " df=" + altitudeColumn + "): altitudeContent not numeric!");

                                return -1;
                            } else {
                                altitude = Double.parseDouble(curLine[altitudeColumn]);
                            }
                        }
                    }

                    if (!hasHeight) {
                        height = Double.NaN;
                    } else {
                        if (heightColumn == -99) {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + ln + "): empty height!");

                            return -1;
                        } else {
                            if (((DbfField) columns.get(heightColumn)).getType() != 78) {
                                Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT r=" + ln + " df=" + heightColumn + "): heightContent not numeric!");

                                return -1;
                            } else {
                                height = Double.parseDouble(curLine[heightColumn]);
                            }
                        }
                    }

                    if (!hasZone) {
                        zone = -2;
                    } else {
                        // "Z<n>" is a fixed zone, otherwise the rest is the index of the zone column
                        switch (zoneSettings.substring(0, 1)) {
                            // For example, "Z33" fixes zone 33 for every row, and "C4" reads the
                            // zone from column 4 of each row. Integer.parseInt rejects "33.0", so
                            // such a cell fails the import.
                            case "Z": zone = Integer.parseInt(zoneSettings.substring(1)); break;
                            default:
                                if (((DbfField) columns.get(Integer.parseInt(zoneSettings.substring(1)))).getType() != 78) {
                                    Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + ln + " df=" + Integer.parseInt(zoneSettings.substring(1)) + "): zoneContent not numeric!");

                                    return -1;
                                } else {
                                    zone = Integer.parseInt(curLine[Integer.parseInt(zoneSettings.substring(1))]);
                                }
                            break;
                        }
                    }

                    if (!hasHemisphere) {
                        hemisphere = "NA";
                    } else {
                        // "N" or "S" is a fixed hemisphere, otherwise the rest is the index of the hemisphere column
                        switch (hemisphereSettings.substring(0, 1)) {
                            case "N": hemisphere = "N"; break;
                            case "S": hemisphere = "S"; break;
                            // A hemisphere read from a column is kept only when it is exactly "N"
                            // or "S" and axes are not swapped. Any other text, including lowercase
                            // "n", becomes "NA", as does any value read while swapAxes is set.
                            default: hemisphere = curLine[Integer.parseInt(hemisphereSettings.substring(1))]; if (swapAxes || !hemisphere.equals("N") && !hemisphere.equals("S")) hemisphere = "NA";
                        }
                    }

                    if (!hasHAccuracy) {
                        hAccuracy = Double.NaN;
                    } else {
                        if (hAccuracyColumn == -99) {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + ln + "): empty haccuracy!");

                            return -1;
                        } else {
                            if (((DbfField) columns.get(hAccuracyColumn)).getType() != 78) {
                                Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT r=" + ln + " df=" + hAccuracyColumn + "): haccuracyContent not numeric!");

                                return -1;
                            } else {
                                hAccuracy = Double.parseDouble(curLine[hAccuracyColumn]);
                            }
                        }
                    }

                    if (!hasVAccuracy) {
                        vAccuracy = Double.NaN;
                    } else {
                        if (vAccuracyColumn == -99) {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + ln + "): empty vaccuracy!");

                            return -1;
                        } else {
                            if (((DbfField) columns.get(vAccuracyColumn)).getType() != 78) {
                                Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT r=" + ln + " df=" + vAccuracyColumn + "): vaccuracyContent not numeric!");

                                return -1;
                            } else {
                                vAccuracy = Double.parseDouble(curLine[vAccuracyColumn]);
                            }
                        }
                    }

                    if (!hasHdop) {
                        hdop = Double.NaN;
                    } else {
                        if (hdopColumn == -99) {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + ln + "): empty hdop!");

                            return -1;
                        } else {
                            if (((DbfField) columns.get(hdopColumn)).getType() != 78) {
                                Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT r=" + ln + " df=" + hdopColumn + "): hdopContent not numeric!");

                                return -1;
                            } else {
                                hdop = Double.parseDouble(curLine[hdopColumn]);
                            }
                        }
                    }

                    if (!hasVdop) {
                        vdop = Double.NaN;
                    } else {
                        if (vdopColumn == -99) {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + ln + "): empty vdop!");

                            return -1;
                        } else {
                            if (((DbfField) columns.get(vdopColumn)).getType() != 78) {
                                Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT r=" + ln + " df=" + vdopColumn + "): vdopContent not numeric!");

                                return -1;
                            } else {
                                vdop = Double.parseDouble(curLine[vdopColumn]);
                            }
                        }
                    }

                    if (!hasTimestamp) {
                        timestamp = 0L;
                    } else {
                        if (timestampColumn == -99) {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + ln + "): empty timestamp!");

                            return -1;
                        } else {
                            if (((DbfField) columns.get(timestampColumn)).getType() != 78) {
                                Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT r=" + ln + " df=" + timestampColumn + "): timestampContent not numeric!");

                                return -1;
                            } else {
                                // The timestamp must be an integer literal. "12.5" throws and
                                // fails the import.
                                timestamp = Long.parseLong(curLine[timestampColumn]);
                            }
                        }
                    }

                    if (!hasHMeasurements) {
                        hMeasurements = 0;
                    } else {
                        if (hMeasurementsColumn == -99) {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + ln + "): empty hmeasurements!");

                            return -1;
                        } else {
                            if (((DbfField) columns.get(hMeasurementsColumn)).getType() != 78) {
                                Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT r=" + ln + " df=" + hMeasurementsColumn + "): hmeasurementsContent not numeric!");

                                return -1;
                            } else {
                                // The measurement counts are parsed as int, so fractional text
                                // fails the import.
                                hMeasurements = Integer.parseInt(curLine[hMeasurementsColumn]);
                            }
                        }
                    }

                    if (!hasVMeasurements) {
                        vMeasurements = 0;
                    } else {
                        if (vMeasurementsColumn == -99) {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + ln + "): empty vmeasurements!");

                            return -1;
                        } else {
                            if (((DbfField) columns.get(vMeasurementsColumn)).getType() != 78) {
                                Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT r=" + ln + " df=" + vMeasurementsColumn + "): vmeasurementsContent not numeric!");

                                return -1;
                            } else {
                                vMeasurements = Integer.parseInt(curLine[vMeasurementsColumn]);
                            }
                        }
                    }

                    // coordinateType is 1 when axes are swapped and 2 otherwise. The projection is
                    // re-read from the map layer on each row, while item's conversion was set once
                    // before the loop.
                    int coordinateType = swapAxes ? 1 : 2;
                    int projectionSystem = getMapLayer(SurveyMapFragment.this).crsCode;

                    String pointLabel = hasLabel ? label : String.format("%d", ln);

                    double lNorth, lEast, regHeight, lHeight;

                    // With swapAxes the latitude column feeds north and the longitude column feeds
                    // east. Without it they are crossed. For example, latitude 4500000 and
                    // longitude 500000 give north 500000 and east 4500000.
                    lNorth = swapAxes ? latitude : longitude;
                    lEast = swapAxes ? longitude : latitude;
                    regHeight = altitude;
                    lHeight = height;

                    // The zone is -2 when the coordinate system has no zones, and -1 when it has
                    // zones but none was configured. The hemisphere is "NA" when
                    // item.hasGeocentric() is false, and "X" when it is true but none was
                    // configured.
                    int pointZone = item.hasZone() ? (hasZone ? zone : -1) : -2;
                    String pointHemisphere = item.hasGeocentric() ? (hasHemisphere ? hemisphere : "X") : "NA";

                    item.setCoordinates(coordinateType, projectionSystem, pointLabel, lNorth, lEast, regHeight, lHeight, pointZone, pointHemisphere);

                    points.add(new Point2(-1L, item.getName(), item.getPhi(), item.getLambda(), item.getAlt(), item.getHeight(), hAccuracy, vAccuracy, hdop, vdop, timestamp, hMeasurements, vMeasurements, "", "" + SurveyMapFragment.this.getString(R.string.importedfrom) + " " + fileName));

                    // The progress value is the running count of rows turned into points, starting
                    // at 1.
                    publishProgress(new Integer[]{++importedCount});
                }
            } catch (Exception ex) {
                Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(): " + ex.getMessage());

                return -1;
            }

            int index = 0;

            // Points are built into the converter only after every row has parsed. Any failure or
            // cancellation above returns first, so a partial file never reaches the converter. An
            // active tool outside 0..3 adds nothing and still returns 0.
            switch (getActiveTool(SurveyMapFragment.this)) {
                case 0:
                    for (Point2 point : points) {
                        // Tool 0 gives each point its own type-1 entity holding one group. The
                        // code takes countOwnEntities() - 1 as the index of the entity just added,
                        // so that count must track the entity list size. For example, with survey
                        // name "S" and no prior entities, the first row gives entity "S-0", shape
                        // "0-0" and point label "0-0-0 12". The next row gives "S-1", "1-0" and
                        // "1-0-0 ...".
                        converter.getEntities().add(new SurveyEntity(new Entity(-1L, 1, getSurveyModel(SurveyMapFragment.this).getEntity().getLabel() + "-" + converter.countOwnEntities(), SurveyMapFragment.this.getString(R.string.importedfrom) + " " + fileName), null, getSurveyModel(SurveyMapFragment.this).getMarker(), getSurveyModel(SurveyMapFragment.this).getMarkerColor(), getSurveyModel(SurveyMapFragment.this).getLineColor(), getSurveyModel(SurveyMapFragment.this).getFillColor(), true));
                        converter.getEntities().get(converter.countOwnEntities() - 1).getShapes().add(new PointGroupItem(new Shape(-1L, 1, (converter.countOwnEntities() - 1) + "-0", SurveyMapFragment.this.getString(R.string.importedfrom) + " " + fileName), null, converter.getEntities().get(converter.countOwnEntities() - 1).getShapeCount(), -1, false));

                        points.get(index).setLabel((converter.countOwnEntities() - 1) + "-0-0 " + points.get(index).getLabel());

                        converter.getEntities().get(converter.countOwnEntities() - 1).getShapes().get(converter.getEntities().get(converter.countOwnEntities() - 1).getShapeCount() - 1).getPoints().add(new ShapePoint(points.get(index), 0, true));
                        index++;
                    }
                break;

                case 1:
                    // Tool 1 puts all points in one type-2 entity and one group, both named after
                    // the survey with no suffix. Point labels are left unchanged. An empty file
                    // still yields this entity with an empty group.
                    converter.getEntities().add(new SurveyEntity(new Entity(-1L, 2, getSurveyModel(SurveyMapFragment.this).getEntity().getLabel(), SurveyMapFragment.this.getString(R.string.importedfrom) + " " + fileName), null, getSurveyModel(SurveyMapFragment.this).getMarker(), getSurveyModel(SurveyMapFragment.this).getMarkerColor(), getSurveyModel(SurveyMapFragment.this).getLineColor(), getSurveyModel(SurveyMapFragment.this).getFillColor(), true));
                    converter.getEntities().get(0).getShapes().add(new PointGroupItem(new Shape(-1L, 2, getSurveyModel(SurveyMapFragment.this).getEntity().getLabel(), SurveyMapFragment.this.getString(R.string.importedfrom) + " " + fileName), null, 0, -1, false));

                    for (Point2 point : points) {
                        converter.getEntities().get(0).getShapes().get(0).getPoints().add(new ShapePoint(points.get(index), 0, true));
                        index++;
                    }
                break;

                case 2:
                    // Tool 2 puts all points in one type-3 entity "name-0" with shape "0-0". Each
                    // label gets the prefix "0-0-<index> ", so the third point labelled "7"
                    // becomes "0-0-2 7". An empty file still yields the entity and an empty group.
                    converter.getEntities().add(new SurveyEntity(new Entity(-1L, 3, getSurveyModel(SurveyMapFragment.this).getEntity().getLabel() + "-0", SurveyMapFragment.this.getString(R.string.importedfrom) + " " + fileName), null, getSurveyModel(SurveyMapFragment.this).getMarker(), getSurveyModel(SurveyMapFragment.this).getMarkerColor(), getSurveyModel(SurveyMapFragment.this).getLineColor(), getSurveyModel(SurveyMapFragment.this).getFillColor(), true));
                    converter.getEntities().get(0).getShapes().add(new PointGroupItem(new Shape(-1L, 3, "0-0", SurveyMapFragment.this.getString(R.string.importedfrom) + " " + fileName), null, 0, -1, false));

                    for (Point2 point : points) {
                        points.get(index).setLabel("0-0-" + index + " " + points.get(index).getLabel());

                        converter.getEntities().get(0).getShapes().get(0).getPoints().add(new ShapePoint(points.get(index), 0, true));
                        index++;
                    }
                break;

                case 3:
                    // Tool 3 matches tool 2 but uses type 4 and passes 0 instead of -1 as the
                    // group's fourth argument.
                    converter.getEntities().add(new SurveyEntity(new Entity(-1L, 4, getSurveyModel(SurveyMapFragment.this).getEntity().getLabel() + "-0", SurveyMapFragment.this.getString(R.string.importedfrom) + " " + fileName), null, getSurveyModel(SurveyMapFragment.this).getMarker(), getSurveyModel(SurveyMapFragment.this).getMarkerColor(), getSurveyModel(SurveyMapFragment.this).getLineColor(), getSurveyModel(SurveyMapFragment.this).getFillColor(), true));
                    converter.getEntities().get(0).getShapes().add(new PointGroupItem(new Shape(-1L, 4, "0-0", SurveyMapFragment.this.getString(R.string.importedfrom) + " " + fileName), null, 0, 0, false));

                    for (Point2 point : points) {
                        points.get(index).setLabel("0-0-" + index + " " + points.get(index).getLabel());

                        converter.getEntities().get(0).getShapes().get(0).getPoints().add(new ShapePoint(points.get(index), 0, true));
                        index++;
                    }
                break;
            }

            return 0;
        }

        /**
         * Runs on the UI thread once the background work ends. The map redraw is scheduled before
         * the result dialog is shown, and the dialog gets the result code along with mode,
         * converter and fileName.
         */
        public void onPostExecute(Integer integer) {

            SurveyMapFragment.scheduleRedraw(SurveyMapFragment.this, false, 3);
            SurveyMapFragment.showDialog(SurveyMapFragment.this, integer, mode, converter, fileName);
            super.onPostExecute(integer);
        }

        public void onProgressUpdate(Integer... values) {

            // The bar may not be set. values[0] is the running byte count, not a percentage.
            if (progressBar != null) progressBar.setProgress(values[0]);
            super.onProgressUpdate(values);
        }

        /**
         * Reads LAYER table entries up to TABLE_END and returns the byte count after that row.
         * Returns -1 if the stream ends first. Rows with codes 2 and 62 change the most recently
         * started layer, so a layer type row has to come before them.
         */
        public final int parseTableLayers3(BufferedReader reader, int offset, ArrayList layerList) {

            DxfEntry row;
            DxfLayerEntry layer = null;

            while ((row = DxfUtils.readDxfEntry(reader)) != null) {

                offset = (int) (offset + row.length);
                publishProgress(new Integer[]{offset});

                if (row.equals(DxfEntry.TABLE_END)) return offset;
                else if (row.equals(DxfEntry.LAYER_TYPE)) {

                    layer = new DxfLayerEntry();
                    layerList.add(layer);
                }
                else {

                    switch (row.code) {

                        case "2":
                            layer.name = row.value;
                            break;

                        case "62":
                            try {

                                // A negative colour number marks the layer as off. For example
                                // "-7" gives visible false and colour 7, while "0" gives visible
                                // true and colour 0. Math.abs leaves Integer.MIN_VALUE negative.
                                layer.visible = (Integer.valueOf(row.value) >= 0);

                                layer.color = Math.abs(Integer.valueOf(row.value));
                            }
                            //Could not parse
                            catch (NumberFormatException exc) {

                                // A bad colour value does not stop the import, unlike bad entity
                                // coordinates. The layer is kept, hidden and with colour 0.
                                Log.e("MobileTopographerGIS", logTag() + ".parseTableLayers(): " + exc.getMessage());

                                layer.visible = false;
                                layer.color = 0;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            return -1;
        }

        //Parses the TABLES section looking for the LAYER table
        public final int parseTables(BufferedReader reader, int offset, ArrayList layerList) {

            DxfEntry row;

            while ((row = DxfUtils.readDxfEntry(reader)) != null) {

                offset = (int) (offset + row.length);

                publishProgress(new Integer[]{offset});

                if (row.equals(DxfEntry.TABLE_START)) {

                    //Get the next table name
                    if ((row = DxfUtils.readDxfEntry(reader)) != null) {

                        // The table name row counts toward the byte total like any other row.
                        offset = (int) (offset + row.length);
                        publishProgress(new Integer[]{offset});

                        //Check if it is the LAYER table
                        if (row.equals(DxfEntry.LAYER_NAME_TAG)) {

                            // Both branches replace offset, so a failure inside a table passes -1
                            // straight up.
                            offset = parseTableLayers3(reader, offset, layerList);
                            if (offset < 0) return -1;
                        }
                        //Skip any other table
                        else {

                            offset = readUntilTableEnd(reader, offset);
                            if (offset < 0) return -1;
                        }
                    }
                    else return -1;
                }
                else if (row.equals(DxfEntry.SECTION_END)) return offset;
            }
            return -1;
        }

        //Returns the number of bytes read from the file, or -1 on failure
        public final int parseEntities(BufferedReader reader, int offset, ArrayList pointList, ArrayList lineList, ArrayList polyList) {

            //The point being read, if any
            DxfPoint currentPoint = null;
            //The line being read, if any
            DxfLineEntity currentLine = null;
            //The polyline being read, if any
            DxfPolylineEntity currentPolyline = null;
            //The vertex being read, if any
            DxfPoint currentVertex = null;
            //Indicates the type of the entity that is currently being parsed:
            //1 point, 2 line, 3 lwpolyline, 4 polyline, 5 polyline awaiting vertices, 6 vertex
            int entityType = 0;
            //The default elevation of a polyline
            double polyElevation = 0;

            // entityType is a small state machine. Group 0 rows switch it. Coordinate and layer
            // rows then fill in whichever entity the current state points at, and rows for ignored
            // entities fall through with state 0.
            DxfEntry row;

            //Get the next row in the file
            while ((row = DxfUtils.readDxfEntry(reader)) != null) {

                offset = (int) (offset + row.length);
                publishProgress(new Integer[]{offset});

                //Check if it is an entity type tag
                if (row.code.equals("0")) {

                    //If it is end of section then finish
                    if (row.equals(DxfEntry.SECTION_END)) return offset;
                    //If it is a point then initialise a new point and add to the list
                    else if (row.equals(DxfEntry.POINT_TYPE)) {

                        // Points and lines go into their lists as soon as their type row is read.
                        // The rows that follow fill in the same objects until the next group 0
                        // row.
                        currentPoint = new DxfPoint();
                        pointList.add(currentPoint);
                        entityType = 1;
                    }
                    //If it is a line then initialise a new line and add to the list
                    else if (row.equals(DxfEntry.LINE_TYPE)) {

                        currentLine = new DxfLineEntity();
                        lineList.add(currentLine);
                        entityType = 2;
                    }
                    //If it is a lwpolyline then initialise a new lwpolyline and add to the list
                    else if (row.equals(DxfEntry.LWPOLYLINE_TYPE)) {

                        currentPolyline = new DxfPolylineEntity();
                        polyList.add(currentPolyline);
                        // Reset for each LWPOLYLINE so one polyline's group 38 does not carry over
                        // to the next.
                        polyElevation = 0;
                        entityType = 3;
                    }
                    //If it is a polyline then initialise a new polyline
                    else if (row.equals(DxfEntry.POLYLINE_TYPE)) {

                        // Not added to polyList here. It is added only when a flag 70 row with bit 8
                        // set is read, so polylines without that flag, and their vertices, are dropped.
                        currentPolyline = new DxfPolylineEntity();
                        entityType = 4;
                    }
                    //If it is a vertex of an accepted polyline then start reading the vertex
                    else if (row.equals(DxfEntry.VERTEX_TYPE)) {

                        // VERTEX rows are honoured only while an accepted polyline is waiting for
                        // vertices. In any other state entityType is left as it is.
                        if (entityType == 5) entityType = 6;
                    }
                    //Any other entity is ignored
                    else entityType = 0;
                }
                //Check if it is a layer tag
                else if (row.code.equals("8")) {

                    // Vertices (state 6) have no case here. They take their layer from the
                    // polyline when they are created.
                    switch (entityType) {

                        case 1:
                            currentPoint.layer = row.value;
                            break;
                        case 2:
                            currentLine.layer = row.value;
                            break;
                        case 3:
                            currentPolyline.layer = row.value;
                            break;
                        case 4:
                            currentPolyline.layer = row.value;
                            break;
                        default:
                            break;
                    }
                }
                //Check if it is a lwpolyline elevation tag
                else if (row.code.equals("38")) {

                    //Get the default elevation value if it is a lwpolyline
                    if (entityType == 3) {

                        // Only vertices created after this row get this elevation. Earlier
                        // vertices of the same LWPOLYLINE keep the previous value, which is 0
                        // after the reset.
                        try { polyElevation = Double.parseDouble(row.value); }
                        catch (NumberFormatException exc) {

                            Log.e("MobileTopographerGIS", logTag() + ".parseEntitiesSection(): " + exc.getMessage());
                            return -1;
                        }
                    }
                }
                //Check if it is X0 tag
                else if (row.code.equals("10")) {

                    switch (entityType) {

                        case 1:

                            // Any coordinate that cannot be parsed aborts the whole section with
                            // -1.
                            try { currentPoint.x = Double.parseDouble(row.value); }
                            catch (NumberFormatException exc) {

                                Log.e("MobileTopographerGIS", logTag() + ".parseEntitiesSection(): " + exc.getMessage());
                                return -1;
                            }
                            break;

                        case 2:

                            try {

                                currentLine.start.x = Double.parseDouble(row.value);
                                // The start point copies the line's layer as it stands when X is
                                // read, so the group 8 row must come before group 10. The end
                                // point does the same at group 11.
                                currentLine.start.layer = currentLine.layer;
                            }
                            catch (NumberFormatException exc) {

                                Log.e("MobileTopographerGIS", logTag() + ".parseEntitiesSection(): " + exc.getMessage());
                                return -1;
                            }
                            break;

                        case 3:

                            //Create a new vertex after the elevation value has already been read
                            currentPolyline.vertices.add(new DxfPoint(Double.NaN, Double.NaN, polyElevation, currentPolyline.layer));

                            try {

                                currentPolyline.vertices.get(currentPolyline.vertices.size() - 1).x = Double.parseDouble(row.value);
                            }
                            catch (NumberFormatException exc) {

                                Log.e("MobileTopographerGIS", logTag() + ".parseEntitiesSection(): " + exc.getMessage());
                                return -1;
                            }
                            break;

                        case 6:

                            //Initialise a new vertex of the polyline
                            currentVertex = new DxfPoint(Double.NaN, Double.NaN, Double.NaN, currentPolyline.layer);

                            try { currentVertex.x = Double.parseDouble(row.value); }
                            catch (NumberFormatException exc) {

                                Log.e("MobileTopographerGIS", logTag() + ".parseEntitiesSection(): " + exc.getMessage());
                                return -1;
                            }
                            break;
                        default:
                            break;
                    }
                }
                //Check if it is Y0 tag
                else if (row.code.equals("20")) {

                    switch (entityType) {

                        case 1:

                            try { currentPoint.y = Double.parseDouble(row.value); }
                            catch (NumberFormatException exc) {

                                Log.e("MobileTopographerGIS", logTag() + ".parseEntitiesSection(): " + exc.getMessage());
                                return -1;
                            }
                            break;
                        case 2:

                            try { currentLine.start.y = Double.parseDouble(row.value); }
                            catch (NumberFormatException exc) {

                                Log.e("MobileTopographerGIS", logTag() + ".parseEntitiesSection(): " + exc.getMessage());
                                return -1;
                            }
                            break;
                        case 3:
                            // Sets y on the last vertex, so it relies on the group 10 row of the
                            // same vertex coming first.
                            try { currentPolyline.vertices.get(currentPolyline.vertices.size() - 1).y = Double.parseDouble(row.value); }
                            catch (NumberFormatException exc) {

                                Log.e("MobileTopographerGIS", logTag() + ".parseEntitiesSection(): " + exc.getMessage());
                                return -1;
                            }
                            break;
                        case 6:

                            try { currentVertex.y = Double.parseDouble(row.value); }
                            catch (NumberFormatException exc) {

                                Log.e("MobileTopographerGIS", logTag() + ".parseEntitiesSection(): " + exc.getMessage());
                                return -1;
                            }
                            break;
                        default:
                            break;
                    }
                }
                //Check if it is Z0 tag
                else if (row.code.equals("30")) {

                    switch (entityType) {

                        case 1:

                            try { currentPoint.z = Double.parseDouble(row.value); }
                            catch (NumberFormatException exc) {

                                Log.e("MobileTopographerGIS", logTag() + ".parseEntitiesSection(): " + exc.getMessage());
                                return -1;
                            }
                            break;

                        case 2:

                            try { currentLine.start.z = Double.parseDouble(row.value); }
                            catch (NumberFormatException exc) {

                                Log.e("MobileTopographerGIS", logTag() + ".parseEntitiesSection(): " + exc.getMessage());
                                return -1;
                            }
                            break;

                        case 6:

                            try { currentVertex.z = Double.parseDouble(row.value); }
                            catch (NumberFormatException exc) {

                                Log.e("MobileTopographerGIS", logTag() + ".parseEntitiesSection(): " + exc.getMessage());
                                return -1;
                            }
                            break;
                        default:
                            break;
                    }
                }
                //Check if it is X1 tag
                else if (row.code.equals("11")) {

                    //Add the X1 coordinate to the current line
                    if (entityType == 2) {

                        try {

                            currentLine.end.x = Double.parseDouble(row.value);
                            currentLine.end.layer = currentLine.layer;
                        }
                        catch (NumberFormatException exc) {

                            Log.e("MobileTopographerGIS", logTag() + ".parseEntitiesSection(): " + exc.getMessage());
                            return -1;
                        }
                    }
                }
                //Check if it is Y1 tag
                else if (row.code.equals("21")) {

                    //Add the Y1 coordinate to the current line
                    if (entityType == 2) {

                        try { currentLine.end.y = Double.parseDouble(row.value); }
                        catch (NumberFormatException exc) {

                            Log.e("MobileTopographerGIS", logTag() + ".parseEntitiesSection(): " + exc.getMessage());
                            return -1;
                        }
                    }
                }
                //Check if it is Z1 tag
                else if (row.code.equals("31")) {

                    //Add the Z1 coordinate to the current line
                    if (entityType == 2) {

                        try { currentLine.end.z = Double.parseDouble(row.value); }
                        catch (NumberFormatException exc) {

                            Log.e("MobileTopographerGIS", logTag() + ".parseEntitiesSection(): " + exc.getMessage());
                            return -1;
                        }
                    }
                }
                //A polyline whose flags have bit 8 set is accepted and added to the list
                else if (row.code.equals("70") && row.value.matches("[0-9]+") && (Integer.parseInt(row.value) & 8) != 0 && entityType == 4) {

                    // From here on, VERTEX rows for this polyline are accepted (state 5).
                    polyList.add(currentPolyline);
                    entityType = 5;
                }
                //A vertex flagged 32 is added to the current polyline
                else if (row.code.equals("70") && row.value.equals("32") && entityType == 6) {

                    // Adds whatever vertex the last group 10 row created, so the flag row must
                    // come after that vertex's coordinates. State goes back to 5 for the next
                    // VERTEX.
                    currentPolyline.getVertices().add(currentVertex);
                    entityType = 5;
                }
                //End of section
                else if (row.equals(DxfEntry.SECTION_END)) return offset;
            }
            // The stream ended before SECTION_END.
            return -1;
        }

        /**
         * Returns the cell at record n, column i only if it is an Integer, Double, Boolean or
         * String. Any other type, or null, gives null.
         */
        public Object getValueAt(DbfReader reader, int n, int i) {

            Object tmp = ((ArrayList) reader.getRecords().get(n)).get(i);

            if (tmp instanceof Integer) return tmp;
            if (tmp instanceof Double) return tmp;
            if (tmp instanceof Boolean) return tmp;
            if (tmp instanceof String) return tmp;

            return null;
        }

        public int offset = 0;

    /**
     * Builds the point {@code part} of shape record {@code row}. A column index of -99 means no column was chosen;
     * -1 and -2 take the value from the shape geometry instead of the DBF table.
     */
    public final ShapePoint processPoint(GeometryBuilder collection, int row, int part, DbfReader reader, FullPoint p, String importedFilePrefix) {
      // Only hasLabel makes labelColumn matter. -2 builds "row-part", so row 3, part 0 gives
      // "3-0". -1 uses the M value of point part.
      if (hasLabel) {
        if (labelColumn == -99) {
          Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(rmp=" + row + "): empty label!");
          return null;
        }
        switch (labelColumn) {
          case -2:
            label = row + "-" + part;
            break;
          case -1:
            label = "" + collection.getMValues().get(part);
            break;
          default:
            label = getValueAt(reader, row, labelColumn).toString();
            break;
        }
        // The prefix is prepended only when hasPrefix is set; otherwise the label stays as chosen
        // above.
        label = "" + (hasPrefix ? labelPrefix : "") + label;
      } else {
        // Without a chosen label every point still gets a label that is unique per row and part.
        label = row + "-" + part;
      }
      // 78 is 'N', the numeric DBF field type
      switch (latitudeColumn) {
        case -99:
          Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + row + " p=" + part + "): empty .shpY!");
          return null;
        case -1:
          latitude = ((DoublePoint) collection.getPoints().get(part)).getY();
          break;
        default:
          if (((DbfField) columns.get(latitudeColumn)).getType() != 78) {
            Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + row + " df=" + latitudeColumn + "): latitudeContent not numeric!");
            return null;
          }
          latitude = (double) getValueAt(reader, row, latitudeColumn);
          break;
      }
      // Longitude follows the latitude rule but reads X.
      switch (longitudeColumn) {
        case -99:
          Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + row + " p=" + part + "): emmpty .shpX!");
          return null;
        case -1:
          longitude = ((DoublePoint) collection.getPoints().get(part)).getX();
          break;
        default:
          if (((DbfField) columns.get(longitudeColumn)).getType() != 78) {
            Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + row + " p=" + part + " df=" + longitudeColumn + "): longitudeContent not numeric!");
            return null;
          }
          longitude = (double) getValueAt(reader, row, longitudeColumn);
          break;
      }
      // -2 reads the Z value at index part. -1 reads the M value at index row, or NaN when the
      // geometry has no M values. NaN marks an altitude that was not imported.
      if (hasAltitude) {
        switch (altitudeColumn) {
          case -99:
            Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + row + " p=" + part + "): empty altitude!");
            return null;
          case -2:
            altitude = (double) collection.getZValues().get(part);
            break;
          case -1:
            altitude = collection.hasM ? (double) collection.getMValues().get(part) : Double.NaN;
            break;
          default:
            if (((DbfField) columns.get(altitudeColumn)).getType() != 78) {
              Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + row + " p=" + part + " df=" + altitudeColumn + "): altitudeContent not numeric!");
              return null;
            }
            altitude = (double) getValueAt(reader, row, altitudeColumn);
            break;
        }
      } else {
        altitude = Double.NaN;
      }

      // Height takes the same sources as altitude, so both may read the same Z or M value.
      if (hasHeight) {
        switch (heightColumn) {
          case -99:
            Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + row + " p=" + part + "): empty height!");
            return null;
          case -2:
            height = (double) collection.getZValues().get(part);
            break;
          case -1:
            height = collection.hasM ? (double) collection.getMValues().get(part) : Double.NaN;
            break;
          default:
            if (((DbfField) columns.get(heightColumn)).getType() != 78) {
              Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + row + " p=" + part + " df=" + heightColumn + "): heightContent not numeric!");
              return null;
            }
            height = (double) getValueAt(reader, row, heightColumn);
            break;
        }
      } else {
        height = Double.NaN;
      }
      // The first character of zoneSpec picks the source. "M" takes the M value at index part,
      // truncated by intValue, or 0 without M values. "Z" takes a fixed zone from the rest of the
      // string ("Z33" gives 33). Any other first character makes the rest a DBF column index. An
      // empty zoneSpec or a non-numeric suffix throws out of this method.
      if (hasZone) {
        switch (zoneSpec.substring(0, 1)) {
          case "M":
            zone = collection.hasM ? ((Double) collection.getMValues().get(part)).intValue() : 0;
            break;
          case "Z":
            zone = Integer.parseInt(zoneSpec.substring(1));
            break;
          default:
            if (((DbfField) columns.get(Integer.parseInt(zoneSpec.substring(1)))).getType() != 78) {
              Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + row + " p=" + part + " df=" + Integer.parseInt(zoneSpec.substring(1)) + "): zoneContent not numeric!");
              return null;
            }
            zone = ((Number) getValueAt(reader, row, Integer.parseInt(zoneSpec.substring(1)))).intValue();
            break;
        }
      } else {
        // -2 stands for "no zone chosen" here. Only the zone argument at setCoordinates uses this
        // field.
        zone = -2;
      }
      // A fixed "N" or "S" is kept even with swapAxes. A value read from a column must be exactly
      // "N" or "S" (case-sensitive), or it becomes "NA". With swapAxes every column value becomes
      // "NA".
      if (hasHemisphere) {
        switch (hemisphereSpec.substring(0, 1)) {
          case "N":
            hemisphere = "N";
            break;
          case "S":
            hemisphere = "S";
            break;
          default:
            hemisphere = (String) getValueAt(reader, row, Integer.parseInt(hemisphereSpec.substring(1)));
            if (swapAxes || !hemisphere.equals("N") && !hemisphere.equals("S")) {
              hemisphere = "NA";
            }
            break;
        }
      } else {
        hemisphere = "NA";
      }
      // From here on, -1 reads the M value at index part, and a -99 column rejects the point
      // without a log line. NaN marks an unset accuracy or DOP value.
      if (hasHAccuracy) {
        switch (hAccuracyColumn) {
          case -99:
            return null;
          case -1:
            hAccuracy = collection.hasM ? (double) collection.getMValues().get(part) : Double.NaN;
            break;
          default:
            if (((DbfField) columns.get(hAccuracyColumn)).getType() != 78) {
              Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + row + " p=" + part + " df=" + hAccuracyColumn + "): haccuracyContent not numeric!");
              return null;
            }
            hAccuracy = (double) getValueAt(reader, row, hAccuracyColumn);
            break;
        }
      } else {
        hAccuracy = Double.NaN;
      }
      if (hasVAccuracy) {
        switch (vAccuracyColumn) {
          case -99:
            return null;
          case -1:
            vAccuracy = collection.hasM ? (double) collection.getMValues().get(part) : Double.NaN;
            break;
          default:
            if (((DbfField) columns.get(vAccuracyColumn)).getType() != 78) {
              Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + row + " p=" + part + " df=" + vAccuracyColumn + "): vaccuracyContent not numeric!");
              return null;
            }
            vAccuracy = (double) getValueAt(reader, row, vAccuracyColumn);
            break;
        }
      } else {
        vAccuracy = Double.NaN;
      }
      if (hasHdop) {
        switch (hdopColumn) {
          case -99:
            return null;
          case -1:
            hdop = collection.hasM ? (double) collection.getMValues().get(part) : Double.NaN;
            break;
          default:
            if (((DbfField) columns.get(hdopColumn)).getType() != 78) {
              Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + row + " p=" + part + " df=" + hdopColumn + "): hdopContent not numeric!");
              return null;
            }
            hdop = (double) getValueAt(reader, row, hdopColumn);
            break;
        }
      } else {
        hdop = Double.NaN;
      }
      if (hasVdop) {
        switch (vdopColumn) {
          case -99:
            return null;
          case -1:
            vdop = collection.hasM ? (double) collection.getMValues().get(part) : Double.NaN;
            break;
          default:
            if (((DbfField) columns.get(vdopColumn)).getType() != 78) {
              Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + row + " p=" + part + " df=" + vdopColumn + "): vdopContent not numeric!");
              return null;
            }
            vdop = (double) getValueAt(reader, row, vdopColumn);
            break;
        }
      } else {
        vdop = Double.NaN;
      }
      if (hasTimestamp) {
        switch (timestampColumn) {
          case -99:
            return null;
          case -1:
            // longValue drops any fraction of the M value. 0 marks a missing timestamp.
            timestamp = collection.hasM ? ((Double) collection.getMValues().get(part)).longValue() : 0;
            break;
          default:
            if (((DbfField) columns.get(timestampColumn)).getType() != 78) {
              Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + row + " p=" + part + " df=" + timestampColumn + "): timestampContent not numeric!");
              return null;
            }
            timestamp = ((Number) getValueAt(reader, row, timestampColumn)).longValue();
            break;
        }
      } else {
        timestamp = 0;
      }
      // Measurement counts default to 0, and M values are truncated by intValue.
      if (hasHMeasurements) {
        switch (hMeasurementsColumn) {
          case -99:
            return null;
          case -1:
            hMeasurements = collection.hasM ? ((Double) collection.getMValues().get(part)).intValue() : 0;
            break;
          default:
            if (((DbfField) columns.get(hMeasurementsColumn)).getType() != 78) {
              Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + row + " p=" + part + " df=" + hMeasurementsColumn + "): hmeasurementsContent not numeric!");
              return null;
            }
            hMeasurements = ((Number) getValueAt(reader, row, hMeasurementsColumn)).intValue();
            break;
        }
      } else {
        hMeasurements = 0;
      }
      if (hasVMeasurements) {
        switch (vMeasurementsColumn) {
          case -99:
            return null;
          case -1:
            vMeasurements = collection.hasM ? ((Double) collection.getMValues().get(part)).intValue() : 0;
            break;
          default:
            if (((DbfField) columns.get(vMeasurementsColumn)).getType() != 78) {
              Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + row + " p=" + part + " df=" + vMeasurementsColumn + "): vmeasurementsContent not numeric!");
              return null;
            }
            vMeasurements = ((Number) getValueAt(reader, row, vMeasurementsColumn)).intValue();
            break;
        }
      } else {
        vMeasurements = 0;
      }
      // The point's own name is only the part number when hasLabel is false, while the SurveyPoint
      // below gets the full "row-part" label. With swapAxes the latitude value goes into the first
      // coordinate slot; otherwise longitude does. The zone argument is the parsed zone, or -1
      // when no zone was chosen, but only when p has a local grid; otherwise it is -2. The
      // hemisphere argument is "NA" unless p has geocentric coordinates, and "X" when no
      // hemisphere was chosen.
      p.setCoordinates(swapAxes ? 1 : 2, getMapLayer(SurveyMapFragment.this).crsCode, hasLabel ? label : String.format("%d", part), swapAxes ? latitude : longitude, swapAxes ? longitude : latitude, altitude, height, p.hasLocalGrid() ? hasZone ? zone : -1 : -2, p.hasGeocentric() ? hasHemisphere ? hemisphere : "X" : "NA");
      // Coordinates are read back from p after setCoordinates, not from the raw latitude and
      // longitude fields, so p is overwritten on every call. The id is always -1L.
      return new ShapePoint(new Point2(-1L, label, p.getPhi(), p.getLambda(), p.getAlt(), p.getHeight(), hAccuracy, vAccuracy, hdop, vdop, timestamp, hMeasurements, vMeasurements, "", SurveyMapFragment.this.getString(com.velrinex.mobiletopographergis.R.string.importedfrom) + importedFilePrefix), part, true);
    }
        public Survey survey = new Survey();

        // column index -99: not set, -1: value from the shape record, -2: record number / Z value
        public final ShapePoint processPoint(SampleRecord sampleRecord, int recordNumber, DbfReader reader,
                                        FullPoint point, String sourceName) {
            // process label:
            String id;
            // Builds one ShapePoint from a shape record and its DBF row. It returns null as soon
            // as an enabled value has no source (-99) or points at a non-numeric DBF column. For
            // the accuracy, DOP, timestamp and measurement values, a missing source returns null
            // without a log entry. A value that is switched off falls back to NaN, to 0, or to
            // "NA" for the hemisphere.
            if (hasLabel) {
                // The label source can be -2 for the record number, -1 for the shape record value,
                // or a DBF column. With prefix "P-" and id "17" the label is "P-17". If hasPrefix
                // is set while labelPrefix is null, string concatenation turns the prefix into
                // "null".
                if (labelColumn == -99) {
                    Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(rp=" + recordNumber + "): empty label!");
                    return null;
                }
                else if (labelColumn == -2) id = String.valueOf(recordNumber);
                else if (labelColumn == -1)
                    id = "" + sampleRecord.getValue();
                else
                    id = getValueAt(reader, recordNumber, labelColumn).toString();
                // When hasLabel is false, the label is the record number, matching the text passed
                // to setCoordinates below.
                label = "" + (hasPrefix ? labelPrefix : "") + id;
            }
            else
                label = String.valueOf(recordNumber);

            // process latitude and longitude (78 is the numeric field type 'N'):
            if (latitudeColumn == -99) {
                Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + recordNumber + "): empty .shpY!");
                return null;
            }
            // -1 takes Y from the shape record. Any other index must name a numeric ('N') DBF
            // column.
            if (latitudeColumn != -1) {
                // .shpY
                if (((DbfField) columns.get(latitudeColumn)).getType() != 78) {
                    Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + recordNumber + " df=" + latitudeColumn + "): latitudeContent not numeric!");
                    return null;
                }
                latitude = (double) getValueAt(reader, recordNumber, latitudeColumn);
            }
            else {
                // _shape
                latitude = sampleRecord.getY();
            }
            //
            if (longitudeColumn == -99) {
                Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + recordNumber + "): empty .shpX!");
                return null;
            }
            // -1 takes X from the shape record. Any other index must name a numeric ('N') DBF
            // column.
            if (longitudeColumn != -1) {
                // .shpX
                if (((DbfField) columns.get(longitudeColumn)).getType() != 78) {
                    Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + recordNumber + " df=" + longitudeColumn + "): longitudeContent not numeric!");
                    return null;
                }
                longitude = (double) getValueAt(reader, recordNumber, longitudeColumn);
            }
            else {
                // _shape
                longitude = sampleRecord.getX();
            }

            // process altitude and height:
            if (hasAltitude) {
                if (altitudeColumn == -99) {
                    Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + recordNumber + "): empty altitude!");
                    return null;
                }
                // For altitude and height, -2 means the Z value of the shape record and -1 means
                // its value field. This differs from the label, where -2 means the record number.
                if (altitudeColumn == -2) {
                    // _shape
                    altitude = sampleRecord.getZ();
                }
                else if (altitudeColumn != -1) {
                    if (((DbfField) columns.get(altitudeColumn)).getType() != 78) {
                        Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + recordNumber + " df=" + altitudeColumn + "): altitudeContent not numeric!");
                        return null;
                    }
                    altitude = (double) getValueAt(reader, recordNumber, altitudeColumn);
                }
                else {
                    // _shape
                    altitude = sampleRecord.getValue();
                }
            }
            else altitude = Double.NaN;
            if (hasHeight) {
                if (heightColumn == -99) {
                    Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + recordNumber + "): empty height!");
                    return null;
                }
                if (heightColumn == -2) {
                    // _shape
                    height = sampleRecord.getZ();
                }
                else if (heightColumn != -1) {
                    if (((DbfField) columns.get(heightColumn)).getType() != 78) {
                        Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + recordNumber + " df=" + heightColumn + "): heightContent not numeric!");
                        return null;
                    }
                    height = (double) getValueAt(reader, recordNumber, heightColumn);
                }
                else {
                    // _shape
                    height = sampleRecord.getValue();
                }
            }
            else
                height = Double.NaN;

            // process zone:
            if (hasZone) {
                // The first character of zoneSpec picks the source and the rest is a number. "Z33"
                // gives a fixed zone 33, "M" reads the shape record value, and any other letter
                // followed by 4 reads DBF column 4. An empty zoneSpec makes substring(0, 1) throw.
                // A non-numeric remainder makes parseInt throw, except after "M", where the
                // remainder is not read.
                switch (zoneSpec.substring(0, 1)) {
                    case "Z":
                        // fixed zone
                        zone = Integer.parseInt(zoneSpec.substring(1));
                        break;
                    case "M":
                        // zone from the shape record
                        zone = (int) sampleRecord.getValue();
                        break;
                    default:
                        // zone from a column
                        if (((DbfField) columns.get(Integer.parseInt(zoneSpec.substring(1)))).getType() != 78) {
                            Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + recordNumber + " df=" + Integer.parseInt(zoneSpec.substring(1)) + "): zoneContent not numeric!");
                            return null;
                        }
                        // The numeric type check above only applies to this column path. The "Z"
                        // and "M" paths are not checked.
                        zone = ((Number) getValueAt(reader, recordNumber, Integer.parseInt(zoneSpec.substring(1)))).intValue();
                        break;
                }
            }
            else
                zone = -2;

            // process hemisphere:
            if (hasHemisphere) {
                // "N" and "S" are fixed hemispheres. Any other first character means the rest is a
                // DBF column index.
                switch (hemisphereSpec.substring(0, 1)) {
                    case "N":
                        hemisphere = "N";
                        break;
                    case "S":
                        hemisphere = "S";
                        break;
                    default:
                        // hemisphere from a column
                        hemisphere = (String) getValueAt(reader, recordNumber, Integer.parseInt(hemisphereSpec.substring(1)));
                        // A column value other than exactly "N" or "S" becomes "NA". When swapAxes
                        // is set, the column value is always replaced with "NA".
                        if (swapAxes || (!hemisphere.equals("N") && !hemisphere.equals("S")))
                            hemisphere = "NA";
                        break;
                }
            }
            else
                hemisphere = "NA";

            // process horizontal accuracy:
            if (hasHAccuracy) {
                if (hAccuracyColumn == -99) return null;
                if (hAccuracyColumn != -1) {
                    if (((DbfField) columns.get(hAccuracyColumn)).getType() != 78) {
                        Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + recordNumber + " df=" + hAccuracyColumn + "): haccuracyContent not numeric!");
                        return null;
                    }
                    hAccuracy = (double) getValueAt(reader, recordNumber, hAccuracyColumn);
                }
                else {
                    // _shape
                    hAccuracy = sampleRecord.getValue();
                }
            }
            else
                hAccuracy = Double.NaN;

            // process vertical accuracy:
            if (hasVAccuracy) {
                if (vAccuracyColumn == -99) return null;
                if (vAccuracyColumn != -1) {
                    if (((DbfField) columns.get(vAccuracyColumn)).getType() != 78) {
                        Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + recordNumber + " df=" + vAccuracyColumn + "): vaccuracyContent not numeric!");
                        return null;
                    }
                    vAccuracy = (double) getValueAt(reader, recordNumber, vAccuracyColumn);
                }
                else {
                    // _shape
                    vAccuracy = sampleRecord.getValue();
                }
            }
            else
                vAccuracy = Double.NaN;

            // process HDOP:
            if (hasHdop) {
                if (hdopColumn == -99) return null;
                if (hdopColumn != -1) {
                    if (((DbfField) columns.get(hdopColumn)).getType() != 78) {
                        Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + recordNumber + " df=" + hdopColumn + "): hdopContent not numeric!");
                        return null;
                    }
                    hdop = (double) getValueAt(reader, recordNumber, hdopColumn);
                }
                else {
                    // _shape
                    hdop = sampleRecord.getValue();
                }
            }
            else
                hdop = Double.NaN;

            // process VDOP:
            if (hasVdop) {
                if (vdopColumn == -99) return null;
                if (vdopColumn != -1) {
                    if (((DbfField) columns.get(vdopColumn)).getType() != 78) {
                        Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + recordNumber + " df=" + vdopColumn + "): vdopContent not numeric!");
                        return null;
                    }
                    vdop = (double) getValueAt(reader, recordNumber, vdopColumn);
                }
                else {
                    // _shape
                    vdop = sampleRecord.getValue();
                }
            }
            else
                vdop = Double.NaN;

            // process timestamp:
            if (hasTimestamp) {
                if (timestampColumn == -99) return null;
                if (timestampColumn != -1) {
                    if (((DbfField) columns.get(timestampColumn)).getType() != 78) {
                        Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + recordNumber + " df=" + timestampColumn + "): timestampContent not numeric!");
                        return null;
                    }
                    // Any timestamp that is absent is stored as 0, not NaN, because the field is a
                    // long.
                    this.timestamp = ((Number) getValueAt(reader, recordNumber, timestampColumn)).longValue();
                }
                else {
                    this.timestamp = (long) sampleRecord.getValue();
                }
            }
            else this.timestamp = 0;

            // process horizontal measurements:
            if (hasHMeasurements) {
                if (hMeasurementsColumn == -99) return null;
                if (hMeasurementsColumn != -1) {
                    if (((DbfField) columns.get(hMeasurementsColumn)).getType() != 78) {
                        Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + recordNumber + " df=" + hMeasurementsColumn + "): hmeasurementsContent not numeric!");
                        return null;
                    }
                    this.hMeasurements = ((Number) getValueAt(reader, recordNumber, hMeasurementsColumn)).intValue();
                }
                else {
                    this.hMeasurements = (int) sampleRecord.getValue();
                }
            }
            else this.hMeasurements = 0;

            // process vertical measurements:
            if (hasVMeasurements) {
                if (vMeasurementsColumn == -99) return null;
                if (vMeasurementsColumn != -1) {
                    if (((DbfField) columns.get(vMeasurementsColumn)).getType() != 78) {
                        Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + recordNumber + " df=" + vMeasurementsColumn + "): vmeasurementsContent not numeric!");
                        return null;
                    }
                    this.vMeasurements = ((Number) getValueAt(reader, recordNumber, vMeasurementsColumn)).intValue();
                }
                else {
                    this.vMeasurements = (int) sampleRecord.getValue();
                }
            }
            else this.vMeasurements = 0;

            // generate point internal coordinates after process
            point.setCoordinates(swapAxes ? 1 : 2, getMapLayer(SurveyMapFragment.this).crsCode, hasLabel ? label : String.format("%d", recordNumber), swapAxes ? latitude : longitude, swapAxes ? longitude : latitude, altitude, height,
                    point.hasLocalGrid() ? hasZone ? zone : -1 : -2,
                    point.hasGeocentric() ? hasHemisphere ? hemisphere : "X" : "NA");

            // setCoordinates must run before the ShapePoint is built, because Point2 takes the
            // converted phi, lambda, altitude and height from point, not the raw latitude and
            // longitude read above. In that call, swapAxes selects mode 1 and swaps the two
            // horizontal values. The zone passed is the read zone only when the point has a local
            // grid and hasZone is set. It is -1 for a local grid without a zone and -2 when there
            // is no local grid. The hemisphere is "X" for a geocentric point without hemisphere
            // data and "NA" when the point is not geocentric.
            ShapePoint ret;
            // import point
            ret = new ShapePoint(new Point2(-1L, label, point.getPhi(), point.getLambda(), point.getAlt(), point.getHeight(), hAccuracy, vAccuracy, hdop, vdop, timestamp, hMeasurements, vMeasurements, "", getString(R.string.importedfrom) + sourceName), recordNumber, true);
            return ret;
        }
		public boolean importOption;
		public ArrayList dbfFields;

		/**
		 * Builds one imported point from the shape vertex at (part, index) of the given record. It
		 * returns null instead of a point when a required mapping is -99 or a DBF column is not
		 * numeric.
		 */
		public final ShapePoint processPoint(ShapeGeometry shape, int record, int part, int index, DbfReader r, FullPoint acdd, String shpFilename) {
			// Negative column indexes select sources outside the DBF: -1 the shape geometry or its M values,
			// -2 its Z values (or a generated label), -99 a missing mapping
			if (hasLabel) {
				// Part offset plus vertex index gives the position in the shape's flat M/Z lists.
				// For example, part 1 starting at 5 and index 2 reads entry 7.
				if (labelColumn == -1)
					label = "" + ((Double) shape.getMValues().get(((Integer) shape.getPartIndices().get(part))+index));
				else if (labelColumn == -2)
					label = record + "-" + part + "-" + index;
				else if (labelColumn == -99) {
					Log.e("MobileTopographerGIS", logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t=" + part + " p=" + index + "): empty label!");
					return null;
				}
				else
					label = getValueAt(r, record, labelColumn).toString();

				// The prefix is added only to mapped labels. The "record-part-index" fallback
				// (e.g. "3-0-12") never gets one.
				label = (hasPrefix ? labelPrefix : "")  + label;
			}
			else {
				label = record + "-" + part + "-" + index;
			}

			// Latitude comes from the vertex Y and longitude from its X. With swapAxes they are
			// passed to setCoordinates the other way round.
			if (latitudeColumn == -1)
				latitude = ((CoordinatePair) shape.getPartPoints(part).get(index)).getY();
			else if (latitudeColumn == -99) {
				Log.e("MobileTopographerGIS", logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t=" + part + " p=" + index + "): emptpy .shpY!");
				return null;
			}
			else if (((DbfField) dbfFields.get(latitudeColumn)).getType() != 'N') {
				Log.e("MobileTopographerGIS", logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t=" + part + " p=" + index + " df=" + latitudeColumn + "): latitudeContent not numeric!");
				return null;
			}
			else
				latitude = (double) getValueAt(r, record, latitudeColumn);

			if (longitudeColumn == -1)
				longitude = ((CoordinatePair) shape.getPartPoints(part).get(index)).getX();
			else if (longitudeColumn == -99) {
				Log.e("MobileTopographerGIS", logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t=" + part + " p=" + index + "): emptyy .shpX!");
				return null;
			}
			else if (((DbfField) dbfFields.get(longitudeColumn)).getType() != 'N') {
				Log.e("MobileTopographerGIS", logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t=" + part + " p=" + index + " df=" + longitudeColumn + "): longitudeContent not numeric!");
				return null;
			}
			else
				longitude = (double) getValueAt(r, record, longitudeColumn);

			if (hasAltitude) {
				// Here -1 falls back to NaN when the shape has no M values. The -2 branch reads Z
				// values without a matching check.
				if (altitudeColumn == -1)
					altitude = shape.hasM ? ((Double) shape.getMValues().get(((Integer) shape.getPartIndices().get(part))+index)) : Double.NaN;
				else if (altitudeColumn == -2)
					altitude = ((Double) shape.getZValues().get(((Integer) shape.getPartIndices().get(part))+index));
				else if (altitudeColumn == -99) {
					Log.e("MobileTopographerGIS", logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t=" + part + " p=" + index + "): empty altitude!");
					return null;
				}
				else if (((DbfField) dbfFields.get(altitudeColumn)).getType() != 'N') {
					Log.e("MobileTopographerGIS", logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t=" + part + " p=" + index + " df=" + altitudeColumn + "): altitudeContent not numeric!");
					return null;
				}
				else
					altitude = (double) getValueAt(r, record, altitudeColumn);
			}
			else
				altitude = Double.NaN;

			if (hasHeight) {
				if (heightColumn == -1)
					height = shape.hasM ? ((Double) shape.getMValues().get(((Integer) shape.getPartIndices().get(part))+index)) : Double.NaN;
				else if (heightColumn == -2)
					height = ((Double) shape.getZValues().get(((Integer) shape.getPartIndices().get(part))+index));
				else if (heightColumn == -99) {
					Log.e("MobileTopographerGIS", logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t=" + part + " p=" + index + "): empty height!");
					return null;
				}
				else if (((DbfField) dbfFields.get(heightColumn)).getType() != 'N') {
					Log.e("MobileTopographerGIS", logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t=" + part + " p=" + index + " df=" + heightColumn + "): heightContent not numeric!");
					return null;
				}
				else
					height = (double) getValueAt(r, record, heightColumn);
			}
			else
				height = Double.NaN;

			// The first character picks the source ("M" M values, "Z" a fixed zone number), the rest is a number or a DBF column
			if (hasZone) {
				// "M" truncates the M value to an int and gives 0 without M values. "Z" and the
				// default branch parse the rest of the spec with Integer.parseInt, which throws on
				// a non-numeric rest.
				switch (zoneSpec.substring(0,1)) {
					case "M":
						zone = shape.hasM ? ((Double) shape.getMValues().get(((Integer) shape.getPartIndices().get(part))+index)).intValue() : 0;
						break;
					case "Z":
						zone = Integer.parseInt(zoneSpec.substring(1));
						break;
					default:
						if (((DbfField) dbfFields.get(Integer.parseInt(zoneSpec.substring(1)))).getType() != 'N') {
							Log.e("MobileTopographerGIS", logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t=" + part + " p=" + index + " df=" + Integer.parseInt(zoneSpec.substring(1)) + "): zoneContent not numeric!");
							return null;
						}
						zone = ((Number) getValueAt(r, record, Integer.parseInt(zoneSpec.substring(1)))).intValue();
				}
			}
			else
				zone = -2;

			// "N" or "S" is a fixed hemisphere, otherwise the rest names the DBF column to read it from
			if (hasHemisphere)
				switch (hemisphereSpec.substring(0,1)) {
					case "N":
						hemisphere = "N";
						break;
					case "S":
						hemisphere = "S";
						break;
					default:
						hemisphere = (String) getValueAt(r, record, Integer.parseInt(hemisphereSpec.substring(1)));
						// A hemisphere read from the DBF must be exactly "N" or "S", and with
						// swapAxes it is always dropped to "NA". Fixed "N"/"S" specs are kept
						// either way.
						if (swapAxes || !hemisphere.equals("N") && !hemisphere.equals("S"))
							hemisphere = "NA";
				}
			else
				hemisphere = "NA";

			if (hasHAccuracy) {
				if (hAccuracyColumn == -1)
					hAccuracy = shape.hasM ? ((Double) shape.getMValues().get(((Integer) shape.getPartIndices().get(part))+index)) : Double.NaN;
				else if (hAccuracyColumn == -99) {
					// From here on, a -99 mapping returns null without writing a log entry.
					return null;
				}
				else if (((DbfField) dbfFields.get(hAccuracyColumn)).getType() != 'N') {
					Log.e("MobileTopographerGIS", logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t=" + part + " p=" + index + " df=" + hAccuracyColumn + "): haccuracyContent not numeric!");
					return null;
				}
				else
					hAccuracy = (double) getValueAt(r, record, hAccuracyColumn);
			}
			else
				hAccuracy = Double.NaN;
			if (hasVAccuracy) {
				if (vAccuracyColumn == -1)
					vAccuracy = shape.hasM ? ((Double) shape.getMValues().get(((Integer) shape.getPartIndices().get(part))+index)) : Double.NaN;
				else if (vAccuracyColumn == -99) {
					return null;
				}
				else if (((DbfField) dbfFields.get(vAccuracyColumn)).getType() != 'N') {
					Log.e("MobileTopographerGIS", logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t=" + part + " p=" + index + " df=" + vAccuracyColumn + "): vaccuracyContent not numeric!");
					return null;
				}
				else
					vAccuracy = (double) getValueAt(r, record, vAccuracyColumn);
			}
			else
				vAccuracy = Double.NaN;
			if (hasHdop) {
				if (hdopColumn == -1)
					hdop = shape.hasM ? ((Double) shape.getMValues().get(((Integer) shape.getPartIndices().get(part))+index)) : Double.NaN;
				else if (hdopColumn == -99) {
					return null;
				}
				else if (((DbfField) dbfFields.get(hdopColumn)).getType() != 'N') {
					Log.e("MobileTopographerGIS", logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t=" + part + " p=" + index + " df=" + hdopColumn + "): hdopContent not numeric!");
					return null;
				}
				else
					hdop = (double) getValueAt(r, record, hdopColumn);
			}
			else
				hdop = Double.NaN;
			if (hasVdop) {
				if (vdopColumn == -1)
					vdop = shape.hasM ? ((Double) shape.getMValues().get(((Integer) shape.getPartIndices().get(part))+index)) : Double.NaN;
				else if (vdopColumn == -99) {
					return null;
				}
				else if (((DbfField) dbfFields.get(vdopColumn)).getType() != 'N') {
					Log.e("MobileTopographerGIS", logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t=" + part + " p=" + index + " df=" + vdopColumn + "): vdopContent not numeric!");
					return null;
				}
				else
					vdop = (double) getValueAt(r, record, vdopColumn);
			}
			else
				vdop = Double.NaN;
			if (hasTimestamp) {
				if (timestampColumn == -1)
					timestamp = shape.hasM ? (long)((double) ((Double) shape.getMValues().get(((Integer) shape.getPartIndices().get(part))+index))) : 0;
				else if (timestampColumn == -99) {
					return null;
				}
				else if (((DbfField) dbfFields.get(timestampColumn)).getType() != 'N') {
					Log.e("MobileTopographerGIS", logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t=" + part + " p=" + index + " df=" + timestampColumn + "): timestampContent not numeric!");
					return null;
				}
				else
					timestamp = (long)((double) getValueAt(r, record, timestampColumn));
			}
			else
				timestamp = 0;
			if (hasHMeasurements) {
				if (hMeasurementsColumn == -1)
					hMeasurements = shape.hasM ? ((Double) shape.getMValues().get(((Integer) shape.getPartIndices().get(part))+index)).intValue() : 0;
				else if (hMeasurementsColumn == -99) {
					return null;
				}
				else if (((DbfField) dbfFields.get(hMeasurementsColumn)).getType() != 'N') {
					Log.e("MobileTopographerGIS", logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t=" + part + " p=" + index + " df=" + hMeasurementsColumn + "): hmeasurementsContent not numeric!");
					return null;
				}
				else
					hMeasurements = ((Number) getValueAt(r, record, hMeasurementsColumn)).intValue();
			}
			else
				hMeasurements = 0;
			if (hasVMeasurements) {
				if (vMeasurementsColumn == -1)
					vMeasurements = shape.hasM ? ((Double) shape.getMValues().get(((Integer) shape.getPartIndices().get(part))+index)).intValue() : 0;
				else if (vMeasurementsColumn == -99) {
					return null;
				}
				else if (((DbfField) dbfFields.get(vMeasurementsColumn)).getType() != 'N') {
					Log.e("MobileTopographerGIS", logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t=" + part + " p=" + index + " df=" + vMeasurementsColumn + "): vmeasurementsContent not numeric!");
					return null;
				}
				else
					vMeasurements = ((Number) getValueAt(r, record, vMeasurementsColumn)).intValue();
			}
			else
				vMeasurements = 0;

			// The first argument is 1 when axes are swapped and 2 otherwise. Without a label, the
			// coordinate set is named by the vertex index alone, while the ShapePoint still gets
			// the record-part-index label. The zone is sent only for a local grid (-1 if none was
			// mapped). The hemisphere is sent only for geocentric input ("X" if none was mapped).
			acdd.setCoordinates(swapAxes ? 1 : 2, getMapLayer(SurveyMapFragment.this).crsCode, hasLabel ? label : String.format("%d", index),
					swapAxes ? latitude : longitude, swapAxes ? longitude : latitude,
					altitude, height, acdd.hasLocalGrid() ? (hasZone ? zone : -1) : -2,
					acdd.hasGeocentric() ? (hasHemisphere ? hemisphere : "X") : "NA");

			// The point takes phi, lambda, altitude and height from acdd after setCoordinates, not
			// the raw column values. Id -1 marks it as not yet stored.
			return new ShapePoint(new Point2(-1, label, acdd.getPhi(), acdd.getLambda(), acdd.getAlt(),
					acdd.getHeight(), hAccuracy, vAccuracy, hdop, vdop, timestamp, hMeasurements, vMeasurements,
					"", getString(R.string.importedfrom) + shpFilename), index, true);
		}
      // Column indices into the DBF fields; -99 means unset, negative values take data from the shape itself
      public int labelField;
      public int latitudeField;
      public int longitudeField;
      public int altitudeField;
      public int heightField;
      public int hAcruracyField;
      public int vAcruracyField;
      public int hDopField;
      public int vDopField;
      public int timestampField;
      public int hMeasurementsField;
      public int vMeasurementsField;
      public double auxHeight;
      public ProgressBar importProgress;
      public double hdopVal;
      public double vdopVal;
      public long tstamp;
      public boolean swapLatLon;
      public boolean autoDeleteDuplicates;
      public int type = 1;
      public String delim = ",";
      public int rowCount = 0;
      public int[] rowcolNames = null;
      public boolean hasHeaderRow = false;
      public boolean clearExisting = true;
      public int importedTrackId = -1;
      public Survey invStore = importedSurvey;
      public ArrayList fieldList;
      public Bundle importExtras;
      public String originFileName;

      /**
       * Builds the point for vertex pos of part iP in record i. Every attribute is written into
       * this task's fields, so each call overwrites the previous point's values. Returns null
       * whenever a required value is unset or not numeric, so callers must skip null points.
       */
      public final ShapePoint proccesPoint(PolyLineShape polyline,
            int i, int iP, int pos, DbfReader reader, FullPoint fPoint,
            String shortFilename) {
         if (hasLabel) {
            if (labelField != -99) {
               // -2 here does not read shape data; it builds a label from the record, part and
               // vertex numbers.
               if (labelField == -2) {
                  // For example, record 3, part 0, vertex 7 gives "3-0-7".
                  label = i + "-" + iP + "-" + pos;
               }
               else if (labelField != -1) {
                  label = getValueAt(reader, i, labelField).toString();

               }
               else {
                  // Measures are stored flat across all parts, so the index is the part's start
                  // plus pos. For example, a part starting at 10 with pos 2 reads measure 12.
                  label = "" + polyline.getMValues().get((Integer) polyline.getPartIndices().get(iP) + pos);
               }

               // The prefix applies to every label source, including the generated one.
               label = "" + (hasPrefix ? labelPrefix : "") + label;
            }
            else {
               Log.e("MobileTopographerGIS", logTag()
                     + " doImportFile_AT.proccesPoint(r=" + i + " t=" + iP
                     + " p=" + pos + "): empty label!");
               return null;
            }
         }
         else {
            label = i + "-" + iP + "-" + pos;
         }

         if (latitudeField != -99) {
            if (latitudeField != -1) {
               // Only 'N' columns are read. Any other type rejects the point rather than
               // attempting the Double cast below.
               if (((DbfField) fieldList.get(latitudeField)).getType() != 'N') {
                  Log.e("MobileTopographerGIS", 
                        logTag()          + " doImportFile_AT.proccesPoint(r=" + i + " t=" + iP + " p="
                              + pos           + " df=" + latitudeField           + "): latitudeContent not numeric!");
                  return null;
               }
               latitude = (Double) getValueAt(reader, i, latitudeField);
            } else {
               // -1 takes latitude from the shape's Y and longitude from its X, before any
               // swapping.
               latitude = ((CoordinatePair) polyline.getPartPoints(iP).get(pos)).getY();
             }
         } else {
            Log.e("MobileTopographerGIS",
                  "" + logTag() + " doImportFile_AT.proccesPoint(r=" + i + " t="
                        + iP + " p=" + pos + "): emptpy .shpY!");
            return null;
         }

         if (longitudeField != -99) {
            if (longitudeField != -1) {
               if (((DbfField) fieldList.get(longitudeField)).getType() != 'N') {
                  Log.e("MobileTopographerGIS", logTag()
                        + " doImportFile_AT.proccesPoint(r=" + i + " t=" + iP
                        + " p=" + pos + " df=" + longitudeField
                        + "): longitudeContent not numeric!");
                  return null;
               }
               longitude = (Double) getValueAt(reader, i, longitudeField);
            } else {
               longitude = ((CoordinatePair) polyline.getPartPoints(iP).get(pos)).getX();
             }
         } else {
            Log.e("MobileTopographerGIS",
                  logTag() + " doImportFile_AT.proccesPoint(r=" + i + " t=" + iP
                        + " p=" + pos + "): emptyy .shpX!");
            return null;
         }

         if (hasAltitude) {
            if (altitudeField != -99) {
               if (altitudeField == -2) {
                  // -2 means the vertex's Z value, using the same flat index as the measures.
                  altitude =     (Double) polyline.getZValues().get((Integer) polyline.getPartIndices().get(iP) + pos);
               } else {
                  if (altitudeField != -1) {
                     if (((DbfField) fieldList.get(altitudeField)).getType() != 'N') {
                        Log.e("MobileTopographerGIS", logTag()
                              + " doImportFile_AT.proccesPoint(r=" + i + " t="
                              + iP + " p=" + pos + " df=" + altitudeField
                              + "): altitudeContent not numeric!");
                        return null;
                     }
                     altitude = (Double) getValueAt(reader, i, altitudeField);
                  } else {
                     // A -1 source without measures yields NaN instead of failing.
                     altitude = polyline.hasMValues()
                           ? ((Double) polyline.getMValues().get(
                                 (Integer) polyline.getPartIndices().get(iP) + pos)) : Double.NaN;
                   }
               }

            } else {
               Log.e("MobileTopographerGIS", logTag()    + " doImportFile_AT.proccesPoint(r=" + i + " t=" + iP    + " p="        + pos + "): empty altitude!");
               return null;
            }
         } else {
            altitude = Double.NaN;
          }

         if (hasHeight) {
            if (heightField != -99) {
               if (heightField == -2) {
                  auxHeight =   (Double) polyline.getZValues().get((Integer) polyline.getPartIndices().get(iP) + pos);
               } else {
                  if (heightField != -1) {
                     if (((DbfField) fieldList.get(heightField)).getType() != 'N') {
                        Log.e("MobileTopographerGIS", logTag()
                              + " doImportFile_AT.proccesPoint(r=" + i + " t="
                              + iP + " p=" + pos + " df=" + heightField
                              + "): heightContent not numeric!");

                        return null;
                     }
                     auxHeight = (Double) getValueAt(reader, i, heightField);
                  } else {
                     auxHeight = polyline.hasMValues()
                           ? ((Double) polyline.getMValues().get(
                                 (Integer) polyline.getPartIndices().get(iP) + pos)) : Double.NaN;
                  }
               }
            } else {
               Log.e("MobileTopographerGIS",
                     logTag()
                           + " doImportFile_AT.proccesPoint(r=" + i + " t=" + iP
                           + " p=" + pos + "): empty height!");

               return null;
            }
         } else {
            auxHeight = Double.NaN;
         }

         if (hasZone) {
            // The first character picks the source. "M" uses the vertex measure, or 0 without
            // measures. "Z" takes a fixed zone from the rest of the string, so "Z33" gives 33. Any
            // other letter takes the rest as a DBF column index.
            switch (zoneSpec.substring(0, 1)) {
            case "M":
               zone = polyline.hasMValues()
                     ? ((Double) polyline.getMValues().get(
                           (Integer) polyline.getPartIndices().get(iP) + pos)).intValue() : 0;
               break;
            case "Z":
               zone = Integer.parseInt(zoneSpec.substring(1));
               break;
            default:
               if (((DbfField) fieldList.get(Integer.parseInt(zoneSpec
                     .substring(1)))).getType() != 'N') {
                  Log.e("MobileTopographerGIS", logTag() + " doImportFile_AT.proccesPoint(r="
                        + i + " t=" + iP + " p=" + pos + " df=" + Integer.parseInt(zoneSpec.substring(1))
                        + "): zoneContent not numeric!");

                  return null;
               }
               zone = ((Number) getValueAt(
                     reader, i, Integer.parseInt(zoneSpec.substring(1)))).intValue();
            }
         } else {
            // -2 marks a point without a zone.
            zone = -2;
          }

         if (hasHemisphere) {
            // "N" and "S" are fixed for every point. Any other letter reads the hemisphere from
            // the column whose index follows it.
            switch (hemisphereSpec.substring(0, 1)) {
            case "N":
               hemisphere = "N";
               break;
            case "S":
               hemisphere = "S";
               break;
            default:
               hemisphere = (String) getValueAt(
                     reader, i, Integer
                           .parseInt(hemisphereSpec.substring(1)));
               // A column value other than exactly "N" or "S" becomes "NA", and so does every
               // column value while swapLatLon is set.
               if (swapLatLon || !hemisphere.equals("N") && !hemisphere.equals("S")) {
                  hemisphere = "NA";
                }
            }
         } else {
            hemisphere = "NA";
          }

         if (hasHAccuracy) {
            if (hAcruracyField != -99) {
               if (hAcruracyField != -1) {
                  if (((DbfField) fieldList.get(hAcruracyField)).getType() != 'N') {
                     Log.e("MobileTopographerGIS", logTag()
                           + " doImportFile_AT.proccesPoint(r=" + i + " t="
                           + iP + " p=" + pos + " df=" + hAcruracyField
                           + "): haccuracyContent not numeric!");

                     return null;
                  }
                  hAccuracy = (Double) getValueAt(reader, i, hAcruracyField);
               } else {
                  hAccuracy = polyline.hasMValues()
                        ? ((Double) polyline.getMValues().get(
                              (Integer) polyline.getPartIndices().get(iP) + pos)) : Double.NaN;
                }
            } else {
               // When this attribute is required but has no field, the point is rejected without a
               // log entry, as with the vertical accuracy, DOP, timestamp and measurement fields
               // below.
               return null;
             }
         } else {
            hAccuracy = Double.NaN;
          }

         if (hasVAccuracy) {
            if (vAcruracyField != -99) {
               if (vAcruracyField != -1) {
                  if (((DbfField) fieldList.get(vAcruracyField)).getType() != 'N') {
                     Log.e("MobileTopographerGIS", logTag()
                           + " doImportFile_AT.proccesPoint(r=" + i + " t="
                           + iP + " p=" + pos + " df=" + vAcruracyField
                           + "): vaccuracyContent not numeric!");

                     return null;
                  }
                  vAccuracy = (Double) getValueAt(reader, i, vAcruracyField);
               } else {
                  vAccuracy = polyline.hasMValues()
                        ? ((Double) polyline.getMValues().get(
                              (Integer) polyline.getPartIndices().get(iP) + pos)) : Double.NaN;
                }
            } else {
               return null;
             }
         } else {
            vAccuracy = Double.NaN;
          }

         if (hasHdop) {
            if (hDopField != -99) {
               if (hDopField != -1) {
                  if (((DbfField) fieldList.get(hDopField)).getType() != 'N') {
                     Log.e("MobileTopographerGIS", logTag()
                           + " doImportFile_AT.proccesPoint(r=" + i + " t="
                           + iP + " p=" + pos + " df=" + hDopField
                           + "): hdopContent not numeric!");

                     return null;
                  }
                  hdopVal = (Double) getValueAt(reader, i, hDopField);
               } else {
                  hdopVal = polyline.hasMValues()
                        ? ((Double) polyline.getMValues().get(
                              (Integer) polyline.getPartIndices().get(iP) + pos)) : Double.NaN;
                }
            } else {
               return null;
             }
         } else {
            hdopVal = Double.NaN;
          }

         if (hasVdop) {
            if (vDopField != -99) {
               if (vDopField != -1) {
                  if (((DbfField) fieldList.get(vDopField)).getType() != 'N') {
                     Log.e("MobileTopographerGIS", logTag()
                           + " doImportFile_AT.proccesPoint(r=" + i + " t="
                           + iP + " p=" + pos + " df=" + vDopField
                           + "): vdopContent not numeric!");

                     return null;
                  }
                  vdopVal = (Double) getValueAt(reader, i, vDopField);
               } else {
                  vdopVal = polyline.hasMValues()
                        ? ((Double) polyline.getMValues().get(
                              (Integer) polyline.getPartIndices().get(iP) + pos)) : Double.NaN;
                }
            } else {
               return null;
             }
         } else {
            vdopVal = Double.NaN;
          }

         if (hasTimestamp) {
            if (timestampField != -99) {
               if (timestampField != -1) {
                  if (((DbfField) fieldList.get(timestampField)).getType() != 'N') {
                     Log.e("MobileTopographerGIS", logTag()
                           + " doImportFile_AT.proccesPoint(r=" + i + " t="
                           + iP + " p=" + pos + " df=" + timestampField
                           + "): timestampContent not numeric!");

                     return null;
                  }
                  // The numeric value is truncated toward zero when converted to long, so any
                  // fraction is dropped.
                  tstamp = (long) ((double) ((Double) getValueAt(
                        reader, i, timestampField)));
               } else {
                  tstamp = polyline.hasMValues()
                        ? (long) ((double) ((Double) polyline.getMValues()
                              .get((Integer) polyline.getPartIndices().get(iP) + pos)))
                        : 0L;
                }
            } else {
               return null;
             }
         } else {
            tstamp = 0L;
          }

         if (hasHMeasurements) {
            if (hMeasurementsField != -99) {
               if (hMeasurementsField != -1) {
                  if (((DbfField) fieldList.get(hMeasurementsField)).getType() != 'N') {
                     Log.e("MobileTopographerGIS", logTag()
                           + " doImportFile_AT.proccesPoint(r=" + i + " t="
                           + iP + " p=" + pos + " df=" + hMeasurementsField
                           + "): hmeasurementsContent not numeric!");

                     return null;
                  }
                  hMeasurements = ((Number) getValueAt(
                        reader, i, hMeasurementsField)).intValue();
               } else {
                  // The measure is truncated by intValue, so 4.9 gives 4.
                  hMeasurements = polyline.hasMValues()
                        ? ((Double) polyline.getMValues().get(
                              (Integer) polyline.getPartIndices().get(iP) + pos)).intValue() : 0;
                }
            } else {
               return null;
             }
         } else {
            hMeasurements = 0;
          }

         if (hasVMeasurements) {
            if (vMeasurementsField != -99) {
               if (vMeasurementsField != -1) {
                  if (((DbfField) fieldList.get(vMeasurementsField)).getType() != 'N') {
                     Log.e("MobileTopographerGIS", logTag()
                           + " doImportFile_AT.proccesPoint(r=" + i + " t="
                           + iP + " p=" + pos + " df=" + vMeasurementsField
                           + "): vmeasurementsContent not numeric!");

                     return null;
                  }
                  vMeasurements = ((Number) getValueAt(
                        reader, i, vMeasurementsField)).intValue();
               } else {
                  vMeasurements = polyline.hasMValues()
                        ? ((Double) polyline.getMValues().get(
                              (Integer) polyline.getPartIndices().get(iP) + pos)).intValue() : 0;
                }
            } else {
               return null;
             }
         } else {
            vMeasurements = 0;
          }

         // The value passed to setCoordinates follows swapLatLon: 1 when swapped, otherwise 2.
         int rID = swapLatLon ? 1 : 2;

         // With swapLatLon the two coordinates trade places. Zone becomes -2 when the point has no
         // local grid and -1 when it has one but no zone was read. Hemisphere becomes "NA" without
         // geocentric data and "X" when geocentric data exists but no hemisphere was read.
         fPoint.setCoordinates(rID, SurveyMapFragment.getMapLayer(SurveyMapFragment.this).crsCode,
                  hasLabel ? label : String.format("%d", Integer.valueOf(pos)),
                  swapLatLon ? latitude : longitude,
                  swapLatLon ? longitude : latitude,
                  altitude, auxHeight,
                  fPoint.hasLocalGrid() ? (hasZone ? zone : -1) : -2,
                  fPoint.hasGeocentric() ? (hasHemisphere ? hemisphere : "X")
                        : "NA");

         // Phi, lambda, altitude and height are read back from fPoint after setCoordinates, not
         // taken from the raw latitude and longitude. The name uses the label even when hasLabel
         // is false, so it is then "i-iP-pos" while fPoint was given only pos.
         Point2 point2 = new Point2(-1L, label, fPoint.getPhi(),
               fPoint.getLambda(), fPoint.getAlt(), fPoint.getHeight(),
               hAccuracy, vAccuracy, hdopVal, vdopVal, tstamp, hMeasurements,
               vMeasurements, "",
               "" + getString(com.velrinex.mobiletopographergis.R.string.importedfrom) + shortFilename);

         ShapePoint shapePoint2 = new ShapePoint(point2, pos, true);

         return shapePoint2;

      }

      @Override
      public void onPreExecute() {
         // Copies the selected element's survey info into invStore before background work begins.
         // This runs on the UI thread.
         invStore.setSurveyInfo(SurveyMapFragment.getSelectedElement(SurveyMapFragment.this));

         // Without a view there is no progress bar to set up and no redraw is scheduled; the
         // import still runs.
         if (getView() != null) {
            SurveyMapFragment.scheduleRedraw(SurveyMapFragment.this, true, 3);

            this.importProgress = ((ProgressBar) getView()
                  .findViewById(com.velrinex.mobiletopographergis.R.id.survey_map_PBloadorsave));
            if (importProgress != null) {
               // The header row counts as one extra progress step. For example, 50 rows with a
               // header give a maximum of 51.
               importProgress.setMax(rowCount + (hasHeaderRow ? 1 : 0));
               importProgress.setProgress(0);
            }
         }

         super.onPreExecute();
      }

      /**
       * Consumes DXF entries up to and including SECTION_END. readBytes is the running total
       * passed in; for example, 100 followed by entries of 20 and 12 bytes returns 132. Returns -1
       * if the stream ends first.
       */
      public final int readUntilSectionEnd(BufferedReader reader, int readBytes) {
         DxfEntry sectionEntry;
         do {
            sectionEntry = DxfUtils.readDxfEntry(reader);
            // End of input before the end marker aborts with -1 rather than a partial count.
            if (sectionEntry == null) {
               return -1;
            }
            readBytes = (int) (readBytes + sectionEntry.length);
            // publishProgress gets an explicit Integer[] so that onProgressUpdate receives that
            // same array and its cast to Integer[] holds.
            publishProgress(new Integer[]{readBytes});
         } while (!sectionEntry.equals(DxfEntry.SECTION_END));

         return readBytes;
      }

      /**
       * Same as readUntilSectionEnd, but stops after TABLE_END.
       */
      public final int readUntilTableEnd(BufferedReader reader, int readBytes) {
         DxfEntry tablesEntry;
         do {
            tablesEntry = DxfUtils.readDxfEntry(reader);
            if (tablesEntry == null) {
               return -1;
            }
            readBytes = (int) (readBytes + tablesEntry.length);
            publishProgress(new Integer[]{readBytes});
         } while (!tablesEntry.equals(DxfEntry.TABLE_END));

         return readBytes;
      }

      @Override
      public Object doInBackground(Object[] args) {
         // The task must be started with an array created as Uri[]; passing loose varargs to the
         // raw execute builds an Object[], and this cast throws ClassCastException.
         return importFiles((Uri[]) args);
      }

      @Override
      public void onPostExecute(Object result) {
         // The result is the Integer returned by importFiles.
         onPostExecute((Integer) result);
      }

      @Override
      public void onProgressUpdate(Object[] values) {
         onProgressUpdate((Integer[]) values);
      }
}
    public Route referenceObject;
    public boolean boundariesAdjusted = false;
    public boolean imageMapPopulated = false;
    public boolean surveyLoaded = false;
    public boolean surveyFlag = false;

  public boolean isFirstShow = true;

  public boolean hasBeenMoved = false;
   public int currentObjectType;
   public double mapScale;
   public long selectedRouteId = -1L;
   public long selectedAreaId = -1L;
   public boolean isViewCreated = false;
   public boolean mapIsReady = false;
   /**
    * The bounds start at opposite infinities so that the first real coordinate compared replaces
    * both min and max.
    */
   public double minLat = Double.POSITIVE_INFINITY;
   public double maxLat = Double.NEGATIVE_INFINITY;
   public double minLon = Double.POSITIVE_INFINITY;
   public double maxLon = Double.NEGATIVE_INFINITY;

    // Posted work that creates one map route and records it as a measure label together with the
    // survey objects it belongs to.
    public class AddFeatureRunnable implements Runnable
    {
        public final MarkerOptions key;
        public final LatLng latLng;
        public final SurveyUnit surveyUnit;
        public final Entity entity;
        public final int index;

        public final Shape shape;
        public final int shapeIndex;
        public final Point2 point;

        public final Polyline polyline;
        public final int lineIndex;

        public final Polygon polygon;
        public final int polygonIndex;

        public final int pointIndex;

        public final MarkerOptions labelKey;

        public AddFeatureRunnable(MarkerOptions key, LatLng latLng, SurveyUnit surveyUnit, Entity entity, int index,
                           Shape shape, int shapeIndex,
                           Point2 point, Polyline polyline, int lineIndex,
                           Polygon polygon, int polygonIndex,
                           int pointIndex, MarkerOptions labelKey)
        {
            this.key = key;
            this.latLng = latLng;
            this.surveyUnit = surveyUnit;
            this.entity = entity;
            this.index = index;
            this.shape = shape;
            this.shapeIndex = shapeIndex;
            this.point = point;
            this.polyline = polyline;
            this.lineIndex = lineIndex;
            this.polygon = polygon;
            this.polygonIndex = polygonIndex;
            this.pointIndex = pointIndex;
            this.labelKey = labelKey;
        }

        @Override
        public void run() {
            // The map or the overlay list may be gone by the time this posted runnable runs; it
            // then does nothing.
            if((googleMap != null) && (SurveyMapFragment.getRouteOverlays(SurveyMapFragment.this) != null))
            {
                Marker point = googleMap.addMarker(key);
                // The label route is fetched only while touch is active; otherwise the measure
                // label gets null.
                SurveyMapFragment.getRouteOverlays(SurveyMapFragment.this).add(new MeasureLabel(point, latLng, surveyUnit, entity, index, shape, shapeIndex, this.point,
                        polyline, lineIndex,
                        polygon, polygonIndex,
                        pointIndex,
                        SurveyMapFragment.isTouchActive(SurveyMapFragment.this) ? googleMap.addMarker(labelKey) : null));
            }
        }
    }

    // Posted work that creates one polygon, shows it and records it in the label overlays.
    public class AddIndirectRunnable implements Runnable
    {
        public final PolygonOptions polygonOptions;
        public final SurveyUnit surveyUnit;
        public final SurveyEntity surveyEntity;
        public final PointGroupItem pointGroup;
        public final int index, count;

        public AddIndirectRunnable(PolygonOptions polygonOptions, SurveyUnit surveyUnit, SurveyEntity surveyEntity, PointGroupItem pointGroup,
                            int index, int count)
        {
            this.polygonOptions = polygonOptions;
            this.surveyUnit = surveyUnit;
            this.surveyEntity = surveyEntity;
            this.pointGroup = pointGroup;
            this.index = index;
            this.count = count;
        }

        @Override
        public void run() {
            if((googleMap != null) && (SurveyMapFragment.getMarkerOverlays(SurveyMapFragment.this) != null))
            {
                Polygon line = googleMap.addPolygon(polygonOptions);
                line.setClickable(true);
                SurveyMapFragment.getMarkerOverlays(SurveyMapFragment.this).add(new PolygonOverlay(line, surveyUnit, surveyEntity, pointGroup, index));
                // Relies on the matching measure labels being the last count entries of the route
                // overlays. i = 0 is the last entry and i = count - 1 the count-th from the end,
                // so this must run after the AddFeatureRunnables for those points.
                for(int i = 0; i < count; i++) {
                    //hang the polygon off a corresponding measurelabel
                    try {
                        ((MeasureLabel) SurveyMapFragment.getRouteOverlays(SurveyMapFragment.this)
                                .get(SurveyMapFragment.getRouteOverlays(SurveyMapFragment.this).size() - 1 - i)).addPolygon(line);
                    } catch (IndexOutOfBoundsException e) { }
                }
            }
        }
    }

    // Posted work that creates one polyline for a point group, shows it and records it in the
    // marker overlays.
    public class AddRouteRunnable implements Runnable
    {
        public final PolylineOptions pointKey;
        public final SurveyUnit surveyUnit;
        public final SurveyEntity surveyEntity;
        public final PointGroupItem pointGroup;
        public final int index;

        public AddRouteRunnable(PolylineOptions pointKey, SurveyUnit surveyUnit,
                         SurveyEntity surveyEntity, PointGroupItem pointGroup, int index)
        {
            this.pointKey = pointKey;
            this.surveyUnit = surveyUnit;
            this.surveyEntity = surveyEntity;
            this.pointGroup = pointGroup;
            this.index = index;
        }

        @Override
        public void run() {
            if((googleMap != null) && (SurveyMapFragment.getLabelOverlays(SurveyMapFragment.this) != null))
            {
                Polyline line = googleMap.addPolyline(pointKey);
                line.setClickable(true);
                SurveyMapFragment.getLabelOverlays(SurveyMapFragment.this).add(new PolylineOverlay(line, surveyUnit, surveyEntity,pointGroup, index));
                // Polylines are hung on measure labels only while tilt is enabled: one label per
                // point of the group, counted back from the end of the route overlays.
                if(SurveyMapFragment.isTiltEnabled(SurveyMapFragment.this)) {
                    for(int i = 0; i < pointGroup.getPoints().size(); i++)
                    {
                        //hang the polyline off a corresponding measurelabel
                        try {
                            ((MeasureLabel) SurveyMapFragment.getRouteOverlays(SurveyMapFragment.this)
                                    .get(SurveyMapFragment.getRouteOverlays(SurveyMapFragment.this).size() - 1 - i)).addPolyline(line);
                        } catch (IndexOutOfBoundsException e) { }
                    }
                }
            }
        }
    }

    // Background loader for one import file. onPreExecute resets the progress bar on the UI
    // thread. doInBackground hands the Uris to processFile off the UI thread. Progress goes
    // through onProgressUpdate to updateProgress, and onPostExecute hands the result to
    // finishLoad. Any UI work started from the background goes through runOnUiThread.
    public class FileInfoTask extends AsyncTask<Uri, Integer, Integer>
    {
        public Uri mainUri = null, shxUri = null, dbfUri = null;
        /**
         * 1 text, 2 csv, 5 dxf, 6 shapefile, 7 zip, -1 unknown extension.
         */
        public int fileType = 1;
        public String delimiter = ",";

        public boolean skipHeader = false;

        public int maxProgress = 0, count = 0;
        public ProgressBar progressBar;

        public TextFileChecker textParser;
        public ShapefileGroup shapeParser;
        public DxfFileReader dxfParser;

        public SurveyPlan buffer = new SurveyPlan();

        /**
         * Stays -1 until one of the parsers has run.
         */
        public int resultCode = -1;

        public String layerName = null;

        /**
         * The delimiter is fixed here from the constructor's fileType: 1 gives ";", 2 a tab,
         * anything else ",". processFile later overwrites fileType from the file extension but
         * keeps this delimiter.
         */
        public FileInfoTask(int fileType, String layerName)
        {
            switch(fileType)
            {
                case 1:
                    this.delimiter = ";";
                    break;
                case 2:
                    this.delimiter = "\t";
                    break;
                default:
                    this.delimiter = ",";
                    break;
            }
            this.layerName = layerName;
        }

        public final int unzipArchive(Uri zipUri)
        {
            SurveyMapFragment.this.getActivity().runOnUiThread(
                    new DelayedUpdateTask(true, 5));
            // The extraction directory is emptied first, so files left from an earlier archive
            // cannot be taken for components of this one.
            MapUtils.deleteRecursive(new File(MyApplication.zipDir));
            InputStream is = null;
            ZipInputStream zis = null;
            try
            {
                is = SurveyMapFragment.this.getContext().getContentResolver().openInputStream(zipUri);
                BufferedInputStream bis = new BufferedInputStream(is);
                zis = new ZipInputStream(bis);
                ZipEntry ze;
                int files = 0;
                //parse the zipfile: iterate through till you run out of entries
                while ((ze = zis.getNextEntry()) != null)
                {
                    if (!ze.isDirectory()) {
                        Log.d("MobileTopographerGIS", SurveyMapFragment.getLogPrefix() + " doGetInfoFromFile_AT.unzipFile(): parsing: " + ze.getName());
                        files++;
                        zis.closeEntry();
                    }
                    else
                    {
                        Log.d("MobileTopographerGIS", SurveyMapFragment.getLogPrefix() + " doGetInfoFromFile_AT.unzipFile(): directory found: " + ze.getName());
                    }
                }
                zis.close();
                bis.close();
                is.close();

                //update the progressbar: the maximum is the number of files in the archive
                publishProgress(0, files);

                //reopen the archive for the extracting pass
                is = SurveyMapFragment.this.getContext().getContentResolver().openInputStream(zipUri);
                bis = new BufferedInputStream(is);
                zis = new ZipInputStream(bis);

                int i = 0;
                while((ze = zis.getNextEntry()) != null)
                {
                    if (!ze.isDirectory()) {
                        i++;
                        Log.i("MobileTopographerGIS", "exploding: " + ze.getName());
                        // Each entry name goes through resolveEntry before any file is created for
                        // it.
                        File file = resolveEntry(ze.getName());
                        // Parent directories are created here because an archive may list a file
                        // before, or without, an entry for its directory.
                        dirChecker(file.getParentFile());
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        byte[] bytes = new byte[1024];
                        ze.getName();
                        FileOutputStream fos = new FileOutputStream(file);
                        try
                        {
                            int read;
                            // Copies in chunks of at most 1024 bytes. read returns -1 at the end of
                            // the current entry, not of the whole archive.
                            while(((read = zis.read(bytes)) != -1))
                            {
                                outputStream.write(bytes, 0, read);
                                fos.write(outputStream.toByteArray());
                                outputStream.reset();
                            }
                        }
                        finally
                        {
                            fos.close();
                        }
                    }
                    else
                    {
                        Log.i("MobileTopographerGIS", "exploding: " + ze.getName() + " isDirectory");
                        File file = resolveEntry(ze.getName());
                        dirChecker(file);
                    }
                    zis.closeEntry();
                    //update the progressbar
                    publishProgress(i, files);
                }
                zis.close();
                SurveyMapFragment.this.getActivity().runOnUiThread(
                        new DelayedUpdateTask(false, 5));

                //unzip successful: now check for shapefile components and update file reference
                String baseName = MapUtils.getFileName(zipUri, false);
                // Components are found only when all three files are named after the archive
                // itself and sit directly in the extraction directory. Otherwise mainUri, shxUri
                // and dbfUri keep their earlier values.
                File testShape = new File(MyApplication.zipDir + File.separator + baseName + ".shp");
                File testShx = new File(MyApplication.zipDir + File.separator + baseName + ".shx");
                File testDbf = new File(MyApplication.zipDir + File.separator + baseName + ".dbf");
                if(testShape.exists() && testShx.exists() && testDbf.exists())
                {
                    mainUri = Uri.fromFile(testShape);
                    shxUri = Uri.fromFile(testShx);
                    dbfUri = Uri.fromFile(testDbf);
                }
            }
            catch(Exception e)
            {
                Log.e("MobileTopographerGIS", SurveyMapFragment.getLogPrefix() + " doGetInfoFromFile_AT.unzipFile(): Error unzipping "
                        + zipUri.getLastPathSegment() + " --> " + e.getMessage());
                // The failure path also posts the false update, so the state switched on at the
                // start of the unzip is cleared either way.
                SurveyMapFragment.this.getActivity().runOnUiThread(
                        new DelayedUpdateTask(false, 5));
                return -1;
            }
            finally
            {
                try
                {
                    if(zis != null) zis.close();
                    if(is != null) is.close();
                }
                catch(IOException e) { }
            }
            SurveyMapFragment.this.getActivity().runOnUiThread(
                    new DelayedUpdateTask(false, 5));
            return 0;
        }

        //map an archive entry name to a file inside the extraction directory
        private File resolveEntry(String name) throws IOException
        {
            // Both paths are compared in canonical form, so "..", "." and symbolic links in an
            // entry name are resolved before the check.
            String base = new File(MyApplication.zipDir + File.separator).getCanonicalPath();
            // The trailing separator makes the check match whole directory names only. Without it,
            // a sibling directory whose name merely starts with the extraction directory's name
            // would pass.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            File file = new File(MyApplication.zipDir + File.separator + name);
            // An entry that would land outside the extraction directory aborts the whole unzip:
            // the IOException is caught in unzipArchive, which then returns -1.
            if(!file.getCanonicalPath().startsWith(prefix))
            {
                throw new IOException("Entry is outside the target directory: " + name);
            }
            return file;
        }

        //create a directory if one isn't already found
        public final void dirChecker(File dir)
        {
            Log.d("MobileTopographerGIS", SurveyMapFragment.getLogPrefix() + " doGetInfoFromFile_AT.dirChecker(" + dir + "):...");
            // A null dir is accepted because getParentFile can return null. A failed mkdirs is
            // only logged and shows up later when the FileOutputStream is opened.
            if(dir != null && !dir.isDirectory())
            {
                boolean created = dir.mkdirs();
                Log.d("MobileTopographerGIS", SurveyMapFragment.getLogPrefix() + " doGetInfoFromFile_AT.dirChecker(" + dir + "): created=" + created);
            }
        }

        public final int parseText(Uri mainUri, String delim)
        {
            textParser = new TextFileChecker(mainUri, delim);
            return textParser.check();
        }

        public final int parseShapefile(Uri ... files)
        {
            shapeParser = new ShapefileGroup(files);
            return shapeParser.check();
        }

        public final int parseDxf(Uri mainUri)
        {
            dxfParser = new DxfFileReader(mainUri);
            return dxfParser.parse();
        }

        public Integer processFile(Uri ... files) {
            Integer result = -1;
            // The extension is compared upper-cased, so "csv" and "CSV" take the same branch.
            switch(MapUtils.getFileExtension(SurveyMapFragment.this.getContext(), files[0]).toUpperCase())
            {
                case "CSV":
                    //set the filetype
                    fileType = 2;
                    mainUri = files[0];
                    SurveyMapFragment.this.getActivity().runOnUiThread(
                            new DelayedUpdateTask(true, 6));

                    //parse the file
                    resultCode = parseText(mainUri, delimiter);

                    break;
                case "TXT":
                    //set the filetype
                    fileType = 1;
                    mainUri = files[0];
                    SurveyMapFragment.this.getActivity().runOnUiThread(
                            new DelayedUpdateTask(true, 6));

                    //parse the file
                    resultCode = parseText(mainUri, delimiter);

                    break;
                case "SHP":
                    //set the filetype
                    fileType = 6;
                    mainUri = files[0];
                    // A shapefile selection needs the Uris in the order shp, shx, dbf. Fewer than
                    // three Uris throws ArrayIndexOutOfBoundsException here.
                    shxUri = files[1];
                    dbfUri = files[2];
                    SurveyMapFragment.this.getActivity().runOnUiThread(
                            new DelayedUpdateTask(true, 6));

                    //parse the shapefile
                    resultCode = parseShapefile(mainUri, shxUri, dbfUri);

                    break;
                case "ZIP":
                    //set the filetype
                    fileType = 7;

                    int result2 = unzipArchive(files[0]);
                    if(result2 == 0)
                    {
                        Log.d("MobileTopographerGIS", SurveyMapFragment.getLogPrefix()
                                + " doGetInfoFromFile_AT.doInBackground(" + files[0].toString() + "): File unzipped...");
                        //load the shapefile
                        fileType = 6;
                        SurveyMapFragment.this.getActivity().runOnUiThread(
                                new DelayedUpdateTask(true, 6));
                        //parse the shapefile
                        resultCode = parseShapefile(mainUri, shxUri, dbfUri);
                    }
                    else
                    {
                        Log.e("MobileTopographerGIS", SurveyMapFragment.getLogPrefix()
                                + " doGetInfoFromFile_AT.doInBackground(" + files[0].toString() + "): Error unzipping file...");
                        // When the unzip fails, -1 is returned without any parsing and fileType
                        // stays 7.
                        return result;
                    }

                    break;
                case "DXF":
                    //set the filetype
                    fileType = 5;
                    mainUri = files[0];
                    SurveyMapFragment.this.getActivity().runOnUiThread(
                            new DelayedUpdateTask(true, 6));

                    //parse the file
                    resultCode = parseDxf(mainUri);

                    break;
                default:
                    fileType = -1;
                    resultCode = -1;
                    break;
            }

            return resultCode;
        }

        public void finishLoad(Integer result)
        {
            // Passing 1 of 1 fills the bar, whatever maximum the file count set earlier.
            updateProgress(1, 1);
            //force UI thread to check status
            SurveyMapFragment.this.getActivity().runOnUiThread(
                    new DelayedUpdateTask(false, 6));
            int original;
            switch(fileType)
            {
                case 1:
                case 2:
                    //update the interface and wrap up
                    original = result;
                    // Collapses the parser's code to 0 for success and -1 for anything else. The
                    // raw value goes along as original: a check result of 3 is passed as result
                    // -1, original 3.
                    result = (result != 0) ? -1 : 0;

                    // Reads textParser, which processFile only sets in the text branches.
                    onImportResult(result, original, mainUri, null, null,
                            fileType, delimiter,
                            textParser.isCheckPending(), textParser.getLineCount(), null, 0,
                            textParser.getFields(), layerName);
                    break;
                case 6:
                case 7:
                    //update the interface and wrap up
                    original = result;
                    result = (result != 0) ? -1 : 0;

                    // Reads shapeParser, which is set only once parseShapefile has run.
                    onImportResult(result, original, mainUri, shxUri, dbfUri,
                            fileType, delimiter,
                            skipHeader, shapeParser != null ? shapeParser.getRecordCount() : 0, null,
                            shapeParser != null ? shapeParser.getShapeType() : 0,
                            shapeParser != null ? shapeParser.getRecords() : new ArrayList(), layerName);
                    break;
                case 5:
                    //update the interface and wrap up
                    original = result;
                    result = (result != 0) ? -1 : 0;

                    onImportResult(result, original, mainUri, null, null,
                            fileType, delimiter,
                            skipHeader, (int)dxfParser.getEntityCount(),
                            new int[]{dxfParser.pointCount, dxfParser.lineCount, dxfParser.polygonCount, dxfParser.otherCount}, 0,
                            new ArrayList(), layerName);
                    break;
                default:
                    break;
            }
            super.onPostExecute(result);
        }

        public void updateProgress(Integer... progress)
        {
            if(progressBar != null)
            {
                // A second value of 0 leaves the current maximum unchanged. Callers must pass at
                // least two values.
                if(progress[1] != 0)
                {
                    maxProgress = progress[1];
                    progressBar.setMax(maxProgress);
                }
                progressBar.setProgress(progress[0]);
            }
            super.onProgressUpdate(progress);
        }

        @Override
        public void onPreExecute() {
            // Without a view, progressBar stays null and every later progress update is ignored.
            if(SurveyMapFragment.this.getView() != null)
            {
                SurveyMapFragment.this.getActivity().runOnUiThread(
                        new DelayedUpdateTask(true, 6));
                progressBar = SurveyMapFragment.this.getView().findViewById(R.id.survey_map_PBloadorsave);
                if(progressBar != null)
                {
                    progressBar.setMax(0);
                    progressBar.setProgress(0);
                }
            }
            super.onPreExecute();
        }

        @Override
        public Integer doInBackground(Uri ... files) {
            return processFile(files);
        }

        @Override
        public void onPostExecute(Integer result) {
            finishLoad(result);
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }
    }
}
