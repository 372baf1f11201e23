package com.galvinia.archive;

import android.content.DialogInterface;

class RetryClickListener
  implements DialogInterface.OnClickListener
{
  private final ModelViewFragment activity;
  
  RetryClickListener(ProgressHandler paramProgressHandler, ModelViewFragment paramModelViewFragment)
  {
    this.activity = paramModelViewFragment;
  }
  
  @Override
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    // The neutral button of the load error dialog opens the market page for the owner.
    WallpaperHelper.openMarketPage(this.activity.getContext());
  }
}
