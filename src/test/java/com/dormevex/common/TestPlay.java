package com.dormevex.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.dormevex.engine.EmuEngine;
import com.dormevex.johngba.MainActivity;
import com.dormevex.johngba.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Arrays;

/**
 * The emulation screen as a user reaches it: the first ROM tapped in the list, the screen built
 * from the intent the list sent, given the window focus. Screens its menu starts are built from
 * the intent it sent, while it is stopped as the system stops it.
 */
public class TestPlay {
	public final ActivityController<MainActivity> mMain;
	public final MainActivity mA;
	private Intent mStarted;

	public TestPlay() throws Exception {
		ActivityController<RomListActivity> list = Robolectric.buildActivity(RomListActivity.class).setup();
		TestStorage.idle(20);
		shadowOf((ListView) list.get().findViewById(R.id.listView_rom)).performItemClick(0);
		mMain = Robolectric.buildActivity(MainActivity.class, shadowOf(list.get()).getNextStartedActivity()).setup();
		mA = mMain.get();
		mMain.windowFocusChanged(true);
	}

	/** Opens the popup with the menu button and returns its menu. */
	public PopupMenu popup() throws Exception {
		mA.mView.getMenuButton().performClick();
		TestStorage.idle(1);
		mMain.windowFocusChanged(false);
		return ShadowPopupMenu.getLatestPopupMenu();
	}

	/** Picks the popup's item and returns the screen it started. */
	public <T extends Activity> T open(int item, Class<T> type) throws Exception {
		popup().getMenu().performIdentifierAction(item, 0);
		mMain.pause().stop();
		mStarted = shadowOf(mA).getNextStartedActivity();
		return Robolectric.buildActivity(type, mStarted).setup().get();
	}

	/** Back from the screen: restarted, its answer received, resumed, focused. */
	public void back(Activity screen) {
		mMain.restart();
		shadowOf(mA).receiveResult(mStarted, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		mMain.resume();
		mMain.windowFocusChanged(true);
	}

	public void touchA(int action) {
		RectF r = mA.mView.mPad.mRects[0];
		mA.mFrame.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, r.centerX(), r.centerY(), 0));
	}

	/** Holds A until the engine's RAM (byte 0 counts while A is held) has changed. */
	public void playOn() throws Exception {
		byte[] ram = ram();
		touchA(MotionEvent.ACTION_DOWN);
		while (Arrays.equals(ram, ram())) Thread.sleep(10);
		touchA(MotionEvent.ACTION_UP);
	}

	/** Waits up to 10 s for the picture's RAM band to show these bytes (their top 6 bits, in green). */
	public boolean shows(byte[] ram) throws Exception {
		for (int t = 0; t < 1000; t++, Thread.sleep(10)) {
			Bitmap b = mA.mView.createScreenBitmap();
			int i = 0;
			while (i < ram.length && (b.getPixel((i % 32 * 240 + 31) / 32, 128 + i / 32 * 4) >> 10 & 0x3f)
					== (ram[i] & 0xff) >> 2) i++;
			if (i == ram.length) return true;
		}
		return false;
	}

	/** The engine's RAM now, read from a state it saves. */
	public static byte[] ram() throws Exception {
		return Arrays.copyOfRange(TestStorage.engineState(), 12, 12 + EmuEngine.RAM_SIZE);
	}

	/** Leaves the screen and checks that its thread has stopped. */
	public void end() {
		TestStorage.end(mMain);
	}
}
