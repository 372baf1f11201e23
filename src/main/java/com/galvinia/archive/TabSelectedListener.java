package com.galvinia.archive;

import android.support.design.widget.TabLayout;

class TabSelectedListener
  implements TabLayout.OnTabSelectedListener
{
  final FileBrowserFragment owner;
  
  TabSelectedListener(FileBrowserFragment owner)
  {
    this.owner = owner;
  }
  
  @Override
  public void onTabSelected(TabLayout.Tab tab)
  {
    ((MainActivity)this.owner.getActivity()).logPage("FragLoad." + tab.getText());
    this.owner.restoreTab(this.owner.prefs, tab.getPosition());
  }
  
  @Override
  public void onTabUnselected(TabLayout.Tab tab) {}
  
  @Override
  public void onTabReselected(TabLayout.Tab tab)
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
    catch (Exception e) {}
  }
}
