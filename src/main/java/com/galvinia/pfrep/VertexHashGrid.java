package com.galvinia.pfrep;

import java.nio.IntBuffer;

/** VertexHashGrid: hash index from exact vertex positions to vertex ids.
 *  Each of the 4096 slots holds a chain of 30-entry buckets. */
public final class VertexHashGrid {

    /**
     * Kept a power of two; callers reduce hashes with %, which stays in 0..4095 only because
     * hashBits never returns a negative value.
     */
    static final int TABLE_SIZE = 4096;

    final HashBucket[] buckets = new HashBucket[TABLE_SIZE];

    int count = 0;

    /** Indexes the first vertCount vertices of a buffer holding
     *  16 ints per vertex, position bits in the first three. */
    public VertexHashGrid(IntBuffer buf, int vertCount) {
        for (int idx = 0; idx < vertCount; idx++) {
            int bits0 = buf.get(idx * 16 + 0);
            int bits1 = buf.get(idx * 16 + 1);
            int bits2 = buf.get(idx * 16 + 2);
            int bucketIdx = hashBits(bits0, bits1, bits2) % TABLE_SIZE;
            HashBucket b = buckets[bucketIdx];
            while (b != null && b.count >= 30) b = b.next;
            // Either the slot is empty or every bucket in its chain is full. A new bucket is
            // pushed at the head, so the older full buckets stay behind it.
            if (b == null) {
                b = new HashBucket(this);
                b.count = 0;
                b.next = buckets[bucketIdx];
                buckets[bucketIdx] = b;
            }
            b.indices[b.count++] = idx;
        }
    }

    /** Slot for a position, hashed from the raw bit patterns of
     *  x, y, z and reduced modulo the table size. */
    static final int hashFloats(float x, float y, float z) {
        int bx = Float.floatToRawIntBits(x);
        int by = Float.floatToRawIntBits(y);
        int bz = Float.floatToRawIntBits(z);
        return hashBits(bx, by, bz) % TABLE_SIZE;
    }

    static final int hashBits(int bx, int by, int bz) {
        // Mixes y shifted right, x, and z shifted left, then clears the sign bit. Example: bx 1,
        // by 4, bz 2 gives 2 ^ 1 ^ 4 = 7, so slot 7.
        int h = by >> 1;
        h = h ^ bx;
        h = h ^ (bz << 1);
        h = h & 0x7FFFFFFF;
        return h;
    }

    /** Returns the id of the vertex at exactly (x, y, z) in buf,
     *  or -1 when there is none. */
    public final int find(IntBuffer buf, float x, float y, float z) {
        return search(buf, x, y, z);
    }

    /** Adds id to the first bucket of the position's slot that has
     *  room; when all are full a new bucket is pushed on the chain. */
    public final void insert(float x, float y, float z, int id) {
        // Uses the same placement rule as the constructor, so ids inserted here and ids indexed
        // there share chains.
        int slot = hashFloats(x, y, z);
        HashBucket bucket = buckets[slot];

        while (bucket != null && bucket.count >= 30) {
            bucket = bucket.next;
        }

        if (bucket == null) {
            bucket = new HashBucket(this);
            bucket.count = 0;
            bucket.next = buckets[slot];
            buckets[slot] = bucket;
        }

        bucket.indices[bucket.count] = id;
        bucket.count += 1;
    }

    /** Walk every bucket in the matching slot and compare exact float
     *  triples straight through the packed int rep. */
    final int search(IntBuffer buf, float x, float y, float z) {
        int bx = Float.floatToRawIntBits(x);
        int by = Float.floatToRawIntBits(y);
        int bz = Float.floatToRawIntBits(z);
        // Must hash exactly as the constructor and insert do, or stored ids land in a slot that is
        // never searched.
        int slot = hashBits(bx, by, bz) % TABLE_SIZE;
        HashBucket bucket = buckets[slot];
        // The whole chain is scanned because a slot may hold several full buckets.
        while (bucket != null) {
            int hit = PfScene.findXYZ(buf, bucket.indices, bucket.count, bx, by, bz);
            if (hit >= 0) return hit;
            bucket = bucket.next;
        }
        return -1;
    }

}
