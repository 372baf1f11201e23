/*
 * Mesh records of VertexFile/TriMesh: 16 ints per vertex.
 *
 * While a mesh is built, ints 0..2 hold the position's float bits (setVertex), int 3 is zeroed by
 * setVertex and counts the faces stored at the vertex, int 7 holds a packed colour
 * (setVertexColor), and the face slots hold up to five faces as the pair of the face's other two
 * corners in winding order: ints 4,5 then 8,9 / 10,11 / 12,13 / 14,15. A face (a,b,c) is kept at
 * one of its corners (at a as (b,c), at b as (c,a), at c as (a,b)).
 *
 * After compressQuad (compress.c) a record holds the packed vertex: ints 0..1 three 16-bit
 * quantised coordinates and a wire-colour short, int 2 the normal as four signed bytes, int 3 a
 * triangle mask of four bytes, ints 4..7 the level up to which each mask byte applies, and ints
 * 8..15 eight neighbour ids. Bit k of an active byte is the triangle (v, n[(k+1)&7], n[k]); all
 * its corners are below v, so the first L records draw a complete mesh of level L. Record 0
 * never owns a triangle, and its ints 4..15 are the header: flags (0x80000000 | 2 vertex colours
 * | 4 precise errors), the lowest complete level, the vertex count, the triangle count, then the
 * floats translate x,y,z, radius, scale x,y,z, error.
 */
#pragma GCC optimize("fp-contract=off")
#include "pck8i.h"
#include <math.h>
#include <string.h>
#include <stdlib.h>

int pk_face_slot(int k)
{
	return k == 0 ? 4 : 6 + 2 * k;
}

int32_t pk_mesh_vertices(const int32_t *mesh, int64_t capInts)
{
	int64_t n = capInts / 16;
	if (n > 0 && ((uint32_t)mesh[4] & ~0xFu) == 0x80000000u && mesh[6] >= 0 && mesh[6] <= n)
		n = mesh[6];
	return n > 0x7FFFFFFF ? 0x7FFFFFFF : (int32_t)n;
}

static float bitsToFloat(int32_t i)
{
	float f;
	memcpy(&f, &i, sizeof f);
	return f;
}

JNIEXPORT jint JNICALL Java_com_galvinia_pfrep_PfScene_findXYZ(JNIEnv *env, jclass cls,
		jobject data, jintArray ids, jint count, jint x, jint y, jint z)
{
	if (count <= 0)
		return -1;
	jint local[64], *v = count <= 64 ? local : malloc(sizeof(jint) * (size_t)count);
	if (v == NULL)
		return -1;
	(*env)->GetIntArrayRegion(env, ids, 0, count, v);
	jint hit = -1;
	PkBuf b;
	if (!(*env)->ExceptionCheck(env) && pk_open(env, data, PK_INT, &b)) {
		const int32_t *rec = b.ptr;
		for (jint i = 0; i < count && hit < 0; i++) {
			int64_t at = (int64_t)v[i] * 16;
			if (v[i] >= 0 && at + 3 <= b.capacity && rec[at] == x && rec[at + 1] == y &&
					rec[at + 2] == z)
				hit = v[i];
		}
		pk_close(&b, 0);
	}
	if (v != local)
		free(v);
	return hit;
}

/* ---- face storage while building ---- */

static int faceCount(const int32_t *mesh, int32_t v)
{
	int32_t c = mesh[(int64_t)v * 16 + 3];
	return c < 0 || c > PK_FACE_SLOTS ? 0 : c;
}

static void faceAt(const int32_t *mesh, int32_t v, int k, int32_t *p, int32_t *q)
{
	const int32_t *r = mesh + (int64_t)v * 16;
	*p = r[pk_face_slot(k)];
	*q = r[pk_face_slot(k) + 1];
}

static void storeFace(int32_t *mesh, int32_t v, int32_t p, int32_t q)
{
	int32_t *r = mesh + (int64_t)v * 16;
	int k = faceCount(mesh, v);
	r[pk_face_slot(k)] = p;
	r[pk_face_slot(k) + 1] = q;
	r[3] = k + 1;
}

static void removeFace(int32_t *mesh, int32_t v, int k)
{
	int32_t *r = mesh + (int64_t)v * 16;
	int last = faceCount(mesh, v) - 1;
	r[pk_face_slot(k)] = r[pk_face_slot(last)];
	r[pk_face_slot(k) + 1] = r[pk_face_slot(last) + 1];
	r[3] = last;
}

/* Frees a slot at v by moving one of its faces to another corner, looking depth moves ahead. */
static int makeRoom(int32_t *mesh, int32_t v, int depth)
{
	int n = faceCount(mesh, v);
	for (int pass = 0; pass <= (depth > 0); pass++)
		for (int k = 0; k < n; k++) {
			int32_t p, q;
			faceAt(mesh, v, k, &p, &q);
			/* The face (v,p,q) is kept at p as (q,v) or at q as (v,p). */
			int32_t to[2] = { p, q }, a[2] = { q, v }, c[2] = { v, p };
			for (int t = 0; t < 2; t++) {
				if (faceCount(mesh, to[t]) >= PK_FACE_SLOTS &&
						(pass == 0 || !makeRoom(mesh, to[t], depth - 1)))
					continue;
				removeFace(mesh, v, k);
				storeFace(mesh, to[t], a[t], c[t]);
				return 1;
			}
		}
	return 0;
}

static int hasFace(const int32_t *mesh, int32_t v, int32_t p, int32_t q)
{
	for (int k = faceCount(mesh, v) - 1; k >= 0; k--) {
		int32_t x, y;
		faceAt(mesh, v, k, &x, &y);
		if (x == p && y == q)
			return 1;
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_com_galvinia_pfrep_PfScene_addFace3x3imap(JNIEnv *env, jclass cls,
		jobject buf, jint a, jint b, jint c, jint limit)
{
	if (a == b || a == c || b == c)
		return 0;
	PkBuf mb;
	if (!pk_open(env, buf, PK_INT, &mb))
		return -1;
	int32_t *mesh = mb.ptr;
	int64_t vertices = mb.capacity / 16;
	jint result = -1;
	if (a >= 0 && b >= 0 && c >= 0 && a < vertices && b < vertices && c < vertices &&
			a < limit && b < limit && c < limit) {
		int32_t v[3] = { a, b, c };
		if (hasFace(mesh, a, b, c) || hasFace(mesh, b, c, a) || hasFace(mesh, c, a, b)) {
			result = 1;
		} else {
			/* The corner with the fewest faces takes it; when all are full, room is made by
			 * moving faces to their other corners. */
			int best = 0;
			for (int i = 1; i < 3; i++)
				if (faceCount(mesh, v[i]) < faceCount(mesh, v[best]))
					best = i;
			for (int i = 0; i < 3 && faceCount(mesh, v[best]) >= PK_FACE_SLOTS; i++)
				if (makeRoom(mesh, v[i], 3))
					best = i;
			if (faceCount(mesh, v[best]) < PK_FACE_SLOTS) {
				storeFace(mesh, v[best], v[(best + 1) % 3], v[(best + 2) % 3]);
				result = 1;
			}
		}
	}
	pk_close(&mb, 1);
	return result;
}

/* ---- ear clipping of an indexed polygon ---- */

JNIEXPORT jint JNICALL Java_com_galvinia_pfrep_PfScene_splitTriFromPolyi(JNIEnv *env,
		jclass cls, jobject buf, jint stride, jintArray indices, jint ofs, jint count,
		jintArray tri, jfloatArray scratch)
{
	if (count < 3)
		return 0;
	jint *idx = malloc(sizeof(jint) * (size_t)count);
	double *pos = malloc(sizeof(double) * 3 * (size_t)count);
	jint result = 0;
	PkBuf b;
	if (idx == NULL || pos == NULL) {
		pk_throw(env, "java/lang/OutOfMemoryError", "polygon");
		goto done;
	}
	(*env)->GetIntArrayRegion(env, indices, ofs, count, idx);
	if ((*env)->ExceptionCheck(env) || !pk_open(env, buf, PK_INT, &b))
		goto done;
	for (jint i = 0; i < count; i++) {
		int64_t at = (int64_t)idx[i] * stride;
		if (idx[i] < 0 || at + 3 > b.capacity) {
			pk_close(&b, 0);
			pk_throw(env, "java/lang/IndexOutOfBoundsException", "polygon vertex outside the mesh");
			goto done;
		}
		for (int k = 0; k < 3; k++)
			pos[3 * i + k] = bitsToFloat(((const int32_t *)b.ptr)[at + k]);
	}
	pk_close(&b, 0);

	/* Normal of the polygon (Newell), or the one the caller keeps at scratch[12..14]. */
	double n[3] = { 0, 0, 0 };
	float keep[16];
	int scratchLen = scratch != NULL ? (*env)->GetArrayLength(env, scratch) : 0;
	if (scratchLen >= 15) {
		(*env)->GetFloatArrayRegion(env, scratch, 0, 15, keep);
		n[0] = keep[12];
		n[1] = keep[13];
		n[2] = keep[14];
	}
	if (n[0] == 0 && n[1] == 0 && n[2] == 0)
		for (jint i = 0; i < count; i++) {
			const double *p = pos + 3 * i, *q = pos + 3 * ((i + 1) % count);
			n[0] += (p[1] - q[1]) * (p[2] + q[2]);
			n[1] += (p[2] - q[2]) * (p[0] + q[0]);
			n[2] += (p[0] - q[0]) * (p[1] + q[1]);
		}
	/* Project on the plane of the two other axes, ordered so the polygon runs counter-clockwise
	 * when it turns the way of its normal. */
	int axis = 0;
	for (int k = 1; k < 3; k++)
		if (fabs(n[k]) > fabs(n[axis]))
			axis = k;
	int u = (axis + 1) % 3, v = (axis + 2) % 3;
	if (n[axis] < 0) {
		int t = u;
		u = v;
		v = t;
	}
	/* The ear at corner i+1 is (i, i+1, i+2): the first convex one with no other corner inside,
	 * else the most convex one. */
	jint ear = 0;
	double bestTurn = -1e300;
	jint bestEar = 0;
	for (jint i = 0; i < count && count > 3; i++) {
		const double *a = pos + 3 * i, *m = pos + 3 * ((i + 1) % count), *c = pos + 3 * ((i + 2) % count);
		double turn = (m[u] - a[u]) * (c[v] - m[v]) - (m[v] - a[v]) * (c[u] - m[u]);
		if (turn > bestTurn) {
			bestTurn = turn;
			bestEar = i;
		}
		if (!(turn > 0))
			continue;
		jint inside = 0;
		for (jint j = 3; j < count && !inside; j++) {
			const double *p = pos + 3 * ((i + j) % count);
			if ((p[u] == a[u] && p[v] == a[v]) || (p[u] == m[u] && p[v] == m[v]) ||
					(p[u] == c[u] && p[v] == c[v]))
				continue;
			double e0 = (m[u] - a[u]) * (p[v] - a[v]) - (m[v] - a[v]) * (p[u] - a[u]);
			double e1 = (c[u] - m[u]) * (p[v] - m[v]) - (c[v] - m[v]) * (p[u] - m[u]);
			double e2 = (a[u] - c[u]) * (p[v] - c[v]) - (a[v] - c[v]) * (p[u] - c[u]);
			inside = e0 >= 0 && e1 >= 0 && e2 >= 0;
		}
		if (!inside) {
			ear = i;
			bestEar = -1;
			break;
		}
	}
	if (bestEar >= 0 && count > 3)
		ear = bestEar;
	jint prev = ear, mid = (ear + 1) % count, next = (ear + 2) % count;
	if (scratchLen >= 11) {
		jint corner[3] = { prev, mid, next };
		for (int k = 0; k < 3; k++)
			for (int j = 0; j < 3; j++)
				keep[4 * k + j] = (float)pos[3 * corner[k] + j];
		keep[3] = keep[7] = 0.0f;
		(*env)->SetFloatArrayRegion(env, scratch, 0, 11, keep);
	}
	if (tri != NULL) {
		jint t[3] = { idx[prev], idx[mid], idx[next] };
		(*env)->SetIntArrayRegion(env, tri, 0, 3, t);
	}
	/* The middle corner leaves the polygon; the caller passes count - 1 next time. */
	if (mid + 1 < count)
		(*env)->SetIntArrayRegion(env, indices, ofs + mid, count - mid - 1, idx + mid + 1);
	result = (*env)->ExceptionCheck(env) ? 0 : 1;
done:
	free(idx);
	free(pos);
	return result;
}

/* ---- index lists of a packed mesh ---- */

/* Writes the triangles of the vertices from progress[0] up to level into out (elements from start
 * to limit) and returns the end position; progress[0] becomes the first vertex not written, or
 * level when all are. maxIndex caps the vertex ids an index can hold. */
static jint buildIndices(JNIEnv *env, jobject meshBuf, jint level, jintArray progress,
		jobject outBuf, int type, jint start, jint limit, int32_t maxIndex)
{
	jint from;
	(*env)->GetIntArrayRegion(env, progress, 0, 1, &from);
	if ((*env)->ExceptionCheck(env))
		return start;
	PkBuf mb, ob;
	if (!pk_open(env, meshBuf, PK_INT, &mb))
		return start;
	if (!pk_open(env, outBuf, type, &ob)) {
		pk_close(&mb, 0);
		return start;
	}
	const int32_t *mesh = mb.ptr;
	int32_t vertices = pk_mesh_vertices(mesh, mb.capacity);
	int32_t last = level < vertices ? level : vertices;
	if (last > maxIndex)
		last = maxIndex;
	int64_t end = limit < ob.capacity ? limit : ob.capacity;
	int64_t pos = start < 0 ? 0 : start;
	jint v = from < 0 ? 0 : from;
	for (; v < last; v++) {
		const int32_t *rec = mesh + (int64_t)v * 16;
		unsigned slots = pk_active_slots(rec, level);
		int tris = 0;
		for (unsigned s = slots; s; s &= s - 1)
			tris++;
		if (pos + 3 * tris > end)
			break;
		for (int k = 0; k < 8; k++) {
			if (!(slots >> k & 1))
				continue;
			int32_t corner[3] = { v, rec[8 + ((k + 1) & 7)], rec[8 + k] };
			if (corner[1] < 0 || corner[1] >= v || corner[2] < 0 || corner[2] >= v)
				continue;
			for (int i = 0; i < 3; i++, pos++) {
				if (type == PK_SHORT)
					((uint16_t *)ob.ptr)[pos] = (uint16_t)corner[i];
				else
					((int32_t *)ob.ptr)[pos] = corner[i];
			}
		}
	}
	/* Vertices past the mesh or past what the index type can address have nothing to give. */
	if (v >= last && level > v)
		v = level;
	pk_close(&ob, 1);
	pk_close(&mb, 0);
	(*env)->SetIntArrayRegion(env, progress, 0, 1, &v);
	return (jint)pos;
}

JNIEXPORT jint JNICALL Java_com_galvinia_pfrep_PfScene_buildTri(JNIEnv *env, jclass cls,
		jobject mesh, jint level, jintArray progress, jobject out, jint start, jint limit)
{
	return buildIndices(env, mesh, level, progress, out, PK_INT, start, limit, 0x7FFFFFFF);
}

JNIEXPORT jint JNICALL Java_com_galvinia_pfrep_PfScene_buildTri16(JNIEnv *env, jclass cls,
		jobject mesh, jint level, jintArray progress, jobject out, jint start, jint limit)
{
	return buildIndices(env, mesh, level, progress, out, PK_SHORT, start, limit, 65535);
}

JNIEXPORT jint JNICALL Java_com_galvinia_pfrep_PfScene_getNumFaces(JNIEnv *env, jclass cls,
		jobject buf, jint level)
{
	PkBuf b;
	if (!pk_open(env, buf, PK_INT, &b))
		return 0;
	const int32_t *mesh = b.ptr;
	int32_t vertices = pk_mesh_vertices(mesh, b.capacity);
	int32_t last = level < vertices ? level : vertices;
	int64_t faces = 0;
	for (int32_t v = 0; v < last; v++)
		for (unsigned s = pk_active_slots(mesh + (int64_t)v * 16, level); s; s &= s - 1)
			faces++;
	pk_close(&b, 0);
	return faces > 0x7FFFFFFF ? 0x7FFFFFFF : (jint)faces;
}
