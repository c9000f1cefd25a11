/*
 * Resolves the launcher activity from a MAIN/LAUNCHER intent limited to the app's package, so the
 * activity started is the one the manifest names. The test then runs the main looper a while,
 * prints the visible texts (one line per list row), prints the latest dialog's message if it is
 * showing, and draws the decor view into a bitmap. print walks the view tree and hands each list
 * row to collect, which joins the row's texts.
 */
package com.dormevex.johngba;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;

/**
 * Starts the app in Robolectric, its host: the folder named by -Dstorage is the device's
 * storage, the storage permission is granted as a user would, and the launcher activity is
 * started. Prints what the screen lists and writes its picture to -Dpng (default launcher.png).
 * Run: mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dstorage=DIR
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
	@Test
	public void launch() throws Exception {
		// Without -Dstorage the working directory, made absolute, serves as the device's storage.
		ShadowEnvironment.setExternalStorageDirectory(
				Paths.get(new File(System.getProperty("storage", ".")).getAbsolutePath()));
		Application app = org.robolectric.RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		// The app must have a launcher activity; otherwise info is null and the next line fails.
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		intent.setClassName(app, info.activityInfo.name);
		Activity activity = (Activity) Robolectric.buildActivity(
				Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
		// 200 rounds of 20 ms, about 4 s, let messages posted by background work reach the main
		// thread before the screen is read.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		System.out.println("Screen: " + activity.getTitle());
		print(activity.getWindow().getDecorView());
		// Only the latest dialog is checked, and it is taken to be an AlertDialog.
		if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
			System.out.println("Dialog: " + shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		}
		View root = activity.getWindow().getDecorView();
		// The decor view must already be laid out, since a bitmap needs a width and height above
		// zero.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(System.getProperty("png", "launcher.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void print(View view) {
		// Views that are INVISIBLE or GONE are skipped together with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Tested before ViewGroup because a list is a ViewGroup too; rows come from the adapter,
		// so every item prints, including rows off screen.
		if (view instanceof AbsListView) {
			AbsListView list = (AbsListView) view;
			for (int i = 0; i < list.getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				StringBuilder line = new StringBuilder("  ");
				collect(row, line);
				System.out.println(line);
			}
		} else if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("[" + ((TextView) view).getText() + "]");
		}
	}

	private static void collect(View view, StringBuilder line) {
		// Each text is followed by " | ", so a row with a title and a path prints as "  title |
		// path | ".
		if (view instanceof TextView) {
			line.append(((TextView) view).getText()).append(" | ");
		} else if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), line);
			}
		}
	}
}
