package com.galvinia.archive;

import android.content.DialogInterface;

class FullVersionClickListener
  implements DialogInterface.OnClickListener
{
  private final ModelViewFragment page;
  
  FullVersionClickListener(ProgressHandler paramProgressHandler, ModelViewFragment paramModelViewFragment)
  {
    this.page = paramModelViewFragment;
  }
  
  @Override
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    // The neutral button of the full-version dialog opens the market page.
    WallpaperHelper.openMarketPage(this.page.getContext());
  }
}
