package com.galvinia.archive;

import android.content.DialogInterface;

class CancelClickListener2
  implements DialogInterface.OnClickListener
{
  final ProgressHandler owner;
  
  CancelClickListener2(ProgressHandler paramProgressHandler)
  {
    this.owner = paramProgressHandler;
  }
  
  @Override
  public void onClick(DialogInterface paramDialogInterface, int paramInt) {
	  ((ModelViewFragment)this.owner.ownerRef.get()).renderer.getScene().loaderDialog.abort();
  }
}
