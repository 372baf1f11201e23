// Stand-in for the Cardboard SDK's head tracker (obfuscated name e): keeps the latest head rotation
// from the rotation vector sensor that the looper b delivers; a(float[],int) hands it out as a 4x4
// matrix (the SDK's last head view). The rotation itself is the framework's
// SensorManager.getRotationMatrixFromVector.
package com.google.b.a.a;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;

public class e implements SensorEventListener {
    final b looper;
    final float[] headView = new float[16];

    public e(b looper, l clock, Display display) {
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

    public void a(float[] out, int offset) {
        synchronized (headView) {
            System.arraycopy(headView, 0, out, offset, 16);
        }
    }
}
