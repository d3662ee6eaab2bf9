package com.velrinex.mobiletopographergis.DialogFragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.velrinex.mobiletopographergis.AppHarness.await;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.velrinex.mobiletopographergis.AppHarness;
import com.velrinex.mobiletopographergis.MainActivity;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.NavigationFragments.SurveysFragment;
import com.velrinex.mobiletopographergis.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.velrinex.mobiletopographergis.CustomViews.CandidateObjectView;

import unnamed.AbstractEntity;
import unnamed.DataManager;
import unnamed.DbQueries;
import unnamed.Entity;
import unnamed.Feature;
import unnamed.Point2;
import unnamed.Shape;
import unnamed.ShapePointLink;
import unnamed.PlacedEntity;
import unnamed.Attribute;
import unnamed.Survey;
import unnamed.SurveyEntity;
import unnamed.SurveyUnit;

/**
 * The survey dialogs shown on a screen's child fragment manager, as the surveys screens show them,
 * and answering that screen through their listener interfaces.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class SurveyDialogsTest {

    /** Stands for the screen that opens the dialogs. */
    public static class Host extends Fragment implements CreateSurveyFragment.SurveyCreateListener,
            DeleteSurveyFragment.DeleteConfirmListener, RemoveObjectFragment.ObjectRemoveListener,
            AddEntityFragment.EntityListener, AddShapeFragment.ShapeDialogListener, AddPointFragment.Host {
        /**
         * Answer code of the latest callback. It stays null until a dialog answers, which is what
         * awaitResult polls for, and addNew clears it before each dialog.
         */
        Integer result;
        /**
         * Survey passed to the create or delete callback, so a test can reload it by id.
         */
        SurveyUnit survey;
        /**
         * Entity, shape or point from the add callbacks. All three are stored as a Feature, and
         * addNew returns this field.
         */
        Feature added;

        /**
         * Keeps the answer code and the entity, and ignores the style and the descriptor.
         */
        @Override
        public void onResult(int resultCode, Entity entity, AbstractEntity style, String contentDescriptor) {
            result = resultCode;
            added = entity;
        }

        /**
         * Back navigation is not checked here, so this and the other back and pick callbacks do
         * nothing.
         */
        @Override
        public void onBack(SurveyUnit parent, String contentDescriptor) {
        }

        @Override
        public void onDialogResult(int resultCode, Shape shape, AbstractEntity link, String contentDescriptor) {
            result = resultCode;
            added = shape;
        }

        @Override
        public void onBackRequested(SurveyUnit parent, String contentDescriptor) {
        }

        @Override
        public void onSurveyPicked(SurveyUnit survey, String contentDescriptor) {
        }

        @Override
        public void onPointResult(int resultCode, Point2 point, AbstractEntity link, String contentDescriptor) {
            result = resultCode;
            added = point;
        }

        /**
         * Only the code is kept, because the removal is checked by reading the shape's points back
         * from the database.
         */
        @Override
        public void onRemove(int resultCode, int type, Feature feature, AbstractEntity link, String contentDescriptor) {
            result = resultCode;
        }

        @Override
        public void onSurveyCreateResult(int resultCode, SurveyUnit newSurvey, String contentDescriptor) {
            result = resultCode;
            survey = newSurvey;
        }

        @Override
        public void onDeleteConfirmed(int resultCode, SurveyUnit deleted, String contentDescriptor) {
            result = resultCode;
            survey = deleted;
        }
    }

    /**
     * Manager opened for each test. Queries read its database directly to check what the dialogs
     * stored.
     */
    private DataManager dm;
    private Host host;

    /**
     * The manager is opened and registered before the activity and host exist, so anything that
     * reads the topographer during setup finds an open database. commitNow attaches the host at
     * once, so its child fragment manager can be used straight away.
     */
    @Before
    public void open() throws Exception {
        dm = new DataManager(RuntimeEnvironment.getApplication());
        dm.openDatabase();
        MyApplication.setTopographer(dm);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host = new Host();
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
    }

    /**
     * The topographer is cleared before the database closes. AppHarness.unpaid() runs after every
     * test, so a test that calls AppHarness.paid() does not carry that into the next one.
     */
    @After
    public void close() {
        MyApplication.setTopographer(null);
        dm.closeDatabase();
        AppHarness.unpaid();
    }

    /**
     * show() only schedules the transaction. Executing pending transactions makes the fragment
     * build its dialog, and idling the looper runs the work it posts. Without both steps,
     * getDialog() would still return null.
     */
    private AlertDialog show(DialogFragment dialog) {
        dialog.show(host.getChildFragmentManager(), "dialog");
        host.getChildFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) dialog.getDialog();
    }

    /** Runs the main looper until the host has its answer. */
    private void awaitResult() throws InterruptedException {
        // Polls for at most 1000 rounds of 5 ms, about five seconds, then fails with the message
        // below if the host has had no answer.
        for (int i = 0; i < 1000 && host.result == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertNotNull("no answer from the dialog", host.result);
    }

    @Test
    public void createSurveyRefusesAnEmptyLabelThenStoresTheSurvey() throws Exception {
        // With the label still empty, OK is expected to start disabled.
        AlertDialog dialog = show(CreateSurveyFragment.newInstance("SurveysFragment.CreateSurveyFragment"));
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(ok.isEnabled());

        // performClick runs the click even though the button is disabled. The dialog must stay
        // open, show the empty-label error on the layout and send the host no answer.
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.labelcannotbeempty),
                ((TextInputLayout) dialog.findViewById(R.id.survey_create_TILlabel)).getError().toString());
        assertNull(host.result);

        ((EditText) dialog.findViewById(R.id.survey_create_ETlabel)).setText("Quarry");
        ((EditText) dialog.findViewById(R.id.survey_create_ETnotes)).setText("north side");
        // Typing a label is what enables OK.
        assertTrue(ok.isEnabled());
        ok.performClick();
        awaitResult();

        // Every test here treats answer code 0 as success.
        assertEquals(0, (int) host.result);
        assertFalse(dialog.isShowing());
        // The survey is reloaded by the id the host received, so the check covers the stored row
        // and not just the callback's object.
        SurveyUnit stored = DbQueries.loadSurveyById(dm.database, host.survey.getId());
        assertEquals("Quarry", stored.getLabel());
        assertEquals("north side", stored.getNotes());
    }

    @Test
    public void deleteSurveyWaitsForTheConfirmationBox() throws Exception {
        // A one-element array lets the anonymous listener write a value the test can then read.
        final SurveyUnit[] added = new SurveyUnit[1];
        dm.addListener(new DataManager.DataCallback() {
            @Override
            public void onSurveyAdded(int status, SurveyUnit survey, String tag) {
                added[0] = survey;
            }
        });
        // addSurvey reports through onSurveyAdded, so the loop below polls the looper the same way
        // awaitResult does, until the listener has the survey.
        dm.addSurvey("T.Survey", "Quarry", RuntimeEnvironment.getApplication(), null, "");
        for (int i = 0; i < 1000 && added[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }

        AlertDialog dialog = show(DeleteSurveyFragment.newInstance(added[0], "SurveysFragment.DeleteSurveyFragment"));
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The delete button stays disabled until the confirmation box is ticked.
        assertFalse(ok.isEnabled());
        ((CheckBox) dialog.findViewById(R.id.survey_delete_checkbox)).setChecked(true);
        assertTrue(ok.isEnabled());
        ok.performClick();
        awaitResult();

        assertEquals(0, (int) host.result);
        // A null from the lookup shows that the survey row was deleted.
        assertNull(DbQueries.loadSurveyById(dm.database, added[0].getId()));
    }
    @Test
    public void removingTheOnlyInstanceOfAPointAsksFirst() throws Exception {
        // Slots hold the survey (0), entity (1), shape (2), P1 (3) and P2 (4). The point callback
        // picks its slot by request tag, because both point requests are in flight at once.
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
        // Each create request needs the object from the previous callback, so every step waits for
        // that callback before the next request.
        dm.requestEntityCreate("T.Entity", survey, 2, "Fence", "", -1, -1, -1, -1);
        await(() -> got[1] != null);
        Entity entity = (Entity) got[1];
        dm.requestCreateShape("T.Shape", entity, 2, "Fence line", "", -1, -1);
        await(() -> got[2] != null);
        Shape shape = (Shape) got[2];
        // Both points are requested without waiting in between. The tags tell their callbacks
        // apart, and the await below needs both.
        dm.requestPointCreate("T.P1", shape, "P1", 45.0, 9.0, 120.0, 70.0, 1.5, 2.5, 0.9, 1.1, 1000L, 1, 1, "", "", -1);
        dm.requestPointCreate("T.P2", shape, "P2", 45.1, 9.1, 121.0, 71.0, 1.5, 2.5, 0.9, 1.1, 1000L, 1, 1, "", "", -1);
        await(() -> got[3] != null && got[4] != null);

        RemoveObjectFragment remove = RemoveObjectFragment.newInstance(survey, 4, "SurveyDetailsFragment.RemovePoint");
        AlertDialog dialog = show(remove);
        final CandidateObjectView list = dialog.findViewById(R.id.objects_list_COlist);
        // The candidate tree fills in later, so selection waits until it has items.
        await(() -> list.items.size() > 0);
        // The user picks P1 in the tree.
        list.listener.onObjectSelected(null, (Point2) got[3], survey, entity, shape, 3);
        // Picking the point makes the removal dialog open a UniqueInstanceFragment on its own
        // child manager. The test waits for it, then runs the transactions and idles so that its
        // dialog exists.
        await(() -> remove.getChildFragmentManager().findFragmentByTag("UniqueInstanceFragment") != null);
        UniqueInstanceFragment confirm = (UniqueInstanceFragment) remove.getChildFragmentManager().findFragmentByTag("UniqueInstanceFragment");
        remove.getChildFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog question = (AlertDialog) confirm.getDialog();
        // The confirm button is disabled until the box is ticked. Ticking it and pressing confirm
        // completes the removal.
        assertFalse(question.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((CheckBox) question.findViewById(R.id.multiple_instances_checkbox)).setChecked(true);
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitResult();

        assertEquals(0, (int) host.result);
        // Of the two points, only P2 should remain on the shape.
        assertEquals(1, DbQueries.loadPointsOfShape(dm.database, shape.getId()).size());
    }
    /**
     * Fills the label (the type: lines, and the coordinates of a point) on the dialog's "new" page
     * and presses OK.
     */
    private Feature addNew(DialogFragment add, int labelId, String label, int typeId) throws InterruptedException {
        // Clearing the answer makes awaitResult wait for this dialog's answer and not an earlier
        // dialog's.
        host.result = null;
        AlertDialog dialog = show(add);
        // The field is looked up until it exists, because the "new" page may not be inflated as
        // soon as the dialog shows.
        await(() -> dialog.findViewById(labelId) != null);
        ((EditText) dialog.findViewById(labelId)).setText(label);
        // A typeId of 0 means the dialog has no type spinner. Otherwise the second entry is
        // picked, and idling lets the selection listener run before OK is pressed.
        if (typeId != 0) {
            ((Spinner) dialog.findViewById(typeId)).setSelection(1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only the point dialog has a latitude field. P1 gets 45.0 and any other label 45.1, with
        // longitude 9.0 for both.
        if (dialog.findViewById(R.id.point_add_new_ETlat) != null) {
            ((EditText) dialog.findViewById(R.id.point_add_new_ETlat)).setText(label.equals("P1") ? "45.0" : "45.1");
            ((EditText) dialog.findViewById(R.id.point_add_new_ETlon)).setText("9.0");
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitResult();
        assertEquals(0, (int) host.result);
        return host.added;
    }

    @Test
    public void addsAnEntityWithAShapeAndTwoPoints() throws Exception {
        final Object[] got = new Object[2];
        dm.addListener(new DataManager.DataCallback() {
            @Override public void onSurveyAdded(int status, SurveyUnit survey, String tag) { got[0] = survey; }
            @Override public void onSurveyLoaded(int status, SurveyUnit survey, Survey contents, String tag) { got[1] = contents; }
        });
        dm.addSurvey("T.Survey", "Quarry", RuntimeEnvironment.getApplication(), null, "");
        await(() -> got[0] != null);
        SurveyUnit survey = (SurveyUnit) got[0];

        // Entity, then a shape under it, then two points under that shape. Each dialog uses the
        // object the previous addNew returned.
        Entity entity = (Entity) addNew(AddEntityFragment.newInstance(survey, survey, 0, 0, null,
                "SurveyDetailsFragment.addNewEntityRequest"), R.id.entity_add_new_ETLabel, "Fence", R.id.entity_add_new_SPType);
        Shape shape = (Shape) addNew(AddShapeFragment.newInstance(survey, entity, 0, 0,
                "SurveyDetailsFragment.addNewShapeRequest"), R.id.shape_add_new_ETLabel, "Fence line", R.id.shape_add_new_SPType);
        addNew(AddPointFragment.newInstance(survey, shape, 0, 0, "SurveyDetailsFragment.addNewPointRequest"),
                R.id.point_add_new_ETlabel, "P1", 0);
        addNew(AddPointFragment.newInstance(survey, shape, 0, 0, "SurveyDetailsFragment.addNewPointRequest"),
                R.id.point_add_new_ETlabel, "P2", 0);

        // Loads the survey's whole tree to check the counts stored, one entity and one shape with
        // two points.
        dm.requestSurveyTree("T.Tree", survey.getId(), false);
        await(() -> got[1] != null);
        Survey tree = (Survey) got[1];
        assertEquals(1, tree.countEntities());
        assertEquals(1, tree.countShapes());
        assertEquals(2, tree.countPoints());
    }

    /** The hint of the field layout around an edit text. */
    private static String hint(AlertDialog dialog, int id) {
        // In a material TextInputLayout, the edit text sits in a frame inside the layout, so the
        // layout is two parents up.
        return ((TextInputLayout) dialog.findViewById(id).getParent().getParent()).getHint().toString();
    }

    @Test
    public void theCopyModesAndThePointFieldsSayWhatTheyAre() throws Exception {
        final SurveyUnit[] added = new SurveyUnit[1];
        dm.addListener(new DataManager.DataCallback() {
            @Override public void onSurveyAdded(int status, SurveyUnit survey, String tag) { added[0] = survey; }
        });
        dm.addSurvey("T.Survey", "Quarry", RuntimeEnvironment.getApplication(), null, "");
        await(() -> added[0] != null);

        AlertDialog entity = show(AddEntityFragment.newInstance(added[0], added[0], 0, 0, null, "SurveyDetailsFragment.addNewEntityRequest"));
        java.util.List<String> modes = new java.util.ArrayList<>();
        // Reads the labels of the three copy-mode radio buttons in their on-screen order.
        for (int id : new int[]{R.id.entity_add_existing_RBlink, R.id.entity_add_existing_RBlink_copy, R.id.entity_add_existing_RBfull_copy}) {
            modes.add(((android.widget.RadioButton) entity.findViewById(id)).getText().toString());
        }
        assertEquals(java.util.Arrays.asList("Link", "Link copy", "Full copy"), modes);
        // Dismissed before the point dialog is shown under the same "dialog" tag.
        entity.dismiss();

        // The shape is not stored (id -1). It only has to be enough to open the point dialog,
        // whose hints are the only thing checked.
        Shape shape = new Shape(-1, 2, "Fence line", "");
        AlertDialog point = show(AddPointFragment.newInstance(added[0], shape, 0, 0, "SurveyDetailsFragment.addNewPointRequest"));
        await(() -> point.findViewById(R.id.point_add_new_ETalt) != null);
        assertEquals("Altitude", hint(point, R.id.point_add_new_ETalt));
        assertEquals("Ellipsoidal height", hint(point, R.id.point_add_new_ETheight));
        assertEquals("Latitude", hint(point, R.id.point_add_new_ETlat));
    }

    @Test
    public void theTypeWordPickedIsTheTypeStored() throws Exception {
        // Runs the real app. AppHarness.screen returns the surveys list, which is later cast to
        // SurveysFragment.
        AppHarness.paid();
        MainActivity main = AppHarness.start();
        Fragment list = AppHarness.screen(main);
        // The floating button opens the create dialog on the screen's child manager under the tag
        // read next.
        list.getView().findViewById(R.id.FAB_addSurvey).performClick();
        AlertDialog create = dialog(list, "CreateSurveyFragment");
        ((EditText) create.findViewById(R.id.survey_create_ETlabel)).setText("Quarry");
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RecyclerView surveys = list.getView().findViewById(R.id.RV_surveys);
        // Waits until the list adapter shows the new survey before opening its card menu.
        await(() -> surveys.getAdapter().getItemCount() == 1);

        // the survey card's "add entity", the survey as parent, then "Polylines" picked by its word
        AppHarness.cardMenu(main, R.id.RV_surveys, 0, R.id.survey_action_add_entity);
        // The row is caught in an array from inside the lambda. The wait also needs the row's
        // RecyclerView to have finished layout, so the click lands on a laid-out row.
        AlertDialog chooser = dialog(list, "SurveysFragment.ChooseParentDialogFragment");
        View[] row = new View[1];
        await(() -> (row[0] = AppHarness.row(chooser.getWindow().getDecorView(), "Quarry")) != null
                && !((RecyclerView) row[0].getParent().getParent()).isLayoutRequested());
        row[0].performClick();
        AlertDialog add = dialog(list, "SurveysFragment.AddEntityFragment");
        ((EditText) add.findViewById(R.id.entity_add_new_ETLabel)).setText("Fence");
        Spinner type = add.findViewById(R.id.entity_add_new_SPType);
        // The type is chosen by its displayed word and not by its position, so the test covers the
        // mapping from word to stored type.
        for (int i = 0; i < type.getAdapter().getCount(); i++) {
            if ("Polylines".equals(type.getAdapter().getItem(i).toString())) type.setSelection(i);
        }
        shadowOf(Looper.getMainLooper()).idle();
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Reads through MyApplication.gisEngine's database, which is what the running app writes
        // to, using the id of the survey shown first in the list.
        long surveyId = ((SurveyUnit) ((SurveysFragment) list).surveys.get(0)).getId();
        await(() -> DbQueries.loadEntitiesOfSurvey(MyApplication.gisEngine.database, surveyId, true).size() == 1);
        Entity fence = ((SurveyEntity) DbQueries.loadEntitiesOfSurvey(MyApplication.gisEngine.database, surveyId, true).get(0)).getEntity();
        assertEquals("Fence", fence.getLabel());
        // 3: a polyline, as the _PL export writer and the map draw it
        assertEquals(3, fence.getType());
    }

    /** The dialog the screen shows under this tag. */
    private static AlertDialog dialog(Fragment screen, String tag) throws InterruptedException {
        // Waits for a fragment under the tag, then runs the pending transactions and idles so that
        // its dialog exists before it is returned.
        await(() -> screen.getChildFragmentManager().findFragmentByTag(tag) != null);
        screen.getChildFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) screen.getChildFragmentManager().findFragmentByTag(tag)).getDialog();
    }
}
