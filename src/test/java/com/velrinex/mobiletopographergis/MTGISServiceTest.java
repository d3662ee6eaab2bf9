/*
 * Robolectric test of the foreground location service's life cycle. It creates the service, polls
 * its stage counter while idling the main looper, and checks that the helpers it built are the
 * ones published in MyApplication. It then expects a new listener to get onReady at once and
 * inspects the foreground notification. Finally it confirms that destroying the service removes
 * the notification and stops GPS.
 */
package com.velrinex.mobiletopographergis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The foreground service builds the tracker, the compass and the connectivity monitor, then stops cleanly. */
@RunWith(RobolectricTestRunner.class)
public class MTGISServiceTest {

    @Test
    public void serviceBuildsItsHelpersAndStopsCleanly() throws Exception {
        ServiceController<MTGISService> controller = Robolectric.buildService(MTGISService.class).create();
        MTGISService service = controller.get();
        assertEquals(service, ((MTGISService.LocalBinder) service.onBind(new Intent())).getService());
        // stages: 1 opens the database, 2-4 build the helpers, 5 pauses until a listener is set
        for (int i = 0; i < 100 && service.stage < 6; i++) {
            // 100 rounds of 20 ms cap the wait near 2 s; sleeping gives the background stages time
            // to run, and idling runs what they post to the main thread.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(service.locationTracker, MyApplication.locationTracker);
        assertEquals(service.sensorTracker, MyApplication.sensorTracker);
        assertEquals(service.locationMonitor, MyApplication.locationMonitor);
        assertNotNull(service.locationMonitor);
        final boolean[] ready = new boolean[1];
        service.setListener(new MTGISService.ServiceListener() {
            @Override
            public void onRetryRequired() {}

            @Override
            public void onReady() {
                ready[0] = true;
            }
        });
        // No looper is idled between setListener and this check, so onReady must be called during
        // setListener itself.
        assertTrue(ready[0]);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("MTGIS_nc_01", notification.getChannelId());
        assertNotNull(manager.getNotificationChannel("MTGIS_nc_01"));
        // Action 0 carries the exit action string and action 1 reopens MainActivity; both are read
        // from the saved intents of their pending intents.
        assertEquals("Exit", notification.actions[0].title.toString());
        assertEquals("com.velrinex.mobiletopographergis.action.EXIT",
                shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.actions[1].actionIntent).getSavedIntent().getComponent().getClassName());

        shadowOf(service.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        service.locationTracker.requestGps("MTGISServiceTest");
        assertTrue(service.locationTracker.isGpsActive());
        // Destroying must both cancel notification id 1 and switch off the GPS that requestGps
        // turned on.
        controller.destroy();
        assertNull(shadowOf(manager).getNotification(1));
        assertFalse(service.locationTracker.isGpsActive());
    }
}
