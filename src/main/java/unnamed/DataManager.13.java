package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import com.velrinex.mobiletopographergis.R;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/*  The DataManager class provides access to the database through querying, adding, deleting and updating "records".
 *  Its actions run as tasks in a background thread (called "_AT", which means AsyncTask) and their results are
 *  passed on to the listeners. */

public class DataManager
{
    public boolean busy = false;
    /**
     * Iteration works on a snapshot, so adding or removing a listener while listeners are being
     * walked does not throw ConcurrentModificationException.
     */
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList<>();
    public final Context context;
    public DatabaseHelper helper;
    public SQLiteDatabase database;                            //Actual used database.
    public final Mutex lock = new Mutex();
    public boolean closed = false;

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
        public AddShapeTask(long _timestamp, Context _context, Entity _entity, PlacedEntity _shape, String _label) { timestamp = _timestamp; context = _context; entity = _entity; shape = _shape; shape.setEntity(_entity); label = _label; }
        @Override public Shape doInBackground(Shape... _parameter)
        {
            // Exactly one Shape must be passed to execute; with none, this index throws. The link
            // holds the same object that is returned.
            Shape result = _parameter[0]; this.shape.setShape(result);

            // The pre-check runs before beginTransaction, so this early return has no transaction
            // to end.
            if(!DbQueries.addShapePreCheck(getDatabase(DataManager.this), this.shape))
            {
                Log.e("MobileTopographerGIS", "DataManager addShape_AT doInBackground(): {"+label+"} Shape didn't pass preCheck. Addition ABORTED!");

                return null;
            }

            // From here on, every failure path calls endTransaction without
            // setTransactionSuccessful. SQLite then rolls back the position shift, the inserted
            // link and any survey stamps together, so nothing partial stays in the database.
            getDatabase(DataManager.this).beginTransaction();

            //get the shapes of the entity in the array
            ArrayList entity_shapes = new ArrayList();
            // The loaded count decides the shift below. With 4 shapes at positions 0..3 and a new
            // link at position 1, positions 1..3 move by +1 to 2..4, which frees slot 1. A
            // position of 4 or more only appends and shifts nothing.
            DbQueries.loadEntityShapes(getDatabase(DataManager.this), entity_shapes, (Entity)shape.getEntity());

            //if the inserted position is not the last, shift the positions of the entity onward by one
            if(this.shape.getPosition()<entity_shapes.size())
                if(!DbQueries.shiftEntityShapePositions(getDatabase(DataManager.this), this.entity, this.shape.getPosition(), entity_shapes.size()-1, +1))
                {
                    Log.e("MobileTopographerGIS", "DataManager addShape_AT doInBackground(): Error shifting shapes into entity from: "+this.shape.getPosition()+" to: "+(entity_shapes.size()-1)+" with: +1");

                    getDatabase(DataManager.this).endTransaction();
                    return null;
                }

            //store the shape in the database, attach it to the entity
            shape.setId(DbQueries.insertEntityShapeLink(getDatabase(DataManager.this), this.shape));
            // An id of -1 is treated as a failed insert. The shift already made is undone by the
            // rollback at endTransaction.
            if(shape.getId()==-1)
            {
                Log.e("MobileTopographerGIS", "DataManager addShape_AT doInBackground(): {"+label+"} Error adding shape to entity!");

                getDatabase(DataManager.this).endTransaction();
                return null;
            }

            //get a list of all the surveys that contain the specific entity now
            ArrayList surveys = DbQueries.loadSurveysOfEntity(getDatabase(DataManager.this), entity.getId());

            //set all of those surveys as modified
            SurveyUnit s;
            // Every survey holding the entity is stamped inside the same transaction, so a failure
            // on any one of them undoes the shape addition too. Each call reads the clock anew, so
            // the stamps can differ by a few milliseconds.
            for(int x=0; x<surveys.size(); ++x)
            {
                s = (SurveyUnit)surveys.get(x);
                if(!DbQueries.setSurveyModified(getDatabase(DataManager.this), s, System.currentTimeMillis()))
                {
                    Log.e("MobileTopographerGIS", "DataManager addShape_AT doInBackground(): {"+label+"} Cannot update modified field of the survey: "+s.getLabel()+"!");

                    getDatabase(DataManager.this).endTransaction();
                    return null;
                }
            }

            // setTransactionSuccessful must come before endTransaction, or ending the transaction
            // rolls it back instead of committing.
            getDatabase(DataManager.this).setTransactionSuccessful();
            getDatabase(DataManager.this).endTransaction();

            return result;
        }
        /**
         * Runs on the main thread. Listeners receive null when the background work aborted,
         * together with the link as it was prepared.
         */
        @Override public void onPostExecute(Shape _result)
        {
            super.onPostExecute(_result);
            notifyShapeAdded(DataManager.this, timestamp, _result, shape, label);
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
        public CreateShapeLinkcopyTask(long _timestamp, Context _context, Entity _entity, PlacedEntity _shape, String _label) { timestamp = _timestamp; context = _context; entity = _entity; shape = _shape; shape.setEntity(_entity); label = _label; }
        @Override public Shape doInBackground(Shape... _parameter)
        {
            //keep a reference of the base shape
            Shape base = _parameter[0];

            //create the linkcopy shape
            Shape linkcopy = new Shape(-1, base.getNotes(), base.getLabel()+" ("+context.getResources().getString(R.string.copy)+")", base.getIcon());
            // The copy keeps id -1 until insertShapeRecord assigns one. It is put on the link now
            // so the pre-check judges the copy.
            this.shape.setShape(linkcopy);

            //get the shapes of the entity in the array
            ArrayList entity_shapes = new ArrayList();
            // Loaded before the pre-check, which needs the current list. The transaction starts
            // only afterwards, so this read is outside it.
            DbQueries.loadEntityShapes(getDatabase(DataManager.this), entity_shapes, (Entity)this.shape.getEntity());

            if(!DbQueries.createShapePreCheck2(getDatabase(DataManager.this), entity_shapes, this.shape))
            {
                Log.e("MobileTopographerGIS", "DataManager createShapeLinkcopy_AT doInBackground(): {"+label+"} Linkcopy didn't pass preCheck. Creation ABORTED!");

                return null;
            }

            // Every failure below ends the transaction unmarked. This rolls back the shape record,
            // the copied points and the shift together.
            getDatabase(DataManager.this).beginTransaction();

            //store the shape in the database
            linkcopy.setId(DbQueries.insertShapeRecord(getDatabase(DataManager.this), linkcopy));
            if(linkcopy.getId()==-1)
            {
                Log.e("MobileTopographerGIS", "DataManager createShapeLinkcopy_AT doInBackground(): {"+label+"} Error creating new linkcopy record!");

                getDatabase(DataManager.this).endTransaction();
                return null;
            }

            //the temporary shape is ready to be linked
            this.shape.setShape(linkcopy);

            //at the point of the new linkcopy everything stands identical
            //link the new shape to the loaded collection of points
            if(!DbQueries.copyShapePoints(getDatabase(DataManager.this), base.getId(), linkcopy.getId()))
            {
                Log.e("MobileTopographerGIS", "DataManager createShapeLinkcopy_AT doInBackground(): {"+label+"} Error storing points to the new linkcopy!");

                getDatabase(DataManager.this).endTransaction();
                return null;
            }

            //if the inserted position is not the last, shift the positions of the entity onward by one
            if(this.shape.getPosition()<entity_shapes.size())
                if(!DbQueries.shiftEntityShapePositions(getDatabase(DataManager.this), this.entity, this.shape.getPosition(), entity_shapes.size()-1, +1))
                {
                    Log.e("MobileTopographerGIS", "DataManager createShapeLinkcopy_AT doInBackground(): Error shifting shapes into entity from: "+this.shape.getPosition()+" to: "+(entity_shapes.size()-1)+" with: +1");

                    getDatabase(DataManager.this).endTransaction();
                    return null;
                }

            //store the shape in the database, attach it to the entity
            this.shape.setId(DbQueries.insertEntityShapeLink(getDatabase(DataManager.this), this.shape));
            if(this.shape.getId()==-1)
            {
                Log.e("MobileTopographerGIS", "DataManager createShapeLinkcopy_AT doInBackground(): {"+label+"} Error adding shape to entity!");

                getDatabase(DataManager.this).endTransaction();
                return null;
            }

            getDatabase(DataManager.this).setTransactionSuccessful();
            getDatabase(DataManager.this).endTransaction();

            // Listeners get the new copy, not the base.
            return linkcopy;
        }
        @Override public void onPostExecute(Shape _result)
        {
            super.onPostExecute(_result);
            notifyShapeAdded(DataManager.this, timestamp, _result, shape, label);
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
        public CreateShapeFullcopyTask(long _timestamp, Context _context, Entity _entity, PlacedEntity _shape, String _label) { timestamp = _timestamp; context = _context; entity = _entity; shape = _shape; shape.setEntity(_entity); label = _label; }
        @Override public Shape doInBackground(Shape... _parameter)
        {
            //keep a reference of the base shape
            Shape base = _parameter[0];

            //create the fullcopy shape
            Shape fullcopy = new Shape(-1, base.getNotes(), base.getLabel()+" ("+context.getResources().getString(R.string.copy)+")", base.getIcon());
            this.shape.setShape(fullcopy);

            //get the shapes of the entity in the array
            ArrayList entity_shapes = new ArrayList();
            DbQueries.loadEntityShapes(getDatabase(DataManager.this), entity_shapes, (Entity)shape.getEntity());

            if(!DbQueries.createShapePreCheck2(getDatabase(DataManager.this), entity_shapes, this.shape))
            {
                Log.e("MobileTopographerGIS", "DataManager createShapeFullcopy_AT doInBackground(): {"+label+"} Fullcopy didn't pass preCheck. Creation ABORTED!");

                return null;
            }

            getDatabase(DataManager.this).beginTransaction();

            // Collects the file operations recorded while points are copied. A database rollback
            // cannot undo files, so after a failed copy this list is passed to
            // applyFileOperations.
            ArrayList files = new ArrayList();

            //store the shape in the database
            fullcopy.setId(DbQueries.insertShapeRecord(getDatabase(DataManager.this), fullcopy));
            if(fullcopy.getId()==-1)
            {
                Log.e("MobileTopographerGIS", "DataManager createShapeFullcopy_AT doInBackground(): {"+label+"} Error creating new fullcopy record!");

                getDatabase(DataManager.this).endTransaction();
                return null;
            }

            //the temporary shape is ready to be linked
            shape.setShape(fullcopy);

            //at the point of the new fullcopy everything stands identical
            //clone the points of the shape and attach them to the new shape
            if(!DbQueries.copyPointsOfShape(context, getDatabase(DataManager.this), base, fullcopy, files))
            {
                Log.e("MobileTopographerGIS", "DataManager createShapeFullcopy_AT doInBackground(): {"+label+"} Error copying points to the new fullcopy!");

                DbQueries.applyFileOperations(files);
                getDatabase(DataManager.this).endTransaction();
                return null;
            }

            //if the inserted position is not the last, shift the positions of the entity onward by one
            if(this.shape.getPosition()<entity_shapes.size())
                if(!DbQueries.shiftEntityShapePositions(getDatabase(DataManager.this), entity, this.shape.getPosition(), entity_shapes.size()-1, +1))
                {
                    Log.e("MobileTopographerGIS", "DataManager createShapeFullcopy_AT doInBackground(): Error shifting shapes into entity from: "+this.shape.getPosition()+" to: "+(entity_shapes.size()-1)+" with: +1");

                    DbQueries.applyFileOperations(files);
                    getDatabase(DataManager.this).endTransaction();
                    return null;
                }

            //store the shape in the database, attach it to the entity
            shape.setId(DbQueries.insertEntityShapeLink(getDatabase(DataManager.this), this.shape));
            if(shape.getId()==-1)
            {
                Log.e("MobileTopographerGIS", "DataManager createShapeFullcopy_AT doInBackground(): {"+label+"} Error adding shape to entity!");

                DbQueries.applyFileOperations(files);
                getDatabase(DataManager.this).endTransaction();
                return null;
            }

            getDatabase(DataManager.this).setTransactionSuccessful();
            getDatabase(DataManager.this).endTransaction();

            return fullcopy;
        }
        @Override public void onPostExecute(Shape _result)
        {
            super.onPostExecute(_result);
            notifyShapeAdded(DataManager.this, timestamp, _result, shape, label);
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
        public AddPointTask(long _timestamp, Context _context, Shape _shape, ShapePointLink _point, String _label) { timestamp = _timestamp; context = _context; shape = _shape; point = _point; point.setShape(_shape); label = _label; }
        @Override public Point2 doInBackground(Point2... _parameter)
        {
            // Exactly one Point3 must be passed to execute.
            Point2 result = _parameter[0];
            point.setPoint(result);

            if(!DbQueries.addPointPreCheck(getDatabase(DataManager.this), point))
            {
                Log.e("MobileTopographerGIS", "DataManager addPoint_AT doInBackground(): {"+label+"} Point didn't pass preCheck. Addition ABORTED!");

                return null;
            }

            getDatabase(DataManager.this).beginTransaction();

            //get the points of the shape in the array
            ArrayList shape_points = new ArrayList();
            // With 3 points at positions 0..2 and an insert at 0, positions 0..2 shift to 1..3. An
            // insert at 3 or beyond appends without shifting.
            DbQueries.loadShapePoints(getDatabase(DataManager.this), shape_points, (Shape)point.getShape());

            //if the inserted position is not the last, shift the positions of the shape onward by one
            if(point.getPosition()<shape_points.size())
                if(!DbQueries.shiftShapePointPositions(getDatabase(DataManager.this), shape, point.getPosition(), shape_points.size()-1, +1))
                {
                    Log.e("MobileTopographerGIS", "DataManager addPoint_AT doInBackground(): Error shifting points into shape from: "+point.getPosition()+" to: "+(shape_points.size()-1)+" with: +1");

                    getDatabase(DataManager.this).endTransaction();
                    return null;
                }

            //store the point in the database, attach it to the shape
            point.setId(DbQueries.insertShapePointLink(getDatabase(DataManager.this), point));
            if(point.getId()==-1)
            {
                Log.e("MobileTopographerGIS", "DataManager addPoint_AT doInBackground(): {"+label+"} Error adding point to shape!");

                getDatabase(DataManager.this).endTransaction();
                return null;
            }

            //get a list of all the surveys to which the specific shape belongs now
            ArrayList surveys = DbQueries.loadSurveysForShape(getDatabase(DataManager.this), shape.getId());

            //set all of those surveys as modified
            SurveyUnit s;
            // Every survey containing the shape is stamped inside the transaction, so one failed
            // stamp undoes the point addition.
            for(int x=0; x<surveys.size(); ++x)
            {
                s = (SurveyUnit)surveys.get(x);
                if(!DbQueries.setSurveyModified(getDatabase(DataManager.this), s, System.currentTimeMillis()))
                {
                    Log.e("MobileTopographerGIS", "DataManager addPoint_AT doInBackground(): {"+label+"} Cannot update modified field of the survey: "+s.getLabel()+"!");

                    getDatabase(DataManager.this).endTransaction();
                    return null;
                }
            }

            getDatabase(DataManager.this).setTransactionSuccessful();
            getDatabase(DataManager.this).endTransaction();

            return result;
        }
        @Override public void onPostExecute(Point2 _result)
        {
            super.onPostExecute(_result);
            notifyPointAdded(DataManager.this, timestamp, _result, point, label);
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
        public CreatePointFullcopyTask(long _timestamp, Context _context, Shape _shape, ShapePointLink _point, String _label) { timestamp = _timestamp; context = _context; shape = _shape; point = _point; point.setShape(_shape); label = _label; }
        @Override public Point2 doInBackground(Point2... _parameter)
        {
            //get the reference to the base point
            Point2 base = _parameter[0];

            //create the fullcopy point
            String newlabel = base.getLabel()+" ("+context.getResources().getString(R.string.copy)+")";
            // The picture is loaded from the base here, on the background thread. The copy keeps
            // id -1 until insertPointRecord assigns one.
            Point2 fullcopy = new Point2(-1, newlabel, base.getX(), base.getY(), base.getZ(), base.getLatitude(), base.getLongitude(), base.getEasting(), base.getNorthing(), base.getAltitude(), base.getTime(), base.getType(), base.getStyle(), context, base.loadPicture(context), base.getNotes());
            point.setPoint(fullcopy);

            //get the points of the shape in the array
            ArrayList shape_points = new ArrayList();
            DbQueries.loadShapePoints(getDatabase(DataManager.this), shape_points, (Shape)point.getShape());

            // The pre-check needs the loaded list, so the list is read first, outside the
            // transaction.
            if(!DbQueries.createPointPreCheck2(getDatabase(DataManager.this), shape_points, point))
            {
                Log.e("MobileTopographerGIS", "DataManager createPointFullcopy_AT doInBackground(): {"+label+"} Fullcopy didn't pass preCheck. Creation ABORTED!");

                return null;
            }

            getDatabase(DataManager.this).beginTransaction();

            // Collects the picture file written by storePictureOfPoint2. If that call fails, the
            // list goes to applyFileOperations, because the rollback reaches only database rows.
            ArrayList files = new ArrayList();

            //store the point in the database
            fullcopy.setId(DbQueries.insertPointRecord(getDatabase(DataManager.this), fullcopy));
            if(fullcopy.getId()==-1)
            {
                Log.e("MobileTopographerGIS", "DataManager createPointFullcopy_AT doInBackground(): {"+label+"} Error creating new fullcopy record!");

                getDatabase(DataManager.this).endTransaction();
                return null;
            }

            //the temporary point is ready to be linked
            point.setPoint(fullcopy);

            //store the matching picture file
            if(!DbQueries.storePictureOfPoint2(context, getDatabase(DataManager.this), files, fullcopy))
            {
                Log.e("MobileTopographerGIS", "DataManager createPointFullcopy_AT doInBackground(): {"+label+"} Error storing the picture file of the new point!");

                DbQueries.applyFileOperations(files);
                getDatabase(DataManager.this).endTransaction();
                return null;
            }

            //if the inserted position is not the last, shift the positions of the shape onward by one
            if(point.getPosition()<shape_points.size())
                if(!DbQueries.shiftShapePointPositions(getDatabase(DataManager.this), shape, point.getPosition(), shape_points.size()-1, +1))
                {
                    // The shift comes after the picture and record are stored. A failure here
                    // still rolls those rows back through endTransaction.
                    Log.e("MobileTopographerGIS", "DataManager createPointFullcopy_AT doInBackground(): Error shifting points into shape from: "+point.getPosition()+" to: "+(shape_points.size()-1)+" with: +1");

                    DbQueries.applyFileOperations(files);
                    getDatabase(DataManager.this).endTransaction();
                    return null;
                }

            //store the point in the database, attach it to the shape
            point.setId(DbQueries.insertShapePointLink(getDatabase(DataManager.this), point));
            if(point.getId()==-1)
            {
                Log.e("MobileTopographerGIS", "DataManager createPointFullcopy_AT doInBackground(): {"+label+"} Error adding shape to entity!");

                DbQueries.applyFileOperations(files);
                getDatabase(DataManager.this).endTransaction();
                return null;
            }

            getDatabase(DataManager.this).setTransactionSuccessful();
            getDatabase(DataManager.this).endTransaction();

            return fullcopy;
        }
        @Override public void onPostExecute(Point2 _result)
        {
            super.onPostExecute(_result);
            notifyPointAdded(DataManager.this, timestamp, _result, point, label);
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
        public AddAreaTask(long _timestamp, Context _context, SurveyUnit _survey, AreaStyle _area, String _label) { timestamp = _timestamp; context = _context; survey = _survey; area = _area; area.setSurvey(_survey); label = _label; }
        @Override public ArItem doInBackground(ArItem... _parameter)
        {
            ArItem result = _parameter[0];
            area.setArea(result);

            if(!DbQueries.addAreaPreCheck2(getDatabase(DataManager.this), area))
            {
                Log.e("MobileTopographerGIS", "DataManager addArea_AT doInBackground(): {"+label+"} Area didn't pass preCheck. Addition ABORTED!");

                return null;
            }

            getDatabase(DataManager.this).beginTransaction();

            area.setId(DbQueries.insertAreaSurveyLink(getDatabase(DataManager.this), area));
            if(area.getId()==-1)
            {
                Log.e("MobileTopographerGIS", "DataManager addArea_AT doInBackground(): {"+label+"} Error adding area to survey!");

                getDatabase(DataManager.this).endTransaction();
                return null;
            }

            //set the belonged survey as modified
            if(!DbQueries.setSurveyModified(getDatabase(DataManager.this), survey, System.currentTimeMillis()))
            {
                Log.e("MobileTopographerGIS", "DataManager addArea_AT doInBackground(): {"+label+"} Cannot update modified field of the survey!");

                getDatabase(DataManager.this).endTransaction();
                return null;
            }

            // Commits the link and the survey stamp together. A failure in either one left both
            // unwritten.
            getDatabase(DataManager.this).setTransactionSuccessful();
            getDatabase(DataManager.this).endTransaction();

            return result;
        }
        @Override public void onPostExecute(ArItem _result)
        {
            super.onPostExecute(_result);
            notifyAreaAdded(DataManager.this, timestamp, _result, area, label);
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
        public CreateAreaFullcopyTask(long _timestamp, Context _context, SurveyUnit _survey, AreaStyle _area, String _label) { timestamp = _timestamp; context = _context; survey = _survey; area = _area; area.setSurvey(_survey); label = _label; }
        @Override public ArItem doInBackground(ArItem... _parameter)
        {
            //get a reference to the base area
            ArItem base = _parameter[0];

            //create the fullcopy area
            ArItem fullcopy = new ArItem(-1, base.getLabel()+" ("+context.getResources().getString(R.string.copy)+")", base.getNotes(), context, base.loadIconBitmap(context), base.getPrefMonth(), base.getPrefStep());
            // The copy keeps id -1 until insertAreaRecord assigns one. Its icon bitmap is loaded
            // from the base on the background thread.
            area.setArea(fullcopy);

            // This pre-check takes only the link and no database. It runs before the transaction.
            if(!DbQueries.createAreaPreCheck2(area))
            {
                Log.e("MobileTopographerGIS", "DataManager createAreaFullcopy_AT doInBackground(): {"+label+"} Fullcopy didn't pass preCheck. Creation ABORTED!");

                return null;
            }

            getDatabase(DataManager.this).beginTransaction();

            ArrayList files = new ArrayList();

            //store the area in the database
            fullcopy.setId(DbQueries.insertAreaRecord(getDatabase(DataManager.this), fullcopy));
            if(fullcopy.getId()==-1)
            {
                Log.e("MobileTopographerGIS", "DataManager createAreaFullcopy_AT doInBackground(): {"+label+"} Error creating new fullcopy record!");

                getDatabase(DataManager.this).endTransaction();
                return null;
            }

            //the temporary area is ready to be linked
            area.setArea(fullcopy);

            //at the point of the new fullcopy everything stands identical
            //clone the points of the area and attach them to the new area
            if(!DbQueries.copyMeaspointsOfArea(getDatabase(DataManager.this), base, fullcopy))
            {
                Log.e("MobileTopographerGIS", "DataManager createAreaFullcopy_AT doInBackground(): {"+label+"} Error copying measpoints to the new fullcopy!");

                DbQueries.applyFileOperations(files);
                getDatabase(DataManager.this).endTransaction();
                return null;
            }
            if(!DbQueries.copyRefpointsOfArea(getDatabase(DataManager.this), base, fullcopy))
            {
                Log.e("MobileTopographerGIS", "DataManager createAreaFullcopy_AT doInBackground(): {"+label+"} Error copying refpoints to the new fullcopy!");

                DbQueries.applyFileOperations(files);
                getDatabase(DataManager.this).endTransaction();
                return null;
            }
            if(!DbQueries.copyFacesOfArea(getDatabase(DataManager.this), base, fullcopy))
            {
                Log.e("MobileTopographerGIS", "DataManager createAreaFullcopy_AT doInBackground(): {"+label+"} Error copying faces to the new fullcopy!");

                DbQueries.applyFileOperations(files);
                getDatabase(DataManager.this).endTransaction();
                return null;
            }
            if(!DbQueries.copyContoursOfArea(getDatabase(DataManager.this), base, fullcopy))
            {
                Log.e("MobileTopographerGIS", "DataManager createAreaFullcopy_AT doInBackground(): {"+label+"} Error copying contours to the new fullcopy!");

                DbQueries.applyFileOperations(files);
                getDatabase(DataManager.this).endTransaction();
                return null;
            }

            //store the area in the database, attach it to the survey
            area.setId(DbQueries.insertAreaSurveyLink(getDatabase(DataManager.this), area));
            if(area.getId()==-1)
            {
                Log.e("MobileTopographerGIS", "DataManager createAreaFullcopy_AT doInBackground(): {"+label+"} Error adding area to survey!");

                getDatabase(DataManager.this).endTransaction();
                return null;
            }

            getDatabase(DataManager.this).setTransactionSuccessful();
            getDatabase(DataManager.this).endTransaction();

            return fullcopy;
        }
        @Override public void onPostExecute(ArItem _result)
        {
            super.onPostExecute(_result);
            notifyAreaAdded(DataManager.this, timestamp, _result, area, label);
        }
    }

    /***************************************
     *******************TOOLS***************
     ***************************************/
    public class CountInstancesTask extends AsyncTask<Feature, Void, Feature>
    {
        /**
         * The count travels in a field because the task's result type is the Record itself.
         * doInBackground writes it and onPostExecute reads it; AsyncTask runs these two in order.
         * The count stays 0 when the record is null.
         */
        public long instanceCount, count;
        public Feature survey;
        public String tag;
        /**
         * instanceCount and survey are passed unchanged to the listeners along with the count.
         */
        public CountInstancesTask(long _instanceCount, Feature _survey, String _tag) { instanceCount = _instanceCount; survey = _survey; tag = _tag; }
        @Override public Feature doInBackground(Feature... _parameter)
        {
            //with this task the result is actually a "complex" datatype made of 2 "simple" ones
            Feature result = _parameter[0];
            if(result==null)
            {
                Log.e("MobileTopographerGIS", "DataManager countInstances_AT doInBackground(): {"+tag+"} Cannot get the instances of a null record. ABORTED!");

                return null;
            }

            // Counts references to the record by its type and id. No transaction is opened,
            // because this only reads.
            count = DbQueries.countReferences(getDatabase(DataManager.this), result.getType(), result.getId());

            return result;
        }
        @Override public void onPostExecute(Feature _result)
        {
            super.onPostExecute(_result);
            // A null result reaches the listeners with a count of 0 when no record was given.
            notifyInstancesCounted(DataManager.this, instanceCount, survey, _result, count, tag);
        }
    }
}
