/*
 * Coordinates database work on surveys, entities, shapes, points, measurement points and the links
 * between them, and reports each outcome to registered listeners. The methods fall into three
 * groups: enqueue methods pass an integer code, the caller's tag and prepared objects to the job
 * queue through addJob. Executor methods check isDatabaseReady and their arguments, then start an
 * AsyncTask on the shared thread pool. Completion methods call finishJob and send the result to
 * every non-null listener. Every DataManager method is synchronized on the instance, so calls into
 * the manager never interleave, though task bodies run outside that lock.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataManager {
    /** The context the app is running in: */
    public final Context context;
    /** The connection to the SQLite database: */
    public SQLiteDatabase database;
    /**
     * Registered DataListener callbacks. The copy-on-write list means each notification loop walks
     * a snapshot, so a listener that adds or removes listeners inside a callback neither disturbs
     * that loop nor causes ConcurrentModificationException. Entries may be null, and every loop
     * skips them.
     */
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList<>();
    /**
     * Job queue shared by the enqueue methods, which call addJob with a job code, and the
     * completion methods, which call finishJob with the long they receive.
     */
    public final JobQueue lock = new JobQueue();
    public boolean closed = false;

    public GisDatabaseHelper helper;

    /**
     * Loads a survey's detailed entities off the main thread. doInBackground reads the database on
     * a pool thread, and onPostExecute, which AsyncTask runs on the main thread, passes the result
     * to storeEntitiesOfSurvey with the id and tag given at construction.
     */
    public class EntitiesOfSurveyTask extends AsyncTask {
        /**
         * Written on the background thread and read later in onPostExecute. It stays null when the
         * survey passed in was null, so delivery then carries both a null survey and null
         * entities.
         */
        public Survey entities = null;
        public long id;
        public String tag;

        public EntitiesOfSurveyTask(long j, String str) {
            this.id = j;
            this.tag = str;
        }

        /**
         * Only the first array element is used. A null survey is logged and returns null without
         * touching the database. Otherwise a Survey wrapping the unit and an empty list is built
         * first, and its entities are then replaced by the detailed load keyed by the unit's id.
         */
        public SurveyUnit loadEntities(SurveyUnit... surveyUnitArr) {
            SurveyUnit surveyUnit = surveyUnitArr[0];
            if (surveyUnit == null) {
                Log.e("MobileTopographerGIS", "DataManager getEntitiesOfSurvey_AT doInBackground(): {" + this.tag + "} Cannot get the Entities of a null survey. ABORTED!");
                return null;
            }
            this.entities = new Survey(surveyUnit, new ArrayList(), null, null, false);
            this.entities.setEntities(DataSourceCommon.loadEntitiesOfSurveyDetailed(DataManager.getDatabase(DataManager.this), surveyUnit.getId()));
            return surveyUnit;
        }

        /**
         * Runs on the main thread after loadEntities. It passes the constructor's id and tag
         * through unchanged with whatever the background step produced, including the null case.
         */
        public void deliverEntities(SurveyUnit surveyUnit) {
            super.onPostExecute(surveyUnit);
            DataManager.storeEntitiesOfSurvey(DataManager.this, this.id, surveyUnit, this.entities, this.tag);
        }

        @Override
        public Object doInBackground(Object[] objArr) {
            return loadEntities((SurveyUnit[]) objArr);
        }

        @Override
        public void onPostExecute(Object obj) {
            deliverEntities((SurveyUnit) obj);
        }
    }

    /**
     * Executor for removing a reading from an area. When isDatabaseReady is false it returns
     * silently and no listener is told. With a null area or reading it logs which side was null,
     * reports onMeasPointChanged with status -1 and result code -407 to every non-null listener,
     * and starts no task. Otherwise the reading goes to a RemoveMeaspointTask.
     */
    public final synchronized void removeMeasPoint(long j, String str, ArItem area, Reading meas, AreaMeasPointLink link) {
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
                    DataListener dataListener = (DataListener) it.next();
                    if (dataListener != null) {
                        dataListener.onMeasPointChanged(-1, null, null, str);
                        dataListener.onResultCode(-407);
                    }
                }
                return;
            }
            // executeOnExecutor with THREAD_POOL_EXECUTOR lets this task run alongside other tasks
            // instead of waiting behind them on AsyncTask's default serial executor.
            new RemoveMeaspointTask(j, this.context, area, new AreaMeasPointLink(), str).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Reading[]{meas});
        }
    }

    /**
     * Executor for linking a point into a shape, following the same pattern. On bad input it
     * reports onPointLinkChanged with -1 and -305. On valid input the caller's link object goes to
     * AddPointTask with the point as the task's single parameter.
     */
    public final synchronized void addPointLink(long j, String str, Shape shape, Point2 point2, ShapePointLink link) {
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
                    DataListener dataListener = (DataListener) it.next();
                    if (dataListener != null) {
                        dataListener.onPointLinkChanged(-1, null, null, str);
                        dataListener.onResultCode(-305);
                    }
                }
                return;
            }
            new AddPointTask(j, this.context, shape, link, str).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Point2[]{point2});
        }
    }

    /**
     * Completion for a measurement-point save. finishJob runs first; if it throws, every non-null
     * listener gets onError, and the normal notification below still follows. The outcome depends
     * only on meas. For example, a non-null reading gives onMeasPointSaved with status 0 and then
     * onResultCode(114), while a null reading gives -1 and -114.
     */
    public final synchronized void saveMeasPoint(long j, Reading meas, Bounds area, String str) {
        try {
            this.lock.finishJob(j);
        } catch (Exception e) {
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                DataListener listener = (DataListener) it.next();
                if (listener != null) {
                    listener.onError();
                }
            }
        }
        Iterator it2 = this.listeners.iterator();
        while (it2.hasNext()) {
            DataListener listener2 = (DataListener) it2.next();
            if (listener2 != null) {
                int i;
                DataListener dataListener = listener2;
                // The status and the result code come from the same null test, so the two
                // callbacks a listener receives always agree.
                if (meas != null) {
                    i = 0;
                } else {
                    i = -1;
                }
                dataListener.onMeasPointSaved(i, meas, area, str);
                listener2.onResultCode(meas != null ? 114 : -114);
            }
        }
    }

    /**
     * Completion for a shape save. Success is judged by entities, not by shape: a non-null Survey
     * yields status 0 and code 605, a null one -1 and -605, whatever shape holds.
     */
    public final synchronized void saveShape(long j, Shape shape, Survey entities, String str) {
        try {
            this.lock.finishJob(j);
        } catch (Exception e) {
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                DataListener listener = (DataListener) it.next();
                if (listener != null) {
                    listener.onError();
                }
            }
        }
        Iterator it2 = this.listeners.iterator();
        while (it2.hasNext()) {
            DataListener listener2 = (DataListener) it2.next();
            if (listener2 != null) {
                int i;
                DataListener dataListener = listener2;
                if (entities != null) {
                    i = 0;
                } else {
                    i = -1;
                }
                dataListener.onShapeSaved(i, shape, entities, str);
                listener2.onResultCode(entities != null ? 605 : -605);
            }
        }
    }

    /**
     * Queues job code 27 with a newly made AreaMeasPointLink. The last two addJob arguments are
     * null and false here, as in every enqueue method of this class.
     */
    public synchronized void setMeasPoint(String str, ArItem area, Reading meas) {
        this.lock.addJob(27, str, area, meas, new AreaMeasPointLink(), null, false);
    }

    /**
     * Reuses the caller's link when one is given, overwriting its shape and point in place, so the
     * caller's object is changed. A null link is replaced by a new ShapePointLink with id -1 and
     * -1 as its last field. The job is queued as code 401.
     */
    public synchronized void updatePointLink(String str, Shape shape, Point2 point2, ShapePointLink link) {
        ShapePointLink atomicShape = link != null ? link : new ShapePointLink(-1L, shape, point2, -1);
        if (link != null) {
            atomicShape.setShape(shape);
            atomicShape.setPoint(point2);
        }
        this.lock.addJob(401, str, shape, point2, atomicShape, null, false);
    }

    /**
     * Executor for storing a reading in an area. Bad input reports onMeasPointStored with -1 and
     * -107, the same pair storeMeasPoint sends for a null reading. Valid input starts a
     * CreateMeaspointTask with the caller's link.
     */
    public final synchronized void createMeasPoint(long j, String str, ArItem area, Reading meas, AreaMeasPointLink areaMeasPointLink) {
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
                    DataListener dataListener = (DataListener) it.next();
                    if (dataListener != null) {
                        dataListener.onMeasPointStored(-1, null, null, str);
                        dataListener.onResultCode(-107);
                    }
                }
                return;
            }
            new CreateMeaspointTask(j, this.context, area, areaMeasPointLink, str).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Reading[]{meas});
        }
    }

    /**
     * Only database readiness is checked: a null entity is still handed to CandidateShapesTask,
     * and the failure path used elsewhere does not apply.
     */
    public final synchronized void loadEntityAsync(long j, String str, Entity entity) {
        if (isDatabaseReady()) {
            new CandidateShapesTask(j, str).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Entity[]{entity});
        }
    }

    /**
     * Completion for a reading change. It reports onMeasPointChanged with 0 and 407, or -1 and
     * -407 when meas is null. That is the same callback and failure code removeMeasPoint sends on
     * bad input.
     */
    public final synchronized void updateMeasPoint(long j, Reading meas, AreaMeasPointLink area, String str) {
        try {
            this.lock.finishJob(j);
        } catch (Exception e) {
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                DataListener listener = (DataListener) it.next();
                if (listener != null) {
                    listener.onError();
                }
            }
        }
        Iterator it2 = this.listeners.iterator();
        while (it2.hasNext()) {
            DataListener listener2 = (DataListener) it2.next();
            if (listener2 != null) {
                int i;
                DataListener dataListener = listener2;
                if (meas != null) {
                    i = 0;
                } else {
                    i = -1;
                }
                dataListener.onMeasPointChanged(i, meas, area, str);
                listener2.onResultCode(meas != null ? 407 : -407);
            }
        }
    }

    /**
     * Completion for a point link. It is judged by point2 alone and reports onPointLinkChanged
     * with 305, or -305 when point2 is null, matching addPointLink's failure code.
     */
    public final synchronized void savePointLink(long j, Point2 point2, ShapePointLink shapePointLink, String str) {
        try {
            this.lock.finishJob(j);
        } catch (Exception e) {
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                DataListener listener = (DataListener) it.next();
                if (listener != null) {
                    listener.onError();
                }
            }
        }
        Iterator it2 = this.listeners.iterator();
        while (it2.hasNext()) {
            DataListener listener2 = (DataListener) it2.next();
            if (listener2 != null) {
                int i;
                DataListener dataListener = listener2;
                if (point2 != null) {
                    i = 0;
                } else {
                    i = -1;
                }
                dataListener.onPointLinkChanged(i, point2, shapePointLink, str);
                listener2.onResultCode(point2 != null ? 305 : -305);
            }
        }
    }

    /**
     * Builds a new Reading with id -1 from the eight doubles and the trailing long, paired with an
     * AreaMeasPointLink whose id is -1 and whose two references are null, and queues it as job
     * code 11.
     */
    public synchronized void addMeasPoint(String str, ArItem area, double d, double d2, double d3, double d4, double d5, double d6, double d7, double d8, long j) {
        this.lock.addJob(11, str, area, new Reading(-1L, d, d2, d3, d4, d5, d6, d7, d8, j), new AreaMeasPointLink(-1L, null, null), null, false);
    }

    /**
     * The entity lookup by id runs on the calling thread while this object's monitor is held. Its
     * result fills the second object slot of job code 19, and the first slot is null.
     */
    public synchronized void requestSurvey(String str, long j) {
        this.lock.addJob(19, str, null, DataSourceCommon.loadEntityById(this.database, j), null, null, false);
    }

    /**
     * Executor for removing a point from a shape. Bad input reports onPointChanged with -1 and
     * -405. Valid input passes a newly made ShapePointLink and the point to RemovePointTask.
     */
    public final synchronized void removePoint(long j, String str, Shape shape, Point2 point2, ShapePointLink shapePointLink) {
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
                    DataListener dataListener = (DataListener) it.next();
                    if (dataListener != null) {
                        dataListener.onPointChanged(-1, null, null, str);
                        dataListener.onResultCode(-405);
                    }
                }
                return;
            }
            new RemovePointTask(j, this.context, shape, new ShapePointLink(), str).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Point2[]{point2});
        }
    }

    /**
     * Executor for adding a shape as a full copy. Bad input reports onShapeAdded with -1 and -304,
     * the same pair used by addShapeLink and addShapeLinkCopy, so a listener cannot tell these
     * three failures apart by code. Valid input goes to CreateShapeFullcopyTask.
     */
    public final synchronized void addShapeFullcopy(long j, String str, Entity entity, Shape shape, PlacedEntity placedEntity) {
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
                    DataListener dataListener = (DataListener) it.next();
                    if (dataListener != null) {
                        dataListener.onShapeAdded(-1, null, null, str);
                        dataListener.onResultCode(-304);
                    }
                }
                return;
            }
            new CreateShapeFullcopyTask(j, this.context, entity, placedEntity, str).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Shape[]{shape});
        }
    }

    /**
     * Completion for a stored reading. It reports onMeasPointStored with status 0 and 107, or -1
     * and -107 when meas is null.
     */
    public final synchronized void storeMeasPoint(long j, Reading meas, AreaMeasPointLink area, String str) {
        try {
            this.lock.finishJob(j);
        } catch (Exception e) {
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                DataListener listener = (DataListener) it.next();
                if (listener != null) {
                    listener.onError();
                }
            }
        }
        Iterator it2 = this.listeners.iterator();
        while (it2.hasNext()) {
            DataListener listener2 = (DataListener) it2.next();
            if (listener2 != null) {
                int i;
                DataListener dataListener = listener2;
                if (meas != null) {
                    i = 0;
                } else {
                    i = -1;
                }
                dataListener.onMeasPointStored(i, meas, area, str);
                listener2.onResultCode(meas != null ? 107 : -107);
            }
        }
    }

    /**
     * Completion for an entity link. The outcome follows entities, not entity: a non-null Survey
     * gives 604, a null one -604.
     */
    public final synchronized void storeEntityLink(long j, Entity entity, Survey entities, String str) {
        try {
            this.lock.finishJob(j);
        } catch (Exception e) {
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                DataListener listener = (DataListener) it.next();
                if (listener != null) {
                    listener.onError();
                }
            }
        }
        Iterator it2 = this.listeners.iterator();
        while (it2.hasNext()) {
            DataListener listener2 = (DataListener) it2.next();
            if (listener2 != null) {
                int i;
                DataListener dataListener = listener2;
                if (entities != null) {
                    i = 0;
                } else {
                    i = -1;
                }
                dataListener.onEntityLinkStored(i, entity, entities, str);
                listener2.onResultCode(entities != null ? 604 : -604);
            }
        }
    }

    /**
     * Queues job code 25 with the shape, the point and a newly made ShapePointLink.
     */
    public synchronized void createPointLink(String str, Shape shape, Point2 point2) {
        this.lock.addJob(25, str, shape, point2, new ShapePointLink(), null, false);
    }

    /**
     * Same link-preparing pattern as setShape: the caller's PlacedEntity is reused and given the
     * entity as container and the shape, or a new one is made with id -1 and two -1 fields. The
     * job is queued as code 303.
     */
    public synchronized void setShapeLink(String str, Entity entity, Shape shape, PlacedEntity placedEntity) {
        PlacedEntity atomicEntity = placedEntity != null ? placedEntity : new PlacedEntity(-1L, entity, shape, -1, -1);
        if (placedEntity != null) {
            atomicEntity.setContainer(entity);
            atomicEntity.setShape(shape);
        }
        this.lock.addJob(303, str, entity, shape, atomicEntity, null, false);
    }

    /**
     * Executor for creating a point in a shape. Bad input is reported through onPointUpdated with
     * -1 and -105, the same callback and failure code that updatePoint sends for a null point.
     */
    public final synchronized void createPoint(long j, String str, Shape shape, Point2 point2, ShapePointLink shapePointLink) {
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
                    DataListener dataListener = (DataListener) it.next();
                    if (dataListener != null) {
                        dataListener.onPointUpdated(-1, null, null, str);
                        dataListener.onResultCode(-105);
                    }
                }
                return;
            }
            new CreatePointTask(j, this.context, shape, shapePointLink, str).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Point2[]{point2});
        }
    }

    /**
     * Checks only database readiness; a null survey unit is passed to LoadSurveyTask as is.
     */
    public final synchronized void loadSurveyAsync(long j, String str, SurveyUnit surveyUnit) {
        if (isDatabaseReady()) {
            new LoadSurveyTask(j, str).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new SurveyUnit[]{surveyUnit});
        }
    }

    /**
     * Completion for a point change. It reports onPointChanged with 405, or -405 when point2 is
     * null, the same pair removePoint sends on bad input.
     */
    public final synchronized void storePoint(long j, Point2 point2, ShapePointLink shapePointLink, String str) {
        try {
            this.lock.finishJob(j);
        } catch (Exception e) {
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                DataListener listener = (DataListener) it.next();
                if (listener != null) {
                    listener.onError();
                }
            }
        }
        Iterator it2 = this.listeners.iterator();
        while (it2.hasNext()) {
            DataListener listener2 = (DataListener) it2.next();
            if (listener2 != null) {
                int i;
                DataListener dataListener = listener2;
                if (point2 != null) {
                    i = 0;
                } else {
                    i = -1;
                }
                dataListener.onPointChanged(i, point2, shapePointLink, str);
                listener2.onResultCode(point2 != null ? 405 : -405);
            }
        }
    }

    /**
     * Executor for adding a shape into an entity. It validates like addShapeFullcopy, then starts
     * AddShapeTask with the caller's PlacedEntity and the shape as the task parameter.
     */
    public final synchronized void addShapeLink(long j, String str, Entity entity, Shape shape, PlacedEntity placedEntity) {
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
                    DataListener dataListener = (DataListener) it.next();
                    if (dataListener != null) {
                        dataListener.onShapeAdded(-1, null, null, str);
                        dataListener.onResultCode(-304);
                    }
                }
                return;
            }
            new AddShapeTask(j, this.context, entity, placedEntity, str).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Shape[]{shape});
        }
    }

    /**
     * Resolves the target shape from id j on the calling thread while holding the monitor. It then
     * builds a new Point2 with id -1 from the remaining values and a ShapePointLink with id -1 and
     * null references carrying i3, and queues them as job code 4.
     */
    public synchronized void createShape(String str, long j, String str2, double d, double d2, double d3, double d4, double d5, double d6, double d7, double d8, long j2, int i, int i2, String str3, String str4, int i3) {
        this.lock.addJob(4, str, DataSourceCommon.loadShapeById(this.database, j), new Point2(-1L, str2, d, d2, d3, d4, d5, d6, d7, d8, j2, i, i2, str3, str4), new ShapePointLink(-1L, null, null, i3), null, false);
    }

    /**
     * Loads the survey with id j synchronously and queues it in the second object slot of job code
     * 17, with null in the first slot.
     */
    public synchronized void requestEntities(String str, long j) {
        this.lock.addJob(17, str, null, DataSourceCommon.loadSurveyById(this.database, j), null, null, false);
    }

    /**
     * Executor for removing a shape from an entity. Bad input reports onShapeChanged with -1 and
     * -404. Valid input passes a newly made PlacedEntity and the shape to RemoveShapeTask.
     */
    public final synchronized void removeShape(long j, String str, Entity entity, Shape shape, PlacedEntity placedEntity) {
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
                    DataListener dataListener = (DataListener) it.next();
                    if (dataListener != null) {
                        dataListener.onShapeChanged(-1, null, null, str);
                        dataListener.onResultCode(-404);
                    }
                }
                return;
            }
            new RemoveShapeTask(j, this.context, entity, new PlacedEntity(), str).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Shape[]{shape});
        }
    }

    /**
     * Uses the caller's PlacedEntity when it is non-null, resetting its container and shape, or
     * else makes one with id -1 and two -1 fields. The job is queued as code 301.
     */
    public synchronized void setShape(String str, Entity entity, Shape shape, PlacedEntity placedEntity) {
        PlacedEntity atomicEntity = placedEntity != null ? placedEntity : new PlacedEntity(-1L, entity, shape, -1, -1);
        if (placedEntity != null) {
            atomicEntity.setContainer(entity);
            atomicEntity.setShape(shape);
        }
        this.lock.addJob(301, str, entity, shape, atomicEntity, null, false);
    }

    /**
     * Queues the same job code 4 as createShape, but takes the Shape object directly instead of
     * looking it up by id, so no database read happens here.
     */
    public synchronized void createShapeAt(String str, Shape shape, String str2, double d, double d2, double d3, double d4, double d5, double d6, double d7, double d8, long j, int i, int i2, String str3, String str4, int i3) {
        this.lock.addJob(4, str, shape, new Point2(-1L, str2, d, d2, d3, d4, d5, d6, d7, d8, j, i, i2, str3, str4), new ShapePointLink(-1L, null, null, i3), null, false);
    }

    /**
     * Completion for a survey. The outcome is judged by entities: a non-null Survey gives
     * onSurveyStored with 0 and 602, a null one gives -1 and -602.
     */
    public final synchronized void storeSurvey(long j, SurveyUnit surveyUnit, Survey entities, String str) {
        try {
            this.lock.finishJob(j);
        } catch (Exception e) {
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                DataListener listener = (DataListener) it.next();
                if (listener != null) {
                    listener.onError();
                }
            }
        }
        Iterator it2 = this.listeners.iterator();
        while (it2.hasNext()) {
            DataListener listener2 = (DataListener) it2.next();
            if (listener2 != null) {
                int i;
                DataListener dataListener = listener2;
                if (entities != null) {
                    i = 0;
                } else {
                    i = -1;
                }
                dataListener.onSurveyStored(i, surveyUnit, entities, str);
                listener2.onResultCode(entities != null ? 602 : -602);
            }
        }
    }

    /**
     * Queues job code 24 with the entity, the shape and a newly made PlacedEntity.
     */
    public synchronized void createShapeLink(String str, Entity entity, Shape shape) {
        this.lock.addJob(24, str, entity, shape, new PlacedEntity(), null, false);
    }

    /**
     * Executor for adding a shape as a linked copy. Bad input gets the shared onShapeAdded -1 and
     * -304 reply; valid input starts CreateShapeLinkcopyTask with the caller's PlacedEntity.
     */
    public final synchronized void addShapeLinkCopy(long j, String str, Entity entity, Shape shape, PlacedEntity placedEntity) {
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
                    DataListener dataListener = (DataListener) it.next();
                    if (dataListener != null) {
                        dataListener.onShapeAdded(-1, null, null, str);
                        dataListener.onResultCode(-304);
                    }
                }
                return;
            }
            new CreateShapeLinkcopyTask(j, this.context, entity, placedEntity, str).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Shape[]{shape});
        }
    }

    /**
     * Completion for a point update. It reports onPointUpdated with 105, or -105 when point2 is
     * null.
     */
    public final synchronized void updatePoint(long j, Point2 point2, ShapePointLink shapePointLink, String str) {
        try {
            this.lock.finishJob(j);
        } catch (Exception e) {
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                DataListener listener = (DataListener) it.next();
                if (listener != null) {
                    listener.onError();
                }
            }
        }
        Iterator it2 = this.listeners.iterator();
        while (it2.hasNext()) {
            DataListener listener2 = (DataListener) it2.next();
            if (listener2 != null) {
                int i;
                DataListener dataListener = listener2;
                if (point2 != null) {
                    i = 0;
                } else {
                    i = -1;
                }
                dataListener.onPointUpdated(i, point2, shapePointLink, str);
                listener2.onResultCode(point2 != null ? 105 : -105);
            }
        }
    }

    /**
     * Starts EntitiesOfSurveyTask with the job long and tag. A null survey is not rejected here;
     * the task logs it and delivers nulls.
     */
    public final synchronized void loadSurveyEntities(long j, String str, SurveyUnit surveyUnit) {
        if (isDatabaseReady()) {
            new EntitiesOfSurveyTask(j, str).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new SurveyUnit[]{surveyUnit});
        }
    }

    /**
     * Completion for a shape change. It is judged by shape and reports onShapeChanged with 404, or
     * -404 when shape is null.
     */
    public final synchronized void storeShape(long j, Shape shape, PlacedEntity placedEntity, String str) {
        try {
            this.lock.finishJob(j);
        } catch (Exception e) {
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                DataListener listener = (DataListener) it.next();
                if (listener != null) {
                    listener.onError();
                }
            }
        }
        Iterator it2 = this.listeners.iterator();
        while (it2.hasNext()) {
            DataListener listener2 = (DataListener) it2.next();
            if (listener2 != null) {
                int i;
                DataListener dataListener = listener2;
                if (shape != null) {
                    i = 0;
                } else {
                    i = -1;
                }
                dataListener.onShapeChanged(i, shape, placedEntity, str);
                listener2.onResultCode(shape != null ? 404 : -404);
            }
        }
    }

    /**
     * Prepares the PlacedEntity the same way as setShape and setShapeLink, then queues it as job
     * code 302.
     */
    public synchronized void setEntityShape(String str, Entity entity, Shape shape, PlacedEntity placedEntity) {
        PlacedEntity atomicEntity = placedEntity != null ? placedEntity : new PlacedEntity(-1L, entity, shape, -1, -1);
        if (placedEntity != null) {
            atomicEntity.setContainer(entity);
            atomicEntity.setShape(shape);
        }
        this.lock.addJob(302, str, entity, shape, atomicEntity, null, false);
    }

    /**
     * Executor for adding several points to one shape. A null shape, a null list or an empty list
     * is rejected. Unlike the other executors, the failure callback receives the original shape,
     * list and i instead of nulls, with code -1002.
     */
    public final synchronized void createPointsList(long j, String str, Shape shape, ArrayList arrayList, int i) {
        if (isDatabaseReady()) {
            if (shape == null || arrayList == null || arrayList.isEmpty()) {
                // The log branch depends on which value is missing. A null shape with an empty,
                // non-null list reaches the middle branch and logs size 0. A non-null shape with
                // an empty list reaches the last branch, whose message calls the list null.
                if (shape == null && arrayList == null) {
                    Log.e("MobileTopographerGIS", "DataManager.createPointsList(): Error adding NULL points list into NULL shape!");
                } else if (shape == null) {
                    Log.e("MobileTopographerGIS", "DataManager.createPointsList(): Error adding points list: " + arrayList.size() + " into NULL shape!");
                } else {
                    Log.e("MobileTopographerGIS", "DataManager.createPointsList(): Error adding NUll points list into shape: " + shape.getId());
                }
                Iterator it = this.listeners.iterator();
                while (it.hasNext()) {
                    DataListener dataListener = (DataListener) it.next();
                    if (dataListener != null) {
                        dataListener.onPointsListAdded(-1, shape, arrayList, i, str);
                        dataListener.onResultCode(-1002);
                    }
                }
                return;
            }
            // The int i travels as the task's single Integer parameter, while the shape and the
            // list go to the constructor.
            new CreatePointsListTask(j, shape, arrayList, str).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{Integer.valueOf(i)});
        }
    }

    /**
     * Loads the survey with id j synchronously and places it in the first object slot of job code
     * 22, whereas requestEntities places its survey in the second slot.
     */
    public synchronized void requestShapes(String str, long j) {
        this.lock.addJob(22, str, DataSourceCommon.loadSurveyById(this.database, j), null, null, null, false);
    }
}
