/*
 * Keeps a list of names as fixed 256-byte records in a file: up to 248 bytes of name, then an
 * 8-byte timestamp. A new index is written by appending through the RandomAccessFile, then mapped
 * by ensureMapped. An existing one is mapped straight away. sortBy sorts the mapped records in
 * place through PfScene.qsort. The ArrayList parent only routes add to addFile; the list itself is
 * never filled.
 */
package com.galvinia.archive;

import com.galvinia.pfrep.PfScene;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;

class RecordIndex extends ArrayList<File> {

	File file;
	RandomAccessFile raf;
	ByteBuffer mapped;
	/**
	 * Shared by all instances as a scratch record for addRecord.
	 */
	static final byte nameRecord[] = new byte[256], spareRecord[] = new byte[256];
	int recordCount;
	
	RecordIndex(File indexFile, boolean mustExist) throws IOException {
		this(indexFile, mustExist, true);
	}
	
	/**
	 * Opens read-only only for an existing, non-empty file that must exist; otherwise read-write.
	 * If opening fails, the parent directories are created and it is tried again.
	 */
	RecordIndex(File indexFile, boolean mustExist, boolean readOnly) throws IOException {
		file = indexFile;
		try {
			// An empty file is opened for writing too: it gets the length below, as a new one.
			raf = new RandomAccessFile(file, (mustExist && readOnly && file.length() > 0) ? "r" : "rw");
		} catch (Exception e) {
			indexFile.getParentFile().mkdirs();
			raf = new RandomAccessFile(file,  "rw");
		}
		long fileLen = file.length();
		recordCount = (int)(fileLen / 256);
		if (!mustExist || fileLen == 0) {
			// A new index is pre-sized and not mapped; records are then written from offset 0, and
			// ensureMapped later cuts the file to recordCount * 256.
			raf.setLength(65535);
			mapped = null;
			recordCount = 0;
		} else {
			FileChannel mapChannel = raf.getChannel();
			mapped = mapChannel.map(readOnly ? FileChannel.MapMode.READ_ONLY : FileChannel.MapMode.READ_WRITE, 0, fileLen).order(ByteOrder.nativeOrder());
		}
	}

	public void sortBy(int sortField) {
		sortBy(sortField, null);
	}

	/**
	 * Field 0 passes the timestamp bytes at offset 248, and fields 1 and 2 the name bytes at
	 * offset 0, with different modes. Mapping first makes the buffer writable for the in-place
	 * sort.
	 */
	public void sortBy(int sortField, String compareLimit) {
		ensureMapped(false);
		if (sortField == 0) {
			PfScene.qsort(mapped, mapped.capacity(), 256, 248, -8, 0, compareLimit);
		} else if (sortField == 1) {
			PfScene.qsort(mapped, mapped.capacity(), 256, 0, 248, 1, compareLimit);
		} else
			PfScene.qsort(mapped, mapped.capacity(), 256, 0, 248, 2, compareLimit);
	}

	public void ensureMapped(boolean sortAfterMapping) {
		if (mapped == null || mapped.isReadOnly()) {
			try {
				// A read-only index is opened again for writing, so that it can be sorted in place.
				if (mapped != null) {
					close();
					raf = new RandomAccessFile(file, "rw");
				}
				// Example: 3 appended records cut the pre-sized file to 768 bytes before mapping.
				raf.setLength(recordCount * 256);
				FileChannel mapChannel = raf.getChannel();
				mapped = mapChannel.map(FileChannel.MapMode.READ_WRITE, 0, raf.length()).order(ByteOrder.nativeOrder());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// sortBy calls back here with false, and the buffer is then already writable, so this does
		// not loop.
		if (sortAfterMapping)
			sortBy(2);
	}

	public boolean addFile(File favFile) {
		// Folders are stored as the absolute path plus "/" and files as "file:" plus the path,
		// which matches the folder test in FileListAdapter.
		return favFile.isDirectory() ? addRecord(favFile.getAbsolutePath() + "/", favFile.lastModified()) : addRecord("file:" + favFile.getAbsolutePath(), favFile.lastModified());
	}

	// A record holds up to 248 bytes of ASCII name followed by an 8-byte big-endian timestamp
	public boolean addRecord(String record, long lastModified) {
		try {
			byte recBytes[] = record.getBytes("US-ASCII");
			byte appendBuffer[] = nameRecord;
			Arrays.fill(appendBuffer, (byte)0);
			System.arraycopy(recBytes, 0, appendBuffer, 0, Math.min(recBytes.length, 248));
			for (int datePos = 0; datePos < 8; datePos ++) {
				// Most significant byte first, e.g. time 0x0102 puts 0x01 at byte 254 and 0x02 at
				// byte 255.
				int shiftOffset = 64 - ((datePos + 1) * 8);
				appendBuffer[datePos + 248] = (byte)((lastModified >> shiftOffset) & 0xFF);
			}
			return appendRecord(appendBuffer);
		} catch (Exception e) {
			return false;
		}
	}

	public boolean appendRecord(byte[] record) {
		// Once the file is mapped, further records are not written.
		if (mapped == null) {
			try {
				raf.write(record, 0, 256);
				recordCount ++;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/** Closes the file; a mapping already made stays readable. */
	public void close() {
		try {
			raf.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean add(File newItem) {
		return addFile(newItem);
	}
}
