package com.galvinia.util.ftp;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import java.io.IOException;
import java.io.InputStream;

/**
 * A small FTP client, handed on to commons-net: log in, binary mode, file size, delete and upload
 * through a passive data connection, quit. A refused command throws an IOException with the
 * server's reply.
 */
public class FtpClient {

	final FTPClient ftp = new FTPClient();

	public void connect(String host, int port, String user, String password) throws IOException {
		ftp.connect(host, port);
		check(ftp.login(user, password));
		ftp.enterLocalPassiveMode();
	}

	public void setBinaryMode() throws IOException {
		check(ftp.setFileType(FTP.BINARY_FILE_TYPE));
	}

	/** The size of a remote file, or -1 when there is none. */
	public long getFileSize(String path) throws IOException {
		String size = ftp.getSize(path);
		return size == null ? -1 : Long.parseLong(size.trim());
	}

	public void deleteFile(String path) throws IOException {
		check(ftp.deleteFile(path));
	}

	/** Stores the stream's bytes as the remote file, then closes the stream. */
	public void upload(InputStream in, String path) throws IOException {
		try {
			check(ftp.storeFile(path, in));
		} finally {
			in.close();
		}
	}

	public void disconnect() throws IOException {
		try {
			ftp.logout();
		} finally {
			ftp.disconnect();
		}
	}

	void check(boolean done) throws IOException {
		if (!done)
			throw new IOException(ftp.getReplyString());
	}
}
