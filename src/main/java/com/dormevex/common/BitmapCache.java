package com.dormevex.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;

/**
 * Thumbnails by file path, kept up to a memory budget.
 */
public class BitmapCache {
	private final LruCache<String, Bitmap> mCache =
			new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
				@Override
				protected int sizeOf(String key, Bitmap value) {
					return value.getByteCount();
				}
			};

	public Bitmap getCachedBitmap(String path) {
		return path == null ? null : mCache.get(path);
	}

	/**
	 * The cached bitmap, or the file loaded and cached; null when the file can't be read. A
	 * missing file is not handed to BitmapFactory, which on the Robolectric host leaves an empty
	 * file there (a newer empty thumbnail would then block the download of the real one).
	 */
	public Bitmap getBitmap(String path) {
		Bitmap bitmap = getCachedBitmap(path);
		if (bitmap == null && path != null && new File(path).isFile()) {
			bitmap = BitmapFactory.decodeFile(path);
			if (bitmap != null) {
				mCache.put(path, bitmap);
			}
		}
		return bitmap;
	}

	public void remove(String path) {
		mCache.remove(path);
	}

	public void evictAll() {
		mCache.evictAll();
	}
}
