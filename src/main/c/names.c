/*
 * Name index of the file browser (RecordIndex, FileListAdapter): fixed records, by default 256
 * bytes, holding a NUL-padded ASCII name (all but the last 8 bytes) and an 8-byte big-endian
 * timestamp. Names are full locations: "file:/dir/x.ldr", "/dir/sub/" for a folder,
 * "jar:file:/a.zip!/dir/x.dat" for a zip entry, "http://host/dir/x.mpd" for a remote file.
 */
#pragma GCC optimize("fp-contract=off")
#include "pck8i.h"
#include <stdlib.h>
#include <string.h>

static int nameLength(const unsigned char *rec, int field)
{
	int n = 0;
	while (n < field && rec[n] != 0)
		n++;
	return n;
}

static int startsWith(const unsigned char *s, int len, const char *prefix)
{
	int n = (int)strlen(prefix);
	return len >= n && memcmp(s, prefix, (size_t)n) == 0;
}

static unsigned char lower(unsigned char c)
{
	return (c >= 'A' && c <= 'Z') ? (unsigned char)(c + 32) : c;
}

/* Last path element of a name: "x.ldr" of "file:/d/x.ldr", "sub/" of "/d/sub/". */
static void lastElement(const unsigned char *name, int len, int *seg, int *segLen)
{
	int end = len;
	if (end > 0 && name[end - 1] == '/')
		end--;
	int s = end;
	while (s > 0 && name[s - 1] != '/')
		s--;
	*seg = s;
	*segLen = len - s;
}

/*
 * The child of folder inner that holds name: returns 1 with the child's first path element in
 * seg (ending with '/' when the name lies deeper) and in rest the offset of everything below
 * inner. A zip folder inner ("!/dir/") is looked up from the name's "!/"; other folders are
 * compared with the name's path after a "jar:", "file:" or "http:/" prefix. Without a folder
 * the name's last element is taken.
 */
static int childOf(const unsigned char *name, int len, const unsigned char *inner, int innerLen,
		int *seg, int *segLen, int *rest)
{
	if (inner == NULL || innerLen == 0) {
		lastElement(name, len, seg, segLen);
		*rest = 0;
		return 1;
	}
	int p = 0;
	if (innerLen >= 2 && inner[0] == '!' && inner[1] == '/') {
		while (p + 1 < len && !(name[p] == '!' && name[p + 1] == '/'))
			p++;
		if (p + 1 >= len)
			return 0;
	} else {
		if (startsWith(name, len, "jar:"))
			p += 4;
		if (startsWith(name + p, len - p, "file:"))
			p += 5;
		else if (startsWith(name + p, len - p, "http:/"))
			p += 6;
		else if (startsWith(name + p, len - p, "https:/"))
			p += 7;
	}
	if (len - p < innerLen || memcmp(name + p, inner, (size_t)innerLen) != 0)
		return 0;
	p += innerLen;
	if (inner[innerLen - 1] != '/') {
		if (p < len && name[p] == '/')
			p++;
		else if (p < len)
			return 0;
	}
	if (p >= len)
		return 0;
	int e = p;
	while (e < len && name[e] != '/')
		e++;
	if (e < len)
		e++;
	*seg = p;
	*segLen = e - p;
	*rest = p;
	return 1;
}

static int containsIgnoreCase(const unsigned char *s, int len, const unsigned char *pat, int patLen)
{
	for (int i = 0; i + patLen <= len; i++) {
		int k = 0;
		while (k < patLen && lower(s[i + k]) == lower(pat[k]))
			k++;
		if (k == patLen)
			return 1;
	}
	return 0;
}

static jstring asciiString(JNIEnv *env, const unsigned char *s, int len)
{
	char *out = malloc((size_t)len + 1);
	if (out == NULL) {
		pk_throw(env, "java/lang/OutOfMemoryError", "name");
		return NULL;
	}
	for (int i = 0; i < len; i++)
		out[i] = (char)(s[i] < 0x80 ? s[i] : '?');
	out[len] = 0;
	jstring r = (*env)->NewStringUTF(env, out);
	free(out);
	return r;
}

/* Copies a Java string's modified UTF-8 bytes; NULL stays NULL. */
static unsigned char *utf(JNIEnv *env, jstring s, int *len)
{
	*len = 0;
	if (s == NULL)
		return NULL;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	if (c == NULL)
		return NULL;
	size_t n = strlen(c);
	unsigned char *copy = malloc(n + 1);
	if (copy != NULL) {
		memcpy(copy, c, n + 1);
		*len = (int)n;
	}
	(*env)->ReleaseStringUTFChars(env, s, c);
	return copy;
}

JNIEXPORT jstring JNICALL Java_com_galvinia_pfrep_PfScene_getShowName(JNIEnv *env, jclass cls,
		jobject data, jint record, jstring innerPath)
{
	int innerLen;
	unsigned char *inner = utf(env, innerPath, &innerLen);
	if ((*env)->ExceptionCheck(env))
		return NULL;
	PkBuf b;
	if (!pk_open(env, data, PK_BYTE, &b)) {
		free(inner);
		return NULL;
	}
	if (record < 0 || ((int64_t)record + 1) * 256 > b.capacity) {
		pk_close(&b, 0);
		free(inner);
		pk_throw(env, "java/lang/IndexOutOfBoundsException", "record outside the index");
		return NULL;
	}
	unsigned char name[248];
	memcpy(name, (const unsigned char *)b.ptr + (int64_t)record * 256, sizeof name);
	pk_close(&b, 0);
	int len = nameLength(name, 248), seg, segLen, rest;
	if (!childOf(name, len, inner, innerLen, &seg, &segLen, &rest))
		lastElement(name, len, &seg, &segLen);
	free(inner);
	return asciiString(env, name + seg, segLen);
}

JNIEXPORT jint JNICALL Java_com_galvinia_pfrep_PfScene_findBitSet(JNIEnv *env, jclass cls,
		jobject data, jint byteLen, jint recLen, jobject maskBuf, jstring innerPath,
		jstring filterText, jstring query, jintArray counts)
{
	int innerLen, filterLen, queryLen;
	unsigned char *inner = utf(env, innerPath, &innerLen);
	unsigned char *filter = utf(env, filterText, &filterLen);
	unsigned char *want = utf(env, query, &queryLen);
	jint result = 0;
	PkBuf b, m;
	if ((*env)->ExceptionCheck(env))
		goto done;
	if (!pk_open(env, data, PK_BYTE, &b))
		goto done;
	if (!pk_open(env, maskBuf, PK_BYTE, &m)) {
		pk_close(&b, 0);
		goto done;
	}
	int64_t bytes = byteLen < b.capacity ? byteLen : b.capacity;
	int64_t n = bytes / recLen;
	if (n > m.capacity * 8)
		n = m.capacity * 8;
	unsigned char *mask = m.ptr;
	memset(mask, 0, (size_t)m.capacity);
	while (queryLen > 0 && want[queryLen - 1] <= ' ')
		queryLen--;
	int field = recLen > 8 ? recLen - 8 : recLen;
	int64_t matched = 0, last = -1, rows = 0, found = -1;
	const unsigned char *folder = NULL;
	int folderLen = 0;
	for (int64_t i = 0; i < n; i++) {
		const unsigned char *name = (const unsigned char *)b.ptr + i * recLen;
		int len = nameLength(name, field), seg, segLen, rest;
		if (!childOf(name, len, inner, innerLen, &seg, &segLen, &rest))
			continue;
		if (filterLen > 0 && !containsIgnoreCase(name + rest, len - rest, filter, filterLen))
			continue;
		matched++;
		last = i;
		/* Records below one sub-folder follow each other in name order and share one row. */
		int isFolder = segLen > 0 && name[seg + segLen - 1] == '/';
		if (!(isFolder && folder != NULL && folderLen == segLen &&
				memcmp(folder, name + seg, (size_t)segLen) == 0)) {
			mask[i >> 3] |= (unsigned char)(1u << (i & 7));
			rows++;
		}
		folder = isFolder ? name + seg : NULL;
		folderLen = isFolder ? segLen : 0;
		if (found < 0 && want != NULL && queryLen > 0) {
			int s = 0, e = len;
			while (s < e && name[s] <= ' ')
				s++;
			while (e > s && name[e - 1] <= ' ')
				e--;
			if (e - s == queryLen && memcmp(name + s, want, (size_t)queryLen) == 0)
				found = rows - 1;
		}
	}
	pk_close(&m, 1);
	pk_close(&b, 0);
	jint c[2] = { matched > 0x7FFFFFFF ? 0x7FFFFFFF : (jint)matched, (jint)last };
	(*env)->SetIntArrayRegion(env, counts, 0, 2, c);
	result = found > 0 ? (jint)found : 0;
done:
	free(inner);
	free(filter);
	free(want);
	return result;
}

typedef struct {
	const unsigned char *base;
	int recLen, keyOfs, keyLen, mode;
	const unsigned char *limit;
	int limitLen;
} SortKey;

static void stringKey(const SortKey *k, int32_t r, const unsigned char **s, int *len)
{
	const unsigned char *p = k->base + (int64_t)r * k->recLen + k->keyOfs;
	int n = nameLength(p, k->keyLen);
	if (k->limitLen > 0)
		for (int i = 0; i + k->limitLen <= n; i++)
			if (memcmp(p + i, k->limit, (size_t)k->limitLen) == 0) {
				n = i;
				break;
			}
	*s = p;
	*len = n;
}

static int compareBytes(const unsigned char *a, int la, const unsigned char *b, int lb, int fold)
{
	int n = la < lb ? la : lb;
	for (int i = 0; i < n; i++) {
		unsigned char x = fold ? lower(a[i]) : a[i], y = fold ? lower(b[i]) : b[i];
		if (x != y)
			return x < y ? -1 : 1;
	}
	return la == lb ? 0 : (la < lb ? -1 : 1);
}

static int compareRecords(const SortKey *k, int32_t a, int32_t b)
{
	int c = 0;
	if (k->keyLen < 0) {
		int n = -k->keyLen > 8 ? 8 : -k->keyLen;
		const unsigned char *pa = k->base + (int64_t)a * k->recLen + k->keyOfs;
		const unsigned char *pb = k->base + (int64_t)b * k->recLen + k->keyOfs;
		uint64_t va = 0, vb = 0;
		for (int i = 0; i < n; i++) {
			va = va << 8 | pa[i];
			vb = vb << 8 | pb[i];
		}
		/* Mode 0 sorts by date, newest first. */
		c = va == vb ? 0 : (va < vb ? -1 : 1);
		if (k->mode == 0)
			c = -c;
	} else {
		const unsigned char *sa, *sb;
		int la, lb;
		stringKey(k, a, &sa, &la);
		stringKey(k, b, &sb, &lb);
		if (k->mode == 1) {
			/* By name: the last path element first, ignoring case. */
			int ea, ena, eb, enb;
			lastElement(sa, la, &ea, &ena);
			lastElement(sb, lb, &eb, &enb);
			c = compareBytes(sa + ea, ena, sb + eb, enb, 1);
		}
		if (c == 0)
			c = compareBytes(sa, la, sb, lb, 0);
	}
	return c != 0 ? c : (a < b ? -1 : (a > b ? 1 : 0));
}

static void mergeSort(const SortKey *k, int32_t *idx, int32_t *tmp, int64_t n)
{
	for (int64_t width = 1; width < n; width *= 2) {
		for (int64_t lo = 0; lo < n; lo += 2 * width) {
			int64_t mid = lo + width < n ? lo + width : n;
			int64_t hi = lo + 2 * width < n ? lo + 2 * width : n;
			int64_t i = lo, j = mid, o = lo;
			while (i < mid && j < hi)
				tmp[o++] = compareRecords(k, idx[i], idx[j]) <= 0 ? idx[i++] : idx[j++];
			while (i < mid)
				tmp[o++] = idx[i++];
			while (j < hi)
				tmp[o++] = idx[j++];
		}
		memcpy(idx, tmp, (size_t)n * sizeof *idx);
	}
}

JNIEXPORT void JNICALL Java_com_galvinia_pfrep_PfScene_qsort(JNIEnv *env, jclass cls,
		jobject data, jint byteLen, jint recLen, jint keyOfs, jint keyLen, jint mode,
		jstring limit)
{
	int limitLen;
	unsigned char *lim = utf(env, limit, &limitLen);
	if ((*env)->ExceptionCheck(env))
		return;
	PkBuf b;
	if (!pk_open(env, data, PK_BYTE, &b)) {
		free(lim);
		return;
	}
	int64_t bytes = byteLen < b.capacity ? byteLen : b.capacity;
	int64_t n = bytes / recLen;
	int32_t *idx = n > 1 ? malloc((size_t)n * sizeof *idx * 2) : NULL;
	unsigned char *copy = n > 1 ? malloc((size_t)(n * recLen)) : NULL;
	if (n > 1 && (idx == NULL || copy == NULL)) {
		pk_throw(env, "java/lang/OutOfMemoryError", "sort");
	} else if (n > 1) {
		SortKey k = { b.ptr, recLen, keyOfs, keyLen, mode, lim, limitLen };
		for (int64_t i = 0; i < n; i++)
			idx[i] = (int32_t)i;
		mergeSort(&k, idx, idx + n, n);
		for (int64_t i = 0; i < n; i++)
			memcpy(copy + i * recLen, (unsigned char *)b.ptr + (int64_t)idx[i] * recLen, (size_t)recLen);
		memcpy(b.ptr, copy, (size_t)(n * recLen));
	}
	free(idx);
	free(copy);
	pk_close(&b, 1);
	free(lim);
}
