/*
 * Handles a tap on a browser row. A row with a full path becomes the new directory, and the old
 * directory is kept as currentFile so the list can return to it. Any other row opens the cache
 * dialog with that row's text and image.
 */
package com.galvinia.archive;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

class FileItemClickListener
  implements AdapterView.OnItemClickListener
{
  final FileBrowserFragment owner;
  
  FileItemClickListener(FileBrowserFragment owner)
  {
    this.owner = owner;
  }
  
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    String path = this.owner.adapter.getFullPathAt(position);
    if (path != null)
    {
      this.owner.currentFile = this.owner.currentDir;
      this.owner.currentDir = path;
      // A ".zip" path outside the LOCAL tab (position 3) is replaced by the text of the row's text
      // view.
      if ((this.owner.currentDir.endsWith(".zip")) && (this.owner.tabLayout.getSelectedTabPosition() != 3)) {
        this.owner.currentDir = ((TextView)view.findViewById(71)).getText().toString();
      }
      this.owner.refreshList();
    }
    else
    {
      ImageView imageView = (ImageView)view.findViewById(69);
      TextView textView = (TextView)view.findViewById(71);
      if (textView != null) {
        this.owner.showCacheDialog(textView.getText().toString(), imageView);
      }
    }
  }
}
