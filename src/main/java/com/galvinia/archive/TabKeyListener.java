/*
 * Adds key control to the file list: D-pad right and left cycle through the tabs with wraparound,
 * and the search key opens search.
 */
package com.galvinia.archive;

import android.view.KeyEvent;
import android.view.View;

class TabKeyListener
  implements View.OnKeyListener
{
  final FileBrowserFragment owner;
  
  TabKeyListener(FileBrowserFragment owner)
  {
    this.owner = owner;
  }
  
  @Override
  public boolean onKey(View view, int keyCode, KeyEvent event)
  {
    boolean consumed = false;
    try
    {
      if (event.getAction() == KeyEvent.ACTION_DOWN)
      {
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
        {
          int next = this.owner.currentTab + 1;
          // From the last tab, 3 with four tabs, right goes to 0; from -1 before any tab it also
          // goes to 0.
          int tab = next >= this.owner.tabLayout.getTabCount() ? 0 : next;
          this.owner.tabLayout.getTabAt(tab).select();
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
        {
          int previous = this.owner.currentTab - 1;
          // From tab 0, or from -1 before any tab, left goes to the last tab.
          int tab = previous < 0 ? this.owner.tabLayout.getTabCount() - 1 : previous;
          this.owner.tabLayout.getTabAt(tab).select();
        }
        else if (keyCode == KeyEvent.KEYCODE_SEARCH)
        {
          // For this item the options handler only resyncs the sort check marks; the search view
          // then takes focus.
          this.owner.onOptionsItemSelected(this.owner.loadItem);
          this.owner.searchView.requestFocus();
          // Only the search key is consumed. Exceptions are printed and the key is left unconsumed.
          consumed = true;
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return consumed;
  }
}
