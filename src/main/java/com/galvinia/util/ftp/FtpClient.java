package com.galvinia.util.ftp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A small FTP client (RFC 959): log in, binary mode, file size, delete and upload through a
 * passive data connection, quit. A refused command throws an IOException with the server's reply.
 */
public class FtpClient {

	Socket control;
	BufferedReader reader;
	Writer writer;
	String host;

	public void connect(String host, int port, String user, String password) throws IOException {
		this.host = host;
		control = new Socket();
		control.connect(new InetSocketAddress(host, port), 10000);
		control.setSoTimeout(20000);
		reader = new BufferedReader(new InputStreamReader(control.getInputStream(), "ISO-8859-1"));
		writer = new OutputStreamWriter(control.getOutputStream(), "ISO-8859-1");
		expect(readReply(), 2);
		String reply = command("USER " + user);
		if (reply.startsWith("3"))
			reply = command("PASS " + password);
		expect(reply, 2);
	}

	public void setBinaryMode() throws IOException {
		expect(command("TYPE I"), 2);
	}

	/** The size of a remote file, or -1 when there is none. */
	public long getFileSize(String path) throws IOException {
		String reply = command("SIZE " + path);
		return reply.startsWith("213") ? Long.parseLong(reply.substring(4).trim()) : -1;
	}

	public void deleteFile(String path) throws IOException {
		expect(command("DELE " + path), 2);
	}

	/** Stores the stream's bytes as the remote file, then closes the stream. */
	public void upload(InputStream in, String path) throws IOException {
		Socket data = openPassive();
		try {
			expect(command("STOR " + path), 1);
			OutputStream out = data.getOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			out.flush();
		} finally {
			data.close();
			in.close();
		}
		expect(readReply(), 2);
	}

	public void disconnect() throws IOException {
		try {
			command("QUIT");
		} finally {
			control.close();
		}
	}

	Socket openPassive() throws IOException {
		String reply = command("PASV");
		expect(reply, 2);
		// 227 Entering Passive Mode (h1,h2,h3,h4,p1,p2): the data port is p1*256+p2.
		String[] numbers = reply.substring(reply.indexOf('(') + 1, reply.indexOf(')')).split(",");
		int port = Integer.parseInt(numbers[4].trim()) * 256 + Integer.parseInt(numbers[5].trim());
		Socket data = new Socket();
		data.connect(new InetSocketAddress(host, port), 10000);
		data.setSoTimeout(20000);
		return data;
	}

	String command(String line) throws IOException {
		writer.write(line + "\r\n");
		writer.flush();
		return readReply();
	}

	/** Reads one reply; a multi-line reply ("123-") ends with the line "123 ". */
	String readReply() throws IOException {
		String line = reader.readLine();
		if (line == null)
			throw new IOException("FTP connection closed");
		if (line.length() > 3 && line.charAt(3) == '-') {
			String end = line.substring(0, 3) + " ";
			while (line != null && !line.startsWith(end))
				line = reader.readLine();
			if (line == null)
				throw new IOException("FTP connection closed");
		}
		return line;
	}

	static void expect(String reply, int kind) throws IOException {
		if (reply.charAt(0) != (char) ('0' + kind))
			throw new IOException(reply);
	}
}
