package com.galvinia.pfrep;

/**
 * Single chunk of the VertexHashGrid: a 30 slot int[] of vertex
 * indices plus a link to the next overflow bucket.
 */
final class HashBucket {
    /** grid this bucket belongs to */
    final VertexHashGrid owner;
    /** number of slots currently used */
    short count;
    /** vertex id storage (30 slots) */
    final int[] indices;
    /** next overflow bucket */
    HashBucket next;

    HashBucket(VertexHashGrid owner) {
        this.owner = owner;
        this.next = null;
        // Fixed at 30 entries; VertexHashGrid treats count >= 30 as full and moves on to next.
        this.indices = new int[30];
    }
}
