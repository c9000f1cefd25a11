package com.dormevex.common;

import com.dormevex.engine.EmuEngine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The cheats of a ROM. Its cheat file (SaveFileName.getCheatFilePath) is plain UTF-8 text, one
 * cheat per line: "1" (on) or "0" (off), a tab, the code, a tab, the name.
 */
public class EmuCheat {

	public static class Cheat {
		public String mName;
		public String mCode;
		public boolean mEnabled;

		public Cheat(String name, String code, boolean enabled) {
			mName = name;
			mCode = code;
			mEnabled = enabled;
		}
	}

	/**
	 * When enable is set, hands each code that is on in the ROM's cheat file to the engine.
	 */
	public void init(String romPath, boolean enable) {
		if (!enable) {
			return;
		}

		for (Cheat cheat : readCheatFile(SaveFileName.getCheatFilePath(romPath))) {
			if (cheat.mEnabled) {
				EmuEngine.addCheat(cheat.mCode);
			}
		}
	}

	/**
	 * Takes every code away from the engine. The argument is not used.
	 */
	public void uninit(boolean unused) {
		EmuEngine.clearCheats();
	}

	/**
	 * The cheats in the file; an empty list when there is no file. Lines without a code are
	 * skipped.
	 */
	public static ArrayList<Cheat> readCheatFile(String path) {
		ArrayList<Cheat> cheats = new ArrayList<Cheat>();
		File file = new File(path);
		if (!file.isFile()) {
			return cheats;
		}

		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				new FileInputStream(file), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				String[] parts = line.split("\t", 3);
				if (parts.length < 2 || parts[1].length() == 0) {
					continue;
				}
				cheats.add(new Cheat(parts.length == 3 ? parts[2] : "", parts[1],
						parts[0].equals("1")));
			}
		} catch (IOException e) {
			// what was read so far is kept
		}
		return cheats;
	}

	/**
	 * Tabs and line breaks in a name or code become spaces, so each cheat stays one line.
	 */
	public static boolean writeCheatFile(String path, ArrayList<Cheat> cheats) {
		try (Writer out = new OutputStreamWriter(new FileOutputStream(path),
				StandardCharsets.UTF_8)) {
			for (Cheat cheat : cheats) {
				out.write((cheat.mEnabled ? "1" : "0") + "\t" + oneLine(cheat.mCode) + "\t"
						+ oneLine(cheat.mName) + "\n");
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static String oneLine(String text) {
		return text.replaceAll("[\t\r\n]", " ");
	}
}
