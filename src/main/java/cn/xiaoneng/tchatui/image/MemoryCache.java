package cn.xiaoneng.tchatui.image;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The loader's first level: decoded bitmaps by key, kept up to an eighth of the heap, the least
 * recently used dropped first.
 */
public class MemoryCache {

	private final LruCache<String, Bitmap> cache;

	public MemoryCache() {
		// LruCache takes an int size, so the budget is capped at Integer.MAX_VALUE. A 256 MB heap
		// gives 32 MB.
		int maxBytes = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
		cache = new LruCache<String, Bitmap>(maxBytes) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Entries are sized in bytes to match the unit of maxBytes.
				return bitmap.getByteCount();
			}
		};
	}

	public Bitmap get(String key) {
		return key == null ? null : cache.get(key);
	}

	public void put(String key, Bitmap bitmap) {
		if (key != null && bitmap != null) {
			cache.put(key, bitmap);
		}
	}

	public void remove(String key) {
		if (key != null) {
			cache.remove(key);
		}
	}
}
