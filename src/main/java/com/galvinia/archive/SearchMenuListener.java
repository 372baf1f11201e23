package com.galvinia.archive;

import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.MenuItem;

class SearchMenuListener
  implements MenuItemCompat.OnActionExpandListener
{
  final FileBrowserFragment owner;
  
  SearchMenuListener(FileBrowserFragment paramFileBrowserFragment)
  {
    this.owner = paramFileBrowserFragment;
  }
  
  @Override
  public boolean onMenuItemActionExpand(MenuItem paramMenuItem)
  {
    return true;
  }
  
  @Override
  public boolean onMenuItemActionCollapse(MenuItem paramMenuItem)
  {
    CharSequence localCharSequence = this.owner.searchView.getQuery();
    // With an empty query, the position is saved and the filter cleared. A non-empty query stays
    // in place.
    if ((localCharSequence == null) || (TextUtils.isEmpty(localCharSequence)))
    {
      this.owner.saveScroll(this.owner.prefs);
      this.owner.onQueryTextSubmit("");
    }
    return true;
  }
}
