package com.galvinia.archive;

import android.view.View;

class SearchClickListener
  implements View.OnClickListener
{
  final FileBrowserFragment owner;
  
  SearchClickListener(FileBrowserFragment paramFileBrowserFragment)
  {
    this.owner = paramFileBrowserFragment;
  }
  
  @Override
  public void onClick(View paramView)
  {
    // Hands the stored query back to the search view each time it is opened.
    this.owner.searchView.setQuery(this.owner.query, false);
  }
}
