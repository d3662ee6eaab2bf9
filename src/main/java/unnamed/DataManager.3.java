package unnamed;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A Data Manager for handling the local SQLite GIS database asynchronously.
 * @see DataListener
 */
public class DataManager {

    /**
     * Replaced by openDatabase(). Tasks started earlier keep the handle they were given, including
     * after zap() closes it.
     */
    public SQLiteDatabase database;
    public boolean busy = false;
    /**
     * Iteration works on a snapshot, so a callback may add or remove listeners without a
     * ConcurrentModificationException. The change takes effect from the next notification.
     */
    public final CopyOnWriteArrayList<DataListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Every notify method hands its job code back through finishJob(). Queued jobs reach this
     * manager through queueListener, which openDatabase() attaches.
     */
    public final JobQueue lock = new JobQueue();
    public final Context context;
    public GisDatabaseHelper helper;

    public DataManager(Context context) {
        this.context = context;
    }

    private boolean isReady() {
        return database != null && database.isOpen();
    }

    //----------------------------------------------------------------------------------------------------------------------
    /**
     * Loads the legs of a route in the background and reports the result.
     */
    public class ApplyRecordTask extends AsyncTask {
        public long id;
        public SQLiteDatabase database;
        public RouteDetails entity;
        public boolean loadDetails;
        public boolean flagOne;
        public boolean flagTwo;
        public String label;

        public ApplyRecordTask(long id, SQLiteDatabase database, RouteDetails entity, boolean loadDetails, boolean flagOne,
                boolean flagTwo, String label) {
            this.id = id;
            this.database = database;
            this.entity = entity;
            this.loadDetails = loadDetails;
            this.flagOne = flagOne;
            this.flagTwo = flagTwo;
            this.label = label;
        }

        /**
         * Runs on a pool thread. Legs are loaded by the id of the route inside newEntity, not by
         * the task's id, so that route must be set. With loadDetails false the entity is reported
         * carrying its route only.
         */
        public final void applyClear(RouteDetails newEntity) {
            if (loadDetails) {
                newEntity.setLegs(DataSourceCommon.loadRouteLegsDetailed(database, newEntity.getRoute().getId(), flagOne,
                        flagTwo, true));
            }
        } // applyClear()

        public void finish(Void result) {
            // AsyncTask's own onPostExecute is empty, so this call has no effect on the result.
            super.onPostExecute(result);
            // Runs on the main thread after doWork(). Listeners receive the same entity object
            // that was filled in place.
            DataManager.notifyRecordApplied(DataManager.this, id, entity, label);
        } // finish()

        public Void doWork(Void... params) {
            applyClear(entity);
            return null;
        } // doWork()

        @Override
        public Object doInBackground(Object[] params) {
            // The cast succeeds because loadFeatureAsync() passes a Void[]; an array of any other
            // type would throw ClassCastException here.
            return doWork((Void[]) params);
        } // doInBackground()

        @Override
        public void onPostExecute(Object result) {
            finish((Void) result);
        } // onPostExecute()

    } // ApplyRecordTask

    /**
     * Notifies listeners of an updated area.
     * @param jobCode     job reference code.
     * @param area        updated {@link ArItem}, null on failure.
     * @param style       {@link AreaStyle} of the area.
     * @param viasUrl     URL that asked for the operation.
     */
    public final synchronized void notifyAreaChanged(long jobCode, ArItem area, AreaStyle style, String viasUrl) {
        // A failing finishJob() is reported as onQueueError() but does not stop the result
        // notification below, so listeners may receive both.
        try {
            lock.finishJob(jobCode);
        } catch (Exception e) {
            for (DataListener listener : listeners) {
                if (listener != null) {
                    listener.onQueueError();
                }
            }
        }
        // Listeners run while this manager's monitor is held. A listener that waits for another
        // thread which also needs this manager would deadlock.
        for (DataListener listener : listeners) {
            if (listener != null) {
                // Success sends 0 with status 306, failure sends -1 with -306. Every notify method
                // pairs a positive success code with its negation.
                listener.onAreaUpdated(area != null ? 0 : -1, area, style, viasUrl);
                listener.onStatusCode(area != null ? 306 : -306);
            }
        }
    } // notifyAreaChanged()

    public synchronized void requestLegLinks(String viasUrl, Feature lastLeg, Feature newLeg) {
        lock.addJob(700, viasUrl, lastLeg, newLeg, null, null, false);
    } // requestLegLinks()

    public final synchronized void addSurveyAsync(long jobCode, String viasUrl, SurveyUnit surveyUnit) {
        if (isReady()) {
            // Tasks run on the shared thread pool, so results may arrive in a different order than
            // the requests were made. When isReady() is false nothing runs and no listener is
            // called.
            new AddSurveyTask(jobCode, context, viasUrl).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new SurveyUnit[]{surveyUnit});
        }
    } // addSurveyAsync()

    public synchronized void requestLeg(Feature leg, String viasUrl) {
        lock.addJob(701, viasUrl, leg, null, null, null, false);
    } // requestLeg()

    public final synchronized void updateSurveyAsync(long jobCode, String viasUrl, SurveyUnit surveyUnit) {
        if (isReady()) {
            if (surveyUnit != null) {
                new UpdateSurveyTask(jobCode, context, viasUrl).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        new SurveyUnit[]{surveyUnit});
            } else {
                // Reported at once on the caller's thread with -1 and status -1101. No task
                // starts, so no notify method runs for this jobCode.
                Log.e("MobileTopographerGIS", "DataManager.updateSurvey(): Error updating a NULL point!");
                for (DataListener listener : listeners) {
                    if (listener != null) {
                        listener.onSurveyUpdated(-1, null, viasUrl);
                        listener.onStatusCode(-1101);
                    }
                }
            }
        }
    } // updateSurveyAsync()

    public final synchronized void addContentsAsync(long jobCode, String viasUrl, SurveyUnit surveyUnit, Survey contents) {
        if (isReady()) {
            if (surveyUnit != null && contents != null) {
                new AddContentsTask(jobCode, context, surveyUnit, viasUrl).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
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
                for (DataListener listener : listeners) {
                    if (listener != null) {
                        listener.onContentsAdded(-1, null, null, viasUrl);
                        listener.onStatusCode(-1001);
                    }
                }
            }
        }
    } // addContentsAsync()

    /**
     * Notifies listeners of a linked leg.
     * @param jobCode     job reference code.
     * @param lastLeg     previous {@link Feature}.
     * @param newLeg      linked {@link Feature}, null on failure.
     * @param newLegId    id of the new leg.
     * @param viasUrl     URL that asked for the operation.
     */
    public final synchronized void notifyLegLinked(long jobCode, Feature lastLeg, Feature newLeg, long newLegId,
            String viasUrl) {
        try {
            // Same finishJob() handling as notifyAreaChanged(): a queue error never suppresses the
            // result.
            lock.finishJob(jobCode);
        } catch (Exception e) {
            for (DataListener listener : listeners) {
                if (listener != null) {
                    listener.onQueueError();
                }
            }
        }
        for (DataListener listener : listeners) {
            if (listener != null) {
                listener.onLegLinked(newLeg != null ? 0 : -1, lastLeg, newLeg, newLegId, viasUrl);
                listener.onStatusCode(newLeg != null ? 800 : -800);
            }
        }
    } // notifyLegLinked()

    public synchronized void requestSurveyPoints(String viasUrl, long surveyId) {
        // The survey lookup runs on the caller's thread while this manager's monitor is held; only
        // the loaded object is queued.
        lock.addJob(16, viasUrl, null, DataSourceCommon.loadSurveyById(database, surveyId), null, null, true);
    } // requestSurveyPoints()

    /**
     * Notifies listeners of the points loaded for a leg.
     * @param jobCode          job reference code.
     * @param leg              {@link Feature} details, null on failure.
     * @param measuredPoints   measured points of the leg.
     * @param referencePoints  reference points of the leg.
     * @param contours         contours of the leg.
     * @param viasUrl          URL that asked for the operation.
     */
    public final synchronized void notifyLegMeasured(long jobCode, Feature leg, ArrayList measuredPoints,
            ArrayList referencePoints, ArrayList contours, String viasUrl) {
        try {
            lock.finishJob(jobCode);
        } catch (Exception e) {
            for (DataListener listener : listeners) {
                if (listener != null) {
                    listener.onQueueError();
                }
            }
        }
        for (DataListener listener : listeners) {
            if (listener != null) {
                listener.onLegMeasured(leg != null ? 0 : -1, leg, measuredPoints, referencePoints, contours, viasUrl);
                listener.onStatusCode(leg != null ? 900 : -900);
            }
        }
    } // notifyLegMeasured()

    public synchronized void requestSurveyUpdate(String viasUrl, SurveyUnit surveyUnit) {
        lock.addJob(41, viasUrl, surveyUnit, null, null, null, false);
    } // requestSurveyUpdate()

    public synchronized void requestSurveyContentsAdd(String viasUrl, SurveyUnit surveyUnit, Survey contents) {
        lock.addJob(1001, viasUrl, surveyUnit, null, null, contents, true);
    } // requestSurveyContentsAdd()

    public final synchronized void createAreaAsync(long jobCode, String viasUrl, SurveyUnit surveyUnit, ArItem area,
            AreaStyle style) {
        if (isReady()) {
            // Only the area is checked; a null surveyUnit with a non-null area is passed on to the
            // task.
            if (area != null) {
                new CreateAreaTask(jobCode, context, surveyUnit, style, viasUrl).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, new ArItem[]{area});
            } else {
                if (surveyUnit == null) {
                    Log.e("MobileTopographerGIS",
                            "DataManager.createArea(): Error creating area: " + area + " into NULL survey!");
                } else {
                    Log.e("MobileTopographerGIS",
                            "DataManager.createArea(): Error creating a NULL area into survey: " + surveyUnit.toString());
                }
                for (DataListener listener : listeners) {
                    if (listener != null) {
                        listener.onAreaCreated(-1, null, null, viasUrl);
                        listener.onStatusCode(-106);
                    }
                }
            }
        }
    } // createAreaAsync()

    /**
     * Notifies listeners of an added survey.
     * @param jobCode     job reference code.
     * @param surveyUnit  added {@link SurveyUnit}, null on failure.
     * @param viasUrl     URL that asked for the operation.
     */
    public final synchronized void notifySurveyAdded(long jobCode, SurveyUnit surveyUnit, String viasUrl) {
        try {
            lock.finishJob(jobCode);
        } catch (Exception e) {
            for (DataListener listener : listeners) {
                if (listener != null) {
                    listener.onQueueError();
                }
            }
        }
        for (DataListener listener : listeners) {
            if (listener != null) {
                listener.onSurveyAdded(surveyUnit != null ? 0 : -1, surveyUnit, viasUrl);
                listener.onStatusCode(surveyUnit != null ? 201 : -201);
            }
        }
    } // notifySurveyAdded()

    /**
     * Notifies listeners of an updated survey.
     * @param jobCode     job reference code.
     * @param surveyUnit  updated {@link SurveyUnit}, null on failure.
     * @param viasUrl     URL that asked for the operation.
     */
    public final synchronized void notifySurveyUpdated(long jobCode, SurveyUnit surveyUnit, String viasUrl) {
        try {
            lock.finishJob(jobCode);
        } catch (Exception e) {
            for (DataListener listener : listeners) {
                if (listener != null) {
                    listener.onQueueError();
                }
            }
        }
        for (DataListener listener : listeners) {
            if (listener != null) {
                listener.onSurveyUpdated(surveyUnit != null ? 0 : -1, surveyUnit, viasUrl);
                listener.onStatusCode(surveyUnit != null ? 1101 : -1101);
            }
        }
    } // notifySurveyUpdated()

    /**
     * Notifies listeners of contents added into a survey.
     * @param jobCode     job reference code.
     * @param surveyUnit  {@link SurveyUnit} hosting the contents.
     * @param contents    added {@link Survey} contents, null on failure.
     * @param viasUrl     URL that asked for the operation.
     */
    public final synchronized void notifyContentAdded(long jobCode, SurveyUnit surveyUnit, Survey contents,
            String viasUrl) {
        try {
            lock.finishJob(jobCode);
        } catch (Exception e) {
            for (DataListener listener : listeners) {
                if (listener != null) {
                    listener.onQueueError();
                }
            }
        }
        for (DataListener listener : listeners) {
            if (listener != null) {
                listener.onContentsAdded(contents != null ? 0 : -1, surveyUnit, contents, viasUrl);
                listener.onStatusCode(contents != null ? 1001 : -1001);
            }
        }
    } // notifyContentAdded()

    /**
     * Commits a photo and its properties into a survey loaded by its id.
     */
    public synchronized void requestPhotoAdd(String viasUrl, long surveyId, String photoLabel, String photoPath,
            Bitmap photo, int width, int height, int styleFirst, int styleSecond, int styleThird) {
        // The survey is looked up synchronously before queuing. The new area and style objects
        // both carry id -1L.
        lock.addJob(10, viasUrl, DataSourceCommon.loadSurveyById(database, surveyId),
                new ArItem(-1L, photoLabel, photoPath, context, photo, width, height),
                new AreaStyle(-1L, null, null, styleFirst, styleSecond, styleThird), null,
                false);
    } // requestPhotoAdd()

    /**
     * Notifies listeners of a loaded surface.
     * @param jobCode     job reference code.
     * @param surface     loaded {@link SurfacePlan}, null on failure.
     * @param viasUrl     URL that asked for the operation.
     */
    public final synchronized void notifySurfaceChanged(long jobCode, SurfacePlan surface, String viasUrl) {
        try {
            lock.finishJob(jobCode);
        } catch (Exception e) {
            for (DataListener listener : listeners) {
                if (listener != null) {
                    listener.onQueueError();
                }
            }
        }
        for (DataListener listener : listeners) {
            if (listener != null) {
                // Unlike the other notify methods there is no 0/-1 result argument; listeners can
                // tell failure only by a null surface.
                listener.onSurfaceLoaded(surface, viasUrl);
                listener.onStatusCode(surface != null ? 507 : -507);
            }
        }
    } // notifySurfaceChanged()

    public final synchronized void movePointIntoShapeAsync(long jobCode, String viasUrl, Point2 point, Shape shape,
            int pointIndex) {
        // No isReady() check guards this method, and the task is given neither the database nor
        // the context.
        if (point != null && shape != null) {
            new MovePointIntoShapeTask(jobCode, shape, pointIndex, viasUrl).executeOnExecutor(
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
            for (DataListener listener : listeners) {
                if (listener != null) {
                    listener.onPointMovedIntoShape(-1, null, null, 0, 0, viasUrl);
                    // The failure status -1000 is the negation of the success code 1000 sent by
                    // notifyShapePointAdded().
                    listener.onStatusCode(-1000);
                }
            }
        }
    } // movePointIntoShapeAsync()

    /**
     * Deletes the database and opens a fresh one.
     */
    public synchronized void zap() {
        if (isReady()) {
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

    public synchronized void addListener(DataListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    } // addListener()

    /**
     * Commits content and its properties into a passed {@link SurveyUnit}.
     */
    public synchronized void requestContentAdd(String viasUrl, SurveyUnit surveyUnit, String path, String description,
            Bitmap content, int width, int height, int styleFirst, int styleSecond, int styleThird) {
        // Uses the same job code 10 as requestPhotoAdd(), but the survey unit is supplied directly
        // instead of loaded by id.
        lock.addJob(10, viasUrl, surveyUnit, new ArItem(-1L, path, description, context, content, width, height),
                new AreaStyle(-1L, null, null, styleFirst, styleSecond, styleThird), null, false);
    } // requestContentAdd()

    public final synchronized void createAreaWithOptionsAsync(Long areaId, ArItem area, boolean loadMeasPoints,
            boolean loadRefPoints, boolean loadFaces, boolean loadContours, boolean loadLinePoints, String viasUrl) {
        SurfacePlan surface = new SurfacePlan();
        surface.setArea(area);
        // No isReady() check guards this method. The task gets the current database reference,
        // which is null before the first openDatabase().
        new LoadContourDetailsTask(areaId, database, surface, loadMeasPoints, loadRefPoints, loadFaces, loadContours,
                loadLinePoints, viasUrl).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    } // createAreaWithOptionsAsync()

    /**
     * Requests linking a {@link Point2} into a {@link Shape} loaded by its id.
     */
    public synchronized void requestPointOnShape(Point2 point, long shapeId, int pointIndex, String viasUrl) {
        Shape shape = DataSourceCommon.loadShapeById(database, shapeId);
        // Same job 604 as requestPointIntoShape(). Here the shape comes from the database, and the
        // link is built around whatever the lookup returned.
        lock.addJob(604, viasUrl, shape, point, new ShapePointLink(-1L, shape, point, pointIndex), null, false);
    } // requestPointOnShape()

    /**
     * Informs listeners of a database reset.
     * @param code   status code.
     */
    public final synchronized void notifyReset(int code) {
        for (DataListener listener : listeners) {
            if (listener != null) {
                listener.onDatabaseReset(code);
                // Any non-zero code counts as failure and maps to status -4; 0 maps to 4.
                listener.onStatusCode(code == 0 ? 4 : -4);
            }
        }
    } // notifyReset()

    public final synchronized void addEntityFullcopyAsync(long jobCode, String viasUrl, SurveyUnit surveyUnit,
            Entity entity, EntityHolder entityHolder) {
        if (isReady()) {
            if (surveyUnit != null && entity != null) {
                // Only surveyUnit and entity are checked; entityHolder may be null. All three
                // add-entity methods report failure with status -303.
                new AddEntityFullcopyTask(jobCode, context, surveyUnit, entityHolder, viasUrl).executeOnExecutor(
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
                for (DataListener listener : listeners) {
                    if (listener != null) {
                        listener.onEntityAdded(-1, null, null, viasUrl);
                        listener.onStatusCode(-303);
                    }
                }
            }
        }
    } // addEntityFullcopyAsync()

    /**
     * Notifies listeners of a created area.
     * @param jobCode     job reference code.
     * @param area        created {@link ArItem}, null on failure.
     * @param style       {@link AreaStyle} of the area.
     * @param viasUrl     URL that asked for the operation.
     */
    public final synchronized void notifyAreaCreated(long jobCode, ArItem area, AreaStyle style, String viasUrl) {
        try {
            lock.finishJob(jobCode);
        } catch (Exception e) {
            for (DataListener listener : listeners) {
                if (listener != null) {
                    listener.onQueueError();
                }
            }
        }
        for (DataListener listener : listeners) {
            if (listener != null) {
                listener.onAreaCreated(area != null ? 0 : -1, area, style, viasUrl);
                listener.onStatusCode(area != null ? 106 : -106);
            }
        }
    } // notifyAreaCreated()

    /**
     * Requests the features of an area loaded by its id.
     * @param viasUrl          URL asking for features.
     * @param areaId           area reference.
     * @param getLmeaspoints   get measured points.
     * @param getLrefpoints    get reference points.
     * @param getFaces         get faces.
     * @param getContours      get contours.
     * @param getLinepoints    get line points.
     */
    public synchronized void requestSurveyFeatures(String viasUrl, long areaId, boolean getLmeaspoints,
            boolean getLrefpoints, boolean getFaces, boolean getContours, boolean getLinepoints) {
        Bundle data = new Bundle();
        // The key names are the contract with the job's reader. Bundle.getBoolean returns false
        // for a missing key, so a renamed key silently turns that option off.
        data.putBoolean("getLmeaspoints", getLmeaspoints);
        data.putBoolean("getLrefpoints", getLrefpoints);
        data.putBoolean("getFaces", getFaces);
        data.putBoolean("getContours", getContours);
        data.putBoolean("getLinepoints", getLinepoints);
        lock.addJobWithBundle(509, viasUrl, null, DataSourceCommon.loadAreaById(database, areaId), null, null, data,
                true);
    } // requestSurveyFeatures()

    /**
     * Requests linking a {@link Point2} into a {@link Shape}.
     */
    public synchronized void requestPointIntoShape(Point2 point, Shape shape, int pointIndex, String viasUrl) {
        lock.addJob(604, viasUrl, shape, point, new ShapePointLink(-1L, shape, point, pointIndex), null, false);
    } // requestPointIntoShape()

    /**
     * Adds an Entity link into a survey Unit.
     * @param surveyUnit    {@link SurveyUnit} that will host the entity.
     * @param entity        {@link Entity} base to add.
     * @param entityHolder  {@link EntityHolder} link to use, or null for a new one.
     */
    public synchronized void requestEntityLink(String viasUrl, SurveyUnit surveyUnit, Entity entity,
            EntityHolder entityHolder) {
        EntityHolder newLnkEnt = entityHolder;
        // A supplied holder is modified in place, so the caller's object also sees the new survey
        // unit and entity.
        if (entityHolder != null) {
            entityHolder.setSurveyUnit(surveyUnit);
            entityHolder.setEntity(entity);
        } else {
            // A fresh holder gets id -1L and -1 in all four numeric fields.
            newLnkEnt = new EntityHolder(-1L, surveyUnit, entity, -1, -1, -1, -1);
        }
        lock.addJob(203, viasUrl, surveyUnit, entity, newLnkEnt, null, false);
    } // requestEntityLink()

    public final synchronized void createContourAsync(long jobCode, String viasUrl, ArItem area, Contour contour,
            AreaContourLink link) {
        if (isReady()) {
            if (area != null && contour != null) {
                new CreateContourTask(jobCode, context, area, link, viasUrl).executeOnExecutor(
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
                for (DataListener listener : listeners) {
                    if (listener != null) {
                        listener.onContourCreated(-1, null, null, viasUrl);
                        listener.onStatusCode(-110);
                    }
                }
            }
        }
    } // createContourAsync()

    public final synchronized void loadFeatureAsync(Long routeId, Route route, boolean loadLegs,
            boolean loadMeasPoints, boolean loadRefPoints, String viasUrl) {
        RouteDetails details = new RouteDetails();
        details.setRoute(route);
        // routeId is unboxed into the task's long id, so a null routeId throws
        // NullPointerException before anything runs.
        new ApplyRecordTask(routeId, database, details, loadLegs, loadMeasPoints, loadRefPoints, viasUrl)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    } // loadFeatureAsync()

    /**
     * Notifies listeners of a point moved into a shape.
     * @param jobCode     job reference code.
     * @param point       moved {@link Point2}, null on failure.
     * @param shape       {@link Shape} hosting the point.
     * @param pointIndex  index of the point.
     * @param linkId      id of the link.
     * @param viasUrl     URL that asked for the operation.
     */
    public final synchronized void notifyShapePointAdded(long jobCode, Point2 point, Shape shape, int pointIndex,
            int linkId, String viasUrl) {
        try {
            lock.finishJob(jobCode);
        } catch (Exception e) {
            for (DataListener listener : listeners) {
                if (listener != null) {
                    listener.onQueueError();
                }
            }
        }
        for (DataListener listener : listeners) {
            if (listener != null) {
                listener.onPointMovedIntoShape(point != null ? 0 : -1, point, shape, pointIndex, linkId, viasUrl);
                listener.onStatusCode(point != null ? 1000 : -1000);
            }
        }
    } // notifyShapePointAdded()

    public final synchronized void addEntityLinkAsync(long jobCode, String viasUrl, SurveyUnit surveyUnit, Entity entity,
            EntityHolder entityHolder) {
        if (isReady()) {
            if (surveyUnit != null && entity != null) {
                new AddEntityLinkTask(jobCode, context, surveyUnit, entityHolder, viasUrl).executeOnExecutor(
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
                for (DataListener listener : listeners) {
                    if (listener != null) {
                        listener.onEntityAdded(-1, null, null, viasUrl);
                        listener.onStatusCode(-303);
                    }
                }
            }
        }
    } // addEntityLinkAsync()

    /**
     * Notifies listeners of a created contour.
     * @param jobCode     job reference code.
     * @param contour     created {@link Contour}, null on failure.
     * @param link        {@link AreaContourLink} of the contour.
     * @param viasUrl     URL that asked for the operation.
     */
    public final synchronized void notifyContourCreated(long jobCode, Contour contour, AreaContourLink link,
            String viasUrl) {
        try {
            lock.finishJob(jobCode);
        } catch (Exception e) {
            for (DataListener listener : listeners) {
                if (listener != null) {
                    listener.onQueueError();
                }
            }
        }
        for (DataListener listener : listeners) {
            if (listener != null) {
                listener.onContourCreated(contour != null ? 0 : -1, contour, link, viasUrl);
                listener.onStatusCode(contour != null ? 109 : -109);
            }
        }
    } // notifyContourCreated()

    /**
     * Requests route legs and nodes for a route loaded by its id.
     * @param viasUrl          URL asking for features.
     * @param routeId          route reference.
     * @param getLegs          get legs.
     * @param getLmeaspoints   get measured points.
     * @param getLrefpoints    get reference points.
     */
    public synchronized void requestSurveyLegs(String viasUrl, long routeId, boolean getLegs, boolean getLmeaspoints,
            boolean getLrefpoints) {
        Bundle data = new Bundle();
        // Where they overlap, these keys match requestSurveyFeatures(); getLegs is the only
        // addition.
        data.putBoolean("getLegs", getLegs);
        data.putBoolean("getLmeaspoints", getLmeaspoints);
        data.putBoolean("getLrefpoints", getLrefpoints);
        lock.addJobWithBundle(511, viasUrl, null, DataSourceCommon.loadRouteById(database, routeId), null, null, data,
                true);
    } // requestSurveyLegs()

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
        lock.setListener(queueListener);
    } // openDatabase()

    /**
     * Adds an Entity into a survey Unit.
     * @param surveyUnit    {@link SurveyUnit} that will host the entity.
     * @param entity        {@link Entity} base to add.
     * @param entityHolder  {@link EntityHolder} link to use, or null for a new one.
     */
    public synchronized void requestEntityAdd(String viasUrl, SurveyUnit surveyUnit, Entity entity,
            EntityHolder entityHolder) {
        EntityHolder newLnkEnt = entityHolder;
        // Same holder handling as requestEntityLink(); only the job code differs, 201 here against
        // 203 there.
        if (entityHolder != null) {
            entityHolder.setSurveyUnit(surveyUnit);
            entityHolder.setEntity(entity);
        } else {
            newLnkEnt = new EntityHolder(-1L, surveyUnit, entity, -1, -1, -1, -1);
        }
        lock.addJob(201, viasUrl, surveyUnit, entity, newLnkEnt, null, false);
    } // requestEntityAdd()

    public final synchronized void createEntityAsync(long jobCode, String viasUrl, SurveyUnit surveyUnit, Entity entity,
            EntityHolder entityHolder) {
        if (isReady()) {
            if (surveyUnit != null && entity != null) {
                new CreateEntityTask(jobCode, context, surveyUnit, entityHolder, viasUrl).executeOnExecutor(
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
                for (DataListener listener : listeners) {
                    if (listener != null) {
                        listener.onEntityCreated(-1, null, null, viasUrl);
                        listener.onStatusCode(-103);
                    }
                }
            }
        }
    } // createEntityAsync()

    public final synchronized void addContentAsync(Long id, SurveyUnit surveyUnit, boolean loadDetails, String viasUrl) {
        // Starts LoadSurveyTreeTask over a Survey wrapping the unit. As with the other load
        // methods, there is no isReady() check and the task gets the current database reference.
        Survey contents = new Survey();
        contents.setSurveyInfo(surveyUnit);
        new LoadSurveyTreeTask(id, database, contents, loadDetails, viasUrl).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    } // addContentAsync()

    /**
     * Informs listeners of the database opening.
     * @param code   status code.
     */
    public final synchronized void notifyDatabaseOpened(int code) {
        for (DataListener listener : listeners) {
            if (listener != null) {
                listener.onDatabaseOpened(code);
                // Any non-zero code counts as failure and maps to status -2; 0 maps to 2.
                listener.onStatusCode(code == 0 ? 2 : -2);
            }
        }
    } // notifyDatabaseOpened()

    public final synchronized void addEntityLinkcopyAsync(long jobCode, String viasUrl, SurveyUnit surveyUnit,
            Entity entity, EntityHolder entityHolder) {
        if (isReady()) {
            if (surveyUnit != null && entity != null) {
                new AddEntityLinkcopyTask(jobCode, context, surveyUnit, entityHolder, viasUrl).executeOnExecutor(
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
                for (DataListener listener : listeners) {
                    if (listener != null) {
                        listener.onEntityAdded(-1, null, null, viasUrl);
                        listener.onStatusCode(-303);
                    }
                }
            }
        }
    } // addEntityLinkcopyAsync()

    /**
     * Requests creating an {@link Entity} and its link into a {@link SurveyUnit}.
     */
    public synchronized void requestLinkCreate(String viasUrl, SurveyUnit surveyUnit, int baseId, String baseLabel,
            String baseDescription, int holderFirst, int holderSecond, int holderThird, int holderFourth) {
        // The holder is queued with a null unit and entity, and the new entity carries id -1L.
        lock.addJob(2, viasUrl, surveyUnit, new Entity(-1L, baseId, baseLabel, baseDescription),
                new EntityHolder(-1L, null, null, holderFirst, holderSecond, holderThird, holderFourth), null, false);
    } // requestLinkCreate()

    /**
     * Requests deleting a survey loaded by its id.
     * @param viasUrl        URL asking for the deletion.
     * @param surveyId       survey reference.
     * @param isSequential   selects the alternative delete job.
     */
    public synchronized void requestSurveyDelete(String viasUrl, long surveyId, boolean isSequential) {
        // Both branches load the same survey; only the job code differs, 702 or 9.
        if (isSequential) {
            lock.addJob(702, viasUrl, null, DataSourceCommon.loadSurveyById(database, surveyId), null, null, true);
        } else {
            lock.addJob(9, viasUrl, null, DataSourceCommon.loadSurveyById(database, surveyId), null, null, true);
        }
    } // requestSurveyDelete()
} // DataManager
