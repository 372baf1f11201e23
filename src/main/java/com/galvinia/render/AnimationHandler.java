package com.galvinia.render;

import android.os.Handler;
import android.os.Message;

import com.galvinia.util.math.VectorMath;

import java.lang.ref.WeakReference;

class AnimationHandler extends Handler {
  final float[] scratch = new float[8];
  /**
   * Held weakly so queued messages do not keep the renderer reachable. Once it is collected,
   * messages are ignored.
   */
  private final WeakReference rendererRef;
  public AnimationHandler(GlRenderer renderer) {
    rendererRef = new WeakReference(renderer);
  }
  @Override
  public void handleMessage(Message msg) {
    GlRenderer renderer = (GlRenderer)rendererRef.get();
    if (renderer != null) {
      switch (msg.what) {
      case 16:
        // redraw only when no frames are pending
        if (renderer.getPendingFrames() == 0) {
          renderer.requestRedraw();
        }
        break;
      case 105:
      case 112:
        // zoom out (105, eye 1.1x farther) or in (112, 0.9x), repeating while the message keeps being posted
        renderer.touchActive = true;
        float d;
        // Slots 4-7 of scratch hold the lookAtTarget copy that the final add needs, and slots 0-3
        // are the working vector.
        synchronized (renderer.lock) {
          System.arraycopy(renderer.lookAtTarget, 0, scratch, 4, 4);
          VectorMath.subtract(scratch, 0, renderer.eyeTarget , 0, renderer.lookAtTarget, 0);
        }
        d = VectorMath.length(scratch, 0);
        VectorMath.normalize(scratch, 0, scratch, 0);
        VectorMath.scale(scratch, 0, scratch, 0,
            ((msg.what == 105)?1.1F:0.9F) * d);
        VectorMath.add(scratch, 0, scratch, 4, scratch, 0);
        renderer.moveEyeTo(scratch[0], scratch[1], scratch[2], 1000L);
        renderer.requestRedraw();
        // It reposts itself every 300 ms until it is removed from the queue or the renderer is
        // gone.
        sendEmptyMessageDelayed(msg.what, 300L);
        break;
      default:
        break;
      }
    }
    super.handleMessage(msg);
  }
}
