package com.velrinex.mobiletopographergis;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.material.navigation.NavigationView;
import com.velrinex.mobiletopographergis.NavigationFragments.SurveyMapFragment;
import com.velrinex.mobiletopographergis.NavigationFragments.SurveysFragment;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import unnamed.DataManager;
import unnamed.Entity;
import unnamed.Point2;
import unnamed.Shape;
import unnamed.SurveyUnit;

/**
 * Starts the app in Robolectric as Android would: the launcher opens SplashScreenActivity, which
 * hands over to MainActivity; the service is created for MainActivity's bind, the permissions are
 * granted and the app folder is picked through the system folder picker.
 */
public final class AppHarness {

    /** The tree the folder picker answers with. */
    static final android.net.Uri APP_FOLDER = DocumentsContract.buildTreeDocumentUri(
            "com.android.externalstorage.documents", "primary:MobileTopographerGIS");

    /** The controller of the last started main screen, to pause and resume it as the system does. */
    public static org.robolectric.android.controller.ActivityController<MainActivity> running;

    public static MainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        runService();

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent next = shadowOf(splash).getNextStartedActivity();
        running = Robolectric.buildActivity(MainActivity.class, next).setup();
        final MainActivity main = running.get();

        waitFor(() -> dialog(main, "AppFolderDialogFragment") != null && dialog(main, "AppFolderDialogFragment").getDialog() != null);
        ((AlertDialog) dialog(main, "AppFolderDialogFragment").getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(APP_FOLDER));
        waitFor(() -> main.initStep == 8 || dialog(main, "BuySubscriptionDialogFragment") != null);
        return main;
    }

    /** The running service, which Android hands to the activities that bind it. */
    static void runService() {
        Application app = RuntimeEnvironment.getApplication();
        MTGISService service = Robolectric.setupService(MTGISService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MTGISService.class),
                service.onBind(new Intent(app, MTGISService.class)));
    }

    /** A subscription Google Play reports as purchased; tests only. */
    public static void paid() throws JSONException {
        BillingClient.OWNED_PURCHASES.add(new Purchase("{\"productId\":\"subs1\",\"purchaseToken\":\"token\","
                + "\"purchaseTime\":1700000000000,\"purchaseState\":0,\"autoRenewing\":true}", "signature"));
    }

    public static void unpaid() {
        BillingClient.OWNED_PURCHASES.clear();
    }

    public static DialogFragment dialog(MainActivity main, String tag) {
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Runs the main looper, and lets the app's background tasks work, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Waits for a dialog that a screen opens after a load to show, then to close. */
    public static void shownAndClosed(Fragment screen, String tag) {
        waitFor(() -> screen.getChildFragmentManager().findFragmentByTag(tag) != null);
        waitFor(() -> screen.getChildFragmentManager().findFragmentByTag(tag) == null);
    }

    /** Opens a drawer item the way a user does: drawer open, tap, drawer closes. */
    public static void tap(MainActivity main, int itemId) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // the end of the drawer's closing slide, which no drawn frame drives here
        drawer.closeDrawer(Gravity.START, false);
        waitFor(() -> main.pendingItemId == main.unsetItemId);
    }

    /** The screen fragment MainActivity shows. */
    public static Fragment screen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps the overflow button of the list card at this row of the screen's list, then the item of its popup menu. */
    public static void cardMenu(MainActivity main, int listId, int row, int itemId) {
        RecyclerView list = screen(main).getView().findViewById(listId);
        list.scrollToPosition(row);
        waitFor(() -> list.findViewHolderForAdapterPosition(row) != null);
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.overflow).performClick();
        popupItem(itemId);
        waitFor(() -> main.pendingItemId == main.unsetItemId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the item of the popup menu on screen. */
    public static void popupItem(int itemId) {
        shadowOf(Looper.getMainLooper()).idle();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            ListView menu = find(root, ListView.class);
            if (menu == null) continue;
            for (int i = 0; i < menu.getAdapter().getCount(); i++) {
                Object item = menu.getAdapter().getItem(i);
                if (item instanceof MenuItem && ((MenuItem) item).getItemId() == itemId) {
                    menu.performItemClick(null, i, menu.getAdapter().getItemId(i));
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    /** The first view of this type in the tree under view. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A GPS fix as the system's location manager hands it on. */
    public static void fix(MainActivity main, double latitude, double longitude, double altitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setAccuracy(2);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Keeps the object of each data reply by request tag. */
    public static class Replies implements DataManager.DataCallback {
        public final Map<String, Object> got = new HashMap<>();
        @Override public void onSurveyAdded(int status, SurveyUnit survey, String tag) { got.put(tag, survey); }
        @Override public void onEntityCreated(int status, Entity entity, unnamed.Attribute link, String tag) { got.put(tag, entity); }
        @Override public void onShapeCreated(int status, Shape shape, unnamed.PlacedEntity link, String tag) { got.put(tag, shape); }
        @Override public void onPointCreated(int status, Point2 point, unnamed.ShapePointLink link, String tag) { got.put(tag, point); }

        /** The object of the reply to this request, once it has come. */
        public Object reply(String tag) throws InterruptedException {
            await(() -> got.get(tag) != null);
            return got.get(tag);
        }
    }

    /** Runs the main looper until the condition holds, and fails if it never does. */
    /** Holds a row of a drag-and-drop list, then drags it by the given number of row heights (up when negative) and lets go. */
    public static void dragRow(RecyclerView list, View row, float rows) {
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f, step = row.getHeight() * rows / 6;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        for (int i = 1; i <= 6; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + step * i, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + step * 6, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The row of an object list (a parent or point chooser) whose text holds label. */
    public static View row(View view, String label) {
        if (view.getId() == R.id.candidateobject_list_item_TVItem && ((TextView) view).getText().toString().contains(label)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Surveys in the drawer, the one survey's card menu, Map: the map screen with its survey loaded. */
    public static SurveyMapFragment openMap(MainActivity main) throws InterruptedException {
        tap(main, R.id.nav_surveys);
        SurveysFragment list = (SurveysFragment) screen(main);
        await(() -> list.adapter != null && list.adapter.getItemCount() == 1 && list.surveyList.getChildCount() == 1);
        cardMenu(main, R.id.RV_surveys, 0, R.id.survey_action_map);
        waitFor(() -> screen(main) instanceof SurveyMapFragment);
        SurveyMapFragment map = (SurveyMapFragment) screen(main);
        await(() -> map.surveyData != null);
        return map;
    }
}
