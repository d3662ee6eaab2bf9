/*
 * Registers a shadow rotation-vector sensor, starts OrientationSensorTracker on it and sends the
 * same event twice, first without and then with a magnetic declination, checking the azimuth that
 * the listener receives each time. Stopping the tracker must then remove it as a SensorManager
 * listener.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Heading from rotation-vector events fed through Robolectric's SensorManager. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OrientationSensorTrackerTest {

    @Test
    public void headingFollowsRotationVectorAndDeclination() {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensorManager).addSensor(rotation);
        OrientationSensorTracker tracker = new OrientationSensorTracker(sensorManager, (WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        final float[] heading = new float[1];
        tracker.addListener((azimuth, pitch, roll, values, rotationMatrix, remappedMatrix) -> heading[0] = azimuth);
        tracker.start("OrientationSensorTrackerTest");
        tracker.onAccuracyChanged(rotation, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);

        // device turned 90 degrees counter-clockwise about the vertical axis
        float half = (float) Math.sin(Math.toRadians(45));
        // The values are the x, y and z parts of a unit quaternion whose scalar part, cos 45°, is
        // left out. With z = sin 45° alone this is a 90° turn about the vertical axis, which the
        // test expects as an azimuth of -90.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotation).setValues(new float[]{0f, 0f, half}).build());
        assertEquals(-90f, heading[0], 0.01f);

        // The declination is added to the azimuth: -90 + 10 = -80.
        tracker.setDeclination(10);
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotation).setValues(new float[]{0f, 0f, half}).build());
        assertEquals(-80f, heading[0], 0.01f);

        tracker.stop("OrientationSensorTrackerTest");
        assertEquals(false, shadowOf(sensorManager).hasListener(tracker));
    }
}
