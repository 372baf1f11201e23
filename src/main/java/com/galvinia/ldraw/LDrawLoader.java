/*
 * Reads and writes the LDraw text format. parseModel streams lines from a reader into a SceneSink.
 * Type 0 metas set the model name, the part flag, steps, winding inversion and colour definitions.
 * Type 1 lines add sub-file references with a 4x4 matrix, and types 3 and 4 add triangles and
 * quads, with quads first reordered by orderVertices. Colours live in a static table of 512
 * entries of 14 bytes, rebuilt by resetColors when defaultConfigFile no longer matches
 * lastLoadedFile, and decodeColor turns a code into 14 floats. exportModel walks a PfScene's
 * groups and writes FILE sections, type 1 lines and STEP lines.
 */
package com.galvinia.ldraw;

import com.galvinia.pfrep.PfScene;
import com.galvinia.util.io.BinaryWriter;
import com.galvinia.util.math.MatrixUtil;
import com.galvinia.util.math.VectorMath;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.util.Arrays;
import java.util.BitSet;
import java.util.StringTokenizer;

/**
 * Every member is static, so the colour table, colour names, winding flag and config choices are
 * shared by all callers.
 */
public final class LDrawLoader {

	/**
	 * Scales 0..1 to 0..255 by truncation, so 0.5 becomes 127. The narrowing cast wraps: results
	 * from 128 to 255 come out as negative bytes, which readers mask back with 0xFF.
	 */
	static byte toByte(float f) {
		return (byte)(f * 255.0F);
	}

	/**
	 * Writes parts first (inclusive) to last (exclusive) as LDraw text. partRanges[g] holds a
	 * count s at [0] and ascending part indices at [1..s+1]; the group's parts run from [1] up to
	 * [s+1], and the inner boundaries start new steps. With multipleFiles, groups are taken parent
	 * by parent, and a part that a later group also covers is replaced by one reference to that
	 * group's FILE. Without it, only the first root group is written. Returns 1, and the writer is
	 * closed even when a write throws.
	 */
	public static int exportModel(final File file, final PfScene scene, final int first, final int last, final boolean multipleFiles) throws IOException {
		final BinaryWriter output = new BinaryWriter(new FileOutputStream(file));
		try {
			int i;
			int parent;

			output.writeAscii("0 Model exported by buf3d+ ( https://play.google.com/store/apps/details?id=APP_ID )");
			output.writeFormatted("\n0 Name: %s", file.getName());
			output.writeAscii("\n0 Author: Buf3d+");
			output.writeNewline();

			// visited marks groups already emitted. partWritten is cleared per group and marks
			// FILE headers and references already written within it. imageWritten, indexed by f -
			// first, keeps a part from being written twice.
			final BitSet visited = new BitSet(scene.groupCount);
			final BitSet partWritten = new BitSet(scene.groupCount);
			final BitSet imageWritten = new BitSet(last - first);
			final float[] matrix = new float[16];

			parent = -1;
			// parent starts at -1 for root groups and advances only when it has no unvisited child
			// left; each scan picks the lowest-numbered such child.
			while (parent < scene.groupCount) {
				// next unvisited part below the current parent
				for (i = 0; i < scene.groupCount; ++i) {
					if (!visited.get(i) && scene.getParentIndex(i) == parent) break;
				}
				if (i >= scene.groupCount) {
					++parent;
					continue;
				}
				visited.set(i);
				partWritten.clear();
				int s = scene.partRanges[i][0];
				// f and l clip the group's range to [first, last). For example, range 10..20 with
				// first 0 and last 15 walks parts 10 to 14.
				int f = Math.max(first, scene.partRanges[i][1]);
				int l = Math.min(last, scene.partRanges[i][s + 1]);
				while (f < l) {
					if (!imageWritten.get(f - first)) {
						int j, k = 0, p1, k2, l2, s2;
						// Looks for a later group whose range contains part f; j ends at
						// groupCount when none does.
						for (j = i + 1; j < scene.groupCount; ++j) {
							s2 = scene.partRanges[j][0];
							p1 = scene.partRanges[j][1];
							l2 = scene.partRanges[j][s2 + 1];
							if (f >= p1 && f < l2) break;
						}
						boolean partWrittenNow = false;
						if (!partWritten.get(i)) {
							output.writeFormatted("\n\n0 FILE %s", scene.groupNames[i]);
							partWritten.set(i);
							partWrittenNow = true;
						}
						// Without multipleFiles, p1 is always i, so every part in this group's
						// range is written inline in its FILE.
						if (j < scene.groupCount && multipleFiles) p1 = j; else p1 = i;
						// The reference carries the identity matrix, because the parts of group p1
						// get their own type 1 lines when that group's FILE is written. Further
						// parts of the same nested group write nothing here.
						if (p1 != i && !partWritten.get(p1)) {
							partWritten.set(p1);
							output.writeFormatted("\n1 16 0 0 0 1 0 0 0 1 0 0 0 1 %s", scene.groupNames[p1]);
						} else if (p1 == i) {
							j = 0;
							if (!partWrittenNow) {
								// Scans groups from the last down for one whose range starts at or
								// before f, then walks its boundaries for the first one not below
								// f. If that boundary equals f and is not the group's end, f opens
								// a step and a STEP line comes first. For example, boundaries 0,
								// 4, 9 with f = 4 write STEP, but f = 9 does not. Right after a
								// FILE header, no STEP is written.
								int boundary = -1;
								for (j = scene.groupCount - 1; j >= 0; --j) {
									if (f >= scene.partRanges[j][1]) {
										k2 = scene.partRanges[j][0];
										for (k = 0; k <= k2; ++k) {
											boundary = scene.partRanges[j][k + 1];
											if (boundary < f) continue;
											if (boundary == f && k != k2) {
												output.writeFormatted("\n0 STEP");
											}
											break;
										}
										if (boundary >= f) break;
									}
								}
							}

							// type 1 line for this part
							imageWritten.set(f - first);
							final String fileName = scene.names[f];
							fileName.compareTo(scene.groupNames[p1]);
							// When the part name contains a '.', the text after the last one is
							// read as the LDraw colour code, matching the "name.code" keys
							// parseModel passes to getOrAddMaterial.
							final String materialName = scene.getPartName(f, true);
							k = materialName.lastIndexOf('.');
							if (k >= 0) {
								output.writeFormatted("\n1 %d ", Integer.valueOf(materialName.substring(k + 1)));
							} else {
								// The part's material key has its colour with red in the low byte and
								// alpha above: made 0xRRGGBB with the transparency (255 - alpha) above.
								long key = scene.partIds[f];
								long code = (key & 0xFF) << 16 | (key & 0xFF00) | (key >> 16 & 0xFF) | (~key & 0xFF000000L);
								// Only a zero top byte, that is alpha 0xFF, is below 100. An
								// opaque colour therefore becomes 0x2RRGGBB, and any other becomes
								// the 0x3RRGGBB form that decodeColor reads back as transparent.
								// For example, key 0xFF3366CC gives 0x2CC6633.
								if ((code & ~0xFFFFFFL) < 100L) {
									code = (code & 0x00FFFFFF) | 0x02000000;
								} else {
									code = (code & 0x00FFFFFF) | 0x03000000;
								}
								output.writeFormatted("\n1 %d ", Integer.valueOf((int)code));
							}
							((Buffer) scene.partMatrices).position(f * 16);
							scene.partMatrices.get(matrix);
							output.writeFormatted("%f %f %f ", Float.valueOf(matrix[12]), Float.valueOf(matrix[13]), Float.valueOf(matrix[14]));
							// LDraw lists the rotation row by row, so the column-major array is
							// read across: 0, 4 and 8 form the first row.
							output.writeFormatted("%f %f %f %f %f %f %f %f %f ", Float.valueOf(matrix[0]), Float.valueOf(matrix[4]), Float.valueOf(matrix[8]), Float.valueOf(matrix[1]), Float.valueOf(matrix[5]), Float.valueOf(matrix[9]), Float.valueOf(matrix[2]), Float.valueOf(matrix[6]), Float.valueOf(matrix[10]));
							output.writeFormatted("%s", fileName);

							// Outside multipleFiles, a STEP follows the part whose index equals
							// the end boundary of group j. Here j is the group found by the scan
							// above, or 0 right after a FILE header.
							if (!multipleFiles && f == scene.partRanges[j][scene.partRanges[j][0] + 1]) {
								output.writeFormatted("\n0 STEP");
							}
						}
					}
					++f;
				}
				// Without multipleFiles, only the first root group's range is exported.
				if (!multipleFiles) break;
			}
		} finally {
			output.close();
		}
		return 1;
	}

	/**
	 * Finish colour written into bytes 8-11 of entries that have no finish of their own.
	 */
	static final float defaultColor[] = { 0.05F, 0.05F, 0.05F, 1.0F };
	/**
	 * Scratch entry that decodeColor uses to build direct colours; only its first 14 bytes are
	 * filled.
	 */
	static final byte tempColor[] = new byte[16];
	/**
	 * Names from !COLOUR lines, indexed by code. parseModel puts them before the '.' in material
	 * keys, so a code with no name gives "null".
	 */
	static final String colorNames[] = new String[512];
	// 512 colours, 14 bytes each
	static final byte colorTable[] = new byte[7168];

	/**
	 * Parses lines until end of input, a 0 FILE line, or addPolygon returning -2. On FILE it
	 * returns the trimmed name and leaves the reader just past that line, so a further call
	 * continues with the next file; otherwise it returns null. Each of these exits first calls
	 * beginObject with the model name and isPart.
	 */
	public static final Object parseModel(final BufferedReader input, final int parseType, final SceneSink sceneSink) throws IOException {
		boolean firstLine = true;
		int isPart = 0;
		Object material = null;
		// Eighteen floats: 0..15 hold the type 1 transform, and orderVertices uses all 18 as
		// scratch.
		final float matrix[] = new float[18];
		// Receives the decoded colour (14 floats) first, then up to 12 coordinates.
		final float temp[] = new float[16];
		boolean invertWindingNext = false;
		String modelName = null;

		// rebuild the colour table when the configuration file changed
		if (lastLoadedFile != defaultConfigFile) {
			resetColors();
			if (defaultConfigFile == null) {
				defaultConfigFile = configFiles[0];
			}
			// Setting lastLoadedFile before addPart means a nested parseModel call made during
			// addPart skips this block. Setting it again afterwards undoes any null left by
			// !COLOUR lines read meanwhile.
			lastLoadedFile = defaultConfigFile;
			sceneSink.addPart(null, null, null, defaultConfigFile);
			sceneSink.beginObject(null);
			lastLoadedFile = defaultConfigFile;
		}

		// With a null reader, only the colour table setup runs.
		if (input != null) for (;;) {
			final String line = input.readLine();

			if (line == null) {
				sceneSink.beginObject(modelName, isPart);
				return null;
			}

			// a pending BFC INVERTNEXT applies to this line only
			final boolean savedInvertWindingState = invertWinding;
			// The flag is flipped rather than set, so INVERTNEXT while invertWinding is already
			// true gives normal winding for that line.
			if (invertWindingNext) {
				invertWinding = !invertWinding;
				invertWindingNext = false;
			}

			final StringTokenizer st = new StringTokenizer(line);
			if (st.hasMoreTokens()) try {
				// Tokens split on spaces, commas, tabs and line ends. A first token that is not an
				// integer throws NumberFormatException, which skips the line and leaves firstLine
				// set.
				final int parseCode = Integer.valueOf(st.nextToken(" ,\t\n\r"));
				int vc;
				String type;
				switch (parseCode) {
					case 0: // meta command
						if (!st.hasMoreTokens()) break;
						type = st.nextToken(" ,\t\n\r");
						// A definition is stored only with a VALUE and a CODE in 0..511, and a
						// second VALUE is ignored once red is set. Any parse error here drops the
						// whole definition silently.
						if (type.compareTo("!COLOUR") == 0) {
							int code = -1, red = -1, green = -1, blue = -1, alpha = 0, finish = 0;
							String name = null;
							try {
								if (!st.hasMoreTokens()) break;
								name = st.nextToken();
								while (st.hasMoreTokens()) {
									String s = st.nextToken();
									if (s.compareTo("CODE") == 0 && st.hasMoreTokens()) {
										code = Integer.valueOf(st.nextToken());
									} else if (s.compareTo("VALUE") == 0 && red < 0 && st.hasMoreTokens()) {
										// substring(1) drops the leading '#', so #FF8000 gives red
										// 255, green 128 and blue 0.
										long rgb = Long.parseLong(st.nextToken().substring(1), 16);
										red = (int)((rgb >>> 16) & 255);
										green = (int)((rgb >>> 8) & 255);
										blue = (int)((rgb >>> 0) & 255);
									} else if (s.compareTo("ALPHA") == 0 && st.hasMoreTokens()) {
										alpha = Integer.valueOf(st.nextToken());
										if (alpha < 0) alpha = 0; else if (alpha > 255) alpha = 255;
									} else if (s.compareTo("CHROME") == 0) {
										finish = 1;
									} else if (s.compareTo("PEARLESCENT") == 0) {
										finish = 2;
									} else if (s.compareTo("METAL") == 0) {
										finish = 3;
									} else if (s.compareTo("GLITTER") == 0) {
										finish = 4;
									} else if (s.compareTo("SPECKLE") == 0) {
										finish = 5;
									} else if (s.compareTo("RUBBER") == 0) {
										finish = 6;
									}
								}

								if (red >= 0 && code >= 0 && code < 512) {
									// Nulling lastLoadedFile makes the next parseModel call reset
									// the table and pass the config file to addPart again.
									lastLoadedFile = null;
									// After this inversion, ALPHA 128 becomes 127 and is stored as
									// 74, while a line with no ALPHA becomes 255 and is stored as
									// 255.
									alpha = 255 - alpha;
									if (name != null) colorNames[code] = name.trim();

									// GLITTER (4) and SPECKLE (5) fall through to the plain
									// default finish.
									switch (finish) {
									case 1 : // CHROME
										setChromeColor(colorTable, code * 14, red, green, blue, alpha);
										break;
									case 2 : // PEARLESCENT
										setPearlescentColor(colorTable, code * 14, red, green, blue, alpha);
										break;
									case 3 : // METAL
										setMetalColor(colorTable, code * 14, red, green, blue, alpha);
										break;
									case 6 : // RUBBER
										setRubberColor(colorTable, code * 14, red, green, blue, alpha);
										break;
									default:
										setColor(colorTable, code * 14, red, green, blue, alpha);
									}
								}
							} catch (final Exception e) {
							}
						}
						// Only one branch of this chain runs, in order. On the first line, a meta
						// not starting with '!' becomes the model name before BFC or "Part" are
						// checked.
						if (type.compareTo("COLOR") != 0) {
							if (type.compareTo("FILE") == 0) {
								// Using line-end delimiters returns the rest of the line, spaces
								// included, hence the trim.
								String fileName = st.nextToken("\r\n");
								if (fileName != null) {
									invertWinding = savedInvertWindingState;
									sceneSink.beginObject(modelName, isPart);
									return fileName.trim();
								}
							} else if (type.compareToIgnoreCase("STEP") == 0) {
								sceneSink.addEmptyNode();
							} else if (firstLine && !type.startsWith("!")) {
								// Takes everything after the first '0' in the line; for example,
								// "0 My car" gives "My car".
								modelName = line.substring(line.indexOf('0') + 1).trim();
							} else if (type.compareToIgnoreCase("BFC") == 0) {
								String command;
								if ((command = st.nextToken("\r\n")) != null) {
									command = command.trim();
									if (command.compareToIgnoreCase("INVERTNEXT") == 0) {
										invertWindingNext = true;
									}
								}
							} else if (line.contains("Part")) {
								// Any other meta line containing "Part", such as an !LDRAW_ORG
								// header, marks the model as a part for beginObject.
								isPart = 1;
							}
						}
						break;
					case 1: // sub-file reference
					case 3: // triangle surface
					case 4: // quad surface
						if (!st.hasMoreTokens()) break;

						// Long.decode accepts 0x hex, so direct colours such as 0x2FF8000 parse.
						// Codes 0..511 take their name from colorNames, and other codes use their
						// decimal text.
						final long partColor = Long.decode(st.nextToken(" ,\t\n\r"));
						String colorName;
						if (partColor >= 0 && partColor < 512) {
							colorName = colorNames[(int)partColor];
						} else {
							colorName = partColor + "";
						}

						// Colour is decoded before the coordinates are read. decodeColor fills
						// temp[0..13] and getOrAddMaterial reads it; the loop below then
						// overwrites temp with up to 12 numbers.
						if (decodeColor(partColor, temp, 0) != null) {
							// The key is the name, '.', then the code, for example "Red.4".
							// Offsets 0, 4, 8 and 12 select the ambient, diffuse, finish and
							// roughness parts of the decoded entry. Codes 16 and 24, and undefined
							// entries, give a null material.
							material = sceneSink.getOrAddMaterial(colorName + "." + partColor, temp, 0, 4, 8, 12);
						} else {
							material = null;
						}

						vc = 0;
						while (vc < 12 && st.hasMoreTokens()) {
							temp[vc] = Float.parseFloat(st.nextToken(" ,\t\n\r"));
							++vc;
						}

						// A type 1 reference needs all 12 numbers followed by a file name.
						if (parseCode == 1 && vc == 12 && st.hasMoreTokens() && (type = st.nextToken("\r\n")) != null) {
							// LDraw gives x y z, then rows a b c, d e f, g h i. They go into a
							// column-major 4x4, so a, b and c land in 0, 4 and 8, and x y z in
							// 12..14.
							matrix[12] = temp[0];
							matrix[13] = temp[1];
							matrix[14] = temp[2];
							matrix[15] = 1;
							matrix[0] = temp[3];
							matrix[1] = temp[6];
							matrix[2] = temp[9];
							matrix[3] = 0;
							matrix[4] = temp[4];
							matrix[5] = temp[7];
							matrix[6] = temp[10];
							matrix[7] = 0;
							matrix[8] = temp[5];
							matrix[9] = temp[8];
							matrix[10] = temp[11];
							matrix[11] = 0;
							sceneSink.addPart(null, material, matrix, type.trim());
							break;
						}
						// Any line that reaches here but is not a triangle or quad, such as a type
						// 1 line with too few numbers or no file name, is dropped.
						if ((parseCode == 2 && vc == 6) || (parseCode != 3 && parseCode != 4)) {
							break;
						}

						// Reorders the quad's corners in temp so that they trace a consistent
						// outline; matrix serves only as scratch.
						if (parseCode == 4) {
							orderVertices(temp, 0, 3, 6, 9, matrix);
						}

						// vc / 3 is the number of complete vertices read (for example, 9 numbers
						// give 3), negated when the winding is inverted. A result of -2 from the
						// sink stops parsing.
						if (sceneSink.addPolygon(material, temp, 3, invertWinding ? -vc / 3 : vc / 3) == -2) {
							sceneSink.beginObject(modelName, isPart);
							invertWinding = savedInvertWindingState;
							return null;
						}
						break;
				}

			} catch (final NumberFormatException nfe) {
				// Restores the winding and skips the line; firstLine stays set, so a later line
				// can still supply the name.
				invertWinding = savedInvertWindingState;
				continue;
			}
			invertWinding = savedInvertWindingState;
			firstLine = false;
		}

		return null;
	}

	/**
	 * The config file the colour table was last built for. It is compared by reference with
	 * defaultConfigFile, and null forces a rebuild.
	 */
	static String lastLoadedFile = null;
	/**
	 * Tries the six orders of corners i, j and k after the fixed corner base, and rewrites
	 * vertexData with the first order whose corner normals agree. Each index is the start of three
	 * floats, and temp needs at least 18 floats. It returns 0, with vertexData unchanged, only
	 * when every order is inverted; otherwise it returns 1.
	 */
	static int orderVertices(final float[] vertexData, final int base, final int i, final int j, final int k, final float[] temp) {
		if (isInvertedQuad(vertexData, base, i, j, k, temp)) {
			if (!isInvertedQuad(vertexData, base, i, k, j, temp)) {
				swapTriple(vertexData, j, k, temp);  // base ; i ; k ; j
			} else if (!isInvertedQuad(vertexData, base, j, i, k, temp)) {
				swapTriple(vertexData, i, j, temp);  // base ; j ; i ; k
			} else if (!isInvertedQuad(vertexData, base, j, k, i, temp)) {
				// A three-way rotation parks one corner in temp while the other two shift.
				System.arraycopy(vertexData, i, temp, 0, 3);	// base ; j ; k ; i
				System.arraycopy(vertexData, j, vertexData, i, 3);
				System.arraycopy(vertexData, k, vertexData, j, 3);
				System.arraycopy(temp, 0, vertexData, k, 3);
			} else if (!isInvertedQuad(vertexData, base, k, i, j, temp)) {
				System.arraycopy(vertexData, i, temp, 0, 3);	// base ; k ; i ; j
				System.arraycopy(vertexData, k, vertexData, i, 3);
				System.arraycopy(vertexData, j, vertexData, k, 3);
				System.arraycopy(temp, 0, vertexData, j, 3);
			} else {
				if (isInvertedQuad(vertexData, base, k, j, i, temp)) {
					return 0;
				}
				swapTriple(vertexData, i, k, temp);  // base ; k ; j ; i
			}
			return 1;
		} else {
			return 1;
		}
	}

	/**
	 * Swaps the three floats at i with those at j, using temp[0..2].
	 */
	static void swapTriple(final float[] vertexData, final int i, final int j, final float[] temp) {
		System.arraycopy(vertexData, i, temp, 0, 3);
		System.arraycopy(vertexData, j, vertexData, i, 3);
		System.arraycopy(temp, 0, vertexData, j, 3);
	}

	// true if the corner normals of the quad do not all point the same way
	static boolean isInvertedQuad(final float[] vd, final int offset, final int ii, final int jj, final int kk, final float[] buf) {
		boolean inverted;
		float length0; float length1;
		float length2; float length3;
		// For each corner, in the order offset, ii, jj, kk, the cross product of its two edges
		// goes to buf at 0, 3, 6 and 9. buf[12..17] holds the edges, so buf needs 18 floats and is
		// overwritten.
		VectorMath.subtract(buf, 12, vd, offset, vd, kk);
		VectorMath.subtract(buf, 15, vd, offset, vd, ii);
		VectorMath.cross(buf, 0, buf, 12, buf, 15);
		VectorMath.subtract(buf, 12, vd, ii, vd, offset);
		VectorMath.subtract(buf, 15, vd, ii, vd, jj);
		VectorMath.cross(buf, 3, buf, 12, buf, 15);
		VectorMath.subtract(buf, 12, vd, jj, vd, ii);
		VectorMath.subtract(buf, 15, vd, jj, vd, kk);
		VectorMath.cross(buf, 6, buf, 12, buf, 15);
		VectorMath.subtract(buf, 12, vd, kk, vd, jj);
		VectorMath.subtract(buf, 15, vd, kk, vd, offset);
		VectorMath.cross(buf, 9, buf, 12, buf, 15);

		length0 = MatrixUtil.length(buf[0], buf[1], buf[2]);
		length1 = MatrixUtil.length(buf[3], buf[4], buf[5]);
		length2 = MatrixUtil.length(buf[6], buf[7], buf[8]);
		length3 = MatrixUtil.length(buf[9], buf[10], buf[11]);
		// A zero normal from a repeated or collinear corner counts as not inverted. A convex quad
		// gives four equal unit normals with all dot products 1, while a crossed order gives
		// opposite normals with a dot product of -1.
		if (length0 == 0 || length1 == 0 || length2 == 0 || length3 == 0) {
			inverted = false;
		} else {
			VectorMath.scale(buf, 0, buf, 0, 1 / length0);
			VectorMath.scale(buf, 3, buf, 3, 1 / length1);
			VectorMath.scale(buf, 6, buf, 6, 1 / length2);
			VectorMath.scale(buf, 9, buf, 9, 1 / length3);
			inverted =
				VectorMath.dot(buf, 0, buf, 3) <= 0 ||
				VectorMath.dot(buf, 0, buf, 6) <= 0 ||
				VectorMath.dot(buf, 0, buf, 9) <= 0 ||
				VectorMath.dot(buf, 3, buf, 6) <= 0 ||
				VectorMath.dot(buf, 3, buf, 9) <= 0 ||
				VectorMath.dot(buf, 6, buf, 9) <= 0;
		}
		return inverted;
	}

	/**
	 * Writes the finish colour to bytes 8-11 and the roughness to byte 12 scaled by 1/128, so 64
	 * gives 0.5 and is stored as 127. Bytes 0-7 and 13 are untouched.
	 */
	static final void setColorRaw(final byte[] colTab, final int i, final float r, final float g, final float b, final float a, final float roughness) {
		colTab[i + 8] = toByte(r);
		colTab[i + 9] = toByte(g);
		colTab[i + 10] = toByte(b);
		colTab[i + 11] = toByte(a);
		colTab[i + 12] = toByte(roughness / 128);
	}

	/**
	 * Fills cout[ofs..ofs+13] with floats in 0..1 and returns cout, or returns null without
	 * writing. Codes 0..511 read the table, except 16, 24 and entries flagged undefined. Codes
	 * 0x2000000..0x7FFFFFF are built in tempColor with the default finish, and all other codes
	 * give null.
	 */
	static float[] decodeColor(final long colorId, float[] cout, int ofs) {
		if (colorId < 512 && colorId >= 0) {
			if (colorId != 16 && colorId != 24) {
				int i = (int)(colorId * 14);
				// black entries flagged in byte 13 are undefined
				if (colorTable[i + 0] == 0 && colorTable[i + 1] == 0 && colorTable[i + 2] == 0 && colorTable[i + 3] == 0 && colorTable[i + 13] == (byte)255) {
					cout = null;
				} else {
					readColor(colorTable, i, cout, ofs);
				}
			} else {
				cout = null;
			}
		} else {
			final long intensities[] = new long[4];
			// For example, 0x2FF8000 gives 255, 128, 0, opaque; 0x3FF8000 gives the same colour
			// with alpha 127.
			if (colorId >= 0x2000000L && colorId < 0x4000000L) { // direct 24-bit colour, transparent from 0x3000000
				intensities[0] = (0xFF0000L & colorId) >>> 16;
				intensities[1] = (0xFF00L & colorId) >>> 8;
				intensities[2] = 0xFFL & colorId;
				if (colorId >= 0x3000000L) {
					intensities[3] = 127;
				} else {
					intensities[3] = 255;
				}
				setColorFull(tempColor, 0, (int)intensities[0], (int)intensities[1], (int)intensities[2], (int)intensities[3], true, 0.0019607844F, 0.002745098F);
				readColor(tempColor, 0, cout, ofs);
			} else if (colorId >= 0x4000000L && colorId < 0x5000000L) { // average of two 12-bit colours
				// Each 4-bit nibble times 17 spans 0..255, and the two colours are averaged. For
				// example, 0x4F00F00 gives red (255 + 255) / 2 = 255, with green and blue 0.
				intensities[0] = (((0xF00000L & colorId) >> 20) * 17 + ((0xF00L & colorId) >> 8) * 17) / 2;
				intensities[1] = (((0xF0000L & colorId) >> 16) * 17 + ((0xF0L & colorId) >> 4) * 17) / 2;
				intensities[2] = (((0xF000L & colorId) >> 12) * 17 + (0xFL & colorId) * 17) / 2;
				setColorFull(tempColor, 0, (int)intensities[0], (int)intensities[1], (int)intensities[2], 255, true, 0.0019607844F, 0.002745098F);
				readColor(tempColor, 0, cout, ofs);
			} else if (colorId >= 0x5000000L && colorId < 0x6000000L) { // transparent 12-bit colour in the upper bits
				intensities[0] = ((0xF00000L & colorId) >> 20) * 17;
				intensities[1] = ((0xF0000L & colorId) >> 16) * 17;
				intensities[2] = ((0xF000L & colorId) >> 12) * 17;
				intensities[3] = 127;
				setColorFull(tempColor, 0, (int)intensities[0], (int)intensities[1], (int)intensities[2], (int)intensities[3], true, 0.0019607844F, 0.002745098F);
				readColor(tempColor, 0, cout, ofs);
			} else if (colorId >= 0x6000000L && colorId < 0x7000000L) { // transparent 12-bit colour in the lower bits
				intensities[1] = 17 * ((0xF0L & colorId) >> 4);
				intensities[2] = 17 * (0xFL & colorId);
				intensities[0] = 17 * ((0xF00L & colorId) >> 8);
				intensities[3] = 127;
				setColorFull(tempColor, 0, (int)intensities[0], (int)intensities[1], (int)intensities[2], (int)intensities[3], true, 0.0019607844F, 0.002745098F);
				readColor(tempColor, 0, cout, ofs);
			} else if (colorId >= 0x7000000L && colorId < 0x8000000L) { // black, fully transparent
				// Every intensity is still zero here, so alpha 0 also stores opacity 0.
				setColorFull(tempColor, 0, (int)intensities[0], (int)intensities[1], (int)intensities[2], (int)intensities[3], true, 0.0019607844F, 0.002745098F);
				readColor(tempColor, 0, cout, ofs);
			} else {
				cout = null;
			}
		}
		return cout;
	}

	/**
	 * Reads 14 bytes as floats in 0..1; the & 0xFF undoes the sign that the byte cast gave to
	 * values above 127.
	 */
	static void readColor(final byte[] colorTable, final int i, final float[] temp, final int offset) {
		for (int k = 0; k < 14; ++k) {
			temp[offset + k] = (float)(colorTable[i + k] & 0xFF) / 255;
		}
	}

	/**
	 * Each colorData entry gives red, green, blue, alpha and a fifth value scaled into byte 13 of
	 * table entry i. Entries are written with no finish, and the second loop then sets the default
	 * finish for codes 0..255.
	 */
	static void initBasicColors() {
		int entryCount = colorData.length / 5, index;

		for (int i = 0; i < entryCount; ++i) {
			index = i * 5;
			setColorFull(colorTable, i * 14, colorData[index + 0], colorData[index + 1], colorData[index + 2], colorData[index + 3], false, 0.0019607844F, 0.002745098F);
			colorTable[i * 14 + 13] = toByte(0.003921569F * colorData[index + 4]);
		}

		// An undefined code, meaning all-zero colour with byte 13 at 255, copies an earlier entry:
		// from 32 + i % 16 when bit 0x20 of i is set, else from i % 16. For example, code 48
		// copies 32 and code 75 copies 11.
		for (int i = 0; i < 256; ++i) {
			index = i * 14;
			if (colorTable[index + 0] == 0 && colorTable[index + 1] == 0 && colorTable[index + 2] == 0 && colorTable[index + 3] == 0 && colorTable[index + 13] == (byte)255) {
				if ((i & 0x20) != 0) {
					System.arraycopy(colorTable, (32 + i % 16) * 14, colorTable, index, 14);
				} else {
					System.arraycopy(colorTable, (i % 16) * 14, colorTable, index, 14);
				}
			}
			setColorRaw(colorTable, i * 14, defaultColor[0], defaultColor[1], defaultColor[2], defaultColor[3], 64);
		}
	}

	/**
	 * The shared winding flag. parseModel flips it for one line after INVERTNEXT, restores it on
	 * every exit, and turns it into a negative vertex count for addPolygon.
	 */
	public static boolean invertWinding = false;

	/**
	 * Codes 256..511 mix two of the first 16 colorData entries. (code - 256) / 16 picks the source
	 * for bytes 0-3, and (code - 256) % 16 the source for bytes 4-7. For example, code 300 gives
	 * 44, so bytes 0-3 come from entry 2 and bytes 4-7 from entry 12. Opacity here is alpha/255
	 * directly, unlike in setColorFull.
	 */
	static void initExtendedColors() {
		for (int index = 256; index < 512; ++index) {
			int first = (index - 256) / 16;
			int second = (index - 256) % 16;
			int firstOffset = first * 5;
			int secondOffset = second * 5;
			colorTable[index * 14 + 0] = toByte(0.0019607844F * colorData[firstOffset]);
			colorTable[index * 14 + 1] = toByte(0.0019607844F * colorData[firstOffset + 1]);
			colorTable[index * 14 + 2] = toByte(0.0019607844F * colorData[firstOffset + 2]);
			colorTable[index * 14 + 3] = toByte(0.003921569F * colorData[firstOffset + 3]);
			colorTable[index * 14 + 4] = toByte(0.002745098F * colorData[secondOffset]);
			colorTable[index * 14 + 5] = toByte(0.002745098F * colorData[secondOffset + 1]);
			colorTable[index * 14 + 6] = toByte(0.002745098F * colorData[secondOffset + 2]);
			colorTable[index * 14 + 7] = toByte(0.003921569F * colorData[secondOffset + 3]);
			colorTable[index * 14 + 13] = toByte(0);
			setColorRaw(colorTable, index * 14, defaultColor[0], defaultColor[1], defaultColor[2], defaultColor[3], 64);
		}
	}

	/**
	 * Plain colour without the default finish, then a dark grey finish of 0.075 with roughness 15.
	 */
	static void setRubberColor(final byte[] colTab, final int i, final int r, final int g, final int b, final int a) {
		setColorFull(colTab, i, r, g, b, a, false, 0.0019607844F, 0.002745098F);
		setColorRaw(colTab, i, 0.075F, 0.075F, 0.075F, 1, 15);
	}

	/**
	 * Plain colour with the default finish. alpha is the value setColorFull converts: 255 is
	 * stored as 255, and 127 as 74.
	 */
	static void setColor(final byte[] colTab, final int i, final int r, final int g, final int b, final int alpha) {
		setColorFull(colTab, i, r, g, b, alpha, true, 0.0019607844F, 0.002745098F);
	}

	/**
	 * Writes one 14-byte entry at i. Bytes 0-2 are r, g and b times ambientFactor, and bytes 4-6 the
	 * same times diffuseFactor; 255 with ambientFactor 1/510 gives 0.5, stored as 127. Byte 3 is 1 - sqrt(1 -
	 * alpha/255), so alpha 127 gives about 0.29, stored as 74; byte 7 copies it. Byte 13 is
	 * cleared, marking the entry defined. Bytes 8-12 get defaults only when defaultFinish is
	 * set; the finish setters write their own.
	 */
	static void setColorFull(final byte[] colTab, final int i, final int r, final int g, final int b, final int alpha, final boolean defaultFinish, final float ambientFactor, final float diffuseFactor) {
		colTab[i + 0] = toByte(r * ambientFactor);
		colTab[i + 1] = toByte(g * ambientFactor);
		colTab[i + 2] = toByte(b * ambientFactor);
		colTab[i + 3] = toByte(1 - (float)Math.sqrt(1.0 - 0.003921569F * alpha));
		colTab[i + 4] = toByte(r * diffuseFactor);
		colTab[i + 5] = toByte(g * diffuseFactor);
		colTab[i + 6] = toByte(b * diffuseFactor);
		colTab[i + 7] = colTab[i + 3];
		colTab[i + 13] = toByte(0);
		if (defaultFinish) {
			setColorRaw(colTab, i, defaultColor[0], defaultColor[1], defaultColor[2], defaultColor[3], 64);
		}
	}

	/**
	 * Each offset is a code times 14; for example, 1176 is code 84 and 3584 is code 256. Because
	 * these calls run after the basic and extended setup, they overwrite those entries, including
	 * some blended codes from 256 up.
	 */
	static void initDefaultColors() {
		setColor(colorTable, 1176, 204, 112, 42, 255);
		setColor(colorTable, 1190, 63, 54, 145, 255);
		setColor(colorTable, 1204, 124, 80, 58, 255);
		setColor(colorTable, 1246, 76, 97, 219, 255);
		setColor(colorTable, 1288, 208, 145, 104, 255);
		setColor(colorTable, 1400, 254, 186, 189, 255);
		setColor(colorTable, 1540, 67, 84, 163, 255);
		setColor(colorTable, 1568, 104, 116, 202, 255);
		setColor(colorTable, 1610, 199, 210, 60, 255);
		setColor(colorTable, 1652, 179, 215, 209, 255);
		setColor(colorTable, 1680, 217, 228, 167, 255);
		setColor(colorTable, 1750, 249, 186, 97, 255);
		setColor(colorTable, 2114, 230, 227, 224, 255);
		setColor(colorTable, 2674, 248, 187, 61, 255);
		setColor(colorTable, 2968, 134, 193, 225, 255);
		setColor(colorTable, 3024, 179, 16, 4, 255);
		setColor(colorTable, 3164, 255, 240, 58, 255);
		setColor(colorTable, 3248, 86, 190, 214, 255);
		setColor(colorTable, 3808, 13, 50, 91, 255);
		setColor(colorTable, 4032, 24, 70, 50, 255);
		setColor(colorTable, 4312, 53, 33, 0, 255);
		setColor(colorTable, 4382, 84, 169, 200, 255);
		setColor(colorTable, 4480, 114, 14, 15, 255);
		setColor(colorTable, 4494, 20, 152, 215, 255);
		setColor(colorTable, 4508, 62, 194, 221, 255);
		setColor(colorTable, 4522, 189, 220, 216, 255);
		setColor(colorTable, 4564, 223, 238, 165, 255);
		setColor(colorTable, 4620, 155, 154, 90, 255);
		setColor(colorTable, 4690, 214, 117, 114, 255);
		setColor(colorTable, 4914, 247, 133, 177, 255);
		setColor(colorTable, 5124, 250, 156, 28, 255);
		setColor(colorTable, 5222, 132, 94, 132, 255);
		setColor(colorTable, 5292, 160, 188, 172, 255);
		setColor(colorTable, 5306, 89, 113, 132, 255);
		setColor(colorTable, 6300, 182, 123, 80, 255);
		setColor(colorTable, 6468, 255, 167, 11, 255);
		setColor(colorTable, 6776, 169, 85, 0, 255);
		setColor(colorTable, 7042, 230, 227, 218, 255);
		setColor(colorTable, 658, 252, 252, 252, 127);
		setColor(colorTable, 560, 99, 95, 82, 127);
		setColor(colorTable, 504, 201, 26, 9, 127);
		setColor(colorTable, 532, 255, 128, 13, 127);
		setColor(colorTable, 798, 240, 143, 28, 127);
		setColor(colorTable, 756, 218, 176, 0, 127);
		setColor(colorTable, 644, 245, 205, 47, 127);
		setColor(colorTable, 588, 192, 255, 0, 127);
		setColor(colorTable, 490, 86, 230, 70, 127);
		setColor(colorTable, 476, 35, 120, 65, 127);
		setColor(colorTable, 462, 0, 32, 160, 127);
		setColor(colorTable, 574, 85, 154, 183, 127);
		setColor(colorTable, 602, 174, 233, 239, 127);
		setColor(colorTable, 546, 193, 223, 240, 127);
		setColor(colorTable, 616, 150, 112, 159, 127);
		setColor(colorTable, 728, 165, 165, 203, 127);
		setColor(colorTable, 518, 223, 102, 149, 127);
		setColor(colorTable, 630, 252, 151, 172, 127);
		setChromeColor(colorTable, 4676, 187, 165, 61, 255);
		setChromeColor(colorTable, 5362, 224, 224, 224, 255);
		setChromeColor(colorTable, 840, 100, 90, 76, 255);
		setChromeColor(colorTable, 896, 27, 42, 52, 255);
		setChromeColor(colorTable, 854, 108, 150, 191, 255);
		setChromeColor(colorTable, 868, 60, 179, 113, 255);
		setChromeColor(colorTable, 882, 170, 77, 142, 255);
		setPearlescentColor(colorTable, 2562, 242, 243, 242, 255);
		setPearlescentColor(colorTable, 2100, 187, 189, 188, 255);
		setPearlescentColor(colorTable, 1890, 156, 163, 168, 255);
		setPearlescentColor(colorTable, 2506, 137, 135, 136, 255);
		setPearlescentColor(colorTable, 2072, 87, 88, 87, 255);
		setPearlescentColor(colorTable, 1918, 86, 119, 186, 255);
		setPearlescentColor(colorTable, 1988, 220, 190, 97, 255);
		setPearlescentColor(colorTable, 4158, 204, 156, 43, 255);
		setPearlescentColor(colorTable, 2492, 180, 136, 62, 255);
		setPearlescentColor(colorTable, 1876, 150, 74, 39, 255);
		setMetalColor(colorTable, 1120, 165, 169, 180, 255);
		setMetalColor(colorTable, 1134, 137, 155, 95, 255);
		setMetalColor(colorTable, 1148, 219, 172, 52, 255);
		setMetalColor(colorTable, 1162, 26, 40, 49, 255);
		setMetalColor(colorTable, 1218, 109, 110, 92, 255);
		setColor(colorTable, 1106, 255, 255, 255, 31);
		setColor(colorTable, 294, 224, 255, 176, 5);
		setColor(colorTable, 4116, 189, 198, 173, 5);
		setColor(colorTable, 1596, 223, 102, 149, 127);
		setColor(colorTable, 1638, 255, 255, 255, 127);
		setColor(colorTable, 1806, 100, 0, 97, 127);
		setColor(colorTable, 1848, 0, 0, 0, 255);
		setColor(colorTable, 1862, 0, 0, 0, 255);
		setColor(colorTable, 1050, 0, 0, 0, 255);
		setColor(colorTable, 1064, 99, 95, 97, 255);
		setRubberColor(colorTable, 910, 245, 205, 47, 255);
		setRubberColor(colorTable, 924, 202, 176, 0, 127);
		setRubberColor(colorTable, 938, 255, 255, 255, 127);
		setRubberColor(colorTable, 3584, 33, 33, 33, 255);
		setRubberColor(colorTable, 3822, 0, 51, 178, 255);
		setRubberColor(colorTable, 4536, 196, 0, 38, 255);
		setRubberColor(colorTable, 4900, 208, 102, 16, 255);
		setRubberColor(colorTable, 5250, 193, 194, 193, 255);
		setRubberColor(colorTable, 5684, 0, 29, 104, 255);
		setRubberColor(colorTable, 6286, 129, 0, 123, 255);
		setRubberColor(colorTable, 6860, 215, 240, 0, 255);
		setRubberColor(colorTable, 6944, 163, 162, 164, 255);
		setRubberColor(colorTable, 7056, 137, 135, 136, 255);
		setRubberColor(colorTable, 7154, 250, 250, 250, 255);
		setColor(colorTable, 448, 0, 0, 0, 55);
		setMetalColor(colorTable, 6902, 101, 103, 97, 255);
		setMetalColor(colorTable, 6916, 208, 208, 208, 255);
		setMetalColor(colorTable, 6930, 174, 122, 89, 255);
		setColor(colorTable, 5348, 204, 170, 102, 255);
	}

	/**
	 * Plain colour, then a mid grey finish of 0.5 with roughness 25.
	 */
	static void setPearlescentColor(final byte[] colTab, final int i, final int r, final int g, final int b, final int alpha) {
		setColorFull(colTab, i, r, g, b, alpha, false, 0.0019607844F, 0.002745098F);
		setColorRaw(colTab, i, 0.5F, 0.5F, 0.5F, 1, 25);
	}

	/**
	 * The ambient factor is half the plain one (1/1020). The finish is 0.7, 0, 0, 0.7 with
	 * roughness 5.
	 */
	static void setMetalColor(final byte[] colTab, final int i, final int r, final int g, final int b, final int alpha) {
		setColorFull(colTab, i, r, g, b, alpha, false, 0.0009803922F, 0.002745098F);
		setColorRaw(colTab, i, 0.7F, 0, 0, 0.7F, 5);
	}

	/**
	 * The ambient factor is 1/1700, the lowest of the finishes. The finish is 0.65, 0, 0, 0.65
	 * with roughness 5.
	 */
	static void setChromeColor(final byte[] colTab, final int i, final int r, final int g, final int b, final int alpha) {
		setColorFull(colTab, i, r, g, b, alpha, false, 0.0005882353F, 0.002745098F);
		setColorRaw(colTab, i, 0.65F, 0, 0, 0.65F, 5);
	}

	/**
	 * Order matters, since each step overwrites entries from the one before. Clearing first leaves
	 * every unset code zero with byte 13 clear.
	 */
	static void resetColors() {
		Arrays.fill(colorTable, toByte(0));
		initBasicColors();
		initExtendedColors();
		initDefaultColors();
	}

	/**
	 * Choices for defaultConfigFile; parseModel hands the chosen name to SceneSink.addPart when it
	 * rebuilds the colour table.
	 */
	public final static String configFiles[] = {  "ldconfig.ldr",  "ldcfgalt.ldr" };

	/**
	 * Assigning a different String object here makes the next parseModel call rebuild the colour
	 * table.
	 */
	public static String defaultConfigFile = configFiles[0];
	public final static String studFiles[] = {  "stud.dat",  "stud-logo2.dat",  "stud-logo3.dat",  "stud-logo4.dat",  "stud-logo5.dat" };
	public static String defaultStudFile = studFiles[0];
	public final static String stud2Files[] = {
		 "stud2.dat",  "stud2-logo2.dat",  "stud2-logo3.dat",  "stud2-logo4.dat",  "stud2-logo5.dat" };

	public static String defaultStud2File = stud2Files[0];

	// five values per entry
	final static int colorData[] = {
		5, 19, 29, 255, 8,
		0, 85, 191, 255, 9,
		37, 122, 62, 255, 10,
		0, 131, 143, 255, 11,
		201, 26, 9, 255, 12,
		200, 112, 160, 255, 13,
		88, 57, 39, 255, 8,
		155, 161, 157, 255, 8,
		109, 110, 92, 255, 0,
		180, 210, 227, 255, 3,
		75, 159, 74, 255, 2,
		85, 165, 175, 255, 1,
		242, 112, 94, 255, 4,
		252, 151, 172, 255, 5,
		242, 205, 55, 255, 8,
		255, 255, 255, 255, 8,
		127, 127, 127, 255, 255,
		194, 218, 184, 255, 0,
		251, 230, 150, 255, 0,
		228, 205, 158, 255, 0,
		201, 202, 226, 255, 0,
		224, 255, 176, 255, 75237312,
		129, 0, 123, 255, 0,
		32, 50, 176, 255, 0,
		127, 127, 127, 255, 255,
		254, 138, 24, 255, 67108864,
		146, 57, 120, 255, 67108864,
		187, 233, 11, 255, 0,
		149, 138, 115, 255, 0,
		228, 173, 200, 255, 0,
		172, 120, 186, 255, 0,
		225, 213, 237, 255, 0,
		102, 102, 102, 127, 40,
		0, 0, 153, 127, 41,
		0, 80, 24, 127, 42,
		0, 181, 166, 127, 43,
		204, 0, 0, 127, 44,
		255, 51, 153, 127, 45,
		102, 51, 0, 127, 32,
		153, 153, 153, 127, 40,
		102, 102, 88, 127, 32,
		153, 192, 240, 127, 33,
		204, 255, 0, 127, 34,
		171, 253, 249, 127, 35,
		255, 0, 0, 127, 36,
		255, 176, 204, 127, 37,
		240, 196, 0, 127, 40,
		255, 255, 255, 127, 40,
		0, 0, 0, 0, 255,
		0, 0, 0, 0, 255,
		0, 0, 0, 0, 255,
		0, 0, 0, 0, 255,
		0, 0, 0, 0, 255,
		0, 0, 0, 0, 255,
		0, 0, 0, 0, 255,
		0, 0, 0, 0, 255,
		0, 0, 0, 0, 255,
		255, 102, 0, 127, 40,
		0, 0, 0, 0, 255,
		0, 0, 0, 0, 255,
		0, 0, 0, 0, 255,
		0, 0, 0, 0, 255,
		0, 0, 0, 0, 255,
		0, 0, 0, 0, 255,
		0, 0, 0, 0, 255,
		0, 0, 0, 0, 255,
		0, 0, 0, 0, 255,
		0, 0, 0, 0, 255,
		243, 207, 155, 255, 0,
		205, 98, 152, 255, 0,
		88, 42, 18, 255, 0,
		160, 165, 169, 255, 0,
		108, 110, 104, 255, 0,
		92, 157, 209, 255, 0,
		115, 220, 161, 255, 0,
		0, 0, 0, 0, 255,
		0, 0, 0, 0, 255,
		254, 204, 207, 255, 0,
		246, 215, 179, 255, 0
	};
}
