/* Access to java.nio buffers from native code: direct buffers by address, heap buffers through
 * their backing arrays. */
#pragma GCC optimize("fp-contract=off")
#include "pck8i.h"

void pk_throw(JNIEnv *env, const char *cls, const char *msg)
{
	jclass c = (*env)->FindClass(env, cls);
	if (c != NULL)
		(*env)->ThrowNew(env, c, msg);
}

static jmethodID bufferMethod(JNIEnv *env, const char *name, const char *sig)
{
	jclass c = (*env)->FindClass(env, "java/nio/Buffer");
	return c == NULL ? NULL : (*env)->GetMethodID(env, c, name, sig);
}

static int elementSize(int type)
{
	switch (type) {
	case PK_BYTE: return 1;
	case PK_SHORT: return 2;
	case PK_INT: case PK_FLOAT: return 4;
	default: return 8;
	}
}

int pk_open(JNIEnv *env, jobject buf, int type, PkBuf *b)
{
	b->env = env;
	b->array = NULL;
	b->elements = NULL;
	b->ptr = NULL;
	b->capacity = 0;
	b->type = type;
	if (buf == NULL) {
		pk_throw(env, "java/lang/NullPointerException", "buffer is null");
		return 0;
	}
	void *addr = (*env)->GetDirectBufferAddress(env, buf);
	jlong direct = (*env)->GetDirectBufferCapacity(env, buf);
	/* An empty direct buffer (a mapped empty file) may have no address: it is still direct. */
	if (addr != NULL || direct == 0) {
		b->ptr = addr;
		b->capacity = direct;
		return 1;
	}
	jmethodID hasArray = bufferMethod(env, "hasArray", "()Z");
	if (hasArray == NULL)
		return 0;
	if (!(*env)->CallBooleanMethod(env, buf, hasArray)) {
		pk_throw(env, "java/lang/IllegalArgumentException",
				"buffer must be direct or backed by an array");
		return 0;
	}
	jmethodID array = bufferMethod(env, "array", "()Ljava/lang/Object;");
	jmethodID offset = bufferMethod(env, "arrayOffset", "()I");
	jmethodID capacity = bufferMethod(env, "capacity", "()I");
	if (array == NULL || offset == NULL || capacity == NULL)
		return 0;
	b->array = (jarray)(*env)->CallObjectMethod(env, buf, array);
	if ((*env)->ExceptionCheck(env))
		return 0;
	jint ofs = (*env)->CallIntMethod(env, buf, offset);
	b->capacity = (*env)->CallIntMethod(env, buf, capacity);
	switch (type) {
	case PK_BYTE: b->elements = (*env)->GetByteArrayElements(env, (jbyteArray)b->array, NULL); break;
	case PK_SHORT: b->elements = (*env)->GetShortArrayElements(env, (jshortArray)b->array, NULL); break;
	case PK_INT: b->elements = (*env)->GetIntArrayElements(env, (jintArray)b->array, NULL); break;
	case PK_FLOAT: b->elements = (*env)->GetFloatArrayElements(env, (jfloatArray)b->array, NULL); break;
	default: b->elements = (*env)->GetLongArrayElements(env, (jlongArray)b->array, NULL); break;
	}
	if (b->elements == NULL)
		return 0;
	b->ptr = (char *)b->elements + (size_t)ofs * (size_t)elementSize(type);
	return 1;
}

void pk_close(PkBuf *b, int commit)
{
	if (b->elements == NULL)
		return;
	JNIEnv *env = b->env;
	jint mode = commit ? 0 : JNI_ABORT;
	switch (b->type) {
	case PK_BYTE: (*env)->ReleaseByteArrayElements(env, (jbyteArray)b->array, b->elements, mode); break;
	case PK_SHORT: (*env)->ReleaseShortArrayElements(env, (jshortArray)b->array, b->elements, mode); break;
	case PK_INT: (*env)->ReleaseIntArrayElements(env, (jintArray)b->array, b->elements, mode); break;
	case PK_FLOAT: (*env)->ReleaseFloatArrayElements(env, (jfloatArray)b->array, b->elements, mode); break;
	default: (*env)->ReleaseLongArrayElements(env, (jlongArray)b->array, b->elements, mode); break;
	}
	b->elements = NULL;
}
