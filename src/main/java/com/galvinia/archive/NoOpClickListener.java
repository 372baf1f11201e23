/*
 * A dialog button listener that does nothing, so the button only closes the dialog.
 */
package com.galvinia.archive;

import android.content.DialogInterface;

class NoOpClickListener
  implements DialogInterface.OnClickListener
{
  NoOpClickListener(ProgressHandler handler) {}
  
  @Override
  public void onClick(DialogInterface dialog, int which) {}
}
