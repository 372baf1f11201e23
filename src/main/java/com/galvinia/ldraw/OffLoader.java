package com.galvinia.ldraw;

import com.galvinia.util.io.BinaryReader;
import java.io.InputStream;
import java.util.StringTokenizer;

public class OffLoader
{
    /**
     * Reads an OFF mesh: the header, the vertex and face counts, then vertices and faces. Returns
     * 0 on a bad header or any exception, and 1 otherwise, even when the sink stops it early.
     */
    public static int loadOff(final InputStream inputStream, final int n, final SceneSink sceneSink) {
        final int[] array = new int[128];
        final BinaryReader binaryReader = new BinaryReader(inputStream);
        try {
            String line;
            do {
                line = binaryReader.readLine();
                if (line == null) {
                    break;
                }
                line = line.trim();
            } while (line.length() == 0 || line.charAt(0) == '#');
            // The header must be exactly "OFF", so case and variants matter.
            if (line.compareTo("OFF") != 0) {
                return 0;
            }
            String line2;
            do {
                line2 = binaryReader.readLine();
                if (line2 == null) {
                    break;
                }
                line2 = line2.trim();
            } while (line2.length() == 0 || line2.charAt(0) == '#');
            // Takes the vertex count, then the face count. A third count is ignored, and a missing
            // one reads as 0.
            final StringTokenizer stringTokenizer = new StringTokenizer(line2);
            int intValue;
            if (stringTokenizer.hasMoreTokens()) {
                intValue = Integer.valueOf(stringTokenizer.nextToken());
            }
            else {
                intValue = 0;
            }
            int intValue2;
            if (stringTokenizer.hasMoreTokens()) {
                intValue2 = Integer.valueOf(stringTokenizer.nextToken());
            }
            else {
                intValue2 = 0;
            }
            // An empty mesh ends with success before the sink sees anything.
            if (intValue == 0 || intValue2 == 0) {
                return 1;
            }
            if (sceneSink.setVertexCount(null, intValue) < 0) {
                return 1;
            }
            int n2 = 0;
            int i = 0;
            // Blank and comment lines don't advance i, so exactly intValue vertex lines are
            // consumed unless input ends first.
            while (i < intValue) {
                final String line3 = binaryReader.readLine();
                if (line3 == null) {
                    break;
                }
                final StringTokenizer stringTokenizer2 = new StringTokenizer(line3);
                if (!stringTokenizer2.hasMoreTokens()) {
                    continue;
                }
                final String nextToken = stringTokenizer2.nextToken();
                if (nextToken.charAt(0) == '#') {
                    continue;
                }
                final float floatValue = Float.valueOf(nextToken);
                float floatValue2 = 0.0f;
                float floatValue3 = 0.0f;
                // Missing y or z default to 0, and extra tokens are ignored.
                if (stringTokenizer2.hasMoreTokens()) {
                    floatValue2 = Float.valueOf(stringTokenizer2.nextToken());
                }
                if (stringTokenizer2.hasMoreTokens()) {
                    floatValue3 = Float.valueOf(stringTokenizer2.nextToken());
                }
                final int n3 = n2 + 1;
                if (sceneSink.setVertex(null, n2, floatValue, floatValue2, floatValue3) < 0) {
                    return 1;
                }
                ++i;
                n2 = n3;
            }
            int n4 = 0;
            while (n4 < intValue2) {
                final String line4 = binaryReader.readLine();
                if (line4 == null) {
                    break;
                }
                final StringTokenizer stringTokenizer3 = new StringTokenizer(line4);
                if (!stringTokenizer3.hasMoreTokens()) {
                    continue;
                }
                final String nextToken2 = stringTokenizer3.nextToken();
                if (nextToken2.charAt(0) == '#') {
                    continue;
                }
                // The first token is the face's vertex count, so "3 0 1 2" sends indices 0, 1, 2.
                // At most 128 indices are kept, and fewer if the line runs short.
                final int intValue3 = Integer.valueOf(nextToken2);
                int n5 = 0;
                while (n5 < intValue3 && n5 < array.length && stringTokenizer3.hasMoreTokens()) {
                    array[n5] = Integer.valueOf(stringTokenizer3.nextToken());
                    ++n5;
                }
                if (sceneSink.addFaceIndices(null, array, 0, n5) < 0) {
                    return 1;
                }
                ++n4;
            }
            return 1;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }
}
