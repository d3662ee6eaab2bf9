/*
 * Draws CompassView onto a bitmap canvas whose rotate is overridden to keep the last angle. It
 * checks that angle against the heading, declination and target bearing set before drawing.
 */
package com.velrinex.mobiletopographergis.CustomViews;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ContextThemeWrapper;

import com.velrinex.mobiletopographergis.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CompassViewTest {
    // Drive-me needle: it points at bearing - declination - heading on the screen.
    @Test
    public void needlePointsAtTheBearingLessHeadingAndDeclination() {
        Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        CompassView view = new CompassView(ctx, null);
        // layout gives the view a 400 by 400 size without a parent, so it has a size when drawn
        // directly.
        view.layout(0, 0, 400, 400);
        view.setAzimut(30f);
        view.setDeclination(5f);
        view.setBearing(120.0);
        view.setNeedleVisible(true);
        final float[] last = new float[1];
        view.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)) {
            @Override
            public void rotate(float degrees) {
                last[0] = degrees;
                super.rotate(degrees);
            }
        });
        // 120 - 5 - 30 = 85; because only the last rotate is kept, the needle has to be the last
        // thing the view rotates for this to hold.
        assertEquals(85f, last[0], 1e-4f);
    }
}
