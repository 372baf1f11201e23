/*
 * Parses a line-oriented material text stream into one working 16-float buffer. The buffer is
 * reset to MaterialKey.defaultColors at each newmtl and then overwritten by the Ka, Kd, Ks, d and
 * Ns lines that follow. Each material is handed to sceneSink.getOrAddMaterial when the next newmtl
 * begins and once more after the stream ends, always with the offsets 0, 4, 8 and 12 into the same
 * buffer. Blank lines, lines starting with # or $, and unrecognized keywords are skipped. Returns
 * 1 after a full read and 0 once an exception has been printed.
 */
package com.galvinia.ldraw;

import com.galvinia.pfrep.MaterialKey;
import com.galvinia.util.io.BinaryReader;
import java.io.InputStream;
import java.util.StringTokenizer;

public class MtlLoader
{
    // Material layout: ambient at 0 (alpha at 3), diffuse at 4, specular at 8, shininess at 12.
    public static int loadMaterials(final InputStream input, final int lSize, final SceneSink sceneSink) {
        // Only slots 0 to 12 are ever written by this method, so slots 13 to 15 stay 0, and slots
        // 7 and 11 keep their defaults.
        final float[] colors = new float[16];
        final BinaryReader binaryReader = new BinaryReader(input);
        // Stays null until a newmtl with a name is seen, and because newmtl resets the buffer,
        // attributes read before it never reach sceneSink.
        String materialName = null;
        // The defaults fill slots 0 to 12, so attributes seen before the first newmtl still land
        // on a defined base.
        System.arraycopy(MaterialKey.defaultColors, 0, colors, 0, 13);
        try {
            while (true) {
                final String line = binaryReader.readLine();
                if (line == null) {
                    break;
                }
                final String trim = line.trim();
                // The length check comes first, so charAt(0) is never called on an empty line.
                if (trim.length() == 0 || trim.charAt(0) == '#' || trim.charAt(0) == '$') {
                    continue;
                }
                final StringTokenizer stringTokenizer = new StringTokenizer(trim);
                if (!stringTokenizer.hasMoreTokens()) {
                    continue;
                }
                final String keyword = stringTokenizer.nextToken();
                // compareToIgnoreCase makes every keyword match in any case, so NEWMTL and newmtl
                // are the same.
                if (keyword.compareToIgnoreCase("newmtl") == 0) {
                    if (materialName != null) {
                        // Flushes the material collected so far before the buffer is reset below;
                        // without this call only the last material would be passed on.
                        sceneSink.getOrAddMaterial(materialName, colors, 0, 4, 8, 12);
                    }
                    if (stringTokenizer.hasMoreTokens()) {
                        // nextToken("") empties the delimiter set and returns the rest of the
                        // line, so a name with spaces stays whole. A newmtl with no name keeps the
                        // previous name, which is then sent again for the next material.
                        materialName = stringTokenizer.nextToken("").trim();
                    }
                    System.arraycopy(MaterialKey.defaultColors, 0, colors, 0, 13);
                }
                else if (keyword.compareToIgnoreCase("Ns") == 0) {
                    if (stringTokenizer.hasMoreTokens()) {
                        // Ns goes through sqrt, scaling, squaring and a subtraction from 1. Ns 100
                        // gives sqrt 10, 10 / 20 * 10 + 2 = 7, then 7 squared plus 1 = 50, and 50
                        // / 128 = 0.390625, so slot 12 gets 0.609375. Ns 0 gives 0.9609375, and
                        // larger values give smaller results.
                        colors[12] = 1.0f - ((float)Math.pow((float)Math.sqrt(Float.valueOf(stringTokenizer.nextToken())) / 20.0f * 10.0f + 2.0f, 2.0) + 1.0f) / 128.0f;
                    }
                }
                else if (keyword.compareToIgnoreCase("Ka") == 0) {
                    if (stringTokenizer.hasMoreTokens()) {
                        // A single Ka value is copied into green and blue below, so "Ka 0.5" gives
                        // 0.5, 0.5, 0.5. A bare Ka copies the default red into green and blue.
                        colors[0] = Float.valueOf(stringTokenizer.nextToken());
                    }
                    if (stringTokenizer.hasMoreTokens()) {
                        colors[1] = Float.valueOf(stringTokenizer.nextToken());
                    }
                    else {
                        colors[1] = colors[0];
                    }
                    if (stringTokenizer.hasMoreTokens()) {
                        colors[2] = Float.valueOf(stringTokenizer.nextToken());
                    }
                    else {
                        colors[2] = colors[0];
                    }
                }
                else if (keyword.compareToIgnoreCase("Kd") == 0) {
                    if (stringTokenizer.hasMoreTokens()) {
                        // Same pattern as Ka, in slots 4 to 6.
                        colors[4] = Float.valueOf(stringTokenizer.nextToken());
                    }
                    if (stringTokenizer.hasMoreTokens()) {
                        colors[5] = Float.valueOf(stringTokenizer.nextToken());
                    }
                    else {
                        colors[5] = colors[4];
                    }
                    if (stringTokenizer.hasMoreTokens()) {
                        colors[6] = Float.valueOf(stringTokenizer.nextToken());
                    }
                    else {
                        colors[6] = colors[4];
                    }
                }
                else if (keyword.compareToIgnoreCase("Ks") == 0) {
                    if (stringTokenizer.hasMoreTokens()) {
                        // Same pattern again, in slots 8 to 10.
                        colors[8] = Float.valueOf(stringTokenizer.nextToken());
                    }
                    if (stringTokenizer.hasMoreTokens()) {
                        colors[9] = Float.valueOf(stringTokenizer.nextToken());
                    }
                    else {
                        colors[9] = colors[8];
                    }
                    if (stringTokenizer.hasMoreTokens()) {
                        colors[10] = Float.valueOf(stringTokenizer.nextToken());
                    }
                    else {
                        colors[10] = colors[8];
                    }
                }
                else {
                    // Only d with a value is used, and it sets slot 3; every other keyword is
                    // skipped here.
                    if (keyword.compareToIgnoreCase("d") != 0 || !stringTokenizer.hasMoreTokens()) {
                        continue;
                    }
                    colors[3] = Float.valueOf(stringTokenizer.nextToken());
                }
            }
        }
        catch (Exception ex) {
            // A malformed number anywhere makes Float.valueOf throw, which ends the whole read.
            // Materials already flushed stay in sceneSink, but the one being collected is not sent
            // and 0 is returned.
            ex.printStackTrace();
            return 0;
        }
        if (materialName != null) {
            // Flushes the last material, since no following newmtl will trigger it.
            sceneSink.getOrAddMaterial(materialName, colors, 0, 4, 8, 12);
        }
        return 1;
    }
}
