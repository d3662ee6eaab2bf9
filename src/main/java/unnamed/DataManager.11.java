/*
 * Runs SQLite reads and deletes for areas, routes, legs and surveys on AsyncTask worker threads,
 * then hands each result to a static DataManager.notify method on the main thread. Each task takes
 * its request id and tag or name in its constructor and passes them unchanged to its notify call,
 * so a listener can match a callback to its request even when the result is null. The delete and
 * clear tasks run their DbQueries steps in one transaction on the database from DataManager.getDb.
 * At the first step that reports failure they end that transaction without marking success, which
 * rolls back the earlier steps. The survey tasks build Survey trees in memory and mark which
 * entries can be picked, while UpdateRecordTask and ApplyRecordTask write loaded data onto objects
 * they were given, using a database passed to them.
 */
package unnamed;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataManager {

    /**
     * Removes only the calculated values of one area, leaving its measurements in place. The
     * result is the area on success, or null when the input was null or the delete failed.
     */
    public class ClearAreaCalculationTask extends AsyncTask<ArItem, Void, ArItem> {

        /**
         * Kept apart from the area object so the callback can still report which area was meant
         * when the result is null.
         */
        public long areaId;

        public String tag;

        public ClearAreaCalculationTask(long areaId, String tag) {
            this.areaId = areaId;
            this.tag = tag;
        }

        @Override
        public ArItem doInBackground(ArItem... areas) {
            // Only the first execute argument is used; executing with no arguments throws
            // ArrayIndexOutOfBoundsException on the worker thread.
            ArItem area = areas[0];
            if (area == null) {
                Log.e("MobileTopographerGIS", "DataManager clearAreaCalculation_AT doInBackground(): {" + tag + "} Cannot clear calculation of a null area. Clearing ABORTED!");
                return null;
            }

            // The transaction is opened before the delete so that a failed delete can be undone by
            // ending the transaction without marking it successful.
            DataManager.getDb(DataManager.this).beginTransaction();

            // A false return ends the transaction unmarked, so SQLite rolls back whatever the
            // delete had already done, and null goes to the listener.
            if (!DbQueries.deleteAreaCalculatedValues(DataManager.getDb(DataManager.this), area)) {
                DataManager.getDb(DataManager.this).endTransaction();
                Log.e("MobileTopographerGIS", "DataManager clearAreaCalculation_AT doInBackground(): {" + tag + "} error clearing calculation values. Clearing CANCELLED!");
                return null;
            }

            // setTransactionSuccessful must come before endTransaction; otherwise endTransaction
            // rolls the delete back instead of committing it.
            DataManager.getDb(DataManager.this).setTransactionSuccessful();
            DataManager.getDb(DataManager.this).endTransaction();

            return area;
        }

        @Override
        public void onPostExecute(ArItem area) {
            super.onPostExecute(area);
            // onPostExecute runs on the main thread. A null area here means either null input or a
            // failed delete, and the result alone does not tell the two apart.
            DataManager.notifyAreaCalculationCleared(DataManager.this, areaId, area, tag);
        }
    }

    /**
     * Clears both the measurements and the calculated values of one area in one transaction,
     * reporting 0 on success and -1 on any failure.
     */
    public class ClearAreaContentsTask extends AsyncTask<ArItem, Void, Integer> {

        public long areaId;

        public String tag;

        /**
         * Stored as a field because the Integer result cannot carry the area to onPostExecute; it
         * holds whatever was passed, including null.
         */
        public ArItem area;

        public ClearAreaContentsTask(long areaId, String tag) {

            this.areaId = areaId;
            this.tag = tag;
        }

        @Override
        public Integer doInBackground(ArItem... areas) {
            area = areas[0];
            if (area == null) {
                Log.e("MobileTopographerGIS", "DataManager clearAreaContents_AT doInBackground(): {" + tag + "} Cannot clear calculation of a null area. Clearing ABORTED!");
                return -1;
            }

            DataManager.getDb(DataManager.this).beginTransaction();

            // Measurements are deleted first and calculated values second. Both run in the same
            // transaction, so a failure in the second step also undoes the first.
            if (!DbQueries.deleteAreaMeasurements(DataManager.getDb(DataManager.this), area)) {
                DataManager.getDb(DataManager.this).endTransaction();
                Log.e("MobileTopographerGIS", "DataManager clearAreaContents_AT doInBackground(): {" + tag + "} error clearing measpoints. Clearing CANCELLED!");
                return -1;
            }

            if (!DbQueries.deleteAreaCalculatedValues(DataManager.getDb(DataManager.this), area)) {
                DataManager.getDb(DataManager.this).endTransaction();
                Log.e("MobileTopographerGIS", "DataManager clearAreaContents_AT doInBackground(): {" + tag + "} error clearing calculation values. Clearing CANCELLED!");
                return -1;
            }

            DataManager.getDb(DataManager.this).setTransactionSuccessful();
            DataManager.getDb(DataManager.this).endTransaction();

            return 0;
        }

        @Override
        public void onPostExecute(Integer integer) {
            super.onPostExecute(integer);

            // Passes the status code together with the stored area, so on -1 the listener still
            // receives the area when a non-null one was given.
            DataManager.notifyAreaContentsCleared(DataManager.this, areaId, integer, area, tag);
        }
    }

    /**
     * Removes the route's leg reference rows and then sweeps orphaned reference points, leaving
     * the legs themselves in place; returns the route or null.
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

            DataManager.getDb(DataManager.this).beginTransaction();

            // deleteRouteLegRefs reports failure with false. The transaction is then ended
            // unmarked, so nothing is committed.
            if (!DbQueries.deleteRouteLegRefs(DataManager.getDb(DataManager.this), route)) {
                Log.e("MobileTopographerGIS", "DataManager clearRouteCalculation_AT doInBackground(): Error deleting route's lrefpoints. Clearing cancelled!");
                DataManager.getDb(DataManager.this).endTransaction();
                return null;
            }
            // The sweep runs after deleteRouteLegRefs inside the same transaction, so it sees the
            // database with this route's refs already gone. It signals failure by throwing
            // android.database.SQLException, which is caught here and turned into a rollback.
            try {
                DbQueries.deleteOrphanLrefPoints(DataManager.getDb(DataManager.this));
            } catch (SQLException e) {
                Log.e("MobileTopographerGIS", "DataManager clearRouteCalculation_AT doInBackground(): " + e.getMessage());
                DataManager.getDb(DataManager.this).endTransaction();
                return null;
            }

            DataManager.getDb(DataManager.this).setTransactionSuccessful();
            DataManager.getDb(DataManager.this).endTransaction();

            return route;
        }

        @Override
        public void onPostExecute(Route route) {
            super.onPostExecute(route);
            DataManager.notifyRouteCalculationCleared(DataManager.this, routeId, route, tag);
        }
    }

    /**
     * Deletes every leg of a route and then runs four orphan sweeps, reporting 0 on success and -1
     * on any failure, all within one transaction.
     */
    public class ClearRouteContentsTask extends AsyncTask<Route, Void, Integer> {
        public long routeId;

        public String tag;

        /**
         * Holds the input route for onPostExecute, since the Integer result cannot carry it.
         */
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

            DataManager.getDb(DataManager.this).beginTransaction();

            // Legs go first because the sweeps below look for rows that nothing references any
            // more.
            if (!DbQueries.deleteRouteLegs(DataManager.getDb(DataManager.this), route)) {
                DataManager.getDb(DataManager.this).endTransaction();
                Log.e("MobileTopographerGIS", "DataManager clearRouteContents_AT doInBackground(): {" + tag + "} error clearing legs. Clearing CANCELLED!");
                return -1;
            }
            // The sweeps run in a fixed order: leg measurements, measurement points, leg refs,
            // then ref points. Each later sweep sees the rows removed by the earlier ones, so
            // reordering them can change what counts as orphaned.
            try {
                DbQueries.deleteOrphanLegMeas(DataManager.getDb(DataManager.this));
            } catch (SQLException e) {
                Log.e("MobileTopographerGIS", "DataManager clearRouteContents_AT doInBackground(): " + e.getMessage());
                // Ending the transaction here without success also rolls back the leg delete
                // above.
                DataManager.getDb(DataManager.this).endTransaction();
                return -1;
            }
            try {
                DbQueries.deleteOrphanLmeasPoints(DataManager.getDb(DataManager.this));
            } catch (SQLException e) {
                Log.e("MobileTopographerGIS", "DataManager clearRouteContents_AT doInBackground(): " + e.getMessage());
                DataManager.getDb(DataManager.this).endTransaction();
                return -1;
            }
            try {
                DbQueries.deleteOrphanLegRefs(DataManager.getDb(DataManager.this));
            } catch (SQLException e) {
                Log.e("MobileTopographerGIS", "DataManager clearRouteContents_AT doInBackground(): " + e.getMessage());
                DataManager.getDb(DataManager.this).endTransaction();
                return -1;
            }
            try {
                DbQueries.deleteOrphanLrefPoints(DataManager.getDb(DataManager.this));
            } catch (SQLException e) {
                Log.e("MobileTopographerGIS", "DataManager clearRouteContents_AT doInBackground(): " + e.getMessage());
                DataManager.getDb(DataManager.this).endTransaction();
                return -1;
            }

            // The commit only happens once all four sweeps have finished without throwing.
            DataManager.getDb(DataManager.this).setTransactionSuccessful();
            DataManager.getDb(DataManager.this).endTransaction();

            return 0;
        }

        @Override
        public void onPostExecute(Integer integer) {
            super.onPostExecute(integer);

            DataManager.notifyRouteContentsCleared(DataManager.this, routeId, integer, route, tag);
        }
    }

    /**
     * Counts the stored instances of one record by its type and id. The count travels in a field
     * because the task result is the record itself.
     */
    public class CountInstancesTask extends AsyncTask<Feature, Void, Feature> {

        /**
         * Keeps its default 0 when the input record is null, so the listener then gets a null
         * record with count 0.
         */
        public long count;

        /**
         * Passed through to the callback untouched, together with survey, as the request's
         * identity.
         */
        public long instanceCount;

        public Feature survey;

        public String tag;

        public CountInstancesTask(long instanceCount, Feature survey, String tag) {
            this.instanceCount = instanceCount;
            this.survey = survey;
            this.tag = tag;
        }

        @Override
        public Feature doInBackground(Feature... records) {
            Feature record = records[0];

            if (record == null) {
                Log.e("MobileTopographerGIS", "DataManager countInstances_AT doInBackground(): {" + tag + "} Cannot get the instances of a null record. ABORTED!");
                return null;
            }

            // The query is keyed by both the record type and the record id, and it runs outside
            // any transaction because it only reads.
            count = DbQueries.countInstances(DataManager.getDb(DataManager.this), record.getType(), record.getId());

            return record;
        }

        @Override
        public void onPostExecute(Feature record) {
            super.onPostExecute(record);

            // record, survey and count go to the listener together, which lets it relate the count
            // to the survey it asked about.
            DataManager.notifyCountResult(DataManager.this, instanceCount, survey, record, count, tag);
        }
    }

    /**
     * Deletes one area completely: its survey links, its own row, its measurements, its calculated
     * values and its icon file, all under one transaction.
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

            DataManager.getDb(DataManager.this).beginTransaction();
            // Icon paths are only collected during the database steps. The files are removed after
            // both checked delete steps have passed, since a file deleted from disk cannot be
            // brought back by a rollback.
            ArrayList<String> filesToDelete = new ArrayList<>();

            // Survey links to the area are removed before the area row itself. Neither of these
            // two calls can abort the transaction, because their results are not examined.
            DbQueries.deleteSurveyAreasOfArea(DataManager.getDb(DataManager.this), area.getId());
            DbQueries.deleteAreaById(DataManager.getDb(DataManager.this), area.getId());
            // An empty icon path is skipped, so only a non-empty path is queued for deletion.
            if (!area.getIcon().equals("")) {
                filesToDelete.add(area.getIcon());
            }

            // A false return from either of these deletes ends the transaction unmarked and rolls
            // back the link and row deletes above as well.
            if (!DbQueries.deleteAreaMeasurements(DataManager.getDb(DataManager.this), area)) {
                DataManager.getDb(DataManager.this).endTransaction();
                return null;
            }
            if (!DbQueries.deleteAreaCalculatedValues(DataManager.getDb(DataManager.this), area)) {
                DataManager.getDb(DataManager.this).endTransaction();
                return null;
            }
            for (String fname : filesToDelete) {
                File fileDelete = new File(fname);
                // The boolean from File.delete is not checked, so a file that is already gone or
                // cannot be removed does not stop the commit.
                fileDelete.delete();
            }

            DataManager.getDb(DataManager.this).setTransactionSuccessful();
            DataManager.getDb(DataManager.this).endTransaction();

            return area;
        }

        @Override
        public void onPostExecute(ArItem area) {
            super.onPostExecute(area);
            DataManager.notifyAreaDeleted(DataManager.this, areaId, area, tag);
        }
    }

    /**
     * Deletes one leg by id and then runs the same four orphan sweeps as the route tasks, inside
     * one transaction.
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

            DataManager.getDb(DataManager.this).beginTransaction();

            // Only the orphan sweeps below can abort this transaction; if one throws, this delete
            // is rolled back too.
            DbQueries.deleteLegById(DataManager.getDb(DataManager.this), leg.getId());

            try {
                DbQueries.deleteOrphanLegMeas(DataManager.getDb(DataManager.this));
            } catch (SQLException e) {
                Log.e("MobileTopographerGIS", "DataManager deleteLeg_AT doInBackground(): " + e.getMessage());
                DataManager.getDb(DataManager.this).endTransaction();
                return null;
            }
            try {
                DbQueries.deleteOrphanLmeasPoints(DataManager.getDb(DataManager.this));
            } catch (SQLException e) {
                Log.e("MobileTopographerGIS", "DataManager deleteLeg_AT doInBackground(): " + e.getMessage());
                DataManager.getDb(DataManager.this).endTransaction();
                return null;
            }
            try {
                DbQueries.deleteOrphanLegRefs(DataManager.getDb(DataManager.this));
            } catch (SQLException e) {
                Log.e("MobileTopographerGIS", "DataManager deleteLeg_AT doInBackground(): " + e.getMessage());
                DataManager.getDb(DataManager.this).endTransaction();
                return null;
            }
            try {
                DbQueries.deleteOrphanLrefPoints(DataManager.getDb(DataManager.this));
            } catch (SQLException e) {
                Log.e("MobileTopographerGIS", "DataManager deleteLeg_AT doInBackground(): " + e.getMessage());
                DataManager.getDb(DataManager.this).endTransaction();
                return null;
            }

            DataManager.getDb(DataManager.this).setTransactionSuccessful();
            DataManager.getDb(DataManager.this).endTransaction();

            return leg;
        }

        @Override
        public void onPostExecute(Leg leg) {
            super.onPostExecute(leg);
            DataManager.notifyLegDeleted(DataManager.this, legId, leg, tag);
        }
    }

    /**
     * Deletes one route completely: its row, its legs, the rows left orphaned by that, and its
     * icon file.
     */
    public class DeleteRouteTask extends AsyncTask<Route, Void, Route> {

        public long routeId;

        public Context context;

        public String tag;

        /**
         * The constructor takes r_id and stores it as routeId, which is what the callback
         * receives.
         */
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

            DataManager.getDb(DataManager.this).beginTransaction();
            ArrayList<String> filesToDelete = new ArrayList<>();

            // The route row is deleted by id, while its legs are removed through deleteRouteLegs,
            // which is given the whole route object.
            DbQueries.deleteRouteById(DataManager.getDb(DataManager.this), route.getId());
            if (!route.getIcon().equals("")) {
                filesToDelete.add(route.getIcon());
            }

            if (!DbQueries.deleteRouteLegs(DataManager.getDb(DataManager.this), route)) {
                DataManager.getDb(DataManager.this).endTransaction();
                return null;
            }
            try {
                // The same sweep order is used here as in ClearRouteContentsTask and
                // DeleteLegTask: leg measurements, measurement points, leg refs, then ref points.
                DbQueries.deleteOrphanLegMeas(DataManager.getDb(DataManager.this));
            } catch (SQLException e) {
                Log.e("MobileTopographerGIS", "DataManager deleteRoute_AT doInBackground(): " + e.getMessage());
                DataManager.getDb(DataManager.this).endTransaction();
                return null;
            }
            try {
                DbQueries.deleteOrphanLmeasPoints(DataManager.getDb(DataManager.this));
            } catch (SQLException e) {
                Log.e("MobileTopographerGIS", "DataManager deleteRoute_AT doInBackground(): " + e.getMessage());
                DataManager.getDb(DataManager.this).endTransaction();
                return null;
            }
            try {
                DbQueries.deleteOrphanLegRefs(DataManager.getDb(DataManager.this));
            } catch (SQLException e) {
                Log.e("MobileTopographerGIS", "DataManager deleteRoute_AT doInBackground(): " + e.getMessage());
                DataManager.getDb(DataManager.this).endTransaction();
                return null;
            }
            try {
                DbQueries.deleteOrphanLrefPoints(DataManager.getDb(DataManager.this));
            } catch (SQLException e) {
                Log.e("MobileTopographerGIS", "DataManager deleteRoute_AT doInBackground(): " + e.getMessage());
                DataManager.getDb(DataManager.this).endTransaction();
                return null;
            }

            // The icon file is removed only after every sweep has succeeded, just before the
            // commit.
            for (String fname : filesToDelete) {
                File fileDelete = new File(fname);
                fileDelete.delete();
            }

            DataManager.getDb(DataManager.this).setTransactionSuccessful();
            DataManager.getDb(DataManager.this).endTransaction();

            return route;
        }

        @Override
        public void onPostExecute(Route route) {
            super.onPostExecute(route);
            DataManager.notifyRouteDeleted(DataManager.this, routeId, route, tag);
        }
    }

    /**
     * Loads the detailed entities of one survey into a new Survey wrapper, which is handed to the
     * listener alongside the survey.
     */
    public class EntitiesOfSurveyTask extends AsyncTask<SurveyUnit, Void, SurveyUnit> {

        public long surveyId;

        /**
         * Stays null when the input survey is null, so the listener gets null for both.
         */
        public Survey entities = null;

        public String surveyName;

        public EntitiesOfSurveyTask(long surveyId, String surveyName) {
            this.surveyId = surveyId;
            this.surveyName = surveyName;
        }

        @Override
        public SurveyUnit doInBackground(SurveyUnit... surveys) {
            SurveyUnit survey = surveys[0];
            if (survey == null) {
                Log.e("MobileTopographerGIS", "DataManager getEntitiesOfSurvey_AT doInBackground(): {" + surveyName + "} Cannot get the Entities of a null survey. ABORTED!");
                return null;
            }
            // The wrapper starts with an empty subsurvey list; only its entities are filled in by
            // the next line.
            entities = new Survey(survey, new ArrayList<Survey>(), null, null, false);
            entities.setEntities(DbQueries.loadEntitiesOfSurveyDetailed(DataManager.getDb(DataManager.this), survey.getId()));

            return survey;
        }

        @Override
        public void onPostExecute(SurveyUnit survey) {
            super.onPostExecute(survey);

            DataManager.notifyEntitiesLoaded(DataManager.this, surveyId, survey, entities, surveyName);
        }
    }

    /**
     * Builds a tree of all surveys with their entities and nested subsurveys, then drops empty
     * branches. It disables every entity that already belongs to the target survey, so the tree
     * passed to the listener shows which entities can still be picked.
     */
    public class GetCandidateEntitiesTask extends AsyncTask<SurveyUnit, Void, Survey> {

        /**
         * Entity ids of the target survey, filled by loadDetails during the tree walk.
         * markSelected reads them afterwards.
         */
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
            // Stored before the null check so onPostExecute can report the input even when it is
            // null. loadDetails also reads it through this field.
            this.survey = survey;
            if (survey == null) {
                Log.e("MobileTopographerGIS", "DataManager getCandidateEntities_AT doInBackground(): {" + tag + "} Cannot get the candidateEntities of a null survey. ABORTED!");
                return null;
            }

            ArrayList<SurveyUnit> surveys2;
            surveys2 = new ArrayList<>();
            Survey entityObj = new Survey();
            // Passes null as the third argument, whereas GetCandidateSubsurveysTask passes a list
            // holding the target survey's id.
            DbQueries.fillSurveyList(DataManager.getDb(DataManager.this), surveys2, null);

            for (SurveyUnit s : surveys2) {
                entityObj.getSubsurveys().add(new Survey(s, null, null, null, true));
            }
            // Each top-level entry is filled in depth-first by loadDetails before anything is
            // pruned or marked.
            for (Survey s : entityObj.getSubsurveys()) {
                loadDetails(s);
            }
            entityObj.normalizeIds();
            // Pruning runs before marking, so enabled flags are only computed for branches that
            // survived pruning.
            pruneEmpty(entityObj);
            markSelected(entityObj);

            return entityObj;
        }

        /**
         * Recursive and depth-first: it loads this survey's entities, then its subsurvey entries,
         * then recurses into each of them. The target survey's entity ids are taken from the first
         * visit that finds it with a non-empty includedIds check passing.
         */
        public void loadDetails(Survey sampleObj) {
            sampleObj.setEntities(DbQueries.loadEntitiesOfSurvey(DataManager.getDb(DataManager.this), sampleObj.getSurveyInfo().getId(), true));
            // The size check makes only the first visit to the target survey fill the list. For
            // example, if survey 7 is the target and is first reached with entities 11 and 12,
            // includedIds becomes [11, 12]. A later visit to 7 elsewhere in the tree skips this
            // block because the size is 2.
            if ((sampleObj.getSurveyInfo().getId() == survey.getId()) && (includedIds.size() == 0)) {
                for (SurveyEntity e : sampleObj.getEntities()) {
                    includedIds.add(e.getEntity().getId());
                }
            }
            sampleObj.setSubsurveys(DbQueries.loadSubsurveyEntries(DataManager.getDb(DataManager.this), sampleObj.getSurveyInfo().getId()));

            for (Survey s : sampleObj.getSubsurveys()) {
                loadDetails(s);
            }
        }

        /**
         * Post-order pass. An entity is enabled exactly when its id is not in includedIds, and a
         * survey is enabled when at least one of its subsurveys or entities is enabled. For
         * example, with entities 11 (included) and 20 (not), 11 is disabled and 20 is enabled, so
         * the survey is enabled.
         */
        public void markSelected(Survey s) {
            // Despite its name, this stays true only while every child seen so far is disabled. A
            // survey with no children therefore ends up disabled.
            boolean anyNonSelected = true;

            for (Survey subsurvey : s.getSubsurveys()) {
                // Children are marked before their enabled flag is read, so a parent's state
                // reflects its already updated subtree.
                markSelected(subsurvey);
                anyNonSelected &= !subsurvey.isEnabled();
            }

            for (SurveyEntity elem : s.getEntities()) {
                elem.setEnabled(!includedIds.contains(elem.getEntity().getId()));
                anyNonSelected &= !elem.isEnabled();
            }

            // An enabled survey is one that still holds at least one pickable entry somewhere
            // below it.
            s.setEnabled(!anyNonSelected);
        }

        @Override
        public void onPostExecute(Survey entityObj) {
            super.onPostExecute(entityObj);
            // surveyId and the stored survey go back with the tree, which is null when the input
            // survey was null.
            DataManager.notifyEntitiesCandidates(DataManager.this, surveyId, survey, entityObj, tag);
        }

        /**
         * Removes any children from the topography if they don't contain any entity or subsurvey.
         *
         * @param source Source topographic structure to this task.
         */
        public void pruneEmpty(Survey source) {
            // Recurses first and then tests the child. When a child is removed, i is stepped back
            // so the entry that slid into its slot is not skipped. For example, with subsurveys
            // [A, B, C] and B empty, B is removed at i = 1, i becomes 0, and the loop then checks
            // C at index 1.
            for (int i = 0; i < source.getSubsurveys().size(); i++) {
                pruneEmpty(source.getSubsurveys().get(i));
                // The counts are taken after the child's own pruning, so a branch whose
                // descendants were all removed is itself removed at this level.
                if ((source.getSubsurveys().get(i).countSubsurveysDeep() == 0) && (source.getSubsurveys().get(i).countEntities() == 0)) {
                    source.getSubsurveys().remove(i);
                    i--;
                }
            }
        }
    }

    /**
     * Lists surveys that could become subsurveys of the target. The target's parents are removed
     * from the list, and surveys that are already its subsurveys are kept but disabled.
     */
    public class GetCandidateSubsurveysTask extends AsyncTask<SurveyUnit, Void, Survey> {

        public SurveyUnit survey;
        /**
         * Scratch list, cleared before it is filled and again before returning, so nothing from
         * one run stays in it.
         */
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
            // argList is reused for three different id lists in turn: the target id for
            // fillSurveyList, then the parent ids, then the subsurvey ids.
            argList.add(survey.getId());

            candidates.clear();
            DbQueries.fillSurveyList(DataManager.getDb(DataManager.this), candidates, argList);
            for (SurveyUnit s : candidates) {
                entityObj.getSubsurveys().add(new Survey(s, null, null, null, true));
            }
            argList.clear();
            // Collects the ids of the target survey's parent surveys; matching entries are removed
            // from the candidates below.
            DbQueries.collectParentSurveys(DataManager.getDb(DataManager.this), survey.getId(), argList);

            // Walks backwards so removals don't shift the entries still to be checked
            for (int j = entityObj.countSubsurveys() - 1; j >= 0; j--) {
                if (argList.contains(entityObj.getSubsurveys().get(j).getSurveyInfo().getId())) {
                    entityObj.getSubsurveys().remove(j);
                }
            }

            argList.clear();
            // Collects the ids of the target survey's subsurveys. Those entries stay in the list
            // but are disabled, unlike parents, which are removed.
            DbQueries.collectSubsurveys(DataManager.getDb(DataManager.this), survey.getId(), argList);

            for (Survey s : entityObj.getSubsurveys()) {
                if (argList.contains(s.getSurveyInfo().getId())) {
                    s.setEnabled(false);
                }
            }
            entityObj.normalizeIds();
            // The candidates are already copied into the tree as Survey wrappers, so clearing the
            // list here does not empty the result.
            candidates.clear();
            return entityObj;
        }

        @Override
        public void onPostExecute(Survey result) {
            super.onPostExecute(result);

            DataManager.notifySubsurveyCandidates(DataManager.this, surveyId, survey, result, tag);
        }
    }

    /**
     * Loads the subsurveys of one survey and passes them to the listener with the survey and its
     * name.
     */
    public class SubsurveysTask extends AsyncTask<SurveyUnit, Void, SurveyUnit> {

        /**
         * Starts empty and stays empty when the input survey is null, so the listener then gets an
         * empty list rather than null.
         */
        public ArrayList<SurveyUnit> subsurveys = new ArrayList<>();

        public long surveyId;

        public String surveyName;

        public SubsurveysTask(long surveyId, String surveyName) {
            this.surveyId = surveyId;
            this.surveyName = surveyName;
        }

        @Override
        public SurveyUnit doInBackground(SurveyUnit... surveys) {
            SurveyUnit survey = surveys[0];
            if (survey == null) {
                Log.e("MobileTopographerGIS", "DataManager getSubsurveys_AT doInBackground(): {" + surveyName + "} Cannot get the subsurveys of a null survey. ABORTED!");
                return null;
            }

            subsurveys = DbQueries.loadSubsurveysOfSurvey(DataManager.getDb(DataManager.this), survey.getId());

            return survey;
        }

        @Override
        public void onPostExecute(SurveyUnit survey) {
            super.onPostExecute(survey);

            // The literal 1 is passed as is to notifySubsurveysLoaded.
            DataManager.notifySubsurveysLoaded(DataManager.this, surveyId, survey, 1, subsurveys, surveyName);
        }
    }

    /**
     * Rebuilds the summary of one route on the database passed to the constructor, then hands
     * items, flags and index back to the listener unchanged.
     */
    public class UpdateRecordTask extends AsyncTask<Route, Integer, Void> {

        public boolean[] flags;

        public int index;

        public ArrayList<Route> items;

        public long entityId;

        public SQLiteDatabase db;

        public String tag;

        public UpdateRecordTask(long entityId, ArrayList<Route> items, SQLiteDatabase db, boolean[] flags, int index, String tag) {
            this.entityId = entityId;
            this.items = items;
            this.db = db;
            this.flags = flags;
            this.index = index;
            this.tag = tag;
        }

        @Override
        public Void doInBackground(Route... legItems) {
            // Only the first execute argument is used, and it must not be null because setSummary
            // is called on it directly.
            Route item = legItems[0];
            // The summary is written onto the route object itself, and the task returns null, so
            // the updated summary is carried only by that object.
            item.setSummary(DbQueries.buildRouteSummary(db, item));

            return null;
        }

        @Override
        public void onPostExecute(Void res) {
            super.onPostExecute(res);
            DataManager.notifyItemsUpdated(DataManager.this, entityId, items, flags, index, tag);
        }
    }

    public final Context context;

    /**
     * A CopyOnWriteArrayList copies its array on every change, so iterating it sees a snapshot and
     * does not throw if listeners are added or removed meanwhile.
     */
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList<>();

    public final Mutex lock = new Mutex();

    public boolean busy = false;

    public boolean closed = false;

    /**
     * Optionally reloads the legs of an entity's route on the given database, then reports the
     * same entity object back through notifyRecordApplied.
     */
    public class ApplyRecordTask extends AsyncTask<Void, Integer, Void> {

        public long id;

        public SQLiteDatabase db;

        public Leg entity;

        /**
         * When false, doInBackground changes nothing, yet the listener is still notified with the
         * entity as it was passed in.
         */
        public boolean deep;

        public boolean fillImgs;

        public boolean fillRefs;

        public String tag;

        public ApplyRecordTask(long id, SQLiteDatabase db, Leg entity, boolean deep, boolean fillImgs, boolean fillRefs, String tag) {
            this.id = id;
            this.db = db;
            this.entity = entity;
            this.deep = deep;
            this.fillImgs = fillImgs;
            this.fillRefs = fillRefs;
            this.tag = tag;
        }

        /**
         * Replaces the entity's legs with a fresh detailed load keyed by its route id. fillImgs
         * and fillRefs are forwarded to the query, and the final argument is fixed at true.
         */
        public final void applyClear(Leg r) {
            if (deep) {
                r.setLegs(DbQueries.loadRouteLegsDetailed(db, r.getRoute().getId(), fillImgs, fillRefs, true));
            }
        }

        @Override
        public Void doInBackground(Void... voids) {

            applyClear(entity);

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The entity sent here is the same object that applyClear updated on the worker
            // thread, so its new legs are visible to the listener.
            DataManager.notifyRecordApplied(DataManager.this, id, entity, tag);
        }
    }
}
