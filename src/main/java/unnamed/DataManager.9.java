package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import com.velrinex.mobiletopographergis.R;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Manages the database records of the app. The background tasks here count, create, copy
 * and remove surveys, subsurveys, areas, points, measpoints and refpoints.
 */
public class DataManager {
  public boolean closed = false;
  /**
   * CopyOnWriteArrayList iterators work on a snapshot, so listeners may be added or removed while
   * a notification loop runs over the list.
   */
  public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList<>();
  public final DatabaseLock lock = new DatabaseLock();
  public boolean busy = false;
  public final Context context;
  public GisDatabaseHelper helper;

  /**
   *Counts the references to a record in the background and forwards the result to the listeners.
   */
  public class CountInstancesTask extends AsyncTask {
    public long time;
    public ResourceBaseDao survey;
    public long count;
    public String tag;

    public CountInstancesTask(long referenceTime, ResourceBaseDao recordOwner, String tag) {
      this.time = referenceTime;
      this.survey = recordOwner;
      this.tag = tag;
    }
    public ResourceBaseDao countInstances(ResourceBaseDao... selectedRecords) {
      ResourceBaseDao surveyRecord = selectedRecords[0];
      // A null record ends the task early. Listeners then get a null record and a count of 0.
      if(surveyRecord == null) {
        Log.e("MobileTopographerGIS", "DataManager countInstances_AT doInBackground(): {"+tag+"} Cannot get the instances of a null record. ABORTED!");
        return null;
      }
      // count is a field so onPostExecute can pass it on. AsyncTask runs onPostExecute after
      // doInBackground, so the value is set by then.
      count = DataSourceCommon.countReferences(getDatabase(DataManager.this),
          surveyRecord.getRecordType(), surveyRecord.getId());
      return surveyRecord;
    }

      @SuppressWarnings("unchecked")
      @Override //From android.os.AsyncTask
      public Object doInBackground(Object[] values) {
        // The cast needs the caller to pass an actual ResourceBaseDao[]. An Object[] built from
        // varargs fails with ClassCastException. The same holds for the casts in the other tasks.
        return countInstances((ResourceBaseDao[]) values);
      }

      @SuppressWarnings("unchecked")
      @Override
      public void onPostExecute(Object result) {
        // Runs on the main thread. result is null when the background step aborted, and that null
        // is passed on to the listeners.
        deliverCount((ResourceBaseDao) result);
      }

    public void deliverCount(ResourceBaseDao surveyRecord) {
      super.onPostExecute(surveyRecord);
      // time, survey and tag are passed back unchanged, so listeners can match the result to their
      // request.
      notifyCountResult(DataManager.this, time, survey, surveyRecord, count, tag); }
  } //-inner class CountInstancesTask

  /**
   *Creates a new point and inserts it into a shape at the position of the link.
   */
  public class CreatePointTask extends AsyncTask {
    public long time;
    public Context context;
    public Shape shape;
    public ShapePointLink pointList;
    public String tag;

    public CreatePointTask(long laps, Context context, Shape shape, ShapePointLink pointlist, String tag) {
      this.time = laps;
      this.context = context;
      this.shape = shape;
      this.pointList = pointlist;
      // The shape is set here because createPoint reads it back through pointList.getShape() to
      // load the existing points.
      pointList.setShape(shape);
      this.tag = tag;
    }

    /**
     * Returns the new point with its id, or null when the pre-check, an insert, the picture step
     * or the shift fails.
     */
    public Point2 createPoint(Point2... points) {
      Point2 pending = points[0];
      // The link must carry the new point before the pre-check, which receives the link.
      pointList.setPoint(pending);
      ArrayList pointListMem = new ArrayList<>();
      // The current points are loaded before the pre-check because the check and the shift bounds
      // both use this list. Its size has to match the stored sequence.
      DataSourceCommon.loadShapePoints(getDatabase(DataManager.this), pointListMem, (Shape) pointList.getShape());
      if(!DataSourceCommon.createPointPreCheck2(getDatabase(DataManager.this), pointListMem, pointList)) {
        Log.e("MobileTopographerGIS", "DataManager createPoint_AT doInBackground(): {"+tag+"} Point didn't pass preCheck. Creation ABORTED!");
        return null;
      }
      getDatabase(DataManager.this).beginTransaction(); //Start our part of the transaction
      ArrayList lostPictures = new ArrayList<>();

      //Insert point record:
      pending.setId(DataSourceCommon.insertPointRecord(getDatabase(DataManager.this), pending));
      // insertPointRecord gives -1L on failure. This transaction part then ends without
      // setTransactionSuccessful, so it is not marked successful.
      if(pending.getId() == -1L) {
        Log.e("MobileTopographerGIS", "DataManager createPoint_AT doInBackground(): {"+tag+"} Error creating new point record!");
        getDatabase(DataManager.this).endTransaction();
        return null;
      }

      //Store picture file:
      if(!DataSourceCommon.storePictureOfPoint2(context, getDatabase(DataManager.this), lostPictures, pending)) {
        Log.e("MobileTopographerGIS", "DataManager createPoint_AT doInBackground(): {"+tag+"} Error storing the picture file of the new point!");
        // The picture step can touch files, which the database transaction does not cover. The
        // collected file operations are applied before leaving.
        DataSourceCommon.applyFileOperations(lostPictures);
        getDatabase(DataManager.this).endTransaction();
        return null;
      }

      //Shift points of shape to insert a new point:
      if(pointList.getPosition() < pointListMem.size()) {
        if(!DataSourceCommon.shiftShapePointPositions(getDatabase(DataManager.this), shape, pointList.getPosition(), pointListMem.size()-1, 1)) {
          Log.e("MobileTopographerGIS", "DataManager createPoint_AT doInBackground(): {"+tag+"} Error shifting points into shape from: "
              +pointList.getPosition()+" to: "
              +(pointListMem.size()-1)+" with: +1");
          DataSourceCommon.applyFileOperations(lostPictures);
          getDatabase(DataManager.this).endTransaction();
          return null;
        }
      }
      //Insert new point into shape:
      pointList.setLinkId(DataSourceCommon.insertShapePointLink(getDatabase(DataManager.this), pointList));
      // A failed link insert also applies the collected file operations, since the picture step
      // may already have touched files.
      if(pointList.getLinkId() == -1L) {
        Log.e("MobileTopographerGIS", "DataManager createPoint_AT doInBackground(): {"+tag+"} Error adding new point to shape!");
        DataSourceCommon.applyFileOperations(lostPictures);
        getDatabase(DataManager.this).endTransaction();
        return null;
      }

      //--safe point
      //  - new point is created and inserted into point sequence of the shape
      getDatabase(DataManager.this).setTransactionSuccessful();
      getDatabase(DataManager.this).endTransaction(); //Leave designated part of the transaction

      return pending;
      }

      @SuppressWarnings("unchecked")
      @Override //From android.os.AsyncTask
      public Object doInBackground(Object[] values) {
        return createPoint((Point2[]) values);
      }

      @SuppressWarnings("unchecked")
      @Override
      public void onPostExecute(Object result) {
        deliverResult((Point2)result);
      }

    public void deliverResult(Point2 pending) {
      super.onPostExecute(pending);
      // time and tag are passed back unchanged with the point and its link.
      notifyPointAdded(DataManager.this, time, pending, pointList, tag); }
  } //-inner class CreatePointTask

  /**
   *Adds a subsurvey connection in the background.
   */
  public class AddSubsurveyTask extends AsyncTask {
    public long time;
    public Context context;
    public SurveyUnit survey;
    public SurveyItem subsurvey;
    public String tag;

    public AddSubsurveyTask(long laps, Context context, SurveyUnit base, SurveyItem link, String tag) {
      this.time = laps;
      this.context = context;
      this.survey = base;
      this.subsurvey = link;
      // The parent survey is set on the link at construction, before the task runs.
      subsurvey.setSurvey(survey);
      this.tag = tag;
    }

    /**
     * Returns the linked survey, or null when the pre-check or a database step fails. The link id
     * is set on the shared subsurvey object.
     */
    public SurveyUnit addSubsurvey(SurveyUnit... platformSurvey) {
      SurveyUnit linkedSurvey = platformSurvey[0];
      subsurvey.setSubsurvey(linkedSurvey);
      if(!DataSourceCommon.addSubsurveyPreCheck2(getDatabase(DataManager.this), subsurvey)) {
        Log.e("MobileTopographerGIS", "DataManager addSubsurvey_AT doInBackground(): {"+tag+"} Subsurvey didn't pass preCheck. Addition ABORTED!");
        return null;
      }
      getDatabase(DataManager.this).beginTransaction(); //Start our part of the transaction

      //Add subsurvey to survey:
      subsurvey.setLinkId(DataSourceCommon.insertSubsurveyLink(getDatabase(DataManager.this), survey, linkedSurvey));
      // insertSubsurveyLink gives -1L on failure. Nothing is marked successful yet, so this part
      // is not committed.
      if(subsurvey.getLinkId() == -1L) {
        Log.e("MobileTopographerGIS", "DataManager addSubsurvey_AT doInBackground(): {"+tag+"} Error adding subsurvey to survey!");
        getDatabase(DataManager.this).endTransaction();
        return null;
      }
      
      //Set modified:
      if(!DataSourceCommon.setSurveyModified(getDatabase(DataManager.this), survey, System.currentTimeMillis())) {
        Log.e("MobileTopographerGIS", "DataManager addSubsurvey_AT doInBackground(): {"+tag+"} Cannot update modified field of the survey!!");
        getDatabase(DataManager.this).endTransaction();
        return null;
      }

      //--safe point
      //  - new subsurvey is created and added
      //  - modified field of survey is changed
      getDatabase(DataManager.this).setTransactionSuccessful();
      getDatabase(DataManager.this).endTransaction(); //Leave designated part of the transaction

      return linkedSurvey;
    }

      @SuppressWarnings("unchecked")
      @Override //From android.os.AsyncTask
      public Object doInBackground(Object[] values) {
        return addSubsurvey((SurveyUnit[]) values);
      }

      @SuppressWarnings("unchecked")
      @Override
      public void onPostExecute(Object result) {
        deliverResult((SurveyUnit)result);
      }

    public void deliverResult(SurveyUnit linkedSurvey) {
      super.onPostExecute(linkedSurvey);
      notifySubsurveyAdded(DataManager.this, time, linkedSurvey, subsurvey, tag); }
  } //-inner class AddSubsurveyTask

  /**
   *Creates a linkcopy of a survey and links the entities, subsurveys and areas of the original to it.
   */
  public class CreateLinkcopyTask extends AsyncTask {
    public long time;
    public Context context;
    public SurveyUnit survey;
    public SurveyItem subsurvey;
    public String tag;

    public CreateLinkcopyTask(long laps, Context context, SurveyUnit base, SurveyItem link, String tag) {
      this.time = laps;
      this.context = context;
      this.survey = base;
      this.subsurvey = link;
      subsurvey.setSurvey(survey);
      this.tag = tag;
    }

    /**
     * Returns the new survey record, or null on any failed step. Entities, subsurveys and areas
     * are linked by id from the original.
     */
    public SurveyUnit createLinkcopy(SurveyUnit... realsurvey) {
      SurveyUnit linkcopy = realsurvey[0];

      //Create the linked (subsurvey) record:
      linkcopy = new SurveyUnit(-1L,
          linkcopy.getLabel()+" ("+context.getResources().getString(R.string.copy)+")",
          context, linkcopy.getIcon(context),
          0L, 0L, linkcopy.getNotes());
      // subsurvey points at the new record before the pre-check. Listeners therefore receive the
      // link to the copy, even when creation aborts.
      subsurvey.setSubsurvey(linkcopy);
      if(!DataSourceCommon.createSurveyPreCheck2(linkcopy)) {
        Log.e("MobileTopographerGIS", "DataManager createSubsurveyLinkcopy_AT doInBackground(): {"+tag+"} Linkcopy didn't pass preCheck. Creation ABORTED!");
        return null;
      }
      getDatabase(DataManager.this).beginTransaction(); //Start our part of the transaction
      ArrayList lostIcons = new ArrayList<>();

      //Create new linkcopy record:
      linkcopy.setId(DataSourceCommon.insertSurveyRecord(getDatabase(DataManager.this), linkcopy));
      if(linkcopy.getId() == -1L) {
        Log.e("MobileTopographerGIS", "DataManager createSubsurveyLinkcopy_AT doInBackground(): {"+tag+"} Error creating new linkcopy record!");
        getDatabase(DataManager.this).endTransaction();
        return null;
      }

      //Store icon file:
      if(!DataSourceCommon.storeIconOfSurvey2(context, getDatabase(DataManager.this), lostIcons, linkcopy)) {
        Log.e("MobileTopographerGIS", "DataManager createSubsurveyLinkcopy_AT doInBackground(): {"+tag+"} Error storing the icon file of the new linkcopy!");
        // The icon step may have queued file operations, so they are applied before leaving.
        DataSourceCommon.applyFileOperations(lostIcons);
        getDatabase(DataManager.this).endTransaction();
        return null;
      }

      //Store all entities belonging to the original survey into the new linkcopy:
      if(!DataSourceCommon.copySurveyEntities(getDatabase(DataManager.this), realsurvey[0].getId(), linkcopy.getId())) {
        Log.e("MobileTopographerGIS", "DataManager createSubsurveyLinkcopy_AT doInBackground(): {"+tag+"} Error storing entities to the new linkcopy!");
        DataSourceCommon.applyFileOperations(lostIcons);
        getDatabase(DataManager.this).endTransaction();
        return null;
      }

      //Store all subsurveys of the original survey into the new linkcopy:
      if(!DataSourceCommon.copySubsurveys(getDatabase(DataManager.this), realsurvey[0].getId(), linkcopy.getId())) {
        Log.e("MobileTopographerGIS", "DataManager createSubsurveyLinkcopy_AT doInBackground(): {"+tag+"} Error storing subsurveys to the new linkcopy!");
        DataSourceCommon.applyFileOperations(lostIcons);
        getDatabase(DataManager.this).endTransaction();
        return null;
      }

      //Store all areas of the original survey into the new linkcopy:
      if(!DataSourceCommon.copySurveyAreas(getDatabase(DataManager.this), realsurvey[0].getId(), linkcopy.getId())) {
        Log.e("MobileTopographerGIS", "DataManager createSubsurveyLinkcopy_AT doInBackground(): {"+tag+"} Error storing areas to the new linkcopy!");
        DataSourceCommon.applyFileOperations(lostIcons);
        getDatabase(DataManager.this).endTransaction();
        return null;
      }

      //--safe point
      //  - new linkcopy is created with the entities, subsurveys and areas of the original
      getDatabase(DataManager.this).setTransactionSuccessful();
      getDatabase(DataManager.this).endTransaction(); //Leave designated part of the transaction

      return linkcopy;
      }

      @SuppressWarnings("unchecked")
      @Override //From android.os.AsyncTask
      public Object doInBackground(Object[] values) {
        return createLinkcopy((SurveyUnit[]) values);
      }

      @SuppressWarnings("unchecked")
      @Override
      public void onPostExecute(Object result) {
        deliverResult((SurveyUnit)result);
      }

    public void deliverResult(SurveyUnit linkcopy) {
      super.onPostExecute(linkcopy);
      notifySubsurveyCopied(DataManager.this, time, linkcopy, subsurvey, tag); }
  } //-inner class CreateLinkcopyTask

  /**
   *Creates a fullcopy of a survey, with copies of the entities of the original.
   */
  public class CreateFullcopyTask extends AsyncTask {
    public long time;
    public Context context;
    public SurveyUnit survey;
    public SurveyItem subsurvey;
    public String tag;

    public CreateFullcopyTask(long laps, Context context, SurveyUnit base, SurveyItem link, String tag) {
      this.time = laps;
      this.context = context;
      this.survey = base;
      this.subsurvey = link;
      subsurvey.setSurvey(survey);
      this.tag = tag;
    }

    /**
     * Returns the new survey record, or null on any failed step. The original survey object is not
     * changed here.
     */
    public SurveyUnit createFullcopy(SurveyUnit... realsurvey) {
      SurveyUnit fullcopy = realsurvey[0];

      //Create the linked (subsurvey) record:
      fullcopy = new SurveyUnit(-1L,
          fullcopy.getLabel()+" ("+context.getResources().getString(R.string.copy)+")",
          context, fullcopy.getIcon(context),
          0L, 0L, fullcopy.getNotes());
      // As in the linkcopy, the link is pointed at the new record before any check, so listeners
      // always see it.
      subsurvey.setSubsurvey(fullcopy);
      if(!DataSourceCommon.createSurveyPreCheck2(fullcopy)) {
        Log.e("MobileTopographerGIS", "DataManager createSubsurveyFullcopy_AT doInBackground(): {"+tag+"} Fullcopy didn't pass preCheck. Creation ABORTED!");
        return null;
      }
      getDatabase(DataManager.this).beginTransaction(); //Start our part of the transaction
      ArrayList lostIcons = new ArrayList<>();

      //Create new fullcopy record:
      fullcopy.setId(DataSourceCommon.insertSurveyRecord(getDatabase(DataManager.this), fullcopy));
      if(fullcopy.getId() == -1L) {
        Log.e("MobileTopographerGIS", "DataManager createSubsurveyFullcopy_AT doInBackground(): {"+tag+"} Error creating new fullcopy record!");
        getDatabase(DataManager.this).endTransaction();
        return null;
      }

      //Store icon file:
      if(!DataSourceCommon.storeIconOfSurvey2(context, getDatabase(DataManager.this), lostIcons, fullcopy)) {
        Log.e("MobileTopographerGIS", "DataManager createSubsurveyFullcopy_AT doInBackground(): {"+tag+"} Error storing the icon file of the new fullcopy!");
        DataSourceCommon.applyFileOperations(lostIcons);
        getDatabase(DataManager.this).endTransaction();
        return null;
      }

      //Copy the entities of the original survey into the new fullcopy:
      if(!DataSourceCommon.copyAreasOfSurvey(context, getDatabase(DataManager.this), realsurvey[0], fullcopy, lostIcons)) {
        Log.e("MobileTopographerGIS", "DataManager createSubsurveyFullcopy_AT doInBackground(): {"+tag+"} Error copying entities to the new fullcopy!");
        DataSourceCommon.applyFileOperations(lostIcons);
        getDatabase(DataManager.this).endTransaction();
        return null;
      }

      //--safe point
      //  - new fullcopy is created with copies of the entities of the original
      getDatabase(DataManager.this).setTransactionSuccessful();
      getDatabase(DataManager.this).endTransaction(); //Leave designated part of the transaction

      return fullcopy;
      }

      @SuppressWarnings("unchecked")
      @Override //From android.os.AsyncTask
      public Object doInBackground(Object[] values) {
        return createFullcopy((SurveyUnit[]) values);
      }

      @SuppressWarnings("unchecked")
      @Override
      public void onPostExecute(Object result) {
        deliverResult((SurveyUnit)result);
      }

    public void deliverResult(SurveyUnit fullcopy) {
      super.onPostExecute(fullcopy);
      notifySubsurveyCopied(DataManager.this, time, fullcopy, subsurvey, tag); }
  } //-inner class CreateFullcopyTask

  /**
   *Removes a subsurvey from its parent survey.
   */
  public class RemoveSubsurveyTask extends AsyncTask {
    public long time;
    public Context context;
    public SurveyUnit survey;
    public SurveyItem subsurvey;
    public String tag;

    public RemoveSubsurveyTask(long laps, Context context, SurveyUnit base, SurveyItem link, String tag) {
      this.time = laps;
      this.context = context;
      this.survey = base;
      this.subsurvey = link;
      subsurvey.setSurvey(survey);
      this.tag = tag;
    }

    /**
     * Returns the passed survey after a successful removal, or null when the pre-check or a
     * database step fails.
     */
    public SurveyUnit removeSubsurvey(SurveyUnit... realsurvey) {
      subsurvey.setSubsurvey(realsurvey[0]);
      // The pre-check receives the link with both survey and subsurvey set. The survey is set in
      // the constructor, the subsurvey just above.
      if(!DataSourceCommon.removeSubsurveyPreCheck2(getDatabase(DataManager.this), subsurvey)) {
        Log.e("MobileTopographerGIS", "DataManager removeSubsurvey_AT doInBackground(): {"+tag+"} Subsurvey didn't pass preCheck. Removal ABORTED!");
        return null;
      }
      getDatabase(DataManager.this).beginTransaction(); //Start our part of the transaction

      //Remove subsurvey from survey:
      if(!DataSourceCommon.removeSubsurveyLink(getDatabase(DataManager.this), survey, realsurvey[0])) {
        Log.e("MobileTopographerGIS", "DataManager removeSubsurvey_AT doInBackground(): {"+tag+"} Error removing subsurvey from survey!");
        getDatabase(DataManager.this).endTransaction();
        return null;
      }

      //Set modified:
      if(!DataSourceCommon.setSurveyModified(getDatabase(DataManager.this), survey, System.currentTimeMillis())) {
        Log.e("MobileTopographerGIS", "DataManager removeSubsurvey_AT doInBackground(): {"+tag+"} Cannot update modified field of the survey!!");
        getDatabase(DataManager.this).endTransaction();
        return null;
      }

      //--safe point
      //  - subsurvey is removed from the survey
      //  - modified field of parent survey is changed
      getDatabase(DataManager.this).setTransactionSuccessful();
      getDatabase(DataManager.this).endTransaction(); //Leave designated part of the transaction

      // The link id is cleared only after the commit. Listeners see -1L for a removed link and the
      // old id if removal aborted.
      subsurvey.setLinkId(-1L);
      return realsurvey[0];
      }

      @SuppressWarnings("unchecked")
      @Override //From android.os.AsyncTask
      public Object doInBackground(Object[] values) {
        return removeSubsurvey((SurveyUnit[]) values);
      }

      @SuppressWarnings("unchecked")
      @Override
      public void onPostExecute(Object result) {
        deliverResult((SurveyUnit)result);
      }

    public void deliverResult(SurveyUnit screened) {
      super.onPostExecute(screened);
      // The removed survey or null is passed on with the link, whose id is -1L only after a
      // successful removal.
      notifySubsurveyRemoved(DataManager.this, time, screened, subsurvey, tag); }
  } //-inner class RemoveSubsurveyTask

  /**
   *Creates a new area and, if a survey is given, adds it to the survey.
   */
  public class CreateAreaTask extends AsyncTask {
    public long time;
    public Context context;
    public SurveyUnit survey;
    public AreaStyle surveyArea;
    public String tag;

    /**
     * host may be null. The area is then created without a survey link.
     */
    public CreateAreaTask(long laps, Context context, SurveyUnit host, AreaStyle flow, String tag) {
      this.time = laps;
      this.context = context;
      this.survey = host;
      this.surveyArea = flow;
      surveyArea.setSurvey(survey);
      this.tag = tag;
    }

    /**
     * Returns the area with its new id, or null when the pre-check, an insert or the icon step
     * fails.
     */
    public ArItem createArea(ArItem... areas) {
      ArItem fresh = areas[0];
      surveyArea.setArea(fresh);
      if(!DataSourceCommon.createAreaPreCheck2(surveyArea)) {
        Log.e("MobileTopographerGIS", "DataManager createArea_AT doInBackground(): {"+tag+"} Area didn't pass preCheck. Creation ABORTED!");
        return null;
      }
      getDatabase(DataManager.this).beginTransaction(); //Start our part of the transaction
      // lostIcons is created after the transaction begins and is used only on the exits that
      // follow the icon step.
      ArrayList lostIcons = new ArrayList<>();

      //Insert new area record (not yet "attached")
      fresh.setId(DataSourceCommon.insertAreaRecord(getDatabase(DataManager.this), fresh));
      if(fresh.getId() == -1L) {
        Log.e("MobileTopographerGIS", "DataManager createArea_AT doInBackground(): {"+tag+"} Error creating new area record!");
        getDatabase(DataManager.this).endTransaction();
        return null;
      }

      //Store icon file:
      if(!DataSourceCommon.storeIconOfArea2(context, getDatabase(DataManager.this), lostIcons, fresh)) {
        Log.e("MobileTopographerGIS", "DataManager createArea_AT doInBackground(): {"+tag+"} Error storing the icon file of the new area!");
        DataSourceCommon.applyFileOperations(lostIcons);
        getDatabase(DataManager.this).endTransaction();
        return null;
      }

      // With no survey the area record is stored but not linked. surveyArea then keeps a null
      // survey, and its link id is not set here.
      if(survey != null) {
        //Insert the area into our survey --> here it gets attached:
        surveyArea.setLinkId(DataSourceCommon.insertAreaSurveyLink(getDatabase(DataManager.this), surveyArea));
        if(surveyArea.getLinkId() == -1L) {
          Log.e("MobileTopographerGIS", "DataManager createArea_AT doInBackground(): {"+tag+"} Error adding new area to survey!");
          DataSourceCommon.applyFileOperations(lostIcons);
          getDatabase(DataManager.this).endTransaction();
          return null;
        }
      }

      //--safe point
      //  - new area is created
      //  - (optionally) new area is attached to our survey
      getDatabase(DataManager.this).setTransactionSuccessful();
      getDatabase(DataManager.this).endTransaction(); //Leave designated part of the transaction

      return fresh;
      }

      @SuppressWarnings("unchecked")
      @Override //From android.os.AsyncTask
      public Object doInBackground(Object[] values) {
        return createArea((ArItem[]) values);
      }

      @SuppressWarnings("unchecked")
      @Override
      public void onPostExecute(Object result) {
        deliverResult((ArItem)result);
      }

    public void deliverResult(ArItem fresh) {
      super.onPostExecute(fresh);
      notifyAreaCreated(DataManager.this, time, fresh, surveyArea, tag); }
  } //-inner class CreateAreaTask

  /**
   *Adds a new measpoint to an area.
   */
  public class CreateMeaspointTask extends AsyncTask {
    public long time;
    public Context context;
    public ArItem area;
    public AreaMeasPointLink measpoint;
    public String tag;

    public CreateMeaspointTask(long laps, Context context, ArItem parent, AreaMeasPointLink item, String tag) {
      this.time = laps;
      this.context = context;
      this.area = parent;
      this.measpoint = item;
      // The area is set on the link at construction. The pre-check later sees both the area and
      // the reading.
      measpoint.setArea(area);
      this.tag = tag;
    }

    /**
     * Returns the reading with its new id, or null when the pre-check or an insert fails.
     */
    public Reading createMeaspoint(Reading... realReading) {
      Reading pending = realReading[0];
      measpoint.setMeasPoint(pending);
      if(!DataSourceCommon.createMeaspointPreCheck2(getDatabase(DataManager.this), measpoint)) {
        Log.e("MobileTopographerGIS", "DataManager createMeaspoint_AT doInBackground(): {"+tag+"} Measpoint didn't pass preCheck. Creation ABORTED!");
        return null;
      }
      getDatabase(DataManager.this).beginTransaction(); //Start our part of the transaction

      //Insert measpoint (not yet "attached") in the database:
      pending.setId(DataSourceCommon.insertMeaspointRecord(getDatabase(DataManager.this), pending));
      if(pending.getId() == -1L) {
        Log.e("MobileTopographerGIS", "DataManager createMeaspoint_AT doInBackground(): {"+tag+"} Error creating new measpoint record!");
        getDatabase(DataManager.this).endTransaction();
        return null;
      }
      // Record and link are written in the same transaction part, so both are marked successful
      // together or not at all.
      measpoint.setLinkId(DataSourceCommon.insertAreaMeasLink(getDatabase(DataManager.this), measpoint));
      if(measpoint.getLinkId() == -1L) {
        Log.e("MobileTopographerGIS", "DataManager createMeaspoint_AT doInBackground(): {"+tag+"} Error adding new measpoint to area!");
        getDatabase(DataManager.this).endTransaction();
        return null;
      }

      //--safe point
      //  - new measpoint is created and added
      getDatabase(DataManager.this).setTransactionSuccessful();
      getDatabase(DataManager.this).endTransaction(); //Leave designated part of the transaction

      return pending;
      }

      @SuppressWarnings("unchecked")
      @Override //From android.os.AsyncTask
      public Object doInBackground(Object[] values) {
        return createMeaspoint((Reading[]) values);
      }

      @SuppressWarnings("unchecked")
      @Override
      public void onPostExecute(Object result) {
        deliverResult((Reading)result);
      }

    public void deliverResult(Reading pending) {
      super.onPostExecute(pending);
      notifyMeaspointCreated(DataManager.this, time, pending, measpoint, tag); }
  } //-inner class CreateMeaspointTask

  /**
   *Adds a list of new measpoints to an area within one transaction.
   */
  public class AddMeaspointsListTask extends AsyncTask {
    /**
     * count holds the input length and is passed to the listeners with the status code.
     */
    public int count = 0;  //Used in notification
    public long time;
    public ArItem area;
    public String tag;

    public AddMeaspointsListTask(long laps, ArItem parent, String tag) {
      this.time = laps;
      this.area = parent;
      this.tag = tag;
    }

    /**
     * Returns null when the pre-check fails, -1 when an insert fails, and 0 when all readings are
     * stored.
     */
    public Integer addMeaspoints(Reading... realReadings) {
      // One link object serves every reading. Its meas point and link id are overwritten on each
      // pass, so after the loop it holds only the last link.
      AreaMeasPointLink measpoint = new AreaMeasPointLink(-1L, area, null);
      if(!DataSourceCommon.addMeaspointsListPreCheck2(getDatabase(DataManager.this), area)) {
        Log.e("MobileTopographerGIS", "DataManager addMeaspointsList_AT doInBackground(): {"+tag+"} Measpoint didn't pass preCheck. Creation ABORTED!");
        return null;
      }
      getDatabase(DataManager.this).beginTransaction(); //Start our part of the transaction

      //Insert measpoints in the database and attach them to the area:
      count = realReadings.length;
      for (Reading pending : realReadings) {
        pending.setId(DataSourceCommon.insertMeaspointRecord(getDatabase(DataManager.this), pending));
        if(pending.getId() == -1L) {
          Log.e("MobileTopographerGIS", "DataManager addMeaspointsList_AT doInBackground(): {"+tag+"} Error creating new measpoint record!");
          getDatabase(DataManager.this).endTransaction();
          return -1;
        }
        measpoint.setMeasPoint(pending);
        measpoint.setLinkId(DataSourceCommon.insertAreaMeasLink(getDatabase(DataManager.this), measpoint));
        if(measpoint.getLinkId() == -1L) {
          Log.e("MobileTopographerGIS", "DataManager addMeaspointsList_AT doInBackground(): {"+tag+"} Error adding new measpoint to area!");
          getDatabase(DataManager.this).endTransaction();
          return -1;
        }
      }

      //--safe point
      //  - new measpoints are created and added
      getDatabase(DataManager.this).setTransactionSuccessful();
      getDatabase(DataManager.this).endTransaction(); //Leave designated part of the transaction

      return 0;
      }

      @SuppressWarnings("unchecked")
      @Override //From android.os.AsyncTask
      public Object doInBackground(Object[] values) {
        return addMeaspoints((Reading[]) values);
      }

      @SuppressWarnings("unchecked")
      @Override
      public void onPostExecute(Object result) {
        // The cast is to Integer, not int, because result is null when the pre-check fails.
        // Unboxing null would throw.
        deliverResult((Integer)result);
      }

    public void deliverResult(Integer result) {
      super.onPostExecute(result);
      // Listeners get the status code, the area and the input length, not the stored readings.
      notifyMeaspointsAdded(DataManager.this, time, result, area, count, tag); }
  } //-inner class AddMeaspointsListTask

  /**
   *Adds a new refpoint to an area.
   */
  public class CreateRefpointTask extends AsyncTask {
    public long time;
    public Context context;
    public ArItem area;
    public AreaReferenceLink refpointHolder;
    public String tag;

    public CreateRefpointTask(long laps, Context context, ArItem parent, AreaReferenceLink item, String tag) {
      this.time = laps;
      this.context = context;
      this.area = parent;
      this.refpointHolder = item;
      // The area is set on the holder at construction. The pre-check later sees both the area and
      // the refpoint.
      refpointHolder.setArea(area);
      this.tag = tag;
    }

    /**
     * Returns the refpoint with its new id, or null when the pre-check or an insert fails.
     */
    public ReferencePoint createRefpoint(ReferencePoint... realRefpoint) {
      ReferencePoint pending = realRefpoint[0];
      refpointHolder.setRefpoint(pending);
      if(!DataSourceCommon.createRefpointPreCheck2(getDatabase(DataManager.this), refpointHolder)) {
        Log.e("MobileTopographerGIS", "DataManager createRefpoint_AT doInBackground(): {"+tag+"} Refpoint didn't pass preCheck. Creation ABORTED!");
        return null;
      }
      getDatabase(DataManager.this).beginTransaction(); //Start our part of the transaction

      //Insert new refpoint (not yet "attached") in the DB:
      pending.setId(DataSourceCommon.insertRefpointRecord(getDatabase(DataManager.this), pending));
      if(pending.getId() == -1L) {
        Log.e("MobileTopographerGIS", "DataManager createRefpoint_AT doInBackground(): {"+tag+"} Error creating new refpoint record!");
        getDatabase(DataManager.this).endTransaction();
        return null;
      }
      // Record and link share one transaction part. A failed link insert ends it unmarked,
      // together with the new refpoint record.
      refpointHolder.setLinkId(DataSourceCommon.insertAreaRefLink(getDatabase(DataManager.this), refpointHolder));
      if(refpointHolder.getLinkId() == -1L) {
        Log.e("MobileTopographerGIS", "DataManager createRefpoint_AT doInBackground(): {"+tag+"} Error adding new refpoint to area!");
        getDatabase(DataManager.this).endTransaction();
        return null;
      }

      //--safe point
      //  - new refpoint is created and added
      getDatabase(DataManager.this).setTransactionSuccessful();
      getDatabase(DataManager.this).endTransaction(); //Leave designated part of the transaction

      return pending;
      }

      @SuppressWarnings("unchecked")
      @Override //From android.os.AsyncTask
      public Object doInBackground(Object[] values) {
        return createRefpoint((ReferencePoint[]) values);
      }

      @SuppressWarnings("unchecked")
      @Override
      public void onPostExecute(Object result) {
        deliverResult((ReferencePoint)result);
      }

    public void deliverResult(ReferencePoint pending) {
      super.onPostExecute(pending);
      notifyRefpointCreated(DataManager.this, time, pending, refpointHolder, tag); }
  } //-inner class CreateRefpointTask

}
