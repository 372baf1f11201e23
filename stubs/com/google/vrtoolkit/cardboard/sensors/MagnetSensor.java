// Stand-in for the Cardboard SDK's magnet sensor: watches the magnetic field and calls the
// OnCardboardTriggerListener when the field jumps away from its slowly following mean, as pulling
// the viewer's magnet does; at most one trigger a second.
package com.google.vrtoolkit.cardboard.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class MagnetSensor implements SensorEventListener {
    static final float JUMP = 40.0f; // microtesla
    final SensorManager sensorManager;
    OnCardboardTriggerListener listener;
    float mean = -1.0f;
    long lastTrigger;

    public MagnetSensor(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setOnCardboardTriggerListener(OnCardboardTriggerListener listener) {
        this.listener = listener;
    }

    public void start() {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (sensor != null) sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
        mean = -1.0f;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] v = event.values;
        float m = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        if (mean < 0.0f) mean = m;
        long now = System.currentTimeMillis();
        if (Math.abs(m - mean) > JUMP && now - lastTrigger > 1000L) {
            lastTrigger = now;
            listener.onCardboardTrigger();
        }
        mean += (m - mean) * 0.05f;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    // The trigger listener: called when the magnet trigger is pulled.
    public interface OnCardboardTriggerListener {
        void onCardboardTrigger();
    }
}
