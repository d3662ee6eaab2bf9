package com.velrinex.mobiletopographergis;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.DocumentsContract;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the app in Robolectric as Android would: the launcher opens SplashScreenActivity, which
 * hands over to MainActivity; the service is created for MainActivity's bind, the permissions are
 * granted and the app folder is picked through the system folder picker.
 */
public final class AppHarness {

    /** The tree the folder picker answers with. */
    static final android.net.Uri APP_FOLDER = DocumentsContract.buildTreeDocumentUri(
            "com.android.externalstorage.documents", "primary:MobileTopographerGIS");

    public static MainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        runService();

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent next = shadowOf(splash).getNextStartedActivity();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();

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
}
