/*
 * Each nested task extends AsyncTask, so doInBackground runs a worker method off the main thread
 * and onPostExecute passes that method's result to a callback on the enclosing DataManager, with
 * null when any check or step fails. The update and removal tasks all follow one order: a precheck
 * against the database from getDatabase, then a transaction on it, then a chain of
 * DataSourceCommon calls where each failure ends the transaction without setTransactionSuccessful
 * and returns null, and finally marking the transaction successful and ending it. Removal tasks
 * then set their holder's id to -1. Entity, shape and point removals also delete every unassigned
 * point found by a cursor, collect its nonempty file path from column 13 and delete those files.
 * The two load tasks keep their output in a field that the delivery method reads after the work
 * finishes.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

// Background tasks of the DataManager: they load the entities of a survey and the points of a shape,
// update a survey, remove entities, shapes, points, areas and measurement points, and report their results.
public class DataManager {
    public boolean busy = false;
    public final JobQueue lock = new JobQueue();
    public final Context context;
    public boolean closed = false;

    /**
     * Rewrites one SurveyUnit in a single transaction by storing its icon file and then its
     * record, and reports the survey or null through onSurveyUpdated.
     */
    public class UpdateSurveyTask2 extends AsyncTask<SurveyUnit,Integer,SurveyUnit>
    {
        /**
         * Passed back unchanged to onSurveyUpdated; nothing checks it against the id of the survey
         * given to execute.
         */
        public long surveyId;
        public Context context;
        /**
         * Appears in every log line and is handed to the callback, so the caller can tell
         * concurrent requests apart.
         */
        public String tag;

        public UpdateSurveyTask2(long surveyId, Context context, String tag)
        {
            this.surveyId = surveyId;
            this.context = context;
            this.tag = tag;
        }

        /**
         * Only the first vararg element is used. The precheck runs before beginTransaction, so a
         * rejected survey returns null without ever opening a transaction.
         */
        public SurveyUnit updateSurvey(SurveyUnit... surveys) {
            SurveyUnit survey = surveys[0];

            if(!DataSourceCommon.updateSurveyPreCheck(getDatabase(DataManager.this),survey))
            {
                Log.e("MobileTopographerGIS","DataManager updateSurvey_AT doInBackground(): {"+tag+"} Survey didn't pass preCheck. Update ABORTED!");
                return null;
            }

            // Every early return below this point calls endTransaction without
            // setTransactionSuccessful, so none of their changes is marked for keeping.
            getDatabase(DataManager.this).beginTransaction();

            // File operations to apply in case the DB transaction fails.
            ArrayList<String[]> fileopsArray = new ArrayList<>();

            // Check that a current record instance of the passed survey exists.
            if (DataSourceCommon.loadSurveyById(getDatabase(DataManager.this), survey.getId()).getId() == -1) {
                // An id of -1 in the loaded record means no row matches survey.getId(). No file
                // operations have been recorded yet, so there is nothing to apply before ending.
                Log.e("MobileTopographerGIS", "DataManager updateupdateSurvey_ATPoint_AT.doInBackground(): {" + tag + "} Unable to find current record instance of the survey!");
                getDatabase(DataManager.this).endTransaction();
                return null;
            }

            // Icon storage runs before the record update and receives fileopsArray. If it fails,
            // the operations gathered so far are applied before the transaction ends.
            if (DataSourceCommon.storeIconOfSurvey2(context, getDatabase(DataManager.this), fileopsArray, survey) == false) {
                Log.e("MobileTopographerGIS", "DataManager updateSurvey_AT doInBackground(): {" + tag + "} Error storing the new icon file of survey!");
                DataSourceCommon.applyFileOperations(fileopsArray);
                getDatabase(DataManager.this).endTransaction();
                return null;
            }

            // A failure here comes after the icon step, so the operations from that step are
            // applied in the same way. On success fileopsArray is dropped without being applied.
            if (DataSourceCommon.updateSurveyRecord2(getDatabase(DataManager.this), survey) == false) {
                Log.e("MobileTopographerGIS", "DataManager updateSurvey_AT.doInBackground(): {" + tag + "} Error updating survey record!");
                DataSourceCommon.applyFileOperations(fileopsArray);
                getDatabase(DataManager.this).endTransaction();
                return null;
            }

            // The transaction is marked successful only after both the icon step and the record
            // step pass. The caller's own survey object is returned.
            getDatabase(DataManager.this).setTransactionSuccessful();
            getDatabase(DataManager.this).endTransaction();

            return survey;
        }

        /**
         * Called from onPostExecute, which AsyncTask runs on the main thread. A null survey tells
         * the callback that the update was aborted.
         */
        public void deliverSurvey(SurveyUnit survey) {
           super.onPostExecute(survey);
            onSurveyUpdated(DataManager.this, surveyId, survey, tag);
        }

        /**
         * The work runs on AsyncTask's background thread, so the database and file access in
         * updateSurvey stays off the main thread.
         */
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
     * Detaches one Entity from a survey and sets the survey's modified time. It then clears
     * orphaned rows and unassigned points, together with the files of those points, all before the
     * transaction is marked successful.
     */
    public class RemoveEntityTask extends AsyncTask<Entity,Integer,Entity>
    {
        public long entityId;
        public Context context;
        public SurveyUnit survey;
        /**
         * The constructor binds this holder to the survey and removeEntity binds it to the entity.
         * The precheck reads it, and onEntityRemoved receives it, with id -1 after a successful
         * removal.
         */
        public Attribute entityHolder;
        public String tag;

        public RemoveEntityTask(long entityId, Context context, SurveyUnit survey, Attribute entityHolder, String tag)
        {
            this.entityId = entityId;
            this.context = context;
            this.survey = survey;
            this.entityHolder = entityHolder;
            // The holder is used at once, so a null entityHolder throws here on the calling thread
            // rather than later in the background.
            this.entityHolder.setSurvey(survey);
            this.tag = tag;
        }

        public Entity removeEntity(Entity... params) {

            Entity entity = params[0];
            // The entity has to be set before the precheck, because removeEntityPreCheck2 receives
            // only the holder.
            entityHolder.setEntity(entity);

            if(!DataSourceCommon.removeEntityPreCheck2(getDatabase(DataManager.this),entityHolder))
            {
                Log.e("MobileTopographerGIS","DataManager removeEntity_AT doInBackground(): {"+tag+"} Entity didn't pass preCheck. Removal ABORTED!");
                return null;
            }
            // The precheck ran outside the transaction, so its read is not part of the unit that
            // gets committed.
            getDatabase(DataManager.this).beginTransaction();

            // Physical files of the deleted point records, to be deleted after successful removal of the entity from the DB
            ArrayList<String> physicalfilesToBeDeleted = new ArrayList<String>();

            // Remove the entity from the survey:
            if (DataSourceCommon.removeEntityFromSurvey(getDatabase(DataManager.this), survey, entity) == false) {
                Log.e("MobileTopographerGIS", "DataManager removeEntity_AT doInBackground(): {" + tag + "} Error removing entity from survey!");
                getDatabase(DataManager.this).endTransaction();
                return null;
            }

            // Update modified field of the survey:
            if (DataSourceCommon.setSurveyModified(getDatabase(DataManager.this), survey, System.currentTimeMillis()) == false) {
                Log.e("MobileTopographerGIS", "DataManager removeEntity_AT doInBackground(): {" + tag + "} Cannot update modified field of the survey!!");
                getDatabase(DataManager.this).endTransaction();
                return null;
            }

            // Clean-up associations of entity with the rest of the world.
            DataSourceCommon.deleteOrphanEntities(getDatabase(DataManager.this));
            // The results of these orphan clean-up calls are not checked, so a failure in any of
            // them does not abort the removal. They run in a fixed order: entities, entity-shape
            // links, shapes, then shape points.
            DataSourceCommon.deleteOrphanEntShapes(getDatabase(DataManager.this));
            DataSourceCommon.deleteOrphanShapes(getDatabase(DataManager.this));
            DataSourceCommon.deleteOrphanShapePoints(getDatabase(DataManager.this));

            // For each row, column 0 is read as the point id and column 13 as its file path. A
            // point with an empty path has its record deleted but adds no file. A null cursor
            // skips the whole purge.
            Cursor cursor = DataSourceCommon.queryUnassignedPoints(getDatabase(DataManager.this));
            if (cursor != null) {
                // On an empty cursor isAfterLast is already true after moveToFirst, so zero
                // unassigned points means the loop body never runs.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    if (cursor.getString(13).equals("") == false)
                        physicalfilesToBeDeleted.add(cursor.getString(13));

                    // The path is collected before the record is deleted, so the file can still be
                    // found once the row is gone.
                    DataSourceCommon.deletePointById(getDatabase(DataManager.this), cursor.getLong(0));
                    cursor.moveToNext();
                }
                cursor.close();
            }

            // Delete the physical files for all deleted point records.
            for (String physicalFile : physicalfilesToBeDeleted) {
                File file = new File(physicalFile);
                // The boolean result of delete is ignored, so a file that is already missing does
                // not stop the removal.
                file.delete();
            }

            getDatabase(DataManager.this).setTransactionSuccessful();
            getDatabase(DataManager.this).endTransaction();

            // An id of -1 in the holder tells the callback that this association no longer exists.
            entityHolder.setId((long)-1);

            return entity;
        }

        /**
         * onEntityRemoved receives entityId from the constructor, together with a result that is
         * the removed entity, or null if any step aborted.
         */
        public void deliverRemoval(Entity result) {
            super.onPostExecute(result);
            onEntityRemoved(DataManager.this, entityId, result, entityHolder, tag);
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
     * Unlinks one shape from an entity and closes the gap in the positions of the remaining links.
     * For a type 4 shape that heads a group, it also unlinks the members that follow. It then sets
     * the modified time of every survey of the entity and purges orphaned shapes, shape points and
     * unassigned points.
     */
    public class RemoveShapeTask extends AsyncTask<Shape,Integer,Shape>
    {
        public long entityId;
        public Context context;
        public Entity entity;
        /**
         * The constructor binds this holder to the entity and removeShape binds it to the shape.
         * It feeds removeShapePreCheck2 and is handed to onShapeRemoved.
         */
        public PlacedEntity holder;
        public String tag;

        public RemoveShapeTask(long entityId, Context context, Entity entity, PlacedEntity holder, String tag)
        {
            this.entityId = entityId;
            this.context = context;
            this.entity = entity;
            this.holder = holder;
            this.holder.setEntity(entity);
            this.tag = tag;
        }

        /**
         * Only shapes[0] is used. The entity's shape list is loaded inside the transaction but
         * before any link is removed, so it still holds the removed shape at its old position.
         */
        public Shape removeShape(Shape... shapes) {
            Shape result = shapes[0];
            holder.setShape(result);

            if(!DataSourceCommon.removeShapePreCheck2(getDatabase(DataManager.this),holder)) {
                Log.e("MobileTopographerGIS","DataManager removeShape_AT doInBackground(): {"+tag+"} Shape didn't pass preCheck. Removal ABORTED!");
                return null;
            }

            // Every abort after this point ends the transaction without marking it successful,
            // including an abort partway through removing group members.
            getDatabase(DataManager.this).beginTransaction();

            // Physical files of the deleted point records, to be deleted after successful removal of the shape from the DB
            ArrayList<String> physicalfilesToBeDeleted = new ArrayList<String>();

            // Get the links of the entity with its shapes.
            ArrayList<PointGroupItem> entityshapes = DataSourceCommon.loadShapesOfEntity(getDatabase(DataManager.this),entity.getId());

            // Remove link of entity-shape:
            if(DataSourceCommon.removeEntityShapeLink(getDatabase(DataManager.this),entity,result) == false) {
                Log.e("MobileTopographerGIS", "DataManager removeShape_AT doInBackground(): {"+tag+"} Error removing shape from entity!");
                getDatabase(DataManager.this).endTransaction();
                return null;
            }

            // Find the position of the removed shape in its entity.
            int pos_ = -1;
            // Matching is by layer id, not by reference. If no item matches, pos_ stays -1.
            for(PointGroupItem item : entityshapes) {
                if(item.getLayer().getId()==result.getId()) {
                    pos_ = item.getPosition();
                    break;
                }
            }

            // Change the positions of the rest of the entity-shape associations.
            DataSourceCommon.shiftEntityShapePositions(getDatabase(DataManager.this),entity,pos_+1,-1,-1);

            // If the removed shape is of type 4 and heads a group, also remove the links of the shapes that follow it in that group.
            if(result.getType() == 4 && entityshapes.get(pos_).getContainer() == 0) {
                // r walks the list as it was loaded before any change. For example, with the
                // removed shape at index 1 and containers 1, 1, 0 at indices 2 to 4, r visits 2
                // and 3 and stops at 4.
                for(int r=pos_+1; r<entityshapes.size() && entityshapes.get(r).getContainer()==1; r++) {
                    if (DataSourceCommon.removeEntityShapeLink(getDatabase(DataManager.this), entity, entityshapes.get(r).getLayer()) == false) {
                        Log.e("MobileTopographerGIS", "DataManager removeShape_AT doInBackground(): {" + tag + "} Error removing shape from entity!");
                        getDatabase(DataManager.this).endTransaction();
                        return null;
                    }
                    // The shift always starts at pos_+1, not at r, because of the positions
                    // already shifted in this transaction.
                    DataSourceCommon.shiftEntityShapePositions(getDatabase(DataManager.this), entity, pos_+1, -1, -1);
                }
            }

            // Update modified field of all related surveys:
            ArrayList<SurveyUnit> relatedSurveys = DataSourceCommon.loadSurveysOfEntity(getDatabase(DataManager.this),entity.getId());
            // A null list skips the update. Each survey gets its own currentTimeMillis value, and
            // a single failed update aborts the whole shape removal.
            if(relatedSurveys != null) {
                for (SurveyUnit item : relatedSurveys) {
                    if (DataSourceCommon.setSurveyModified(getDatabase(DataManager.this), item, System.currentTimeMillis()) == false) {
                        Log.e("MobileTopographerGIS", "DataManager removeShape_AT doInBackground(): {"+tag+"} Cannot update modified field of the survey!!");
                        getDatabase(DataManager.this).endTransaction();
                        return null;
                    }
                }
            }

            // Clean-up associations of shape and point with the rest of the world.
            DataSourceCommon.deleteOrphanShapes(getDatabase(DataManager.this));
            // Unlike entity removal, there is no orphan-entity or entity-shape step here; only
            // shapes and shape points are purged before the point cursor runs.
            DataSourceCommon.deleteOrphanShapePoints(getDatabase(DataManager.this));

            // Same purge as in RemoveEntityTask: column 0 gives the id to delete and a nonempty
            // column 13 gives a file to delete afterwards.
            Cursor cursor = DataSourceCommon.queryUnassignedPoints(getDatabase(DataManager.this));
            if(cursor != null) {
                cursor.moveToFirst();
                while(!cursor.isAfterLast()) {
                    if(cursor.getString(13).equals("")==false)
                        physicalfilesToBeDeleted.add(cursor.getString(13));

                    DataSourceCommon.deletePointById(getDatabase(DataManager.this), cursor.getLong(0));
                    cursor.moveToNext();
                }
                cursor.close();
            }

            // Delete the physical files for all deleted point records.
            for(String physicalFile: physicalfilesToBeDeleted) {
                File file = new File(physicalFile);
                file.delete();
            }

            getDatabase(DataManager.this).setTransactionSuccessful();
            getDatabase(DataManager.this).endTransaction();

            // The holder's id is set to -1 only after the transaction has ended on the success
            // path; every abort leaves it unchanged.
            holder.setId((long)-1);
            return result;
        }

        /**
         * onShapeRemoved receives the removed shape, or null, along with the holder bound to both
         * entity and shape.
         */
        public void deliverShape(Shape result) {
            super.onPostExecute(result);
            onShapeRemoved(DataManager.this, entityId, result, holder, tag);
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
     * Read-only task that loads the ordered shape-point list of one shape and passes it to
     * onPointsOfShapeLoaded, without opening a transaction.
     */
    public class PointsOfShapeTask extends AsyncTask<Shape,Integer,Shape>
    {
        public long shapeId;
        public String tag;
        /**
         * Stays null when the shape is null, so in that case the callback receives both a null
         * result and null points.
         */
        public PointGroupItem points = null;

        public PointsOfShapeTask(long shapeId, String tag)
        {
            this.shapeId = shapeId;
            this.tag = tag;
        }

        public Shape loadPoints(Shape... shapes) {
            // Retrieve the list of points of the passed shape.
            Shape shape = shapes[0];
            if(shape == null) {
                Log.e("MobileTopographerGIS","DataManager getPointsOfShape_AT doInBackground(): {"+tag+"} Cannot get the points of a null shape. ABORTED!");
                return null;
            }
            // The wrapper is built with an empty list, which setPoints then replaces with the rows
            // loaded by shape id.
            points = new PointGroupItem(shape, new ArrayList<ShapePoint>(), -1, -1, false);
            points.setPoints(DataSourceCommon.loadPointsOfShape(getDatabase(DataManager.this), shape.getId()));
            return shape;
        }

        /**
         * Runs after loadPoints, so points is already filled in when the shape was not null.
         */
        public void deliverPoints(Shape result) {
            super.onPostExecute(result);
            onPointsOfShapeLoaded(DataManager.this, shapeId, result, points, tag);
        }

        @Override
        public Shape doInBackground(Shape... shapes) {
            return loadPoints(shapes);
        }

        @Override
        public void onPostExecute(Shape result) {
            deliverPoints(result);
        }
    }

    /**
     * Unlinks one point from a shape, shifts the later positions back, sets the modified time of
     * every survey tied to the shape, and purges unassigned points and their files. The shape
     * itself and its other links are left in place.
     */
    public class RemovePointTask extends AsyncTask<Point2,Integer,Point2>
    {
        public long entityId;
        public Context context;
        public Shape shape;
        /**
         * The constructor binds this holder to the shape and removePoint binds it to the point.
         * removePointPreCheck and onPointRemoved both receive it.
         */
        public ShapePointLink pointHolder;
        public String tag;

        public RemovePointTask(long entityId, Context context, Shape shape, ShapePointLink holder, String tag)
        {
            this.entityId = entityId;
            this.context = context;
            this.shape = shape;
            this.pointHolder = holder;
            this.pointHolder.setShape(shape);
            this.tag = tag;
        }

        /**
         * Only params[0] is used. The precheck runs before beginTransaction, so a rejected point
         * never opens a transaction.
         */
        public Point2 removePoint(Point2... params) {
            Point2 result = params[0];
            pointHolder.setPoint(result);

            if(!DataSourceCommon.removePointPreCheck(getDatabase(DataManager.this),pointHolder)) {
                Log.e("MobileTopographerGIS","DataManager removePoint_AT doInBackground(): {"+tag+"} Point didn't pass preCheck. Removal ABORTED!");
                return null;
            }
            // From here on, each failure ends the transaction without setTransactionSuccessful and
            // returns null.
            getDatabase(DataManager.this).beginTransaction();

            // Physical files of the deleted point records, to be deleted after successful removal of the point from the DB
            ArrayList<String> physicalfilesToBeDeleted = new ArrayList<String>();

            // Get the associations of the shape with its points.
            ArrayList<ShapePoint> points = DataSourceCommon.loadPointsOfShape(getDatabase(DataManager.this),shape.getId());

            // Remove link of shape-point:
            if(DataSourceCommon.removeShapePointLink(getDatabase(DataManager.this),shape,result) == false) {
                Log.e("MobileTopographerGIS", "DataManager removePoint_AT.doInBackground(): {"+tag+"} Error removing point from shape!");
                getDatabase(DataManager.this).endTransaction();
                return null;
            }

            // Find the position of the removed point in its shape.
            int pos_ = -1;
            // The points list was loaded before the link was removed, so it still contains the
            // removed point. Matching is by id, and pos_ stays -1 when nothing matches.
            for(ShapePoint item : points) {
                if(item.getPoint().getId()==result.getId()) {
                    pos_ = item.getPosition();
                    break;
                }
            }

            // Change the positions of the rest of the shape-point associations.
            DataSourceCommon.shiftShapePointPositions(getDatabase(DataManager.this),shape,pos_+1,-1,-1);

            // Update modified field of the related surveys:
            ArrayList<SurveyUnit> relatedSurveys = DataSourceCommon.loadSurveysForShape(getDatabase(DataManager.this),shape.getId());
            // Surveys are found by shape id. A null list skips the update, and a failure on any
            // one survey aborts the whole point removal.
            if(relatedSurveys != null) {
                for (SurveyUnit item : relatedSurveys) {
                    if (DataSourceCommon.setSurveyModified(getDatabase(DataManager.this), item, System.currentTimeMillis()) == false) {
                        Log.e("MobileTopographerGIS", "DataManager removePoint_AT.doInBackground(): {"+tag+"} Cannot update modified field of the survey!!");
                        getDatabase(DataManager.this).endTransaction();
                        return null;
                    }
                }
            }

            // Clean-up associations of point with the rest of the world.
            Cursor cursor = DataSourceCommon.queryUnassignedPoints(getDatabase(DataManager.this));
            // No orphan-shape or shape-point step runs here, only the unassigned-point purge with
            // the same column 0 and column 13 reads.
            if(cursor != null) {
                cursor.moveToFirst();
                while(!cursor.isAfterLast()) {
                    if(cursor.getString(13).equals("")==false)
                        physicalfilesToBeDeleted.add(cursor.getString(13));

                    DataSourceCommon.deletePointById(getDatabase(DataManager.this), cursor.getLong(0));
                    cursor.moveToNext();
                }
                cursor.close();
            }

            // Delete the physical files for all deleted point records.
            for(String physicalFile: physicalfilesToBeDeleted) {
                File file = new File(physicalFile);
                file.delete();
            }

            getDatabase(DataManager.this).setTransactionSuccessful();
            getDatabase(DataManager.this).endTransaction();

            // The id is set to -1 only on the success path, after the transaction has ended.
            pointHolder.setId((long)-1);
            return result;
        }

        /**
         * onPointRemoved receives entityId, the removed point or null, and the holder bound to
         * both shape and point.
         */
        public void deliverPoint(Point2 result) {
            super.onPostExecute(result);
            onPointRemoved(DataManager.this, entityId, result, pointHolder, tag);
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
     * Read-only task that loads the detailed entities of one survey and passes them to
     * onEntitiesOfSurveyLoaded.
     */
    public class EntitiesOfSurveyTask extends AsyncTask<SurveyUnit,Integer,SurveyUnit>
    {
        public long surveyId;
        /**
         * Used only as the label in the log line and as the tag argument of the callback, not as
         * query input.
         */
        public String surveyName;
        /**
         * Stays null when the survey passed to execute is null, so the callback then receives null
         * for both the survey and the entities.
         */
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

            // The wrapper is built with an empty entity list, which is then replaced by the rows
            // loaded for survey.getId().
            entities = new Survey(survey, new ArrayList<Entity>(), null, null, false);
            entities.setEntities(DataSourceCommon.loadEntitiesOfSurveyDetailed(getDatabase(DataManager.this), survey.getId()));
            return survey;
        }

        /**
         * Called on the main thread after loadEntities, so entities already holds the loaded list
         * whenever the result is not null.
         */
        public void deliverEntities(SurveyUnit result) {
            super.onPostExecute(result);
            onEntitiesOfSurveyLoaded(DataManager.this, surveyId, result, entities, surveyName);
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
     * Removes one area from a survey and sets that survey's modified time in a single transaction.
     * No orphan clean-up and no file deletion takes place.
     */
    public class RemoveAreaTask extends AsyncTask<ArItem,Integer,ArItem>
    {
        public long entityId;
        public Context context;
        public SurveyUnit survey;
        /**
         * The constructor binds this holder to the survey and removeArea binds it to the area. It
         * is the input of removeAreaPreCheck2 and is passed to onAreaRemoved.
         */
        public AreaStyle areaHolder;
        public String tag;

        public RemoveAreaTask(long entityId, Context context, SurveyUnit survey, AreaStyle holder, String tag)
        {
            this.entityId = entityId;
            this.context = context;
            this.survey = survey;
            this.areaHolder = holder;
            this.areaHolder.setSurvey(survey);
            this.tag = tag;
        }

        /**
         * Only params[0] is used. The area is put into the holder before the precheck, because the
         * check receives only the holder.
         */
        public ArItem removeArea(ArItem... params) {
            ArItem area = params[0];

            areaHolder.setArea(area);
            if(!DataSourceCommon.removeAreaPreCheck2(getDatabase(DataManager.this),areaHolder)) {
                Log.e("MobileTopographerGIS","DataManager removeArea_AT.doInBackground(): {"+tag+"} Area didn't pass preCheck. Removal ABORTED!");
                return null;
            }

            getDatabase(DataManager.this).beginTransaction();

            // The removal comes before the modified-time update, so if that later step fails, the
            // transaction ends with the removal unmarked as well.
            if(DataSourceCommon.removeAreaFromSurvey(getDatabase(DataManager.this),survey,area) == false) {
                Log.e("MobileTopographerGIS","DataManager removeArea_AT.doInBackground(): {"+tag+"} Error removing area from survey!");
                getDatabase(DataManager.this).endTransaction();
                return null;
            }

            // Update modified field of the survey:
            if(DataSourceCommon.setSurveyModified(getDatabase(DataManager.this),survey,System.currentTimeMillis()) == false) {
                Log.e("MobileTopographerGIS","DataManager removeArea_AT.doInBackground(): {"+tag+"} Cannot update modified field of the survey!!");
                getDatabase(DataManager.this).endTransaction();
                return null;
            }

            getDatabase(DataManager.this).setTransactionSuccessful();
            getDatabase(DataManager.this).endTransaction();

            // Reached only when both steps succeed and the transaction has been marked successful
            // and ended.
            areaHolder.setId((long)-1);
            return area;
        }

        /**
         * onAreaRemoved receives the removed area, or null when the precheck or a step failed.
         */
        public void deliverArea(ArItem result) {
            super.onPostExecute(result);
            onAreaRemoved(DataManager.this, entityId, result, areaHolder, tag);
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
     * Unlinks one reading from an area and deletes its record, then sets the modified time of
     * every survey of the area, all in one transaction.
     */
    public class RemoveMeaspointTask extends AsyncTask<Reading,Integer,Reading>
    {
        public long entityId;
        public Context context;
        public ArItem area;
        /**
         * The constructor binds this holder to the area and removeMeaspoint binds it to the
         * reading. The precheck and onMeaspointRemoved both receive it.
         */
        public AreaMeasPointLink measpointHolder;
        public String tag;

        public RemoveMeaspointTask(long entityId, Context context, ArItem area, AreaMeasPointLink measpointHolder, String tag)
        {
            this.entityId = entityId;
            this.context = context;
            this.area = area;
            this.measpointHolder = measpointHolder;
            this.measpointHolder.setArea(area);
            this.tag = tag;
        }

        /**
         * Only params[0] is used, and the reading is put into the holder before the precheck reads
         * it.
         */
        public Reading removeMeaspoint(Reading... params) {
            Reading meas = params[0];

            measpointHolder.setMeasPoint(meas);
            if(DataSourceCommon.removeMeaspointPreCheck(getDatabase(DataManager.this),measpointHolder)==false) {
                Log.e("MobileTopographerGIS","DataManager removeMeaspoint_AT doInBackground(): {"+tag+"} Measpoint didn't pass preCheck. Removal ABORTED!");
                return null;
            }
            getDatabase(DataManager.this).beginTransaction();

            // The link is removed before the record is deleted. A failure in either step ends the
            // transaction without marking it successful.
            if(DataSourceCommon.removeAreaMeasLink(getDatabase(DataManager.this),area,meas) == false) {
                Log.e("MobileTopographerGIS","DataManager removeMeaspoint_AT.doInBackground(): {"+tag+"} Error removing measpoint from area!");
                getDatabase(DataManager.this).endTransaction();
                return null;
            }

            // Deletion is by the reading's id alone, so it depends on meas.getId() identifying the
            // record that was just unlinked.
            if(DataSourceCommon.deleteMeaspointById(getDatabase(DataManager.this),meas.getId()) == false) {
                Log.e("MobileTopographerGIS","DataManager removeMeaspoint_AT.doInBackground(): {"+tag+"} Error deleting measpoint record!");
                getDatabase(DataManager.this).endTransaction();
                return null;
            }

            // Update modified field of all related surveys:
            ArrayList<SurveyUnit> relatedSurveys = DataSourceCommon.loadSurveysOfArea(getDatabase(DataManager.this),area.getId());
            // Surveys are looked up by area id after the reading has been deleted. A null list
            // skips the update, and any failed update aborts the removal.
            if(relatedSurveys != null) {
                for (SurveyUnit item : relatedSurveys) {
                    if (DataSourceCommon.setSurveyModified(getDatabase(DataManager.this), item, System.currentTimeMillis()) == false) {
                        Log.e("MobileTopographerGIS", "DataManager removeMeaspoint_AT.doInBackground(): {"+tag+"} Cannot update modified field of the survey!!");
                        getDatabase(DataManager.this).endTransaction();
                        return null;
                    }
                }
            }

            getDatabase(DataManager.this).setTransactionSuccessful();
            getDatabase(DataManager.this).endTransaction();

            // The id is set to -1 only after every step has succeeded.
            measpointHolder.setId((long)-1);
            return meas;
        }

        /**
         * onMeaspointRemoved receives the removed reading, or null, along with the holder bound to
         * area and reading.
         */
        public void deliverMeaspoint(Reading result) {
            super.onPostExecute(result);
            onMeaspointRemoved(DataManager.this, entityId, result, measpointHolder, tag);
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
     * Removes one reading from a leg. The leg is either given directly or found from a given route
     * by the reading's id. The link removal and record deletion share one transaction, and no
     * survey times are touched.
     */
    public class RemoveLmeaspointTask extends AsyncTask<Reading,Integer,Reading>
    {
        public long entityId;
        public Context context;
        /**
         * At most one of route and leg is set by the constructor. Both stay null when lmeasRef is
         * null or is some other Feature.
         */
        public Route route = null;
        public Leg leg = null;
        public Bounds lmeaspointHolder;
        public String tag;

        public RemoveLmeaspointTask(long entityId, Context context, Feature lmeasRef, Bounds lmeaspointHolder, String tag)
        {
            this.entityId = entityId;
            this.context = context;

            // instanceof is false for null, so a null lmeasRef sets neither field.
            if(lmeasRef instanceof Route)
                this.route = (Route)lmeasRef;
            else if(lmeasRef instanceof Leg)
                this.leg = (Leg)lmeasRef;

            this.lmeaspointHolder = lmeaspointHolder;
            // When a route was passed, leg is still null here; removeLmeaspoint sets it on the
            // holder once the leg has been looked up.
            this.lmeaspointHolder.setLeg(leg);
            this.tag = tag;
        }

        /**
         * Only params[0] is used. With a route, the leg is resolved and checked before the
         * precheck, because the check reads the leg from the holder.
         */
        public Reading removeLmeaspoint(Reading... params) {
            Reading lmeaspoint = params[0];

            lmeaspointHolder.setMeasPoint(lmeaspoint);
            if(route != null) {
                // A result of -1 means no leg holds this reading, and the task aborts before any
                // transaction is opened.
                long legId = DataSourceCommon.getLegIdOfMeasure(getDatabase(DataManager.this),lmeaspoint.getId());
                if(legId == -1) {
                    Log.e("MobileTopographerGIS","DataManager removeLmeaspoint_AT doInBackground(): {"+tag+"} No leg contains the passed lmeaspoint. Removal ABORTED!");
                    return null;
                }

                leg = DataSourceCommon.loadLegById(getDatabase(DataManager.this),(legId));
                // The leg is put into the holder before the null check, so after this abort the
                // holder passed to the callback may hold a null leg.
                lmeaspointHolder.setLeg(leg);

                if(leg==null) {
                    Log.e("MobileTopographerGIS","DataManager removeLmeaspoint_AT doInBackground(): {"+tag+"} Error determining the leg which contains the passed lmeaspoint. Removal ABORTED!");
                    return null;
                }

                // Example: a route is given and the reading lies on a leg that isInRoute reports
                // as outside that route, so the removal stops here with no database change.
                if(DataSourceCommon.isLegInRoute(getDatabase(DataManager.this),route,leg)==false) {
                    Log.e("MobileTopographerGIS","DataManager removeLmeaspoint_AT doInBackground(): {"+tag+"} The leg " + leg.toString() + " which contains the passed lmeaspoint " + lmeaspoint.toString() + " is not part of the route " + route.toString() + ". Removal ABORTED!");
                    return null;
                }
            }
            else if(leg == null) {
                // This branch is reached only when the constructor set neither field.
                Log.e("MobileTopographerGIS","DataManager removeLmeaspoint_AT doInBackground(): {"+tag+"} Neither a route or a leg is passed as parameter. Removal ABORTED!");
                return null;
            }

            // The precheck runs after leg resolution, on the holder that now carries both the leg
            // and the reading.
            if(DataSourceCommon.removeLmeasPointPreCheck(getDatabase(DataManager.this),lmeaspointHolder)==false) {
                Log.e("MobileTopographerGIS","DataManager removeLmeaspoint_AT doInBackground(): {"+tag+"} Lmeaspoint didn't pass preCheck. Removal ABORTED!");
                return null;
            }
            getDatabase(DataManager.this).beginTransaction();

            // The link is removed before the record is deleted. Either failure ends the
            // transaction without marking it successful.
            if(DataSourceCommon.removeLegMeasLink(getDatabase(DataManager.this),leg,lmeaspoint) == false) {
                Log.e("MobileTopographerGIS","DataManager removeLmeaspoint_AT.doInBackground(): {"+tag+"} Error removing lmeaspoint from leg!");
                getDatabase(DataManager.this).endTransaction();
                return null;
            }

            if(DataSourceCommon.deleteLmeasPointById(getDatabase(DataManager.this),lmeaspoint.getId()) == false) {
                Log.e("MobileTopographerGIS","DataManager removeLmeaspoint_AT.doInBackground(): {"+tag+"} Error deleting lmeaspoint record!");
                getDatabase(DataManager.this).endTransaction();
                return null;
            }

            getDatabase(DataManager.this).setTransactionSuccessful();
            getDatabase(DataManager.this).endTransaction();

            // The id is set to -1 only on the success path, after the transaction has ended.
            lmeaspointHolder.setId((long)-1);
            return lmeaspoint;
        }

        /**
         * onLmeaspointRemoved receives the removed reading, or null, with the holder whose leg may
         * have been resolved from the route.
         */
        public void deliverLmeaspoint(Reading result) {
            super.onPostExecute(result);
            onLmeaspointRemoved(DataManager.this, entityId, result, lmeaspointHolder, tag);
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
}
