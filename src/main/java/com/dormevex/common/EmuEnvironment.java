package com.dormevex.common;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileFilter;

/**
 * Facts about the device the app runs on: the platform version, the touch screen, the navigation
 * bar, and the storage.
 */
public class EmuEnvironment {

	public static boolean isIceCreamSandwichOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public static boolean isHoneycombOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean isJellyBeanOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean isKitkatOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public static boolean isMarshmallowOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	public static boolean isNougatOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}

	public static boolean isExistTouchScreen(Context context) {
		return context.getResources().getConfiguration().touchscreen
				!= Configuration.TOUCHSCREEN_NOTOUCH;
	}

	/**
	 * The system's navigation bar width in pixels, or 0 when the platform does not define one.
	 */
	public static int getNavigationBarWidth(Context context) {
		int id = context.getResources().getIdentifier("navigation_bar_width", "dimen", "android");
		return id == 0 ? 0 : context.getResources().getDimensionPixelSize(id);
	}

	/**
	 * True when the display's usable width is narrower than its real width, which is the case
	 * when the navigation bar stands at the right side.
	 */
	public static boolean hasRightNavigationBar(Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		Point size = new Point();
		Point realSize = new Point();
		display.getSize(size);
		display.getRealSize(realSize);
		return size.x < realSize.x;
	}

	/**
	 * The entries of a folder that pass the filter (all of them for a null filter), or null when
	 * the folder can't be read.
	 */
	public static File[] listFiles(Context context, File dir, FileFilter filter) {
		return dir.listFiles(filter);
	}

	public static String getDefaultRomDir() {
		return Environment.getExternalStorageDirectory().getPath();
	}
}
