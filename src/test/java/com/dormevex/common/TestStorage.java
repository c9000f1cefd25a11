package com.dormevex.common;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.dormevex.engine.EmuEngine;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * One device storage folder for the whole test run (SaveFileName keeps its paths in statics),
 * emptied for each test, with the storage permission granted.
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

	private static void delete(File file) {
		File[] files = file.listFiles();
		if (files != null) for (File f : files) delete(f);
		file.delete();
	}
}
