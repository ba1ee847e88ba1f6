/*
 * Turns raw accelerometer readings into shake callbacks for one listener. The constructor
 * registers at UI rate, so readings arrive before any listener is set; until setOnShakeListener is
 * called they are dropped and lastShake is left unchanged. stop() unregisters, and nothing here
 * registers again.
 */
package helpers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Accelerometer shake detector: listens from construction until stop(). A shake is an
 * acceleration above 2.7 g; shakes closer than 500 ms count once.
 */
public class ShakeDetector implements SensorEventListener {

    public interface OnShakeListener {
        void onShake();
    }

    private static final float SHAKE_THRESHOLD_GRAVITY = 2.7F;
    private static final int SHAKE_SLOP_TIME_MS = 500;

    private final SensorManager sensorManager;
    private OnShakeListener listener;
    private long lastShake;

    public ShakeDetector(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // getSystemService can return null, and a device can lack an accelerometer; then nothing
        // is registered and no shake is ever reported.
        if (sensorManager != null) {
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer != null) {
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
            }
        }
    }

    public void setOnShakeListener(OnShakeListener listener) {
        this.listener = listener;
    }

    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (listener == null) return;
        float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
        float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
        float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
        // The three axes are scaled to units of gravity and combined: at rest (0, 0, 9.81) gives
        // 1.0, while (20, 15, 9.81) gives about 2.74, which passes the threshold.
        double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
        if (gForce > SHAKE_THRESHOLD_GRAVITY) {
            long now = System.currentTimeMillis();
            // lastShake starts at 0, so the first shake is reported. One 300 ms later returns here
            // without moving lastShake, so the 500 ms window counts from the last reported shake.
            if (lastShake + SHAKE_SLOP_TIME_MS > now) return;
            lastShake = now;
            listener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
