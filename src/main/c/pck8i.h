/*
 * libpck8i: the native helpers of com.galvinia.pfrep.PfScene.
 *
 * Buffers are read in native byte order, as the Java side creates them with
 * ByteOrder.nativeOrder(). Only fixed-width types and explicit signedness are used, and
 * floating-point contraction is off, so x86 and Arm builds compute the same results.
 */
#ifndef PCK8I_H
#define PCK8I_H

#include <jni.h>
#include <stdint.h>
#include <stddef.h>

/* Element types of the buffers handed in. */
enum { PK_BYTE = 1, PK_SHORT = 2, PK_INT = 4, PK_FLOAT = 5, PK_LONG = 8 };

/* A java.nio buffer opened for native access: direct, or backed by a Java array. */
typedef struct {
	JNIEnv *env;
	jarray array;     /* backing array of a heap buffer, else NULL */
	void *elements;   /* pinned array elements, else NULL */
	void *ptr;        /* element 0 of the buffer (its position is ignored) */
	int64_t capacity; /* in elements */
	int type;
} PkBuf;

/* Opens buf for access; returns 0 with a Java exception pending when it cannot. */
int pk_open(JNIEnv *env, jobject buf, int type, PkBuf *b);
/* Releases a heap buffer's elements, copying them back when commit is set. */
void pk_close(PkBuf *b, int commit);
void pk_throw(JNIEnv *env, const char *cls, const char *msg);

/* Record geometry shared by the scene-record and mesh code. */
#define PK_QMAX 32767.0f

/* Pre-compression face slots (see mesh.c) and the packed mesh record (see compress.c). */
#define PK_FACE_SLOTS 5
int pk_face_slot(int k); /* int index inside a record of face pair k */

/* Triangle slots of a packed mesh record active at level: bit k means the triangle
 * (v, n[(k+1)&7], n[k]). */
static inline unsigned pk_active_slots(const int32_t *rec, int32_t level)
{
	uint32_t mask = (uint32_t)rec[3];
	for (int j = 0; j < 4; j++)
		if (rec[4 + j] < level)
			mask &= ~((uint32_t)0xFF << (8 * j));
	return (mask | (mask >> 8) | (mask >> 16) | (mask >> 24)) & 0xFFu;
}

/* Number of vertex records a packed mesh buffer holds: the header's count when it is valid. */
int32_t pk_mesh_vertices(const int32_t *mesh, int64_t capInts);

#endif
