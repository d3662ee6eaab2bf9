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
 * Coordinates database work for listeners. Request methods queue jobs on the Mutex. Worker methods
 * start AsyncTasks. Notify and finish methods release the job by its request time and report to
 * listeners. Every public method is synchronized on this instance, so none of them interleave.
 */
public class DataManager {
    // Listeners list
    public final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    // Interdependent query queue
    public final Mutex lock = new Mutex();
    // Database
    public SQLiteDatabase database;
    // Database helper
    public DatabaseHelper helper;
    // Context
    public final Context context;

    // Loads the summary of a single survey item, then marks it as done
    public class LoadSurveySummaryTask extends AsyncTask<SurveyItem, Void, Void> {
        // Request timestamp
        public long requestTime;
        // All the items being processed
        public ArrayList items;
        /**
         * Captured at construction, so later reassigning the manager's database does not reach a
         * task already created.
         */
        public SQLiteDatabase database;
        // Completion flag per item
        public boolean[] done;
        // Position of this task's item
        public int index;
        // Activity tag to callback to
        public String activityTag;

        public LoadSurveySummaryTask(long requestTime, ArrayList items, SQLiteDatabase database, boolean[] done, int index, String activityTag) {
            this.requestTime = requestTime;
            this.items = items;
            this.database = database;
            this.done = done;
            this.index = index;
            this.activityTag = activityTag;
        }

        @Override
        public Void doInBackground(SurveyItem... params) {
            // Only the first parameter is used, so each task is started with exactly one item.
            SurveyItem item = params[0];
            item.setSummary(DbQueries.buildSurveySummary(database, item.getId()));
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // onPostExecute runs on the main thread after doInBackground, so completion is
            // reported there only once the summary has been set.
            notifySurveysLoaded(requestTime, items, done, index, activityTag);
        }
    }

    // Loads the summary of a single leg item, then marks it as done
    public class UpdateRecordTask extends AsyncTask<Route, Void, Void> {
        // Request timestamp
        public long requestTime;
        // Records list passed to method attach legs
        public ArrayList legRecords;
        public SQLiteDatabase database;
        // Completion flag per record
        public boolean[] done;
        // Position of this task's record
        public int index;
        // Activity tag to callback to
        public String activityTag;

        public UpdateRecordTask(long requestTime, ArrayList legRecords, SQLiteDatabase database, boolean[] done, int index, String activityTag) {
            this.requestTime = requestTime;
            this.legRecords = legRecords;
            this.database = database;
            this.done = done;
            this.index = index;
            this.activityTag = activityTag;
        }

        @Override
        public Void doInBackground(Route... params) {
            // Only the first parameter is used, so each task is started with exactly one record.
            params[0].setSummary(DbQueries.buildRouteSummary(database, params[0]));
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the main thread once the summary has been set on the record.
            DataManager.finishLegSummary(DataManager.this, requestTime, legRecords, done, index, activityTag);
        }
    }

    // Remove a subsurvey from its parent survey
    public final synchronized void removeSubsurvey(long requestTime, String activityTag, SurveyUnit survey, SurveyUnit subsurvey, SurveyItem options) {
        // When the database is not ready, the call returns without starting a task or sending any
        // callback.
        if (isDatabaseReady()) {
            if (survey != null && subsurvey != null) {
                new RemoveSubsurveyTask(requestTime, context, survey, options, activityTag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new SurveyUnit[]{subsurvey});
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
                            "DataManager.removeSubsurvey(): Error removing NUll subsurvey from survey: " + survey.getName());
                }
                // The null paths only log and report failure. No task is started and the lock is
                // not touched here. CopyOnWriteArrayList lets listeners add or remove themselves
                // during these callbacks without breaking the loop. The null check is needed
                // because the list accepts null entries.
                for (Listener l : listeners) {
                    if (l != null) {
                        l.onSubsurveyRemoved(-1, null, null, activityTag);
                        // Send failure callback
                        l.onRequestCompleted(-402);
                    }
                }
            }
        }
    }

    // Notify listeners that the shape has been updated
    public final synchronized void finishSurvey(long requestTime, Shape shape, PlacedEntity instantiation, String activityTag) {
        // Finish the job and return immediately the lock to the dependent piece of logic
        try {
            // If finishing the job throws, listeners are told the lock expired, but the result
            // notification below still runs.
            lock.finishJob(requestTime);
        } catch (Exception e) {
            for (Listener l : listeners) {
                if (l != null) {
                    l.onLockExpired();
                }
            }
        }
        // Result codes come in pairs: success sends a positive code and failure sends the same
        // code negated, here 304 and -304. The status passed alongside is 0 with the shape, or -1
        // without it.
        for (Listener l : listeners) {
            if (l != null) {
                l.onShapeUpdated((shape != null) ? 0 : -1, shape, instantiation, activityTag);
                // Send result code
                l.onRequestCompleted((shape != null) ? 304 : -304);
            }
        }
    }

    // Request shape's measured points
    public synchronized void requestPoints(String activityTag, Shape shape, ArrayList points, int position) {
        // Bundle with position and points inside
        Bundle args = new Bundle();
        // Whatever reads this bundle must use the same keys, "position" and "dbrPoints".
        args.putInt("position", position);
        args.putParcelableArrayList("dbrPoints", points);
        lock.addJobWithArgs(1002, activityTag, shape, null, null, null, args, false);
    }

    // Fetch all the survey items
    public final synchronized void loadAllSurveys(long requestTime, String activityTag) {
        if (isDatabaseReady()) {
            ArrayList surveyItems = new ArrayList<>();
            // The list starts empty and is handed to the task to fill.
            new LoadSurveysTask(requestTime, surveyItems, activityTag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    // Queue a job on the two surveys loaded by their ids
    public synchronized void requestSubsurveyById(String activityTag, long parentId, long subsurveyId) {
        // Both surveys are loaded synchronously on the calling thread, while this method holds the
        // manager's monitor, before the job is queued. isDatabaseReady() is not checked here.
        lock.addJob(20, activityTag, DbQueries.loadSurveyById(database, parentId), DbQueries.loadSurveyById(database, subsurveyId), new SurveyItem(), null, false);
    }

    // Add a full copy of a subsurvey into a survey
    public final synchronized void addSubsurveyFullcopy(long requestTime, String activityTag, SurveyUnit survey, SurveyUnit subsurvey, SurveyItem options) {
        if (isDatabaseReady()) {
            if (survey != null && subsurvey != null) {
                new AddSubsurveyFullcopyTask(requestTime, context, survey, options, activityTag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new SurveyUnit[]{subsurvey});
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
                            "DataManager.addSubsurveyFullcopy(): Error adding NUll subsurvey into survey: " + survey.getName());
                }
                for (Listener l : listeners) {
                    if (l != null) {
                        l.onSubsurveyAdded(-1, null, null, activityTag);
                        // Send failure callback
                        l.onRequestCompleted(-302);
                    }
                }
            }
        }
    }

    // Notify listeners that the shape's points have been loaded
    public final synchronized void notifyPointsLoaded(long requestTime, int result, Shape shape, ArrayList points, int position, String activityTag) {
        // Finish the job and return immediately the lock to the dependent piece of logic
        try {
            lock.finishJob(requestTime);
        } catch (Exception e) {
            for (Listener l : listeners) {
                if (l != null) {
                    l.onLockExpired();
                }
            }
        }
        for (Listener l : listeners) {
            if (l != null) {
                // Here any nonzero result counts as success. It maps to status 0 and code 1002,
                // while a result of 0 gives -1 and -1002.
                l.onPointsLoaded((result != 0) ? 0 : -1, shape, points, position, activityTag);
                // Send result code
                l.onRequestCompleted((result != 0) ? 1002 : -1002);
            }
        }
    }

    // Ask for list of records
    public synchronized void requestLegs(String activityTag) {
        // List, refresh and area requests pass true as the last argument, while create, add and
        // remove requests pass false.
        lock.addJob(508, activityTag, null, null, null, null, true);
    }

    // Notify listeners about the subsurvey removed
    public final synchronized void notifySubsurveyRemoved(long requestTime, SurveyUnit s, SurveyItem options, String activityTag) {
        // This call will release task on which the thread has been waiting
        try {
            // Finish the job and return immediately the lock to the dependent piece of logic
            lock.finishJob(requestTime);
        } catch (Exception e) {
            // In case the lock has expired, notify main view to finish
            for (Listener l : listeners) {
                if (l != null) {
                    l.onLockExpired();
                }
            }
        }
        // Iterate listeners in standby
        for (Listener l : listeners) {
            if (l != null) {
                l.onSubsurveyRemoved((s != null) ? 0 : -1, s, options, activityTag);
                // Send result code
                l.onRequestCompleted((s != null) ? 402 : -402);
            }
        }
    }

    public synchronized void requestSubsurveyLinkCopy(String activityTag, SurveyUnit p, SurveyUnit s, SurveyItem options) {
        lock.addJob(7, activityTag, p, s, options, null, false);
    }

    // Create a refpoint inside an area
    public final synchronized void createRefpoint(long requestTime, String activityTag, ArItem area, ReferencePoint refpoint, AreaReferenceLink options) {
        if (isDatabaseReady()) {
            // Both area and refpoint are required. options is passed on unchecked.
            if (area != null && refpoint != null) {
                new CreateRefpointTask(requestTime, context, area, options, activityTag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ReferencePoint[]{refpoint});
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
                            "DataManager.createRefpoint(): Error creating NUll refpoint into area: " + area.getName());
                }
                for (Listener l : listeners) {
                    if (l != null) {
                        l.onRefpointCreated(-1, null, null, activityTag);
                        // Send failure callback
                        l.onRequestCompleted(-108);
                    }
                }
            }
        }
    }

    // Load the summary of every survey item, or notify at once if there are none
    public final synchronized void attachSurveys(long requestTime, ArrayList surveyItems, String activityTag) {
        // An empty list starts no task, so no completion would ever arrive. This branch finishes
        // the job and reports 506 directly. surveyItems must not be null, since size() is read
        // first.
        if (surveyItems.size() > 0) {
            boolean[] done = new boolean[surveyItems.size()];
            for (int i = 0; i < surveyItems.size(); i++) {
                // Assume this is not done
                done[i] = false;
                // One task per item, all run in parallel on the thread pool, each given its own
                // index into the shared array. The array is allocated in full before the first
                // task starts, so an early finisher always sees the later entries still false.
                new LoadSurveySummaryTask(requestTime, surveyItems, database, done, i, activityTag)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new SurveyItem[]{(SurveyItem) surveyItems.get(i)});
            }
        } else {
            try {
                lock.finishJob(requestTime);
            } catch (Exception e) {
                for (Listener l : listeners) {
                    if (l != null) {
                        l.onLockExpired();
                    }
                }
            }
            for (Listener l : listeners) {
                if (l != null) {
                    // Same success code as the finish path, so listeners cannot tell an empty
                    // result from a filled one by the code alone.
                    l.onSurveyItemsLoaded(surveyItems, activityTag);
                    // Send success callback
                    l.onRequestCompleted(506);
                }
            }
        }
    }

    // Process the area contents in the background
    public final synchronized void processAreaContents(long requestTime, String activityTag, AreaContents contents) {
        if (isDatabaseReady()) {
            new AreaContentsTask(requestTime, activityTag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new AreaContents[]{contents});
        }
    }

    // Add a subsurvey link into a survey
    public final synchronized void addSubsurveyLink(long requestTime, String activityTag, SurveyUnit survey, SurveyUnit subsurvey, SurveyItem options) {
        if (isDatabaseReady()) {
            if (survey != null && subsurvey != null) {
                new AddSubsurveyLinkTask(requestTime, context, survey, options, activityTag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new SurveyUnit[]{subsurvey});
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
                            "DataManager.addSubsurveyLink(): Error adding NUll subsurvey into survey: " + survey.getName());
                }
                for (Listener l : listeners) {
                    if (l != null) {
                        l.onSubsurveyAdded(-1, null, null, activityTag);
                        // Send failure callback
                        l.onRequestCompleted(-302);
                    }
                }
            }
        }
    }

    // Notify listeners that the refpoint has been created
    public final synchronized void updateRefpoint(long requestTime, ReferencePoint r, AreaReferenceLink options, String activityTag) {
        // Finish the job and return immediately the lock to the dependent piece of logic
        try {
            lock.finishJob(requestTime);
        } catch (Exception e) {
            for (Listener l : listeners) {
                if (l != null) {
                    l.onLockExpired();
                }
            }
        }
        for (Listener l : listeners) {
            if (l != null) {
                l.onRefpointCreated((r != null) ? 0 : -1, r, options, activityTag);
                // Send result code
                l.onRequestCompleted((r != null) ? 108 : -108);
            }
        }
    }

    // Notify listeners once all the survey items have been processed
    public final synchronized void finishAttachSurveys(long requestTime, ArrayList surveyItems, boolean[] done, int index, String activityTag) {
        // See if it is the last one that will finish
        done[index] = true;
        // All tasks of one batch share this done array, and this method holds the manager's
        // monitor, so marking and scanning cannot interleave. Only the call that sees every entry
        // true finishes the job. With 3 items completing in the order 2, 0, 1, the first two calls
        // return here and the third one notifies.
        for (boolean finished : done) {
            if (!finished) {
                return;
            }
        }
        // Finish the job and return immediately the lock to the dependent piece of logic
        try {
            lock.finishJob(requestTime);
        } catch (Exception e) {
            for (Listener l : listeners) {
                if (l != null) {
                    l.onLockExpired();
                }
            }
        }
        for (Listener l : listeners) {
            if (l != null) {
                l.onSurveyItemsLoaded(surveyItems, activityTag);
                // Send result code
                l.onRequestCompleted((surveyItems != null) ? 506 : -506);
            }
        }
    }

    public synchronized void requestAreaContents(String activityTag, AreaContents contents) {
        // Null contents are rejected before queuing, because getParent() is read for the job.
        // Listeners get -2001 at once, the same code as a failed notifyAreaChange.
        if (contents != null) {
            lock.addJob(802, activityTag, contents.getParent(), null, null, contents, true);
        } else {
            for (Listener l : listeners) {
                if (l != null) {
                    l.onAreaLoaded(-1, null, activityTag);
                    // Send failure callback
                    l.onRequestCompleted(-2001);
                }
            }
        }
    }

    public synchronized void requestSubsurveyRemove(String activityTag, SurveyUnit p, SurveyUnit s, SurveyItem options) {
        lock.addJob(5, activityTag, p, s, options, null, false);
    }

    // Store a new route
    public final synchronized void createRoute(long requestTime, String activityTag, Route route) {
        if (isDatabaseReady()) {
            // Only the route is checked. On null, listeners get -1 with no route and then -112.
            if (route != null) {
                new CreateRouteTask(requestTime, context, activityTag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Route[]{route});
            } else {
                Log.e("MobileTopographerGIS", "DataManager.createRoute(): Error creating a NULL route.");
                for (Listener l : listeners) {
                    if (l != null) {
                        l.onRouteCreated(-1, null, activityTag);
                        // Send failure callback
                        l.onRequestCompleted(-112);
                    }
                }
            }
        }
    }

    // Load list of records fully detailed
    public final synchronized void loadRoutes(long requestTime, String activityTag, Route dbRouteRow) {
        if (isDatabaseReady()) {
            // The list starts empty and is handed to the task together with the given route.
            ArrayList contents = new ArrayList<>();
            // Get the records from database
            new LoadRoutesTask(requestTime, contents, activityTag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Route[]{dbRouteRow});
        }
    }

    // Notify listeners that the area has been loaded
    public final synchronized void notifyAreaChange(long requestTime, ArItem a, String activityTag) {
        // This call will release task on which the thread has been waiting
        try {
            // Finish the job and return immediately the lock to the dependent piece of logic
            lock.finishJob(requestTime);
        } catch (Exception e) {
            // In case the lock has expired, notify main view to finish
            for (Listener l : listeners) {
                if (l != null) {
                    l.onLockExpired();
                }
            }
        }
        // Iterate listeners in standby
        for (Listener l : listeners) {
            if (l != null) {
                // Status 0 with the area, or -1 without it, paired with 2001 or -2001.
                l.onAreaLoaded((a != null) ? 0 : -1, a, activityTag);
                // Send result code
                l.onRequestCompleted((a != null) ? 2001 : -2001);
            }
        }
    }

    // Add a linked copy of a subsurvey into a survey
    public final synchronized void addSubsurveyLinkcopy(long requestTime, String activityTag, SurveyUnit survey, SurveyUnit subsurvey, SurveyItem options) {
        if (isDatabaseReady()) {
            if (survey != null && subsurvey != null) {
                new AddSubsurveyLinkcopyTask(requestTime, context, survey, options, activityTag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new SurveyUnit[]{subsurvey});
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
                            "DataManager.addSubsurveyLinkcopy(): Error adding NUll subsurvey into survey: " + survey.getName());
                }
                for (Listener l : listeners) {
                    if (l != null) {
                        l.onSubsurveyAdded(-1, null, null, activityTag);
                        // Send failure callback
                        l.onRequestCompleted(-302);
                    }
                }
            }
        }
    }

    // Ask for the route creation
    public synchronized void createPhotoRoute(String activityTag, String name, Bitmap cover, long pid, long zoneId, String station, int legsRange, int compId,
            int serverId) {
        // The new Route goes in the second object slot and a Point4 in the third. Both are built
        // with id -1L from the caller's values.
        lock.addJob(51, activityTag, null, new Route(-1L, name, context, cover, pid, zoneId, station, legsRange, compId, serverId), new Point4(-1L, null, null, -1), null, false);
    }

    public synchronized void requestRouteList(String activityTag) {
        lock.addJob(510, activityTag, null, null, null, null, true);
    }

    // Notify listeners that the route has changed
    public final synchronized void notifyRouteChanged(long requestTime, Route r, String activityTag) {
        // Finish the job and return immediately the lock to the dependent piece of logic
        try {
            lock.finishJob(requestTime);
        } catch (Exception e) {
            for (Listener l : listeners) {
                if (l != null) {
                    l.onLockExpired();
                }
            }
        }
        for (Listener l : listeners) {
            if (l != null) {
                l.onRouteUpdated((r != null) ? 0 : -1, r, activityTag);
                // Send result code
                l.onRequestCompleted((r != null) ? 3001 : -3001);
            }
        }
    }

    public synchronized void requestSubsurveyAdd(String activityTag, SurveyUnit p, SurveyUnit s, SurveyItem options) {
        lock.addJob(6, activityTag, p, s, options, null, false);
    }

    // Notify listeners that the route was created
    public final synchronized void notifyRouteCreated(long requestTime, Route r, String activityTag) {
        // Finish the job and return immediately the lock to the dependent piece of logic
        try {
            lock.finishJob(requestTime);
        } catch (Exception e) {
            for (Listener l : listeners) {
                if (l != null) {
                    l.onLockExpired();
                }
            }
        }
        for (Listener l : listeners) {
            if (l != null) {
                l.onRouteCreated((r != null) ? 0 : -1, r, activityTag);
                // Send result code
                l.onRequestCompleted((r != null) ? 112 : -112);
            }
        }
    }

    // Method that fetches all the records at once
    public final synchronized void attachLegs(long requestTime, ArrayList legRecords, String activityTag) {
        // Same empty case as for surveys: with no records no task runs, so the job is finished and
        // 508 is reported here. legRecords must not be null.
        if (legRecords.size() > 0) {
            boolean[] done = new boolean[legRecords.size()];
            for (int i = 0; i < legRecords.size(); i++) {
                // Assume this is not done
                done[i] = false;
                // One task per record, with its own index into the shared done array.
                new UpdateRecordTask(requestTime, legRecords, database, done, i, activityTag)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Route[]{(Route) legRecords.get(i)});
            }
        } else {
            // Notify listeners
            try {
                lock.finishJob(requestTime);
            } catch (Exception e) {
                for (Listener l : listeners) {
                    if (l != null) {
                        l.onLockExpired();
                    }
                }
            }
            for (Listener l : listeners) {
                if (l != null) {
                    l.onLegItemsLoaded(legRecords, activityTag);
                    // Send success callback
                    l.onRequestCompleted(508);
                }
            }
        }
    }

    // Store the route contents in the background
    public final synchronized void loadSubsurveyItems(long requestTime, String activityTag, Leg r, Bundle args) {
        if (isDatabaseReady()) {
            new StoreRouteContentsTask(requestTime, activityTag, args).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Leg[]{r});
        }
    }

    // Notify listeners about the subsurvey added
    public final synchronized void notifySubsurveyAdded(long requestTime, SurveyUnit s, SurveyItem options, String activityTag) {
        // Finish the job and return immediately the lock to the dependent piece of logic
        try {
            lock.finishJob(requestTime);
        } catch (Exception e) {
            for (Listener l : listeners) {
                if (l != null) {
                    l.onLockExpired();
                }
            }
        }
        for (Listener l : listeners) {
            if (l != null) {
                l.onSubsurveyAdded((s != null) ? 0 : -1, s, options, activityTag);
                // Send result code
                l.onRequestCompleted((s != null) ? 302 : -302);
            }
        }
    }

    // Create a shape inside an entity
    public final synchronized void createShape(long requestTime, String activityTag, Entity entity, Shape shape, PlacedEntity instantiation) {
        if (isDatabaseReady()) {
            // Both entity and shape are required. instantiation is passed on unchecked and may be
            // null.
            if (entity != null && shape != null) {
                new CreateShapeTask(requestTime, context, entity, instantiation, activityTag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Shape[]{shape});
            } else {
                if (entity == null && shape == null) {
                    Log.e("MobileTopographerGIS",
                            "DataManager.createShape(): Error creating NULL shape into NULL entity!");
                } else if (entity == null) {
                    Log.e("MobileTopographerGIS",
                            "DataManager.createShape(): Error creating shape: " + shape.toString() + " into NULL entity!");
                } else {
                    Log.e("MobileTopographerGIS",
                            "DataManager.createShape(): Error creating NUll shape into entity: " + entity.getName());
                }
                for (Listener l : listeners) {
                    if (l != null) {
                        l.onShapeCreated(-1, null, null, activityTag);
                        // Send failure callback
                        l.onRequestCompleted(-104);
                    }
                }
            }
        }
    }

    // Notify listeners that all the records have been retrieved
    public final synchronized void finishAttachLegs(long requestTime, ArrayList legRecords, boolean[] done, int index, String activityTag) {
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
        // Finish the job and return immediately the lock to the dependent piece of logic
        try {
            lock.finishJob(requestTime);
        } catch (Exception e) {
            for (Listener l : listeners) {
                if (l != null) {
                    l.onLockExpired();
                }
            }
        }
        for (Listener l : listeners) {
            if (l != null) {
                l.onLegItemsLoaded(legRecords, activityTag);
                // Send result code
                l.onRequestCompleted((legRecords != null) ? 508 : -508);
            }
        }
    }

    // Store the record's lists selected by the flags
    public synchronized void requestSaveLegs(String activityTag, Leg r, boolean updateReflist, boolean updatePointslist, boolean updateRectslist) {
        // With a null leg nothing is queued. Listeners get onRouteUpdated with -1 and then -3001
        // at once, the same failure code that notifyRouteChanged sends.
        if (r != null) {
            // Bundle with update targets inside
            Bundle args = new Bundle();
            // updateReflist is stored under "storeLegs", updatePointslist under "storeLmeaspoints"
            // and updateRectslist under "storeLrefpoints". Whatever reads this bundle must use the
            // same names.
            args.putBoolean("storeLegs", updateReflist);
            args.putBoolean("storeLmeaspoints", updatePointslist);
            args.putBoolean("storeLrefpoints", updateRectslist);
            lock.addJobWithArgs(805, activityTag, r.getParent(), null, null, r, args, true);
        } else {
            // Notify listeners
            for (Listener l : listeners) {
                if (l != null) {
                    l.onRouteUpdated(-1, null, activityTag);
                    // Send failure callback
                    l.onRequestCompleted(-3001);
                }
            }
        }
    }

    // Store the area calculation in the background
    public final synchronized void loadRecord(long requestTime, String activityTag, ArItem a) {
        if (isDatabaseReady()) {
            new StoreAreaCalculationTask(requestTime, activityTag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArItem[]{a});
        }
    }

    public synchronized void requestCreateShape(String activityTag, Entity entity, int shapeType, String shapeName, String shapeData, int linkType, int linkFlags) {
        // Shape and link are both built with id -1L. Type, name, data and link flags come straight
        // from the caller.
        lock.addJob(3, activityTag, entity, new Shape(-1L, shapeType, shapeName, shapeData), new PlacedEntity(-1L, null, null, linkType, linkFlags), null, false);
    }

    // Fetch all the leg items
    public final synchronized void loadLegItems(long requestTime, String activityTag) {
        if (isDatabaseReady()) {
            // The list starts empty and is handed to the task to fill.
            ArrayList legRecords = new ArrayList<>();
            new LoadLegsTask(requestTime, legRecords, activityTag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    // Update an area in the background
    public final synchronized void updateArea(long requestTime, String activityTag, SurveyUnit survey, ArItem area, AreaStyle style) {
        if (isDatabaseReady()) {
            // Only the area is required. Survey and style may arrive as null, since
            // requestUpdateArea drops them together.
            if (area != null) {
                new UpdateAreaTask(requestTime, context, survey, style, activityTag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArItem[]{area});
            } else {
                Log.e("MobileTopographerGIS", "DataManager.updateArea(): Error updating a NULL area!");
                for (Listener l : listeners) {
                    if (l != null) {
                        l.onAreaUpdated(-1, null, null, activityTag);
                        // Send failure callback
                        l.onRequestCompleted(-1106);
                    }
                }
            }
        }
    }

    // Load area calculated properly
    public synchronized void requestAreaUpdate(String activityTag, ArItem a) {
        lock.addJob(801, activityTag, null, a, null, null, true);
    }

    // Notify listeners that the shape has been created
    public final synchronized void notifyShapeCreated(long requestTime, Shape shape, PlacedEntity instantiation, String activityTag) {
        // Finish the job and return immediately the lock to the dependent piece of logic
        try {
            lock.finishJob(requestTime);
        } catch (Exception e) {
            for (Listener l : listeners) {
                if (l != null) {
                    l.onLockExpired();
                }
            }
        }
        for (Listener l : listeners) {
            if (l != null) {
                l.onShapeCreated((shape != null) ? 0 : -1, shape, instantiation, activityTag);
                // Send result code
                l.onRequestCompleted((shape != null) ? 104 : -104);
            }
        }
    }

    public synchronized void requestRefresh(String activityTag) {
        lock.addJob(8, activityTag, null, null, null, null, true);
    }

    // Survey and style are only passed on together
    public synchronized void requestUpdateArea(String activityTag, SurveyUnit survey, ArItem area, AreaStyle style) {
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
        lock.addJob(45, activityTag, jobSurvey, area, jobStyle, null, false);
    }
}
