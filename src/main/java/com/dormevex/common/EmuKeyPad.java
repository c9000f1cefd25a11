package com.dormevex.common;

import android.content.Context;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.KeyEvent;

/**
 * Hardware keys: each key code bound in KeymapActivity presses its button bits (pad 2's only
 * while pad 2 is enabled). A press of a bound key sends 200 to the handler. A held turbo key is
 * pressed every other frame.
 */
public class EmuKeyPad {
	private static final int[] PAD1_KEYS = {
			EmuVirtualPad.KEY_A, EmuVirtualPad.KEY_B, EmuVirtualPad.KEY_SELECT, EmuVirtualPad.KEY_START,
			EmuVirtualPad.KEY_RIGHT, EmuVirtualPad.KEY_LEFT, EmuVirtualPad.KEY_UP, EmuVirtualPad.KEY_DOWN,
			EmuVirtualPad.KEY_R, EmuVirtualPad.KEY_L };
	private static final int[] PAD2_KEYS = { 1 << 24, 1 << 25, 1 << 26, 1 << 27, 1 << 28, 1 << 29 };

	private Context mContext;
	private Handler mHandler;
	private SparseIntArray mKeyMap = new SparseIntArray();
	private volatile int mKeyState = 0;
	private volatile int mTurbo = 0;
	private boolean mTurboOn = false;
	private boolean mPad2Enabled = false;

	public EmuKeyPad(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	/** The keys held now; called once per frame on the emulation thread. */
	public int getKeyState() {
		int keys = mKeyState;
		if ((keys & mTurbo) != 0) {
			mTurboOn = !mTurboOn;
			if (!mTurboOn) {
				keys &= ~mTurbo;
			}
		}
		return keys;
	}

	/** Reads the key bindings. */
	public void init(Context context) {
		mKeyMap.clear();
		addKeys(context, PAD1_KEYS);
		if (mPad2Enabled) {
			addKeys(context, PAD2_KEYS);
		}
	}

	private void addKeys(Context context, int[] keys) {
		for (int key : keys) {
			int keyCode = KeymapActivity.getKeyCode(context, key);
			if (keyCode != 0) {
				mKeyMap.put(keyCode, mKeyMap.get(keyCode) | key);
			}
		}
	}

	public void uninit() {
		reset();
	}

	public void onDestroy() {
		mKeyMap.clear();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int keys = mKeyMap.get(keyCode);
		if (keys == 0) {
			return false;
		}
		if (event.getRepeatCount() == 0) {
			mKeyState |= keys;
			mHandler.sendEmptyMessage(200);
		}
		return true;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		int keys = mKeyMap.get(keyCode);
		if (keys == 0) {
			return false;
		}
		mKeyState &= ~keys;
		return true;
	}

	public void onPause() {
		reset();
	}

	public void onResume() {
	}

	public void reset() {
		mKeyState = 0;
	}

	public void setTurbo(int turboKeyState) {
		mTurbo = turboKeyState;
	}

	/** Pad 2's keys are bound, or released and unbound. */
	public void setPad2Enabled(boolean enable) {
		mPad2Enabled = enable;
		reset();
		init(mContext);
	}
}
