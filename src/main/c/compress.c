/*
 * compressQuad: turns a built mesh (faces kept in the vertex records, see mesh.c) into the packed,
 * progressive mesh that TriMesh.open reads back, in place in the same file.
 *
 * Vertices are removed one at a time by half-edge collapses (u moves onto its neighbour w) in
 * order of cost: the quadric error of the move when precise errors are asked for, else the
 * squared edge length. A collapse is taken only when it keeps the surface's topology (link
 * condition, open borders collapse along themselves, no non-manifold vertex), flips no face, and
 * the faces around u fit u's packed record (eight neighbour slots, four end levels). What is left
 * is ordered so that each vertex owns the faces whose other corners come earlier; the collapsed
 * vertices follow, the last collapsed first. The first L records then give the mesh of level L:
 * a face made by a collapse ends at the level where the collapsed vertex comes back.
 */
#pragma GCC optimize("fp-contract=off")
#include "pck8i.h"
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include <float.h>

#define NO_END 0x7FFFFFFF

typedef struct {
	int32_t v[3];
	int32_t end;   /* collapse that made the face, -1 for an input face */
	int32_t owner; /* vertex whose record draws it, -1 while unowned */
	uint8_t alive;
} Face;

typedef struct {
	int32_t *f;
	int32_t n, cap;
} List;

typedef struct {
	double cost;
	int32_t v, stamp;
} Entry;

typedef struct {
	int32_t from, to, end;
} Edge;

typedef struct {
	int32_t n;
	double *pos;
	Face *faces;
	int32_t nf, capf;
	List *adj;
	int32_t *live; /* living faces per vertex */
	double *quad; /* 10 per vertex when errors are precise, else NULL */
	uint8_t *gone;
	int32_t *redoMark, redoStamp;
	int32_t *stamp;
	double *bestCost;
	int32_t *bestTo;
	Entry *heap;
	int64_t nh, caph;
	int32_t *redo, nr, capr;
	int oom;
} Ctx;

static int listAdd(List *l, int32_t f)
{
	if (l->n == l->cap) {
		int32_t cap = l->cap ? l->cap * 2 : 8;
		int32_t *g = realloc(l->f, sizeof *g * (size_t)cap);
		if (g == NULL)
			return 0;
		l->f = g;
		l->cap = cap;
	}
	l->f[l->n++] = f;
	return 1;
}

/* The living faces around v, after dropping dead ones from its list. */
static int32_t star(Ctx *c, int32_t v, int32_t **out)
{
	List *l = &c->adj[v];
	int32_t k = 0;
	for (int32_t i = 0; i < l->n; i++)
		if (c->faces[l->f[i]].alive)
			l->f[k++] = l->f[i];
	l->n = k;
	*out = l->f;
	return k;
}

static int addFace(Ctx *c, int32_t a, int32_t b, int32_t d, int32_t end)
{
	if (c->nf == c->capf) {
		int32_t cap = c->capf * 2 + 16;
		Face *g = realloc(c->faces, sizeof *g * (size_t)cap);
		if (g == NULL)
			return 0;
		c->faces = g;
		c->capf = cap;
	}
	Face *f = &c->faces[c->nf];
	f->v[0] = a;
	f->v[1] = b;
	f->v[2] = d;
	f->end = end;
	f->owner = -1;
	f->alive = 1;
	if (!listAdd(&c->adj[a], c->nf) || !listAdd(&c->adj[b], c->nf) || !listAdd(&c->adj[d], c->nf))
		return 0;
	c->live[a]++;
	c->live[b]++;
	c->live[d]++;
	c->nf++;
	return 1;
}

static int cornerOf(const Face *f, int32_t v)
{
	return f->v[0] == v ? 0 : (f->v[1] == v ? 1 : 2);
}

/* Whether x and w share a living face, looked up in the shorter of their lists. */
static int adjacent(Ctx *c, int32_t x, int32_t w)
{
	const List *l = c->adj[x].n <= c->adj[w].n ? &c->adj[x] : &c->adj[w];
	int32_t other = l == &c->adj[x] ? w : x;
	for (int32_t i = 0; i < l->n; i++) {
		const Face *f = &c->faces[l->f[i]];
		if (f->alive && (f->v[0] == other || f->v[1] == other || f->v[2] == other))
			return 1;
	}
	return 0;
}

static void faceNormal(const double *p, const double *q, const double *r, double n[3])
{
	double a[3] = { q[0] - p[0], q[1] - p[1], q[2] - p[2] };
	double b[3] = { r[0] - p[0], r[1] - p[1], r[2] - p[2] };
	n[0] = a[1] * b[2] - a[2] * b[1];
	n[1] = a[2] * b[0] - a[0] * b[2];
	n[2] = a[0] * b[1] - a[1] * b[0];
}

/* ---- packed fan of one vertex ---- */

/*
 * Lays the triangles a vertex owns into its eight cyclic neighbour slots: triangle (m, x, y) needs
 * y in some slot k and x in slot k+1. Triangles that chain (one's x is the next one's y) share
 * slots; a chain that returns to slot 0 closes over the pair (7, 0). Returns how many edges did
 * not fit; pairEdge[k] gets the edge drawn by pair k, or -1.
 */
static int layFan(const Edge *e, int ne, int32_t slot[8], int pairEdge[8])
{
	uint8_t used[64];
	int pos = 0, dropped = 0, left = ne;
	memset(used, 0, (size_t)ne);
	for (int k = 0; k < 8; k++) {
		slot[k] = 0;
		pairEdge[k] = -1;
	}
	while (left > 0) {
		/* Start where no unused edge leads in, so open chains are taken whole. */
		int s = -1;
		for (int i = 0; i < ne && s < 0; i++) {
			if (used[i])
				continue;
			int in = 0;
			for (int j = 0; j < ne && !in; j++)
				in = !used[j] && j != i && e[j].to == e[i].from;
			if (!in)
				s = i;
		}
		for (int i = 0; i < ne && s < 0; i++)
			if (!used[i])
				s = i;
		int chain[64], len = 0;
		for (int cur = s; cur >= 0;) {
			used[cur] = 1;
			left--;
			chain[len++] = cur;
			int nx = -1;
			for (int j = 0; j < ne && nx < 0; j++)
				if (!used[j] && e[j].from == e[cur].to)
					nx = j;
			cur = nx;
		}
		int fit = 0;
		if (pos < 8) {
			slot[pos] = e[chain[0]].from;
			while (fit < len) {
				int at = pos + fit + 1;
				if (at < 8) {
					slot[at] = e[chain[fit]].to;
				} else if (at == 8 && e[chain[fit]].to == slot[0]) {
					/* closes over the pair (7, 0) */
				} else {
					break;
				}
				pairEdge[pos + fit] = chain[fit];
				fit++;
			}
			pos += fit + 1;
		}
		dropped += len - fit;
	}
	return dropped;
}

/* Distinct end levels of the laid edges, highest first, at most four; a triangle whose end has no
 * group of its own joins the lowest group above it, so it ends no earlier than it should. */
static int endGroups(const Edge *e, const int pairEdge[8], int32_t group[4])
{
	int32_t ends[8];
	int n = 0;
	for (int k = 0; k < 8; k++) {
		if (pairEdge[k] < 0)
			continue;
		int32_t t = e[pairEdge[k]].end, at = 0;
		while (at < n && ends[at] > t)
			at++;
		if (at < n && ends[at] == t)
			continue;
		memmove(ends + at + 1, ends + at, sizeof *ends * (size_t)(n - at));
		ends[at] = t;
		n++;
	}
	for (int j = 0; j < 4; j++)
		group[j] = j < n ? ends[j] : 0;
	return n;
}

/* Edges of the faces in list, seen from m; end levels come from endLevel. */
static int fanEdges(Ctx *c, int32_t m, const int32_t *list, int32_t n, Edge *e, const int32_t *map,
		const int32_t *endLevel)
{
	if (n > 64)
		return -1;
	for (int32_t i = 0; i < n; i++) {
		const Face *f = &c->faces[list[i]];
		int p = cornerOf(f, m);
		int32_t x = f->v[(p + 1) % 3], y = f->v[(p + 2) % 3];
		e[i].from = map ? map[y] : y;
		e[i].to = map ? map[x] : x;
		e[i].end = endLevel ? (f->end < 0 ? NO_END : endLevel[f->end]) : f->end;
	}
	return (int)n;
}

/* ---- collapse costs ---- */

static void addPlane(double *q, const double n[3], double d, double w)
{
	q[0] += w * n[0] * n[0]; q[1] += w * n[0] * n[1]; q[2] += w * n[0] * n[2]; q[3] += w * n[0] * d;
	q[4] += w * n[1] * n[1]; q[5] += w * n[1] * n[2]; q[6] += w * n[1] * d;
	q[7] += w * n[2] * n[2]; q[8] += w * n[2] * d;
	q[9] += w * d * d;
}

static double quadricAt(const double *a, const double *b, const double *p)
{
	double q[10];
	for (int i = 0; i < 10; i++)
		q[i] = a[i] + b[i];
	double x = p[0], y = p[1], z = p[2];
	double e = q[0] * x * x + 2 * q[1] * x * y + 2 * q[2] * x * z + 2 * q[3] * x +
			q[4] * y * y + 2 * q[5] * y * z + 2 * q[6] * y + q[7] * z * z + 2 * q[8] * z + q[9];
	return e > 0 ? e : 0;
}

/* Faces per edge (u, x) around u: the neighbours go to nb, their face counts to cnt. */
static int neighbours(Ctx *c, int32_t u, const int32_t *st, int32_t ns, int32_t *nb, int32_t *cnt,
		int max)
{
	int n = 0;
	for (int32_t i = 0; i < ns; i++) {
		const Face *f = &c->faces[st[i]];
		for (int k = 0; k < 3; k++) {
			int32_t x = f->v[k];
			if (x == u)
				continue;
			int j = 0;
			while (j < n && nb[j] != x)
				j++;
			if (j == n) {
				if (n == max)
					return -1;
				nb[n] = x;
				cnt[n++] = 0;
			}
			cnt[j]++;
		}
	}
	return n;
}

/* Best collapse of u: sets c->bestTo[u] (or -1) and c->bestCost[u]. */
static void evaluate(Ctx *c, int32_t u)
{
	c->bestTo[u] = -1;
	c->bestCost[u] = DBL_MAX;
	if (c->gone[u] || c->live[u] == 0 || c->live[u] > 16)
		return;
	int32_t *st;
	int32_t ns = star(c, u, &st);
	Edge e[16];
	int32_t slot[8];
	int pairEdge[8], group[4];
	fanEdges(c, u, st, ns, e, NULL, NULL);
	if (layFan(e, ns, slot, pairEdge) != 0 || endGroups(e, pairEdge, group) > 4)
		return;
	int32_t nb[48], cnt[48];
	int nn = neighbours(c, u, st, ns, nb, cnt, 48);
	if (nn < 0)
		return;
	int border = 0;
	for (int j = 0; j < nn; j++) {
		if (cnt[j] > 2)
			return;
		border += cnt[j] == 1;
	}
	if (border != 0 && border != 2)
		return;
	const double *pu = c->pos + 3 * (int64_t)u;
	for (int j = 0; j < nn; j++) {
		int32_t w = nb[j];
		if (border && cnt[j] != 1)
			continue;
		/* link condition: the common neighbours of u and w are the far corners of their
		 * shared faces; and w keeps a face, so no piece of the surface vanishes */
		int common = 0;
		for (int i = 0; i < nn; i++)
			common += i != j && adjacent(c, nb[i], w);
		if (common != cnt[j] || c->live[w] <= cnt[j])
			continue;
		/* no face may turn over or vanish */
		const double *pw = c->pos + 3 * (int64_t)w;
		int ok = 1;
		for (int32_t i = 0; i < ns && ok; i++) {
			const Face *f = &c->faces[st[i]];
			int p = cornerOf(f, u);
			if (f->v[0] == w || f->v[1] == w || f->v[2] == w)
				continue;
			const double *a = c->pos + 3 * (int64_t)f->v[(p + 1) % 3];
			const double *b = c->pos + 3 * (int64_t)f->v[(p + 2) % 3];
			double n0[3], n1[3];
			faceNormal(pu, a, b, n0);
			faceNormal(pw, a, b, n1);
			double l0 = n0[0] * n0[0] + n0[1] * n0[1] + n0[2] * n0[2];
			double l1 = n1[0] * n1[0] + n1[1] * n1[1] + n1[2] * n1[2];
			double dot = n0[0] * n1[0] + n0[1] * n1[1] + n0[2] * n1[2];
			if (l1 <= 0 || (l0 > 0 && dot <= 0.2 * sqrt(l0 * l1)))
				ok = 0;
		}
		if (!ok)
			continue;
		double cost;
		if (c->quad != NULL) {
			cost = quadricAt(c->quad + 10 * (int64_t)u, c->quad + 10 * (int64_t)w, pw);
		} else {
			double dx = pw[0] - pu[0], dy = pw[1] - pu[1], dz = pw[2] - pu[2];
			cost = dx * dx + dy * dy + dz * dz;
		}
		if (cost < c->bestCost[u] || (cost == c->bestCost[u] && w < c->bestTo[u])) {
			c->bestCost[u] = cost;
			c->bestTo[u] = w;
		}
	}
}

static int before(const Entry *a, const Entry *b)
{
	return a->cost < b->cost || (a->cost == b->cost && a->v < b->v);
}

static void push(Ctx *c, int32_t v)
{
	if (c->bestTo[v] < 0)
		return;
	if (c->nh == c->caph) {
		int64_t cap = c->caph * 2 + 64;
		Entry *g = realloc(c->heap, sizeof *g * (size_t)cap);
		if (g == NULL) {
			c->oom = 1;
			return;
		}
		c->heap = g;
		c->caph = cap;
	}
	Entry e = { c->bestCost[v], v, c->stamp[v] };
	int64_t i = c->nh++;
	while (i > 0 && before(&e, &c->heap[(i - 1) / 2])) {
		c->heap[i] = c->heap[(i - 1) / 2];
		i = (i - 1) / 2;
	}
	c->heap[i] = e;
}

static Entry pop(Ctx *c)
{
	Entry top = c->heap[0], last = c->heap[--c->nh];
	int64_t i = 0;
	for (;;) {
		int64_t k = 2 * i + 1;
		if (k >= c->nh)
			break;
		if (k + 1 < c->nh && before(&c->heap[k + 1], &c->heap[k]))
			k++;
		if (!before(&c->heap[k], &last))
			break;
		c->heap[i] = c->heap[k];
		i = k;
	}
	if (c->nh > 0)
		c->heap[i] = last;
	return top;
}

/* Adds v once to the vertices to re-evaluate. */
static int note(Ctx *c, int32_t v)
{
	if (c->redoMark[v] == c->redoStamp)
		return 1;
	c->redoMark[v] = c->redoStamp;
	if (c->nr == c->capr) {
		int32_t cap = c->capr * 2 + 64;
		int32_t *g = realloc(c->redo, sizeof *g * (size_t)cap);
		if (g == NULL)
			return 0;
		c->redo = g;
		c->capr = cap;
	}
	c->redo[c->nr++] = v;
	return 1;
}

static void refresh(Ctx *c, int32_t v)
{
	c->stamp[v]++;
	evaluate(c, v);
	push(c, v);
}

/* Collapses u onto w as collapse number ord. */
static int collapse(Ctx *c, int32_t u, int32_t w, int32_t ord)
{
	int32_t *st;
	int32_t ns = star(c, u, &st);
	int32_t faces[16], touched[48];
	int nt = 0;
	memcpy(faces, st, sizeof *faces * (size_t)ns);
	for (int32_t i = 0; i < ns; i++) {
		Face *f = &c->faces[faces[i]];
		f->alive = 0;
		f->owner = u;
		for (int k = 0; k < 3; k++)
			c->live[f->v[k]]--;
		for (int k = 0; k < 3; k++) {
			int32_t x = f->v[k];
			int j = 0;
			while (j < nt && touched[j] != x)
				j++;
			if (j == nt && x != u)
				touched[nt++] = x;
		}
	}
	for (int32_t i = 0; i < ns; i++) {
		Face f = c->faces[faces[i]];
		if (f.v[0] == w || f.v[1] == w || f.v[2] == w)
			continue;
		int p = cornerOf(&f, u);
		f.v[p] = w;
		if (!addFace(c, f.v[0], f.v[1], f.v[2], ord))
			return 0;
	}
	c->gone[u] = 1;
	if (c->quad != NULL)
		for (int i = 0; i < 10; i++)
			c->quad[10 * (int64_t)w + i] += c->quad[10 * (int64_t)u + i];
	/* Costs change around w and around every vertex that lost u as a neighbour. Around a vertex
	 * with many faces only the latter are redone: a stale cost is checked again when it comes
	 * up. */
	int32_t *sw;
	int32_t nsw = c->live[w] <= 32 ? star(c, w, &sw) : 0;
	c->nr = 0;
	c->redoStamp++;
	for (int j = 0; j < nt; j++)
		if (!note(c, touched[j]))
			return 0;
	for (int32_t i = 0; i < nsw; i++)
		for (int k = 0; k < 3; k++)
			if (!note(c, c->faces[sw[i]].v[k]))
				return 0;
	for (int32_t i = 0; i < c->nr; i++)
		refresh(c, c->redo[i]);
	return !c->oom;
}

/* ---- the native ---- */

static void progress(PkBuf *pr, int64_t done)
{
	if (pr->ptr != NULL && pr->capacity > 2)
		((int64_t *)pr->ptr)[2] = done;
}

static void freeCtx(Ctx *c)
{
	if (c->adj != NULL)
		for (int32_t v = 0; v < c->n; v++)
			free(c->adj[v].f);
	free(c->adj);
	free(c->live);
	free(c->pos);
	free(c->faces);
	free(c->quad);
	free(c->gone);
	free(c->redoMark);
	free(c->stamp);
	free(c->bestCost);
	free(c->bestTo);
	free(c->heap);
	free(c->redo);
}

static int32_t bitsOf(float f)
{
	int32_t i;
	memcpy(&i, &f, sizeof i);
	return i;
}

static float floatOf(int32_t i)
{
	float f;
	memcpy(&f, &i, sizeof f);
	return f;
}

/*
 * mesh: the records; n: the vertex count; bounds: not needed (the box is taken from the faces'
 * vertices); real: gets each input vertex's new index; errors: each input vertex's collapse error
 * (and, with room for two per vertex, the length of its collapse edge); scratch/scratchSize and
 * workers: not needed by this single-threaded pass; hasVertexColors sets header bit 2; precise
 * picks the quadric error and sets header bit 4; prog: slot 2 counts the vertices done. Returns
 * the vertex count written.
 */
JNIEXPORT jint JNICALL Java_com_galvinia_pfrep_PfScene_compressQuad(JNIEnv *env, jclass cls,
		jobject meshBuf, jint n, jfloatArray bounds, jobject realBuf, jobject errorBuf,
		jobject scratch, jint scratchSize, jint workers, jboolean hasVertexColors, jboolean precise,
		jobject progBuf)
{
	PkBuf mb, rb = { 0 }, eb = { 0 }, pr = { 0 };
	Ctx c;
	memset(&c, 0, sizeof c);
	int32_t *newIdx = NULL, *order = NULL, *peel = NULL, *owned = NULL, *ownedAt = NULL;
	int32_t *endLevel = NULL, *inv = NULL, *ofs = NULL, *incident = NULL;
	uint8_t *colour = NULL, *used = NULL;
	double *edgeLen = NULL, *err = NULL;
	jint result = -1;
	if (n < 0)
		return -1;
	if (!pk_open(env, meshBuf, PK_INT, &mb))
		return -1;
	if (mb.capacity < (int64_t)n * 16) {
		pk_close(&mb, 0);
		pk_throw(env, "java/lang/IndexOutOfBoundsException", "vertex count beyond the mesh buffer");
		return -1;
	}
	if ((realBuf != NULL && !pk_open(env, realBuf, PK_INT, &rb)) ||
			(errorBuf != NULL && !pk_open(env, errorBuf, PK_FLOAT, &eb)) ||
			(progBuf != NULL && !pk_open(env, progBuf, PK_LONG, &pr)))
		goto done;
	if (n == 0) {
		result = 0;
		goto done;
	}
	int32_t *mesh = mb.ptr;
	c.n = n;
	c.pos = malloc(sizeof *c.pos * 3 * (size_t)n);
	c.adj = calloc((size_t)n, sizeof *c.adj);
	c.live = calloc((size_t)n, sizeof *c.live);
	c.gone = calloc((size_t)n, 1);
	c.redoMark = calloc((size_t)n, sizeof *c.redoMark);
	c.stamp = calloc((size_t)n, sizeof *c.stamp);
	c.bestCost = malloc(sizeof *c.bestCost * (size_t)n);
	c.bestTo = malloc(sizeof *c.bestTo * (size_t)n);
	used = calloc((size_t)n, 1);
	newIdx = malloc(sizeof *newIdx * (size_t)n);
	inv = malloc(sizeof *inv * (size_t)n);
	order = malloc(sizeof *order * (size_t)n);
	peel = malloc(sizeof *peel * (size_t)n);
	err = calloc((size_t)n, sizeof *err);
	edgeLen = calloc((size_t)n, sizeof *edgeLen);
	colour = calloc((size_t)n, 1);
	ofs = calloc((size_t)n + 1, sizeof *ofs);
	if (precise)
		c.quad = calloc((size_t)n * 10, sizeof *c.quad);
	if (!c.pos || !c.adj || !c.live || !c.gone || !c.redoMark || !c.stamp || !c.bestCost ||
			!c.bestTo || !used || !newIdx || !inv || !order || !peel || !err || !edgeLen ||
			!colour || !ofs || (precise && !c.quad))
		goto oom;

	/* Input: positions and the faces kept at each vertex, each face once. */
	for (int32_t v = 0; v < n; v++)
		for (int k = 0; k < 3; k++)
			c.pos[3 * (int64_t)v + k] = floatOf(mesh[16 * (int64_t)v + k]);
	for (int32_t v = 0; v < n; v++) {
		const int32_t *r = mesh + 16 * (int64_t)v;
		int cnt = r[3] < 0 || r[3] > PK_FACE_SLOTS ? 0 : r[3];
		for (int k = 0; k < cnt; k++) {
			int32_t p = r[pk_face_slot(k)], q = r[pk_face_slot(k) + 1];
			if (p < 0 || q < 0 || p >= n || q >= n || p == q || p == v || q == v)
				continue;
			int dup = 0;
			int32_t *st;
			int32_t ns = star(&c, v, &st);
			for (int32_t i = 0; i < ns && !dup; i++) {
				const Face *f = &c.faces[st[i]];
				int at = cornerOf(f, v);
				dup = f->v[(at + 1) % 3] == p && f->v[(at + 2) % 3] == q;
			}
			if (!dup && !addFace(&c, v, p, q, -1))
				goto oom;
		}
	}
	int32_t inputFaces = c.nf;
	for (int32_t f = 0; f < inputFaces; f++)
		for (int k = 0; k < 3; k++)
			used[c.faces[f].v[k]] = 1;

	/* Quantisation box of the vertices the faces use (all vertices when there is no face). */
	double lo[3] = { DBL_MAX, DBL_MAX, DBL_MAX }, hi[3] = { -DBL_MAX, -DBL_MAX, -DBL_MAX };
	for (int pass = 0; pass < 2 && lo[0] > hi[0]; pass++)
		for (int32_t v = 0; v < n; v++)
			if (pass || used[v])
				for (int k = 0; k < 3; k++) {
					double x = c.pos[3 * (int64_t)v + k];
					if (x < lo[k]) lo[k] = x;
					if (x > hi[k]) hi[k] = x;
				}
	double centre[3], half[3], widest = 0;
	for (int k = 0; k < 3; k++) {
		centre[k] = (float)((lo[k] + hi[k]) * 0.5);
		half[k] = (hi[k] - lo[k]) * 0.5;
		if (half[k] > widest)
			widest = half[k];
	}
	for (int k = 0; k < 3; k++) {
		double least = widest > 0 ? widest * 1e-6 : 1.0;
		half[k] = (float)(half[k] > least ? half[k] : least);
	}

	/* Normals from the input faces (their winding's normal reversed, so faces wound as the
	 * loaders hand them face outwards) and the input adjacency for the wire colours. */
	double *normal = calloc((size_t)n * 3, sizeof *normal);
	if (normal == NULL)
		goto oom;
	for (int32_t f = 0; f < inputFaces; f++) {
		const int32_t *fv = c.faces[f].v;
		double nn[3];
		faceNormal(c.pos + 3 * (int64_t)fv[0], c.pos + 3 * (int64_t)fv[1], c.pos + 3 * (int64_t)fv[2], nn);
		for (int k = 0; k < 3; k++) {
			ofs[fv[k] + 1]++;
			for (int i = 0; i < 3; i++)
				normal[3 * (int64_t)fv[k] + i] -= nn[i];
		}
		if (c.quad != NULL) {
			double len = sqrt(nn[0] * nn[0] + nn[1] * nn[1] + nn[2] * nn[2]);
			if (len > 0) {
				double un[3] = { nn[0] / len, nn[1] / len, nn[2] / len };
				const double *p0 = c.pos + 3 * (int64_t)fv[0];
				double d = -(un[0] * p0[0] + un[1] * p0[1] + un[2] * p0[2]);
				for (int k = 0; k < 3; k++)
					addPlane(c.quad + 10 * (int64_t)fv[k], un, d, len * 0.5);
			}
		}
	}
	for (int32_t v = 0; v < n; v++)
		ofs[v + 1] += ofs[v];
	incident = malloc(sizeof *incident * (size_t)(ofs[n] > 0 ? ofs[n] : 1));
	int32_t *fill = calloc((size_t)n, sizeof *fill);
	if (incident == NULL || fill == NULL) {
		free(normal);
		free(fill);
		goto oom;
	}
	for (int32_t f = 0; f < inputFaces; f++)
		for (int k = 0; k < 3; k++) {
			int32_t v = c.faces[f].v[k];
			incident[ofs[v] + fill[v]++] = f;
		}
	free(fill);
	/* Open borders keep their place: each border edge adds a plane through it, upright on its
	 * face. */
	if (c.quad != NULL)
		for (int32_t f = 0; f < inputFaces; f++) {
			const int32_t *fv = c.faces[f].v;
			for (int k = 0; k < 3; k++) {
				int32_t a = fv[k], b = fv[(k + 1) % 3], shared = 0;
				for (int32_t i = ofs[a]; i < ofs[a + 1]; i++) {
					const int32_t *gv = c.faces[incident[i]].v;
					shared += incident[i] != f && (gv[0] == b || gv[1] == b || gv[2] == b);
				}
				if (shared)
					continue;
				const double *pa = c.pos + 3 * (int64_t)a, *pb = c.pos + 3 * (int64_t)b;
				double nn[3], e[3] = { pb[0] - pa[0], pb[1] - pa[1], pb[2] - pa[2] }, m[3];
				faceNormal(pa, pb, c.pos + 3 * (int64_t)fv[(k + 2) % 3], nn);
				m[0] = e[1] * nn[2] - e[2] * nn[1];
				m[1] = e[2] * nn[0] - e[0] * nn[2];
				m[2] = e[0] * nn[1] - e[1] * nn[0];
				double len = sqrt(m[0] * m[0] + m[1] * m[1] + m[2] * m[2]);
				if (len <= 0)
					continue;
				for (int i = 0; i < 3; i++)
					m[i] /= len;
				double d = -(m[0] * pa[0] + m[1] * pa[1] + m[2] * pa[2]);
				double w = 10.0 * (e[0] * e[0] + e[1] * e[1] + e[2] * e[2]);
				addPlane(c.quad + 10 * (int64_t)a, m, d, w);
				addPlane(c.quad + 10 * (int64_t)b, m, d, w);
			}
		}

	/* Collapses, cheapest first. */
	for (int32_t v = 0; v < n; v++) {
		evaluate(&c, v);
		push(&c, v);
	}
	int32_t collapses = 0;
	double worst = 0;
	while (c.nh > 0 && !c.oom) {
		Entry e = pop(&c);
		if (e.stamp != c.stamp[e.v] || c.gone[e.v])
			continue;
		c.stamp[e.v]++;
		evaluate(&c, e.v);
		if (c.bestTo[e.v] < 0)
			continue;
		if (c.bestCost[e.v] > e.cost) {
			push(&c, e.v);
			continue;
		}
		int32_t w = c.bestTo[e.v];
		const double *pu = c.pos + 3 * (int64_t)e.v, *pw = c.pos + 3 * (int64_t)w;
		err[e.v] = sqrt(c.bestCost[e.v]);
		edgeLen[e.v] = sqrt((pw[0] - pu[0]) * (pw[0] - pu[0]) + (pw[1] - pu[1]) * (pw[1] - pu[1]) +
				(pw[2] - pu[2]) * (pw[2] - pu[2]));
		if (err[e.v] > worst)
			worst = err[e.v];
		order[collapses] = e.v;
		if (!collapse(&c, e.v, w, collapses++)) {
			free(normal);
			goto oom;
		}
		if ((collapses & 255) == 0)
			progress(&pr, collapses);
	}
	if (c.oom) {
		free(normal);
		goto oom;
	}

	/* Order what is left: the vertex with the fewest faces left takes the highest free index
	 * and the faces, whose other corners all come earlier. */
	int32_t base = 0;
	{
		int32_t *left = c.live; /* from here: faces still unowned per vertex */
		c.nh = 0;
		for (int32_t v = 0; v < n; v++) {
			c.stamp[v] = 0;
			if (used[v] && !c.gone[v]) {
				c.bestCost[v] = left[v];
				c.bestTo[v] = v;
				push(&c, v);
			}
		}
		int32_t peeled = 0;
		while (c.nh > 0) {
			Entry e = pop(&c);
			int32_t m = e.v;
			if (c.gone[m] || e.cost != left[m])
				continue;
			c.gone[m] = 2;
			peel[peeled++] = m;
			int32_t *st;
			int32_t ns = star(&c, m, &st);
			for (int32_t i = 0; i < ns; i++) {
				Face *f = &c.faces[st[i]];
				if (f->owner >= 0)
					continue;
				f->owner = m;
				for (int k = 0; k < 3; k++) {
					int32_t x = f->v[k];
					if (x != m && c.gone[x] == 0) {
						left[x]--;
						c.bestCost[x] = left[x];
						push(&c, x);
					}
				}
			}
		}
		if (c.oom) {
			free(normal);
			goto oom;
		}
		base = peeled;
		for (int32_t j = 0; j < peeled; j++)
			newIdx[peel[j]] = base - 1 - j;
		for (int32_t i = 0; i < collapses; i++)
			newIdx[order[i]] = base + collapses - 1 - i;
		int32_t next = base + collapses;
		for (int32_t v = 0; v < n; v++)
			if (!used[v])
				newIdx[v] = next++;
		for (int32_t v = 0; v < n; v++)
			inv[newIdx[v]] = v;
	}

	/* The level at which each collapse's faces end: where its vertex comes back. */
	endLevel = malloc(sizeof *endLevel * (size_t)(collapses > 0 ? collapses : 1));
	ownedAt = calloc((size_t)n + 1, sizeof *ownedAt);
	owned = malloc(sizeof *owned * (size_t)(c.nf > 0 ? c.nf : 1));
	if (endLevel == NULL || ownedAt == NULL || owned == NULL) {
		free(normal);
		goto oom;
	}
	for (int32_t i = 0; i < collapses; i++)
		endLevel[i] = newIdx[order[i]];
	for (int32_t f = 0; f < c.nf; f++)
		if (c.faces[f].owner >= 0)
			ownedAt[c.faces[f].owner + 1]++;
	for (int32_t v = 0; v < n; v++)
		ownedAt[v + 1] += ownedAt[v];
	{
		int32_t *fill2 = calloc((size_t)n, sizeof *fill2);
		if (fill2 == NULL) {
			free(normal);
			goto oom;
		}
		for (int32_t f = 0; f < c.nf; f++) {
			int32_t o = c.faces[f].owner;
			if (o >= 0)
				owned[ownedAt[o] + fill2[o]++] = f;
		}
		free(fill2);
	}

	/* Wire colours: one of four, unlike the earlier neighbours where possible. */
	for (int32_t i = 0; i < n; i++) {
		int32_t v = inv[i];
		unsigned taken = 0;
		for (int32_t j = ofs[v]; j < ofs[v + 1]; j++)
			for (int k = 0; k < 3; k++) {
				int32_t x = c.faces[incident[j]].v[k];
				if (x != v && newIdx[x] < i)
					taken |= 1u << colour[x];
			}
		int col = 0;
		while (col < 4 && (taken >> col & 1))
			col++;
		colour[v] = (uint8_t)(col < 4 ? col : (i & 3));
	}

	/* Output records, written after everything was read. */
	int32_t triangles = 0;
	for (int32_t i = 0; i < n; i++) {
		int32_t v = inv[i];
		int32_t rec[16];
		int32_t q[3];
		for (int k = 0; k < 3; k++) {
			double x = (c.pos[3 * (int64_t)v + k] - centre[k]) / half[k] * PK_QMAX;
			x = x == x ? floor(x + 0.5) : 0.0; /* NaN would convert differently per machine */
			q[k] = x > PK_QMAX ? 32767 : (x < -PK_QMAX ? -32767 : (int32_t)x);
		}
		rec[0] = (int32_t)((uint32_t)(uint16_t)q[0] | (uint32_t)(uint16_t)q[1] << 16);
		rec[1] = (int32_t)((uint32_t)(uint16_t)q[2] | (uint32_t)(1u << colour[v]) << 16);
		double *nv = normal + 3 * (int64_t)v;
		double len = sqrt(nv[0] * nv[0] + nv[1] * nv[1] + nv[2] * nv[2]);
		uint32_t packed = 0;
		for (int k = 0; k < 3 && len > 0; k++) {
			double b = floor(nv[k] / len * 127.0 + 0.5);
			if (!(b == b))
				b = 0;
			packed |= (uint32_t)(uint8_t)(int8_t)(b > 127 ? 127 : (b < -127 ? -127 : b)) << (8 * k);
		}
		rec[2] = (int32_t)packed;
		Edge e[64];
		int32_t slot[8], group[4];
		int pairEdge[8];
		int32_t count = ownedAt[v + 1] - ownedAt[v];
		if (count > 64)
			count = 64;
		fanEdges(&c, v, owned + ownedAt[v], count, e, newIdx, endLevel);
		layFan(e, count, slot, pairEdge);
		int groups = endGroups(e, pairEdge, group);
		uint32_t mask = 0;
		for (int k = 0; k < 8; k++) {
			if (pairEdge[k] < 0)
				continue;
			const Edge *d = &e[pairEdge[k]];
			if (d->from >= i || d->to >= i)
				continue;
			int j = 0;
			while (j < 3 && j + 1 < groups && group[j] > d->end)
				j++;
			mask |= 1u << (8 * j + k);
			if (d->end == NO_END)
				triangles++;
		}
		rec[3] = (int32_t)mask;
		for (int j = 0; j < 4; j++)
			rec[4 + j] = group[j];
		for (int k = 0; k < 8; k++)
			rec[8 + k] = slot[k];
		memcpy(mesh + 16 * (int64_t)i, rec, sizeof rec);
	}
	free(normal);
	/* Header in record 0, which draws no triangle. */
	{
		double radius = sqrt(half[0] * half[0] + half[1] * half[1] + half[2] * half[2]);
		int32_t head[12] = {
			(int32_t)(0x80000000u | (hasVertexColors ? 2u : 0u) | (precise ? 4u : 0u)),
			base, n, triangles,
			bitsOf((float)centre[0]), bitsOf((float)centre[1]), bitsOf((float)centre[2]),
			bitsOf((float)radius),
			bitsOf((float)half[0]), bitsOf((float)half[1]), bitsOf((float)half[2]),
			bitsOf((float)worst)
		};
		memcpy(mesh + 4, head, sizeof head);
	}
	if (rb.ptr != NULL)
		for (int32_t v = 0; v < n && v < rb.capacity; v++)
			((int32_t *)rb.ptr)[v] = newIdx[v];
	if (eb.ptr != NULL)
		for (int32_t v = 0; v < n; v++) {
			if (v < eb.capacity)
				((float *)eb.ptr)[v] = (float)err[v];
			if ((int64_t)n + v < eb.capacity)
				((float *)eb.ptr)[n + v] = (float)edgeLen[v];
		}
	progress(&pr, n);
	result = n;
	goto done;
oom:
	pk_throw(env, "java/lang/OutOfMemoryError", "compressQuad");
done:
	freeCtx(&c);
	free(newIdx);
	free(order);
	free(peel);
	free(owned);
	free(ownedAt);
	free(endLevel);
	free(inv);
	free(ofs);
	free(incident);
	free(colour);
	free(used);
	free(edgeLen);
	free(err);
	pk_close(&pr, 1);
	pk_close(&eb, 1);
	pk_close(&rb, 1);
	pk_close(&mb, result >= 0);
	return result;
}
