package com.dormevex.common;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

public class FrameSkipHelper {
	public FrameSkipHelper(Activity activity, FrameLayout frame) {
	}

	public static void setDefaultPreferences(Context context) {
	}

	public float getSpeed() { return 1.0f; }
	public void setSpeed(float speed) { }
	public void init(Context context, EmuAudio audio) { }
	public void uninit() { }
	public void notifyStartFrame() { }
	public void notifyEndFrame(int result) { }
	public void reset() { }
	public boolean shouldDrawFrame() { return true; }
	public boolean shouldWriteAudio() { return true; }
	public void sleep(int millis) { }
	public void updateLayout() { }
}
