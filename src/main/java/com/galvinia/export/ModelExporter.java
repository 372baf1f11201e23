/*
 * Writes the parts and geometry of a PfScene to files: an HTML parts list, ASCII STL with one
 * solid per material, a ray-tracer scene description, binary STL, OFF, and OBJ with a companion
 * MTL file. Each public writer walks the mesh list from partHead through next and maps every
 * instance to a render slot. It keeps only instances whose part index lies in [minPart, maxPart)
 * and asks pickDetailLevel how many leading vertices of the mesh to use. Geometry comes from each
 * mesh's packed IntBuffer, walked in a strided vertex order; every vertex has an eight-entry
 * neighbour ring, and each enabled ring slot yields the face (vertex, next, curr). Formats whose
 * headers need totals make a counting pass before the writing pass. Each public writer returns the
 * writer's position taken just before closing, or 0 when it stops before writing.
 */
package com.galvinia.export;

import com.galvinia.pfrep.MaterialKey;
import com.galvinia.pfrep.PackedBufferUtil;
import com.galvinia.pfrep.PfScene;
import com.galvinia.pfrep.TriMesh;
import com.galvinia.util.io.BinaryWriter;
import com.galvinia.util.io.DeviceUtils;
import com.galvinia.util.math.MatrixUtil;
import com.galvinia.util.math.VectorMath;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.IntBuffer;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Holds only static methods and no fields; each export opens its own BinaryWriter and keeps its
 * maps and scratch arrays local, so calls share no state through this class.
 */
public class ModelExporter {
    // Clamps the computed vertex count between the mesh's minimum and maximum.
    static int pickDetailLevel(TriMesh mesh, float distance, float quality, float density) {
        // The result is a vertex count that callers pass on as levels, the number of leading
        // vertices of the mesh to export; max is the mesh's full vertex count and min the value
        // getMinLevel reports.
        int max = mesh.getVertexCount();
        int min = mesh.getMinLevel();
        // Quality at or above 1 selects every vertex and quality at or below 0 selects the
        // minimum, without looking at distance or density.
        if (quality >= 1.0f) {
            return max;
        }
        if (quality <= 0.0f) {
            return min;
        }
        // Otherwise the level grows with the square of distance and of quality. Example: distance
        // 10, quality 0.5 and density 4 give 100 × 0.25 × 4 = 100, which is then clamped. A
        // product too large for int saturates to Integer.MAX_VALUE in the cast and clamps to max;
        // a NaN product casts to 0 and clamps to min when min is above 0.
        int faces = (int) (distance * distance * quality * quality * density);
        return faces < min ? min : (faces > max ? max : faces);
    }

    /**
     * Writes ASCII STL facets for the first levels vertices of one mesh, placed by the 16-float
     * matrix at transform[offset]. The buffer is indexed 16 ints per vertex, with ints 8 to 15
     * holding eight neighbour indices; each enabled slot n becomes the triangle (vertex, neighbour
     * n+1, neighbour n). Positions are transformed, and the facet normal is built from the
     * unpacked vertex normals.
     */
    static int writeStlFacets(BinaryWriter writer, TriMesh mesh, int levels, float[] transform, int offset) throws IOException {
        int facetCount = 0;
        // Scratch slots: 0–2 hold the facet normal or a transformed corner, 4–7 and 8–11 unpacked
        // neighbour data, 12–14 the transformed centre vertex, 16–19 the centre's normal. Slots
        // 12–14 and 16–18 are filled once per vertex and must last through the whole ring loop,
        // which writes only slots 0–11.
        float[] scratch = new float[20];
        IntBuffer stream = mesh.buffer;
        int remaining = levels;
        // The vertex order is strided: sp starts at 23, each pass visits sp, sp+23, sp+46 and so
        // on below levels, and then sp drops by one. Passes 23 down to 1 cover every index except
        // 0, leaving remaining at 1, so the pass at sp 0 visits vertex 0 and stops before reaching
        // 23 again; each vertex is visited exactly once. Example: levels 25 gives 23, 22, 21, …,
        // 2, 1, 24, 0. With levels 0 nothing is written.
        int sp = 23;
        while (remaining > 0) {
            int vertex = sp;
            while (vertex < levels && remaining > 0) {
                // activeTriangles also receives levels, and its int result is consumed one bit per
                // ring slot by the loop below.
                int mask = PackedBufferUtil.activeTriangles(stream, vertex, levels);
                PackedBufferUtil.unpackNormals(scratch, 16, stream, vertex);
                PackedBufferUtil.unpackPositions(scratch, 0, stream, vertex);
                VectorMath.transformPoint(scratch, 12, transform, offset, scratch, 0);
                for (int n = 0; n < 8; n++) {
                    // 16843009 is 0x01010101, and mask shifts right by one per slot, so slot n is
                    // taken when any of bits n, n+8, n+16 or n+24 of the original mask is set. For
                    // n up to 7 those bits stay within bit 31, so the sign-extending shift does
                    // not change the test.
                    if ((16843009 & mask) != 0) {
                        int curr = stream.get((vertex * 16) + 8 + n);
                        // The modulo pairs slot 7 with slot 0, closing the ring into eight
                        // possible triangles around the vertex.
                        int next = stream.get((vertex * 16) + 8 + ((n + 1) % 8));
                        PackedBufferUtil.unpackNormals(scratch, 4, stream, next);
                        PackedBufferUtil.unpackNormals(scratch, 8, stream, curr);
                        // The facet normal is the negated mean of the three corner normals: centre
                        // from slots 16–18, next from 4–6, curr from 8–10.
                        scratch[0] = (-(scratch[16] + scratch[4] + scratch[8])) / 3.0f;
                        scratch[1] = (-(scratch[17] + scratch[5] + scratch[9])) / 3.0f;
                        scratch[2] = (-(scratch[18] + scratch[6] + scratch[10])) / 3.0f;
                        writer.writeFormatted("\nfacet normal %f %f %f", Float.valueOf(scratch[0]), Float.valueOf(scratch[1]), Float.valueOf(scratch[2]));
                        writer.writeAscii("\n\touter loop");
                        // The centre corner comes from slots 12–14, computed once before the ring
                        // loop, so each facet lists its corners as vertex, next, curr.
                        writer.writeFormatted("\n\t\tvertex %f %f %f", Float.valueOf(scratch[12]), Float.valueOf(scratch[13]), Float.valueOf(scratch[14]));
                        // The next normal in slots 4–7 is no longer needed once the normal line is
                        // written, so the next position is unpacked over it and transformed into
                        // 0–2.
                        PackedBufferUtil.unpackPositions(scratch, 4, stream, next);
                        VectorMath.transformPoint(scratch, 0, transform, offset, scratch, 4);
                        writer.writeFormatted("\n\t\tvertex %f %f %f", Float.valueOf(scratch[0]), Float.valueOf(scratch[1]), Float.valueOf(scratch[2]));
                        PackedBufferUtil.unpackPositions(scratch, 4, stream, curr);
                        VectorMath.transformPoint(scratch, 0, transform, offset, scratch, 4);
                        writer.writeFormatted("\n\t\tvertex %f %f %f", Float.valueOf(scratch[0]), Float.valueOf(scratch[1]), Float.valueOf(scratch[2]));
                        // The count grows by three per facet, one per vertex line, so the return
                        // is three times the number of facets.
                        facetCount += 3;
                        writer.writeAscii("\n\tendloop");
                        writer.writeAscii("\nendfacet");
                    }
                    mask >>= 1;
                }
                remaining--;
                vertex += 23;
            }
            sp--;
        }
        return facetCount;
    }

    /**
     * Writes one OBJ group body for a mesh instance: all levels vertex positions as v lines, then
     * f lines built with the same strided traversal and ring test as writeStlFacets. Returns the
     * number of f lines written.
     */
    static int writeObjFaces(BinaryWriter writer, TriMesh mesh, int levels, float[] transform, int offset, int faceOffset) throws IOException {
        int faceCount = 0;
        float[] scratch = new float[8];
        IntBuffer stream = mesh.buffer;
        int remaining = levels;
        int sp = levels;
        while (sp > 0) {
            // sp counts down from levels to 1, so levels − sp runs 0, 1, …, levels − 1 and the v
            // lines come out in vertex index order, which the face indices below depend on.
            PackedBufferUtil.unpackPositions(scratch, 4, stream, levels - sp);
            // Each position is unpacked into slots 4–7 and the transformed result lands in slots
            // 0–2.
            VectorMath.transformPoint(scratch, 0, transform, 0, scratch, 4);
            writer.writeFormatted("\nv %f %f %f", Float.valueOf(scratch[0]), Float.valueOf(scratch[1]), Float.valueOf(scratch[2]));
            sp--;
        }
        writer.writeNewline();
        sp = 23;
        while (remaining > 0) {
            int vertex = sp;
            while (vertex < levels && remaining > 0) {
                int changeMask = PackedBufferUtil.activeTriangles(stream, vertex, levels);
                for (int n = 0; n < 8; n++) {
                    if ((16843009 & changeMask) != 0) {
                        // Example for the face line below: with levels 30, vertex 0 is written as
                        // −30, the first v line above, and vertex 29 as −1, the last.
                        int curr = stream.get((vertex * 16) + 8 + n);
                        int next = stream.get((vertex * 16) + 8 + ((n + 1) % 8));
                        // Negative indices refer back to the vertices just written.
                        writer.writeAscii("\nf " + (vertex - levels) + " " + (next - levels) + " " + (curr - levels));
                        faceCount++;
                    }
                    changeMask >>= 1;
                }
                remaining--;
                vertex += 23;
            }
            sp--;
        }
        writer.writeNewline();
        return faceCount;
    }

    /**
     * Writes an HTML table with one row per distinct pair of part file (extension removed) and
     * part name, giving how many distinct part indices in [minPart, maxPart) share that pair. The
     * scene is walked once to fill the counts, then the rows are written sorted by key. Once the
     * writer is open, the finally block closes it on every path.
     */
    public static long writePartsList(File file, PfScene pfScene, int minPart, int maxPart) throws IOException {
        // An empty or inverted range returns 0 before the FileOutputStream is created, so no file
        // is made or truncated.
        if (maxPart <= minPart) {
            return 0;
        }
        BinaryWriter writer = new BinaryWriter(new FileOutputStream(file));
        try {
            int totalCount = 0;
            HashMap<String, Integer> keyCount = new HashMap<>();
            HashMap<String, String> keyTitle = new HashMap<>();
            // counted is indexed by partId − minPart, so a part index reached from several
            // instances or meshes is counted only once.
            BitSet counted = new BitSet(maxPart - minPart);
            TriMesh mesh = pfScene.partHead;
            while (mesh != null) {
                // Instances of a mesh are numbered 0..opaqueCount+translucentCount−1. The first opaqueCount take
                // their index from opaqueStart and the rest from translucentStart. Every scene walk in this
                // class uses this same mapping.
                int end = mesh.opaqueCount + mesh.translucentCount;
                int instance = 0;
                while (instance < end) {
                    int si = mesh.opaqueStart + instance;
                    if (instance >= mesh.opaqueCount) {
                        si = mesh.translucentStart + (instance - mesh.opaqueCount);
                    }
                    int partId = (int) pfScene.renderData.getPartIndex(si);
                    // The range tests run before counted.get, which keeps the BitSet index
                    // non-negative.
                    if (partId < maxPart && partId >= minPart && !counted.get(partId - minPart)) {
                        String path = pfScene.names[partId];
                        // A part with no path is skipped without being marked, so later instances
                        // of it are checked again and skipped again.
                        if (path != null) {
                            counted.set(partId - minPart);
                            // Parts whose paths differ only by extension and that share a part
                            // name map to one key and therefore one row.
                            String key = DeviceUtils.replaceExtension(path, "") + "&" + pfScene.getPartName(partId, true);
                            totalCount++;
                            // The first part index seen for a key supplies the row's title; later
                            // ones only raise the count.
                            if (keyCount.containsKey(key)) {
                                keyCount.put(key, keyCount.get(key) + 1);
                            } else {
                                keyCount.put(key, 1);
                                keyTitle.put(key, pfScene.partTitles[partId]);
                            }
                        }
                    }
                    instance++;
                }
                mesh = mesh.next;
            }
            // The page head is fixed text with an embedded style sheet; only the title block and
            // the item rows depend on the scene.
            writer.writeAscii("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">");
            writer.writeAscii("\n<html>");
            writer.writeAscii("\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n<title>Parts List</title>\n<style type=\"text/css\" title=\"Standard\"><!--\nbody { font-family: tahoma, sans-serif; }\ndiv { position: absolute; }\ntable { border-collapse: collapse; border: 2px solid #000000; background-color: #FFFFDD; padding: 0px; }\ntable.titleImage { width: 100%; border-bottom: 0px; }\nth.titleImage { background-color: #EEEEEE; color: #000000; font-size: 150%; border-bottom-style: none; padding-bottom: 0px; }\ntr { page-break-inside: avoid; }\nth { background-color: #0080D0; color: #FFFFFF; border-bottom: 1px solid #000000; border-right: 1px solid #00558A; padding: 4px 8px; }\nth.title { background-color: #EEEEEE; color: #000000; font-size: 150%; }\ntd { vertical-align: top; background-color: #FFFFDD; border-bottom: 1px solid #BFBFA5; border-right: 1px solid #BFBFA5; padding: 2px 8px; }\ntd.quantity { text-align: right; }\ntd.colorNumber { text-align: right; border-right-style: none; }\ntd.image { border-right-style: none; }\ntd.description { text-align: left; }\ntable.color { border-style: none; width: 100%; }\ntable.color td { border-style: none; padding: 0px 8px 0px 0px; width: 100% }\ntable.color td.colorBox { padding: 1px 0px; width: auto }\ntable.colorBox { border: 1px solid black; width: 2em; height: 1em; padding: 0px; }\ntable.colorBox td { padding: 0px; }\ntable.credits { border-collapse: collapse; border-style: none; background-color: transparent; margin: 0px; width: 100%; }\ntd.credits { background-color: #EEEEEE; border-style: none; padding: 0px; }\ntable.credits td { background-color: transparent; color: #808080; border-style: none; font-size: 65%; }\na { text-decoration: none; border-style: none; }\na:link { color: #000080; }\na:visited { color: #0000FF; }\na:hover { text-decoration: underline; color: #000080; }\nimg { float: right; }\nth img { float: none; }\na img { border-style: none; }\n:link:hover img { background-color: #D0E8FF; }\n:visited:hover img { background-color: #A0C0FF; }\n--></style>\n</head>");
            // The heading shows the output file's name without extension, escaped, and totalCount,
            // which equals the sum of the Quantity column because each counted part adds one to
            // both.
            writer.writeFormatted("\n<body>\n<div>\n<table class=\"titleImage\">\n\t<tbody>\n\t\t<tr>\n\t\t\t<th class=\"title\" colspan=\"6\">\n\t\t\t\tParts List for %s (%d parts)\n\t\t\t</th>\n\t\t</tr>\n\t</tbody>\n</table>", escapeHtml(DeviceUtils.replaceExtension(file.getName(), "")), Integer.valueOf(totalCount));
            writer.writeAscii("\n<table>\n\t<thead>\n\t\t<tr>\n\t\t\t<th colspan=\"2\">Part</th>\n\t\t\t<th colspan=\"2\">Color</th>\n\t\t\t<th>Quantity</th>\n\t\t\t<th>Description</th>\n\t\t</tr>\n\t</thead>\n\t<tbody>");
            // A TreeSet copy of the keys gives rows in ascending String order, so the table does
            // not depend on HashMap iteration order.
            for (Object obj : new TreeSet<>(keyCount.keySet()).toArray()) {
                String key = (String) obj;
                int count = keyCount.get(key).intValue();
                String title = keyTitle.get(key);
                // escapeHtml reads s.length() and would throw NullPointerException on a missing
                // title, so a missing title becomes an empty string.
                if (title == null) {
                    title = "";
                }
                // bgr32 stays 0 unless the fallback parse or the material lookup below sets it,
                // and it is printed as six hex digits.
                long bgr32 = 0;
                String partFile;
                String materialName;
                int colorNumber;
                String colorName;
                // '&' is the separator joined into the key above. A key that begins with '&' falls
                // to the fallback branch.
                int sep = key.indexOf('&');
                if (sep > 0) {
                    // partFile is the path without extension, and materialName is the text
                    // getPartName(partId, true) returned.
                    partFile = key.substring(0, sep);
                    materialName = key.substring(sep + 1);
                    try {
                        // The text after the first dot must parse as an int to give colorNumber,
                        // and the text before it becomes colorName.
                        int dot = materialName.indexOf('.');
                        // With no dot, dot is −1 and the whole name is parsed; even when that
                        // succeeds, substring(0, −1) then throws and the catch replaces
                        // colorNumber with 1024. Example: "4" ends with colorNumber 1024,
                        // colorName "4" and bgr32 4 from the hex parse, unless the lookup below
                        // replaces the colour.
                        colorNumber = Integer.valueOf(materialName.substring(dot + 1)).intValue();
                        colorName = materialName.substring(0, dot);
                    } catch (Exception e) {
                        // When that parse fails, colorName is rebuilt as the tail from index 15, then
                        // characters 13–14, then 11–12, and is read as hex into bgr32. For example,
                        // "xxxxxxxxxxxAABBCC" becomes "CCBBAA". A name shorter than 15 characters is
                        // kept whole. If the result is not hex, bgr32 stays 0.
                        colorNumber = 1024;
                        colorName = materialName.length() < 15 ? materialName : materialName.substring(15) + materialName.substring(13, 15) + materialName.substring(11, 13);
                        try {
                            bgr32 = Long.valueOf(colorName, 16).longValue();
                        } catch (Exception e2) {
                        }
                    }
                } else {
                    // Every key contains '&', so this branch is reached only when sep is 0;
                    // partFile keeps that leading '&', which escapeHtml later writes as &amp;.
                    colorName = "Unknow";
                    partFile = key;
                    colorNumber = 1024;
                    materialName = "Unknow";
                }
                // The lookup uses materialName, which is the part name in the first branch or the
                // fixed fallback text here; a match replaces any colour parsed above.
                MaterialKey materialKey = pfScene.getMaterial(materialName);
                if (materialKey != null) {
                    long packedKey = materialKey.getKey();
                    // The two steps swap the lowest and third bytes of the key and keep the middle
                    // byte, dropping everything higher. Example: a key of 0x112233 gives 0x332211.
                    bgr32 = (packedKey << 16) & 16711680;
                    bgr32 = (packedKey >> 16) & 255 | (65280 & packedKey) | bgr32;
                }
                // Each row links the part file to an external image and inventory page;
                // colorNumber goes into the image path and the number cell, and bgr32 fills a CSS
                // background colour through %06x. Every text value is HTML-escaped, including
                // partFile inside the URLs.
                writer.writeFormatted("\n\t\t<tr>\n\t\t\t<td class=\"image\"><a href=\"http://peeron.com/inv/parts/%s\"><img alt=\"View on Peeron.com\" title=\"View on Peeron.com\" src=\"http://media.peeron.com/ldraw/images/%d/100/%s.png\"></a></td>\n\t\t\t<td>%s</td>\n\t\t\t<td class=\"colorNumber\">%d:</td>\n\t\t\t<td>\n\t\t\t\t<table class=\"color\">\n\t\t\t\t\t<tr>\n\t\t\t\t\t\t<td rowspan=\"2\">%s<td>\n\t\t\t\t\t\t<td class=\"colorBox\"><table class=\"colorBox\"><tr><td style=\"background-color: #%06x\">&nbsp;</td></tr></table></td>\n\t\t\t\t\t</tr>\n\t\t\t\t</table>\n\t\t\t</td>\n\t\t\t<td class=\"quantity\">%d</td>\n\t\t\t<td class=\"description\">%s</td>\n\t\t</tr>", escapeHtml(partFile), Integer.valueOf(colorNumber), escapeHtml(partFile), escapeHtml(partFile), Integer.valueOf(colorNumber), escapeHtml(colorName), Long.valueOf(bgr32), Integer.valueOf(count), escapeHtml(title));
            }
            writer.writeAscii("\n\t\t<tr>\n\t\t\t<td colspan=\"6\" class=\"credits\">\n\t\t\t\t<table class=\"credits\">\n\t\t\t\t\t<tbody>\n\t\t\t\t\t\t<tr>\n\t\t\t\t\t\t\t<td align=\"left\">\n\t\t\t\t\t\t\t\tGenerated by <a href=\"http://play.google.com/store/apps/details?id=com.galvinia.buf3dp\">Buf3D+</a>. (Based on LDView)\n\t\t\t\t\t\t\t</td>\n\t\t\t\t\t\t\t<td align=\"right\">\n\t\t\t\t\t\t\t\tPart images provided by <a href=\"http://www.peeron.com\">Peeron</a>.\n\t\t\t\t\t\t\t</td>\n\t\t\t\t\t\t</tr>\n\t\t\t\t\t</tbody>\n\t\t\t\t</table>\n\t\t\t</td>\n\t\t</tr>\n\t</tbody>\n</table>\n</div>\n</body>\n</html>");
            // The position is read after the last write and before the finally block closes the
            // writer.
            long filePos = writer.getPosition();
            keyCount.clear();
            return filePos;
        } finally {
            writer.close();
        }
    }

    /**
     * Replaces the five characters that are special in HTML text and attribute values with
     * entities and copies every other character unchanged; s must not be null. Example: a<b & "c"
     * becomes a&lt;b &amp; &quot;c&quot;.
     */
    private static String escapeHtml(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Writes an ASCII STL file with one solid per material name, each opened by a colour line and
     * holding the facets of every in-range instance that uses that material. A first pass records
     * one packed colour per material. Then, for each material, the whole mesh list is walked again
     * and matching instances are written, so the work grows with materials times instances. An
     * empty range produces a file holding only the comment header.
     */
    public static long writeColoredSolids(File file, PfScene pfScene, int minPart, int maxPart, float quality, float density) throws IOException {
        BinaryWriter writer = new BinaryWriter(new FileOutputStream(file));
        float[] tmp = new float[16];
        float[] scratch = new float[32];
        HashMap<String, Long> colorByMaterial = new HashMap<>();
        // tmp holds the inverse of the scene's localTransform; each instance matrix is combined
        // with it before that instance's facets are written.
        MatrixUtil.invertMatrix(tmp, 0, pfScene.localTransform, 0);
        TriMesh mesh = pfScene.partHead;
        while (mesh != null) {
            int end = mesh.opaqueCount + mesh.translucentCount;
            int instance = 0;
            while (instance < end) {
                int si = mesh.opaqueStart + instance;
                if (instance >= mesh.opaqueCount) {
                    si = mesh.translucentStart + (instance - mesh.opaqueCount);
                }
                int partId = (int) pfScene.renderData.getPartIndex(si);
                if (partId < maxPart && partId >= minPart) {
                    String materialName = pfScene.renderData.getNameOf(si);
                    // Only the first in-range instance seen for a material supplies its colour;
                    // later instances with the same name are not read.
                    if (!colorByMaterial.containsKey(materialName)) {
                        pfScene.renderData.readKeyVector(si, scratch, 0);
                        // readKeyVector fills slots from 0, and packRgba packs the four floats
                        // from slot 4, the same group writeMtlMaterial writes as Kd.
                        colorByMaterial.put(materialName, Long.valueOf(VectorMath.packRgba(scratch, 4)));
                    }
                }
                instance++;
            }
            mesh = mesh.next;
        }
        writer.writeAscii("# Generated by Buf3D+\n");
        writer.writeAscii("# http://play.google.com/store/apps/details?id=com.galvinia.buf3dp\n\n");
        // Solids come out in HashMap key order, which is unspecified; each key is written as is
        // after the letter m in the solid and endsolid lines.
        for (Object obj : colorByMaterial.keySet().toArray()) {
            String key = (String) obj;
            long color = colorByMaterial.get(key).longValue();
            // The colour is unpacked into slots 0–3 for the colour line, and the matrix steps
            // below overwrite those slots only after that line is written.
            VectorMath.unpackRgba(scratch, 0, color);
            writer.writeFormatted("\n\nsolid m%s", key);
            writer.writeFormatted("\ncolor %f %f %f %f", Float.valueOf(scratch[0]), Float.valueOf(scratch[1]), Float.valueOf(scratch[2]), Float.valueOf(scratch[3]));
            TriMesh mesh3 = pfScene.partHead;
            while (mesh3 != null) {
                int end = mesh3.opaqueCount + mesh3.translucentCount;
                int instance = 0;
                while (instance < end) {
                    int si = mesh3.opaqueStart + instance;
                    if (instance >= mesh3.opaqueCount) {
                        si = mesh3.translucentStart + (instance - mesh3.opaqueCount);
                    }
                    int partId = (int) pfScene.renderData.getPartIndex(si);
                    if (partId < maxPart && partId >= minPart) {
                        int levels = pickDetailLevel(mesh3, pfScene.renderData.getInstanceSize(si), quality, density);
                        if (key.compareTo(pfScene.renderData.getNameOf(si)) == 0) {
                            // The instance matrix goes to slots 16–31 and its product with tmp
                            // lands in 0–15, which writeStlFacets reads at offset 0;
                            // writeStlFacets uses its own scratch array, so these slots stay
                            // intact during the write.
                            pfScene.renderData.copyMatrix(si, scratch, 16);
                            MatrixUtil.multiply(scratch, 0, scratch, 16, tmp, 0);
                            writeStlFacets(writer, mesh3, levels, scratch, 0);
                        }
                    }
                    instance++;
                }
                mesh3 = mesh3.next;
            }
            writer.writeFormatted("\nendsolid m%s", key);
        }
        long filePos = writer.getPosition();
        writer.close();
        colorByMaterial.clear();
        return filePos;
    }

    /**
     * Writes a ray-tracer scene description in this order: a fixed header with switches and
     * radiosity settings, then one material declaration per material name. Next comes one mesh2
     * object per mesh, built at the highest level any of its in-range instances asked for. A union
     * then places every in-range instance of those meshes with its own matrix and material, along
     * with an optional ground plane. Light, camera and background follow, with light and camera
     * positions passed through the inverse localTransform.
     */
    public static long writePovScene(File file, PfScene pfScene, int minPart, int maxPart, float quality, float density, float[] lightPos, int lightPosOffset, float[] camPos, int camPosOffset, float fov, float[] background, int backgroundOffset, float[] groundColor, int groundColorOffset, float smoothLimit) throws IOException {
        BinaryWriter writer = new BinaryWriter(new FileOutputStream(file));
        float[] scratch = new float[32];
        HashMap<String, String> materialNames = new HashMap<>();
        HashMap<TriMesh, Integer> meshLevels = new HashMap<>();
        float[] tmp = new float[16];
        MatrixUtil.invertMatrix(tmp, 0, pfScene.localTransform, 0);
        writer.writeAscii("// Generated by Buf3D+\n");
        writer.writeAscii("// http://play.google.com/store/apps/details?id=com.galvinia.buf3dp\n\n");
        writer.writeAscii("#version 3.7;\n");
        // RadiosityLevel, SmoothSurf and UsePlane are declared at the top so the #if blocks
        // written later, around radiosity, the normal lists and the ground plane, can be switched
        // by editing these three lines.
        writer.writeAscii("\n#declare RadiosityLevel=2;");
        writer.writeAscii("\n#declare SmoothSurf=1;");
        writer.writeAscii("\n#declare UsePlane=1;");
        writer.writeAscii("\n");
        writer.writeAscii("\n#local p_start\t\t=\t64/image_width;");
        writer.writeAscii("\n#local p_end_tune\t=\t8/image_width;");
        writer.writeAscii("\n#local p_end_final\t=\t4/image_width;");
        writer.writeAscii("\n#local smooth_eb\t=\t0.50;");
        writer.writeAscii("\n#local smooth_count\t=\t3*RadiosityLevel; //75;");
        writer.writeAscii("\n#local final_eb\t\t=\t0.1875;");
        // These values are expressions the renderer evaluates. With RadiosityLevel 2, smooth_count
        // is 6 and final_count is 6 × 0.25 / 0.03515625 ≈ 42.7.
        writer.writeAscii("\n#local final_count\t=\tsmooth_count * smooth_eb * smooth_eb / (final_eb * final_eb);");
        writer.writeAscii("\n\nglobal_settings {");
        writer.writeAscii("\n\tassumed_gamma 2.14 ambient_light 0.8");
        writer.writeAscii("\n#if (RadiosityLevel>0)");
        writer.writeAscii("\n\tradiosity { ");
        writer.writeAscii("\n\t\tpretrace_start p_start");
        writer.writeAscii("\n\t\tpretrace_end p_end_tune");
        writer.writeAscii("\n\t\tcount final_count");
        writer.writeAscii("\n\t\tnearest_count 10");
        writer.writeAscii("\n\t\terror_bound final_eb");
        writer.writeAscii("\n\t\trecursion_limit 3");
        writer.writeAscii("\n\t}\n#end\n}\n\n");
        TriMesh mesh = pfScene.partHead;
        while (mesh != null) {
            // maxLevel keeps the highest detail level any in-range instance of this mesh asked for,
            // and all instances share one declaration built at that level. A mesh whose instances
            // yield no faces is left out and gets no objects in the union.
            int maxLevel = -1;
            int end = mesh.opaqueCount + mesh.translucentCount;
            int instance = 0;
            while (instance < end) {
                int si = mesh.opaqueStart + instance;
                if (instance >= mesh.opaqueCount) {
                    si = mesh.translucentStart + (instance - mesh.opaqueCount);
                }
                int partId = (int) pfScene.renderData.getPartIndex(si);
                if (partId < maxPart && partId >= minPart) {
                    // Only instances whose level yields at least one face count toward maxLevel
                    // and get a material declared.
                    int levels = pickDetailLevel(mesh, pfScene.renderData.getInstanceSize(si), quality, density);
                    if (PfScene.getNumFaces(mesh.buffer, levels) > 0) {
                        if (levels > maxLevel) {
                            maxLevel = levels;
                        }
                        // The union lines refer to materials by this Mat_ name; materialNames
                        // serves as a set, so each name is declared once, by the first instance
                        // with faces.
                        String materialName = "Mat_" + pfScene.renderData.getNameOf(si);
                        if (!materialNames.containsKey(materialName)) {
                            materialNames.put(materialName, materialName);
                            // The colour lands in slots 0–3, with the fourth component used
                            // through kt below, and the finish values land in slots 4–7.
                            pfScene.renderData.readColor(si, scratch, 0);
                            pfScene.renderData.readFinish(si, scratch, 4);
                            writer.writeFormatted("\n#declare %s =", materialName);
                            writer.writeAscii("\nmaterial {\n\ttexture {");
                            // kt is one minus the fourth colour component. It raises the scaled
                            // colour, sets the filter value to sqrt(kt) capped at 1, and reduces
                            // the finish terms through ks = 1 − kt².
                            float kt = 1.0f - scratch[3];
                            float k = Math.max(Math.max(Math.max(scratch[4], scratch[5]), scratch[6]), Math.max(Math.max(scratch[0], scratch[1]), scratch[2]));
                            // The colour is divided by k, the largest of the first three colour
                            // values and the first three finish values, and multiplied by 1 + kt.
                            VectorMath.scale(scratch, 0, scratch, 0, (1.0f / k) * (1.0f + kt));
                            float ks = 1.0f - (kt * kt);
                            float k2 = k * ks;
                            writer.writeFormatted("\n\t\tpigment{ color rgbf <%g,%g,%g,%g> }", Float.valueOf(scratch[0]), Float.valueOf(scratch[1]), Float.valueOf(scratch[2]), Double.valueOf(Math.min(Math.sqrt(kt), 1.0d)));
                            // Example: colour (0.5, 0.25, 0.1, 1) and finish (0.2, 0.8, 0.4, 0.5)
                            // give kt 0, k 0.8 and colour (0.625, 0.3125, 0.125). Then ks is 1 and
                            // k2 is 0.8, giving diffuse 0.64, ambient 0.16, specular 0.32, phong
                            // min(1, 2.56) = 1, phong_size 64 and reflection 0.4 / 1.01 ≈ 0.396.
                            writer.writeFormatted("\n\t\tfinish{\n\t\t\tdiffuse %g\n\t\t\tambient %g\n\t\t\tspecular %g phong %g phong_size %g\n\t\t\treflection %f", Float.valueOf(scratch[5] * k2), Float.valueOf(scratch[4] * k2), Float.valueOf(k2 * scratch[6]), Float.valueOf(Math.min(1.0f, scratch[6] * ((scratch[7] * 128.0f) * 0.1f))), Float.valueOf(scratch[7] * 128.0f), Float.valueOf(scratch[6] / (ks + 0.01f)));
                            writer.writeFormatted("\n\t\t}");
                            writer.writeAscii("\n\t}\n\tinterior { ior 1.25 }\n}");
                        }
                    }
                }
                instance++;
            }
            // A mesh whose maxLevel is still −1 or 0 is not added, so every mesh in meshLevels has
            // a positive level.
            if (maxLevel > 0) {
                meshLevels.put(mesh, Integer.valueOf(maxLevel));
            }
            mesh = mesh.next;
        }
        writer.writeNewline();
        // The same meshes array drives the declarations and the union, so mesh_N names the same
        // TriMesh in both places; its order follows HashMap iteration and is otherwise
        // unspecified.
        Object[] meshes = meshLevels.keySet().toArray();
        for (int meshNo = 0; meshNo < meshes.length; meshNo++) {
            TriMesh mesh3 = (TriMesh) meshes[meshNo];
            int levels = meshLevels.get(mesh3).intValue();
            IntBuffer stream = mesh3.buffer;
            writer.writeFormatted("\n#declare mesh_%d = object {", Integer.valueOf(meshNo));
            writer.writeAscii("\n\tmesh2 {");
            writer.writeAscii("\n\t\tvertex_vectors {");
            // vertex_vectors lists the first levels vertices in index order, so a mesh vertex
            // index serves directly as a vertex_vectors index in face_indices below.
            writer.writeFormatted("\n\t\t\t%d,", Integer.valueOf(levels));
            int vertexNo = 0;
            while (vertexNo < levels) {
                // readVertex gives positions in the mesh's own axes, and the per-instance matrix
                // in the union places them.
                mesh3.readVertex(scratch, 0, vertexNo);
                writer.writeFormatted("\n\t\t\t<%f,%f,%f>,", Float.valueOf(scratch[0]), Float.valueOf(scratch[1]), Float.valueOf(scratch[2]));
                vertexNo++;
            }
            writer.writeAscii("\n\t\t}");
            // Count faces that need a per-face normal and faces that use the vertex normals.
            int flatFaces = 0;
            int smoothFaces = 0;
            int remaining = levels;
            int sp = 23;
            // This pass uses the same strided order and ring test as writeStlFacets. The
            // flat-normal pass and the normal_indices pass below repeat exactly this order, so the
            // k-th flat face found here is the k-th in both.
            while (remaining > 0) {
                int vertex = sp;
                while (vertex < levels && remaining > 0) {
                    int mask = PackedBufferUtil.activeTriangles(stream, vertex, levels);
                    PackedBufferUtil.unpackNormals(scratch, 0, stream, vertex);
                    // The fourth component of each unpacked normal decides smoothing. A face with
                    // any corner above smoothLimit gets one flat normal, counted in flatFaces. A face
                    // with any corner at or below it needs the vertex normals, counted in
                    // smoothFaces. A face can count toward both.
                    float s0 = scratch[3];
                    for (int n = 0; n < 8; n++) {
                        if ((16843009 & mask) != 0) {
                            int curr = stream.get((vertex * 16) + 8 + n);
                            int next = stream.get((vertex * 16) + 8 + ((n + 1) % 8));
                            PackedBufferUtil.unpackNormals(scratch, 4, stream, curr);
                            float s1 = scratch[7];
                            PackedBufferUtil.unpackNormals(scratch, 8, stream, next);
                            float s2 = scratch[11];
                            if (s0 > smoothLimit || s2 > smoothLimit || s1 > smoothLimit) {
                                flatFaces++;
                            }
                            if (s0 <= smoothLimit || s2 <= smoothLimit || s1 <= smoothLimit) {
                                smoothFaces++;
                            }
                        }
                        mask >>= 1;
                    }
                    remaining--;
                    vertex += 23;
                }
                sp--;
            }
            writer.writeAscii("\n\t\t#if (SmoothSurf>0)");
            writer.writeAscii("\n\t\tnormal_vectors {");
            // The normal list holds the levels vertex normals first, written only when some face
            // uses them, followed by flatFaces flat normals. Flat-normal indices therefore start at
            // levels or at 0.
            if (smoothFaces != 0) {
                // Example: levels 100 with 40 flat faces and at least one smooth face declares 140
                // normals, indices 0–99 for the vertices and 100–139 for the flat faces.
                writer.writeFormatted("\n\t\t\t%d,", Integer.valueOf(levels + flatFaces));
            } else {
                // With no smooth face, every corner of every face is above smoothLimit, so only
                // flat normals are needed and they start at index 0.
                writer.writeFormatted("\n\t\t\t%d,", Integer.valueOf(flatFaces));
            }
            if (smoothFaces != 0) {
                int normalOffset = 0;
                while (normalOffset < levels) {
                    PackedBufferUtil.unpackNormals(scratch, 16, stream, normalOffset);
                    // The packed normals are in the mesh's own axes, as readVertex gives the
                    // vertices, so each is only normalised into 0..2.
                    VectorMath.normalize(scratch, 0, scratch, 16);
                    writer.writeFormatted("\n\t\t\t<%f,%f,%f>,", Float.valueOf(scratch[0]), Float.valueOf(scratch[1]), Float.valueOf(scratch[2]));
                    normalOffset++;
                }
            }
            // Flat normals are written in the counting pass's face order, one per face with a
            // corner above smoothLimit, so exactly flatFaces lines follow.
            if (flatFaces != 0) {
                int visited = 0;
                int start = 23;
                while (visited < levels) {
                    int vertex = start;
                    while (vertex < levels && visited < levels) {
                        int mask = PackedBufferUtil.activeTriangles(stream, vertex, levels);
                        // The centre position goes to slots 4–7 before unpackNormals fills 0–3,
                        // and it stays there for every face of the ring.
                        mesh3.readVertex(scratch, 4, vertex);
                        PackedBufferUtil.unpackNormals(scratch, 0, stream, vertex);
                        float s0 = scratch[3];
                        for (int n = 0; n < 8; n++) {
                            if ((16843009 & mask) != 0) {
                                int curr = stream.get((vertex * 16) + 8 + n);
                                int next = stream.get((vertex * 16) + 8 + ((n + 1) % 8));
                                PackedBufferUtil.unpackNormals(scratch, 8, stream, curr);
                                float s1 = scratch[11];
                                PackedBufferUtil.unpackNormals(scratch, 12, stream, next);
                                float s2 = scratch[15];
                                if (s0 > smoothLimit || s2 > smoothLimit || s1 > smoothLimit) {
                                    // s1 and s2 have already been read from slots 11 and 15,
                                    // because readVertex now overwrites slots 8 and 12 onward with
                                    // the corner positions.
                                    mesh3.readVertex(scratch, 8, curr);
                                    mesh3.readVertex(scratch, 12, next);
                                    // The flat normal is computed from the centre, curr and next
                                    // positions in slots 4, 8 and 12 and written from slots 16–18.
                                    VectorMath.triangleNormal(scratch, 16, scratch, 4, scratch, 8, scratch, 12);
                                    writer.writeFormatted("\n\t\t\t<%f,%f,%f>,", Float.valueOf(scratch[16]), Float.valueOf(scratch[17]), Float.valueOf(scratch[18]));
                                }
                            }
                            mask >>= 1;
                        }
                        visited++;
                        vertex += 23;
                    }
                    start--;
                }
            }
            writer.writeAscii("\n\t\t}");
            writer.writeAscii("\n\t\t#end");
            writer.writeAscii("\n\t\tface_indices {");
            // The count comes from getNumFaces at the same level; the list below uses the same
            // traversal as the normal passes, so the face list and normal list line up face by
            // face.
            writer.writeFormatted("\n\t\t\t%d,", Integer.valueOf(PfScene.getNumFaces(stream, levels)));
            int visited = 0;
            int start = 23;
            while (visited < levels) {
                int vertex = start;
                while (vertex < levels && visited < levels) {
                    int mask = PackedBufferUtil.activeTriangles(stream, vertex, levels);
                    for (int n = 0; n < 8; n++) {
                        if ((16843009 & mask) != 0) {
                            int curr = stream.get((vertex * 16) + 8 + n);
                            int next = stream.get((vertex * 16) + 8 + ((n + 1) % 8));
                            // Corners are written as vertex, next, curr, the same order the STL,
                            // OBJ and OFF writers use.
                            writer.writeFormatted("\n\t\t\t<%d,%d,%d>,", Integer.valueOf(vertex), Integer.valueOf(next), Integer.valueOf(curr));
                        }
                        mask >>= 1;
                    }
                    visited++;
                    vertex += 23;
                }
                start--;
            }
            writer.writeAscii("\n\t\t}");
            // Without normal_indices, the face indices also index the normal list, which then
            // matches the vertex normals written first; that is why this block is needed only when
            // flat normals exist.
            if (flatFaces != 0) {
                writer.writeAscii("\n\t\t#if (SmoothSurf>0)");
                writer.writeAscii("\n\t\tnormal_indices {");
                // Locale.US fixes the digits of this count, which equals the face_indices count.
                writer.writeAscii(String.format(Locale.US, "\n\t\t\t%d,", Integer.valueOf(PfScene.getNumFaces(stream, levels))));
                // flatNormal is the index of the current face's flat normal. It starts after the
                // vertex normals when those were written and advances only for faces that have a
                // flat normal.
                int flatNormal = smoothFaces == 0 ? 0 : levels;
                int normalsVisited = 0;
                int normalsStart = 23;
                while (normalsVisited < levels) {
                    int vertex = normalsStart;
                    while (vertex < levels && normalsVisited < levels) {
                        int mask = PackedBufferUtil.activeTriangles(stream, vertex, levels);
                        PackedBufferUtil.unpackNormals(scratch, 0, stream, vertex);
                        float firstVert = scratch[3];
                        for (int n = 0; n < 8; n++) {
                            if ((16843009 & mask) != 0) {
                                int curr = stream.get((vertex * 16) + 8 + n);
                                int next = stream.get((vertex * 16) + 8 + ((n + 1) % 8));
                                PackedBufferUtil.unpackNormals(scratch, 4, stream, curr);
                                float currVert = scratch[7];
                                PackedBufferUtil.unpackNormals(scratch, 8, stream, next);
                                float nextVert = scratch[11];
                                // Each corner above smoothLimit points to the face's flat normal,
                                // and each other corner points to its own vertex normal. Example:
                                // with levels 100, vertex normals present and flatNormal at 100, a
                                // face whose next corner alone is above the limit writes <vertex,
                                // 100, curr> and moves flatNormal to 101.
                                writer.writeFormatted("\n\t\t\t<%d,%d,%d>,", Integer.valueOf(firstVert > smoothLimit ? flatNormal : vertex), Integer.valueOf(nextVert > smoothLimit ? flatNormal : next), Integer.valueOf(currVert > smoothLimit ? flatNormal : curr));
                                // flatNormal advances on the same condition the counting and
                                // flat-normal passes used, which keeps it aligned with the list
                                // written there.
                                if (firstVert > smoothLimit || nextVert > smoothLimit || currVert > smoothLimit) {
                                    flatNormal++;
                                }
                            }
                            mask >>= 1;
                        }
                        normalsVisited++;
                        vertex += 23;
                    }
                    normalsStart--;
                }
                writer.writeAscii("\n\t\t}");
                writer.writeAscii("\n\t\t#end");
            }
            writer.writeAscii("\n\t}");
            writer.writeAscii("\n}");
        }
        // Each placed object refers by name to a mesh_N declaration and a Mat_ material written
        // above.
        writer.writeAscii("\n\nunion {");
        for (int meshK = 0; meshK < meshes.length; meshK++) {
            TriMesh mesh4 = (TriMesh) meshes[meshK];
            int end = mesh4.opaqueCount + mesh4.translucentCount;
            int instance = 0;
            while (instance < end) {
                int si = mesh4.opaqueStart + instance;
                if (instance >= mesh4.opaqueCount) {
                    si = mesh4.translucentStart + (instance - mesh4.opaqueCount);
                }
                int partId = (int) pfScene.renderData.getPartIndex(si);
                if (partId < maxPart && partId >= minPart) {
                    String matName = "Mat_" + pfScene.renderData.getNameOf(si);
                    pfScene.renderData.copyMatrix(si, scratch, 0);
                    // inverseTransform fills 16..31 with the instance transform less the mesh's
                    // packing (the vertices above are unpacked), which is then combined with the
                    // inverse local transform into 0..15.
                    mesh4.inverseTransform(scratch, 16, scratch, 0);
                    MatrixUtil.multiply(scratch, 0, scratch, 16, tmp, 0);
                    writer.writeAscii("\n\tobject {");
                    writer.writeFormatted("\n\t\tmesh_%d", Integer.valueOf(meshK));
                    // invertMatrix writes the inverse into slots 16–31 and reports whether it
                    // succeeded; only that flag is used, and the matrix printed below is still the
                    // one in slots 0–15.
                    boolean good = MatrixUtil.invertMatrix(scratch, 16, scratch, 0);
                    // A matrix that cannot be inverted is written commented out.
                    writer.writeFormatted("\n\t\t" + (!good ? "//" : "") + "matrix <%.24f,%.24f,%.24g,%.24f,%.24f,%.24f,%.24f,%.24f,%.24f,%.24f,%.24f,%.24f>", Float.valueOf(scratch[0]), Float.valueOf(scratch[1]), Float.valueOf(scratch[2]), Float.valueOf(scratch[4]), Float.valueOf(scratch[5]), Float.valueOf(scratch[6]), Float.valueOf(scratch[8]), Float.valueOf(scratch[9]), Float.valueOf(scratch[10]), Float.valueOf(scratch[12]), Float.valueOf(scratch[13]), Float.valueOf(scratch[14]));
                    writer.writeFormatted("\n\t\tmaterial { %s }", matName);
                    writer.writeAscii("\n\t}");
                }
                instance++;
            }
        }
        // The scene bounds are carried through the inverse localTransform into scratch from slot
        // 0, and slot 1 sets the plane's height along y.
        VectorMath.transformBounds(scratch, 0, tmp, 0, pfScene.getBounds(), 0);
        writer.writeAscii("\n\t#if (UsePlane>0)");
        writer.writeFormatted("\n\tobject{\n\t\tplane{ y, %g hollow }", Float.valueOf(scratch[1]));
        writer.writeFormatted("\n\t\ttexture{\n\t\t\tpigment { color rgb <%g,%g,%g> }", Float.valueOf(groundColor[groundColorOffset + 0]), Float.valueOf(groundColor[groundColorOffset + 1]), Float.valueOf(groundColor[groundColorOffset + 2]));
        writer.writeAscii("\n\t\t\tfinish { ambient 0.2 diffuse 0.6 }\n\t\t}\n\t}");
        writer.writeAscii("\n\t#end");
        writer.writeAscii("\n}");
        // The light position from lightPos passes through tmp into slots 0–2, which feed the
        // light, a commented-out second light and the camera location below.
        VectorMath.transformPoint(scratch, 0, tmp, 0, lightPos, lightPosOffset);
        writer.writeFormatted("\n\nlight_source {<%g,%g,%g> rgb 0.9 rotate<0,15,0>}", Float.valueOf(scratch[0]), Float.valueOf(scratch[1]), Float.valueOf(scratch[2]));
        writer.writeFormatted("\n\n//light_source {<%g,%g,%g> rgb 0.9 rotate<-45,-45,0>}", Float.valueOf(scratch[0]), Float.valueOf(scratch[1]), Float.valueOf(scratch[2]));
        writer.writeFormatted("\n\ncamera {\n\tlocation <%g,%g,%g>", Float.valueOf(scratch[0]), Float.valueOf(scratch[1]), Float.valueOf(scratch[2]));
        writer.writeAscii("\n\tright -x*image_width/image_height");
        // camPos passes through the same inverse transform and becomes the look_at point.
        VectorMath.transformPoint(scratch, 0, tmp, 0, camPos, camPosOffset);
        writer.writeFormatted("\n\tlook_at <%g,%g,%g>", Float.valueOf(scratch[0]), Float.valueOf(scratch[1]), Float.valueOf(scratch[2]));
        // The field of view is written as an expression, fov times 1.33, for the renderer to
        // evaluate.
        writer.writeFormatted("\n\tangle %g*1.33\n}", Float.valueOf(fov));
        writer.writeFormatted("\nbackground { color rgb <%g,%g,%g> }\n", Float.valueOf(background[backgroundOffset + 0]), Float.valueOf(background[backgroundOffset + 1]), Float.valueOf(background[backgroundOffset + 2]));
        long filePos = writer.getPosition();
        writer.close();
        materialNames.clear();
        meshLevels.clear();
        return filePos;
    }

    /**
     * Writes one MTL material from a 16-float block at offset: Ka from the first three floats, d
     * from the fourth, Kd from floats 4–6, Ks from 8–10 and Ns derived from float 12. The trailing
     * newline plus the next entry's leading one leave a blank line between materials.
     */
    static void writeMtlMaterial(BinaryWriter writer, String key, float[] pfColor32, int offset) throws IOException {
        writer.writeFormatted("\nnewmtl %s", key);
        writer.writeFormatted("\nKa %f %f %f", Float.valueOf(pfColor32[offset + 0 + 0]), Float.valueOf(pfColor32[offset + 0 + 1]), Float.valueOf(pfColor32[offset + 0 + 2]));
        writer.writeFormatted("\nKd %f %f %f", Float.valueOf(pfColor32[offset + 4 + 0]), Float.valueOf(pfColor32[offset + 4 + 1]), Float.valueOf(pfColor32[offset + 4 + 2]));
        writer.writeFormatted("\nKs %f %f %f", Float.valueOf(pfColor32[offset + 8 + 0]), Float.valueOf(pfColor32[offset + 8 + 1]), Float.valueOf(pfColor32[offset + 8 + 2]));
        // Ns is (2 × (sqrt(|128 × (1 − p) − 1|) − 1))², with p the float at offset 12. Example: p
        // 0.5 gives 63, sqrt ≈ 7.937, minus 1 ≈ 6.937, times 2 ≈ 13.87, squared ≈ 192.5. p 1 gives
        // |−1| = 1 and Ns 0.
        writer.writeFormatted("\nNs %f", Float.valueOf((float) Math.pow((float) ((Math.sqrt(Math.abs(((1.0f - pfColor32[offset + 12]) * 128.0f) - 1.0f)) - 1.0d) * 0.1d) * 20.0f, 2.0d)));
        writer.writeFormatted("\nd %f\n", Float.valueOf(pfColor32[offset + 0 + 3]));
    }

    /**
     * Binary counterpart of writeStlFacets, with the same traversal, scratch layout and normal
     * rule. Each facet is 12 floats, the normal followed by the corners centre, next and curr,
     * then a zero 16-bit attribute written little-endian. Returns one per facet.
     */
    static int writeBinaryStlFacets(BinaryWriter writer, TriMesh mesh, int levels, float[] transform, int offset) throws IOException {
        int facetCount = 0;
        float[] scratch = new float[20];
        IntBuffer stream = mesh.buffer;
        int remaining = levels;
        int sp = 23;
        while (remaining > 0) {
            int vertex = sp;
            while (vertex < levels && remaining > 0) {
                int mask = PackedBufferUtil.activeTriangles(stream, vertex, levels);
                PackedBufferUtil.unpackNormals(scratch, 16, stream, vertex);
                PackedBufferUtil.unpackPositions(scratch, 0, stream, vertex);
                VectorMath.transformPoint(scratch, 12, transform, offset, scratch, 0);
                for (int n = 0; n < 8; n++) {
                    if ((16843009 & mask) != 0) {
                        int curr = stream.get((vertex * 16) + 8 + n);
                        int next = stream.get((vertex * 16) + 8 + ((n + 1) % 8));
                        PackedBufferUtil.unpackNormals(scratch, 4, stream, next);
                        PackedBufferUtil.unpackNormals(scratch, 8, stream, curr);
                        scratch[0] = (-(scratch[16] + scratch[4] + scratch[8])) / 3.0f;
                        scratch[1] = (-(scratch[17] + scratch[5] + scratch[9])) / 3.0f;
                        scratch[2] = (-(scratch[18] + scratch[6] + scratch[10])) / 3.0f;
                        writer.writeFloat(scratch[0]);
                        writer.writeFloat(scratch[1]);
                        writer.writeFloat(scratch[2]);
                        writer.writeFloat(scratch[12]);
                        writer.writeFloat(scratch[13]);
                        writer.writeFloat(scratch[14]);
                        PackedBufferUtil.unpackPositions(scratch, 4, stream, next);
                        VectorMath.transformPoint(scratch, 0, transform, offset, scratch, 4);
                        writer.writeFloat(scratch[0]);
                        writer.writeFloat(scratch[1]);
                        writer.writeFloat(scratch[2]);
                        PackedBufferUtil.unpackPositions(scratch, 4, stream, curr);
                        VectorMath.transformPoint(scratch, 0, transform, offset, scratch, 4);
                        writer.writeFloat(scratch[0]);
                        writer.writeFloat(scratch[1]);
                        writer.writeFloat(scratch[2]);
                        writer.writeShortLE((short) 0);
                        facetCount++;
                    }
                    mask >>= 1;
                }
                remaining--;
                vertex += 23;
            }
            sp--;
        }
        return facetCount;
    }

    /**
     * Writes a binary STL in two passes. The first sums getNumFaces over every in-range instance
     * at its chosen level, because the facet count must come before the facets. The second
     * recomputes the same levels and writes the facets.
     */
    public static long writeBinaryStl(File file, PfScene pfScene, int minPart, int maxPart, float quality, float density) throws IOException {
        int totalFaces = 0;
        BinaryWriter writer = new BinaryWriter(new FileOutputStream(file));
        float[] scratch = new float[32];
        float[] tmp = new float[16];
        MatrixUtil.invertMatrix(tmp, 0, pfScene.localTransform, 0);
        TriMesh mesh = pfScene.partHead;
        while (mesh != null) {
            int end = mesh.opaqueCount + mesh.translucentCount;
            int instance = 0;
            while (instance < end) {
                int si = mesh.opaqueStart + instance;
                if (instance >= mesh.opaqueCount) {
                    si = mesh.translucentStart + (instance - mesh.opaqueCount);
                }
                int partId = (int) pfScene.renderData.getPartIndex(si);
                if (partId < maxPart && partId >= minPart) {
                    int levels = pickDetailLevel(mesh, pfScene.renderData.getInstanceSize(si), quality, density);
                    totalFaces += PfScene.getNumFaces(mesh.buffer, levels);
                }
                instance++;
            }
            mesh = mesh.next;
        }
        // With nothing to write, the already-created file is closed empty and 0 is returned.
        if (totalFaces <= 0) {
            writer.close();
            return 0L;
        }
        // %79s left-pads with spaces to at least 79 characters. This text is already 79 characters
        // long, and the zero byte after it completes the 80-byte header that binary STL places
        // before the facet count.
        writer.writeAscii(String.format("%79s", "Gen by Buf3D+\nhttp://play.google.com/store/apps/details?id=com.galvinia.buf3dp\n"));
        writer.writeByte((byte) 0);
        // The count is written little-endian right after the header and must match the facets
        // written below, which come from the same levels and inputs.
        writer.writeIntLE(totalFaces);
        int faces = 0;
        TriMesh mesh3 = pfScene.partHead;
        while (mesh3 != null) {
            int end = mesh3.opaqueCount + mesh3.translucentCount;
            int instance = 0;
            while (instance < end) {
                int si = mesh3.opaqueStart + instance;
                if (instance >= mesh3.opaqueCount) {
                    si = mesh3.translucentStart + (instance - mesh3.opaqueCount);
                }
                int partId = (int) pfScene.renderData.getPartIndex(si);
                if (partId < maxPart && partId >= minPart) {
                    int levels = pickDetailLevel(mesh3, pfScene.renderData.getInstanceSize(si), quality, density);
                    // The instance matrix goes to slots 16–31 and its product with tmp to 0–15,
                    // which writeBinaryStlFacets reads at offset 0.
                    pfScene.renderData.copyMatrix(si, scratch, 16);
                    MatrixUtil.multiply(scratch, 0, scratch, 16, tmp, 0);
                    faces += writeBinaryStlFacets(writer, mesh3, levels, scratch, 0);
                }
                instance++;
            }
            mesh3 = mesh3.next;
        }
        long filePos = writer.getPosition();
        writer.close();
        return filePos;
    }

    /**
     * Writes an OFF file in three walks. The first sums levels and getNumFaces over in-range
     * instances for the counts line. The second writes every instance's transformed vertices. The
     * third writes every instance's faces, with indices shifted past the vertices of earlier
     * instances. Each instance gets its own copy of its mesh's vertices.
     */
    public static long writeOffFile(File file, PfScene pfScene, int minPart, int maxPart, float quality, float density) throws IOException {
        int faceCount = 0;
        int vertexCount = 0;
        BinaryWriter writer = new BinaryWriter(new FileOutputStream(file));
        float[] scratch = new float[32];
        float[] pos = new float[4];
        float[] vertex = new float[4];
        float[] tmp = new float[16];
        MatrixUtil.invertMatrix(tmp, 0, pfScene.localTransform, 0);
        TriMesh mesh = pfScene.partHead;
        while (mesh != null) {
            int end = mesh.opaqueCount + mesh.translucentCount;
            int instance = 0;
            while (instance < end) {
                int si = mesh.opaqueStart + instance;
                if (instance >= mesh.opaqueCount) {
                    si = mesh.translucentStart + (instance - mesh.opaqueCount);
                }
                int partId = (int) pfScene.renderData.getPartIndex(si);
                if (partId < maxPart && partId >= minPart) {
                    int levels = pickDetailLevel(mesh, pfScene.renderData.getInstanceSize(si), quality, density);
                    faceCount += PfScene.getNumFaces(mesh.buffer, levels);
                    vertexCount += levels;
                }
                instance++;
            }
            mesh = mesh.next;
        }
        // With no vertices, the already-created file is closed empty and 0 is returned.
        if (vertexCount <= 0) {
            writer.close();
            return 0L;
        }
        writer.writeAscii("OFF\n# Generated by Buf3D+\n# http://play.google.com/store/apps/details?id=com.galvinia.buf3dp\n");
        // The counts line holds the vertex and face totals from the first pass.
        writer.writeFormatted("\n%d %d", Integer.valueOf(vertexCount), Integer.valueOf(faceCount));
        TriMesh mesh3 = pfScene.partHead;
        while (mesh3 != null) {
            int end = mesh3.opaqueCount + mesh3.translucentCount;
            int instance = 0;
            while (instance < end) {
                int si = mesh3.opaqueStart + instance;
                if (instance >= mesh3.opaqueCount) {
                    si = mesh3.translucentStart + (instance - mesh3.opaqueCount);
                }
                IntBuffer stream = mesh3.buffer;
                int partId = (int) pfScene.renderData.getPartIndex(si);
                if (partId < maxPart && partId >= minPart) {
                    int levels = pickDetailLevel(mesh3, pfScene.renderData.getInstanceSize(si), quality, density);
                    pfScene.renderData.copyMatrix(si, scratch, 16);
                    MatrixUtil.multiply(scratch, 0, scratch, 16, tmp, 0);
                    // All levels leading vertices are written in index order, so vertex i of an
                    // instance sits at vertexBase + i among the file's vertices.
                    for (int vertexNo = 0; vertexNo < levels; vertexNo++) {
                        PackedBufferUtil.unpackPositions(vertex, 0, stream, vertexNo);
                        VectorMath.transformPoint(pos, 0, scratch, 0, vertex, 0);
                        writer.writeFormatted("\n%f %f %f", Float.valueOf(pos[0]), Float.valueOf(pos[1]), Float.valueOf(pos[2]));
                    }
                }
                instance++;
            }
            mesh3 = mesh3.next;
        }
        // vertexBase advances by levels after each in-range instance, in the same mesh and
        // instance order as the vertex walk. Example: a first instance at level 50 owns vertices
        // 0–49, so vertex 3 of the second instance is written as 53.
        int vertexBase = 0;
        int faces = 0;
        TriMesh mesh5 = pfScene.partHead;
        while (mesh5 != null) {
            int end = mesh5.opaqueCount + mesh5.translucentCount;
            int instance = 0;
            while (instance < end) {
                int si = mesh5.opaqueStart + instance;
                if (instance >= mesh5.opaqueCount) {
                    si = mesh5.translucentStart + (instance - mesh5.opaqueCount);
                }
                IntBuffer stream = mesh5.buffer;
                int partId = (int) pfScene.renderData.getPartIndex(si);
                if (partId < maxPart && partId >= minPart) {
                    int levels = pickDetailLevel(mesh5, pfScene.renderData.getInstanceSize(si), quality, density);
                    int remaining = levels;
                    int sp = 23;
                    while (remaining > 0) {
                        int vertexIndex = sp;
                        while (vertexIndex < levels && remaining > 0) {
                            int mask = PackedBufferUtil.activeTriangles(stream, vertexIndex, levels);
                            for (int n = 0; n < 8; n++) {
                                if ((16843009 & mask) != 0) {
                                    int curr = stream.get((vertexIndex * 16) + 8 + n);
                                    int next = stream.get((vertexIndex * 16) + 8 + ((n + 1) % 8));
                                    writer.writeFormatted("\n3 %d %d %d", Integer.valueOf(vertexIndex + vertexBase), Integer.valueOf(next + vertexBase), Integer.valueOf(curr + vertexBase));
                                    faces++;
                                }
                                mask >>= 1;
                            }
                            remaining--;
                            vertexIndex += 23;
                        }
                        sp--;
                    }
                    vertexBase += levels;
                }
                instance++;
            }
            mesh5 = mesh5.next;
        }
        writer.writeNewline();
        long filePos = writer.getPosition();
        writer.close();
        return filePos;
    }

    /**
     * Writes an OBJ file and a sibling MTL file named after it with .mtl appended. A first pass
     * writes each material to the MTL. Then, per material, an o and usemtl group holds the
     * vertices and faces of every in-range instance using it, each instance written by
     * writeObjFaces with its own v lines.
     */
    public static long writeObjWithMtl(File file, PfScene pfScene, int minPart, int maxPart, float quality, float density) throws IOException {
        BinaryWriter writer = new BinaryWriter(new FileOutputStream(file));
        // The MTL path is the OBJ's absolute path plus .mtl, while the mtllib line below gives
        // only the file name plus .mtl, so the OBJ expects the MTL beside it.
        BinaryWriter mtlWriter = new BinaryWriter(new FileOutputStream(file.getAbsolutePath() + ".mtl"));
        float[] scratch = new float[32];
        HashMap<String, String> materialNames = new HashMap<>();
        float[] tmp = new float[16];
        MatrixUtil.invertMatrix(tmp, 0, pfScene.localTransform, 0);
        TriMesh mesh = pfScene.partHead;
        while (mesh != null) {
            int end = mesh.opaqueCount + mesh.translucentCount;
            int instance = 0;
            while (instance < end) {
                int si = mesh.opaqueStart + instance;
                if (instance >= mesh.opaqueCount) {
                    si = mesh.translucentStart + (instance - mesh.opaqueCount);
                }
                int partId = (int) pfScene.renderData.getPartIndex(si);
                if (partId < maxPart && partId >= minPart) {
                    String materialName = pfScene.renderData.getNameOf(si);
                    // Each material name is written to the MTL once, from the first in-range
                    // instance that uses it.
                    if (!materialNames.containsKey(materialName)) {
                        materialNames.put(materialName, materialName);
                        pfScene.renderData.readKeyVector(si, scratch, 0);
                        writeMtlMaterial(mtlWriter, materialName, scratch, 0);
                    }
                }
                instance++;
            }
            mesh = mesh.next;
        }
        // The MTL file is finished and closed before any of the OBJ body is written.
        mtlWriter.close();
        writer.writeAscii("# Generated by Buf3D+\n");
        writer.writeAscii("# http://play.google.com/store/apps/details?id=com.galvinia.buf3dp\n\n");
        writer.writeFormatted("\nmtllib %s\n", file.getName() + ".mtl");
        int vertexNo = 0;
        // Groups follow HashMap key order; because writeObjFaces writes relative face indices,
        // group order does not change which vertices a face points to.
        for (Object obj : materialNames.keySet().toArray()) {
            String matName = (String) obj;
            writer.writeFormatted("\n\no obj_%s", matName);
            writer.writeFormatted("\nusemtl %s", matName);
            TriMesh mesh4 = pfScene.partHead;
            while (mesh4 != null) {
                int end = mesh4.opaqueCount + mesh4.translucentCount;
                int instance = 0;
                while (instance < end) {
                    int si = mesh4.opaqueStart + instance;
                    if (instance >= mesh4.opaqueCount) {
                        si = mesh4.translucentStart + (instance - mesh4.opaqueCount);
                    }
                    int partId = (int) pfScene.renderData.getPartIndex(si);
                    if (partId < maxPart && partId >= minPart) {
                        int levels = pickDetailLevel(mesh4, pfScene.renderData.getInstanceSize(si), quality, density);
                        if (matName.compareTo(pfScene.renderData.getNameOf(si)) == 0) {
                            pfScene.renderData.copyMatrix(si, scratch, 16);
                            MatrixUtil.multiply(scratch, 0, scratch, 16, tmp, 0);
                            writeObjFaces(writer, mesh4, levels, scratch, 0, vertexNo);
                            vertexNo += levels;
                        }
                    }
                    instance++;
                }
                mesh4 = mesh4.next;
            }
        }
        long filePos = writer.getPosition();
        writer.close();
        materialNames.clear();
        return filePos;
    }
}
