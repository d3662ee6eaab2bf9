/*
 * Runs every read and write of the GIS survey database as a queued job whose outcome is reported
 * to registered listeners. Public request and query methods call lock.addJob with a numeric job
 * type, the caller's id string, up to four objects and a flag. Runner methods take a job id and,
 * while isDatabaseReady() holds, start an AsyncTask on the shared thread pool. Each task's
 * onPostExecute passes the same job id to a finish or deliver method, which calls lock.finishJob
 * and then notifies every non-null listener. closeDatabase and notifyDatabaseClosed share the
 * closePending flag and the job count of the lock, so the helper is only closed once the queue is
 * empty.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each finish method uses one pattern. It calls lock.finishJob with the job id; if that throws,
 * every non-null listener gets onJobError, and the result is still delivered afterwards. Each
 * listener then gets a typed callback with 0 for a non-null result or -1 for null, followed by
 * onStatus with a positive code on success or the same code negated on failure, for example 1105
 * or -1105 for point updates.
 */
public class DataManager {

    /*******************************************************************************************
     * DATABASE
     *******************************************************************************************/
    public SQLiteDatabase database;
    /**
     * This class only ever clears this flag, in closeDatabase after the helper has been closed.
     */
    public boolean busy = false;
    /**
     * Copy-on-write, so each notify loop walks a snapshot even if listeners are added or removed
     * from another thread meanwhile; every loop here skips null entries.
     */
    public final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    /*******************************************************************************************
     * QUEUES
     *******************************************************************************************/
    public final Mutex lock = new Mutex();
    // set when a close was requested while jobs were still queued
    public boolean closePending = false;
    /**
     * Application context handed to the update, process and add tasks; addSurvey builds its survey
     * from its own context parameter instead.
     */
    public final Context context;
    /**
     * Closed by closeDatabase only when the job queue of the lock is empty.
     */
    public GisDatabaseHelper helper;

    /**
     * Inner tasks call this from doInBackground, so they read whatever database the field holds
     * when the background work runs, not when the task was created.
     */
    private static SQLiteDatabase getDatabase(DataManager manager){
        return manager.database;
    }


    /*******************************************************************************************
     * SUB-SURVEYS
     *******************************************************************************************/
    public class SubsurveysTask extends AsyncTask<SurveyUnit, Void, SurveyUnit> {
        /**
         * Starts as an empty list and keeps it when the survey argument is null, so in that case
         * finishRecordList still receives a non-null list.
         */
        public ArrayList subsurveys = new ArrayList();
        /**
         * Holds the job id given to loadSubsurveys; it goes back to finishRecordList so the lock
         * can release that job.
         */
        public long surveyId;
        public String surveyName;

        public SubsurveysTask(long id, String name){
            surveyId = id;
            surveyName = name;
        }

        /**
         * Runs on a pool thread: queries the subsurveys by the survey's id and returns the survey
         * so onPostExecute can report it as the parent; a null argument is logged and yields null.
         */
        @Override public SurveyUnit doInBackground(SurveyUnit... args) {
            SurveyUnit survey = args[0];
            if(survey != null) {
                subsurveys = DbQueries.loadSubsurveysOfSurvey(DataManager.getDatabase(DataManager.this), survey.getId());
                return survey;
            }else{
                Log.e("MobileTopographerGIS", "DataManager getSubsurveys_AT doInBackground(): {" + surveyName + "} Cannot get the subsurveys of a null survey. ABORTED!");
                return null;
            }
        }

        /**
         * Runs on the main thread once the query is done; record type 1 makes finishRecordList
         * report status 702, or -702 when the list is null.
         */
        @Override public void onPostExecute(SurveyUnit result) {
            super.onPostExecute(result);
            finishRecordList(surveyId, result, 1, subsurveys, surveyName);
        }
    }


    /*******************************************************************************************
     * SHAPES OF AN ENTITY
     *******************************************************************************************/
    public class ShapesOfEntityTask extends AsyncTask<Entity, Void, Entity> {
        /**
         * Stays null when the entity argument is null; otherwise it wraps the entity around an
         * empty list that setShapes then replaces.
         */
        public SurveyEntity entityShapes = null;
        public long entityId;
        public String tag;

        public ShapesOfEntityTask(long id, String tag){
            entityId = id;
            this.tag = tag;
        }

        /**
         * Builds the wrapper with -1 in its four numeric fields and false, then loads the entity's
         * shapes by id on the pool thread.
         */
        @Override public Entity doInBackground(Entity... args) {
            Entity ent = args[0];
            if(ent != null) {
                entityShapes = new SurveyEntity(ent, new ArrayList(), -1, -1, -1, -1, false);
                entityShapes.setShapes(DbQueries.loadShapesOfEntity(DataManager.getDatabase(DataManager.this), ent.getId()));
                return ent;
            }else{
                Log.e("MobileTopographerGIS", "DataManager getShapesOfEntity_AT doInBackground(): {" + tag + "} Cannot get the shapes of a null entity. ABORTED!");
                return null;
            }
        }

        /**
         * Gives the job id, the entity (null when the argument was null) and the filled wrapper to
         * deliverEntityShapes on the main thread.
         */
        @Override public void onPostExecute(Entity result) {
            super.onPostExecute(result);
            DataManager.deliverEntityShapes(DataManager.this, entityId, result, entityShapes, tag);
        }
    }


    /*******************************************************************************************
     * POINTS OF A SHAPE
     *******************************************************************************************/
    public class PointsOfShapeTask extends AsyncTask<Shape, Void, Shape> {
        /**
         * Stays null when the shape argument is null; otherwise it wraps the shape around an empty
         * list that setPoints then replaces.
         */
        public PointGroupItem points = null;
        public long shapeId;
        public String tag;

        public PointsOfShapeTask(long id, String tag){
            shapeId = id;
            this.tag = tag;
        }

        /**
         * Builds the wrapper with -1 in its two numeric fields and false, then loads the shape's
         * points by id on the pool thread.
         */
        @Override public Shape doInBackground(Shape... args) {
            Shape shape = args[0];
            if(shape != null) {
                points = new PointGroupItem(shape, new ArrayList(), -1, -1, false);
                points.setPoints(DbQueries.loadPointsOfShape(DataManager.getDatabase(DataManager.this), shape.getId()));
                return shape;
            }else{
                Log.e("MobileTopographerGIS", "DataManager getPointsOfShape_AT doInBackground(): {" + tag + "} Cannot get the points of a null shape. ABORTED!");
                return null;
            }
        }

        /**
         * Gives the job id, the shape (null on a null argument) and the points wrapper to
         * deliverShapePoints on the main thread.
         */
        @Override public void onPostExecute(Shape result) {
            super.onPostExecute(result);
            DataManager.deliverShapePoints(DataManager.this, shapeId, result, points, tag);
        }
    }


    /*******************************************************************************************
     * INSTANCES OF SOMETHING
     *******************************************************************************************/
    public class CountInstancesTask extends AsyncTask<Feature, Void, Feature> {
        /**
         * Filled in the background by countReferences; stays 0 when the record argument is null.
         */
        public long count;
        /**
         * Holds the job id passed to countInstances, not a count; it is handed back so the lock
         * can release the job.
         */
        public long instanceCount;
        /**
         * Carried unchanged from countInstances to deliverInstanceCount next to the record that
         * was counted.
         */
        public Feature survey;
        public String tag;

        public CountInstancesTask(long id, Feature survey, String tag){
            instanceCount = id;
            this.survey = survey;
            this.tag = tag;
        }

        @Override public Feature doInBackground(Feature... args) {
            Feature rec = args[0];
            if(rec != null) {
                // Passes the record's type as well as its id to countReferences.
                count = DbQueries.countReferences(DataManager.getDatabase(DataManager.this), rec.getRecordType(), rec.getId());
                return rec;
            }else{
                Log.e("MobileTopographerGIS", "DataManager countInstances_AT doInBackground(): {" + tag + "} Cannot get the instances of a null record. ABORTED!");
                return null;
            }
        }

        @Override public void onPostExecute(Feature result) {
            super.onPostExecute(result);
            DataManager.deliverInstanceCount(DataManager.this, instanceCount, survey, result, count, tag);
        }
    }


    /**
     * Queues job type 1 with a new SurveyUnit whose id is -1 and whose two long fields are 0; the
     * unit is built on the calling thread from the context parameter, not the field.
     */
    public synchronized void addSurvey(String id, String name, Context context, Bitmap thumbnail, String description){
        lock.addJob(1, id, null, new SurveyUnit(-1L, name, context, thumbnail, 0L, 0L, description), null, null, false);
    }

    /**
     * Status follows the record type: type 2 gives 704 and type 3 gives 705, each negated when
     * details is null; any other type gets onRecordDetailsLoaded but no onStatus. For example, a
     * type-3 record with non-null details yields outcome 0 and onStatus(705).
     */
    public final synchronized void finishRecordDetails(long jobId, Feature record, RecordDetails details, String id){
        try {
            lock.finishJob(jobId);
        }catch (Exception e) {
            for(Listener cur: listeners) {
                if (cur != null) {
                    cur.onJobError();
                }
            }
        }
        for(Listener cur: listeners) {
            if (cur != null) {
                cur.onRecordDetailsLoaded(details != null ? 0 : -1, record, details, id);
                int recordType = record.getRecordType();
                if(recordType != 2) {
                    if(recordType != 3) {
                        continue;
                    }
                    cur.onStatus(details != null ? 705 : -705);
                    continue;
                }
                cur.onStatus(details != null ? 704 : -704);
            }
        }
    }

    /**
     * Job 42. Example: a survey with a null link puts null in both slots, so the entity is queued
     * alone.
     */
    public synchronized void requestEntityUpdate(String id, SurveyUnit survey, Entity entity, Attribute link){
        // survey and link are only passed on together
        lock.addJob(42, id, (survey != null && link != null)?survey:null, entity, (survey != null && link != null)?link:null, null, false);
    }

    /**
     * result is passed to listeners as given; only the status depends on area, 2002 when it is
     * non-null and -2002 otherwise.
     */
    public final synchronized void finishAreaQuery(long jobId, int result, ArItem area, String id){
        try {
            lock.finishJob(jobId);
        }catch (Exception e) {
            for(Listener cur: listeners) {
                if (cur != null) {
                    cur.onJobError();
                }
            }
        }
        for(Listener cur: listeners) {
            if (cur != null) {
                cur.onAreaQueried(result, area, id);
                cur.onStatus(area != null ? 2002 : -2002);
            }
        }
    }

    /**
     * Status 101 for a non-null survey, -101 when the add produced null.
     */
    public final synchronized void finishSurveyAdd(long jobId, SurveyUnit survey, String id){
        try {
            lock.finishJob(jobId);
        }catch (Exception e) {
            for(Listener cur: listeners) {
                if (cur != null) {
                    cur.onJobError();
                }
            }
        }
        for(Listener cur: listeners) {
            if (cur != null) {
                cur.onSurveyAdded(survey != null ? 0 : -1, survey, id);
                cur.onStatus(survey != null ? 101 : -101);
            }
        }
    }

    /**
     * When isDatabaseReady() is false nothing happens, not even a listener callback; otherwise the
     * points query runs on the shared pool, where several tasks may run at once.
     */
    public final synchronized void loadPointsOfShape(long jobId, String id, Shape shape){
        if(isDatabaseReady()) {
            PointsOfShapeTask task = new PointsOfShapeTask(jobId, id);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, shape);
        }
    }

    public final synchronized void finishEntityUpdate(long jobId, Entity entity, Attribute link, String id){
        try {
            lock.finishJob(jobId);
        }catch (Exception e) {
            for(Listener cur: listeners) {
                if (cur != null) {
                    cur.onJobError();
                }
            }
        }
        for(Listener cur: listeners) {
            if (cur != null) {
                cur.onEntityUpdated(entity != null ? 0 : -1, entity, link, id);
                cur.onStatus(entity != null ? 1103 : -1103);
            }
        }
    }

    /**
     * Same readiness guard as the other runners; the route is wrapped as the task's single
     * argument.
     */
    public final synchronized void runRouteQuery(long jobId, String id, Route route){
        if(isDatabaseReady()) {
            new RouteQueryTask(jobId, id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Route[]{route});
        }
    }

    /**
     * ProcessAreaTask gets the field context as well as the job id and caller id.
     */
    public final synchronized void processArea(long jobId, String id, ArItem area){
        if(isDatabaseReady()) {
            new ProcessAreaTask(jobId, context, id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArItem[]{area});
        }
    }

    /**
     * Loads the shape on the calling thread while holding this object's monitor, then queues job
     * 34 with the shape in the first object slot.
     */
    public synchronized void queryShapePoints(String id, long shapeId){
        lock.addJob(34, id, DbQueries.loadShapeById(database, shapeId), null, null, null, false);
    }

    /**
     * A null point never reaches a task: listeners get outcome -1 and status -1105 at once, the
     * same values finishPointUpdate sends on failure, but this path does not go through
     * finishPointUpdate.
     */
    public final synchronized void updatePoint(long jobId, String id, Shape shape, Point2 point, ShapePointLink link){
        if(isDatabaseReady()) {
            if(point != null) {
                new UpdatePointTask(jobId, context, shape, link, id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Point2[]{point});
            }else{
                Log.e("MobileTopographerGIS", "DataManager.updatePoint(): Error updating a NULL point!");
                for(Listener cur: listeners) {
                    if (cur != null) {
                        cur.onPointUpdated(-1, null, null, id);
                        cur.onStatus(-1105);
                    }
                }
            }
        }
    }

    /**
     * Job 804 with the route in the second slot and the final flag true, as for the dataset
     * queries and requestInfo.
     */
    public synchronized void requestRouteQuery(String id, Route route){
        lock.addJob(804, id, null, route, null, null, true);
    }

    /**
     * Loads the area synchronously and queues job 161 with it in the second slot, whereas
     * queryShapePoints and queryEntityShapes use the first slot.
     */
    public synchronized void queryAreaDataset(String id, long areaId){
        lock.addJob(161, id, null, DbQueries.loadAreaById(database, areaId), null, null, true);
    }

    /**
     * Type 1 reports 702 and type 2 reports 703, negated when list is null; other types get no
     * onStatus. Example: a type-2 list with zero items still counts as success, 703, because only
     * null counts as failure.
     */
    public final synchronized void finishRecordList(long jobId, Feature parent, int recordType, ArrayList list, String id){
        try {
            lock.finishJob(jobId);
        }catch (Exception e) {
            for(Listener cur: listeners) {
                if (cur != null) {
                    cur.onJobError();
                }
            }
        }
        for(Listener cur: listeners) {
            if (cur != null) {
                cur.onRecordListLoaded(list != null ? 0 : -1, parent, recordType, list, id);
                if(recordType != 1) {
                    if(recordType != 2) {
                        continue;
                    }
                    cur.onStatus(list != null ? 703 : -703);
                    continue;
                }
                cur.onStatus(list != null ? 702 : -702);
            }
        }
    }

    /**
     * Job 44. Example: a shape with a null link puts null in both slots, so the point is queued
     * alone.
     */
    public synchronized void requestPointUpdate(String id, Shape shape, Point2 point, ShapePointLink link){
        // shape and link are only passed on together
        lock.addJob(44, id, (shape != null && link != null)?shape:null, point, (shape != null && link != null)?link:null, null, false);
    }

    /**
     * Status 3000 for a non-null route, -3000 otherwise.
     */
    public final synchronized void finishRouteQuery(long jobId, Route route, String id){
        try {
            lock.finishJob(jobId);
        }catch (Exception e) {
            for(Listener cur: listeners) {
                if (cur != null) {
                    cur.onJobError();
                }
            }
        }
        for(Listener cur: listeners) {
            if (cur != null) {
                cur.onRouteQueried(route != null ? 0 : -1, route, id);
                cur.onStatus(route != null ? 3000 : -3000);
            }
        }
    }

    /**
     * Status 206 for a non-null area, -206 otherwise.
     */
    public final synchronized void finishAreaProcessing(long jobId, ArItem area, String id){
        try {
            lock.finishJob(jobId);
        }catch (Exception e) {
            for(Listener cur: listeners) {
                if (cur != null) {
                    cur.onJobError();
                }
            }
        }
        for(Listener cur: listeners) {
            if (cur != null) {
                cur.onAreaProcessed(area != null ? 0 : -1, area, id);
                cur.onStatus(area != null ? 206 : -206);
            }
        }
    }

    /**
     * Same readiness guard as loadPointsOfShape; the entity is the task's only argument.
     */
    public final synchronized void loadShapesOfEntity(long jobId, String id, Entity entity){
        if(isDatabaseReady()) {
            ShapesOfEntityTask task = new ShapesOfEntityTask(jobId, id);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, entity);
        }
    }

    /**
     * Status 1105 for a non-null point, -1105 otherwise; link is passed through unchanged.
     */
    public final synchronized void finishPointUpdate(long jobId, Point2 point, ShapePointLink link, String id){
        try {
            lock.finishJob(jobId);
        }catch (Exception e) {
            for(Listener cur: listeners) {
                if (cur != null) {
                    cur.onJobError();
                }
            }
        }
        for(Listener cur: listeners) {
            if (cur != null) {
                cur.onPointUpdated(point != null ? 0 : -1, point, link, id);
                cur.onStatus(point != null ? 1105 : -1105);
            }
        }
    }

    /**
     * Same readiness guard; RouteStateTask receives the route as its only argument.
     */
    public final synchronized void runRouteStateQuery(long jobId, String id, Route route){
        if(isDatabaseReady()) {
            new RouteStateTask(jobId, id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Route[]{route});
        }
    }

    /**
     * ProcessItemTask gets the field context along with the job id and caller id.
     */
    public final synchronized void processItem(long jobId, String id, GisItem item){
        if(isDatabaseReady()) {
            new ProcessItemTask(jobId, context, id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new GisItem[]{item});
        }
    }

    /**
     * Loads the entity on the calling thread, then queues job 33 with it in the first object slot.
     */
    public synchronized void queryEntityShapes(String id, long entityId){
        lock.addJob(33, id, DbQueries.loadEntityById(database, entityId), null, null, null, false);
    }

    /**
     * A null route is reported at once as outcome -1 and status -1112, the same values
     * finishRouteUpdate uses on failure.
     */
    public final synchronized void updateRoute(long jobId, String id, Route route){
        if(isDatabaseReady()) {
            if(route != null) {
                new UpdateRouteTask(jobId, context, id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Route[]{route});
            }else{
                Log.e("MobileTopographerGIS", "DataManager.updateRoute(): Error updating a NULL route!");
                for(Listener cur: listeners) {
                    if (cur != null) {
                        cur.onRouteUpdated(-1, null, id);
                        cur.onStatus(-1112);
                    }
                }
            }
        }
    }

    /**
     * Job 806 with the route in the second slot and the final flag true.
     */
    public synchronized void requestRouteStateQuery(String id, Route route){
        lock.addJob(806, id, null, route, null, null, true);
    }

    /**
     * Loads the route synchronously and queues job 163 with it in the second slot.
     */
    public synchronized void queryRouteDataset(String id, long routeId){
        lock.addJob(163, id, null, DbQueries.loadRouteById(database, routeId), null, null, true);
    }

    /**
     * Unlike the other runners, starts InfoTask without checking isDatabaseReady(), and with no
     * task arguments.
     */
    public final synchronized void loadInfo(long jobId, String id){
        new InfoTask(jobId, id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Job 46 with the route in the second slot and the final flag false.
     */
    public synchronized void requestRouteUpdate(String id, Route route){
        lock.addJob(46, id, null, route, null, null, false);
    }


    /*******************************************************************************************
     * SURVEY & GIS DATA
     *******************************************************************************************/
    public final synchronized void addAreaFullcopy(long jobId, String id, SurveyUnit survey, ArItem area, AreaStyle note) {
        // Needs both survey and area; the note goes to the task constructor and the area is the
        // task's only argument.
        if(isDatabaseReady()) {
            if(survey != null && area != null) {
                AddAreaFullcopyTask task = new AddAreaFullcopyTask(jobId, context, survey, note, id);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArItem[]{area});
            }else{
                // The log names which argument was missing; in every case listeners get outcome -1
                // with null survey and area, then status -306.
                if(survey == null && area == null){
                    Log.e("MobileTopographerGIS", "DataManager.addAreaFullcopy(): Error adding a NULL area into NULL survey!");
                }else if(survey == null){
                    Log.e("MobileTopographerGIS", "DataManager.addAreaFullcopy(): Error adding area: " + area.toString() + " into NULL survey!");
                }else{
                    Log.e("MobileTopographerGIS", "DataManager.addAreaFullcopy(): Error adding NUll area into survey: " + survey.getId());
                }
                for(Listener cur: listeners) {
                    if (cur != null) {
                        cur.onAreaAdded(-1, null, null, id);
                        cur.onStatus(-306);
                    }
                }
            }
        }
    }

    /**
     * result is passed through as given; the status depends only on route, 3002 or -3002.
     */
    public final synchronized void finishRouteStateQuery(long jobId, int result, Route route, String id){
        try {
            lock.finishJob(jobId);
        }catch (Exception e) {
            for(Listener cur: listeners) {
                if (cur != null) {
                    cur.onJobError();
                }
            }
        }
        for(Listener cur: listeners) {
            if (cur != null) {
                cur.onRouteStateQueried(result, route, id);
                cur.onStatus(route != null ? 3002 : -3002);
            }
        }
    }

    /**
     * Status 213 for a non-null item, -213 otherwise.
     */
    public final synchronized void finishItemProcessing(long jobId, GisItem item, String id){
        try {
            lock.finishJob(jobId);
        }catch (Exception e) {
            for(Listener cur: listeners) {
                if (cur != null) {
                    cur.onJobError();
                }
            }
        }
        for(Listener cur: listeners) {
            if (cur != null) {
                cur.onItemProcessed(item != null ? 0 : -1, item, id);
                cur.onStatus(item != null ? 213 : -213);
            }
        }
    }

    /**
     * Job 9999 with every object slot null; finishInfo reports the same number, 9999, as its
     * success status.
     */
    public synchronized void requestInfo(String id){
        lock.addJob(9999, id, null, null, null, null, true);
    }

    /**
     * Status 1112 for a non-null route, -1112 otherwise.
     */
    public final synchronized void finishRouteUpdate(long jobId, Route route, String id){
        try {
            lock.finishJob(jobId);
        }catch (Exception e) {
            for(Listener cur: listeners) {
                if (cur != null) {
                    cur.onJobError();
                }
            }
        }
        for(Listener cur: listeners) {
            if (cur != null) {
                cur.onRouteUpdated(route != null ? 0 : -1, route, id);
                cur.onStatus(route != null ? 1112 : -1112);
            }
        }
    }

    /**
     * Changes the caller's note so it refers to this survey and area, or builds a new one with id
     * -1 and -1 in its three int fields; job 503 then carries survey, area and note in the first
     * three slots.
     */
    public synchronized void requestAreaFullcopy(String id, SurveyUnit survey, ArItem area, AreaStyle note){
        if(note != null) {
            note.setSurvey(survey);
            note.setArea(area);
        }else{
            note = new AreaStyle(-1L, survey, area, -1, -1, -1);
        }
        lock.addJob(503, id, survey, area, note, null, false);
    }

    /**
     * closePending is set before the count is checked, so it stays true while jobs remain; when
     * the queue is already empty, notifyDatabaseClosed clears it again straight away.
     */
    public synchronized void closeDatabase(){
        closePending = true;
        // close only once no job is left in the queue
        if(lock.getJobCount() == 0) {
            helper.close();
            busy = false;
            // queueListener can be null, and then only its removal from the lock is skipped.
            if(queueListener != null) {
                lock.removeListener(queueListener);
            }
            notifyDatabaseClosed();
        }
    }

    /**
     * ProcessRouteTask gets the field context with the job id and caller id.
     */
    public final synchronized void processRoute(long jobId, String id, Route route){
        if(isDatabaseReady()) {
            new ProcessRouteTask(jobId, context, id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Route[]{route});
        }
    }

    /**
     * Status 9999 when info is non-null, -9999 when it is null.
     */
    public final synchronized void finishInfo(long jobId, Bundle info, String id){
        try {
            lock.finishJob(jobId);
        }catch (Exception e) {
            for(Listener cur: listeners) {
                if (cur != null) {
                    cur.onJobError();
                }
            }
        }
        for(Listener cur: listeners) {
            if (cur != null) {
                cur.onInfoLoaded(info != null ? 0 : -1, info, id);
                cur.onStatus(info != null ? 9999 : -9999);
            }
        }
    }

    /**
     * A null shape is reported at once as outcome -1 and status -1104, the same values
     * finishShapeUpdate uses on failure.
     */
    public final synchronized void updateShape(long jobId, String id, Entity entity, Shape shape, PlacedEntity link){
        if(isDatabaseReady()) {
            if(shape != null) {
                new UpdateShapeTask(jobId, context, entity, link, id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Shape[]{shape});
            }else{
                Log.e("MobileTopographerGIS", "DataManager.updateShape(): Error updating a NULL shape!");
                for(Listener cur: listeners) {
                    if (cur != null) {
                        cur.onShapeUpdated(-1, null, null, id);
                        cur.onStatus(-1104);
                    }
                }
            }
        }
    }

    /**
     * Same checks and failure report as addAreaFullcopy, including status -306, but the work is
     * done by AddAreaLinkTask.
     */
    public final synchronized void addAreaLink(long jobId, String id, SurveyUnit survey, ArItem area, AreaStyle note){
        if(isDatabaseReady()) {
            if(survey != null && area != null) {
                AddAreaLinkTask task = new AddAreaLinkTask(jobId, context, survey, note, id);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArItem[]{area});
            }else{
                if(survey == null && area == null){
                    Log.e("MobileTopographerGIS", "DataManager.addAreaLink(): Error adding a NULL area into NULL survey!");
                }else if(survey == null){
                    Log.e("MobileTopographerGIS", "DataManager.addAreaLink(): Error adding area: " + area.toString() + " into NULL survey!");
                }else{
                    Log.e("MobileTopographerGIS", "DataManager.addAreaLink(): Error adding NUll area into survey: " + survey.getId());
                }
                for(Listener cur: listeners) {
                    if (cur != null) {
                        cur.onAreaAdded(-1, null, null, id);
                        cur.onStatus(-306);
                    }
                }
            }
        }
    }


    /*******************************************************************************************
     * GENERAL NOTIFICATION
     *******************************************************************************************/
    public final synchronized void notifyDatabaseClosed(){
        // Clears the pending flag before notifying, so a listener that calls closeDatabase again
        // sets it afresh; status 3 marks the close.
        closePending = false;
        for(Listener cur: listeners) {
            if (cur != null) {
                cur.onDatabaseClosed();
                cur.onStatus(3);
            }
        }
    }

    /**
     * Loads the survey synchronously and queues job 162 with it in the second slot.
     */
    public synchronized void querySurveyDataset(String id, long surveyId){
        lock.addJob(162, id, null, DbQueries.loadSurveyById(database, surveyId), null, null, true);
    }

    /**
     * Same readiness guard; the survey is the task's only argument, and the job id becomes the
     * task's surveyId field.
     */
    public final synchronized void loadSubsurveys(long jobId, String id, SurveyUnit survey){
        if(isDatabaseReady()) {
            SubsurveysTask task = new SubsurveysTask(jobId, id);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, survey);
        }
    }

    /**
     * Job 43. Example: an entity with a null link puts null in both slots, so the shape is queued
     * alone.
     */
    public synchronized void requestShapeUpdate(String id, Entity entity, Shape shape, PlacedEntity link){
        // entity and link are only passed on together
        lock.addJob(43, id, (entity != null && link != null)?entity:null, shape, (entity != null && link != null)?link:null, null, false);
    }

    /**
     * Fills in or builds the note as requestAreaFullcopy does, but queues job 501.
     */
    public synchronized void requestAreaLink(String id, SurveyUnit survey, ArItem area, AreaStyle note){
        if(note != null) {
            note.setSurvey(survey);
            note.setArea(area);
        }else{
            note = new AreaStyle(-1L, survey, area, -1, -1, -1);
        }
        lock.addJob(501, id, survey, area, note, null, false);
    }

    /**
     * survey goes to the constructor and returns untouched with the count, while rec is the record
     * whose references are counted.
     */
    public final synchronized void countInstances(long jobId, String id, Feature survey, Feature rec){
        if(isDatabaseReady()) {
            CountInstancesTask task = new CountInstancesTask(jobId, survey, id);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, rec);
        }
    }

    /**
     * Status 212 for a non-null route, -212 otherwise.
     */
    public final synchronized void finishRouteProcessing(long jobId, Route route, String id){
        try {
            lock.finishJob(jobId);
        }catch (Exception e) {
            for(Listener cur: listeners) {
                if (cur != null) {
                    cur.onJobError();
                }
            }
        }
        for(Listener cur: listeners) {
            if (cur != null) {
                cur.onRouteProcessed(route != null ? 0 : -1, route, id);
                cur.onStatus(route != null ? 212 : -212);
            }
        }
    }

    /**
     * Same readiness guard; RecordListTask receives the parent as its only argument.
     */
    public final synchronized void loadRecordList(long jobId, String id, Feature parent){
        if(isDatabaseReady()) {
            new RecordListTask(jobId, id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Feature[]{parent});
        }
    }

    /**
     * Status 1104 for a non-null shape, -1104 otherwise; link is passed through unchanged.
     */
    public final synchronized void finishShapeUpdate(long jobId, Shape shape, PlacedEntity link, String id){
        try {
            lock.finishJob(jobId);
        }catch (Exception e) {
            for(Listener cur: listeners) {
                if (cur != null) {
                    cur.onJobError();
                }
            }
        }
        for(Listener cur: listeners) {
            if (cur != null) {
                cur.onShapeUpdated(shape != null ? 0 : -1, shape, link, id);
                cur.onStatus(shape != null ? 1104 : -1104);
            }
        }
    }
}
