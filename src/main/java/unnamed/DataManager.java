package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * DataManager handles the database loading/saving.
 * Clients of this class should implement DataManagerListener to receive the loaded data.
 */
public class DataManager {

    public final Mutex.QueueHandle queueListener = new Mutex.QueueHandle(){
        @Override
        public void onJobReady(Job job) {
            // Each case casts fixed Job slots to fixed types. Whoever queues a job must fill
            // primary, secondary, owner, icon or extras exactly as its case reads them, or the
            // cast here throws ClassCastException. Types without a case fall to default and are
            // ignored.
            switch (job.getType()) {
                case 1:
                    // Types 1, 16 and 17 take the survey from the secondary slot, while 22 and 41
                    // read it from primary.
                    DataManager.storeSurvey(DataManager.this, job.getId(), job.getTitle(), (Survey) job.getSecondary());
                    break;

                case 2:
                    DataManager.storeSurveyEntity(DataManager.this, job.getId(), job.getTitle(),
                            (Survey) job.getPrimary(), (Entity) job.getSecondary(), (SurveyEntityLink) job.getOwner());
                    break;

                case 3:
                    DataManager.storeEntityShape(DataManager.this, job.getId(), job.getTitle(),
                            (Entity) job.getPrimary(), (Shape) job.getSecondary(), (EntityShapeLink) job.getOwner());
                    break;

                case 4:
                    DataManager.storeShapePoint(DataManager.this, job.getId(), job.getTitle(),
                            (Shape) job.getPrimary(), (ShapePoint) job.getSecondary(), (ShapePointLink) job.getOwner());
                    break;

                case 5:
                    DataManager.storeSubsurvey(DataManager.this, job.getId(), job.getTitle(),
                            (Survey) job.getPrimary(), (Survey) job.getSecondary(), (SurveyLink) job.getOwner());
                    break;

                case 6:
                    DataManager.linkSubsurvey(DataManager.this, job.getId(), job.getTitle(),
                            (Survey) job.getPrimary(), (Survey) job.getSecondary(), (SurveyLink) job.getOwner());
                    break;

                case 7:
                    DataManager.moveSubsurvey(DataManager.this, job.getId(), job.getTitle(),
                            (Survey) job.getPrimary(), (Survey) job.getSecondary(), (SurveyLink) job.getOwner());
                    break;

                case 8:
                    DataManager.loadSurveys(DataManager.this, job.getId(), job.getTitle());
                    break;

                case 9:
                    // Types 9 and 702 differ only in the boolean passed to loadSurveyDetails:
                    // false here, true for 702.
                    DataManager.loadSurveyDetails(DataManager.this, job.getId(), (Survey) job.getSecondary(), false, job.getTitle());
                    break;

                case 10:
                    DataManager.storeSurveyArea(DataManager.this, job.getId(), job.getTitle(),
                            (Survey) job.getPrimary(), (Area) job.getSecondary(), (SurveyAreaLink) job.getOwner());
                    break;

                case 11:
                    DataManager.storeAreaMeaspoint(DataManager.this, job.getId(), job.getTitle(),
                            (Area) job.getPrimary(), (Measpoint) job.getSecondary(), (AreaMeaspointLink) job.getOwner());
                    break;

                case 12:
                    DataManager.storeAreaRefpoint(DataManager.this, job.getId(), job.getTitle(),
                            (Area) job.getPrimary(), (Refpoint) job.getSecondary(), (AreaRefpointLink) job.getOwner());
                    break;

                case 13:
                    DataManager.storeAreaFace(DataManager.this, job.getId(), job.getTitle(),
                            (Area) job.getPrimary(), (Face) job.getSecondary(), (AreaFaceLink) job.getOwner());
                    break;

                case 14:
                    DataManager.storeAreaContour(DataManager.this, job.getId(), job.getTitle(),
                            (Area) job.getPrimary(), (Contour) job.getSecondary(), (AreaContourLink) job.getOwner());
                    break;

                case 15:
                    DataManager.storeContourLinepoint(DataManager.this, job.getId(), job.getTitle(),
                            (Contour) job.getPrimary(), (Linepoint) job.getSecondary(), (ContourLinepointLink) job.getOwner());
                    break;

                case 16:
                    DataManager.updateSurvey(DataManager.this, job.getId(), job.getTitle(), (Survey) job.getSecondary());
                    break;

                case 17:
                    DataManager.deleteSurvey(DataManager.this, job.getId(), job.getTitle(), (Survey) job.getSecondary());
                    break;

                case 18:
                    DataManager.loadSurveyEntities(DataManager.this, job.getId(), job.getTitle(), (Survey) job.getSecondary());
                    break;

                case 19:
                    DataManager.loadEntityShapes(DataManager.this, job.getId(), job.getTitle(), (Entity) job.getSecondary());
                    break;

                case 20:
                    DataManager.updateSubsurvey(DataManager.this, job.getId(), job.getTitle(),
                            (Survey) job.getPrimary(), (Survey) job.getSecondary(), (SurveyLink) job.getOwner());
                    break;

                case 21:
                    DataManager.loadSubsurveys(DataManager.this, job.getId(), job.getTitle(), (Survey) job.getSecondary());
                    break;

                case 22:
                    DataManager.clearSurvey(DataManager.this, job.getId(), job.getTitle(), (Survey) job.getPrimary());
                    break;

                case 23:
                    DataManager.updateSurveyEntity(DataManager.this, job.getId(), job.getTitle(),
                            (Survey) job.getPrimary(), (Entity) job.getSecondary(), (SurveyEntityLink) job.getOwner());
                    break;

                case 24:
                    DataManager.updateEntityShape(DataManager.this, job.getId(), job.getTitle(),
                            (Entity) job.getPrimary(), (Shape) job.getSecondary(), (EntityShapeLink) job.getOwner());
                    break;

                case 25:
                    DataManager.updateShapePointLink(DataManager.this, job.getId(), job.getTitle(),
                            (Shape) job.getPrimary(), (ShapePoint) job.getSecondary(), (ShapePointLink) job.getOwner());
                    break;

                case 26:
                    DataManager.updateSurveyArea(DataManager.this, job.getId(), job.getTitle(),
                            (Survey) job.getPrimary(), (Area) job.getSecondary(), (SurveyAreaLink) job.getOwner());
                    break;

                case 27:
                    DataManager.updateAreaMeaspoint(DataManager.this, job.getId(), job.getTitle(),
                            (Area) job.getPrimary(), (Measpoint) job.getSecondary(), (AreaMeaspointLink) job.getOwner());
                    break;

                case 32:
                    // The primary is passed uncast, so type 32 accepts whatever object was queued
                    // there.
                    DataManager.updateLegMeaspoint(DataManager.this, job.getId(), job.getTitle(), job.getPrimary(),
                            (Measpoint) job.getSecondary(), (LegMeaspointLink) job.getOwner());
                    break;

                case 33:
                    DataManager.clearEntity(DataManager.this, job.getId(), job.getTitle(), (Entity) job.getPrimary());
                    break;

                case 34:
                    DataManager.clearShape(DataManager.this, job.getId(), job.getTitle(), (Shape) job.getPrimary());
                    break;

                case 41:
                    DataManager.deleteSurveyContents(DataManager.this, job.getId(), job.getTitle(), (Survey) job.getPrimary());
                    break;

                case 42:
                    DataManager.deleteSurveyEntity(DataManager.this, job.getId(), job.getTitle(),
                            (Survey) job.getPrimary(), (Entity) job.getSecondary(), (SurveyEntityLink) job.getOwner());
                    break;

                case 43:
                    DataManager.deleteEntityShape(DataManager.this, job.getId(), job.getTitle(),
                            (Entity) job.getPrimary(), (Shape) job.getSecondary(), (EntityShapeLink) job.getOwner());
                    break;

                case 44:
                    DataManager.deleteShapePoint(DataManager.this, job.getId(), job.getTitle(),
                            (Shape) job.getPrimary(), (ShapePoint) job.getSecondary(), (ShapePointLink) job.getOwner());
                    break;

                case 45:
                    DataManager.deleteSurveyArea(DataManager.this, job.getId(), job.getTitle(),
                            (Survey) job.getPrimary(), (Area) job.getSecondary(), (SurveyAreaLink) job.getOwner());
                    break;

                case 46:
                    DataManager.deleteRoute(DataManager.this, job.getId(), job.getTitle(), (Route) job.getSecondary());
                    break;

                case 51:
                    DataManager.storeRoute(DataManager.this, job.getId(), job.getTitle(), (Route) job.getSecondary());
                    break;

                case 52:
                    DataManager.storeRouteLeg(DataManager.this, job.getId(), job.getTitle(),
                            (Route) job.getPrimary(), (RouteLeg) job.getSecondary(), (RouteLegLink) job.getOwner());
                    break;

                case 53:
                    DataManager.storeLegMeaspoint(DataManager.this, job.getId(), job.getTitle(),
                            (RouteLeg) job.getPrimary(), (Measpoint) job.getSecondary(), (LegMeaspointLink) job.getOwner());
                    break;

                case 111:
                    // Types 111 and 112 carry their details object in the icon slot rather than in
                    // secondary.
                    DataManager.saveAreaPlan(DataManager.this, job.getId(), job.getTitle(),
                            (Area) job.getPrimary(), (AreaDetails) job.getIcon());
                    break;

                case 112:
                    DataManager.saveLegRoute(DataManager.this, job.getId(), job.getTitle(),
                            (RouteLeg) job.getPrimary(), (RouteLegDetails) job.getIcon());
                    break;

                case 161:
                    DataManager.loadArea(DataManager.this, job.getId(), job.getTitle(), (Area) job.getSecondary());
                    break;

                case 162:
                    DataManager.loadRoute(DataManager.this, job.getId(), job.getTitle(), (Route) job.getSecondary());
                    break;

                case 163:
                    DataManager.loadRouteLeg(DataManager.this, job.getId(), job.getTitle(), (RouteLeg) job.getSecondary());
                    break;

                case 191:
                    DataManager.loadShapePoints(DataManager.this, job.getId(), job.getTitle(), (Shape) job.getSecondary());
                    break;

                case 192:
                    DataManager.loadSurveyShapes(DataManager.this, job.getId(), job.getTitle(), (Survey) job.getSecondary());
                    break;

                case 201:
                    DataManager.attachSurveyEntity(DataManager.this, job.getId(), job.getTitle(),
                            (Survey) job.getPrimary(), (Entity) job.getSecondary(), (SurveyEntityLink) job.getOwner());
                    break;

                case 202:
                    DataManager.detachSurveyEntity(DataManager.this, job.getId(), job.getTitle(),
                            (Survey) job.getPrimary(), (Entity) job.getSecondary(), (SurveyEntityLink) job.getOwner());
                    break;

                case 203:
                    DataManager.replaceSurveyEntity(DataManager.this, job.getId(), job.getTitle(),
                            (Survey) job.getPrimary(), (Entity) job.getSecondary(), (SurveyEntityLink) job.getOwner());
                    break;

                case 301:
                    DataManager.attachEntityShape(DataManager.this, job.getId(), job.getTitle(),
                            (Entity) job.getPrimary(), (Shape) job.getSecondary(), (EntityShapeLink) job.getOwner());
                    break;

                case 302:
                    DataManager.detachEntityShape(DataManager.this, job.getId(), job.getTitle(),
                            (Entity) job.getPrimary(), (Shape) job.getSecondary(), (EntityShapeLink) job.getOwner());
                    break;

                case 303:
                    DataManager.replaceEntityShape(DataManager.this, job.getId(), job.getTitle(),
                            (Entity) job.getPrimary(), (Shape) job.getSecondary(), (EntityShapeLink) job.getOwner());
                    break;

                case 401:
                    DataManager.attachShapePoint(DataManager.this, job.getId(), job.getTitle(),
                            (Shape) job.getPrimary(), (ShapePoint) job.getSecondary(), (ShapePointLink) job.getOwner());
                    break;

                case 403:
                    DataManager.replaceShapePoint(DataManager.this, job.getId(), job.getTitle(),
                            (Shape) job.getPrimary(), (ShapePoint) job.getSecondary(), (ShapePointLink) job.getOwner());
                    break;

                case 501:
                    DataManager.attachSurveyArea(DataManager.this, job.getId(), job.getTitle(),
                            (Survey) job.getPrimary(), (Area) job.getSecondary(), (SurveyAreaLink) job.getOwner());
                    break;

                case 503:
                    DataManager.replaceSurveyArea(DataManager.this, job.getId(), job.getTitle(),
                            (Survey) job.getPrimary(), (Area) job.getSecondary(), (SurveyAreaLink) job.getOwner());
                    break;

                case 508:
                    DataManager.loadAreaCount(DataManager.this, job.getId(), job.getTitle());
                    break;

                case 509:
                    // Each flag defaults to true when its key is absent, so extras without these
                    // keys load every kind of detail.
                    DataManager.loadContourDetails2(DataManager.this, job.getId(), (Area) job.getSecondary(),
                            job.getExtras().getBoolean("getLmeaspoints", true),
                            job.getExtras().getBoolean("getLrefpoints", true),
                            job.getExtras().getBoolean("getFaces", true),
                            job.getExtras().getBoolean("getContours", true),
                            job.getExtras().getBoolean("getLinepoints", true), job.getTitle());
                    break;

                case 510:
                    DataManager.loadRouteLegs(DataManager.this, job.getId(), job.getTitle(), (Route) job.getSecondary());
                    break;

                case 511:
                    DataManager.loadRouteLegsDetail(DataManager.this, job.getId(), (Route) job.getSecondary(),
                            job.getExtras().getBoolean("getLegs", true),
                            job.getExtras().getBoolean("getLmeaspoints", true),
                            job.getExtras().getBoolean("getLrefpoints", true), job.getTitle());
                    break;

                case 604:
                    // The owner must be a non-null ShapePointLink. Only its shape index is passed
                    // on, not the link itself.
                    DataManager.updateShapePoint(DataManager.this, job.getId(), job.getTitle(), (ShapePoint) job.getSecondary(),
                            (Shape) job.getPrimary(), ((ShapePointLink) job.getOwner()).getShapeIndex());
                    break;

                case 700:
                    DataManager.storeRecords(DataManager.this, job.getId(), job.getTitle(), job.getPrimary(), job.getSecondary());
                    break;

                case 701:
                    DataManager.storeRecord(DataManager.this, job.getId(), job.getTitle(), job.getPrimary());
                    break;

                case 702:
                    DataManager.loadSurveyDetails(DataManager.this, job.getId(), (Survey) job.getSecondary(), true, job.getTitle());
                    break;

                case 801:
                    DataManager.refreshArea(DataManager.this, job.getId(), job.getTitle(), (Area) job.getSecondary());
                    break;

                case 802:
                    DataManager.refreshAreaDetails(DataManager.this, job.getId(), job.getTitle(), (AreaDetails) job.getIcon());
                    break;

                case 803:
                    DataManager.runAreaClear(DataManager.this, job.getId(), job.getTitle(), (Area) job.getSecondary());
                    break;

                case 804:
                    DataManager.refreshRoute(DataManager.this, job.getId(), job.getTitle(), (Route) job.getSecondary());
                    break;

                case 805:
                    DataManager.updateRouteLeg(DataManager.this, job.getId(), job.getTitle(), (Leg) job.getIcon(), job.getExtras());
                    break;

                case 806:
                    DataManager.clearRoute(DataManager.this, job.getId(), job.getTitle(), (Route) job.getSecondary());
                    break;

                case 1001:
                    DataManager.storeSurveyEntities(DataManager.this, job.getId(), job.getTitle(),
                            (Survey) job.getPrimary(), (Sample) job.getIcon());
                    break;

                case 1002:
                    // A missing "position" key counts as 0.
                    DataManager.loadShapePoints2(DataManager.this, job.getId(), job.getTitle(),
                            (Shape) job.getPrimary(),
                            job.getExtras().getParcelableArrayList("dbrPoints"),
                            job.getExtras().getInt("position", 0));
                    break;

                case 9999:
                    DataManager.finishLoad(DataManager.this, job.getId(), job.getTitle());
                    break;

                default:
                    break;
            }
        }
    };

    public SQLiteDatabase database;
    public final Context context;
    public DatabaseHelper helper;
    public boolean closed = false;

    public boolean busy = false;

    /**
     * Copy-on-write lets listeners be added or removed while a notify loop iterates its snapshot,
     * without ConcurrentModificationException. The loops still skip null entries.
     */
    public final CopyOnWriteArrayList<DataManagerListener> listeners =
            new CopyOnWriteArrayList<>();

    /**
     * Constructor of DataManager.
     * Requires the context for opening/creating the database.
     *
     * @param context the application context
     */
    public DataManager(Context context){
        this.context = context;
        helper = new DatabaseHelper(context);
    }

    /**
     * Instance field initializers run before the constructor body, so lock exists once
     * construction finishes despite being declared after the constructor.
     */
    public final Mutex lock = new Mutex();

    /**
     * The task classes are inner, not static, so each keeps a reference to this DataManager and
     * uses it for the database and for notifying.
     */
    public class ShapesOfEntityTask extends AsyncTask<Entity,Void,Entity> {
        public EntityShapeNode nodeShapes = null;
        public long id;
        public String title;

        public ShapesOfEntityTask(long id, String title){
            this.id = id;
            this.title = title;
        }

        @Override
        public Entity doInBackground(Entity... params) {
            Entity entity = params[0];
            if( entity == null ){
                Log.e("MobileTopographerGIS","DataManager getShapesOfEntity_AT doInBackground(): {"+title+"} Cannot get the shapes of a null entity. ABORTED!");
                return null;
            }

            // The node starts with an empty list and is then given the loaded shapes.
            nodeShapes = new EntityShapeNode(entity, new ArrayList(), -1, -1, -1, -1, false);
            nodeShapes.setShapes( DbQueries.loadShapesOfEntity(DataManager.getDatabase(DataManager.this), entity.getId()));
            return entity;
        }

        @Override
        public void onPostExecute(Entity entity) {
            super.onPostExecute(entity);
            DataManager.notifyEntitiesLoaded(DataManager.this, id, entity, nodeShapes, title);
        }

    }
    public class PointsOfShapeTask extends AsyncTask<Shape,Void,Shape>{
        public PointList ptsShape = null;
        public long id;
        public String title;

        public PointsOfShapeTask(long id, String title){
            this.id = id;
            this.title = title;
        }

        @Override
        public Shape doInBackground(Shape... params) {
            Shape shape = params[0];
            if( shape == null ){
                Log.e("MobileTopographerGIS","DataManager getPointsOfShape_AT doInBackground(): {"+title+"} Cannot get the points of a null shape. ABORTED!");
                return null;
            }

            ptsShape = new PointList(shape, new ArrayList(), -1, -1, false);
            ptsShape.setPoints( DbQueries.loadPointsOfShape(DataManager.getDatabase(DataManager.this), shape.getId()) );
            return shape;
        }

        @Override
        public void onPostExecute(Shape area) {
            super.onPostExecute(area);
            DataManager.notifyEntitiesLoaded(DataManager.this, id, area, ptsShape, title);
        }

    }

    public class LoadEntitiesTask extends AsyncTask<Survey,Void,Survey> {
        public Sample sample = null;
        public long id;
        public String title;

        public LoadEntitiesTask(long id, String title){
            this.id = id;
            this.title = title;
        }

        @Override
        public Survey doInBackground(Survey... params) {
            Survey survey = params[0];

            if( survey == null ){
                Log.e("MobileTopographerGIS","DataManager getEntitiesOfSurvey_AT doInBackground(): {"+title+"} Cannot get the Entities of a null survey. ABORTED!");
                return null;
            }

            sample = new Sample(survey, new ArrayList(), null, null, false);
            sample.setEntities( DbQueries.loadEntitiesOfSurveyDetailed(DataManager.getDatabase(DataManager.this), survey.getId() ));
            return survey;
        }

        @Override
        public void onPostExecute(final Survey nodeSurvey) {
            super.onPostExecute(nodeSurvey);
            DataManager.notifyEntitiesLoaded(DataManager.this, id, nodeSurvey, sample, title);
        }

    }

    public class SubsurveysTask extends AsyncTask<Survey,Void,Survey> {
        /**
         * Initialized to an empty list, so a null survey still reports an empty list rather than
         * null.
         */
        public ArrayList subsurveys = new ArrayList<>();
        public long id;
        public String title;

        public SubsurveysTask(long id, String title){
            this.id = id;
            this.title = title;
        }

        @Override
        public Survey doInBackground(Survey... params) {
            Survey survey = params[0];
            if( survey == null ){
                Log.e("MobileTopographerGIS","DataManager getSubsurveys_AT doInBackground(): {"+title+"} Cannot get the subsurveys of a null survey. ABORTED!");
                return null;
            }

            this.subsurveys = DbQueries.loadSubsurveysOfSurvey(DataManager.getDatabase(DataManager.this), survey.getId());
            return survey;
        }

        @Override
        public void onPostExecute(Survey area) {
            super.onPostExecute(area);
            DataManager.notifyChildrenLoaded(DataManager.this, id, area, 1, this.subsurveys, title);
        }

    }
    public class ApplyRecordTask extends AsyncTask<Void,Void,Void> {
        public long id;
        public SQLiteDatabase bdUSER;
        public Leg leg;
        public boolean hasId;
        public boolean drawPoints;
        public boolean hasStyle;
        public String title;

        public ApplyRecordTask(long id, SQLiteDatabase bdUser,
                        Leg lm, boolean LmeaspointsId,
                        boolean Lpoints, boolean Lstyle, String title){
            this.id = id;
            bdUSER = bdUser;
            this.leg = lm;
            this.hasId = LmeaspointsId;
            this.drawPoints = Lpoints;
            this.hasStyle = Lstyle;
            this.title = title;
        }

        /**
         * Only reloads when hasId is set; otherwise the leg stays as it is and onRecordApplied
         * still fires. The reload reads the leg's route id, so the route must be non-null when
         * hasId is true.
         */
        public final void applyClear(Leg lm){
            if(this.hasId)
                lm.setDetails( DbQueries.loadRouteLegsDetailed(bdUSER, lm.getRoute().getId(), drawPoints, hasStyle, true) );
        }

        @Override
        public Void doInBackground(Void... params) {
            applyClear(leg);
            return null;
        }

        @Override
        public void onPostExecute(final Void result) {
            super.onPostExecute(result);
            DataManager.onRecordApplied(DataManager.this, id, leg, title);
        }

    }

    /**
     * Listeners are notified even when finishJob throws, with onQueueError coming first. The
     * result is 0 with status 2000 for a loaded area, or -1 with status -2000 for null. Status
     * codes in this class follow that sign rule: positive on success, negated on failure.
     */
    public final synchronized void notifyAreaLoaded(long id, Area area, String title) {
        // Release the finished job; a failing queue is reported to the listeners:
        try {
            lock.finishJob(id);
        } catch (Exception e) {
            for (DataManagerListener listener : listeners) {
                if (listener != null) {
                    listener.onQueueError();
                }
            }
        }
        for (DataManagerListener listener : listeners) {
            if (listener != null) {
                listener.onAreaLoaded(area != null ? 0 : -1, area, title);
                listener.onStatusChanged(area != null ? 2000 : -2000);
            }
        }
    }

    public final synchronized void storeSubsurveyLink(long id, Survey survey, SurveyLink link, String title) {
        try {
            lock.finishJob(id);
        } catch (Exception e) {
            for (DataManagerListener listener : listeners) {
                if (listener != null) {
                    listener.onQueueError();
                }
            }
        }
        // A null survey is not queued. Listeners get result -1 and status -302 with the original
        // link.
        if (survey == null) {
            for (DataManagerListener listener : listeners) {
                if (listener != null) {
                    listener.onSubsurveyUpdated(-1, survey, link, title);
                    listener.onStatusChanged(-302);
                }
            }
        } else {
            // Queues a type 5 job, which the dispatcher turns into storeSubsurvey. The link's
            // parent goes in as primary, this survey as secondary and a fresh SurveyLink as owner.
            // The passed link is only read for its parent, so it must be non-null whenever survey
            // is non-null. The current job is finished before the new one is queued.
            lock.addJob(5, title, link.getParent(), survey, new SurveyLink(), null, false);
        }
    }

    public final synchronized void updateSurveys(long id, ArrayList records, String title) {
        // records must not be null. An empty list starts no tasks, so the job is finished and
        // listeners are told here directly, with the same 501 status a finished batch gives.
        if (records.size() > 0) {
            // One flag per record, set when its task has finished:
            boolean[] batch = new boolean[records.size()];
            for (int index = 0; index < records.size(); index++) {
                batch[index] = false;
                // Each record gets its own task on the thread pool, so tasks may run in parallel
                // and finish in any order. All tasks share the same batch array, and the index
                // tells finishBatch which flag to set. Every element must be a SurveyRecord, or
                // the cast throws.
                new UpdateSurveyTask(id, records, database, batch, index, title)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new SurveyRecord[]{(SurveyRecord) records.get(index)});
            }
        } else {
            try {
                lock.finishJob(id);
            } catch (Exception e) {
                for (DataManagerListener listener : listeners) {
                    if (listener != null) {
                        listener.onQueueError();
                    }
                }
            }
            for (DataManagerListener listener : listeners) {
                if (listener != null) {
                    listener.onSurveysUpdated(records, title);
                    listener.onStatusChanged(501);
                }
            }
        }
    }

    /**
     * Same pattern as notifyAreaLoaded, with status 1106 or -1106.
     */
    public final synchronized void notifySurveyAreaUpdated(long id, Area area, SurveyAreaLink link, String title) {
        try {
            lock.finishJob(id);
        } catch (Exception e) {
            for (DataManagerListener listener : listeners) {
                if (listener != null) {
                    listener.onQueueError();
                }
            }
        }
        for (DataManagerListener listener : listeners) {
            if (listener != null) {
                listener.onSurveyAreaUpdated(area != null ? 0 : -1, area, link, title);
                listener.onStatusChanged(area != null ? 1106 : -1106);
            }
        }
    }

    /**
     * When the database is not ready nothing runs and no listener is told. The same holds for
     * createSurvey and updateEntity.
     */
    public final synchronized void clearAreaContents(long id, String title, Area area) {
        if (isDatabaseReady()) {
            new ClearAreaContentsTask(id, title).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Area[]{area});
        }
    }

    public final synchronized void createSurvey(long id, String title, Survey survey) {
        if (isDatabaseReady()) {
            new CreateSurveyTask(id, context, title).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Survey[]{survey});
        }
    }

    /**
     * Called once per record of an updateSurveys batch. The method is synchronized, so setting a
     * flag and scanning the array cannot interleave with another call. Only the call that sets the
     * last false flag gets past the scan, and only that call finishes the job and notifies. For
     * three records finishing in the order 2, 0, 1, the first two calls return early and the third
     * reports. Each index must be reported exactly once, or the job is finished and announced
     * again.
     */
    public final synchronized void finishBatch(long id, ArrayList records, boolean[] batch, int batchIndex, String title) {
        batch[batchIndex] = true;
        // Wait until every task of the batch has finished:
        for (boolean done : batch) {
            if (!done) {
                return;
            }
        }
        try {
            lock.finishJob(id);
        } catch (Exception e) {
            for (DataManagerListener listener : listeners) {
                if (listener != null) {
                    listener.onQueueError();
                }
            }
        }
        for (DataManagerListener listener : listeners) {
            if (listener != null) {
                listener.onSurveysUpdated(records, title);
                // records is null-checked only to pick the status; listeners receive it as it is.
                listener.onStatusChanged(records != null ? 501 : -501);
            }
        }
    }

    public final synchronized void updateEntity(long id, String title, Survey survey, Entity entity, SurveyEntityLink link) {
        if (isDatabaseReady()) {
            // A null entity starts no task. Listeners get result -1, a null entity and link, and
            // status -1103.
            if (entity != null) {
                new UpdateEntityTask(id, context, survey, link, title).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Entity[]{entity});
            } else {
                Log.e("MobileTopographerGIS", "DataManager.updateEntity(): Error updating a NULL entity!");
                for (DataManagerListener listener : listeners) {
                    if (listener != null) {
                        listener.onEntityUpdated(-1, null, null, title);
                        listener.onStatusChanged(-1103);
                    }
                }
            }
        }
    }

    public synchronized void requestAreaClear(String title, Area area) {
        // The area goes in the secondary slot because case 803 reads it from getSecondary.
        lock.addJob(803, title, null, area, null, null, true);
    }
}
