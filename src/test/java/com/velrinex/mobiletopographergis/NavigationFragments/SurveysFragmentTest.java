package com.velrinex.mobiletopographergis.NavigationFragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import unnamed.DataManager;
import unnamed.SurveyUnit;

/** The surveys list, hosted as MainActivity hosts it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class SurveysFragmentTest {

    private DataManager dm;
    private AppCompatActivity activity;

    @Before
    public void open() throws Exception {
        dm = new DataManager(RuntimeEnvironment.getApplication());
        dm.openDatabase();
        MyApplication.setTopographer(dm);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void close() {
        MyApplication.setTopographer(null);
        dm.closeDatabase();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void host(Fragment screen) {
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog(Fragment screen, String tag) throws InterruptedException {
        await(() -> screen.getChildFragmentManager().findFragmentByTag(tag) != null);
        screen.getChildFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) screen.getChildFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void theListCreatesAndDeletesASurvey() throws Exception {
        SurveysFragment list = new SurveysFragment();
        host(list);
        await(() -> !list.pendingRequestForData);
        assertEquals(0, list.surveys.size());

        list.getView().findViewById(R.id.FAB_addSurvey).performClick();
        AlertDialog create = dialog(list, "CreateSurveyFragment");
        ((EditText) create.findViewById(R.id.survey_create_ETlabel)).setText("Quarry");
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> list.surveys.size() == 1);
        assertEquals(1, ((RecyclerView) list.getView().findViewById(R.id.RV_surveys)).getAdapter().getItemCount());

        list.showDeleteSurvey((SurveyUnit) list.surveys.get(0));
        AlertDialog delete = dialog(list, "DeleteSurveyFragment");
        ((CheckBox) delete.findViewById(R.id.survey_delete_checkbox)).setChecked(true);
        delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> list.surveys.size() == 0);
    }
}
