package com.galvinia.pfrep;

import com.galvinia.util.math.VectorMath;

import java.net.URLEncoder;

/**
 * MaterialKey: a material identified by a URL-encoded name (with
 * separators replaced by '_') and a 64-bit key.
 */
public final class MaterialKey {

    public String name;

    long key;

    /**
     * Default colour set: three r,g,b,a colours followed by one
     * extra value; the default key is packed from it.
     */
    public static final float[] defaultColors = new float[] {
            0.10f, 0.10f, 0.10f, 1.00f,
            0.60f, 0.60f, 0.60f, 1.00f,
            0.10f, 0.10f, 0.10f, 1.00f,
            0.681f
    };

    /** Key packed from defaultColors. */
    public static final long defaultHash;

    /** Scratch space for packing keys. */
    static final float[] scratch = new float[16];

    static {
        // Runs once at class load, using the shared scratch array.
        defaultHash = VectorMath.encodeAxes(defaultColors, 0, 4, 8, 12, scratch, 0);
    }

    public Object userData;

    /**
     * Packs the four values found at the given offsets of `buf`
     * into a key.
     */
    public static long hashPoints(float[] buf, int ambientOffset, int diffuseOffset,
            int specularOffset, int shininessIndex) {
        // Writes into the static scratch array, so calls must not overlap across threads.
        return VectorMath.encodeAxes(buf, ambientOffset, diffuseOffset, specularOffset,
                shininessIndex, scratch, 0);
    }

    public MaterialKey(String name, long key) {
        if (name != null) {
            try {
                // Encoding turns a space into '+' and '/' into "%2F", and the replacements below
                // map both to '_'. Example: "a b/c" becomes "a_b_2Fc".
                this.name = URLEncoder.encode(name, "US-ASCII");
            } catch (Exception e) {
                this.name = name;
            }
            this.name = this.name.replace(' ', '_');
            this.name = this.name.replace('/', '_');
            this.name = this.name.replace('?', '_');
            this.name = this.name.replace('%', '_');
            this.name = this.name.replace('-', '_');
            this.name = this.name.replace('+', '_');
        }
        this.key = key;
    }

    /** True when the key's alpha byte is not 0xFF, so the material is drawn blended. */
    public static final boolean isTranslucent(long key) {
        // The mask covers bits 24..31, which is the top byte of the key's low 32 bits.
        return (key & 0xFF000000L) != 0xFF000000L;
    }

    public long getKey() {
        return key;
    }

    public MaterialKey next;
}
