/*
 * Turns rotation-vector sensor readings into azimuth, pitch and roll in degrees and pushes them to
 * registered callbacks. Callers name themselves in start and stop. The sensor listener is
 * registered on the first start and unregistered once the requester list is empty. Each reading is
 * smoothed in place and turned into a rotation matrix, then remapped for the display rotation.
 * When a declination is set, both matrices are rotated by its negative before the angles are read
 * and broadcast.
 */
package unnamed;

import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class OrientationSensorTracker implements SensorEventListener {
    public final SensorManager sensorManager;
    /**
     * Null when the device has no default rotation-vector sensor. In that case start records the
     * requester but never registers.
     */
    public final Sensor sensor;
    public final WindowManager windowManager;
    public final ArrayList<String> requesters = new ArrayList<>();
    /**
     * Copy-on-write, so callbacks can be added or removed while a notification loop is iterating.
     */
    public final CopyOnWriteArrayList<OrientationCallback> listeners = new CopyOnWriteArrayList<>();
    /**
     * Starts at 0, which equals SENSOR_STATUS_UNRELIABLE, so readings are ignored until
     * onAccuracyChanged reports another value.
     */
    public int accuracy;
    /**
     * Last smoothed reading, kept between events. smoothValues returns this array itself, not a
     * copy.
     */
    public final float[] smoothedValues = new float[]{0.0f, 0.0f, 0.0f};
    /**
     * True between the start that registered the listener and the stop that unregistered it. It
     * guards against registering twice.
     */
    public boolean active = false;
    /**
     * Degrees. A non-zero value makes computeOrientation rotate both matrices by the negative
     * amount.
     */
    public double declination = 0.0;
    public float azimuth = 0.0f;
    public float pitch = 0.0f;
    public float roll = 0.0f;

    public OrientationSensorTracker(SensorManager sensorManager, WindowManager windowManager) {
        this.sensorManager = sensorManager;
        this.windowManager = windowManager;
        this.sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }

    public final void addRequester(String requester) {
        // Duplicates are skipped, so one stop per name is enough to release that requester.
        if (!this.requesters.contains(requester)) {
            this.requesters.add(requester);
        }
    }

    /**
     * Treats the argument as a row-major 4x4 matrix and rotates its upper-left 3x3 with
     * postRotate, which premultiplies, so only the first two rows mix. It rebuilds a 4x4 whose
     * fourth row and column are zero except for 1 in the last cell.
     */
    public final float[] rotateMatrix(float[] matrixValues, double degrees) {
        Matrix matrix = new Matrix();
        matrix.reset();
        matrix.setValues(new float[]{matrixValues[0], matrixValues[1], matrixValues[2], matrixValues[4], matrixValues[5], matrixValues[6], matrixValues[8], matrixValues[9], matrixValues[10]});
        matrix.postRotate((float)degrees);
        float[] rotated = new float[9];
        matrix.getValues(rotated);
        return new float[]{rotated[0], rotated[1], rotated[2], 0.0f, rotated[3], rotated[4], rotated[5], 0.0f, rotated[6], rotated[7], rotated[8], 0.0f, 0.0f, 0.0f, 0.0f, 1.0f};
    }

    public final void removeRequester(String requester) {
        this.requesters.remove(requester);
    }

    public void addListener(OrientationCallback orientationCallback) {
        if (orientationCallback != null) {
            this.listeners.add(orientationCallback);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (this.accuracy != accuracy) {
            this.accuracy = accuracy;
        }
    }

    public boolean isActive() {
        return this.active;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Readings are dropped while nobody listens or while accuracy is unreliable. The identity
        // check ignores events from any other sensor.
        if (this.listeners.size() == 0) {
            return;
        }
        if (this.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            return;
        }
        if (sensorEvent.sensor == this.sensor) {
            this.computeOrientation(sensorEvent.values);
        }
    }

    public void removeListener(OrientationCallback orientationCallback) {
        if (orientationCallback != null) {
            this.listeners.remove(orientationCallback);
        }
    }

    public void setDeclination(double declination) {
        this.declination = declination;
        // Every non-null listener is told at once, even while the tracker is inactive.
        for (OrientationCallback orientationCallback : this.listeners) {
            if (orientationCallback == null) continue;
            orientationCallback.onDeclinationChanged(this.declination);
        }
    }

    public void start(String requester) {
        this.addRequester(requester);
        if (this.sensor == null) {
            return;
        }
        // Only the change from inactive to active registers at SENSOR_DELAY_GAME and fires
        // onStarted. Later starts just add their name.
        if (!this.active) {
            this.active = true;
            this.sensorManager.registerListener(this, this.sensor, SensorManager.SENSOR_DELAY_GAME);
            for (OrientationCallback orientationCallback : this.listeners) {
                if (orientationCallback == null) continue;
                orientationCallback.onStarted();
            }
        }
    }

    public void stop(String requester) {
        // An empty name clears every requester and so forces a stop. Otherwise the sensor stays
        // registered until the last named requester leaves.
        if (requester.equals("")) {
            this.requesters.clear();
        } else {
            this.removeRequester(requester);
        }
        if (this.active && this.requesters.size() == 0) {
            this.active = false;
            this.sensorManager.unregisterListener(this);
        }
    }

    /**
     * Each of the first three components takes a low-pass step when it is within 0.5 of the
     * previous value and jumps to the input otherwise. Example: with previous 0.10, factor 0.2 and
     * input 0.30, the result is 0.14, while an input of 0.80 is taken as is.
     */
    public final float[] smoothValues(float[] values, float factor) {
        if (Math.abs(values[0] - this.smoothedValues[0]) < 0.5f) {
            this.smoothedValues[0] = this.smoothedValues[0] + factor * (values[0] - this.smoothedValues[0]);
        } else {
            this.smoothedValues[0] = values[0];
        }
        if (Math.abs(values[1] - this.smoothedValues[1]) < 0.5f) {
            this.smoothedValues[1] = this.smoothedValues[1] + factor * (values[1] - this.smoothedValues[1]);
        } else {
            this.smoothedValues[1] = values[1];
        }
        if (Math.abs(values[2] - this.smoothedValues[2]) < 0.5f) {
            this.smoothedValues[2] = this.smoothedValues[2] + factor * (values[2] - this.smoothedValues[2]);
        } else {
            this.smoothedValues[2] = values[2];
        }
        return this.smoothedValues;
    }

    public final void computeOrientation(float[] values) {
        float[] rotationMatrix = new float[16];
        rotationMatrix[0] = 1.0f;
        rotationMatrix[4] = 1.0f;
        rotationMatrix[8] = 1.0f;
        rotationMatrix[12] = 1.0f;
        SensorManager.getRotationMatrixFromVector(rotationMatrix, this.smoothValues(values, 0.2f));
        int rotation = this.windowManager.getDefaultDisplay().getRotation();
        // Axes to remap to for the current display rotation
        int axisX = rotation != Surface.ROTATION_0 ? (rotation != Surface.ROTATION_90 ? (rotation != Surface.ROTATION_180 ? (rotation != Surface.ROTATION_270 ? SensorManager.AXIS_X : SensorManager.AXIS_MINUS_Y) : SensorManager.AXIS_MINUS_X) : SensorManager.AXIS_Y) : SensorManager.AXIS_X;
        // Example: ROTATION_90 gives AXIS_Y for X and AXIS_MINUS_X for Y, and any unlisted
        // rotation keeps AXIS_X and AXIS_Y.
        int axisY = rotation != Surface.ROTATION_0 ? (rotation != Surface.ROTATION_90 ? (rotation != Surface.ROTATION_180 ? (rotation != Surface.ROTATION_270 ? SensorManager.AXIS_Y : SensorManager.AXIS_X) : SensorManager.AXIS_MINUS_Y) : SensorManager.AXIS_MINUS_X) : SensorManager.AXIS_Y;
        float[] remappedMatrix = new float[16];
        SensorManager.remapCoordinateSystem(rotationMatrix, axisX, axisY, remappedMatrix);
        // Declination is applied after remapping and to the unremapped matrix as well, so
        // listeners receive both matrices corrected.
        if (this.declination != 0.0) {
            rotationMatrix = this.rotateMatrix(rotationMatrix, -this.declination);
            remappedMatrix = this.rotateMatrix(remappedMatrix, -this.declination);
        }
        float[] orientation = new float[3];
        SensorManager.getOrientation(remappedMatrix, orientation);
        // getOrientation yields radians, which are converted here and cached in the public fields.
        this.azimuth = (float)Math.toDegrees(orientation[0]);
        this.pitch = (float)Math.toDegrees(orientation[1]);
        this.roll = (float)Math.toDegrees(orientation[2]);
        for (OrientationCallback orientationCallback : this.listeners) {
            if (orientationCallback == null) continue;
            // Listeners get the raw, unsmoothed values alongside the two matrices.
            orientationCallback.onOrientationChanged(this.azimuth, this.pitch, this.roll, values, rotationMatrix, remappedMatrix);
        }
    }

    /**
     * onDeclinationChanged and onStarted have empty default bodies, so a listener implements only
     * the events it uses.
     */
    public static interface OrientationCallback {
        public default void onDeclinationChanged(double declination) {}

        /**
         * The only abstract method. Its angles are in degrees.
         */
        public void onOrientationChanged(float azimuth, float pitch, float roll, float[] values, float[] rotationMatrix, float[] remappedMatrix);

        public default void onStarted() {}
    }
}
