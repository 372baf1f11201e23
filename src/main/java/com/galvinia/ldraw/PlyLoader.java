package com.galvinia.ldraw;

import com.galvinia.util.io.BinaryReader;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * Reads PLY headers and bodies in ascii or either binary byte order, and sends vertices and faces
 * to the sink.
 */
public class PlyLoader
{
    /**
     * Type codes 1 to 8 index these tables, and code 0 means unknown.
     */
    static final String[] plyTypeNames = {
            "invalid", "int8", "int16", "int32", "uint8", "uint16",
            "uint32", "float32", "float64"
    };
    static final String[] cTypeNames = {
            "invalid", "char", "short", "int", "uchar", "ushort",
            "uint", "float", "double"
    };
    /**
     * Byte width of each type code, in the same order.
     */
    static final int[] typeSizes = {0, 1, 2, 4, 1, 2, 4, 4, 8};

    /**
     * Returns 0 on a missing or wrong first line, and 1 otherwise, including when the sink stops
     * it. Parse and I/O errors propagate as exceptions.
     */
    public static final int loadPly(final InputStream inputStream, final SceneSink sceneSink) throws IOException {
        final BinaryReader binaryReader = new BinaryReader(inputStream);
        // 1 = ascii, 2 = binary big endian, 3 = binary little endian
        int n = 0;
        PlyElement element = null;
        PlyElement elementList = null;
        // The first line must equal "ply" exactly.
        final String line = binaryReader.readLine();
        if (line == null) {
            return 0;
        }
        if (line.compareTo("ply") != 0) {
            return 0;
        }
        PlyProperty vertexIndices = null;
        while (true) {
            final String line2 = binaryReader.readLine();
            if (line2 == null) {
                break;
            }
            final StringTokenizer stringTokenizer = new StringTokenizer(line2, " \t\n\r");
            if (!stringTokenizer.hasMoreTokens()) {
                continue;
            }
            final String nextToken = stringTokenizer.nextToken();
            // An unrecognized format word leaves n at 0, which the body then reads as binary
            // little endian.
            if (nextToken.compareTo("format") == 0) {
                if (!stringTokenizer.hasMoreElements()) {
                    return 0;
                }
                final String nextToken2 = stringTokenizer.nextToken();
                if (nextToken2.compareTo("ascii") == 0) {
                    n = 1;
                }
                else if (nextToken2.compareTo("binary_big_endian") == 0) {
                    n = 2;
                }
                else if (nextToken2.compareTo("binary_little_endian") == 0) {
                    n = 3;
                }
                // format version
                stringTokenizer.nextToken();
            }
            else if (nextToken.compareTo("element") == 0) {
                String nextToken3;
                if (stringTokenizer.hasMoreTokens()) {
                    nextToken3 = stringTokenizer.nextToken();
                }
                else {
                    nextToken3 = null;
                }
                // An element line without a count creates nothing, so later property lines attach
                // to the previous element.
                if (stringTokenizer.hasMoreTokens()) {
                    element = new PlyElement();
                    element.name = nextToken3;
                    element.count = Integer.valueOf(stringTokenizer.nextToken());
                    element.next = elementList;
                    elementList = element;
                }
            }
            else if (nextToken.compareTo("property") == 0) {
                String s = null;
                String s2 = null;
                final String nextToken4 = stringTokenizer.nextToken();
                if (stringTokenizer.hasMoreTokens()) {
                    s = stringTokenizer.nextToken();
                }
                if (stringTokenizer.hasMoreTokens()) {
                    s2 = stringTokenizer.nextToken();
                }
                String s3;
                if (stringTokenizer.hasMoreTokens()) {
                    s3 = stringTokenizer.nextToken();
                }
                else {
                    s3 = null;
                }
                if (nextToken4 != null && element != null) {
                    final PlyProperty property = new PlyProperty();
                    // "property list uchar int vertex_indices" gives countType 4 and valueType 3.
                    if (nextToken4.compareTo("list") == 0) {
                        property.countType = plyTypeCode(s);
                        property.valueType = plyTypeCode(s2);
                        property.name = s3;
                        property.kind = 1;
                    }
                    else if (nextToken4.compareTo("string") == 0) {
                        property.countType = 1;
                        property.valueType = 1;
                        property.name = s;
                        property.kind = 2;
                    }
                    else {
                        // "property float x" gives valueType 7 with the name x.
                        property.valueType = plyTypeCode(nextToken4);
                        property.name = s;
                        property.kind = 0;
                    }
                    // Only the last property with this name is kept, whichever element holds it.
                    if (property.name.compareTo("vertex_indices") == 0) {
                        vertexIndices = property;
                    }
                    // Prepending reverses the order, and the loops below restore file order.
                    property.next = element.firstProperty;
                    element.firstProperty = property;
                }
            }
            else if (nextToken.compareTo("end_header") == 0) {
                break;
            }
        }
        // elements were collected in reverse order
        PlyElement firstElement = null;
        // Body rows follow the header order of elements, so the list must be back in file order.
        while (elementList != null) {
            final PlyElement next = elementList.next;
            elementList.next = firstElement;
            firstElement = elementList;
            elementList = next;
        }
        // These are one-slot out-parameters. array holds the integer view of a value, and array2
        // or array3 holds its floating view.
        final long[] array = new long[1];
        final double[] array2 = new double[1];
        final float[] array3 = new float[1];
        // Up to 256 scalar values per row and 256 list entries are kept. Further ones are read and
        // dropped.
        final float[] array4 = new float[256];
        final int[] array5 = new int[256];
        // A nonzero n4 means binary, and a nonzero n5 means big endian.
        final int n4 = (n != 1) ? 1 : 0;
        final int n5 = (n == 2) ? 1 : 0;
        BufferedReader bufferedReader;
        if (n4 == 0) {
            // ASCII bodies are read through a separate reader over the same stream.
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        }
        else {
            bufferedReader = null;
        }
        for (PlyElement plyElement = firstElement; plyElement != null; plyElement = plyElement.next) {
            // properties were collected in reverse order
            int n6 = 0;
            PlyProperty reversed = null;
            // n6 counts the element's properties while they are reversed.
            while (plyElement.firstProperty != null) {
                final PlyProperty next = plyElement.firstProperty.next;
                plyElement.firstProperty.next = reversed;
                reversed = plyElement.firstProperty;
                plyElement.firstProperty = next;
                ++n6;
            }
            plyElement.firstProperty = reversed;
            final int count = plyElement.count;
            // Only elements named exactly "vertex" and "face" are sent to the sink.
            final int n7 = (plyElement.name.compareTo("vertex") == 0) ? 1 : 0;
            final int n8 = (plyElement.name.compareTo("face") == 0) ? 1 : 0;
            // The vertex count is announced before any vertex is read. A negative reply ends
            // loading with 1.
            if (n7 != 0 && sceneSink.setVertexCount((Object)null, count) < 0) {
                return 1;
            }
            if (n4 == 0) {
                if (n8 != 0) {
                    for (int n9 = 0; n9 < count; ++n9) {
                        final String line3 = bufferedReader.readLine();
                        if (line3 == null) {
                            break;
                        }
                        final StringTokenizer stringTokenizer2 = new StringTokenizer(line3, " \t\n\r");
                        // Fast path for when the face's first property is vertex_indices. The
                        // tokens are a count, then indices read as ints, and anything after them
                        // is ignored. Faces with fewer than 3 indices are sent too.
                        if (plyElement.firstProperty == vertexIndices) {
                            final int n10 = Integer.valueOf(stringTokenizer2.nextToken());
                            for (int i = 0; i < n10; ++i) {
                                final int index = Integer.valueOf(stringTokenizer2.nextToken());
                                if (i < array5.length) {
                                    array5[i] = index;
                                }
                            }
                            sceneSink.addFaceIndices((Object)null, array5, 0, Math.min(n10, array5.length));
                        }
                        else {
                            int n12 = 0;
                            // Properties are consumed in file order. Each scalar or string takes
                            // one token, and each list takes a count plus its entries.
                            for (PlyProperty plyProperty = plyElement.firstProperty; plyProperty != null; plyProperty = plyProperty.next) {
                                if (plyProperty.kind == 1) {
                                    parseAsciiValue(stringTokenizer2.nextToken(), plyProperty.countType, array, array3);
                                    final int n11 = (int)array[0];
                                    for (int j = 0; j < n11; ++j) {
                                        parseAsciiValue(stringTokenizer2.nextToken(), plyProperty.valueType, array, array3);
                                        if (j < array5.length) {
                                            array5[j] = (int)array[0];
                                        }
                                    }
                                    // Only a vertex_indices list with at least 3 entries becomes a
                                    // face. The count passed is capped at 256.
                                    if (n11 >= 3 && plyProperty == vertexIndices) {
                                        sceneSink.addFaceIndices((Object)null, array5, 0, Math.min(n11, array5.length));
                                    }
                                }
                                else if (plyProperty.kind == 2) {
                                    stringTokenizer2.nextToken();
                                }
                                else {
                                    parseAsciiValue(stringTokenizer2.nextToken(), plyProperty.valueType, array, array3);
                                    if (n12 < array4.length) {
                                        array4[n12] = array3[0];
                                    }
                                    ++n12;
                                }
                            }
                        }
                    }
                    continue;
                }
                if (n7 != 0) {
                    for (int n13 = 0; n13 < count; ++n13) {
                        final String line4 = bufferedReader.readLine();
                        if (line4 == null) {
                            break;
                        }
                        final StringTokenizer stringTokenizer3 = new StringTokenizer(line4, " \t\n\r");
                        // With 3 to 5 properties, the first three tokens are read as x, y, z
                        // floats whatever their declared types, and the rest are ignored.
                        if (n6 < 3 || n6 >= 6) {
                            int n14 = 0;
                            for (PlyProperty plyProperty3 = plyElement.firstProperty; plyProperty3 != null; plyProperty3 = plyProperty3.next) {
                                if (plyProperty3.kind == 1) {
                                    parseAsciiValue(stringTokenizer3.nextToken(), plyProperty3.countType, array, array3);
                                    final int n15 = (int)array[0];
                                    for (int n16 = 0; n16 < n15; ++n16) {
                                        parseAsciiValue(stringTokenizer3.nextToken(), plyProperty3.valueType, array, array3);
                                        if (n16 < array5.length) {
                                            array5[n16] = (int)array[0];
                                        }
                                    }
                                    if (n15 >= 3 && plyProperty3 == vertexIndices) {
                                        sceneSink.addFaceIndices((Object)null, array5, 0, Math.min(n15, array5.length));
                                    }
                                }
                                else if (plyProperty3.kind == 2) {
                                    stringTokenizer3.nextToken();
                                }
                                else {
                                    parseAsciiValue(stringTokenizer3.nextToken(), plyProperty3.valueType, array, array3);
                                    if (n14 < array4.length) {
                                        array4[n14] = array3[0];
                                    }
                                    ++n14;
                                }
                            }
                            // Scalars map by position, not by name, so the first three set the
                            // position.
                            if (n14 >= 3) {
                                sceneSink.setVertex((Object)null, n13, array4[0], array4[1], array4[2]);
                            }
                            // Scalars 3 to 5 are divided by 255, so "1 2 3 255 128 0" gives (1.0,
                            // 0.502, 0.0).
                            if (n14 >= 6) {
                                sceneSink.setVertexColor((Object)null, n13, array4[3] / 255.0f, array4[4] / 255.0f, array4[5] / 255.0f);
                            }
                        }
                        else {
                            array4[0] = Float.valueOf(stringTokenizer3.nextToken());
                            array4[1] = Float.valueOf(stringTokenizer3.nextToken());
                            array4[2] = Float.valueOf(stringTokenizer3.nextToken());
                            sceneSink.setVertex((Object)null, n13, array4[0], array4[1], array4[2]);
                        }
                    }
                }
                else {
                    // Rows of other elements are read and dropped, so later rows stay in place.
                    for (int n13 = 0; n13 < count; ++n13) {
                        bufferedReader.readLine();
                    }
                }
            }
            else {
                for (int n17 = 0; n17 < count; ++n17) {
                    int n18 = 0;
                    // n4 is always nonzero here, so only n5 picks the byte order. Elements other
                    // than vertex and face are still read, which keeps the stream aligned.
                    if (n4 != 0 && n5 != 0) {
                        for (PlyProperty plyProperty4 = plyElement.firstProperty; plyProperty4 != null; plyProperty4 = plyProperty4.next) {
                            if (plyProperty4.kind == 1) {
                                readBigEndianValue(binaryReader, plyProperty4.countType, array, array2);
                                final int n19 = (int)array[0];
                                for (int n20 = 0; n20 < n19; ++n20) {
                                    readBigEndianValue(binaryReader, plyProperty4.valueType, array, array2);
                                    if (n20 < array5.length) {
                                        array5[n20] = (int)array[0];
                                    }
                                }
                                // Lists outside the face element are read but not sent.
                                if (n8 != 0 && n19 >= 3 && plyProperty4 == vertexIndices) {
                                    sceneSink.addFaceIndices((Object)null, array5, 0, Math.min(n19, array5.length));
                                }
                            }
                            else if (plyProperty4.kind == 2) {
                                // string: int32 length followed by the bytes
                                readBigEndianValue(binaryReader, 3, array, array2);
                                binaryReader.skip(array[0]);
                            }
                            else {
                                readBigEndianValue(binaryReader, plyProperty4.valueType, array, array2);
                                if (n18 < array4.length) {
                                    array4[n18] = (float)array2[0];
                                }
                                ++n18;
                            }
                        }
                    }
                    else if (n4 != 0 && n5 == 0) {
                        for (PlyProperty plyProperty5 = plyElement.firstProperty; plyProperty5 != null; plyProperty5 = plyProperty5.next) {
                            if (plyProperty5.kind == 1) {
                                readLittleEndianValue(binaryReader, plyProperty5.countType, array, array2);
                                final int n21 = (int)array[0];
                                for (int n22 = 0; n22 < n21; ++n22) {
                                    readLittleEndianValue(binaryReader, plyProperty5.valueType, array, array2);
                                    if (n22 < array5.length) {
                                        array5[n22] = (int)array[0];
                                    }
                                }
                                if (n8 != 0 && n21 >= 3 && plyProperty5 == vertexIndices) {
                                    sceneSink.addFaceIndices((Object)null, array5, 0, Math.min(n21, array5.length));
                                }
                            }
                            else if (plyProperty5.kind == 2) {
                                // string: int32 length followed by the bytes
                                readLittleEndianValue(binaryReader, 3, array, array2);
                                binaryReader.skip(array[0]);
                            }
                            else {
                                readLittleEndianValue(binaryReader, plyProperty5.valueType, array, array2);
                                if (n18 < array4.length) {
                                    array4[n18] = (float)array2[0];
                                }
                                ++n18;
                            }
                        }
                    }
                    // Uses the same positional mapping as the ascii path: the first three scalars,
                    // then three more divided by 255.
                    if (n7 != 0 && n18 >= 3) {
                        sceneSink.setVertex((Object)null, n17, array4[0], array4[1], array4[2]);
                    }
                    if (n7 != 0 && n18 >= 6) {
                        sceneSink.setVertexColor((Object)null, n17, array4[3] / 255.0f, array4[4] / 255.0f, array4[5] / 255.0f);
                    }
                }
            }
        }
        return 1;
    }
    
    /**
     * Accepts either PLY or C type names, so "uint8" and "uchar" both give 4. Unknown names give
     * 0, and s must be non-null.
     */
    static final int plyTypeCode(final String s) {
        for (int i = 1; i < 9; ++i) {
            if (s.compareTo(PlyLoader.plyTypeNames[i]) == 0) {
                return i;
            }
        }
        for (int j = 1; j < 9; ++j) {
            if (s.compareTo(PlyLoader.cTypeNames[j]) == 0) {
                return j;
            }
        }
        return 0;
    }
    
    /**
     * Reads one big-endian value of type n. array[0] gets the integer view and array2[0] the
     * floating one. Floating types are truncated, so 2.75 gives 2. Code 0 reads nothing and leaves
     * both slots as they were.
     */
    static final void readBigEndianValue(final BinaryReader binaryReader, final int n, final long[] array, final double[] array2) throws IOException {
        switch (n) {
            // The four bytes are float bits, not an integer value.
            case 7: {
                array[0] = binaryReader.readIntBE();
                array2[0] = Float.intBitsToFloat((int)array[0]);
                array[0] = (long)array2[0];
                break;
            }
            case 2:
            case 5: {
                int n2;
                if (n == 5) {
                    n2 = binaryReader.readShortBEAsInt() & 0xFFFF;
                }
                else {
                    n2 = binaryReader.readShortBE();
                }
                array2[0] = (double)(array[0] = n2);
                break;
            }
            case 8: {
                array[0] = binaryReader.readLongBE();
                array2[0] = Double.longBitsToDouble(array[0]);
                array[0] = (long)array2[0];
                break;
            }
            case 3:
            case 6: {
                int n3;
                if (n == 6) {
                    n3 = binaryReader.readIntBE();
                }
                else {
                    n3 = binaryReader.readIntBE();
                }
                array2[0] = (double)(array[0] = n3);
                break;
            }
            // Code 1 sign-extends the byte, and code 4 gives 0 to 255.
            case 1:
            case 4: {
                int n4;
                if (n == 1) {
                    n4 = binaryReader.readByte();
                }
                else {
                    n4 = binaryReader.readUnsignedByte();
                }
                array2[0] = (double)(array[0] = n4);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Floating types parse as float, so "2.9" gives 2 in array[0]. Other types parse as long, so
     * "3.0" throws NumberFormatException.
     */
    static final void parseAsciiValue(final String s, final int n, final long[] array, final float[] array2) {
        if (n == 7 || n == 8) {
            array2[0] = Float.valueOf(s);
            array[0] = (long)array2[0];
        }
        else {
            array[0] = Long.valueOf(s);
            array2[0] = (float)array[0];
        }
    }
    
    /**
     * Little-endian counterpart of readBigEndianValue, with the same out-parameter rules.
     */
    static final void readLittleEndianValue(final BinaryReader binaryReader, final int n, final long[] array, final double[] array2) throws IOException {
        switch (n) {
            case 2:
            case 5: {
                int n2;
                if (n == 5) {
                    n2 = binaryReader.readUnsignedShortLE();
                }
                else {
                    n2 = binaryReader.readShortLE();
                }
                array2[0] = (double)(array[0] = n2);
                break;
            }
            case 8: {
                array[0] = binaryReader.readLongLE();
                array2[0] = Double.longBitsToDouble(array[0]);
                array[0] = (long)array2[0];
                break;
            }
            case 3:
            case 6: {
                int n3;
                if (n == 6) {
                    n3 = binaryReader.readIntLE();
                }
                else {
                    n3 = binaryReader.readIntLE();
                }
                array2[0] = (double)(array[0] = n3);
                break;
            }
            // The four bytes are float bits, and the value is truncated into array[0].
            case 7: {
                array[0] = binaryReader.readIntLE();
                array2[0] = Float.intBitsToFloat((int)array[0]);
                array[0] = (long)array2[0];
                break;
            }
            case 1:
            case 4: {
                int n4;
                if (n == 1) {
                    n4 = binaryReader.readByte();
                }
                else {
                    n4 = binaryReader.readUnsignedByte();
                }
                array2[0] = (double)(array[0] = n4);
                break;
            }
            default: {
                break;
            }
        }
    }
}
