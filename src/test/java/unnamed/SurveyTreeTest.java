/*
 * Builds a small survey tree (a root survey, a subsurvey, an entity, a shape and two points) and
 * checks the point counts and the path collected for each point row. It also checks that the tree
 * comes back whole from a Parcel.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SurveyTreeTest {

    private static ShapePoint point(long id, String label) {
        // Every point has the same coordinates and values; only the id and the label differ.
        return new ShapePoint(new Point2(id, label, 45.0, 7.0, 300.0, 250.0, 1.0, 2.0, 0.9, 1.1, 1000L, 5, 5, "", ""), 0, true);
    }

    private static Survey tree() {
        PointGroupItem line = new PointGroupItem(new Shape(3, 3, "L", ""), null, 0, -1, true);
        line.getPoints().add(point(10, "a"));
        line.getPoints().add(point(11, "b"));
        SurveyEntity road = new SurveyEntity(new Entity(2, 3, "road", ""), null, 1, -1, -1, -1, true);
        road.getShapes().add(line);
        Survey sub = new Survey(new SurveyUnit(5, "sub", "", 0L, 0L, ""), null, null, null);
        sub.getEntities().add(road);
        Survey root = new Survey(new SurveyUnit(1, "root", "", 0L, 0L, ""), null, null, null);
        root.getSubsurveys().add(sub);
        return root;
    }

    @Test
    public void pointRowsCarryTheirPathThroughTheTree() {
        Survey root = tree();
        ArrayList rows = new ArrayList();
        root.collectPointRows(rows, "");

        assertEquals(2, root.countPoints());
        // The root holds no entities of its own, so both of its points come from the subsurvey: 2
        // in all, 0 of its own.
        assertEquals(0, root.countOwnPoints());
        assertEquals(2, rows.size());
        TreeEdge first = (TreeEdge) rows.get(0);
        assertEquals(10, first.getChildId());
        // The path joins the labels below the root, each followed by a backslash; the root's own
        // label is left out.
        assertEquals("sub\\road\\L\\", first.getPath());
    }

    @Test
    public void treeSurvivesAParcel() {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(tree(), 0);
        // The position is rewound to 0 so that reading starts where the write began.
        parcel.setDataPosition(0);
        Survey copy = parcel.readParcelable(Survey.class.getClassLoader());
        parcel.recycle();

        Survey sub = copy.getSubsurveys().get(0);
        assertEquals("sub", sub.getSurveyInfo().getLabel());
        ShapePoint b = sub.getEntities().get(0).getShapes().get(0).getPoints().get(1);
        assertEquals("b", b.getPoint().getLabel());
        assertEquals(45.0, b.getPoint().getLatitude(), 0.0);
        assertEquals(2, copy.countPoints());
    }
}
