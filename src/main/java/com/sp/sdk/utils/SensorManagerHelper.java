/*
 * Registers itself for accelerometer events as soon as it is constructed and turns each reading
 * into a total acceleration measured in multiples of gravity. It calls the listener from
 * setOnShakeListener when a reading passes the threshold and at least the minimum interval has
 * passed since the previous shake. A device without an accelerometer gets no registration and so
 * never reports a shake.
 */
package com.sp.sdk.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 摇一摇检测: 加速度超过2.5g视为摇动, 两次之间至少间隔500ms
 */
public class SensorManagerHelper implements SensorEventListener {
    private static final float SHAKE_THRESHOLD = 2.5f;
    /**
     * 500 ms written in nanoseconds, because SensorEvent.timestamp is in nanoseconds.
     */
    private static final long SHAKE_INTERVAL_NS = 500_000_000L;
    private OnShakeListener onShakeListener;
    /**
     * Starts at 0, so the first strong reading counts as long as its timestamp is at least 500 ms.
     */
    private long lastShakeTime;

    public SensorManagerHelper(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void setOnShakeListener(OnShakeListener listener) {
        onShakeListener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        // Example: values {30, 0, 9.8} give sqrt(900 + 96.04) ≈ 31.56 m/s², divided by 9.80665 ≈
        // 3.22 g, which is above 2.5 and counts as a shake.
        double g = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
        if (g > SHAKE_THRESHOLD && event.timestamp - lastShakeTime >= SHAKE_INTERVAL_NS) {
            // Updated even when no listener is set, so the interval still applies to readings made
            // after a listener is attached.
            lastShakeTime = event.timestamp;
            if (onShakeListener != null) {
                onShakeListener.onShake();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public interface OnShakeListener {
        void onShake();
    }
}
