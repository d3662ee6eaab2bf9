package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Relays between the database and the rest of the app. Background workers
 * load data, and the results come back on the UI thread.
 */
public class DataManager {

    /**
     * Copy-on-write, so iterating this list always walks a snapshot, and a listener can add or
     * remove listeners while being notified without breaking the loop.
     */
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList<>();

    public final JobQueue lock = new JobQueue();

    public final Context context;

    public boolean busy = false;
    public SQLiteDatabase database;
    public boolean closed = false;

    public GisDatabaseHelper helper;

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
        public Survey loadSubsurveys(Survey... params) {

            // This will tell what it is to load.
            Survey survey = params[0];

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
        public void deliverSubsurveys(Survey params1) {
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
            return loadSubsurveys((Survey[]) _params);
        }

        @Override
        public void onPostExecute(Object result) {
            deliverSubsurveys((Survey) result);
        }
        // ------------------------------------------------------------------
    }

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
            SurveyEntity frankenstein = entityShapes;

            // This runs on the UI thread, after AsyncTask has published the fields written in
            // loadShapes, so entityShapes is fully set here.
            notifyChildrenLoaded(containerId, record, frankenstein, TAG);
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
            PointGroupItem frankenstein = points;

            notifyChildrenLoaded(containerId, record, frankenstein, TAG);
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
        public Void updateSurvey(Survey2... params) {

            // We are updating a single object.
            Survey2 survey = params[0];

            // We are updating the database statistics here.
            survey.setStatistics(DbQueries.computeSurveyStatistics(database, survey.getId()));

            // finishUpdate always gets null. The result is the change made to the survey itself.
            return null;
        }

        /**
         * What to do on receiving the data.
         */
        public void finishUpdate(Void nothing) {
            super.onPostExecute(nothing);
            // finishBatch runs after the statistics are set, so it always sees the updated survey.
            finishBatch(id, items, selectedPositions, count, name);
        }

        //
        // Plumbing.
        //
        @Override
        public Object doInBackground(Object[] _params) {
            return updateSurvey((Survey2[]) _params);
        }

        @Override
        public void onPostExecute(Object result) {
            finishUpdate((Void) result);
        }
        // ------------------------------------------------------------------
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
        public Void loadRecord(Route... params) {

            // We are updating a single object.
            Route survey = params[0];

            // The route must be non-null and at params[0]. An empty array or a null route throws
            // on the worker thread, and deliverUpdate never runs.
            survey.setSummary(DbQueries.buildRouteSummary(database, survey));

            return null;
        }

        /**
         * What to do on receiving the data.
         */
        public void deliverUpdate(Void nothing) {
            super.onPostExecute(nothing);
            // finishAttachLegs gets the same items, selection flags and count the task was built
            // with, unchanged by the load.
            finishAttachLegs(containerId, items, selectedPositions, count, jobName);
        }

        //
        // Plumbing.
        //
        @Override
        public Object doInBackground(Object[] _params) {
            return loadRecord((Route[]) _params);
        }

        @Override
        public void onPostExecute(Object result) {
            deliverUpdate((Void) result);
        }
        // ------------------------------------------------------------------
    }
}
