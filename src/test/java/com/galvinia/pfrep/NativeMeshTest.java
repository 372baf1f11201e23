/*
 * Exercises TriMesh, VertexHashGrid and PfScene's polygon splitting, compression and triangle
 * building on small meshes kept in temporary folders. newMesh opens an empty file-backed mesh,
 * compress runs PfScene.compressPart on it, and closedTriangles rebuilds one level's triangle list
 * and checks that every edge is matched by its reverse. Each vertex takes 16 ints of its buffer,
 * its position stored as float bits in the first three, which the hash grid test and the copy
 * comparison rely on.
 */
package com.galvinia.pfrep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** libpck8i's mesh functions as TriMesh, VertexHashGrid and PfScene.compressPart call them. */
@RunWith(RobolectricTestRunner.class)
public class NativeMeshTest {

	static File dir() throws Exception {
		File d = Files.createTempDirectory("mesh").toFile();
		// deleteOnExit removes the folder only if it is empty by the time the JVM exits.
		d.deleteOnExit();
		return d;
	}

	static TriMesh newMesh(File dir) throws Exception {
		TriMesh mesh = new TriMesh();
		mesh.open(0, new File(dir, "part.con"), false, false);
		return mesh;
	}

	/** Compresses as LDrawLibraryLoader.compressPart does, then reopens the cached mesh. */
	static TriMesh compress(TriMesh mesh, File dir) throws Exception {
		PfScene scene = new PfScene(dir);
		scene.loader.polyBuffer = ByteBuffer.allocateDirect(1 << 16);
		// Four longs in native order for compressPart to report into; element 2 must equal the
		// vertex count once it returns.
		LongBuffer progress = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asLongBuffer();
		mesh.resize(mesh.getVertexCount());
		scene.compressPart(mesh, 0f, true, 1, 0f, false, 0, progress);
		assertEquals(mesh.getVertexCount(), progress.get(2));
		return mesh;
	}

	/** The level's triangles as directed edges, checking each edge comes back the other way. */
	static int closedTriangles(TriMesh mesh, int level) {
		// Capacity for 24 indices, eight triangles, per vertex of the level, plus three more.
		IntBuffer out = IntBuffer.allocate(level * 24 + 3);
		int[] done = { 0 };
		// buildTriangles fills out from 0 up to the returned end and advances done[0]; done
		// reaching level shows the whole level fit in one call.
		int end = mesh.buildTriangles(level, done, out, 0, out.capacity());
		assertEquals(level, done[0]);
		Map<Long, Integer> edges = new HashMap<>();
		for (int i = 0; i < end; i++)
			edges.merge((long) out.get(i) << 32 | out.get(i - i % 3 + (i + 1) % 3), 1, Integer::sum);
		for (Map.Entry<Long, Integer> e : edges.entrySet())
			assertEquals(1, (int) edges.getOrDefault(e.getKey() >>> 32 | e.getKey() << 32, 0) * e.getValue());
		// end counts indices, three per triangle.
		return end / 3;
	}

	@Test
	public void hashGridFindsStoredPositions() {
		IntBuffer buf = IntBuffer.allocate(16 * 3);
		float[][] p = { { 1, 2, 3 }, { 1, 2, 4 }, { -0.5f, 0, 7 } };
		for (int i = 0; i < 3; i++)
			for (int k = 0; k < 3; k++)
				buf.put(i * 16 + k, Float.floatToIntBits(p[i][k]));
		VertexHashGrid grid = new VertexHashGrid(buf, 3);
		// find gives the index of the exactly matching stored position, or -1: (1, 2, 5) differs
		// from vertex 1 only in z and is not found.
		assertEquals(1, grid.find(buf, 1, 2, 4));
		assertEquals(2, grid.find(buf, -0.5f, 0, 7));
		assertEquals(-1, grid.find(buf, 1, 2, 5));
	}

	@Test
	public void concavePolygonIsCutIntoEars() throws Exception {
		// A square with a notch: the first convex corner's ear (0,1,2) holds the notch's corner 3.
		TriMesh mesh = newMesh(dir());
		// Corner 3 at (3, 1) points inward, making the polygon concave; its area is the 16 of the
		// square less the notch triangle (4, 4), (3, 1), (0, 4) of area 6, which is 10.
		float[][] p = { { 0, 0 }, { 4, 0 }, { 4, 4 }, { 3, 1 }, { 0, 4 } };
		int[] poly = { 0, 1, 2, 3, 4 }, tri = new int[3];
		for (int i = 0; i < p.length; i++)
			mesh.setVertex(i, p[i][0], p[i][1], 0);
		float[] scratch = new float[16];
		float area = 0;
		int n = poly.length, triangles = 0;
		// n-- passes the current corner count, then lowers it because each ear cut removes one
		// corner; a zero return ends the loop, here after three ears from five corners.
		while (PfScene.splitTriFromPolyi(mesh.buffer, 16, poly, 0, n--, tri, scratch) != 0) {
			float[] a = p[tri[0]], b = p[tri[1]], c = p[tri[2]];
			// Twice the signed area by the cross product; positive means counter-clockwise, the
			// same turn as the input polygon.
			float twice = (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]);
			assertTrue(twice > 0);
			assertEquals(p[tri[2]][1], scratch[9], 0);
			area += twice / 2;
			triangles++;
		}
		assertEquals(3, triangles);
		assertEquals(10f, area, 1e-6f);
	}

	@Test
	public void compressedSphereKeepsClosedAtEveryLevel() throws Exception {
		File dir = dir();
		TriMesh mesh = newMesh(dir);
		// With 12 segments and 6 rings the poles are single points, so addFaceFromVertices must
		// reuse repeated positions to reach 12 * 5 + 2 = 62 vertices.
		int seg = 12, rings = 6, faces = 0;
		for (int i = 0; i < rings; i++)
			for (int j = 0; j < seg; j++) {
				float[] a = ball(i, j, seg, rings), b = ball(i + 1, j, seg, rings);
				float[] c = ball(i + 1, j + 1, seg, rings), d = ball(i, j + 1, seg, rings);
				// On the top ring a and d are both the pole, so only d, b, c is added; on the
				// bottom ring b and c are both the other pole, so only a, b, d is.
				if (i > 0)
					faces += mesh.addFaceFromVertices(a, 0, b, 0, d, 0);
				if (i < rings - 1)
					faces += mesh.addFaceFromVertices(d, 0, b, 0, c, 0);
			}
		int vertices = mesh.getVertexCount();
		assertEquals(seg * (rings - 1) + 2, vertices);

		compress(mesh, dir);
		assertTrue(mesh.isClosed());
		assertEquals(vertices, mesh.getVertexCount());
		assertEquals(faces, mesh.getTriangleCount());
		assertEquals(faces, PfScene.getNumFaces(mesh.buffer, vertices));
		// The coarsest level must be below 62 / 4 = 15, so at most 14; every level from there up
		// must build getNumFaces triangles with all edges paired.
		assertTrue(mesh.getMinLevel() < vertices / 4);
		for (int level = mesh.getMinLevel(); level <= vertices; level++)
			assertEquals(PfScene.getNumFaces(mesh.buffer, level), closedTriangles(mesh, level));
		float[] v = new float[3];
		for (int i = 0; i < vertices; i++) {
			mesh.readVertex(v, 0, i);
			assertEquals(1f, Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]), 1e-4);
		}
		// Nothing is left to build once the counter has reached the level.
		int[] done = { vertices };
		// The call writes nothing and returns its start offset, 7.
		assertEquals(7, mesh.buildTriangles(vertices, done, IntBuffer.allocate(8), 7, 8));
		// Opened again as a cache from its path, named anew, it is read back, not deleted.
		mesh.open(0, new File(dir, "part.con"), true, true);
		assertTrue(mesh.isClosed());
		assertEquals(vertices, mesh.getVertexCount());
	}

	@Test
	public void materialMeshTakesTheRootMeshsVertices() throws Exception {
		// As LDrawLibraryLoader.addFaceIndices does when a material's face refers past its mesh.
		File dir = dir();
		TriMesh root = newMesh(dir), mesh = new TriMesh();
		mesh.open(0, new File(dir, "material.con"), false, false);
		for (int i = 0; i < 10; i++)
			root.setVertex(i, i, 2 * i, 3 * i);
		mesh.setVertex(0, 0, 0, 0);
		mesh.copyFrom(root);
		assertEquals(10, mesh.getVertexCount());
		for (int i = 0; i < 10 * 16; i++)
			assertEquals(root.buffer.get(i), mesh.buffer.get(i));
	}

	static float[] ball(int i, int j, int seg, int rings) {
		// At the poles, i of 0 or rings, the angle f is forced to 0 so every j gives the same
		// point; j % seg wraps column seg back to 0, closing the seam.
		double t = Math.PI * i / rings, f = (i == 0 || i == rings) ? 0 : 2 * Math.PI * (j % seg) / seg;
		return new float[] { (float) (Math.sin(t) * Math.cos(f)), (float) Math.cos(t), (float) (Math.sin(t) * Math.sin(f)) };
	}

	@Test
	public void shortIndicesStopAt65535AndResumeWhenTheBufferIsFull() throws Exception {
		File dir = dir();
		TriMesh mesh = newMesh(dir);
		// 257 by 256 vertices is 65,792, more than 16-bit indices can address, so the 16-bit build
		// has to stop partway.
		int w = 257, h = 256;
		for (int i = 0; i < w * h; i++)
			mesh.setVertex(i, i % w, i / w, (i * 7919 % 13) / 50f);
		for (int y = 0; y + 1 < h; y++)
			for (int x = 0; x + 1 < w; x++) {
				int i = y * w + x;
				// Two triangles a grid square, sharing the diagonal from i + 1 to i + w.
				mesh.addTriangle(i, i + 1, i + w);
				mesh.addTriangle(i + 1, i + w + 1, i + w);
			}
		compress(mesh, dir);
		int n = mesh.getVertexCount();
		assertTrue(n > 65536);
		int[] done = { 0 };
		ShortBuffer shorts = ShortBuffer.allocate(n * 24);
		int end = mesh.buildTriangles16(n, done, shorts, 0, shorts.capacity());
		assertEquals(n, done[0]);
		// The 16-bit list is the 32-bit one without the triangles of vertices past 65534.
		IntBuffer all = IntBuffer.allocate(n * 24), part = IntBuffer.allocate(n * 24);
		int total = mesh.buildTriangles(n, new int[] { 0 }, all, 0, all.capacity()), at = 0, passes = 0;
		int low = 0;
		// Steps through the 32-bit list by whole triangles while the first index is below 65535;
		// low stops at the first triangle starting at 65535 or above, where the 16-bit list must
		// also end.
		while (low < total && all.get(low) < 65535)
			low += 3;
		assertTrue(low < total);
		assertEquals(low, end);
		for (int i = 0; i < end; i++)
			assertEquals(all.get(i), shorts.get(i) & 0xFFFF);

		// Builds again in pieces: each call writes at most 3000 indices from at, in whole
		// triangles, and resumes from done[0]; the pieces must join into the single full list and
		// need more than one pass.
		done[0] = 0;
		while (done[0] < n) {
			int stop = mesh.buildTriangles(n, done, part, at, at + 3000);
			assertTrue(stop - at <= 3000 && stop % 3 == 0);
			at = stop;
			passes++;
		}
		assertEquals(total, at);
		assertTrue(passes > 1);
		for (int i = 0; i < total; i++)
			assertEquals(all.get(i), part.get(i));
	}
}
