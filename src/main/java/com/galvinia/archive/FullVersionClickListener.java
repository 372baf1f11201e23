package com.galvinia.archive;

import android.content.DialogInterface;

class FullVersionClickListener
  implements DialogInterface.OnClickListener
{
  private final ModelViewFragment page;
  
  FullVersionClickListener(ProgressHandler handler, ModelViewFragment page)
  {
    this.page = page;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    // The neutral button of the full-version dialog opens the market page.
    WallpaperHelper.openMarketPage(this.page.getContext());
  }
}
