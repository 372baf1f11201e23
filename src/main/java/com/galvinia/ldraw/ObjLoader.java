/*
 * Reads an OBJ-style text stream line by line and streams it into sceneSink. v lines become
 * vertices numbered in arrival order, and f lines become face groups tagged with the current
 * material. o and g lines end the previous name and begin a new one, usemtl looks a material up by
 * name, and mtllib passes a library name to addPart. Vertex state is a float count, three per
 * vertex, plus floatBase, which rebases positive face indices. Returns 1 at end of input and 0
 * after an exception has been printed.
 */
package com.galvinia.ldraw;

import com.galvinia.util.io.BinaryReader;
import java.io.InputStream;
import java.util.StringTokenizer;

public final class ObjLoader
{
    /**
     * The parse is single-pass: a face can only reach vertices read before it, because its indices
     * are clamped to the count loaded so far.
     */
    public static final int loadObj(final InputStream inputStream, final int n, final SceneSink sceneSink) {
        // Grows by three per v line, so the number of stored vertices is floatCount / 3.
        int floatCount = 0;
        // Float offset whose third is subtracted from positive face indices. It only ever moves
        // forward, to the current floatCount.
        int floatBase = 0;
        // Reused for every v line, so a missing y or z keeps the previous vertex's value.
        float[] position = new float[3];
        // Handle returned by findMaterial and passed unchanged to addFaceGroup. It is null until
        // the first usemtl.
        Object material = null;
        String objectName = null;
        String groupName = null;
        // Caps each face at 128 corners; any further tokens on an f line are left unread.
        final int[] indices = new int[128];
        final BinaryReader binaryReader = new BinaryReader(inputStream);
        try {
            // Set to 1 by any face read while no material is selected, after which every g line is
            // ignored for the rest of the stream.
            int ignoreGroups = 0;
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
                // Upper-cased so keywords match in any case. The trimmed line is non-empty and
                // starts with a non-space, so this token always exists.
                final String keyword = stringTokenizer.nextToken().toUpperCase();
                // Any keyword starting with F is taken as a face line.
                if (keyword.charAt(0) == 'F') {
                    int count = 0;
                    while (count < indices.length && stringTokenizer.hasMoreTokens()) {
                        String token = stringTokenizer.nextToken();
                        // Only the position index before the first slash is used, so "7/3/2" and
                        // "7//2" both give 7.
                        final int slash = token.indexOf('/');
                        if (slash >= 0) {
                            token = token.substring(0, slash);
                        }
                        int vertex;
                        // With 4 vertices loaded, "-1" maps to 3 and "2" maps to 1. A positive
                        // index at or past the loaded count moves floatBase to floatCount and is rebased by it.
                        if ((vertex = Integer.valueOf(token)) < 0) {
                            vertex += floatCount / 3;
                        }
                        else {
                            --vertex;
                            if (vertex >= floatCount / 3) {
                                floatBase = floatCount;
                            }
                            if (vertex >= floatBase / 3) {
                                vertex -= floatBase / 3;
                            }
                        }
                        int clamped;
                        // Results are clamped to 0 .. vertexCount - 1. With 4 vertices, 9 becomes
                        // 8, moves floatBase to 12, is rebased to 4 and clamped to 3, while -7
                        // becomes -3 and is clamped to 0.
                        if ((clamped = vertex) < 0) {
                            clamped = 0;
                        }
                        if (clamped >= floatCount / 3) {
                            clamped = floatCount / 3 - 1;
                        }
                        indices[count] = clamped;
                        ++count;
                    }
                    if (material == null) {
                        ignoreGroups = 1;
                    }
                    // Each f line is its own call, passing the first count slots of the shared
                    // indices array.
                    sceneSink.addFaceGroup(null, material, indices, 0, count);
                }
                else if (keyword.charAt(0) == 'V' && keyword.length() == 1) {
                    if (stringTokenizer.hasMoreTokens()) {
                        position[0] = Float.valueOf(stringTokenizer.nextToken());
                    }
                    if (stringTokenizer.hasMoreTokens()) {
                        position[1] = Float.valueOf(stringTokenizer.nextToken());
                    }
                    if (stringTokenizer.hasMoreTokens()) {
                        position[2] = Float.valueOf(stringTokenizer.nextToken());
                    }
                    // floatCount counts floats, three per vertex, so floatCount / 3 is this vertex's index.
                    sceneSink.setVertex(null, floatCount / 3, position[0], position[1], position[2]);
                    floatCount += 3;
                }
                else if (keyword.startsWith("USEMTL")) {
                    if (stringTokenizer.hasMoreTokens()) {
                        // The trimmed rest of the line is the name. The returned handle replaces
                        // the current material even if it is null.
                        material = sceneSink.findMaterial(stringTokenizer.nextToken("").trim());
                    }
                }
                else if (keyword.charAt(0) == 'O' && keyword.length() == 1) {
                    // The previous object name is ended before the next one begins.
                    if (objectName != null) {
                        sceneSink.endObject(objectName);
                    }
                    if (stringTokenizer.hasMoreTokens()) {
                        // An o with no name reuses the previous name, and beginObject gets null if
                        // no name has been seen yet.
                        objectName = stringTokenizer.nextToken("").trim();
                    }
                    sceneSink.beginObject(objectName);
                }
                else if (keyword.charAt(0) == 'G' && keyword.length() == 1) {
                    if (ignoreGroups == 0) {
                        // groupName is kept apart from objectName, so a g line ends only the
                        // previous group name.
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
                    if (!keyword.startsWith("MTLLIB") || !stringTokenizer.hasMoreTokens()) {
                        continue;
                    }
                    sceneSink.addPart(null, null, null, stringTokenizer.nextToken("").trim());
                }
            }
        }
        catch (Exception ex) {
            // A bad number in any v or f token ends the load with 0, and everything already sent
            // to sceneSink stays there.
            ex.printStackTrace();
            return 0;
        }
    }
}
