package com.galvinia.pfrep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galvinia.archive.WallpaperHelper;
import com.galvinia.util.math.MatrixUtil;
import java.io.File;
import java.util.Arrays;
import java.util.Vector;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * libpck8i's record functions as PfScene.buildHierarchy, SceneRecordStore and the viewer call them;
 * the node tree the loaders edit before it.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeSceneTest {

	/** Two instances of a 2 x 2 x 2 cube, 10 apart on x, one per step. */
	static PfScene twoCubes(MaterialKey[] material) throws Exception {
		File dir = NativeMeshTest.dir();
		TriMesh cube = NativeMeshTest.newMesh(dir);
		for (int i = 0; i < 8; i++)
			cube.setVertex(i, (i & 1) * 2 - 1, (i >> 1 & 1) * 2 - 1, (i >> 2) * 2 - 1);
		int[] quads = { 0, 2, 3, 1, 4, 5, 7, 6, 0, 1, 5, 4, 2, 6, 7, 3, 0, 4, 6, 2, 1, 3, 7, 5 };
		for (int q = 0; q < 24; q += 4) {
			cube.addTriangle(quads[q], quads[q + 1], quads[q + 2]);
			cube.addTriangle(quads[q], quads[q + 2], quads[q + 3]);
		}
		NativeMeshTest.compress(cube, dir);
		PfScene scene = new PfScene(dir);
		float[] colours = { 0.2f, 0, 0, 1, 0.8f, 0, 0, 1, 0.5f, 0.5f, 0.5f, 1, 0.25f, 0, 0, 0 };
		material[0] = scene.getOrAddMaterial("red", colours, 0, 4, 8, 12);
		scene.pushPart(cube);
		for (int i = 0; i < 2; i++) {
			float[] m = new float[16], placed = new float[16];
			MatrixUtil.setIdentity(m, 0);
			MatrixUtil.translate(m, 0, 10 * i, 0, 0);
			cube.applyTransform(placed, 0, m, 0);
			scene.addPart("cube" + i, null, cube, material[0], placed, 0).type = 1;
		}
		scene.computeStats();
		scene.buildHierarchy(false);
		return scene;
	}

	@Test
	public void recordsGiveStepBoundsVisibleRunsSeamsAndFit() throws Exception {
		for (int gl : new int[] { 20, 30 }) {
			WallpaperHelper.maxGlVersion = gl;
			MaterialKey[] red = new MaterialKey[1];
			PfScene scene = twoCubes(red);
			SceneRecordStore rd = scene.renderData;
			float s = scene.scale;
			assertEquals(2, rd.getCount());
			assertEquals(red[0].key, rd.getKey(0));
			assertEquals(red[0].key, rd.getKey(1));
			// 12 x 2 x 2 scaled to a half diagonal of 4096, resting on y = 0
			float[] all = scene.getBounds();
			assertEquals(12 * s, all[4] - all[0], 0.01f);
			assertEquals(0, all[1], 0.01f);

			// Steps [0, 2) in the first box, the new step [1, 2) in the second.
			float[] box = new float[16];
			assertEquals(2, rd.getLocalBox(0, 2, 1, box, 0));
			assertEquals(12 * s, box[4] - box[0], 0.01f);
			assertEquals(2 * s, box[12] - box[8], 0.01f);
			float[] step0 = new float[16];
			assertEquals(1, rd.getLocalBox(0, 1, 0, step0, 0));
			assertEquals(10 * s, Math.abs(box[8] - step0[0]), 0.01f);
			assertEquals(0, rd.getLocalBox(5, 9, 0, box, 0));

			// The records of steps [1, 2) among records 0 and 1: one, record 1.
			long run = PfScene.findMinMaxInstance(rd.positionFloats(0, 0), rd.stride, rd.partIndexOffset, 0, 2, 1, 2);
			assertEquals(1L << 32 | 1, run);
			assertEquals(2, PfScene.findMinMaxInstance(rd.positionFloats(0, 0), rd.stride, rd.partIndexOffset, 0, 2, 0, 2));
			assertEquals(0, (int) PfScene.findMinMaxInstance(rd.positionFloats(0, 0), rd.stride, rd.partIndexOffset, 0, 2, 2, 2));

			// Seams of 2 units move each face in by half a unit; -2 undoes them.
			rd.applySeamWidth(2);
			rd.getLocalBox(0, 1, 0, step0, 0);
			assertEquals(s, step0[4] - step0[0], 0.01f);
			rd.applySeamWidth(-2);
			rd.getLocalBox(0, 1, 0, step0, 0);
			assertEquals(2 * s, step0[4] - step0[0], 0.01f);

			// A 90 degree view down -z: the fitted eye sees the whole scene with a corner on a side.
			float cx = (all[0] + all[4]) / 2, cy = (all[1] + all[5]) / 2;
			float[] eye = { cx, cy, 50000 }, target = { cx, cy, 0 }, planes = new float[16];
			float[][] n = { { -1, 0, -1 }, { 1, 0, -1 }, { 0, -1, -1 }, { 0, 1, -1 } };
			for (int i = 0; i < 4; i++) {
				for (int k = 0; k < 3; k++)
					planes[4 * i + k] = n[i][k] / (float) Math.sqrt(2);
				planes[4 * i + 3] = (planes[4 * i] * eye[0] + planes[4 * i + 1] * eye[1] + planes[4 * i + 2] * eye[2]);
			}
			float d = scene.fitZoom(0, 2, eye, 0, target, 0, planes, 0);
			float ez = 50000 * d, least = Float.MAX_VALUE;
			for (int c = 0; c < 8; c++) {
				float x = all[(c & 1) * 4] - cx, y = all[1 + (c >> 1 & 1) * 4] - cy, z = all[2 + (c >> 2) * 4] - ez;
				least = Math.min(least, Math.min(-z - Math.abs(x), -z - Math.abs(y)));
			}
			assertEquals(0, least, 0.5f);
		}
		WallpaperHelper.maxGlVersion = 20;
	}

	@Test
	public void unnamedGroupKeepsItsPartsInTheFilesGroup() throws Exception {
		PfScene scene = twoCubes(new MaterialKey[1]);
		// A group without a name, made as LDrawLibraryLoader.addGroup makes one
		Vector both = new Vector(Arrays.asList(scene.nodeHead, scene.nodeHead.next));
		scene.groupNodes(null, both, 0).type = 2;
		scene.computeStats();
		scene.buildHierarchy(false);
		assertEquals(1, scene.groupCount);
		assertEquals(2, scene.renderData.getCount());
	}

	@Test
	public void nodeTreeEditsOfTheLoaders() throws Exception {
		PfScene scene = new PfScene(NativeMeshTest.dir());
		TransformNode p = new TransformNode(), q = new TransformNode(), c1 = new TransformNode(), c2 = new TransformNode(),
				q1 = new TransformNode();
		scene.addNode("q", q);
		scene.addNode("p", p);
		scene.insertNode(null, p, c2);
		scene.insertNode(null, p, c1);
		scene.insertNode(null, q, q1);
		// Searched one level down: after taking p's first child the walk still reaches q's
		TransformNode group = scene.groupNodes("g", new Vector(Arrays.asList(c1, q1)), 1);
		assertSame(q1, group.firstChild);
		assertSame(c1, q1.next);
		assertSame(c2, p.firstChild);
		assertNull(q.firstChild);
		// An empty node put before the newest top-level node, as LDrawLibraryLoader.addStepBefore does
		TransformNode dup = scene.detachNode(group);
		assertSame(dup, scene.nodeHead);
		assertSame(group, dup.next);
	}
}
