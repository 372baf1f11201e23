/*
 * Instance records of SceneRecordStore: stride floats each, a column-major 4x4 matrix in slots
 * 0..15 that maps a mesh's quantised coordinates (-32767..32767 on each axis) to the scene, the
 * material key from slot 16 (narrow layout, stride 28: eight floats, the key's low then high word
 * unpacked RGBA / 255; wide layout, stride 22: the two key words as ints), then the step (part
 * index), the instance size (the diagonal of its box in the scene) and an aux value (the run of
 * records drawn with one material upload).
 */
#pragma GCC optimize("fp-contract=off")
#include "pck8i.h"
#include <math.h>
#include <string.h>
#include <float.h>

typedef struct {
	int stride, step, size, aux, wide;
} Layout;

static Layout layoutOf(int stride)
{
	Layout l;
	l.stride = stride;
	l.wide = stride < 28;
	l.step = l.wide ? 18 : 24;
	l.size = l.step + 1;
	l.aux = l.step + 2;
	return l;
}

/* Half extents of the record's box along the scene axes; its centre is the translation. */
static void recordHalf(const float *m, double h[3])
{
	for (int r = 0; r < 3; r++)
		h[r] = PK_QMAX * ((double)fabsf(m[r]) + fabsf(m[4 + r]) + fabsf(m[8 + r]));
}

static float recordSize(const float *m)
{
	double h[3];
	recordHalf(m, h);
	return (float)(2.0 * sqrt(h[0] * h[0] + h[1] * h[1] + h[2] * h[2]));
}

/* Opens a FloatBuffer of records; count gets the number of whole records within both the
 * buffer and the capacity the caller names. */
static int openRecords(JNIEnv *env, jobject data, jint capacity, jint stride,
		PkBuf *b, int64_t *count)
{
	if (!pk_open(env, data, PK_FLOAT, b))
		return 0;
	int64_t cap = b->capacity;
	if (capacity >= 0 && capacity < cap)
		cap = capacity;
	*count = cap / stride;
	return 1;
}

/* Box of the records whose step lies in [lo, hi): min in box[0..2], max in box[3..5]. Returns the
 * number of records taken. */
static int64_t rangeBox(const float *rec, int64_t count, int stride, int stepOfs, double lo,
		double hi, double box[6])
{
	int64_t n = 0;
	for (int i = 0; i < 3; i++) {
		box[i] = DBL_MAX;
		box[3 + i] = -DBL_MAX;
	}
	for (int64_t r = 0; r < count; r++) {
		const float *m = rec + r * stride;
		double s = m[stepOfs];
		if (!(s >= lo && s < hi))
			continue;
		double h[3];
		recordHalf(m, h);
		for (int i = 0; i < 3; i++) {
			double c = m[12 + i];
			if (c - h[i] < box[i])
				box[i] = c - h[i];
			if (c + h[i] > box[3 + i])
				box[3 + i] = c + h[i];
		}
		n++;
	}
	return n;
}

JNIEXPORT jfloat JNICALL Java_com_galvinia_pfrep_PfScene_addData(JNIEnv *env, jclass cls,
		jobject buf, jint stride, jfloatArray matrix, jint matrixOfs, jlong key, jint base,
		jint instance, jfloat aux, jint step)
{
	PkBuf b;
	int64_t count;
	float m[16];
	(*env)->GetFloatArrayRegion(env, matrix, matrixOfs, 16, m);
	if ((*env)->ExceptionCheck(env))
		return -1.0f;
	if (!openRecords(env, buf, -1, stride, &b, &count))
		return -1.0f;
	int64_t r = (int64_t)base + instance;
	if (r < 0 || r >= count) {
		pk_close(&b, 0);
		pk_throw(env, "java/lang/IndexOutOfBoundsException", "record outside the store");
		return -1.0f;
	}
	Layout l = layoutOf(stride);
	float *rec = (float *)b.ptr + r * stride;
	memcpy(rec, m, sizeof m);
	if (l.wide) {
		uint32_t words[2] = { (uint32_t)((uint64_t)key & 0xFFFFFFFFu), (uint32_t)((uint64_t)key >> 32) };
		memcpy(rec + 16, words, sizeof words);
	} else {
		for (int i = 0; i < 8; i++)
			rec[16 + i] = (float)(((uint64_t)key >> (8 * i)) & 0xFF) / 255.0f;
	}
	float size = recordSize(m);
	rec[l.step] = (float)step;
	rec[l.size] = size;
	rec[l.aux] = aux;
	pk_close(&b, 1);
	return size;
}

JNIEXPORT void JNICALL Java_com_galvinia_pfrep_PfScene_applyMatrix(JNIEnv *env, jclass cls,
		jobject verts, jint capacity, jint stride, jfloatArray matrix, jint matrixOfs,
		jint sizeOfs)
{
	PkBuf b;
	int64_t count;
	float m[16];
	(*env)->GetFloatArrayRegion(env, matrix, matrixOfs, 16, m);
	if ((*env)->ExceptionCheck(env))
		return;
	if (!openRecords(env, verts, capacity, stride, &b, &count))
		return;
	for (int64_t r = 0; r < count; r++) {
		float *rec = (float *)b.ptr + r * stride;
		float out[16];
		for (int c = 0; c < 4; c++)
			for (int row = 0; row < 4; row++) {
				double s = 0.0;
				for (int k = 0; k < 4; k++)
					s += (double)m[k * 4 + row] * rec[c * 4 + k];
				out[c * 4 + row] = (float)s;
			}
		memcpy(rec, out, sizeof out);
		rec[sizeOfs] = recordSize(rec);
	}
	pk_close(&b, 1);
}

JNIEXPORT jint JNICALL Java_com_galvinia_pfrep_PfScene_getLocalBox(JNIEnv *env, jclass cls,
		jobject data, jint capacity, jint stride, jint start, jint end, jint from, jfloatArray out,
		jint outOfs, jint stepOfs)
{
	PkBuf b;
	int64_t count;
	double all[6], fresh[6];
	if (!openRecords(env, data, capacity, stride, &b, &count))
		return 0;
	int64_t n = rangeBox((const float *)b.ptr, count, stride, stepOfs, start, end, all);
	if (n > 0) {
		int64_t m = rangeBox((const float *)b.ptr, count, stride, stepOfs,
				from > start ? from : start, end, fresh);
		if (m == 0)
			memcpy(fresh, all, sizeof all);
	}
	pk_close(&b, 0);
	if (n == 0)
		return 0;
	float box[16];
	for (int i = 0; i < 3; i++) {
		box[i] = (float)all[i];
		box[4 + i] = (float)all[3 + i];
		box[8 + i] = (float)fresh[i];
		box[12 + i] = (float)fresh[3 + i];
	}
	box[3] = box[7] = box[11] = box[15] = 0.0f;
	(*env)->SetFloatArrayRegion(env, out, outOfs, 16, box);
	return n > 0x7FFFFFFF ? 0x7FFFFFFF : (jint)n;
}

JNIEXPORT void JNICALL Java_com_galvinia_pfrep_PfScene_seamWidth(JNIEnv *env, jclass cls,
		jobject data, jint capacity, jint stride, jint stepOfs, jfloat width)
{
	PkBuf b;
	int64_t count;
	if (!openRecords(env, data, capacity, stride, &b, &count))
		return;
	for (int64_t r = 0; r < count; r++) {
		float *m = (float *)b.ptr + r * stride;
		/* Each local axis is shrunk about the instance's centre so that every face moves in
		 * by width; a negative width undoes an earlier call. */
		for (int c = 0; c < 3; c++) {
			float *col = m + 4 * c;
			double half = PK_QMAX * sqrt((double)col[0] * col[0] + (double)col[1] * col[1] +
					(double)col[2] * col[2]);
			if (half <= 0.0 || half - width <= 0.0)
				continue;
			double f = (half - width) / half;
			for (int i = 0; i < 3; i++)
				col[i] = (float)(col[i] * f);
		}
	}
	pk_close(&b, 1);
}

JNIEXPORT jfloat JNICALL Java_com_galvinia_pfrep_PfScene_zoomToFit(JNIEnv *env, jclass cls,
		jobject data, jint capacity, jint stride, jint start, jint end, jint stepOfs,
		jfloatArray eye, jint eyeOfs, jfloatArray target, jint targetOfs, jfloatArray planes,
		jint planesOfs)
{
	float e[3], t[3], p[16];
	(*env)->GetFloatArrayRegion(env, eye, eyeOfs, 3, e);
	(*env)->GetFloatArrayRegion(env, target, targetOfs, 3, t);
	(*env)->GetFloatArrayRegion(env, planes, planesOfs, 16, p);
	if ((*env)->ExceptionCheck(env))
		return 0.0f;
	PkBuf b;
	int64_t count;
	double box[6];
	if (!openRecords(env, data, capacity, stride, &b, &count))
		return 0.0f;
	int64_t n = rangeBox((const float *)b.ptr, count, stride, stepOfs, start, end, box);
	pk_close(&b, 0);
	if (n == 0)
		return 0.0f;
	/* The frustum moves with the eye along d = target - eye. For a side plane (normal q,
	 * offset w; inside where q.x >= w) that the eye approaches, shifting by s*d keeps a corner
	 * x inside while s <= (q.x - w) / (q.d). The largest s that keeps all corners inside gives
	 * the new eye target - (1 - s) * d. */
	double d[3] = { (double)t[0] - e[0], (double)t[1] - e[1], (double)t[2] - e[2] };
	double best = DBL_MAX;
	for (int i = 0; i < 4; i++) {
		const float *q = p + 4 * i;
		double qd = q[0] * d[0] + q[1] * d[1] + q[2] * d[2];
		if (!(qd > 1e-12) || !isfinite(q[3]))
			continue;
		for (int c = 0; c < 8; c++) {
			double x = box[(c & 1) ? 3 : 0], y = box[(c & 2) ? 4 : 1], z = box[(c & 4) ? 5 : 2];
			double s = (q[0] * x + q[1] * y + q[2] * z - q[3]) / qd;
			if (s < best)
				best = s;
		}
	}
	if (best == DBL_MAX)
		return 0.0f;
	return (float)(1.0 - best);
}

JNIEXPORT jlong JNICALL Java_com_galvinia_pfrep_PfScene_findMinMaxInstance(JNIEnv *env,
		jclass cls, jobject data, jint stride, jint stepOfs, jint first, jint count, jfloat lo,
		jfloat hi)
{
	PkBuf b;
	int64_t records;
	if (!openRecords(env, data, -1, stride, &b, &records))
		return 0;
	int64_t lowest = -1, highest = -1;
	for (int64_t r = first; r < (int64_t)first + count && r < records; r++) {
		float s = ((const float *)b.ptr)[r * stride + stepOfs];
		if (s >= lo && s < hi) {
			if (lowest < 0)
				lowest = r;
			highest = r;
		}
	}
	pk_close(&b, 0);
	if (lowest < 0)
		return (jlong)((uint64_t)(uint32_t)first << 32);
	return (jlong)(((uint64_t)(uint32_t)lowest << 32) | (uint32_t)(highest - lowest + 1));
}
