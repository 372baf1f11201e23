package com.galvinia.archive;

import android.content.DialogInterface;

class DismissClickListener
  implements DialogInterface.OnClickListener
{
  DismissClickListener(FileBrowserFragment paramFileBrowserFragment) {}
  
  @Override
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    // Closes the cache dialog without loading anything.
    paramDialogInterface.dismiss();
  }
}
