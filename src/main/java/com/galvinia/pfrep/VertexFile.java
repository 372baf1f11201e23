package com.galvinia.pfrep;

import com.galvinia.util.math.VectorMath;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;

/**
 * VertexFile: a vertex store memory-mapped from a RandomAccessFile,
 * 16 ints (64 bytes) per vertex. The first record holds the header:
 * int 4 flags, 5 lowest complete level, 6 vertex count, 7 triangle
 * count and ints 8..15 the translation, radius, scale and largest
 * error.
 */
public class VertexFile {

    /**
     * vertex buffer: 16 ints per vertex, position float bits in the
     * first three.
     */
    public IntBuffer buffer;

    /** position hash index (built lazily by addFaceFromVertices). */
    VertexHashGrid hashGrid;

    public boolean hasVertexColors;

    public boolean hasColors;

    /** total vertex capacity of the backing buffer. */
    public int capacity;

    public int minLevel;

    /** highest vertex id + 1: setVertex advances this. */
    public int vertexCount;

    int triangleCount;

    /** translation applied when reading vertices */
    public float translateX, translateY, translateZ;

    /** radius read from the header, and the scale applied when reading vertices */
    public float radius, scaleX, scaleY, scaleZ;

    public float maxError;

    /** bounds scratch (8 floats); null once the file is closed for writing */
    float[] bounds;

    RandomAccessFile raf;

    File file;

    /** growth step in vertices; also the slack allowed when validating a header. */
    static int chunkSize = 256;
    /**
     * With no path and capacity 0, open leaves no bounds scratch, so a new VertexFile is closed
     * for writing until it is opened on a file.
     */
    VertexFile() {
        try {
            open(0, null, false, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Appends `n` copies of (a,b,c) and returns the index of the first.
     * Returns -1 when closed.
     */
    final int appendVertices(float a, float b, float c, int n) {
        if (this.isClosed()) return -1;
        int i = this.getVertexCount();
        // Example: with 5 vertices and n = 3, this writes ids 5, 6 and 7 and returns 8 - 3 = 5.
        int k = 0;
        while (k < n) {
            this.setVertex(i, a, b, c);
            k++;
            i++;
        }
        return this.getVertexCount() - n;
    }

    public int resize(int w) {
        if (isClosed()) return -1;
        if (w == this.capacity || this.raf == null) {
            return 1;
        }
        // Shrinking keeps the mapping. It lowers the limit to w * 16 ints and cuts the file to w *
        // 64 bytes.
        if (w <= this.capacity) {
            ((Buffer) this.buffer).limit(w * 16);
            try {
                // w * 64 is int arithmetic, so w must stay below 33,554,432.
                this.raf.setLength(w * 64);
                chunkSize = 4096;
            } catch (Exception e) {
                chunkSize = 256;
            }
            this.capacity = w;
            return 1;
        }
        try {
            this.raf.setLength(w * 64);
            this.capacity = w;
            this.buffer = null;
            // The old mapping is dropped first. Above 65535 vertices a collection is requested
            // before the larger region is mapped.
            if (w > 65535) System.gc();
            this.buffer = this.raf.getChannel()
                    .map(FileChannel.MapMode.READ_WRITE, 0L, w * 64)
                    .order(ByteOrder.nativeOrder())
                    .asIntBuffer();
            return 1;
        } catch (Exception e) {
            System.out.println("Resize from " + this.capacity + " to " + w
                    + " vertex, Failed");
            e.printStackTrace();
            return 1;
        }
    }

    public final int setVertex(int vertexIdx, float x, float y, float z) {
        if (isClosed()) return -1;
        if (vertexIdx >= this.vertexCount) {
            // Grows to chunkSize past the index. Example: capacity 256, index 256 and chunkSize
            // 256 request 512.
            if (vertexIdx >= this.capacity) {
                try {
                    resize(chunkSize + vertexIdx);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Jumping past vertexCount counts the skipped records without writing them.
            this.vertexCount = vertexIdx + 1;
        }
        PackedBufferUtil.clearFaceCount(this.buffer, vertexIdx);
        this.buffer.put(vertexIdx * 16 + 0, Float.floatToIntBits(x));
        this.buffer.put(vertexIdx * 16 + 1, Float.floatToIntBits(y));
        this.buffer.put(vertexIdx * 16 + 2, Float.floatToIntBits(z));
        VectorMath.extendBounds(this.bounds, 0, x, y, z);
        return vertexIdx;
    }

    public int open(int capacity, File path,
                           boolean reuse, boolean precise) throws IOException {
        buffer = null;
        try {
            if (raf != null) {
                raf.close();
                // Files are compared by path, and the previous file is removed only when
                // reuse is set.
                if (reuse && !this.file.equals(path)) {
                    this.file.deleteOnExit();
                    this.file.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.file = path;
        raf = null;
        hashGrid = null;
        this.capacity = 0;
        int valid;

        if (path != null) {
            try {
                this.raf = new RandomAccessFile(path, "rw");
            } catch (Exception e) {
                // A missing directory is created and the open is retried once; a second failure
                // propagates.
                path.getParentFile().mkdirs();
                this.raf = new RandomAccessFile(path, "rw");
            }
            long flen = path.length();
            this.capacity = (int) (flen / 64L);
            // Unless reuse is set and the file holds data, the file is cut to one 64-byte
            // header record.
            if (!reuse || flen == 0L) {
                raf.setLength(64L);
                this.capacity = 1;
                this.buffer = this.raf.getChannel()
                        .map(FileChannel.MapMode.READ_WRITE, 0L, 64L)
                        .order(ByteOrder.nativeOrder())
                        .asIntBuffer();
                valid = 0;
                reuse = false;
            } else {
                this.buffer = this.raf.getChannel()
                        .map(FileChannel.MapMode.READ_ONLY, 0L, flen)
                        .order(ByteOrder.nativeOrder())
                        .asIntBuffer();
                int flags = this.buffer.get(4);
                // The header is valid only when bit 31 is set and bits 4..30 are clear. Example:
                // flags 0x8000000A are valid, with vertex colours (2) and hasColors (8).
                valid = ((flags & -16) == Integer.MIN_VALUE) ? 1 : 0;
                this.hasVertexColors = (flags & 2) == 2;
                boolean hasPrecise = (flags & 4) == 4;

                if (!hasPrecise && precise) {
                    valid = 0;
                }

                if (valid != 0) {
                    this.hasColors = (flags & 8) == 8;
                } else {
                    this.hasColors = false;
                }

                this.minLevel = this.buffer.get(5);
                this.vertexCount = this.buffer.get(6);
                // vertexCount must lie in [capacity - chunkSize, capacity] and minLevel in [0,
                // vertexCount]. Example: a 19200-byte file has capacity 300, so with chunkSize 256
                // vertexCount must be 44..300.
                if ((this.vertexCount > this.capacity)
                        || (this.vertexCount < this.capacity - chunkSize)
                        || (this.minLevel > this.vertexCount)
                        || (this.minLevel < 0)) {
                    valid = 0;
                }
                if (valid == 0) {
                    this.hasColors = false;
                    this.hasVertexColors = false;
                }
                this.triangleCount = this.buffer.get(7);

                // Header floats are read with relative gets from int 8, which leaves the buffer
                // position at 16.
                if (this.vertexCount > 0) {
                    ((Buffer) this.buffer).position(8);
                    this.translateX = Float.intBitsToFloat(this.buffer.get());
                    this.translateY = Float.intBitsToFloat(this.buffer.get());
                    this.translateZ = Float.intBitsToFloat(this.buffer.get());
                    this.radius = Float.intBitsToFloat(this.buffer.get());
                    this.scaleX = Float.intBitsToFloat(this.buffer.get());
                    this.scaleY = Float.intBitsToFloat(this.buffer.get());
                    this.scaleZ = Float.intBitsToFloat(this.buffer.get());
                    this.maxError = Float.intBitsToFloat(this.buffer.get());
                }

                // A valid header keeps the read-only mapping and the header counts, and the file
                // stays closed. An invalid header is remapped read-write and reset below.
                if (valid != 0) {
                    this.clearState();
                } else {
                    this.buffer = this.raf.getChannel()
                            .map(FileChannel.MapMode.READ_WRITE, 0L, flen)
                            .order(ByteOrder.nativeOrder())
                            .asIntBuffer();
                    reuse = false;
                }
            }
        } else if (capacity > 0) {
            this.vertexCount = capacity;
            this.capacity = capacity + 1;
            this.triangleCount = 0;
            valid = 0;
            reuse = false;
        } else {
            valid = 0;
        }

        // vertexCount takes the capacity argument and minLevel is 3 less, so capacity 0 gives -3.
        if (!reuse && capacity >= 0) {
            this.vertexCount = capacity;
            this.minLevel = capacity - 3;
            this.triangleCount = 0;
        }

        // Only a file-backed open without a valid header becomes writable.
        if (valid == 0 && path != null) {
            this.bounds = new float[8];
            VectorMath.resetBounds(this.bounds, 0);
        }

        return 1;
    }


    public int copyFrom(VertexFile src) {
        int h = this.vertexCount;
        try {
            if (this.resize(src.getVertexCount()) < 0) {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Positions count ints, 16 per vertex, and src's spare capacity is not copied.
        ((Buffer) src.buffer).position(h * 16);
        ((Buffer) this.buffer).position(h * 16);
        this.buffer.put((IntBuffer) ((Buffer) src.buffer.slice()).limit((src.getVertexCount() - h) * 16));
        this.vertexCount = src.getVertexCount();
        // Neither file may be closed, since both bounds arrays are copied.
        System.arraycopy(src.bounds, 0, this.bounds, 0, 8);
        return 0;
    }

    public void setHasColors(boolean colors) {
        // A file opened with a valid header is mapped read-only, so the whole buffer is remapped
        // read-write first. If that fails, the flag is left unchanged.
        if (this.buffer.isReadOnly()) {
            int size = this.buffer.capacity() * 4;
            try {
                this.buffer = this.raf.getChannel()
                        .map(FileChannel.MapMode.READ_WRITE, 0L, size)
                        .order(ByteOrder.nativeOrder())
                        .asIntBuffer();
            } catch (Exception e) {
                return;
            }
        }
        try {
            int bits = this.buffer.get(4);
            if (colors) {
                this.buffer.put(4, bits | 8);
            } else {
                this.buffer.put(4, bits & ~8);
            }
            this.hasColors = colors;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * out = position of vertex vertIdx, scaled and translated.
     */
    public final void readVertex(float[] out, int i, int vertIdx) {
        PackedBufferUtil.unpackPositions(out, i, this.buffer, vertIdx);
        // Unpacked values are scaled by scale / 32767 and then shifted. Example: 32767 with scaleX
        // 2 and translateX 1 gives 3.
        out[i + 0] = out[i + 0] * this.scaleX / 32767.0f + this.translateX;
        out[i + 1] = out[i + 1] * this.scaleY / 32767.0f + this.translateY;
        out[i + 2] = out[i + 2] * this.scaleZ / 32767.0f + this.translateZ;
    }

    /**
     * dst = src with the stored scale and translation folded in.
     */
    public final void applyTransform(float[] dst, int dstOff, float[] src, int srcOff) {
        for (int col = 0; col < 4; col += 1) {
            int dstBase = dstOff + col;
            int srcBase = srcOff + col;
            // Works with dst and src as the same array and offset, because each column's
            // translation term is written before its scale terms replace their own inputs.
            dst[dstBase + 12] = src[srcBase + 0] * this.translateX + src[srcBase + 4] * this.translateY + src[srcBase + 8] * this.translateZ + src[srcBase + 12];
            dst[dstBase] = src[srcBase + 0] * this.scaleX / 32767.0f;
            dst[dstBase + 4] = src[srcBase + 4] * this.scaleY / 32767.0f;
            dst[dstBase + 8] = src[srcBase + 8] * this.scaleZ / 32767.0f;
        }
    }

    /**
     * inverse of applyTransform: xyz_short = (xyz_world - t) * 32767 / s
     */
    public final void inverseTransform(float[] dst, int dstOff, float[] src, int srcOff) {
        for (int col = 0; col < 4; col += 1) {
            int dstBase = dstOff + col;
            int srcBase = srcOff + col;
            // A scale of 0 gives infinite or NaN results. Example for x: world 3, translateX 1 and
            // scaleX 2 give (3 - 1) * 32767 / 2 = 32767.
            dst[dstBase + 12] = src[srcBase + 0] * (-this.translateX) * 32767.0f / this.scaleX + src[srcBase + 4] * (-this.translateY) * 32767.0f / this.scaleY + src[srcBase + 8] * (-this.translateZ) * 32767.0f / this.scaleZ + src[srcBase + 12];
            dst[dstBase] = src[srcBase + 0] * 32767.0f / this.scaleX;
            dst[dstBase + 4] = src[srcBase + 4] * 32767.0f / this.scaleY;
            dst[dstBase + 8] = src[srcBase + 8] * 32767.0f / this.scaleZ;
        }
    }

    /**
     * Packs the colour (r,g,b) with alpha 1 into int 7 of vertex `vertIdx`'s record.
     */
    public final int setVertexColor(int vertIdx, float r, float g, float b) {
        if (this.isClosed()) return -1;
        float[] color = new float[]{r, g, b, 1f};
        this.buffer.put(vertIdx * 16 + 4 + 3, (int) VectorMath.packBgra(color, 0));
        this.hasVertexColors = true;
        return vertIdx;
    }

    public void close() throws IOException {
        this.open(0, null, false, false);
        this.hashGrid = null;
    }

    void clearState() {
        this.bounds = null;
    }

    public final int getVertexCount() {
        return this.vertexCount;
    }

    public final int getMinLevel() {
        return this.minLevel;
    }
    public final int getTriangleCount() {
        return this.triangleCount;
    }

    /**
     * True when there is no bounds scratch, i.e. nothing may be written.
     */
    public final boolean isClosed() {
        return this.bounds == null;
    }
}
