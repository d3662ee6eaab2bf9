/*
 * Acts as the hub between callers, background database tasks and registered DataListener objects
 * for survey, area, entity, leg, face and point records. Calls flow three ways: queue* methods
 * hand a job to the shared JobQueue; create, remove and add methods start an AsyncTask on the
 * shared thread pool once the SQLite handle is open; finish* methods close a job through
 * lock.finish(taskId) and broadcast the outcome. Every outcome reaches listeners as a specific
 * callback followed by onStatus, where the same magnitude with a positive sign means success and a
 * negative sign means failure. All public methods synchronize on the instance.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Every public method is synchronized on this instance, so queueing, task launching and
 * broadcasting never interleave. Listener callbacks run while that monitor is held. A callback
 * that calls back into the manager on the same thread re-enters, because Java monitors are
 * reentrant.
 */
public class DataManager {
  public final Context context;
  public GisDatabaseHelper helper;
  /**
   * The handle is checked on each launch through isDatabaseReady rather than cached, so replacing
   * or closing it takes effect on the next call; the queue lookup methods read it directly.
   */
  public SQLiteDatabase database;
  /**
   * Iteration works on a snapshot, so a listener removed during a broadcast still receives the
   * rest of that broadcast and no ConcurrentModificationException occurs. The list accepts null
   * elements, which is why every loop skips nulls.
   */
  public final CopyOnWriteArrayList<DataListener> listeners = new CopyOnWriteArrayList<>();
  /**
   * Shared by all queue and finish methods: add registers a job tagged with a numeric code, and
   * finish(taskId) closes the job with that id.
   */
  public final JobQueue lock = new JobQueue();

  /**
   * Both checks are needed because a non-null handle may already be closed. When this is false,
   * every create, remove, add and candidate method returns without logging or notifying listeners,
   * so callers receive no callback at all.
   */
  private boolean isDatabaseReady() {
    return database != null && database.isOpen();
  }

  /**
   * Starts a background removal of one area from a survey. The task gets a fresh empty
   * SurveyAreaLink and the area as its single vararg element; taskId and info travel with the
   * task.
   */
  public final synchronized void removeArea(long taskId, String info, SurveyUnit survey, ArItem area, SurveyAreaLink link) {
    if (isDatabaseReady()) {
      if (survey != null && area != null) {
        new RemoveAreaTask(taskId, context, survey, new SurveyAreaLink(), info).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArItem[]{area});
      } else {
        // The three branches only choose the log text. In the survey-null branch area is known to
        // be non-null, so calling toString on it cannot throw.
        if (survey == null && area == null) {
          Log.e("MobileTopographerGIS",
              "DataManager.removeArea_AT(): Error removing a NULL area from NULL survey!");
        } else if (survey == null) {
          Log.e("MobileTopographerGIS",
              "DataManager.removeArea_AT(): Error removing area: " + area.toString() + " from NULL survey!");
        } else {
          Log.e("MobileTopographerGIS",
              "DataManager.removeArea_AT(): Error removing NUll area from survey: " + survey.getName());
        }
        // Failure is reported at once with result -1, null objects and status -406, the same
        // status finishRemoveArea sends for a null area, so listeners see one failure shape on
        // both paths.
        for (DataListener listener : listeners) {
          if (listener != null) {
            listener.onAreaRemoved(-1, null, null, info);
            listener.onStatus(-406);
          }
        }
      }
    }
  }

  /**
   * The caller's link is modified in place, not copied, so afterwards it points at this survey and
   * entity. Without a link, a placeholder with id -1L and every counter -1 is built instead.
   */
  public synchronized void queueAddEntity(String info, SurveyUnit survey, Entity entity, SurveyUnitEntityLink link) {
    SurveyUnitEntityLink entityLink = link;
    if (link != null) {
      link.setSurvey(survey);
      link.setEntity(entity);
    } else {
      entityLink = new SurveyUnitEntityLink(-1L, survey, entity, -1, -1, -1, -1);
    }
    lock.add(202, info, survey, entity, entityLink, null, false);
  }

  // Finishes the queued job and reports the result to every listener.
  public final synchronized void finishAddEntity(long taskId, Entity entity, SurveyUnitEntityLink link, String info) {
    // An exception from lock.finish is swallowed after onError goes out. The broadcast below still
    // runs, so a listener can receive onError followed by a normal onEntityAdded for the same job.
    try {
      lock.finish(taskId);
    } catch (Exception e) {
      for (DataListener listener : listeners) {
        if (listener != null) {
          listener.onError();
        }
      }
    }
    for (DataListener listener : listeners) {
      if (listener != null) {
        // The outcome comes only from whether entity is null: non-null gives result 0 and status
        // 103, null gives -1 and -103.
        listener.onEntityAdded(entity != null ? 0 : -1, entity, link, info);
        listener.onStatus(entity != null ? 103 : -103);
      }
    }
  }

  /**
   * Uses the same finish pattern. onCatalogReady carries no result code, so a listener must test
   * catalog for null itself, while onStatus carries 509 or -509.
   */
  public final synchronized void finishCatalogQuery(long taskId, Catalog catalog, String info) {
    try {
      lock.finish(taskId);
    } catch (Exception e) {
      for (DataListener listener : listeners) {
        if (listener != null) {
          listener.onError();
        }
      }
    }
    for (DataListener listener : listeners) {
      if (listener != null) {
        listener.onCatalogReady(catalog, info);
        listener.onStatus(catalog != null ? 509 : -509);
      }
    }
  }

  /**
   * Unlike queueAddEntity, this has no null check and reuses no caller link; a new empty
   * SurveyAreaLink is always queued.
   */
  public synchronized void queueRemoveArea(String info, SurveyUnit survey, ArItem area) {
    lock.add(26, info, survey, area, new SurveyAreaLink(), null, false);
  }

  /**
   * Mirrors finishAddEntity, but reports through onEntityLinked, with status 303 for a non-null
   * entity and -303 for a null one.
   */
  public final synchronized void finishLinkEntity(long taskId, Entity entity, SurveyUnitEntityLink link, String info) {
    try {
      lock.finish(taskId);
    } catch (Exception e) {
      for (DataListener listener : listeners) {
        if (listener != null) {
          listener.onError();
        }
      }
    }
    for (DataListener listener : listeners) {
      if (listener != null) {
        listener.onEntityLinked(entity != null ? 0 : -1, entity, link, info);
        listener.onStatus(entity != null ? 303 : -303);
      }
    }
  }

  /**
   * The caller's AreaFaceLink is passed to CreateFaceTask unchanged. Null input is reported as
   * onFaceCreated(-1, null, null, info) with -109, matching finishCreateFace's null-face case.
   */
  public final synchronized void createFace(long taskId, String info, ArItem area, Face face, AreaFaceLink link) {
    if (isDatabaseReady()) {
      if (area != null && face != null) {
        new CreateFaceTask(taskId, context, area, link, info).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Face[]{face});
      } else {
        if (area == null && face == null) {
          Log.e("MobileTopographerGIS", "DataManager.createFace(): Error creating NULL face into NULL area!");
        } else if (area == null) {
          Log.e("MobileTopographerGIS",
              "DataManager.createFace(): Error creating face: " + face.toString() + " into NULL area!");
        } else {
          Log.e("MobileTopographerGIS",
              "DataManager.createFace(): Error creating NUll face into area: " + area.getName());
        }
        for (DataListener listener : listeners) {
          if (listener != null) {
            listener.onFaceCreated(-1, null, null, info);
            listener.onStatus(-109);
          }
        }
      }
    }
  }

  /**
   * A non-null group gives status 502 and a null one -502. onSurveyGroupReady receives the group
   * as it is, so a null group reaches listeners.
   */
  public final synchronized void finishSurveyGroupQuery(long taskId, SurveyGroup group, String info) {
    try {
      lock.finish(taskId);
    } catch (Exception e) {
      for (DataListener listener : listeners) {
        if (listener != null) {
          listener.onError();
        }
      }
    }
    for (DataListener listener : listeners) {
      if (listener != null) {
        listener.onSurveyGroupReady(group, info);
        listener.onStatus(group != null ? 502 : -502);
      }
    }
  }

  /**
   * Example: a non-null area leads to onAreaRemoved(0, area, link, info) and then onStatus(406); a
   * null area gives -1 and -406.
   */
  public final synchronized void finishRemoveArea(long taskId, ArItem area, SurveyAreaLink link, String info) {
    try {
      lock.finish(taskId);
    } catch (Exception e) {
      for (DataListener listener : listeners) {
        if (listener != null) {
          listener.onError();
        }
      }
    }
    for (DataListener listener : listeners) {
      if (listener != null) {
        listener.onAreaRemoved(area != null ? 0 : -1, area, link, info);
        listener.onStatus(area != null ? 406 : -406);
      }
    }
  }

  /**
   * The measurement list is converted to a Reading array sized from getPoints().size() and passed
   * to AddMeasurePointsTask as its varargs. An empty list still starts the task, with zero
   * readings.
   */
  public final synchronized void addLmeaspointsList(long taskId, String info, Leg leg, LegMeasurements measurements) {
    if (isDatabaseReady()) {
      if (leg != null && measurements != null) {
        new AddMeasurePointsTask(taskId, leg, info)
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                (Reading[]) measurements.getPoints().toArray(new Reading[measurements.getPoints().size()]));
      } else {
        if (leg == null && measurements == null) {
          Log.e("MobileTopographerGIS",
              "DataManager.addLmeaspointsList(): Error adding NULL lmeaspoint list into NULL leg!");
        } else if (leg == null) {
          Log.e("MobileTopographerGIS",
              "DataManager.addLmeaspointsList(): Error adding measpoint list: " + measurements.getPoints().size()
                  + " into NULL leg!");
        } else {
          Log.e("MobileTopographerGIS",
              "DataManager.addLmeaspointsList(): Error adding NUll lmeaspoint list into leg: " + leg.getName());
        }
        // On failure the leg argument is forwarded as given, so listeners may receive a null leg
        // here together with result -1 and status -116.
        for (DataListener listener : listeners) {
          if (listener != null) {
            listener.onLegUpdated(-1, leg, info);
            listener.onStatus(-116);
          }
        }
      }
    }
  }

  /**
   * A non-null face gives result 0 and status 109; a null face gives -1 and -109.
   */
  public final synchronized void finishCreateFace(long taskId, Face face, AreaFaceLink link, String info) {
    try {
      lock.finish(taskId);
    } catch (Exception e) {
      for (DataListener listener : listeners) {
        if (listener != null) {
          listener.onError();
        }
      }
    }
    for (DataListener listener : listeners) {
      if (listener != null) {
        listener.onFaceCreated(face != null ? 0 : -1, face, link, info);
        listener.onStatus(face != null ? 109 : -109);
      }
    }
  }

  /**
   * survey must be non-null here, because its toString is called for the debug log before the task
   * starts, and a null survey throws NullPointerException.
   */
  public final synchronized void getCandidateAreas(long taskId, String info, SurveyUnit survey) {
    if (isDatabaseReady()) {
      Log.d("MobileTopographerGIS", "DataManager.getCandidateAreas(): of survey: " + survey.toString());
      new CandidateAreasTask(taskId, info).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new SurveyUnit[]{survey});
    }
  }

  /**
   * CopyOnWriteArrayList.remove drops only the first equal element, so a listener added twice
   * stays registered once. A null argument is ignored.
   */
  public synchronized void removeListener(DataListener listener) {
    if (listener != null) {
      listeners.remove(listener);
    }
  }

  /**
   * A null leg drops the request with no listener callback. The measurements travel as the sixth
   * argument to add, next to a LegPointLink with id -1L and a null point.
   */
  public synchronized void queueAddLmeaspointsList(String info, Leg leg, LegMeasurements measurements) {
    if (leg != null) {
      lock.add(112, info, leg, null, new LegPointLink(-1L, leg, null), measurements, false);
    }
  }

  /**
   * The caller's RouteLegLink goes to CreateLegTask unchanged. Null input is reported as
   * onLegCreated(-1, ...) with -113, the same shape finishCreateLeg gives for a null leg.
   */
  public final synchronized void createLeg(long taskId, String info, Route route, Leg leg, RouteLegLink link) {
    if (isDatabaseReady()) {
      if (route != null && leg != null) {
        new CreateLegTask(taskId, context, route, link, info).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Leg[]{leg});
      } else {
        if (route == null && leg == null) {
          Log.e("MobileTopographerGIS", "DataManager.createLeg(): Error creating NULL leg into NULL route!");
        } else if (route == null) {
          Log.e("MobileTopographerGIS",
              "DataManager.createLeg(): Error creating leg: " + leg.toString() + " into NULL route!");
        } else {
          Log.e("MobileTopographerGIS",
              "DataManager.createLeg(): Error creating NUll leg into route: " + route.getName());
        }
        for (DataListener listener : listeners) {
          if (listener != null) {
            listener.onLegCreated(-1, null, null, info);
            listener.onStatus(-113);
          }
        }
      }
    }
  }

  /**
   * The item is fetched synchronously on the caller's thread when the job is queued, not when it
   * runs, and without the isDatabaseReady check. The job holds the fetched object.
   */
  public synchronized void queueItemUpdate(String info, long id) {
    lock.add(192, info, null, DataSourceCommon.findItem(database, id), null, null, false);
  }

  /**
   * As in removeArea, the task gets a fresh empty SurveyUnitEntityLink, and null input is reported
   * with -1 and -403.
   */
  public final synchronized void removeEntity(long taskId, String info, SurveyUnit survey, Entity entity, SurveyUnitEntityLink link) {
    if (isDatabaseReady()) {
      if (survey != null && entity != null) {
        new RemoveEntityTask(taskId, context, survey, new SurveyUnitEntityLink(), info).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Entity[]{entity});
      } else {
        if (survey == null && entity == null) {
          Log.e("MobileTopographerGIS",
              "DataManager.removeEntity(): Error removing a NULL entity from NULL survey!");
        } else if (survey == null) {
          Log.e("MobileTopographerGIS",
              "DataManager.removeEntity(): Error removing entity: " + entity.toString()
                  + " from NULL survey!");
        } else {
          Log.e("MobileTopographerGIS",
              "DataManager.removeEntity(): Error removing NUll entity from survey: " + survey.getName());
        }
        for (DataListener listener : listeners) {
          if (listener != null) {
            listener.onEntityRemoved(-1, null, null, info);
            listener.onStatus(-403);
          }
        }
      }
    }
  }

  /**
   * Success here comes from the task's status, not from a null check. Status 0 gives onStatus(116)
   * and any other value, such as -1, gives -116, while the raw status goes to onLegUpdated
   * unchanged.
   */
  public final synchronized void finishAddLmeaspointsList(long taskId, int status, Leg leg, String info) {
    try {
      lock.finish(taskId);
    } catch (Exception e) {
      for (DataListener listener : listeners) {
        if (listener != null) {
          listener.onError();
        }
      }
    }
    for (DataListener listener : listeners) {
      if (listener != null) {
        listener.onLegUpdated(status, leg, info);
        listener.onStatus(status == 0 ? 116 : -116);
      }
    }
  }

  /**
   * Builds the Leg to create from name and description with id -1L. The link carries only
   * position; its id is -1L and its route and leg are null.
   */
  public synchronized void queueCreateLeg(String info, Route route, String name, String description, int position) {
    lock.add(52, info, route, new Leg(-1L, name, description), new RouteLegLink(-1L, null, null, position), null, false);
  }

  /**
   * A non-null group gives result 0 and status 606; a null group gives -1 and -606. The survey is
   * passed on either way.
   */
  public final synchronized void finishUpdateSurveyGroup(long taskId, SurveyUnit survey, SurveyGroup group, String info) {
    try {
      lock.finish(taskId);
    } catch (Exception e) {
      for (DataListener listener : listeners) {
        if (listener != null) {
          listener.onError();
        }
      }
    }
    for (DataListener listener : listeners) {
      if (listener != null) {
        listener.onSurveyGroupUpdated(group != null ? 0 : -1, survey, group, info);
        listener.onStatus(group != null ? 606 : -606);
      }
    }
  }

  /**
   * Like queueRemoveArea, this has no null check and always queues a new empty
   * SurveyUnitEntityLink.
   */
  public synchronized void queueRemoveEntity(String info, SurveyUnit survey, Entity entity) {
    lock.add(23, info, survey, entity, new SurveyUnitEntityLink(), null, false);
  }

  /**
   * Converts the list to an array in the same way as addLmeaspointsList, but for an area. The
   * failure path reports a total of 0 through onMeaspointsUpdated, with status -115.
   */
  public final synchronized void addMeaspointsList(long taskId, String info, ArItem area, AreaMeasurements measurements) {
    if (isDatabaseReady()) {
      if (area != null && measurements != null) {
        new AddMeaspointsListTask(taskId, area, info)
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                (Reading[]) measurements.getPoints().toArray(new Reading[measurements.getPoints().size()]));
      } else {
        if (area == null && measurements == null) {
          Log.e("MobileTopographerGIS",
              "DataManager.addMeaspointsList(): Error adding NULL measpoint list into NULL area!");
        } else if (area == null) {
          Log.e("MobileTopographerGIS",
              "DataManager.addMeaspointsList(): Error adding measpoint list: " + measurements.getPoints().size()
                  + " into NULL area!");
        } else {
          Log.e("MobileTopographerGIS",
              "DataManager.addMeaspointsList(): Error adding NUll measpoint list into area: " + area.getName());
        }
        for (DataListener listener : listeners) {
          if (listener != null) {
            listener.onMeaspointsUpdated(-1, area, 0, info);
            listener.onStatus(-115);
          }
        }
      }
    }
  }

  /**
   * A non-null leg gives result 0 and status 113; a null leg gives -1 and -113.
   */
  public final synchronized void finishCreateLeg(long taskId, Leg leg, RouteLegLink link, String info) {
    try {
      lock.finish(taskId);
    } catch (Exception e) {
      for (DataListener listener : listeners) {
        if (listener != null) {
          listener.onError();
        }
      }
    }
    for (DataListener listener : listeners) {
      if (listener != null) {
        listener.onLegCreated(leg != null ? 0 : -1, leg, link, info);
        listener.onStatus(leg != null ? 113 : -113);
      }
    }
  }

  /**
   * No null check on survey; it goes straight to the task as its only vararg. The same holds in
   * getCandidatePoints.
   */
  public final synchronized void getCandidateEntities(long taskId, String info, SurveyUnit survey) {
    if (isDatabaseReady()) {
      new GetCandidateEntitiesTask(taskId, info).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new SurveyUnit[]{survey});
    }
  }

  /**
   * A non-null entity gives result 0 and status 403; a null entity gives -1 and -403.
   */
  public final synchronized void finishRemoveEntity(long taskId, Entity entity, SurveyUnitEntityLink link, String info) {
    try {
      lock.finish(taskId);
    } catch (Exception e) {
      for (DataListener listener : listeners) {
        if (listener != null) {
          listener.onError();
        }
      }
    }
    for (DataListener listener : listeners) {
      if (listener != null) {
        listener.onEntityRemoved(entity != null ? 0 : -1, entity, link, info);
        listener.onStatus(entity != null ? 403 : -403);
      }
    }
  }

  /**
   * A null area drops the request silently. Otherwise an AreaReadingLink with id -1L and a null
   * reading is queued along with the measurements.
   */
  public synchronized void queueAddMeaspointsList(String info, ArItem area, AreaMeasurements measurements) {
    if (area != null) {
      lock.add(111, info, area, null, new AreaReadingLink(-1L, area, null), measurements, false);
    }
  }

  /**
   * Null input triggers onLinepointFailed, whereas finishCreateLinepoint with a null point calls
   * onLinepointCreated(-1, ...). Listeners that handle failures must watch both callbacks.
   */
  public final synchronized void createLinepoint(long taskId, String info, Contour contour, LocationPoint point, PositionedRecord record) {
    if (isDatabaseReady()) {
      if (contour != null && point != null) {
        new CreateLinepointTask(taskId, contour, record, info).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new LocationPoint[]{point});
      } else {
        if (contour == null && point == null) {
          Log.e("MobileTopographerGIS",
              "DataManager.createLinepoint(): Error creating NULL point into NULL shape!");
        } else if (contour == null) {
          Log.e("MobileTopographerGIS",
              "DataManager.createLinepoint(): Error creating linepoint: " + point.toString()
                  + " into NULL contour!");
        } else {
          Log.e("MobileTopographerGIS",
              "DataManager.createLinepoint(): Error creating NUll linepoint into contour: " + contour.getName());
        }
        for (DataListener listener : listeners) {
          if (listener != null) {
            listener.onLinepointFailed(-1, null, null, info);
            listener.onStatus(-111);
          }
        }
      }
    }
  }

  /**
   * Uses the same synchronous lookup as queueItemUpdate, at queue time and without the ready
   * check, but queues the job under a different code.
   */
  public synchronized void queueItemRequest(String info, long id) {
    lock.add(18, info, null, DataSourceCommon.findItem(database, id), null, null, false);
  }

  /**
   * Any Feature can be the parent; queueRemoveLmeaspoint queues a Route. The task gets a fresh
   * empty LegPointLink, and null input is reported with -1 and -412.
   */
  public final synchronized void removeLmeaspoint(long taskId, String info, Feature feature, Reading reading, LegPointLink link) {
    if (isDatabaseReady()) {
      if (feature != null && reading != null) {
        new RemoveLmeaspointTask(taskId, context, feature, new LegPointLink(), info).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Reading[]{reading});
      } else {
        if (feature == null && reading == null) {
          Log.e("MobileTopographerGIS",
              "DataManager.removeLmeaspoint(): Error removing a NULL lmeaspoint from NULL Route or Leg!");
        } else if (feature == null) {
          Log.e("MobileTopographerGIS",
              "DataManager.removremoveLmeaspointeMeaspoint(): Error removing lmeaspoint: "
                  + reading.toString() + " from NULL leg or route!");
        } else {
          Log.e("MobileTopographerGIS",
              "DataManager.removeLmeaspoint(): Error removing NUll measpoint route or leg: " + feature);
        }
        for (DataListener listener : listeners) {
          if (listener != null) {
            listener.onLmeaspointRemoved(-1, null, null, info);
            listener.onStatus(-412);
          }
        }
      }
    }
  }

  /**
   * Example: status 0 with total 12 gives onMeaspointsUpdated(0, area, 12, info) and then
   * onStatus(115). A non-zero status gives -115, and total is forwarded unchanged.
   */
  public final synchronized void finishAddMeaspointsList(long taskId, int status, ArItem area, int total, String info) {
    try {
      lock.finish(taskId);
    } catch (Exception e) {
      for (DataListener listener : listeners) {
        if (listener != null) {
          listener.onError();
        }
      }
    }
    for (DataListener listener : listeners) {
      if (listener != null) {
        listener.onMeaspointsUpdated(status, area, total, info);
        listener.onStatus(status == 0 ? 115 : -115);
      }
    }
  }

  /**
   * A non-null point gives result 0 and status 111; a null point gives -1 and -111.
   */
  public final synchronized void finishCreateLinepoint(long taskId, LocationPoint point, PositionedRecord record, String info) {
    try {
      lock.finish(taskId);
    } catch (Exception e) {
      for (DataListener listener : listeners) {
        if (listener != null) {
          listener.onError();
        }
      }
    }
    for (DataListener listener : listeners) {
      if (listener != null) {
        listener.onLinepointCreated(point != null ? 0 : -1, point, record, info);
        listener.onStatus(point != null ? 111 : -111);
      }
    }
  }

  /**
   * A non-null group gives result 0 and status 603; a null group gives -1 and -603.
   */
  public final synchronized void finishChangeSurveyGroup(long taskId, SurveyUnit survey, SurveyGroup group, String info) {
    try {
      lock.finish(taskId);
    } catch (Exception e) {
      for (DataListener listener : listeners) {
        if (listener != null) {
          listener.onError();
        }
      }
    }
    for (DataListener listener : listeners) {
      if (listener != null) {
        listener.onSurveyGroupChanged(group != null ? 0 : -1, survey, group, info);
        listener.onStatus(group != null ? 603 : -603);
      }
    }
  }

  /**
   * No null check: the route and reading are queued as given, with a new empty LegPointLink.
   */
  public synchronized void queueRemoveLmeaspoint(String info, Route route, Reading reading) {
    lock.add(32, info, route, reading, new LegPointLink(), null, false);
  }

  /**
   * The caller's ShapePointLink goes to CreatePointFullcopyTask unchanged. Null input is reported
   * as onPointCopied(-1, ...) with -305.
   */
  public final synchronized void addPointFullcopy(long taskId, String info, Shape shape, Point2 point, ShapePointLink link) {
    if (isDatabaseReady()) {
      if (shape != null && point != null) {
        new CreatePointFullcopyTask(taskId, context, shape, link, info).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Point2[]{point});
      } else {
        if (shape == null && point == null) {
          Log.e("MobileTopographerGIS",
              "DataManager.addPointFullcopy(): Error adding a NULL point into NULL shape!");
        } else if (shape == null) {
          Log.e("MobileTopographerGIS",
              "DataManager.addPointFullcopy(): Error adding point: " + point.toString()
                  + " into NULL shape!");
        } else {
          Log.e("MobileTopographerGIS",
              "DataManager.addPointFullcopy(): Error adding NUll point into shape: " + shape.getName());
        }
        for (DataListener listener : listeners) {
          if (listener != null) {
            listener.onPointCopied(-1, null, null, info);
            listener.onStatus(-305);
          }
        }
      }
    }
  }

  /**
   * The caller's LegPointLink is forwarded unchanged. Null input is reported as
   * onLmeaspointCreated(-1, ...) with -114.
   */
  public final synchronized void createLmeaspoint(long taskId, String info, Leg leg, Reading reading, LegPointLink link) {
    if (isDatabaseReady()) {
      if (leg != null && reading != null) {
        new CreateLmeaspointTask(taskId, context, leg, link, info).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Reading[]{reading});
      } else {
        if (leg == null && reading == null) {
          Log.e("MobileTopographerGIS",
              "DataManager.createLmeaspoint(): Error creating NULL lmeaspoint into NULL leg!");
        } else if (leg == null) {
          Log.e("MobileTopographerGIS",
              "DataManager.createLmeaspoint(): Error creating lmeaspoint: " + reading.toString()
                  + " into NULL leg!");
        } else {
          Log.e("MobileTopographerGIS",
              "DataManager.createLmeaspoint(): Error creating NUll lmeaspoint into leg: " + leg.getName());
        }
        for (DataListener listener : listeners) {
          if (listener != null) {
            listener.onLmeaspointCreated(-1, null, null, info);
            listener.onStatus(-114);
          }
        }
      }
    }
  }

  public final synchronized void getCandidatePoints(long taskId, String info, Shape shape) {
    if (isDatabaseReady()) {
      new CandidatePointsTask(taskId, info).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Shape[]{shape});
    }
  }

  /**
   * A non-null reading gives result 0 and status 412; a null reading gives -1 and -412.
   */
  public final synchronized void finishRemoveLmeaspoint(long taskId, Reading reading, LegPointLink link, String info) {
    try {
      lock.finish(taskId);
    } catch (Exception e) {
      for (DataListener listener : listeners) {
        if (listener != null) {
          listener.onError();
        }
      }
    }
    for (DataListener listener : listeners) {
      if (listener != null) {
        listener.onLmeaspointRemoved(reading != null ? 0 : -1, reading, link, info);
        listener.onStatus(reading != null ? 412 : -412);
      }
    }
  }

  /**
   * Like queueAddEntity, this mutates the caller's link in place. Without a link it builds a
   * placeholder with id -1L and a trailing -1.
   */
  public synchronized void queueAddPointFullcopy(String info, Shape shape, Point2 point, ShapePointLink link) {
    ShapePointLink shapePointLink;
    if (link != null) {
      link.setShape(shape);
      link.setPoint(point);
      shapePointLink = link;
    } else {
      shapePointLink = new ShapePointLink(-1L, shape, point, -1);
    }
    lock.add(403, info, shape, point, shapePointLink, null, false);
  }

  /**
   * Builds the Reading with id -1L from raw fix values in constructor order, so swapping two
   * doubles still compiles but stores them in the wrong fields. The link has id -1L with a null
   * leg and point.
   */
  public synchronized void queueCreateLmeaspoint(String info, Leg leg, double latitude, double longitude, double altitude,
      double horizontalAccuracy, double verticalAccuracy, double speed, double bearing, double distance, long time) {
    lock.add(53, info, leg, new Reading(-1L, latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy, speed,
        bearing, distance, time), new LegPointLink(-1L, null, null), null, false);
  }

  /**
   * Uses findRecord instead of findItem, fetched synchronously when queued; otherwise this works
   * like queueItemUpdate.
   */
  public synchronized void queueRecordUpdate(String info, long id) {
    lock.add(191, info, null, DataSourceCommon.findRecord(database, id), null, null, false);
  }
}
