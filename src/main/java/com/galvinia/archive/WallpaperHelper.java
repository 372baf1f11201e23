/*
 * Static paths, settings and helpers shared by the wallpaper's engine, filters and tasks.
 * initPaths must run first, because the preview, update and download helpers use the files, cache
 * and resource locations it sets. loadPreferences copies stored settings into these fields and the
 * loader's options, and savePreferences writes them back under the same keys. Previews are cached
 * in hashed subfolders, fetched on demand from a remote server, and uploaded on a separate thread
 * when saved.
 */
package com.galvinia.archive;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import com.galvinia.buf3d.StringIds;
import com.galvinia.ldraw.LDrawLoader;
import com.galvinia.pfrepdlg.LDrawLibraryLoader;
import com.galvinia.render.GlRenderer;
import com.galvinia.util.io.DeviceUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

public final class WallpaperHelper {

    public static boolean enableLogging = false;

    public static boolean enableDebug = false;

    /**
     * Null turns name filtering off in the file filters. Names are lowercased before comparison,
     * so only lowercase filter text can match.
     */
    static final String nameFilter = null;

    public static String baseResourceUrl;

    static File baseDataFile;

    public static File recentFile, cacheDir, externalCacheDir, filesDir;

    public static boolean askReload = true;

    public static boolean reloadLastModel = true;

    public static String preferencesName = "Wallpaper";

    public static boolean showFps = false;

    public static int bannerHeight = 0;

    /**
     * The value is stored scaled by ten; loadPreferences turns a stored 2 into 20.
     */
    public static int maxGlVersion = 20;    

    // The watermark is drawn over the scene (GlTextureRenderer.setTexture).
    public static boolean overlayMode = true;

    /**
     * This is non-null while an update check runs. startUpdateCheck starts a check only when it is
     * null, and UpdateCheckTask clears it on exit.
     */
    static Thread updateThread = null;

    public static FileFilter listingFilter = new ListingFileFilter(), modelFilter = new ModelFileFilter(),
            nameSearchFilter = new NameFileFilter(), sceneFilter = new SceneFileFilter();

    /**
     * Writes the bitmap as a JPEG at quality 60 to the scene's cached preview path, starts an FTP
     * upload of it on a new thread, and notifies the handler. Returns 1 on success. Returns 0 if
     * writing throws, in which case no upload starts.
     */
    public static int savePreview(Bitmap bitmap, String sceneName, Handler handler) {
        File file = getCachedPreview(sceneName);           
        file.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
                out.flush();
            } finally {
                out.close();
            }
            Thread uploadThread = new Thread(new FtpUploadTask(file));
            uploadThread.setName("ftpPreview");
            uploadThread.start();
            handler.sendEmptyMessage(StringIds.msg_previewCreated);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        {
            // same path without the ".jpg" extension
            String url = file.getAbsolutePath();
            // For example, ".../a.3ds.jpg" loses its last four characters, so ".../a.3ds" is
            // deleted if present.
            url = url.substring(0, url.length() - 4);
            new File(url).delete();
        }
        return 1;
    }

    /**
     * Recursively deletes a folder's contents but not the folder itself, and returns the number of
     * deletes attempted. For example, with keepZip set, a folder holding a.txt and sub/b.zip keeps
     * b.zip, and the delete of the non-empty sub still counts, giving 2.
     */
    public static int deleteFiles(File folder, boolean keepZip) {
        int r = 0;
        File list[] = folder.listFiles();
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                if (keepZip && list[i].getAbsolutePath().endsWith(".zip")) {
                } else {
                    if (list[i].isDirectory())
                        r += deleteFiles(list[i], keepZip);
                    list[i].delete();
                    r++;
                }
            }
        }
        return r;
    }

    public static Intent createShareIntent(String name, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, name);
        intent.putExtra(Intent.EXTRA_TEXT, url);
        return intent;
    }

    public static File getRecentFile() {
        return recentFile;
    }

    /**
     * UTF-8 URL encoding turns slashes and other special characters into escapes, so the whole
     * name stays a single file inside folder. If encoding throws, the raw name is used.
     */
    public static File getEncodedFile(String name, File folder) {
        try {
            name = URLEncoder.encode(name, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new File(folder, name);
    }

    /**
     * Returns the text after the latest '/', backslash or '='. For example, "a/b=c.ldr" gives
     * "c.ldr". A string with none of these comes back whole, since each -1 index plus one is 0.
     */
    public static String getFileName(String url) {
        int p1 = url.lastIndexOf('/') + 1, p2 = url.lastIndexOf('\\') + 1, p = Math.max(p1, p2);
        p = Math.max(p, url.lastIndexOf('=') + 1);
        if (p < 0)
            p = 0;
        return url.substring(p);
    }

    /**
     * Maps a cached preview file to its remote image URL, returning null if building it throws. A
     * name containing the encoded LDraw update URL keeps only the text after the last "%2F" and
     * swaps ".dat.jpg" for ".png", so "...%2F3001.dat.jpg" gives "3001.png". Other files keep
     * their path relative to cacheDir under the preview server.
     */
    public static URL toPreviewUrl(File file) {
        try {
            String url = file.getAbsolutePath();
            int p = url.lastIndexOf('/');
            String base = url.substring(p + 1);
            if (base.contains(LDrawLibraryLoader.encodedUpdateUrl)) {
                base = base.substring(base.lastIndexOf("%2F") + 3);
                base = base.replace(".dat.jpg", "");
                url = "http://media.peeron.com/ldraw/images/15/" + base + ".png";
                return new URL(url);
            } else {
                // Encoding again turns each '%' of the already-encoded name into "%25", so the
                // server sees the encoded name literally.
                base = URLEncoder.encode(base, "UTF-8");
                url = url.substring(0, p + 1).replace(cacheDir.getAbsolutePath(), "http://www.models.example/previews");
                url += base;
                return new URL(url);
            }

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * The external cache is preferred. If getting or creating it throws, for example when it is
     * null, the internal cache directory is used instead.
     */
    public static void initPaths(Context context) {
        filesDir = context.getFilesDir();
        baseDataFile = new File(filesDir, "baseAll.vdr.gz");
        baseResourceUrl = "jar:file:" + context.getPackageResourcePath() + "!/res/raw/" + "baseall" + ".vdr";
        recentFile = new File(filesDir, ".recent");
        try {
            externalCacheDir = context.getExternalCacheDir();
            externalCacheDir.mkdirs();
        } catch (Exception e) {
            externalCacheDir = context.getCacheDir();
        }
        cacheDir = externalCacheDir;        

        try {
            cacheDir.mkdirs();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes current settings back under the keys loadPreferences reads. maxGLVersion and numCores
     * are stored as strings and iPercentMem as an int, and commit writes synchronously.
     */
    public static void savePreferences(SharedPreferences prefs, LDrawLibraryLoader loader) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("maxGLVersion", Integer.toString(maxGlVersion));
        editor.putBoolean("onlineOfficialLDraw", loader.options.onlineOfficialLDraw);
        editor.putBoolean("onlineUnOfficialLDraw", loader.options.onlineUnOfficialLDraw);
        editor.putBoolean("compressByMaterial", loader.options.compressByMaterial);
        editor.putBoolean("singleObj", loader.options.singleObj);
        editor.putString("numCores", Integer.toString(loader.options.numCores));
        editor.putBoolean("useCache", loader.options.useCache);
        editor.putInt("iPercentMem", loader.options.percentMemory);

        editor.putString("ldrConfigColors", LDrawLoader.defaultConfigFile);
        editor.putString("ldrConfigStud", LDrawLoader.defaultStudFile);
        editor.putBoolean("showFps", showFps);
        editor.putString("customDir1", LDrawLibraryLoader.getPathPrefix(0));
        editor.putString("customDir2", LDrawLibraryLoader.getPathPrefix(1));
        editor.putBoolean("askReload", askReload);
        editor.putBoolean("reloadLastModel", reloadLastModel);
        editor.commit();
    }

    /**
     * Reads stored settings into the static fields, the LDrawLoader defaults and the loader
     * options; several options are forced to fixed values. maxGLVersion defaults to the device's
     * GL version as reported by GlRenderer.
     */
    public static void loadPreferences(SharedPreferences preferences, LDrawLibraryLoader loader, Context context) {
        maxGlVersion = Integer.valueOf(preferences.getString("maxGLVersion", Integer.toString(GlRenderer.getGlVersion(context))));
        // A stored "2" becomes 20, while a stored "20" stays 20.
        if (maxGlVersion < 10)
            maxGlVersion *= 10;
        loader.options.onlineOfficialLDraw = preferences.getBoolean("onlineOfficialLDraw", true);
        loader.options.onlineUnOfficialLDraw = preferences.getBoolean("onlineUnOfficialLDraw", true);
        loader.options.preloadParts = true;
        loader.options.compressByMaterial = false;
         loader.options.singleObj = false;
        loader.options.allowReload = true;
        // With multiprocessing on, numCores is the processor count, for example 8 on an eight-core
        // device; otherwise it stays 1.
        boolean multicore = preferences.getBoolean("enableMultiprocessor", true);
        loader.options.numCores = 1;
        if (multicore) {
            try {
                loader.options.numCores = Runtime.getRuntime().availableProcessors();
            } catch (Exception e) {
                loader.options.numCores = 2;
            }
        }
        loader.options.useCache = preferences.getBoolean("useCache", true);

        double availableMemoryMb = DeviceUtils.getAvailableMemory(context) / (1024.0 * 1024.0);
        // The default percentage is 10 plus 10 for each 512 MB available, capped at 100. For
        // example, 1536 MB gives 3 * 10 + 10 = 40.
        loader.options.percentMemory = preferences.getInt("iPercentMem", Math.min((int) ((availableMemoryMb / 512) * 10) + 10, 100));

        String s = preferences.getString("ldrConfigColors", LDrawLoader.configFiles[0]);
        // A stored colors file other than the first known one, compared ignoring case, selects the
        // second.
        LDrawLoader.defaultConfigFile = s.equalsIgnoreCase(LDrawLoader.configFiles[0]) ? LDrawLoader.configFiles[0]
                : LDrawLoader.configFiles[1];
        s = preferences.getString("ldrConfigStud", LDrawLoader.studFiles[0]);
        int oi = 0;
        // An unknown stud name falls back to index 0. The same index selects the stud2 file, so
        // the two arrays are paired by position.
        for (; oi < LDrawLoader.studFiles.length; oi++)
            if (s.equalsIgnoreCase(LDrawLoader.studFiles[oi]))
                break;
        if (oi >= LDrawLoader.studFiles.length)
            oi = 0;
        LDrawLoader.defaultStudFile = LDrawLoader.studFiles[oi];
        LDrawLoader.defaultStud2File = LDrawLoader.stud2Files[oi];
        showFps = preferences.getBoolean("showFps", false);
        askReload = preferences.getBoolean("askReload", true);
        reloadLastModel = preferences.getBoolean("reloadLastModel", true); 
        try{
        LDrawLibraryLoader.setPathPrefix(0, preferences.getString("customDir1", ""));
        LDrawLibraryLoader.setPathPrefix(1, preferences.getString("customDir2", ""));
        }catch(Exception e){}
        if (loader.options.percentMemory < 0 || loader.options.percentMemory > 100)
            loader.options.percentMemory = 80;
    }

    /**
     * A call made while updateThread is set is ignored, including its forceCheck flag.
     */
    public static void startUpdateCheck(Handler handler, boolean forceCheck) {
        if (updateThread == null) {
            updateThread = new Thread(new UpdateCheckTask(forceCheck, handler));
            updateThread.setName("checkUpdate");
            updateThread.start();
        }
    }

    /**
     * On Honeycomb and later, the dialog is shown while non-focusable, so its window copies the
     * activity's system UI flags before it takes focus. Older versions simply show it.
     */
    public static void showFullscreenDialog(FragmentActivity context, Dialog dialog) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
	        dialog.show();
	        dialog.getWindow().getDecorView().setSystemUiVisibility(context.getWindow().getDecorView().getSystemUiVisibility());
	        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }else dialog.show();
    }

    /**
     * Hides the action bar and sets system UI flags by API level. Honeycomb gets low profile. Ice
     * Cream Sandwich up to KitKat gets fullscreen. KitKat and later get sticky immersive with
     * navigation hidden. Below Honeycomb nothing changes.
     */
    public static void applyImmersiveMode(AppCompatActivity activity) {
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        if (currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB && currentapiVersion < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// low profile
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            activity.getSupportActionBar().hide();
        } else if (currentapiVersion >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH && currentapiVersion < android.os.Build.VERSION_CODES.KITKAT) {
            // statusbar off, navbar on
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            activity.getSupportActionBar().hide();
        } else if (currentapiVersion >= android.os.Build.VERSION_CODES.KITKAT) {
        	// immersive mode
            activity.getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
            activity.getSupportActionBar().hide();
        }
    }

    /**
     * Copies in 512-byte chunks, overwriting outFile, and closes both streams even when reading or
     * writing fails.
     */
    public static void copyStream(InputStream input, File outFile) throws IOException {
        byte data[] = new byte[512];
        int count;
        OutputStream out = new BufferedOutputStream(new FileOutputStream(outFile));
        try {
            while ((count = input.read(data)) != -1)
                out.write(data, 0, count);
        } finally {
            out.close();
            input.close();
        }
    }

    /**
     * Returns the file at once if it exists. Otherwise it downloads the file from toPreviewUrl
     * into tmp.img beside it and renames it into place, returning null on any failure. Redirects
     * are not followed, and a null URL ends in the outer catch.
     */
    public static File downloadFile(File file) {
        if (!file.exists()) {
            HttpURLConnection urlConnection = null;
            try {
                URL url = toPreviewUrl(file);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(20000);
                urlConnection.setInstanceFollowRedirects(false);
                ReadableByteChannel rbc = Channels.newChannel(urlConnection.getInputStream());
                File fileTemp = new File(file.getParentFile(), "tmp.img");
                fileTemp.getParentFile().mkdirs();
                if (fileTemp.exists())
                    fileTemp.delete();
                FileOutputStream fos = new FileOutputStream(fileTemp);
                long l = 0, r;
                boolean ok = false;
                try {
                    // Each transferFrom call writes up to 1 << 16 = 65536 bytes at offset l. The
                    // loop stops when a call transfers nothing, which is taken as the end of the
                    // data.
                    while ((r = fos.getChannel().transferFrom(rbc, l, 1 << 16)) > 0)
                        l += r;
                    ok = true;
                } catch (Exception ee) {
                    fileTemp.delete();
                }
                try {
                    fos.close();
                    rbc.close();
                    if (!ok) {
                        return null;
                    }
                    file.delete();
                    if (!fileTemp.renameTo(file))
                        return null;
                } catch (Exception e) {
                    if (fileTemp != null) {
                        try {
                            fileTemp.delete();
                            return null;
                        } catch (Exception eee) {
                        }
                    }
                }
            } catch (Exception e) {
                // An error status or a failed temporary file leaves the connection open.
                if (urlConnection != null)
                    urlConnection.disconnect();
                return null;
            }
        }
        return file;
    }

    /**
     * Previews are spread over up to 2048 subfolders named by the low 11 bits of the name's hash.
     * The mask keeps the value non-negative, so a hash of 4097 gives folder "1".
     */
    static File getPreviewFile(String name, File folder) {
        return getEncodedFile(name + ".jpg", new File(folder, Integer.toString(name.hashCode() & 0x7FF)));
    }

    /**
     * Reverses getEncodedFile's encoding. A malformed escape makes decode throw, and the input is
     * then returned unchanged.
     */
    public static String decodeUrl(String url) {
        try {
            url = URLDecoder.decode(url, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Opens the app store page, falling back to the web page when no activity handles the market
     * URI. The NEW_TASK flag allows a non-activity context to start it.
     */
    public static void openMarketPage(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.app"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.app"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            } catch (Exception e2) {
            }
        }
    }

    public static File getCachedPreview(String sceneName) {
        return getPreviewFile(sceneName, cacheDir);
    }

    /**
     * Creates an empty marker file named after the scene inside the folder at recentFile,
     * replacing any existing file. Failures are printed and ignored.
     */
    public static void createEmptyFile(String sceneName) {

        File file = getEncodedFile(sceneName, getRecentFile());
        try {
            file.getParentFile().mkdirs();
            file.delete();
            file.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
