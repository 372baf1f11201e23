/*
 * Copies the checked state of the dialog's single cache option into the owner's useCache flag,
 * which the load button sends with its intent.
 */
package com.galvinia.archive;

import android.content.DialogInterface;

class CacheChoiceListener
  implements DialogInterface.OnMultiChoiceClickListener
{
  final FileBrowserFragment owner;
  
  CacheChoiceListener(FileBrowserFragment owner)
  {
    this.owner = owner;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which, boolean isChecked)
  {
    this.owner.useCache = isChecked;
  }
}
