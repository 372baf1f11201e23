/*
 * Supplies LDraw part text, packs it into zip, tar and RAR 4 archives, writes files, and runs a
 * local HTTP server for download tests. BRICK, SMALL_BRICK and STUD are LDraw text whose box quads
 * come from box. rar writes a signature and two header blocks built by le and checksummed by
 * block. serve makes itself the JVM's HTTP proxy, and those properties stay set until a caller
 * clears them, as LoaderRoutingTest does after each test.
 */
package com.galvinia.pfrep;

import com.sun.net.httpserver.HttpServer;

import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarHeader;
import org.kamranzafar.jtar.TarOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * LDraw files, archives holding them, and a server on this machine that answers for the hosts the
 * loader names: requests reach it through the JVM's HTTP proxy setting.
 */
public final class Fixtures {

	/** A 40 x 24 x 20 box with two studs. */
	public static final String BRICK = "0 Brick 2 x 1\n0 !LDRAW_ORG Part\n" + box(20, 10)
			+ "1 16 -10 0 0 1 0 0 0 1 0 0 0 1 stud.dat\n1 16 10 0 0 1 0 0 0 1 0 0 0 1 stud.dat\n";
	/** A 20 x 24 x 20 box with one stud. */
	static final String SMALL_BRICK = "0 Brick 1 x 1\n0 !LDRAW_ORG Part\n" + box(10, 10)
			+ "1 16 0 0 0 1 0 0 0 1 0 0 0 1 stud.dat\n";
	/** A primitive: a 12 x 4 x 12 square post on top of a brick. */
	public static final String STUD = "0 Stud\n0 !LDRAW_ORG Primitive\n"
			+ "4 16 -6 -4 -6 6 -4 -6 6 -4 6 -6 -4 6\n4 16 -6 -4 -6 -6 0 -6 6 0 -6 6 -4 -6\n"
			+ "4 16 6 -4 -6 6 0 -6 6 0 6 6 -4 6\n4 16 6 -4 6 6 0 6 -6 0 6 -6 -4 6\n"
			+ "4 16 -6 -4 6 -6 0 6 -6 0 -6 -6 -4 -6\n";

	/**
	 * Emits the six faces of a box from y 0 to 24, spanning -x..x and -z..z, as LDraw quads of
	 * colour 16, so box(20, 10) is 40 wide and 20 deep. Each quad's corner order gives, by the
	 * right-hand rule, a normal pointing out of the box: the bottom lists e, h, g, f rather than
	 * e, f, g, h for that.
	 */
	static String box(int x, int z) {
		String a = -x + " 0 " + -z, b = x + " 0 " + -z, c = x + " 0 " + z, d = -x + " 0 " + z;
		String e = -x + " 24 " + -z, f = x + " 24 " + -z, g = x + " 24 " + z, h = -x + " 24 " + z;
		String[][] quads = { { a, b, c, d }, { e, h, g, f }, { a, e, f, b }, { b, f, g, c }, { c, g, h, d }, { d, h, e, a } };
		StringBuilder s = new StringBuilder();
		for (String[] q : quads)
			s.append("4 16 ").append(String.join(" ", q)).append('\n');
		return s.toString();
	}

	/** Zip of name/text pairs. */
	public static byte[] zip(String... entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			// Entries alternate name and text, so zip("a.dat", "x") is one entry; an odd count
			// fails on entries[i + 1].
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes(StandardCharsets.US_ASCII));
			}
		}
		// The bytes are taken only after the stream is closed, because closing writes the zip's
		// central directory.
		return bytes.toByteArray();
	}

	static byte[] tar(String name, String text) throws IOException {
		byte[] data = text.getBytes(StandardCharsets.US_ASCII);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (TarOutputStream out = new TarOutputStream(bytes)) {
			// One regular file entry with modification time 0 and permissions 0644.
			out.putNextEntry(new TarEntry(TarHeader.createHeader(name, data.length, 0, false, 0644)));
			out.write(data, 0, data.length);
		}
		return bytes.toByteArray();
	}

	/** A RAR 4 archive holding one stored (uncompressed) entry. */
	static byte[] rar(String name, String text) {
		byte[] data = text.getBytes(StandardCharsets.US_ASCII);
		byte[] n = name.getBytes(StandardCharsets.US_ASCII);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The fixed seven-byte signature that opens a RAR 4 archive.
		out.write(0x52); out.write(0x61); out.write(0x72); out.write(0x21); out.write(0x1a); out.write(0x07); out.write(0);
		// The archive header: 11 bytes here, and its size field 13 counts these plus the 2-byte
		// CRC that block writes first.
		block(out, le(11).put((byte) 0x73).putShort((short) 0).putShort((short) 13).putShort((short) 0).putInt(0));
		CRC32 crc = new CRC32();
		crc.update(data);
		// The file header is 30 bytes plus the name, and its size field 32 + name length again
		// counts the CRC; packed and unpacked sizes are equal because the data is stored as is,
		// and the data's CRC32 lets a reader check it.
		block(out, le(30 + n.length).put((byte) 0x74).putShort((short) 0x8000).putShort((short) (32 + n.length))
				.putInt(data.length).putInt(data.length).put((byte) 2).putInt((int) crc.getValue()).putInt(0x21000000)
				.put((byte) 20).put((byte) 0x30).putShort((short) n.length).putInt(0x20).put(n));
		out.write(data, 0, data.length);
		return out.toByteArray();
	}

	static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** A header block: its CRC (low 16 bits of CRC32 over the rest), then the rest. */
	static void block(ByteArrayOutputStream out, ByteBuffer body) {
		CRC32 crc = new CRC32();
		// The CRC covers the whole backing array, so each body must be filled exactly to its
		// capacity, as the sizes passed to le are.
		crc.update(body.array());
		// write keeps only the low 8 bits of its argument, so these two calls put out the CRC's
		// low 16 bits, low byte first.
		out.write((int) crc.getValue());
		out.write((int) crc.getValue() >> 8);
		out.write(body.array(), 0, body.capacity());
	}

	public static File write(File file, byte[] data) throws IOException {
		// Parent folders are made first, so a test can write to a path whose folders don't exist
		// yet.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return file;
	}

	public static File write(File file, String text) throws IOException {
		return write(file, text.getBytes(StandardCharsets.US_ASCII));
	}

	/** Serves the given URLs' bodies (404 for any other), and points the HTTP proxy at itself. */
	public static HttpServer serve(Map<String, byte[]> web) throws IOException {
		// Port 0 lets the system pick a free port, which is read back below for the proxy setting.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Because requests arrive through the proxy setting, the URI is the full URL the
			// client asked for, so the map is keyed by full URLs.
			byte[] body = web.get(exchange.getRequestURI().toString());
			// A length of -1 sends a 404 with no body; a 200 declares the exact length before the
			// body is written.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Only plain http requests are sent through this proxy, and the setting holds for the
		// whole JVM.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
		return server;
	}

	/**
	 * A concurrent map, since the server's handler reads it on its own threads while a test may
	 * still be adding entries.
	 */
	public static Map<String, byte[]> web() {
		return new ConcurrentHashMap<>();
	}
}
