/*
 * Posted from onResume to restore the saved tab. Tab 0 calls restoreTab directly, since TabLayout
 * already selects its first tab.
 */
package com.galvinia.archive;

class TabSelectRunnable
  implements Runnable
{
  final FileBrowserFragment owner;
  private final int tabIndex;
  
  TabSelectRunnable(FileBrowserFragment owner, int tabIndex)
  {
    this.owner = owner;
    this.tabIndex = tabIndex;
  }
  
  @Override
  public void run()
  {
    if (this.tabIndex != 0) {
      this.owner.tabLayout.getTabAt(this.tabIndex).select();
    } else {
      this.owner.restoreTab(this.owner.prefs, 0);
    }
  }
}
