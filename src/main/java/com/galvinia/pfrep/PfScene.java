/*
 * Holds a loaded model as a tree of TransformNode objects linked by firstChild, next and parent,
 * with a chain of TriMesh parts and MaterialKey materials looked up by hash and by name. loadFile
 * starts a SceneLoadTask on a background thread. computeStats walks the tree to count mesh
 * instances and give each mesh its record slots. buildHierarchy then walks the tree again to write
 * one record per mesh use into a SceneRecordStore, build the group and part range tables, and
 * scale the scene to a fixed size. Heavy geometry work is done by native methods, and clear
 * releases the meshes, the store and the temporary files.
 */
package com.galvinia.pfrep;

import android.content.Context;
import android.support.v4.util.LongSparseArray;

import com.galvinia.archive.WallpaperHelper;
import com.galvinia.util.math.VectorMath;
import com.galvinia.util.math.MatrixUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

public class PfScene {
	static final int[] gHexData = new int[16];
	static final float[] gScratch = new float[16];
	public Thread loaderThread;
	/**
	 * Shared loader: loadFile aborts it before each new load and may hand it the new thread, and
	 * compressPart uses its polyBuffer as native scratch space.
	 */
	public final com.galvinia.pfrepdlg.LDrawLibraryLoader loader = new com.galvinia.pfrepdlg.LDrawLibraryLoader(
			null);
	/**
	 * Chain of meshes linked through next, with the newest first because pushPart prepends.
	 */
	public TriMesh partHead;
	public MaterialKey materialHead;
	/**
	 * First top-level node of the tree; its siblings follow through next.
	 */
	public TransformNode nodeHead;
	public int partCount;
	public int groupCount;
	/**
	 * Radius of bounds. It is 0 while empty, and after buildHierarchy it is the radius of the
	 * normalised bounds.
	 */
	public float boxSize;
	public String[] groupNames;
	public int[][] partRanges;
	/**
	 * Keyed by labels lower-cased in insertNode; a later node with the same label replaces the
	 * earlier entry.
	 */
	public final HashMap nodesByName;
	final HashMap materialsByName;
	/**
	 * Keyed by the hash of a material's colour points, so each hash maps to one MaterialKey.
	 */
	public final LongSparseArray<MaterialKey> materialsById;
	/**
	 * Filled by computeStats: the mesh fields count each mesh once, while the scene fields
	 * multiply by the number of instances using it.
	 */
	public long meshTriangles;
	public long meshVertices;
	public long meshCount;
	public long opaqueMeshCount;
	public long translucentMeshCount;
	public long sceneTriangles;
	public long sceneVertices;
	public boolean useDialog;
	public boolean isCpcBlock;
	public boolean isLxf;
	public String[] names;
	/**
	 * The scale-and-translate normaliser from buildHierarchy, copied before the LDraw rotation is
	 * added.
	 */
	public final float[] localTransform;
	/**
	 * Instance counts split by material translucency, set by computeStats and used to size the
	 * SceneRecordStore.
	 */
	public int opaqueInstanceCount;
	public int translucentInstanceCount;
	public long[] partIds;
	public String sourceName;
	public int maxDepth;
	public int nodeCount;
	/**
	 * Sixteen floats per part or group slot, either in a memory-mapped temporary file or, if
	 * mapping fails, in a heap buffer.
	 */
	public FloatBuffer partMatrices;
	public String[] partTitles;
	public TriMesh[] opaqueMeshes;
	public TriMesh[] translucentMeshes;
	/**
	 * Instance records, replaced on every buildHierarchy and closed by clear.
	 */
	public SceneRecordStore renderData;

	/**
	 * cacheDir must not be null because mkdirs is called on it; buildHierarchy later places
	 * partMatr.tmp there.
	 */
	public PfScene(File cacheDir) {
		names = null;
		localTransform = new float[16];
		partTitles = null;
		partIds = null;
		partMatrices = null;

		materialsByName = new HashMap();
		materialsById = new LongSparseArray<MaterialKey>();
		sourceName = "";
		nodesByName = new HashMap();
		bounds = new float[16];
		this.cacheDir = cacheDir;
		cacheDir.mkdirs();
		partCount = 0;
		groupCount = 0;
		partHead = null;
		materialHead = null;
		nodeHead = null;
		VectorMath.resetBounds(bounds, 0);
		boxSize = 0.0F;
		opaqueMeshes = new TriMesh[0];
		translucentMeshes = new TriMesh[0];
	}

	/**
	 * Runs the native zoomToFit over the whole record buffer. This needs renderData, which exists
	 * only after buildHierarchy.
	 */
	public float fitZoom(int start, int end, float eye[],
			int eyeOffset, float target[], int targetOffset, float planes[],
			int planesOffset) {
		return zoomToFit(renderData.floatBuf, renderData.floatBuf.capacity(),
				renderData.stride, start, end,
				renderData.partIndexOffset, eye, eyeOffset, target, targetOffset,
				planes, planesOffset);
	}

	/**
	 * Bit 1 marks LDraw-family extensions (lxf included), bit 2 lxf or lxfml, and bit 4 an LDraw
	 * name containing "cpcbegin" or "tente". So "model.lxf" gives 3 and "tente.dat" gives 5. A name
	 * ending in ".gz" is judged by the extension before it, so "model.ldr.gz" gives 1.
	 */
	public static int getFileFlags(String fileName) {
		String s1 = fileName.toLowerCase(Locale.getDefault());
		if (s1.endsWith(".gz"))
			s1 = s1.substring(0, s1.length() - 3);
		boolean isLxf = s1.endsWith(".lxfml") || s1.endsWith(".lxf");
		boolean isLdraw = s1.endsWith(".l3b") || s1.endsWith(".dat")
				|| s1.endsWith(".mpd") || s1.endsWith(".ldr") || isLxf;
		boolean isCpcBlock = isLdraw && (s1.contains("cpcbegin") || s1.contains("tente"));
		int flags = (isLxf ? 2 : 0) | (isLdraw ? 1 : 0) | (isCpcBlock ? 4 : 0);
		return flags;
	}

	/**
	 * Reverses the next chain in place and returns the new head. firstChild links are untouched,
	 * and null yields null.
	 */
	public static TransformNode reverseList(TransformNode node) {
		TransformNode reversed = null;
		while (node != null) {
			TransformNode next = node.next;
			node.next = reversed;
			reversed = node;
			node = next;
		}
		return reversed;
	}

	/**
	 * Returns the range count kept in slot 0 of the clamped group's row, or 0 when there are no
	 * groups. With groupCount 3, a group of 7 reads row 2.
	 */
	public int getPartCount(int group) {
		if (groupCount <= 0)
			return 0;
		if (group < 0)
			group = 0;
		if (group >= groupCount)
			group = groupCount - 1;
		return partRanges[group][0];
	}

	/**
	 * range is clamped to 1..count, and a negative range picks the last one. Range r runs from
	 * partRanges[group][r] to partRanges[group][r + 1], so the row {2, 0, 5, 9} gives ranges 0..5
	 * and 5..9.
	 */
	public int getPartStart(int group, int range) {
		if (groupCount <= 0)
			return -1;
		if (group < 0)
			group = 0;
		if (group >= groupCount)
			group = groupCount - 1;
		if (range < 0)
			range = getPartCount(group);
		if (range < 1)
			range = 1;
		if (range > getPartCount(group))
			range = getPartCount(group);
		return partRanges[group][range];
	}

	/**
	 * Any running load is aborted before the new thread starts. Flag bit 2 sets isLxf, bit 1
	 * useDialog and bit 4 isCpcBlock. Always returns 1.
	 */
	public synchronized int loadFile(Context context, String fileName) {
		// The old thread is asked to stop through abort and interrupt but is not waited for before
		// the new thread replaces it.
		if (loaderThread != null) {
			loader.abort();
			loaderThread.interrupt();
		}
		sourceName = fileName;
		int i = getFileFlags(fileName);
		isLxf = (i & 2) != 0;
		useDialog = (i & 1) != 0;
		isCpcBlock = (i & 4) != 0;
		// The thread name includes the file name.
		loaderThread = new Thread(new SceneLoadTask(this));
		loaderThread.setName((new StringBuilder()).append("Loader ").append(fileName)
				.toString());
		// For LDraw-family files the unstarted thread is passed to the loader; otherwise it starts
		// here.
		if (useDialog)
			loader.startLibraryLoad(context, loaderThread);
		else
			loaderThread.start();
		return 1;
	}

	public int compressPart(TriMesh triMesh, float errorThreshold, boolean computeErrors, int workers, float weld,
							boolean useRealData, int percentMemory, LongBuffer progress) throws IOException {
		// The loader's polyBuffer is passed whole as native scratch, with its capacity as the
		// size.
		int capacity = loader.polyBuffer.capacity();
		// The Real and Error temporary files are created once, next to the mesh's file, and reused
		// on later calls.
		if (realFile == null) {
			realFile = File.createTempFile("Real", ".tmp", triMesh.file.getParentFile());
			realFileAccess = new RandomAccessFile(realFile, "rw");
		}

		// One int per vertex, so 1000 vertices give a 4000-byte file.
		realFileAccess.setLength(triMesh.vertexCount * 4);
		IntBuffer realBuf = realFileAccess.getChannel()
				.map(java.nio.channels.FileChannel.MapMode.READ_WRITE, 0, realFileAccess.length())
				.order(ByteOrder.nativeOrder()).asIntBuffer();

		if (errorFile == null) {
			errorFile = File.createTempFile("Error", ".tmp", triMesh.file.getParentFile());
			errorFileAccess = new RandomAccessFile(errorFile, "rw");
		}

		// Truncating first drops the previous call's contents before the new length is set. With
		// computeErrors the length is two floats per vertex, otherwise one.
		errorFileAccess.setLength(0L);
		if (computeErrors)
			errorFileAccess.setLength(triMesh.vertexCount * 4 * 2);
		else
			errorFileAccess.setLength(triMesh.vertexCount * 4);

		FloatBuffer floatBuf = errorFileAccess.getChannel()
				.map(java.nio.channels.FileChannel.MapMode.READ_WRITE, 0, errorFileAccess.length())
				.order(ByteOrder.nativeOrder()).asFloatBuffer();

		// The native call reads the mesh buffer and bounds and fills the two mapped buffers,
		// reporting through the progress buffer.
		compressQuad(
				triMesh.buffer,
				triMesh.vertexCount,
				triMesh.bounds,
				realBuf,
				floatBuf,
				loader.polyBuffer,
				capacity,
				workers,
				triMesh.hasVertexColors,
				computeErrors,
				progress);

		// Reopens the mesh from its own file so that it picks up what the native pass produced.
		triMesh.open(0, triMesh.file, true, computeErrors);
		return 1;
	}

	/**
	 * Rekeys an existing material: it is removed under its old hash, rehashed from the given
	 * colours and stored again. Any other material already under the new hash is replaced in
	 * materialsById, and entries in materialsByName keep pointing at this object. A null material
	 * changes nothing, and the result is always 0.
	 */
	public int updateMaterial(Object material, float colors[], int ambientOffset, int diffuseOffset,
			int specularOffset, int shininessIndex) {
		if (material != null) {
			MaterialKey materialkey = (MaterialKey) material;
			long key = MaterialKey.hashPoints(colors, ambientOffset, diffuseOffset, specularOffset, shininessIndex);
			materialsById.delete(materialkey.key);
			materialkey.key = key;
			materialsById.put(key, materialkey);
		}
		return 0;
	}

	/**
	 * Searches the tree depth-first for node and splices a new empty TransformNode into its place.
	 * The placeholder's next is node, so node and its later siblings follow the placeholder.
	 * Returns null when node is not in the tree.
	 */
	public TransformNode detachNode(TransformNode node) {
		TransformNode placeholder = null;
		TransformNode current;
		TransformNode previous;
		// Depth-first walk: firstChild points to a node's first child and next to its following
		// sibling. Parent links are rewritten as the walk reaches each node.
		for (current = nodeHead, previous = null; current != null;) {
			if (current == node) {
				placeholder = new TransformNode();
				// Which link points at current depends on how it was reached: from nodeHead, as a
				// parent's first child, or as a sibling.
				if (previous == null)
					nodeHead = placeholder;
				else if (current.parent == previous)
					previous.firstChild = placeholder;
				else
					previous.next = placeholder;
				placeholder.next = current;
				break;
			}
			if (current.firstChild != null) {
				current.firstChild.parent = current;
				previous = current;
				current = current.firstChild;
				continue;
			}
			// Climbs back up to the nearest ancestor that still has a following sibling; current
			// becomes null when the walk is over.
			while (current != null && current.next == null)
				current = current.parent;
			if (current != null) {
				// A sibling shares its predecessor's parent.
				current.next.parent = current.parent;
				previous = current;
				current = current.next;
			}
		}

		return placeholder;
	}

	/**
	 * Prepends the node to the top level.
	 */
	public TransformNode addNode(String label, TransformNode node) {
		return insertNode(label, null, node);
	}

	/**
	 * Prepends node to the children of parent, or to the top level when parent is null.
	 * node.parent is not set here; the tree walks set parent links as they go. A null node changes
	 * nothing and returns null.
	 */
	public TransformNode insertNode(String label, TransformNode parent,
			TransformNode node) {
		if (node != null) {
			if (parent == null) {
				node.next = nodeHead;
				nodeHead = node;
			} else {
				node.next = parent.firstChild;
				parent.firstChild = node;
			}
			if (label != null) {
				node.label = label.toLowerCase(Locale.getDefault());
				nodesByName.put(node.label, node);
			}
		}
		return node;
	}

	/**
	 * A material with the default hash is not attached, so the part's meshes take the material of
	 * the nearest ancestor that has one.
	 */
	public TransformNode addPart(String label, TransformNode parent,
			TriMesh mesh, MaterialKey material, float matrix[], int offset) {
		TransformNode node = insertNode(label, parent,
				new TransformNode(mesh, matrix, offset));
		if (material != null && material.key != MaterialKey.defaultHash)
			node.material = material;
		return node;
	}

	/**
	 * Moves the given nodes, searched no deeper than depthLimit levels, under a new group node.
	 * Each becomes the first child, so they end up in reverse order of discovery.
	 */
	public TransformNode groupNodes(String label, Vector nodes, int depthLimit) {
		int depth = 0;
		// mark the nodes that are moved into the new group
		for (Object obj : nodes) {
			TransformNode node = (TransformNode) obj;
			// Bits 8 to 10 act as a "to move" mark, and 0xfffff8ff clears exactly those bits once
			// the node is found.
			node.type = node.type | 0x700;
		}
		// The walk ends early once every listed node has been found.
		int remaining = nodes.size();
		TransformNode group = new TransformNode();
		TransformNode node = nodeHead;
		TransformNode previous = null;
		while (node != null && remaining > 0) {
			if ((node.type & 0x700) != 0) {
				remaining--;
				node.type = node.type & 0xfffff8ff;
				// The previous node is the preceding sibling, the parent, or absent at the top
				// level, and each case repairs a different link. Going back to the parent also
				// goes back up a level.
				if (previous != null && node.parent != previous)
					previous.next = node.next;
				else if (previous == null)
					nodeHead = node.next;
				else {
					previous.firstChild = node.next;
					depth--;
				}
				node.next = null;
				// With a null label the moved node is not entered in nodesByName.
				insertNode(null, group, node);
				// The walk resumes from the node before the removed one so that the link which now
				// takes its place is followed next. At the top level the walk restarts at
				// nodeHead.
				if (previous == null) {
					node = nodeHead;
					continue;
				}
				node = previous;
			}
			depth++;
			if (node.firstChild != null && depth <= depthLimit) {
				node.firstChild.parent = node;
				previous = node;
				node = node.firstChild;
				continue;
			}
			do {
				depth--;
				if (node == null || node.next != null)
					break;
				node = node.parent;
			} while (true);
			if (node != null) {
				node.next.parent = node.parent;
				previous = node;
				node = node.next;
			}
		}
		// The group joins the tree only if something was moved; otherwise an empty, unlinked node
		// is returned.
		if (group.firstChild != null)
			addNode(label, group);
		return group;
	}

	/**
	 * A null name gives the default material, found or created from defaultColors at offsets 0, 4,
	 * 8 and 12. An unknown name gives null.
	 */
	public MaterialKey getMaterial(String name) {
		MaterialKey material;
		if (name == null)
			material = getOrAddMaterial(null, MaterialKey.defaultColors, 0, 4, 8, 12);
		else
			material = (MaterialKey) materialsByName.get(name);
		return material;
	}

	/**
	 * Materials are shared by the hash of their four points, so two names with equal points map to
	 * one MaterialKey. New keys go to the front of the materialHead chain, linked through next.
	 */
	public MaterialKey getOrAddMaterial(String name, float colors[], int ambientOffset,
			int diffuseOffset, int specularOffset, int shininessIndex) {
		MaterialKey material;
		long key;
		key = MaterialKey.hashPoints(colors, ambientOffset, diffuseOffset, specularOffset, shininessIndex);
		material = materialsById.get(key);
		if (material != null) {
			// When the hash already exists, the name becomes another entry pointing at the
			// existing key.
			if (name != null)
				materialsByName.put(name, material);
		} else {
			material = new MaterialKey(name, key);
			material.next = materialHead;
			materialHead = material;
			materialsById.put(key, material);
			if (name != null)
				materialsByName.put(name, material);
		}
		return material;
	}

	/**
	 * part indexes partIds, and renderData must already exist.
	 */
	public String getPartName(int part, boolean withExtension) {
		return renderData.getItemName(partIds[part], withExtension);
	}

	/**
	 * Nodes and materials go first. Each mesh is then closed and unlinked, the store is closed,
	 * and the temporary files are closed and deleted.
	 */
	public void clear() {
		clearNodes();
		materialsByName.clear();
		materialsById.clear();
		while (partHead != null) {
			// A failing close is ignored so that every mesh is still unlinked from the chain.
			try {
				partHead.close();
			} catch (Exception exception) {
			}
			TriMesh next = partHead.next;
			partHead.next = null;
			partHead = next;
		}
		opaqueMeshes = new TriMesh[0];
		translucentMeshes = new TriMesh[0];
		VectorMath.resetBounds(bounds, 0);
		boxSize = 0.0F;
		if (renderData != null)
			renderData.close();
		renderData = null;
		groupCount = 0;
		partCount = 0;
		maxDepth = 0;
		groupNames = null;
		partRanges = null;
		partTitles = null;
		names = null;
		partIds = null;
		partMatrices = null;
		// Only the mapped matrix file is closed here; partMatr.tmp was registered with
		// deleteOnExit when it was made.
		if (matrixFile != null)
			try {
				matrixFile.close();
				matrixFile = null;
			} catch (Exception exception1) {
			}
		if (errorFile != null)
			try {
				errorFileAccess.close();
				errorFile.delete();
			} catch (Exception exception2) {
			} finally {
				errorFileAccess = null;
				errorFile = null;
			}
		if (realFile != null)
			try {
				realFileAccess.close();
				realFile.delete();
			} catch (Exception exception3) {
			} finally {
				errorFileAccess = null;
				realFile = null;
			}
		System.gc();
	}

	/**
	 * Prepends to partHead; null is ignored.
	 */
	public void pushPart(TriMesh mesh) {
		if (mesh != null) {
			mesh.next = partHead;
			partHead = mesh;
		}
	}

	/**
	 * Expects computeStats to have set maxDepth, partCount, groupCount, opaqueInstanceCount and
	 * translucentInstanceCount. partCount and groupCount are recounted here, and the final
	 * increment turns the last group index into a count.
	 */
	void buildHierarchy(boolean isLDraw) throws IOException {
		float matrix[] = new float[16];
		// Two slots per saved group: the enclosing group node and its group index, pushed on
		// entering a labelled group.
		Object groupStack[] = new Object[maxDepth * 2];
		// Matrix stack with one 16-float slot per depth; the slot before stackTop holds the
		// parent's accumulated transform.
		float matrixStack[] = new float[maxDepth * 16];
		if (renderData != null)
			renderData.close();
		// One record per mesh instance counted by computeStats.
		renderData = new SceneRecordStore(this, opaqueInstanceCount + translucentInstanceCount,
				WallpaperHelper.maxGlVersion);
		MatrixUtil.setIdentity(matrix, 0);
		// The root slot holds the identity, so top-level nodes combine with no parent transform.
		if (nodeHead != null)
			System.arraycopy(matrix, 0, matrixStack, 0, 16);
		groupNames = new String[groupCount];
		// Each row holds the range count in slot 0, range boundaries from slot 1 on, and the
		// parent group index in slot 128. The rangeCount < 126 checks below keep the highest
		// boundary write at slot 127.
		partRanges = new int[groupCount][129];
		// One slot per part plus one per group.
		names = new String[partCount + groupCount];
		partTitles = new String[partCount + groupCount];
		partIds = new long[partCount + groupCount];
		// The matrix table is mapped from a temporary file in cacheDir. If that fails, it falls
		// back to a heap buffer of the same size.
		try {
			File file = new File(cacheDir, "partMatr.tmp");
			matrixFile = new RandomAccessFile(file, "rw");
			partMatrices = matrixFile.getChannel()
					.map(java.nio.channels.FileChannel.MapMode.READ_WRITE, 0L,
							names.length * 16 * 4).asFloatBuffer();
			file.deleteOnExit();
		} catch (Exception exception) {
			partMatrices = ByteBuffer.allocate(names.length * 16 * 4)
					.asFloatBuffer();
		}
		int pendingInstances = 0;
		int stackDepth = 0;
		int group = 0;
		partCount = 0;
		groupCount = 0;
		int nullMatrices = 0;
		// Group 0 is named after the source file, has parent -1 and starts with one range.
		groupNames[0] = WallpaperHelper.getFileName(sourceName);
		partRanges[0][128] = -1;
		partRanges[0][0] = 1;
		TransformNode groupNode = null;
		TransformNode node = nodeHead;
		// stackTop - 16 addresses the parent's matrix, which is slot 0 for top-level nodes.
		int stackTop = 16;
		while (node != null)  {
			// A false result is only counted, for the log line at the end.
			if(!node.multiply(matrix, 0, matrixStack, stackTop - 16))
				nullMatrices++;
			// The first node of a new part, when it is type 1, fills that part's name, title, id
			// and matrix.
			if (pendingInstances == 0 && node.type == 1) {
				names[partCount] = node.label;
				partTitles[partCount] = node.tag;
				partIds[partCount] = node.material != null ? node.material.key
						: 0L;
				partMatrices.position(partCount * 16);
				partMatrices.put(matrix);
			}
			if (node.mesh != null
					&& node.mesh.buffer != null) {
				TransformNode owner;
				// Walks up to the nearest node that has a material. A missing material or a key of
				// 0 falls back to the default hash.
				for (owner = node; owner.material == null
						&& owner.parent != null; owner = owner.parent)
					;
				long key;
				if (owner.material != null && owner.material.key != 0L)
					key = owner.material.key;
				else
					key = MaterialKey.defaultHash;
				// A part with no id of its own takes the key of its first mesh instance.
				if (partIds[partCount] == 0L)
					partIds[partCount] = key;
				pendingInstances++;
				// Translucent and opaque instances are written from each mesh's separate start
				// slot. The post-increment gives each instance the next number, starting from the
				// 0 that computeStats left, so a mesh used twice passes instance 0 and then 1.
				if (MaterialKey.isTranslucent(key))
					addData(renderData.floatBuf, renderData.stride, matrix, 0, key,
							node.mesh.visibleTranslucentStart,
							node.mesh.translucentCount++, 1.0F, partCount);
				else
					addData(renderData.floatBuf, renderData.stride, matrix, 0, key,
							node.mesh.opaqueStart,
							node.mesh.opaqueCount++, 1.0F, partCount);
			}
			// These node types end the pending part. A type 4 node under the current group, or a
			// group node with children, may also close the current range.
			if (node.type == 1 || node.type == 2
					|| node.type == 6 || node.type == 4) {
				int rangeCount = partRanges[group][0];
				if (pendingInstances > 0) {
					partCount++;
					if (node.type == 1) {
						partMatrices.position(partCount * 16);
						partMatrices.put(matrix);
					}
					pendingInstances = 0;
					partRanges[group][rangeCount + 1] = partCount;
				}
				int rangeParts = partCount - partRanges[group][rangeCount];
				// A type 4 node directly under the group node starts a new range, but only if the
				// current range holds parts. The check against 126 caps the ranges per group.
				if (node.type == 4 && rangeParts > 0
						&& node.parent == groupNode
						&& rangeCount < 126) {
					partRanges[group][0] = ++rangeCount;
					partRanges[group][rangeCount + 1] = partCount;
				}
				else if ((node.type == 2 || node.type == 6)
						&& node.firstChild != null) {
					if (rangeParts > 0 && rangeCount  < 126) {
						partRanges[group][0] = ++rangeCount;
						partRanges[group][rangeCount + 1] = partCount;
					}
					// Group indices come from the running groupCount. A group dropped as empty
					// gives its index back to the next one.
					int newGroup = groupCount + 1;
					// A labelled group already of type 6 gets an underscore prefix, and each
					// labelled group is switched to type 6.
					if (node.type == 6
							&& node.label != null)
						node.label = (new StringBuilder())
								.append("_").append(node.label)
								.toString();
					if (node.label != null) {
						groupNames[newGroup] = node.label;
						node.type = 6;
						// The enclosing group is saved so that it can be restored when this group
						// node is left.
						groupStack[stackDepth * 2 + 0] = groupNode;
						groupStack[stackDepth * 2 + 1] = Integer.valueOf(group);
						stackDepth++;
						partRanges[newGroup][128] = group;
						group = ++groupCount;
						// The new group starts with one range that begins and ends at the current
						// partCount.
						partRanges[group][0] = 1;
						partRanges[group][1] = partCount;
						partRanges[groupCount][2] = partCount;
						groupNode = node;
					}
				}
			}
			// A slot not yet named takes the first node seen for it.
			if (names[partCount] == null) {
				names[partCount] = node.label;
				partTitles[partCount] = node.tag;
				partIds[partCount] = node.material != null ? node.material.key
						: 0L;
			}
			// The matrix is saved only for nodes with children, but stackTop always advances so
			// that the pop at each exit stays balanced.
			if (node.firstChild != null)
				System.arraycopy(matrix, 0, matrixStack, stackTop, 16);
			stackTop += 16;
			if (node.firstChild == null) {
				do {
					// Leaving the group node closes its pending part and drops a trailing empty
					// range. A group that ended with no parts is taken back off groupCount. The
					// enclosing group is then restored and gets a fresh range if parts were added
					// since its last boundary.
					if (node == groupNode) {
						int rangeCount = partRanges[group][0];
						if (pendingInstances > 0) {
							partCount++;
							pendingInstances = 0;
							partRanges[group][rangeCount + 1] = partCount;
						}
						if (partCount - partRanges[group][rangeCount] <= 0) {
							partRanges[group][0]--;
						}
						if (partCount - partRanges[group][1] <= 0)
							groupCount--;
						if (stackDepth > 0) {
							stackDepth--;
							groupNode = (TransformNode) groupStack[stackDepth * 2 + 0];
							group = ((Integer) groupStack[stackDepth * 2 + 1]).intValue();
							rangeCount = partRanges[group][0];
							partRanges[group][rangeCount + 1] = partCount;
							pendingInstances = 0;
							if (partCount
									- partRanges[group][rangeCount] > 0
									&& rangeCount < 126) {
								partRanges[group][0] = ++rangeCount;
								partRanges[group][rangeCount + 1] = partCount;
							}
						}
					}
					// Pops one level and restores the parent's matrix for the next sibling.
					stackTop -= 16;
					if (stackTop >= 16)
						System.arraycopy(matrixStack, stackTop - 16, matrix, 0, 16);
					if (node == null || node.next != null)
						break;
					node = node.parent;
				} while (true);
				if (node != null) {
					node.next.parent = node.parent;
					node = node.next;
				}
			} else {
				node.firstChild.parent = node;
				node = node.firstChild;
			}
		}
		// Takes the bounds of every record, with Integer.MAX_VALUE as the end so that the whole
		// buffer is covered.
		getLocalBox(renderData.floatBuf, renderData.floatBuf.capacity(),
				renderData.stride, 0, Integer.MAX_VALUE, 0, bounds, 0,
				renderData.partIndexOffset);

		boxSize = VectorMath.boundsRadius(bounds, 0);
		float center[] = new float[4];
		float normalizer[] = new float[16];
		VectorMath.boundsCenter(center, 0, bounds, 0);
		// With isLDraw set, the centre's y is taken from slot 5 of the bounds instead of slot 1.
		if (isLDraw)
			center[1] = bounds[5];
		else
			center[1] = bounds[1];
		MatrixUtil.setIdentity(normalizer, 0);
		// Scales the scene to a radius near 4096; a boxSize of 2048 gives a scale of 2.
		scale = 4096F / boxSize;
		MatrixUtil.scale(normalizer, 0, scale, scale, scale);
		MatrixUtil.translate(normalizer, 0, -center[0], -center[1], -center[2]);
		System.arraycopy(normalizer, 0, localTransform, 0, 16);
		// The LDraw rotation of 180 degrees about x is added after localTransform was copied, so
		// localTransform does not include it.
		if (isLDraw)
			MatrixUtil.rotate(normalizer, 0, 180F, 1.0F, 0.0F, 0.0F);
		// The bounds and boxSize are recomputed in the normalised space, matching the records
		// transformed next.
		VectorMath.transformBounds(bounds, 0, normalizer, 0, bounds, 0);
		boxSize = VectorMath.boundsRadius(bounds, 0);
		renderData.applyTransform(normalizer, 0, false);
		groupCount++;
		System.out.format(
				"\nHier: %d, NullMatrix: %d, Materials: %d, MxLevel: %d",
				new Object[] { Integer.valueOf(nodeCount),
						Integer.valueOf(nullMatrices),
						Integer.valueOf(materialsById.size()),
						Integer.valueOf(maxDepth) });
	}

	public void applyTransform(float matrix[], int offset) {
		if (renderData != null)
			renderData.applyTransform(matrix, offset, true);
	}

	/**
	 * Reads slot 128 of the row, which is -1 for group 0. group is not clamped here.
	 */
	public int getParentIndex(int group) {
		return partRanges[group][128];
	}

	/**
	 * Uses the same clamping as getPartStart but returns the following boundary. For the row {2,
	 * 0, 5, 9}, range 2 gives 9.
	 */
	public int getPartEnd(int group, int range) {
		if (groupCount <= 0)
			return -1;
		if (group < 0)
			group = 0;
		if (group >= groupCount)
			group = groupCount - 1;
		if (range < 0)
			range = getPartCount(group);
		if (range < 1)
			range = 1;
		if (range > getPartCount(group))
			range = getPartCount(group);
		return partRanges[group][range + 1];
	}

	/**
	 * Unlinks the material chain and drops the tree. The material maps are left to clear.
	 */
	public void clearNodes() {
		while (materialHead != null) {
			MaterialKey next = materialHead.next;
			materialHead.next = null;
			materialHead = next;
		}

		nodeHead = null;
		nodesByName.clear();
		System.gc();
	}

	public final float[] getBounds() {
		return bounds;
	}

	/**
	 * Counts the mesh instances, parts, groups and maximum depth that buildHierarchy needs, then
	 * lays out each mesh's block of record slots.
	 */
	public void computeStats() {
		maxDepth = 0;
		int i = 0;
		partCount = 0;
		groupCount = 1;
		opaqueInstanceCount = 0;
		translucentInstanceCount = 0;
		// Taken from a counter kept by TransformNode, not from this walk.
		nodeCount = TransformNode.instanceCount;
		int j = 0;
		int k;
		for (TriMesh mesh = partHead; mesh != null; mesh = mesh.next) {
			mesh.translucentCount = 0;
			mesh.opaqueCount = 0;
		}

		TransformNode partNode = null;
		// A null parent at the root ends the upward climb below.
		if (nodeHead != null)
			nodeHead.parent = null;
		for (TransformNode node = nodeHead; node != null;) {
			if (node.mesh != null && node.mesh.buffer != null) {
				// i counts mesh instances since the last part boundary. A boundary node counts as
				// a part only when i is above zero.
				i++;
				TransformNode owner;
				for (owner = node; owner.material == null && owner.parent != null; owner = owner.parent)
					;
				long key;
				if (owner.material != null && owner.material.key != 0L)
					key = owner.material.key;
				else
					key = MaterialKey.defaultHash;
				if (MaterialKey.isTranslucent(key)) {
					translucentInstanceCount++;
					node.mesh.translucentCount++;
				} else {
					opaqueInstanceCount++;
					node.mesh.opaqueCount++;
				}
			}
			// Below a type-1 node, descendants that are not type 1 are reset to type 0.
			if (partNode != null && node.type != 1)
				node.type = 0;
			else {
				if ((node.type == 1 || node.type == 2 || node.type == 4)
						&& i > 0) {
					partCount++;
					i = 0;
				}
				// Only labelled type-2 nodes with children open a group here.
				if (node.type == 2 && node.firstChild != null
						&& node.label != null)
					groupCount++;
				if (node.type == 1)
					partNode = node;
			}

			// j tracks depth here, and maxDepth ends as the greatest depth reached, which sizes the
			// stacks in buildHierarchy.
			j++;
			if (j > maxDepth)
				maxDepth = j;
			if (node.firstChild != null) {
				node.firstChild.parent = node;
				node = node.firstChild;
				continue;
			}
			do {
				j--;
				// Leaving the type-1 node ends its subtree, so node types are no longer reset.
				if (node == partNode)
					partNode = null;
				if (node == null
						|| node.next != null)
					break;
				node = node.parent;
			} while (true);
			if (node != null) {
				node.next.parent = node.parent;
				node = node.next;
			}
		}

		sceneVertices = sceneTriangles = meshVertices = meshTriangles = 0L;
		opaqueMeshCount = translucentMeshCount = meshCount = 0L;
		k = 0;
		j = 0;
		for (TriMesh mesh = partHead; mesh != null; mesh = mesh.next) {
			meshCount++;
			if (mesh.opaqueCount != 0)
				opaqueMeshCount++;
			if (mesh.translucentCount != 0)
				translucentMeshCount++;
			// Total uses of this mesh. 100 triangles used 3 times add 300 to sceneTriangles.
			i = mesh.opaqueCount + mesh.translucentCount;
			sceneTriangles += mesh.triangleCount * i;
			sceneVertices += mesh.vertexCount * i;
			meshTriangles+= mesh.triangleCount;
			meshVertices+= mesh.vertexCount;
			// Running start of this mesh's records among the opaque ones; opaqueCount counts of 2
			// then 1 give starts 0 and 2.
			mesh.opaqueStart = k;
			mesh.visibleOpaqueStart = k;
			k += mesh.visibleOpaqueCount = mesh.opaqueCount;
			// Translucent records come after all opaqueInstanceCount opaque ones. With
			// opaqueInstanceCount 3 and meshes used 2 and 1 times, translucentStart becomes 3 and
			// then 5.
			mesh.translucentStart = mesh.visibleTranslucentStart = opaqueInstanceCount + j;
			j += mesh.visibleTranslucentCount = mesh.translucentCount;
			// Reset so that buildHierarchy's post-increments count each mesh's instances from 0
			// again.
			mesh.translucentCount = 0;
			mesh.opaqueCount = 0;
		}

	}

	/**
	 * True once loadFile has set a loader thread.
	 */
	public final boolean isLoading() {
		return loaderThread != null;
	}

	public final float[] bounds;
	public float scale;
	final int[] scratchIndex = new int[16];

	RandomAccessFile matrixFile;

	File cacheDir;
	File realFile;
	File errorFile;
	RandomAccessFile errorFileAccess;
	RandomAccessFile realFileAccess;
	final short scratchShorts[] = new short[24];

	/**
	 * Native methods from the library loaded in the static block below. The Java side passes
	 * buffers, strides, offsets and counts.
	 */
	public native static int findXYZ(IntBuffer mesh, int[] ids, int count, int x, int y, int z);

	public native static long findMinMaxInstance(FloatBuffer records,
			int stride, int partIndexOffset, int first, int count, float lo,
			float hi);

	public native static void seamWidth(FloatBuffer records, int capacity, int stride, int partIndexOffset, float width);

	public native static String getShowName(ByteBuffer index, int record, String innerPath);

	public native static void qsort(ByteBuffer index, int byteLength, int recordLength, int keyOffset, int keyLength,
			int mode, String limit);

	public native static void applyMatrix(FloatBuffer records, int capacity, int stride, float matrix[], int matrixOffset, int sizeOffset);

	public native static int findBitSet(ByteBuffer index, int byteLength, int recordLength, ByteBuffer mask, String innerPath, String filter,
			String query, int counts[]);

	public native static int buildTri(IntBuffer mesh, int level, int progress[], IntBuffer out, int start, int limit);

	public native static int buildTri16(IntBuffer mesh, int level, int progress[], ShortBuffer out, int start, int limit);
	/**
	 * Used by buildHierarchy to get the scene bounds from the instance records.
	 */
	public native static int getLocalBox(FloatBuffer records, int capacity, int stride, int start, int end, int newStart, float box[], int boxOffset, int partIndexOffset);


	/**
	 * Used by fitZoom over the current record buffer.
	 */
	public native static float zoomToFit(FloatBuffer records, int capacity, int stride, int start, int end, int partIndexOffset, float eye[],
			int eyeOffset, float target[], int targetOffset, float planes[], int planesOffset);

	public native static int addFace3x3imap(IntBuffer mesh, int a, int b,
			int c, int limit);

	public native static int splitTriFromPolyi(IntBuffer mesh, int stride, int indices[], int offset,
			int count, int triangle[], float scratch[]);

	/**
	 * Called once per mesh instance by buildHierarchy with the accumulated matrix, the material
	 * key and the mesh's slot base and instance number.
	 */
	public native static float addData(FloatBuffer records, int stride, float matrix[], int matrixOffset,
			long key, int base, int instance, float aux, int part);

	public native static int getNumFaces(IntBuffer mesh, int level);

	static {
		// Loads the pck8i library that the native methods need when the class is initialised.
		try {
			System.loadLibrary("pck8i");
		} catch (Exception exception) {
		}
	}
	/**
	 * Called by compressPart with the mapped vertex and error buffers and the loader's scratch
	 * space.
	 */
	native static int compressQuad(IntBuffer mesh, int vertexCount, float bounds[],
			IntBuffer realIndices, FloatBuffer errors, ByteBuffer scratch, int scratchSize, int workers,
			boolean hasVertexColors, boolean precise, LongBuffer progress);
}
