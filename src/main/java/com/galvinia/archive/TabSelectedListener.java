package com.galvinia.archive;

import android.support.design.widget.ag;
import android.support.design.widget.ak;

class TabSelectedListener
  implements ag
{
  final FileBrowserFragment owner;
  
  TabSelectedListener(FileBrowserFragment paramFileBrowserFragment)
  {
    this.owner = paramFileBrowserFragment;
  }
  
  @Override
  public void a(ak paramTab)
  {
    ((MainActivity)this.owner.c()).logPage("FragLoad." + paramTab.d());
    this.owner.restoreTab(this.owner.prefs, paramTab.c());
  }
  
  @Override
  public void b(ak paramTab) {}
  
  @Override
  public void c(ak paramTab)
  {
    try
    {
      // On leaving a tab, its position is saved and the query cleared. Failures are swallowed.
      this.owner.saveScroll(this.owner.prefs);
      this.owner.searchView.a("", false);
      this.owner.a("");
      return;
    }
    catch (Exception localException) {}
  }
}
