/*
 * Turns head-tracker sensor events into camera moves on the shared GlRenderer. Each event reads
 * the latest head-view matrix and derives a pitch and a yaw angle from it. Only when either angle
 * moved more than 0.006 rad from the last applied reading does it rotate the camera around
 * lookAtTarget and eyeTarget, then request a redraw.
 */
package com.galvinia.render;

import android.content.Context;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.view.WindowManager;

import com.google.vrtoolkit.cardboard.sensors.DeviceSensorLooper;
import com.google.vrtoolkit.cardboard.sensors.SystemClock;

/**
 * The headtracker.
 */
class HeadTracker extends com.google.vrtoolkit.cardboard.sensors.HeadTracker {

  final GlRenderer renderer;
  final float lastOrientation[] = {-1f, -1f, -1f};
  final float[] orientation = new float[3];
  final float[] rotationMatrix = new float[16];

  public HeadTracker(GlRenderer renderer, Context context) {
    super(new DeviceSensorLooper((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)), new SystemClock(), ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());
    this.renderer = renderer;
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    // The base tracker handles the event first, so the head view read next includes it.
    super.onSensorChanged(event);
    getLastHeadView(rotationMatrix, 0);
    orientation[0] = (float)Math.asin(rotationMatrix[6]);
    // Yaw is forced to 0 when the cosine of pitch is below 0.01, within about 0.57° of straight up
    // or down, where atan2 of these elements is unstable.
    orientation[1] = Math.sqrt(1 - (rotationMatrix[6] * rotationMatrix[6])) >= 0.01F ?
        (float)Math.atan2(-rotationMatrix[2], rotationMatrix[10]) : 0.f;

    orientation[0] = -orientation[0];
    orientation[1] = -orientation[1];
    if (Math.abs(orientation[0] - lastOrientation[0]) > 0.006F ||
        Math.abs(orientation[1] - lastOrientation[1]) > 0.006F) {
    	System.out.println(String.format("{%f,%f,%f}",rotationMatrix[0],rotationMatrix[5],rotationMatrix[10]));
      // dr is the horizontal x-z distance from eye to target, so atan2 of the height difference
      // over dr gives the camera's current elevation.
      float dr = (float) Math.hypot(
          renderer.lookAtTarget[0] - renderer.eyeTarget[0],
          renderer.lookAtTarget[2] - renderer.eyeTarget[2]);
      float oef = (float) Math.atan2(renderer.lookAtTarget[1] - renderer.eyeTarget[1], dr) - orientation[0];
      // The yaw step is the change since the last applied reading, in degrees: 0.1 rad gives
      // 5.73°, and none on the first reading (lastOrientation[2] is -1 only until then, as
      // orientation[2] stays 0). Pitch is the camera's current elevation minus the head pitch.
      renderer.moveCamera(
          lastOrientation[2] < 0 ? 0f : (lastOrientation[1] - orientation[1]) * 180f / 3.1415927F,
          oef  * 180f / 3.1415927F, renderer.lookAtTarget, renderer.eyeTarget, null, null, 0L);
      renderer.requestRedraw();
      // Storing only applied readings lets small drifts add up until they pass the threshold.
      System.arraycopy(orientation, 0, lastOrientation, 0, 3);
    }
  }
}
