package com.galvinia.archive;

import android.content.DialogInterface;

/**
 * The dialog's single checkbox sets useCache, which the Load button later sends as an extra.
 */
class CacheChoiceListener
  implements DialogInterface.OnMultiChoiceClickListener
{
  final FileBrowserFragment owner;
  
  CacheChoiceListener(FileBrowserFragment paramFileBrowserFragment)
  {
    this.owner = paramFileBrowserFragment;
  }
  
  @Override
  public void onClick(DialogInterface paramDialogInterface, int paramInt, boolean paramBoolean)
  {
    this.owner.useCache = paramBoolean;
  }
}
