/*
 * Checks that the export type dialog passes the CSV choice back to the fragment that showed it. A
 * bare AppCompat activity hosts Host, and the dialog is shown from Host's child fragment manager.
 * The test then checks the CSV radio button, clicks the positive button and compares the three
 * values Host received in onExport.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import static org.junit.Assert.assertArrayEquals;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.velrinex.mobiletopographergis.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * The export type dialog reports the file type picked with its radio buttons to the fragment that
 * showed it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ExportFileTypeFragmentTest {

    /**
     * Keeps the arguments of the last onExport call. result stays null until the dialog calls
     * back, so a missing callback fails the array comparison.
     */
    public static class Host extends Fragment implements ExportFileTypeFragment.ExportListener {
        Object[] result;

        @Override
        public void onExport(int result, int fileType, String contentDescriptor) {
            this.result = new Object[]{result, fileType, contentDescriptor};
        }
    }

    @Test
    public void pickedTypeReachesTheHost() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup because AppCompat views and AlertDialog need an AppCompat
        // theme when the activity is created.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        AppCompatActivity activity = controller.setup().get();
        Host host = new Host();
        // commitNow attaches Host at once, so its child fragment manager can be used on the next
        // line.
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();

        ExportFileTypeFragment.newInstance("Export", 1, "SurveysFragment.Export").show(host.getChildFragmentManager(), "type");
        // The main looper is paused under Robolectric, so it must run the pending show transaction
        // before the dialog can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((ExportFileTypeFragment) host.getChildFragmentManager().findFragmentByTag("type")).getDialog();
        ((RadioButton) dialog.findViewById(R.id.get_filename_RBcsv)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets any work that the button click posted run before the assertion.
        shadowOf(Looper.getMainLooper()).idle();

        // Expected values: result 0, file type 2 for the CSV button, and the content descriptor
        // given to newInstance, returned unchanged.
        assertArrayEquals(new Object[]{0, 2, "SurveysFragment.Export"}, host.result);
    }
}
