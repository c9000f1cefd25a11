package com.dormevex.common;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;

import com.dormevex.engine.EmuEngine;
import com.dormevex.johngba.MainActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * One device storage folder for the whole test run (SaveFileName keeps its paths in statics),
 * emptied for each test, with the storage permission granted; and the emulation screen as the
 * ROM list starts it.
 */
public class TestStorage {
	private static File sRoot;

	public static File reset() throws IOException {
		if (sRoot == null) {
			sRoot = Files.createTempDirectory("storage").toFile();
		}
		EmuEngine.closeROM();
		delete(sRoot);
		sRoot.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(sRoot.toPath());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		return sRoot;
	}

	/** Writes a file of the given size (parents made) with bytes that depend on the seed. */
	public static File write(File file, int size, int seed) throws IOException {
		file.getParentFile().mkdirs();
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) data[i] = (byte) (i * 31 + seed * 7 + (i >> 5));
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return file;
	}

	/** Runs the main looper until the background work the screens start has ended. */
	public static void idle(int rounds) throws InterruptedException {
		for (int i = 0; i < rounds; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Back, "exit with save", the screen ended and its answer handed to the list. */
	public static void exitWithSave(Activity list, ActivityController<MainActivity> game)
			throws Exception {
		exit(list, game, DialogInterface.BUTTON_POSITIVE);
	}

	/** Back, the exit dialog's button, the screen ended and its answer handed to the list. */
	public static void exit(Activity list, ActivityController<MainActivity> game, int button)
			throws Exception {
		MainActivity a = game.get();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		idle(1);
		end(game);
		shadowOf(list).receiveResult(a.getIntent(), shadowOf(a).getResultCode(),
				shadowOf(a).getResultIntent());
	}

	/** Destroys the emulation screen unless it is already; its thread must have stopped. */
	public static void end(ActivityController<MainActivity> game) {
		if (game == null || game.get().isDestroyed()) return;
		EmuThread thread = game.get().mThread;
		game.pause().stop().destroy();
		if (thread.isAlive()) throw new AssertionError("emulation thread still runs");
	}

	/** The engine's state now, as its state file holds it. */
	public static byte[] engineState() throws IOException {
		File f = new File(sRoot, "check.state");
		assertTrue(EmuEngine.saveState(f.getPath()));
		return Files.readAllBytes(f.toPath());
	}

	/** Waits until the engine's lamp of key A (bit 0) in its picture shows the given state. */
	public static boolean lampA(MainActivity a, boolean on) throws Exception {
		for (int i = 0; i < 1000; i++) {
			Thread.sleep(10);
			if ((a.mView.createScreenBitmap().getPixel(12, 8) == 0xffffff00) == on) return true;
		}
		return false;
	}

	private static void delete(File file) {
		File[] files = file.listFiles();
		if (files != null) for (File f : files) delete(f);
		file.delete();
	}
}
