/*
 * Calls SkyCompassView.drawSatellite with a canvas whose drawCircle only records its centre. It
 * checks where two satellites land after the view is turned to face east. setAzimut takes radians
 * here, PI/2 for east, unlike CompassView's degrees.
 */
package com.velrinex.mobiletopographergis.CustomViews;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.ContextThemeWrapper;

import com.velrinex.mobiletopographergis.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import unnamed.GnssSatellite;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SkyCompassViewTest {
    // The satellite plot turns with the heading: facing east, a satellite low in the east sits at
    // the top of the ring, and one at the zenith stays in the centre.
    @Test
    public void satellitesTurnWithTheHeading() {
        Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        SkyCompassView view = new SkyCompassView(ctx, null);
        view.layout(0, 0, 400, 400);
        view.setAzimut((float) (Math.PI / 2));
        final float[] at = new float[2];
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                // Super is not called, so nothing is painted, and only the last circle's centre is
                // kept, whatever the satellite draws last.
                at[0] = cx;
                at[1] = cy;
            }
        };

        view.drawSatellite(canvas, new GnssSatellite(1, 7, 30f, 90f, 0f, true, true, true));
        assertEquals(200f, at[0], 0.5f);
        // Facing east puts east at the top: the centre 200 minus the full ring radius, the
        // satellite sitting on the ring at the horizon.
        assertEquals(200f - view.ringRadius, at[1], 0.5f);

        view.drawSatellite(canvas, new GnssSatellite(1, 8, 30f, 250f, 90f, true, true, true));
        assertEquals(200f, at[0], 0.5f);
        // At the zenith the distance from the centre is zero, so its direction of 250 makes no
        // difference.
        assertEquals(200f, at[1], 0.5f);
    }
}
