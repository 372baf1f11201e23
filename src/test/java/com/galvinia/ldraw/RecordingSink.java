/*
 * Implements SceneSink by turning each call into plain data tests can compare: vertices by index,
 * faces as strings, materials by name, and other calls as event strings. Every int-returning
 * method returns 1. addPart, addGroup and getOrAddMaterial return the given name as the handle,
 * addStepBefore returns its argument, and findMaterial returns the name only when a material is
 * already recorded under it, so a test must put materials in before a loader looks them up.
 */
package com.galvinia.ldraw;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/** Records what a loader sends, in the form LDrawLibraryLoader receives it. */
class RecordingSink implements SceneSink {
    final List<float[]> vertices = new ArrayList<>();     // setVertex, by index
    final List<String> faces = new ArrayList<>();         // "material:indices" or "material:xyz... n"
    final HashMap<String, float[]> materials = new HashMap<>();
    final List<String> events = new ArrayList<>();        // objects, files, steps, titles, groups

    /**
     * Pads with nulls so vertices can come in any order: setting index 4 on an empty list first
     * adds five slots.
     */
    private void setVertex(int i, float x, float y, float z) {
        while (vertices.size() <= i) vertices.add(null);
        vertices.set(i, new float[] { x, y, z });
    }

    public int addEmptyNode() { events.add("step"); return 1; }
    public int setVertexCount(Object m, int n) { events.add("vertices " + n); return 1; }
    public int setVertex(Object m, int i, float x, float y, float z) { setVertex(i, x, y, z); return 1; }
    public int setVertexColor(Object m, int i, float r, float g, float b) { events.add("colour " + i + " " + r + " " + g + " " + b); return 1; }
    /**
     * A negative n records the same |n| indices with " -" appended; a face 0, 1, 2 on red records
     * as red:[0, 1, 2].
     */
    public int addFaceIndices(Object m, int[] idx, int off, int n) { faces.add(m + ":" + Arrays.toString(Arrays.copyOfRange(idx, off, off + Math.abs(n))) + (n < 0 ? " -" : "")); return 1; }
    public int addFaceGroup(Object src, Object m, int[] idx, int off, int n) { return addFaceIndices(m, idx, off, n); }
    /**
     * Keeps the first 3 |n| floats whatever the stride, so the string holds tightly packed
     * positions followed by n.
     */
    public int addPolygon(Object m, float[] xyz, int stride, int n) { faces.add(m + ":" + Arrays.toString(Arrays.copyOf(xyz, 3 * Math.abs(n))) + " " + n); return 1; }
    /**
     * Stores a copy, so later changes to the loader's array leave the record alone; a null m is
     * stored under "null".
     */
    public int updateMaterial(Object m, float[] v, int a, int b, int c, int d) { materials.put(m + "", v.clone()); return 1; }
    public Object addPart(InputStream in, Object m, float[] matrix, String name) { events.add("file " + m + " " + name + (matrix == null ? "" : " " + matrix[12] + "," + matrix[13] + "," + matrix[14])); return name; }
    public Object addStepBefore(Object o) { events.add("step before " + o); return o; }
    public Object findMaterial(String name) { return materials.containsKey(name) ? name : null; }
    public Object addGroup(String name, Vector parts, int maxDepth) { events.add(name + " " + parts); return name; }
    /**
     * Copies into exactly 16 floats, zero-padding a shorter array, so every record can be read at
     * any element up to 15.
     */
    public Object getOrAddMaterial(String name, float[] v, int a, int d, int s, int e) { materials.put(name, Arrays.copyOf(v, 16)); return name; }
    public void beginObject(String title, int isPart) { events.add("title " + title + " " + isPart); }
    public void beginObject(String name) { events.add("begin " + name); }
    public int endObject(String name) { events.add("end " + name); return 1; }
}
