/*
 * Aborts the running model load when the dialog button is pressed, reaching the loader through the
 * page in the handler's ownerRef and its renderer's scene.
 */
package com.galvinia.archive;

import android.content.DialogInterface;

class LoadCancelListener
  implements DialogInterface.OnClickListener
{
  final ProgressHandler owner;
  
  LoadCancelListener(ProgressHandler owner)
  {
    this.owner = owner;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which) {
	  ((ModelViewFragment)this.owner.ownerRef.get()).renderer.getScene().loader.abort();
  }
}
