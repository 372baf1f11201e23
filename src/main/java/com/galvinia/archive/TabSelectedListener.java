package com.galvinia.archive;

import android.support.design.widget.TabLayout;

class TabSelectedListener
  implements TabLayout.OnTabSelectedListener
{
  final FileBrowserFragment owner;
  
  TabSelectedListener(FileBrowserFragment paramFileBrowserFragment)
  {
    this.owner = paramFileBrowserFragment;
  }
  
  @Override
  public void onTabSelected(TabLayout.Tab paramTab)
  {
    ((MainActivity)this.owner.getActivity()).logPage("FragLoad." + paramTab.getText());
    this.owner.restoreTab(this.owner.prefs, paramTab.getPosition());
  }
  
  @Override
  public void onTabUnselected(TabLayout.Tab paramTab) {}
  
  @Override
  public void onTabReselected(TabLayout.Tab paramTab)
  {
    try
    {
      // When the shown tab is chosen again, its position is saved and the query cleared. Failures are
      // swallowed.
      this.owner.saveScroll(this.owner.prefs);
      this.owner.searchView.setQuery("", false);
      this.owner.onQueryTextSubmit("");
      return;
    }
    catch (Exception localException) {}
  }
}
