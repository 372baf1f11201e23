/*
 * Turns messages on the given looper into UI for a model view fragment: a load progress dialog, an
 * export wait spinner, a dialog with clickable links, a seek bar fade-out and toasts. The fragment
 * is held weakly, and a message returns early unless the fragment, renderer, scene and loader all
 * exist. clearReferences empties that reference, so later messages stop at that check. During
 * loading, message 0 polls the loader and reschedules itself every 500 ms; the first 0 after
 * loading ends closes the dialog and binds the scene.
 */
package com.galvinia.archive;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.galvinia.buf3d.StringIds;
import com.galvinia.pfrepdlg.LDrawLibraryLoader;

import java.lang.ref.WeakReference;

public class ProgressHandler
  extends Handler
{
  /**
   * Compared by reference, so the dialog text is set only when the loader hands over a different
   * string object.
   */
  String lastStatus;
  final WeakReference ownerRef;
  public ProgressDialog progressDialog;
  public ProgressDialog waitDialog;
  
  public ProgressHandler(Looper looper, ModelViewFragment fragment)
  {
    super(looper);
    this.ownerRef = new WeakReference(fragment);
    this.progressDialog = new ProgressDialog(fragment.getContext());
    this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    // Neither dialog closes by touch or back key; the progress dialog ends through its Cancel
    // button or through this handler.
    this.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new LoadCancelListener(this));
    this.progressDialog.setCanceledOnTouchOutside(false);
    this.progressDialog.setCancelable(false);
    this.waitDialog = new ProgressDialog(fragment.getContext());
    this.waitDialog.setTitle(StringIds.export_wait);
    this.waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    this.waitDialog.setCanceledOnTouchOutside(false);
    this.waitDialog.setCancelable(false);
  }
  
  public void clearReferences()
  {
    this.ownerRef.clear();
    this.waitDialog = null;
    this.progressDialog = null;
  }
  
  @Override
  public void handleMessage(Message msg)
  {
    ModelViewFragment fragment = (ModelViewFragment)this.ownerRef.get();
    // With no fragment, renderer, scene or loader, the message is ignored.
    if ((fragment == null) || (fragment.renderer == null) || (fragment.renderer.pfScene == null) || (fragment.renderer.pfScene.loader == null))
    {
      super.handleMessage(msg);
      return;
    }
    LDrawLibraryLoader loader = fragment.renderer.pfScene.loader;
    if ((msg.what == StringIds.msg1_buf3dp) || (msg.what == StringIds.msg1_buf3dpSky))
    {
      AlertDialog dialog = new AlertDialog.Builder(fragment.getActivity()).setTitle(msg.what).setMessage(StringIds.msg2_buf3dp).setNeutralButton(17039370, new FullVersionClickListener(this, fragment)).setNegativeButton(17039360, new NoOpClickListener(this)).create();
      dialog.show();
      ((TextView)dialog.findViewById(16908299)).setMovementMethod(LinkMovementMethod.getInstance());
    }
    else if (msg.what == StringIds.msg_invisibleSeekParts)
    {
      fragment.fadeOutAnim.setStartTime(AnimationUtils.currentAnimationTimeMillis());
      fragment.partsSeekBar.setAnimation(fragment.fadeOutAnim);
      fragment.partsSeekBar.setVisibility(View.INVISIBLE);
    }
    else
    {
      if ((msg.what == 0) && (fragment.renderer.pfScene.isLoading()))
      {
        if (loader.statusText != this.lastStatus)
        {
          this.lastStatus = loader.statusText;
          this.progressDialog.setMessage(this.lastStatus);
        }
        // Indices: 1 is the bar maximum, 0 the current value, and 2 over 3 the secondary fraction
        // scaled to the maximum; e.g. max 200 with 30 of 60 gives secondary 100. A zero at index 3
        // skips the division.
        long l1 = loader.progressValues.get(1);
        long l2 = loader.progressValues.get(0);
        long l3 = loader.progressValues.get(3);
        this.progressDialog.setMax((int)l1);
        this.progressDialog.setProgress((int)l2);
        if (l3 != 0L)
        {
          l2 = l1 * loader.progressValues.get(2) / l3;
          this.progressDialog.setSecondaryProgress((int)l2);
        }
        sendEmptyMessageDelayed(0, 500L);
        // Shown only if not already up, the fragment is visible and the load was not aborted.
        if ((!this.progressDialog.isShowing()) && (fragment.visible) && (!loader.isAborted())) {
          WallpaperHelper.showFullscreenDialog(fragment.getActivity(), this.progressDialog);
        }
      }
      else if ((msg.what == StringIds.export_wait) || (msg.what == StringIds.msg_closeDlgWait))
      {
        // A close request with no exporter ends the wait: pending wait messages are removed, both
        // dialogs close, the renderer is marked done and redraws, and the fps display is set from
        // showFps. Otherwise the spinner is shown, and close requests repoll every 500 ms.
        if ((fragment.renderer.exporter == null) && (msg.what != StringIds.export_wait))
        {
          removeMessages(StringIds.export_wait);
          removeMessages(StringIds.msg_closeDlgWait);
          if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
          }
          if (this.waitDialog.isShowing()) {
            this.waitDialog.dismiss();
          }
          fragment.renderer.exportDone = true;
          fragment.renderer.requestRender();
          fragment.toggleFps(WallpaperHelper.showFps);
        }
        else
        {
          if ((!this.waitDialog.isShowing()) && (fragment.visible)) {
            this.waitDialog.show();
          }
          if (msg.what == StringIds.msg_closeDlgWait) {
            sendEmptyMessageDelayed(StringIds.msg_closeDlgWait, 500L);
          }
        }
      }
      else if (msg.what == 0)
      {
        // Reached by message 0 once loading has stopped; queued 0 messages are removed so the
        // polling ends.
        removeMessages(0);
        if (this.progressDialog.isShowing()) {
          this.progressDialog.dismiss();
        }
        fragment.bindScene(fragment.renderer);
      }
      else if (msg.what == StringIds.msg_customStr) {
        try
        {
          // A non-String obj throws and is swallowed like any other failure.
          String str = (String)msg.obj;
          if (str != null) {
            Toast.makeText(fragment.context, str, Toast.LENGTH_LONG).show();
          }
        }
        catch (Exception e) {}
      } else {
        try
        {
          // Any other code is read as a string resource id; an unknown id throws and is ignored.
          String str = fragment.context.getString(msg.what);
          if (str != null) {
            Toast.makeText(fragment.context, str, Toast.LENGTH_LONG).show();
          }
        }
        catch (Exception e) {}
      }
      super.handleMessage(msg);
    }
  }
}
