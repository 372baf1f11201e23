/*
 * Paints a view with the owner's white color while it has focus and with its transparent color
 * when focus leaves.
 */
package com.galvinia.archive;

import android.view.View;

class FocusColorListener
  implements View.OnFocusChangeListener
{
  final ModelViewFragment owner;
  
  FocusColorListener(ModelViewFragment owner)
  {
    this.owner = owner;
  }
  
  @Override
  public void onFocusChange(View view, boolean hasFocus)
  {
    if (hasFocus) {
      view.setBackgroundColor(this.owner.whiteColor);
    } else {
      view.setBackgroundColor(this.owner.transparentColor);
    }
  }
}
