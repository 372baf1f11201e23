package com.galvinia.archive;

import android.content.DialogInterface;

class LoadCancelListener
  implements DialogInterface.OnClickListener
{
  final ProgressHandler owner;
  
  LoadCancelListener(ProgressHandler paramProgressHandler)
  {
    this.owner = paramProgressHandler;
  }
  
  @Override
  public void onClick(DialogInterface paramDialogInterface, int paramInt) {
	  ((ModelViewFragment)this.owner.ownerRef.get()).renderer.getScene().loaderDialog.abort();
  }
}
