package com.galvinia.ldraw;

import com.galvinia.util.io.BinaryReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.StringTokenizer;

/**
 * Reads binary and ASCII STL into the sink's root vertex store: the three corners of each facet,
 * then the facet as an indexed triangle, as OffLoader sends its faces. Facet normals are not used.
 */
public final class StlLoader
{
    /**
     * Loads the file when its first 84 bytes tell binary from ASCII. A binary header that starts
     * with "solid" is doubtful: then, and for a file that is no STL, it returns 0 having sent
     * nothing, and the caller reopens the file for loadStl. Otherwise returns 1.
     */
    public static int tryLoadStl(final InputStream inputStream, final int n, final SceneSink sceneSink) {
        return loadStl(inputStream, sceneSink, false);
    }

    /**
     * Loads binary or ASCII STL. A doubtful header is settled by reading the whole file: it is
     * binary when 50 bytes a facet follow the header, as its count says. Returns 0 for a file that
     * is no STL, else 1, even when the sink stops it early or the file ends short.
     */
    public static int loadStl(final InputStream inputStream, final int n, final SceneSink sceneSink) {
        return loadStl(inputStream, sceneSink, true);
    }

    static int loadStl(InputStream inputStream, final SceneSink sceneSink, final boolean settle) {
        final byte[] header = new byte[84];
        final float[] values = new float[12];
        final int[] indices = new int[3];
        int status = 0;
        try {
            int length = 0;
            int read;
            while (length < 84 && (read = inputStream.read(header, length, 84 - length)) > 0) {
                length += read;
            }
            // A header of text only is ASCII: as a binary count, its last four bytes would give
            // more than 150 million facets.
            boolean text = true;
            for (int i = 0; i < length; ++i) {
                if (header[i] >= 0 && header[i] < 32 && "\t\n\r\f".indexOf(header[i]) < 0) {
                    text = false;
                }
            }
            final int count = (header[80] & 0xFF) | (header[81] & 0xFF) << 8 | (header[82] & 0xFF) << 16 | header[83] << 24;
            if (!text) {
                if (length < 84) {
                    return 0;
                }
                if (new String(header, 0, 5, "US-ASCII").equals("solid")) {
                    if (!settle) {
                        return 0;
                    }
                    final ByteArrayOutputStream rest = new ByteArrayOutputStream();
                    final byte[] buffer = new byte[8192];
                    while ((read = inputStream.read(buffer)) > 0) {
                        rest.write(buffer, 0, read);
                    }
                    text = rest.size() != 50L * count;
                    inputStream = new ByteArrayInputStream(rest.toByteArray());
                }
            }
            status = 1;
            if (text) {
                final BinaryReader binaryReader = new BinaryReader(new SequenceInputStream(new ByteArrayInputStream(header, 0, length), inputStream));
                int vertex = 0;
                int corner = 0;
                String line;
                while ((line = binaryReader.readLine()) != null) {
                    final StringTokenizer stringTokenizer = new StringTokenizer(line);
                    if (!stringTokenizer.hasMoreTokens()) {
                        continue;
                    }
                    final String keyword = stringTokenizer.nextToken();
                    if (keyword.equalsIgnoreCase("vertex") && corner < 3) {
                        for (int k = 0; k < 3; ++k) {
                            values[3 + corner * 3 + k] = Float.valueOf(stringTokenizer.nextToken());
                        }
                        ++corner;
                    }
                    else if (keyword.equalsIgnoreCase("endloop")) {
                        // Only a loop of three corners is a facet.
                        if (corner == 3) {
                            if (sendFacet(sceneSink, values, indices, vertex) < 0) {
                                return 1;
                            }
                            vertex += 3;
                        }
                        corner = 0;
                    }
                }
                return 1;
            }
            if (sceneSink.setVertexCount(null, 3 * count) < 0) {
                return 1;
            }
            final BinaryReader binaryReader = new BinaryReader(inputStream);
            // Each facet: the normal, three corners and a 16-bit attribute.
            for (int i = 0; i < count; ++i) {
                for (int k = 0; k < 12; ++k) {
                    values[k] = binaryReader.readFloat();
                }
                binaryReader.readUnsignedShortLE();
                if (sendFacet(sceneSink, values, indices, 3 * i) < 0) {
                    break;
                }
            }
            return 1;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return status;
        }
    }

    /**
     * Sends the corners at values[3..11] as root vertices first to first + 2, then the triangle.
     */
    static int sendFacet(final SceneSink sceneSink, final float[] values, final int[] indices, final int first) {
        for (int k = 0; k < 3; ++k) {
            indices[k] = first + k;
            if (sceneSink.setVertex(null, first + k, values[3 + k * 3], values[4 + k * 3], values[5 + k * 3]) < 0) {
                return -1;
            }
        }
        return sceneSink.addFaceIndices(null, indices, 0, 3);
    }
}
