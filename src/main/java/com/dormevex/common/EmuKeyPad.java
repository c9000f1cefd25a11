package com.dormevex.common;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;

public class EmuKeyPad {
	public EmuKeyPad(Context context, Handler handler) {
	}

	public int getKeyState() { return 0; }
	public void init(Context context) { }
	public void uninit() { }
	public void onDestroy() { }
	public boolean onKeyDown(int keyCode, KeyEvent event) { return false; }
	public boolean onKeyUp(int keyCode, KeyEvent event) { return false; }
	public void onPause() { }
	public void onResume() { }
	public void reset() { }
	public void setTurbo(int turboKeyState) { }
}
