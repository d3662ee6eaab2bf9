/*
 * Runs the whole start-up through AppHarness.start, which grants the permissions, launches the
 * splash screen, hands over to the main screen and answers the folder picker. The test then checks
 * that, with no purchase, the main screen halts at start-up step 6 with the subscription dialog
 * showing. The activity and its dialog are drawn into a PNG under target so the result can be
 * looked at. A line naming the activity, the screen fragment, the dialog and the step is printed.
 */
package com.velrinex.mobiletopographergis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start of the app (README: mvn -B test -Dtest=AppStart): SplashScreenActivity hands over to
 * MainActivity, which runs its start-up steps; without a subscription it stops at the buy dialog.
 * Saves a picture of the screen as target/app-start.png and prints what shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @After
    public void clearBilling() {
        // OWNED_PURCHASES is static and outlives a test, so clearing it makes every test start
        // unpaid whatever the one before added.
        AppHarness.unpaid();
    }

    @Test
    public void startReachesMainActivityAndAsksForASubscription() throws Exception {
        // start returns once initStep is 8 or the buy dialog is found, whichever comes first;
        // waitFor gives up silently after 600 rounds, so a hang shows only in the assertions
        // below.
        MainActivity main = AppHarness.start();

        DialogFragment buy = AppHarness.dialog(main, "BuySubscriptionDialogFragment");
        Fragment screen = AppHarness.screen(main);
        System.out.println("AppStart: activity " + main.getClass().getSimpleName()
                + ", screen " + (screen == null ? "none" : screen.getClass().getSimpleName())
                + ", dialog " + (buy == null ? "none" : buy.getClass().getSimpleName())
                + ", start-up step " + main.initStep);
        System.out.println("AppStart: picture " + save(main.getWindow().getDecorView(), buy));

        assertNotNull(buy);
        assertTrue(buy.getDialog().isShowing());
        // Step 6, not the 8 that start also waits for, shows the run halted at the buy dialog.
        assertEquals(6, main.initStep);
    }

    /** Draws the activity, and the dialog over it, into target/app-start.png. */
    static File save(View decor, DialogFragment dialog) throws Exception {
        // Math.max keeps the bitmap at least 1 by 1, because createBitmap rejects a zero width or
        // height when the decor view has no size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialog != null && dialog.getDialog() != null) {
            View dialogView = dialog.getDialog().getWindow().getDecorView();
            // The dialog has its own window outside the decor, so it is drawn separately and
            // centred by shifting the canvas by half the size difference: a 300 px wide dialog
            // over a 1080 px screen starts at x = 390.
            canvas.translate((bitmap.getWidth() - dialogView.getWidth()) / 2f, (bitmap.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        File file = new File("target", "app-start.png");
        // The result of mkdirs is ignored, since it is also false when target already exists.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsoluteFile();
    }
}
