/*
 * Loads a PLY mesh in two phases. The header is parsed into a chain of PlyElement records, each
 * holding its PlyProperty chain, and then the body is read element by element in header order.
 * Vertex rows feed setVertex, and setVertexColor when they have six or more scalars;
 * vertex_indices lists feed addFaceIndices; rows of other elements are consumed without output.
 * ASCII bodies are read through a BufferedReader over the raw stream, and binary bodies through
 * binaryReader, using the byte order from the format line. Type codes 1 to 8 index the three
 * parallel tables below.
 */
package com.galvinia.ldraw;

import com.galvinia.util.io.BinaryReader;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class PlyLoader
{
    /**
     * Indexed by type code: 1 int8, 2 int16, 3 int32, 4 uint8, 5 uint16, 6 uint32, 7 float32, 8
     * float64. Index 0 stands for an unknown type.
     */
    static final String[] plyTypeNames = {
            "invalid", "int8", "int16", "int32", "uint8", "uint16",
            "uint32", "float32", "float64"
    };
    /**
     * C spellings for the same codes, so char and int8 both resolve to 1.
     */
    static final String[] cTypeNames = {
            "invalid", "char", "short", "int", "uchar", "ushort",
            "uint", "float", "double"
    };
    /**
     * Byte width per type code, e.g. 4 for code 7, float32.
     */
    static final int[] typeSizes = {0, 1, 2, 4, 1, 2, 4, 4, 8};

    /**
     * Returns 0 only when the first line is missing or not ply, or when a format line has no word.
     * Every other finish, including a negative sceneSink answer, returns 1, while I/O and
     * number-parse errors propagate to the caller.
     */
    public static final int loadPly(final InputStream inputStream, final SceneSink sceneSink) throws IOException {
        final BinaryReader binaryReader = new BinaryReader(inputStream);
        // 1 = ascii, 2 = binary big endian, 3 = binary little endian
        int format = 0;
        // Most recently declared element. Property lines attach to it, and properties seen before
        // any element are dropped.
        PlyElement element = null;
        PlyElement elementList = null;
        final String line = binaryReader.readLine();
        if (line == null) {
            return 0;
        }
        // The first line must equal ply exactly; otherwise nothing more is read.
        if (line.compareTo("ply") != 0) {
            return 0;
        }
        // Holds the last property named vertex_indices in any element. Face lists are recognized
        // by identity with this object, not by name.
        PlyProperty vertexIndices = null;
        while (true) {
            final String headerLine = binaryReader.readLine();
            if (headerLine == null) {
                break;
            }
            final StringTokenizer stringTokenizer = new StringTokenizer(headerLine, " \t\n\r");
            if (!stringTokenizer.hasMoreTokens()) {
                continue;
            }
            final String keyword = stringTokenizer.nextToken();
            // An unrecognized format word leaves format at 0, which the body then reads as binary
            // little endian.
            if (keyword.compareTo("format") == 0) {
                // hasMoreElements is the Enumeration form of hasMoreTokens.
                if (!stringTokenizer.hasMoreElements()) {
                    return 0;
                }
                final String formatName = stringTokenizer.nextToken();
                if (formatName.compareTo("ascii") == 0) {
                    format = 1;
                }
                else if (formatName.compareTo("binary_big_endian") == 0) {
                    format = 2;
                }
                else if (formatName.compareTo("binary_little_endian") == 0) {
                    format = 3;
                }
                // format version
                stringTokenizer.nextToken();
            }
            else if (keyword.compareTo("element") == 0) {
                String elementName;
                if (stringTokenizer.hasMoreTokens()) {
                    elementName = stringTokenizer.nextToken();
                }
                else {
                    elementName = null;
                }
                // An element line without a count creates nothing, so the properties after it
                // attach to the previous element.
                if (stringTokenizer.hasMoreTokens()) {
                    element = new PlyElement();
                    element.name = elementName;
                    // Integer.valueOf throws on a non-numeric count, and loadPly has no catch, so
                    // the NumberFormatException reaches the caller.
                    element.count = Integer.valueOf(stringTokenizer.nextToken());
                    element.next = elementList;
                    elementList = element;
                }
            }
            else if (keyword.compareTo("property") == 0) {
                String s = null;
                String s2 = null;
                // A list line reads as list countType valueType name, a string line as string
                // name, and any other line as type name. s, s2 and s3 hold the tokens after the
                // type, in that order.
                final String propertyType = stringTokenizer.nextToken();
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
                if (propertyType != null && element != null) {
                    final PlyProperty property = new PlyProperty();
                    if (propertyType.compareTo("list") == 0) {
                        // Kind 1 marks a list, e.g. "property list uchar int vertex_indices" gives
                        // countType 4 and valueType 3.
                        property.countType = plyTypeCode(s);
                        property.valueType = plyTypeCode(s2);
                        property.name = s3;
                        property.kind = 1;
                    }
                    else if (propertyType.compareTo("string") == 0) {
                        // Kind 2 marks a string. The body readers skip strings without consulting
                        // these type codes.
                        property.countType = 1;
                        property.valueType = 1;
                        property.name = s;
                        property.kind = 2;
                    }
                    else {
                        // Kind 0 marks a scalar. An unknown type name gives code 0, which the
                        // binary readers treat as zero bytes.
                        property.valueType = plyTypeCode(propertyType);
                        property.name = s;
                        property.kind = 0;
                    }
                    // A property line that ends right after its type leaves name null, and this
                    // compareTo then throws NullPointerException to the caller.
                    if (property.name.compareTo("vertex_indices") == 0) {
                        vertexIndices = property;
                    }
                    property.next = element.firstProperty;
                    element.firstProperty = property;
                }
            }
            else if (keyword.compareTo("end_header") == 0) {
                break;
            }
        }
        // elements were collected in reverse order
        PlyElement firstElement = null;
        while (elementList != null) {
            final PlyElement next = elementList.next;
            elementList.next = firstElement;
            firstElement = elementList;
            elementList = next;
        }
        // These are one-slot out-parameters. intValue holds the integer view of a value, and doubleValue
        // or floatValue holds its floating view.
        final long[] intValue = new long[1];
        final double[] doubleValue = new double[1];
        final float[] floatValue = new float[1];
        // Per-row buffers of 256 entries: scalars takes a row's non-list values in property order,
        // and listValues takes one list's entries. Longer rows are still consumed, and the extra
        // values are dropped.
        final float[] scalars = new float[256];
        final int[] listValues = new int[256];
        // A header with no format line at all also leaves format 0 and is read as binary little
        // endian.
        final int binary = (format != 1) ? 1 : 0;
        final int bigEndian = (format == 2) ? 1 : 0;
        BufferedReader bufferedReader;
        if (binary == 0) {
            // ASCII body rows are read line by line through this reader rather than through
            // binaryReader.
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        }
        else {
            bufferedReader = null;
        }
        for (PlyElement plyElement = firstElement; plyElement != null; plyElement = plyElement.next) {
            // properties were collected in reverse order
            int propertyCount = 0;
            PlyProperty reversed = null;
            // propertyCount counts the element's properties while they are reversed.
            while (plyElement.firstProperty != null) {
                final PlyProperty next = plyElement.firstProperty.next;
                plyElement.firstProperty.next = reversed;
                reversed = plyElement.firstProperty;
                plyElement.firstProperty = next;
                ++propertyCount;
            }
            plyElement.firstProperty = reversed;
            final int count = plyElement.count;
            // Names compare exactly, so an element called Vertex or vertices is not treated as
            // vertices.
            final int isVertex = (plyElement.name.compareTo("vertex") == 0) ? 1 : 0;
            final int isFace = (plyElement.name.compareTo("face") == 0) ? 1 : 0;
            // setVertexCount is called before the first row of the vertex element, and a negative
            // answer ends the load with 1.
            if (isVertex != 0 && sceneSink.setVertexCount(null, count) < 0) {
                return 1;
            }
            if (binary == 0) {
                if (isFace != 0) {
                    for (int row = 0; row < count; ++row) {
                        final String rowText = bufferedReader.readLine();
                        if (rowText == null) {
                            break;
                        }
                        final StringTokenizer tokens = new StringTokenizer(rowText, " \t\n\r");
                        // Fast path: when the face element's first property is vertex_indices,
                        // each row is a count followed by that many integers. Later tokens and the
                        // declared types are ignored, so "3 0 1 2" sends corners 0, 1, 2.
                        if (plyElement.firstProperty == vertexIndices) {
                            final int listCount = Integer.valueOf(tokens.nextToken());
                            for (int i = 0; i < listCount; ++i) {
                                final int index = Integer.valueOf(tokens.nextToken());
                                if (i < listValues.length) {
                                    listValues[i] = index;
                                }
                            }
                            // Unlike the general path, this sends lists of any length, including
                            // 0, 1 or 2 corners.
                            sceneSink.addFaceIndices(null, listValues, 0, Math.min(listCount, listValues.length));
                        }
                        else {
                            // General path: properties are read in declaration order. Scalars are
                            // collected but not used for faces, and only a vertex_indices list of
                            // at least 3 entries is sent.
                            int scalarCount = 0;
                            for (PlyProperty plyProperty = plyElement.firstProperty; plyProperty != null; plyProperty = plyProperty.next) {
                                if (plyProperty.kind == 1) {
                                    parseAsciiValue(tokens.nextToken(), plyProperty.countType, intValue, floatValue);
                                    final int listCount = (int)intValue[0];
                                    for (int j = 0; j < listCount; ++j) {
                                        parseAsciiValue(tokens.nextToken(), plyProperty.valueType, intValue, floatValue);
                                        if (j < listValues.length) {
                                            listValues[j] = (int)intValue[0];
                                        }
                                    }
                                    if (listCount >= 3 && plyProperty == vertexIndices) {
                                        sceneSink.addFaceIndices(null, listValues, 0, Math.min(listCount, listValues.length));
                                    }
                                }
                                else if (plyProperty.kind == 2) {
                                    tokens.nextToken();
                                }
                                else {
                                    // floatValue carries the scalar whatever its type, so an
                                    // integer property 7 is stored as 7.0.
                                    parseAsciiValue(tokens.nextToken(), plyProperty.valueType, intValue, floatValue);
                                    if (scalarCount < scalars.length) {
                                        scalars[scalarCount] = floatValue[0];
                                    }
                                    ++scalarCount;
                                }
                            }
                        }
                    }
                    // Moves on to the next element, so the face rows are not read again by the
                    // branches below.
                    continue;
                }
                if (isVertex != 0) {
                    for (int row = 0; row < count; ++row) {
                        final String rowText = bufferedReader.readLine();
                        if (rowText == null) {
                            break;
                        }
                        final StringTokenizer tokens = new StringTokenizer(rowText, " \t\n\r");
                        // Rows with 3 to 5 properties take the shortcut below. So x y z nx ny
                        // takes the shortcut, while x y z red green blue is parsed property by
                        // property so its colour can be sent.
                        if (propertyCount < 3 || propertyCount >= 6) {
                            int scalarCount = 0;
                            for (PlyProperty plyProperty = plyElement.firstProperty; plyProperty != null; plyProperty = plyProperty.next) {
                                if (plyProperty.kind == 1) {
                                    parseAsciiValue(tokens.nextToken(), plyProperty.countType, intValue, floatValue);
                                    final int listCount = (int)intValue[0];
                                    for (int j = 0; j < listCount; ++j) {
                                        parseAsciiValue(tokens.nextToken(), plyProperty.valueType, intValue, floatValue);
                                        if (j < listValues.length) {
                                            listValues[j] = (int)intValue[0];
                                        }
                                    }
                                    if (listCount >= 3 && plyProperty == vertexIndices) {
                                        // Faces are sent from vertex rows as well if this element
                                        // holds the vertex_indices property.
                                        sceneSink.addFaceIndices(null, listValues, 0, Math.min(listCount, listValues.length));
                                    }
                                }
                                else if (plyProperty.kind == 2) {
                                    tokens.nextToken();
                                }
                                else {
                                    parseAsciiValue(tokens.nextToken(), plyProperty.valueType, intValue, floatValue);
                                    if (scalarCount < scalars.length) {
                                        scalars[scalarCount] = floatValue[0];
                                    }
                                    ++scalarCount;
                                }
                            }
                            // A vertex row with fewer than three scalar properties is not sent at
                            // all.
                            if (scalarCount >= 3) {
                                sceneSink.setVertex(null, row, scalars[0], scalars[1], scalars[2]);
                            }
                            if (scalarCount >= 6) {
                                // The fourth to sixth scalars are divided by 255, whichever
                                // properties they are, so 255, 128, 0 becomes 1.0, about 0.502,
                                // 0.0.
                                sceneSink.setVertexColor(null, row, scalars[3] / 255.0f, scalars[4] / 255.0f, scalars[5] / 255.0f);
                            }
                        }
                        else {
                            // The shortcut reads only the first three tokens as plain floats and
                            // ignores the rest of the line.
                            scalars[0] = Float.valueOf(tokens.nextToken());
                            scalars[1] = Float.valueOf(tokens.nextToken());
                            scalars[2] = Float.valueOf(tokens.nextToken());
                            sceneSink.setVertex(null, row, scalars[0], scalars[1], scalars[2]);
                        }
                    }
                }
                else {
                    // Rows of other elements are read and dropped, so later rows stay in place.
                    for (int row = 0; row < count; ++row) {
                        bufferedReader.readLine();
                    }
                }
            }
            else {
                // Each row walks the property chain in declaration order. scalarCount restarts at
                // 0 per row, so scalars[0..2] are that row's first three scalar properties.
                for (int row = 0; row < count; ++row) {
                    int scalarCount = 0;
                    // binary is always nonzero here, so only bigEndian picks the byte order. Elements other
                    // than vertex and face are still read, which keeps the stream aligned.
                    if (binary != 0 && bigEndian != 0) {
                        for (PlyProperty plyProperty = plyElement.firstProperty; plyProperty != null; plyProperty = plyProperty.next) {
                            if (plyProperty.kind == 1) {
                                // The count is read with countType and truncated to int, so a
                                // uchar count of 4 then reads four values of valueType.
                                readBigEndianValue(binaryReader, plyProperty.countType, intValue, doubleValue);
                                final int listCount = (int)intValue[0];
                                for (int j = 0; j < listCount; ++j) {
                                    readBigEndianValue(binaryReader, plyProperty.valueType, intValue, doubleValue);
                                    if (j < listValues.length) {
                                        listValues[j] = (int)intValue[0];
                                    }
                                }
                                // Lists shorter than 3 are read but not sent, and lists longer
                                // than 256 are sent cut to 256 entries.
                                if (isFace != 0 && listCount >= 3 && plyProperty == vertexIndices) {
                                    sceneSink.addFaceIndices(null, listValues, 0, Math.min(listCount, listValues.length));
                                }
                            }
                            else if (plyProperty.kind == 2) {
                                // string: int32 length followed by the bytes
                                readBigEndianValue(binaryReader, 3, intValue, doubleValue);
                                binaryReader.skip(intValue[0]);
                            }
                            else {
                                readBigEndianValue(binaryReader, plyProperty.valueType, intValue, doubleValue);
                                if (scalarCount < scalars.length) {
                                    // A float64 is narrowed to float here, so any precision beyond
                                    // float is lost.
                                    scalars[scalarCount] = (float)doubleValue[0];
                                }
                                ++scalarCount;
                            }
                        }
                    }
                    else if (binary != 0 && bigEndian == 0) {
                        for (PlyProperty plyProperty = plyElement.firstProperty; plyProperty != null; plyProperty = plyProperty.next) {
                            if (plyProperty.kind == 1) {
                                // Mirrors the big-endian branch above, differing only in the
                                // reader calls.
                                readLittleEndianValue(binaryReader, plyProperty.countType, intValue, doubleValue);
                                final int listCount = (int)intValue[0];
                                for (int j = 0; j < listCount; ++j) {
                                    readLittleEndianValue(binaryReader, plyProperty.valueType, intValue, doubleValue);
                                    if (j < listValues.length) {
                                        listValues[j] = (int)intValue[0];
                                    }
                                }
                                if (isFace != 0 && listCount >= 3 && plyProperty == vertexIndices) {
                                    sceneSink.addFaceIndices(null, listValues, 0, Math.min(listCount, listValues.length));
                                }
                            }
                            else if (plyProperty.kind == 2) {
                                // string: int32 length followed by the bytes
                                readLittleEndianValue(binaryReader, 3, intValue, doubleValue);
                                binaryReader.skip(intValue[0]);
                            }
                            else {
                                readLittleEndianValue(binaryReader, plyProperty.valueType, intValue, doubleValue);
                                if (scalarCount < scalars.length) {
                                    scalars[scalarCount] = (float)doubleValue[0];
                                }
                                ++scalarCount;
                            }
                        }
                    }
                    // row serves as the 0-based vertex index, matching the count given to
                    // setVertexCount.
                    if (isVertex != 0 && scalarCount >= 3) {
                        sceneSink.setVertex(null, row, scalars[0], scalars[1], scalars[2]);
                    }
                    if (isVertex != 0 && scalarCount >= 6) {
                        sceneSink.setVertexColor(null, row, scalars[3] / 255.0f, scalars[4] / 255.0f, scalars[5] / 255.0f);
                    }
                }
            }
        }
        // The ASCII loops stop quietly at end of input, so a body shorter than the header promised
        // still returns 1.
        return 1;
    }
    
    /**
     * Accepts either PLY or C type names, so "uint8" and "uchar" both give 4. Unknown names give
     * 0, and name must be non-null.
     */
    static final int plyTypeCode(final String name) {
        // Both loops start at 1, so the name invalid at index 0 also gives 0.
        for (int i = 1; i < 9; ++i) {
            if (name.compareTo(PlyLoader.plyTypeNames[i]) == 0) {
                return i;
            }
        }
        for (int j = 1; j < 9; ++j) {
            if (name.compareTo(PlyLoader.cTypeNames[j]) == 0) {
                return j;
            }
        }
        return 0;
    }
    
    /**
     * Reads one big-endian value of the given type. intValue[0] gets the integer view and
     * doubleValue[0] the floating one. Floating types are truncated, so 2.75 gives 2. Code 0 reads
     * nothing and leaves both slots as they were.
     */
    static final void readBigEndianValue(final BinaryReader binaryReader, final int type, final long[] intValue, final double[] doubleValue) throws IOException {
        switch (type) {
            case 7: {
                // The four raw bytes are read as an int and reinterpreted as float bits, so
                // 0x3F800000 gives 1.0 and intValue[0] becomes 1.
                intValue[0] = binaryReader.readIntBE();
                doubleValue[0] = Float.intBitsToFloat((int)intValue[0]);
                intValue[0] = (long)doubleValue[0];
                break;
            }
            case 2:
            case 5: {
                int value;
                if (type == 5) {
                    // For uint16, the & 0xFFFF keeps the low 16 bits as an unsigned value from 0
                    // to 65535.
                    value = binaryReader.readShortBEAsInt() & 0xFFFF;
                }
                else {
                    value = binaryReader.readShortBE();
                }
                doubleValue[0] = intValue[0] = value;
                break;
            }
            case 8: {
                // Eight bytes are read as a long and reinterpreted via Double.longBitsToDouble,
                // then truncated toward zero into intValue[0].
                intValue[0] = binaryReader.readLongBE();
                doubleValue[0] = Double.longBitsToDouble(intValue[0]);
                intValue[0] = (long)doubleValue[0];
                break;
            }
            case 3:
            case 6: {
                int value;
                if (type == 6) {
                    value = binaryReader.readIntBE();
                }
                else {
                    value = binaryReader.readIntBE();
                }
                doubleValue[0] = intValue[0] = value;
                break;
            }
            case 1:
            case 4: {
                int value;
                if (type == 1) {
                    value = binaryReader.readByte();
                }
                else {
                    value = binaryReader.readUnsignedByte();
                }
                doubleValue[0] = intValue[0] = value;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Floating types parse as float, so "2.9" gives 2 in intValue[0]. Other types parse as long, so
     * "3.0" throws NumberFormatException.
     */
    static final void parseAsciiValue(final String text, final int type, final long[] intValue, final float[] floatValue) {
        if (type == 7 || type == 8) {
            floatValue[0] = Float.valueOf(text);
            // Truncation is toward zero, so "-2.9" gives -2.
            intValue[0] = (long)floatValue[0];
        }
        else {
            intValue[0] = Long.valueOf(text);
            // Widening to float loses low bits of large values, so 16777217 becomes 16777216.0.
            floatValue[0] = intValue[0];
        }
    }
    
    /**
     * Little-endian counterpart of readBigEndianValue with the same slot contract: intValue[0]
     * gets the integer view and doubleValue[0] the floating one. Code 0 or any other unknown code
     * reads nothing and leaves both slots unchanged.
     */
    static final void readLittleEndianValue(final BinaryReader binaryReader, final int type, final long[] intValue, final double[] doubleValue) throws IOException {
        switch (type) {
            case 2:
            case 5: {
                int value;
                if (type == 5) {
                    value = binaryReader.readUnsignedShortLE();
                }
                else {
                    value = binaryReader.readShortLE();
                }
                doubleValue[0] = intValue[0] = value;
                break;
            }
            case 8: {
                intValue[0] = binaryReader.readLongLE();
                // Eight bytes reinterpreted as double bits, then truncated into intValue[0], so
                // 2.75 gives 2.
                doubleValue[0] = Double.longBitsToDouble(intValue[0]);
                intValue[0] = (long)doubleValue[0];
                break;
            }
            case 3:
            case 6: {
                int value;
                if (type == 6) {
                    value = binaryReader.readIntLE();
                }
                else {
                    value = binaryReader.readIntLE();
                }
                doubleValue[0] = intValue[0] = value;
                break;
            }
            // The four bytes are float bits, and the value is truncated into intValue[0].
            case 7: {
                intValue[0] = binaryReader.readIntLE();
                doubleValue[0] = Float.intBitsToFloat((int)intValue[0]);
                intValue[0] = (long)doubleValue[0];
                break;
            }
            case 1:
            case 4: {
                int value;
                if (type == 1) {
                    value = binaryReader.readByte();
                }
                else {
                    value = binaryReader.readUnsignedByte();
                }
                doubleValue[0] = intValue[0] = value;
                break;
            }
            default: {
                break;
            }
        }
    }
}
