/*
 * Shows the import parameters dialog for a CSV with three fields, ticks the label checkbox and
 * confirms. It then checks the result code and the column bundle that the host receives. The host
 * fragment sits in a bare AppCompat activity, and the dialog is shown from the host's child
 * fragment manager. The dialog is found by its tag only after the main looper has run the show.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import unnamed.DbfField;

/**
 * The import parameters dialog hands the chosen columns of a checked CSV back to its host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GetImportParametersFragmentTest {

    public static class Host extends Fragment implements GetImportParametersFragment.ImportParametersListener {
        /**
         * The value -99 shows that the callback never ran; a real call overwrites it with the
         * dialog's result.
         */
        int result = -99;
        Bundle parameters;

        @Override
        public void onImportParametersResult(int result, Uri file1, Uri file2, Uri file3, int filetype, String delimiter, boolean header, int reccount, int[] contents, ArrayList<DbfField> fields, Bundle parameters, String contentDescriptor) {
            this.result = result;
            this.parameters = parameters;
        }
    }

    @Test
    public void csvColumnsReachTheHost() {
        // The test application here is the plain Application, not MyApplication, so its static
        // appContext is filled in by hand before the dialog is built.
        MyApplication.appContext = RuntimeEnvironment.getApplication();
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        AppCompatActivity activity = controller.setup().get();
        Host host = new Host();
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
        // One text field comes first, then two fields of type 'N'. lat, at index 1, is the first
        // numeric field, and the latitude assertion below relies on that.
        ArrayList<DbfField> fields = new ArrayList<>(Arrays.asList(new DbfField("name", (byte) 'C', 254, 0),
                new DbfField("lat", (byte) 'N', 6, 3), new DbfField("lon", (byte) 'N', 6, 3)));

        // The content descriptor "SDF.Import" is the tag the dialog is expected to hand back. The
        // fields list supplies the columns the dialog offers.
        GetImportParametersFragment.newInstance(1, Uri.parse("file:///p.csv"), null, null, 2, ",", true, 2, null, 0, fields, "SDF.Import")
                .show(host.getChildFragmentManager(), "params");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((GetImportParametersFragment) host.getChildFragmentManager().findFragmentByTag("params")).getDialog();
        ((CheckBox) dialog.findViewById(R.id.import_parameters_CB_label)).setChecked(true);
        // Only the label box is changed before OK, so all other column choices keep whatever the
        // dialog preselected.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, host.result);
        assertEquals(1, host.parameters.getInt("latitude"));   // first numeric field, preselected
        // The label checkbox was ticked, and the test expects the label entry to be -2 rather than
        // a field index.
        assertEquals(-2, host.parameters.getInt("label"));     // the counter
        // The bundle has no altitude key at all, not a placeholder value for it.
        assertEquals(false, host.parameters.containsKey("altitude"));
    }
}
