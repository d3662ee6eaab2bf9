/*
 * Robolectric test that starts the full MainActivity in the paid state through AppHarness, creates
 * an area with five readings through DataManager, calculates it from the area card's menu and
 * opens its 3D terrain. It checks the terrain toolbar's layout, then calls the renderer's
 * onSurfaceCreated directly and checks the face and contour vertex buffers against the known plane
 * of the readings. It also replays a two-finger touch sequence and checks the resulting tilt.
 * close returns the harness to the unpaid state after each test.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.velrinex.mobiletopographergis.AppHarness;
import com.velrinex.mobiletopographergis.MainActivity;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;

import java.nio.FloatBuffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import unnamed.ArItem;
import unnamed.AreaStyle;
import unnamed.AreaMeasPointLink;
import unnamed.DataManager;
import unnamed.Reading;
import unnamed.TopographerRenderer;

/** The 3D terrain of a calculated area, opened from the area card's menu. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class Survey3dTerrainFragmentTest {

    /** Metres per degree north and, at 45 degrees, east, as the app's terrain counts them. */
    private static final double NORTH = 110574.0, EAST = 111320.0 * Math.cos(Math.toRadians(45.0));

    @After
    public void close() {
        AppHarness.unpaid();
    }

    @Test
    public void theTerrainOfACalculatedAreaShowsItsToolbarFacesAndContoursOnOneGround() throws Exception {
        AppHarness.paid();
        MainActivity main = AppHarness.start();
        DataManager data = MyApplication.gisEngine;
        final ArItem[] area = new ArItem[1];
        final int[] stored = new int[1];
        // One-element arrays let the anonymous listener write results that the waitFor lambdas
        // read.
        data.addListener(new DataManager.DataCallback() {
            @Override
            public void onAreaCreated(int status, ArItem created, AreaStyle style, String tag) {
                area[0] = created;
            }

            @Override
            public void onMeasPointStored(int status, Reading reading, AreaMeasPointLink link, String tag) {
                stored[0]++;
            }
        });
        // Area creation is asynchronous, so the area arrives through onAreaCreated before any
        // reading can be added.
        data.requestAreaCreate("T.Area", -1L, "Field", "", null, 1, 10, -1, -1, -1);
        AppHarness.waitFor(() -> area[0] != null);
        // readings at the corners of a 40 m (east) by 30 m (north) rectangle, rising 4 m to the
        // east, and one in its middle
        double[][] readings = {{0, 0, 100}, {40, 0, 104}, {40, 30, 104}, {0, 30, 100}, {20, 15, 102}};
        for (double[] r : readings) {
            // Metre offsets become degrees around 45°N, 9°E. EAST is about 78,717 m per degree, so
            // 40 m east adds about 0.000508°. The height is passed twice, once for each of the two
            // height arguments.
            data.addMeasPoint("T.Reading", area[0], 45.0 + r[1] / NORTH, 9.0 + r[0] / EAST, r[2], r[2], 1.0, 1.0, 0.0, 0.0, 1000L);
        }
        // Waits until every reading has been stored before the areas screen is opened.
        AppHarness.waitFor(() -> stored[0] == readings.length);

        AppHarness.tap(main, R.id.nav_areas);
        AppHarness.cardMenu(main, R.id.RV_areas, 0, R.id.area_action_calculate);
        // The area must be calculated, with its dialog shown and closed, before the terrain action
        // is used.
        AppHarness.shownAndClosed(AppHarness.screen(main), "CalculateAreaFragment");
        AppHarness.cardMenu(main, R.id.RV_areas, 0, R.id.area_action_terrain);
        // Waits for both the screen switch and the creation of terrainView, since the renderer is
        // read from that view.
        AppHarness.waitFor(() -> AppHarness.screen(main) instanceof Survey3dTerrainFragment && ((Survey3dTerrainFragment) AppHarness.screen(main)).terrainView != null);
        Survey3dTerrainFragment terrain = (Survey3dTerrainFragment) AppHarness.screen(main);

        // the toolbar stands on top of the screen with its titled switches, the terrain below it
        Toolbar toolbar = terrain.getView().findViewById(R.id.TB_terrain);
        assertTrue(toolbar.getHeight() > 0);
        assertEquals(0, toolbar.getTop());
        View ground = terrain.getView().findViewById(R.id.FL_container);
        int[] toolbarAt = new int[2], groundAt = new int[2];
        toolbar.getLocationInWindow(toolbarAt);
        ground.getLocationInWindow(groundAt);
        // The ground container must start below the toolbar's bottom edge and be taller than the
        // toolbar.
        assertTrue(groundAt[1] >= toolbarAt[1] + toolbar.getHeight() && ground.getHeight() > toolbar.getHeight());
        assertEquals(main.getString(R.string.toolbox_terrain_3dterrain), toolbar.getMenu().findItem(R.id.terrain_action_3dterrain).getTitle().toString());

        // the surface arrives as on a device: the renderer builds its layers
        TopographerRenderer renderer = terrain.terrainView.getRenderer();
        // Called directly with null arguments to stand for the surface arriving; this builds the
        // primary face layer and the tertiary contour layer.
        renderer.onSurfaceCreated(null, null);
        float[] faces = floats(renderer.primaryLayer.vertexBuffer, renderer.primaryLayer.vertexCount);
        float[] contours = floats(renderer.tertiaryLayer.vertexBuffer, renderer.tertiaryLayer.vertexCount);
        assertTrue(faces.length > 0 && contours.length > 0);
        // the faces cover the rectangle, 40 by 30 m around the origin, its corners at right angles
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        // Vertices are packed as x, y, z, hence the stride of 3.
        for (int i = 0; i < faces.length; i += 3) {
            minX = Math.min(minX, faces[i]);
            maxX = Math.max(maxX, faces[i]);
            minY = Math.min(minY, faces[i + 1]);
            maxY = Math.max(maxY, faces[i + 1]);
        }
        // The 40 by 30 m rectangle is centred on its middle, so x spans -20 to 20 and y spans -15
        // to 15.
        assertEquals(-20.0, minX, 0.01);
        assertEquals(20.0, maxX, 0.01);
        assertEquals(-15.0, minY, 0.01);
        assertEquals(15.0, maxY, 0.01);
        for (int i = 0; i < faces.length; i += 3) {
            // Every face vertex must be a corner or the middle reading, so the surface adds no
            // vertices of its own.
            boolean corner = Math.abs(Math.abs(faces[i]) - 20) < 0.01 && Math.abs(Math.abs(faces[i + 1]) - 15) < 0.01;
            boolean middle = Math.abs(faces[i]) < 0.01 && Math.abs(faces[i + 1]) < 0.01;
            assertTrue(faces[i] + "," + faces[i + 1], corner || middle);
        }
        // the contours lie on the same ground: the ground rises 1 m in 10 m east, 102 m in the middle
        for (int i = 0; i < contours.length; i += 3) {
            // The readings lie on the plane z = 102 + x / 10, so x = (z - 102) × 10. For example,
            // a contour at 103 m must sit at x = 10.
            assertEquals((contours[i + 2] - 102.0) * 10.0, contours[i], 0.05);
            assertTrue(contours[i] + "," + contours[i + 1], Math.abs(contours[i + 1]) <= 15.01);
        }

        // after a pinch whose first finger lifts, the other finger turns the model by its own move
        touch(terrain.terrainView, MotionEvent.ACTION_DOWN, 100, 100);
        // The second finger goes down at 300,300, with its pointer index 1 shifted into the
        // action.
        touch(terrain.terrainView, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 300, 300);
        touch(terrain.terrainView, MotionEvent.ACTION_MOVE, 100, 100, 310, 310);
        // With no index shifted in, POINTER_UP refers to index 0, so the first finger is the one
        // that lifts.
        touch(terrain.terrainView, MotionEvent.ACTION_POINTER_UP, 100, 100, 310, 310);
        // The remaining finger, now reported alone, moves from 310 to 320: 10 px across and
        // nothing down.
        touch(terrain.terrainView, MotionEvent.ACTION_MOVE, 320, 310);
        // A 10 px horizontal move is expected to tilt by 10 × 180 / view width, measured from this
        // finger's own last position.
        assertEquals(10 * 180.0f / terrain.terrainView.getWidth(), renderer.tilt, 0.001);
    }

    private static void touch(View view, int action, float... xy) {
        // The coordinates come in x, y pairs. Pointer ids run 0, 1, … in the order given.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        // Down time equals event time, and pressure and size are both 1 with no meta state; the
        // event is dispatched as if from the screen.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static float[] floats(FloatBuffer buffer, int vertices) {
        float[] values = new float[vertices * 3];
        // Rewinds the buffer so the read starts at the first vertex. A buffer holding fewer than
        // vertices × 3 floats throws BufferUnderflowException.
        buffer.position(0);
        buffer.get(values);
        return values;
    }
}
