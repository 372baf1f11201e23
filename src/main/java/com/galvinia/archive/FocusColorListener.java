package com.galvinia.archive;

import android.view.View;

class FocusColorListener
  implements View.OnFocusChangeListener
{
  final ModelViewFragment owner;
  
  FocusColorListener(ModelViewFragment paramModelViewFragment)
  {
    this.owner = paramModelViewFragment;
  }
  
  @Override
  public void onFocusChange(View paramView, boolean paramBoolean)
  {
    // A focused view gets the owner's white background; losing focus makes it transparent again.
    if (paramBoolean) {
      paramView.setBackgroundColor(this.owner.whiteColor);
    } else {
      paramView.setBackgroundColor(this.owner.transparentColor);
    }
  }
}
