package com.dormevex.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;

import java.nio.ByteBuffer;

public class EmuView {
	public EmuView(Activity activity, FrameLayout frame, Handler handler, EmuLayout layout, boolean unused) {
	}

	public static void setDefaultPreferences(Context context) {
	}

	public ByteBuffer getTexBuf() { return null; }
	public void requestDrawFrame() { }
	public void requestRender() { }
	public Bitmap createScreenBitmap() { return null; }
	public int getKeyState() { return 0; }
	public View getMenuButton() { return null; }
	public void init(Context context) { }
	public void uninit() { }
	public void onPause() { }
	public void onResume() { }
	public void reset() { }
	public void setEnableToggleLR(boolean enable) { }
	public void setKeepScreenOn(boolean keepScreenOn) { }
	public void setPad2Enabled(boolean enable) { }
	public void setSpeed(float speed) { }
	public void setTurbo(int turboKeyState) { }
	public void setVPadEnabled(boolean enabled) { }
	public void updateLayout() { }
}
