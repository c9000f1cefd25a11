package com.dormevex.common;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtil {
	public static final int THUMBNAIL_WIDTH = 240;
	public static final int THUMBNAIL_HEIGHT = 160;

	public static Bitmap createDefaultBitmap(Resources res, int id) {
		return BitmapFactory.decodeResource(res, id);
	}

	/**
	 * A transparent bitmap of a thumbnail's size, shown while the real one loads.
	 */
	public static Bitmap createBlankBitmap() {
		return Bitmap.createBitmap(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT, Bitmap.Config.ARGB_8888);
	}
}
