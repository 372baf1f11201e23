/*
 * Reads an XML model description with an XmlPullParser and turns it into calls on a SceneSink.
 * Material tags rewrite the colour remap table, while Brick, Decoration and Transformation tags
 * add entries to the lookup maps. Each Part followed by its Bone tags becomes placed parts with a
 * material and a 4x4 matrix, and Group tags gather earlier parts by refID. The lookup tables are
 * static and are first filled from the built-in alias list and six transform tables on the first
 * call, so entries learned from one document stay for later calls. Locals such as ldrawName,
 * designId, refId and currentMaterial carry state from one tag event to the next, so a Bone
 * depends on the Part before it.
 */
package com.galvinia.ldraw;

import android.support.v4.util.LongSparseArray;
import android.util.Xml;

import com.galvinia.util.math.MatrixUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Has only static members; parseModel works on the static tables below and adds to them from every
 * document it reads.
 */
public class LDrawModelParser {
	// ===========================================================
	// Fields
	// ===========================================================

	// LEGO material ids mapped to LDraw colour codes
	static final int[] idRemap;
	// Pairs of LEGO design id and LDraw file name
	static final String[] fileAliases;
	/**
	 * Set by the first parseModel call so the alias list and transform tables are copied into the
	 * maps only once per class load; later calls reuse those maps and add to them.
	 */
	static boolean initialized = false;
	/**
	 * Maps a design id string to an ldraw file name; filled from fileAliases, from Brick tags and
	 * from the base names of Transformation tags, and read when a Part has no decoration match.
	 */
	static final HashMap fileNames;
	/**
	 * Keys join a design id, an ampersand and a decoration id, all lower-cased when stored, for
	 * example 3626&26; values are file names taken from Decoration tags.
	 */
	static final HashMap decorationFiles;
	/**
	 * Maps an ldraw file name to a 16-float matrix; entries from the built-in tables are stored as
	 * given, while entries from Transformation tags are stored already inverted, and Bone handling
	 * looks up the part's file name here.
	 */
	static final HashMap transforms;

	// ===========================================================
	// Methods
	// ===========================================================

	public static final int parseModel(final InputStream inputStream,
			final SceneSink sceneSink) throws IOException,
			XmlPullParserException {
		// Counts the Bone tags handled inside the current Brick; it is reset on the Brick start
		// and end tags and checked against 1 and greater-than-1 to decide which part objects get
		// queued.
		int brickBoneCount = 0;
		// Fixed rotation combined into every bone matrix before its translation is scaled; built
		// once per call below.
		float[] baseRotation = new float[16];
		// Fixed rotation applied last to every bone matrix.
		float[] boneRotation = new float[16];
		// resultMatrix and workMatrix are scratch buffers shared by all events: workMatrix is
		// handed to decodeColor and getOrAddMaterial for colours and later holds the bone matrix,
		// and resultMatrix holds intermediate products and the final matrix passed to addPart.
		float[] resultMatrix = new float[16];
		float[] workMatrix = new float[16];
		// Part objects waiting for addStepBefore, in the order the Brick and Bone bookkeeping adds
		// them.
		Vector bricks = new Vector();
		// Part objects from addPart keyed by their numeric refID so later Group tags can collect
		// them; a repeated refID keeps only the latest object.
		LongSparseArray<Object> partsByRef = new LongSparseArray<Object>();
		// designId and refId carry the Part tag's attributes to the Bone tags that follow it.
		String designId = null;
		String refId = null;
		// Shared by all tag branches: Material, Brick, Decoration, Transformation and Part start
		// tags overwrite it, end tags other than Bone clear it, and a Bone uses it as the file
		// name of the part to place.
		String ldrawName = null;
		// Used only to name groups; it is pre-incremented, so the first name is Group 1.
		int groupCount = 0;
		// First part object of the current Brick. It is kept after a multi-bone Brick ends, and it
		// then decides whether the next brick's first part is queued.
		Object firstBrickObject = null;
		// Material for the parts that follow. It persists until a later Part with a materials
		// attribute changes it, so a Part without that attribute reuses the previous colour.
		Object currentMaterial = null;
		XmlPullParser parser = Xml.newPullParser();
		// Runs before the one-time table setup and before any XML is read, with the same sink that
		// later receives the parts.
		LDrawLoader.parseModel(null, 0, sceneSink);
		if (!initialized) {
			initialized = true;

			// fileAliases holds alternating keys and values, so stepping by two pairs index i with
			// i + 1, and the array must keep an even length; a key given twice ends with its later
			// value because put replaces.
			for (int i = 0; i < fileAliases.length; i += 2) {
				fileNames.put(fileAliases[i], fileAliases[i + 1]);
			}

			// Each table is read as alternating String names and float[] matrices; a table listed
			// later overrides an earlier one for the same name.
			Object transformTables[][] = new Object[][] {
					FirstTransformTable.modelTransforms,
					SecondTransformTable.modelTransforms,
					ThirdTransformTable.modelTransforms,
					ModelTransformTable.modelTransforms,
					FifthTransformTable.modelTransforms,
					SixthTransformTable.modelTransforms };
			// The loop and casts run outside the per-event try, so an element of the wrong type
			// throws ClassCastException straight out of parseModel.
			for (byte i = 0; i < transformTables.length; i++) {
				final Object table[] = transformTables[i];
				for (int k = 0; k < table.length; k += 2) {
					transforms.put((String) table[k],
							(float[]) table[k + 1]);
				}
			}
		}
		// With a null encoding the pull parser works out the encoding from the stream itself.
		parser.setInput(inputStream, null);
		// baseRotation is a half turn about Y followed by a half turn about Z; both are diagonal,
		// so their product is the diagonal (1, -1, -1) whatever order they compose in.
		MatrixUtil.setIdentity(baseRotation, 0);
		MatrixUtil.setRotate(baseRotation, 0, 180.0F, 0.0F, 1.0F, 0.0F);
		MatrixUtil.rotate(baseRotation, 0, baseRotation, 0, 180.0F, 0.0F, 0.0F, 1.0F);
		// boneRotation is a half turn about Z and then a quarter turn about Y; unlike baseRotation
		// these two do not commute, so swapping the rotate calls changes the result.
		MatrixUtil.setIdentity(boneRotation, 0);
		MatrixUtil.rotate(boneRotation, 0, boneRotation, 0, 180.0F, 0.0F, 0.0F, 1.0F);
		MatrixUtil.rotate(boneRotation, 0, boneRotation, 0, 90.0F, 0.0F, 1.0F, 0.0F);

		// parser.next() sits outside the try below, so an XmlPullParserException or IOException
		// while reading leaves parseModel, while errors in handling a single event are only
		// logged.
		while (true) {
			// Only START_TAG and END_TAG events change state below; text and other events pass
			// through the try with no effect.
			final int eventType = parser.next();
			if (eventType == XmlPullParser.END_DOCUMENT) {
				// Queued objects are sent only after the whole document has been read, so every
				// part and group already exists before the first addStepBefore call.
				final Iterator iterator = bricks.iterator();

				while (true) {
					if (!iterator.hasNext()) {
						return 1;
					}

					// Each object goes to addStepBefore once per time it was queued. On a normal
					// end the method always returns 1.
					sceneSink.addStepBefore(iterator.next());
				}
			}

			// Each event has its own try: any exception in a tag handler prints the parser state
			// and stack trace, drops the rest of that event's handling and moves on to the next
			// event.
			try {
				String name = parser.getName();
				// Name is non-null for tag events, which are the only ones that use it.
				if (eventType == XmlPullParser.END_TAG) {
					// A closing Brick queues its first part only if the brick had two or more
					// bones; otherwise the field is cleared. Trace: brick A with bones a1 and a2
					// queues a1 and leaves it in firstBrickObject, and a following one-bone brick
					// B queues b1 at its first bone and clears the field when it ends, so the
					// queue is [a1, b1].
					if (name.equalsIgnoreCase("Brick")) {
						if (brickBoneCount > 1 && firstBrickObject != null) {
							bricks.add(firstBrickObject);
						} else {
							firstBrickObject = null;
						}

						brickBoneCount = 0;
						ldrawName = null;
					} else if (!name.equalsIgnoreCase("Bone")) {
						ldrawName = null;
					}
				} else if (eventType == XmlPullParser.START_TAG) {
					// Rewrites one entry of the static colour table, so the change also holds for
					// later documents. Both attributes must parse as integers and lego must lie in
					// 0 to 511; otherwise the exception is swallowed and the table stays as it
					// was. Example: lego 21 and ldraw 4 set idRemap[21] to 4.
					if (name.equalsIgnoreCase("Material")) {
						ldrawName = parser.getAttributeValue(null, "ldraw");
						String legoId = parser.getAttributeValue(null, "lego");
						if (ldrawName != null) {
							ldrawName = ldrawName.toLowerCase(Locale.getDefault());
						}

						if (legoId != null && ldrawName != null) {
							try {
								idRemap[Integer.parseInt(legoId)] = Integer
										.parseInt(ldrawName);
							} catch (Exception ignored) {
							}
						}
					} else if (name.equalsIgnoreCase("Brick")) {
						// A new Brick restarts the bone count. Its lego id, or designID when lego
						// is absent, is lower-cased and stored in fileNames with the lower-cased
						// ldraw name, replacing any earlier mapping for that id. Ids containing
						// xxx are kept out of the map.
						brickBoneCount = 0;
						ldrawName = parser.getAttributeValue(null, "ldraw");
						String legoId = parser.getAttributeValue(null, "lego");
						if (ldrawName != null) {
							ldrawName = ldrawName.toLowerCase(Locale.getDefault());
						}

						if (legoId == null) {
							legoId = parser.getAttributeValue(null,
									"designID");
						}

						if (legoId != null) {
							legoId = legoId.toLowerCase(Locale.getDefault());
						}

						if (legoId != null && ldrawName != null
								&& !legoId.contains("xxx")) {
							fileNames.put(legoId, ldrawName);
						}
					} else if (name.equalsIgnoreCase("Decoration")) {
						// All three attributes are required. The key joins lego and DecorationID
						// with an ampersand, the same shape Part builds from designID and its
						// first decoration entry, so lego 3626 with DecorationID 26 is stored
						// under 3626&26.
						ldrawName = parser.getAttributeValue(null, "ldraw");
						String legoId = parser.getAttributeValue(null, "lego");
						String decorationId = parser.getAttributeValue(
								null, "DecorationID");
						if (ldrawName != null) {
							ldrawName = ldrawName.toLowerCase(Locale.getDefault());
						}

						if (legoId != null) {
							legoId = legoId.toLowerCase(Locale.getDefault());
						}

						if (decorationId != null) {
							decorationId = decorationId.toLowerCase(Locale.getDefault());
						}

						if (decorationId != null && legoId != null && ldrawName != null) {
							decorationFiles.put(legoId + "&"
									+ decorationId, ldrawName);
						}
					} else if (name.equalsIgnoreCase("Transformation")) {
						// Attributes that are absent keep neutral defaults: scale 1, translation
						// 0, and angle 0 about a zero axis. A value that fails to parse is ignored
						// and keeps its default.
						float[] transform = new float[16];
						float[] rotation = new float[16];
						float scaleX = 1.0F;
						float scaleY = 1.0F;
						float scaleZ = 1.0F;
						float translateX = 0.0F;
						float translateY = 0.0F;
						float translateZ = 0.0F;
						float axisX = 0.0F;
						float angle = 0.0F;
						float axisY = 0.0F;
						float axisZ = 0.0F;
						ldrawName = parser.getAttributeValue(null, "ldraw");
						if (ldrawName != null) {
							ldrawName = ldrawName.toLowerCase(Locale.getDefault());
						}

						// The same read-then-parse step repeats for every attribute; a parse
						// failure affects only that one value.
						String value = parser.getAttributeValue(null, "sx");
						if (value != null) {
							try {
								scaleX = Float.parseFloat(value);
							} catch (Exception ignored) {
							}
						}

						value = parser.getAttributeValue(null, "sy");
						if (value != null) {
							try {
								scaleY = Float.parseFloat(value);
							} catch (Exception ignored) {
							}
						}

						value = parser.getAttributeValue(null, "sz");
						if (value != null) {
							try {
								scaleZ = Float.parseFloat(value);
							} catch (Exception ignored) {
							}
						}

						value = parser.getAttributeValue(null, "tx");
						if (value != null) {
							try {
								translateX = Float.parseFloat(value);
							} catch (Exception ignored) {
							}
						}

						value = parser.getAttributeValue(null, "ty");
						if (value != null) {
							try {
								translateY = Float.parseFloat(value);
							} catch (Exception ignored) {
							}
						}

						value = parser.getAttributeValue(null, "tz");
						if (value != null) {
							try {
								translateZ = Float.parseFloat(value);
							} catch (Exception ignored) {
							}
						}

						// The axis components and the angle are read like the others, and the axis
						// goes to rotate as given.
						value = parser.getAttributeValue(null, "ax");
						if (value != null) {
							try {
								axisX = Float.parseFloat(value);
							} catch (Exception ignored) {
							}
						}

						value = parser.getAttributeValue(null, "ay");
						if (value != null) {
							try {
								axisY = Float.parseFloat(value);
							} catch (Exception ignored) {
							}
						}

						value = parser.getAttributeValue(null, "az");
						if (value != null) {
							try {
								axisZ = Float.parseFloat(value);
							} catch (Exception ignored) {
							}
						}

						value = parser.getAttributeValue(null, "angle");
						if (value != null) {
							try {
								angle = Float.parseFloat(value);
							} catch (Exception ignored) {
							}
						}

						// transform starts as identity, then receives a translate and then a scale
						// on the same matrix, before any rotation is added.
						MatrixUtil.setIdentity(transform, 0);
						MatrixUtil.translate(transform, 0, translateX, translateY, translateZ);
						MatrixUtil.scale(transform, 0, scaleX, scaleY, scaleZ);
						// value still holds the angle attribute here, so the rotation step runs
						// whenever that attribute is present, even when it failed to parse and
						// angle stayed 0; without the attribute the matrix gets no rotation.
						if (value != null) {
							// The factor 57.29577951308232 is 180/pi, which turns radians into
							// degrees; an angle of 1.5707963 becomes 90, the same unit as the 180
							// and 90 passed to the fixed rotations above.
							MatrixUtil.setIdentity(rotation, 0);
							// angle is given in radians
							MatrixUtil.rotate(rotation, 0, rotation, 0,
									(float) (angle * 57.29577951308232D),
									axisX, axisY, axisZ);
							// Merges the rotation into transform and writes the product back into
							// transform itself.
							MatrixUtil.multiply(transform, 0, rotation, 0, transform, 0);
						}

						// Only named transformations are kept. The matrix is inverted before it is
						// stored, so Bone combines a part's placement with this inverse. A later
						// tag with the same name replaces the stored matrix, including a built-in
						// one, for all later calls.
						if (ldrawName != null) {
							MatrixUtil.invertMatrix(transform, 0, transform, 0);
							transforms.remove(ldrawName);
							transforms.put(ldrawName, transform);
							// When no fileNames entry already points at this file, the name up to
							// .dat becomes a new key unless that key is taken. For example
							// 3001.dat adds 3001 mapped to 3001.dat, while a name without .dat
							// adds nothing.
							if (!fileNames.containsValue(ldrawName)) {
								// ldrawName is already lower-case here, so indexOf finds .dat
								// whatever casing the attribute used.
								int datIndex = ldrawName.toLowerCase(Locale.getDefault())
										.indexOf(".dat");
								if (datIndex >= 0) {
									String baseName = ldrawName.substring(0, datIndex);
									if (!fileNames.containsKey(baseName)) {
										fileNames.put(baseName, ldrawName);
									}
								}
							}
						}
					} else {
						// Start tags not handled above end up here; only Part, Bone and Group are
						// acted on, and any other tag is ignored.
						Object partObject;
						int number;
						// A Part only records state for the Bone tags after it: designId, refId,
						// the resolved file name and the current material. Nothing is added to the
						// scene here.
						if (name.equalsIgnoreCase("Part")) {
							designId = parser.getAttributeValue(null,
									"designID");
							String materials = parser.getAttributeValue(null,
									"materials");
							refId = parser.getAttributeValue(null,
									"refID");
							String decoration = parser.getAttributeValue(null,
									"decoration");
							// Cleared first so that a Part without designID leaves ldrawName null,
							// and its Bones are then logged instead of placed.
							ldrawName = null;
							if (designId != null && decoration != null) {
								try {
									// The decoration key is designID, "&" and the first decoration
									// entry. For example, designID 3626 with decoration "26,1"
									// looks up "3626&26". An empty decoration attribute throws
									// inside this try, and the plain lookups below take over.
									String firstDecoration = (new StringTokenizer(decoration, ","))
											.nextToken();
									ldrawName = (String) decorationFiles.get(designId
											+ "&" + firstDecoration);
								} catch (Exception ignored) {
								}
							}

							// The fallback order is decoration match, then fileNames, then
							// designID plus .dat. Example: designID 3070 finds 30039.dat through
							// the alias list, while an id with no entry, such as 99999, becomes
							// 99999.dat.
							if (ldrawName == null && designId != null) {
								ldrawName = (String) fileNames.get(designId);
							}

							if (ldrawName == null && designId != null) {
								ldrawName = designId + ".dat";
							}

							// Lower-cased so the name matches the lower-cased keys that
							// Transformation tags store in transforms.
							if (ldrawName != null) {
								ldrawName = ldrawName
										.toLowerCase(Locale.getDefault());
							}

							// Only the first comma-separated entry picks the colour. Example:
							// materials 21,0 reads 21, maps it through idRemap to 4, and names the
							// material colorNames[4] followed by .4. An out-of-range number or a
							// code that decodeColor rejects sets currentMaterial to null, while a
							// non-numeric value only prints a stack trace and keeps the previous
							// material.
							if (materials != null) {
								try {
									number = Integer
											.parseInt((new StringTokenizer(
													materials, ",")).nextToken());
									if (number >= 0 && number < idRemap.length) {
										int colorCode = idRemap[number];
										// workMatrix serves as the colour buffer here at offsets
										// 0, 4, 8 and 12; any Bone resets it to identity before
										// using it for geometry.
										if (LDrawLoader.decodeColor(colorCode,
												workMatrix, 0) != null) {
											currentMaterial = sceneSink.getOrAddMaterial(
													LDrawLoader.colorNames[colorCode]
															+ "." + colorCode, workMatrix,
													0, 4, 8, 12);
										} else {
											currentMaterial = null;
										}
									} else {
										currentMaterial = null;
									}
								} catch (Exception colorError) {
									colorError.printStackTrace();
								}
							}
						} else if (name.equalsIgnoreCase("Bone")) {
							// Each Bone places one part. Without a file name from the preceding
							// Part, only the designID is printed and nothing is added.
							if (ldrawName != null) {
								MatrixUtil.setIdentity(workMatrix, 0);
								ldrawName = ldrawName
										.toLowerCase(Locale.getDefault());
								String transformation = parser.getAttributeValue(null,
										"transformation");
								// Expects up to twelve comma-separated numbers: nine for the
								// rotation block and then three for the translation. Missing
								// values leave identity entries, and a value that fails to parse
								// is skipped but still uses up its slot, so later values keep
								// their positions.
								if (transformation != null) {
									StringTokenizer tokens = new StringTokenizer(
											transformation, ",");

									int index;
									// first nine values form the 3x3 rotation part
									for (index = 0; index < 9
											&& tokens.hasMoreTokens(); ++index) {
										// Each group of three values fills one four-float block,
										// so index 5 goes to 5/3*4 + 5%3 = 6 and index 7 to 8 + 1
										// = 9, leaving positions 3, 7, 11 and 15 as they were in
										// the identity.
										try {
											workMatrix[index / 3 * 4 + index % 3] = Float
													.parseFloat(tokens
															.nextToken());
										} catch (Exception ignored) {
										}
									}

									// remaining three values are the translation
									for (; index < 12 && tokens.hasMoreTokens(); ++index) {
										// Values 9 to 11 land in positions 12 to 14; index 10
										// gives 10 - 9 + 12 = 13.
										try {
											workMatrix[index - 9
													+ 12] = Float
													.parseFloat(tokens
															.nextToken());
										} catch (Exception ignored) {
										}
									}
								}

								// When a transform is stored for this file, the bone matrix is
								// combined with it through resultMatrix and then with
								// baseRotation; otherwise only baseRotation is applied. Either way
								// the outcome ends up in workMatrix.
								float[] partTransform = (float[]) transforms
										.get(ldrawName);
								if (partTransform != null) {
									MatrixUtil.multiply(resultMatrix, 0, partTransform, 0, workMatrix, 0);
									MatrixUtil.multiply(workMatrix, 0, baseRotation, 0, resultMatrix, 0);
								} else {
									MatrixUtil.multiply(workMatrix, 0, baseRotation, 0, workMatrix, 0);
								}

								// Only the translation entries are scaled by 25, after the
								// rotations, so an offset of 0.8 becomes 20 and the rotation block
								// stays unchanged.
								workMatrix[12] *= 25.0F;
								workMatrix[13] *= 25.0F;
								workMatrix[14] *= 25.0F;
								// boneRotation is applied last, and resultMatrix receives the
								// final matrix passed to addPart together with the current
								// material and file name.
								MatrixUtil.multiply(resultMatrix, 0, workMatrix, 0, boneRotation, 0);
								++brickBoneCount;
								partObject = sceneSink.addPart(null, currentMaterial,
										resultMatrix, ldrawName);
								// A refID that is not a number throws here. The outer catch logs
								// it and skips the brick bookkeeping below for this bone, although
								// its count was already raised and the part already added.
								if (partObject != null && refId != null) {
									partsByRef.put(Integer.parseInt(refId), partObject);
								}

								// Only a brick's first bone touches the queue: if the previous
								// brick left its object behind, this new first part is queued, and
								// either way it becomes the remembered object for this brick.
								if (brickBoneCount == 1) {
									if (firstBrickObject != null) {
										bricks.add(partObject);
									}

									firstBrickObject = partObject;
								}
							} else {
								System.out.println("Bone " + designId
										+ " sin LDR");
							}
						} else if (name.equalsIgnoreCase("Group")) {
							String partRefs = parser.getAttributeValue(null,
									"partRefs");
							// A missing or empty partRefs adds no group and uses up no number.
							// Otherwise each token that parses and matches an earlier refID is
							// collected; unknown or bad tokens are dropped, so a group can be sent
							// with an empty list.
							if (partRefs != null && partRefs.length() != 0) {
								StringTokenizer refTokens = new StringTokenizer(
										partRefs, ",");
								Vector groupParts = new Vector();

								while (refTokens.hasMoreTokens()) {
									String token = refTokens.nextToken();

									try {
										number = Integer.parseInt(token);
										Object groupPart = partsByRef
												.get(number);
										if (groupPart != null) {
											groupParts.add(groupPart);
										}
									} catch (Exception ignored) {
									}
								}

								// Names run Group 1, Group 2 and so on within one call, because
								// groupCount starts at 0 for each parse; the third argument is
								// always 0.
								sceneSink
										.addGroup(
												"Group " + ++groupCount,
												groupParts, 0);
							}
						}
					}
				}
			} catch (Exception parseError) {
				// Logs and carries on, so a faulty tag affects only its own event and whatever
				// state it had already changed.
				System.out.println(parser.toString());
				parseError.printStackTrace();
			}
		}
	}

	static {
		// 512 slots accept material ids 0 to 511; slots not assigned below, such as 0 and 26, stay
		// 0. Material tags overwrite entries at run time, and those changes last for the life of
		// the class.
		idRemap = new int[512];
		LDrawModelParser.idRemap[1] = 15;
		LDrawModelParser.idRemap[2] = 7;
		LDrawModelParser.idRemap[3] = 18;
		LDrawModelParser.idRemap[4] = 12;
		LDrawModelParser.idRemap[5] = 19;
		LDrawModelParser.idRemap[6] = 17;
		LDrawModelParser.idRemap[7] = 7;
		LDrawModelParser.idRemap[8] = 8;
		LDrawModelParser.idRemap[9] = 13;
		LDrawModelParser.idRemap[10] = 10;
		LDrawModelParser.idRemap[11] = 313;
		LDrawModelParser.idRemap[12] = 450;
		LDrawModelParser.idRemap[13] = 13;
		LDrawModelParser.idRemap[14] = 14;
		LDrawModelParser.idRemap[15] = 15;
		LDrawModelParser.idRemap[16] = 16;
		LDrawModelParser.idRemap[17] = 17;
		LDrawModelParser.idRemap[18] = 92;
		LDrawModelParser.idRemap[19] = 19;
		LDrawModelParser.idRemap[20] = 79;
		LDrawModelParser.idRemap[21] = 4;
		LDrawModelParser.idRemap[22] = 351;
		LDrawModelParser.idRemap[23] = 1;
		LDrawModelParser.idRemap[24] = 14;
		LDrawModelParser.idRemap[25] = 6;
		LDrawModelParser.idRemap[27] = 8;
		LDrawModelParser.idRemap[28] = 2;
		LDrawModelParser.idRemap[29] = 74;
		LDrawModelParser.idRemap[30] = 30;
		LDrawModelParser.idRemap[31] = 31;
		LDrawModelParser.idRemap[32] = 32;
		LDrawModelParser.idRemap[33] = 33;
		LDrawModelParser.idRemap[34] = 34;
		LDrawModelParser.idRemap[35] = 35;
		LDrawModelParser.idRemap[36] = 68;
		LDrawModelParser.idRemap[37] = 10;
		LDrawModelParser.idRemap[38] = 484;
		LDrawModelParser.idRemap[39] = 20;
		LDrawModelParser.idRemap[40] = 47;
		LDrawModelParser.idRemap[41] = 36;
		LDrawModelParser.idRemap[42] = 43;
		LDrawModelParser.idRemap[43] = 33;
		LDrawModelParser.idRemap[44] = 46;
		LDrawModelParser.idRemap[45] = 9;
		LDrawModelParser.idRemap[46] = 46;
		LDrawModelParser.idRemap[47] = 38;
		LDrawModelParser.idRemap[48] = 34;
		LDrawModelParser.idRemap[49] = 42;
		LDrawModelParser.idRemap[50] = 294;
		LDrawModelParser.idRemap[51] = 51;
		LDrawModelParser.idRemap[52] = 52;
		LDrawModelParser.idRemap[53] = 53;
		LDrawModelParser.idRemap[54] = 54;
		LDrawModelParser.idRemap[55] = 55;
		LDrawModelParser.idRemap[56] = 56;
		LDrawModelParser.idRemap[57] = 57;
		LDrawModelParser.idRemap[58] = 58;
		LDrawModelParser.idRemap[59] = 59;
		LDrawModelParser.idRemap[60] = 60;
		LDrawModelParser.idRemap[61] = 61;
		LDrawModelParser.idRemap[62] = 62;
		LDrawModelParser.idRemap[63] = 63;
		LDrawModelParser.idRemap[64] = 64;
		LDrawModelParser.idRemap[65] = 65;
		LDrawModelParser.idRemap[66] = 66;
		LDrawModelParser.idRemap[67] = 67;
		LDrawModelParser.idRemap[68] = 68;
		LDrawModelParser.idRemap[69] = 69;
		LDrawModelParser.idRemap[70] = 70;
		LDrawModelParser.idRemap[71] = 71;
		LDrawModelParser.idRemap[72] = 72;
		LDrawModelParser.idRemap[73] = 73;
		LDrawModelParser.idRemap[74] = 74;
		LDrawModelParser.idRemap[75] = 75;
		LDrawModelParser.idRemap[76] = 76;
		LDrawModelParser.idRemap[77] = 77;
		LDrawModelParser.idRemap[78] = 78;
		LDrawModelParser.idRemap[79] = 79;
		LDrawModelParser.idRemap[80] = 80;
		LDrawModelParser.idRemap[81] = 81;
		LDrawModelParser.idRemap[82] = 82;
		LDrawModelParser.idRemap[83] = 83;
		LDrawModelParser.idRemap[84] = 84;
		LDrawModelParser.idRemap[85] = 85;
		LDrawModelParser.idRemap[86] = 86;
		LDrawModelParser.idRemap[87] = 87;
		LDrawModelParser.idRemap[88] = 88;
		LDrawModelParser.idRemap[89] = 89;
		LDrawModelParser.idRemap[90] = 90;
		LDrawModelParser.idRemap[91] = 91;
		LDrawModelParser.idRemap[92] = 92;
		LDrawModelParser.idRemap[93] = 93;
		LDrawModelParser.idRemap[94] = 94;
		LDrawModelParser.idRemap[95] = 95;
		LDrawModelParser.idRemap[96] = 96;
		LDrawModelParser.idRemap[97] = 97;
		LDrawModelParser.idRemap[98] = 98;
		LDrawModelParser.idRemap[99] = 99;
		LDrawModelParser.idRemap[100] = 100;
		LDrawModelParser.idRemap[101] = 101;
		LDrawModelParser.idRemap[102] = 73;
		LDrawModelParser.idRemap[103] = 503;
		LDrawModelParser.idRemap[104] = 22;
		LDrawModelParser.idRemap[105] = 462;
		LDrawModelParser.idRemap[106] = 25;
		LDrawModelParser.idRemap[107] = 3;
		LDrawModelParser.idRemap[108] = 108;
		LDrawModelParser.idRemap[109] = 32;
		LDrawModelParser.idRemap[110] = 110;
		LDrawModelParser.idRemap[111] = 40;
		LDrawModelParser.idRemap[112] = 112;
		LDrawModelParser.idRemap[113] = 37;
		LDrawModelParser.idRemap[114] = 114;
		LDrawModelParser.idRemap[115] = 115;
		LDrawModelParser.idRemap[116] = 11;
		LDrawModelParser.idRemap[117] = 117;
		LDrawModelParser.idRemap[118] = 118;
		LDrawModelParser.idRemap[119] = 27;
		LDrawModelParser.idRemap[120] = 120;
		LDrawModelParser.idRemap[121] = 121;
		LDrawModelParser.idRemap[122] = 122;
		LDrawModelParser.idRemap[123] = 123;
		LDrawModelParser.idRemap[124] = 26;
		LDrawModelParser.idRemap[125] = 125;
		LDrawModelParser.idRemap[126] = 52;
		LDrawModelParser.idRemap[127] = 142;
		LDrawModelParser.idRemap[128] = 128;
		LDrawModelParser.idRemap[129] = 129;
		LDrawModelParser.idRemap[130] = 130;
		LDrawModelParser.idRemap[131] = 179;
		LDrawModelParser.idRemap[132] = 133;
		LDrawModelParser.idRemap[133] = 133;
		LDrawModelParser.idRemap[134] = 134;
		LDrawModelParser.idRemap[135] = 379;
		LDrawModelParser.idRemap[136] = 373;
		LDrawModelParser.idRemap[137] = 137;
		LDrawModelParser.idRemap[138] = 28;
		LDrawModelParser.idRemap[139] = 134;
		LDrawModelParser.idRemap[140] = 272;
		LDrawModelParser.idRemap[141] = 288;
		LDrawModelParser.idRemap[142] = 142;
		LDrawModelParser.idRemap[143] = 41;
		LDrawModelParser.idRemap[144] = 144;
		LDrawModelParser.idRemap[145] = 137;
		LDrawModelParser.idRemap[146] = 146;
		LDrawModelParser.idRemap[147] = 178;
		LDrawModelParser.idRemap[148] = 148;
		LDrawModelParser.idRemap[149] = 83;
		LDrawModelParser.idRemap[150] = 150;
		LDrawModelParser.idRemap[151] = 378;
		LDrawModelParser.idRemap[152] = 152;
		LDrawModelParser.idRemap[153] = 335;
		LDrawModelParser.idRemap[154] = 320;
		LDrawModelParser.idRemap[155] = 155;
		LDrawModelParser.idRemap[156] = 156;
		LDrawModelParser.idRemap[157] = 54;
		LDrawModelParser.idRemap[158] = 158;
		LDrawModelParser.idRemap[159] = 159;
		LDrawModelParser.idRemap[160] = 160;
		LDrawModelParser.idRemap[161] = 161;
		LDrawModelParser.idRemap[162] = 162;
		LDrawModelParser.idRemap[163] = 163;
		LDrawModelParser.idRemap[164] = 164;
		LDrawModelParser.idRemap[165] = 165;
		LDrawModelParser.idRemap[166] = 166;
		LDrawModelParser.idRemap[167] = 167;
		LDrawModelParser.idRemap[168] = 168;
		LDrawModelParser.idRemap[169] = 169;
		LDrawModelParser.idRemap[170] = 170;
		LDrawModelParser.idRemap[171] = 171;
		LDrawModelParser.idRemap[172] = 172;
		LDrawModelParser.idRemap[173] = 173;
		LDrawModelParser.idRemap[174] = 174;
		LDrawModelParser.idRemap[175] = 175;
		LDrawModelParser.idRemap[176] = 176;
		LDrawModelParser.idRemap[177] = 177;
		LDrawModelParser.idRemap[178] = 178;
		LDrawModelParser.idRemap[179] = 135;
		LDrawModelParser.idRemap[180] = 180;
		LDrawModelParser.idRemap[181] = 181;
		LDrawModelParser.idRemap[182] = 57;
		LDrawModelParser.idRemap[183] = 183;
		LDrawModelParser.idRemap[184] = 184;
		LDrawModelParser.idRemap[185] = 61;
		LDrawModelParser.idRemap[186] = 186;
		LDrawModelParser.idRemap[187] = 60;
		LDrawModelParser.idRemap[188] = 188;
		LDrawModelParser.idRemap[189] = 189;
		LDrawModelParser.idRemap[190] = 190;
		LDrawModelParser.idRemap[191] = 191;
		LDrawModelParser.idRemap[192] = 70;
		LDrawModelParser.idRemap[193] = 193;
		LDrawModelParser.idRemap[194] = 71;
		LDrawModelParser.idRemap[195] = 89;
		LDrawModelParser.idRemap[196] = 23;
		LDrawModelParser.idRemap[197] = 197;
		LDrawModelParser.idRemap[198] = 69;
		LDrawModelParser.idRemap[199] = 72;
		LDrawModelParser.idRemap[200] = 81;
		LDrawModelParser.idRemap[201] = 201;
		LDrawModelParser.idRemap[202] = 202;
		LDrawModelParser.idRemap[203] = 203;
		LDrawModelParser.idRemap[204] = 204;
		LDrawModelParser.idRemap[205] = 205;
		LDrawModelParser.idRemap[206] = 206;
		LDrawModelParser.idRemap[207] = 207;
		LDrawModelParser.idRemap[208] = 151;
		LDrawModelParser.idRemap[209] = 209;
		LDrawModelParser.idRemap[210] = 210;
		LDrawModelParser.idRemap[211] = 211;
		LDrawModelParser.idRemap[212] = 212;
		LDrawModelParser.idRemap[213] = 213;
		LDrawModelParser.idRemap[214] = 214;
		LDrawModelParser.idRemap[215] = 215;
		LDrawModelParser.idRemap[216] = 216;
		LDrawModelParser.idRemap[217] = 86;
		LDrawModelParser.idRemap[218] = 218;
		LDrawModelParser.idRemap[219] = 219;
		LDrawModelParser.idRemap[220] = 220;
		LDrawModelParser.idRemap[221] = 5;
		LDrawModelParser.idRemap[222] = 29;
		LDrawModelParser.idRemap[223] = 77;
		LDrawModelParser.idRemap[224] = 224;
		LDrawModelParser.idRemap[225] = 225;
		LDrawModelParser.idRemap[226] = 226;
		LDrawModelParser.idRemap[227] = 227;
		LDrawModelParser.idRemap[228] = 228;
		LDrawModelParser.idRemap[229] = 39;
		LDrawModelParser.idRemap[230] = 45;
		LDrawModelParser.idRemap[231] = 231;
		LDrawModelParser.idRemap[232] = 232;
		LDrawModelParser.idRemap[233] = 233;
		LDrawModelParser.idRemap[234] = 234;
		LDrawModelParser.idRemap[235] = 235;
		LDrawModelParser.idRemap[236] = 44;
		LDrawModelParser.idRemap[237] = 237;
		LDrawModelParser.idRemap[238] = 238;
		LDrawModelParser.idRemap[239] = 239;
		LDrawModelParser.idRemap[240] = 240;
		LDrawModelParser.idRemap[241] = 241;
		LDrawModelParser.idRemap[242] = 242;
		LDrawModelParser.idRemap[243] = 243;
		LDrawModelParser.idRemap[244] = 244;
		LDrawModelParser.idRemap[245] = 245;
		LDrawModelParser.idRemap[246] = 246;
		LDrawModelParser.idRemap[247] = 247;
		LDrawModelParser.idRemap[248] = 248;
		LDrawModelParser.idRemap[249] = 249;
		LDrawModelParser.idRemap[250] = 250;
		LDrawModelParser.idRemap[251] = 251;
		LDrawModelParser.idRemap[252] = 252;
		LDrawModelParser.idRemap[253] = 253;
		LDrawModelParser.idRemap[254] = 254;
		LDrawModelParser.idRemap[255] = 255;
		LDrawModelParser.idRemap[256] = 256;
		LDrawModelParser.idRemap[257] = 257;
		LDrawModelParser.idRemap[258] = 258;
		LDrawModelParser.idRemap[259] = 259;
		LDrawModelParser.idRemap[260] = 260;
		LDrawModelParser.idRemap[261] = 261;
		LDrawModelParser.idRemap[262] = 262;
		LDrawModelParser.idRemap[263] = 263;
		LDrawModelParser.idRemap[264] = 264;
		LDrawModelParser.idRemap[265] = 265;
		LDrawModelParser.idRemap[266] = 266;
		LDrawModelParser.idRemap[267] = 267;
		LDrawModelParser.idRemap[268] = 85;
		LDrawModelParser.idRemap[269] = 269;
		LDrawModelParser.idRemap[270] = 270;
		LDrawModelParser.idRemap[271] = 271;
		LDrawModelParser.idRemap[272] = 272;
		LDrawModelParser.idRemap[273] = 273;
		LDrawModelParser.idRemap[274] = 274;
		LDrawModelParser.idRemap[275] = 275;
		LDrawModelParser.idRemap[276] = 276;
		LDrawModelParser.idRemap[277] = 277;
		LDrawModelParser.idRemap[278] = 278;
		LDrawModelParser.idRemap[279] = 279;
		LDrawModelParser.idRemap[280] = 280;
		LDrawModelParser.idRemap[281] = 281;
		LDrawModelParser.idRemap[282] = 282;
		LDrawModelParser.idRemap[283] = 78;
		LDrawModelParser.idRemap[284] = 284;
		LDrawModelParser.idRemap[285] = 285;
		LDrawModelParser.idRemap[286] = 286;
		LDrawModelParser.idRemap[287] = 287;
		LDrawModelParser.idRemap[288] = 288;
		LDrawModelParser.idRemap[289] = 289;
		LDrawModelParser.idRemap[290] = 290;
		LDrawModelParser.idRemap[291] = 291;
		LDrawModelParser.idRemap[292] = 292;
		LDrawModelParser.idRemap[293] = 293;
		LDrawModelParser.idRemap[294] = 21;
		LDrawModelParser.idRemap[295] = 295;
		LDrawModelParser.idRemap[296] = 296;
		LDrawModelParser.idRemap[297] = 297;
		LDrawModelParser.idRemap[298] = 383;
		LDrawModelParser.idRemap[299] = 82;
		LDrawModelParser.idRemap[300] = 300;
		LDrawModelParser.idRemap[301] = 301;
		LDrawModelParser.idRemap[302] = 302;
		LDrawModelParser.idRemap[303] = 303;
		LDrawModelParser.idRemap[304] = 117;
		LDrawModelParser.idRemap[305] = 305;
		LDrawModelParser.idRemap[306] = 306;
		LDrawModelParser.idRemap[307] = 307;
		LDrawModelParser.idRemap[308] = 308;
		LDrawModelParser.idRemap[309] = 87;
		LDrawModelParser.idRemap[310] = 334;
		LDrawModelParser.idRemap[311] = 35;
		LDrawModelParser.idRemap[312] = 86;
		LDrawModelParser.idRemap[313] = 313;
		LDrawModelParser.idRemap[314] = 314;
		LDrawModelParser.idRemap[315] = 80;
		LDrawModelParser.idRemap[316] = 82;
		LDrawModelParser.idRemap[317] = 317;
		LDrawModelParser.idRemap[318] = 318;
		LDrawModelParser.idRemap[319] = 319;
		LDrawModelParser.idRemap[320] = 320;
		LDrawModelParser.idRemap[321] = 321;
		LDrawModelParser.idRemap[322] = 322;
		LDrawModelParser.idRemap[323] = 323;
		LDrawModelParser.idRemap[324] = 30;
		LDrawModelParser.idRemap[325] = 31;
		LDrawModelParser.idRemap[326] = 326;
		LDrawModelParser.idRemap[327] = 327;
		LDrawModelParser.idRemap[328] = 328;
		LDrawModelParser.idRemap[329] = 329;
		LDrawModelParser.idRemap[330] = 330;
		LDrawModelParser.idRemap[331] = 331;
		LDrawModelParser.idRemap[332] = 332;
		LDrawModelParser.idRemap[333] = 333;
		LDrawModelParser.idRemap[334] = 334;
		LDrawModelParser.idRemap[335] = 335;
		LDrawModelParser.idRemap[336] = 336;
		LDrawModelParser.idRemap[337] = 337;
		LDrawModelParser.idRemap[338] = 338;
		LDrawModelParser.idRemap[339] = 339;
		LDrawModelParser.idRemap[340] = 340;
		LDrawModelParser.idRemap[341] = 341;
		LDrawModelParser.idRemap[342] = 342;
		LDrawModelParser.idRemap[343] = 343;
		LDrawModelParser.idRemap[344] = 344;
		LDrawModelParser.idRemap[345] = 345;
		LDrawModelParser.idRemap[346] = 346;
		LDrawModelParser.idRemap[347] = 347;
		LDrawModelParser.idRemap[348] = 348;
		LDrawModelParser.idRemap[349] = 349;
		LDrawModelParser.idRemap[350] = 350;
		LDrawModelParser.idRemap[351] = 351;
		LDrawModelParser.idRemap[352] = 352;
		LDrawModelParser.idRemap[353] = 353;
		LDrawModelParser.idRemap[354] = 354;
		LDrawModelParser.idRemap[355] = 355;
		LDrawModelParser.idRemap[356] = 356;
		LDrawModelParser.idRemap[357] = 357;
		LDrawModelParser.idRemap[358] = 358;
		LDrawModelParser.idRemap[359] = 359;
		LDrawModelParser.idRemap[360] = 360;
		LDrawModelParser.idRemap[361] = 361;
		LDrawModelParser.idRemap[362] = 362;
		LDrawModelParser.idRemap[363] = 363;
		LDrawModelParser.idRemap[364] = 364;
		LDrawModelParser.idRemap[365] = 365;
		LDrawModelParser.idRemap[366] = 366;
		LDrawModelParser.idRemap[367] = 367;
		LDrawModelParser.idRemap[368] = 368;
		LDrawModelParser.idRemap[369] = 369;
		LDrawModelParser.idRemap[370] = 370;
		LDrawModelParser.idRemap[371] = 371;
		LDrawModelParser.idRemap[372] = 372;
		LDrawModelParser.idRemap[373] = 373;
		LDrawModelParser.idRemap[374] = 374;
		LDrawModelParser.idRemap[375] = 375;
		LDrawModelParser.idRemap[376] = 376;
		LDrawModelParser.idRemap[377] = 377;
		LDrawModelParser.idRemap[378] = 378;
		LDrawModelParser.idRemap[379] = 379;
		LDrawModelParser.idRemap[380] = 380;
		LDrawModelParser.idRemap[381] = 381;
		LDrawModelParser.idRemap[382] = 382;
		LDrawModelParser.idRemap[383] = 383;
		LDrawModelParser.idRemap[384] = 384;
		LDrawModelParser.idRemap[385] = 385;
		LDrawModelParser.idRemap[386] = 386;
		LDrawModelParser.idRemap[387] = 387;
		LDrawModelParser.idRemap[388] = 388;
		LDrawModelParser.idRemap[389] = 389;
		LDrawModelParser.idRemap[390] = 390;
		LDrawModelParser.idRemap[391] = 391;
		LDrawModelParser.idRemap[392] = 392;
		LDrawModelParser.idRemap[393] = 393;
		LDrawModelParser.idRemap[394] = 394;
		LDrawModelParser.idRemap[395] = 395;
		LDrawModelParser.idRemap[396] = 396;
		LDrawModelParser.idRemap[397] = 397;
		LDrawModelParser.idRemap[398] = 398;
		LDrawModelParser.idRemap[399] = 399;
		LDrawModelParser.idRemap[400] = 400;
		LDrawModelParser.idRemap[401] = 401;
		LDrawModelParser.idRemap[402] = 402;
		LDrawModelParser.idRemap[403] = 403;
		LDrawModelParser.idRemap[404] = 404;
		LDrawModelParser.idRemap[405] = 405;
		LDrawModelParser.idRemap[406] = 406;
		LDrawModelParser.idRemap[407] = 407;
		LDrawModelParser.idRemap[408] = 408;
		LDrawModelParser.idRemap[409] = 409;
		LDrawModelParser.idRemap[410] = 410;
		LDrawModelParser.idRemap[411] = 411;
		LDrawModelParser.idRemap[412] = 412;
		LDrawModelParser.idRemap[413] = 413;
		LDrawModelParser.idRemap[414] = 414;
		LDrawModelParser.idRemap[415] = 415;
		LDrawModelParser.idRemap[416] = 416;
		LDrawModelParser.idRemap[417] = 417;
		LDrawModelParser.idRemap[418] = 418;
		LDrawModelParser.idRemap[419] = 419;
		LDrawModelParser.idRemap[420] = 420;
		LDrawModelParser.idRemap[421] = 421;
		LDrawModelParser.idRemap[422] = 422;
		LDrawModelParser.idRemap[423] = 423;
		LDrawModelParser.idRemap[424] = 424;
		LDrawModelParser.idRemap[425] = 425;
		LDrawModelParser.idRemap[426] = 426;
		LDrawModelParser.idRemap[427] = 427;
		LDrawModelParser.idRemap[428] = 428;
		LDrawModelParser.idRemap[429] = 429;
		LDrawModelParser.idRemap[430] = 430;
		LDrawModelParser.idRemap[431] = 431;
		LDrawModelParser.idRemap[432] = 432;
		LDrawModelParser.idRemap[433] = 433;
		LDrawModelParser.idRemap[434] = 434;
		LDrawModelParser.idRemap[435] = 435;
		LDrawModelParser.idRemap[436] = 436;
		LDrawModelParser.idRemap[437] = 437;
		LDrawModelParser.idRemap[438] = 438;
		LDrawModelParser.idRemap[439] = 439;
		LDrawModelParser.idRemap[440] = 440;
		LDrawModelParser.idRemap[441] = 441;
		LDrawModelParser.idRemap[442] = 442;
		LDrawModelParser.idRemap[443] = 443;
		LDrawModelParser.idRemap[444] = 444;
		LDrawModelParser.idRemap[445] = 445;
		LDrawModelParser.idRemap[446] = 446;
		LDrawModelParser.idRemap[447] = 447;
		LDrawModelParser.idRemap[448] = 448;
		LDrawModelParser.idRemap[449] = 449;
		LDrawModelParser.idRemap[450] = 450;
		LDrawModelParser.idRemap[451] = 451;
		LDrawModelParser.idRemap[452] = 452;
		LDrawModelParser.idRemap[453] = 453;
		LDrawModelParser.idRemap[454] = 454;
		LDrawModelParser.idRemap[455] = 455;
		LDrawModelParser.idRemap[456] = 456;
		LDrawModelParser.idRemap[457] = 457;
		LDrawModelParser.idRemap[458] = 458;
		LDrawModelParser.idRemap[459] = 459;
		LDrawModelParser.idRemap[460] = 460;
		LDrawModelParser.idRemap[461] = 461;
		LDrawModelParser.idRemap[462] = 462;
		LDrawModelParser.idRemap[463] = 463;
		LDrawModelParser.idRemap[464] = 464;
		LDrawModelParser.idRemap[465] = 465;
		LDrawModelParser.idRemap[466] = 466;
		LDrawModelParser.idRemap[467] = 467;
		LDrawModelParser.idRemap[468] = 468;
		LDrawModelParser.idRemap[469] = 469;
		LDrawModelParser.idRemap[470] = 470;
		LDrawModelParser.idRemap[471] = 471;
		LDrawModelParser.idRemap[472] = 472;
		LDrawModelParser.idRemap[473] = 473;
		LDrawModelParser.idRemap[474] = 474;
		LDrawModelParser.idRemap[475] = 475;
		LDrawModelParser.idRemap[476] = 476;
		LDrawModelParser.idRemap[477] = 477;
		LDrawModelParser.idRemap[478] = 478;
		LDrawModelParser.idRemap[479] = 479;
		LDrawModelParser.idRemap[480] = 480;
		LDrawModelParser.idRemap[481] = 481;
		LDrawModelParser.idRemap[482] = 482;
		LDrawModelParser.idRemap[483] = 483;
		LDrawModelParser.idRemap[484] = 484;
		LDrawModelParser.idRemap[485] = 485;
		LDrawModelParser.idRemap[486] = 486;
		LDrawModelParser.idRemap[487] = 487;
		LDrawModelParser.idRemap[488] = 488;
		LDrawModelParser.idRemap[489] = 489;
		LDrawModelParser.idRemap[490] = 490;
		LDrawModelParser.idRemap[491] = 491;
		LDrawModelParser.idRemap[492] = 492;
		LDrawModelParser.idRemap[493] = 493;
		LDrawModelParser.idRemap[494] = 494;
		LDrawModelParser.idRemap[495] = 495;
		LDrawModelParser.idRemap[496] = 496;
		LDrawModelParser.idRemap[497] = 497;
		LDrawModelParser.idRemap[498] = 498;
		LDrawModelParser.idRemap[499] = 499;
		LDrawModelParser.idRemap[500] = 500;
		LDrawModelParser.idRemap[501] = 501;
		LDrawModelParser.idRemap[502] = 502;
		LDrawModelParser.idRemap[503] = 503;
		LDrawModelParser.idRemap[504] = 504;
		LDrawModelParser.idRemap[505] = 505;
		LDrawModelParser.idRemap[506] = 506;
		LDrawModelParser.idRemap[507] = 507;
		LDrawModelParser.idRemap[508] = 508;
		LDrawModelParser.idRemap[509] = 509;
		LDrawModelParser.idRemap[510] = 510;
		LDrawModelParser.idRemap[511] = 511;
		// Alternating key and value strings, read in pairs by the first parseModel call, so the
		// array must keep an even length. Keys containing xxx are copied in like any other key,
		// unlike ids from Brick tags.
		fileAliases = new String[] { "88508", "60896.dat", "88506",
				"64297.dat", "3070", "30039.dat", "40345", "32532.dat",
				"40344", "40344.dat", "2786", "4185.dat", "23375",
				"50231c01.dat", "73194", "73435.dat", "4156", "41564.dat",
				"48933", "6069.dat", "4151", "4151b.dat", "50231",
				"50231c01.dat", "87414", "3641.dat", "64819", "3711.dat",
				"44237", "2456.dat", "3069", "3069b.dat", "3068", "3068b.dat",
				"92320", "57557.dat", "58381", "445.dat", "3063", "3063b.dat",
				"58380", "446.dat", "49212", "93565.dat", "3062", "3062b.dat",
				"44590", "3754.dat", "2418", "2418b.dat", "63290", "50746.dat",
				"2412", "2412b.dat", "55205", "u9156c01.dat", "91598",
				"2486.dat", "60470", "60470a.dat", "75347", "6168a.dat",
				"56643", "75535.dat", "63288", "62885.dat", "64804",
				"41880.dat", "56641", "3960.dat", "63287", "30608.dat",
				"56640", "43898.dat", "63286", "3069b.dat", "12818",
				"6059.dat", "59456", "2447.dat", "57722", "8-8sphe.dat",
				"57721", "8-8sphe.dat", "4493", "4494c01.dat", "95120",
				"44822.dat", "4491", "4491b.dat", "41763", "42023.dat",
				"41762", "42022.dat", "3842", "3842b.dat", "56639",
				"32020.dat", "56638", "6143.dat", "70358", "2894c01.dat",
				"15623", "91405.dat", "3049", "3049b.dat", "63278",
				"50950.dat", "63277", "44675.dat", "56630", "56630c01.dat",
				"57719", "8-8sphe.dat", "3044", "3044b.dat", "23349",
				"30375.dat", "57713", "72504.dat", "57712", "8-8sphe.dat",
				"62623", "4739.dat", "62622", "4738a.dat", "3839", "3839b.dat",
				"86300", "50231c01.dat", "43127", "2419.dat", "98288",
				"4003.dat", "10631", "10128.dat", "600880", "600880c01.dat",
				"601607", "60160.dat", "2748", "3857.dat", "71780", "6936.dat",
				"55539", "42604.dat", "3829", "3829a.dat", "3828", "3829b.dat",
				"15609", "3957.dat", "3820", "983.dat", "32138", "32136.dat",
				"58342", "53989.dat", "58341", "53984.dat", "43908",
				"2586.dat", "59426", "32209.dat", "43903", "43903c01.dat",
				"86649", "3834.dat", "55529", "48729.dat", "42023", "42023.dat",
				"55528", "30377.dat", "42022", "42022.dat", "55527",
				"30376.dat", "42021", "41761.dat", "3819", "981.dat", "55526",
				"30375.dat", "42020", "41750.dat", "3818", "982.dat", "55525",
				"4589.dat", "3817", "972.dat", "3816", "971.dat", "3815",
				"970.dat", "3814", "973.dat", "6190", "167.dat", "56602",
				"72504.dat", "85558", "85489b.dat", "85557", "85489a.dat",
				"22231", "50231c01.dat", "32123", "32123a.dat", "23317",
				"2586.dat", "90467", "30172.dat", "42019", "41749.dat",
				"23316", "6122.dat", "42018", "30366.dat", "90465", "30162.dat",
				"90461", "64798.dat", "90460", "6131.dat", "72842", "6256.dat",
				"72841", "3001.dat", "74573", "2580c01.dat", "51974",
				"3048.dat", "90459", "4332.dat", "23306", "577.dat", "54782",
				"47847.dat", "11247", "11568.dat", "42000", "33215.dat",
				"45178", "41531.dat", "45176", "6233.dat", "72039",
				"8-8sphe.dat", "45173", "42060.dat", "45172", "42061.dat",
				"61857", "2587.dat", "61851", "53454.dat", "44882",
				"43898.dat", "61850", "60751.dat", "54415", "30602.dat",
				"54413", "3957.dat", "4433", "44332.dat", "4794", "4794b.dat",
				"96865", "972.dat", "96864", "971.dat", "75999", "32019.dat",
				"61849", "60748.dat", "61848", "60748.dat", "61847",
				"60747.dat", "61846", "60747.dat", "70651", "2447.dat",
				"90797", "41671.dat", "90796", "60934.dat", "88698",
				"30325.dat", "30283", "60219.dat", "76270", "8-8sphe.dat",
				"19014", "15408.dat", "92950", "3455.dat", "15476",
				"15475.dat", "41250", "23065.dat", "50859", "50859b.dat",
				"85079", "64272.dat", "6146", "3010.dat", "97492", "30144.dat",
				"88323", "57518.dat", "6141", "4073.dat", "600815",
				"60081.dat", "97927", "61482.dat", "51930", "23065.dat",
				"3326", "3326b.dat", "56477", "48489.dat", "56475", "48485.dat",
				"6139", "2582.dat", "95753", "54821.dat", "64634", "62576.dat",
				"52216", "41748.dat", "52215", "41747.dat", "52214",
				"44126.dat", "93227", "30138.dat", "18274", "63965.dat",
				"52211", "3471.dat", "98567", "8-8sphe.dat", "52210", "6083.dat",
				"98560", "30499.dat", "55025", "6256.dat", "3678", "3678b.dat",
				"96034", "30177.dat", "46212", "2454.dat", "44041", "4204.dat",
				"16890", "16709.dat", "91048", "63965.dat", "55015",
				"47456.dat", "60288", "57587.dat", "6116", "6143.dat", "57539",
				"8-8sphe.dat", "58181", "3939.dat", "30244", "2412b.dat",
				"30243", "30038.dat", "2578", "2578a.dat", "70969", "4467.dat",
				"53992", "53992c01.dat", "54715", "53787.dat", "3650",
				"3650c.dat", "4738", "4738a.dat", "92115", "61484.dat",
				"30234", "4285b.dat", "52545", "3834.dat", "6101", "6101f.dat",
				"85030", "59230.dat", "60700", "6015.dat", "94638", "87552.dat",
				"92903", "6005.dat", "17156", "2412b.dat", "56433", "48487.dat",
				"44375", "45729.dat", "30226", "2466.dat", "30225",
				"30225b.dat", "64952", "2546.dat", "71598", "60891.dat",
				"88631", "4006.dat", "57512", "47847.dat", "88630", "3069b.dat",
				"4285", "4285b.dat", "91379", "89520.dat", "53612", "48493.dat",
				"53611", "2587.dat", "53610", "3848.dat", "4719", "4719c01.dat",
				"87543", "60581.dat", "3193", "3193a.dat", "3192", "3192a.dat",
				"63060", "30115.dat", "2547", "2547b.dat", "4276", "4276b.dat",
				"4275", "4275b.dat", "3626", "3626b.dat", "56415", "2587.dat",
				"58148", "58123p01.dat", "56414", "48493.dat", "18575",
				"32269.dat", "62403", "60751.dat", "75903", "57520.dat", "xxx",
				"3626bpa8.dat", "48246", "71861.dat", "48245", "70973.dat",
				"30553", "482.dat", "30552", "481.dat", "12939", "15254.dat",
				"59577", "57558.dat", "71560", "8-8sphe.dat", "14301",
				"8-8sphe.dat", "55315", "53988.dat", "86430", "6070.dat",
				"3962", "3962b.dat", "56750", "3742.dat", "41082", "32528.dat",
				"49673", "49668.dat", "90256", "2543.dat", "45417", "3063b.dat",
				"2515", "2515b.dat", "70905", "85546.dat", "70904", "85545.dat",
				"55668", "8-8sphe.dat", "2871", "2871a.dat", "64474", "6086.dat",
				"53934", "30294.dat", "70902", "85543.dat", "53933", "30293.dat",
				"94148", "3022.dat", "44325", "4073.dat", "92411", "44728.dat",
				"63021", "62699.dat", "4237", "42376.dat", "57028", "57028a.dat",
				"33341", "4238.dat", "33340", "42376.dat", "98397", "30031.dat",
				"3943", "3943b.dat", "xxxx", "xxxxx.dat", "3942", "3942b.dat",
				"92409", "51011.dat", "95216", "93224.dat", "54200", "50746.dat",
				"4222", "4222a.dat", "52035", "52035.dat", "15714", "4865a.dat",
				"99464", "99464c01.dat", "87047", "53562.dat", "4219",
				"4219a.dat", "4218", "4218a.dat", "4215", "4215b.dat", "88489",
				"4506.dat", "4212", "4212b.dat", "4210", "4210a.dat", "57004",
				"51342.dat", "30071", "3005.dat", "74695", "60483.dat", "30070",
				"3069b.dat", "88482", "983.dat", "76065", "8-8sphe.dat", "88481",
				"981.dat", "88480", "982.dat", "10721", "2854.dat", "98011",
				"30381.dat", "61988", "53788.dat", "63359", "62697.dat", "14181",
				"2413.dat", "32239", "6588.dat", "47904", "30602.dat", "71878",
				"33054.dat", "32235", "8-8sphe.dat", "71874", "4740.dat", "42488",
				"3898.dat", "30069", "4070.dat", "42484", "6162.dat", "30068",
				"3062b.dat", "88479", "972.dat", "4202", "4202.dat", "88478",
				"971.dat", "30065", "3960.dat", "88477", "970.dat", "88476",
				"973.dat", "30063", "4740.dat", "88475", "3626b.dat", "71076",
				"71076a.dat", "30061", "4218a.dat", "71075", "71075a.dat",
				"60897", "4085b.dat", "30060", "4345b.dat", "51723", "30031.dat",
				"3475", "3475b.dat", "45729", "45729.dat", "63341", "3039.dat",
				"54534", "3001.dat", "32580", "8-8sphe.dat", "73593", "9044.dat",
				"42114", "x156.dat", "30059", "4346.dat", "30057", "4073.dat",
				"57347", "6536.dat", "93378", "89159.dat", "64780", "64835c01.dat",
				"53445", "63142.dat", "70770", "30385.dat", "63333", "41770.dat",
				"46361", "30562.dat", "63330", "41769.dat", "64778", "64779c01.dat",
				"16328", "15626.dat", "55967", "53793.dat", "6270", "3040.dat",
				"76033", "30343c01.dat", "89536", "52035.dat", "94448", "85959.dat",
				"63328", "3710.dat", "32209", "32209.dat", "63327", "3068b.dat",
				"63326", "3024.dat", "58773", "44359.dat", "63325", "2420.dat",
				"58772", "44359.dat", "63324", "6636.dat", "15598", "3069b.dat",
				"63323", "61678.dat", "63322", "3008.dat", "63321", "62361.dat",
				"59858", "4503.dat", "32202", "8-8sphe.dat", "15232", "93552.dat",
				"32201", "8-8sphe.dat", "32200", "8-8sphe.dat", "71842",
				"22667.dat", "30039", "30039.dat", "6268", "4864a.dat", "6264",
				"3899.dat", "2362", "2362b.dat", "22669", "4740.dat", "4094",
				"4094b.dat", "4093", "4093a.dat", "6259", "6259.dat", "30389",
				"30389a.dat", "30027", "30027a.dat", "93348", "u9046.dat", "40278",
				"32527.dat", "88432", "33057.dat", "88431", "3837.dat", "43886",
				"32526.dat", "88430", "30177.dat", "70749", "44658.dat", "4085",
				"4085c.dat", "4081", "4081b.dat", "89871", "x156.dat", "41354",
				"32528.dat", "41353", "32527.dat", "3794", "3794a.dat", "41352",
				"32534.dat", "41351", "32535.dat", "60052", "6082.dat", "41350",
				"32191.dat", "15573", "3794b.dat", "88429", "30126.dat", "88428",
				"48729.dat", "88427", "62691.dat", "6245", "6245d.dat", "88426",
				"62696.dat", "88425", "62810.dat", "88424", "71966.dat", "4870",
				"4860.dat", "30011", "3626b.dat", "88423", "2496.dat", "30010",
				"4865a.dat", "2348", "2348b.dat", "88422", "42511.dat", "88420",
				"30173a.dat", "95066", "4497.dat", "89869", "44493.dat", "89865",
				"44493.dat", "41349", "32190.dat", "41348", "32189.dat", "41347",
				"32188.dat", "89501", "57518.dat", "89500", "85961.dat", "71818",
				"8-8sphe.dat", "32531", "40344.dat", "15561", "2412b.dat", "30009",
				"2362b.dat", "90512", "3678b.dat", "30008", "3024.dat", "4505",
				"4505a.dat", "4866", "2437.dat", "6238", "6238a.dat", "30007",
				"4215b.dat", "4865", "4865a.dat", "88419", "30132.dat", "90510",
				"30171.dat", "56572", "2412b.dat", "30006", "2446.dat", "30367",
				"30367a.dat", "4864", "4864a.dat", "88418", "30114.dat", "88417",
				"30091.dat", "88416", "30090.dat", "88415", "2446.dat", "30002",
				"6269.dat", "88414", "4499.dat", "71016", "23318.dat", "88413",
				"4498.dat", "30361", "30361a.dat", "88412", "3878.dat", "71014",
				"44493.dat", "6590", "3713.dat", "88410", "61506.dat", "71372",
				"71372c01.dat", "64290", "32525.dat", "60033", "4202.dat", "56204",
				"45411.dat", "30359", "30359b.dat", "88409", "3068b.dat", "6227",
				"3039.dat", "6226", "3464.dat", "88407", "2447.dat", "6225",
				"3023.dat", "6223", "3003.dat", "71368", "23065.dat", "64289",
				"40490.dat", "64288", "59900.dat", "46667", "43122.dat", "91143",
				"2431.dat", "10201", "2436b.dat", "51576", "40385.dat", "48395",
				"46203.dat", "6218", "6259.dat", "57999", "55423.dat", "44492",
				"6122.dat", "6211", "62111.dat", "6210", "3001.dat", "64277",
				"85582.dat", "33152", "6228.dat", "22974", "32310.dat", "22973",
				"32188.dat", "22972", "32189.dat", "51204", "44772.dat", "6208",
				"3939.dat", "53293", "75535.dat", "30337", "6192.dat", "6206",
				"62063.dat", "95820", "30237.dat", "6203", "62037.dat", "6562",
				"3749.dat", "32064", "32064a.dat", "32061", "2850.dat", "60800",
				"60800a.dat", "59350", "59349.dat", "4032", "4032a.dat", "3747",
				"3747a.dat", "86210", "60603.dat", "63972", "62885.dat", "63971",
				"61678.dat", "63970", "62361.dat", "44110", "3069b.dat", "54003",
				"4073.dat", "40214", "30375.dat", "90394", "30103.dat", "86209",
				"60601.dat", "4025", "4092a.dat", "90391", "90391p01.dat", "6542",
				"6542a.dat", "62519", "3326b.dat", "71321", "85544.dat", "53708",
				"53450.dat", "53705", "53454.dat", "90380", "41879.dat", "53704",
				"6168a.dat", "42291", "30294.dat", "89802", "89801.dat", "6538",
				"6538b.dat", "89360", "88618.dat", "63153", "61804.dat", "43802",
				"4201.dat", "42284", "30293.dat", "6098", "3867.dat", "14412",
				"11164.dat", "64230", "8-8sphe.dat", "6093", "4530.dat", "17228",
				"10128.dat", "41630", "30614.dat", "92538", "3006.dat", "63147",
				"8-8sphe.dat", "30657", "4728.dat", "58231", "3939.dat", "63141",
				"8-8sphe.dat", "6881", "6881b.dat", "88701", "87777.dat", "18660",
				"22667.dat", "4868a", "u9017.dat", "6089", "60891.dat", "11153",
				"61678.dat", "3709", "3709b.dat", "45880", "3069b.dat", "72740",
				"71923.dat", "48693", "43887.dat", "99232", "44493.dat", "13670",
				"6587.dat", "4345", "4345b.dat", "6078", "60785.dat", "6076",
				"6076e.dat", "41616", "32316.dat", "91795", "61482.dat", "60677",
				"55676.dat", "15838", "15475.dat", "48328", "40397.dat", "60675",
				"8-8sphe.dat", "15837", "15475.dat", "22119", "23065.dat", "22118",
				"30385.dat", "58572", "4094b.dat", "32006", "2825.dat", "32005",
				"2739b.dat", "45505", "3622.dat", "64567", "577.dat", "4697",
				"4697b.dat", "57488", "32558.dat", "57487", "55706.dat", "43337",
				"30413.dat", "45068", "6256.dat", "61749", "30385.dat", "61748",
				"30385.dat", "48310", "47543.dat", "61745", "55817.dat", "3245",
				"3245a.dat", "57916", "3867.dat", "87940", "71015.dat", "30614",
				"30614.dat", "71986", "8-8sphe.dat", "30611", "3009.dat", "71985",
				"8-8sphe.dat", "57901", "88616.dat", "47577", "93565.dat", "6047",
				"6217.dat", "30173", "30173a.dat", "43675", "8-8sphe.dat", "59195",
				"45705.dat", "3228", "3228a.dat", "30607", "4176.dat", "86849",
				"62462.dat", "30168", "90462.dat", "6030", "60308.dat", "74784",
				"2878c01.dat", "2493", "2493b.dat", "89652", "60176.dat", "89650",
				"4287099.dat", "22431", "71923.dat", "71968", "30385.dat", "71967",
				"30208.dat", "52901", "2723.dat", "11458", "6019987.dat", "2922",
				"2922b.dat", "54199", "53450.dat", "40049", "6143.dat", "54196",
				"2654.dat", "40047", "3942b.dat", "54195", "4738a.dat", "40046",
				"4083.dat", "40045", "30064.dat", "40043", "32535.dat", "51815",
				"2412b.dat", "40042", "32534.dat", "40041", "32528.dat", "40040",
				"32527.dat", "86035", "4485.dat", "41482", "32523.dat", "71957",
				"2412b.dat", "51373", "50990.dat", "59604", "30273.dat", "51011",
				"42611.dat", "59602", "2594.dat", "55709", "8-8sphe.dat", "59600",
				"3844.dat", "47545", "47545p01.dat", "64871", "32278.dat", "40398",
				"45165.dat", "60616", "60616a.dat", "51809", "4073.dat", "2476",
				"2476a.dat", "86026", "30375.dat", "86025", "30376.dat", "86024",
				"30377.dat", "86383", "71015.dat", "86022", "48729.dat", "86021",
				"59230.dat", "61252", "6019.dat", "30130", "6133.dat", "53528",
				"30294.dat", "96700", "92201.dat", "53527", "30293.dat", "60169",
				"8-8sphe.dat", "63417", "3942b.dat", "72582", "2412b.dat", "94531",
				"41881.dat", "73308", "11203.dat", "30125", "4533.dat", "30124",
				"2446.dat", "40379", "378.dat", "30483", "30483p01.dat", "76116",
				"98313.dat", "2456", "2456.dat", "59141", "50923.dat", "58856",
				"8-8sphe.dat", "22750", "32191.dat", "15672", "92946.dat", "71922",
				"8-8sphe.dat", "4617", "4617b.dat", "42534", "41539.dat", "30117",
				"30320.dat", "85275", "32506.dat", "93794", "2555.dat", "93793",
				"4085b.dat", "14227", "3069b.dat", "93792", "3004.dat", "40000",
				"23065.dat", "93791", "2654.dat", "22749", "32190.dat", "93790",
				"63965.dat", "17833", "10169.dat", "71917", "8-8sphe.dat", "59924",
				"53983.dat", "32199", "8-8sphe.dat", "92340", "92339.dat", "30104",
				"60169.dat", "93789", "4497.dat", "93788", "87747.dat", "59489",
				"3069b.dat", "88513", "53451.dat", "93787", "59232.dat", "57754",
				"55981.dat", "45699", "45410.dat", "88510", "87781.dat", "2436",
				"2436a.dat", "32192", "924.dat", "45697", "45411.dat", "14210",
				"8-8sphe.dat", "99845", "54931.dat", "10314", "6191.dat", "51688",
				"50943.dat", "96232", "30381.dat", "92338", "8-8sphe.dat" };
		// The maps start empty here and are filled on first use in parseModel; every later call
		// reads the same maps and adds to them.
		fileNames = new HashMap();
		decorationFiles = new HashMap();
		transforms = new HashMap();
	}
}
