package com.dormevex.common;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

public class EmuLayout {
	public EmuLayout(Activity activity, int unused) {
	}

	public static void setDefaultPreferences(Context context) {
	}

	public void init(float density) { }
	public void uninit() { }
	public void updateLayout(Context context, int width, int height) { }
	public boolean isLayoutChanged(FrameLayout frame) { return false; }
	public boolean isLandscape() { return false; }
}
