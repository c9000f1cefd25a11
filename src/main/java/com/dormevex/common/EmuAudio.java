package com.dormevex.common;

import android.content.Context;

import java.nio.ByteBuffer;

public class EmuAudio {
	public EmuAudio(Context context) {
	}

	public static void setDefaultPreferences(Context context) {
	}

	public byte[] getBuffer() { return null; }
	public ByteBuffer getNativeBuffer() { return null; }
	public int getBufferLen() { return 0; }
	public void init(Context context) { }
	public void uninit() { }
	public boolean isAudioLowLatency() { return false; }
	public boolean isAvailable() { return false; }
	public void pause() { }
	public void resume() { }
	public void reset() { }
	public void write() { }
}
