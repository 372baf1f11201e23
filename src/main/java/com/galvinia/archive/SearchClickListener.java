/*
 * When the search view's search button is clicked, it fills in the stored query without submitting
 * it.
 */
package com.galvinia.archive;

import android.view.View;

class SearchClickListener
  implements View.OnClickListener
{
  final FileBrowserFragment owner;
  
  SearchClickListener(FileBrowserFragment owner)
  {
    this.owner = owner;
  }
  
  @Override
  public void onClick(View view)
  {
    this.owner.searchView.setQuery(this.owner.query, false);
  }
}
