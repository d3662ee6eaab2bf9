package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import com.velrinex.mobiletopographergis.R;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * DataManager handles the database loading/saving.
 * Clients of this class should implement DataCallback to receive the loaded data.
 */
public class DataManager {

    public SQLiteDatabase database;
    public final Context context;
    public GisDatabaseHelper helper;
    public boolean busy = false;
    public boolean closed = false;
    // set when a close was requested while jobs were still queued
    public boolean closePending = false;

    /**
     * Copy-on-write lets listeners be added or removed while a notify loop iterates its snapshot,
     * without ConcurrentModificationException. The loops still skip null entries.
     */
    public final CopyOnWriteArrayList<DataCallback> listeners = new CopyOnWriteArrayList<>();

    /**
     * Every notify method hands its job id back through finishJob(). Queued jobs reach this
     * manager through queueListener, which openDatabase() attaches.
     */
    public final JobQueue jobQueue = new JobQueue();

    /**
     * The one listener interface of DataManager. Every method has an empty default body, so a
     * screen or dialog overrides only the replies it handles. Replies carry the tag of the request.
     */
    public interface DataCallback {
        default void onAreaAdded(int status, ArItem area, AreaStyle style, String tag) {}
        default void onAreaCreated(int status, ArItem area, AreaStyle style, String tag) {}
        default void onAreaDeleted(int status, ArItem area, String tag) {}
        default void onAreaDetailsLoaded(SurveyPlan surveyPlan, String tag) {}
        default void onAreaLoaded(int status, ArItem area, String tag) {}
        default void onAreaContentsCleared(int status, ArItem area, String tag) {}
        default void onAreaRemoved(int status, ArItem area, AreaStyle style, String tag) {}
        default void onAreaUpdated(int status, ArItem area, AreaStyle style, String tag) {}
        default void onAreasLoaded(ArrayList list, String tag) {}
        default void onCandidateAreasLoaded(int status, SurveyUnit survey, Survey contents, String tag) {}
        default void onCandidateEntitiesLoaded(int status, SurveyUnit survey, Survey contents, String tag) {}
        default void onCandidatePointsLoaded(Survey candidates, String tag) {}
        default void onCandidateShapesLoaded(Survey candidates, String tag) {}
        default void onCandidateSubsurveysLoaded(int status, SurveyUnit survey, Survey contents, String tag) {}
        default void onContentsAdded(int status, SurveyUnit survey, Survey contents, String tag) {}
        default void onContourCreated(int status, Contour contour, AreaContourLink areaContourLink, String tag) {}
        default void onDatabaseClosed() {}
        default void onDatabaseOpened(int status) {}
        default void onDatabaseReset(int status) {}
        default void onEntityAdded(int status, Entity entity, Attribute attribute, String tag) {}
        default void onEntityCreated(int status, Entity entity, Attribute attribute, String tag) {}
        default void onEntityRemoved(int status, Entity entity, Attribute attribute, String tag) {}
        default void onEntityShapesLoaded(int status, Entity entity, SurveyEntity surveyEntity, String tag) {}
        default void onEntityUpdated(int status, Entity entity, Attribute attribute, String tag) {}
        default void onFaceCreated(int status, Face face, AreaFaceLink areaFaceLink, String tag) {}
        default void onInfoLoaded(int status, Bundle data, String tag) {}
        default void onInstancesCounted(int status, Feature parent, Feature child, long count, String tag) {}
        default void onLegCreated(int status, Leg leg, RouteLegLink routeLegLink, String tag) {}
        default void onLegDeleted(int status, Leg leg, String tag) {}
        default void onLegUpdated(int status, Leg leg, String tag) {}
        default void onLinepointCreated(int status, LocationPoint locationPoint, PositionedRecord positionedRecord, String tag) {}
        default void onLmeaspointCreated(int status, Reading reading, Bounds bounds, String tag) {}
        default void onLmeaspointRemoved(int status, Reading reading, Bounds bounds, String tag) {}
        default void onMeasPointRemoved(int status, Reading reading, AreaMeasPointLink areaMeasPointLink, String tag) {}
        default void onMeasPointStored(int status, Reading reading, AreaMeasPointLink areaMeasPointLink, String tag) {}
        default void onMeaspointsUpdated(int status, ArItem area, int total, String tag) {}
        default void onPointAdded(int status, Point2 point, ShapePointLink link, String tag) {}
        default void onPointCreated(int status, Point2 point, ShapePointLink link, String tag) {}
        default void onPointMovedIntoShape(int status, Point2 point, Shape shape, int position, int oldPosition, String tag) {}
        default void onPointRemoved(int status, Point2 point, ShapePointLink link, String tag) {}
        default void onPointUpdated(int status, Point2 point, ShapePointLink link, String tag) {}
        default void onPointsLoaded(int status, Shape shape, ArrayList points, int position, String tag) {}
        default void onQueueError() {}
        default void onRefpointCreated(int status, ReferencePoint referencePoint, AreaReferenceLink areaReferenceLink, String tag) {}
        default void onRouteCreated(int status, Route route, String tag) {}
        default void onRouteDeleted(int status, Route route, String tag) {}
        default void onRouteDetailsLoaded(int status, Feature route, RouteDetails details, String tag) {}
        default void onRouteCalculationCleared(int status, Route route, String tag) {}
        default void onRouteContentsCleared(int status, Route route, String tag) {}
        default void onRouteUpdated(int status, Route route, String tag) {}
        default void onRoutesLoaded(ArrayList list, String tag) {}
        default void onShapeAdded(int status, Shape shape, PlacedEntity link, String tag) {}
        default void onShapeCreated(int status, Shape shape, PlacedEntity link, String tag) {}
        default void onShapePointsLoaded(int status, Shape shape, PointGroupItem pointGroupItem, String tag) {}
        default void onShapeRemoved(int status, Shape shape, PlacedEntity link, String tag) {}
        default void onShapeUpdated(int status, Shape shape, PlacedEntity link, String tag) {}
        default void onStatusChanged(int status) {}
        default void onSubsurveyAdded(int status, SurveyUnit survey, SurveyItem surveyItem, String tag) {}
        default void onSubsurveyRemoved(int status, SurveyUnit survey, SurveyItem surveyItem, String tag) {}
        default void onSubsurveysLoaded(int status, Feature parent, int type, ArrayList subsurveys, String tag) {}
        default void onSurveyAdded(int status, SurveyUnit survey, String tag) {}
        default void onSurveyDeleted(int status, SurveyUnit survey, String tag) {}
        default void onSurveyEntitiesLoaded(int status, SurveyUnit survey, Survey contents, String tag) {}
        default void onSurveyLoaded(int status, SurveyUnit survey, Survey contents, String tag) {}
        default void onSurveyUpdated(int status, SurveyUnit survey, String tag) {}
        default void onSurveysLoaded(ArrayList list, String tag) {}
        default void onUniqueChildrenLoaded(int status, Feature record, ArrayList entities, ArrayList shapes, ArrayList points, String tag) {}
    }

    /**
     * Constructor of DataManager.
     * Requires the context for opening/creating the database.
     *
     * @param context the application context
     */
    public DataManager(Context context){
        this.context = context;
        helper = new GisDatabaseHelper(context);
    }


    public final JobQueue.JobCallback queueListener = new JobQueue.JobCallback(){
        @Override
        public void onJobReady(MapItem job) {
            // Each case casts fixed Job slots to fixed types. Whoever queues a job must fill
            // primary, secondary, owner, icon or extras exactly as its case reads them, or the
            // cast here throws ClassCastException. Types without a case fall to default and are
            // ignored.
            switch (job.getType()) {
                case 1:
                    // Types 1, 16 and 17 take the survey from the secondary slot, while 22 and 41
                    // read it from primary.
                    createSurvey(job.getId(), job.getTitle(), (SurveyUnit) job.getSecondary());
                    break;

                case 2:
                    createEntityAsync(job.getId(), job.getTitle(), (SurveyUnit) job.getPrimary(), (Entity) job.getSecondary(), (Attribute) job.getOwner());
                    break;

                case 3:
                    createShape(job.getId(), job.getTitle(), (Entity) job.getPrimary(), (Shape) job.getSecondary(), (PlacedEntity) job.getOwner());
                    break;

                case 4:
                    createPoint(job.getId(), job.getTitle(), (Shape) job.getPrimary(), (Point2) job.getSecondary(), (ShapePointLink) job.getOwner());
                    break;

                case 5:
                    addSubsurveyLink(job.getId(), job.getTitle(), (SurveyUnit) job.getPrimary(), (SurveyUnit) job.getSecondary(), (SurveyItem) job.getOwner());
                    break;

                case 6:
                    addSubsurveyFullcopy(job.getId(), job.getTitle(), (SurveyUnit) job.getPrimary(), (SurveyUnit) job.getSecondary(), (SurveyItem) job.getOwner());
                    break;

                case 7:
                    addSubsurveyLinkcopy(job.getId(), job.getTitle(), (SurveyUnit) job.getPrimary(), (SurveyUnit) job.getSecondary(), (SurveyItem) job.getOwner());
                    break;

                case 8:
                    loadAllSurveys(job.getId(), job.getTitle());
                    break;

                case 9:
                    // Types 9 and 702 differ only in the boolean passed to loadSurveyTreeAsync:
                    // false here, true for 702.
                    loadSurveyTreeAsync(job.getId(), (SurveyUnit) job.getSecondary(), false, job.getTitle());
                    break;

                case 10:
                    createAreaAsync(job.getId(), job.getTitle(), (SurveyUnit) job.getPrimary(), (ArItem) job.getSecondary(), (AreaStyle) job.getOwner());
                    break;

                case 11:
                    createMeasPoint(job.getId(), job.getTitle(), (ArItem) job.getPrimary(), (Reading) job.getSecondary(), (AreaMeasPointLink) job.getOwner());
                    break;

                case 12:
                    createRefpoint(job.getId(), job.getTitle(), (ArItem) job.getPrimary(), (ReferencePoint) job.getSecondary(), (AreaReferenceLink) job.getOwner());
                    break;

                case 13:
                    createFace(job.getId(), job.getTitle(), (ArItem) job.getPrimary(), (Face) job.getSecondary(), (AreaFaceLink) job.getOwner());
                    break;

                case 14:
                    createContourAsync(job.getId(), job.getTitle(), (ArItem) job.getPrimary(), (Contour) job.getSecondary(), (AreaContourLink) job.getOwner());
                    break;

                case 15:
                    createLinepoint(job.getId(), job.getTitle(), (Contour) job.getPrimary(), (LocationPoint) job.getSecondary(), (PositionedRecord) job.getOwner());
                    break;

                case 16:
                    deleteSurvey(job.getId(), job.getTitle(), (SurveyUnit) job.getSecondary());
                    break;

                case 17:
                    getCandidateEntities(job.getId(), job.getTitle(), (SurveyUnit) job.getSecondary());
                    break;

                case 18:
                    loadSurveyEntities(job.getId(), job.getTitle(), (SurveyUnit) job.getSecondary());
                    break;

                case 19:
                    loadShapesOfEntity(job.getId(), job.getTitle(), (Entity) job.getSecondary());
                    break;

                case 20:
                    removeSubsurvey(job.getId(), job.getTitle(), (SurveyUnit) job.getPrimary(), (SurveyUnit) job.getSecondary(), (SurveyItem) job.getOwner());
                    break;

                case 21:
                    loadSubsurveys(job.getId(), job.getTitle(), (SurveyUnit) job.getSecondary());
                    break;

                case 22:
                    getCandidateSubsurveys(job.getId(), job.getTitle(), (SurveyUnit) job.getPrimary());
                    break;

                case 23:
                    removeEntity(job.getId(), job.getTitle(), (SurveyUnit) job.getPrimary(), (Entity) job.getSecondary(), (Attribute) job.getOwner());
                    break;

                case 24:
                    removeShape(job.getId(), job.getTitle(), (Entity) job.getPrimary(), (Shape) job.getSecondary(), (PlacedEntity) job.getOwner());
                    break;

                case 25:
                    removePoint(job.getId(), job.getTitle(), (Shape) job.getPrimary(), (Point2) job.getSecondary(), (ShapePointLink) job.getOwner());
                    break;

                case 26:
                    removeArea(job.getId(), job.getTitle(), (SurveyUnit) job.getPrimary(), (ArItem) job.getSecondary(), (AreaStyle) job.getOwner());
                    break;

                case 27:
                    removeMeasPoint(job.getId(), job.getTitle(), (ArItem) job.getPrimary(), (Reading) job.getSecondary(), (AreaMeasPointLink) job.getOwner());
                    break;

                case 32:
                    // The primary is passed uncast, so type 32 accepts whatever object was queued
                    // there.
                    removeLmeaspoint(job.getId(), job.getTitle(), job.getPrimary(), (Reading) job.getSecondary(), (Bounds) job.getOwner());
                    break;

                case 33:
                    getCandidateShapes(job.getId(), job.getTitle(), (Entity) job.getPrimary());
                    break;

                case 34:
                    getCandidatePoints(job.getId(), job.getTitle(), (Shape) job.getPrimary());
                    break;

                case 41:
                    updateSurveyAsync(job.getId(), job.getTitle(), (SurveyUnit) job.getPrimary());
                    break;

                case 42:
                    updateEntity(job.getId(), job.getTitle(), (SurveyUnit) job.getPrimary(), (Entity) job.getSecondary(), (Attribute) job.getOwner());
                    break;

                case 43:
                    updateShape(job.getId(), job.getTitle(), (Entity) job.getPrimary(), (Shape) job.getSecondary(), (PlacedEntity) job.getOwner());
                    break;

                case 44:
                    updatePoint(job.getId(), job.getTitle(), (Shape) job.getPrimary(), (Point2) job.getSecondary(), (ShapePointLink) job.getOwner());
                    break;

                case 45:
                    updateArea(job.getId(), job.getTitle(), (SurveyUnit) job.getPrimary(), (ArItem) job.getSecondary(), (AreaStyle) job.getOwner());
                    break;

                case 46:
                    updateRoute(job.getId(), job.getTitle(), (Route) job.getSecondary());
                    break;

                case 51:
                    createRoute(job.getId(), job.getTitle(), (Route) job.getSecondary());
                    break;

                case 52:
                    createLeg(job.getId(), job.getTitle(), (Route) job.getPrimary(), (Leg) job.getSecondary(), (RouteLegLink) job.getOwner());
                    break;

                case 53:
                    createLmeaspoint(job.getId(), job.getTitle(), (Leg) job.getPrimary(), (Reading) job.getSecondary(), (Bounds) job.getOwner());
                    break;

                case 111:
                    // Types 111 and 112 carry their details object in the icon slot rather than in
                    // secondary.
                    addMeaspointsList(job.getId(), job.getTitle(), (ArItem) job.getPrimary(), (SurveyPlan) job.getIcon());
                    break;

                case 112:
                    addLmeaspointsList(job.getId(), job.getTitle(), (Leg) job.getPrimary(), (RouteLeg) job.getIcon());
                    break;

                case 161:
                    deleteArea(job.getId(), job.getTitle(), (ArItem) job.getSecondary());
                    break;

                case 162:
                    deleteSurvey(job.getId(), job.getTitle(), (SurveyUnit) job.getSecondary());
                    break;

                case 163:
                    deleteRoute(job.getId(), job.getTitle(), (Route) job.getSecondary());
                    break;

                case 164:
                    deleteLeg(job.getId(), job.getTitle(), (Leg) job.getSecondary());
                    break;

                case 191:
                    loadPointsOfShape(job.getId(), job.getTitle(), (Shape) job.getSecondary());
                    break;

                case 192:
                    getCandidateAreas(job.getId(), job.getTitle(), (SurveyUnit) job.getSecondary());
                    break;

                case 201:
                    addEntityLinkAsync(job.getId(), job.getTitle(), (SurveyUnit) job.getPrimary(), (Entity) job.getSecondary(), (Attribute) job.getOwner());
                    break;

                case 202:
                    addEntityLinkcopyAsync(job.getId(), job.getTitle(), (SurveyUnit) job.getPrimary(), (Entity) job.getSecondary(), (Attribute) job.getOwner());
                    break;

                case 203:
                    addEntityFullcopyAsync(job.getId(), job.getTitle(), (SurveyUnit) job.getPrimary(), (Entity) job.getSecondary(), (Attribute) job.getOwner());
                    break;

                case 301:
                    addShapeLink(job.getId(), job.getTitle(), (Entity) job.getPrimary(), (Shape) job.getSecondary(), (PlacedEntity) job.getOwner());
                    break;

                case 302:
                    addShapeLinkCopy(job.getId(), job.getTitle(), (Entity) job.getPrimary(), (Shape) job.getSecondary(), (PlacedEntity) job.getOwner());
                    break;

                case 303:
                    addShapeFullcopy(job.getId(), job.getTitle(), (Entity) job.getPrimary(), (Shape) job.getSecondary(), (PlacedEntity) job.getOwner());
                    break;

                case 401:
                    addPointLink(job.getId(), job.getTitle(), (Shape) job.getPrimary(), (Point2) job.getSecondary(), (ShapePointLink) job.getOwner());
                    break;

                case 403:
                    addPointFullcopy(job.getId(), job.getTitle(), (Shape) job.getPrimary(), (Point2) job.getSecondary(), (ShapePointLink) job.getOwner());
                    break;

                case 501:
                    addAreaLink(job.getId(), job.getTitle(), (SurveyUnit) job.getPrimary(), (ArItem) job.getSecondary(), (AreaStyle) job.getOwner());
                    break;

                case 503:
                    addAreaFullcopy(job.getId(), job.getTitle(), (SurveyUnit) job.getPrimary(), (ArItem) job.getSecondary(), (AreaStyle) job.getOwner());
                    break;

                case 508:
                    loadAllAreas(job.getId(), job.getTitle());
                    break;

                case 509:
                    // Each flag defaults to true when its key is absent, so extras without these
                    // keys load every kind of detail.
                    loadAreaDetailsAsync(job.getId(), (ArItem) job.getSecondary(),
                            job.getExtras().getBoolean("getLmeaspoints", true),
                            job.getExtras().getBoolean("getLrefpoints", true),
                            job.getExtras().getBoolean("getFaces", true),
                            job.getExtras().getBoolean("getContours", true),
                            job.getExtras().getBoolean("getLinepoints", true), job.getTitle());
                    break;

                case 510:
                    loadRoutes(job.getId(), job.getTitle(), null);
                    break;

                case 511:
                    loadRouteDetailsAsync(job.getId(), (Route) job.getSecondary(),
                            job.getExtras().getBoolean("getLegs", true),
                            job.getExtras().getBoolean("getLmeaspoints", true),
                            job.getExtras().getBoolean("getLrefpoints", true), job.getTitle());
                    break;

                case 604:
                    // The owner must be a non-null ShapePointLink. Only its shape index is passed
                    // on, not the link itself.
                    movePointIntoShapeAsync(job.getId(), job.getTitle(), (Point2) job.getSecondary(),
                            (Shape) job.getPrimary(), ((ShapePointLink) job.getOwner()).getPosition());
                    break;

                case 700:
                    countInstances(job.getId(), job.getTitle(), job.getPrimary(), job.getSecondary());
                    break;

                case 701:
                    loadUniqueChildren(job.getId(), job.getTitle(), job.getPrimary());
                    break;

                case 702:
                    loadSurveyTreeAsync(job.getId(), (SurveyUnit) job.getSecondary(), true, job.getTitle());
                    break;

                case 801:
                    clearAreaCalculation(job.getId(), job.getTitle(), (ArItem) job.getSecondary());
                    break;

                case 802:
                    storeAreaCalculation(job.getId(), job.getTitle(), (SurveyPlan) job.getIcon());
                    break;

                case 803:
                    clearAreaContents(job.getId(), job.getTitle(), (ArItem) job.getSecondary());
                    break;

                case 804:
                    clearRouteCalculation(job.getId(), job.getTitle(), (Route) job.getSecondary());
                    break;

                case 805:
                    storeRouteContents(job.getId(), job.getTitle(), (RouteDetails) job.getIcon(), job.getExtras());
                    break;

                case 806:
                    clearRouteContents(job.getId(), job.getTitle(), (Route) job.getSecondary());
                    break;

                case 1001:
                    addContentsAsync(job.getId(), job.getTitle(), (SurveyUnit) job.getPrimary(), (Survey) job.getIcon());
                    break;

                case 1002:
                    // A missing "position" key counts as 0.
                    createPointsList(job.getId(), job.getTitle(),
                            (Shape) job.getPrimary(),
                            job.getExtras().getParcelableArrayList("dbrPoints"),
                            job.getExtras().getInt("position", 0));
                    break;

                case 9999:
                    loadInfo(job.getId(), job.getTitle());
                    break;

                default:
                    break;
            }
        }
    };

    // ----------------------------------------------------------------------
    /**
     * Loads the shapes of an entity in the background and delivers them on
     * the UI thread.
     */
    public class ShapesOfEntityTask extends AsyncTask {

        public SurveyEntity entityShapes = null;
        // I will need this later for the callback.
        public long containerId;
        public String TAG;

        public ShapesOfEntityTask(long containerId, String tag) {
            this.containerId = containerId;
            this.TAG = tag;
        }

        /**
         * Here happens the actual reading from the DB. It executes in the
         * background.
         */
        public Entity loadShapes(Entity... params) {

            // This will tell what it is to load.
            Entity entity = params[0];

            // A null entity leaves entityShapes null, so notifyChildrenLoaded receives null for
            // both the record and its children.
            if (entity == null) {
                Log.e("MobileTopographerGIS",
                        "DataManager getShapesOfEntity_AT doInBackground(): {"
                        + TAG
                        + "} Cannot get the shapes of a null entity. ABORTED!");
                return null;
            }

            // Here it loads.
            entityShapes = new SurveyEntity(entity, new ArrayList(), -1, -1, -1, -1, false);
            // setShapes fills the placeholder that was built with an empty list, and only the
            // loaded shapes reach the listeners.
            entityShapes.setShapes(DbQueries.loadShapesOfEntity(database, entity.getId()));

            // Pass on to the next task the entity it needs.
            return entity;
        }

        /**
         * What to do on receiving the data.
         *
         * @param params1
         */
        public void deliverShapes(Entity params1) {
            super.onPostExecute(params1);

            // The record whose children were loaded.
            Entity record = params1;

            // Where the children go.
            SurveyEntity children = entityShapes;

            // This runs on the UI thread, after AsyncTask has published the fields written in
            // loadShapes, so entityShapes is fully set here.
            notifyEntityShapesLoaded(containerId, record, children, TAG);
        }

        //
        // Plumbing.
        //
        @Override
        public Object doInBackground(Object[] _params) {
            return loadShapes((Entity[]) _params);
        }

        @Override
        public void onPostExecute(Object result) {
            deliverShapes((Entity) result);
        }
        // ------------------------------------------------------------------
    }

    // ----------------------------------------------------------------------
    /**
     * Loads the points of a shape in the background and delivers them on the
     * UI thread.
     */
    public class PointsOfShapeTask extends AsyncTask {

        public PointGroupItem points = null;
        // I will need this later for the callback.
        public long containerId;
        public String TAG;

        public PointsOfShapeTask(long containerId, String tag) {
            this.containerId = containerId;
            this.TAG = tag;
        }

        /**
         * Here happens the actual reading from the DB. It executes in the
         * background.
         */
        public Shape loadPoints(Shape... params) {

            // This will tell what it is to load.
            Shape shape = params[0];

            // A null shape leaves points null, so notifyChildrenLoaded receives null for both the
            // record and its children.
            if (shape == null) {
                Log.e("MobileTopographerGIS",
                        "DataManager getPointsOfShape_AT doInBackground(): {"
                        + TAG
                        + "} Cannot get the points of a null shape. ABORTED!");
                return null;
            }

            // Here it loads.
            points = new PointGroupItem(shape, new ArrayList(), -1, -1, false);
            // This reads the DataManager's database field at the moment the worker runs, not when
            // the task was created.
            points.setPoints(DbQueries.loadPointsOfShape(database, shape.getId()));

            // Pass on to the next task the shape it needs.
            return shape;
        }

        /**
         * What to do on receiving the data.
         *
         * @param params1
         */
        public void deliverPoints(Shape params1) {
            super.onPostExecute(params1);

            // The record whose children were loaded.
            Shape record = params1;

            // Where the children go.
            PointGroupItem children = points;

            notifyShapePointsLoaded(containerId, record, children, TAG);
        }

        //
        // Plumbing.
        //
        @Override
        public Object doInBackground(Object[] _params) {
            return loadPoints((Shape[]) _params);
        }

        @Override
        public void onPostExecute(Object result) {
            deliverPoints((Shape) result);
        }
        // ------------------------------------------------------------------
    }


	/**
	 * Loads the subsurveys of a survey in the background and delivers them
	 * on the UI thread.
	 */
	public class SubsurveysTask extends AsyncTask {

        public ArrayList subsurveys = new ArrayList<>();

        // I will need this later for the callback.
        public long containerId;
        public String TAG;

        public SubsurveysTask(long containerId, String tag) {
            this.containerId = containerId;
            this.TAG = tag;
        }

        /**
         * Here happens the actual reading from the DB. It executes in the
         * background.
         */
        public SurveyUnit loadSubsurveys(SurveyUnit... params) {

            // This will tell what it is to load.
            SurveyUnit survey = params[0];

            // A null survey skips the load, so deliverSubsurveys still runs, with a null survey
            // and the initial empty list.
            if (survey == null) {
                Log.e("MobileTopographerGIS",
                        "DataManager getSubsurveys_AT doInBackground(): {"
                        + TAG
                        + "} Cannot get the subsurveys of a null survey. ABORTED!");
                // AsyncTask passes this return value to onPostExecute on the UI thread, so it
                // doubles as the key of the delivered data.
                return null;
            }

            // Here it loads.
            subsurveys = DbQueries.loadSubsurveysOfSurvey(database, survey.getId());

            // Pass on to the next task the survey it needs.
            return survey;
        }

        /**
         * What to do on receiving the data.
         *
         * @param params1
         */
        public void deliverSubsurveys(SurveyUnit params1) {
            // AsyncTask's own onPostExecute does nothing, so calling it here has no effect on
            // delivery.
            super.onPostExecute(params1);
            notifySubsurveysLoaded(containerId, params1, 1, subsurveys, TAG);
        }

        //
        // Plumbing.
        //
        @Override
        public Object doInBackground(Object[] _params) {
            // This cast only succeeds when execute was given an array created as Survey[] or a
            // subtype. An Object[] that holds a Survey throws ClassCastException here.
            return loadSubsurveys((SurveyUnit[]) _params);
        }

        @Override
        public void onPostExecute(Object result) {
            deliverSubsurveys((SurveyUnit) result);
        }
        // ------------------------------------------------------------------
    }

    //----------------------------------------------------------------------------------------------------------------------
    /**
     * Loads the legs of a route in the background and reports the result.
     */
    public class ApplyRecordTask extends AsyncTask {
        public long id;
        public SQLiteDatabase database;
        public RouteDetails details;
        public boolean loadDetails;
        public boolean loadMeasPoints;
        public boolean loadRefPoints;
        public String label;

        public ApplyRecordTask(long id, SQLiteDatabase database, RouteDetails details, boolean loadDetails, boolean loadMeasPoints,
                boolean loadRefPoints, String label) {
            this.id = id;
            this.database = database;
            this.details = details;
            this.loadDetails = loadDetails;
            this.loadMeasPoints = loadMeasPoints;
            this.loadRefPoints = loadRefPoints;
            this.label = label;
        }

        /**
         * Runs on a pool thread. Legs are loaded by the id of the route inside routeDetails, not by
         * the task's id, so that route must be set. With loadDetails false the details are reported
         * carrying its route only.
         */
        public final void loadLegs(RouteDetails routeDetails) {
            if (loadDetails) {
                routeDetails.setLegs(DbQueries.loadLegsOfRoute(database, routeDetails.getRoute().getId(), loadMeasPoints,
                        loadRefPoints, true));
            }
        } // loadLegs()

        public void finish(Void result) {
            // AsyncTask's own onPostExecute is empty, so this call has no effect on the result.
            super.onPostExecute(result);
            // Runs on the main thread after doWork(). Listeners receive the same details object
            // that was filled in place.
            notifyRouteDetailsLoaded(id, details.getRoute(), details, label);
        } // finish()

        public Void doWork(Void... params) {
            loadLegs(details);
            return null;
        } // doWork()

        @Override
        public Object doInBackground(Object[] params) {
            // The cast succeeds because loadRouteDetailsAsync() passes a Void[]; an array of any other
            // type would throw ClassCastException here.
            return doWork((Void[]) params);
        } // doInBackground()

        @Override
        public void onPostExecute(Object result) {
            finish((Void) result);
        } // onPostExecute()

    }

    /**
     * Listeners are notified even when finishJob throws, with onQueueError coming first. The
     * result is 0 with status 2000 for a cleared area, or -1 with status -2000 for null. Status
     * codes in this class follow that sign rule: positive on success, negated on failure.
     */
    public final synchronized void notifyAreaCalculationCleared(long jobId, ArItem area, String tag) {
        // Release the finished job; a failing queue is reported to the listeners:
        try {
            jobQueue.finishJob(jobId);
        } catch (Exception e) {
            for (DataCallback listener : listeners) {
                if (listener != null) {
                    listener.onQueueError();
                }
            }
        }
        for (DataCallback listener : listeners) {
            if (listener != null) {
                listener.onAreaLoaded(area != null ? 0 : -1, area, tag);
                listener.onStatusChanged(area != null ? 2000 : -2000);
            }
        }
    }

    public final synchronized void storeSubsurveyLink(long jobId, SurveyUnit survey, SurveyItem link, String tag) {
        try {
            jobQueue.finishJob(jobId);
        } catch (Exception e) {
            for (DataCallback listener : listeners) {
                if (listener != null) {
                    listener.onQueueError();
                }
            }
        }
        // A null survey is not queued. Listeners get result -1 and status -302 with the original
        // link.
        if (survey == null) {
            for (DataCallback listener : listeners) {
                if (listener != null) {
                    listener.onSubsurveyAdded(-1, survey, link, tag);
                    listener.onStatusChanged(-302);
                }
            }
        } else {
            // Queues a type 5 job, which the dispatcher turns into addSubsurveyLink. The link's
            // parent goes in as primary, this survey as secondary and a fresh SurveyLink as owner.
            // The passed link is only read for its parent, so it must be non-null whenever survey
            // is non-null. The current job is finished before the new one is queued.
            jobQueue.addJob(5, tag, link.getParent(), survey, new SurveyItem(), null, false);
        }
    }

    public final synchronized void loadSurveyStatistics(long jobId, ArrayList records, String tag) {
        // records must not be null. An empty list starts no tasks, so the job is finished and
        // listeners are told here directly, with the same 501 status a finished batch gives.
        if (records.size() > 0) {
            // One flag per record, set when its task has finished:
            boolean[] batch = new boolean[records.size()];
            for (int index = 0; index < records.size(); index++) {
                batch[index] = false;
                // Each record gets its own task on the thread pool, so tasks may run in parallel
                // and finish in any order. All tasks share the same batch array, and the index
                // tells notifySurveysLoaded which flag to set. Every element must be a SurveyRecord, or
                // the cast throws.
                new UpdateSurveyTask(jobId, records, database, batch, index, tag)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new SurveyUnit[]{(SurveyUnit) records.get(index)});
            }
        } else {
            try {
                jobQueue.finishJob(jobId);
            } catch (Exception e) {
                for (DataCallback listener : listeners) {
                    if (listener != null) {
                        listener.onQueueError();
                    }
                }
            }
            for (DataCallback listener : listeners) {
                if (listener != null) {
                    listener.onSurveysLoaded(records, tag);
                    listener.onStatusChanged(501);
                }
            }
        }
    }

    /**
     * Same pattern as notifyAreaCalculationCleared, with status 1106 or -1106.
     */
    public final synchronized void notifyAreaUpdated(long jobId, ArItem area, AreaStyle style, String tag) {
        try {
            jobQueue.finishJob(jobId);
        } catch (Exception e) {
            for (DataCallback listener : listeners) {
                if (listener != null) {
                    listener.onQueueError();
                }
            }
        }
        for (DataCallback listener : listeners) {
            if (listener != null) {
                listener.onAreaUpdated(area != null ? 0 : -1, area, style, tag);
                listener.onStatusChanged(area != null ? 1106 : -1106);
            }
        }
    }

    /**
     * When the database is not ready nothing runs and no listener is told. The same holds for
     * createSurvey and updateEntity.
     */
    public final synchronized void clearAreaContents(long jobId, String tag, ArItem area) {
        if (isDatabaseReady()) {
            new ClearAreaContentsTask(jobId, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArItem[]{area});
        }
    }

    public final synchronized void createSurvey(long jobId, String tag, SurveyUnit survey) {
        if (isDatabaseReady()) {
            new CreateSurveyTask(jobId, context, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new SurveyUnit[]{survey});
        }
    }

    /**
     * Called once per record of an loadSurveyStatistics batch. The method is synchronized, so setting a
     * flag and scanning the array cannot interleave with another call. Only the call that sets the
     * last false flag gets past the scan, and only that call finishes the job and notifies. For
     * three records finishing in the order 2, 0, 1, the first two calls return early and the third
     * reports. Each index must be reported exactly once, or the job is finished and announced
     * again.
     */
    public final synchronized void notifySurveysLoaded(long jobId, ArrayList records, boolean[] batch, int batchIndex, String tag) {
        batch[batchIndex] = true;
        // Wait until every task of the batch has finished:
        for (boolean done : batch) {
            if (!done) {
                return;
            }
        }
        try {
            jobQueue.finishJob(jobId);
        } catch (Exception e) {
            for (DataCallback listener : listeners) {
                if (listener != null) {
                    listener.onQueueError();
                }
            }
        }
        for (DataCallback listener : listeners) {
            if (listener != null) {
                listener.onSurveysLoaded(records, tag);
                // records is null-checked only to pick the status; listeners receive it as it is.
                listener.onStatusChanged(records != null ? 501 : -501);
            }
        }
    }

    public final synchronized void updateEntity(long jobId, String tag, SurveyUnit survey, Entity entity, Attribute link) {
        if (isDatabaseReady()) {
            // A null entity starts no task. Listeners get result -1, a null entity and link, and
            // status -1103.
            if (entity != null) {
                new UpdateEntityTask(jobId, context, survey, link, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Entity[]{entity});
            } else {
                Log.e("MobileTopographerGIS", "DataManager.updateEntity(): Error updating a NULL entity!");
                for (DataCallback listener : listeners) {
                    if (listener != null) {
                        listener.onEntityUpdated(-1, null, null, tag);
                        listener.onStatusChanged(-1103);
                    }
                }
            }
        }
    }

    public synchronized void requestAreaContentsClear(String tag, ArItem area) {
        // The area goes in the secondary slot because case 803 reads it from getSecondary.
        jobQueue.addJob(803, tag, null, area, null, null, true);
    }

  /**
   *Counts the references to a record in the background and forwards the result to the listeners.
   */
  public class CountInstancesTask extends AsyncTask {
    public long jobId;
    public Feature parent;
    public long count;
    public String tag;

    public CountInstancesTask(long jobId, Feature parent, String tag) {
      this.jobId = jobId;
      this.parent = parent;
      this.tag = tag;
    }
    public Feature countInstances(Feature... selectedRecords) {
      Feature child = selectedRecords[0];
      // A null record ends the task early. Listeners then get a null record and a count of 0.
      if(child == null) {
        Log.e("MobileTopographerGIS", "DataManager countInstances_AT doInBackground(): {"+tag+"} Cannot get the instances of a null record. ABORTED!");
        return null;
      }
      // count is a field so onPostExecute can pass it on. AsyncTask runs onPostExecute after
      // doInBackground, so the value is set by then.
      count = DbQueries.countReferences(database,
          child.getRecordType(), child.getId());
      return child;
    }

      @SuppressWarnings("unchecked")
      @Override //From android.os.AsyncTask
      public Object doInBackground(Object[] values) {
        // The cast needs the caller to pass an actual ResourceBaseDao[]. An Object[] built from
        // varargs fails with ClassCastException. The same holds for the casts in the other tasks.
        return countInstances((Feature[]) values);
      }

      @SuppressWarnings("unchecked")
      @Override
      public void onPostExecute(Object result) {
        // Runs on the main thread. result is null when the background step aborted, and that null
        // is passed on to the listeners.
        deliverCount((Feature) result);
      }

    public void deliverCount(Feature child) {
      super.onPostExecute(child);
      // jobId, parent and tag are passed back unchanged, so listeners can match the result to their
      // request.
      notifyInstancesCounted(jobId, parent, child, count, tag); }
  }


    /**
     * The new survey is only queued here. The result arrives later through finishSurveyAdd.
     */
    public synchronized void addSurvey(String tag, String name, Context context, Bitmap thumbnail, String description){
        jobQueue.addJob(1, tag, null, new SurveyUnit(-1L, name, context, thumbnail, 0L, 0L, description), null, null, false);
    }

    /**
     * All finish methods follow this pattern. A failure in finishJob is reported through
     * onJobError, and the result is still delivered afterwards, so listeners can get both
     * callbacks for one job.
     */
    public final synchronized void notifyRouteDetailsLoaded(long jobId, Feature record, RouteDetails details, String tag){
        try {
            jobQueue.finishJob(jobId);
        }catch (Exception e) {
            for(DataCallback cur: listeners) {
                if (cur != null) {
                    cur.onQueueError();
                }
            }
        }
        // Each listener gets the details callback before any status code.
        for(DataCallback cur: listeners) {
            if (cur != null) {
                cur.onRouteDetailsLoaded(details != null ? 0 : -1, record, details, tag);
                // Only record types 2 and 3 raise a status, 704 and 705, negated on failure: for
                // example, type 2 with null details gives -704. Other types get the details
                // callback only.
                int recordType = record.getRecordType();
                if(recordType != 2) {
                    if(recordType != 3) {
                        continue;
                    }
                    cur.onStatusChanged(details != null ? 705 : -705);
                    continue;
                }
                cur.onStatusChanged(details != null ? 704 : -704);
            }
        }
    }

    public synchronized void requestEntityUpdate(String tag, SurveyUnit survey, Entity entity, Attribute link){
        // survey and link are only passed on together
        jobQueue.addJob(42, tag, (survey != null && link != null)?survey:null, entity, (survey != null && link != null)?link:null, null, false);
    }

    /**
     * The result code comes from the caller unchanged. Only the status code is derived from
     * whether the area is null (2002 or -2002).
     */
    public final synchronized void notifyAreaContentsCleared(long jobId, int result, ArItem area, String tag){
        try {
            jobQueue.finishJob(jobId);
        }catch (Exception e) {
            for(DataCallback cur: listeners) {
                if (cur != null) {
                    cur.onQueueError();
                }
            }
        }
        for(DataCallback cur: listeners) {
            if (cur != null) {
                cur.onAreaContentsCleared(result, area, tag);
                cur.onStatusChanged(area != null ? 2002 : -2002);
            }
        }
    }

    public final synchronized void finishSurveyAdd(long jobId, SurveyUnit survey, String tag){
        try {
            jobQueue.finishJob(jobId);
        }catch (Exception e) {
            for(DataCallback cur: listeners) {
                if (cur != null) {
                    cur.onQueueError();
                }
            }
        }
        for(DataCallback cur: listeners) {
            if (cur != null) {
                // Success is judged only by the survey being non-null. The status follows the same
                // rule, 101 on success and -101 on failure.
                cur.onSurveyAdded(survey != null ? 0 : -1, survey, tag);
                cur.onStatusChanged(survey != null ? 101 : -101);
            }
        }
    }

    public final synchronized void loadPointsOfShape(long jobId, String tag, Shape shape){
        // When the database is not ready, no task starts and no listener is called. The run
        // methods below share this check.
        if(isDatabaseReady()) {
            PointsOfShapeTask task = new PointsOfShapeTask(jobId, tag);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Shape[]{shape});
        }
    }

    public final synchronized void finishEntityUpdate(long jobId, Entity entity, Attribute link, String tag){
        try {
            jobQueue.finishJob(jobId);
        }catch (Exception e) {
            for(DataCallback cur: listeners) {
                if (cur != null) {
                    cur.onQueueError();
                }
            }
        }
        for(DataCallback cur: listeners) {
            if (cur != null) {
                cur.onEntityUpdated(entity != null ? 0 : -1, entity, link, tag);
                cur.onStatusChanged(entity != null ? 1103 : -1103);
            }
        }
    }

    public final synchronized void clearRouteCalculation(long jobId, String tag, Route route){
        if(isDatabaseReady()) {
            new ClearRouteCalculationTask(jobId, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Route[]{route});
        }
    }

    public final synchronized void deleteArea(long jobId, String tag, ArItem area){
        if(isDatabaseReady()) {
            new DeleteAreaTask(jobId, context, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArItem[]{area});
        }
    }

    public synchronized void requestCandidatePoints(String tag, long shapeId){
        // The shape is looked up synchronously on the calling thread, while the monitor is held,
        // before the job is queued.
        jobQueue.addJob(34, tag, DbQueries.loadShapeById(database, shapeId), null, null, null, false);
    }

    public final synchronized void updatePoint(long jobId, String tag, Shape shape, Point2 point, ShapePointLink link){
        if(isDatabaseReady()) {
            // A null point is rejected before any task starts. It reports -1105, the same status
            // as a failed update in finishPointUpdate.
            if(point != null) {
                new UpdatePointTask(jobId, context, shape, link, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Point2[]{point});
            }else{
                Log.e("MobileTopographerGIS", "DataManager.updatePoint(): Error updating a NULL point!");
                for(DataCallback cur: listeners) {
                    if (cur != null) {
                        cur.onPointUpdated(-1, null, null, tag);
                        cur.onStatusChanged(-1105);
                    }
                }
            }
        }
    }

    public synchronized void requestRouteCalculationClear(String tag, Route route){
        jobQueue.addJob(804, tag, null, route, null, null, true);
    }

    public synchronized void requestAreaDelete(String tag, long areaId){
        // The area is loaded on the calling thread. Whatever loadAreaById returns, including null,
        // is queued as the job's record.
        jobQueue.addJob(161, tag, null, DbQueries.loadAreaById(database, areaId), null, null, true);
    }

    public final synchronized void notifySubsurveysLoaded(long jobId, Feature parent, int recordType, ArrayList list, String tag){
        try {
            jobQueue.finishJob(jobId);
        }catch (Exception e) {
            for(DataCallback cur: listeners) {
                if (cur != null) {
                    cur.onQueueError();
                }
            }
        }
        for(DataCallback cur: listeners) {
            if (cur != null) {
                cur.onSubsurveysLoaded(list != null ? 0 : -1, parent, recordType, list, tag);
                // Only list types 1 and 2 raise a status, 702 and 703, negated when the list is
                // null. Other types get the list callback only.
                if(recordType != 1) {
                    if(recordType != 2) {
                        continue;
                    }
                    cur.onStatusChanged(list != null ? 703 : -703);
                    continue;
                }
                cur.onStatusChanged(list != null ? 702 : -702);
            }
        }
    }

    public synchronized void requestPointUpdate(String tag, Shape shape, Point2 point, ShapePointLink link){
        // shape and link are only passed on together
        jobQueue.addJob(44, tag, (shape != null && link != null)?shape:null, point, (shape != null && link != null)?link:null, null, false);
    }

    public final synchronized void notifyRouteCalculationCleared(long jobId, Route route, String tag){
        try {
            jobQueue.finishJob(jobId);
        }catch (Exception e) {
            for(DataCallback cur: listeners) {
                if (cur != null) {
                    cur.onQueueError();
                }
            }
        }
        for(DataCallback cur: listeners) {
            if (cur != null) {
                // The route result is 0 or -1 depending only on whether the route is null, and the
                // status follows as 3000 or -3000.
                cur.onRouteCalculationCleared(route != null ? 0 : -1, route, tag);
                cur.onStatusChanged(route != null ? 3000 : -3000);
            }
        }
    }

    public final synchronized void notifyAreaDeleted(long jobId, ArItem area, String tag){
        try {
            jobQueue.finishJob(jobId);
        }catch (Exception e) {
            for(DataCallback cur: listeners) {
                if (cur != null) {
                    cur.onQueueError();
                }
            }
        }
        for(DataCallback cur: listeners) {
            if (cur != null) {
                cur.onAreaDeleted(area != null ? 0 : -1, area, tag);
                cur.onStatusChanged(area != null ? 206 : -206);
            }
        }
    }

    public final synchronized void loadShapesOfEntity(long jobId, String tag, Entity entity){
        if(isDatabaseReady()) {
            ShapesOfEntityTask task = new ShapesOfEntityTask(jobId, tag);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Entity[]{entity});
        }
    }

    public final synchronized void finishPointUpdate(long jobId, Point2 point, ShapePointLink link, String tag){
        try {
            jobQueue.finishJob(jobId);
        }catch (Exception e) {
            for(DataCallback cur: listeners) {
                if (cur != null) {
                    cur.onQueueError();
                }
            }
        }
        for(DataCallback cur: listeners) {
            if (cur != null) {
                cur.onPointUpdated(point != null ? 0 : -1, point, link, tag);
                cur.onStatusChanged(point != null ? 1105 : -1105);
            }
        }
    }

    public final synchronized void clearRouteContents(long jobId, String tag, Route route){
        if(isDatabaseReady()) {
            new ClearRouteContentsTask(jobId, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Route[]{route});
        }
    }

    public final synchronized void deleteLeg(long jobId, String tag, Leg leg){
        if(isDatabaseReady()) {
            new DeleteLegTask(jobId, context, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Leg[]{leg});
        }
    }

    public synchronized void requestCandidateShapes(String tag, long entityId){
        jobQueue.addJob(33, tag, DbQueries.loadEntityById(database, entityId), null, null, null, false);
    }

    public final synchronized void updateRoute(long jobId, String tag, Route route){
        if(isDatabaseReady()) {
            if(route != null) {
                // A null route is rejected before any task starts and reports -1112, the same code
                // as a failed finishRouteUpdate.
                new UpdateRouteTask(jobId, context, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Route[]{route});
            }else{
                Log.e("MobileTopographerGIS", "DataManager.updateRoute(): Error updating a NULL route!");
                for(DataCallback cur: listeners) {
                    if (cur != null) {
                        cur.onRouteUpdated(-1, null, tag);
                        cur.onStatusChanged(-1112);
                    }
                }
            }
        }
    }

    public synchronized void requestRouteContentsClear(String tag, Route route){
        jobQueue.addJob(806, tag, null, route, null, null, true);
    }

    public synchronized void requestRouteDelete(String tag, long routeId){
        jobQueue.addJob(163, tag, null, DbQueries.loadRouteById(database, routeId), null, null, true);
    }

    public synchronized void requestLegDelete(String tag, long legId){
        jobQueue.addJob(164, tag, null, DbQueries.loadLegById(database, legId), null, null, true);
    }

    public final synchronized void loadInfo(long jobId, String tag){
        // Unlike the other run methods, this starts even when the database is not ready.
        new CountRecordsTask(jobId, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public synchronized void requestRouteUpdate(String tag, Route route){
        jobQueue.addJob(46, tag, null, route, null, null, false);
    }


    /*******************************************************************************************
     * SURVEY & GIS DATA
     *******************************************************************************************/
    public final synchronized void addAreaFullcopy(long jobId, String tag, SurveyUnit survey, ArItem area, AreaStyle style) {
        // Both survey and area are required. If either is null, the task is not started and
        // listeners get onAreaAdded(-1) with status -306.
        if(isDatabaseReady()) {
            if(survey != null && area != null) {
                CreateAreaFullcopyTask task = new CreateAreaFullcopyTask(jobId, context, survey, style, tag);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArItem[]{area});
            }else{
                // The log message tells which argument was null. toString and getId are only
                // called on the one that is present.
                if(survey == null && area == null){
                    Log.e("MobileTopographerGIS", "DataManager.addAreaFullcopy(): Error adding a NULL area into NULL survey!");
                }else if(survey == null){
                    Log.e("MobileTopographerGIS", "DataManager.addAreaFullcopy(): Error adding area: " + area.toString() + " into NULL survey!");
                }else{
                    Log.e("MobileTopographerGIS", "DataManager.addAreaFullcopy(): Error adding NUll area into survey: " + survey.getId());
                }
                for(DataCallback cur: listeners) {
                    if (cur != null) {
                        cur.onAreaAdded(-1, null, null, tag);
                        cur.onStatusChanged(-306);
                    }
                }
            }
        }
    }

    public final synchronized void notifyRouteContentsCleared(long jobId, int result, Route route, String tag){
        try {
            jobQueue.finishJob(jobId);
        }catch (Exception e) {
            for(DataCallback cur: listeners) {
                if (cur != null) {
                    cur.onQueueError();
                }
            }
        }
        for(DataCallback cur: listeners) {
            if (cur != null) {
                cur.onRouteContentsCleared(result, route, tag);
                // The status follows the route being null, independent of the result code passed
                // in.
                cur.onStatusChanged(route != null ? 3002 : -3002);
            }
        }
    }

    public final synchronized void notifyLegDeleted(long jobId, Leg leg, String tag){
        try {
            jobQueue.finishJob(jobId);
        }catch (Exception e) {
            for(DataCallback cur: listeners) {
                if (cur != null) {
                    cur.onQueueError();
                }
            }
        }
        for(DataCallback cur: listeners) {
            if (cur != null) {
                cur.onLegDeleted(leg != null ? 0 : -1, leg, tag);
                cur.onStatusChanged(leg != null ? 213 : -213);
            }
        }
    }

    public synchronized void requestInfo(String tag){
        // Job type 9999 matches the success status reported later by finishInfo.
        jobQueue.addJob(9999, tag, null, null, null, null, true);
    }

    public final synchronized void finishRouteUpdate(long jobId, Route route, String tag){
        try {
            jobQueue.finishJob(jobId);
        }catch (Exception e) {
            for(DataCallback cur: listeners) {
                if (cur != null) {
                    cur.onQueueError();
                }
            }
        }
        for(DataCallback cur: listeners) {
            if (cur != null) {
                cur.onRouteUpdated(route != null ? 0 : -1, route, tag);
                cur.onStatusChanged(route != null ? 1112 : -1112);
            }
        }
    }

    public synchronized void requestAreaFullcopy(String tag, SurveyUnit survey, ArItem area, AreaStyle note){
        // The caller's note is modified in place, so it always refers to the survey and area being
        // queued. A missing note is replaced by a fresh one built from them.
        if(note != null) {
            note.setParent(survey);
            note.setChild(area);
        }else{
            note = new AreaStyle(-1L, survey, area, -1, -1, -1);
        }
        // Type 503 queues the full copy; requestAreaLink queues the same arguments as 501.
        jobQueue.addJob(503, tag, survey, area, note, null, false);
    }

    public synchronized void closeDatabase(){
        // Set before the job count is checked. With jobs still queued it stays true and the
        // database remains open.
        closePending = true;
        // close only once no job is left in the queue
        if(jobQueue.jobCount() == 0) {
            // The helper is closed before listeners are told, so onDatabaseClosed never sees an
            // open helper.
            helper.close();
            busy = false;
            // The queue listener is detached only after the close, and only if one was set.
            if(queueListener != null) {
                jobQueue.clearListener(queueListener);
            }
            notifyDatabaseClosed();
        }
    }

    public final synchronized void deleteRoute(long jobId, String tag, Route route){
        if(isDatabaseReady()) {
            new DeleteRouteTask(jobId, context, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Route[]{route});
        }
    }

    public final synchronized void finishInfo(long jobId, Bundle info, String tag){
        try {
            jobQueue.finishJob(jobId);
        }catch (Exception e) {
            for(DataCallback cur: listeners) {
                if (cur != null) {
                    cur.onQueueError();
                }
            }
        }
        for(DataCallback cur: listeners) {
            if (cur != null) {
                cur.onInfoLoaded(info != null ? 0 : -1, info, tag);
                cur.onStatusChanged(info != null ? 9999 : -9999);
            }
        }
    }

    public final synchronized void updateShape(long jobId, String tag, Entity entity, Shape shape, PlacedEntity link){
        if(isDatabaseReady()) {
            // A null shape is rejected before any task starts and reports -1104, matching a failed
            // finishShapeUpdate.
            if(shape != null) {
                new UpdateShapeTask(jobId, context, entity, link, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Shape[]{shape});
            }else{
                Log.e("MobileTopographerGIS", "DataManager.updateShape(): Error updating a NULL shape!");
                for(DataCallback cur: listeners) {
                    if (cur != null) {
                        cur.onShapeUpdated(-1, null, null, tag);
                        cur.onStatusChanged(-1104);
                    }
                }
            }
        }
    }

    public final synchronized void addAreaLink(long jobId, String tag, SurveyUnit survey, ArItem area, AreaStyle style){
        if(isDatabaseReady()) {
            // This has the same null rules and the same -306 failure report as addAreaFullcopy.
            if(survey != null && area != null) {
                AddAreaTask task = new AddAreaTask(jobId, context, survey, style, tag);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArItem[]{area});
            }else{
                if(survey == null && area == null){
                    Log.e("MobileTopographerGIS", "DataManager.addAreaLink(): Error adding a NULL area into NULL survey!");
                }else if(survey == null){
                    Log.e("MobileTopographerGIS", "DataManager.addAreaLink(): Error adding area: " + area.toString() + " into NULL survey!");
                }else{
                    Log.e("MobileTopographerGIS", "DataManager.addAreaLink(): Error adding NUll area into survey: " + survey.getId());
                }
                for(DataCallback cur: listeners) {
                    if (cur != null) {
                        cur.onAreaAdded(-1, null, null, tag);
                        cur.onStatusChanged(-306);
                    }
                }
            }
        }
    }


    /*******************************************************************************************
     * GENERAL NOTIFICATION
     *******************************************************************************************/
    public final synchronized void notifyDatabaseClosed(){
        // Cleared first, so a listener reacting to the close sees no pending close.
        closePending = false;
        for(DataCallback cur: listeners) {
            if (cur != null) {
                cur.onDatabaseClosed();
                // Status 3 is always positive, because closing has no failure path here.
                cur.onStatusChanged(3);
            }
        }
    }

    public synchronized void querySurveyDataset(String tag, long surveyId){
        // The survey is loaded on the calling thread before queuing, using the database field
        // directly.
        jobQueue.addJob(162, tag, null, DbQueries.loadSurveyById(database, surveyId), null, null, true);
    }

    public final synchronized void loadSubsurveys(long jobId, String tag, SurveyUnit survey){
        if(isDatabaseReady()) {
            SubsurveysTask task = new SubsurveysTask(jobId, tag);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new SurveyUnit[]{survey});
        }
    }

    public synchronized void requestShapeUpdate(String tag, Entity entity, Shape shape, PlacedEntity link){
        // entity and link are only passed on together
        jobQueue.addJob(43, tag, (entity != null && link != null)?entity:null, shape, (entity != null && link != null)?link:null, null, false);
    }

    public synchronized void requestAreaLink(String tag, SurveyUnit survey, ArItem area, AreaStyle note){
        // The note is changed in place, as in requestAreaFullcopy, and a new one is built when it
        // is null.
        if(note != null) {
            note.setParent(survey);
            note.setChild(area);
        }else{
            note = new AreaStyle(-1L, survey, area, -1, -1, -1);
        }
        jobQueue.addJob(501, tag, survey, area, note, null, false);
    }

    public final synchronized void countInstances(long jobId, String tag, Feature parent, Feature child){
        if(isDatabaseReady()) {
            // The constructor takes the job id, then the parent, then the tag, which is a
            // different order from this method's parameters.
            CountInstancesTask task = new CountInstancesTask(jobId, parent, tag);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Feature[]{child});
        }
    }

    public final synchronized void notifyRouteDeleted(long jobId, Route route, String tag){
        try {
            jobQueue.finishJob(jobId);
        }catch (Exception e) {
            for(DataCallback cur: listeners) {
                if (cur != null) {
                    cur.onQueueError();
                }
            }
        }
        for(DataCallback cur: listeners) {
            if (cur != null) {
                cur.onRouteDeleted(route != null ? 0 : -1, route, tag);
                cur.onStatusChanged(route != null ? 212 : -212);
            }
        }
    }

    public final synchronized void loadUniqueChildren(long jobId, String tag, Feature parent){
        if(isDatabaseReady()) {
            // Unlike the other loaders, the task is built and started in one expression. The ready
            // check is the same.
            new GetUniqueChildrenTask(jobId, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Feature[]{parent});
        }
    }

    public final synchronized void finishShapeUpdate(long jobId, Shape shape, PlacedEntity link, String tag){
        try {
            jobQueue.finishJob(jobId);
        }catch (Exception e) {
            for(DataCallback cur: listeners) {
                if (cur != null) {
                    cur.onQueueError();
                }
            }
        }
        for(DataCallback cur: listeners) {
            if (cur != null) {
                cur.onShapeUpdated(shape != null ? 0 : -1, shape, link, tag);
                cur.onStatusChanged(shape != null ? 1104 : -1104);
            }
        }
    }

    // ApplyRecordTask

    /**
     * Notifies listeners of an added area.
     * @param jobId       job reference code.
     * @param area        added {@link ArItem}, null on failure.
     * @param style       {@link AreaStyle} of the area.
     * @param tag         tag of the request.
     */
    public final synchronized void notifyAreaAdded(long jobId, ArItem area, AreaStyle style, String tag) {
        // A failing finishJob() is reported as onQueueError() but does not stop the result
        // notification below, so listeners may receive both.
        try {
            jobQueue.finishJob(jobId);
        } catch (Exception e) {
            for (DataCallback listener : listeners) {
                if (listener != null) {
                    listener.onQueueError();
                }
            }
        }
        // Listeners run while this manager's monitor is held. A listener that waits for another
        // thread which also needs this manager would deadlock.
        for (DataCallback listener : listeners) {
            if (listener != null) {
                // Success sends 0 with status 306, failure sends -1 with -306. Every notify method
                // pairs a positive success code with its negation.
                listener.onAreaAdded(area != null ? 0 : -1, area, style, tag);
                listener.onStatusChanged(area != null ? 306 : -306);
            }
        }
    } // notifyAreaAdded()

    public synchronized void requestInstancesCount(String tag, Feature parent, Feature child) {
        jobQueue.addJob(700, tag, parent, child, null, null, false);
    } // requestInstancesCount()

    public final synchronized void addSurveyAsync(long jobId, String tag, SurveyUnit surveyUnit) {
        if (isDatabaseReady()) {
            // Tasks run on the shared thread pool, so results may arrive in a different order than
            // the requests were made. When isReady() is false nothing runs and no listener is
            // called.
            new CreateSurveyTask(jobId, context, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new SurveyUnit[]{surveyUnit});
        }
    } // addSurveyAsync()

    public synchronized void requestUniqueChildren(Feature record, String tag) {
        jobQueue.addJob(701, tag, record, null, null, null, false);
    } // requestUniqueChildren()

    public final synchronized void updateSurveyAsync(long jobId, String tag, SurveyUnit surveyUnit) {
        if (isDatabaseReady()) {
            if (surveyUnit != null) {
                new UpdateSurveyTask2(jobId, context, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        new SurveyUnit[]{surveyUnit});
            } else {
                // Reported at once on the caller's thread with -1 and status -1101. No task
                // starts, so no notify method runs for this jobId.
                Log.e("MobileTopographerGIS", "DataManager.updateSurvey(): Error updating a NULL point!");
                for (DataCallback listener : listeners) {
                    if (listener != null) {
                        listener.onSurveyUpdated(-1, null, tag);
                        listener.onStatusChanged(-1101);
                    }
                }
            }
        }
    } // updateSurveyAsync()

    public final synchronized void addContentsAsync(long jobId, String tag, SurveyUnit surveyUnit, Survey contents) {
        if (isDatabaseReady()) {
            if (surveyUnit != null && contents != null) {
                new AddContentsToSurveyTask(jobId, context, surveyUnit, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        new Survey[]{contents});
            } else {
                // Only the log text depends on which argument is null; listeners get the same -1
                // and -1001 either way.
                if (surveyUnit == null && contents == null) {
                    Log.e("MobileTopographerGIS",
                            "DataManager.addContentsToSurvey(): Error adding NULL data: into NULL survey!");
                } else if (surveyUnit == null) {
                    Log.e("MobileTopographerGIS",
                            "DataManager.addContentsToSurvey(): Error adding newDataHolder: " + contents.toString()
                            + " into NULL survey!");
                } else {
                    Log.e("MobileTopographerGIS",
                            "DataManager.addContentsToSurvey(): Error creating a NULL newDataHolder into survey: "
                            + surveyUnit.toString());
                }
                for (DataCallback listener : listeners) {
                    if (listener != null) {
                        listener.onContentsAdded(-1, null, null, tag);
                        listener.onStatusChanged(-1001);
                    }
                }
            }
        }
    } // addContentsAsync()

    /**
     * Notifies listeners of a counted instance.
     * @param jobId       job reference code.
     * @param parent      parent {@link Feature}.
     * @param child       counted {@link Feature}, null on failure.
     * @param count       number of instances.
     * @param tag         tag of the request.
     */
    public final synchronized void notifyInstancesCounted(long jobId, Feature parent, Feature child, long count,
            String tag) {
        try {
            // Same finishJob() handling as notifyAreaAdded(): a queue error never suppresses the
            // result.
            jobQueue.finishJob(jobId);
        } catch (Exception e) {
            for (DataCallback listener : listeners) {
                if (listener != null) {
                    listener.onQueueError();
                }
            }
        }
        for (DataCallback listener : listeners) {
            if (listener != null) {
                listener.onInstancesCounted(child != null ? 0 : -1, parent, child, count, tag);
                listener.onStatusChanged(child != null ? 800 : -800);
            }
        }
    } // notifyInstancesCounted()

    public synchronized void requestSurveyDelete(String tag, long surveyId) {
        // The survey lookup runs on the caller's thread while this manager's monitor is held; only
        // the loaded object is queued.
        jobQueue.addJob(16, tag, null, DbQueries.loadSurveyById(database, surveyId), null, null, true);
    } // requestSurveyDelete()

    /**
     * Notifies listeners of the unique children loaded for a record.
     * @param jobId            job reference code.
     * @param record           {@link Feature} whose children were loaded, null on failure.
     * @param entities         unique entities of the record.
     * @param shapes           unique shapes of the record.
     * @param points           unique points of the record.
     * @param tag              tag of the request.
     */
    public final synchronized void notifyUniqueChildrenLoaded(long jobId, Feature record, ArrayList entities,
            ArrayList shapes, ArrayList points, String tag) {
        try {
            jobQueue.finishJob(jobId);
        } catch (Exception e) {
            for (DataCallback listener : listeners) {
                if (listener != null) {
                    listener.onQueueError();
                }
            }
        }
        for (DataCallback listener : listeners) {
            if (listener != null) {
                listener.onUniqueChildrenLoaded(record != null ? 0 : -1, record, entities, shapes, points, tag);
                listener.onStatusChanged(record != null ? 900 : -900);
            }
        }
    } // notifyUniqueChildrenLoaded()

    public synchronized void requestSurveyUpdate(String tag, SurveyUnit surveyUnit) {
        jobQueue.addJob(41, tag, surveyUnit, null, null, null, false);
    } // requestSurveyUpdate()

    public synchronized void requestSurveyContentsAdd(String tag, SurveyUnit surveyUnit, Survey contents) {
        jobQueue.addJob(1001, tag, surveyUnit, null, null, contents, true);
    } // requestSurveyContentsAdd()

    public final synchronized void createAreaAsync(long jobId, String tag, SurveyUnit surveyUnit, ArItem area,
            AreaStyle style) {
        if (isDatabaseReady()) {
            // Only the area is checked; a null surveyUnit with a non-null area is passed on to the
            // task.
            if (area != null) {
                new CreateAreaTask(jobId, context, surveyUnit, style, tag).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, new ArItem[]{area});
            } else {
                if (surveyUnit == null) {
                    Log.e("MobileTopographerGIS",
                            "DataManager.createArea(): Error creating area: " + area + " into NULL survey!");
                } else {
                    Log.e("MobileTopographerGIS",
                            "DataManager.createArea(): Error creating a NULL area into survey: " + surveyUnit.toString());
                }
                for (DataCallback listener : listeners) {
                    if (listener != null) {
                        listener.onAreaCreated(-1, null, null, tag);
                        listener.onStatusChanged(-106);
                    }
                }
            }
        }
    } // createAreaAsync()

    /**
     * Notifies listeners of a deleted survey.
     * @param jobId       job reference code.
     * @param surveyUnit  deleted {@link SurveyUnit}, null on failure.
     * @param tag         tag of the request.
     */
    public final synchronized void notifySurveyDeleted(long jobId, SurveyUnit surveyUnit, String tag) {
        try {
            jobQueue.finishJob(jobId);
        } catch (Exception e) {
            for (DataCallback listener : listeners) {
                if (listener != null) {
                    listener.onQueueError();
                }
            }
        }
        for (DataCallback listener : listeners) {
            if (listener != null) {
                listener.onSurveyDeleted(surveyUnit != null ? 0 : -1, surveyUnit, tag);
                listener.onStatusChanged(surveyUnit != null ? 201 : -201);
            }
        }
    } // notifySurveyDeleted()

    /**
     * Notifies listeners of an updated survey.
     * @param jobId       job reference code.
     * @param surveyUnit  updated {@link SurveyUnit}, null on failure.
     * @param tag         tag of the request.
     */
    public final synchronized void notifySurveyUpdated(long jobId, SurveyUnit surveyUnit, String tag) {
        try {
            jobQueue.finishJob(jobId);
        } catch (Exception e) {
            for (DataCallback listener : listeners) {
                if (listener != null) {
                    listener.onQueueError();
                }
            }
        }
        for (DataCallback listener : listeners) {
            if (listener != null) {
                listener.onSurveyUpdated(surveyUnit != null ? 0 : -1, surveyUnit, tag);
                listener.onStatusChanged(surveyUnit != null ? 1101 : -1101);
            }
        }
    } // notifySurveyUpdated()

    /**
     * Notifies listeners of contents added into a survey.
     * @param jobId       job reference code.
     * @param surveyUnit  {@link SurveyUnit} hosting the contents.
     * @param contents    added {@link Survey} contents, null on failure.
     * @param tag         tag of the request.
     */
    public final synchronized void notifyContentAdded(long jobId, SurveyUnit surveyUnit, Survey contents,
            String tag) {
        try {
            jobQueue.finishJob(jobId);
        } catch (Exception e) {
            for (DataCallback listener : listeners) {
                if (listener != null) {
                    listener.onQueueError();
                }
            }
        }
        for (DataCallback listener : listeners) {
            if (listener != null) {
                listener.onContentsAdded(contents != null ? 0 : -1, surveyUnit, contents, tag);
                listener.onStatusChanged(contents != null ? 1001 : -1001);
            }
        }
    } // notifyContentAdded()

    /**
     * Creates an area with a photo and its properties in a survey loaded by its id.
     */
    public synchronized void requestAreaCreate(String tag, long surveyId, String label, String notes,
            Bitmap icon, int prefMonth, int prefStep, int marker, int markerColor, int lineColor) {
        // The survey is looked up synchronously before queuing. The new area and style objects
        // both carry id -1L.
        jobQueue.addJob(10, tag, DbQueries.loadSurveyById(database, surveyId),
                new ArItem(-1L, label, notes, context, icon, prefMonth, prefStep),
                new AreaStyle(-1L, null, null, marker, markerColor, lineColor), null,
                false);
    } // requestAreaCreate()

    /**
     * Notifies listeners of loaded area details.
     * @param jobId       job reference code.
     * @param surveyPlan  loaded {@link SurveyPlan}, null on failure.
     * @param tag         tag of the request.
     */
    public final synchronized void notifyAreaDetailsLoaded(long jobId, SurveyPlan surveyPlan, String tag) {
        try {
            jobQueue.finishJob(jobId);
        } catch (Exception e) {
            for (DataCallback listener : listeners) {
                if (listener != null) {
                    listener.onQueueError();
                }
            }
        }
        for (DataCallback listener : listeners) {
            if (listener != null) {
                // Unlike the other notify methods there is no 0/-1 result argument; listeners can
                // tell failure only by a null surveyPlan.
                listener.onAreaDetailsLoaded(surveyPlan, tag);
                listener.onStatusChanged(surveyPlan != null ? 507 : -507);
            }
        }
    } // notifyAreaDetailsLoaded()

    public final synchronized void movePointIntoShapeAsync(long jobId, String tag, Point2 point, Shape shape,
            int pointIndex) {
        // No isReady() check guards this method, and the task is given neither the database nor
        // the context.
        if (point != null && shape != null) {
            new MovePointIntoShapeTask(jobId, shape, pointIndex, tag).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, new Point2[]{point});
        } else {
            if (shape == null && point == null) {
                Log.e("MobileTopographerGIS",
                        "DataManager.movePointIntoShape(): Error moving a NULL point into a NULL shape!");
            } else if (shape == null) {
                Log.e("MobileTopographerGIS",
                        "DataManager.movePointIntoShape(): Error moving point: " + point.toString()
                        + " into a NULL shape!");
            } else {
                Log.e("MobileTopographerGIS",
                        "DataManager.movePointIntoShape(): Error moving NUll point into shape: " + shape.getId());
            }
            for (DataCallback listener : listeners) {
                if (listener != null) {
                    listener.onPointMovedIntoShape(-1, null, null, 0, 0, tag);
                    // The failure status -1000 is the negation of the success code 1000 sent by
                    // notifyPointMovedIntoShape().
                    listener.onStatusChanged(-1000);
                }
            }
        }
    } // movePointIntoShapeAsync()

    /**
     * Deletes the database and opens a fresh one.
     */
    public synchronized void zap() {
        if (isDatabaseReady()) {
            // Closed first so that no connection keeps using the file that deleteDatabase removes
            // next.
            database.close();
            context.deleteDatabase("gis.db");
            try {
                // A new helper is built for the fresh file before openDatabase() reads the helper
                // field.
                helper = new GisDatabaseHelper(context);
                openDatabase();
                notifyReset(0);
            } catch (StorageException storageException) {
                // On this path listeners get onDatabaseOpened(-1) from openDatabase() but no
                // onDatabaseReset, and busy keeps its old value.
                Log.e("MobileTopographerGIS", "DataManager.zap() " + storageException.getMessage());
            }
        } else {
            // When not ready, nothing is closed or deleted; listeners only get reset code -1 and
            // status -4.
            notifyReset(-1);
        }
    } // zap()

    public synchronized void addListener(DataCallback listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    } // addListener()

    /**
     * Creates an area with a picture and its properties in a passed {@link SurveyUnit}.
     */
    public synchronized void requestAreaCreate(String tag, SurveyUnit surveyUnit, String label, String notes,
            Bitmap icon, int prefMonth, int prefStep, int marker, int markerColor, int lineColor) {
        // Uses the same job code 10 as the overload above, but the survey unit is supplied directly
        // instead of loaded by id.
        jobQueue.addJob(10, tag, surveyUnit, new ArItem(-1L, label, notes, context, icon, prefMonth, prefStep),
                new AreaStyle(-1L, null, null, marker, markerColor, lineColor), null, false);
    } // requestAreaCreate()

    public final synchronized void loadAreaDetailsAsync(Long jobId, ArItem area, boolean loadMeasPoints,
            boolean loadRefPoints, boolean loadFaces, boolean loadContours, boolean loadLinePoints, String tag) {
        SurveyPlan surface = new SurveyPlan();
        surface.setArea(area);
        // No isReady() check guards this method. The task gets the current database reference,
        // which is null before the first openDatabase().
        new LoadContourDetailsTask(jobId, database, surface, loadMeasPoints, loadRefPoints, loadFaces, loadContours,
                loadLinePoints, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    } // loadAreaDetailsAsync()

    /**
     * Requests linking a {@link Point2} into a {@link Shape} loaded by its id.
     */
    public synchronized void requestPointOnShape(Point2 point, long shapeId, int pointIndex, String tag) {
        Shape shape = DbQueries.loadShapeById(database, shapeId);
        // Same job 604 as requestPointIntoShape(). Here the shape comes from the database, and the
        // link is built around whatever the lookup returned.
        jobQueue.addJob(604, tag, shape, point, new ShapePointLink(-1L, shape, point, pointIndex), null, false);
    } // requestPointOnShape()

    /**
     * Informs listeners of a database reset.
     * @param code   status code.
     */
    public final synchronized void notifyReset(int code) {
        for (DataCallback listener : listeners) {
            if (listener != null) {
                listener.onDatabaseReset(code);
                // Any non-zero code counts as failure and maps to status -4; 0 maps to 4.
                listener.onStatusChanged(code == 0 ? 4 : -4);
            }
        }
    } // notifyReset()

    public final synchronized void addEntityFullcopyAsync(long jobId, String tag, SurveyUnit surveyUnit,
            Entity entity, Attribute entityHolder) {
        if (isDatabaseReady()) {
            if (surveyUnit != null && entity != null) {
                // Only surveyUnit and entity are checked; entityHolder may be null. All three
                // add-entity methods report failure with status -303.
                new CreateFullcopyTask2(jobId, context, surveyUnit, entityHolder, tag).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, new Entity[]{entity});
            } else {
                if (surveyUnit == null && entity == null) {
                    Log.e("MobileTopographerGIS",
                            "DataManager.addEntityFullcopy(): Error adding a NULL entity into NULL survey!");
                } else if (surveyUnit == null) {
                    Log.e("MobileTopographerGIS",
                            "DataManager.addEntityFullcopy(): Error adding entity: " + entity.toString()
                            + " into NULL survey!");
                } else {
                    Log.e("MobileTopographerGIS",
                            "DataManager.addEntityFullcopy(): Error adding NUll entity into survey: " + surveyUnit.getId());
                }
                for (DataCallback listener : listeners) {
                    if (listener != null) {
                        listener.onEntityAdded(-1, null, null, tag);
                        listener.onStatusChanged(-303);
                    }
                }
            }
        }
    } // addEntityFullcopyAsync()

    /**
     * Notifies listeners of a created area.
     * @param jobId       job reference code.
     * @param area        created {@link ArItem}, null on failure.
     * @param style       {@link AreaStyle} of the area.
     * @param tag         tag of the request.
     */
    public final synchronized void notifyAreaCreated(long jobId, ArItem area, AreaStyle style, String tag) {
        try {
            jobQueue.finishJob(jobId);
        } catch (Exception e) {
            for (DataCallback listener : listeners) {
                if (listener != null) {
                    listener.onQueueError();
                }
            }
        }
        for (DataCallback listener : listeners) {
            if (listener != null) {
                listener.onAreaCreated(area != null ? 0 : -1, area, style, tag);
                listener.onStatusChanged(area != null ? 106 : -106);
            }
        }
    } // notifyAreaCreated()

    /**
     * Requests the features of an area loaded by its id.
     * @param tag              request tag.
     * @param areaId           area reference.
     * @param getLmeaspoints   get measured points.
     * @param getLrefpoints    get reference points.
     * @param getFaces         get faces.
     * @param getContours      get contours.
     * @param getLinepoints    get line points.
     */
    public synchronized void requestAreaDetails(String tag, long areaId, boolean getLmeaspoints,
            boolean getLrefpoints, boolean getFaces, boolean getContours, boolean getLinepoints) {
        Bundle data = new Bundle();
        // The key names are the contract with the job's reader. Bundle.getBoolean returns false
        // for a missing key, so a renamed key silently turns that option off.
        data.putBoolean("getLmeaspoints", getLmeaspoints);
        data.putBoolean("getLrefpoints", getLrefpoints);
        data.putBoolean("getFaces", getFaces);
        data.putBoolean("getContours", getContours);
        data.putBoolean("getLinepoints", getLinepoints);
        jobQueue.addJobWithBundle(509, tag, null, DbQueries.loadAreaById(database, areaId), null, null, data,
                true);
    } // requestAreaDetails()

    /**
     * Requests linking a {@link Point2} into a {@link Shape}.
     */
    public synchronized void requestPointIntoShape(Point2 point, Shape shape, int pointIndex, String tag) {
        jobQueue.addJob(604, tag, shape, point, new ShapePointLink(-1L, shape, point, pointIndex), null, false);
    } // requestPointIntoShape()

    /**
     * Adds a full copy of an Entity into a survey Unit.
     * @param surveyUnit    {@link SurveyUnit} that will host the entity.
     * @param entity        {@link Entity} base to add.
     * @param entityHolder  {@link EntityHolder} link to use, or null for a new one.
     */
    public synchronized void requestEntityFullcopy(String tag, SurveyUnit surveyUnit, Entity entity,
            Attribute entityHolder) {
        Attribute newLnkEnt = entityHolder;
        // A supplied holder is modified in place, so the caller's object also sees the new survey
        // unit and entity.
        if (entityHolder != null) {
            entityHolder.setParent(surveyUnit);
            entityHolder.setChild(entity);
        } else {
            // A fresh holder gets id -1L and -1 in all four numeric fields.
            newLnkEnt = new Attribute(-1L, surveyUnit, entity, -1, -1, -1, -1);
        }
        jobQueue.addJob(203, tag, surveyUnit, entity, newLnkEnt, null, false);
    } // requestEntityFullcopy()

    public final synchronized void createContourAsync(long jobId, String tag, ArItem area, Contour contour,
            AreaContourLink link) {
        if (isDatabaseReady()) {
            if (area != null && contour != null) {
                new CreateContourTask(jobId, context, area, link, tag).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, new Contour[]{contour});
            } else {
                if (area == null && contour == null) {
                    Log.e("MobileTopographerGIS",
                            "DataManager.createContour(): Error creating NULL contour into NULL area!");
                } else if (area == null) {
                    Log.e("MobileTopographerGIS",
                            "DataManager.createContour(): Error creating contour: " + contour.toString()
                            + " into NULL area!");
                } else {
                    Log.e("MobileTopographerGIS",
                            "DataManager.createContour(): Error creating NUll contour into area: " + area.getId());
                }
                for (DataCallback listener : listeners) {
                    if (listener != null) {
                        listener.onContourCreated(-1, null, null, tag);
                        listener.onStatusChanged(-110);
                    }
                }
            }
        }
    } // createContourAsync()

    public final synchronized void loadRouteDetailsAsync(Long jobId, Route route, boolean loadLegs,
            boolean loadMeasPoints, boolean loadRefPoints, String tag) {
        RouteDetails details = new RouteDetails();
        details.setRoute(route);
        // jobId is unboxed into the task's long id, so a null jobId throws
        // NullPointerException before anything runs.
        new ApplyRecordTask(jobId, database, details, loadLegs, loadMeasPoints, loadRefPoints, tag)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    } // loadRouteDetailsAsync()

    /**
     * Notifies listeners of a point moved into a shape.
     * @param jobId       job reference code.
     * @param point       moved {@link Point2}, null on failure.
     * @param shape       {@link Shape} hosting the point.
     * @param position    index of the point.
     * @param oldPosition previous index of the point.
     * @param tag         tag of the request.
     */
    public final synchronized void notifyPointMovedIntoShape(long jobId, Point2 point, Shape shape, int position,
            int oldPosition, String tag) {
        try {
            jobQueue.finishJob(jobId);
        } catch (Exception e) {
            for (DataCallback listener : listeners) {
                if (listener != null) {
                    listener.onQueueError();
                }
            }
        }
        for (DataCallback listener : listeners) {
            if (listener != null) {
                listener.onPointMovedIntoShape(point != null ? 0 : -1, point, shape, position, oldPosition, tag);
                listener.onStatusChanged(point != null ? 1000 : -1000);
            }
        }
    } // notifyPointMovedIntoShape()

    public final synchronized void addEntityLinkAsync(long jobId, String tag, SurveyUnit surveyUnit, Entity entity,
            Attribute entityHolder) {
        if (isDatabaseReady()) {
            if (surveyUnit != null && entity != null) {
                new AddEntityTask(jobId, context, surveyUnit, entityHolder, tag).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, new Entity[]{entity});
            } else {
                if (surveyUnit == null && entity == null) {
                    Log.e("MobileTopographerGIS",
                            "DataManager.addEntityLink(): Error adding a NULL entity into NULL survey!");
                } else if (surveyUnit == null) {
                    Log.e("MobileTopographerGIS",
                            "DataManager.addEntityLink(): Error adding entity: " + entity.toString() + " into NULL survey!");
                } else {
                    Log.e("MobileTopographerGIS",
                            "DataManager.addEntityLink(): Error adding NUll entity into survey: " + surveyUnit.getId());
                }
                for (DataCallback listener : listeners) {
                    if (listener != null) {
                        listener.onEntityAdded(-1, null, null, tag);
                        listener.onStatusChanged(-303);
                    }
                }
            }
        }
    } // addEntityLinkAsync()

    /**
     * Notifies listeners of a created contour.
     * @param jobId       job reference code.
     * @param contour     created {@link Contour}, null on failure.
     * @param link        {@link AreaContourLink} of the contour.
     * @param tag         tag of the request.
     */
    public final synchronized void notifyContourCreated(long jobId, Contour contour, AreaContourLink link,
            String tag) {
        try {
            jobQueue.finishJob(jobId);
        } catch (Exception e) {
            for (DataCallback listener : listeners) {
                if (listener != null) {
                    listener.onQueueError();
                }
            }
        }
        for (DataCallback listener : listeners) {
            if (listener != null) {
                listener.onContourCreated(contour != null ? 0 : -1, contour, link, tag);
                listener.onStatusChanged(contour != null ? 109 : -109);
            }
        }
    } // notifyContourCreated()

    /**
     * Requests route legs and nodes for a route loaded by its id.
     * @param tag              request tag.
     * @param routeId          route reference.
     * @param getLegs          get legs.
     * @param getLmeaspoints   get measured points.
     * @param getLrefpoints    get reference points.
     */
    public synchronized void requestRouteDetails(String tag, long routeId, boolean getLegs, boolean getLmeaspoints,
            boolean getLrefpoints) {
        Bundle data = new Bundle();
        // Where they overlap, these keys match requestAreaDetails(); getLegs is the only
        // addition.
        data.putBoolean("getLegs", getLegs);
        data.putBoolean("getLmeaspoints", getLmeaspoints);
        data.putBoolean("getLrefpoints", getLrefpoints);
        jobQueue.addJobWithBundle(511, tag, null, DbQueries.loadRouteById(database, routeId), null, null, data,
                true);
    } // requestRouteDetails()

    /**
     * Opens the writable database and starts listening to the job queue.
     * @throws StorageException when the database cannot be opened.
     */
    public synchronized void openDatabase() throws StorageException {
        try {
            (database = helper.getWritableDatabase()).enableWriteAheadLogging();
            // busy becomes true only after the open succeeds; a failed open leaves it unchanged,
            // and nothing in this class ever sets it back to false.
            busy = true;
            notifyDatabaseOpened(0);
        } catch (SQLException e) {
            Log.e("MobileTopographerGIS", "DataManager " + e.getMessage());
            notifyDatabaseOpened(-1);
            // By the time this is thrown, listeners have already received onDatabaseOpened(-1) and
            // status -2.
            throw new StorageException(1);
        }
        // Reached only when the open succeeded, because the catch rethrows. Listeners hear
        // onDatabaseOpened(0) before the job queue listener is attached.
        jobQueue.setListener(queueListener);
    } // openDatabase()

    /**
     * Links an Entity into a survey Unit.
     * @param surveyUnit    {@link SurveyUnit} that will host the entity.
     * @param entity        {@link Entity} base to add.
     * @param entityHolder  {@link EntityHolder} link to use, or null for a new one.
     */
    public synchronized void requestEntityLink(String tag, SurveyUnit surveyUnit, Entity entity,
            Attribute entityHolder) {
        Attribute newLnkEnt = entityHolder;
        // Same holder handling as requestEntityFullcopy(); only the job code differs, 201 here against
        // 203 there.
        if (entityHolder != null) {
            entityHolder.setParent(surveyUnit);
            entityHolder.setChild(entity);
        } else {
            newLnkEnt = new Attribute(-1L, surveyUnit, entity, -1, -1, -1, -1);
        }
        jobQueue.addJob(201, tag, surveyUnit, entity, newLnkEnt, null, false);
    } // requestEntityLink()

    public final synchronized void createEntityAsync(long jobId, String tag, SurveyUnit surveyUnit, Entity entity,
            Attribute entityHolder) {
        if (isDatabaseReady()) {
            if (surveyUnit != null && entity != null) {
                new CreateEntityTask(jobId, context, surveyUnit, entityHolder, tag).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, new Entity[]{entity});
            } else {
                if (surveyUnit == null && entity == null) {
                    Log.e("MobileTopographerGIS",
                            "DataManager.createEntity(): Error creating NULL entity: into NULL survey!");
                } else if (surveyUnit == null) {
                    Log.e("MobileTopographerGIS",
                            "DataManager.createEntity(): Error creating entity: " + entity.toString()
                            + " into NULL survey!");
                } else {
                    Log.e("MobileTopographerGIS",
                            "DataManager.createEntity(): Error creating a NULL entity into survey: " + surveyUnit.toString());
                }
                for (DataCallback listener : listeners) {
                    if (listener != null) {
                        listener.onEntityCreated(-1, null, null, tag);
                        listener.onStatusChanged(-103);
                    }
                }
            }
        }
    } // createEntityAsync()

    public final synchronized void loadSurveyTreeAsync(Long jobId, SurveyUnit surveyUnit, boolean loadDetails, String tag) {
        // Starts LoadSurveyTreeTask over a Survey wrapping the unit. As with the other load
        // methods, there is no isReady() check and the task gets the current database reference.
        Survey contents = new Survey();
        contents.setSurveyInfo(surveyUnit);
        new LoadSurveyTreeTask(jobId, database, contents, loadDetails, tag).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    } // loadSurveyTreeAsync()

    /**
     * Informs listeners of the database opening.
     * @param code   status code.
     */
    public final synchronized void notifyDatabaseOpened(int code) {
        for (DataCallback listener : listeners) {
            if (listener != null) {
                listener.onDatabaseOpened(code);
                // Any non-zero code counts as failure and maps to status -2; 0 maps to 2.
                listener.onStatusChanged(code == 0 ? 2 : -2);
            }
        }
    } // notifyDatabaseOpened()

    public final synchronized void addEntityLinkcopyAsync(long jobId, String tag, SurveyUnit surveyUnit,
            Entity entity, Attribute entityHolder) {
        if (isDatabaseReady()) {
            if (surveyUnit != null && entity != null) {
                new CreateLinkcopyTask2(jobId, context, surveyUnit, entityHolder, tag).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, new Entity[]{entity});
            } else {
                if (surveyUnit == null && entity == null) {
                    Log.e("MobileTopographerGIS",
                            "DataManager.addEntityLinkcopy(): Error adding a NULL entity into NULL survey!");
                } else if (surveyUnit == null) {
                    Log.e("MobileTopographerGIS",
                            "DataManager.addEntityLinkcopy(): Error adding entity: " + entity.toString()
                            + " into NULL survey!");
                } else {
                    Log.e("MobileTopographerGIS",
                            "DataManager.addEntityLinkcopy(): Error adding NUll entity into survey: " + surveyUnit.getId());
                }
                for (DataCallback listener : listeners) {
                    if (listener != null) {
                        listener.onEntityAdded(-1, null, null, tag);
                        listener.onStatusChanged(-303);
                    }
                }
            }
        }
    } // addEntityLinkcopyAsync()

    /**
     * Requests creating an {@link Entity} and its link into a {@link SurveyUnit}.
     */
    public synchronized void requestEntityCreate(String tag, SurveyUnit surveyUnit, int type, String label,
            String notes, int marker, int markerColor, int lineColor, int fillColor) {
        // The holder is queued with a null unit and entity, and the new entity carries id -1L.
        jobQueue.addJob(2, tag, surveyUnit, new Entity(-1L, type, label, notes),
                new Attribute(-1L, null, null, marker, markerColor, lineColor, fillColor), null, false);
    } // requestEntityCreate()

    /**
     * Requests the tree of a survey loaded by its id.
     * @param tag            request tag.
     * @param surveyId       survey reference.
     * @param withAreaContents   also loads the contents of the areas (job 702 instead of 9).
     */
    public synchronized void requestSurveyTree(String tag, long surveyId, boolean withAreaContents) {
        // Both branches load the same survey; only the job code differs, 702 or 9.
        if (withAreaContents) {
            jobQueue.addJob(702, tag, null, DbQueries.loadSurveyById(database, surveyId), null, null, true);
        } else {
            jobQueue.addJob(9, tag, null, DbQueries.loadSurveyById(database, surveyId), null, null, true);
        }
    }

  /**
   * Does nothing when isDatabaseReady() is false, and no listener hears about it. With a null
   * survey or area, listeners get result -1 and status -406, the same pair finishRemoveArea sends
   * for a null result.
   */
  public final synchronized void removeArea(long jobId, String tag, SurveyUnit survey, ArItem area, AreaStyle link) {
    if (isDatabaseReady()) {
      if (survey != null && area != null) {
        // THREAD_POOL_EXECUTOR runs tasks in parallel, so finish callbacks can arrive in a
        // different order than the tasks were started. The call returns at once, so this monitor
        // is not held while the task works. AsyncTask must be started from the main thread.
        new RemoveAreaTask(jobId, context, survey, new AreaStyle(), tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArItem[]{area});
      } else {
        if (survey == null && area == null) {
          Log.e("MobileTopographerGIS",
              "DataManager.removeArea_AT(): Error removing a NULL area from NULL survey!");
        } else if (survey == null) {
          Log.e("MobileTopographerGIS",
              "DataManager.removeArea_AT(): Error removing area: " + area.toString() + " from NULL survey!");
        } else {
          Log.e("MobileTopographerGIS",
              "DataManager.removeArea_AT(): Error removing NUll area from survey: " + survey.getLabel());
        }
        for (DataCallback listener : listeners) {
          if (listener != null) {
            listener.onAreaRemoved(-1, null, null, tag);
            listener.onStatusChanged(-406);
          }
        }
      }
    }
  }

  /**
   * A caller-supplied link is changed in place to point at this survey and entity. Without one, a
   * new link is built.
   */
  public synchronized void requestEntityLinkcopy(String tag, SurveyUnit survey, Entity entity, Attribute link) {
    Attribute entityLink = link;
    if (link != null) {
      link.setParent(survey);
      link.setChild(entity);
    } else {
      entityLink = new Attribute(-1L, survey, entity, -1, -1, -1, -1);
    }
    jobQueue.addJob(202, tag, survey, entity, entityLink, null, false);
  }

  // Finishes the queued job and reports the result to every listener.
  public final synchronized void notifyEntityCreated(long jobId, Entity entity, Attribute link, String tag) {
    // A failure to finish the job is reported through onError, but the result below is still
    // delivered. A listener may therefore see onError followed by onEntityAdded for the same task.
    try {
      jobQueue.finishJob(jobId);
    } catch (Exception e) {
      for (DataCallback listener : listeners) {
        if (listener != null) {
          listener.onQueueError();
        }
      }
    }
    // A non-null entity means success: result 0 and status 103. A null entity gives -1 and -103.
    for (DataCallback listener : listeners) {
      if (listener != null) {
        listener.onEntityCreated(entity != null ? 0 : -1, entity, link, tag);
        listener.onStatusChanged(entity != null ? 103 : -103);
      }
    }
  }

  public final synchronized void notifyCandidatePointsLoaded(long jobId, Survey candidates, String tag) {
    try {
      jobQueue.finishJob(jobId);
    } catch (Exception e) {
      for (DataCallback listener : listeners) {
        if (listener != null) {
          listener.onQueueError();
        }
      }
    }
    // A null candidates is passed on as is, together with status -509.
    for (DataCallback listener : listeners) {
      if (listener != null) {
        listener.onCandidatePointsLoaded(candidates, tag);
        listener.onStatusChanged(candidates != null ? 509 : -509);
      }
    }
  }

  public synchronized void queueRemoveArea(String tag, SurveyUnit survey, ArItem area) {
    jobQueue.addJob(26, tag, survey, area, new AreaStyle(), null, false);
  }

  public final synchronized void notifyEntityAdded(long jobId, Entity entity, Attribute link, String tag) {
    try {
      jobQueue.finishJob(jobId);
    } catch (Exception e) {
      for (DataCallback listener : listeners) {
        if (listener != null) {
          listener.onQueueError();
        }
      }
    }
    for (DataCallback listener : listeners) {
      if (listener != null) {
        listener.onEntityAdded(entity != null ? 0 : -1, entity, link, tag);
        listener.onStatusChanged(entity != null ? 303 : -303);
      }
    }
  }

  public final synchronized void createFace(long jobId, String tag, ArItem area, Face face, AreaFaceLink link) {
    if (isDatabaseReady()) {
      if (area != null && face != null) {
        new CreateFaceTask(jobId, context, area, link, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Face[]{face});
      } else {
        if (area == null && face == null) {
          Log.e("MobileTopographerGIS", "DataManager.createFace(): Error creating NULL face into NULL area!");
        } else if (area == null) {
          Log.e("MobileTopographerGIS",
              "DataManager.createFace(): Error creating face: " + face.toString() + " into NULL area!");
        } else {
          Log.e("MobileTopographerGIS",
              "DataManager.createFace(): Error creating NUll face into area: " + area.getLabel());
        }
        for (DataCallback listener : listeners) {
          if (listener != null) {
            listener.onFaceCreated(-1, null, null, tag);
            listener.onStatusChanged(-109);
          }
        }
      }
    }
  }

  public final synchronized void notifyCandidateShapesLoaded(long jobId, Survey candidates, String tag) {
    try {
      jobQueue.finishJob(jobId);
    } catch (Exception e) {
      for (DataCallback listener : listeners) {
        if (listener != null) {
          listener.onQueueError();
        }
      }
    }
    for (DataCallback listener : listeners) {
      if (listener != null) {
        listener.onCandidateShapesLoaded(candidates, tag);
        listener.onStatusChanged(candidates != null ? 502 : -502);
      }
    }
  }

  public final synchronized void finishRemoveArea(long jobId, ArItem area, AreaStyle link, String tag) {
    try {
      jobQueue.finishJob(jobId);
    } catch (Exception e) {
      for (DataCallback listener : listeners) {
        if (listener != null) {
          listener.onQueueError();
        }
      }
    }
    for (DataCallback listener : listeners) {
      if (listener != null) {
        listener.onAreaRemoved(area != null ? 0 : -1, area, link, tag);
        listener.onStatusChanged(area != null ? 406 : -406);
      }
    }
  }

  /**
   * An empty points list still starts the task, with a zero-length array. When validation fails,
   * onLegUpdated receives the leg as given, which may be non-null. Most other failure paths here
   * pass null.
   */
  public final synchronized void addLmeaspointsList(long jobId, String tag, Leg leg, RouteLeg measurements) {
    if (isDatabaseReady()) {
      if (leg != null && measurements != null) {
        // The array is sized to the list, so toArray fills it and no second array is made.
        new AddMeasurePointsTask(jobId, leg, tag)
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                (Reading[]) measurements.getMeasPoints().toArray(new Reading[measurements.getMeasPoints().size()]));
      } else {
        if (leg == null && measurements == null) {
          Log.e("MobileTopographerGIS",
              "DataManager.addLmeaspointsList(): Error adding NULL lmeaspoint list into NULL leg!");
        } else if (leg == null) {
          Log.e("MobileTopographerGIS",
              "DataManager.addLmeaspointsList(): Error adding measpoint list: " + measurements.getMeasPoints().size()
                  + " into NULL leg!");
        } else {
          Log.e("MobileTopographerGIS",
              "DataManager.addLmeaspointsList(): Error adding NUll lmeaspoint list into leg: " + leg.getLabel());
        }
        for (DataCallback listener : listeners) {
          if (listener != null) {
            listener.onLegUpdated(-1, leg, tag);
            listener.onStatusChanged(-116);
          }
        }
      }
    }
  }

  public final synchronized void finishCreateFace(long jobId, Face face, AreaFaceLink link, String tag) {
    try {
      jobQueue.finishJob(jobId);
    } catch (Exception e) {
      for (DataCallback listener : listeners) {
        if (listener != null) {
          listener.onQueueError();
        }
      }
    }
    for (DataCallback listener : listeners) {
      if (listener != null) {
        listener.onFaceCreated(face != null ? 0 : -1, face, link, tag);
        listener.onStatusChanged(face != null ? 109 : -109);
      }
    }
  }

  /**
   * Does nothing when isDatabaseReady() is false. No listener is notified in that case.
   */
  public final synchronized void getCandidateAreas(long jobId, String tag, SurveyUnit survey) {
    if (isDatabaseReady()) {
      Log.d("MobileTopographerGIS", "DataManager.getCandidateAreas(): of survey: " + survey.toString());
      new CandidateAreasTask(jobId, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new SurveyUnit[]{survey});
    }
  }

  /**
   * Null is ignored. remove drops only the first matching entry, so a listener added twice stays
   * registered once.
   */
  public synchronized void removeListener(DataCallback listener) {
    if (listener != null) {
      listeners.remove(listener);
    }
  }

  /**
   * A null leg is dropped without queueing a job or notifying any listener.
   */
  public synchronized void queueAddLmeaspointsList(String tag, Leg leg, RouteLeg measurements) {
    if (leg != null) {
      jobQueue.addJob(112, tag, leg, null, new Bounds(-1L, leg, null), measurements, false);
    }
  }

  public final synchronized void createLeg(long jobId, String tag, Route route, Leg leg, RouteLegLink link) {
    if (isDatabaseReady()) {
      if (route != null && leg != null) {
        new CreateLegTask(jobId, context, route, link, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Leg[]{leg});
      } else {
        if (route == null && leg == null) {
          Log.e("MobileTopographerGIS", "DataManager.createLeg(): Error creating NULL leg into NULL route!");
        } else if (route == null) {
          Log.e("MobileTopographerGIS",
              "DataManager.createLeg(): Error creating leg: " + leg.toString() + " into NULL route!");
        } else {
          Log.e("MobileTopographerGIS",
              "DataManager.createLeg(): Error creating NUll leg into route: " + route.getLabel());
        }
        for (DataCallback listener : listeners) {
          if (listener != null) {
            listener.onLegCreated(-1, null, null, tag);
            listener.onStatusChanged(-113);
          }
        }
      }
    }
  }

  /**
   * findItem runs on the calling thread while this object's monitor is held, so other synchronized
   * calls wait for the lookup to finish.
   */
  public synchronized void requestCandidateAreas(String tag, long surveyId) {
    jobQueue.addJob(192, tag, null, DbQueries.loadSurveyById(database, surveyId), null, null, false);
  }

  public final synchronized void removeEntity(long jobId, String tag, SurveyUnit survey, Entity entity, Attribute link) {
    if (isDatabaseReady()) {
      if (survey != null && entity != null) {
        new RemoveEntityTask(jobId, context, survey, new Attribute(), tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Entity[]{entity});
      } else {
        if (survey == null && entity == null) {
          Log.e("MobileTopographerGIS",
              "DataManager.removeEntity(): Error removing a NULL entity from NULL survey!");
        } else if (survey == null) {
          Log.e("MobileTopographerGIS",
              "DataManager.removeEntity(): Error removing entity: " + entity.toString()
                  + " from NULL survey!");
        } else {
          Log.e("MobileTopographerGIS",
              "DataManager.removeEntity(): Error removing NUll entity from survey: " + survey.getLabel());
        }
        for (DataCallback listener : listeners) {
          if (listener != null) {
            listener.onEntityRemoved(-1, null, null, tag);
            listener.onStatusChanged(-403);
          }
        }
      }
    }
  }

  /**
   * status comes from the task and is passed to onLegUpdated unchanged. Only 0 maps to 116. Any
   * other value maps to -116.
   */
  public final synchronized void finishAddLmeaspointsList(long jobId, int status, Leg leg, String tag) {
    try {
      jobQueue.finishJob(jobId);
    } catch (Exception e) {
      for (DataCallback listener : listeners) {
        if (listener != null) {
          listener.onQueueError();
        }
      }
    }
    // Listeners are notified even when jobQueue.finishJob threw above.
    for (DataCallback listener : listeners) {
      if (listener != null) {
        listener.onLegUpdated(status, leg, tag);
        listener.onStatusChanged(status == 0 ? 116 : -116);
      }
    }
  }

  public synchronized void queueCreateLeg(String tag, Route route, String name, String description, int position) {
    jobQueue.addJob(52, tag, route, new Leg(-1L, name, description), new RouteLegLink(-1L, null, null, position), null, false);
  }

  public final synchronized void notifyCandidateSubsurveysLoaded(long jobId, SurveyUnit survey, Survey contents, String tag) {
    try {
      jobQueue.finishJob(jobId);
    } catch (Exception e) {
      for (DataCallback listener : listeners) {
        if (listener != null) {
          listener.onQueueError();
        }
      }
    }
    for (DataCallback listener : listeners) {
      if (listener != null) {
        listener.onCandidateSubsurveysLoaded(contents != null ? 0 : -1, survey, contents, tag);
        listener.onStatusChanged(contents != null ? 606 : -606);
      }
    }
  }

  public synchronized void queueRemoveEntity(String tag, SurveyUnit survey, Entity entity) {
    jobQueue.addJob(23, tag, survey, entity, new Attribute(), null, false);
  }

  public final synchronized void addMeaspointsList(long jobId, String tag, ArItem area, SurveyPlan measurements) {
    if (isDatabaseReady()) {
      if (area != null && measurements != null) {
        new AddMeaspointsListTask(jobId, area, tag)
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                (Reading[]) measurements.getMeasPoints().toArray(new Reading[measurements.getMeasPoints().size()]));
      } else {
        if (area == null && measurements == null) {
          Log.e("MobileTopographerGIS",
              "DataManager.addMeaspointsList(): Error adding NULL measpoint list into NULL area!");
        } else if (area == null) {
          Log.e("MobileTopographerGIS",
              "DataManager.addMeaspointsList(): Error adding measpoint list: " + measurements.getMeasPoints().size()
                  + " into NULL area!");
        } else {
          Log.e("MobileTopographerGIS",
              "DataManager.addMeaspointsList(): Error adding NUll measpoint list into area: " + area.getLabel());
        }
        for (DataCallback listener : listeners) {
          if (listener != null) {
            // A failed request always reports a total of 0.
            listener.onMeaspointsUpdated(-1, area, 0, tag);
            listener.onStatusChanged(-115);
          }
        }
      }
    }
  }

  public final synchronized void finishCreateLeg(long jobId, Leg leg, RouteLegLink link, String tag) {
    try {
      jobQueue.finishJob(jobId);
    } catch (Exception e) {
      for (DataCallback listener : listeners) {
        if (listener != null) {
          listener.onQueueError();
        }
      }
    }
    for (DataCallback listener : listeners) {
      if (listener != null) {
        listener.onLegCreated(leg != null ? 0 : -1, leg, link, tag);
        listener.onStatusChanged(leg != null ? 113 : -113);
      }
    }
  }

  public final synchronized void getCandidateEntities(long jobId, String tag, SurveyUnit survey) {
    if (isDatabaseReady()) {
      new GetCandidateEntitiesTask(jobId, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new SurveyUnit[]{survey});
    }
  }

  public final synchronized void finishRemoveEntity(long jobId, Entity entity, Attribute link, String tag) {
    try {
      jobQueue.finishJob(jobId);
    } catch (Exception e) {
      for (DataCallback listener : listeners) {
        if (listener != null) {
          listener.onQueueError();
        }
      }
    }
    for (DataCallback listener : listeners) {
      if (listener != null) {
        listener.onEntityRemoved(entity != null ? 0 : -1, entity, link, tag);
        listener.onStatusChanged(entity != null ? 403 : -403);
      }
    }
  }

  /**
   * A null area is dropped without queueing a job or notifying any listener.
   */
  public synchronized void queueAddMeaspointsList(String tag, ArItem area, SurveyPlan measurements) {
    if (area != null) {
      jobQueue.addJob(111, tag, area, null, new AreaMeasPointLink(-1L, area, null), measurements, false);
    }
  }

  /**
   * A validation failure reaches listeners through onLinepointFailed. A task that returns a null
   * point reaches them through onLinepointCreated with -1. Listeners need to handle both
   * callbacks.
   */
  public final synchronized void createLinepoint(long jobId, String tag, Contour contour, LocationPoint point, PositionedRecord record) {
    if (isDatabaseReady()) {
      if (contour != null && point != null) {
        new CreateLinepointTask(jobId, contour, record, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new LocationPoint[]{point});
      } else {
        if (contour == null && point == null) {
          Log.e("MobileTopographerGIS",
              "DataManager.createLinepoint(): Error creating NULL point into NULL shape!");
        } else if (contour == null) {
          Log.e("MobileTopographerGIS",
              "DataManager.createLinepoint(): Error creating linepoint: " + point.toString()
                  + " into NULL contour!");
        } else {
          Log.e("MobileTopographerGIS",
              "DataManager.createLinepoint(): Error creating NUll linepoint into contour: " + contour.getId());
        }
        for (DataCallback listener : listeners) {
          if (listener != null) {
            listener.onLinepointCreated(-1, null, null, tag);
            listener.onStatusChanged(-111);
          }
        }
      }
    }
  }

  /**
   * findItem runs on the calling thread under this object's monitor.
   */
  public synchronized void requestSurveyEntities(String tag, long surveyId) {
    jobQueue.addJob(18, tag, null, DbQueries.loadSurveyById(database, surveyId), null, null, false);
  }

  /**
   * The task receives a new LegPointLink rather than the link argument.
   */
  public final synchronized void removeLmeaspoint(long jobId, String tag, Feature feature, Reading reading, Bounds link) {
    if (isDatabaseReady()) {
      if (feature != null && reading != null) {
        new RemoveLmeaspointTask(jobId, context, feature, new Bounds(), tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Reading[]{reading});
      } else {
        if (feature == null && reading == null) {
          Log.e("MobileTopographerGIS",
              "DataManager.removeLmeaspoint(): Error removing a NULL lmeaspoint from NULL Route or Leg!");
        } else if (feature == null) {
          Log.e("MobileTopographerGIS",
              "DataManager.removremoveLmeaspointeMeaspoint(): Error removing lmeaspoint: "
                  + reading.toString() + " from NULL leg or route!");
        } else {
          Log.e("MobileTopographerGIS",
              "DataManager.removeLmeaspoint(): Error removing NUll measpoint route or leg: " + feature);
        }
        for (DataCallback listener : listeners) {
          if (listener != null) {
            listener.onLmeaspointRemoved(-1, null, null, tag);
            listener.onStatusChanged(-412);
          }
        }
      }
    }
  }

  /**
   * Only status 0 maps to 115. total is passed through as the task reported it.
   */
  public final synchronized void finishAddMeaspointsList(long jobId, int status, ArItem area, int total, String tag) {
    try {
      jobQueue.finishJob(jobId);
    } catch (Exception e) {
      for (DataCallback listener : listeners) {
        if (listener != null) {
          listener.onQueueError();
        }
      }
    }
    for (DataCallback listener : listeners) {
      if (listener != null) {
        listener.onMeaspointsUpdated(status, area, total, tag);
        listener.onStatusChanged(status == 0 ? 115 : -115);
      }
    }
  }

  public final synchronized void finishCreateLinepoint(long jobId, LocationPoint point, PositionedRecord record, String tag) {
    try {
      jobQueue.finishJob(jobId);
    } catch (Exception e) {
      for (DataCallback listener : listeners) {
        if (listener != null) {
          listener.onQueueError();
        }
      }
    }
    for (DataCallback listener : listeners) {
      if (listener != null) {
        // A null point is reported through onLinepointCreated with -1, not through
        // onLinepointFailed.
        listener.onLinepointCreated(point != null ? 0 : -1, point, record, tag);
        listener.onStatusChanged(point != null ? 111 : -111);
      }
    }
  }

  public final synchronized void notifyCandidateEntitiesLoaded(long jobId, SurveyUnit survey, Survey contents, String tag) {
    try {
      jobQueue.finishJob(jobId);
    } catch (Exception e) {
      for (DataCallback listener : listeners) {
        if (listener != null) {
          listener.onQueueError();
        }
      }
    }
    for (DataCallback listener : listeners) {
      if (listener != null) {
        listener.onCandidateEntitiesLoaded(contents != null ? 0 : -1, survey, contents, tag);
        listener.onStatusChanged(contents != null ? 603 : -603);
      }
    }
  }

  public synchronized void queueRemoveLmeaspoint(String tag, Route route, Reading reading) {
    jobQueue.addJob(32, tag, route, reading, new Bounds(), null, false);
  }

  /**
   * Same null handling as the other create methods: both shape and point must be non-null, or
   * listeners get -1 and -305.
   */
  public final synchronized void addPointFullcopy(long jobId, String tag, Shape shape, Point2 point, ShapePointLink link) {
    if (isDatabaseReady()) {
      if (shape != null && point != null) {
        new CreatePointFullcopyTask(jobId, context, shape, link, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Point2[]{point});
      } else {
        if (shape == null && point == null) {
          Log.e("MobileTopographerGIS",
              "DataManager.addPointFullcopy(): Error adding a NULL point into NULL shape!");
        } else if (shape == null) {
          Log.e("MobileTopographerGIS",
              "DataManager.addPointFullcopy(): Error adding point: " + point.toString()
                  + " into NULL shape!");
        } else {
          Log.e("MobileTopographerGIS",
              "DataManager.addPointFullcopy(): Error adding NUll point into shape: " + shape.getLabel());
        }
        for (DataCallback listener : listeners) {
          if (listener != null) {
            listener.onPointAdded(-1, null, null, tag);
            listener.onStatusChanged(-305);
          }
        }
      }
    }
  }

  /**
   * Both leg and reading must be non-null. Otherwise listeners get -1 and -114, the same pair
   * finishCreateLeg-style handlers use for a null result.
   */
  public final synchronized void createLmeaspoint(long jobId, String tag, Leg leg, Reading reading, Bounds link) {
    if (isDatabaseReady()) {
      if (leg != null && reading != null) {
        new CreateLmeaspointTask(jobId, context, leg, link, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Reading[]{reading});
      } else {
        if (leg == null && reading == null) {
          Log.e("MobileTopographerGIS",
              "DataManager.createLmeaspoint(): Error creating NULL lmeaspoint into NULL leg!");
        } else if (leg == null) {
          Log.e("MobileTopographerGIS",
              "DataManager.createLmeaspoint(): Error creating lmeaspoint: " + reading.toString()
                  + " into NULL leg!");
        } else {
          Log.e("MobileTopographerGIS",
              "DataManager.createLmeaspoint(): Error creating NUll lmeaspoint into leg: " + leg.getLabel());
        }
        for (DataCallback listener : listeners) {
          if (listener != null) {
            listener.onLmeaspointCreated(-1, null, null, tag);
            listener.onStatusChanged(-114);
          }
        }
      }
    }
  }

  /**
   * shape is handed to the task without a null check in this method.
   */
  public final synchronized void getCandidatePoints(long jobId, String tag, Shape shape) {
    if (isDatabaseReady()) {
      new CandidatePointsTask(jobId, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Shape[]{shape});
    }
  }

  /**
   * A non-null reading means success (412). A null reading gives -412.
   */
  public final synchronized void finishRemoveLmeaspoint(long jobId, Reading reading, Bounds link, String tag) {
    try {
      jobQueue.finishJob(jobId);
    } catch (Exception e) {
      for (DataCallback listener : listeners) {
        if (listener != null) {
          listener.onQueueError();
        }
      }
    }
    for (DataCallback listener : listeners) {
      if (listener != null) {
        listener.onLmeaspointRemoved(reading != null ? 0 : -1, reading, link, tag);
        listener.onStatusChanged(reading != null ? 412 : -412);
      }
    }
  }

  /**
   * As in requestEntityLinkcopy, a supplied link is changed in place. Otherwise a new one is built with
   * -1 fields.
   */
  public synchronized void queueAddPointFullcopy(String tag, Shape shape, Point2 point, ShapePointLink link) {
    ShapePointLink shapePointLink;
    if (link != null) {
      link.setParent(shape);
      link.setChild(point);
      shapePointLink = link;
    } else {
      shapePointLink = new ShapePointLink(-1L, shape, point, -1);
    }
    jobQueue.addJob(403, tag, shape, point, shapePointLink, null, false);
  }

  /**
   * Coordinates and accuracies are stored exactly as given, with no range checks. The new link's
   * leg and reading stay null at this point.
   */
  public synchronized void queueCreateLmeaspoint(String tag, Leg leg, double latitude, double longitude, double altitude,
      double horizontalAccuracy, double verticalAccuracy, double speed, double bearing, double distance, long time) {
    jobQueue.addJob(53, tag, leg, new Reading(-1L, latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy, speed,
        bearing, distance, time), new Bounds(-1L, null, null), null, false);
  }

  /**
   * findRecord runs synchronously on the calling thread under this object's monitor.
   */
  public synchronized void requestShapePoints(String tag, long shapeId) {
    jobQueue.addJob(191, tag, null, DbQueries.loadShapeById(database, shapeId), null, null, false);
  }

    /**
     * Loads the detailed entities of a survey off the main thread. entities stays null when the
     * survey is null.
     */
    public class EntitiesOfSurveyTask extends AsyncTask<SurveyUnit,Integer,SurveyUnit>
    {
        public long surveyId;
        /**
         * surveyName only serves as the log tag and is passed to the callback in the tag slot.
         */
        public String surveyName;
        public Survey entities = null;

        public EntitiesOfSurveyTask(long surveyId, String surveyName)
        {
            this.surveyId = surveyId;
            this.surveyName = surveyName;
        }


        public SurveyUnit loadEntities(SurveyUnit... params) {
            SurveyUnit survey = params[0];

            if(survey==null) {
                Log.e("MobileTopographerGIS","DataManager getEntitiesOfSurvey_AT doInBackground(): {"+surveyName+"} Cannot get the Entities of a null survey. ABORTED!");
                return null;
            }

            entities = new Survey(survey, new ArrayList<Entity>(), null, null, false);
            entities.setEntities(DbQueries.loadEntitiesOfSurveyDetailed(database, survey.getId()));
            return survey;
        }

        public void deliverEntities(SurveyUnit result) {
            super.onPostExecute(result);
            notifySurveyEntitiesLoaded(surveyId, result, entities, surveyName);
        }

        @Override
        public SurveyUnit doInBackground(SurveyUnit... params) {
            return loadEntities(params);
        }

        @Override
        public void onPostExecute(SurveyUnit result) {
            deliverEntities(result);
        }
    }

    /**
     * Does nothing, and tells no listener, while the database is not ready. If either argument is
     * null it logs which one, reports -1 with code -407 through onMeasPointChanged, and starts no
     * task.
     */
    public final synchronized void removeMeasPoint(long jobId, String tag, ArItem area, Reading meas, AreaMeasPointLink link) {
        if (isDatabaseReady()) {
            if (area == null || meas == null) {
                if (area == null && meas == null) {
                    Log.e("MobileTopographerGIS", "DataManager.removeMeaspoint(): Error removing a NULL measpoint from NULL area!");
                } else if (area == null) {
                    Log.e("MobileTopographerGIS", "DataManager.removeMeaspoint(): Error removing measpoint: " + meas.toString() + " from NULL area!");
                } else {
                    Log.e("MobileTopographerGIS", "DataManager.removeMeaspoint(): Error removing NUll measpoint from area: " + area.getId());
                }
                Iterator it = this.listeners.iterator();
                while (it.hasNext()) {
                    DataCallback dataListener = (DataCallback) it.next();
                    if (dataListener != null) {
                        dataListener.onMeasPointRemoved(-1, null, null, tag);
                        dataListener.onStatusChanged(-407);
                    }
                }
                return;
            }
            // THREAD_POOL_EXECUTOR runs tasks in parallel, so completions of separate jobs can
            // arrive in any order.
            new RemoveMeaspointTask(jobId, this.context, area, new AreaMeasPointLink(), tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Reading[]{meas});
        }
    }

    /**
     * Same guard as removeMeasPoint. A null shape or point is reported through onPointLinkChanged
     * with code -305, the negative of notifyPointAdded's success code.
     */
    public final synchronized void addPointLink(long jobId, String tag, Shape shape, Point2 point2, ShapePointLink link) {
        if (isDatabaseReady()) {
            if (shape == null || point2 == null) {
                if (shape == null && point2 == null) {
                    Log.e("MobileTopographerGIS", "DataManager.addPointLink(): Error adding a NULL point into NULL shape!");
                } else if (shape == null) {
                    Log.e("MobileTopographerGIS", "DataManager.addPointLink(): Error adding point: " + point2.toString() + " into NULL shape!");
                } else {
                    Log.e("MobileTopographerGIS", "DataManager.addPointLink(): Error adding NUll point into shape: " + shape.getId());
                }
                Iterator it = this.listeners.iterator();
                while (it.hasNext()) {
                    DataCallback dataListener = (DataCallback) it.next();
                    if (dataListener != null) {
                        dataListener.onPointAdded(-1, null, null, tag);
                        dataListener.onStatusChanged(-305);
                    }
                }
                return;
            }
            new AddPointTask(jobId, this.context, shape, link, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Point2[]{point2});
        }
    }

    /**
     * Completion for a saved measurement. A failure to finish the job only adds an onQueueError call
     * before the normal report; the result is still delivered. Success depends only on meas being
     * non-null.
     */
    public final synchronized void notifyLmeaspointCreated(long jobId, Reading meas, Bounds bounds, String tag) {
        try {
            // The exception is swallowed after listeners get onError, so the result loop below
            // always runs.
            this.jobQueue.finishJob(jobId);
        } catch (Exception e) {
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                DataCallback listener = (DataCallback) it.next();
                if (listener != null) {
                    listener.onQueueError();
                }
            }
        }
        Iterator it2 = this.listeners.iterator();
        while (it2.hasNext()) {
            DataCallback listener2 = (DataCallback) it2.next();
            if (listener2 != null) {
                int i;
                DataCallback dataListener = listener2;
                if (meas != null) {
                    i = 0;
                } else {
                    i = -1;
                }
                dataListener.onLmeaspointCreated(i, meas, bounds, tag);
                // 114 on success, -114 when meas is null.
                listener2.onStatusChanged(meas != null ? 114 : -114);
            }
        }
    }

    /**
     * Completion for a saved shape. Success depends on entities being non-null, not shape. Codes
     * are 605 and -605.
     */
    public final synchronized void notifyShapePointsLoaded(long jobId, Shape shape, PointGroupItem pointGroupItem, String tag) {
        try {
            this.jobQueue.finishJob(jobId);
        } catch (Exception e) {
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                DataCallback listener = (DataCallback) it.next();
                if (listener != null) {
                    listener.onQueueError();
                }
            }
        }
        Iterator it2 = this.listeners.iterator();
        while (it2.hasNext()) {
            DataCallback listener2 = (DataCallback) it2.next();
            if (listener2 != null) {
                int i;
                DataCallback dataListener = listener2;
                if (pointGroupItem != null) {
                    i = 0;
                } else {
                    i = -1;
                }
                dataListener.onShapePointsLoaded(i, shape, pointGroupItem, tag);
                listener2.onStatusChanged(pointGroupItem != null ? 605 : -605);
            }
        }
    }

    /**
     * Queues opcode 27 with a new empty link and no job id. The work itself runs later through the
     * queue.
     */
    public synchronized void requestMeasPointRemove(String tag, ArItem area, Reading reading) {
        this.jobQueue.addJob(27, tag, area, reading, new AreaMeasPointLink(), null, false);
    }

    public synchronized void requestPointLink(String tag, Shape shape, Point2 point, ShapePointLink link) {
        // A caller-supplied link is updated in place with the new shape and point, so the caller's
        // own object changes. Without one, a fresh link with id -1 is built.
        ShapePointLink atomicShape = link != null ? link : new ShapePointLink(-1L, shape, point, -1);
        if (link != null) {
            atomicShape.setParent(shape);
            atomicShape.setChild(point);
        }
        this.jobQueue.addJob(401, tag, shape, point, atomicShape, null, false);
    }

    /**
     * Same guard pattern. A null area or measurement is reported through onMeasPointStored with
     * -107, the negative of notifyMeasPointStored's 107. Unlike the remove path, the caller's link is
     * passed to the task.
     */
    public final synchronized void createMeasPoint(long jobId, String tag, ArItem area, Reading meas, AreaMeasPointLink areaMeasPointLink) {
        if (isDatabaseReady()) {
            if (area == null || meas == null) {
                if (area == null && meas == null) {
                    Log.e("MobileTopographerGIS", "DataManager.createMeaspoint(): Error creating NULL measpoint into NULL area!");
                } else if (area == null) {
                    Log.e("MobileTopographerGIS", "DataManager.createMeaspoint(): Error creating measpoint: " + meas.toString() + " into NULL area!");
                } else {
                    Log.e("MobileTopographerGIS", "DataManager.createMeaspoint(): Error creating NUll measpoint into area: " + area.getId());
                }
                Iterator it = this.listeners.iterator();
                while (it.hasNext()) {
                    DataCallback dataListener = (DataCallback) it.next();
                    if (dataListener != null) {
                        dataListener.onMeasPointStored(-1, null, null, tag);
                        dataListener.onStatusChanged(-107);
                    }
                }
                return;
            }
            new CreateMeaspointTask(jobId, this.context, area, areaMeasPointLink, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Reading[]{meas});
        }
    }

    /**
     * The entity is not null-checked here; it goes to the task as is. Nothing happens while the
     * database is not ready.
     */
    public final synchronized void getCandidateShapes(long jobId, String tag, Entity entity) {
        if (isDatabaseReady()) {
            new CandidateShapesTask(jobId, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Entity[]{entity});
        }
    }

    /**
     * Completion for a removal. It reports through onMeasPointRemoved with 407 or -407, the same
     * callback and code the null path of removeMeasPoint uses.
     */
    public final synchronized void notifyMeasPointRemoved(long jobId, Reading meas, AreaMeasPointLink link, String tag) {
        try {
            this.jobQueue.finishJob(jobId);
        } catch (Exception e) {
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                DataCallback listener = (DataCallback) it.next();
                if (listener != null) {
                    listener.onQueueError();
                }
            }
        }
        Iterator it2 = this.listeners.iterator();
        while (it2.hasNext()) {
            DataCallback listener2 = (DataCallback) it2.next();
            if (listener2 != null) {
                int i;
                DataCallback dataListener = listener2;
                if (meas != null) {
                    i = 0;
                } else {
                    i = -1;
                }
                dataListener.onMeasPointRemoved(i, meas, link, tag);
                listener2.onStatusChanged(meas != null ? 407 : -407);
            }
        }
    }

    /**
     * Completion for a point link. It reports onPointAdded with 305 or -305, matching the
     * failure path of addPointLink.
     */
    public final synchronized void notifyPointAdded(long jobId, Point2 point2, ShapePointLink shapePointLink, String tag) {
        try {
            this.jobQueue.finishJob(jobId);
        } catch (Exception e) {
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                DataCallback listener = (DataCallback) it.next();
                if (listener != null) {
                    listener.onQueueError();
                }
            }
        }
        Iterator it2 = this.listeners.iterator();
        while (it2.hasNext()) {
            DataCallback listener2 = (DataCallback) it2.next();
            if (listener2 != null) {
                int i;
                DataCallback dataListener = listener2;
                if (point2 != null) {
                    i = 0;
                } else {
                    i = -1;
                }
                dataListener.onPointAdded(i, point2, shapePointLink, tag);
                listener2.onStatusChanged(point2 != null ? 305 : -305);
            }
        }
    }

    /**
     * Builds the new measurement with id -1L; the last parameter is passed as the final
     * constructor argument. Queued as opcode 11 with a link that has id -1 and no ends.
     */
    public synchronized void addMeasPoint(String tag, ArItem area, double latitude, double longitude, double altitude, double height, double horizontalAccuracy, double verticalAccuracy, double hdop, double vdop, long timestamp) {
        this.jobQueue.addJob(11, tag, area, new Reading(-1L, latitude, longitude, altitude, height, horizontalAccuracy, verticalAccuracy, hdop, vdop, timestamp), new AreaMeasPointLink(-1L, null, null), null, false);
    }

    /**
     * The lookup by id runs on the calling thread while this object's monitor is held. It does not
     * check isDatabaseReady.
     */
    public synchronized void requestEntityShapes(String tag, long entityId) {
        this.jobQueue.addJob(19, tag, null, DbQueries.loadEntityById(this.database, entityId), null, null, false);
    }

    /**
     * Same guard pattern. Failure goes through onPointChanged with -405, the negative of
     * notifyPointRemoved's 405.
     */
    public final synchronized void removePoint(long jobId, String tag, Shape shape, Point2 point2, ShapePointLink link) {
        if (isDatabaseReady()) {
            if (shape == null || point2 == null) {
                if (shape == null && point2 == null) {
                    Log.e("MobileTopographerGIS", "DataManager.removePoint(): Error removing a NULL point from NULL shape!");
                } else if (shape == null) {
                    Log.e("MobileTopographerGIS", "DataManager.removePoint(): Error removing point: " + point2.toString() + " from NULL shape!");
                } else {
                    Log.e("MobileTopographerGIS", "DataManager.removePoint(): Error removing NUll point from shape: " + shape.getId());
                }
                Iterator it = this.listeners.iterator();
                while (it.hasNext()) {
                    DataCallback dataListener = (DataCallback) it.next();
                    if (dataListener != null) {
                        dataListener.onPointRemoved(-1, null, null, tag);
                        dataListener.onStatusChanged(-405);
                    }
                }
                return;
            }
            new RemovePointTask(jobId, this.context, shape, new ShapePointLink(), tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Point2[]{point2});
        }
    }

    /**
     * Same guard as addShapeLink and addShapeLinkCopy. All three report a null entity or shape
     * through onShapeAdded with code -304.
     */
    public final synchronized void addShapeFullcopy(long jobId, String tag, Entity entity, Shape shape, PlacedEntity placedEntity) {
        if (isDatabaseReady()) {
            if (entity == null || shape == null) {
                if (entity == null && shape == null) {
                    Log.e("MobileTopographerGIS", "DataManager.addShapeFullcopy(): Error adding a NULL shape into NULL entity!");
                } else if (entity == null) {
                    Log.e("MobileTopographerGIS", "DataManager.addShapeFullcopy(): Error adding shape: " + shape.toString() + " into NULL entity!");
                } else {
                    Log.e("MobileTopographerGIS", "DataManager.addShapeFullcopy(): Error adding NUll shape into entity: " + entity.getId());
                }
                Iterator it = this.listeners.iterator();
                while (it.hasNext()) {
                    DataCallback dataListener = (DataCallback) it.next();
                    if (dataListener != null) {
                        dataListener.onShapeAdded(-1, null, null, tag);
                        dataListener.onStatusChanged(-304);
                    }
                }
                return;
            }
            new CreateShapeFullcopyTask(jobId, this.context, entity, placedEntity, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Shape[]{shape});
        }
    }

    /**
     * Completion for a created measurement: 107 on success, -107 when meas is null.
     */
    public final synchronized void notifyMeasPointStored(long jobId, Reading meas, AreaMeasPointLink link, String tag) {
        try {
            this.jobQueue.finishJob(jobId);
        } catch (Exception e) {
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                DataCallback listener = (DataCallback) it.next();
                if (listener != null) {
                    listener.onQueueError();
                }
            }
        }
        Iterator it2 = this.listeners.iterator();
        while (it2.hasNext()) {
            DataCallback listener2 = (DataCallback) it2.next();
            if (listener2 != null) {
                int i;
                DataCallback dataListener = listener2;
                if (meas != null) {
                    i = 0;
                } else {
                    i = -1;
                }
                dataListener.onMeasPointStored(i, meas, link, tag);
                listener2.onStatusChanged(meas != null ? 107 : -107);
            }
        }
    }

    /**
     * Completion for an entity link. Success depends on entities being non-null. Codes are 604 and
     * -604.
     */
    public final synchronized void notifyEntityShapesLoaded(long jobId, Entity entity, SurveyEntity surveyEntity, String tag) {
        try {
            this.jobQueue.finishJob(jobId);
        } catch (Exception e) {
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                DataCallback listener = (DataCallback) it.next();
                if (listener != null) {
                    listener.onQueueError();
                }
            }
        }
        Iterator it2 = this.listeners.iterator();
        while (it2.hasNext()) {
            DataCallback listener2 = (DataCallback) it2.next();
            if (listener2 != null) {
                int i;
                DataCallback dataListener = listener2;
                if (surveyEntity != null) {
                    i = 0;
                } else {
                    i = -1;
                }
                dataListener.onEntityShapesLoaded(i, entity, surveyEntity, tag);
                listener2.onStatusChanged(surveyEntity != null ? 604 : -604);
            }
        }
    }

    /**
     * Queues opcode 25 with a fresh empty link. The shape and point are not checked here.
     */
    public synchronized void requestPointRemove(String tag, Shape shape, Point2 point) {
        this.jobQueue.addJob(25, tag, shape, point, new ShapePointLink(), null, false);
    }

    /**
     * Same in-place reuse as requestPointLink, for an entity placement. Queued as opcode 303.
     */
    public synchronized void requestShapeFullcopy(String tag, Entity entity, Shape shape, PlacedEntity placedEntity) {
        PlacedEntity atomicEntity = placedEntity != null ? placedEntity : new PlacedEntity(-1L, entity, shape, -1, -1);
        if (placedEntity != null) {
            atomicEntity.setParent(entity);
            atomicEntity.setChild(shape);
        }
        this.jobQueue.addJob(303, tag, entity, shape, atomicEntity, null, false);
    }

    /**
     * A null shape or point is reported through onPointCreated with -105, which are the callback
     * and code of notifyPointCreated.
     */
    public final synchronized void createPoint(long jobId, String tag, Shape shape, Point2 point2, ShapePointLink shapePointLink) {
        if (isDatabaseReady()) {
            if (shape == null || point2 == null) {
                if (shape == null && point2 == null) {
                    Log.e("MobileTopographerGIS", "DataManager.createPoint(): Error creating NULL point into NULL shape!");
                } else if (shape == null) {
                    Log.e("MobileTopographerGIS", "DataManager.createPoint(): Error creating point: " + point2.toString() + " into NULL shape!");
                } else {
                    Log.e("MobileTopographerGIS", "DataManager.createPoint(): Error creating NUll point into shape: " + shape.getId());
                }
                Iterator it = this.listeners.iterator();
                while (it.hasNext()) {
                    DataCallback dataListener = (DataCallback) it.next();
                    if (dataListener != null) {
                        dataListener.onPointCreated(-1, null, null, tag);
                        dataListener.onStatusChanged(-105);
                    }
                }
                return;
            }
            new CreatePointTask(jobId, this.context, shape, shapePointLink, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Point2[]{point2});
        }
    }

    /**
     * Like loadSurveyEntities, the survey is not null-checked here.
     */
    public final synchronized void getCandidateSubsurveys(long jobId, String tag, SurveyUnit surveyUnit) {
        if (isDatabaseReady()) {
            new GetCandidateSubsurveysTask(jobId, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new SurveyUnit[]{surveyUnit});
        }
    }

    /**
     * Completion for a point: onPointRemoved with 405 or -405.
     */
    public final synchronized void notifyPointRemoved(long jobId, Point2 point2, ShapePointLink shapePointLink, String tag) {
        try {
            this.jobQueue.finishJob(jobId);
        } catch (Exception e) {
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                DataCallback listener = (DataCallback) it.next();
                if (listener != null) {
                    listener.onQueueError();
                }
            }
        }
        Iterator it2 = this.listeners.iterator();
        while (it2.hasNext()) {
            DataCallback listener2 = (DataCallback) it2.next();
            if (listener2 != null) {
                int i;
                DataCallback dataListener = listener2;
                if (point2 != null) {
                    i = 0;
                } else {
                    i = -1;
                }
                dataListener.onPointRemoved(i, point2, shapePointLink, tag);
                listener2.onStatusChanged(point2 != null ? 405 : -405);
            }
        }
    }

    /**
     * Only the task class differs from addShapeFullcopy and addShapeLinkCopy; the guard and
     * failure report are the same.
     */
    public final synchronized void addShapeLink(long jobId, String tag, Entity entity, Shape shape, PlacedEntity placedEntity) {
        if (isDatabaseReady()) {
            if (entity == null || shape == null) {
                if (entity == null && shape == null) {
                    Log.e("MobileTopographerGIS", "DataManager.addShapeLink(): Error adding a NULL shape into NULL entity!");
                } else if (entity == null) {
                    Log.e("MobileTopographerGIS", "DataManager.addShapeLink(): Error adding shape: " + shape.toString() + " into NULL entity!");
                } else {
                    Log.e("MobileTopographerGIS", "DataManager.addShapeLink(): Error adding NUll shape into entity: " + entity.getId());
                }
                Iterator it = this.listeners.iterator();
                while (it.hasNext()) {
                    DataCallback dataListener = (DataCallback) it.next();
                    if (dataListener != null) {
                        dataListener.onShapeAdded(-1, null, null, tag);
                        dataListener.onStatusChanged(-304);
                    }
                }
                return;
            }
            new AddShapeTask(jobId, this.context, entity, placedEntity, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Shape[]{shape});
        }
    }

    /**
     * Resolves the shape by id, unlike the overload that takes the shape object. Both queue
     * opcode 4 with a new point of id -1L and a link carrying only the last int argument.
     */
    public synchronized void requestPointCreate(String tag, long shapeId, String label, double latitude, double longitude, double altitude, double height, double horizontalAccuracy, double verticalAccuracy, double hdop, double vdop, long timestamp, int hMeasurements, int vMeasurements, String picture, String notes, int position) {
        this.jobQueue.addJob(4, tag, DbQueries.loadShapeById(this.database, shapeId), new Point2(-1L, label, latitude, longitude, altitude, height, horizontalAccuracy, verticalAccuracy, hdop, vdop, timestamp, hMeasurements, vMeasurements, picture, notes), new ShapePointLink(-1L, null, null, position), null, false);
    }

    /**
     * The survey is loaded synchronously and passed as the second job argument.
     */
    public synchronized void requestCandidateEntities(String tag, long surveyId) {
        this.jobQueue.addJob(17, tag, null, DbQueries.loadSurveyById(this.database, surveyId), null, null, false);
    }

    /**
     * Same guard pattern. Failure goes through onShapeChanged with -404, the negative of
     * notifyShapeRemoved's 404.
     */
    public final synchronized void removeShape(long jobId, String tag, Entity entity, Shape shape, PlacedEntity placedEntity) {
        if (isDatabaseReady()) {
            if (entity == null || shape == null) {
                if (entity == null && shape == null) {
                    Log.e("MobileTopographerGIS", "DataManager.removeShape(): Error removing a NULL shape from NULL entity!");
                } else if (entity == null) {
                    Log.e("MobileTopographerGIS", "DataManager.removeShape(): Error removing shape: " + shape.toString() + " from NULL entity!");
                } else {
                    Log.e("MobileTopographerGIS", "DataManager.removeShape(): Error removing NUll shape from entity: " + entity.getId());
                }
                Iterator it = this.listeners.iterator();
                while (it.hasNext()) {
                    DataCallback dataListener = (DataCallback) it.next();
                    if (dataListener != null) {
                        dataListener.onShapeRemoved(-1, null, null, tag);
                        dataListener.onStatusChanged(-404);
                    }
                }
                return;
            }
            new RemoveShapeTask(jobId, this.context, entity, new PlacedEntity(), tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Shape[]{shape});
        }
    }

    /**
     * Same in-place reuse as requestShapeFullcopy, queued as opcode 301.
     */
    public synchronized void requestShapeLink(String tag, Entity entity, Shape shape, PlacedEntity placedEntity) {
        PlacedEntity atomicEntity = placedEntity != null ? placedEntity : new PlacedEntity(-1L, entity, shape, -1, -1);
        if (placedEntity != null) {
            atomicEntity.setParent(entity);
            atomicEntity.setChild(shape);
        }
        this.jobQueue.addJob(301, tag, entity, shape, atomicEntity, null, false);
    }

    /**
     * Same as the overload above except the shape is given directly, so no database lookup happens here.
     */
    public synchronized void requestPointCreate(String tag, Shape shape, String label, double latitude, double longitude, double altitude, double height, double horizontalAccuracy, double verticalAccuracy, double hdop, double vdop, long timestamp, int hMeasurements, int vMeasurements, String picture, String notes, int position) {
        this.jobQueue.addJob(4, tag, shape, new Point2(-1L, label, latitude, longitude, altitude, height, horizontalAccuracy, verticalAccuracy, hdop, vdop, timestamp, hMeasurements, vMeasurements, picture, notes), new ShapePointLink(-1L, null, null, position), null, false);
    }

    /**
     * Completion for a survey. Success depends on entities being non-null. Codes are 602 and -602.
     */
    public final synchronized void notifySurveyEntitiesLoaded(long jobId, SurveyUnit surveyUnit, Survey contents, String tag) {
        try {
            this.jobQueue.finishJob(jobId);
        } catch (Exception e) {
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                DataCallback listener = (DataCallback) it.next();
                if (listener != null) {
                    listener.onQueueError();
                }
            }
        }
        Iterator it2 = this.listeners.iterator();
        while (it2.hasNext()) {
            DataCallback listener2 = (DataCallback) it2.next();
            if (listener2 != null) {
                int i;
                DataCallback dataListener = listener2;
                if (contents != null) {
                    i = 0;
                } else {
                    i = -1;
                }
                dataListener.onSurveyEntitiesLoaded(i, surveyUnit, contents, tag);
                listener2.onStatusChanged(contents != null ? 602 : -602);
            }
        }
    }

    /**
     * Queues opcode 24 with a fresh empty placement.
     */
    public synchronized void requestShapeRemove(String tag, Entity entity, Shape shape) {
        this.jobQueue.addJob(24, tag, entity, shape, new PlacedEntity(), null, false);
    }

    /**
     * Same guard as addShapeLink. Only the task class differs.
     */
    public final synchronized void addShapeLinkCopy(long jobId, String tag, Entity entity, Shape shape, PlacedEntity placedEntity) {
        if (isDatabaseReady()) {
            if (entity == null || shape == null) {
                if (entity == null && shape == null) {
                    Log.e("MobileTopographerGIS", "DataManager.addShapeLinkcopy(): Error adding a NULL shape into NULL entity!");
                } else if (entity == null) {
                    Log.e("MobileTopographerGIS", "DataManager.addShapeLinkcopy(): Error adding shape: " + shape.toString() + " into NULL entity!");
                } else {
                    Log.e("MobileTopographerGIS", "DataManager.addShapeLinkcopy(): Error adding NUll shape into entity: " + entity.getId());
                }
                Iterator it = this.listeners.iterator();
                while (it.hasNext()) {
                    DataCallback dataListener = (DataCallback) it.next();
                    if (dataListener != null) {
                        dataListener.onShapeAdded(-1, null, null, tag);
                        dataListener.onStatusChanged(-304);
                    }
                }
                return;
            }
            new CreateShapeLinkcopyTask(jobId, this.context, entity, placedEntity, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Shape[]{shape});
        }
    }

    /**
     * Completion for a created point: onPointCreated with 105 or -105.
     */
    public final synchronized void notifyPointCreated(long jobId, Point2 point2, ShapePointLink shapePointLink, String tag) {
        try {
            this.jobQueue.finishJob(jobId);
        } catch (Exception e) {
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                DataCallback listener = (DataCallback) it.next();
                if (listener != null) {
                    listener.onQueueError();
                }
            }
        }
        Iterator it2 = this.listeners.iterator();
        while (it2.hasNext()) {
            DataCallback listener2 = (DataCallback) it2.next();
            if (listener2 != null) {
                int i;
                DataCallback dataListener = listener2;
                if (point2 != null) {
                    i = 0;
                } else {
                    i = -1;
                }
                dataListener.onPointCreated(i, point2, shapePointLink, tag);
                listener2.onStatusChanged(point2 != null ? 105 : -105);
            }
        }
    }

    /**
     * Starts EntitiesOfSurveyTask. A null survey is passed through and handled inside
     * loadEntities.
     */
    public final synchronized void loadSurveyEntities(long jobId, String tag, SurveyUnit surveyUnit) {
        if (isDatabaseReady()) {
            new EntitiesOfSurveyTask(jobId, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new SurveyUnit[]{surveyUnit});
        }
    }

    /**
     * Completion for a shape. Success depends on shape being non-null. Codes are 404 and -404.
     */
    public final synchronized void notifyShapeRemoved(long jobId, Shape shape, PlacedEntity placedEntity, String tag) {
        try {
            this.jobQueue.finishJob(jobId);
        } catch (Exception e) {
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                DataCallback listener = (DataCallback) it.next();
                if (listener != null) {
                    listener.onQueueError();
                }
            }
        }
        Iterator it2 = this.listeners.iterator();
        while (it2.hasNext()) {
            DataCallback listener2 = (DataCallback) it2.next();
            if (listener2 != null) {
                int i;
                DataCallback dataListener = listener2;
                if (shape != null) {
                    i = 0;
                } else {
                    i = -1;
                }
                dataListener.onShapeRemoved(i, shape, placedEntity, tag);
                listener2.onStatusChanged(shape != null ? 404 : -404);
            }
        }
    }

    /**
     * Same in-place reuse as requestShapeFullcopy, queued as opcode 302.
     */
    public synchronized void requestShapeLinkcopy(String tag, Entity entity, Shape shape, PlacedEntity placedEntity) {
        PlacedEntity atomicEntity = placedEntity != null ? placedEntity : new PlacedEntity(-1L, entity, shape, -1, -1);
        if (placedEntity != null) {
            atomicEntity.setParent(entity);
            atomicEntity.setChild(shape);
        }
        this.jobQueue.addJob(302, tag, entity, shape, atomicEntity, null, false);
    }

    /**
     * Adds a batch of points to one shape. The int is passed to the task as its only argument and
     * is echoed back on failure.
     */
    public final synchronized void createPointsList(long jobId, String tag, Shape shape, ArrayList points, int position) {
        if (isDatabaseReady()) {
            // An empty list is rejected the same way as a null one, so the task always receives at
            // least one point.
            if (shape == null || points == null || points.isEmpty()) {
                if (shape == null && points == null) {
                    Log.e("MobileTopographerGIS", "DataManager.createPointsList(): Error adding NULL points list into NULL shape!");
                } else if (shape == null) {
                    Log.e("MobileTopographerGIS", "DataManager.createPointsList(): Error adding points list: " + points.size() + " into NULL shape!");
                } else {
                    // Also reached for an empty but non-null list, so this message does not prove
                    // the list was null.
                    Log.e("MobileTopographerGIS", "DataManager.createPointsList(): Error adding NUll points list into shape: " + shape.getId());
                }
                Iterator it = this.listeners.iterator();
                while (it.hasNext()) {
                    DataCallback dataListener = (DataCallback) it.next();
                    if (dataListener != null) {
                        // Unlike the other failure paths, the received shape and list are passed
                        // back, and either may be null.
                        dataListener.onPointsLoaded(-1, shape, points, position, tag);
                        dataListener.onStatusChanged(-1002);
                    }
                }
                return;
            }
            new CreatePointsListTask(jobId, shape, points, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{Integer.valueOf(position)});
        }
    }

    /**
     * The loaded survey goes in the first job slot, whereas requestCandidateEntities puts it in the second.
     */
    public synchronized void requestCandidateSubsurveys(String tag, long surveyId) {
        this.jobQueue.addJob(22, tag, DbQueries.loadSurveyById(this.database, surveyId), null, null, null, false);
    }


    /**
     * Loads extra data for a single item in the background, then finishes
     * the batch on the UI thread.
     */
    public class UpdateRecordTask extends AsyncTask {

        // ------------------------------------------------------------------
        public long containerId;
        public ArrayList items;
        public SQLiteDatabase database;
        public boolean[] selectedPositions;
        public int count;
        // Name of the Job that called for loading of data.
        public String jobName;

        // ------------------------------------------------------------------
        public UpdateRecordTask(long pCont, ArrayList pItems,
                                SQLiteDatabase pDatabase, boolean[] pSelected, int pCount, String name) {
            containerId = pCont;
            items = pItems;
            database = pDatabase;
            selectedPositions = pSelected;
            count = pCount;
            jobName = name;
        }

        /**
         * Here happens the actual reading from the DB. It executes in the
         * background.
         *
         */
        public Void loadSummary(Route... params) {

            // We are updating a single object.
            Route route = params[0];

            // The route must be non-null and at params[0]. An empty array or a null route throws
            // on the worker thread, and deliverUpdate never runs.
            route.setSummary(DbQueries.computeRouteSummary(database, route));

            return null;
        }

        /**
         * What to do on receiving the data.
         */
        public void deliverUpdate(Void nothing) {
            super.onPostExecute(nothing);
            // notifyRoutesLoaded gets the same items, selection flags and count the task was built
            // with, unchanged by the load.
            notifyRoutesLoaded(containerId, items, selectedPositions, count, jobName);
        }

        //
        // Plumbing.
        //
        @Override
        public Object doInBackground(Object[] _params) {
            return loadSummary((Route[]) _params);
        }

        @Override
        public void onPostExecute(Object result) {
            deliverUpdate((Void) result);
        }
        // ------------------------------------------------------------------
    }

    // Remove a subsurvey from its parent survey
    public final synchronized void removeSubsurvey(long jobId, String tag, SurveyUnit survey, SurveyUnit subsurvey, SurveyItem link) {
        // When the database is not ready, the call returns without starting a task or sending any
        // callback.
        if (isDatabaseReady()) {
            if (survey != null && subsurvey != null) {
                new RemoveSubsurveyTask(jobId, context, survey, link, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new SurveyUnit[]{subsurvey});
            } else {
                if (survey == null && subsurvey == null) {
                    Log.e("MobileTopographerGIS",
                            "DataManager.removeSubsurvey(): Error removing a NULL subsurvey from NULL survey!");
                } else if (survey == null) {
                    Log.e("MobileTopographerGIS",
                            "DataManager.removeSubsurvey(): Error removing subsurvey: " + subsurvey.toString()
                            + " from NULL survey!");
                } else {
                    Log.e("MobileTopographerGIS",
                            "DataManager.removeSubsurvey(): Error removing NUll subsurvey from survey: " + survey.getLabel());
                }
                // The null paths only log and report failure. No task is started and the queue is
                // not touched here. CopyOnWriteArrayList lets listeners add or remove themselves
                // during these callbacks without breaking the loop. The null check is needed
                // because the list accepts null entries.
                for (DataCallback l : listeners) {
                    if (l != null) {
                        l.onSubsurveyRemoved(-1, null, null, tag);
                        // Send failure callback
                        l.onStatusChanged(-402);
                    }
                }
            }
        }
    }

    // Notify listeners that the shape has been added
    public final synchronized void notifyShapeAdded(long jobId, Shape shape, PlacedEntity link, String tag) {
        // Finish the job, so the queue can dispatch the jobs waiting on it
        try {
            // If finishing the job throws, listeners are told of the queue error, but the result
            // notification below still runs.
            jobQueue.finishJob(jobId);
        } catch (Exception e) {
            for (DataCallback l : listeners) {
                if (l != null) {
                    l.onQueueError();
                }
            }
        }
        // Result codes come in pairs: success sends a positive code and failure sends the same
        // code negated, here 304 and -304. The status passed alongside is 0 with the shape, or -1
        // without it.
        for (DataCallback l : listeners) {
            if (l != null) {
                l.onShapeAdded((shape != null) ? 0 : -1, shape, link, tag);
                // Send result code
                l.onStatusChanged((shape != null) ? 304 : -304);
            }
        }
    }

    // Request shape's measured points
    public synchronized void requestPointsListCreate(String tag, Shape shape, ArrayList points, int position) {
        // Bundle with position and points inside
        Bundle args = new Bundle();
        // Whatever reads this bundle must use the same keys, "position" and "dbrPoints".
        args.putInt("position", position);
        args.putParcelableArrayList("dbrPoints", points);
        jobQueue.addJobWithBundle(1002, tag, shape, null, null, null, args, false);
    }

    // Fetch all the survey items
    public final synchronized void loadAllSurveys(long jobId, String tag) {
        if (isDatabaseReady()) {
            ArrayList surveyItems = new ArrayList<>();
            // The list starts empty and is handed to the task to fill.
            new LoadSurveysTask(jobId, surveyItems, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    // Queue a job on the two surveys loaded by their ids
    public synchronized void requestSubsurveyRemove(String tag, long parentId, long subsurveyId) {
        // Both surveys are loaded synchronously on the calling thread, while this method holds the
        // manager's monitor, before the job is queued. isDatabaseReady() is not checked here.
        jobQueue.addJob(20, tag, DbQueries.loadSurveyById(database, parentId), DbQueries.loadSurveyById(database, subsurveyId), new SurveyItem(), null, false);
    }

    // Add a full copy of a subsurvey into a survey
    public final synchronized void addSubsurveyFullcopy(long jobId, String tag, SurveyUnit survey, SurveyUnit subsurvey, SurveyItem link) {
        if (isDatabaseReady()) {
            if (survey != null && subsurvey != null) {
                new CreateFullcopyTask(jobId, context, survey, link, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new SurveyUnit[]{subsurvey});
            } else {
                if (survey == null && subsurvey == null) {
                    Log.e("MobileTopographerGIS",
                            "DataManager.addSubsurveyFullcopy(): Error adding a NULL subsurvey into NULL survey!");
                } else if (survey == null) {
                    Log.e("MobileTopographerGIS",
                            "DataManager.addSubsurveyFullcopy(): Error adding subsurvey: " + subsurvey.toString()
                            + " into NULL survey!");
                } else {
                    Log.e("MobileTopographerGIS",
                            "DataManager.addSubsurveyFullcopy(): Error adding NUll subsurvey into survey: " + survey.getLabel());
                }
                for (DataCallback l : listeners) {
                    if (l != null) {
                        l.onSubsurveyAdded(-1, null, null, tag);
                        // Send failure callback
                        l.onStatusChanged(-302);
                    }
                }
            }
        }
    }

    // Notify listeners that the shape's points have been loaded
    public final synchronized void notifyPointsLoaded(long jobId, int result, Shape shape, ArrayList points, int position, String tag) {
        // Finish the job, so the queue can dispatch the jobs waiting on it
        try {
            jobQueue.finishJob(jobId);
        } catch (Exception e) {
            for (DataCallback l : listeners) {
                if (l != null) {
                    l.onQueueError();
                }
            }
        }
        for (DataCallback l : listeners) {
            if (l != null) {
                // Here any nonzero result counts as success. It maps to status 0 and code 1002,
                // while a result of 0 gives -1 and -1002.
                l.onPointsLoaded((result != 0) ? 0 : -1, shape, points, position, tag);
                // Send result code
                l.onStatusChanged((result != 0) ? 1002 : -1002);
            }
        }
    }

    // Ask for list of records
    public synchronized void requestAreaList(String tag) {
        // List, refresh and area requests pass true as the last argument, while create, add and
        // remove requests pass false.
        jobQueue.addJob(508, tag, null, null, null, null, true);
    }

    // Notify listeners about the subsurvey removed
    public final synchronized void notifySubsurveyRemoved(long jobId, SurveyUnit survey, SurveyItem link, String tag) {
        // This call will release task on which the thread has been waiting
        try {
            // Finish the job, so the queue can dispatch the jobs waiting on it
            jobQueue.finishJob(jobId);
        } catch (Exception e) {
            // In case the queue cannot finish the job, notify the listeners
            for (DataCallback l : listeners) {
                if (l != null) {
                    l.onQueueError();
                }
            }
        }
        // Iterate listeners in standby
        for (DataCallback l : listeners) {
            if (l != null) {
                l.onSubsurveyRemoved((survey != null) ? 0 : -1, survey, link, tag);
                // Send result code
                l.onStatusChanged((survey != null) ? 402 : -402);
            }
        }
    }

    public synchronized void requestSubsurveyLinkCopy(String tag, SurveyUnit survey, SurveyUnit subsurvey, SurveyItem link) {
        jobQueue.addJob(7, tag, survey, subsurvey, link, null, false);
    }

    // Create a refpoint inside an area
    public final synchronized void createRefpoint(long jobId, String tag, ArItem area, ReferencePoint refpoint, AreaReferenceLink link) {
        if (isDatabaseReady()) {
            // Both area and refpoint are required. link is passed on unchecked.
            if (area != null && refpoint != null) {
                new CreateRefpointTask(jobId, context, area, link, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ReferencePoint[]{refpoint});
            } else {
                if (area == null && refpoint == null) {
                    Log.e("MobileTopographerGIS",
                            "DataManager.createRefpoint(): Error creating NULL refpoint into NULL area!");
                } else if (area == null) {
                    Log.e("MobileTopographerGIS",
                            "DataManager.createRefpoint(): Error creating refpoint: " + refpoint.toString()
                            + " into NULL area!");
                } else {
                    Log.e("MobileTopographerGIS",
                            "DataManager.createRefpoint(): Error creating NUll refpoint into area: " + area.getLabel());
                }
                for (DataCallback l : listeners) {
                    if (l != null) {
                        l.onRefpointCreated(-1, null, null, tag);
                        // Send failure callback
                        l.onStatusChanged(-108);
                    }
                }
            }
        }
    }


    // Store the area calculation in the background
    public final synchronized void storeAreaCalculation(long jobId, String tag, SurveyPlan contents) {
        if (isDatabaseReady()) {
            new StoreAreaCalculationTask(jobId, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new SurveyPlan[]{contents});
        }
    }

    // Add a subsurvey link into a survey
    public final synchronized void addSubsurveyLink(long jobId, String tag, SurveyUnit survey, SurveyUnit subsurvey, SurveyItem link) {
        if (isDatabaseReady()) {
            if (survey != null && subsurvey != null) {
                new AddSubsurveyTask(jobId, context, survey, link, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new SurveyUnit[]{subsurvey});
            } else {
                if (survey == null && subsurvey == null) {
                    Log.e("MobileTopographerGIS",
                            "DataManager.addSubsurveyLink(): Error adding a NULL subsurvey into NULL survey!");
                } else if (survey == null) {
                    Log.e("MobileTopographerGIS",
                            "DataManager.addSubsurveyLink(): Error adding subsurvey: " + subsurvey.toString()
                            + " into NULL survey!");
                } else {
                    Log.e("MobileTopographerGIS",
                            "DataManager.addSubsurveyLink(): Error adding NUll subsurvey into survey: " + survey.getLabel());
                }
                for (DataCallback l : listeners) {
                    if (l != null) {
                        l.onSubsurveyAdded(-1, null, null, tag);
                        // Send failure callback
                        l.onStatusChanged(-302);
                    }
                }
            }
        }
    }

    // Notify listeners that the refpoint has been created
    public final synchronized void notifyRefpointCreated(long jobId, ReferencePoint refpoint, AreaReferenceLink link, String tag) {
        // Finish the job, so the queue can dispatch the jobs waiting on it
        try {
            jobQueue.finishJob(jobId);
        } catch (Exception e) {
            for (DataCallback l : listeners) {
                if (l != null) {
                    l.onQueueError();
                }
            }
        }
        for (DataCallback l : listeners) {
            if (l != null) {
                l.onRefpointCreated((refpoint != null) ? 0 : -1, refpoint, link, tag);
                // Send result code
                l.onStatusChanged((refpoint != null) ? 108 : -108);
            }
        }
    }


    public synchronized void requestAreaCalculationStore(String tag, SurveyPlan contents) {
        // Null contents are rejected before queuing, because getParent() is read for the job.
        // Listeners get -2001 at once, the same code as a failed notifyAreaCalculationStored.
        if (contents != null) {
            jobQueue.addJob(802, tag, contents.getArea(), null, null, contents, true);
        } else {
            for (DataCallback l : listeners) {
                if (l != null) {
                    l.onAreaLoaded(-1, null, tag);
                    // Send failure callback
                    l.onStatusChanged(-2001);
                }
            }
        }
    }

    public synchronized void requestSubsurveyLink(String tag, SurveyUnit survey, SurveyUnit subsurvey, SurveyItem link) {
        jobQueue.addJob(5, tag, survey, subsurvey, link, null, false);
    }

    // Store a new route
    public final synchronized void createRoute(long jobId, String tag, Route route) {
        if (isDatabaseReady()) {
            // Only the route is checked. On null, listeners get -1 with no route and then -112.
            if (route != null) {
                new CreateRouteTask(jobId, context, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Route[]{route});
            } else {
                Log.e("MobileTopographerGIS", "DataManager.createRoute(): Error creating a NULL route.");
                for (DataCallback l : listeners) {
                    if (l != null) {
                        l.onRouteCreated(-1, null, tag);
                        // Send failure callback
                        l.onStatusChanged(-112);
                    }
                }
            }
        }
    }

    // Load list of records fully detailed
    public final synchronized void loadRoutes(long jobId, String tag, Route dbRouteRow) {
        if (isDatabaseReady()) {
            // The list starts empty and is handed to the task together with the given route.
            ArrayList contents = new ArrayList<>();
            // Get the records from database
            new LoadRoutesTask(jobId, contents, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Route[]{dbRouteRow});
        }
    }

    // Notify listeners that the area calculation has been stored
    public final synchronized void notifyAreaCalculationStored(long jobId, ArItem area, String tag) {
        // This call will release task on which the thread has been waiting
        try {
            // Finish the job, so the queue can dispatch the jobs waiting on it
            jobQueue.finishJob(jobId);
        } catch (Exception e) {
            // In case the queue cannot finish the job, notify the listeners
            for (DataCallback l : listeners) {
                if (l != null) {
                    l.onQueueError();
                }
            }
        }
        // Iterate listeners in standby
        for (DataCallback l : listeners) {
            if (l != null) {
                // Status 0 with the area, or -1 without it, paired with 2001 or -2001.
                l.onAreaLoaded((area != null) ? 0 : -1, area, tag);
                // Send result code
                l.onStatusChanged((area != null) ? 2001 : -2001);
            }
        }
    }

    // Add a linked copy of a subsurvey into a survey
    public final synchronized void addSubsurveyLinkcopy(long jobId, String tag, SurveyUnit survey, SurveyUnit subsurvey, SurveyItem link) {
        if (isDatabaseReady()) {
            if (survey != null && subsurvey != null) {
                new CreateLinkcopyTask(jobId, context, survey, link, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new SurveyUnit[]{subsurvey});
            } else {
                if (survey == null && subsurvey == null) {
                    Log.e("MobileTopographerGIS",
                            "DataManager.addSubsurveyLinkcopy(): Error adding a NULL subsurvey into NULL survey!");
                } else if (survey == null) {
                    Log.e("MobileTopographerGIS",
                            "DataManager.addSubsurveyLinkcopy(): Error adding subsurvey: " + subsurvey.toString()
                            + " into NULL survey!");
                } else {
                    Log.e("MobileTopographerGIS",
                            "DataManager.addSubsurveyLinkcopy(): Error adding NUll subsurvey into survey: " + survey.getLabel());
                }
                for (DataCallback l : listeners) {
                    if (l != null) {
                        l.onSubsurveyAdded(-1, null, null, tag);
                        // Send failure callback
                        l.onStatusChanged(-302);
                    }
                }
            }
        }
    }

    // Ask for the route creation
    public synchronized void requestRouteCreate(String tag, String label, Bitmap icon, long created, long modified, String notes, int marker, int markerColor,
            int lineColor) {
        // The new Route goes in the second object slot and a Point4 in the third. Both are built
        // with id -1L from the caller's values.
        jobQueue.addJob(51, tag, null, new Route(-1L, label, context, icon, created, modified, notes, marker, markerColor, lineColor), new RouteLegLink(-1L, null, null, -1), null, false);
    }

    public synchronized void requestRouteList(String tag) {
        jobQueue.addJob(510, tag, null, null, null, null, true);
    }

    // Notify listeners that the route contents have been stored
    public final synchronized void notifyRouteContentsStored(long jobId, Route route, String tag) {
        // Finish the job, so the queue can dispatch the jobs waiting on it
        try {
            jobQueue.finishJob(jobId);
        } catch (Exception e) {
            for (DataCallback l : listeners) {
                if (l != null) {
                    l.onQueueError();
                }
            }
        }
        for (DataCallback l : listeners) {
            if (l != null) {
                l.onRouteUpdated((route != null) ? 0 : -1, route, tag);
                // Send result code
                l.onStatusChanged((route != null) ? 3001 : -3001);
            }
        }
    }

    public synchronized void requestSubsurveyFullcopy(String tag, SurveyUnit survey, SurveyUnit subsurvey, SurveyItem link) {
        jobQueue.addJob(6, tag, survey, subsurvey, link, null, false);
    }

    // Notify listeners that the route was created
    public final synchronized void notifyRouteCreated(long jobId, Route route, String tag) {
        // Finish the job, so the queue can dispatch the jobs waiting on it
        try {
            jobQueue.finishJob(jobId);
        } catch (Exception e) {
            for (DataCallback l : listeners) {
                if (l != null) {
                    l.onQueueError();
                }
            }
        }
        for (DataCallback l : listeners) {
            if (l != null) {
                l.onRouteCreated((route != null) ? 0 : -1, route, tag);
                // Send result code
                l.onStatusChanged((route != null) ? 112 : -112);
            }
        }
    }

    // Method that fetches all the records at once
    public final synchronized void loadRouteSummaries(long jobId, ArrayList routes, String tag) {
        // Same empty case as for surveys: with no records no task runs, so the job is finished and
        // 508 is reported here. routes must not be null.
        if (routes.size() > 0) {
            boolean[] done = new boolean[routes.size()];
            for (int i = 0; i < routes.size(); i++) {
                // Assume this is not done
                done[i] = false;
                // One task per record, with its own index into the shared done array.
                new UpdateRecordTask(jobId, routes, database, done, i, tag)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Route[]{(Route) routes.get(i)});
            }
        } else {
            // Notify listeners
            try {
                jobQueue.finishJob(jobId);
            } catch (Exception e) {
                for (DataCallback l : listeners) {
                    if (l != null) {
                        l.onQueueError();
                    }
                }
            }
            for (DataCallback l : listeners) {
                if (l != null) {
                    l.onRoutesLoaded(routes, tag);
                    // Send success callback
                    l.onStatusChanged(508);
                }
            }
        }
    }

    // Store the route contents in the background
    public final synchronized void storeRouteContents(long jobId, String tag, RouteDetails details, Bundle options) {
        if (isDatabaseReady()) {
            new StoreRouteContentsTask(jobId, tag, options).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new RouteDetails[]{details});
        }
    }

    // Notify listeners about the subsurvey added
    public final synchronized void notifySubsurveyAdded(long jobId, SurveyUnit survey, SurveyItem link, String tag) {
        // Finish the job, so the queue can dispatch the jobs waiting on it
        try {
            jobQueue.finishJob(jobId);
        } catch (Exception e) {
            for (DataCallback l : listeners) {
                if (l != null) {
                    l.onQueueError();
                }
            }
        }
        for (DataCallback l : listeners) {
            if (l != null) {
                l.onSubsurveyAdded((survey != null) ? 0 : -1, survey, link, tag);
                // Send result code
                l.onStatusChanged((survey != null) ? 302 : -302);
            }
        }
    }

    // Create a shape inside an entity
    public final synchronized void createShape(long jobId, String tag, Entity entity, Shape shape, PlacedEntity link) {
        if (isDatabaseReady()) {
            // Both entity and shape are required. link is passed on unchecked and may be
            // null.
            if (entity != null && shape != null) {
                new CreateShapeTask(jobId, context, entity, link, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Shape[]{shape});
            } else {
                if (entity == null && shape == null) {
                    Log.e("MobileTopographerGIS",
                            "DataManager.createShape(): Error creating NULL shape into NULL entity!");
                } else if (entity == null) {
                    Log.e("MobileTopographerGIS",
                            "DataManager.createShape(): Error creating shape: " + shape.toString() + " into NULL entity!");
                } else {
                    Log.e("MobileTopographerGIS",
                            "DataManager.createShape(): Error creating NUll shape into entity: " + entity.getLabel());
                }
                for (DataCallback l : listeners) {
                    if (l != null) {
                        l.onShapeCreated(-1, null, null, tag);
                        // Send failure callback
                        l.onStatusChanged(-104);
                    }
                }
            }
        }
    }

    // Notify listeners that all the records have been retrieved
    public final synchronized void notifyRoutesLoaded(long jobId, ArrayList routes, boolean[] done, int index, String tag) {
        // See if it is the last one that will finish
        done[index] = true;
        // Same rule as for surveys: each task marks its own index, and only the last one to
        // complete passes this loop. Each index must be reported once. After all entries are true,
        // any further call would finish the job and notify again.
        for (boolean finished : done) {
            if (!finished) {
                return;
            }
        }
        // Finish the job, so the queue can dispatch the jobs waiting on it
        try {
            jobQueue.finishJob(jobId);
        } catch (Exception e) {
            for (DataCallback l : listeners) {
                if (l != null) {
                    l.onQueueError();
                }
            }
        }
        for (DataCallback l : listeners) {
            if (l != null) {
                l.onRoutesLoaded(routes, tag);
                // Send result code
                l.onStatusChanged((routes != null) ? 508 : -508);
            }
        }
    }

    public final synchronized void loadAreaStatistics(long jobId, ArrayList areas, String tag) {
        // Same two steps as loadRouteSummaries: one LegLoadTask per area fills its statistics, and the
        // last one to finish reports the list.
        if (areas.size() > 0) {
            boolean[] done = new boolean[areas.size()];
            for (int i = 0; i < areas.size(); i++) {
                done[i] = false;
                new LegLoadTask(jobId, areas, database, done, i, tag)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArItem[]{(ArItem) areas.get(i)});
            }
        } else {
            notifyAreasLoaded(jobId, areas, new boolean[]{false}, 0, tag);
        }
    }

    public final synchronized void notifyAreasLoaded(long jobId, ArrayList areas, boolean[] done, int index, String tag) {
        done[index] = true;
        for (boolean finished : done) {
            if (!finished) {
                return;
            }
        }
        try {
            jobQueue.finishJob(jobId);
        } catch (Exception e) {
            for (DataCallback l : listeners) {
                if (l != null) {
                    l.onQueueError();
                }
            }
        }
        for (DataCallback l : listeners) {
            if (l != null) {
                l.onAreasLoaded(areas, tag);
                l.onStatusChanged((areas != null) ? 508 : -508);
            }
        }
    }

    public final synchronized void notifySurveyTreeLoaded(long jobId, Survey survey, String tag) {
        try {
            jobQueue.finishJob(jobId);
        } catch (Exception e) {
            for (DataCallback l : listeners) {
                if (l != null) {
                    l.onQueueError();
                }
            }
        }
        for (DataCallback l : listeners) {
            if (l != null) {
                l.onSurveyLoaded((survey != null) ? 0 : -1, (survey != null) ? survey.getSurveyInfo() : null, survey, tag);
                l.onStatusChanged((survey != null) ? 702 : -702);
            }
        }
    }

    public final synchronized void notifyCandidateAreasLoaded(long jobId, SurveyUnit survey, Survey candidates, String tag) {
        try {
            jobQueue.finishJob(jobId);
        } catch (Exception e) {
            for (DataCallback l : listeners) {
                if (l != null) {
                    l.onQueueError();
                }
            }
        }
        for (DataCallback l : listeners) {
            if (l != null) {
                l.onCandidateAreasLoaded((candidates != null) ? 0 : -1, survey, candidates, tag);
                l.onStatusChanged((candidates != null) ? 607 : -607);
            }
        }
    }

    public final synchronized void deleteSurvey(long jobId, String tag, SurveyUnit survey) {
        if (isDatabaseReady()) {
            new DeleteSurveyTask(jobId, context, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new SurveyUnit[]{survey});
        }
    }

    // Store the record's lists selected by the flags
    public synchronized void requestRouteContentsStore(String tag, RouteDetails details, boolean storeLegs, boolean storeLmeaspoints, boolean storeLrefpoints) {
        // With a null leg nothing is queued. Listeners get onRouteUpdated with -1 and then -3001
        // at once, the same failure code that notifyRouteContentsStored sends.
        if (details != null) {
            // Bundle with update targets inside
            Bundle args = new Bundle();
            // Each flag is stored under the key of its own name. Whatever reads this bundle must
            // use the same names.
            args.putBoolean("storeLegs", storeLegs);
            args.putBoolean("storeLmeaspoints", storeLmeaspoints);
            args.putBoolean("storeLrefpoints", storeLrefpoints);
            jobQueue.addJobWithBundle(805, tag, details.getRoute(), null, null, details, args, true);
        } else {
            // Notify listeners
            for (DataCallback l : listeners) {
                if (l != null) {
                    l.onRouteUpdated(-1, null, tag);
                    // Send failure callback
                    l.onStatusChanged(-3001);
                }
            }
        }
    }

    // Clear the area calculation in the background
    public final synchronized void clearAreaCalculation(long jobId, String tag, ArItem area) {
        if (isDatabaseReady()) {
            new ClearAreaCalculationTask(jobId, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArItem[]{area});
        }
    }

    public synchronized void requestCreateShape(String tag, Entity entity, int shapeType, String shapeName, String shapeNotes, int linkType, int linkFlags) {
        // Shape and link are both built with id -1L. Type, name, data and link flags come straight
        // from the caller.
        jobQueue.addJob(3, tag, entity, new Shape(-1L, shapeType, shapeName, shapeNotes), new PlacedEntity(-1L, null, null, linkType, linkFlags), null, false);
    }

    // Fetch all the areas
    public final synchronized void loadAllAreas(long jobId, String tag) {
        if (isDatabaseReady()) {
            // The list starts empty and is handed to the task to fill.
            ArrayList areas = new ArrayList<>();
            new LoadAreasTask(jobId, areas, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    // Update an area in the background
    public final synchronized void updateArea(long jobId, String tag, SurveyUnit survey, ArItem area, AreaStyle style) {
        if (isDatabaseReady()) {
            // Only the area is required. Survey and style may arrive as null, since
            // requestUpdateArea drops them together.
            if (area != null) {
                new UpdateAreaTask(jobId, context, survey, style, tag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArItem[]{area});
            } else {
                Log.e("MobileTopographerGIS", "DataManager.updateArea(): Error updating a NULL area!");
                for (DataCallback l : listeners) {
                    if (l != null) {
                        l.onAreaUpdated(-1, null, null, tag);
                        // Send failure callback
                        l.onStatusChanged(-1106);
                    }
                }
            }
        }
    }

    // Clear the calculated values of the area
    public synchronized void requestAreaCalculationClear(String tag, ArItem area) {
        jobQueue.addJob(801, tag, null, area, null, null, true);
    }

    // Notify listeners that the shape has been created
    public final synchronized void notifyShapeCreated(long jobId, Shape shape, PlacedEntity link, String tag) {
        // Finish the job, so the queue can dispatch the jobs waiting on it
        try {
            jobQueue.finishJob(jobId);
        } catch (Exception e) {
            for (DataCallback l : listeners) {
                if (l != null) {
                    l.onQueueError();
                }
            }
        }
        for (DataCallback l : listeners) {
            if (l != null) {
                l.onShapeCreated((shape != null) ? 0 : -1, shape, link, tag);
                // Send result code
                l.onStatusChanged((shape != null) ? 104 : -104);
            }
        }
    }

    public synchronized void requestSurveyList(String tag) {
        jobQueue.addJob(8, tag, null, null, null, null, true);
    }

    // Survey and style are only passed on together
    public synchronized void requestUpdateArea(String tag, SurveyUnit survey, ArItem area, AreaStyle style) {
        SurveyUnit jobSurvey;
        AreaStyle jobStyle;
        // Survey and style are kept only as a pair. If either one is null, both are queued as null
        // and the area goes alone.
        if (survey != null && style != null) {
            jobSurvey = survey;
            jobStyle = style;
        } else {
            jobSurvey = null;
            jobStyle = null;
        }
        jobQueue.addJob(45, tag, jobSurvey, area, jobStyle, null, false);
    }

    /**
     * Loads extra data for a single item in the background, then finishes
     * the batch on the UI thread.
     */
    public class UpdateSurveyTask extends AsyncTask {

        // ------------------------------------------------------------------
        public long id;
        public int count;
        public String name;
        public ArrayList items;
        /**
         * This field hides DataManager.database. The update uses the database passed to the
         * constructor, not the manager's current one.
         */
        public SQLiteDatabase database;
        public boolean[] selectedPositions;

        // ------------------------------------------------------------------
        public UpdateSurveyTask(long pCont, ArrayList pItems,
                                SQLiteDatabase pDatabase, boolean[] pSelected, int pCount, String tag) {
            this.id = pCont;
            this.items = pItems;
            this.database = pDatabase;
            this.selectedPositions = pSelected;
            this.count = pCount;
            this.name = tag;
        }

        /**
         * Here happens the actual reading from the DB. It executes in the
         * background.
         *
         */
        public Void updateSurvey(SurveyUnit... params) {

            // We are updating a single object.
            SurveyUnit survey = params[0];

            // We are updating the database statistics here.
            survey.setStatistics(DbQueries.getSurveyStatistics(database, survey.getId()));

            // finishUpdate always gets null. The result is the change made to the survey itself.
            return null;
        }

        /**
         * What to do on receiving the data.
         */
        public void finishUpdate(Void nothing) {
            super.onPostExecute(nothing);
            // notifySurveysLoaded runs after the statistics are set, so it always sees the updated survey.
            notifySurveysLoaded(id, items, selectedPositions, count, name);
        }

        //
        // Plumbing.
        //
        @Override
        public Object doInBackground(Object[] _params) {
            return updateSurvey((SurveyUnit[]) _params);
        }

        @Override
        public void onPostExecute(Object result) {
            finishUpdate((Void) result);
        }
        // ------------------------------------------------------------------
    }

  public boolean isDatabaseReady ()
    {
    return busy;
    }

    /**
     * Asynchronous task to update the additional statistic fields of an area record. 
     */
    public class LegLoadTask extends AsyncTask<ArItem, Void, Void>
    {
        public long id;
        public ArrayList<ArItem> areas;
        public SQLiteDatabase database;
        public boolean[] flags;
        public int index;
        public String tag;
        
        /**
         * As in UpdateSurveyTask, the list, flags and index go unchanged to notifyAreasLoaded.
         */
        public LegLoadTask(long taskId, ArrayList<ArItem> items, SQLiteDatabase db, boolean[] flags, int position, String tag)
        {
            this.id = taskId;
            this.areas = items;
            this.database = db;
            this.flags = flags;
            this.index = position;
            this.tag = tag;
        }
        
        /**
         * This method will update the statistics of the specified area.
         * 
         * @param   params  This array stores the reference to the area that shall be updated.
         * @return  null, since it's not used 
         */
        @Override
        public Void doInBackground(ArItem... params)
        {
            ArItem a = params[0];
            // params[0] must be a non-null area. It is changed in place on the background thread.
            a.setStatistics(DbQueries.getAreaStatistics(database, a.getId()));
            return null;
        }
        
        /**
         * When the update is complete, the results are delivered back to the client code.
         * 
         * @param   result  This parameter is not used, since no return value is expected. 
         */
        @Override
        public void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // Deliver the results back to the client code
            notifyAreasLoaded(id, areas, flags, index, tag);
        }
    }



  public class CreateSurveyTask extends AsyncTask<SurveyUnit, Integer, SurveyUnit>
    {
    public long time;
    public Context context;
    public String tag;
    
    public CreateSurveyTask (long time, Context context, String tag)
      {
      this.time = time;
      this.context = context;
      this.tag = tag;
      }
    
    @Override
    public SurveyUnit doInBackground (SurveyUnit... surveys) 
      {
      SurveyUnit survey = surveys[0];
      // The check runs before any transaction, so a rejected survey changes no database state.
      if (! DbQueries.createSurveyPreCheck(survey))
        {
        Log.e("MobileTopographerGIS", "DataManager createSurvey_AT doInBackground(): {" + tag + "} Survey didn't pass preCheck. Creation ABORTED!");
        return null; 
        }
      // Every return after this point must call endTransaction. Without setTransactionSuccessful,
      // the survey insert below is rolled back.
      database.beginTransaction();
      // files is cleaned up only on failure. On success the list is simply dropped.
      ArrayList files = new ArrayList<>();
      long result = DbQueries.insertSurveyRecord(database, survey);
      survey.setId(result);
      // -1 marks a failed insert. In that case the survey object keeps -1 as its id.
      if (survey.getId() == -1)
        {
        Log.e("MobileTopographerGIS", "DataManager createSurvey_AT doInBackground(): {" + tag + "} Error creating new survey record!");
        database.endTransaction();
        return null;
        }
      // The icon is stored after the row exists. If storing fails, the row is rolled back and
      // whatever is listed in files is deleted, because the transaction does not cover the file
      // system.
      if (! DbQueries.storeIconOfSurvey(context, database, files, survey))
        {
        Log.e("MobileTopographerGIS", "DataManager createSurvey_AT doInBackground(): {" + tag + "} Error storing the icon file of the new survey!");
        DbQueries.restoreMovedFiles(files);
        database.endTransaction();
        return null;
        }
      database.setTransactionSuccessful();
      database.endTransaction();
      return survey;
      }
     
    @Override
    public void onPostExecute (SurveyUnit survey)
      {
      // onPostExecute runs even when doInBackground returned null, so notifySurveyCreated receives
      // null for a failed creation.
      super.onPostExecute(survey);
      finishSurveyAdd(time, survey, tag);
      }
    }
  
  public class CreateEntityTask extends AsyncTask<Entity, Integer, Entity>
    {
    public long time;
    public Context context;
    public SurveyUnit survey;
    public Attribute attribute;
    public String tag;
    
    public CreateEntityTask (long time, Context context, SurveyUnit survey, Attribute attribute, String tag)
      {
      this.time = time;
      this.context = context;
      this.survey = survey;
      this.attribute = attribute;
      // The parent is set here and the child in doInBackground, so preCheckEntity sees both ends
      // of the link.
      attribute.setParent(survey);
      this.tag = tag;
      }
    
    @Override
    public Entity doInBackground (Entity... entities) 
      {
      Entity entity = entities[0];
      attribute.setChild(entity);
      if (! DbQueries.createEntityPreCheck(attribute))
        {
        Log.e("MobileTopographerGIS", "DataManager createEntity_AT doInBackground(): {" + tag + "} Entity didn't pass preCheck. Creation ABORTED!");
        return null;
        }
      database.beginTransaction();
      entity.setId(DbQueries.insertEntityRecord(database, entity));
      if (entity.getId() == -1)
        {
        Log.e("MobileTopographerGIS", "DataManager createEntity_AT doInBackground(): {" + tag + "} Error creating new entity record!");
        database.endTransaction();
        return null;
        }
      // insertSurveyEntityLink reads the attribute, whose child is the entity that now carries its
      // new id. That is why the entity row must be inserted first.
      attribute.setId(DbQueries.insertSurveyEntityLink(database, attribute));
      if (attribute.getId() == -1)
        {
        Log.e("MobileTopographerGIS", "DataManager createEntity_AT doInBackground(): {" + tag + "} Error adding new entity to survey!");
        // Ending without success also rolls back the entity row inserted above.
        database.endTransaction();
        return null;
        }
      database.setTransactionSuccessful();
      database.endTransaction();
      return entity;
      }
     
    @Override
    public void onPostExecute (Entity entity)
      {
      super.onPostExecute(entity);
      // On failure entity is null, but attribute still holds the survey and entity set earlier and
      // is passed on as is.
      notifyEntityCreated(time, entity, attribute, tag);
      }
    }
  
  public class AddContentsToSurveyTask extends AsyncTask<Survey, Integer, Survey>
    {
    public Survey contents;
    public long time;
    public Context context;
    public SurveyUnit survey;
    public String tag;
    
    public AddContentsToSurveyTask (long time, Context context, SurveyUnit survey, String tag)
      {
      this.time = time;
      this.context = context;
      this.survey = survey;
      this.tag = tag;
      }
    
    @Override
    public Survey doInBackground (Survey... holders) 
      {
      Survey holder = holders[0];
      // contents is set before the null checks so the error log below can print the holder when
      // only the survey is null.
      contents = holder;
      if (survey != null && holder != null)
        {
        // The parent survey is looked up before the transaction opens, so this early return needs
        // no endTransaction.
        if (DbQueries.loadSurveyById(database, survey.getId()) == null)
          {
          Log.e("MobileTopographerGIS", "DataManager addContentsToSurvey_AT.doInBackground(): Error parent survey not found!");
          return null;
          }
        // Everything from here to setTransactionSuccessful is one transaction. Any failing step
        // ends it without marking success. That rolls back every entity, link, shape and point
        // inserted so far in this call, not only the one that failed.
        database.beginTransaction();
        ArrayList files = new ArrayList<>();
        for (SurveyEntity item : (ArrayList<SurveyEntity>) contents.getEntities())
          {
          item.getEntity().setId(DbQueries.insertEntityRecord(database, item.getEntity()));
          if (item.getEntity().getId() == -1)
            {
            Log.e("MobileTopographerGIS", "DataManager addContentsToSurvey_AT.doInBackground(): {" + tag + "} Error creating new entity record!");
            DbQueries.restoreMovedFiles(files);
            database.endTransaction();
            return null;
            }
          // -1L is a placeholder link id. The real id comes from insertSurveyEntityLink on the
          // next line.
          Attribute attribute = new Attribute(-1L, survey, item.getEntity(), item.getMarker(), item.getMarkerColor(), item.getLineColor(), item.getFillColor());
          attribute.setId(DbQueries.insertSurveyEntityLink(database, attribute));
          if (attribute.getId() == -1)
            {
            Log.e("MobileTopographerGIS", "DataManager addContentsToSurvey_AT.doInBackground(): {" + tag + "} Error adding new entity to survey!");
            DbQueries.restoreMovedFiles(files);
            database.endTransaction();
            return null;
            }
          for (PointGroupItem entityShape : (ArrayList<PointGroupItem>) item.getShapes())
            {
            Shape shape = entityShape.getShape();
            PlacedEntity shapeLink = new PlacedEntity(-1L, item.getEntity(), entityShape.getShape(), entityShape.getPosition(), entityShape.getContainer());
            ArrayList shapeLinks = new ArrayList<>();
            // Shape links are reloaded for every shape inside the open transaction. The count
            // therefore includes shapes this loop has already added to the same entity, and later
            // positions are shifted against them.
            DbQueries.loadEntityShapeLinks(database, shapeLinks, (Entity) shapeLink.getParent());
            if (! DbQueries.createShapePreCheck(database, shapeLinks, shapeLink))
              {
              Log.e("MobileTopographerGIS", "DataManager addContentsToSurvey_AT.doInBackground(): {" + tag + "} Shape didn't pass preCheck. Creation ABORTED!");
              DbQueries.restoreMovedFiles(files);
              database.endTransaction();
              return null;
              }
            shape.setId(DbQueries.insertShapeRecord(database, shape));
            if (shape.getId() == -1)
              {
              Log.e("MobileTopographerGIS", "DataManager addContentsToSurvey_AT.doInBackground(): Error creating new shape record!");
              DbQueries.restoreMovedFiles(files);
              database.endTransaction();
              return null;
              }
            // Positions count the entity's existing shape links. When the new position falls
            // inside them, slots from that position to size - 1 move up by one first. With three
            // links at 0, 1 and 2 and a new shape at 1, they become 0, 2 and 3, which leaves slot
            // 1 free. A position at or past the size appends with no shift.
            if (shapeLink.getPosition() < shapeLinks.size() && ! DbQueries.shiftPositionsIntoEntity(database, shapeLink.getParentBlock(), shapeLink.getPosition(), shapeLinks.size() - 1, 1))
              {
              Log.e("MobileTopographerGIS", "DataManager createShape_AT doInBackground(): Error shifting shapes into entity from: " + shapeLink.getPosition() + " to: " + (shapeLinks.size() - 1) + " with: +1");
              DbQueries.restoreMovedFiles(files);
              database.endTransaction();
              return null;
              }
            // The link row is inserted only after the shift, so the shift never moves the new link
            // itself.
            shapeLink.setId(DbQueries.insertEntityShapeLink(database, shapeLink));
            if (shapeLink.getId() == -1)
              {
              Log.e("MobileTopographerGIS", "DataManager addContentsToSurvey_AT.doInBackground(): Error adding new shape to entity!");
              DbQueries.restoreMovedFiles(files);
              database.endTransaction();
              return null;
              }
            for (ShapePoint shapePoint : (ArrayList<ShapePoint>) entityShape.getPoints())
              {
              Point2 point = shapePoint.getPoint();
              ShapePointLink pointLink = new ShapePointLink(-1L, shape, point, shapePoint.getPosition());
              ArrayList pointLinks = new ArrayList<>();
              // As with shapes, the point links are reloaded inside the transaction for every
              // point, so points added earlier in this loop are counted.
              DbQueries.loadShapePointLinks(database, pointLinks, (Shape) pointLink.getParent());
              if (! DbQueries.createPointPreCheck(database, pointLinks, pointLink))
                {
                Log.e("MobileTopographerGIS", "DataManager addContentsToSurvey_AT.doInBackground(): {" + tag + "} Point didn't pass preCheck. Creation ABORTED!");
                DbQueries.restoreMovedFiles(files);
                database.endTransaction();
                return null;
                }
              point.setId(DbQueries.insertPointRecord(database, point));
              if (point.getId() == -1)
                {
                Log.e("MobileTopographerGIS", "DataManager addContentsToSurvey_AT.doInBackground(): {" + tag + "} Error creating new point record!");
                DbQueries.restoreMovedFiles(files);
                database.endTransaction();
                return null;
                }
              if (! DbQueries.storePictureOfPoint(context, database, files, point))
                {
                Log.e("MobileTopographerGIS", "DataManager addContentsToSurvey_AT.doInBackground(): {" + tag + "} Error storing the picture file of the new point!");
                // Picture files are outside the database, so a rollback does not remove them. They
                // are deleted here by hand.
                DbQueries.restoreMovedFiles(files);
                database.endTransaction();
                return null;
                }
              // Uses the same shift rule as for shapes: only positions inside the existing point
              // links move up by one, and an append needs no shift.
              if (pointLink.getPosition() < pointLinks.size() && ! DbQueries.shiftPositionsIntoShape(database, shape, pointLink.getPosition(), pointLinks.size() - 1, 1))
                {
                Log.e("MobileTopographerGIS", "DataManager addContentsToSurvey_AT.doInBackground(): {" + tag + "} Error shifting points into shape from: " + pointLink.getPosition() + " to: " + (pointLinks.size() - 1) + " with: +1");
                DbQueries.restoreMovedFiles(files);
                database.endTransaction();
                return null;
                }
              pointLink.setId(DbQueries.insertShapePointLink(database, pointLink));
              if (pointLink.getId() == -1)
                {
                Log.e("MobileTopographerGIS", "DataManager addContentsToSurvey_AT.doInBackground(): {" + tag + "} Error adding new point to shape!");
                // A failed link also deletes the picture files stored so far, because the point
                // rows they belong to are rolled back.
                DbQueries.restoreMovedFiles(files);
                database.endTransaction();
                return null;
                }
              }
            }
          }
        database.setTransactionSuccessful();
        database.endTransaction();
        // Returns the same holder that was passed in, now carrying the ids assigned above.
        return contents;
        }
      // Reached only when survey or holder is null. Each case logs which one it was, and the task
      // returns null.
      if (survey == null && holder == null)
        {
        Log.e("MobileTopographerGIS", "DataManager addContentsToSurvey_AT.doInBackground(): Error adding NULL data: into NULL survey!");
        }
      else if (survey == null)
        {
        Log.e("MobileTopographerGIS", "DataManager addContentsToSurvey_AT.doInBackground(): Error adding newDataHolder: " + contents.toString() + " into NULL survey!");
        }
      else
        {
        Log.e("MobileTopographerGIS", "DataManager addContentsToSurvey_AT.doInBackground(): Error creating a NULL newDataHolder into survey: " + survey.toString());
        }
      return null;
      }
     
    @Override
    public void onPostExecute (Survey holder)
      {
      super.onPostExecute(holder);
      // holder is null on any failure. survey is the constructor's value either way.
      notifyContentAdded(time, survey, holder, tag);
      }
    }
  
  public class CreateShapeTask extends AsyncTask<Shape, Integer, Shape>
    {
    public long time;
    public Context context;
    public Entity entity;
    public PlacedEntity link;
    public String tag;
    
    public CreateShapeTask (long time, Context context, Entity entity, PlacedEntity link, String tag)
      {
      this.time = time;
      this.context = context;
      this.entity = entity;
      this.link = link;
      // The parent is set here and the child in doInBackground, so preCheckShape sees a complete
      // link.
      link.setParent(entity);
      this.tag = tag;
      }
    
    @Override
    public Shape doInBackground (Shape... shapes) 
      {
      Shape shape = shapes[0];
      link.setChild(shape);
      ArrayList shapeLinks = new ArrayList<>();
      // The existing links are read before the transaction opens. Their count decides whether
      // shiftShapes runs below.
      DbQueries.loadEntityShapeLinks(database, shapeLinks, (Entity) link.getParent());
      if (! DbQueries.createShapePreCheck(database, shapeLinks, link))
        {
        Log.e("MobileTopographerGIS", "DataManager createShape_AT doInBackground(): {" + tag + "} Shape didn't pass preCheck. Creation ABORTED!");
        return null;
        }
      database.beginTransaction();
      shape.setId(DbQueries.insertShapeRecord(database, shape));
      if (shape.getId() == -1)
        {
        Log.e("MobileTopographerGIS", "DataManager createShape_AT doInBackground(): Error creating new shape record!");
        database.endTransaction();
        return null;
        }
      // shiftShapes uses the entity field, which is the same object set as the link's parent in
      // the constructor.
      if (link.getPosition() < shapeLinks.size() && ! DbQueries.shiftPositionsIntoEntity(database, entity, link.getPosition(), shapeLinks.size() - 1, 1))
        {
        Log.e("MobileTopographerGIS", "DataManager createShape_AT doInBackground(): Error shifting shapes into entity from: " + link.getPosition() + " to: " + (shapeLinks.size() - 1) + " with: +1");
        database.endTransaction();
        return null;
        }
      link.setId(DbQueries.insertEntityShapeLink(database, link));
      if (link.getId() == -1)
        {
        Log.e("MobileTopographerGIS", "DataManager createShape_AT doInBackground(): Error adding new shape to entity!");
        database.endTransaction();
        return null;
        }
      database.setTransactionSuccessful();
      database.endTransaction();
      return shape;
      }
     
    @Override
    public void onPostExecute (Shape shape)
      {
      super.onPostExecute(shape);
      // shape is null on failure. link keeps its parent and child but has no valid link id.
      notifyShapeCreated(time, shape, link, tag);
      }
    }

    //-inner class CountInstancesTask

  /**
   *Creates a new point and inserts it into a shape at the position of the link.
   */
  public class CreatePointTask extends AsyncTask {
    public long time;
    public Context context;
    public Shape shape;
    public ShapePointLink pointList;
    public String tag;

    public CreatePointTask(long jobId, Context context, Shape shape, ShapePointLink pointlist, String tag) {
      this.time = jobId;
      this.context = context;
      this.shape = shape;
      this.pointList = pointlist;
      // The shape is set here because createPoint reads it back through pointList.getShape() to
      // load the existing points.
      pointList.setParent(shape);
      this.tag = tag;
    }

    /**
     * Returns the new point with its id, or null when the pre-check, an insert, the picture step
     * or the shift fails.
     */
    public Point2 createPoint(Point2... points) {
      Point2 pending = points[0];
      // The link must carry the new point before the pre-check, which receives the link.
      pointList.setChild(pending);
      ArrayList pointListMem = new ArrayList<>();
      // The current points are loaded before the pre-check because the check and the shift bounds
      // both use this list. Its size has to match the stored sequence.
      DbQueries.loadShapePointLinks(database, pointListMem, (Shape) pointList.getParent());
      if(!DbQueries.createPointPreCheck(database, pointListMem, pointList)) {
        Log.e("MobileTopographerGIS", "DataManager createPoint_AT doInBackground(): {"+tag+"} Point didn't pass preCheck. Creation ABORTED!");
        return null;
      }
      database.beginTransaction(); //Start our part of the transaction
      ArrayList lostPictures = new ArrayList<>();

      //Insert point record:
      pending.setId(DbQueries.insertPointRecord(database, pending));
      // insertPointRecord gives -1L on failure. This transaction part then ends without
      // setTransactionSuccessful, so it is not marked successful.
      if(pending.getId() == -1L) {
        Log.e("MobileTopographerGIS", "DataManager createPoint_AT doInBackground(): {"+tag+"} Error creating new point record!");
        database.endTransaction();
        return null;
      }

      //Store picture file:
      if(!DbQueries.storePictureOfPoint(context, database, lostPictures, pending)) {
        Log.e("MobileTopographerGIS", "DataManager createPoint_AT doInBackground(): {"+tag+"} Error storing the picture file of the new point!");
        // The picture step can touch files, which the database transaction does not cover. The
        // collected file operations are applied before leaving.
        DbQueries.restoreMovedFiles(lostPictures);
        database.endTransaction();
        return null;
      }

      //Shift points of shape to insert a new point:
      if(pointList.getPosition() < pointListMem.size()) {
        if(!DbQueries.shiftPositionsIntoShape(database, shape, pointList.getPosition(), pointListMem.size()-1, 1)) {
          Log.e("MobileTopographerGIS", "DataManager createPoint_AT doInBackground(): {"+tag+"} Error shifting points into shape from: "
              +pointList.getPosition()+" to: "
              +(pointListMem.size()-1)+" with: +1");
          DbQueries.restoreMovedFiles(lostPictures);
          database.endTransaction();
          return null;
        }
      }
      //Insert new point into shape:
      pointList.setId(DbQueries.insertShapePointLink(database, pointList));
      // A failed link insert also applies the collected file operations, since the picture step
      // may already have touched files.
      if(pointList.getId() == -1L) {
        Log.e("MobileTopographerGIS", "DataManager createPoint_AT doInBackground(): {"+tag+"} Error adding new point to shape!");
        DbQueries.restoreMovedFiles(lostPictures);
        database.endTransaction();
        return null;
      }

      //--safe point
      //  - new point is created and inserted into point sequence of the shape
      database.setTransactionSuccessful();
      database.endTransaction(); //Leave designated part of the transaction

      return pending;
      }

      @SuppressWarnings("unchecked")
      @Override //From android.os.AsyncTask
      public Object doInBackground(Object[] values) {
        return createPoint((Point2[]) values);
      }

      @SuppressWarnings("unchecked")
      @Override
      public void onPostExecute(Object result) {
        deliverResult((Point2)result);
      }

    public void deliverResult(Point2 pending) {
      super.onPostExecute(pending);
      // time and tag are passed back unchanged with the point and its link.
      notifyPointCreated(time, pending, pointList, tag); }
  } //-inner class CreatePointTask

  /**
   *Adds a subsurvey connection in the background.
   */
  public class AddSubsurveyTask extends AsyncTask {
    public long time;
    public Context context;
    public SurveyUnit survey;
    public SurveyItem subsurvey;
    public String tag;

    public AddSubsurveyTask(long jobId, Context context, SurveyUnit base, SurveyItem link, String tag) {
      this.time = jobId;
      this.context = context;
      this.survey = base;
      this.subsurvey = link;
      // The parent survey is set on the link at construction, before the task runs.
      subsurvey.setParent(survey);
      this.tag = tag;
    }

    /**
     * Returns the linked survey, or null when the pre-check or a database step fails. The link id
     * is set on the shared subsurvey object.
     */
    public SurveyUnit addSubsurvey(SurveyUnit... platformSurvey) {
      SurveyUnit linkedSurvey = platformSurvey[0];
      subsurvey.setChild(linkedSurvey);
      if(!DbQueries.addSubsurveyPreCheck(database, subsurvey)) {
        Log.e("MobileTopographerGIS", "DataManager addSubsurvey_AT doInBackground(): {"+tag+"} Subsurvey didn't pass preCheck. Addition ABORTED!");
        return null;
      }
      database.beginTransaction(); //Start our part of the transaction

      //Add subsurvey to survey:
      subsurvey.setId(DbQueries.insertSubsurveyLink(database, survey, linkedSurvey));
      // insertSubsurveyLink gives -1L on failure. Nothing is marked successful yet, so this part
      // is not committed.
      if(subsurvey.getId() == -1L) {
        Log.e("MobileTopographerGIS", "DataManager addSubsurvey_AT doInBackground(): {"+tag+"} Error adding subsurvey to survey!");
        database.endTransaction();
        return null;
      }
      
      //Set modified:
      if(!DbQueries.updateSurveyModifiedOf(database, survey, System.currentTimeMillis())) {
        Log.e("MobileTopographerGIS", "DataManager addSubsurvey_AT doInBackground(): {"+tag+"} Cannot update modified field of the survey!!");
        database.endTransaction();
        return null;
      }

      //--safe point
      //  - new subsurvey is created and added
      //  - modified field of survey is changed
      database.setTransactionSuccessful();
      database.endTransaction(); //Leave designated part of the transaction

      return linkedSurvey;
    }

      @SuppressWarnings("unchecked")
      @Override //From android.os.AsyncTask
      public Object doInBackground(Object[] values) {
        return addSubsurvey((SurveyUnit[]) values);
      }

      @SuppressWarnings("unchecked")
      @Override
      public void onPostExecute(Object result) {
        deliverResult((SurveyUnit)result);
      }

    public void deliverResult(SurveyUnit linkedSurvey) {
      super.onPostExecute(linkedSurvey);
      notifySubsurveyAdded(time, linkedSurvey, subsurvey, tag); }
  } //-inner class AddSubsurveyTask

  /**
   *Creates a linkcopy of a survey and links the entities, subsurveys and areas of the original to it.
   */
  public class CreateLinkcopyTask extends AsyncTask {
    public long time;
    public Context context;
    public SurveyUnit survey;
    public SurveyItem subsurvey;
    public String tag;

    public CreateLinkcopyTask(long jobId, Context context, SurveyUnit base, SurveyItem link, String tag) {
      this.time = jobId;
      this.context = context;
      this.survey = base;
      this.subsurvey = link;
      subsurvey.setParent(survey);
      this.tag = tag;
    }

    /**
     * Returns the new survey record, or null on any failed step. Entities, subsurveys and areas
     * are linked by id from the original.
     */
    public SurveyUnit createLinkcopy(SurveyUnit... realsurvey) {
      SurveyUnit linkcopy = realsurvey[0];

      //Create the linked (subsurvey) record:
      linkcopy = new SurveyUnit(-1L,
          linkcopy.getLabel()+" ("+context.getResources().getString(R.string.copy)+")",
          context, linkcopy.loadBitmap(context),
          0L, 0L, linkcopy.getNotes());
      // subsurvey points at the new record before the pre-check. Listeners therefore receive the
      // link to the copy, even when creation aborts.
      subsurvey.setChild(linkcopy);
      if(!DbQueries.createSurveyPreCheck(linkcopy)) {
        Log.e("MobileTopographerGIS", "DataManager createSubsurveyLinkcopy_AT doInBackground(): {"+tag+"} Linkcopy didn't pass preCheck. Creation ABORTED!");
        return null;
      }
      database.beginTransaction(); //Start our part of the transaction
      ArrayList lostIcons = new ArrayList<>();

      //Create new linkcopy record:
      linkcopy.setId(DbQueries.insertSurveyRecord(database, linkcopy));
      if(linkcopy.getId() == -1L) {
        Log.e("MobileTopographerGIS", "DataManager createSubsurveyLinkcopy_AT doInBackground(): {"+tag+"} Error creating new linkcopy record!");
        database.endTransaction();
        return null;
      }

      //Store icon file:
      if(!DbQueries.storeIconOfSurvey(context, database, lostIcons, linkcopy)) {
        Log.e("MobileTopographerGIS", "DataManager createSubsurveyLinkcopy_AT doInBackground(): {"+tag+"} Error storing the icon file of the new linkcopy!");
        // The icon step may have queued file operations, so they are applied before leaving.
        DbQueries.restoreMovedFiles(lostIcons);
        database.endTransaction();
        return null;
      }

      //Add the new linkcopy to the survey as its subsurvey:
      subsurvey.setId(DbQueries.insertSubsurveyLink(database, survey, linkcopy));
      if(subsurvey.getId() == -1L) {
        Log.e("MobileTopographerGIS", "DataManager createSubsurveyLinkcopy_AT doInBackground(): {"+tag+"} Error adding the new linkcopy to the survey!");
        DbQueries.restoreMovedFiles(lostIcons);
        database.endTransaction();
        return null;
      }

      //Store all entities belonging to the original survey into the new linkcopy:
      if(!DbQueries.copySurveyEntityLinks(database, realsurvey[0].getId(), linkcopy.getId())) {
        Log.e("MobileTopographerGIS", "DataManager createSubsurveyLinkcopy_AT doInBackground(): {"+tag+"} Error storing entities to the new linkcopy!");
        DbQueries.restoreMovedFiles(lostIcons);
        database.endTransaction();
        return null;
      }

      //Store all subsurveys of the original survey into the new linkcopy:
      if(!DbQueries.copySubsurveyLinks(database, realsurvey[0].getId(), linkcopy.getId())) {
        Log.e("MobileTopographerGIS", "DataManager createSubsurveyLinkcopy_AT doInBackground(): {"+tag+"} Error storing subsurveys to the new linkcopy!");
        DbQueries.restoreMovedFiles(lostIcons);
        database.endTransaction();
        return null;
      }

      //Store all areas of the original survey into the new linkcopy:
      if(!DbQueries.copySurveyAreaLinks(database, realsurvey[0].getId(), linkcopy.getId())) {
        Log.e("MobileTopographerGIS", "DataManager createSubsurveyLinkcopy_AT doInBackground(): {"+tag+"} Error storing areas to the new linkcopy!");
        DbQueries.restoreMovedFiles(lostIcons);
        database.endTransaction();
        return null;
      }

      //--safe point
      //  - new linkcopy is created with the entities, subsurveys and areas of the original
      database.setTransactionSuccessful();
      database.endTransaction(); //Leave designated part of the transaction

      return linkcopy;
      }

      @SuppressWarnings("unchecked")
      @Override //From android.os.AsyncTask
      public Object doInBackground(Object[] values) {
        return createLinkcopy((SurveyUnit[]) values);
      }

      @SuppressWarnings("unchecked")
      @Override
      public void onPostExecute(Object result) {
        deliverResult((SurveyUnit)result);
      }

    public void deliverResult(SurveyUnit linkcopy) {
      super.onPostExecute(linkcopy);
      notifySubsurveyAdded(time, linkcopy, subsurvey, tag); }
  } //-inner class CreateLinkcopyTask

  /**
   *Creates a fullcopy of a survey, with copies of the entities of the original.
   */
  public class CreateFullcopyTask extends AsyncTask {
    public long time;
    public Context context;
    public SurveyUnit survey;
    public SurveyItem subsurvey;
    public String tag;

    public CreateFullcopyTask(long jobId, Context context, SurveyUnit base, SurveyItem link, String tag) {
      this.time = jobId;
      this.context = context;
      this.survey = base;
      this.subsurvey = link;
      subsurvey.setParent(survey);
      this.tag = tag;
    }

    /**
     * Returns the new survey record, or null on any failed step. The original survey object is not
     * changed here.
     */
    public SurveyUnit createFullcopy(SurveyUnit... realsurvey) {
      SurveyUnit fullcopy = realsurvey[0];

      //Create the linked (subsurvey) record:
      fullcopy = new SurveyUnit(-1L,
          fullcopy.getLabel()+" ("+context.getResources().getString(R.string.copy)+")",
          context, fullcopy.loadBitmap(context),
          0L, 0L, fullcopy.getNotes());
      // As in the linkcopy, the link is pointed at the new record before any check, so listeners
      // always see it.
      subsurvey.setChild(fullcopy);
      if(!DbQueries.createSurveyPreCheck(fullcopy)) {
        Log.e("MobileTopographerGIS", "DataManager createSubsurveyFullcopy_AT doInBackground(): {"+tag+"} Fullcopy didn't pass preCheck. Creation ABORTED!");
        return null;
      }
      database.beginTransaction(); //Start our part of the transaction
      ArrayList lostIcons = new ArrayList<>();

      //Create new fullcopy record:
      fullcopy.setId(DbQueries.insertSurveyRecord(database, fullcopy));
      if(fullcopy.getId() == -1L) {
        Log.e("MobileTopographerGIS", "DataManager createSubsurveyFullcopy_AT doInBackground(): {"+tag+"} Error creating new fullcopy record!");
        database.endTransaction();
        return null;
      }

      //Store icon file:
      if(!DbQueries.storeIconOfSurvey(context, database, lostIcons, fullcopy)) {
        Log.e("MobileTopographerGIS", "DataManager createSubsurveyFullcopy_AT doInBackground(): {"+tag+"} Error storing the icon file of the new fullcopy!");
        DbQueries.restoreMovedFiles(lostIcons);
        database.endTransaction();
        return null;
      }

      //Add the new fullcopy to the survey as its subsurvey:
      subsurvey.setId(DbQueries.insertSubsurveyLink(database, survey, fullcopy));
      if(subsurvey.getId() == -1L) {
        Log.e("MobileTopographerGIS", "DataManager createSubsurveyFullcopy_AT doInBackground(): {"+tag+"} Error adding the new fullcopy to the survey!");
        DbQueries.restoreMovedFiles(lostIcons);
        database.endTransaction();
        return null;
      }

      //Copy the entities of the original survey into the new fullcopy:
      if(!DbQueries.copyEntitiesFromSurveyToSurvey(context, database, realsurvey[0], fullcopy, lostIcons)) {
        Log.e("MobileTopographerGIS", "DataManager createSubsurveyFullcopy_AT doInBackground(): {"+tag+"} Error copying entities to the new fullcopy!");
        DbQueries.restoreMovedFiles(lostIcons);
        database.endTransaction();
        return null;
      }

      //--safe point
      //  - new fullcopy is created with copies of the entities of the original
      database.setTransactionSuccessful();
      database.endTransaction(); //Leave designated part of the transaction

      return fullcopy;
      }

      @SuppressWarnings("unchecked")
      @Override //From android.os.AsyncTask
      public Object doInBackground(Object[] values) {
        return createFullcopy((SurveyUnit[]) values);
      }

      @SuppressWarnings("unchecked")
      @Override
      public void onPostExecute(Object result) {
        deliverResult((SurveyUnit)result);
      }

    public void deliverResult(SurveyUnit fullcopy) {
      super.onPostExecute(fullcopy);
      notifySubsurveyAdded(time, fullcopy, subsurvey, tag); }
  } //-inner class CreateFullcopyTask

  /**
   *Removes a subsurvey from its parent survey.
   */
  public class RemoveSubsurveyTask extends AsyncTask {
    public long time;
    public Context context;
    public SurveyUnit survey;
    public SurveyItem subsurvey;
    public String tag;

    public RemoveSubsurveyTask(long jobId, Context context, SurveyUnit base, SurveyItem link, String tag) {
      this.time = jobId;
      this.context = context;
      this.survey = base;
      this.subsurvey = link;
      subsurvey.setParent(survey);
      this.tag = tag;
    }

    /**
     * Returns the passed survey after a successful removal, or null when the pre-check or a
     * database step fails.
     */
    public SurveyUnit removeSubsurvey(SurveyUnit... realsurvey) {
      subsurvey.setChild(realsurvey[0]);
      // The pre-check receives the link with both survey and subsurvey set. The survey is set in
      // the constructor, the subsurvey just above.
      if(!DbQueries.removeSubsurveyPreCheck(database, subsurvey)) {
        Log.e("MobileTopographerGIS", "DataManager removeSubsurvey_AT doInBackground(): {"+tag+"} Subsurvey didn't pass preCheck. Removal ABORTED!");
        return null;
      }
      database.beginTransaction(); //Start our part of the transaction

      //Remove subsurvey from survey:
      if(!DbQueries.removeSubsurvey(database, survey, realsurvey[0])) {
        Log.e("MobileTopographerGIS", "DataManager removeSubsurvey_AT doInBackground(): {"+tag+"} Error removing subsurvey from survey!");
        database.endTransaction();
        return null;
      }

      //Set modified:
      if(!DbQueries.updateSurveyModifiedOf(database, survey, System.currentTimeMillis())) {
        Log.e("MobileTopographerGIS", "DataManager removeSubsurvey_AT doInBackground(): {"+tag+"} Cannot update modified field of the survey!!");
        database.endTransaction();
        return null;
      }

      //--safe point
      //  - subsurvey is removed from the survey
      //  - modified field of parent survey is changed
      database.setTransactionSuccessful();
      database.endTransaction(); //Leave designated part of the transaction

      // The link id is cleared only after the commit. Listeners see -1L for a removed link and the
      // old id if removal aborted.
      subsurvey.setId(-1L);
      return realsurvey[0];
      }

      @SuppressWarnings("unchecked")
      @Override //From android.os.AsyncTask
      public Object doInBackground(Object[] values) {
        return removeSubsurvey((SurveyUnit[]) values);
      }

      @SuppressWarnings("unchecked")
      @Override
      public void onPostExecute(Object result) {
        deliverResult((SurveyUnit)result);
      }

    public void deliverResult(SurveyUnit screened) {
      super.onPostExecute(screened);
      // The removed survey or null is passed on with the link, whose id is -1L only after a
      // successful removal.
      notifySubsurveyRemoved(time, screened, subsurvey, tag); }
  } //-inner class RemoveSubsurveyTask

  /**
   *Creates a new area and, if a survey is given, adds it to the survey.
   */
  public class CreateAreaTask extends AsyncTask {
    public long time;
    public Context context;
    public SurveyUnit survey;
    public AreaStyle surveyArea;
    public String tag;

    /**
     * host may be null. The area is then created without a survey link.
     */
    public CreateAreaTask(long jobId, Context context, SurveyUnit host, AreaStyle style, String tag) {
      this.time = jobId;
      this.context = context;
      this.survey = host;
      this.surveyArea = style;
      surveyArea.setParent(survey);
      this.tag = tag;
    }

    /**
     * Returns the area with its new id, or null when the pre-check, an insert or the icon step
     * fails.
     */
    public ArItem createArea(ArItem... areas) {
      ArItem fresh = areas[0];
      surveyArea.setChild(fresh);
      if(!DbQueries.createAreaPreCheck(surveyArea)) {
        Log.e("MobileTopographerGIS", "DataManager createArea_AT doInBackground(): {"+tag+"} Area didn't pass preCheck. Creation ABORTED!");
        return null;
      }
      database.beginTransaction(); //Start our part of the transaction
      // lostIcons is created after the transaction begins and is used only on the exits that
      // follow the icon step.
      ArrayList lostIcons = new ArrayList<>();

      //Insert new area record (not yet "attached")
      fresh.setId(DbQueries.insertAreaRecord(database, fresh));
      if(fresh.getId() == -1L) {
        Log.e("MobileTopographerGIS", "DataManager createArea_AT doInBackground(): {"+tag+"} Error creating new area record!");
        database.endTransaction();
        return null;
      }

      //Store icon file:
      if(!DbQueries.storeIconOfArea(context, database, lostIcons, fresh)) {
        Log.e("MobileTopographerGIS", "DataManager createArea_AT doInBackground(): {"+tag+"} Error storing the icon file of the new area!");
        DbQueries.restoreMovedFiles(lostIcons);
        database.endTransaction();
        return null;
      }

      // With no survey the area record is stored but not linked. surveyArea then keeps a null
      // survey, and its link id is not set here.
      if(survey != null) {
        //Insert the area into our survey --> here it gets attached:
        surveyArea.setId(DbQueries.insertSurveyAreaLink(database, surveyArea));
        if(surveyArea.getId() == -1L) {
          Log.e("MobileTopographerGIS", "DataManager createArea_AT doInBackground(): {"+tag+"} Error adding new area to survey!");
          DbQueries.restoreMovedFiles(lostIcons);
          database.endTransaction();
          return null;
        }
      }

      //--safe point
      //  - new area is created
      //  - (optionally) new area is attached to our survey
      database.setTransactionSuccessful();
      database.endTransaction(); //Leave designated part of the transaction

      return fresh;
      }

      @SuppressWarnings("unchecked")
      @Override //From android.os.AsyncTask
      public Object doInBackground(Object[] values) {
        return createArea((ArItem[]) values);
      }

      @SuppressWarnings("unchecked")
      @Override
      public void onPostExecute(Object result) {
        deliverResult((ArItem)result);
      }

    public void deliverResult(ArItem fresh) {
      super.onPostExecute(fresh);
      notifyAreaCreated(time, fresh, surveyArea, tag); }
  } //-inner class CreateAreaTask

  /**
   *Adds a new measpoint to an area.
   */
  public class CreateMeaspointTask extends AsyncTask {
    public long time;
    public Context context;
    public ArItem area;
    public AreaMeasPointLink measpoint;
    public String tag;

    public CreateMeaspointTask(long jobId, Context context, ArItem parent, AreaMeasPointLink item, String tag) {
      this.time = jobId;
      this.context = context;
      this.area = parent;
      this.measpoint = item;
      // The area is set on the link at construction. The pre-check later sees both the area and
      // the reading.
      measpoint.setParent(area);
      this.tag = tag;
    }

    /**
     * Returns the reading with its new id, or null when the pre-check or an insert fails.
     */
    public Reading createMeaspoint(Reading... realReading) {
      Reading pending = realReading[0];
      measpoint.setChild(pending);
      if(!DbQueries.createMeaspointPreCheck(database, measpoint)) {
        Log.e("MobileTopographerGIS", "DataManager createMeaspoint_AT doInBackground(): {"+tag+"} Measpoint didn't pass preCheck. Creation ABORTED!");
        return null;
      }
      database.beginTransaction(); //Start our part of the transaction

      //Insert measpoint (not yet "attached") in the database:
      pending.setId(DbQueries.insertMeaspointRecord(database, pending));
      if(pending.getId() == -1L) {
        Log.e("MobileTopographerGIS", "DataManager createMeaspoint_AT doInBackground(): {"+tag+"} Error creating new measpoint record!");
        database.endTransaction();
        return null;
      }
      // Record and link are written in the same transaction part, so both are marked successful
      // together or not at all.
      measpoint.setId(DbQueries.insertAreaMeasLink(database, measpoint));
      if(measpoint.getId() == -1L) {
        Log.e("MobileTopographerGIS", "DataManager createMeaspoint_AT doInBackground(): {"+tag+"} Error adding new measpoint to area!");
        database.endTransaction();
        return null;
      }

      //--safe point
      //  - new measpoint is created and added
      database.setTransactionSuccessful();
      database.endTransaction(); //Leave designated part of the transaction

      return pending;
      }

      @SuppressWarnings("unchecked")
      @Override //From android.os.AsyncTask
      public Object doInBackground(Object[] values) {
        return createMeaspoint((Reading[]) values);
      }

      @SuppressWarnings("unchecked")
      @Override
      public void onPostExecute(Object result) {
        deliverResult((Reading)result);
      }

    public void deliverResult(Reading pending) {
      super.onPostExecute(pending);
      notifyMeasPointStored(time, pending, measpoint, tag); }
  } //-inner class CreateMeaspointTask

  /**
   *Adds a list of new measpoints to an area within one transaction.
   */
  public class AddMeaspointsListTask extends AsyncTask {
    /**
     * count holds the input length and is passed to the listeners with the status code.
     */
    public int count = 0;  //Used in notification
    public long time;
    public ArItem area;
    public String tag;

    public AddMeaspointsListTask(long jobId, ArItem parent, String tag) {
      this.time = jobId;
      this.area = parent;
      this.tag = tag;
    }

    /**
     * Returns null when the pre-check fails, -1 when an insert fails, and 0 when all readings are
     * stored.
     */
    public Integer addMeaspoints(Reading... realReadings) {
      // One link object serves every reading. Its meas point and link id are overwritten on each
      // pass, so after the loop it holds only the last link.
      AreaMeasPointLink measpoint = new AreaMeasPointLink(-1L, area, null);
      if(!DbQueries.addMeaspointsListPreCheck(database, area)) {
        Log.e("MobileTopographerGIS", "DataManager addMeaspointsList_AT doInBackground(): {"+tag+"} Measpoint didn't pass preCheck. Creation ABORTED!");
        return null;
      }
      database.beginTransaction(); //Start our part of the transaction

      //Insert measpoints in the database and attach them to the area:
      count = realReadings.length;
      for (Reading pending : realReadings) {
        pending.setId(DbQueries.insertMeaspointRecord(database, pending));
        if(pending.getId() == -1L) {
          Log.e("MobileTopographerGIS", "DataManager addMeaspointsList_AT doInBackground(): {"+tag+"} Error creating new measpoint record!");
          database.endTransaction();
          return -1;
        }
        measpoint.setChild(pending);
        measpoint.setId(DbQueries.insertAreaMeasLink(database, measpoint));
        if(measpoint.getId() == -1L) {
          Log.e("MobileTopographerGIS", "DataManager addMeaspointsList_AT doInBackground(): {"+tag+"} Error adding new measpoint to area!");
          database.endTransaction();
          return -1;
        }
      }

      //--safe point
      //  - new measpoints are created and added
      database.setTransactionSuccessful();
      database.endTransaction(); //Leave designated part of the transaction

      return 0;
      }

      @SuppressWarnings("unchecked")
      @Override //From android.os.AsyncTask
      public Object doInBackground(Object[] values) {
        return addMeaspoints((Reading[]) values);
      }

      @SuppressWarnings("unchecked")
      @Override
      public void onPostExecute(Object result) {
        // The cast is to Integer, not int, because result is null when the pre-check fails.
        // Unboxing null would throw.
        deliverResult((Integer)result);
      }

    public void deliverResult(Integer result) {
      super.onPostExecute(result);
      // Listeners get the status code, the area and the input length, not the stored readings.
      finishAddMeaspointsList(time, result, area, count, tag); }
  } //-inner class AddMeaspointsListTask

  /**
   *Adds a new refpoint to an area.
   */
  public class CreateRefpointTask extends AsyncTask {
    public long time;
    public Context context;
    public ArItem area;
    public AreaReferenceLink refpointHolder;
    public String tag;

    public CreateRefpointTask(long jobId, Context context, ArItem parent, AreaReferenceLink item, String tag) {
      this.time = jobId;
      this.context = context;
      this.area = parent;
      this.refpointHolder = item;
      // The area is set on the holder at construction. The pre-check later sees both the area and
      // the refpoint.
      refpointHolder.setParent(area);
      this.tag = tag;
    }

    /**
     * Returns the refpoint with its new id, or null when the pre-check or an insert fails.
     */
    public ReferencePoint createRefpoint(ReferencePoint... realRefpoint) {
      ReferencePoint pending = realRefpoint[0];
      refpointHolder.setChild(pending);
      if(!DbQueries.createRefpointPreCheck(database, refpointHolder)) {
        Log.e("MobileTopographerGIS", "DataManager createRefpoint_AT doInBackground(): {"+tag+"} Refpoint didn't pass preCheck. Creation ABORTED!");
        return null;
      }
      database.beginTransaction(); //Start our part of the transaction

      //Insert new refpoint (not yet "attached") in the DB:
      pending.setId(DbQueries.insertRefpointRecord(database, pending));
      if(pending.getId() == -1L) {
        Log.e("MobileTopographerGIS", "DataManager createRefpoint_AT doInBackground(): {"+tag+"} Error creating new refpoint record!");
        database.endTransaction();
        return null;
      }
      // Record and link share one transaction part. A failed link insert ends it unmarked,
      // together with the new refpoint record.
      refpointHolder.setId(DbQueries.insertAreaRefLink(database, refpointHolder));
      if(refpointHolder.getId() == -1L) {
        Log.e("MobileTopographerGIS", "DataManager createRefpoint_AT doInBackground(): {"+tag+"} Error adding new refpoint to area!");
        database.endTransaction();
        return null;
      }

      //--safe point
      //  - new refpoint is created and added
      database.setTransactionSuccessful();
      database.endTransaction(); //Leave designated part of the transaction

      return pending;
      }

      @SuppressWarnings("unchecked")
      @Override //From android.os.AsyncTask
      public Object doInBackground(Object[] values) {
        return createRefpoint((ReferencePoint[]) values);
      }

      @SuppressWarnings("unchecked")
      @Override
      public void onPostExecute(Object result) {
        deliverResult((ReferencePoint)result);
      }

    public void deliverResult(ReferencePoint pending) {
      super.onPostExecute(pending);
      notifyRefpointCreated(time, pending, refpointHolder, tag); }
  }


    public class CreateFaceTask extends AsyncTask<Face, Void, Face> {
        public String faceLabel;
        public long parentId;
        public ArItem parent;
        public AreaFaceLink face;
        public Context context;

        public CreateFaceTask(long parentId, Context context, ArItem parent, AreaFaceLink face, String faceLabel) {
            this.parentId = parentId;
            this.context = context;
            this.parent = parent;
            this.face = face;
            // The link is tied to its area here, on the caller's thread, so the precheck in
            // doInBackground already sees the area.
            face.setParent(parent);

            this.faceLabel = faceLabel;
        }

        @Override
        public Face doInBackground(Face... params) {
            Face facerec = params[0];
            face.setChild(facerec);

            // Do all prechecks
            if (!DbQueries.createFacePreCheck(database, face)) {
                // Precheck was not passed, so we cannot proceed. Abort the operation...
                Log.e("MobileTopographerGIS", "DataManager createFace_AT doInBackground(): {" + faceLabel + "} Face didn't pass preCheck. Creation ABORTED!");
                return null;
            }

            // If precheck is ok, begin transaction
            database.beginTransaction();

            // Create the real face record and start filling it with data
            facerec.setId(DbQueries.insertFaceRecord(database, facerec));

            // Check that the face was inserted successfully
            if (facerec.getId() == -1) {
                Log.e("MobileTopographerGIS", "DataManager createFace_AT doInBackground(): {" + faceLabel + "} Error creating new face record!");

                // endTransaction without setTransactionSuccessful rolls back, so nothing written
                // since beginTransaction is kept.
                database.endTransaction();
                return null;
            }

            // Create the area face link that will tie it to the area
            face.setId(DbQueries.insertAreaFaceLink(database, face));

            // Check that the link was inserted successfully
            if (face.getId() == -1) {
                Log.e("MobileTopographerGIS", "DataManager createFace_AT doInBackground(): {" + faceLabel + "} Error adding new face to area!");

                // This rollback also removes the face record inserted above. facerec still carries
                // that id, but null is returned, so callers never see it.
                database.endTransaction();
                return null;
            }

            // If we reach this point, everything went OK
            database.setTransactionSuccessful();

            database.endTransaction();

            return facerec;
        }


        @Override
        public void onPostExecute(Face created) {
            super.onPostExecute(created);
            // created is null whenever the precheck or an insert failed. The link object is passed
            // either way.
            finishCreateFace(parentId, created, face, faceLabel);
        }
    }

    public class CreateContourTask extends AsyncTask<Contour, Void, Contour> {
        public String contourLabel;
        public long parentId;
        public ArItem parent;
        public AreaContourLink contour;
        public Context context;

        public CreateContourTask(long parentId, Context context, ArItem parent, AreaContourLink contour, String contourLabel) {
            this.parentId = parentId;
            this.context = context;
            this.parent = parent;
            this.contour = contour;
            contour.setParent(parent);

            this.contourLabel = contourLabel;
        }

        @Override
        public Contour doInBackground(Contour... params) {
            Contour contourrec = params[0];
            contour.setChild(contourrec);

            // Do all prechecks
            if (!DbQueries.createContourPreCheck(database, contour)) {
                // Precheck was not passed, so we cannot proceed. Abort the operation...
                Log.e("MobileTopographerGIS", "DataManager createContour_AT doInBackground(): {" + contourLabel + "} Contour didn't pass preCheck. Creation ABORTED!");
                return null;
            }

            // If precheck is ok, begin transaction
            database.beginTransaction();

            // Create the real contour record and start filling it with data
            contourrec.setId(DbQueries.insertContourRecord(database, contourrec));

            // Check that the contour was inserted successfully
            if (contourrec.getId() == -1) {
                Log.e("MobileTopographerGIS", "DataManager createContour_AT doInBackground(): {" + contourLabel + "} Error creating new contour record!");

                database.endTransaction();
                return null;
            }

            // Create the area contour link that will tie it to the area
            contour.setId(DbQueries.insertAreaContourLink(database, contour));

            // Check that the link was inserted successfully
            if (contour.getId() == -1) {
                Log.e("MobileTopographerGIS", "DataManager createFace_AT doInBackground(): {" + contourLabel + "} Error adding new contour to area!");

                database.endTransaction();
                return null;
            }

            // If we reach this point, everything went OK
            database.setTransactionSuccessful();

            database.endTransaction();

            return contourrec;
        }

        @Override
        public void onPostExecute(Contour created) {
            super.onPostExecute(created);
            notifyContourCreated(parentId, created, contour, contourLabel);
        }
    }

    public class CreateLinepointTask extends AsyncTask<LocationPoint, Void, LocationPoint> {
        public String linepointLabel;
        public long parentId;
        public Contour contour;
        public PositionedRecord linepoints;

        public CreateLinepointTask(long parentId, Contour contour, PositionedRecord linepoints, String linepointLabel) {
            this.parentId = parentId;
            this.contour = contour;
            this.linepoints = linepoints;
            // The link must point at its contour before doInBackground runs, because the precheck
            // and the position shift both rely on it.
            linepoints.setParent(contour);

            this.linepointLabel = linepointLabel;
        }

        @Override
        public LocationPoint doInBackground(LocationPoint... params) {
            LocationPoint linepointrec = params[0];
            linepoints.setChild(linepointrec);

            // Retrieve the list of the linepoints of the contour so prechecks can be done
            ArrayList linepointrecList = new ArrayList();
            // This reads the contour through linepoints, which the constructor set to the same
            // contour that the shift below uses.
            DbQueries.loadContourLinepointLinks(database, linepointrecList, (Contour) linepoints.getParent());

            // Do all prechecks
            if (!DbQueries.createLinepointPreCheck(database, linepointrecList, linepoints)) {
                // Precheck was not passed, so we cannot proceed. Abort the operation...
                Log.e("MobileTopographerGIS", "DataManager createLinepoint_AT doInBackground(): {" + linepointLabel + "} Linepoint didn't pass preCheck. Creation ABORTED!");
                return null;
            }

            // If precheck is ok, begin transaction
            database.beginTransaction();

            // Create the real point record and start filling it with data
            linepointrec.setId(DbQueries.insertLinepointRecord(database, linepointrec));

            // Check that the point was inserted successfully
            if (linepointrec.getId() == -1) {
                Log.e("MobileTopographerGIS", "DataManager createLinepoint_AT doInBackground(): {" + linepointLabel + "} Error creating new linepoint record!");

                database.endTransaction();
                return null;
            }

            // If the created position value for the new record causes an INSERT, then prepare the DB for that insertion
            if (linepoints.getPosition() < linepointrecList.size()) {
                // Shift the necessary items
                if (!DbQueries.shiftPositionsIntoContour(database, contour, linepoints.getPosition(), linepointrecList.size() - 1, 1)) {
                    Log.e("MobileTopographerGIS", "DataManager createLinepoint_AT doInBackground(): {" + linepointLabel + "} Error shifting points into contour from: " + linepoints.getPosition() + " to: " + (linepointrecList.size() - 1) + " with: +1");

                    database.endTransaction();
                    return null;
                }
            }

            // Create contour linepoint link that will tie it to proper position in contour
            linepoints.setId(DbQueries.insertContourLinepointLink(database, linepoints));

            // Check that the linepoint was inserted successfully
            if (linepoints.getId() == -1) {
                Log.e("MobileTopographerGIS", "DataManager createLinepoint_AT doInBackground(): {" + linepointLabel + "} Error adding new linepoint to contour!");

                database.endTransaction();
                return null;
            }

            // If we reach this point, everything went OK
            database.setTransactionSuccessful();

            database.endTransaction();

            return linepointrec;
        }

        @Override
        public void onPostExecute(LocationPoint point) {
            super.onPostExecute(point);
            finishCreateLinepoint(parentId, point, linepoints, linepointLabel);
        }
    }

    public class CreateRouteTask extends AsyncTask<Route, Void, Route> {
        public String routeLabel;
        public long routeId;
        public Context context;

        public CreateRouteTask(long routeId, Context context, String routeLabel) {
            this.routeId = routeId;
            this.context = context;

            this.routeLabel = routeLabel;
        }

        @Override
        public Route doInBackground(Route... params) {
            Route routerec = params[0];
            // Only a null record is rejected here. There is no separate precheck for routes.
            if (routerec == null) {
                Log.e("MobileTopographerGIS", "DataManager createRoute_AT doInBackground(): {" + routeLabel + "} Route didn't pass preCheck. Creation ABORTED!");
                return null;
            }

            // Start the transaction area
            database.beginTransaction();

            // Create a list to hold any old file names to be deleted later
            ArrayList oldFileList = new ArrayList();

            // Create the real route record and start filling it with data
            routerec.setId(DbQueries.insertRouteRecord(database, routerec));

            // Check that the route was inserted successfully
            if (routerec.getId() == -1) {
                Log.e("MobileTopographerGIS", "DataManager createRoute_AT doInBackground(): {" + routeLabel + "} Error creating new route record!");

                database.endTransaction();
                return null;
            }

            // Store the icon of the route
            if (!DbQueries.storeIconOfRoute(context, database, oldFileList, routerec)) {
                // If the icon failed to store, abort the operation
                Log.e("MobileTopographerGIS", "DataManager createRoute_AT doInBackground(): {" + routeLabel + "} Error storing the icon file of the new route!");

                // Need to delete any files that are selected
                DbQueries.restoreMovedFiles(oldFileList);

                database.endTransaction();
                return null;
            }

            // If we reach this point, everything went OK
            database.setTransactionSuccessful();

            database.endTransaction();
            // On success oldFileList is not applied.
            return routerec;
        }


        @Override
        public void onPostExecute(Route route) {
            super.onPostExecute(route);
            notifyRouteCreated(routeId, route, routeLabel);
        }
    }

    public class CreateLegTask extends AsyncTask<Leg, Void, Leg> {
        public String legLabel;
        public long parentId;
        public Route route;
        public RouteLegLink legs;
        public Context context;

        public CreateLegTask(long parentId, Context context, Route route, RouteLegLink legs, String legLabel) {
            this.parentId = parentId;
            this.context = context;
            this.route = route;
            this.legs = legs;
            legs.setParent(route);

            this.legLabel = legLabel;
        }

        @Override
        public Leg doInBackground(Leg... params) {
            Leg legrec = params[0];
            legs.setChild(legrec);

            // Retrieve the list of the legs of the route so prechecks can be done
            ArrayList legrecList = new ArrayList();
            // The legs are loaded before the precheck so that the precheck and the position shift
            // below both see the current leg count.
            DbQueries.loadRouteLegLinks(database, legrecList, (Route) legs.getParent());

            // Do all prechecks
            if (!DbQueries.createLegPreCheck(database, legs, legrecList)) {
                // Precheck didn't pass, so we can't proceed. Abort the operation
                Log.e("MobileTopographerGIS", "DataManager createLeg_AT doInBackground(): {" + legLabel + "} Leg didn't pass preCheck. Creation ABORTED!");
                return null;
            }

            // If precheck is ok, begin transaction
            database.beginTransaction();

            // Create the real leg record and start filling it with data
            legrec.setId(DbQueries.insertLegRecord(database, legrec));

            // Check that the leg was inserted successfully
            if (legrec.getId() == -1) {
                Log.e("MobileTopographerGIS", "DataManager createLeg_AT doInBackground(): {" + legLabel + "} Error creating new leg record!");

                database.endTransaction();
                return null;
            }

            // IF the calculated position value for the legs.position causes an INSERT instead of an ADD, then prepare the DB for that insertion
            if (legs.getPosition() < legrecList.size()) {
                // Shift the necessary items
                if (!DbQueries.shiftPositionsIntoRoute(database, route, legs.getPosition(), legrecList.size() - 1, 1)) {
                    Log.e("MobileTopographerGIS", "DataManager createLeg_AT doInBackground(): {" + legLabel + "} Error shifting legs into route from: " + legs.getPosition() + " to: " + (legrecList.size() - 1) + " with: +1");

                    database.endTransaction();
                    return null;
                }
            }

            // Create route leg link that will tie it to proper position in route
            legs.setId(DbQueries.insertRouteLegLink(database, legs));

            // Check that the link was inserted successfully
            if (legs.getId() == -1) {
                Log.e("MobileTopographerGIS", "DataManager createLeg_AT doInBackground(): {" + legLabel + "} Error adding new leg to route!");

                database.endTransaction();
                return null;
            }

            // Everything went OK, commit the transaction
            database.setTransactionSuccessful();

            database.endTransaction();

            return legrec;
        }

        @Override
        public void onPostExecute(Leg leg) {
            super.onPostExecute(leg);
            finishCreateLeg(parentId, leg, legs, legLabel);
        }
    }

    public class CreateLmeaspointTask extends AsyncTask<Reading, Void, Reading> {
        public String lmeaspointLabel;
        public long parentId;
        public Leg leg;
        public Bounds lmeaspoints;
        public Context context;

        public CreateLmeaspointTask(long parentId, Context context, Leg leg, Bounds lmeaspoints, String lmeaspointLabel) {
            this.parentId = parentId;
            this.context = context;
            this.leg = leg;
            this.lmeaspoints = lmeaspoints;
            lmeaspoints.setParent(leg);

            this.lmeaspointLabel = lmeaspointLabel;
        }

        @Override
        public Reading doInBackground(Reading... params) {
            Reading lmeaspointrec = params[0];
            lmeaspoints.setChild(lmeaspointrec);

            // Do all prechecks
            if (!DbQueries.createLmeasPointPreCheck(database, lmeaspoints)) {
                // Precheck was not passed, so we cannot proceed. Abort the operation...
                Log.e("MobileTopographerGIS", "DataManager createLmeaspoint_AT doInBackground(): {" + lmeaspointLabel + "} Lmeaspoint didn't pass preCheck. Creation ABORTED!");
                return null;
            }

            // If precheck is ok, begin transaction
            database.beginTransaction();

            // Create the real point record and start filling it with data
            lmeaspointrec.setId(DbQueries.insertLmeasPointRecord(database, lmeaspointrec));

            // Check that the point was inserted successfully
            if (lmeaspointrec.getId() == -1) {
                Log.e("MobileTopographerGIS", "DataManager createLmeaspoint_AT doInBackground(): {" + lmeaspointLabel + "} Error creating new lmeaspoint record!");

                database.endTransaction();
                return null;
            }

            // Create leg lmeaspoint link that will tie it to the leg
            lmeaspoints.setId(DbQueries.insertLegMeasLink(database, lmeaspoints));

            // Check that the lmeaspoint was inserted successfully
            if (lmeaspoints.getId() == -1) {
                Log.e("MobileTopographerGIS", "DataManager createLmeaspoint_AT doInBackground(): {" + lmeaspointLabel + "} Error adding new lmeaspoint to leg!");

                database.endTransaction();
                return null;
            }

            // If we reach this point, everything went OK
            database.setTransactionSuccessful();

            database.endTransaction();

            return lmeaspointrec;
        }

        @Override
        public void onPostExecute(Reading reading) {
            super.onPostExecute(reading);
            notifyLmeaspointCreated(parentId, reading, lmeaspoints, lmeaspointLabel);
        }
    }

    public class LoadSurveysTask extends AsyncTask<Void, Void, Void> {
        public long parentId;
        public ArrayList list;
        public String label;

        public LoadSurveysTask(long parentId, ArrayList list, String label) {
            this.parentId = parentId;
            this.list = list;
            this.label = label;
        }

        @Override
        public Void doInBackground(Void... params) {
            // With a null projection the column indices below follow the table's own column order.
            // Rows come newest-modified first.
            Cursor cursorTemp = database.query(
                    "surveys",
                    null,
                    null,
                    null,
                    null,
                    null,
                    "modified desc");

            // On an empty result moveToFirst fails and isAfterLast is true, so the loop adds
            // nothing.
            cursorTemp.moveToFirst();
            while (!cursorTemp.isAfterLast()) {
                // Null strings become empty strings. Columns 1 and 2 are also trimmed, while
                // column 5 is not.
                SurveyUnit temp = new SurveyUnit(
                        cursorTemp.getLong(0),
                        cursorTemp.getString(1) != null ? cursorTemp.getString(1).trim() : "",
                        cursorTemp.getString(2) != null ? cursorTemp.getString(2).trim() : "",
                        cursorTemp.getLong(3),
                        cursorTemp.getLong(4),
                        cursorTemp.getString(5) != null ? cursorTemp.getString(5) : "", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                );
                // Rows are appended to the caller's list without clearing it first. That list
                // should not be read on another thread until loadSurveyStatistics runs.
                list.add(temp);

                cursorTemp.moveToNext();
            }

            cursorTemp.close();

            return null;
        }

        @Override
        public void onPostExecute(Void empty) {
            super.onPostExecute(empty);
            loadSurveyStatistics(parentId, list, label);
        }
    }

    public class LoadSurveyTreeTask extends AsyncTask<Void, Void, Void> {
        public long surveyId;
        public Survey pack;
        /**
         * This task uses the database passed in, not getDatabase.
         */
        public SQLiteDatabase database;
        public boolean crToSy;
        public String tag;

        public LoadSurveyTreeTask(long surveyId, SQLiteDatabase database, Survey survey, boolean crToSy, String tag) {
            this.surveyId = surveyId;
            this.database = database;
            this.pack = survey;
            this.crToSy = crToSy;
            this.tag = tag;
        }

        @Override
        public Void doInBackground(Void... params) {
            // Get a reference to the survey tree root node
            Survey root = pack;

            // If the provided root node is not null, proceed with loading the full tree
            if (root != null) {
                createTreeOfSurvey(root);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void empty) {
            super.onPostExecute(empty);
            notifySurveyTreeLoaded(surveyId, pack, tag);
        }

        /**
         * Fills the tree depth first and recurses once per subsurvey. The subsurvey links must
         * form a tree: a survey reachable from itself would recurse until the stack overflows.
         */
        public final void createTreeOfSurvey(Survey br) {
            //Fill the entities info...
            br.setEntities(DbQueries.loadEntitiesOfSurveyDetailed(database, br.getSurveyInfo().getId()));

            //Fill the further shapes info
            if (br.getEntities() != null) {
                SurveyEntity entRecWithId;
                Iterator it = br.getEntities().iterator();
                while (it.hasNext()) {
                    entRecWithId = (SurveyEntity) it.next();
                    entRecWithId.setShapes(DbQueries.loadShapesOfEntity(database, entRecWithId.getEntity().getId()));

                    //If there are shapes, try to fill in the points...
                    if (entRecWithId.getShapes() != null) {
                        PointGroupItem shapeRecLo;
                        Iterator itk = entRecWithId.getShapes().iterator();
                        while (itk.hasNext()) {
                            shapeRecLo = (PointGroupItem) itk.next();

                            //Fill the points info
                            shapeRecLo.setPoints(DbQueries.loadPointsOfShape(database, shapeRecLo.getShape().getId()));
                        }
                    }
                }
            }

            // Fill the data of the areas...
            br.setAreas(DbQueries.loadAreasOfSurveyDetailed(database, br.getSurveyInfo().getId(), crToSy));

            // Fill the data of the subparts of this package
            br.setSubsurveys(DbQueries.loadSubsurveyNodesOfSurvey(database, br.getSurveyInfo().getId()));

            if (br.getSubsurveys() != null) {
                Survey subPRecWithId;
                Iterator it = br.getSubsurveys().iterator();
                while (it.hasNext()) {
                    subPRecWithId = (Survey) it.next();
                    createTreeOfSurvey(subPRecWithId);
                }
            }
        }
    }

    public class LoadContourDetailsTask extends AsyncTask<Void, Void, Void> {
        public long contourId;
        public SQLiteDatabase database;
        public SurveyPlan contour;
        public boolean loadFirst;
        public boolean loadSecond;
        public boolean loadThird;
        public boolean loadFourth;
        public boolean crToSy;
        public String tag;

        public LoadContourDetailsTask(long contourId, SQLiteDatabase database, SurveyPlan contour, boolean loadFirst, boolean loadSecond, boolean loadThird, boolean loadFourth, boolean crToSy, String tag) {
            this.contourId = contourId;
            this.database = database;
            this.contour = contour;
            this.loadFirst = loadFirst;
            this.loadSecond = loadSecond;
            this.loadThird = loadThird;
            this.loadFourth = loadFourth;
            this.crToSy = crToSy;
            this.tag = tag;
        }

        @Override
        public Void doInBackground(Void... params) {
            populateContourDetails(contour);
            return null;
        }

        @Override
        public void onPostExecute(Void empty) {
            super.onPostExecute(empty);
            notifyAreaDetailsLoaded(contourId, contour, tag);
        }

        /**
         * Each flag selects one list. Lists whose flag is false keep whatever the plan already
         * held. The plan must have an area whenever any flag is set.
         */
        public final void populateContourDetails(SurveyPlan plan) {
            // Fill the data of the measured points of this area...
            if (loadFirst) {
                plan.setMeasPoints(DbQueries.loadMeaspointsOfArea(database, plan.getArea().getId()));
            }

            // Fill the data of the reference points of this area...
            if (loadSecond) {
                plan.setRefPoints(DbQueries.loadRefpointsOfArea(database, plan.getArea().getId()));
            }

            // Fill the data of the faces of this area...
            if (loadThird) {
                plan.setFaces(DbQueries.loadFacesOfArea(database, plan.getArea().getId()));
            }

            // Fill the data of the contours of this area...
            if (loadFourth) {
                plan.setContours(DbQueries.loadContoursOfArea(database, plan.getArea().getId(), crToSy, true));
            }
        }
    }

    public class DeleteSurveyTask extends AsyncTask<SurveyUnit, Void, SurveyUnit> {
        public String tag;
        public long surveyId;
        public Context context;

        public DeleteSurveyTask(long surveyId, Context context, String tag) {
            this.surveyId = surveyId;
            this.context = context;
            this.tag = tag;
        }

        @Override
        public SurveyUnit doInBackground(SurveyUnit... params) {
            SurveyUnit sa = params[0];
            if (sa == null) {
                Log.e("MobileTopographerGIS", "DataManager deleteSurvey_AT doInBackground(): {" + tag + "} Cannot delete a null survey. Deletion ABORTED!");
                return null;
            }

            // All the deletes below share one transaction.
            database.beginTransaction();

            // Create a list to hold any old file names to be deleted later
            ArrayList fileIdList = new ArrayList();

            // Delete the subpart references of this survey
            DbQueries.deleteSubsurveyLinksOf(database, sa.getId());

            // Delete the hierarchy links of this survey
            DbQueries.deleteSurveyHierarchyOf(database, sa.getId());

            // Delete the survey itself and all its area references...
            DbQueries.deleteSurveyAreasOfSurvey(database, sa.getId());
            DbQueries.deleteSurveyById(database, sa.getId());

            // Store its icon to the handling queue
            if (!sa.getIcon().equals("")) {
                fileIdList.add(sa.getIcon());
            }

            // Delete its entities and links to shapes
            DbQueries.deleteSurveyEntitiesOfSurvey(database, sa.getId());

            // And perform an orphan sweep
            DbQueries.deleteOrphanEntities(database);
            DbQueries.deleteOrphanEntShapes(database);
            DbQueries.deleteOrphanShapes(database);
            DbQueries.deleteOrphanShapePoints(database);

            // Perform a special sweep to delete unassigned points
            Cursor unassignedPoints = DbQueries.queryUnassignedPoints(database);
            // A null cursor skips the sweep entirely.
            if (unassignedPoints != null) {
                unassignedPoints.moveToFirst();

                while (!unassignedPoints.isAfterLast()) {
                    // Store the icon file path for later deletion
                    if (!unassignedPoints.getString(13).equals("")) {
                        fileIdList.add(unassignedPoints.getString(13));
                    }

                    // Delete the unassigned point
                    DbQueries.deletePointById(database, unassignedPoints.getLong(0));

                    unassignedPoints.moveToNext();
                }

                unassignedPoints.close();
            }

            // Delete the icon files
            Iterator video = fileIdList.iterator();
            while (video.hasNext()) {
                String temp = (String) video.next();

                File file = new File(temp);
                file.delete();
            }

            // The transaction is always marked successful here, because no return value of the
            // delete calls above is checked.
            database.setTransactionSuccessful();
            database.endTransaction();

            return sa;
        }


        @Override
        public void onPostExecute(SurveyUnit survey) {
            super.onPostExecute(survey);
            notifySurveyDeleted(surveyId, survey, tag);
        }
    }

    /**
     * Deletes the calculated values of one area inside a single transaction. The result is the
     * area on success and null on any failure, and onPostExecute reports both cases.
     */
    public class ClearAreaCalculationTask extends AsyncTask<ArItem, Void, ArItem> {

        public long areaId;

        public String tag;

        public ClearAreaCalculationTask(long areaId, String tag) {
            this.areaId = areaId;
            this.tag = tag;
        }

        @Override
        public ArItem doInBackground(ArItem... areas) {
            ArItem area = areas[0];
            if (area == null) {
                Log.e("MobileTopographerGIS", "DataManager clearAreaCalculation_AT doInBackground(): {" + tag + "} Cannot clear calculation of a null area. Clearing ABORTED!");
                return null;
            }

            // Any early return below calls endTransaction without setTransactionSuccessful, so
            // Android rolls back everything done since this point.
            database.beginTransaction();

            if (!DbQueries.deleteAreaCalculatedValues(database, area)) {
                database.endTransaction();
                Log.e("MobileTopographerGIS", "DataManager clearAreaCalculation_AT doInBackground(): {" + tag + "} error clearing calculation values. Clearing CANCELLED!");
                return null;
            }

            database.setTransactionSuccessful();
            database.endTransaction();

            return area;
        }

        @Override
        public void onPostExecute(ArItem area) {
            super.onPostExecute(area);
            // Runs on the UI thread whether or not the clear worked. A null area tells the
            // listener it failed, and areaId still says which request this was.
            notifyAreaCalculationCleared(areaId, area, tag);
        }
    }

    /**
     * Removes the measurements and the calculated values of one area together. The result is 0 on
     * success and -1 on failure.
     */
    public class ClearAreaContentsTask extends AsyncTask<ArItem, Void, Integer> {

        public long areaId;

        public String tag;

        public ArItem area;

        public ClearAreaContentsTask(long areaId, String tag) {

            this.areaId = areaId;
            this.tag = tag;
        }

        @Override
        public Integer doInBackground(ArItem... areas) {
            // Kept in a field because onPostExecute only receives the result code and still needs
            // to pass the area on. It stays null when no area was given.
            area = areas[0];
            if (area == null) {
                Log.e("MobileTopographerGIS", "DataManager clearAreaContents_AT doInBackground(): {" + tag + "} Cannot clear calculation of a null area. Clearing ABORTED!");
                return -1;
            }

            database.beginTransaction();

            // Measurements are deleted first. If the calculated-values delete then fails, this
            // delete is rolled back too, so the area is never left half cleared.
            if (!DbQueries.deleteAreaMeasurements(database, area)) {
                database.endTransaction();
                Log.e("MobileTopographerGIS", "DataManager clearAreaContents_AT doInBackground(): {" + tag + "} error clearing measpoints. Clearing CANCELLED!");
                return -1;
            }

            if (!DbQueries.deleteAreaCalculatedValues(database, area)) {
                database.endTransaction();
                Log.e("MobileTopographerGIS", "DataManager clearAreaContents_AT doInBackground(): {" + tag + "} error clearing calculation values. Clearing CANCELLED!");
                return -1;
            }

            database.setTransactionSuccessful();
            database.endTransaction();

            return 0;
        }

        @Override
        public void onPostExecute(Integer integer) {
            super.onPostExecute(integer);

            notifyAreaContentsCleared(areaId, integer, area, tag);
        }
    }

    /**
     * Drops a route's leg references and then sweeps lref points left without an owner. The result
     * is the route on success and null on failure.
     */
    public class ClearRouteCalculationTask extends AsyncTask<Route, Void, Route> {

        public long routeId;

        public String tag;

        public ClearRouteCalculationTask(long routeId, String tag) {
            this.routeId = routeId;
            this.tag = tag;
        }

        @Override
        public Route doInBackground(Route... routes) {
            Route route = routes[0];
            if (route == null) {
                Log.e("MobileTopographerGIS", "DataManager clearRouteCalculation_AT doInBackground(): {" + tag + "} Cannot clear calculation of a null route. Clearing ABORTED!");
                return null;
            }

            database.beginTransaction();

            // The orphan sweep below must come after this delete so that it catches the points
            // this delete has just left ownerless.
            if (!DbQueries.deleteRouteLegRefs(database, route)) {
                Log.e("MobileTopographerGIS", "DataManager clearRouteCalculation_AT doInBackground(): Error deleting route's lrefpoints. Clearing cancelled!");
                database.endTransaction();
                return null;
            }
            try {
                DbQueries.deleteOrphanLrefPoints(database);
            } catch (SQLException e) {
                Log.e("MobileTopographerGIS", "DataManager clearRouteCalculation_AT doInBackground(): " + e.getMessage());
                database.endTransaction();
                return null;
            }

            database.setTransactionSuccessful();
            database.endTransaction();

            return route;
        }

        @Override
        public void onPostExecute(Route route) {
            super.onPostExecute(route);
            notifyRouteCalculationCleared(routeId, route, tag);
        }
    }

    /**
     * Clears every leg of a route and the rows hanging off them, all in one transaction. The
     * result is 0 on success and -1 on failure.
     */
    public class ClearRouteContentsTask extends AsyncTask<Route, Void, Integer> {
        public long routeId;

        public String tag;

        public Route route;

        public ClearRouteContentsTask(long routeId, String tag) {
            this.routeId = routeId;
            this.tag = tag;
        }

        @Override
        public Integer doInBackground(Route... routes) {
            route = routes[0];
            if (route == null) {
                Log.e("MobileTopographerGIS", "DataManager clearRouteContents_AT doInBackground(): {" + tag + "} Cannot clear calculation of a null route. Clearing ABORTED!");
                return -1;
            }

            database.beginTransaction();

            if (!DbQueries.deleteRouteLegs(database, route)) {
                database.endTransaction();
                Log.e("MobileTopographerGIS", "DataManager clearRouteContents_AT doInBackground(): {" + tag + "} error clearing legs. Clearing CANCELLED!");
                return -1;
            }
            // The sweeps run in a chain: leg meas, then lmeas points, then leg refs, then lref
            // points. Each one runs after the delete before it so it catches rows that delete left
            // ownerless. Reordering them would leave orphans behind until a later sweep.
            try {
                DbQueries.deleteOrphanLegMeas(database);
            } catch (SQLException e) {
                Log.e("MobileTopographerGIS", "DataManager clearRouteContents_AT doInBackground(): " + e.getMessage());
                database.endTransaction();
                return -1;
            }
            try {
                DbQueries.deleteOrphanLmeasPoints(database);
            } catch (SQLException e) {
                Log.e("MobileTopographerGIS", "DataManager clearRouteContents_AT doInBackground(): " + e.getMessage());
                database.endTransaction();
                return -1;
            }
            try {
                DbQueries.deleteOrphanLegRefs(database);
            } catch (SQLException e) {
                Log.e("MobileTopographerGIS", "DataManager clearRouteContents_AT doInBackground(): " + e.getMessage());
                database.endTransaction();
                return -1;
            }
            try {
                DbQueries.deleteOrphanLrefPoints(database);
            } catch (SQLException e) {
                Log.e("MobileTopographerGIS", "DataManager clearRouteContents_AT doInBackground(): " + e.getMessage());
                database.endTransaction();
                return -1;
            }

            database.setTransactionSuccessful();
            database.endTransaction();

            return 0;
        }

        @Override
        public void onPostExecute(Integer integer) {
            super.onPostExecute(integer);

            notifyRouteContentsCleared(routeId, integer, route, tag);
        }
    }

    /**
     * Deletes an area, its survey links, its measurements and its calculated values, and then its
     * icon file. The result is the area on success and null on failure.
     */
    public class DeleteAreaTask extends AsyncTask<ArItem, Void, ArItem> {

        public long areaId;

        public Context context;

        public String tag;

        public DeleteAreaTask(long areaId, Context context, String tag) {
            this.areaId = areaId;
            this.context = context;
            this.tag = tag;
        }

        @Override
        public ArItem doInBackground(ArItem... areas) {
            ArItem area = areas[0];
            if (area == null) {
                Log.e("MobileTopographerGIS", "DataManager deleteArea_AT doInBackground(): {" + tag + "} Cannot delete a null area. Deletion ABORTED!");
                return null;
            }

            database.beginTransaction();
            ArrayList<String> filesToDelete = new ArrayList<>();

            // The results of these two deletes are not checked. Their changes still roll back if a
            // later step fails.
            DbQueries.deleteSurveyAreasOfArea(database, area.getId());
            DbQueries.deleteAreaById(database, area.getId());
            // An empty icon string means the area has no file to remove.
            if (!area.getIcon().equals("")) {
                filesToDelete.add(area.getIcon());
            }

            // These failure paths return null without logging. The listener only sees the null
            // area.
            if (!DbQueries.deleteAreaMeasurements(database, area)) {
                database.endTransaction();
                return null;
            }
            if (!DbQueries.deleteAreaCalculatedValues(database, area)) {
                database.endTransaction();
                return null;
            }
            // Files are removed only after every database delete has succeeded, so an aborted
            // deletion keeps the icon. The return value of File.delete is ignored.
            for (String fname : filesToDelete) {
                File fileDelete = new File(fname);
                fileDelete.delete();
            }

            database.setTransactionSuccessful();
            database.endTransaction();

            return area;
        }

        @Override
        public void onPostExecute(ArItem area) {
            super.onPostExecute(area);
            notifyAreaDeleted(areaId, area, tag);
        }
    }

    /**
     * Deletes one leg by id and then runs the same chain of orphan sweeps as a route clear, so
     * that leg's dependent rows go with it.
     */
    public class DeleteLegTask extends AsyncTask<Leg, Void, Leg> {

        public long legId;

        public Context context;

        public String tag;

        public DeleteLegTask(long legId, Context context, String tag) {
            this.legId = legId;
            this.context = context;
            this.tag = tag;
        }

        @Override
        public Leg doInBackground(Leg... legs) {
            Leg leg = legs[0];
            if (leg == null) {
                Log.e("MobileTopographerGIS", "DataManager deleteLeg_AT doInBackground(): {" + tag + "} Cannot delete a null leg. Deletion ABORTED!");
                return null;
            }

            database.beginTransaction();

            // This delete has no success check. The sweeps below depend on it having removed the
            // leg, since rows are only swept once their owner is gone. Its route link goes with
            // it, or a later leg given the same id would be listed twice.
            DbQueries.deleteLegById(database, leg.getId());
            database.delete("rou_leg", "leg_id = ?", new String[]{String.valueOf(leg.getId())});

            try {
                DbQueries.deleteOrphanLegMeas(database);
            } catch (SQLException e) {
                Log.e("MobileTopographerGIS", "DataManager deleteLeg_AT doInBackground(): " + e.getMessage());
                database.endTransaction();
                return null;
            }
            try {
                DbQueries.deleteOrphanLmeasPoints(database);
            } catch (SQLException e) {
                Log.e("MobileTopographerGIS", "DataManager deleteLeg_AT doInBackground(): " + e.getMessage());
                database.endTransaction();
                return null;
            }
            try {
                DbQueries.deleteOrphanLegRefs(database);
            } catch (SQLException e) {
                Log.e("MobileTopographerGIS", "DataManager deleteLeg_AT doInBackground(): " + e.getMessage());
                database.endTransaction();
                return null;
            }
            try {
                DbQueries.deleteOrphanLrefPoints(database);
            } catch (SQLException e) {
                Log.e("MobileTopographerGIS", "DataManager deleteLeg_AT doInBackground(): " + e.getMessage());
                database.endTransaction();
                return null;
            }

            database.setTransactionSuccessful();
            database.endTransaction();

            return leg;
        }

        @Override
        public void onPostExecute(Leg leg) {
            super.onPostExecute(leg);
            notifyLegDeleted(legId, leg, tag);
        }
    }

    /**
     * Deletes a route row, its legs, every row left ownerless by that, and then its icon file. The
     * result is the route on success and null on failure.
     */
    public class DeleteRouteTask extends AsyncTask<Route, Void, Route> {

        public long routeId;

        public Context context;

        public String tag;

        public DeleteRouteTask(long r_id, Context context, String tag) {
            this.routeId = r_id;
            this.context = context;
            this.tag = tag;
        }

        @Override
        public Route doInBackground(Route... routes) {
            Route route = routes[0];
            if (route == null) {
                Log.e("MobileTopographerGIS", "DataManager deleteRoute_AT doInBackground(): {" + tag + "} Cannot delete a null route. Deletion ABORTED!");
                return null;
            }

            database.beginTransaction();
            ArrayList<String> filesToDelete = new ArrayList<>();

            // The route row is deleted before its legs. Both deletes share one transaction, so a
            // failure further on restores both.
            DbQueries.deleteRouteById(database, route.getId());
            if (!route.getIcon().equals("")) {
                filesToDelete.add(route.getIcon());
            }

            if (!DbQueries.deleteRouteLegs(database, route)) {
                database.endTransaction();
                return null;
            }
            try {
                DbQueries.deleteOrphanLegMeas(database);
            } catch (SQLException e) {
                Log.e("MobileTopographerGIS", "DataManager deleteRoute_AT doInBackground(): " + e.getMessage());
                database.endTransaction();
                return null;
            }
            try {
                DbQueries.deleteOrphanLmeasPoints(database);
            } catch (SQLException e) {
                Log.e("MobileTopographerGIS", "DataManager deleteRoute_AT doInBackground(): " + e.getMessage());
                database.endTransaction();
                return null;
            }
            try {
                DbQueries.deleteOrphanLegRefs(database);
            } catch (SQLException e) {
                Log.e("MobileTopographerGIS", "DataManager deleteRoute_AT doInBackground(): " + e.getMessage());
                database.endTransaction();
                return null;
            }
            try {
                DbQueries.deleteOrphanLrefPoints(database);
            } catch (SQLException e) {
                Log.e("MobileTopographerGIS", "DataManager deleteRoute_AT doInBackground(): " + e.getMessage());
                database.endTransaction();
                return null;
            }

            // The icon is removed only after all database steps have succeeded. An empty icon
            // string skips this step.
            for (String fname : filesToDelete) {
                File fileDelete = new File(fname);
                fileDelete.delete();
            }

            database.setTransactionSuccessful();
            database.endTransaction();

            return route;
        }

        @Override
        public void onPostExecute(Route route) {
            super.onPostExecute(route);
            notifyRouteDeleted(routeId, route, tag);
        }
    }

    /**
     * Builds a tree of every survey and its subsurveys with their entities. Entities already in
     * the target survey are marked disabled, and branches with nothing in them are pruned.
     */
    public class GetCandidateEntitiesTask extends AsyncTask<SurveyUnit, Void, Survey> {

        public final ArrayList<Long> includedIds = new ArrayList<>();
        public final long surveyId;
        public SurveyUnit survey;
        public final String tag;

        public GetCandidateEntitiesTask(long surveyId, String tag) {
            this.surveyId = surveyId;
            this.tag = tag;
        }

        @Override
        public Survey doInBackground(SurveyUnit... surveys) {
            SurveyUnit survey = surveys[0];
            // Stored before the null check so that onPostExecute reports the same survey, null
            // included. loadDetails reads this field, so it must be set before the tree is built.
            this.survey = survey;
            if (survey == null) {
                Log.e("MobileTopographerGIS", "DataManager getCandidateEntities_AT doInBackground(): {" + tag + "} Cannot get the candidateEntities of a null survey. ABORTED!");
                return null;
            }

            ArrayList<SurveyUnit> surveys2;
            surveys2 = new ArrayList<>();
            Survey entityObj = new Survey();
            DbQueries.fillSurveyList(database, surveys2, null);

            for (SurveyUnit s : surveys2) {
                entityObj.getSubsurveys().add(new Survey(s, null, null, null, true));
            }
            for (Survey s : entityObj.getSubsurveys()) {
                loadDetails(s);
            }
            // Pruning must follow the full recursive load, and marking must follow pruning, so
            // that enabled flags are only set on nodes that are kept.
            entityObj.normalizeIds();
            pruneEmpty(entityObj);
            markSelected(entityObj);

            return entityObj;
        }

        /**
         * Recursively fills entities and subsurveys under sampleObj. There is no guard against a
         * survey that contains itself, directly or deeper down.
         */
        public void loadDetails(Survey sampleObj) {
            sampleObj.setEntities(DbQueries.loadEntitiesOfSurvey(database, sampleObj.getSurveyInfo().getId(), true));
            // Only the first node in the tree with the target survey's id fills includedIds. The
            // size check stops later copies of that survey from adding duplicates. If that survey
            // has no entities, the list stays empty and a later copy may try again with the same
            // empty result.
            if ((sampleObj.getSurveyInfo().getId() == survey.getId()) && (includedIds.size() == 0)) {
                for (SurveyEntity e : sampleObj.getEntities()) {
                    includedIds.add(e.getEntity().getId());
                }
            }
            sampleObj.setSubsurveys(DbQueries.loadSubsurveyNodesOfSurvey(database, sampleObj.getSurveyInfo().getId()));

            for (Survey s : sampleObj.getSubsurveys()) {
                loadDetails(s);
            }
        }

        /**
         * Post-order: children are marked before their enabled flag is read. An entity is enabled
         * only if it is not already in the target survey. A node is enabled if any child or entity
         * is enabled. For example, with entities {1, 2} and includedIds {1}, entity 2 stays
         * enabled, so the node is enabled. A node with no children and no entities ends up
         * disabled.
         */
        public void markSelected(Survey s) {
            // Despite its name, this stays true only while every child and entity seen so far is
            // disabled.
            boolean anyNonSelected = true;

            for (Survey subsurvey : s.getSubsurveys()) {
                markSelected(subsurvey);
                anyNonSelected &= !subsurvey.isShow();
            }

            for (SurveyEntity elem : s.getEntities()) {
                elem.setShow(!includedIds.contains(elem.getEntity().getId()));
                anyNonSelected &= !elem.isShow();
            }

            s.setShow(!anyNonSelected);
        }

        @Override
        public void onPostExecute(Survey entityObj) {
            super.onPostExecute(entityObj);
            notifyCandidateEntitiesLoaded(surveyId, survey, entityObj, tag);
        }

        /**
         * Removes any children from the topography if they don't contain any entity or subsurvey.
         *
         * @param source Source topographic structure to this task.
         */
        public void pruneEmpty(Survey source) {
            // Depth-first, so a child whose own subsurveys were all pruned is then itself removed.
            // The i-- keeps the next sibling from being skipped after a removal shifts the list.
            for (int i = 0; i < source.getSubsurveys().size(); i++) {
                pruneEmpty(source.getSubsurveys().get(i));
                if ((source.getSubsurveys().get(i).countSubsurveysDeep() == 0) && (source.getSubsurveys().get(i).countEntities() == 0)) {
                    source.getSubsurveys().remove(i);
                    i--;
                }
            }
        }
    }

    /**
     * Lists surveys that could become subsurveys of the given survey. Its parent surveys are
     * removed from the list. Its existing subsurveys are kept but disabled.
     */
    public class GetCandidateSubsurveysTask extends AsyncTask<SurveyUnit, Void, Survey> {

        public SurveyUnit survey;
        public ArrayList<SurveyUnit> candidates = new ArrayList<>();
        public long surveyId;
        public String tag;

        public GetCandidateSubsurveysTask(long surveyId, String tag) {
            this.surveyId = surveyId;
            this.tag = tag;
        }

        @Override
        public Survey doInBackground(SurveyUnit... surveys) {
            SurveyUnit survey = surveys[0];
            this.survey = survey;
            if (survey == null) {
                Log.e("MobileTopographerGIS", "DataManager getCandidateSubsurveys_AT doInBackground(): {" + tag + "} Cannot get the candidate subsurveys of a null survey. ABORTED!");
                return null;
            }

            Survey entityObj = new Survey();
            ArrayList<Long> argList = new ArrayList<>();
            // At this point argList holds only the survey's own id for fillSurveyList. It is then
            // reused for parent ids and later for subsurvey ids, and is cleared before each reuse.
            argList.add(survey.getId());

            candidates.clear();
            DbQueries.fillSurveyList(database, candidates, argList);
            for (SurveyUnit s : candidates) {
                entityObj.getSubsurveys().add(new Survey(s, null, null, null, true));
            }
            argList.clear();
            DbQueries.collectParentSurveys(database, survey.getId(), argList);

            // Walks backwards so removals don't shift the entries still to be checked
            for (int j = entityObj.countSubsurveys() - 1; j >= 0; j--) {
                if (argList.contains(entityObj.getSubsurveys().get(j).getSurveyInfo().getId())) {
                    entityObj.getSubsurveys().remove(j);
                }
            }

            argList.clear();
            DbQueries.collectSubsurveys(database, survey.getId(), argList);

            for (Survey s : entityObj.getSubsurveys()) {
                if (argList.contains(s.getSurveyInfo().getId())) {
                    s.setShow(false);
                }
            }
            entityObj.normalizeIds();
            // Cleared once the Sample tree has been built, so the field does not keep the survey
            // list after the task ends.
            candidates.clear();
            return entityObj;
        }

        @Override
        public void onPostExecute(Survey result) {
            super.onPostExecute(result);

            notifyCandidateSubsurveysLoaded(surveyId, survey, result, tag);
        }
    }

    /**
     * Links an existing entity to a survey and marks the survey as modified, all in one database
     * transaction.
     */
    public class AddEntityTask extends AsyncTask <Entity,Void,Entity> {

        public long parentId;
        public Context context;
        public SurveyUnit survey;
        public Attribute entityHolder;
        public String tag;

        public AddEntityTask(final long parentId,final Context context,final SurveyUnit survey,
                             final Attribute entityHolder,final String tag)
        {

            this.parentId=parentId;
            this.context=context;
            this.survey=survey;
            this.entityHolder=entityHolder;
            // The caller's Attribute is itself modified here, so the survey is set on it even if
            // the task never runs.
            this.entityHolder.setParent(survey);
            this.tag=tag;

        }
 
        @Override
        public Entity doInBackground(Entity... params) {

            final Entity entity=params[0];

            entityHolder.setChild(entity);

            // The pre-check runs before beginTransaction, so a rejected entity opens no
            // transaction.
            if(!DbQueries.addEntityPreCheck(database,entityHolder)) {
                Log.e("MobileTopographerGIS","DataManager addEntity_AT doInBackground(): {"+tag+"} Entity didn't pass preCheck. Addition ABORTED!");
                return null;
            }

            // From here on, every failure path calls endTransaction without
            // setTransactionSuccessful, which rolls back the link and the timestamp together.
            database.beginTransaction();

            // Try storing link to survey
            entityHolder.setId(DbQueries.insertSurveyEntityLink(database,entityHolder));

            // The code treats -1 from the insert as failure.
            if(entityHolder.getId()==-1L) {
                Log.e("MobileTopographerGIS","DataManager addEntity_AT doInBackground(): {"+tag+"} Error adding entity to survey!");
                database.endTransaction();
                return null;
            }

            // Update modified timestamp of the survey
            if(!DbQueries.updateSurveyModifiedOf(database,survey,System.currentTimeMillis())) {
                Log.e("MobileTopographerGIS","DataManager addEntity_AT doInBackground(): {"+tag+"} Cannot update modified field of the survey!");
                database.endTransaction();
                return null;
            }

            // Must come before endTransaction; without it the transaction rolls back even when
            // every step worked.
            database.setTransactionSuccessful();
            database.endTransaction();

            return entity;

        }

        @Override
        public void onPostExecute(final Entity entity) {

            super.onPostExecute(entity);

            // Runs on the UI thread. Entity is null whenever the pre-check or any step failed, so
            // listeners must accept null.
            notifyEntityAdded(parentId,entity,entityHolder,tag);

        }
        
    }

    /**
     * Creates a new entity record that is linked to the original's shapes, then attaches it to the
     * survey, all in one transaction.
     */
    public class CreateLinkcopyTask2 extends AsyncTask <Entity,Void,Entity> {

        public long parentId;
        public Context context;
        public SurveyUnit survey;
        public Attribute entityHolder;
        public String tag;

        public CreateLinkcopyTask2(final long parentId,final Context context,final SurveyUnit survey,
                                   final Attribute entityHolder,final String tag)
        {

            this.parentId=parentId;
            this.context=context;
            this.survey=survey;
            this.entityHolder=entityHolder;
            this.entityHolder.setParent(survey);
            this.tag=tag;

        }

        @Override
        public Entity doInBackground(final Entity ... params) {

            final Entity entity=params[0];

            // The id stays -1 until insertEntityRecord assigns one. The name gets the localized
            // copy word in brackets, e.g. "Road" becomes "Road (" + copy string + ")". The
            // original's settings object is passed to the copy as it is.
            Entity linkcopy=new Entity(-1L,entity.getType(),entity.getLabel()+" ("+context.getResources().getString(R.string.copy)+")",entity.getNotes());

            entityHolder.setChild(linkcopy);

            // This pre-check takes no database and sees the copy with id -1, before anything is
            // written.
            if(!DbQueries.createEntityPreCheck(entityHolder)) {
                Log.e("MobileTopographerGIS","DataManager createEntityLinkcopy_AT doInBackground(): {"+tag+"} Linkcopy didn't pass preCheck. Creation ABORTED!");
                return null;
            }

            database.beginTransaction();

            // Append copy into entity table
            // Have to do it first, because linkcopy's id is needed below
            linkcopy.setId(DbQueries.insertEntityRecord(database,linkcopy));

            if(linkcopy.getId()==-1L) {
                Log.e("MobileTopographerGIS","DataManager createEntityLinkcopy_AT doInBackground(): {"+tag+"} Error creating new linkcopy record!");
                database.endTransaction();
                return null;
            }

            // The holder must refer to the copy, now carrying its assigned id, before the survey
            // link is written from it.
            entityHolder.setChild(linkcopy);

            // Link the shapes of the original to the new entity id
            if(!DbQueries.copyEntityShapeLinks(database,entity.getId(),linkcopy.getId())) {
                Log.e("MobileTopographerGIS","DataManager createEntityLinkcopy_AT doInBackground(): {"+tag+"} Error storing shapes to the new linkcopy!");
                database.endTransaction();
                return null;
            }

            // Try storing link to survey
            entityHolder.setId(DbQueries.insertSurveyEntityLink(database,entityHolder));

            if(entityHolder.getId()==-1L) {
                Log.e("MobileTopographerGIS","DataManager createEntityLinkcopy_AT doInBackground(): {"+tag+"} Error adding entity to survey!");
                database.endTransaction();
                return null;
            }

            database.setTransactionSuccessful();
            database.endTransaction();

            // Returns the copy, not the original, so listeners receive the new record.
            return linkcopy;

        }

        @Override
        public void onPostExecute(final Entity entity) {

            super.onPostExecute(entity);

            notifyEntityAdded(parentId,entity,entityHolder,tag);

        }

    }

    /**
     * Like the linkcopy task, but the original's shapes are copied through copyShapesOfEntity
     * rather than linked, which can also record file operations.
     */
    public class CreateFullcopyTask2 extends AsyncTask <Entity,Void,Entity> {

        public long parentId;
        public Context context;
        public SurveyUnit survey;
        public Attribute entityHolder;
        public String tag;

        public CreateFullcopyTask2(final long parentId,final Context context,final SurveyUnit survey,
                                   final Attribute entityHolder,final String tag)
        {

            this.parentId=parentId;
            this.context=context;
            this.survey=survey;
            this.entityHolder=entityHolder;
            this.entityHolder.setParent(survey);
            this.tag=tag;

        }

        @Override
        public Entity doInBackground(final Entity ... params) {

            final Entity entity=params[0];

            final Entity fullcopy=new Entity(-1L,entity.getType(),entity.getLabel()+" ("+context.getResources().getString(R.string.copy)+")",entity.getNotes());

            entityHolder.setChild(fullcopy);

            if(!DbQueries.createEntityPreCheck(entityHolder)) {
                Log.e("MobileTopographerGIS","DataManager createEntityFullcopy_AT doInBackground(): {"+tag+"} Fullcopy didn't pass preCheck. Creation ABORTED!");
                return null;
            }

            database.beginTransaction();

            // Collects the file work recorded while copying shapes. It is applied only on the
            // shape-copy failure path below.
            final ArrayList fileOperations=new ArrayList();

            // Append copy into entity table
            // Have to do it first, because fullcopy's id is needed below
            fullcopy.setId(DbQueries.insertEntityRecord(database,fullcopy));

            if(fullcopy.getId()==-1L) {
                Log.e("MobileTopographerGIS","DataManager createEntityFullcopy_AT doInBackground(): {"+tag+"} Error creating new fullcopy record!");
                database.endTransaction();
                return null;
            }

            entityHolder.setChild(fullcopy);

            // Copy the shapes of the original to the fullcopy
            if(!DbQueries.copyShapesFromEntityToEntity(context,database,entity,fullcopy,fileOperations)) {
                Log.e("MobileTopographerGIS","DataManager createEntityFullcopy_AT doInBackground(): {"+tag+"} Error copying shapes to the new fullcopy!");
                // File operations are applied before the rollback, while the database records are
                // still in the open transaction.
                DbQueries.restoreMovedFiles(fileOperations);
                database.endTransaction();
                return null;
            }

            // Try storing link to survey
            entityHolder.setId(DbQueries.insertSurveyEntityLink(database,entityHolder));

            if(entityHolder.getId()==-1L) {
                Log.e("MobileTopographerGIS","DataManager createEntityFullcopy_AT doInBackground(): {"+tag+"} Error adding entity to survey!");
                DbQueries.restoreMovedFiles(fileOperations);
                database.endTransaction();
                return null;
            }

            database.setTransactionSuccessful();
            database.endTransaction();

            return fullcopy;

        }

        @Override
        public void onPostExecute(final Entity entity) {

            super.onPostExecute(entity);

            notifyEntityAdded(parentId,entity,entityHolder,tag);

        }

    }

    /**
     * Builds a tree of all surveys whose entity links have the same type as the given entity. Each
     * shape is flagged as a candidate unless it already belongs to that entity.
     */
    public class CandidateShapesTask extends AsyncTask <Entity,Void,Survey> {

        public final long surveyId;
        public final String tag;
        public Entity entity;

        public final ArrayList<Long> selectedIds=new ArrayList<Long>();
        public final ArrayList<Long> excludedIds=new ArrayList<Long>();

        public CandidateShapesTask(final long surveyId,final String tag)
        {

            this.surveyId=surveyId;
            this.tag=tag;

        }

        /**
         * Only types 1 to 4 can match. Any other type, type 0 included, matches nothing, not even
         * itself.
         */
        public boolean sameEntityType(Entity first,Entity second) {

            switch(first.getType()) {
                case(1):
                    return second.getType()==1;
                case(2):
                    return second.getType()==2;
                case(3):
                    return second.getType()==3;
                case(4):
                    return second.getType()==4;
            }

            return false;

        }

        /**
         * Prunes and flags the tree in place. Plans are dropped. Subsurveys left empty are
         * removed. Links of another type or with no shapes are removed. A survey is flagged as a
         * candidate when a subsurvey or a shape link still offers something.
         */
        public void filterShapes(Survey survey)
        {
            survey.getAreas().clear();

            // Handle sub surveys
            boolean notAnyObSubsurveyHasSomethingCandidate=true;
            boolean notAnyObShapeHasSomethingCandidate=true;

            // Iterates backwards so removing index j never skips the next element.
            for(int j=survey.getSubsurveys().size()-1;j>=0;--j) {
                filterShapes((Survey)survey.getSubsurveys().get(j));
                if(((Survey)survey.getSubsurveys().get(j)).isEmpty()) {
                    survey.getSubsurveys().remove(j);
                }else {
                    notAnyObSubsurveyHasSomethingCandidate&=!((Survey)survey.getSubsurveys().get(j)).isShow();
                }
            }

            // Handle entity links
            for(int j=survey.getEntities().size()-1;j>=0;--j) {
                if(!sameEntityType(entity,((SurveyEntity)survey.getEntities().get(j)).getEntity())) {
                    // Remove candidate link
                    survey.getEntities().remove(j);
                }else {
                    if(((SurveyEntity)survey.getEntities().get(j)).getShapeCount()==0) {
                        // There can be zero shapes
                        // Remove candidate link
                        survey.getEntities().remove(j);
                    }else {
                        boolean notAnyShapeHasSomethingCandidate=true;
                        // A shape is a candidate when its id is not among the entity's own shapes.
                        // E.g. shapes 5, 7, 9 with selectedIds [7] gives 5 and 9 as candidates,
                        // and the link is flagged because at least one shape is.
                        for(int i=((SurveyEntity)survey.getEntities().get(j)).getShapeCount()-1;i>=0;--i) {
                            ((PointGroupItem)((SurveyEntity)survey.getEntities().get(j)).getShapes().get(i)).setShow(!selectedIds.contains(((PointGroupItem)((SurveyEntity)survey.getEntities().get(j)).getShapes().get(i)).getShape().getId()));
                            notAnyShapeHasSomethingCandidate&=!((PointGroupItem)((SurveyEntity)survey.getEntities().get(j)).getShapes().get(i)).isShow();
                        }((SurveyEntity)survey.getEntities().get(j)).setShow(!notAnyShapeHasSomethingCandidate);
                        notAnyObShapeHasSomethingCandidate&=notAnyShapeHasSomethingCandidate;

                    }

                }
            }

            survey.setShow(!(notAnyObSubsurveyHasSomethingCandidate&&notAnyObShapeHasSomethingCandidate));

        }

        @Override
        public Survey doInBackground(Entity... params) {

            // Kept in a field because collectCandidateIds, sameEntityType via filterShapes, and
            // onPostExecute all read it.
            entity=params[0];

            if(entity==null) {
                Log.e("MobileTopographerGIS","DataManager getCandidateShapes_AT doInBackground(): {"+tag+"} Cannot get the candidateShapes of a null entity. ABORTED!");
                return null;
            }else if(entity.getType()==0) {
                Log.e("MobileTopographerGIS","DataManager getCandidateShapes_AT doInBackground(): {"+tag+"} Cannot get the candidateShapes of an ENTITY_UNKNOWN entity. ABORTED!");
                return null;
            }else {

                final ArrayList<SurveyUnit> surveyRecords=new ArrayList<SurveyUnit>();
                final Survey candidateShapes=new Survey();

                // Every survey record becomes a direct child of an empty root Survey. The tree
                // below each one is loaded by collectCandidateIds.
                DbQueries.fillSurveyList(database,surveyRecords,null);

                for(SurveyUnit surveyRecord:surveyRecords)
                    candidateShapes.getSubsurveys().add(new Survey(surveyRecord,null,null,null,true));

                // Find candidate links
                for(Survey childSurvey:(ArrayList<Survey>)candidateShapes.getSubsurveys())
                    collectCandidateIds(childSurvey);

                // Hide already added shapes
                filterShapes(candidateShapes);

                // Determine subsurveyHasSelected for obsurveys
                candidateShapes.updateSubsurveyFlags();

                return candidateShapes;
            }
        }

        /**
         * Loads, depth first, every entity link and its shapes for this survey, then its
         * subsurveys. Each survey's own links are handled before its children.
         */
        public void collectCandidateIds(Survey survey) {

            survey.setEntities(DbQueries.loadEntitiesOfSurvey(database,survey.getSurveyInfo().getId(),true));
            // Zoom "down" to find shape links!
            for(SurveyEntity link:(ArrayList<SurveyEntity>)survey.getEntities()) {

                link.setShapes(DbQueries.loadShapesOfEntity(database,link.getEntity().getId()));

                // Store the ids of the shapes already on this entity
                if(link.getEntity().getId()==entity.getId()&&selectedIds.size()==0) {
                    for(PointGroupItem pointgroupitem:(ArrayList<PointGroupItem>)link.getShapes()) {
                        selectedIds.add(pointgroupitem.getShape().getId());
                    }
                }
            }

            survey.setSubsurveys(DbQueries.loadSubsurveyNodesOfSurvey(database,survey.getSurveyInfo().getId()));
            for(Survey subsurvey:(ArrayList<Survey>)survey.getSubsurveys())
                collectCandidateIds(subsurvey);

        }

        @Override
        public void onPostExecute(final Survey newCandidateShapes) {

            super.onPostExecute(newCandidateShapes);

            notifyCandidateShapesLoaded(surveyId,newCandidateShapes,tag);

        }

    }

    /**
     * Same tree as the shapes task, one level deeper. Each point is a candidate unless it already
     * belongs to the given shape. Entity type is not filtered here.
     */
    public class CandidatePointsTask extends AsyncTask <Shape,Void,Survey> {

        public final long surveyId;
        public final String tag;
        public Shape shape;

        public final ArrayList<Long> selectedIds=new ArrayList<Long>();
        public final ArrayList<Long> excludedIds=new ArrayList<Long>();

        public CandidatePointsTask(final long surveyId,final String tag)
        {

            this.surveyId=surveyId;
            this.tag=tag;

        }

        /**
         * Shapes without points are removed. An entity link left with no shapes is removed. A
         * survey is a candidate when a subsurvey or a remaining link still offers an unselected
         * point.
         */
        public void filterPoints(Survey survey)
        {

            survey.getAreas().clear();

            // Handle sub surveys
            boolean notAnyObSubsurveyHasSomethingCandidate=true;
            boolean notAnyObShapeHasSomethingCandidate=true;

            for(int j=survey.getSubsurveys().size()-1;j>=0;--j) {
                filterPoints((Survey)survey.getSubsurveys().get(j));
                if(((Survey)survey.getSubsurveys().get(j)).isEmpty()) {
                    survey.getSubsurveys().remove(j);
                }else {
                    notAnyObSubsurveyHasSomethingCandidate&=!((Survey)survey.getSubsurveys().get(j)).isShow();
                }
            }

            // Handle entity links
            for(int j=survey.getEntities().size()-1;j>=0;--j) {

                boolean notAnyShapeHasSomethingCandidate=true;

                // Stays true only while every remaining shape of this link has all of its points
                // already selected. The link is a candidate exactly when this ends false.
                boolean allPointsSelected=true;
                for(int i=((SurveyEntity)survey.getEntities().get(j)).getShapeCount()-1;i>=0;--i) {

                    if(((PointGroupItem)((SurveyEntity)survey.getEntities().get(j)).getShapes().get(i)).getNumPoints()==0) {
                        ((SurveyEntity)survey.getEntities().get(j)).getShapes().remove(i);
                    }else {
                        boolean notAnyPointHasSomethingCandidate=true;
                        // E.g. points 11, 12 on a shape with selectedIds [11, 12] leave the shape
                        // not a candidate. Adding point 13 makes the shape a candidate and clears
                        // allPointsSelected.
                        for(int l=((PointGroupItem)((SurveyEntity)survey.getEntities().get(j)).getShapes().get(i)).getNumPoints()-1;l>=0;--l) {
                            ((ShapePoint)((PointGroupItem)((SurveyEntity)survey.getEntities().get(j)).getShapes().get(i)).getPoints().get(l)).setShow(!selectedIds.contains(((ShapePoint)((PointGroupItem)((SurveyEntity)survey.getEntities().get(j)).getShapes().get(i)).getPoints().get(l)).getPoint().getId()));
                            notAnyPointHasSomethingCandidate&=!((ShapePoint)((PointGroupItem)((SurveyEntity)survey.getEntities().get(j)).getShapes().get(i)).getPoints().get(l)).isShow();
                        }((PointGroupItem)((SurveyEntity)survey.getEntities().get(j)).getShapes().get(i)).setShow(!notAnyPointHasSomethingCandidate);
                        allPointsSelected&=notAnyPointHasSomethingCandidate;
                    }
                }if(((SurveyEntity)survey.getEntities().get(j)).getShapeCount()==0) {
                    // No shapes with points left: remove candidate link
                    survey.getEntities().remove(j);
                }else {
                    ((SurveyEntity)survey.getEntities().get(j)).setShow(!allPointsSelected);
                    notAnyShapeHasSomethingCandidate&=allPointsSelected;
                }
                // A removed link leaves notAnyShapeHasSomethingCandidate true, so it cannot make
                // the survey a candidate.
                notAnyObShapeHasSomethingCandidate&=notAnyShapeHasSomethingCandidate;
            }

            survey.setShow(!(notAnyObSubsurveyHasSomethingCandidate&&notAnyObShapeHasSomethingCandidate));

        }

        @Override
        public Survey doInBackground(Shape... params) {

            shape=params[0];

            if(shape==null) {
                Log.e("MobileTopographerGIS","DataManager getCandidatePoints_AT doInBackground(): {"+tag+"} Cannot get the candidatePoints of a null shape. ABORTED!");
                return null;

            }else if(shape.getType()==0) {
                Log.e("MobileTopographerGIS","DataManager getCandidatePoints_AT doInBackground(): {"+tag+"} Cannot get the candidatePoints of an SHAPE_UNKNOWN shape. ABORTED!");
                return null;

            }else if(shape.getType()==1&&DbQueries.loadPointsOfShape(database,shape.getId()).size()==1) {
                Log.e("MobileTopographerGIS","DataManager getCandidatePoints_AT doInBackground(): {"+tag+"} Cannot get the candidatePoints of an SHAPE_POINTSHAPE which already have one point. ABORTED!");
                return null;

            }else {

                final ArrayList<SurveyUnit> surveyRecords=new ArrayList<SurveyUnit>();
                final Survey candidatePoints=new Survey();

                DbQueries.fillSurveyList(database,surveyRecords,null);

                for(SurveyUnit surveyRecord:surveyRecords)
                    candidatePoints.getSubsurveys().add(new Survey(surveyRecord,null,null,null,true));

                // Find candidate links
                for(Survey childSurvey:(ArrayList<Survey>)candidatePoints.getSubsurveys())
                    collectCandidatePointIds(childSurvey);

                // Hide already added points
                filterPoints(candidatePoints);

                // Determine subsurveyHasSelected for obsurveys
                candidatePoints.updateSubsurveyFlags();

                return candidatePoints;

            }
        }

        /**
         * Loads the points of every shape of every entity in every survey, so cost grows with the
         * whole database.
         */
        public void collectCandidatePointIds(Survey survey) {

            survey.setEntities(DbQueries.loadEntitiesOfSurvey(database,survey.getSurveyInfo().getId(),true));

            for(SurveyEntity link:(ArrayList<SurveyEntity>)survey.getEntities()) {
                link.setShapes(DbQueries.loadShapesOfEntity(database,link.getEntity().getId()));
                for(PointGroupItem pointgroupitem:(ArrayList<PointGroupItem>)link.getShapes()) {

                    pointgroupitem.setPoints(DbQueries.loadPointsOfShape(database,pointgroupitem.getShape().getId()));

                    // Store the ids of the points already on this shape
                    if(pointgroupitem.getShape().getId()==shape.getId()&&selectedIds.size()==0) {

                        for(ShapePoint shapepoint:(ArrayList<ShapePoint>)pointgroupitem.getPoints()) {
                            selectedIds.add(shapepoint.getPoint().getId());
                        }
                    }
                }
            }

            survey.setSubsurveys(DbQueries.loadSubsurveyNodesOfSurvey(database,survey.getSurveyInfo().getId()));
            for(Survey subsurvey:(ArrayList<Survey>)survey.getSubsurveys())
                collectCandidatePointIds(subsurvey);

        }

        @Override
        public void onPostExecute(final Survey newCandidatePoints) {

            super.onPostExecute(newCandidatePoints);

            notifyCandidatePointsLoaded(surveyId,newCandidatePoints,tag);

        }

    }

    /**
     * Builds a survey tree of areas. Areas already in the given survey are not candidates, every
     * other area is.
     */
    public class CandidateAreasTask extends AsyncTask <SurveyUnit,Void,Survey> {

        public final long surveyId;
        public final String tag;
        public SurveyUnit survey;

        public final ArrayList<Long> selectedIds=new ArrayList<Long>();

        public CandidateAreasTask(final long surveyId,final String tag)
        {

            this.surveyId=surveyId;
            this.tag=tag;

        }

        @Override
        public Survey doInBackground(SurveyUnit... params) {

            // Kept in a field for collectAreaIds and onPostExecute.
            survey=params[0];

            if(survey==null) {
                Log.e("MobileTopographerGIS","DataManager getCandidateAreas_AT doInBackground(): {"+tag+"} Cannot get the candidateAreas of a null survey. ABORTED!");
                return null;
            }else {

                final ArrayList<SurveyUnit> surveyRecords=new ArrayList<SurveyUnit>();
                final Survey candidateAreas=new Survey();

                candidateAreas.setShow(true);
                DbQueries.fillSurveyList(database,surveyRecords,null);

                for(SurveyUnit surveyRecord:surveyRecords)
                    candidateAreas.getSubsurveys().add(new Survey(surveyRecord,null,null,null,true));

                // The steps below run in this order. Flags are set, then empty subsurveys are
                // pruned using each survey's own plans. Only then does the root receive every
                // area, and filtering runs last over the final tree.
                for(Survey childSurvey:(ArrayList<Survey>)candidateAreas.getSubsurveys())
                    collectAreaIds(childSurvey);

                // Determine subsurveyHasSelected for obsurveys
                candidateAreas.updateSubsurveyFlags();

                // Remove empty subsurveys
                removeEmptyNodes(candidateAreas);

                // Load all areas into the root
                setCandidateFlag(candidateAreas,true);

                // Hide already added areas
                filterAreas(candidateAreas);

                return candidateAreas;
            
            }
        }

        /**
         * Recurses before testing, so a subsurvey is judged after its own children have been
         * pruned. The node passed in is never removed, only its subsurveys.
         */
        public void removeEmptyNodes(Survey survey) {

            for(int i=0;i<survey.getSubsurveys().size();++i) {
                removeEmptyNodes((Survey)survey.getSubsurveys().get(i));
                if(((Survey)survey.getSubsurveys().get(i)).getAreas().size()==0&&((Survey)survey.getSubsurveys().get(i)).getSubsurveys().size()==0) {
                    survey.getSubsurveys().remove(i);
                    // Steps back after a removal so the element shifted into index i is not
                    // skipped.
                    --i;
                }
            }

        }

        /**
         * The first survey whose id equals the target survey's id fills selectedIds with its area
         * ids. Later matches are ignored once the list is non-empty.
         */
        public void collectAreaIds(Survey survey) {

            survey.setAreas(DbQueries.loadAreasOfSurveyDetailed(database,survey.getSurveyInfo().getId(),true));

            // If the main survey has anything in it, then remember their ids (already added)
            if(survey.getSurveyInfo().getId()==this.survey.getId()&&selectedIds.size()==0) {
                for(SurveyPlan surveyplan:(ArrayList<SurveyPlan>)survey.getAreas()) {
                    selectedIds.add(surveyplan.getArea().getId());
                }
            }

            survey.setSubsurveys(DbQueries.loadSubsurveyNodesOfSurvey(database,survey.getSurveyInfo().getId()));
            for(Survey subsurvey:(ArrayList<Survey>)survey.getSubsurveys())
                collectAreaIds(subsurvey);

        }
        
        /**
         * Replaces the root's plans with every area, loaded with the given flag. Any plans the
         * root had before are discarded.
         */
        public void setCandidateFlag(Survey root,boolean flag) {

            ((Survey)root).setAreas(DbQueries.loadUnassignedAreas(database,flag));

        }

        /**
         * An area is a candidate when its id is not in selectedIds. A survey is a candidate when
         * any subsurvey or plan is.
         */
        public void filterAreas(Survey survey) {
            
            boolean notAnyAreaHasSomething=true;
            
            // For obsurveys
            for(Survey subsurvey:(ArrayList<Survey>)survey.getSubsurveys()) {
                filterAreas(subsurvey);
                notAnyAreaHasSomething&=(!subsurvey.isShow());
            }
            
            // For plans
            for(SurveyPlan surveyplan:(ArrayList<SurveyPlan>)survey.getAreas()) {
                // E.g. areas 3, 4 with selectedIds [4] gives 3 as a candidate and 4 not, so the
                // survey is a candidate.
                surveyplan.setShow(!selectedIds.contains(surveyplan.getArea().getId()));
                notAnyAreaHasSomething&=!surveyplan.isShow();
            }
            
            survey.setShow(!notAnyAreaHasSomething);
            
        }

        @Override
        public void onPostExecute(final Survey newCandidateAreas) {

            super.onPostExecute(newCandidateAreas);

            notifyCandidateAreasLoaded(surveyId,survey,newCandidateAreas,tag);

        }

    }

    /***************************************
    ******************ENTITIES**************
    ***************************************/
    public class AddShapeTask extends AsyncTask<Shape, Void, Shape>             //a task that adds a new unique shape, connects it to an entity, and (if necessary) shifts the positions of the rest of the shapes
    {
        /**
         * Echoed unchanged to the listeners with the result.
         */
        public long timestamp;
        public Context context;
        public Entity entity;
        public PlacedEntity shape;
        public String label;
        /**
         * The link is bound to the entity here, before execution, so the pre-check and
         * loadEntityShapes see that entity.
         */
        public AddShapeTask(long _timestamp, Context _context, Entity _entity, PlacedEntity _shape, String _label) { timestamp = _timestamp; context = _context; entity = _entity; shape = _shape; shape.setParent(_entity); label = _label; }
        @Override public Shape doInBackground(Shape... _parameter)
        {
            // Exactly one Shape must be passed to execute; with none, this index throws. The link
            // holds the same object that is returned.
            Shape result = _parameter[0]; this.shape.setChild(result);

            // The pre-check runs before beginTransaction, so this early return has no transaction
            // to end.
            if(!DbQueries.addShapePreCheck(database, this.shape))
            {
                Log.e("MobileTopographerGIS", "DataManager addShape_AT doInBackground(): {"+label+"} Shape didn't pass preCheck. Addition ABORTED!");

                return null;
            }

            // From here on, every failure path calls endTransaction without
            // setTransactionSuccessful. SQLite then rolls back the position shift, the inserted
            // link and any survey stamps together, so nothing partial stays in the database.
            database.beginTransaction();

            //get the shapes of the entity in the array
            ArrayList entity_shapes = new ArrayList();
            // The loaded count decides the shift below. With 4 shapes at positions 0..3 and a new
            // link at position 1, positions 1..3 move by +1 to 2..4, which frees slot 1. A
            // position of 4 or more only appends and shifts nothing.
            DbQueries.loadEntityShapeLinks(database, entity_shapes, (Entity)shape.getParentBlock());

            //if the inserted position is not the last, shift the positions of the entity onward by one
            if(this.shape.getPosition()<entity_shapes.size())
                if(!DbQueries.shiftPositionsIntoEntity(database, this.entity, this.shape.getPosition(), entity_shapes.size()-1, +1))
                {
                    Log.e("MobileTopographerGIS", "DataManager addShape_AT doInBackground(): Error shifting shapes into entity from: "+this.shape.getPosition()+" to: "+(entity_shapes.size()-1)+" with: +1");

                    database.endTransaction();
                    return null;
                }

            //store the shape in the database, attach it to the entity
            shape.setId(DbQueries.insertEntityShapeLink(database, this.shape));
            // An id of -1 is treated as a failed insert. The shift already made is undone by the
            // rollback at endTransaction.
            if(shape.getId()==-1)
            {
                Log.e("MobileTopographerGIS", "DataManager addShape_AT doInBackground(): {"+label+"} Error adding shape to entity!");

                database.endTransaction();
                return null;
            }

            //get a list of all the surveys that contain the specific entity now
            ArrayList surveys = DbQueries.loadSurveysOfEntity(database, entity.getId());

            //set all of those surveys as modified
            SurveyUnit s;
            // Every survey holding the entity is stamped inside the same transaction, so a failure
            // on any one of them undoes the shape addition too. Each call reads the clock anew, so
            // the stamps can differ by a few milliseconds.
            for(int x=0; x<surveys.size(); ++x)
            {
                s = (SurveyUnit)surveys.get(x);
                if(!DbQueries.updateSurveyModifiedOf(database, s, System.currentTimeMillis()))
                {
                    Log.e("MobileTopographerGIS", "DataManager addShape_AT doInBackground(): {"+label+"} Cannot update modified field of the survey: "+s.getLabel()+"!");

                    database.endTransaction();
                    return null;
                }
            }

            // setTransactionSuccessful must come before endTransaction, or ending the transaction
            // rolls it back instead of committing.
            database.setTransactionSuccessful();
            database.endTransaction();

            return result;
        }
        /**
         * Runs on the main thread. Listeners receive null when the background work aborted,
         * together with the link as it was prepared.
         */
        @Override public void onPostExecute(Shape _result)
        {
            super.onPostExecute(_result);
            notifyShapeAdded(timestamp, _result, shape, label);
        }
    }

    /**
     * Creates a new shape record named after the base plus the localized copy suffix. It gives the
     * record the base's points through copyShapePoints, which receives only the two ids and no
     * file list. It then attaches the record to the entity at the link's position.
     */
    public class CreateShapeLinkcopyTask extends AsyncTask<Shape, Void, Shape>
    {
        public long timestamp;
        public Context context;
        public Entity entity;
        public PlacedEntity shape;
        public String label;
        public CreateShapeLinkcopyTask(long _timestamp, Context _context, Entity _entity, PlacedEntity _shape, String _label) { timestamp = _timestamp; context = _context; entity = _entity; shape = _shape; shape.setParent(_entity); label = _label; }
        @Override public Shape doInBackground(Shape... _parameter)
        {
            //keep a reference of the base shape
            Shape base = _parameter[0];

            //create the linkcopy shape
            Shape linkcopy = new Shape(-1, base.getType(), base.getLabel()+" ("+context.getResources().getString(R.string.copy)+")", base.getNotes());
            // The copy keeps id -1 until insertShapeRecord assigns one. It is put on the link now
            // so the pre-check judges the copy.
            this.shape.setChild(linkcopy);

            //get the shapes of the entity in the array
            ArrayList entity_shapes = new ArrayList();
            // Loaded before the pre-check, which needs the current list. The transaction starts
            // only afterwards, so this read is outside it.
            DbQueries.loadEntityShapeLinks(database, entity_shapes, (Entity)this.shape.getParentBlock());

            if(!DbQueries.createShapePreCheck(database, entity_shapes, this.shape))
            {
                Log.e("MobileTopographerGIS", "DataManager createShapeLinkcopy_AT doInBackground(): {"+label+"} Linkcopy didn't pass preCheck. Creation ABORTED!");

                return null;
            }

            // Every failure below ends the transaction unmarked. This rolls back the shape record,
            // the copied points and the shift together.
            database.beginTransaction();

            //store the shape in the database
            linkcopy.setId(DbQueries.insertShapeRecord(database, linkcopy));
            if(linkcopy.getId()==-1)
            {
                Log.e("MobileTopographerGIS", "DataManager createShapeLinkcopy_AT doInBackground(): {"+label+"} Error creating new linkcopy record!");

                database.endTransaction();
                return null;
            }

            //the temporary shape is ready to be linked
            this.shape.setChild(linkcopy);

            //at the point of the new linkcopy everything stands identical
            //link the new shape to the loaded collection of points
            if(!DbQueries.copyShapePointLinks(database, base.getId(), linkcopy.getId()))
            {
                Log.e("MobileTopographerGIS", "DataManager createShapeLinkcopy_AT doInBackground(): {"+label+"} Error storing points to the new linkcopy!");

                database.endTransaction();
                return null;
            }

            //if the inserted position is not the last, shift the positions of the entity onward by one
            if(this.shape.getPosition()<entity_shapes.size())
                if(!DbQueries.shiftPositionsIntoEntity(database, this.entity, this.shape.getPosition(), entity_shapes.size()-1, +1))
                {
                    Log.e("MobileTopographerGIS", "DataManager createShapeLinkcopy_AT doInBackground(): Error shifting shapes into entity from: "+this.shape.getPosition()+" to: "+(entity_shapes.size()-1)+" with: +1");

                    database.endTransaction();
                    return null;
                }

            //store the shape in the database, attach it to the entity
            this.shape.setId(DbQueries.insertEntityShapeLink(database, this.shape));
            if(this.shape.getId()==-1)
            {
                Log.e("MobileTopographerGIS", "DataManager createShapeLinkcopy_AT doInBackground(): {"+label+"} Error adding shape to entity!");

                database.endTransaction();
                return null;
            }

            database.setTransactionSuccessful();
            database.endTransaction();

            // Listeners get the new copy, not the base.
            return linkcopy;
        }
        @Override public void onPostExecute(Shape _result)
        {
            super.onPostExecute(_result);
            notifyShapeAdded(timestamp, _result, shape, label);
        }
    }

    /**
     * Same steps as the link copy. Here copyPointsOfShape also gets the context and a file list,
     * so the copied points can carry files of their own.
     */
    public class CreateShapeFullcopyTask extends AsyncTask<Shape, Void, Shape>
    {
        public long timestamp;
        public Context context;
        public Entity entity;
        public PlacedEntity shape;
        public String label;
        public CreateShapeFullcopyTask(long _timestamp, Context _context, Entity _entity, PlacedEntity _shape, String _label) { timestamp = _timestamp; context = _context; entity = _entity; shape = _shape; shape.setParent(_entity); label = _label; }
        @Override public Shape doInBackground(Shape... _parameter)
        {
            //keep a reference of the base shape
            Shape base = _parameter[0];

            //create the fullcopy shape
            Shape fullcopy = new Shape(-1, base.getType(), base.getLabel()+" ("+context.getResources().getString(R.string.copy)+")", base.getNotes());
            this.shape.setChild(fullcopy);

            //get the shapes of the entity in the array
            ArrayList entity_shapes = new ArrayList();
            DbQueries.loadEntityShapeLinks(database, entity_shapes, (Entity)shape.getParentBlock());

            if(!DbQueries.createShapePreCheck(database, entity_shapes, this.shape))
            {
                Log.e("MobileTopographerGIS", "DataManager createShapeFullcopy_AT doInBackground(): {"+label+"} Fullcopy didn't pass preCheck. Creation ABORTED!");

                return null;
            }

            database.beginTransaction();

            // Collects the file operations recorded while points are copied. A database rollback
            // cannot undo files, so after a failed copy this list is passed to
            // applyFileOperations.
            ArrayList files = new ArrayList();

            //store the shape in the database
            fullcopy.setId(DbQueries.insertShapeRecord(database, fullcopy));
            if(fullcopy.getId()==-1)
            {
                Log.e("MobileTopographerGIS", "DataManager createShapeFullcopy_AT doInBackground(): {"+label+"} Error creating new fullcopy record!");

                database.endTransaction();
                return null;
            }

            //the temporary shape is ready to be linked
            shape.setChild(fullcopy);

            //at the point of the new fullcopy everything stands identical
            //clone the points of the shape and attach them to the new shape
            if(!DbQueries.copyPointsFromShapeToShape(context, database, base, fullcopy, files))
            {
                Log.e("MobileTopographerGIS", "DataManager createShapeFullcopy_AT doInBackground(): {"+label+"} Error copying points to the new fullcopy!");

                DbQueries.restoreMovedFiles(files);
                database.endTransaction();
                return null;
            }

            //if the inserted position is not the last, shift the positions of the entity onward by one
            if(this.shape.getPosition()<entity_shapes.size())
                if(!DbQueries.shiftPositionsIntoEntity(database, entity, this.shape.getPosition(), entity_shapes.size()-1, +1))
                {
                    Log.e("MobileTopographerGIS", "DataManager createShapeFullcopy_AT doInBackground(): Error shifting shapes into entity from: "+this.shape.getPosition()+" to: "+(entity_shapes.size()-1)+" with: +1");

                    DbQueries.restoreMovedFiles(files);
                    database.endTransaction();
                    return null;
                }

            //store the shape in the database, attach it to the entity
            shape.setId(DbQueries.insertEntityShapeLink(database, this.shape));
            if(shape.getId()==-1)
            {
                Log.e("MobileTopographerGIS", "DataManager createShapeFullcopy_AT doInBackground(): {"+label+"} Error adding shape to entity!");

                DbQueries.restoreMovedFiles(files);
                database.endTransaction();
                return null;
            }

            database.setTransactionSuccessful();
            database.endTransaction();

            return fullcopy;
        }
        @Override public void onPostExecute(Shape _result)
        {
            super.onPostExecute(_result);
            notifyShapeAdded(timestamp, _result, shape, label);
        }
    }

    /**
     * Same pattern as adding a shape, applied to points within one shape.
     */
    public class AddPointTask extends AsyncTask<Point2, Void, Point2>             //a task that adds a new unique point, connects it to a shape, and (if necessary) shifts the positions of the rest of the points
    {
        public long timestamp;
        public Context context;
        public Shape shape;
        public ShapePointLink point;
        public String label;
        public AddPointTask(long _timestamp, Context _context, Shape _shape, ShapePointLink _point, String _label) { timestamp = _timestamp; context = _context; shape = _shape; point = _point; point.setParent(_shape); label = _label; }
        @Override public Point2 doInBackground(Point2... _parameter)
        {
            // Exactly one Point3 must be passed to execute.
            Point2 result = _parameter[0];
            point.setChild(result);

            if(!DbQueries.addPointPreCheck(database, point))
            {
                Log.e("MobileTopographerGIS", "DataManager addPoint_AT doInBackground(): {"+label+"} Point didn't pass preCheck. Addition ABORTED!");

                return null;
            }

            database.beginTransaction();

            //get the points of the shape in the array
            ArrayList shape_points = new ArrayList();
            // With 3 points at positions 0..2 and an insert at 0, positions 0..2 shift to 1..3. An
            // insert at 3 or beyond appends without shifting.
            DbQueries.loadShapePointLinks(database, shape_points, (Shape)point.getParent());

            //if the inserted position is not the last, shift the positions of the shape onward by one
            if(point.getPosition()<shape_points.size())
                if(!DbQueries.shiftPositionsIntoShape(database, shape, point.getPosition(), shape_points.size()-1, +1))
                {
                    Log.e("MobileTopographerGIS", "DataManager addPoint_AT doInBackground(): Error shifting points into shape from: "+point.getPosition()+" to: "+(shape_points.size()-1)+" with: +1");

                    database.endTransaction();
                    return null;
                }

            //store the point in the database, attach it to the shape
            point.setId(DbQueries.insertShapePointLink(database, point));
            if(point.getId()==-1)
            {
                Log.e("MobileTopographerGIS", "DataManager addPoint_AT doInBackground(): {"+label+"} Error adding point to shape!");

                database.endTransaction();
                return null;
            }

            //get a list of all the surveys to which the specific shape belongs now
            ArrayList surveys = DbQueries.loadSurveysOfShape(database, shape.getId());

            //set all of those surveys as modified
            SurveyUnit s;
            // Every survey containing the shape is stamped inside the transaction, so one failed
            // stamp undoes the point addition.
            for(int x=0; x<surveys.size(); ++x)
            {
                s = (SurveyUnit)surveys.get(x);
                if(!DbQueries.updateSurveyModifiedOf(database, s, System.currentTimeMillis()))
                {
                    Log.e("MobileTopographerGIS", "DataManager addPoint_AT doInBackground(): {"+label+"} Cannot update modified field of the survey: "+s.getLabel()+"!");

                    database.endTransaction();
                    return null;
                }
            }

            database.setTransactionSuccessful();
            database.endTransaction();

            return result;
        }
        @Override public void onPostExecute(Point2 _result)
        {
            super.onPostExecute(_result);
            notifyPointAdded(timestamp, _result, point, label);
        }
    }

    /**
     * Builds a new point that repeats every field of the base, including its picture, under the
     * base label plus the localized copy suffix. It then inserts the point into the shape at the
     * link's position.
     */
    public class CreatePointFullcopyTask extends AsyncTask<Point2, Void, Point2>
    {
        public long timestamp;
        public Context context;
        public Shape shape;
        public ShapePointLink point;
        public String label;
        public CreatePointFullcopyTask(long _timestamp, Context _context, Shape _shape, ShapePointLink _point, String _label) { timestamp = _timestamp; context = _context; shape = _shape; point = _point; point.setParent(_shape); label = _label; }
        @Override public Point2 doInBackground(Point2... _parameter)
        {
            //get the reference to the base point
            Point2 base = _parameter[0];

            //create the fullcopy point
            String newlabel = base.getLabel()+" ("+context.getResources().getString(R.string.copy)+")";
            // The picture is loaded from the base here, on the background thread. The copy keeps
            // id -1 until insertPointRecord assigns one.
            Point2 fullcopy = new Point2(-1, newlabel, base.getLatitude(), base.getLongitude(), base.getAltitude(), base.getHeight(), base.getHorizontalAccuracy(), base.getVerticalAccuracy(), base.getHdop(), base.getVdop(), base.getTimestamp(), base.getHMeasurements(), base.getVMeasurements(), context, base.getPictureCopy(context), base.getNotes());
            point.setChild(fullcopy);

            //get the points of the shape in the array
            ArrayList shape_points = new ArrayList();
            DbQueries.loadShapePointLinks(database, shape_points, (Shape)point.getParent());

            // The pre-check needs the loaded list, so the list is read first, outside the
            // transaction.
            if(!DbQueries.createPointPreCheck(database, shape_points, point))
            {
                Log.e("MobileTopographerGIS", "DataManager createPointFullcopy_AT doInBackground(): {"+label+"} Fullcopy didn't pass preCheck. Creation ABORTED!");

                return null;
            }

            database.beginTransaction();

            // Collects the picture file written by storePictureOfPoint2. If that call fails, the
            // list goes to applyFileOperations, because the rollback reaches only database rows.
            ArrayList files = new ArrayList();

            //store the point in the database
            fullcopy.setId(DbQueries.insertPointRecord(database, fullcopy));
            if(fullcopy.getId()==-1)
            {
                Log.e("MobileTopographerGIS", "DataManager createPointFullcopy_AT doInBackground(): {"+label+"} Error creating new fullcopy record!");

                database.endTransaction();
                return null;
            }

            //the temporary point is ready to be linked
            point.setChild(fullcopy);

            //store the matching picture file
            if(!DbQueries.storePictureOfPoint(context, database, files, fullcopy))
            {
                Log.e("MobileTopographerGIS", "DataManager createPointFullcopy_AT doInBackground(): {"+label+"} Error storing the picture file of the new point!");

                DbQueries.restoreMovedFiles(files);
                database.endTransaction();
                return null;
            }

            //if the inserted position is not the last, shift the positions of the shape onward by one
            if(point.getPosition()<shape_points.size())
                if(!DbQueries.shiftPositionsIntoShape(database, shape, point.getPosition(), shape_points.size()-1, +1))
                {
                    // The shift comes after the picture and record are stored. A failure here
                    // still rolls those rows back through endTransaction.
                    Log.e("MobileTopographerGIS", "DataManager createPointFullcopy_AT doInBackground(): Error shifting points into shape from: "+point.getPosition()+" to: "+(shape_points.size()-1)+" with: +1");

                    DbQueries.restoreMovedFiles(files);
                    database.endTransaction();
                    return null;
                }

            //store the point in the database, attach it to the shape
            point.setId(DbQueries.insertShapePointLink(database, point));
            if(point.getId()==-1)
            {
                Log.e("MobileTopographerGIS", "DataManager createPointFullcopy_AT doInBackground(): {"+label+"} Error adding shape to entity!");

                DbQueries.restoreMovedFiles(files);
                database.endTransaction();
                return null;
            }

            database.setTransactionSuccessful();
            database.endTransaction();

            return fullcopy;
        }
        @Override public void onPostExecute(Point2 _result)
        {
            super.onPostExecute(_result);
            notifyPointAdded(timestamp, _result, point, label);
        }
    }

    /**
     * Areas belong to a survey rather than having a position, so this task shifts nothing. Only
     * the one survey passed in is stamped as modified.
     */
    public class AddAreaTask extends AsyncTask<ArItem, Void, ArItem>             //a task that adds a new unique area, connects it to a survey
    {
        public long timestamp;
        public Context context;
        public SurveyUnit survey;
        public AreaStyle area;
        public String label;
        /**
         * The Note serves as the link between the survey and the area. It is bound to the survey
         * before execution.
         */
        public AddAreaTask(long _timestamp, Context _context, SurveyUnit _survey, AreaStyle _area, String _label) { timestamp = _timestamp; context = _context; survey = _survey; area = _area; area.setParent(_survey); label = _label; }
        @Override public ArItem doInBackground(ArItem... _parameter)
        {
            ArItem result = _parameter[0];
            area.setChild(result);

            if(!DbQueries.addAreaPreCheck(database, area))
            {
                Log.e("MobileTopographerGIS", "DataManager addArea_AT doInBackground(): {"+label+"} Area didn't pass preCheck. Addition ABORTED!");

                return null;
            }

            database.beginTransaction();

            area.setId(DbQueries.insertSurveyAreaLink(database, area));
            if(area.getId()==-1)
            {
                Log.e("MobileTopographerGIS", "DataManager addArea_AT doInBackground(): {"+label+"} Error adding area to survey!");

                database.endTransaction();
                return null;
            }

            //set the belonged survey as modified
            if(!DbQueries.updateSurveyModifiedOf(database, survey, System.currentTimeMillis()))
            {
                Log.e("MobileTopographerGIS", "DataManager addArea_AT doInBackground(): {"+label+"} Cannot update modified field of the survey!");

                database.endTransaction();
                return null;
            }

            // Commits the link and the survey stamp together. A failure in either one left both
            // unwritten.
            database.setTransactionSuccessful();
            database.endTransaction();

            return result;
        }
        @Override public void onPostExecute(ArItem _result)
        {
            super.onPostExecute(_result);
            notifyAreaAdded(timestamp, _result, area, label);
        }
    }

    /**
     * Copies the area record, then its measpoints, refpoints, faces and contours in that order,
     * and finally links the copy to the survey. All of this happens in one transaction, so a
     * failure at any step also removes the earlier copies and the area record.
     */
    public class CreateAreaFullcopyTask extends AsyncTask<ArItem, Void, ArItem>
    {
        public long timestamp;
        public Context context;
        public SurveyUnit survey;
        public AreaStyle area;
        public String label;
        public CreateAreaFullcopyTask(long _timestamp, Context _context, SurveyUnit _survey, AreaStyle _area, String _label) { timestamp = _timestamp; context = _context; survey = _survey; area = _area; area.setParent(_survey); label = _label; }
        @Override public ArItem doInBackground(ArItem... _parameter)
        {
            //get a reference to the base area
            ArItem base = _parameter[0];

            //create the fullcopy area
            ArItem fullcopy = new ArItem(-1, base.getLabel()+" ("+context.getResources().getString(R.string.copy)+")", base.getNotes(), context, base.loadIconBitmap(context), base.getPrefMonth(), base.getPrefStep());
            // The copy keeps id -1 until insertAreaRecord assigns one. Its icon bitmap is loaded
            // from the base on the background thread.
            area.setChild(fullcopy);

            // This pre-check takes only the link and no database. It runs before the transaction.
            if(!DbQueries.createAreaPreCheck(area))
            {
                Log.e("MobileTopographerGIS", "DataManager createAreaFullcopy_AT doInBackground(): {"+label+"} Fullcopy didn't pass preCheck. Creation ABORTED!");

                return null;
            }

            database.beginTransaction();

            ArrayList files = new ArrayList();

            //store the area in the database
            fullcopy.setId(DbQueries.insertAreaRecord(database, fullcopy));
            if(fullcopy.getId()==-1)
            {
                Log.e("MobileTopographerGIS", "DataManager createAreaFullcopy_AT doInBackground(): {"+label+"} Error creating new fullcopy record!");

                database.endTransaction();
                return null;
            }

            //the temporary area is ready to be linked
            area.setChild(fullcopy);

            //at the point of the new fullcopy everything stands identical
            //clone the points of the area and attach them to the new area
            if(!DbQueries.copyMeaspointsFromAreaToArea(database, base, fullcopy))
            {
                Log.e("MobileTopographerGIS", "DataManager createAreaFullcopy_AT doInBackground(): {"+label+"} Error copying measpoints to the new fullcopy!");

                DbQueries.restoreMovedFiles(files);
                database.endTransaction();
                return null;
            }
            if(!DbQueries.copyRefpointsFromAreaToArea(database, base, fullcopy))
            {
                Log.e("MobileTopographerGIS", "DataManager createAreaFullcopy_AT doInBackground(): {"+label+"} Error copying refpoints to the new fullcopy!");

                DbQueries.restoreMovedFiles(files);
                database.endTransaction();
                return null;
            }
            if(!DbQueries.copyFacesFromAreaToArea(database, base, fullcopy))
            {
                Log.e("MobileTopographerGIS", "DataManager createAreaFullcopy_AT doInBackground(): {"+label+"} Error copying faces to the new fullcopy!");

                DbQueries.restoreMovedFiles(files);
                database.endTransaction();
                return null;
            }
            if(!DbQueries.copyContoursFromAreaToArea(database, base, fullcopy))
            {
                Log.e("MobileTopographerGIS", "DataManager createAreaFullcopy_AT doInBackground(): {"+label+"} Error copying contours to the new fullcopy!");

                DbQueries.restoreMovedFiles(files);
                database.endTransaction();
                return null;
            }

            //store the area in the database, attach it to the survey
            area.setId(DbQueries.insertSurveyAreaLink(database, area));
            if(area.getId()==-1)
            {
                Log.e("MobileTopographerGIS", "DataManager createAreaFullcopy_AT doInBackground(): {"+label+"} Error adding area to survey!");

                database.endTransaction();
                return null;
            }

            database.setTransactionSuccessful();
            database.endTransaction();

            return fullcopy;
        }
        @Override public void onPostExecute(ArItem _result)
        {
            super.onPostExecute(_result);
            notifyAreaAdded(timestamp, _result, area, label);
        }
    }

    /**
     * Updates a survey on a worker thread: the icon file is stored and the survey record rewritten
     * in one database transaction. onSurveyUpdated gets the survey on success and null on any
     * failure.
     */
    public class UpdateSurveyTask2 extends AsyncTask<SurveyUnit,Integer,SurveyUnit>
    {
        public long surveyId;
        public Context context;
        public String tag;

        public UpdateSurveyTask2(long surveyId, Context context, String tag)
        {
            this.surveyId = surveyId;
            this.context = context;
            this.tag = tag;
        }

        /**
         * Returns the passed survey on success and null on failure. Every early return ends the
         * transaction without marking it successful, so SQLite rolls back whatever was written.
         */
        public SurveyUnit updateSurvey(SurveyUnit... surveys) {
            SurveyUnit survey = surveys[0];

            // The pre-check runs before the transaction starts, so a rejected survey returns
            // without any transaction to end.
            if(!DbQueries.updateSurveyPreCheck(database,survey))
            {
                Log.e("MobileTopographerGIS","DataManager updateSurvey_AT doInBackground(): {"+tag+"} Survey didn't pass preCheck. Update ABORTED!");
                return null;
            }

            // Every database call up to endTransaction must return the same
            // database object, or the later steps would not share this transaction.
            database.beginTransaction();

            // File operations to apply in case the DB transaction fails.
            ArrayList<String[]> fileopsArray = new ArrayList<>();

            // Check that a current record instance of the passed survey exists.
            if (DbQueries.loadSurveyById(database, survey.getId()).getId() == -1) {
                // Nothing has been added to fileopsArray yet, so there are no file operations to
                // apply here.
                Log.e("MobileTopographerGIS", "DataManager updateupdateSurvey_ATPoint_AT.doInBackground(): {" + tag + "} Unable to find current record instance of the survey!");
                database.endTransaction();
                return null;
            }

            // storeIconOfSurvey2 adds entries to fileopsArray as it works. Applying them on
            // failure handles the icon files, because the rollback only covers database rows.
            if (DbQueries.storeIconOfSurvey(context, database, fileopsArray, survey) == false) {
                Log.e("MobileTopographerGIS", "DataManager updateSurvey_AT doInBackground(): {" + tag + "} Error storing the new icon file of survey!");
                DbQueries.restoreMovedFiles(fileopsArray);
                database.endTransaction();
                return null;
            }

            if (DbQueries.updateSurveyRecord(database, survey) == false) {
                Log.e("MobileTopographerGIS", "DataManager updateSurvey_AT.doInBackground(): {" + tag + "} Error updating survey record!");
                // The icon step has already succeeded, so its recorded file operations must be
                // applied here too.
                DbQueries.restoreMovedFiles(fileopsArray);
                database.endTransaction();
                return null;
            }

            database.setTransactionSuccessful();
            database.endTransaction();

            return survey;
        }

        public void deliverSurvey(SurveyUnit survey) {
           // This runs on the main thread. The AsyncTask base method does nothing, and the
           // callback is also reached when the result is null.
           super.onPostExecute(survey);
            notifySurveyUpdated(surveyId, survey, tag);
        }

        @Override
        public SurveyUnit doInBackground(SurveyUnit... surveys) {
            return updateSurvey(surveys);
        }

        @Override
        public void onPostExecute(SurveyUnit survey) {
            deliverSurvey(survey);
        }
    }

    /**
     * Removes an entity from a survey, then deletes whatever the removal left orphaned, down to
     * point records and their files. On success the holder's id is set to -1.
     */
    public class RemoveEntityTask extends AsyncTask<Entity,Integer,Entity>
    {
        public long entityId;
        public Context context;
        public SurveyUnit survey;
        public Attribute entityHolder;
        public String tag;

        public RemoveEntityTask(long entityId, Context context, SurveyUnit survey, Attribute entityHolder, String tag)
        {
            this.entityId = entityId;
            this.context = context;
            this.survey = survey;
            this.entityHolder = entityHolder;
            // The holder is bound to the survey here and to the entity in removeEntity, because
            // the pre-check reads both from it.
            this.entityHolder.setParent(survey);
            this.tag = tag;
        }

        public Entity removeEntity(Entity... params) {

            Entity entity = params[0];
            entityHolder.setChild(entity);

            if(!DbQueries.removeEntityPreCheck(database,entityHolder))
            {
                Log.e("MobileTopographerGIS","DataManager removeEntity_AT doInBackground(): {"+tag+"} Entity didn't pass preCheck. Removal ABORTED!");
                return null;
            }
            database.beginTransaction();

            // Physical files of the deleted point records, to be deleted after successful removal of the entity from the DB
            ArrayList<String> physicalfilesToBeDeleted = new ArrayList<String>();

            // Remove the entity from the survey:
            if (DbQueries.removeEntityFromSurvey(database, survey, entity) == false) {
                Log.e("MobileTopographerGIS", "DataManager removeEntity_AT doInBackground(): {" + tag + "} Error removing entity from survey!");
                database.endTransaction();
                return null;
            }

            // Update modified field of the survey:
            if (DbQueries.updateSurveyModifiedOf(database, survey, System.currentTimeMillis()) == false) {
                Log.e("MobileTopographerGIS", "DataManager removeEntity_AT doInBackground(): {" + tag + "} Cannot update modified field of the survey!!");
                database.endTransaction();
                return null;
            }

            // Clean-up associations of entity with the rest of the world.
            DbQueries.deleteOrphanEntities(database);
            DbQueries.deleteOrphanEntShapes(database);
            DbQueries.deleteOrphanShapes(database);
            DbQueries.deleteOrphanShapePoints(database);

            // Points left unassigned by the sweeps above are deleted row by row. Column 0 is read
            // as the point id and column 13 as its file path.
            Cursor cursor = DbQueries.queryUnassignedPoints(database);
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // An empty path means the point has no file, so only non-empty paths are
                    // collected.
                    if (cursor.getString(13).equals("") == false)
                        physicalfilesToBeDeleted.add(cursor.getString(13));

                    DbQueries.deletePointById(database, cursor.getLong(0));
                    cursor.moveToNext();
                }
                cursor.close();
            }

            // Delete the physical files for all deleted point records.
            for (String physicalFile : physicalfilesToBeDeleted) {
                File file = new File(physicalFile);
                file.delete();
            }

            database.setTransactionSuccessful();
            database.endTransaction();

            // This marks the holder as no longer pointing at a stored record. The same -1 is what
            // the survey lookup above returns when no record exists.
            entityHolder.setId((long)-1);

            return entity;
        }

        public void deliverRemoval(Entity result) {
            super.onPostExecute(result);
            finishRemoveEntity(entityId, result, entityHolder, tag);
        }

        @Override
        public Entity doInBackground(Entity... params) {
            return removeEntity(params);
        }

        @Override
        public void onPostExecute(Entity result) {
            deliverRemoval(result);
        }
    }

    /**
     * Removes a shape from an entity and closes the gap in the entity's shape positions. A type-4
     * shape with container 0 also takes its following container-1 shapes with it.
     */
    public class RemoveShapeTask extends AsyncTask<Shape,Integer,Shape>
    {
        public long entityId;
        public Context context;
        public Entity entity;
        public PlacedEntity holder;
        public String tag;

        public RemoveShapeTask(long entityId, Context context, Entity entity, PlacedEntity holder, String tag)
        {
            this.entityId = entityId;
            this.context = context;
            this.entity = entity;
            this.holder = holder;
            this.holder.setParent(entity);
            this.tag = tag;
        }

        public Shape removeShape(Shape... shapes) {
            Shape result = shapes[0];
            holder.setChild(result);

            if(!DbQueries.removeShapePreCheck(database,holder)) {
                Log.e("MobileTopographerGIS","DataManager removeShape_AT doInBackground(): {"+tag+"} Shape didn't pass preCheck. Removal ABORTED!");
                return null;
            }

            database.beginTransaction();

            // Physical files of the deleted point records, to be deleted after successful removal of the shape from the DB
            ArrayList<String> physicalfilesToBeDeleted = new ArrayList<String>();

            // Get the links of the entity with its shapes.
            ArrayList<PointGroupItem> entityshapes = DbQueries.loadShapesOfEntity(database,entity.getId());

            // Remove link of entity-shape:
            if(DbQueries.removeShapeFromEntity(database,entity,result) == false) {
                Log.e("MobileTopographerGIS", "DataManager removeShape_AT doInBackground(): {"+tag+"} Error removing shape from entity!");
                database.endTransaction();
                return null;
            }

            // Find the position of the removed shape in its entity.
            int pos_ = -1;
            for(PointGroupItem item : entityshapes) {
                if(item.getShape().getId()==result.getId()) {
                    pos_ = item.getPosition();
                    break;
                }
            }

            // Change the positions of the rest of the entity-shape associations.
            DbQueries.shiftPositionsIntoEntity(database,entity,pos_+1,-1,-1);

            // If the removed shape is of type 4 and heads a group, also remove the links of the shapes that follow it in that group.
            if(result.getType() == 4 && entityshapes.get(pos_).getContainer() == 0) {
                // r walks the list as it was loaded before the removal. The loop stops at the
                // first link whose container is not 1, or at the end of the list.
                for(int r=pos_+1; r<entityshapes.size() && entityshapes.get(r).getContainer()==1; r++) {
                    if (DbQueries.removeShapeFromEntity(database, entity, entityshapes.get(r).getShape()) == false) {
                        Log.e("MobileTopographerGIS", "DataManager removeShape_AT doInBackground(): {" + tag + "} Error removing shape from entity!");
                        database.endTransaction();
                        return null;
                    }
                    // The start is pos_+1 on every pass, because each removal and shift moves the
                    // next follower into that slot in the database.
                    DbQueries.shiftPositionsIntoEntity(database, entity, pos_+1, -1, -1);
                }
            }

            // Update modified field of all related surveys:
            ArrayList<SurveyUnit> relatedSurveys = DbQueries.loadSurveysOfEntity(database,entity.getId());
            if(relatedSurveys != null) {
                for (SurveyUnit item : relatedSurveys) {
                    if (DbQueries.updateSurveyModifiedOf(database, item, System.currentTimeMillis()) == false) {
                        Log.e("MobileTopographerGIS", "DataManager removeShape_AT doInBackground(): {"+tag+"} Cannot update modified field of the survey!!");
                        database.endTransaction();
                        return null;
                    }
                }
            }

            // Clean-up associations of shape and point with the rest of the world.
            DbQueries.deleteOrphanShapes(database);
            DbQueries.deleteOrphanShapePoints(database);

            Cursor cursor = DbQueries.queryUnassignedPoints(database);
            if(cursor != null) {
                cursor.moveToFirst();
                while(!cursor.isAfterLast()) {
                    if(cursor.getString(13).equals("")==false)
                        physicalfilesToBeDeleted.add(cursor.getString(13));

                    DbQueries.deletePointById(database, cursor.getLong(0));
                    cursor.moveToNext();
                }
                cursor.close();
            }

            // Delete the physical files for all deleted point records.
            for(String physicalFile: physicalfilesToBeDeleted) {
                File file = new File(physicalFile);
                file.delete();
            }

            database.setTransactionSuccessful();
            database.endTransaction();

            // The holder is marked as no longer stored only after a commit. The early returns
            // leave its id unchanged.
            holder.setId((long)-1);
            return result;
        }

        public void deliverShape(Shape result) {
            super.onPostExecute(result);
            notifyShapeRemoved(entityId, result, holder, tag);
        }

        @Override
        public Shape doInBackground(Shape... shapes) {
            return removeShape(shapes);
        }

        @Override
        public void onPostExecute(Shape result) {
            deliverShape(result);
        }
    }

    /**
     * Removes a point from a shape and closes the gap in the shape's point positions. Point
     * records left unassigned are then deleted together with their files.
     */
    public class RemovePointTask extends AsyncTask<Point2,Integer,Point2>
    {
        public long entityId;
        public Context context;
        public Shape shape;
        public ShapePointLink pointHolder;
        public String tag;

        public RemovePointTask(long entityId, Context context, Shape shape, ShapePointLink holder, String tag)
        {
            this.entityId = entityId;
            this.context = context;
            this.shape = shape;
            this.pointHolder = holder;
            this.pointHolder.setParent(shape);
            this.tag = tag;
        }

        public Point2 removePoint(Point2... params) {
            Point2 result = params[0];
            pointHolder.setChild(result);

            if(!DbQueries.removePointPreCheck(database,pointHolder)) {
                Log.e("MobileTopographerGIS","DataManager removePoint_AT doInBackground(): {"+tag+"} Point didn't pass preCheck. Removal ABORTED!");
                return null;
            }
            database.beginTransaction();

            // Physical files of the deleted point records, to be deleted after successful removal of the point from the DB
            ArrayList<String> physicalfilesToBeDeleted = new ArrayList<String>();

            // Get the associations of the shape with its points.
            ArrayList<ShapePoint> points = DbQueries.loadPointsOfShape(database,shape.getId());

            // Remove link of shape-point:
            if(DbQueries.removePointFromShape(database,shape,result) == false) {
                Log.e("MobileTopographerGIS", "DataManager removePoint_AT.doInBackground(): {"+tag+"} Error removing point from shape!");
                database.endTransaction();
                return null;
            }

            // Find the position of the removed point in its shape.
            int pos_ = -1;
            for(ShapePoint item : points) {
                if(item.getPoint().getId()==result.getId()) {
                    pos_ = item.getPosition();
                    break;
                }
            }

            // Change the positions of the rest of the shape-point associations.
            DbQueries.shiftPositionsIntoShape(database,shape,pos_+1,-1,-1);

            // Update modified field of the related surveys:
            ArrayList<SurveyUnit> relatedSurveys = DbQueries.loadSurveysOfShape(database,shape.getId());
            if(relatedSurveys != null) {
                for (SurveyUnit item : relatedSurveys) {
                    if (DbQueries.updateSurveyModifiedOf(database, item, System.currentTimeMillis()) == false) {
                        Log.e("MobileTopographerGIS", "DataManager removePoint_AT.doInBackground(): {"+tag+"} Cannot update modified field of the survey!!");
                        database.endTransaction();
                        return null;
                    }
                }
            }

            // Clean-up associations of point with the rest of the world.
            Cursor cursor = DbQueries.queryUnassignedPoints(database);
            if(cursor != null) {
                cursor.moveToFirst();
                while(!cursor.isAfterLast()) {
                    if(cursor.getString(13).equals("")==false)
                        physicalfilesToBeDeleted.add(cursor.getString(13));

                    DbQueries.deletePointById(database, cursor.getLong(0));
                    cursor.moveToNext();
                }
                cursor.close();
            }

            // Delete the physical files for all deleted point records.
            for(String physicalFile: physicalfilesToBeDeleted) {
                File file = new File(physicalFile);
                file.delete();
            }

            database.setTransactionSuccessful();
            database.endTransaction();

            pointHolder.setId((long)-1);
            return result;
        }

        public void deliverPoint(Point2 result) {
            super.onPostExecute(result);
            notifyPointRemoved(entityId, result, pointHolder, tag);
        }

        @Override
        public Point2 doInBackground(Point2... items) {
            return removePoint(items);
        }

        @Override
        public void onPostExecute(Point2 result) {
            deliverPoint(result);
        }
    }

    /**
     * Removes an area from a survey and stamps the survey as modified, both in one transaction. No
     * records other than the link are swept.
     */
    public class RemoveAreaTask extends AsyncTask<ArItem,Integer,ArItem>
    {
        public long entityId;
        public Context context;
        public SurveyUnit survey;
        public AreaStyle areaHolder;
        public String tag;

        public RemoveAreaTask(long entityId, Context context, SurveyUnit survey, AreaStyle holder, String tag)
        {
            this.entityId = entityId;
            this.context = context;
            this.survey = survey;
            this.areaHolder = holder;
            this.areaHolder.setParent(survey);
            this.tag = tag;
        }

        public ArItem removeArea(ArItem... params) {
            ArItem area = params[0];

            areaHolder.setChild(area);
            if(!DbQueries.removeAreaPreCheck(database,areaHolder)) {
                Log.e("MobileTopographerGIS","DataManager removeArea_AT.doInBackground(): {"+tag+"} Area didn't pass preCheck. Removal ABORTED!");
                return null;
            }

            database.beginTransaction();

            if(DbQueries.removeAreaFromSurvey(database,survey,area) == false) {
                Log.e("MobileTopographerGIS","DataManager removeArea_AT.doInBackground(): {"+tag+"} Error removing area from survey!");
                database.endTransaction();
                return null;
            }

            // Update modified field of the survey:
            if(DbQueries.updateSurveyModifiedOf(database,survey,System.currentTimeMillis()) == false) {
                Log.e("MobileTopographerGIS","DataManager removeArea_AT.doInBackground(): {"+tag+"} Cannot update modified field of the survey!!");
                database.endTransaction();
                return null;
            }

            database.setTransactionSuccessful();
            database.endTransaction();

            areaHolder.setId((long)-1);
            return area;
        }

        public void deliverArea(ArItem result) {
            super.onPostExecute(result);
            finishRemoveArea(entityId, result, areaHolder, tag);
        }

        @Override
        public ArItem doInBackground(ArItem... area) {
            return removeArea(area);
        }

        @Override
        public void onPostExecute(ArItem result) {
            deliverArea(result);
        }
    }

    /**
     * Removes a measurement point from an area and deletes its record, then stamps every survey
     * that holds the area.
     */
    public class RemoveMeaspointTask extends AsyncTask<Reading,Integer,Reading>
    {
        public long entityId;
        public Context context;
        public ArItem area;
        public AreaMeasPointLink measpointHolder;
        public String tag;

        public RemoveMeaspointTask(long entityId, Context context, ArItem area, AreaMeasPointLink measpointHolder, String tag)
        {
            this.entityId = entityId;
            this.context = context;
            this.area = area;
            this.measpointHolder = measpointHolder;
            this.measpointHolder.setParent(area);
            this.tag = tag;
        }

        public Reading removeMeaspoint(Reading... params) {
            Reading meas = params[0];

            measpointHolder.setChild(meas);
            if(DbQueries.removeMeaspointPreCheck(database,measpointHolder)==false) {
                Log.e("MobileTopographerGIS","DataManager removeMeaspoint_AT doInBackground(): {"+tag+"} Measpoint didn't pass preCheck. Removal ABORTED!");
                return null;
            }
            database.beginTransaction();

            // The link is removed before the record is deleted, and both steps happen inside the
            // same transaction.
            if(DbQueries.removeMeasFromArea(database,area,meas) == false) {
                Log.e("MobileTopographerGIS","DataManager removeMeaspoint_AT.doInBackground(): {"+tag+"} Error removing measpoint from area!");
                database.endTransaction();
                return null;
            }

            if(DbQueries.deleteMeasPointById(database,meas.getId()) == false) {
                Log.e("MobileTopographerGIS","DataManager removeMeaspoint_AT.doInBackground(): {"+tag+"} Error deleting measpoint record!");
                database.endTransaction();
                return null;
            }

            // Update modified field of all related surveys:
            ArrayList<SurveyUnit> relatedSurveys = DbQueries.loadSurveysOfArea(database,area.getId());
            if(relatedSurveys != null) {
                for (SurveyUnit item : relatedSurveys) {
                    if (DbQueries.updateSurveyModifiedOf(database, item, System.currentTimeMillis()) == false) {
                        Log.e("MobileTopographerGIS", "DataManager removeMeaspoint_AT.doInBackground(): {"+tag+"} Cannot update modified field of the survey!!");
                        database.endTransaction();
                        return null;
                    }
                }
            }

            database.setTransactionSuccessful();
            database.endTransaction();

            measpointHolder.setId((long)-1);
            return meas;
        }

        public void deliverMeaspoint(Reading result) {
            super.onPostExecute(result);
            notifyMeasPointRemoved(entityId, result, measpointHolder, tag);
        }

        @Override
        public Reading doInBackground(Reading... reading) {
            return removeMeaspoint(reading);
        }

        @Override
        public void onPostExecute(Reading result) {
            deliverMeaspoint(result);
        }
    }

    /**
     * Removes a measurement point from a leg. The caller may pass either a route or the leg
     * itself.
     */
    public class RemoveLmeaspointTask extends AsyncTask<Reading,Integer,Reading>
    {
        public long entityId;
        public Context context;
        public Route route = null;
        public Leg leg = null;
        public Bounds lmeaspointHolder;
        public String tag;

        public RemoveLmeaspointTask(long entityId, Context context, Feature lmeasRef, Bounds lmeaspointHolder, String tag)
        {
            this.entityId = entityId;
            this.context = context;

            // Only one of route and leg is set. If lmeasRef is neither type, both stay null and
            // the removal is refused later.
            if(lmeasRef instanceof Route)
                this.route = (Route)lmeasRef;
            else if(lmeasRef instanceof Leg)
                this.leg = (Leg)lmeasRef;

            this.lmeaspointHolder = lmeaspointHolder;
            // When a route was passed, leg is still null here, and the holder is given the real
            // leg in removeLmeaspoint.
            this.lmeaspointHolder.setParent(leg);
            this.tag = tag;
        }

        public Reading removeLmeaspoint(Reading... params) {
            Reading lmeaspoint = params[0];

            lmeaspointHolder.setChild(lmeaspoint);
            // For a route, the leg is found from the measurement and must belong to that route. A
            // measurement on a leg outside the route is refused.
            if(route != null) {
                long legId = DbQueries.getLegIdOfLmeasPoint(database,lmeaspoint.getId());
                if(legId == -1) {
                    Log.e("MobileTopographerGIS","DataManager removeLmeaspoint_AT doInBackground(): {"+tag+"} No leg contains the passed lmeaspoint. Removal ABORTED!");
                    return null;
                }

                leg = DbQueries.loadLegById(database,(legId));
                // The holder is updated before the null check, so it may be left holding a null
                // leg when this returns early.
                lmeaspointHolder.setParent(leg);

                if(leg==null) {
                    Log.e("MobileTopographerGIS","DataManager removeLmeaspoint_AT doInBackground(): {"+tag+"} Error determining the leg which contains the passed lmeaspoint. Removal ABORTED!");
                    return null;
                }

                if(DbQueries.isLegInRoute(database,route,leg)==false) {
                    Log.e("MobileTopographerGIS","DataManager removeLmeaspoint_AT doInBackground(): {"+tag+"} The leg " + leg.toString() + " which contains the passed lmeaspoint " + lmeaspoint.toString() + " is not part of the route " + route.toString() + ". Removal ABORTED!");
                    return null;
                }
            }
            else if(leg == null) {
                Log.e("MobileTopographerGIS","DataManager removeLmeaspoint_AT doInBackground(): {"+tag+"} Neither a route or a leg is passed as parameter. Removal ABORTED!");
                return null;
            }

            // The pre-check runs only after leg has been resolved, because it reads the leg from
            // the holder.
            if(DbQueries.removeLmeasPointPreCheck(database,lmeaspointHolder)==false) {
                Log.e("MobileTopographerGIS","DataManager removeLmeaspoint_AT doInBackground(): {"+tag+"} Lmeaspoint didn't pass preCheck. Removal ABORTED!");
                return null;
            }
            database.beginTransaction();

            // The link is removed before the record is deleted. This task does not update any
            // survey's modified field.
            if(DbQueries.removeLegMeasLink(database,leg,lmeaspoint) == false) {
                Log.e("MobileTopographerGIS","DataManager removeLmeaspoint_AT.doInBackground(): {"+tag+"} Error removing lmeaspoint from leg!");
                database.endTransaction();
                return null;
            }

            if(DbQueries.deleteLmeasPointById(database,lmeaspoint.getId()) == false) {
                Log.e("MobileTopographerGIS","DataManager removeLmeaspoint_AT.doInBackground(): {"+tag+"} Error deleting lmeaspoint record!");
                database.endTransaction();
                return null;
            }

            database.setTransactionSuccessful();
            database.endTransaction();

            lmeaspointHolder.setId((long)-1);
            return lmeaspoint;
        }

        public void deliverLmeaspoint(Reading result) {
            super.onPostExecute(result);
            finishRemoveLmeaspoint(entityId, result, lmeaspointHolder, tag);
        }

        @Override
        public Reading doInBackground(Reading... reading) {
            return removeLmeaspoint(reading);
        }

        @Override
        public void onPostExecute(Reading result) {
            deliverLmeaspoint(result);
        }
    }

	/** Task asincrono e sequenziale che aggiorna i valori di una entità e, se presente, il suo stile nel survey<br>
	 * e marca come modificati i survey che la contengono*/
	public class UpdateEntityTask extends AsyncTask<Entity, Void, Entity>{
		/**recordId dell'entità da aggiornare*/
		public long entityId;
		/** Contesto per cui effettuare la operazione*/
		public Context ctx = null;
		/**survey proprietario della entity*/
		public SurveyUnit survey = null;
		/**collegamento survey-entità con lo stile da applicare*/
		public Attribute surveyEntityLink = null;
		/**etichetta da usare nello output di log per ricordare lo scopo dell'aggiornamento*/
		public String label = null;

		/**costruttore dati di input
		 * @param entityId
		 * recordId dell'entità da aggiornare
		 * @param ctx
		 * il contesto per cui effettuare la operazione
		 * @param survey
		 * survey proprietario della entity
		 * @param surveyEntityLink
		 * collegamento survey-entità con lo stile da applicare, può essere null
		 * @param label
		 * etichetta per i log
		 * */
		public UpdateEntityTask(long entityId, Context ctx, SurveyUnit survey, Attribute surveyEntityLink, String label){
			this.entityId = entityId;
			this.ctx = ctx;
			this.survey = survey;
			this.surveyEntityLink = surveyEntityLink;
			this.label = label;
		}

		@Override
		public Entity doInBackground(Entity... params) {
			Entity entityRecord = params[0];

			// The precheck runs outside the transaction. A failure here leaves no transaction open
			// and writes nothing.
			if(!DbQueries.updateEntityPreCheck(database, entityRecord, surveyEntityLink)){
				Log.e("MobileTopographerGIS", "DataManager updateEntity_AT doInBackground(): {"+label+"} Entity didn't pass preCheck. Update ABORTED!");
				return null;
			}

			// The transaction is opened only after the precheck, so that early return needs no
			// endTransaction. Every later failure calls endTransaction without
			// setTransactionSuccessful, which on Android's SQLite rolls back every write of this
			// task.
			database.beginTransaction();

			Entity oldEntityRecord = DbQueries.loadEntityById(database,entityRecord.getId());
			// A missing row is reported by an id of -1, not by null. The old record is used only
			// for this existence check.
			if(oldEntityRecord.getId()==-1L){
				Log.e("MobileTopographerGIS", "DataManager updateEntity_AT.doInBackground(): {"+label+"} Unable to find current record instance of the entity!");
				database.endTransaction();
				return null;
			}
			if(!DbQueries.updateEntityRecord(database,entityRecord)){
				Log.e("MobileTopographerGIS", "DataManager updateEntity_AT.doInBackground(): {"+label+"} Error updating entity record!");
				database.endTransaction();
				return null;
			}

			// senza collegamento non c'è stile da aggiornare
			if(surveyEntityLink!=null && !DbQueries.updateSurveyEntityStyle(database, survey.getId(), entityRecord.getId(),surveyEntityLink.getMarker(),surveyEntityLink.getMarkerColor(),surveyEntityLink.getLineColor(),surveyEntityLink.getFillColor())){
				Log.e("MobileTopographerGIS", "DataManager updateEntity_AT.doInBackground(): {"+label+"} Cannot update entity into survey!");
				database.endTransaction();
				return null;
			}

			// aggiorno il campo modified dei survey d'appartenenza
			ArrayList<SurveyUnit> surveys = DbQueries.loadSurveysOfEntity(database, entityRecord.getId());
			if(surveys!=null){
				// Each survey gets its own currentTimeMillis, so stamps across surveys can differ
				// by a few milliseconds. A null list skips the step, and one failure rolls back
				// the whole update.
				for(SurveyUnit sur : surveys) if(!DbQueries.updateSurveyModifiedOf(database, sur, System.currentTimeMillis())){
					Log.e("MobileTopographerGIS", "DataManager updateEntity_AT.doInBackground(): {"+label+"} Cannot update modified field of the survey!!");
					database.endTransaction();
					return null;
				}
			}

			// Commit happens only because setTransactionSuccessful precedes endTransaction. Any
			// return before this line discards the writes.
			database.setTransactionSuccessful();
			database.endTransaction();

			return entityRecord;
		}

		@Override
		public void onPostExecute(Entity entity){
			super.onPostExecute(entity);
			// A null entity means the precheck failed, the entity was not found or the transaction
			// was rolled back. entityId still identifies the request.
			finishEntityUpdate(entityId, entity, surveyEntityLink, label);
		}
	}

	/** Task asincrono e sequenziale che aggiorna i valori di una shape e, se presente, la sua posizione nella entity<br>
	 * e marca come modificati i survey che la contengono
	*/
	public class UpdateShapeTask extends AsyncTask<Shape, Void, Shape>{

		/**recordId della shape da aggiornare*/
		public long shapeId;
		public Context ctx = null;
		/**entity proprietaria della shape*/
		public Entity uentity = null;
		/**collegamento entità-shape con la nuova posizione*/
		public PlacedEntity entityShapeLink = null;
		/**etichetta da usare nello output di log per ricordare lo scopo dell'aggiornamento*/
		public String label = null;

		/**costruttore dati di input
		 * @param shapeId
		 * recordId della shape da aggiornare
		 * @param ctx
		 * il contesto per cui effettuare la operazione
		 * @param entity
		 * entity proprietaria della shape
		 * @param entityShapeLink
		 * collegamento entità-shape con la nuova posizione, può essere null
		 * @param label
		 * etichetta per i log
		 * */
		public UpdateShapeTask(long shapeId, Context ctx, Entity entity, PlacedEntity entityShapeLink, String label){
			this.shapeId = shapeId;
			this.ctx = ctx;
			uentity = entity;
			this.entityShapeLink = entityShapeLink;
			this.label = label;
		}

		@Override
		public Shape doInBackground(Shape... params) {
			Shape shapeRecord = params[0];

			// The precheck runs outside the transaction, so this return needs no endTransaction.
			if(!DbQueries.updateShapePreCheck(database, shapeRecord, entityShapeLink)){
				Log.e("MobileTopographerGIS", "DataManager updateShape_AT doInBackground(): {"+label+"} Shape didn't pass preCheck. Update ABORTED!");
				return null;
			}

			database.beginTransaction();

			Shape oldShapeRecord = DbQueries.loadShapeById(database, shapeRecord.getId());
			if(oldShapeRecord.getId()==-1L){
				Log.e("MobileTopographerGIS", "DataManager updateShape_AT.doInBackground(): {"+label+"} Unable to find current record instance of the shape!");
				database.endTransaction();
				return null;
			}
			if(!DbQueries.updateShapeRecord(database, shapeRecord)){
				Log.e("MobileTopographerGIS", "DataManager updateShape_AT.doInBackground(): {"+label+"} Error updating shape record!");
				database.endTransaction();
				return null;
			}

			// senza collegamento la shape resta dov'è
			if(entityShapeLink!=null){
				// oldPosition is read while the link still exists, because the next step deletes
				// it.
				int oldPosition = DbQueries.getShapePositionInEntity(database, shapeRecord, uentity);
				if(!DbQueries.removeShapeFromEntity(database, uentity, shapeRecord) ){
					Log.e("MobileTopographerGIS", "DataManager updateShape_AT.doInBackground(): {"+label+"} Cannot move shape into entity!");
					database.endTransaction();
					return null;
				}
				// The gap at oldPosition is closed (delta -1) before a slot is opened at the
				// target (delta +1). The target position is therefore counted in the order that no
				// longer contains the shape. For example, when moving from 1 to 3, the shift at 1
				// runs first, then the shift at 3, then the insert at 3.
				if(!DbQueries.shiftPositionsIntoEntity(database, uentity, oldPosition, -1, -1)){
					Log.e("MobileTopographerGIS", "DataManager updateShape_AT.doInBackground(): {"+label+"} Cannot move shape into entity!");
					database.endTransaction();
					return null;
				}
				if(!DbQueries.shiftPositionsIntoEntity(database, uentity, entityShapeLink.getPosition(), -1, 1)){
					Log.e("MobileTopographerGIS", "DataManager updateShape_AT.doInBackground(): {"+label+"} Cannot move shape into entity!");
					database.endTransaction();
					return null;
				}
				// The new link gets id -1L, and a -1L return from the insert is treated as
				// failure.
				if(DbQueries.insertEntityShapeLink(database, new PlacedEntity(-1L, uentity, shapeRecord,entityShapeLink.getPosition(), entityShapeLink.getContainer()))==-1L){
					Log.e("MobileTopographerGIS", "DataManager updateShape_AT.doInBackground(): {"+label+"} Cannot move shape into entity!");
					database.endTransaction();
					return null;
				}
			}

			// aggiorno il campo modified dei survey d'appartenenza
			ArrayList<SurveyUnit> surveys = DbQueries.loadSurveysOfShape(database, shapeRecord.getId());
			if(surveys!=null){
				for(SurveyUnit sur : surveys) if(!DbQueries.updateSurveyModifiedOf(database, sur, System.currentTimeMillis())){
					Log.e("MobileTopographerGIS", "DataManager updateShape_AT.doInBackground(): {"+label+"} Cannot update modified field of the survey!!");
					database.endTransaction();
					return null;
				}
			}

			database.setTransactionSuccessful();
			database.endTransaction();

			return shapeRecord;
		}

		@Override
		public void onPostExecute(Shape shape){
			super.onPostExecute(shape);
			// A null shape means the update was aborted and nothing was committed. shapeId still
			// identifies the request.
			finishShapeUpdate(shapeId, shape, entityShapeLink, label);
		}
	}

	/** Task asincrono e sequenziale che aggiorna i valori di un punto, la sua immagine e, se presente, la sua posizione nella shape<br>
	 * e marca come modificati i survey che lo contengono
	 */
	public class UpdatePointTask extends AsyncTask<Point2, Void, Point2>{

		/**recordId del punto da aggiornare*/
		public long pointId;
		/**contesto per cui effettuare la operazione*/
		public Context ctx = null;
		public Shape ushape = null;
		/**collegamento shape-punto con la nuova posizione*/
		public ShapePointLink shapePointLink = null;
		/**etichetta da usare nello output di log per ricordare lo scopo dell'aggiornamento*/
		public String label = null;

		/**costruttore dati di input
		 * @param pointId
		 * recordId del punto da aggiornare
		 * @param ctx
		 * il contesto per cui effettuare la operazione
		 * @param shape
		 * shape proprietaria del punto
		 * @param shapePointLink
		 * collegamento shape-punto con la nuova posizione, può essere null
		 * @param label
		 * etichetta per i log
		 * */
		public UpdatePointTask(long pointId, Context ctx, Shape shape, ShapePointLink shapePointLink, String label){
			this.pointId = pointId;
			this.ctx = ctx;
			ushape = shape;
			this.shapePointLink = shapePointLink;
			this.label = label;
		}

		@Override
		public Point2 doInBackground(Point2... params) {
			Point2 pointRecord = params[0];

			// The precheck runs outside the transaction and before any file operation is queued.
			if(!DbQueries.updatePointPreCheck(database, pointRecord, shapePointLink)){
				Log.e("MobileTopographerGIS", "DataManager updatePoint_AT doInBackground(): {"+label+"} Point didn't pass preCheck. Update ABORTED!");
				return null;
			}

			database.beginTransaction();
			// operazioni sui file da annullare in caso di errore
			ArrayList imageQueue = new ArrayList<>();

			Point2 oldPointRecord = DbQueries.loadPointById(database,pointRecord.getId());
			if(oldPointRecord.getId()==-1L){
				Log.e("MobileTopographerGIS", "DataManager updatePoint_AT.doInBackground(): {"+label+"} Unable to find current record instance of the point!");
				database.endTransaction();
				return null;
			}
			// On every failure from here on, applyFileOperations(imageQueue) runs before
			// endTransaction, so the queued file changes are handled along with the database
			// rollback. On success the queue is simply dropped. The not-found return above skips
			// it because the queue is still empty.
			if(!DbQueries.storePictureOfPoint(ctx, database, imageQueue, pointRecord)){
				Log.e("MobileTopographerGIS", "DataManager updatePoint_AT doInBackground(): {"+label+"} Error storing the new picture file of point!");
				DbQueries.restoreMovedFiles(imageQueue);
				database.endTransaction();
				return null;
			}
			if(!DbQueries.updatePointRecord(database,pointRecord)){
				Log.e("MobileTopographerGIS", "DataManager updatePoint_AT.doInBackground(): {"+label+"} Error updating point record!");
				DbQueries.restoreMovedFiles(imageQueue);
				database.endTransaction();
				return null;
			}

			// senza collegamento il punto resta dov'è
			if(shapePointLink!=null){
				int oldPosition = DbQueries.getPointPositionInShape(database, pointRecord, ushape);

				// se la posizione non è cambiata non c'è nulla da spostare
				if(oldPosition!=shapePointLink.getPosition()){
					if(!DbQueries.removePointFromShape(database, ushape, pointRecord) ){
						Log.e("MobileTopographerGIS", "DataManager updatePoint_AT.doInBackground(): {"+label+"} Cannot move point into shape!");
						DbQueries.restoreMovedFiles(imageQueue);
						database.endTransaction();
						return null;
					}
					// This follows the same order as the shape move: remove the link, close the
					// gap at oldPosition, open a slot at the target, then insert. Swapping the two
					// shifts would count the target in the order that still contains the point.
					if(!DbQueries.shiftPositionsIntoShape(database, ushape, oldPosition, -1, -1)){
						Log.e("MobileTopographerGIS", "DataManager updatePoint_AT.doInBackground(): {"+label+"} Cannot move point into shape!");
						DbQueries.restoreMovedFiles(imageQueue);
						database.endTransaction();
						return null;
					}
					if(!DbQueries.shiftPositionsIntoShape(database, ushape, shapePointLink.getPosition(), -1, 1)){
						Log.e("MobileTopographerGIS", "DataManager updatePoint_AT.doInBackground(): {"+label+"} Cannot move point into shape!");
						DbQueries.restoreMovedFiles(imageQueue);
						database.endTransaction();
						return null;
					}
					// A -1L return from the insert is treated as failure, and the queued file
					// operations are applied before the rollback.
					if(DbQueries.insertShapePointLink(database, new ShapePointLink(-1L, ushape, pointRecord,shapePointLink.getPosition()))==-1L){
						Log.e("MobileTopographerGIS", "DataManager updatePoint_AT.doInBackground(): {"+label+"} Cannot move point into shape!");
						DbQueries.restoreMovedFiles(imageQueue);
						database.endTransaction();
						return null;
					}
				}
			}

			// Surveys are found through the point. A null list skips the stamp without failing the
			// update.
			ArrayList<SurveyUnit> surveys = DbQueries.loadSurveysOfPoint(database, pointRecord.getId());
			if(surveys!=null){
				for(SurveyUnit sur : surveys) if(!DbQueries.updateSurveyModifiedOf(database, sur, System.currentTimeMillis())){
					Log.e("MobileTopographerGIS", "DataManager updatePoint_AT.doInBackground(): {"+label+"} Cannot update modified field of the survey!!");
					DbQueries.restoreMovedFiles(imageQueue);
					database.endTransaction();
					return null;
				}
			}

			database.setTransactionSuccessful();
			database.endTransaction();

			return pointRecord;
		}

		@Override
		public void onPostExecute(Point2 point){
			super.onPostExecute(point);
			// A null point means the update was aborted, with the database rolled back and the
			// queued file operations applied.
			finishPointUpdate(pointId, point, shapePointLink, label);
		}
	}

	/** Task asincrono e sequenziale che aggiorna i dati di una area, la sua icona e, se presente, il suo stile nel survey
	 * */
	public class UpdateAreaTask extends AsyncTask<ArItem, Void, ArItem>{

		public long areaId;
		public Context ctx = null;
		public SurveyUnit survey = null;
		/**collegamento survey-area con lo stile da applicare*/
		public AreaStyle surveyAreaLink = null;
		/**etichetta da usare nello output di log per ricordare lo scopo dell'aggiornamento*/
		public String label = null;

		/**costruttore dati di input
		 * @param recordId
		 * recordId dell'area da aggiornare
		 * @param ctx
		 * il contesto per cui effettuare la operazione
		 * @param survey
		 * survey proprietario dell'area
		 * @param surveyAreaLink
		 * collegamento survey-area con lo stile da applicare, può essere null
		 * @param label
		 * etichetta per i log
		 * */
		public UpdateAreaTask(long recordId, Context ctx, SurveyUnit survey, AreaStyle surveyAreaLink, String label){
			this.areaId = recordId;
			this.ctx = ctx;
			this.survey = survey;
			this.surveyAreaLink = surveyAreaLink;
			this.label = label;
		}

		@Override
		public ArItem doInBackground(ArItem... params) {
			ArItem recordParam = params[0];

			// The precheck runs outside the transaction and before any icon file operation is
			// queued.
			if(!DbQueries.updateAreaPreCheck(database, recordParam, surveyAreaLink)){
				Log.e("MobileTopographerGIS", "DataManager updateArea_AT doInBackground(): {"+label+"} Area didn't pass preCheck. Update ABORTED!");
				return null;
			}

			database.beginTransaction();
			// operazioni sui file da annullare in caso di errore
			ArrayList iconQueue = new ArrayList<>();

			// The old record is kept because its preferred month and step decide whether
			// calculated values must be cleared.
			ArItem oldRecord = DbQueries.loadAreaById(database, recordParam.getId());
			if(oldRecord.getId()==-1L){
				Log.e("MobileTopographerGIS", "DataManager updateArea_AT.doInBackground(): {"+label+"} Unable to find current record instance of the area!");
				database.endTransaction();
				return null;
			}
			// On every failure from here on, applyFileOperations(iconQueue) runs before
			// endTransaction. The not-found return above skips it because the queue is still
			// empty.
			if(!DbQueries.storeIconOfArea(ctx, database, iconQueue, recordParam)){
				Log.e("MobileTopographerGIS", "DataManager updateArea_AT.doInBackground(): {"+label+"} Error storing the new icon file of area!");
				DbQueries.restoreMovedFiles(iconQueue);
				database.endTransaction();
				return null;
			}

			// se mese o passo preferiti cambiano, i valori calcolati vanno rimossi
			if(recordParam.getPrefMonth()==oldRecord.getPrefMonth() && recordParam.getPrefStep()==oldRecord.getPrefStep() || DbQueries.deleteAreaCalculatedValues(database, recordParam)){
				if(!DbQueries.updateAreaRecord(database,recordParam)){
					Log.e("MobileTopographerGIS", "DataManager updateArea_AT.doInBackground(): {"+label+"} Error updating area record!");
					DbQueries.restoreMovedFiles(iconQueue);
					database.endTransaction();
					return null;
				}
			}else{
				Log.e("MobileTopographerGIS", "DataManager updateArea_AT.doInBackground(): {"+label+"} Error removing calculated values of area!");
				DbQueries.restoreMovedFiles(iconQueue);
				database.endTransaction();
				return null;
			}

			// survey must be non-null whenever surveyAreaLink is non-null, because survey.getId()
			// is called.
			if(surveyAreaLink!=null && !DbQueries.updateSurveyAreaStyle(database, survey.getId(),recordParam.getId(),surveyAreaLink.getMarker(),surveyAreaLink.getMarkerColor(),surveyAreaLink.getLineColor())){
				Log.e("MobileTopographerGIS", "DataManager updateArea_AT.doInBackground(): {"+label+"} Cannot update area into survey!");
				DbQueries.restoreMovedFiles(iconQueue);
				database.endTransaction();
				return null;
			}

			// Surveys are found through the area. One failed stamp rolls back the icon change, the
			// style and the record update.
			ArrayList<SurveyUnit> surveys = DbQueries.loadSurveysOfArea(database, recordParam.getId());
			if(surveys!=null){
				for(SurveyUnit sur : surveys)
					if(!DbQueries.updateSurveyModifiedOf(database, sur, System.currentTimeMillis())){
						Log.e("MobileTopographerGIS", "DataManager updateArea_AT.doInBackground(): {"+label+"} Cannot update modified field of the survey!!");
						DbQueries.restoreMovedFiles(iconQueue);
						database.endTransaction();
						return null;
					}
			}

			database.setTransactionSuccessful();
			database.endTransaction();

			return recordParam;
		}
		@Override
		public void onPostExecute(ArItem area){
			super.onPostExecute(area);
			// A null area means the update was aborted. areaId still identifies the request.
			notifyAreaUpdated(areaId, area, surveyAreaLink, label);
		}
	}

	/** Task asincrono e sequenziale che aggiorna i dati di una route e la sua icona
	 * */
	public class UpdateRouteTask extends AsyncTask<Route, Void, Route>{

		public long areaId;
		public Context c = null;
		public String label = null;

		/**costruttore dati di input
		 * @param areaId
		 * recordId della route da aggiornare
		 * @param c
		 * il contesto per cui effettuare la operazione
		 * @param label
		 * etichetta per i log
		 * */
		public UpdateRouteTask(long areaId, Context c, String label){
			this.areaId = areaId;
			this.c = c;
			this.label = label;
		}

		@Override
		public Route doInBackground(Route... params) {
			Route route = params[0];

			// The precheck runs outside the transaction, so no rollback is needed here.
			if(!DbQueries.updateRoutePreCheck(database, route)){
				Log.e("MobileTopographerGIS", "DataManager updateRoute_AT doInBackground(): {"+label+"} Route didn't pass preCheck. Update ABORTED!");
				return null;
			}

			database.beginTransaction();
			// operazioni sui file da annullare in caso di errore
			ArrayList iconQueue = new ArrayList<>();

			Route oldRecord = DbQueries.loadRouteById(database, route.getId());
			if(oldRecord.getId()==-1L){
				Log.e("MobileTopographerGIS", "DataManager updateRoute_AT.doInBackground(): {"+label+"} Unable to find current record instance of the route!");
				database.endTransaction();
				return null;
			}
			// On failure the queued icon file operations are applied before the transaction is
			// ended without commit.
			if(!DbQueries.storeIconOfRoute(c, database, iconQueue, route)){
				Log.e("MobileTopographerGIS", "DataManager updateRoute_AT.doInBackground(): {"+label+"} Error storing the new icon file of route!");
				DbQueries.restoreMovedFiles(iconQueue);
				database.endTransaction();
				return null;
			}

			if(!DbQueries.updateRouteRecord(database,route)){
				Log.e("MobileTopographerGIS", "DataManager updateRoute_AT.doInBackground(): {"+label+"} Error updating route record!");
				DbQueries.restoreMovedFiles(iconQueue);
				database.endTransaction();
				// A route update touches no surveys, so nothing else is stamped as modified.
				return null;
			}

			database.setTransactionSuccessful();
			database.endTransaction();
			return route;
		}
		@Override
		public void onPostExecute(Route route){
			super.onPostExecute(route);
			finishRouteUpdate(areaId, route, label);
		}
	}

	/** Task (asincrono e sequenziale) che modifica la posizione di un punto in una shape
	 */
	public class MovePointIntoShapeTask extends AsyncTask<Point2, Void, Point2>{

		public long pointId;
		public Shape shape = null;
		/**indice del punto nella shape dopo lo spostamento*/
		public int nextShapeIndex;
		/**indice del punto nella shape prima dello spostamento*/
		public int oldShapeIndex;
		/**etichetta da usare nello output di log per ricordare lo scopo dell'aggiornamento*/
		public String label = null;

		/**costruttore dati di input
		 * @param pointId
		 * recordId del punto da spostare
		 * @param shape
		 * shape nella quale viene spostato il record
		 * @param nextShapeIndex
		 * posizione del punto all'interno della shape, dopo lo spostamento
		 * @param label
		 * etichetta da usare nei messaggi di log*/
		public MovePointIntoShapeTask(long pointId, Shape shape, int nextShapeIndex, String label){
			this.pointId = pointId;
			this.shape = shape;
			this.nextShapeIndex = nextShapeIndex;
			this.label = label;
		}

		@Override
		public Point2 doInBackground(Point2... params) {
			Point2 point = params[0];

			oldShapeIndex = DbQueries.getPointPositionInShape(database, point, shape);
			// -1 means the point has no position in this shape. No transaction is opened, and the
			// callback receives a null point with oldShapeIndex still -1.
			if(oldShapeIndex==-1){
				Log.e("MobileTopographerGIS", "DataManager movePointIntoShape_AT doInBackground(): {"+label+"} Point didn't pass preCheck. Removal ABORTED!");
				return null;
			}

			// The position lookup above runs outside the transaction. Only the relinking and the
			// survey stamps are atomic.
			database.beginTransaction();

			if(!DbQueries.removePointFromShape(database, shape, point) ){
				Log.e("MobileTopographerGIS", "DataManager movePointIntoShape_AT.doInBackground(): {"+label+"} Cannot move point into shape!");
				database.endTransaction();
				return null;
			}
			// The gap is closed at the old index before the slot is opened at nextShapeIndex.
			// nextShapeIndex is therefore read in the order without the point.
			if(!DbQueries.shiftPositionsIntoShape(database, shape, oldShapeIndex, -1, -1)){
				Log.e("MobileTopographerGIS", "DataManager movePointIntoShape_AT.doInBackground(): {"+label+"} Cannot move point into shape!");
				database.endTransaction();
				return null;
			}
			if(!DbQueries.shiftPositionsIntoShape(database, shape, nextShapeIndex, -1, 1)){
				Log.e("MobileTopographerGIS", "DataManager movePointIntoShape_AT.doInBackground(): {"+label+"} Cannot move point into shape!");
				database.endTransaction();
				return null;
			}
			if(DbQueries.insertShapePointLink(database, new ShapePointLink(-1L, shape, point,nextShapeIndex))==-1L){
				Log.e("MobileTopographerGIS", "DataManager movePointIntoShape_AT.doInBackground(): {"+label+"} Cannot move point into shape!");
				database.endTransaction();
				return null;
			}

			// Surveys are found through the shape, not the point, since only the shape's point
			// order changed.
			ArrayList<SurveyUnit> surveys = DbQueries.loadSurveysOfShape(database, shape.getId());
			if(surveys!=null){
				for(SurveyUnit sur : surveys) if(!DbQueries.updateSurveyModifiedOf(database, sur, System.currentTimeMillis())){
					Log.e("MobileTopographerGIS", "DataManager movePointIntoShape_AT.doInBackground(): {"+label+"} Cannot update modified field of the survey!!");
					database.endTransaction();
					return null;
				}
			}

			database.setTransactionSuccessful();
			database.endTransaction();
			return point;
		}
		@Override
		public void onPostExecute(Point2 point){
			super.onPostExecute(point);
			// oldShapeIndex is -1 if the point was not found in the shape. On a rollback it holds
			// the index read before the transaction.
			notifyPointMovedIntoShape(pointId, point, shape, nextShapeIndex, oldShapeIndex, label);
		}
	}

	/** Task (asincrono e sequenziale) che raccoglie le entità, shape e punti discendenti di un survey, entità o shape,
	 * tenendo solo quelli che superano DbQueries.isReferencedAtMostOnce
	 */
	public class GetUniqueChildrenTask extends AsyncTask<Feature, Void, Feature>{

		public long id;
		public ArrayList entities = null;
		public ArrayList shapes = null;
		public ArrayList points = null;
		/**etichetta da usare nello output di log per ricordare lo scopo del caricamento*/
		public String label = null;

		/**costruttore dati di input
		 * @param id
		 * ID del record del quale ottenere i children unici
		 * @param label
		 * etichetta da usare nei messaggi di log*/
		public GetUniqueChildrenTask(long id, String label){
			this.id = id;
			this.label = label;
		}

		@Override
		public Feature doInBackground(Feature... params) {
			Feature record = params[0];
			if(record==null){
				Log.e("MobileTopographerGIS", "DataManager getUniqueChildren_AT doInBackground(): {"+label+"} Cannot get the unique children of a null record. ABORTED!");
				return null;
			}
			// Only these three types are walked. Any other type aborts with entities, shapes and
			// points still null.
			if(!(record instanceof SurveyUnit) && !(record instanceof Entity) && !(record instanceof Shape)){
				Log.e("MobileTopographerGIS", "DataManager getUniqueChildren_AT doInBackground(): {"+label+"} record must be of type DBRSurvey or DBREntity, DBRShape!");
				return null;
			}

			ArrayList<SurveyEntity> allSurEntities = new ArrayList<SurveyEntity>();
			if(record instanceof SurveyUnit){
				allSurEntities = DbQueries.loadEntitiesOfSurveyDetailed(database, record.getId());
				// entities is assigned only for a Survey record. For an Entity or Shape record it
				// stays null when passed to the callback.
				entities = new ArrayList<>();
				// Rejected entities are removed from allSurEntities during the loop, and i-- makes
				// the next pass look at the same index again, which now holds the following
				// element. For example, with [A,B,C] and B rejected, B is removed at i=1 and C,
				// now at index 1, is checked next. Because the list is pruned, the shapes of a
				// rejected entity are never loaded below.
				for(int i = 0; i<allSurEntities.size(); i++){
					if(DbQueries.isReferencedAtMostOnce(database, allSurEntities.get(i).getEntity())){
						entities.add(allSurEntities.get(i).getEntity());
					}else allSurEntities.remove(i--);
				}
			}
			ArrayList<PointGroupItem> allEntShapes = new ArrayList<PointGroupItem>();
			// For an Entity record the shapes come straight from that entity. For a Survey record
			// they come only from the entities kept above. For a Shape record allSurEntities is
			// empty, so nothing is added.
			if(record instanceof Entity) allEntShapes = DbQueries.loadShapesOfEntity(database, record.getId());
			else for(SurveyEntity ent : allSurEntities) allEntShapes.addAll(DbQueries.loadShapesOfEntity(database, ent.getEntity().getId()));
			shapes = new ArrayList<>();
			// This uses the same in-place pruning as the entity loop, so the points of a rejected
			// shape are never loaded. For a Shape record allEntShapes stays empty, so shapes ends
			// up as an empty list.
			for(int i = 0; i<allEntShapes.size(); i++){
				if(DbQueries.isReferencedAtMostOnce(database, allEntShapes.get(i).getShape())){
					shapes.add(allEntShapes.get(i).getShape());
				}else allEntShapes.remove(i--);
			}

			ArrayList<ShapePoint> allShapePoints = new ArrayList<ShapePoint>();
			if(record instanceof Shape) allShapePoints = DbQueries.loadPointsOfShape(database, record.getId());
			else for(PointGroupItem sh : allEntShapes) allShapePoints.addAll(DbQueries.loadPointsOfShape(database, sh.getShape().getId()));
			points = new ArrayList<>();
			// This uses the same in-place pruning. For a Shape record, this is the only list
			// filled, straight from the record itself.
			for(int i = 0; i<allShapePoints.size(); i++){
				if(DbQueries.isReferencedAtMostOnce(database, allShapePoints.get(i).getPoint())){
					points.add(allShapePoints.get(i).getPoint());
				}else allShapePoints.remove(i--);
			}

			return record;
		}

		@Override
		public void onPostExecute(Feature record){
			super.onPostExecute(record);
			// Each list holds only records that passed isReferencedAtMostOnce. Lists never reached
			// stay null.
			notifyUniqueChildrenLoaded(id, record, entities, shapes, points, label);
		}
	}

    /**
     * Asynchronous task to load all the area records from the database into the provided data structure.
     */
    public class LoadAreasTask extends AsyncTask<Void, Void, Void>
    {
        public long id;
        public ArrayList<ArItem> areas;
        public String tag;
        
        public LoadAreasTask(long taskId, ArrayList<ArItem> destinationArray, String tag)
        {
            this.id = taskId;
            this.areas = destinationArray;
            this.tag = tag;
        }
        
        /**
         * This method will load all the area records from the database to the specified data structure gradually.
         * 
         * @param   params  Not used.
         * @return  null, since it's not used 
         */
        @Override
        public Void doInBackground(Void... params)
        {
            // A null projection returns the table's columns in their defined order. The indices
            // below depend on that order, so adding or reordering columns in areas shifts every
            // field.
            Cursor cursor = database.query("areas", null, null, null, null, null, "label asc");
            // On an empty result the cursor ends up after the last row, so the loop does not run
            // and the destination list is left unchanged.
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) 
            {
                // Null text becomes an empty string. Columns 1 and 3 are trimmed, while column 2
                // is kept as stored. The trailing zero fields are not read from the table.
                areas.add(new ArItem(cursor.getLong(0), cursor.getString(1) != null ? cursor.getString(1).trim() : "", cursor.getString(2) != null ? cursor.getString(2) : "", cursor.getString(3) != null ? cursor.getString(3).trim() : "", cursor.getInt(4), cursor.getInt(5), 0, 0, 0, 0, 0.0, 0.0, 0));
                cursor.moveToNext();
            }
            cursor.close();
            return null;
        }
        
        /**
         * When loading is completed, the results are delivered back to the client code.
         * 
         * @param   result  This parameter is not used, since no return value is expected. 
         */
        @Override
        public void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // The destination list is filled off the main thread and is complete only once this
            // delivery runs, so it should not be read before.
            loadAreaStatistics(id, areas, tag);
        }
    }

    /**
     * Asynchronous task to store the calculated reference points, faces and contours of the specified area.
     */
    public class StoreAreaCalculationTask extends AsyncTask<SurveyPlan, Void, ArItem>
    {
        public long id;
        public String tag;
        
        public StoreAreaCalculationTask(long taskId, String tag)
        {
            this.id = taskId;
            this.tag = tag;
        }
        
        /**
         * This method will store all the calculation values in a transaction, so that the calculation 
         * of an area will be accepted as a whole. If any of the calculation values cannot be created, 
         * all other values are rolled back and the calculation will be rejected. 
         * 
         * @param   params  The calculation data of the area to be stored.
         * @return  the stored area, or null on failure
         */
        @Override
        public ArItem doInBackground(SurveyPlan... params)
        {
            // A null plan, or a plan without an area, aborts before any transaction is opened.
            SurveyPlan calc = params[0];
            // Check if the area exists and stop if it is null
            if(calc == null || calc.getArea() == null) 
            {
                Log.e("MobileTopographerGIS", "DataManager storeAreaCalculation_AT doInBackground(): {" + tag + "} Cannot store calculation values of a null area. Clearing ABORTED!");
                return null;
            }
            // Start a database transaction to save all calculation values
            // as one whole set and cancel all changes if one part fails
            database.beginTransaction();
            // Save all calculated points into the database
            for(ReferencePoint cp : (ArrayList<ReferencePoint>) calc.getRefPoints())
            {
                // A returned id of -1 counts as a failed insert. The point is inserted before its
                // link because the link refers to the point's new id.
                cp.setId(DbQueries.insertRefpointRecord(database, cp));
                if(cp.getId() == -1) 
                {
                    Log.e("MobileTopographerGIS", "DataManager storeAreaCalculation_AT doInBackground(): {" + tag + "} Area: " + calc.getArea().getId() + " Error creating reference point!");
                    // Ending the transaction without setTransactionSuccessful rolls back every
                    // insert made since beginTransaction, so a failed calculation leaves none of
                    // its points, faces, contours or links behind. Every failure branch below
                    // relies on this.
                    database.endTransaction();
                    return null;
                }
                // -1 marks a link that is not yet stored; the insert returns its real id.
                AreaReferenceLink tl = new AreaReferenceLink(-1, calc.getArea(), cp); 
                long tlid = DbQueries.insertAreaRefLink(database, tl);
                if(tlid == -1)
                {
                    Log.e("MobileTopographerGIS", "DataManager storeAreaCalculation_AT doInBackground(): {" + tag + "} Area: " + calc.getArea().getId() + " Error adding reference point!");
                    database.endTransaction();
                    return null;
                }
            }
            // Save all calculated faces into the DB
            for(Face f : (ArrayList<Face>) calc.getFaces())
            {
                f.setId(DbQueries.insertFaceRecord(database, f));
                if(f.getId() == -1) 
                {
                    Log.e("MobileTopographerGIS", "DataManager storeAreaCalculation_AT doInBackground(): {" + tag + "} Area: " + calc.getArea().getId() + " Error creating face!");
                    database.endTransaction();
                    return null;
                }
                AreaFaceLink afl = new AreaFaceLink(-1, calc.getArea(), f);
                long aflid = DbQueries.insertAreaFaceLink(database, afl);
                if(aflid == -1)
                {
                    Log.e("MobileTopographerGIS", "DataManager storeAreaCalculation_AT doInBackground(): {" + tag + "} Area: " + calc.getArea().getId() + " Error adding face!");
                    database.endTransaction();
                    return null;
                }
            }
            // Save all calculated contours and their points into the DB
            for(Contour2 c : (ArrayList<Contour2>) calc.getContours())
            {
                c.getContour().setId(DbQueries.insertContourRecord(database, c.getContour()));
                if(c.getContour().getId() == -1) 
                {
                    Log.e("MobileTopographerGIS", "DataManager storeAreaCalculation_AT doInBackground(): {" + tag + "} Contour: " + c.getContour().getId() + " Error creating contour!");
                    database.endTransaction();
                    return null;
                }
                // Establish the contour to area relation
                AreaContourLink acl = new AreaContourLink(-1, calc.getArea(), c.getContour());
                long aclid = DbQueries.insertAreaContourLink(database, acl);
                if(aclid == -1)
                {
                    Log.e("MobileTopographerGIS", "DataManager storeAreaCalculation_AT doInBackground(): {" + tag + "} Area: " + calc.getArea().getId() + " Error adding contour!");
                    database.endTransaction();
                    return null;
                }
                // Store all linepoints of the contour
                for(ContourPoint cp : c.getPoints())
                {
                    // Linepoints are stored per contour with the position carried by each
                    // ContourPoint, so the contour keeps its point order.
                    cp.getLinepoint().setId(DbQueries.insertLinepointRecord(database, cp.getLinepoint()));
                    if(cp.getLinepoint().getId() == -1) 
                    {
                        Log.e("MobileTopographerGIS", "DataManager storeAreaCalculation_AT doInBackground(): {" + tag + "} Area: " + calc.getArea().getId() + " Error creating linepoint!");
                        database.endTransaction();
                        return null;
                    }
                    // Insert the contour-linepoint entry into the join table
                    PositionedRecord cpl = new PositionedRecord(-1, c.getContour(), cp.getLinepoint(), cp.getPosition());
                    long cplid = DbQueries.insertContourLinepointLink(database, cpl);
                    if(cplid == -1)
                    {
                        Log.e("MobileTopographerGIS", "DataManager storeAreaCalculation_AT doInBackground(): {" + tag + "} Area: " + calc.getArea().getId() + " Error adding linepoint!");
                        database.endTransaction();
                        return null;
                    }
                }
            }
            // If everything was fine, mark the transaction as successful
            database.setTransactionSuccessful();
            // End the transaction and commit all changes
            database.endTransaction();
            // The area is returned only after the commit; null from any branch means nothing of
            // this calculation was stored.
            return calc.getArea();
        }
        
        /**
         * When the calculation is stored, the result is delivered back to the client code.
         * 
         * @param   result  The stored area, or null on failure. 
         */
        @Override
        public void onPostExecute(ArItem result)
        {
            // Deliver the results back to the client code
            super.onPostExecute(result);
            // A null result tells the client that the store failed or was aborted.
            notifyAreaCalculationStored(id, result, tag);
        }
    }

    /**
     * Asynchronous task to store a route's legs and, optionally, their measurement and reference
     * points in one transaction, reusing records that already have an id.
     */
    public class StoreRouteContentsTask extends AsyncTask<RouteDetails, Void, Route>
    {
        public boolean storeLegs = false;
        public boolean storeLmeaspoints = false;
        public boolean storeLrefpoints = false;
        public long id;
        public String tag;
        
        public StoreRouteContentsTask(long taskId, String tag, Bundle options)
        {
            this.id = taskId;
            this.tag = tag;
            // options must be non-null. All three flags default to false when absent; the last two
            // fall back to the field initialisers, which are also false.
            this.storeLegs = options.getBoolean("storeLegs", false);
            this.storeLmeaspoints = options.getBoolean("storeLmeaspoints", storeLmeaspoints);
            this.storeLrefpoints = options.getBoolean("storeLrefpoints", storeLrefpoints);
        }
        
        /**
         * Depending on the specified options in the constructor, this task will store the route's legs, their 
         * lmeaspoints and their lrefpoints to the database within one transaction. Store operations are done 
         * based on the objects' id numbers, so that existing objects in the data base will not be duplicated.
         * 
         * @param   params  The data of the route to be stored. The route must exist in the database before 
         *                  its contents can be stored.
         * @return  the stored route, or null on failure
         */
        @Override
        public Route doInBackground(RouteDetails... params)
        {
            RouteDetails details = params[0];
            // Check if the route exists and stop if it is null
            if(details == null || details.getRoute() == null) 
            {
                Log.e("MobileTopographerGIS", "DataManager storeRouteContents_AT doInBackground(): {"+tag+"} Cannot store calculation values of a null route. Clearing ABORTED!");
                return null;
            }
            
            // Start a database transaction to save all calculation values
            // as one whole set and cancel all changes if one part fails
            database.beginTransaction();
            
            // Save all LEGS and their MEASURPOINT and REFERENCEPOINT CHILDREN to the database
            for(int i = 0; i<details.getLegCount(); i++)
            {
                // The loop is bounded by getLegCount but reads from getLegs(), so the count must
                // not exceed the list size.
                RouteLeg rl = details.getLegs().get(i);
                // Store the leg to the data base, so that it can be linked with the data it contains
                if(this.storeLegs && rl.getLeg().getId() == -1) rl.getLeg().setId(DbQueries.insertLegRecord(database, rl.getLeg()));
                // With storeLegs off a leg is never inserted, so a leg whose id is still -1 aborts
                // the task. With storeLegs on, only legs with id -1 get a new record, and stored
                // legs are reused rather than duplicated.
                if(rl.getLeg().getId() == -1) 
                {
                    Log.e("MobileTopographerGIS", "DataManager storeRouteContents_AT doInBackground(): {"+tag+"} Error creating new Leg at position ("+i+"): " + rl.getLeg().getId() + " (has no id)");
                    database.endTransaction();
                    return null;
                }
                // Establish the leg to route relation
                if(this.storeLegs && !DbQueries.isLegInRoute(database, details.getRoute(), rl.getLeg()))
                {
                    RouteLegLink lrl = new RouteLegLink(-1l, details.getRoute(), rl.getLeg(), i); 
                    long lrlid = DbQueries.insertRouteLegLink(database, lrl);
                    if(lrlid == -1)
                    {
                        Log.e("MobileTopographerGIS", "DataManager storeRouteContents_AT doInBackground(): {"+tag+"} Error adding leg: " + rl.getLeg().getId() + " into route: " + details.getRoute().getId() + " at position: " + i);
                        database.endTransaction();
                        return null;
                    }
                }
                // This check runs whether or not storeLegs is set. With storeLegs off, every leg
                // must already be linked to the route in the database, or the whole store is
                // rolled back.
                if(!DbQueries.isLegInRoute(database, details.getRoute(), rl.getLeg()))
                {
                    Log.e("MobileTopographerGIS", "DataManager storeRouteContents_AT doInBackground(): {"+tag+"} Leg: " + rl.getLeg().getId() + " is not part of route: " + details.getRoute().getId());
                    database.endTransaction();
                    return null;
                }
                
                // Save all LMEASPOINTS of the LEG into the DB
                if(this.storeLmeaspoints)
                {
                    for(Reading m : rl.getMeasPoints())
                    {
                        // Only readings without an id are inserted; existing ones are only linked.
                        if(m.getId() == -1) m.setId(DbQueries.insertLmeasPointRecord(database, m));
                        if(m.getId() == -1) 
                        {
                            Log.e("MobileTopographerGIS", "DataManager storeRouteContents_AT doInBackground(): {"+tag+"} Leg: " + rl.getLeg().getId() + " Error creating lmeaspoint!");
                            database.endTransaction();
                            return null;
                        }
                        // Establish the lmeas to leg relation
                        if(!DbQueries.isMeasInLeg(database, rl.getLeg(), m))
                        {
                            Bounds lm = new Bounds(-1l, rl.getLeg(), m); 
                            long lmid = DbQueries.insertLegMeasLink(database, lm);
                            lm.setId(lmid);
                            if(lm.getId() == -1)
                            {
                                Log.e("MobileTopographerGIS", "DataManager storeRouteContents_AT doInBackground(): {"+tag+"} Error adding new lmeaspoint to leg!");
                                database.endTransaction();
                                return null;
                            }
                        }
                    }
                }
                
                // Save all LREFPOINTS into the DB
                if(this.storeLrefpoints)
                {
                    for(Reading r : rl.getRefPoints())
                    {
                        // Same rules as for lmeaspoints: insert only new readings and link only
                        // missing ones.
                        if(r.getId() == -1) r.setId(DbQueries.insertLrefPointRecord(database, r));
                        if(r.getId() == -1) 
                        {
                            Log.e("MobileTopographerGIS", "DataManager storeRouteContents_AT doInBackground(): {"+tag+"} Leg: " + rl.getLeg().getId() + " Error creating lrefpoint!");
                            database.endTransaction();
                            return null;
                        }
                        // Establish the lref to leg relation
                        if(!DbQueries.isRefInLeg(database, rl.getLeg(), r))
                        {
                            LegRefLink lr = new LegRefLink(-1l, rl.getLeg(), r); 
                            long lrid = DbQueries.insertLegRefLink(database, lr);
                            lr.setId(lrid);
                            if(lr.getId() == -1)
                            {
                                Log.e("MobileTopographerGIS", "DataManager storeRouteContents_AT doInBackground(): {"+tag+"} Error adding new lrefpoint to leg!");
                                database.endTransaction();
                                return null;
                            }
                        }
                    }
                }
            }
            // If everything was fine, mark the transaction as successful
            database.setTransactionSuccessful();
            // End the transaction and commit all changes
            database.endTransaction();
            return details.getRoute();
        }
        
        /**
         * When the route contents were stored, the result is delivered back to the client code.
         * 
         * @param   result  The stored route, or null on failure. 
         */
        @Override
        public void onPostExecute(Route result)
        {
            // Deliver the results back to the client code
            super.onPostExecute(result);
            notifyRouteContentsStored(id, result, tag);
        }
    }

    /**
     * Asynchronous task to load the route records from the database into the provided data structure
     */
    public class LoadRoutesTask extends AsyncTask<Route, Void, Void>
    {
        public long id;
        public ArrayList<Route> routes;
        public String tag;
        
        public LoadRoutesTask(long taskId, ArrayList<Route> destinationArray, String tag)
        {
            this.id = taskId;
            this.routes = destinationArray;
            this.tag = tag;
        }
        
        /**
         * This method will load the route records from the database to 
         * the specified data structure gradually.
         * 
         * @param   params  The index 0 of this array may hold a route, whose record 
         *                  alone is to be retrieved; if it is null, all routes are loaded.
         * @return  null, since it's not used 
         */
        @Override
        public Void doInBackground(Route...params)
        {
            // Use the parameter to create a specific selection string for the query method
            String selection = null;
            // params must hold one element. An explicit null loads all routes; otherwise only the
            // row with that id is loaded. The id is a number, so concatenating it into the
            // selection needs no quoting.
            if(params[0] != null)
            {
                selection = "_id = " + params[0].getId();
            }
            // Routes come back with the oldest modification first.
            Cursor cursor = database.query("routes", null, selection, null, null, null, "modified asc");
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) 
            {
                // Columns are read by position in table order, as for areas. Column 5 is kept
                // untrimmed. Zeros and NaN fill the fields that are not read from this table.
                routes.add(new RouteSummary(cursor.getLong(0), 
                                     cursor.getString(1) != null ? cursor.getString(1).trim() : "", 
                                     cursor.getString(2) != null ? cursor.getString(2).trim() : "", 
                                     cursor.getLong(3), 
                                     cursor.getLong(4), 
                                     cursor.getString(5) != null ? cursor.getString(5) : "", 
                                     cursor.getInt(6), 
                                     cursor.getInt(7), 
                                     cursor.getInt(8), 
                                     0, 
                                     0, 
                                     0, 
                                     0.0, 
                                     0.0, 
                                     Double.NaN, 
                                     Double.NaN, 
                                     Double.NaN, 
                                     Double.NaN, 
                                     Double.NaN, 
                                     Double.NaN, 
                                     Double.NaN, 
                                     Double.NaN, 
                                     Double.NaN,
                                     Double.NaN,
                                     Double.NaN));
                cursor.moveToNext();
            }
            cursor.close();
            return null;
        }
        
        /**
         * When loading is completed, the results are delivered back to the client code.
         * 
         * @param   result  This parameter is not used, since no return value is expected. 
         */
        @Override
        public void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // Deliver the results back to the client code
            loadRouteSummaries(id, routes, tag);
        }
    }

    /**
     * Asynchronous task to append new measurement points to a leg in one transaction.
     */
    public class AddMeasurePointsTask extends AsyncTask<Reading, Void, Integer>
    {
        public long id;
        public Leg leg;
        public String tag;
        
        public AddMeasurePointsTask(long taskId, Leg leg, String tag)
        {
            this.id = taskId;
            this.leg = leg;
            this.tag = tag;
        }
        
        /**
         * This method will add all specified measurement points to the leg within a single transaction.
         * 
         * @param   params  Contains all the records that shall become part of the leg.
         * @return  0 on success, -1 on a storage error, null if the pre-check failed
         */
        @Override
        public Integer doInBackground(Reading... params)
        {
            // One link object serves every reading. Its reading and link id are overwritten on
            // each pass, so after the loop it describes only the last link, and insertLegMeasLink
            // must not keep a reference to it.
            Bounds li = new Bounds(-1, leg, null);
            // Check if the leg is valid and can be saved to the database
            boolean pass = DbQueries.addLmeasPointsListPreCheck(database, leg);
            if(!pass) 
            {
                Log.e("MobileTopographerGIS", "DataManager addLMeaspointsList_AT doInBackground(): {"+tag+"} Lmeaspoints didn't pass preCheck. Creation ABORTED!");
                // Three outcomes reach the client: null when the pre-check fails and no
                // transaction was started, -1 when an insert failed and was rolled back, and 0 on
                // success.
                return null;
            }
            // Start a database transaction to save all points
            // as one whole set and cancel all changes if one part fails
            database.beginTransaction();
            
            // Try to save all the records one after another
            for(Reading m : params)
            {
                // Every reading is inserted as a new record regardless of any id it already has.
                // StoreRouteContentsTask, by contrast, skips readings that already have an id.
                m.setId(DbQueries.insertLmeasPointRecord(database, m));
                if(m.getId() == -1) 
                {
                    Log.e("MobileTopographerGIS", "DataManager addMeaspointsList_AT doInBackground(): {"+tag+"} Error creating new lmeaspoint record!");
                    database.endTransaction();
                    return -1;
                }
                // Link the lmeaspoint to the leg
                li.setChild(m);
                long lmid = DbQueries.insertLegMeasLink(database, li);
                li.setId(lmid);
                if(li.getId() == -1)
                {
                    Log.e("MobileTopographerGIS", "DataManager addLMeaspointsList_AT doInBackground(): {"+tag+"} Error adding new lmeaspoint to leg!");
                    database.endTransaction();
                    return -1;
                }
            }
            // If everything was fine, mark the transaction as successful
            database.setTransactionSuccessful();
            // End the transaction and commit all changes
            database.endTransaction();
            return 0;
        }
        
        /**
         * When the creation is complete, the result is delivered back to the client code.
         * 
         * @param   result  The result code of the creation.
         */
        @Override
        public void onPostExecute(Integer result)
        {
            // Deliver the results back to the client code
            super.onPostExecute(result);
            finishAddLmeaspointsList(id, result, leg, tag);
        }
    }

    /**
     * Asynchronous task to create a list of points and link them to the specified shape in their original order. 
     */
    public class CreatePointsListTask extends AsyncTask<Integer, Void, Integer>
    {
        public int pointCount;
        public long id;
        public Shape shape;
        public ArrayList<Point2> points;
        public String tag;
        
        public CreatePointsListTask(long taskId, Shape shape, ArrayList<Point2> points, String tag)
        {
            this.id = taskId;
            this.shape = shape;
            this.points = points;
            this.tag = tag;
        }
        
        /**
         * This method will add a list of new points to the specified shape and store them as one whole set.
         * 
         * @param   params  Contains the start position within the existing shape, at which position the list of points 
         *                  shall be inserted, in the first array position.
         * @return  the number of points added, or 0 on failure
         */
        @Override
        public Integer doInBackground(Integer... params)
        {
            // The start position must be non-null, because comparing it with -1 unboxes it. Both
            // -1 and any value past the end mean append: with 5 existing points, -1 and 9 both
            // become 5.
            Integer at = params[0];
            // Store all specified points to the shape in a transaction.
            // First load the existing shape sorted per "position" to access its size and execute a pre-check
            ArrayList<Point2> original = new ArrayList<Point2>();
            // The existing points are read before the transaction begins. Their count sets both
            // the append position and the range to shift.
            DbQueries.loadShapePointLinks(database, original, shape);
            // If the position is unspecified, append the points to the end of the existing shape
            if(at == -1 || at > original.size()) at = original.size();
            // Check if the points are valid and can be saved to the database
            boolean pass = DbQueries.createPointsListPreCheck(database, shape, original, points, at);
            if(!pass) 
            {
                Log.e("MobileTopographerGIS", "DataManager createPointsList_AT doInBackground(): {"+tag+"} Points didn't pass preCheck. Creation ABORTED!");
                return 0;
            }
            // Start a database transaction to save all points
            // as one whole set and cancel all changes if one part fails
            database.beginTransaction();
            // Collects file operations done while storing pictures. The point and link failure
            // branches hand it to applyFileOperations before rolling back.
            ArrayList fileOps = new ArrayList<>();
            // First try to save all the new points of the list one after another
            for(int i = 0; i<points.size(); i++)
            {
                Point2 p = points.get(i);
                // All points are inserted before any link, so each link can refer to the point's
                // new id.
                p.setId(DbQueries.insertPointRecord(database, p));
                if(p.getId() == -1) 
                {
                    Log.e("MobileTopographerGIS", "DataManager createPoint_AT doInBackground(): {"+tag+"} Error creating new point record!");
                    DbQueries.restoreMovedFiles(fileOps);
                    database.endTransaction();
                    return 0;
                }
                // Uses the application context, not this manager's context, to store the picture
                // file.
                if(!DbQueries.storePictureOfPoint(context, database, fileOps, p))
                {
                    Log.e("MobileTopographerGIS", "DataManager createPointsList_AT doInBackground(): {"+tag+"} Error storing the picture file of the new point "+i+"!");
                    DbQueries.restoreMovedFiles(fileOps);
                    database.endTransaction();
                    return 0;
                }
            }
            // Now insert the new points into the shape at the specified position 
            // by first moving all existing linked points to the bottom
            if(at < original.size())
            {
                // Existing points at positions at..size-1 move down by the number of new points
                // before any new link is written, so positions never collide. Example: 5 existing
                // points, at = 2 and 3 new points give old positions 2..4 the new positions 5..7,
                // and the new points take 2, 3 and 4. Appending needs no shift.
                boolean moved = DbQueries.shiftPositionsIntoShape(database, shape, at, original.size()-1, points.size());
                if(!moved) 
                {
                    Log.e("MobileTopographerGIS", "DataManager createPointsList_AT doInBackground(): {"+tag+"} Error shifting points into shape from: "+at+" to: "+(original.size()-1)+" with: +"+points.size());
                    DbQueries.restoreMovedFiles(fileOps);
                    database.endTransaction();
                    return 0;
                }
            }
            // Add the passed points into the gap, starting at the specified position 
            for(int i = 0; i<points.size(); i++)
            {
                Point2 p = points.get(i);
                // Establish the link
                ShapePointLink spl = new ShapePointLink(-1, shape, p, at + i); 
                long splid = DbQueries.insertShapePointLink(database, spl);
                spl.setId(splid);
                if(spl.getId() == -1)
                {
                    Log.e("MobileTopographerGIS", "DataManager createPointsList_AT doInBackground(): {"+tag+"} Error adding new point "+i+" to shape!");
                    DbQueries.restoreMovedFiles(fileOps);
                    database.endTransaction();
                    return 0;
                }
            }
            // If everything was fine, mark the transaction as successful
            database.setTransactionSuccessful();
            // End the transaction and commit all changes
            database.endTransaction();
            // An empty point list that passes the pre-check also returns 0, the same value as a
            // failure, so the result alone does not tell the two apart.
            return points.size();
        }
        
        /**
         * When the creation is complete, the result is delivered back to the client code.
         * 
         * @param   result  The number of points added. 
         */
        @Override
        public void onPostExecute(Integer result)
        {
            super.onPostExecute(result);
            notifyPointsLoaded(id, result, shape, points, pointCount, tag);
        }
    }

    /**
     * Asynchronous task to count all the records inside the data base and store the record counts 
     * at given positions of the provided bundle.
     */
    public class CountRecordsTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Each task gets a fresh bundle. It is filled in the background and handed to the client
         * only after all six counts are in.
         */
        public Bundle counts = new Bundle();
        public long id;
        public String tag;
        
        public CountRecordsTask(long taskId, String tag)
        {
            this.id = taskId;
            this.tag = tag;
        }
        
        /**
         * This method will count all records of each table in the database.
         * 
         * @param   params  Not used.
         * @return  null, since it's not used 
         */
        @Override
        public Void doInBackground(Void... params)
        {
            // queryNumEntries returns a long, and the cast to int assumes each table has fewer
            // than 2^31 rows. The bundle keys equal the table names.
            int sc = (int) DatabaseUtils.queryNumEntries(database, "surveys");
            counts.putInt("surveys", sc);
            sc = (int) DatabaseUtils.queryNumEntries(database, "entities");
            counts.putInt("entities", sc);
            sc = (int) DatabaseUtils.queryNumEntries(database, "shapes");
            counts.putInt("shapes", sc);
            sc = (int) DatabaseUtils.queryNumEntries(database, "points");
            counts.putInt("points", sc);
            sc = (int) DatabaseUtils.queryNumEntries(database, "areas");
            counts.putInt("areas", sc);
            sc = (int) DatabaseUtils.queryNumEntries(database, "routes");
            counts.putInt("routes", sc);
            return null;
        }

        /**
         * When counting is completed, the record counts are delivered back to the client code.
         * 
         * @param   result  This parameter is not used, since no return value is expected. 
         */
        @Override
        public void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            finishInfo(id, counts, tag);
        }
    }
}
