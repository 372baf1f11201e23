// Stand-in for the Cardboard SDK's head tracker: keeps the latest head rotation from the rotation
// vector sensor that the DeviceSensorLooper delivers; getLastHeadView hands it out as a 4x4 matrix.
// The rotation itself is the framework's SensorManager.getRotationMatrixFromVector.
package com.google.vrtoolkit.cardboard.sensors;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;

public class HeadTracker implements SensorEventListener {
    final DeviceSensorLooper looper;
    final float[] headView = new float[16];

    public HeadTracker(DeviceSensorLooper looper, SystemClock clock, Display display) {
        this.looper = looper;
        headView[0] = headView[5] = headView[10] = headView[15] = 1.0f;
    }

    public void startTracking() {
        looper.start(this);
    }

    public void stopTracking() {
        looper.stop(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        synchronized (headView) {
            SensorManager.getRotationMatrixFromVector(headView, event.values);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void getLastHeadView(float[] out, int offset) {
        synchronized (headView) {
            System.arraycopy(headView, 0, out, offset, 16);
        }
    }
}
