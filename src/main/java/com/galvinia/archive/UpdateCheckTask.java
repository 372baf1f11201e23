/*
 * Checks for a newer base data file by comparing the local file's modification time and size with
 * the remote copy's. If there is no local copy and the server cannot be reached, the copy bundled
 * in the application package is used as the source. When a local copy exists and the check is not
 * forced, a difference only posts an "update available" message. Otherwise the data is downloaded
 * into a temporary file and renamed into place. Outcomes go to the handler when one was given, and
 * updateThread is cleared on exit so a later check can start.
 */
package com.galvinia.archive;

import android.os.Handler;

import com.galvinia.buf3d.StringIds;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;

class UpdateCheckTask implements Runnable {
    private final boolean forceCheck;
    private final Handler handler;

    UpdateCheckTask(boolean forceCheck, Handler handler) {
        this.forceCheck = forceCheck;
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            try {
                URL url = new URL("http://www.models.example/download/baseall.vdr.gz");
                long dateModified = -1, size = -1;
                if (WallpaperHelper.baseDataFile.exists()) {
                    // Both times are divided by 10000, so they compare at ten-second granularity;
                    // for example, 1700000012345 ms becomes 170000001. The -1 used when there is
                    // no local file differs from any real remote value.
                    dateModified = WallpaperHelper.baseDataFile.lastModified() / 10000;
                    size = WallpaperHelper.baseDataFile.length();
                }
                URLConnection urlConnection;
                try {
                    urlConnection = url.openConnection();
                    urlConnection.setConnectTimeout(2000);
                    urlConnection.connect();
                } catch (Exception e) {
                    // When a local copy exists, the failure is rethrown to the outer catch, which
                    // reports "no connection". The bundled fallback is used only when there is
                    // nothing local.
                    if (size > 0) {
                        WallpaperHelper.updateThread = null;
                        throw e;
                    }
                    // no local copy yet: fall back to the copy bundled in the package
                    urlConnection = new URL(WallpaperHelper.baseResourceUrl).openConnection();
                    urlConnection.connect();
                }
                long remoteDate = urlConnection.getLastModified() / 10000;
                long remoteSize = urlConnection.getContentLength();
                // With no local copy, size stays -1, so a reachable source always takes the
                // download branch.
                if (forceCheck || (remoteDate != dateModified) || (remoteSize != size)) {
                    if (size > 0 && !forceCheck) {
                        if (handler != null)
                            handler.sendEmptyMessage(StringIds.msg_newupdate);
                        return;
                    } else {
                        try {
                            File fileTemp = new File(WallpaperHelper.baseDataFile.getParentFile(), "tmp.vdr");
                            fileTemp.getParentFile().mkdirs();
                            if (fileTemp.exists())
                                fileTemp.delete();
                            WallpaperHelper.copyStream(urlConnection.getInputStream(), fileTemp);
                            WallpaperHelper.baseDataFile.delete();
                            fileTemp.renameTo(WallpaperHelper.baseDataFile);
                            // The remote time is scaled back to milliseconds, so the next check
                            // finds equal dates; the size only matches if the lengths agree.
                            WallpaperHelper.baseDataFile.setLastModified(remoteDate * 10000);
                            if (handler != null)
                                handler.sendEmptyMessage(StringIds.msg_okupdate);
                        } catch (Exception e) {
                            if (handler != null)
                                handler.sendEmptyMessage(StringIds.msg_noconnect);
                        }
                    }

                } else {
                    if (forceCheck && handler != null) {
                        handler.sendEmptyMessage(StringIds.msg_noupdate);
                    }
                }
            } catch (Exception e) {
                if (handler != null)
                    handler.sendEmptyMessage(StringIds.msg_noconnect);
            }
            return;
        } finally {
            WallpaperHelper.updateThread = null;
        }
    }
}
