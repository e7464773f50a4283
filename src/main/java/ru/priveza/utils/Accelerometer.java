/*
 * Turns accelerometer and magnetometer readings into whole-degree orientation angles and reports
 * them to a single listener, whose interface type decides what extra detection runs. Every sensor
 * event updates the cached reading for its sensor, rebuilds the rotation matrix from both cached
 * readings and passes the angles to onChanged. A MoveDetectListener also gets onMove when a
 * smoothed change in acceleration magnitude passes a limit. A VerticalDetectListener also gets
 * onVerticalPosition once the device has held a camera-like pose long enough. Callers construct
 * the object, then call register and unregister to start and stop delivery.
 */
package ru.priveza.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Accelerometer implements SensorEventListener {

    protected static final Logger logger = LoggerFactory.getLogger("GS.Accelerometer");

    /**
     * A camera pose must persist longer than this before onVerticalPosition fires.
     */
    public static final int MIN_POSITION_TIMEOUT = 300; //ms

    /**
     * Limit for the smoothed change in acceleration-vector length (m/s²); above it onMove fires.
     */
    public static final double MOVE_SENSOR_ACCURACY = 3.5d;

    SensorManager sensorManager;
    Sensor sensor;
    Sensor magnetSensor;

    /**
     * Sized 16 so getRotationMatrix fills a 4x4 matrix. The three-element arrays hold the latest
     * accelerometer and magnetometer values and the derived orientation in radians.
     */
    private float[] rotationMatrix;
    private float[] accelData;
    private float[] magnetData;
    private float[] orientationData;

    /**
     * Time the current unbroken camera pose began, or 0 when no pose is being timed.
     */
    long onCameraPositionStart = 0;
    long onStopStart = 0;
    long onMovingStart = 0;
    /**
     * True between register and unregister; it blocks double registration and gates the vertical
     * callback.
     */
    boolean listenPosition;

    /**
     * Movement filter state: mAccel is the smoothed change, and mAccelCurrent and mAccelLast are
     * the last two acceleration magnitudes. Both are seeded with standard gravity, so a device at
     * rest starts with a change near zero.
     */
    float mAccel = 0.00f;
    float mAccelCurrent = SensorManager.GRAVITY_EARTH;
    float mAccelLast = SensorManager.GRAVITY_EARTH;

    int rate = SensorManager.SENSOR_DELAY_NORMAL;

    Context context;

    private VerticalDetectListener verticalDetectListener;
    private MoveDetectListener moveDetectListener;
    private Listener defaultListener;

    /**
     * The listener type picks the mode and the rate. The vertical check comes first, so a listener
     * implementing both subinterfaces gets only vertical detection, sampled at the faster game
     * rate.
     */
    public Accelerometer(Context context, Listener listener) {
        this.context = context;

        rotationMatrix = new float[16];
        accelData = new float[3];
        magnetData = new float[3];
        orientationData = new float[3];

        if (listener instanceof VerticalDetectListener) {
            this.verticalDetectListener = (VerticalDetectListener) listener;
            rate = SensorManager.SENSOR_DELAY_GAME;
        } else if (listener instanceof MoveDetectListener) {
            this.moveDetectListener = (MoveDetectListener) listener;
            rate = SensorManager.SENSOR_DELAY_NORMAL;
        } else {
            this.defaultListener = listener;
            setNormalSensorRate();
        }

        init();
    }

    public boolean isRegistered() {
        return listenPosition;
    }

    /**
     * A rate change takes effect only at the next register call, since registration reads the
     * field then.
     */
    public void setNormalSensorRate() {
        this.rate = SensorManager.SENSOR_DELAY_NORMAL;
    }

    public void setFasterSensorRate() {
        this.rate = SensorManager.SENSOR_DELAY_GAME;
    }

    /**
     * Resets the pose timer so that a pose held before stopping cannot fire immediately after a
     * restart.
     */
    public void register() {
        if (!isRegistered()) {
            logger.debug("start accelerometer");
            this.onCameraPositionStart = 0;
            listenPosition = true;
            sensorManager.registerListener(this, sensor, rate);
            sensorManager.registerListener(this, magnetSensor, rate);
        }
    }

    public void unregister() {
        if (isRegistered()) {
            logger.debug("stop accelerometer");
            listenPosition = false;
            onCameraPositionStart = 0;
            sensorManager.unregisterListener(this);
        }
    }

    /**
     * Takes the first sensor of each type from the full sensor list and falls back to the platform
     * default when the list has none. Either sensor can still be null on a device that lacks it.
     */
    private void init() {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_ALL);
        if (list.size() > 0) {
            for (Sensor s : list) {
                switch (s.getType()) {
                    case Sensor.TYPE_ACCELEROMETER:
                        if (sensor == null) {
                            sensor = s;
                        }
                        break;
                    case Sensor.TYPE_MAGNETIC_FIELD:
                        if (magnetSensor == null) {
                            magnetSensor = s;
                        }
                        break;
                }
            }
        }
        if (sensor == null) {
            logger.debug("getDefault TYPE_ACCELEROMETER");
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        if (magnetSensor == null) {
            logger.debug("getDefault TYPE_MAGNETIC_FIELD");
            magnetSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            loadData(event);
            SensorManager.getRotationMatrix(rotationMatrix, null, accelData, magnetData);
            SensorManager.getOrientation(rotationMatrix, orientationData);
            if (verticalDetectListener != null || moveDetectListener != null || defaultListener != null) {
                // last 2 parameter must be inverted
                int x = (int) Math.round(Math.toDegrees(orientationData[0]));
                int y = (int) Math.round(Math.toDegrees(orientationData[2]));
                int z = (int) Math.round(Math.toDegrees(orientationData[1]));

                if (defaultListener != null)
                    defaultListener.onChanged(x, y, z);

                if (verticalDetectListener != null)
                    verticalDetectListener.onChanged(x, y, z);

                if (moveDetectListener != null) {
                    moveDetectListener.onChanged(x, y, z);

                    // Each event decays the old value by 0.9 and adds the newest change.
                    // Magnetometer events leave accelData unchanged and so add a delta of 0.
                    // Example: at rest at 9.81, a jump to 14.0 gives a delta of 4.19 and mAccel
                    // 4.19, firing onMove. Holding 14.0 then yields 3.77, firing again, and then
                    // 3.39, which is below 3.5.
                    mAccelLast = mAccelCurrent;
                    mAccelCurrent = (float) Math.sqrt(accelData[0] * accelData[0] + accelData[1] * accelData[1] + accelData[2] * accelData[2]);
                    float delta = mAccelCurrent - mAccelLast;
                    mAccel = mAccel * 0.9f + delta;

                    if (mAccel > MOVE_SENSOR_ACCURACY)
                        moveDetectListener.onMove();
                }

                if (verticalDetectListener != null) {
                    if (isCameraPosition(x, y, z)) {
                        // The first matching event only starts the clock. After more than 300 ms
                        // of unbroken pose, every further matching event calls onVerticalPosition
                        // again, and any non-matching event resets the clock.
                        if (this.onCameraPositionStart == 0) {
                            this.onCameraPositionStart = System.currentTimeMillis();
                        } else {
                            long delay = System.currentTimeMillis() - this.onCameraPositionStart;
                            if (delay > MIN_POSITION_TIMEOUT && listenPosition)
                                verticalDetectListener.onVerticalPosition();
                        }
                    } else {
                        this.onCameraPositionStart = 0;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while processing an event is logged and the event dropped, so the
            // exception does not propagate out of the callback.
            logger.error("" + e);
        }
    }

    /**
     * Camera pose is pitch between -10 and 10 with roll between -100 and -70, or pitch between -90
     * and -77 whatever the roll, with all bounds exclusive. Example: pitch -80 matches; pitch 5
     * with roll -60 does not.
     */
    private boolean isCameraPosition(int x, int y, int z) {
        return (z > -10 && z < 10 && y < -70 && y > -100)
                || (z > -90 && z < -77);
    }

    /**
     * Only the buffer for the event's sensor type is overwritten, so the other buffer keeps its
     * last reading for the next matrix computation.
     */
    private void loadData(SensorEvent e) {
        float values[] = e.values;
        switch (e.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                System.arraycopy(values, 0, accelData, 0, values.length);
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                System.arraycopy(values, 0, magnetData, 0, values.length);
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Receives azimuth, roll and pitch in whole degrees on every sensor event.
     */
    public static interface Listener {
        void onChanged(int x, int y, int z);
    }

    public static interface VerticalDetectListener extends Listener {
        void onVerticalPosition();
    }

    public static interface MoveDetectListener extends Listener {
        void onMove();
    }
}
