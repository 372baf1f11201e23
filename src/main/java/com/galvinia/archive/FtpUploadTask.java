/*
 * Uploads one local file to an FTP server in binary mode, replacing any remote file at the same
 * path. Failures are printed, and the connection is then closed with any further error ignored.
 */
package com.galvinia.archive;

import com.galvinia.util.ftp.FtpClient;

import java.io.File;
import java.io.FileInputStream;

class FtpUploadTask implements Runnable {
    final File file;

    FtpUploadTask(File file) {
        this.file = file;
    }

    @Override
    public void run() {
        FtpClient client = new FtpClient();
        try {
            String ftpUser = "FTP_USER";
            String ftpPass = "FTP_PASSWORD";
            client.connect("ftp.models.example", 21, ftpUser, ftpPass);
            client.setBinaryMode();
            // The remote path is the absolute path with the grandparent folder's path cut out,
            // keeping the last folder and the name. For example, /x/cache/417/a.jpg becomes
            // /417/a.jpg.
            String remoteFile = file.getAbsolutePath().replace(file.getParentFile().getParentFile().getAbsolutePath(), "");
            // The remote path is deleted before the upload whenever getFileSize reports a size of
            // zero or more.
            if (client.getFileSize(remoteFile) >= 0)
                client.deleteFile(remoteFile);
            client.upload(new FileInputStream(file), remoteFile);
            client.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
            // The file stream is closed by upload; the connection is closed here.
            try {
                client.disconnect();
            } catch (Exception e2) {
            }
        }
    }
}
