package com.velrinex.mobiletopographergis.NavigationFragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.velrinex.mobiletopographergis.CustomViews.CandidateObjectView;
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

import unnamed.Attribute;
import unnamed.DataManager;
import unnamed.Entity;
import unnamed.PlacedEntity;
import unnamed.Point2;
import unnamed.Shape;
import unnamed.ShapePointLink;
import unnamed.SurveyUnit;

/** The details screen, hosted as MainActivity hosts it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class SurveyDetailsFragmentTest {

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
    public void theDetailsCountTheTreeAndRemoveAPoint() throws Exception {
        final Object[] got = new Object[5];
        dm.addListener(new DataManager.DataCallback() {
            @Override public void onSurveyAdded(int status, SurveyUnit survey, String tag) { got[0] = survey; }
            @Override public void onEntityCreated(int status, Entity entity, Attribute link, String tag) { got[1] = entity; }
            @Override public void onShapeCreated(int status, Shape shape, PlacedEntity link, String tag) { got[2] = shape; }
            @Override public void onPointCreated(int status, Point2 point, ShapePointLink link, String tag) { got["T.P1".equals(tag) ? 3 : 4] = point; }
        });
        dm.addSurvey("T.Survey", "Quarry", RuntimeEnvironment.getApplication(), null, "");
        await(() -> got[0] != null);
        SurveyUnit survey = (SurveyUnit) got[0];
        dm.requestLinkCreate("T.Entity", survey, 2, "Fence", "", -1, -1, -1, -1);
        await(() -> got[1] != null);
        dm.requestCreateShape("T.Shape", (Entity) got[1], 2, "Fence line", "", -1, -1);
        await(() -> got[2] != null);
        Shape shape = (Shape) got[2];
        dm.createShapeAt("T.P1", shape, "P1", 45.0, 9.0, 120.0, 70.0, 1.5, 2.5, 0.9, 1.1, 1000L, 1, 1, "", "", -1);
        dm.createShapeAt("T.P2", shape, "P2", 45.1, 9.1, 121.0, 71.0, 1.5, 2.5, 0.9, 1.1, 1000L, 1, 1, "", "", -1);
        await(() -> got[3] != null && got[4] != null);

        SurveyDetailsFragment details = SurveyDetailsFragment.newInstance(survey.getId());
        host(details);
        await(() -> details.pointList.size() == 2);
        assertEquals(0, details.subsurveyList.size());
        assertEquals(1, details.entityList.size());
        assertEquals(1, details.shapeList.size());

        details.removePoint(survey);
        AlertDialog removeDialog = dialog(details, SurveyDetailsFragment.TAG + ".RemoveObjectFragment");
        DialogFragment remove = (DialogFragment) details.getChildFragmentManager().findFragmentByTag(SurveyDetailsFragment.TAG + ".RemoveObjectFragment");
        CandidateObjectView tree = removeDialog.findViewById(R.id.objects_list_COlist);
        await(() -> tree.items.size() > 0);
        tree.listener.onObjectSelected(null, (Point2) got[3], survey, (Entity) got[1], shape, 3);
        AlertDialog confirm = dialog(remove, "UniqueInstanceFragment");
        ((CheckBox) confirm.findViewById(R.id.multiple_instances_checkbox)).setChecked(true);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> details.pointList.size() == 1);
    }
}
