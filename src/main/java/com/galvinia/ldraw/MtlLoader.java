package com.galvinia.ldraw;

import com.galvinia.pfrep.MaterialKey;
import com.galvinia.util.io.BinaryReader;
import java.io.InputStream;
import java.util.StringTokenizer;

/**
 * Parses material library text into SceneSink colors. Each material is sent once its definition
 * has ended.
 */
public class MtlLoader
{
    // Material layout: ambient at 0 (alpha at 3), diffuse at 4, specular at 8, shininess at 12.
    public static int loadMaterials(final InputStream input, final int lSize, final SceneSink sceneSink) {
        final float[] array = new float[16];
        final BinaryReader binaryReader = new BinaryReader(input);
        String nextToken = null;
        // The defaults fill slots 0 to 12, so attributes seen before the first newmtl still land
        // on a defined base.
        System.arraycopy(MaterialKey.defaultColors, 0, array, 0, 13);
        try {
            while (true) {
                final String line = binaryReader.readLine();
                if (line == null) {
                    break;
                }
                final String trim = line.trim();
                if (trim.length() == 0 || trim.charAt(0) == '#' || trim.charAt(0) == '$') {
                    continue;
                }
                final StringTokenizer stringTokenizer = new StringTokenizer(trim);
                if (!stringTokenizer.hasMoreTokens()) {
                    continue;
                }
                final String nextToken2 = stringTokenizer.nextToken();
                if (nextToken2.compareToIgnoreCase("newmtl") == 0) {
                    // A material is flushed only when the next newmtl starts or input ends, so
                    // this must run before the reset below.
                    if (nextToken != null) {
                        sceneSink.getOrAddMaterial(nextToken, array, 0, 4, 8, 12);
                    }
                    if (stringTokenizer.hasMoreTokens()) {
                        // nextToken("") returns the rest of the line, which keeps names with
                        // spaces. A bare newmtl keeps the previous name.
                        nextToken = stringTokenizer.nextToken("").trim();
                    }
                    System.arraycopy(MaterialKey.defaultColors, 0, array, 0, 13);
                }
                else if (nextToken2.compareToIgnoreCase("Ns") == 0) {
                    if (stringTokenizer.hasMoreTokens()) {
                        // Maps Ns into slot 12, and the result falls as Ns grows: Ns 0 gives
                        // 0.961, Ns 100 gives 0.609 and Ns 400 gives -0.133. A negative Ns yields
                        // NaN.
                        array[12] = 1.0f - ((float)Math.pow((float)Math.sqrt(Float.valueOf(stringTokenizer.nextToken())) / 20.0f * 10.0f + 2.0f, 2.0) + 1.0f) / 128.0f;
                    }
                }
                else if (nextToken2.compareToIgnoreCase("Ka") == 0) {
                    // One value sets a gray, so "Ka 0.5" gives 0.5 for all three. With two values,
                    // the third copies the first.
                    if (stringTokenizer.hasMoreTokens()) {
                        array[0] = Float.valueOf(stringTokenizer.nextToken());
                    }
                    if (stringTokenizer.hasMoreTokens()) {
                        array[1] = Float.valueOf(stringTokenizer.nextToken());
                    }
                    else {
                        array[1] = array[0];
                    }
                    if (stringTokenizer.hasMoreTokens()) {
                        array[2] = Float.valueOf(stringTokenizer.nextToken());
                    }
                    else {
                        array[2] = array[0];
                    }
                }
                else if (nextToken2.compareToIgnoreCase("Kd") == 0) {
                    if (stringTokenizer.hasMoreTokens()) {
                        array[4] = Float.valueOf(stringTokenizer.nextToken());
                    }
                    if (stringTokenizer.hasMoreTokens()) {
                        array[5] = Float.valueOf(stringTokenizer.nextToken());
                    }
                    else {
                        array[5] = array[4];
                    }
                    if (stringTokenizer.hasMoreTokens()) {
                        array[6] = Float.valueOf(stringTokenizer.nextToken());
                    }
                    else {
                        array[6] = array[4];
                    }
                }
                else if (nextToken2.compareToIgnoreCase("Ks") == 0) {
                    if (stringTokenizer.hasMoreTokens()) {
                        array[8] = Float.valueOf(stringTokenizer.nextToken());
                    }
                    if (stringTokenizer.hasMoreTokens()) {
                        array[9] = Float.valueOf(stringTokenizer.nextToken());
                    }
                    else {
                        array[9] = array[8];
                    }
                    if (stringTokenizer.hasMoreTokens()) {
                        array[10] = Float.valueOf(stringTokenizer.nextToken());
                    }
                    else {
                        array[10] = array[8];
                    }
                }
                else {
                    // Only "d" with a value remains here, and it sets ambient alpha. Unknown
                    // keywords are skipped.
                    if (nextToken2.compareToIgnoreCase("d") != 0 || !stringTokenizer.hasMoreTokens()) {
                        continue;
                    }
                    array[3] = Float.valueOf(stringTokenizer.nextToken());
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
        // Flush the last material, since no following newmtl closed it.
        if (nextToken != null) {
            sceneSink.getOrAddMaterial(nextToken, array, 0, 4, 8, 12);
        }
        return 1;
    }
}
