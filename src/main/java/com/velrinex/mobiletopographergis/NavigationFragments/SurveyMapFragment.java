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
import unnamed.BitmapLoader;
import unnamed.DrawableResource;
import unnamed.Entity;
import unnamed.FullPoint;
import unnamed.MapLine;
import unnamed.MapStyle;
import unnamed.MarkerEntry;
import unnamed.MarkerStyle;
import unnamed.OverlayStyle;
import unnamed.Point2;
import unnamed.ProjectionHelper;
import unnamed.ResponseSink;
import unnamed.SheetController;
import unnamed.Shape;
import unnamed.Survey;
import unnamed.SurveyEntity;
import unnamed.SurveyUnit;

/**
 * Implementing each dialog's listener interface lets those dialogs hand their results back to this
 * fragment.
 */
public class SurveyMapFragment extends Fragment implements ResponseSink, BitmapLoader.DialogListener, AddSubsurveyFragment.SurveyAddListener, AddEntityFragment.EntityAddListener, AddShapeFragment.ShapeAddListener, AddPointFragment.PointAddListener, AddAreaFragment.AreaAddListener,
        RemoveObjectFragment.ObjectRemoveListener, SelectObjectFragment.ObjectSelectListener, EditSurveyFragment.SurveyEditListener, EditEntityFragment.EntityEditListener, EditShapeFragment.ShapeEditListener, EditPointFragment.PointEditListener, EditAreaFragment.AreaEditListener, EditRouteFragment.Listener,
        ChooseParentDialogFragment.ParentChooseListener, ChoosePositionDialogFragment.ChoosePositionListener,
        UniqueInstanceFragment.InstanceConfirmListener,
        GetImportParametersFragment.ImportParametersListener, IndirectTypeFragment.TypeSelectionListener, IndirectPointFragment.IndirectPointListener, EditPointsFragment.PointsListener{

    public interface MapActionListener
    {
        void onCancel();

        void onCancelled();
    }

    /**
     * Resolves to the fully qualified name,
     * com.velrinex.mobiletopographergis.NavigationFragments.SurveyMapFragment.
     */
    public static final String classPrefix = SurveyMapFragment.class.getName();

    public double pdop;
    public MarkerStyle lineStyle;
    public double centerLatitude2;
    public double centerLongitude2;
    public double accuracy2;
    public ProjectionHelper projectionHelper;
    public double lastLatitude;
    public double lastLongitude;
    public int fillColor;
    public double accuracyMeters;
    public int strokeColor;
    public double altitudeMeters;
    public int textColor;
    public double bearingDegrees;
    public int lineWidth;
    public int fixCount;
    public int textSize;
    public int satelliteCount;
    public long lastFixTime;
    public MarkerInfoWindowAdapter markerAdapter;
    public CrossView measureCrossView;
    public LatLng lastCameraPosition;
    public float previousZoom;
    public SheetController mapHelper;
    public SurveyUnit editedUnit;
    public float dragOffsetX;
    public float dragOffsetY;
    public View rootView;
    public Survey survey;
    public BitmapLoader googleMap;
    public MapActionListener listener;
    public SurveyEntity surveyEntity;
    public BitmapLoader areaLayer;
    public AppSettings mapSettings;
    public BottomSheetBehavior bottomSheetBehavior;
    public CrossView crossView;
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
    public double hdop;
    public double vdop;
    public MarkerStyle markerStyle;
    public int mode = 0;
    /**
     * These ids start at -1 until a real id is assigned.
     */
    public long selectedEntityId = -1L;
    public long areaId = -1L;
    public long routeId = -1L;
    public boolean hasSelection = false;
    public boolean needsRedraw = false;
    public boolean boundsDirty = false;
    /**
     * Bounds start at opposite infinities so the first coordinate folded in becomes both min and
     * max: after one point at latitude 10, minLatitude and maxLatitude are both 10. While no point
     * has been folded in, min stays greater than max, which is how an empty extent shows.
     */
    public double minLatitude = Double.POSITIVE_INFINITY;
    public double maxLatitude = Double.NEGATIVE_INFINITY;
    public double minLongitude = Double.POSITIVE_INFINITY;
    public double maxLongitude = Double.NEGATIVE_INFINITY;
    public boolean firstShow = true;
    public boolean mapLoaded = true;
    public boolean networkConnected = true;
    public boolean displayPoints = true;
    public boolean displayLines = true;
    public boolean displayHatch = true;
    public boolean displayDistances = false;
    public boolean displayLabels = false;
    public boolean displayContours = false;
    public boolean displayRefpoints = false;
    public boolean displayImageOverlay = false;
    public boolean displayWmsOverlay = false;
    public boolean usingMapCalibration = false;
    public int selectedLayerIndex = -1;
    public boolean currentPositionEnabled = false;
    public boolean currentPositionEnabledBeforeMeasuring = false;
    public boolean followEnabled = false;
    public boolean rotateEnabled = false;
    public boolean tiltEnabled = false;
    public boolean bottomBarHidden = false;
    public int selectedMarkerType = -1;
    public boolean followingBeforeMeasuring = true;
    public boolean measuring = false;
    public int pendingAction = 0;
    public SurveyUnit selectedObject = null;
    public Entity currentSurvey = null;
    public Shape activePoint = null;
    public int measuringPositionIntoParent = -1;
    public boolean averaging = false;
    public boolean finishedAveraging = false;
    public boolean autoAveraging = true;
    public boolean displayCondensed = false;
    public boolean toolbarVisible = true;
    public boolean decimal = true;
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
    // EPSG code of the coordinate system, WGS 84 by default
    public int srid = 4326;
    /**
     * NaN until a value is set; NaN compares false with every number, so checks must use isNaN,
     * not equality. Being a boxed Float, it can also be null if assigned so.
     */
    public Float declination = Float.NaN;
    public boolean declinationLoaded = false;
    /**
     * These per-constellation arrays are parallel and index-aligned, six slots each; a change in
     * length must be made in all five together.
     */
    public int[] gnssFixTypes = {1, 1, 1, 1, 1, 1};
    public int[] satsInUse = {0, 0, 0, 0, 0, 0};
    public int[] satsInView = {0, 0, 0, 0, 0, 0};
    public float[] satsSignal = {0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
    /**
     * Only slot 0 is marked present at start, so the other slots count only once set to true.
     */
    public boolean[] gnssTypeExists = {true, false, false, false, false, false};
    public boolean hasFix = false;
    public boolean firstFix = false;
    /**
     * The provider name "gps" matches LocationManager.GPS_PROVIDER; the object exists from
     * construction, so reads never see null.
     */
    public Location location = new Location("gps");
    /**
     * Raw list, so element types are not checked at compile time.
     */
    public ArrayList reversibleActions = new ArrayList<>();
    public Bundle savedState = null;
    public LoadTask backgroundTask = null;
    public int importType = 0;
    public boolean cancelling = false;
    public IndirectPointFragment indirectPointDialog = null;
    public ActivityLauncher entityFilter = null;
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
    public final ArrayList circleOverlays = new ArrayList<>();
    public final ArrayList activeOverlays = new ArrayList<>();
    public final ArrayList lineOverlays = new ArrayList<>();
    public MarkerStyle areaStyle = null;
    public MapStyle mapStyle = null;
    public OverlayStyle overlayStyle = null;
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
    public LatLng crossViewInitialPosition = null;
    public Point2 activeSampleLocation = null;
    public MarkerEntry selectedMarker = null;
    public DrawableResource pointDrawable = null;
    public DrawableResource areaDrawable = null;
    public MapLine selectedLine = null;
    public MapLine highlightedLine = null;
}
