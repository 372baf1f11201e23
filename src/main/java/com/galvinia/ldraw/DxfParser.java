/*
 * Reads a DXF text stream as pairs of lines, a numeric group code then its value, and turns its
 * entities into calls on a SceneSink. Each group 0 first flushes the entity being built, passing
 * 3DFACE points as a polygon or VERTEX face indices as a face group, and then sets the mode for
 * the codes that follow. Those codes fill the current point, face indices, colour or material
 * according to that mode. POLYLINE entries open a new numbered object on the sink, and colour
 * numbers become sink materials through the palette.
 */
package com.galvinia.ldraw;

import com.galvinia.pfrep.MaterialKey;
import com.galvinia.util.io.DeviceUtils;
import com.galvinia.util.math.VectorMath;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Holds no state besides the constant palette, so every call to parse works only on its own
 * locals.
 */
public class DxfParser
{
    // RGB triples, one per color number (group code 62) from 1
    private static final short aciPalette[] = {
        255,0  ,0  ,255,255,0  ,   0  ,255,0  ,0  ,255,255,  //  0
        0  ,0  ,255,255,0  ,255,   0  ,0  ,0  ,128,128,128,  //  4
        192,192,192,255,1  ,1  ,   255,127,127,165,0  ,0  ,  //  8
        165,82 ,82 ,127,0  ,0  ,   127,63 ,63 ,76 ,0  ,0  ,  // 12
        76 ,38 ,38 ,38 ,0  ,0  ,   38 ,19 ,19 ,255,63 ,0  ,  // 16
        255,159,127,165,41 ,0  ,   165,103,82 ,127,31 ,0  ,  // 20
        127,79 ,63 ,76 ,19 ,0  ,   76 ,47 ,38 ,38 ,9  ,0  ,  // 24
        38 ,23 ,19 ,255,127,0  ,   255,191,127,165,82 ,0  ,  // 28
        165,124,82 ,127,63 ,0  ,   127,95 ,63 ,76 ,38 ,0  ,  // 32
        76 ,57 ,38 ,38 ,19 ,0  ,   38 ,28 ,19 ,255,191,0  ,  // 36
        255,223,127,165,124,0  ,   165,145,82 ,127,95 ,0  ,  // 40
        127,111,63 ,76 ,57 ,0  ,   76 ,66 ,38 ,38 ,28 ,0  ,  // 44
        38 ,33 ,19 ,255,255,1  ,   255,255,127,165,165,0  ,  // 48
        165,165,82 ,127,127,0  ,   127,127,63 ,76 ,76 ,0  ,  // 52
        76 ,76 ,38 ,38 ,38 ,0  ,   38 ,38 ,19 ,191,255,0  ,  // 56
        223,255,127,124,165,0  ,   145,165,82 ,95 ,127,0  ,  // 60
        111,127,63 ,57 ,76 ,0  ,   66 ,76 ,38 ,28 ,38 ,0  ,  // 64
        33 ,38 ,19 ,127,255,0  ,   191,255,127,82 ,165,0  ,  // 68
        124,165,82 ,63 ,127,0  ,   95 ,127,63 ,38 ,76 ,0  ,  // 72
        57 ,76 ,38 ,19 ,38 ,0  ,   28 ,38 ,19 ,63 ,255,0  ,  // 76
        159,255,127                                          // 80
    };

    /**
     * Every path returns 1, at end of input or after an exception, so the result carries no
     * success flag. A non-numeric group code throws outside the inner try and ends the whole
     * parse.
     */
    public static int parse(InputStream stream, SceneSink sink)
    {
		try {
			// Flat x,y,z triples for the current entity, grown by 48 floats when full.
			float[] vertices = new float[16];
			int vertexCount = 0;
			int[] indices = new int[16];
			int indexCount = 0;
			// Slot passed to setVertex for each VERTEX point, reset only by LINE, 3DFACE and
			// POLYLINE, so one polyline's vertices get slots 0, 1, 2 in order.
			int vertexIndex = 0;
			float[] vert = new float[3];
			String layer = "";
			// Modes: -1 ignored, 0 3DFACE, 1 LINE, 2 VERTEX, -2 POLYLINE header, -9 LAYER entry.
			int mode = -1;
			Object material = null;
			// Colour blocks at 0 and 4 and shininess at 12; the defaults keep the alpha of the block at 4 opaque
			float[] mat = MaterialKey.defaultColors.clone();
			// The first POLYLINE ends object "0" and begins "1".
			int polyLineNum = 0;

			BufferedReader r = new BufferedReader(new InputStreamReader(stream));
			String groupC;
			String valueC;
			while (true) {
				groupC = r.readLine();
				// A closing 0/EOF pair has already flushed the last entity before this is reached.
				if (groupC == null) return 1;
				groupC = groupC.trim();
				int group = Integer.valueOf(groupC);
				valueC = r.readLine();
				if (valueC == null) return 1;
				valueC = valueC.trim();

				if (group == 0) {
					// flush the entity collected so far
					if (mode == 0) {
						// Stride 3, so four corners give a count of 4.
						sink.addPolygon(material, vertices, 3, vertexCount /3);
					} else if (mode == 2) {
						if (indexCount > 0) {
							// Example: codes 71 to 74 holding 1,2,3,3 store 0,1,2,2; the repeated
							// last index is dropped, leaving a triangle.
							if (indexCount > 3 && indices[indexCount -1] == indices[indexCount -2]) {
								indexCount--;
							}
							sink.addFaceGroup(material, material, indices, 0, indexCount);
						}
					}

					if (valueC.startsWith("LINE")) {
						vertexIndex = 0;
						vertexCount = 0;
						mode = 1;
					} else if (valueC.startsWith("3DFACE")) {
						vertexIndex = 0;
						vertexCount = 0;
						indexCount = 0;
						mode = 0;
					} else if (valueC.startsWith("VERTEX")) {
						indexCount = 0;
						mode = 2;
					} else if (valueC.startsWith("POLYLINE")) {
						vertexIndex = 0;
						vertexCount = 0;
						indexCount = 0;
						sink.endObject(""+polyLineNum);
						sink.endObject(null);
						polyLineNum++;
						sink.beginObject(""+polyLineNum);
						mode = -2;

					} else if (valueC.startsWith("LAYER")) {
						mode = -9;
					} else {
						mode = -1;
					}
				}

				try {

					// Only the first character is switched on, so 10, 11 and 1 all set x and 20 or
					// 21 set y. A code starting with 3 completes the point.
					char command = groupC.charAt(0);
					switch (command)
					{
						case '1':
						case '2':
						case '3':
							// Inside a LAYER entry, code 2 is the layer name, not a y value.
							if (mode == -9 && command == '2') {
								layer = valueC;
							} else {
								// Non-numeric text throws here, and the inner catch skips the pair
								// with the point unchanged.
								float value = Float.valueOf(valueC);
								switch (command) {
									case '1': vert[0] = value; break;
									case '2': vert[1] = value; break;
									case '3':
										vert[2] = value;
										// LINE and 3DFACE points are buffered. VERTEX points go
										// straight to the sink at the next slot.
										if (mode == 0 || mode == 1) {
											if (vertexCount + 3 > vertices.length) {
												vertices = DeviceUtils.resizeFloatArray(vertices, vertexCount + 48);
											}
											vertices[vertexCount++] = vert[0];
											vertices[vertexCount++] = vert[1];
											vertices[vertexCount++] = vert[2];
										} else if (mode == 2) {
											sink.setVertex(material, vertexIndex++, vert[0], vert[1], vert[2]);
										}
										break;
								}
							}
							break;

						case '7':
							// Codes starting with 7 count only for VERTEX entities and POLYLINE
							// headers.
							if (mode != 2 && mode != -2) break;

							int value = Integer.valueOf(valueC);

							switch (groupC.charAt(1))
							{
								// In a POLYLINE header code 71 is the vertex count. In VERTEX mode
								// it falls through below and becomes a face index, like 72 to 74.
								case '1':
									if (mode == -2) sink.setVertexCount(material, value);
									break;
								case '0':
									// vertex flags: entries without bit 64 are dropped again
									if (mode == 2) {
										// A vertex without bit 64 undoes the last stored point and
										// vertex slot, clamped so neither count goes below zero.
										if ((value & 64) == 0) {
											if (vertexCount >= 3) {
												vertexCount -= 3;
											} else {
												vertexCount = 0;
											}
											if (vertexIndex > 0) vertexIndex--;
										}
									}
									break;
							}
							// Code 70 stops here; other 7x codes in VERTEX mode become face
							// indices.
							if (mode != 2 || groupC.charAt(1) == '0') break;

							// Indices are 1-based and may be negative, so -5 becomes slot 4.
							int index = Math.abs(value) -1;
							if (indexCount +1 > indices.length) {
								indices = DeviceUtils.resizeIntArray(indices, indexCount + 16);
							}
							indices[indexCount++] = index;
							break;

						case'6':
							if (groupC.compareTo("62") == 0) {
								// the palette starts at color number 1; out-of-range numbers fall back to entry 7 (color 8, grey)
								value = Integer.valueOf(valueC) - 1;
								if (value < 0 || value >= aciPalette.length / 3) {
									value = 7;
								}
								// Example: colour 1 reads entry 0, (255,0,0), giving 1,0,0 and
								// alpha 1.
								mat[0] = (float) DxfParser.aciPalette[value * 3 +0] / 255;
								mat[1] = (float) DxfParser.aciPalette[value * 3 +1] / 255;
								mat[2] = (float) DxfParser.aciPalette[value * 3 +2] / 255;
								mat[3] = 1;
								VectorMath.scale(mat, 4, mat, 0, 0.1f);
								mat[12] = MaterialKey.defaultColors[12];

								// In a LAYER entry the key is the layer name, the same text code 8
								// passes to findMaterial. Elsewhere it is the colour number text.
								if (mode == -9) {
									material = sink.getOrAddMaterial(layer, mat, 4, 0, 4, 12);
								} else {
									material = sink.getOrAddMaterial(valueC, mat, 4, 0, 4, 12);
								}

							}

							break;

						// Code 8 replaces any colour-derived material with what the sink returns
						// for that layer name.
						case'8'  :
							material = sink.findMaterial(valueC);
							break;

					}
				} catch (Exception e) {
					// malformed values are skipped
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        return 1;
    }

}
