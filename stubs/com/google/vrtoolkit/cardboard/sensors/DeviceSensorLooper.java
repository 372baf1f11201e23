// Stand-in for the Cardboard SDK's sensor looper: registers the head tracker for
// the device's rotation vector sensor and delivers its events on an own "sensor looper" thread.
package com.google.vrtoolkit.cardboard.sensors;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;

public class DeviceSensorLooper {
    final SensorManager sensorManager;
    HandlerThread thread;

    public DeviceSensorLooper(SensorManager sensorManager) {
        this.sensorManager = sensorManager;
    }

    // Game rotation vector where there is one, else the rotation vector; false when neither exists.
    public synchronized boolean start(SensorEventListener listener) {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        if (sensor == null) sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (sensor == null) return false;
        thread = new HandlerThread("sensor looper");
        thread.start();
        sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME, new Handler(thread.getLooper()));
        return true;
    }

    public synchronized void stop(SensorEventListener listener) {
        sensorManager.unregisterListener(listener);
        if (thread != null) thread.quit();
        thread = null;
    }
}
