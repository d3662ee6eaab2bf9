/*
 * Runs the database work for surveys, entities, shapes, points and related records off the main
 * thread, and reports each result back through the manager. Each inner task is an AsyncTask. Its
 * doInBackground reads or writes through the manager's database and returns the affected object,
 * or null on failure. Its onPostExecute then passes that result, with the caller's time or tag, to
 * a static notify method. The static notify methods forward straight to the matching instance
 * handler. Write tasks put their inserts in one SQLite transaction that commits only after every
 * step passes, and tasks that store files delete them when a step fails.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataManager
  {
  /**
   * Copy-on-write list, so any iteration works over a snapshot and is not disturbed by listeners
   * added or removed during it.
   */
  public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList<>();
  public final JobQueue lock = new JobQueue();
  public boolean busy = false;
  public boolean closed = false;
  public final Context context;
  public GisDatabaseHelper helper;
  public SQLiteDatabase database;

  public boolean isDatabaseReady ()
    {
    return busy;
    }
  
  // Data loading and opening
  
  public class EntitiesOfSurveyTask extends AsyncTask<SurveyUnit, Integer, SurveyUnit>
    {
    /**
     * surveyId and surveyName are only carried into the completion notice and the error log; the
     * survey actually loaded arrives as the execute argument.
     */
    public long surveyId;
    public String surveyName;
    /**
     * Stays null when doInBackground gets a null survey, because the constructor clears it and the
     * method returns before assigning it, so the notice then carries a null survey and null
     * contents.
     */
    public Survey entities;
    
    public EntitiesOfSurveyTask (long surveyId, String surveyName)
      {
      this.entities = null;
      this.surveyId = surveyId;
      this.surveyName = surveyName;
      }
    
    @Override
    public SurveyUnit doInBackground (SurveyUnit... surveys) 
      {
      // Only the first execute argument is used; any further ones are ignored.
      SurveyUnit survey = surveys[0];
      if (survey == null)
        {
        Log.e("MobileTopographerGIS", "DataManager getEntitiesOfSurvey_AT doInBackground(): {" + surveyName + "} Cannot get the Entities of a null survey. ABORTED!");
        return null;
        }
      // Builds the holder around the survey with an empty list first, then replaces the list with
      // the rows loaded below.
      entities = new Survey(survey, new ArrayList<SurveyEntity>(), null, null, false);
      // Loads by the id of the execute argument, not by the surveyId field, so the two can differ
      // if the caller passes mismatched values.
      ArrayList<SurveyEntity> list = DataSourceCommon.loadEntitiesOfSurvey(DataManager.getDatabase(DataManager.this), survey.getId());
      entities.setEntities(list);
      return survey;
      }
     
    @Override
    public void onPostExecute (SurveyUnit survey)
      {
      super.onPostExecute(survey);
      // AsyncTask runs this on the main thread after doInBackground; it hands the result and the
      // holder field to the manager together.
      DataManager.notifyEntitiesLoaded (DataManager.this, surveyId, survey, entities, surveyName);
      }
    }
  
  /**
   * Counts the database instances of one feature record in the background; instanceCount and
   * survey play no part in the query and are handed back unchanged with the count.
   */
  public class CountInstancesTask extends AsyncTask<Feature, Integer, Feature>
    {
    public long instanceCount;
    public Feature survey;
    public String tag;
    /**
     * Stays 0 when the record is null, since doInBackground returns before the query, and the
     * notice then gets a null record with a count of 0.
     */
    public long count;
    
    public CountInstancesTask (long instanceCount, Feature survey, String tag)
      {
      this.instanceCount = instanceCount;
      this.survey = survey;
      this.tag = tag;
      }
    
    @Override
    public Feature doInBackground (Feature... features) 
      {
      Feature record = features[0];
      if (record == null)
        {
        Log.e("MobileTopographerGIS", "DataManager countInstances_AT doInBackground(): {" + tag + "} Cannot get the instances of a null record. ABORTED!");
        return null;
        }
      // The count is keyed by both the record's type id and its id.
      count = DataSourceCommon.countInstances(DataManager.getDatabase(DataManager.this), record.getTypeId(), record.getId());
      return record;
      }
     
    @Override
    public void onPostExecute (Feature record)
      {
      super.onPostExecute(record);
      DataManager.notifyInstancesCounted (DataManager.this, instanceCount, survey, record, count, tag);
      }
    }
  
  /**
   * Loads the parts of one area item in the background and stores them on that item, since the
   * task's own result is always null.
   */
  public class LegLoadTask extends AsyncTask<ArItem, Void, Void>
    {
    public ArrayList areas;
    public long id;
    /**
     * This task uses the database handed to its constructor, not the manager's accessor used by
     * the other tasks.
     */
    public SQLiteDatabase database;
    /**
     * done, index, areas and id are not touched by the load; they are passed unchanged to
     * notifyAreasLoaded once it ends.
     */
    public boolean[] done;
    public int index;
    public String tag;
    
    public LegLoadTask (long id, ArrayList areas, SQLiteDatabase database, boolean[] done, int index, String tag)
      {
      this.id = id;
      this.areas = areas;
      this.database = database;
      this.done = done;
      this.index = index;
      this.tag = tag;
      }
 
    @Override
    public Void doInBackground (ArItem... areas) 
      {
      ArItem area = areas[0];
      ArrayList list = DataSourceCommon.loadAreaParts(database, area.getId());
      // The parts reach callers only through this item, because the task returns no result.
      area.setParts(list);
      return null;
      }
     
    @Override
    public void onPostExecute (Void result)
      {
      super.onPostExecute(result);
      DataManager.notifyAreasLoaded(DataManager.this, id, areas, done, index, tag);
      }
    }
  
  /**
   * Each static notify method here only forwards its arguments, in the same order, to the matching
   * handle method of the given manager.
   */
  public static void notifyFaceLinkDone (DataManager manager, long time, Face face, AreaFaceLink link, String tag)
    {
    manager.handleFaceLinkDone(time, face, link, tag);
    }
  
  public static void notifySubsurveyDone (DataManager manager, long time, SurveyUnit survey, SurveyItem subsurvey, String tag)
    {
    manager.handleSubsurveyDone(time, survey, subsurvey, tag);
    }
  
  /**
   * The point-in-shape, move and copy forwarders take the tag second rather than last, in both the
   * notify and handle signatures, so arguments must be kept in that order when calling them.
   */
  public static void notifyPointInsertedIntoShape (DataManager manager, long time, String tag, Shape shape, Point2 point, ShapePointLink link)
    {
    manager.handlePointInsertedIntoShape(time, tag, shape, point, link);
    }
  
  public static void notifyReferencePointDone (DataManager manager, long time, ReferencePoint refpoint, AreaReferenceLink link, String tag)
    {
    manager.handleReferencePointDone(time, refpoint, link, tag);
    }
  
  public static void notifyEntityLinkDone (DataManager manager, long time, Entity entity, Attribute attribute, String tag)
    {
    manager.handleEntityLinkDone(time, entity, attribute, tag);
    }
  
  public static void notifyPointMovedInShape (DataManager manager, long time, String tag, Shape shape, Point2 point, ShapePointLink link)
    {
    manager.handlePointMovedInShape(time, tag, shape, point, link);
    }
  
  public static void notifyLocationPointDone (DataManager manager, long time, LocationPoint point, PositionedRecord record, String tag)
    {
    manager.handleLocationPointDone(time, point, record, tag);
    }
  
  public static void notifyShapeLinkDone (DataManager manager, long time, Shape shape, PlacedEntity link, String tag)
    {
    manager.handleShapeLinkDone(time, shape, link, tag);
    }
  
  public static void notifyAreaMovedToSurvey (DataManager manager, long time, String tag, SurveyUnit survey, ArItem area, AreaStyle style)
    {
    manager.handleAreaMovedToSurvey(time, tag, survey, area, style);
    }
  
  public static void notifyRouteDone (DataManager manager, long time, Route route, String tag)
    {
    manager.handleRouteDone(time, route, tag);
    }
  
  public static void notifyPointLinkDone (DataManager manager, long time, Point2 point, ShapePointLink link, String tag)
    {
    manager.handlePointLinkDone(time, point, link, tag);
    }
  
  public static void notifyAreaCopiedToSurvey (DataManager manager, long time, String tag, SurveyUnit survey, ArItem area, AreaStyle style)
    {
    manager.handleAreaCopiedToSurvey(time, tag, survey, area, style);
    }
  
  public static void notifyLegLinkDone (DataManager manager, long time, Leg leg, RouteLegLink link, String tag)
    {
    manager.handleLegLinkDone(time, leg, link, tag);
    }
  
  public static void notifyLocationPointMoved (DataManager manager, long time, String tag, ReferencePoint refpoint, LocationPoint point, PositionedRecord record)
    {
    manager.handleLocationPointMoved(time, tag, refpoint, point, record);
    }
  
  public static void notifyPointCopiedToShape (DataManager manager, long time, String tag, Shape shape, Point2 point, ShapePointLink link)
    {
    manager.handlePointCopiedToShape(time, tag, shape, point, link);
    }
  
  public static void notifyReadingDone (DataManager manager, long time, Reading reading, Bounds bounds, String tag)
    {
    manager.handleReadingDone(time, reading, bounds, tag);
    }
  
  public static void notifyAreaStyleDone (DataManager manager, long time, ArItem area, AreaStyle style, String tag)
    {
    manager.handleAreaStyleDone(time, area, style, tag);
    }
  
  public static void notifySubsurveyMoved (DataManager manager, long time, String tag, SurveyUnit source, SurveyUnit target, SurveyItem subsurvey)
    {
    manager.handleSubsurveyMoved(time, tag, source, target, subsurvey);
    }
  
  public static void notifyLegPositionDone (DataManager manager, long time, int position, Leg leg, String tag)
    {
    manager.handleLegPositionDone(time, position, leg, tag);
    }
  
  /**
   * Callback contract for data events; most methods take an int status, the affected objects and
   * the caller's tag, while a few report only ids, a bare status or a plain signal.
   */
  public static interface DataCallback
    {
    public void onRouteEvent(int status, Route route, String tag);
    public void onPointAdded(int status, Point2 point, ShapePointLink link, String tag);
    public void onSurveyEvent(int status, SurveyUnit survey, Survey contents, String tag);
    public void onAreaEvent(int status, ArItem area, String tag);
    public void onShapeListEvent(int status, Shape shape, ArrayList list, int position, String tag);
    public void onJoinEvent(int status, Contour contour, AreaContourLink link, String tag);
    public void onReadingEvent(int status, Reading reading, Bounds bounds, String tag);
    /**
     * The id-list events carry an origin string in place of a status and tag.
     */
    public void onIdsEvent(ArrayList ids, String origin);
    public void onAreaStyleEvent(int status, ArItem area, AreaStyle style, String tag);
    public void onRouteChanged(int status, Route route, String tag);
    public void onSubsurveyEvent(int status, SurveyUnit survey, SurveyItem subsurvey, String tag);
    public void onSurveyNameEvent(int status, SurveyUnit survey, String tag);
    public void onEntityEvent(int status, Entity entity, Attribute attribute, String tag);
    public void onIdListEvent(ArrayList ids, String origin);
    public void onDone();
    public void onLegEvent(int status, Leg leg, String tag);
    public void onPointChanged(int status, Point2 point, ShapePointLink link, String tag);
    public void onBundleEvent(int status, Bundle data, String tag);
    public void onShapePointEvent(int status, Point2 point, Shape shape, int position, int count, String tag);
    public void onStatus(int status);
    public void onSurveyLoaded(int status, SurveyUnit survey, Survey entities, String tag);
    public void onPointRemoved(int status, Point2 point, ShapePointLink link, String tag);
    public void onSurveyNameSet(int status, SurveyUnit survey, String tag);
    public void onShapeLinkEvent(int status, Shape shape, PlacedEntity link, String tag);
    public void onSurveyHolderEvent(int status, SurveyUnit survey, Survey contents, String tag);
    public void onPointEvent(int status, Point2 point, ShapePointLink link, String tag);
    public void onStatusOnly(int status);
    public void onShapeLinkRemoved(int status, Shape shape, PlacedEntity link, String tag);
    public void onShapeHolderEvent(int status, Shape shape, Survey contents, String tag);
    public void onSurveyNameChanged(int status, SurveyUnit survey, String tag);
    public void onReadingStyle(int status, Reading reading, AreaMeasPointLink link, String tag);
    public void onFeatureChildren(int status, Feature feature, int count, ArrayList children, String tag);
    public void onReady();
    public void onEntityChanged(int status, Entity entity, Attribute attribute, String tag);
    public void onShapeLinkChanged(int status, Shape shape, PlacedEntity link, String tag);
    public void onRefpointEvent(int status, ReferencePoint refpoint, AreaReferenceLink link, String tag);
    public void onAreaStyleChanged(int status, ArItem area, AreaStyle style, String tag);
    public void onAreaRemoved(int status, ArItem area, String tag);
    public void onEntityRemovedEvent(int status, Entity entity, Attribute attribute, String tag);
    public void onLinepointEvent(int status, LocationPoint point, PositionedRecord record, String tag);
    public void onRouteStatus(int status, Route route, String tag);
    public void onLegChanged(int status, Leg leg, String tag);
    public void onLegLinkEvent(int status, Leg leg, RouteLegLink link, String tag);
    public void onEntityHolderEvent(int status, Entity entity, Attribute attribute, String tag);
    public void onAreaStyleRemoved(int status, ArItem area, AreaStyle style, String tag);
    public void onRouteRemoved(int status, Route route, String tag);
    public void onSubsurveyLinkEvent(int status, SurveyUnit survey, SurveyItem subsurvey, String tag);
    public void onAreaLinkEvent(int status, ArItem area, AreaStyle style, String tag);
    public void onAreaIntEvent(int status, ArItem area, int value, String tag);
    public void onIdsChanged(ArrayList ids, String origin);
    public void onCountsEvent(int status, Feature feature, ArrayList features, ArrayList points, ArrayList shapes, String tag);
    public void onFaceEvent(int status, Face face, AreaFaceLink link, String tag);
    public void onSimpleStatus(int status);
    public void onShapeLinkRemovedAll(int status, Shape shape, PlacedEntity link, String tag);
    public void onEnum(RouteDetails details, String tag);
    public void onFeatureLinkEvent(int status, Feature feature, Link link, String tag);
    public void onAreaStringEvent(int status, ArItem area, String tag);
    public void onEntityHolderSurvey(int status, Entity entity, Survey survey, String tag);
    public void onMeasPointEvent(int status, Reading reading, Bounds bounds, String tag);
    public void onMeasPointFieldEvent(int status, Reading reading, AreaMeasPointLink link, String tag);
    public void onAreaTextEvent(int status, ArItem area, String tag);
    public void onRouteTextEvent(int status, Route route, String tag);
    public void onEntitiesLoaded(Survey entities, String tag);
    public void onSurveyHolderChanged(int status, SurveyUnit survey, Survey contents, String tag);
    public void onFeatureLong(int status, Feature feature, Feature parent, long count, String tag);
    public void onAreaListEvent(SurveyPlan plan, String tag);
    public void onRouteDetailEvent(int status, Route route, String tag);
    }

  /**
   * Inserts one new survey row and stores its icon file inside one transaction; the result is the
   * survey with its new id, or null on any failure.
   */
  public class CreateSurveyTask extends AsyncTask<SurveyUnit, Integer, SurveyUnit>
    {
    /**
     * time and tag play no part in the work; both are passed back through notifySurveyCreated, and
     * tag also appears in the log lines.
     */
    public long time;
    public Context context;
    public String tag;
    
    public CreateSurveyTask (long time, Context context, String tag)
      {
      this.time = time;
      this.context = context;
      this.tag = tag;
      }
    
    @Override
    public SurveyUnit doInBackground (SurveyUnit... surveys) 
      {
      SurveyUnit survey = surveys[0];
      // The pre-check runs before the transaction starts, so its failure has nothing to roll back.
      if (! DataSourceCommon.preCheckSurvey(survey))
        {
        Log.e("MobileTopographerGIS", "DataManager createSurvey_AT doInBackground(): {" + tag + "} Survey didn't pass preCheck. Creation ABORTED!");
        return null; 
        }
      // Every return after this point must call endTransaction; without setTransactionSuccessful
      // that call rolls the SQLite transaction back, so a failed step leaves no survey row behind.
      DataManager.getDatabase(DataManager.this).beginTransaction();
      // Collects the paths of files written during this creation so they can be deleted if a later
      // step fails.
      ArrayList files = new ArrayList<>();
      long result = DataSourceCommon.insertSurvey (DataManager.getDatabase(DataManager.this), survey);
      survey.setId(result);
      // The code treats -1 from the insert as failure.
      if (survey.getId() == -1)
        {
        Log.e("MobileTopographerGIS", "DataManager createSurvey_AT doInBackground(): {" + tag + "} Error creating new survey record!");
        DataManager.getDatabase(DataManager.this).endTransaction();
        return null;
        }
      // Icon storage runs inside the transaction, so its failure also undoes the survey row; the
      // files collected so far are deleted as well, since the rollback covers only database rows.
      if (! DataSourceCommon.storeSurveyIcon(context, DataManager.getDatabase(DataManager.this), files, survey))
        {
        Log.e("MobileTopographerGIS", "DataManager createSurvey_AT doInBackground(): {" + tag + "} Error storing the icon file of the new survey!");
        DataSourceCommon.deleteFiles(files);
        DataManager.getDatabase(DataManager.this).endTransaction();
        return null;
        }
      // Commits only after both the row and the icon succeeded; setTransactionSuccessful has to
      // come before endTransaction to take effect.
      DataManager.getDatabase(DataManager.this).setTransactionSuccessful();
      DataManager.getDatabase(DataManager.this).endTransaction();
      return survey;
      }
     
    @Override
    public void onPostExecute (SurveyUnit survey)
      {
      super.onPostExecute(survey);
      // survey is null here when any step failed, and otherwise holds its new id.
      DataManager.notifySurveyCreated (DataManager.this, time, survey, tag);
      }
    }
  
  /**
   * Inserts an entity and its link to a survey in one transaction; the attribute object is the
   * link record and ends up holding the link id.
   */
  public class CreateEntityTask extends AsyncTask<Entity, Integer, Entity>
    {
    public long time;
    public Context context;
    public SurveyUnit survey;
    public Attribute attribute;
    public String tag;
    
    public CreateEntityTask (long time, Context context, SurveyUnit survey, Attribute attribute, String tag)
      {
      this.time = time;
      this.context = context;
      this.survey = survey;
      this.attribute = attribute;
      // The link's parent is fixed at construction; its child is set only when the task runs,
      // because the entity arrives as the execute argument.
      attribute.setParent(survey);
      this.tag = tag;
      }
    
    @Override
    public Entity doInBackground (Entity... entities) 
      {
      Entity entity = entities[0];
      // Must come before preCheckEntity, which is given the attribute and so sees both ends of the
      // link.
      attribute.setChild(entity);
      if (! DataSourceCommon.preCheckEntity(attribute))
        {
        Log.e("MobileTopographerGIS", "DataManager createEntity_AT doInBackground(): {" + tag + "} Entity didn't pass preCheck. Creation ABORTED!");
        return null;
        }
      DataManager.getDatabase(DataManager.this).beginTransaction();
      // The entity row goes first because the link insert below needs the entity id just assigned.
      entity.setId(DataSourceCommon.insertEntity(DataManager.getDatabase(DataManager.this), entity));
      if (entity.getId() == -1)
        {
        Log.e("MobileTopographerGIS", "DataManager createEntity_AT doInBackground(): {" + tag + "} Error creating new entity record!");
        DataManager.getDatabase(DataManager.this).endTransaction();
        return null;
        }
      // If the link insert fails, ending the transaction without marking it successful also
      // removes the entity row inserted above.
      attribute.setLinkId(DataSourceCommon.insertSurveyEntityLink(DataManager.getDatabase(DataManager.this), attribute));
      if (attribute.getLinkId() == -1)
        {
        Log.e("MobileTopographerGIS", "DataManager createEntity_AT doInBackground(): {" + tag + "} Error adding new entity to survey!");
        DataManager.getDatabase(DataManager.this).endTransaction();
        return null;
        }
      DataManager.getDatabase(DataManager.this).setTransactionSuccessful();
      DataManager.getDatabase(DataManager.this).endTransaction();
      return entity;
      }
     
    @Override
    public void onPostExecute (Entity entity)
      {
      super.onPostExecute(entity);
      // The attribute is passed back as well, so the handler gets the link with its id, or -1 when
      // the link insert failed.
      DataManager.notifyEntityCreated (DataManager.this, time, entity, attribute, tag);
      }
    }
  
  /**
   * Adds a whole holder of entities, their shapes and those shapes' points to an existing survey
   * as one transaction; any failed step rolls back everything inserted so far and deletes the
   * picture files already stored.
   */
  public class AddContentsToSurveyTask extends AsyncTask<Survey, Integer, Survey>
    {
    public Survey contents;
    public long time;
    public Context context;
    public SurveyUnit survey;
    public String tag;
    
    public AddContentsToSurveyTask (long time, Context context, SurveyUnit survey, String tag)
      {
      this.time = time;
      this.context = context;
      this.survey = survey;
      this.tag = tag;
      }
    
    @Override
    public Survey doInBackground (Survey... holders) 
      {
      Survey holder = holders[0];
      // Stored in the field before the null check, so the error branch below can still log the
      // holder.
      contents = holder;
      // Both the target survey and the holder must be non-null; otherwise no transaction is opened
      // and one of the three log branches below reports which one was missing.
      if (survey != null && holder != null)
        {
        // The parent survey lookup happens before the transaction, so a missing survey returns
        // with nothing to roll back.
        if (DataSourceCommon.findSurvey(DataManager.getDatabase(DataManager.this), survey.getId()) == null)
          {
          Log.e("MobileTopographerGIS", "DataManager addContentsToSurvey_AT.doInBackground(): Error parent survey not found!");
          return null;
          }
        DataManager.getDatabase(DataManager.this).beginTransaction();
        // Gathers the point picture files written in this run; each failure branch deletes them,
        // since the database rollback cannot.
        ArrayList files = new ArrayList<>();
        // Entities are inserted one at a time, each followed by its link, shapes and points, so a
        // failure partway leaves only rows that the rollback removes.
        for (SurveyEntity item : (ArrayList<SurveyEntity>) contents.getEntities())
          {
          item.getEntity().setId(DataSourceCommon.insertEntity(DataManager.getDatabase(DataManager.this), item.getEntity()));
          if (item.getEntity().getId() == -1)
            {
            Log.e("MobileTopographerGIS", "DataManager addContentsToSurvey_AT.doInBackground(): {" + tag + "} Error creating new entity record!");
            DataSourceCommon.deleteFiles(files);
            DataManager.getDatabase(DataManager.this).endTransaction();
            return null;
            }
          // A fresh link with id -1 joins the survey to the entity just inserted, carrying the
          // item's position, mode, style and options.
          Attribute attribute = new Attribute(-1L, survey, item.getEntity(), item.getPosition(), item.getMode(), item.getStyle(), item.getOptions());
          attribute.setLinkId(DataSourceCommon.insertSurveyEntityLink(DataManager.getDatabase(DataManager.this), attribute));
          if (attribute.getLinkId() == -1)
            {
            Log.e("MobileTopographerGIS", "DataManager addContentsToSurvey_AT.doInBackground(): {" + tag + "} Error adding new entity to survey!");
            DataSourceCommon.deleteFiles(files);
            DataManager.getDatabase(DataManager.this).endTransaction();
            return null;
            }
          for (EntityShape entityShape : (ArrayList<EntityShape>) item.getShapes())
            {
            Shape shape = entityShape.getShape();
            // Builds a new link between the inserted entity and this shape, with id -1 until its
            // row is inserted.
            PlacedEntity shapeLink = new PlacedEntity(-1L, item.getEntity(), entityShape.getShape(), entityShape.getPosition(), entityShape.getMode());
            ArrayList shapeLinks = new ArrayList<>();
            // Existing links are reloaded for each shape inside the transaction, so they include
            // shapes added earlier in this loop; the pre-check and the shift range both work from
            // this list.
            DataSourceCommon.loadShapeLinksOfEntity(DataManager.getDatabase(DataManager.this), shapeLinks, (Entity) shapeLink.getParent());
            if (! DataSourceCommon.preCheckShape(DataManager.getDatabase(DataManager.this), shapeLinks, shapeLink))
              {
              Log.e("MobileTopographerGIS", "DataManager addContentsToSurvey_AT.doInBackground(): {" + tag + "} Shape didn't pass preCheck. Creation ABORTED!");
              DataSourceCommon.deleteFiles(files);
              DataManager.getDatabase(DataManager.this).endTransaction();
              return null;
              }
            shape.setId(DataSourceCommon.insertShape(DataManager.getDatabase(DataManager.this), shape));
            if (shape.getId() == -1)
              {
              Log.e("MobileTopographerGIS", "DataManager addContentsToSurvey_AT.doInBackground(): Error creating new shape record!");
              DataSourceCommon.deleteFiles(files);
              DataManager.getDatabase(DataManager.this).endTransaction();
              return null;
              }
            // Worked example: if the entity already has three shape links and the new one asks for
            // position 1, positions 1 to 2 move up by one before the link is inserted at 1; a
            // position of 3 or more skips the shift.
            if (shapeLink.getPosition() < shapeLinks.size() && ! DataSourceCommon.shiftShapes(DataManager.getDatabase(DataManager.this), shapeLink.getEntity(), shapeLink.getPosition(), shapeLinks.size() - 1, 1))
              {
              Log.e("MobileTopographerGIS", "DataManager createShape_AT doInBackground(): Error shifting shapes into entity from: " + shapeLink.getPosition() + " to: " + (shapeLinks.size() - 1) + " with: +1");
              DataSourceCommon.deleteFiles(files);
              DataManager.getDatabase(DataManager.this).endTransaction();
              return null;
              }
            // The link is inserted only after the shift has freed its position.
            shapeLink.setLinkId(DataSourceCommon.insertEntityShapeLink(DataManager.getDatabase(DataManager.this), shapeLink));
            if (shapeLink.getLinkId() == -1)
              {
              Log.e("MobileTopographerGIS", "DataManager addContentsToSurvey_AT.doInBackground(): Error adding new shape to entity!");
              DataSourceCommon.deleteFiles(files);
              DataManager.getDatabase(DataManager.this).endTransaction();
              return null;
              }
            for (ShapePoint shapePoint : (ArrayList<ShapePoint>) entityShape.getPoints())
              {
              Point2 point = shapePoint.getPoint();
              // Point links also start with id -1 and point at the shape inserted above.
              ShapePointLink pointLink = new ShapePointLink(-1L, shape, point, shapePoint.getPosition());
              ArrayList pointLinks = new ArrayList<>();
              // Reloaded for every point for the same reason as the shape links, so points added
              // earlier in this loop count toward the pre-check and shift range.
              DataSourceCommon.loadPointLinksOfShape(DataManager.getDatabase(DataManager.this), pointLinks, (Shape) pointLink.getParent());
              if (! DataSourceCommon.preCheckPoint(DataManager.getDatabase(DataManager.this), pointLinks, pointLink))
                {
                Log.e("MobileTopographerGIS", "DataManager addContentsToSurvey_AT.doInBackground(): {" + tag + "} Point didn't pass preCheck. Creation ABORTED!");
                DataSourceCommon.deleteFiles(files);
                DataManager.getDatabase(DataManager.this).endTransaction();
                return null;
                }
              // The point row must exist before its picture is stored, since storePointPicture
              // receives the point with its new id.
              point.setId(DataSourceCommon.insertPoint(DataManager.getDatabase(DataManager.this), point));
              if (point.getId() == -1)
                {
                Log.e("MobileTopographerGIS", "DataManager addContentsToSurvey_AT.doInBackground(): {" + tag + "} Error creating new point record!");
                DataSourceCommon.deleteFiles(files);
                DataManager.getDatabase(DataManager.this).endTransaction();
                return null;
                }
              // The stored picture's path goes into files, so any later failure in this run can
              // remove it.
              if (! DataSourceCommon.storePointPicture(context, DataManager.getDatabase(DataManager.this), files, point))
                {
                Log.e("MobileTopographerGIS", "DataManager addContentsToSurvey_AT.doInBackground(): {" + tag + "} Error storing the picture file of the new point!");
                DataSourceCommon.deleteFiles(files);
                DataManager.getDatabase(DataManager.this).endTransaction();
                return null;
                }
              // Same shift rule as for shapes: with pointLinks.size() of 4 and a position of 2,
              // positions 2 to 3 move up by one; a position of 4 or more adds no shift.
              if (pointLink.getPosition() < pointLinks.size() && ! DataSourceCommon.shiftPoints(DataManager.getDatabase(DataManager.this), shape, pointLink.getPosition(), pointLinks.size() - 1, 1))
                {
                Log.e("MobileTopographerGIS", "DataManager addContentsToSurvey_AT.doInBackground(): {" + tag + "} Error shifting points into shape from: " + pointLink.getPosition() + " to: " + (pointLinks.size() - 1) + " with: +1");
                DataSourceCommon.deleteFiles(files);
                DataManager.getDatabase(DataManager.this).endTransaction();
                return null;
                }
              pointLink.setLinkId(DataSourceCommon.insertShapePointLink(DataManager.getDatabase(DataManager.this), pointLink));
              if (pointLink.getLinkId() == -1)
                {
                Log.e("MobileTopographerGIS", "DataManager addContentsToSurvey_AT.doInBackground(): {" + tag + "} Error adding new point to shape!");
                // A failed link also deletes the picture files stored so far, because the point
                // rows they belong to are rolled back.
                DataSourceCommon.deleteFiles(files);
                DataManager.getDatabase(DataManager.this).endTransaction();
                return null;
                }
              }
            }
          }
        // Commits only after every entity, shape and point passed, so the survey never ends up
        // with part of the holder.
        DataManager.getDatabase(DataManager.this).setTransactionSuccessful();
        DataManager.getDatabase(DataManager.this).endTransaction();
        // Returns the same holder, whose entities, shapes and points now carry the ids set during
        // the inserts.
        return contents;
        }
      if (survey == null && holder == null)
        {
        Log.e("MobileTopographerGIS", "DataManager addContentsToSurvey_AT.doInBackground(): Error adding NULL data: into NULL survey!");
        }
      else if (survey == null)
        {
        Log.e("MobileTopographerGIS", "DataManager addContentsToSurvey_AT.doInBackground(): Error adding newDataHolder: " + contents.toString() + " into NULL survey!");
        }
      else
        {
        Log.e("MobileTopographerGIS", "DataManager addContentsToSurvey_AT.doInBackground(): Error creating a NULL newDataHolder into survey: " + survey.toString());
        }
      return null;
      }
     
    @Override
    public void onPostExecute (Survey holder)
      {
      super.onPostExecute(holder);
      // Passes the task's survey field along with the result, which is null on any failure.
      DataManager.notifyContentsAdded (DataManager.this, time, survey, holder, tag);
      }
    }
  
  /**
   * Inserts one shape and links it to an entity at a chosen position, shifting later shapes to
   * make room, all in one transaction.
   */
  public class CreateShapeTask extends AsyncTask<Shape, Integer, Shape>
    {
    public long time;
    public Context context;
    public Entity entity;
    public PlacedEntity link;
    public String tag;
    
    public CreateShapeTask (long time, Context context, Entity entity, PlacedEntity link, String tag)
      {
      this.time = time;
      this.context = context;
      this.entity = entity;
      this.link = link;
      // The link's parent is fixed here and its child is set only when the task runs, because the
      // shape arrives as the execute argument.
      link.setParent(entity);
      this.tag = tag;
      }
    
    @Override
    public Shape doInBackground (Shape... shapes) 
      {
      Shape shape = shapes[0];
      link.setChild(shape);
      ArrayList shapeLinks = new ArrayList<>();
      // Reads the entity's current shape links before the transaction begins; the size of this
      // list feeds both the pre-check and the shift range.
      DataSourceCommon.loadShapeLinksOfEntity(DataManager.getDatabase(DataManager.this), shapeLinks, (Entity) link.getParent());
      if (! DataSourceCommon.preCheckShape(DataManager.getDatabase(DataManager.this), shapeLinks, link))
        {
        Log.e("MobileTopographerGIS", "DataManager createShape_AT doInBackground(): {" + tag + "} Shape didn't pass preCheck. Creation ABORTED!");
        return null;
        }
      // Each return after this point ends the transaction, and only the final path marks it
      // successful, so a failed step leaves neither the shape row nor shifted positions.
      DataManager.getDatabase(DataManager.this).beginTransaction();
      shape.setId(DataSourceCommon.insertShape(DataManager.getDatabase(DataManager.this), shape));
      if (shape.getId() == -1)
        {
        Log.e("MobileTopographerGIS", "DataManager createShape_AT doInBackground(): Error creating new shape record!");
        DataManager.getDatabase(DataManager.this).endTransaction();
        return null;
        }
      // Worked example: with two existing links and a requested position of 0, positions 0 to 1
      // move up by one; at position 2 nothing shifts and the shape is appended.
      if (link.getPosition() < shapeLinks.size() && ! DataSourceCommon.shiftShapes(DataManager.getDatabase(DataManager.this), entity, link.getPosition(), shapeLinks.size() - 1, 1))
        {
        Log.e("MobileTopographerGIS", "DataManager createShape_AT doInBackground(): Error shifting shapes into entity from: " + link.getPosition() + " to: " + (shapeLinks.size() - 1) + " with: +1");
        DataManager.getDatabase(DataManager.this).endTransaction();
        return null;
        }
      // The link insert comes last, after the shift has freed the position; its failure rolls back
      // both the shape row and the shift.
      link.setLinkId(DataSourceCommon.insertEntityShapeLink(DataManager.getDatabase(DataManager.this), link));
      if (link.getLinkId() == -1)
        {
        Log.e("MobileTopographerGIS", "DataManager createShape_AT doInBackground(): Error adding new shape to entity!");
        DataManager.getDatabase(DataManager.this).endTransaction();
        return null;
        }
      DataManager.getDatabase(DataManager.this).setTransactionSuccessful();
      DataManager.getDatabase(DataManager.this).endTransaction();
      return shape;
      }
     
    @Override
    public void onPostExecute (Shape shape)
      {
      super.onPostExecute(shape);
      // shape is null here on any failure, and link then lacks a valid id.
      DataManager.notifyShapeCreated (DataManager.this, time, shape, link, tag);
      }
    }
  
  }
