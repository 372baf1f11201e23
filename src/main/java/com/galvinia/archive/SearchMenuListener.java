/*
 * Lets the search item expand freely. On collapse with empty text, it saves the scroll position
 * and submits an empty query so the list drops its filter; a non-empty query stays applied.
 */
package com.galvinia.archive;

import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.MenuItem;

class SearchMenuListener
  implements MenuItemCompat.OnActionExpandListener
{
  final FileBrowserFragment owner;
  
  SearchMenuListener(FileBrowserFragment owner)
  {
    this.owner = owner;
  }
  
  @Override
  public boolean onMenuItemActionExpand(MenuItem item)
  {
    return true;
  }
  
  @Override
  public boolean onMenuItemActionCollapse(MenuItem item)
  {
    CharSequence query = this.owner.searchView.getQuery();
    if ((query == null) || (TextUtils.isEmpty(query)))
    {
      this.owner.saveScroll(this.owner.prefs);
      this.owner.onQueryTextSubmit("");
    }
    return true;
  }
}
