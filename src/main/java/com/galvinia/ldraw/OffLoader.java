/*
 * Loads an OFF mesh. It checks the OFF header, reads the vertex and face counts, then reads that
 * many vertex lines and face lines in order and feeds them to sceneSink. Blank lines and lines
 * starting with # are skipped at every stage. Returns 0 for a wrong header or any exception.
 * Returns 1 otherwise, including when a count is zero or a sceneSink call answers negative.
 */
package com.galvinia.ldraw;

import com.galvinia.util.io.BinaryReader;
import java.io.InputStream;
import java.util.StringTokenizer;

public class OffLoader
{
    public static int loadOff(final InputStream inputStream, final int n, final SceneSink sceneSink) {
        final int[] indices = new int[128];
        final BinaryReader binaryReader = new BinaryReader(inputStream);
        try {
            String line;
            // Skips leading blank and # lines. If input ends first, line is null, the compareTo
            // below throws, and the catch turns that into 0.
            do {
                line = binaryReader.readLine();
                if (line == null) {
                    break;
                }
                line = line.trim();
            } while (line.length() == 0 || line.charAt(0) == '#');
            // After trimming, the header must be exactly OFF; COFF, or an OFF line that also
            // carries the counts, returns 0.
            if (line.compareTo("OFF") != 0) {
                return 0;
            }
            String countsLine;
            // Same skip loop for the counts line. Its first two tokens are the vertex and face
            // counts, and any further tokens are ignored.
            do {
                countsLine = binaryReader.readLine();
                if (countsLine == null) {
                    break;
                }
                countsLine = countsLine.trim();
            } while (countsLine.length() == 0 || countsLine.charAt(0) == '#');
            final StringTokenizer stringTokenizer = new StringTokenizer(countsLine);
            int vertexCount;
            if (stringTokenizer.hasMoreTokens()) {
                vertexCount = Integer.valueOf(stringTokenizer.nextToken());
            }
            else {
                vertexCount = 0;
            }
            int faceCount;
            if (stringTokenizer.hasMoreTokens()) {
                faceCount = Integer.valueOf(stringTokenizer.nextToken());
            }
            else {
                faceCount = 0;
            }
            // An empty mesh counts as success: with either count at 0, nothing is sent to
            // sceneSink.
            if (vertexCount == 0 || faceCount == 0) {
                return 1;
            }
            // A negative answer from this or any later sceneSink call stops the load but still
            // returns 1.
            if (sceneSink.setVertexCount(null, vertexCount) < 0) {
                return 1;
            }
            // vertex and i advance together, so vertex is the 0-based index passed to setVertex.
            int vertex = 0;
            int i = 0;
            // Blank and comment lines don't advance i, so exactly vertexCount vertex lines are
            // consumed unless input ends first.
            while (i < vertexCount) {
                final String vertexLine = binaryReader.readLine();
                if (vertexLine == null) {
                    break;
                }
                final StringTokenizer tokens = new StringTokenizer(vertexLine);
                if (!tokens.hasMoreTokens()) {
                    continue;
                }
                final String first = tokens.nextToken();
                // A first token starting with # skips the line. Tokens after the third are never
                // read, so a trailing comment after z does no harm.
                if (first.charAt(0) == '#') {
                    continue;
                }
                final float x = Float.valueOf(first);
                // A missing y or z stays 0, so "1.5" gives (1.5, 0, 0).
                float y = 0.0f;
                float z = 0.0f;
                if (tokens.hasMoreTokens()) {
                    y = Float.valueOf(tokens.nextToken());
                }
                if (tokens.hasMoreTokens()) {
                    z = Float.valueOf(tokens.nextToken());
                }
                if (sceneSink.setVertex(null, vertex, x, y, z) < 0) {
                    return 1;
                }
                ++i;
                ++vertex;
            }
            int face = 0;
            while (face < faceCount) {
                final String faceLine = binaryReader.readLine();
                if (faceLine == null) {
                    break;
                }
                final StringTokenizer tokens = new StringTokenizer(faceLine);
                if (!tokens.hasMoreTokens()) {
                    continue;
                }
                final String first = tokens.nextToken();
                if (first.charAt(0) == '#') {
                    continue;
                }
                // The first token is the corner count. At most 128 indices are read, fewer if the
                // line runs out, and tokens past cornerCount are ignored.
                final int cornerCount = Integer.valueOf(first);
                int count = 0;
                while (count < cornerCount && count < indices.length && tokens.hasMoreTokens()) {
                    // Indices pass through unchanged as 0-based values, so "3 0 1 2" gives corners
                    // 0, 1, 2.
                    indices[count] = Integer.valueOf(tokens.nextToken());
                    ++count;
                }
                // A face line with count 0 still calls addFaceIndices, with an empty range.
                if (sceneSink.addFaceIndices(null, indices, 0, count) < 0) {
                    return 1;
                }
                ++face;
            }
            return 1;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }
}
