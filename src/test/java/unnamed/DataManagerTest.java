/*
 * Runs DataManager end to end against the app database under Robolectric. Each request carries a
 * string tag, the reply arrives through a DataCallback method, and Replies keeps the latest status
 * and object for each tag. Every test opens the database first, waits for each reply in turn by
 * pumping the main looper, and closes the database afterwards. One test builds a survey with a
 * subsurvey, an entity and two shapes that share a point, reads the tree back, unlinks the shared
 * point and deletes the survey; the other checks that a shape of the wrong type is refused.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Drives DataManager the way the screens do: request methods in, DataCallback replies out. */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.velrinex.mobiletopographergis.MyApplication.class)
public class DataManagerTest {

    /** Keeps the last reply for each request tag: {status, object}. */
    static class Replies implements DataManager.DataCallback {
        /**
         * Replies are keyed by tag, so a second reply with the same tag replaces the first; the
         * tests use a distinct tag for each request. The database-open reply is stored under
         * "open".
         */
        final Map<String, Object[]> got = new HashMap<>();
        @Override public void onDatabaseOpened(int status) { got.put("open", new Object[]{status, null}); }
        @Override public void onSurveyAdded(int status, SurveyUnit survey, String tag) { got.put(tag, new Object[]{status, survey}); }
        /**
         * Only the status and the main object are kept; the link object of each reply is dropped.
         */
        @Override public void onSubsurveyAdded(int status, SurveyUnit survey, SurveyItem link, String tag) { got.put(tag, new Object[]{status, survey}); }
        @Override public void onEntityCreated(int status, Entity entity, Attribute link, String tag) { got.put(tag, new Object[]{status, entity}); }
        @Override public void onShapeCreated(int status, Shape shape, PlacedEntity link, String tag) { got.put(tag, new Object[]{status, shape}); }
        @Override public void onPointCreated(int status, Point2 point, ShapePointLink link, String tag) { got.put(tag, new Object[]{status, point}); }
        @Override public void onPointAdded(int status, Point2 point, ShapePointLink link, String tag) { got.put(tag, new Object[]{status, point}); }
        @Override public void onPointRemoved(int status, Point2 point, ShapePointLink link, String tag) { got.put(tag, new Object[]{status, point}); }
        /**
         * For a loaded survey the stored object is the Survey contents, not the SurveyUnit.
         */
        @Override public void onSurveyLoaded(int status, SurveyUnit survey, Survey contents, String tag) { got.put(tag, new Object[]{status, contents}); }
        @Override public void onSurveyDeleted(int status, SurveyUnit survey, String tag) { got.put(tag, new Object[]{status, survey}); }
    }

    private final Replies replies = new Replies();
    private DataManager dm;
    private Context context;

    @Before
    public void open() throws Exception {
        context = RuntimeEnvironment.getApplication();
        dm = new DataManager(context);
        dm.addListener(replies);
        dm.openDatabase();
        // The open reply is read at once without waiting, so openDatabase must call
        // onDatabaseOpened before it returns; a missing entry would throw a NullPointerException
        // here.
        assertEquals(0, replies.got.get("open")[0]);
    }

    @After
    public void close() {
        dm.closeDatabase();
    }

    /** Runs the main looper until the reply for tag arrives; returns its object, status 0 expected. */
    private Object await(String tag, int status) throws InterruptedException {
        // Up to 1000 rounds of idle() and a 5 ms sleep, at least five seconds in all, give
        // background work time to post its reply to the main thread.
        for (int i = 0; i < 1000 && !replies.got.containsKey(tag); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        Object[] reply = replies.got.get(tag);
        assertNotNull("no reply for " + tag, reply);
        // The expected int status is boxed to an Integer, so it equals an Integer status stored in
        // the reply.
        assertEquals(tag, status, reply[0]);
        return reply[1];
    }

    private Point2 point(Shape shape, String tag, String label) throws InterruptedException {
        // Every point gets the same coordinates and measurements; only the tag and label differ,
        // so points are told apart by their ids.
        dm.requestPointCreate(tag, shape, label, 45.0, 9.0, 120.0, 70.0, 1.5, 2.5, 0.9, 1.1,
                1000L, 1, 1, "", "", -1);
        return (Point2) await(tag, 0);
    }

    @Test
    public void surveyTreeIsStoredReadBackUnlinkedAndDeleted() throws Exception {
        dm.addSurvey("T.Survey", "Quarry", context, null, "north side");
        SurveyUnit survey = (SurveyUnit) await("T.Survey", 0);
        dm.addSurvey("T.Sub", "Bench 1", context, null, "");
        SurveyUnit sub = (SurveyUnit) await("T.Sub", 0);
        dm.requestSubsurveyLink("T.Link", survey, sub, new SurveyItem(-1L, survey, sub));
        await("T.Link", 0);

        // Type 3 is a polyline entity, as the refusal test below states.
        dm.requestEntityCreate("T.Entity", survey, 3, "Fence", "", -1, -1, -1, -1);
        Entity entity = (Entity) await("T.Entity", 0);
        dm.requestCreateShape("T.Shape", entity, 3, "Fence line", "", -1, -1);
        Shape line = (Shape) await("T.Shape", 0);
        dm.requestCreateShape("T.Shape2", entity, 3, "Gate line", "", -1, -1);
        Shape gate = (Shape) await("T.Shape2", 0);
        Point2 p1 = point(line, "T.P1", "P1");
        point(line, "T.P2", "P2");
        // This links the existing p1 into the gate line instead of creating a new point, so p1
        // belongs to two shapes.
        dm.requestPointLink("T.Share", gate, p1, null);
        await("T.Share", 0);

        dm.requestSurveyTree("T.Tree", survey.getId(), true);
        Survey tree = (Survey) await("T.Tree", 0);
        assertEquals("Quarry", tree.getSurveyInfo().getLabel());
        assertEquals(1, tree.getSubsurveys().size());
        assertEquals(1, tree.getEntities().size());
        SurveyEntity node = (SurveyEntity) tree.getEntities().get(0);
        assertEquals(2, node.getShapes().size());
        // The assertions expect shapes in creation order: the fence line holds P1 and P2, and the
        // gate line holds only the shared P1.
        assertEquals(2, ((PointGroupItem) node.getShapes().get(0)).getPoints().size());
        assertEquals(1, ((PointGroupItem) node.getShapes().get(1)).getPoints().size());

        // P1 also belongs to the gate line, so removing it from the fence only unlinks it.
        dm.requestPointRemove("T.Unlink", line, p1);
        await("T.Unlink", 0);
        // The database is read directly through DbQueries, so these checks see stored rows rather
        // than callback objects.
        assertEquals(1, DbQueries.loadPointsOfShape(dm.database, line.getId()).size());
        assertNotNull(DbQueries.loadPointById(dm.database, p1.getId()));
        assertEquals(1, DbQueries.loadPointsOfShape(dm.database, gate.getId()).size());

        dm.requestSurveyDelete("T.Delete", survey.getId());
        await("T.Delete", 0);
        assertNull(DbQueries.loadSurveyById(dm.database, survey.getId()));
        // Deleting the parent survey leaves the subsurvey's own record in place.
        assertNotNull(DbQueries.loadSurveyById(dm.database, sub.getId()));
    }

    @Test
    public void shapeOfTheWrongTypeIsRefused() throws Exception {
        dm.addSurvey("T.Survey", "Field", context, null, "");
        SurveyUnit survey = (SurveyUnit) await("T.Survey", 0);
        dm.requestEntityCreate("T.Entity", survey, 3, "Hedge", "", -1, -1, -1, -1);
        Entity polyline = (Entity) await("T.Entity", 0);

        // A ring shape (type 4) does not fit a polyline entity (type 3).
        dm.requestCreateShape("T.Ring", polyline, 4, "Ring", "", -1, -1);
        // Status -1 marks the refusal, and the reply carries no shape.
        assertNull(await("T.Ring", -1));
        assertTrue(DbQueries.loadShapesOfEntity(dm.database, polyline.getId()).isEmpty());
    }
}
