/*
 * Runs a two-page ViewPager whose adapter serves the viewer fragment on page 0 and the file
 * browser on page 1. Both fragment instances are made when the activity is constructed, so the
 * adapter can hand them out. A PfScene is created in onCreate or taken back from the retained
 * non-configuration instance, and it is cleared in onDestroy. Back presses and menu items step
 * through fullscreen state, pages and an exit dialog. The blkSwipe flag is read by
 * LockableViewPager, loaded in onStart and saved in onStop.
 */
package com.galvinia.archive;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.galvinia.buf3d.ResourceIds;
import com.galvinia.buf3d.StringIds;
import com.galvinia.pfrep.PfScene;
import com.galvinia.render.GlRenderer;
import com.galvinia.util.io.EventTracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public abstract class MainActivity extends AppCompatActivity implements EventTracker {
    /**
     * Built in onCreate as a LockableViewPager. The back, menu and item handlers use it without a
     * null check, so they rely on onCreate having run.
     */
    ViewPager pager;
    /**
     * Created with the activity, so MainPagerAdapter, PageChangeListener and the menu code share
     * one instance. Its renderer is read without a null check.
     */
    ModelViewFragment viewerFragment = new ModelViewFragment();
    FileBrowserFragment loadFragment = new FileBrowserFragment();
    PfScene scene;
    SharedPreferences prefs;
    MenuItem blkSwipeMenuItem;
    /**
     * When true, LockableViewPager stops intercepting touches on page 0, so drags reach the viewer
     * instead of turning the page. onStart overwrites this default from preferences.
     */
    boolean blkSwipe = false;
    /**
     * Stays null until onCreateOptionsMenu builds it on page 0 with a renderer GL version above
     * 10. onOptionsItemSelected checks for that null.
     */
    MenuItem cardboardMenuItem;

    /**
     * Asks for both storage permissions when either is missing. The
     * result comes back under request code 18. Below SDK 16 nothing is checked.
     */
    static void requestStoragePermissions(Fragment fragment) {
        String[] requiredPermissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int readPermission = ContextCompat.checkSelfPermission(fragment.getContext(), "android.permission.READ_EXTERNAL_STORAGE");
            int writePermission = ContextCompat.checkSelfPermission(fragment.getContext(), "android.permission.WRITE_EXTERNAL_STORAGE");
            if (readPermission != PackageManager.PERMISSION_GRANTED || writePermission != PackageManager.PERMISSION_GRANTED) {
                // Both permissions are requested whenever either one is missing. The grant results
                // come back in this order, write first and then read.
                requiredPermissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
                ActivityCompat.requestPermissions(fragment.getActivity(), requiredPermissions, 18);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return this.scene;
    }

    protected View getContentView() {
        return null;
    }

    /**
     * Installs CrashHandler as the default uncaught-exception handler, then looks for stack.trace
     * in private storage. A null stackTrace means there is nothing to send, because the file is
     * absent or setup threw. A read error partway through keeps the lines already read, and those
     * are still sent. Each line gets a trailing newline, so lines a and b give "a\nb\n".
     */
    void sendStackTraceReport() {
        String stackTrace = "";
        try {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this, this));
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(openFileInput("stack.trace")));
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    stackTrace = stackTrace + line + "\n";
                }
                reader.close();
            } catch (FileNotFoundException e) {
                stackTrace = null;
            } catch (IOException e2) {
            }
        } catch (Exception e3) {
            stackTrace = null;
        }
        if (stackTrace != null) {
            try {
                // The file is deleted before the chooser opens, so one trace is offered once even
                // if the user cancels the send.
                deleteFile("stack.trace");
                Intent intent = new Intent("android.intent.action.SEND");
                String messageBody = "Mail this to reports@mail.example: \n" + stackTrace + "\n";
                String[] receivers = {"reports@mail.example"};
                intent.putExtra("android.intent.extra.EMAIL", receivers);
                intent.putExtra("android.intent.extra.TEXT", messageBody);
                intent.putExtra("android.intent.extra.SUBJECT", "Error report");
                // The message/rfc822 type makes the chooser list apps that handle email. Any
                // failure while building or starting the intent is swallowed.
                intent.setType("message/rfc822");
                startActivity(Intent.createChooser(intent, "Title:"));
            } catch (Exception e4) {
            }
        }
    }

    /**
     * Acts only when the stored currVersion (-1 if never stored) differs from the package
     * versionCode, and returns true only then. All edits go through one editor committed at the
     * end. Any exception, such as a non-numeric maxGLVersion, abandons them and returns false. A
     * first install (-1) meets the two lower thresholds but skips the GL rewrite.
     */
    boolean migrateSettingsIfNewVersion() {
        boolean migratedSettings = false;
        int prevVersion = this.prefs.getInt("currVersion", -1);
        try {
            int currVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            if (currVersion != prevVersion) {
                SharedPreferences.Editor editor = this.prefs.edit();
                if (prevVersion < 20150531 && prevVersion != -1) {
                    int maxGlVer = Integer.valueOf(this.prefs.getString("maxGLVersion", "" + GlRenderer.getGlVersion(this))).intValue();
                    // Single-digit values are scaled, so 2 becomes 20, and the value 1000 is
                    // replaced by the detected GL version. Anything else is left as stored.
                    if (maxGlVer < 10) {
                        editor.putString("maxGLVersion", "" + (maxGlVer * 10));
                    } else if (maxGlVer == 1000) {
                        editor.putString("maxGLVersion", "" + GlRenderer.getGlVersion(this));
                    }
                }
                if (prevVersion < 20150115) {
                    editor.putInt("wireColor", -1073741824);
                }
                if (prevVersion < 20150305) {
                    // At commit, Editor.clear is applied before the puts regardless of call order.
                    // The puts made through this editor therefore survive, while the older stored
                    // keys are wiped.
                    editor.clear();
                    editor.putLong("repoDate", -1);
                }
                editor.putInt("currVersion", currVersion);
                // AnimationType is reset on every version change, not only for old versions.
                editor.putString("AnimationType", "0");
                editor.commit();
                migratedSettings = true;
            }
        } catch (Exception e) {
        }
        return migratedSettings;
    }

    public void showExitDialog() {
        new AlertDialog.Builder(this).setMessage(StringIds.msg_exit).setPositiveButton(StringIds.menu_exit, new ExitClickListener(this)).setNegativeButton(android.R.string.cancel, new ExitCancelListener(this)).create().show();
    }

    /**
     * With fragments on the back stack, a press just pops one. Otherwise each press undoes one
     * step: show a hidden action bar, clear the fullscreen flags, return from page 1 to page 0,
     * and only then ask to exit. For example, on KitKat in immersive mode with the bar hidden on
     * page 1, the first three presses show the bar, clear the flags and go to page 0, and the
     * fourth opens the dialog.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            // Leave fullscreen first: restore the action bar and clear the hiding UI flags
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
                if (!getSupportActionBar().isShowing()) {
                    getSupportActionBar().show();
                    return;
                }
                if ((uiOptions & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
                    getWindow().getDecorView().setSystemUiVisibility(uiOptions & ~View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    getSupportActionBar().show();
                    return;
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
                if (!getSupportActionBar().isShowing()) {
                    getSupportActionBar().show();
                    return;
                }
                if ((uiOptions & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) {
                    getWindow().getDecorView().setSystemUiVisibility(uiOptions & ~View.SYSTEM_UI_FLAG_FULLSCREEN);
                    getSupportActionBar().show();
                    return;
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
                if (!getSupportActionBar().isShowing()) {
                    getSupportActionBar().show();
                    return;
                }
                // Clearing also drops hide-navigation.
                if ((uiOptions & (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN)) != 0) {
                    getWindow().getDecorView().setSystemUiVisibility(uiOptions & ~(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN));
                    getSupportActionBar().show();
                    return;
                }
            }
            if (this.pager.getCurrentItem() == 1) {
                this.pager.setCurrentItem(0, true);
                return;
            }
            showExitDialog();
            return;
        }
        getSupportFragmentManager().popBackStack();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A wrong type makes the cast throw, which leaves scene null so a new one is built
            // below.
            this.scene = (PfScene) getLastCustomNonConfigurationInstance();
        } catch (Exception e) {
        }
        WallpaperHelper.initPaths(this);
        // A new scene is built only on first creation; after a rotation the retained one is
        // reused. WallpaperHelper.filesDir is read only after initPaths has run.
        if (this.scene == null) {
            this.scene = new PfScene(new File(WallpaperHelper.filesDir, "Buf"));
        }
        this.prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        this.pager = new LockableViewPager(this, this);
        // FragmentPagerAdapter tags its fragments with the container's view id, and a view built
        // in code has none until one is set.
        this.pager.setId(33);
        this.pager.setAdapter(new MainPagerAdapter(this, getSupportFragmentManager()));
        setContentView(this.pager);
        sendStackTraceReport();
        init(this);
        this.pager.addOnPageChangeListener(new PageChangeListener(this));
    }

    /**
     * The menu is rebuilt from scratch on each call, and items are added only on page 0. The
     * cardboard item needs a renderer GL version above 10, so a version of 10 yields only the
     * block-swipe item. Checked states mirror blkSwipe and renderer.rotated, and a checked
     * cardboard item shows the nocardboard icon.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        if (this.pager.getCurrentItem() != 0) {
            return super.onCreateOptionsMenu(menu);
        }
        this.blkSwipeMenuItem = menu.add(0, StringIds.menu_blkswipe, 0, StringIds.menu_blkswipe).setCheckable(true).setIcon(android.R.drawable.ic_menu_directions);
        MenuItemCompat.setShowAsAction(this.blkSwipeMenuItem, MenuItem.SHOW_AS_ACTION_NEVER);
        this.blkSwipeMenuItem.setChecked(this.blkSwipe);
        if (this.viewerFragment.renderer.glVersion <= 10) {
            return super.onCreateOptionsMenu(menu);
        }
        this.cardboardMenuItem = menu.add(0, StringIds.menu_cardboard, 0, StringIds.menu_cardboard).setCheckable(true).setIcon(ResourceIds.bufmenu_cardboard);
        MenuItemCompat.setShowAsAction(this.cardboardMenuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
        this.cardboardMenuItem.setChecked(this.viewerFragment.renderer.rotated);
        int imageResId;
        if (this.cardboardMenuItem.isChecked()) {
            imageResId = ResourceIds.bufmenu_nocardboard;
        } else {
            imageResId = ResourceIds.bufmenu_cardboard;
        }
        this.cardboardMenuItem.setIcon(ContextCompat.getDrawable(getBaseContext(), imageResId));
        return super.onCreateOptionsMenu(menu);
    }

    protected void onDestroy() {
        super.onDestroy();
        if (this.scene != null) {
            this.scene.loader.abort();
            this.scene.clear();
            this.scene = null;
        }
        this.viewerFragment = null;
        this.loadFragment = null;
    }

    protected void onNewIntent(Intent intent) {
        // Storage access is requested through the viewer fragment, then setIntent shows page 0 and
        // calls the viewer's loadIntentScene.
        requestStoragePermissions(this.viewerFragment);
        setIntent(intent);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item except model and exit is logged by its title. After dispatch, both checkable
        // items are refreshed from blkSwipe and renderer.rotated, since the toggles below change
        // that state.
        if (!(item.getItemId() == StringIds.menu_model || item.getItemId() == StringIds.menu_exit)) {
            CharSequence title = item.getTitle();
            if (title != null) {
                logEvent("Atv", "Menu", title.toString(), 0);
            }
        }
        // Home/up steps back one page and pops the back stack on the first page.
        if (item.getItemId() == android.R.id.home) {
            if (this.pager.getCurrentItem() != 0) {
                this.pager.setCurrentItem(this.pager.getCurrentItem() - 1, true);
            } else {
                getSupportFragmentManager().popBackStack();
            }
        } else if (item.getItemId() == StringIds.menu_fullscreen) {
            WallpaperHelper.applyImmersiveMode(this);
        } else if (item.getItemId() == StringIds.menu_model) {
            this.pager.setCurrentItem(1);
        } else if (item.getItemId() == StringIds.menu_blkswipe) {
            // Toggled in memory only; onStop writes it to preferences.
            this.blkSwipe = !this.blkSwipe;
        } else if (item.getItemId() == StringIds.menu_cardboard) {
            // rotated is read again after the flip, so the branch follows the renderer's resulting
            // state. Entering stereo goes immersive and locks to landscape; leaving it lets
            // orientation follow the sensor again.
            this.viewerFragment.renderer.setStereoMode(!this.viewerFragment.renderer.rotated);
            if (this.viewerFragment.renderer.rotated) {
                Toast.makeText(this, "Experimental Cardboard/VR. Check Menu/Other/Preferences to configure", Toast.LENGTH_LONG).show();
                WallpaperHelper.applyImmersiveMode(this);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }
        if (this.blkSwipeMenuItem != null) {
            this.blkSwipeMenuItem.setChecked(this.blkSwipe);
        }
        if (this.cardboardMenuItem != null) {
            this.cardboardMenuItem.setChecked(this.viewerFragment.renderer.rotated);
            int iconId;
            if (this.cardboardMenuItem.isChecked()) {
                iconId = ResourceIds.bufmenu_nocardboard;
            } else {
                iconId = ResourceIds.bufmenu_cardboard;
            }
            this.cardboardMenuItem.setIcon(ContextCompat.getDrawable(getBaseContext(), iconId));
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onStart() {
        super.onStart();
        activityStart(this);
        this.blkSwipe = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("blkSwipe", false);
    }

    protected void onStop() {
        super.onStop();
        activityStop(this);
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("blkSwipe", this.blkSwipe).commit();
    }

    /**
     * Also moves to page 0 and asks the viewer to load from the intent. The pager check covers a
     * call made before onCreate has built it; the viewer load runs either way.
     */
    public void setIntent(Intent intent) {
        super.setIntent(intent);
        if (this.pager != null) {
            this.pager.setCurrentItem(0);
        }
        this.viewerFragment.loadIntentScene();
    }
}
