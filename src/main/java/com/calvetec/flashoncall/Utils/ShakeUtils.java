/*
 * Listens to the accelerometer and calls the listener for each reading that passes the threshold
 * on any single axis. Callers set a listener, then pair onRegister with onUnregister.
 */
package com.calvetec.flashoncall.Utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 摇一摇监听工具类
 */
public class ShakeUtils implements SensorEventListener {

    /**
     * Acceleration on any axis, in m/s², past which a reading counts as a shake; gravity alone
     * gives about 9.8.
     */
    private static final int SHAKE_THRESHOLD = 17;

    private SensorManager sensorManager;
    private OnShakeListener onShakeListener;

    public ShakeUtils(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setOnShakeListener(OnShakeListener onShakeListener) {
        this.onShakeListener = onShakeListener;
    }

    public void onRegister() {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // SENSOR_DELAY_NORMAL sends readings several times a second, and nothing here debounces,
        // so one sustained shake can fire onShake on consecutive readings.
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void onUnregister() {
        // Removes this listener from every sensor it was registered on.
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] values = event.values;
        // The axes are tested separately, not combined: (3, 18, 9) fires because 18 > 17, while
        // (12, 12, 12) does not.
        if (Math.abs(values[0]) > SHAKE_THRESHOLD || Math.abs(values[1]) > SHAKE_THRESHOLD
                || Math.abs(values[2]) > SHAKE_THRESHOLD) {
            onShakeListener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public interface OnShakeListener {
        void onShake();
    }
}
