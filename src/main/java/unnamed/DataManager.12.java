/*
 * Runs the database reads and writes for surveys, entities, shapes, points and areas off the main
 * thread, each as an AsyncTask inner class of the manager. Most tasks use the manager's database
 * in doInBackground and keep what they loaded in their own fields. In onPostExecute each task
 * passes its result, the id and tag it was built with and DataManager.this to a static notify
 * method. The write tasks put all their inserts in one transaction that is marked successful only
 * after every step succeeds, so any failure rolls back the whole change and the notify call
 * receives null. The three candidate tasks build a tree of every survey, mark the items already
 * attached to the target as non-candidates and prune branches that offer nothing.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import com.velrinex.mobiletopographergis.R;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the listener list and the state shared by its inner task classes. The tasks are
 * non-static, so each one reaches the enclosing manager's database and can pass DataManager.this
 * to the notify methods.
 */
public class DataManager {

    public boolean busy=false;
    /**
     * A copy-on-write list, so a traversal works on a snapshot and is not disturbed if listeners
     * are added or removed during it. It is raw-typed, so nothing checks the type of its elements.
     */
    public final CopyOnWriteArrayList listeners=new CopyOnWriteArrayList();
    public final JobQueue lock=new JobQueue();
    public boolean justChangingToBusy=false;

    /**
     * Final reference to the manager's context. Tasks that take a context keep their own field
     * with the same name, and inside those tasks that field shadows this one.
     */
    public final Context context;

    /**
     * Attaches an existing entity to a survey. The holder gets the survey in the constructor and
     * the entity in doInBackground, then the link row and the survey's modified time are written
     * in one transaction.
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
            // The survey is set on the calling thread, so the holder already carries it when
            // doInBackground passes the holder to the pre-check and the link insert.
            this.entityHolder.setSurvey(survey);
            this.tag=tag;

        }
 
        @Override
        public Entity doInBackground(Entity... params) {

            // Only the first argument is used, so execute must be given at least one entity or the
            // array index fails.
            final Entity entity=params[0];

            entityHolder.setEntity(entity);

            // The pre-check runs before the transaction opens, so a rejected entity returns null
            // without touching the database.
            if(!DataSourceCommon.addEntityPreCheck2(database,entityHolder)) {
                Log.e("MobileTopographerGIS","DataManager addEntity_AT doInBackground(): {"+tag+"} Entity didn't pass preCheck. Addition ABORTED!");
                return null;
            }

            // From here on, each failure path calls endTransaction without
            // setTransactionSuccessful, and SQLite then rolls back everything written since this
            // call.
            database.beginTransaction();

            // Try storing link to survey
            entityHolder.setId(DataSourceCommon.insertSurveyEntityLink(database,entityHolder));

            // An id of -1 is treated as a failed insert. The holder keeps that -1, and the method
            // rolls back and returns null.
            if(entityHolder.getId()==-1L) {
                Log.e("MobileTopographerGIS","DataManager addEntity_AT doInBackground(): {"+tag+"} Error adding entity to survey!");
                database.endTransaction();
                return null;
            }

            // Update modified timestamp of the survey
            if(!DataSourceCommon.setSurveyModified(database,survey,System.currentTimeMillis())) {
                Log.e("MobileTopographerGIS","DataManager addEntity_AT doInBackground(): {"+tag+"} Cannot update modified field of the survey!");
                database.endTransaction();
                return null;
            }

            // Success is marked only after both the link and the timestamp are written, so the
            // survey never keeps a new link with an old modified time, or the reverse.
            database.setTransactionSuccessful();
            database.endTransaction();

            return entity;

        }

        @Override
        public void onPostExecute(final Entity entity) {

            super.onPostExecute(entity);

            // Runs on the main thread after doInBackground. The entity is null when any step
            // failed, and the holder is passed either way, so the receiver can see its id, which
            // is -1 when the link insert itself failed.
            DataManager.notifyEntityAdded(DataManager.this,parentId,entity,entityHolder,tag);

        }
        
    }

    /**
     * Creates a new entity record with the original's type and settings, passes the original and
     * new ids to copyEntityShapes, and links the new record to the survey, all in one transaction.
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
            this.entityHolder.setSurvey(survey);
            this.tag=tag;

        }

        @Override
        public Entity doInBackground(final Entity ... params) {

            final Entity entity=params[0];

            // Id -1 marks the copy as not yet stored. The suffix text comes from this task's own
            // context field, so an entity named Wall with a copy string S becomes "Wall (S)".
            Entity linkcopy=new Entity(-1L,entity.getType(),entity.getName()+" ("+context.getResources().getString(R.string.copy)+")",entity.getSettings());

            entityHolder.setEntity(linkcopy);

            // Unlike the check in AddEntityTask, this pre-check receives only the holder, not the
            // database.
            if(!DataSourceCommon.createEntityPreCheck2(entityHolder)) {
                Log.e("MobileTopographerGIS","DataManager createEntityLinkcopy_AT doInBackground(): {"+tag+"} Linkcopy didn't pass preCheck. Creation ABORTED!");
                return null;
            }

            database.beginTransaction();

            // Append copy into entity table
            // Have to do it first, because linkcopy's id is needed below
            linkcopy.setId(DataSourceCommon.insertEntityRecord(database,linkcopy));

            // If the entity row fails, nothing else has been written yet, and endTransaction
            // without a success mark discards the open transaction.
            if(linkcopy.getId()==-1L) {
                Log.e("MobileTopographerGIS","DataManager createEntityLinkcopy_AT doInBackground(): {"+tag+"} Error creating new linkcopy record!");
                database.endTransaction();
                return null;
            }

            entityHolder.setEntity(linkcopy);

            // Link the shapes of the original to the new entity id
            if(!DataSourceCommon.copyEntityShapes(database,entity.getId(),linkcopy.getId())) {
                Log.e("MobileTopographerGIS","DataManager createEntityLinkcopy_AT doInBackground(): {"+tag+"} Error storing shapes to the new linkcopy!");
                database.endTransaction();
                return null;
            }

            // Try storing link to survey
            entityHolder.setId(DataSourceCommon.insertSurveyEntityLink(database,entityHolder));

            // A failed link insert here also rolls back the entity row and the shape links written
            // earlier in the same transaction, so no copy is left behind without its survey link.
            if(entityHolder.getId()==-1L) {
                Log.e("MobileTopographerGIS","DataManager createEntityLinkcopy_AT doInBackground(): {"+tag+"} Error adding entity to survey!");
                database.endTransaction();
                return null;
            }

            database.setTransactionSuccessful();
            database.endTransaction();

            // The copy, now carrying its new id, is returned instead of the original, so the
            // notify call reports the new entity.
            return linkcopy;

        }

        @Override
        public void onPostExecute(final Entity entity) {

            super.onPostExecute(entity);

            DataManager.notifyEntityAdded(DataManager.this,parentId,entity,entityHolder,tag);

        }

    }

    /**
     * Works like the linkcopy task, but gives the context, the original, the copy and a list of
     * file operations to copyShapesOfEntity to copy the original's shapes onto the new entity.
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
            this.entityHolder.setSurvey(survey);
            this.tag=tag;

        }

        @Override
        public Entity doInBackground(final Entity ... params) {

            final Entity entity=params[0];

            final Entity fullcopy=new Entity(-1L,entity.getType(),entity.getName()+" ("+context.getResources().getString(R.string.copy)+")",entity.getSettings());

            entityHolder.setEntity(fullcopy);

            if(!DataSourceCommon.createEntityPreCheck2(entityHolder)) {
                Log.e("MobileTopographerGIS","DataManager createEntityFullcopy_AT doInBackground(): {"+tag+"} Fullcopy didn't pass preCheck. Creation ABORTED!");
                return null;
            }

            database.beginTransaction();

            // Raw list passed to copyShapesOfEntity, and also to applyFileOperations if that copy
            // step fails.
            final ArrayList fileOperations=new ArrayList();

            // Append copy into entity table
            // Have to do it first, because fullcopy's id is needed below
            fullcopy.setId(DataSourceCommon.insertEntityRecord(database,fullcopy));

            if(fullcopy.getId()==-1L) {
                Log.e("MobileTopographerGIS","DataManager createEntityFullcopy_AT doInBackground(): {"+tag+"} Error creating new fullcopy record!");
                database.endTransaction();
                return null;
            }

            entityHolder.setEntity(fullcopy);

            // Copy the shapes of the original to the fullcopy
            if(!DataSourceCommon.copyShapesOfEntity(context,database,entity,fullcopy,fileOperations)) {
                Log.e("MobileTopographerGIS","DataManager createEntityFullcopy_AT doInBackground(): {"+tag+"} Error copying shapes to the new fullcopy!");
                // The collected file operations are handed to applyFileOperations before
                // endTransaction rolls back the database changes.
                DataSourceCommon.applyFileOperations(fileOperations);
                database.endTransaction();
                return null;
            }

            // Try storing link to survey
            entityHolder.setId(DataSourceCommon.insertSurveyEntityLink(database,entityHolder));

            if(entityHolder.getId()==-1L) {
                Log.e("MobileTopographerGIS","DataManager createEntityFullcopy_AT doInBackground(): {"+tag+"} Error adding entity to survey!");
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

            DataManager.notifyEntityAdded(DataManager.this,parentId,entity,entityHolder,tag);

        }

    }

    /**
     * Builds a tree of all surveys with their entity links and shapes, then marks which shapes
     * could still be added to the target entity. A shape is a candidate when its id is not among
     * the target's own shape ids.
     */
    public class CandidateShapesTask extends AsyncTask <Entity,Void,Survey> {

        public final long surveyId;
        public final String tag;
        public Entity entity;

        /**
         * Shape ids already on the target entity. collectCandidateIds fills this list and
         * filterShapes reads it, so collection must finish before filtering starts.
         */
        public final ArrayList<Long> selectedIds=new ArrayList<Long>();
        public final ArrayList<Long> excludedIds=new ArrayList<Long>();

        public CandidateShapesTask(final long surveyId,final String tag)
        {

            this.surveyId=surveyId;
            this.tag=tag;

        }

        /**
         * Returns true only when both entities have the same type and that type is 1 to 4. Any
         * other type, including 0, gives false even when both match, so such links are always
         * filtered out. For example, types 2 and 2 give true, while 5 and 5 give false.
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
         * Prunes the tree bottom-up and sets candidate flags. Plans are cleared because only
         * entity links count here. Both loops run from the last index down, so remove(j) never
         * shifts an element that has not been visited yet.
         */
        public void filterShapes(Survey survey)
        {
            survey.getPlans().clear();

            // Handle sub surveys
            boolean notAnyObSubsurveyHasSomethingCandidate=true;
            boolean notAnyObShapeHasSomethingCandidate=true;

            // Each subsurvey is filtered before it is tested, so it is dropped only if it is empty
            // after its own pruning. A subsurvey that is kept counts toward this survey only when
            // it is itself a candidate.
            for(int j=survey.getSubsurveyCount()-1;j>=0;--j) {
                filterShapes((Survey)survey.getSubsurveys().get(j));
                if(((Survey)survey.getSubsurveys().get(j)).isEmpty()) {
                    survey.getSubsurveys().remove(j);
                }else {
                    notAnyObSubsurveyHasSomethingCandidate&=!((Survey)survey.getSubsurveys().get(j)).isCandidate();
                }
            }

            // Handle entity links
            for(int j=survey.getEntityCount()-1;j>=0;--j) {
                // Links to entities of another type, and links with no shapes, are dropped. The
                // target entity's own link has the same type and survives, but all of its shapes
                // end up as non-candidates.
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
                        // Example: shapes 5 and 7 with selectedIds {5} give false for shape 5 and
                        // true for shape 7, so the link is a candidate. With {5,7} both shapes are
                        // false and the link is not a candidate.
                        for(int i=((SurveyEntity)survey.getEntities().get(j)).getShapeCount()-1;i>=0;--i) {
                            ((PointGroupItem)((SurveyEntity)survey.getEntities().get(j)).getShapes().get(i)).setCandidate(!selectedIds.contains(((PointGroupItem)((SurveyEntity)survey.getEntities().get(j)).getShapes().get(i)).getShape().getId()));
                            notAnyShapeHasSomethingCandidate&=!((PointGroupItem)((SurveyEntity)survey.getEntities().get(j)).getShapes().get(i)).isCandidate();
                        }((SurveyEntity)survey.getEntities().get(j)).setCandidate(!notAnyShapeHasSomethingCandidate);
                        // Accumulates over all kept links and stays true only if no link has a
                        // candidate shape.
                        notAnyObShapeHasSomethingCandidate&=notAnyShapeHasSomethingCandidate;

                    }

                }
            }

            // The survey is a candidate if any kept subsurvey or any kept link is one. A survey
            // whose remaining items are all non-candidates gets false.
            survey.setCandidate(!(notAnyObSubsurveyHasSomethingCandidate&&notAnyObShapeHasSomethingCandidate));

        }

        @Override
        public Survey doInBackground(Entity... params) {

            entity=params[0];

            // A null entity and an entity of type 0 both return null. onPostExecute still forwards
            // that null together with the entity field.
            if(entity==null) {
                Log.e("MobileTopographerGIS","DataManager getCandidateShapes_AT doInBackground(): {"+tag+"} Cannot get the candidateShapes of a null entity. ABORTED!");
                return null;
            }else if(entity.getType()==0) {
                Log.e("MobileTopographerGIS","DataManager getCandidateShapes_AT doInBackground(): {"+tag+"} Cannot get the candidateShapes of an ENTITY_UNKNOWN entity. ABORTED!");
                return null;
            }else {

                final ArrayList<SurveyUnit> surveyRecords=new ArrayList<SurveyUnit>();
                final Survey candidateShapes=new Survey();

                // Each record that fillSurveyList puts into surveyRecords becomes a direct child
                // of a new root Survey, and collection loads everything below it. If the target
                // entity appears in no survey, selectedIds stays empty and every shape remains a
                // candidate.
                DataSourceCommon.fillSurveyList(database,surveyRecords,null);

                for(SurveyUnit surveyRecord:surveyRecords)
                    candidateShapes.getSubsurveys().add(new Survey(surveyRecord,null,null,null,true));

                // Find candidate links
                for(Survey childSurvey:(ArrayList<Survey>)candidateShapes.getSubsurveys())
                    collectCandidateIds(childSurvey);

                // Hide already added shapes
                filterShapes(candidateShapes);

                // Determine subsurveyHasSelected for obsurveys
                candidateShapes.updateSubsurveyFlags();

                // Order matters: collecting fills selectedIds, filtering reads it, and the
                // subsurvey flags are updated only on the pruned tree.
                return candidateShapes;
            }
        }

        /**
         * Depth-first loader: the entities of the survey, the shapes of each entity, then the
         * subsurveys, recursing into each one. The size()==0 guard records shape ids only from the
         * first link to the target that has shapes. Shapes are loaded by entity id, so later links
         * to the same entity would give the same ids.
         */
        public void collectCandidateIds(Survey survey) {

            survey.setEntities(DataSourceCommon.loadEntitiesOfSurvey(database,survey.getSurveyUnit().getId(),true));
            // Zoom "down" to find shape links!
            for(SurveyEntity link:(ArrayList<SurveyEntity>)survey.getEntities()) {

                link.setShapes(DataSourceCommon.loadShapesOfEntity(database,link.getEntity().getId()));

                // Store the ids of the shapes already on this entity
                if(link.getEntity().getId()==entity.getId()&&selectedIds.size()==0) {
                    for(PointGroupItem pointgroupitem:(ArrayList<PointGroupItem>)link.getShapes()) {
                        selectedIds.add(pointgroupitem.getShape().getId());
                    }
                }
            }

            // Subsurveys are loaded after the entity loop, so a parent survey's links are gathered
            // before any of its children's.
            survey.setSubsurveys(DataSourceCommon.loadSubsurveyEntries(database,survey.getSurveyUnit().getId()));
            for(Survey subsurvey:(ArrayList<Survey>)survey.getSubsurveys())
                collectCandidateIds(subsurvey);

        }

        @Override
        public void onPostExecute(final Survey newCandidateShapes) {

            super.onPostExecute(newCandidateShapes);

            // surveyId is the value given to the constructor, not one looked up here. The entity
            // field was set in doInBackground and is null if execute received a null entity.
            DataManager.notifyCandidateShapes(DataManager.this,surveyId,entity,newCandidateShapes,tag);

        }

    }

    /**
     * Follows the same steps as the shape task one level lower. It marks which points of any shape
     * could still be added to the target shape, and a point is a candidate when its id is not
     * already on that shape.
     */
    public class CandidatePointsTask extends AsyncTask <Shape,Void,Survey> {

        public final long surveyId;
        public final String tag;
        public Shape shape;

        /**
         * Point ids already on the target shape. They are filled during collection and read during
         * filtering.
         */
        public final ArrayList<Long> selectedIds=new ArrayList<Long>();
        public final ArrayList<Long> excludedIds=new ArrayList<Long>();

        public CandidatePointsTask(final long surveyId,final String tag)
        {

            this.surveyId=surveyId;
            this.tag=tag;

        }

        /**
         * Prunes bottom-up like filterShapes, but entity links are not filtered by type. Shapes
         * with no points are removed, and a link is removed when none of its shapes remain.
         */
        public void filterPoints(Survey survey)
        {

            survey.getPlans().clear();

            // Handle sub surveys
            boolean notAnyObSubsurveyHasSomethingCandidate=true;
            boolean notAnyObShapeHasSomethingCandidate=true;

            for(int j=survey.getSubsurveyCount()-1;j>=0;--j) {
                filterPoints((Survey)survey.getSubsurveys().get(j));
                if(((Survey)survey.getSubsurveys().get(j)).isEmpty()) {
                    survey.getSubsurveys().remove(j);
                }else {
                    notAnyObSubsurveyHasSomethingCandidate&=!((Survey)survey.getSubsurveys().get(j)).isCandidate();
                }
            }

            // Handle entity links
            for(int j=survey.getEntityCount()-1;j>=0;--j) {

                // Reset for each link. It stays true when the link is removed, so a removed link
                // never makes the survey a candidate.
                boolean notAnyShapeHasSomethingCandidate=true;

                boolean allPointsSelected=true;
                for(int i=((SurveyEntity)survey.getEntities().get(j)).getShapeCount()-1;i>=0;--i) {

                    if(((PointGroupItem)((SurveyEntity)survey.getEntities().get(j)).getShapes().get(i)).getPointCount()==0) {
                        ((SurveyEntity)survey.getEntities().get(j)).getShapes().remove(i);
                    }else {
                        boolean notAnyPointHasSomethingCandidate=true;
                        // Example: points 3 and 4 with selectedIds {3} give false for point 3 and
                        // true for point 4. The shape is then a candidate, allPointsSelected turns
                        // false, and the link becomes a candidate too.
                        for(int l=((PointGroupItem)((SurveyEntity)survey.getEntities().get(j)).getShapes().get(i)).getPointCount()-1;l>=0;--l) {
                            ((ShapePoint)((PointGroupItem)((SurveyEntity)survey.getEntities().get(j)).getShapes().get(i)).getPoints().get(l)).setCandidate(!selectedIds.contains(((ShapePoint)((PointGroupItem)((SurveyEntity)survey.getEntities().get(j)).getShapes().get(i)).getPoints().get(l)).getPoint().getId()));
                            notAnyPointHasSomethingCandidate&=!((ShapePoint)((PointGroupItem)((SurveyEntity)survey.getEntities().get(j)).getShapes().get(i)).getPoints().get(l)).isCandidate();
                        }((PointGroupItem)((SurveyEntity)survey.getEntities().get(j)).getShapes().get(i)).setCandidate(!notAnyPointHasSomethingCandidate);
                        // allPointsSelected stays true only while every kept shape of this link
                        // has no candidate point.
                        allPointsSelected&=notAnyPointHasSomethingCandidate;
                    }
                }if(((SurveyEntity)survey.getEntities().get(j)).getShapeCount()==0) {
                    // No shapes with points left: remove candidate link
                    survey.getEntities().remove(j);
                }else {
                    ((SurveyEntity)survey.getEntities().get(j)).setCandidate(!allPointsSelected);
                    notAnyShapeHasSomethingCandidate&=allPointsSelected;
                }
                notAnyObShapeHasSomethingCandidate&=notAnyShapeHasSomethingCandidate;
            }

            // The survey is a candidate when any kept subsurvey or any kept link still offers a
            // point.
            survey.setCandidate(!(notAnyObSubsurveyHasSomethingCandidate&&notAnyObShapeHasSomethingCandidate));

        }

        @Override
        public Survey doInBackground(Shape... params) {

            shape=params[0];

            // Three cases return null: a null shape, a shape of type 0, and a type-1 shape that
            // already has exactly one point. The last check queries that shape's points before any
            // tree is built.
            if(shape==null) {
                Log.e("MobileTopographerGIS","DataManager getCandidatePoints_AT doInBackground(): {"+tag+"} Cannot get the candidatePoints of a null shape. ABORTED!");
                return null;

            }else if(shape.getType()==0) {
                Log.e("MobileTopographerGIS","DataManager getCandidatePoints_AT doInBackground(): {"+tag+"} Cannot get the candidatePoints of an SHAPE_UNKNOWN shape. ABORTED!");
                return null;

            }else if(shape.getType()==1&&DataSourceCommon.loadPointsOfShape(database,shape.getId()).size()==1) {
                Log.e("MobileTopographerGIS","DataManager getCandidatePoints_AT doInBackground(): {"+tag+"} Cannot get the candidatePoints of an SHAPE_POINTSHAPE which already have one point. ABORTED!");
                return null;

            }else {

                final ArrayList<SurveyUnit> surveyRecords=new ArrayList<SurveyUnit>();
                final Survey candidatePoints=new Survey();

                // If the target shape is found in no survey, selectedIds stays empty and every
                // point in the tree remains a candidate.
                DataSourceCommon.fillSurveyList(database,surveyRecords,null);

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
         * Loads the entities, the shapes of each entity and the points of every shape, then
         * recurses into subsurveys, so the whole tree down to points is in memory before
         * filtering. The target shape's point ids are recorded only from its first occurrence,
         * guarded by size()==0.
         */
        public void collectCandidatePointIds(Survey survey) {

            survey.setEntities(DataSourceCommon.loadEntitiesOfSurvey(database,survey.getSurveyUnit().getId(),true));

            for(SurveyEntity link:(ArrayList<SurveyEntity>)survey.getEntities()) {
                link.setShapes(DataSourceCommon.loadShapesOfEntity(database,link.getEntity().getId()));
                for(PointGroupItem pointgroupitem:(ArrayList<PointGroupItem>)link.getShapes()) {

                    pointgroupitem.setPoints(DataSourceCommon.loadPointsOfShape(database,pointgroupitem.getShape().getId()));

                    // Store the ids of the points already on this shape
                    if(pointgroupitem.getShape().getId()==shape.getId()&&selectedIds.size()==0) {

                        for(ShapePoint shapepoint:(ArrayList<ShapePoint>)pointgroupitem.getPoints()) {
                            selectedIds.add(shapepoint.getPoint().getId());
                        }
                    }
                }
            }

            survey.setSubsurveys(DataSourceCommon.loadSubsurveyEntries(database,survey.getSurveyUnit().getId()));
            for(Survey subsurvey:(ArrayList<Survey>)survey.getSubsurveys())
                collectCandidatePointIds(subsurvey);

        }

        @Override
        public void onPostExecute(final Survey newCandidatePoints) {

            super.onPostExecute(newCandidatePoints);

            // The shape field is the one set in doInBackground and is null when execute received
            // null.
            DataManager.notifyCandidatePoints(DataManager.this,surveyId,shape,newCandidatePoints,tag);

        }

    }

    /**
     * Builds the survey tree with each survey's areas and records the areas already in the target
     * survey. It then drops empty branches, puts every area on the root, and flags each area as a
     * candidate unless the target already has it.
     */
    public class CandidateAreasTask extends AsyncTask <SurveyUnit,Void,Survey> {

        public final long surveyId;
        public final String tag;
        public SurveyUnit survey;

        /**
         * Area ids already in the target survey. collectAreaIds fills this list and filterAreas
         * reads it.
         */
        public final ArrayList<Long> selectedIds=new ArrayList<Long>();

        public CandidateAreasTask(final long surveyId,final String tag)
        {

            this.surveyId=surveyId;
            this.tag=tag;

        }

        @Override
        public Survey doInBackground(SurveyUnit... params) {

            // The target survey. collectAreaIds compares the id of each visited survey with this
            // one's.
            survey=params[0];

            if(survey==null) {
                Log.e("MobileTopographerGIS","DataManager getCandidateAreas_AT doInBackground(): {"+tag+"} Cannot get the candidateAreas of a null survey. ABORTED!");
                return null;
            }else {

                final ArrayList<SurveyUnit> surveyRecords=new ArrayList<SurveyUnit>();
                final Survey candidateAreas=new Survey();

                // The root starts out as a candidate, but filterAreas later recomputes its flag
                // from what lies beneath it.
                candidateAreas.setCandidate(true);
                DataSourceCommon.fillSurveyList(database,surveyRecords,null);

                for(SurveyUnit surveyRecord:surveyRecords)
                    candidateAreas.getSubsurveys().add(new Survey(surveyRecord,null,null,null,true));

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

                // Pruning runs before the root's plans are replaced, so the root itself is never
                // checked for emptiness. Filtering runs last, so the areas loaded onto the root
                // are flagged as well.
                return candidateAreas;
            
            }
        }

        /**
         * A forward loop that steps i back after each removal, so the element moved into slot i is
         * not skipped. Each child is pruned first, then removed if it has no plans and
         * getNestedCount() returns 0. Example: children [A,B] with A empty: A is removed, i goes
         * back to 0, and B is checked next.
         */
        public void removeEmptyNodes(Survey survey) {

            for(int i=0;i<survey.getSubsurveys().size();++i) {
                removeEmptyNodes((Survey)survey.getSubsurveys().get(i));
                if(((Survey)survey.getSubsurveys().get(i)).getPlanCount()==0&&((Survey)survey.getSubsurveys().get(i)).getNestedCount()==0) {
                    survey.getSubsurveys().remove(i);
                    --i;
                }
            }

        }

        /**
         * Loads the detailed areas of each survey and recurses into its subsurveys. Area ids are
         * recorded from the first survey whose id matches the target's, while selectedIds is still
         * empty.
         */
        public void collectAreaIds(Survey survey) {

            survey.setPlans(DataSourceCommon.loadAreasOfSurveyDetailed(database,survey.getSurveyUnit().getId(),true));

            // If the main survey has anything in it, then remember their ids (already added)
            if(survey.getSurveyUnit().getId()==this.survey.getId()&&selectedIds.size()==0) {
                for(SurveyPlan surveyplan:(ArrayList<SurveyPlan>)survey.getPlans()) {
                    selectedIds.add(surveyplan.getArea().getId());
                }
            }

            survey.setSubsurveys(DataSourceCommon.loadSubsurveyEntries(database,survey.getSurveyUnit().getId()));
            for(Survey subsurvey:(ArrayList<Survey>)survey.getSubsurveys())
                collectAreaIds(subsurvey);

        }
        
        /**
         * Replaces the root's plans with the list that loadAllAreas returns for the given flag. No
         * candidate flag is set directly here.
         */
        public void setCandidateFlag(Survey root,boolean flag) {

            ((Survey)root).setPlans(DataSourceCommon.loadAllAreas(database,flag));

        }

        /**
         * Recurses first, so each subsurvey's flag is final before it is read. A plan is a
         * candidate when its area id is not in selectedIds, and a survey is a candidate if any
         * subsurvey or plan is. Example: root plans for areas 10 and 11 with selectedIds {10} give
         * false and true, so the root is a candidate.
         */
        public void filterAreas(Survey survey) {
            
            boolean notAnyAreaHasSomething=true;
            
            // For obsurveys
            for(Survey subsurvey:(ArrayList<Survey>)survey.getSubsurveys()) {
                filterAreas(subsurvey);
                notAnyAreaHasSomething&=(!subsurvey.isCandidate());
            }
            
            // For plans
            for(SurveyPlan surveyplan:(ArrayList<SurveyPlan>)survey.getPlans()) {
                surveyplan.setCandidate(!selectedIds.contains(surveyplan.getArea().getId()));
                notAnyAreaHasSomething&=!surveyplan.isCandidate();
            }
            
            survey.setCandidate(!notAnyAreaHasSomething);
            
        }

        @Override
        public void onPostExecute(final Survey newCandidateAreas) {

            super.onPostExecute(newCandidateAreas);

            // The survey passed on is the target record from doInBackground, not the built tree.
            DataManager.notifyCandidateAreas(DataManager.this,surveyId,survey,newCandidateAreas,tag);

        }

    }
    
    /**
     * Loads the points of one shape into a PointGroupItem kept in the points field. The field
     * stays null when the shape is null, and that null is passed on with the null result.
     */
    public class PointsOfShapeTask extends AsyncTask <Shape,Void,Shape> {

        public PointGroupItem points=null;
        public long shapeId;
        public String tag;

        public PointsOfShapeTask(final long shapeId,final String tag)
        {

            this.shapeId=shapeId;
            this.tag=tag;

        }

        @Override
        public Shape doInBackground(final Shape... params) {

            final Shape shape=params[0];

            if(shape==null) {
                Log.e("MobileTopographerGIS","DataManager getPointsOfShape_AT doInBackground(): {"+tag+"} Cannot get the points of a null shape. ABORTED!");
                return null;
            }else {
                // The item starts with an empty list and -1 values, then its point list is
                // replaced by the one loaded from the database.
                points=new PointGroupItem(shape,new ArrayList<ShapePoint>(),-1,-1,false);
                points.setPoints(DataSourceCommon.loadPointsOfShape(database,shape.getId()));
                return shape;
            }
        }

        @Override
        public void onPostExecute(final Shape shape) {

            super.onPostExecute(shape);

            // shapeId comes from the constructor and is passed on even when shape is null.
            DataManager.notifyPointsOfShape(DataManager.this,shapeId,shape,points,tag);

        }

    }

    /**
     * Loads the shapes of one entity into a SurveyEntity kept in entityShapes. The field stays
     * null when the entity is null.
     */
    public class ShapesOfEntityTask extends AsyncTask <Entity,Void,Entity> {

        public SurveyEntity entityShapes=null;
        public long entityId;
        public String tag;

        public ShapesOfEntityTask(final long entityId,final String tag)
        {

            this.entityId=entityId;
            this.tag=tag;

        }

        @Override
        public Entity doInBackground(final Entity... params) {

            final Entity entity=params[0];

            if(entity==null) {
                Log.e("MobileTopographerGIS","DataManager getShapesOfEntity_AT doInBackground(): {"+tag+"} Cannot get the shapes of a null entity. ABORTED!");
                return null;
            }else {
                // The holder starts with an empty shape list and -1 values, and setShapes then
                // replaces the list with the loaded shapes.
                entityShapes=new SurveyEntity(entity,new ArrayList<PointGroupItem>(),-1,-1,-1,-1,false);
                entityShapes.setShapes(DataSourceCommon.loadShapesOfEntity(database,entity.getId()));
                return entity;
            }
        }

        @Override
        public void onPostExecute(final Entity entity) {

            super.onPostExecute(entity);

            // entityId comes from the constructor, so it reaches the receiver even when the entity
            // result is null.
            DataManager.notifyShapesOfEntity(DataManager.this,entityId,entity,entityShapes,tag);

        }

    }

    /**
     * Rebuilds one route's summary in place, using the database passed in rather than the manager's.
     * Nothing is returned. items, flags and index are handed unchanged to the listener, so the
     * caller can tell which route finished.
     */
    public class UpdateRecordTask extends AsyncTask <Route,Void,Void> {

        public long entityId;
        public ArrayList items;
        public SQLiteDatabase db;
        public boolean[] flags;
        public int index;
        public String tag;

        public UpdateRecordTask(final long entityId,final ArrayList items,final SQLiteDatabase db,
                                final boolean[] flags,final int index,final String tag)
        {

            this.entityId=entityId;
            this.items=items;

            this.db=db;
            this.flags=flags;
            this.index=index;

            this.tag=tag;

        }

        @Override
        public Void doInBackground(final Route... params) {
            final Route route=params[0];
            // The summary is computed and stored on the worker thread, and onPostExecute runs
            // afterwards on the main thread. The notify call therefore always comes after the
            // summary is set.
            route.setSummary(DataSourceCommon.buildRouteSummary(db,route));
            return null;
        }

        @Override
        public void onPostExecute(final Void result) {

            super.onPostExecute(result);

            DataManager.notifyRouteSummaryBuilt(DataManager.this,entityId,items,flags,index,tag);

        }

    }

    /**
     * Counts the references to one record by its type and id, and reports the count together with
     * the record.
     */
    public class CountInstancesTask extends AsyncTask <Feature,Void,Feature> {

        public long entityId;
        public String tag;
        /**
         * Stays 0 when the record is null, because it is assigned only on the non-null path.
         */
        public long count;
        /**
         * Passed unchanged to the notify call; doInBackground does not read it.
         */
        public Feature survey;

        public CountInstancesTask(final long entityId,final Feature survey,
                                  final String tag) {

            this.entityId=entityId;
            this.survey=survey;
            this.tag=tag;

        }

        @Override
        public Feature doInBackground(final Feature... params) {

            final Feature item=params[0];

            if(item==null) {
                Log.e("MobileTopographerGIS","DataManager countInstances_AT doInBackground(): {"+tag+"} Cannot get the instances of a null record. ABORTED!");
                return null;
            }else {
                count=DataSourceCommon.countReferences(database,item.getType(),item.getId());

                return item;
            }
        }

        @Override
        public void onPostExecute(final Feature item) {

            super.onPostExecute(item);

            // count, the record and the survey given to the constructor all reach the receiver,
            // and on the null path the record is null and the count is 0.
            DataManager.notifyCountInstances(DataManager.this,entityId,survey,item,count,tag);

        }

    }

}
