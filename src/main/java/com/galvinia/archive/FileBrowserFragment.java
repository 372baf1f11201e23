/*
 * Shows a file list under four tabs (DIR, MODELS, RECENT, LOCAL), each with its own directory,
 * file filter and remembered file, stored in the private "SCROLL" preferences under keys suffixed
 * with the tab index. Selecting a tab runs restoreTab, which saves the tab being left, loads the
 * new tab's directory and filter, and calls refreshList. The adapter's openPath fills the list and
 * returns the row to select, and updateTitle redraws the list and writes a count title. Query,
 * sort type and tab are read in onResume and written in onPause. The small listener classes act on
 * this fragment by reading and writing its package fields.
 */
package com.galvinia.archive;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.galvinia.buf3d.LayoutIds;
import com.galvinia.buf3d.StringIds;
import com.galvinia.buf3d.ViewIds;

import java.io.FileFilter;

public class FileBrowserFragment
  extends ListFragment
  implements SearchView.OnQueryTextListener, Runnable
{
  FileListAdapter adapter;
  /**
   * Directory handed to openPath and appended to the title; saved per tab by saveScroll.
   */
  String currentDir;
  /**
   * File the adapter positions the list at; set to the first visible file on save and to the
   * tapped file by showCacheDialog, and read by the load button.
   */
  String currentFile;
  /**
   * Selected tab position, -1 until restoreTab first runs; saveScroll writes nothing while it is
   * negative.
   */
  int currentTab;
  /**
   * Cache choice sent with the load intent; reset from preferences each time the dialog opens and
   * changed by its checkbox.
   */
  boolean useCache;
  int fileCount;
  FileFilter fileFilter;
  MenuItem loadItem;
  /**
   * Search text passed to openPath; an empty value gives the plain title without the starred
   * query.
   */
  String query;
  /**
   * The "SCROLL" preferences, assigned in onCreateView, so code that uses them needs the view to
   * exist first.
   */
  SharedPreferences prefs;
  MenuItem sortDateItem;
  MenuItem sortNameCompleteItem;
  MenuItem sortNameItem;
  /**
   * 0 sorts by date, 1 by name, 2 by complete name, matching the three sort menu items.
   */
  int sortType;
  /**
   * Row position returned by openPath and applied by updateTitle.
   */
  int selectedPos;
  SearchView searchView;
  TabLayout tabLayout;
  
  public FileBrowserFragment()
  {
    this.query = "";
    this.fileCount = 0;
    this.selectedPos = 0;
    this.sortType = 0;
    this.useCache = true;
    // -1 means no tab yet, so the first restoreTab has no previous tab to save.
    this.currentTab = -1;
  }
  
  /**
   * Returns the first String item from the first visible row downward, or null when there is none;
   * items of other types are skipped. Because the loop can end on a non-String item, the type is
   * checked again after it.
   */
  private String firstVisibleFile()
  {
    ListView listView = getListView();
    int count = listView.getCount();
    Object item = null;
    for (int j = listView.getFirstVisiblePosition(); j < count; j++)
    {
      item = this.adapter.getItem(j);
      if (item instanceof String) {
        break;
      }
    }
    if (item instanceof String) {
      return (String)item;
    }
    return null;
  }
  
  /**
   * Passes this fragment as the Runnable argument, while run repeats the same open with null
   * there; both are synchronized, so they never overlap. Does nothing while the adapter is null,
   * before onCreate or after onDestroy.
   */
  final synchronized void refreshList()
  {
    if (this.adapter != null)
    {
      this.selectedPos = this.adapter.openPath(this.currentDir, this.fileFilter, this.query, this.sortType, this.currentFile, this);
      updateTitle();
    }
  }
  
  /**
   * The data change is announced before setSelection so the selection applies to the new rows.
   * Example: 12 entries of 40 records with query "car" in "/sdcard/" gives "[*car*,12/40 Files]
   * /sdcard/"; with no query and equal counts, "[40 Files] /sdcard/".
   */
  private synchronized void updateTitle()
  {
    this.adapter.notifyDataSetChanged();
    getListView().requestFocusFromTouch();
    getListView().setSelection(this.selectedPos);
    setListShown(true);
    this.fileCount = this.adapter.countEntries();
    int k = this.adapter.countRecords();
    String countText;
    if (this.fileCount != k) {
      countText = Integer.toString(this.fileCount) + "/" + Integer.toString(k);
    } else {
      countText = Integer.toString(this.fileCount);
    }
    String title;
    if (TextUtils.isEmpty(this.query)) {
      title = "[" + countText + " Files]";
    } else {
      title = "[*" + this.query + "*," + countText + " Files]";
    }
    if (this.currentDir != null) {
      getActivity().setTitle(title + " " + this.currentDir);
    } else {
      getActivity().setTitle(title);
    }
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View tabsView = inflater.inflate(LayoutIds.bufbaseload, container, false);
    ((Toolbar)tabsView.findViewById(ViewIds.toolbar)).setVisibility(View.GONE);
    this.tabLayout = ((TabLayout)tabsView.findViewById(ViewIds.tab_layout));
    // Tabs are added in a fixed order; positions 0 to 3 are the indices restoreTab branches on and
    // the suffix of the saved keys.
    this.tabLayout.addTab(this.tabLayout.newTab().setText("DIR"));
    this.tabLayout.addTab(this.tabLayout.newTab().setText("MODELS"));
    this.tabLayout.addTab(this.tabLayout.newTab().setText("RECENT"));
    this.tabLayout.addTab(this.tabLayout.newTab().setText("LOCAL"));
    this.tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
    // prefs is first set here, before the tab listener below can fire.
    this.prefs = getActivity().getSharedPreferences("SCROLL", Context.MODE_PRIVATE);
    this.tabLayout.setOnTabSelectedListener(new TabSelectedListener(this));
    View rootView = super.onCreateView(inflater, container, savedInstanceState);
    ListView listView = (ListView)rootView.findViewById(android.R.id.list);
    ViewGroup parent = (ViewGroup)listView.getParent();
    // The list's index and layout params are reused so the replacement sits in the same slot.
    int i = parent.indexOfChild(listView);
    parent.removeViewAt(i);
    // the tab header layout takes the list's place in the hierarchy
    parent.addView(tabsView, i, listView.getLayoutParams());
    return rootView;
  }
  
  /**
   * Writes the first visible file and directory under keys suffixed by the tab, e.g.
   * "CurrentStrFile3" for LOCAL. A null value is not written, so the earlier stored value stays.
   * commit writes synchronously.
   */
  void saveScroll(SharedPreferences prefs)
  {
    if (this.currentTab >= 0)
    {
      SharedPreferences.Editor editor = prefs.edit();
      this.currentFile = firstVisibleFile();
      if (this.currentFile != null) {
    	  editor.putString("CurrentStrFile" + this.currentTab, this.currentFile);
      }
      if (this.currentDir != null) {
    	  editor.putString("CurrentStrDir" + this.currentTab, this.currentDir);
      }
      editor.commit();
    }
  }
  
  /**
   * Saves the tab being left only when switching to another tab, then loads the new tab's file,
   * directory and filter. A negative tab is stored but loads nothing.
   */
  void restoreTab(SharedPreferences prefs, int tab)
  {
    if (this.currentTab != tab) {
      saveScroll(prefs);
    }
    this.currentTab = tab;
    if (this.currentTab >= 0)
    {
      this.currentFile = prefs.getString("CurrentStrFile" + this.currentTab, "");
      // LOCAL asks for storage permission and defaults to the public Downloads directory with a
      // trailing slash.
      if (this.currentTab == 3)
      {
        MainActivity.requestStoragePermissions(this);
        this.currentDir = prefs.getString("CurrentStrDir" + this.currentTab, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/");
      }
      else if (this.currentTab == 2)
      {
        // RECENT always uses the recent file path and ignores any saved directory.
        this.currentDir = WallpaperHelper.getRecentFile().getAbsolutePath();
      }
      else
      {
        // Other tabs default to the root "/".
        this.currentDir = prefs.getString("CurrentStrDir" + this.currentTab, "/");
      }
      // Filter by tab: 0 name search, 1 listing, 2 scene, any other tab the model filter.
      if (this.currentTab == 0) {
        this.fileFilter = WallpaperHelper.nameSearchFilter;
      } else if (this.currentTab == 1) {
        this.fileFilter = WallpaperHelper.listingFilter;
      } else if (this.currentTab == 2) {
        this.fileFilter = WallpaperHelper.sceneFilter;
      } else {
        this.fileFilter = WallpaperHelper.modelFilter;
      }
      refreshList();
    }
  }
  
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    super.onCreateOptionsMenu(menu, inflater);
    ActionBar bar = ((AppCompatActivity)getActivity()).getSupportActionBar();
    bar.setDisplayShowCustomEnabled(false);
    bar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
    bar.setDisplayShowTitleEnabled(true);
    bar.setDisplayHomeAsUpEnabled(true);
    // The load item uses the same string id as its item id and its title; the sort items start
    // checked from the current sortType.
    this.loadItem = menu.add(0, StringIds.loadModel, 0, StringIds.loadModel);
    Menu sortMenu = menu.addSubMenu(StringIds.menu2_sort);
    this.sortDateItem = sortMenu.add(0, StringIds.menu2_sortDate, 0, StringIds.menu2_sortDate).setCheckable(true).setChecked(this.sortType == 0).setIcon(android.R.drawable.ic_menu_week);
    this.sortNameItem = sortMenu.add(0, StringIds.menu2_sortName, 0, StringIds.menu2_sortName).setCheckable(true).setChecked(this.sortType == 1).setIcon(android.R.drawable.ic_menu_sort_alphabetically);
    this.sortNameCompleteItem = sortMenu.add(0, StringIds.menu2_sortNameComplete, 0, StringIds.menu2_sortNameComplete).setCheckable(true).setChecked(this.sortType == 2).setIcon(android.R.drawable.ic_menu_sort_alphabetically);
    this.loadItem.setIcon(android.R.drawable.ic_menu_search);
    MenuItemCompat.setShowAsAction(this.loadItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    MenuItemCompat.setOnActionExpandListener(this.loadItem, new SearchMenuListener(this));
    // searchView is created in onCreate, which runs before this menu callback.
    MenuItemCompat.setActionView(this.loadItem, this.searchView);
  }
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    // The list gets the adapter made in onCreate plus the row click and key listeners.
    ListView listView = getListView();
    listView.setId(18055);
    listView.setDividerHeight(2);
    listView.setFastScrollEnabled(true);
    listView.setDrawSelectorOnTop(true);
    listView.setItemsCanFocus(true);
    listView.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.tab_indicator_text));
    listView.setSelector(new ColorDrawable(2139147204));
    listView.setAdapter(this.adapter);
    listView.setOnItemClickListener(new FileItemClickListener(this));
    listView.setOnKeyListener(new TabKeyListener(this));
  }
  
  /**
   * Opens the load dialog for a tapped file, with its thumbnail as title, one "use cache" checkbox
   * and cancel and load buttons. currentFile is set here because the load button reads it.
   */
  void showCacheDialog(String file, ImageView thumbnail)
  {
    String[] choices = new String[1];
    choices[0] = getText(StringIds.title_usecache).toString();
    boolean[] checked = new boolean[1];
    ImageView titleImage = new ImageView(getActivity());
    DisplayMetrics metrics = new DisplayMetrics();
    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
    this.currentFile = file;
    titleImage.setAdjustViewBounds(true);
    titleImage.setImageDrawable(thumbnail.getDrawable());
    // The thumbnail is capped at two thirds of the screen: 1080 by 1920 pixels gives at most 720
    // by 1280.
    titleImage.setMaxWidth(metrics.widthPixels * 2 / 3);
    titleImage.setMaxHeight(metrics.heightPixels * 2 / 3);
    titleImage.setBackgroundResource(android.R.color.black);
    try
    {
      // Starts from the default preferences' "useCache" value, true if absent; any failure here is
      // ignored.
      checked[0] = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("useCache", true);
      this.useCache = checked[0];
    }
    catch (Exception e) {}
    AlertDialog dialog = new AlertDialog.Builder(getActivity()).setCustomTitle(titleImage).setMultiChoiceItems(choices, checked, new CacheChoiceListener(this)).setNegativeButton(android.R.string.cancel, new DismissClickListener(this)).setPositiveButton(StringIds.loadModel, new LoadModelClickListener(this)).setCancelable(true).create();
    WallpaperHelper.showFullscreenDialog(getActivity(), dialog);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Sort items map to types 0, 1 and 2; each check mark is then reset from sortType. Every item,
    // the search item included, is finally passed to super.
    int i = item.getItemId();
    if (i == StringIds.menu2_sortDate) {
      setSortType(0);
    } else if (i == StringIds.menu2_sortName) {
      setSortType(1);
    } else if (i == StringIds.menu2_sortNameComplete) {
      setSortType(2);
    }
    if (this.sortDateItem != null) {
      this.sortDateItem.setChecked(this.sortType == 0);
    }
    if (this.sortNameItem != null) {
      this.sortNameItem.setChecked(this.sortType == 1);
    }
    if (this.sortNameCompleteItem != null) {
      this.sortNameCompleteItem.setChecked(this.sortType == 2);
    }
    return super.onOptionsItemSelected(item);
  }
  
  @Override
  public boolean onQueryTextSubmit(String query)
  {
    // Returning true marks the submit as handled by this listener.
    this.query = query;
    refreshList();
    return true;
  }
  
  @Override
  public boolean onQueryTextChange(String query)
  {
    // Text changes alone never refresh. Only onQueryTextSubmit reloads the list.
    return true;
  }
  
  void setSortType(int type)
  {
    // Reloads only on a real change, so picking the current sort does no work.
    if (this.sortType != type)
    {
      this.sortType = type;
      refreshList();
    }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Required for onCreateOptionsMenu and onOptionsItemSelected to be called.
    setHasOptionsMenu(true);
    this.adapter = new FileListAdapter(getContext());
    this.searchView = new SearchView(getActivity());
    this.searchView.setOnQueryTextListener(this);
    this.searchView.setIconifiedByDefault(true);
    // The search click listener refills the view with the stored query.
    this.searchView.setOnSearchClickListener(new SearchClickListener(this));
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
  }
  
  @Override
  public void onStart()
  {
    super.onStart();
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
    try
    {
      this.query = this.prefs.getString("CurrentQuery", "");
      this.sortType = this.prefs.getInt("SortType", 0);
      // The tab defaults to 1 and is clamped to at least 0; selecting it is posted to the tab
      // bar's queue, so it runs after this callback returns.
      int i = Math.max(0, this.prefs.getInt("CurrentTab", 1));
      this.tabLayout.post(new TabSelectRunnable(this, i));
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
    // saveScroll runs first so the current tab's position is stored; a tab of -1 is saved as 0.
    saveScroll(this.prefs);
    SharedPreferences.Editor editor = this.prefs.edit();
    try
    {
      editor.putString("CurrentQuery", this.query);
      editor.putInt("CurrentTab", Math.max(0, this.currentTab));
      editor.putInt("SortType", this.sortType);
      editor.commit();
      return;
    }
    catch (Exception e) {}
  }
  
  @Override
  public void onStop()
  {
    super.onStop();
  }
  
  @Override
  public void onDestroy()
  {
    super.onDestroy();
    this.searchView = null;
    this.tabLayout = null;
    // The executors stop before the adapter reference is dropped; refreshList then returns early.
    this.adapter.shutdownExecutors();
    this.adapter = null;
  }
  
  @Override
  public synchronized void run()
  {
    // Same open as refreshList but with no Runnable passed; synchronized with it.
    this.selectedPos = this.adapter.openPath(this.currentDir, this.fileFilter, this.query, this.sortType, this.currentFile, null);
    updateTitle();
  }
}
