package com.galvinia.ldraw;

import com.galvinia.util.io.BinaryReader;
import java.io.InputStream;
import java.util.StringTokenizer;

public final class ObjLoader
{
    /**
     * Reads OBJ text line by line into the sink. Returns 1 at end of input and 0 on any exception.
     * The last object or group gets no endObject.
     */
    public static final int loadObj(final InputStream inputStream, final int n, final SceneSink sceneSink) {
        int n2 = 0;
        int n3 = 0;
        float[] array = new float[3];
        Object o = null;
        String nextToken = null;
        String groupName = null;
        final int[] array2 = new int[128];
        final BinaryReader binaryReader = new BinaryReader(inputStream);
        try {
            int n4 = 0;
            while (true) {
                final String line = binaryReader.readLine();
                if (line == null) {
                    return 1;
                }
                final String trim = line.trim();
                if (trim.length() == 0 || trim.charAt(0) == '#' || trim.charAt(0) == '$') {
                    continue;
                }
                final StringTokenizer stringTokenizer = new StringTokenizer(trim);
                // The trimmed line is non-empty, so a first token always exists. Keywords match
                // case-insensitively.
                final String upperCase = stringTokenizer.nextToken().toUpperCase();
                // Any keyword starting with F counts as a face line.
                if (upperCase.charAt(0) == 'F') {
                    int n5 = 0;
                    while (n5 < array2.length && stringTokenizer.hasMoreTokens()) {
                        String substring;
                        final String s = substring = stringTokenizer.nextToken();
                        // Only the vertex part of "v/vt/vn" is used, so "7/2/3" reads as 7.
                        final int index = s.indexOf(47);
                        if (index >= 0) {
                            substring = s.substring(0, index);
                        }
                        int intValue;
                        // With 4 vertices loaded, "-1" maps to 3 and "2" maps to 1. A positive
                        // index at or past the loaded count moves n3 to n2 and is rebased by it.
                        if ((intValue = Integer.valueOf(substring)) < 0) {
                            intValue += n2 / 3;
                        }
                        else {
                            --intValue;
                            if (intValue >= n2 / 3) {
                                n3 = n2;
                            }
                            if (intValue >= n3 / 3) {
                                intValue -= n3 / 3;
                            }
                        }
                        int n6;
                        // The index is clamped into the loaded range. With no vertices loaded yet,
                        // the result is -1.
                        if ((n6 = intValue) < 0) {
                            n6 = 0;
                        }
                        if (n6 >= n2 / 3) {
                            n6 = n2 / 3 - 1;
                        }
                        array2[n5] = n6;
                        ++n5;
                    }
                    // Once a face arrives with no usemtl material, later g lines are ignored.
                    if (o == null) {
                        n4 = 1;
                    }
                    sceneSink.addFaceGroup(null, o, array2, 0, n5);
                }
                else if (upperCase.charAt(0) == 'V' && upperCase.length() == 1) {
                    // The coordinate array is reused, so a short "v 1 2" after "v 4 5 6" gives (1,
                    // 2, 6).
                    if (stringTokenizer.hasMoreTokens()) {
                        array[0] = Float.valueOf(stringTokenizer.nextToken());
                    }
                    if (stringTokenizer.hasMoreTokens()) {
                        array[1] = Float.valueOf(stringTokenizer.nextToken());
                    }
                    if (stringTokenizer.hasMoreTokens()) {
                        array[2] = Float.valueOf(stringTokenizer.nextToken());
                    }
                    // n2 counts floats, three per vertex, so n2 / 3 is this vertex's index.
                    sceneSink.setVertex(null, n2 / 3, array[0], array[1], array[2]);
                    n2 += 3;
                }
                else if (upperCase.startsWith("USEMTL")) {
                    if (stringTokenizer.hasMoreTokens()) {
                        o = sceneSink.findMaterial(stringTokenizer.nextToken("").trim());
                    }
                }
                else if (upperCase.charAt(0) == 'O' && upperCase.length() == 1) {
                    // A bare o line reopens under the previous name, or under null before any name
                    // is seen.
                    if (nextToken != null) {
                        sceneSink.endObject(nextToken);
                    }
                    if (stringTokenizer.hasMoreTokens()) {
                        nextToken = stringTokenizer.nextToken("").trim();
                    }
                    sceneSink.beginObject(nextToken);
                }
                else if (upperCase.charAt(0) == 'G' && upperCase.length() == 1) {
                    if (n4 == 0) {
                        if (groupName != null) {
                            sceneSink.endObject(groupName);
                        }
                        if (stringTokenizer.hasMoreTokens()) {
                            groupName = stringTokenizer.nextToken("").trim();
                        }
                        sceneSink.beginObject(groupName);
                    }
                }
                else {
                    // mtllib hands the rest of the line to addPart. vt, vn and unknown
                    // keywords are skipped.
                    if (!upperCase.startsWith("MTLLIB") || !stringTokenizer.hasMoreTokens()) {
                        continue;
                    }
                    sceneSink.addPart(null, null, null, stringTokenizer.nextToken("").trim());
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }
}
