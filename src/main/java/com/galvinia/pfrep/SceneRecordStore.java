/*
 * Keeps one fixed-size record per scene instance in a memory-mapped temporary file in the scene's
 * cache directory, using one of two layouts chosen by the file version. Readers either pull single
 * values or vectors out by record index, or get a shared buffer positioned at a record for bulk
 * reads. Passes over the whole store, such as bounds, seam width and transforms, go to PfScene's
 * static buffer routines, which are given the stride and field offsets fixed in the constructor.
 * close releases the file and deletes it.
 */
package com.galvinia.pfrep;

import com.galvinia.util.math.MatrixUtil;
import com.galvinia.util.math.VectorMath;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;

/**
 * Each record is stride slots in a memory-mapped temp file: a 16-float matrix, the key words from
 * slot 16, then the part index, instance size and aux values at their offsets. The float and int
 * views alias the same bytes.
 */
public final class SceneRecordStore
{
	File tmpFile;
	RandomAccessFile randomFile;
	/**
	 * True from version 30 on; every reader below uses it to choose int key words over four-float
	 * groups.
	 */
	boolean wideFormat;
	
	ByteBuffer byteBuf;
	FloatBuffer floatBuf;
	IntBuffer intBuf;
	/**
	 * The float positioning helpers return this view, so callers cannot write through it, and its
	 * position is shared by all of them.
	 */
	FloatBuffer readOnlyFloatBuf;
	
	final PfScene scene;
	public int partIndexOffset;
	int sizeOffset;
	public int auxOffset;
	public int stride;
	final float[] matrixScratch;
	
	SceneRecordStore(PfScene scene, int count, int version)
			throws IOException
	{
		matrixScratch = new float[16];
		
		this.scene = scene;
		// The defaults are the older layout: slots 16..23 hold the two key words as four floats
		// each, followed by part index, size and aux at 24, 25 and 26.
		stride = 28;
		partIndexOffset = 24;
		sizeOffset = 25;
		auxOffset = 26;
	
		tmpFile = new File(scene.cacheDir, "ArrPck.tmp");
	
		if (tmpFile.exists()) {
			// Any existing file with this name is removed first, so the mapping starts from a
			// fresh file.
			tmpFile.delete();
		}
	
		randomFile = new RandomAccessFile(tmpFile, "rw");
		// From version 30 on the two key words are stored as ints, giving a shorter record.
		wideFormat = version >= 30;
		if (wideFormat) {
			stride = 22;
			partIndexOffset = 18;
			sizeOffset = 19;
			auxOffset = 20;
		}
		// Length in bytes, four per slot; e.g. 1000 records in the wide layout take 22 * 1000 * 4
		// = 88000 bytes.
		final int fileSize = this.stride * count * 4;
		try {
			randomFile.setLength(fileSize);
			this.byteBuf = this.randomFile.getChannel()
					.map(FileChannel.MapMode.READ_WRITE, 0, fileSize)
					.order(ByteOrder.nativeOrder());
		} catch (Exception e) {
			// The file handle is closed before rethrowing, so a caller that gets the exception has
			// no handle to close.
			randomFile.close();
			throw e;
		}
		// Both views share the mapped bytes and their native order and index in 4-byte slots,
		// which is why every offset here counts slots.
		this.floatBuf = this.byteBuf.asFloatBuffer();
		this.intBuf = this.byteBuf.asIntBuffer();
		this.readOnlyFloatBuf = floatBuf.asReadOnlyBuffer();
	
	}
	
	public int getLocalBox(int start, int end, int newStart, float[] out, int outOfs)
	{
		return PfScene.getLocalBox(this.floatBuf, this.floatBuf.capacity(), this.stride, start,
			end, newStart, out, outOfs, partIndexOffset);
	}
	
	public final FloatBuffer positionFloats(int start, int ofs)
	{
		// This returns the shared read-only view, so the next positioning call from any caller
		// moves it.
		return (FloatBuffer)((Buffer)readOnlyFloatBuf).position(this.stride * start + ofs);
	}
	
	public void close()
	{
		try {
			this.randomFile.close();
		}
		catch (Exception _failure) {
		}
		try {
			this.tmpFile.delete();
		}
		catch (Exception _failure) {
		}
	}
	
	public void applySeamWidth(int seam)
	{
		// The seam follows the normalized scene scale; e.g. seam 4 at scale 2 gives 4 * 2 * 0.25 =
		// 2.
		float s = seam * scene.scale * 0.25F;
		PfScene.seamWidth(floatBuf, floatBuf.capacity(), stride, partIndexOffset, s);
	}
	
	public final void copyMatrix(int start, float[] dst, int dstOfs)
	{
		for (int i = 0; i < 16; i++) {
			// The matrix occupies the first 16 slots of each record.
			dst[(dstOfs + i)] = floatBuf.get(this.stride * start + 0 + i);
		}
	}
	
	void applyTransform(float[] matrix, int matrixOfs, boolean normalize)
	{
		PfScene.applyMatrix(floatBuf, floatBuf.capacity(), this.stride, matrix, matrixOfs, sizeOffset);
		if (normalize)
		{
			// Scale the scene to a fixed size of 4096 units and move its box to the origin.
			float[] box = new float[16];
			PfScene.getLocalBox(floatBuf, floatBuf.capacity(), this.stride, 0, Integer.MAX_VALUE, 0, box, 0, partIndexOffset);
			float[] center = new float[4];
			float[] normalizer = new float[16];
			VectorMath.boundsCenter(center, 0, box, 0);
			float size = VectorMath.boundsRadius(box, 0);
			// The translation takes its second component from box[1] rather than from the computed
			// center.
			center[1] = box[1];
			MatrixUtil.setIdentity(normalizer, 0);
			// E.g. a radius of 1024 gives scale 4; a zero radius gives an infinite float scale.
			scene.scale = 4096.0F / size;
			MatrixUtil.scale(normalizer, 0, scene.scale, scene.scale, scene.scale);
			MatrixUtil.translate(normalizer, 0, -center[0], -center[1], -center[2]);
			MatrixUtil.multiply(scene.localTransform, 0, scene.localTransform, 0, normalizer, 0);
			VectorMath.transformBounds(scene.bounds, 0, normalizer, 0, box, 0);
			scene.boxSize = VectorMath.boundsRadius(scene.bounds, 0);
			// The records get the same normalizer as localTransform, which keeps the two in step.
			PfScene.applyMatrix(floatBuf, floatBuf.capacity(), this.stride, normalizer, 0, sizeOffset);
		}
	}
	
	public final float getPartIndex(int start) {
		return floatBuf.get(this.stride * start + this.partIndexOffset); }
	
	/**
	 * Record count from capacity in slots; e.g. 88000 bytes is 22000 slots, which is 1000 records
	 * at stride 22.
	 */
	public int getCount() { return this.floatBuf.capacity() / this.stride; }
	
	public final IntBuffer positionIntsOffset(int start, int ofs)
	{
		// Unlike the float helpers, this returns the writable int view, which also has one
		// position shared by all callers.
		return (IntBuffer)((Buffer)intBuf).position(this.stride * start + 16 + ofs);
	}
	
	public final void readColor(int start, float[] dst, int dstOfs)
	{
		if (wideFormat) {
			// The wide layout unpacks key word 0; the older one reads the four floats at slots
			// 16..19, the same slots getKey packs into its low word.
			VectorMath.unpackRgba(dst, dstOfs, intBuf.get(this.stride * start + 16 + 0));
		}
		else
		{
			dst[(dstOfs + 0)] = floatBuf.get(this.stride * start + 16 + 0 + 0);
			dst[(dstOfs + 1)] = floatBuf.get(this.stride * start + 16 + 0 + 1);
			dst[(dstOfs + 2)] = floatBuf.get(this.stride * start + 16 + 0 + 2);
			dst[(dstOfs + 3)] = floatBuf.get(this.stride * start + 16 + 0 + 3);
		}
	}
	
	public final ByteBuffer positionBytes(int start, int ofs)
	{
		// Byte positions are slot positions times four; e.g. record 2, stride 22 and offset 1 give
		// (44 + 16 + 1) * 4 = 244.
		return (ByteBuffer)((Buffer)byteBuf).position((this.stride * start + 16 + ofs) * 4);
	}
	
	public final FloatBuffer positionBoxFloats(int start)
	{
		return (FloatBuffer)((Buffer)readOnlyFloatBuf).position(this.stride * start + this.partIndexOffset);
	}
	
	public final void readFinish(int start, float[] dst, int dstOfs)
	{
		if (wideFormat) {
			// Reads key word 1, or slots 20..23 in the older layout, which getKey uses as its high
			// word.
			VectorMath.unpackRgba(dst, dstOfs, intBuf.get(this.stride * start + 16 + 1));
		}
		else
		{
			dst[(dstOfs + 0)] = floatBuf.get(this.stride * start + 16 + 4 + 0);
			dst[(dstOfs + 1)] = floatBuf.get(this.stride * start + 16 + 4 + 1);
			dst[(dstOfs + 2)] = floatBuf.get(this.stride * start + 16 + 4 + 2);
			dst[(dstOfs + 3)] = floatBuf.get(this.stride * start + 16 + 4 + 3);
		}
	}
	
	public final float getInstanceSize(int start)
	{
		return floatBuf.get(this.stride * start + this.sizeOffset);
	}
	
	public final void readKeyVector(int start, float[] dst, int dstOfs)
	{
		long key = getKey(start);
		VectorMath.decodeAxes(dst, dstOfs, key);
	}
	
	public final float getAuxValue(int start)
	{
		return floatBuf.get(this.stride * start + this.auxOffset);
	}
	
	public final FloatBuffer positionTransform(int start)
	{
		return (FloatBuffer)((Buffer)readOnlyFloatBuf).position(this.stride * start + 16);
	}
	
	public final long getKey(int start)
	{
		long a;
		long b;
		if (wideFormat)
		{
			a = intBuf.get(this.stride * start + 16 + 0);
			b = intBuf.get(this.stride * start + 16 + 1);
		}
		else
		{
			a = VectorMath.packBufferRgba(floatBuf, this.stride * start + 16 + 0);
			b = VectorMath.packBufferRgba(floatBuf, this.stride * start + 16 + 4);
		}
		// Word b becomes the high half; masking a stops its sign from spreading, e.g. a = -1 and b
		// = 1 give 0x1FFFFFFFF rather than -1.
		return b << 32 | a & 0xFFFFFFFFL;
	}
	
	public final String getNameOf(int start)
	{
		long key = getKey(start);
		return getItemName(key, false);
	}
	
	public final String getItemName(long key, boolean withExt)
	{
		String display = null;
		MaterialKey mk = this.scene.materialsById.get(key);
		if ((mk == null) || (mk.name == null))
		{
			// Unknown keys and unnamed materials fall back to "m" followed by the key as 16 hex
			// digits.
			display = String.format("m%016x", key);
		}
		else if (!withExt)
		{
			int nameEnd = mk.name.lastIndexOf('.');
			// The name is cut at the last dot only when that dot is not the first character, so
			// "steel.png" becomes "steel" but ".png" stays whole.
			if (nameEnd > 0) {
				display = mk.name.substring(0, nameEnd);
			} else {
				display = mk.name;
			}
		}
		else
		{
			display = mk.name;
		}
		return display;
	}
	
	public final IntBuffer positionInts(int start) {
		return positionIntsOffset(start, 0);
	}
}
