/*
 * Closes the dialog when its button is pressed; the owner fragment passed in is not kept.
 */
package com.galvinia.archive;

import android.content.DialogInterface;

class DismissClickListener
  implements DialogInterface.OnClickListener
{
  DismissClickListener(FileBrowserFragment owner) {}
  
  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
  }
}
