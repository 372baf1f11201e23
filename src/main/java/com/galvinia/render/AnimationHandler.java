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
        // Both names share one array. Slots 4-7 hold the lookAtTarget copy that the final add
        // needs, and slots 0-3 are the working vector.
        float[] lookAtPos = scratch;
        float[] pos = scratch;
        synchronized (renderer.lock) {
          System.arraycopy(renderer.lookAtTarget, 0, lookAtPos, 4, 4);
          VectorMath.subtract(lookAtPos, 0, renderer.eyeTarget , 0, renderer.lookAtTarget, 0);
        }
        d = VectorMath.length(lookAtPos, 0);
        VectorMath.normalize(lookAtPos, 0, lookAtPos, 0);
        VectorMath.scale(pos, 0, lookAtPos, 0,
            ((msg.what == 105)?1.1F:0.9F) * d);
        VectorMath.add(pos, 0, pos, 4, pos, 0);
        renderer.moveEyeTo(pos[0], pos[1], pos[2], 1000L);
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
