/*
 * Builds CandidateObjectView, the tree picker of the add dialogs, from SurveyUnit, Entity, Shape
 * and Point2 objects held in memory, without a database. It checks the rows the view makes visible
 * and what its listener is told when a row is picked. In each test setLastLevel sets how deep the
 * tree goes, and setMode chooses the kind of picker, before setData is called.
 */
package com.velrinex.mobiletopographergis.CustomViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.ContextThemeWrapper;

import com.velrinex.mobiletopographergis.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

import unnamed.Entity;
import unnamed.Feature;
import unnamed.Point2;
import unnamed.PointGroupItem;
import unnamed.Shape;
import unnamed.ShapePoint;
import unnamed.Survey;
import unnamed.SurveyEntity;
import unnamed.SurveyUnit;
import unnamed.TreeNodeRecord;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CandidateObjectViewTest {
    // The object pickers of the add dialogs: choosing an entity reports it with the survey it
    // belongs to, as an existing entity (21).
    @Test
    public void choosingAnEntityReportsItWithItsSurvey() {
        // The app theme is wrapped around the bare Application this test runs with, so the view's
        // themed attributes resolve.
        Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        CandidateObjectView view = new CandidateObjectView(ctx, null);
        // Level 1 stops the tree at entities, so the site and its one entity give the two rows
        // checked below.
        view.setLastLevel(1);
        SurveyUnit site = new SurveyUnit(5, "Site", "", 0, 0, "");
        Entity wall = new Entity(7, 3, "Wall", "");
        ArrayList<SurveyEntity> entities = new ArrayList<>();
        // The entity gets an empty raw list of shapes, so nothing hangs below the wall.
        entities.add(new SurveyEntity(wall, new ArrayList(), 0, 0, 0, 0, true));
        view.setData(new Survey(site, entities, null, null));
        assertEquals(2, view.visibleItems.size());

        final Object[] got = new Object[3];
        // Only item, parent and type are kept; the node, entity and shape arguments are ignored.
        view.setCandidateObjectViewListener((node, item, parent, entity, shape, type) -> {
            got[0] = item;
            got[1] = parent;
            got[2] = type;
        });
        // Row 0 is the site, so index 1 is the wall.
        view.onItemClicked(1);
        assertSame(wall, got[0]);
        assertSame(site, got[1]);
        assertEquals(21, got[2]);
    }

    // The point picker lists only paths that lead to a point: an entity whose only shape has no
    // points goes with that shape.
    @Test
    public void pointPickerLeavesOutAnEntityWithNoPoints() {
        Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        CandidateObjectView view = new CandidateObjectView(ctx, null);
        // Last level 3 reaches points, the depth of site, entity, shape and point.
        view.setMode(0);
        view.setLastLevel(3);
        SurveyUnit site = new SurveyUnit(5, "Site", "", 0, 0, "");
        ArrayList<SurveyEntity> entities = new ArrayList<>();
        ArrayList<PointGroupItem> empty = new ArrayList<>();
        // Gate gets null as its point list, so it leads to no point.
        empty.add(new PointGroupItem(new Shape(2, 1, "Gate", ""), null, 0, 0, true));
        entities.add(new SurveyEntity(new Entity(1, 1, "Wall", ""), empty, 0, 0, 0, 0, true));
        Entity road = new Entity(3, 1, "Road", "");
        Shape spring = new Shape(4, 1, "Spring", "");
        Point2 well = new Point2(6, "Well", 45, 9, 100, 100, 1, 1, 1, 1, 0, 1, 1, "", "");
        ArrayList<ShapePoint> points = new ArrayList<>();
        points.add(new ShapePoint(well, 0, true));
        ArrayList<PointGroupItem> shapes = new ArrayList<>();
        shapes.add(new PointGroupItem(spring, points, 0, 0, true));
        entities.add(new SurveyEntity(road, shapes, 0, 0, 0, 0, true));
        view.setData(new Survey(site, entities, null, null));

        ArrayList<Feature> shown = new ArrayList<>();
        for (TreeNodeRecord row : view.visibleItems) {
            shown.add(row.getItem());
        }
        // The expected order is depth first: the site, then Road, its shape Spring and Spring's
        // point Well; Wall and Gate are absent.
        assertEquals(Arrays.asList(site, road, spring, well), shown);
    }
}
