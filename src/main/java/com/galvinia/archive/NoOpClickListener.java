package com.galvinia.archive;

import android.content.DialogInterface;

class NoOpClickListener
  implements DialogInterface.OnClickListener
{
  NoOpClickListener(ProgressHandler paramProgressHandler) {}
  
  @Override
  public void onClick(DialogInterface paramDialogInterface, int paramInt) {}
}
