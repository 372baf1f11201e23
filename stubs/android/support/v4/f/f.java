// Stand-in for the support library's long-keyed map (android.support.v4.util.LongSparseArray under its
// shortened name): the short-named calls hand on to android.util.LongSparseArray.
package android.support.v4.f;

import android.util.LongSparseArray;

public class f extends LongSparseArray<Object> {

	/** The value stored under the key, or null. */
	public Object a(long key) {
		return get(key);
	}

	public void b(long key, Object value) {
		put(key, value);
	}

	public int b() {
		return size();
	}

	public void c(long key) {
		delete(key);
	}

	public void c() {
		clear();
	}
}
