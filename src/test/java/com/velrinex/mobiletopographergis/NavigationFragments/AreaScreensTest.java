package com.velrinex.mobiletopographergis.NavigationFragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.velrinex.mobiletopographergis.DialogFragments.CollectGnssReadingsFragment;
import com.velrinex.mobiletopographergis.MyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import unnamed.AreaStyle;
import unnamed.ArItem;
import unnamed.DataManager;
import unnamed.LocationTracker;
import unnamed.Reading;

/**
 * The area readings screen and the GNSS collector hosted in a plain activity: readings typed in,
 * saved to and loaded from a .pts list, and a fix outside the accuracy limit left out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class AreaScreensTest {

    /** Stands for the screens that open the GNSS collector. */
    public static class Host extends Fragment implements CollectGnssReadingsFragment.ReadingsCallback {
        @Override
        public void onResult(int result, ArrayList readings, String contentDescriptor) {
        }

    }

    private ArItem created;
    private final DataManager.DataCallback replies = new DataManager.DataCallback() {
        @Override
        public void onAreaCreated(int status, ArItem area, AreaStyle style, String tag) {
            created = area;
        }
    };

    private DataManager dm;
    private AppCompatActivity activity;

    @Before
    public void open() throws Exception {
        dm = new DataManager(RuntimeEnvironment.getApplication());
        dm.openDatabase();
        dm.addListener(replies);
        MyApplication.setTopographer(dm);
        MyApplication.surveyManager = new LocationTracker();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void close() {
        MyApplication.setTopographer(null);
        MyApplication.surveyManager = null;
        dm.closeDatabase();
    }

    /** Runs the main looper until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void readingsTypedInAreSavedToAndLoadedFromAPtsList() throws Exception {
        dm.requestPhotoAdd("AreasFragment.CreateArea", -1L, "Field", "", null, 1, 10, -1, -1, -1);
        await(() -> created != null);
        Bundle args = new Bundle();
        args.putLong("areaId", created.getId());
        final AreaReadingsFragment screen = AreaReadingsFragment.newInstance(args);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        await(() -> screen.area != null);

        // four readings typed in with the keyboard dialog: latitude, longitude, altitude, height
        for (int i = 0; i < 4; i++) {
            final int count = i + 1;
            screen.onPointResult(0, 45.0 + i * 0.0001, 9.0, 100.0 + i, 148.0 + i, "keyboard");
            await(() -> screen.area.getMeasPointCount() == count);
        }

        File list = new File(RuntimeEnvironment.getApplication().getCacheDir(), "2026-01-01A.pts");
        screen.saveList(Uri.fromFile(list));
        await(() -> {
            try {
                return Files.readAllLines(list.toPath()).size() == 4;
            } catch (Exception e) {
                return false;
            }
        });
        List<String> lines = Files.readAllLines(list.toPath());
        String[] first = lines.get(0).split(",");
        assertEquals(10, first.length);
        assertEquals(45.0, Double.parseDouble(first[1].trim()), 1e-8);
        assertEquals(100.0, Double.parseDouble(first[3].trim()), 1e-2);

        // loading the list replaces the readings with the four in the file
        dm.requestAreaClear("AreaReadingsFragment.LoadList=" + Uri.fromFile(list), screen.area.getArea());
        await(() -> screen.area.getMeasPointCount() == 4
                && ((Reading) screen.area.getMeasPoints().get(3)).getAltitude() == 103.0);
    }

    @Test
    public void aFixOutsideTheAccuracyLimitIsNotCollected() throws Exception {
        Host host = new Host();
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
        CollectGnssReadingsFragment collector = CollectGnssReadingsFragment.newInstance(new ArrayList(), "AreaReadingsFragment.CollectReadings");
        collector.show(host.getChildFragmentManager(), "collector");
        host.getChildFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();

        collector.setCollecting(true);
        double limit = collector.coordinateSettings.maxAcc;
        collector.onPositionUpdate(45.0, 9.0, 100.0, 148.0, limit + 1, 1.0, 1.0, 1.0);
        assertEquals(0, collector.readings.size());
        collector.onPositionUpdate(45.0, 9.0, 100.0, 148.0, limit, 1.0, 1.0, 1.0);
        assertEquals(1, collector.readings.size());
    }
}
