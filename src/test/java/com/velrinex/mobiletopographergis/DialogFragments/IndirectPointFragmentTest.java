package com.velrinex.mobiletopographergis.DialogFragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import unnamed.FullPoint;
import unnamed.IndirectMeasurement;
import unnamed.SurveyUnit;

/**
 * The indirect-point dialog computes from the reference points typed into it and hands the result
 * to the fragment that showed it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IndirectPointFragmentTest {

    public static class Host extends Fragment implements IndirectPointFragment.IndirectPointListener {
        ArrayList<FullPoint> points;

        @Override
        public void onDialogAction(int buttonId, int pointMode, ArrayList<FullPoint> linePoints, String tag) {
            if (buttonId == 0) points = linePoints;
        }

        @Override
        public void onLinesSelected(int index, int pointType, ArrayList<IndirectMeasurement> lines) {
        }

        @Override
        public void onLinesChanged(int pointType, ArrayList<FullPoint> linePoints, ArrayList<IndirectMeasurement> lines) {
        }
    }

    private Host host;

    @Before
    public void installGeoid() throws Exception {
        // The app copies assets/gridfiles to filesDir at start; the conversions read the geoid there.
        android.content.Context context = RuntimeEnvironment.getApplication();
        MyApplication.appContext = context;
        File target = new File(context.getFilesDir(), "gridfiles/WW15MGH1.DAC");
        target.getParentFile().mkdirs();
        Files.copy(new File("src/main/assets/gridfiles/WW15MGH1.DAC").toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private AlertDialog open(int mode, double lat1, double lon1, double lat2, double lon2) {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        AppCompatActivity activity = controller.setup().get();
        host = new Host();
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
        IndirectPointFragment.newInstance(new SurveyUnit(1, "Survey", "", 0, 0, ""), mode, "SurveyMapFragment.Indirect")
                .show(host.getChildFragmentManager(), "indirect");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((IndirectPointFragment) host.getChildFragmentManager()
                .findFragmentByTag("indirect")).getDialog();
        ((EditText) dialog.findViewById(R.id.irp_p1_ETlat)).setText(String.valueOf(lat1));
        ((EditText) dialog.findViewById(R.id.irp_p1_ETlon)).setText(String.valueOf(lon1));
        ((EditText) dialog.findViewById(R.id.irp_p2_ETlat)).setText(String.valueOf(lat2));
        ((EditText) dialog.findViewById(R.id.irp_p2_ETlon)).setText(String.valueOf(lon2));
        // A point needs an altitude or a height besides its latitude and longitude.
        ((EditText) dialog.findViewById(R.id.irp_p1_ETheight)).setText("100");
        ((EditText) dialog.findViewById(R.id.irp_p2_ETheight)).setText("120");
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void midpointOfTwoKnownPoints() {
        AlertDialog dialog = open(4, 40.0, 20.0, 40.002, 20.004);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, host.points.size());
        assertEquals(40.001, host.points.get(0).getPhi(), 1e-5);
        assertEquals(20.002, host.points.get(0).getLambda(), 1e-5);
        assertEquals(110.0, host.points.get(0).getHeight(), 1e-6);
    }

    @Test
    public void identicalReferencePointsAreRefused() {
        AlertDialog dialog = open(4, 40.0, 20.0, 40.0, 20.0);
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        assertFalse(ok.isEnabled());
        assertNull(host.points);
    }
}
