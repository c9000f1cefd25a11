/*
 * Starts MainActivity from the intent the ROM list sends for a tapped ROM and checks the screen
 * against the running engine: picture, touch and key input, the popup and dialogs, auto and undo
 * states, speed, screenshots and the controller dialog. start builds the screen and may give it
 * focus; menu drops focus before picking an item, as a shown menu would; engineState and autoState
 * give the engine's state and the auto state file for byte comparisons. Each test begins from a
 * reset TestStorage root holding a 4096-byte Quest.gba, and tearDown ends the screen.
 */
package com.dormevex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.dormevex.johngba.MainActivity;
import com.dormevex.johngba.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmuActivityTest {
	private File mRoot;
	private String mRom;
	private ActivityController<MainActivity> mMain;
	private MainActivity mA;

	@Before
	public void setUp() throws Exception {
		mRoot = TestStorage.reset();
		mRom = TestStorage.write(new File(mRoot, "games/Quest.gba"), 4096, 1).getPath();
	}

	@After
	public void tearDown() {
		TestStorage.end(mMain);
	}

	/** Taps the ROM in the list and starts the screen with the intent the list sent. */
	private Intent tapRom() throws Exception {
		// A new list each time; idling lets it find the ROM so row 0 exists to tap.
		ActivityController<RomListActivity> list = Robolectric.buildActivity(RomListActivity.class).setup();
		TestStorage.idle(20);
		shadowOf((ListView) list.get().findViewById(R.id.listView_rom)).performItemClick(0);
		return shadowOf(list.get()).getNextStartedActivity();
	}

	private MainActivity start(boolean focus) throws Exception {
		mMain = Robolectric.buildActivity(MainActivity.class, tapRom()).setup();
		mA = mMain.get();
		if (focus) {
			mMain.windowFocusChanged(true);
		}
		return mA;
	}

	private void finish() {
		// Runs the rest of the lifecycle so a following start sees what this one wrote.
		mMain.pause().stop().destroy();
	}

	/** Loses focus (as a menu or dialog takes it) and picks the options menu item. */
	private void menu(int id) {
		mMain.windowFocusChanged(false);
		shadowOf(mA).clickMenuItem(id);
	}

	private AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void clickDialog(int which) throws Exception {
		dialog().getButton(which).performClick();
		TestStorage.idle(1);
	}

	private void touch(int action, RectF r) {
		// Touches the rectangle's centre, a point inside it; press and release are separate calls.
		mA.mFrame.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, r.centerX(), r.centerY(), 0));
	}

	private boolean lampA(boolean on) throws Exception {
		return TestStorage.lampA(mA, on);
	}

	private byte[] engineState() throws Exception {
		return TestStorage.engineState();
	}

	private byte[] autoState() throws Exception {
		return Files.readAllBytes(new File(SaveFileName.getAutoSaveStatePath(mRom)).toPath());
	}

	@Test
	public void pictureChangesFrameToFrame() throws Exception {
		start(true);
		assertEquals(EmuService.class.getName(),
				shadowOf(mA.getApplication()).getNextStartedService().getComponent().getClassName());
		Bitmap first = mA.mView.createScreenBitmap();
		// Polls up to 1000 times, 10 ms apart, for a frame that differs from the first.
		for (int i = 0; i < 1000 && first.sameAs(mA.mView.createScreenBitmap()); i++) Thread.sleep(10);
		assertFalse(first.sameAs(mA.mView.createScreenBitmap()));
	}

	@Test
	public void padTouchReachesEngine() throws Exception {
		start(true);
		// Rect 0 drives A: lampA turns on with its press and off with its release.
		RectF a = mA.mView.mPad.mRects[0];
		touch(MotionEvent.ACTION_DOWN, a);
		assertTrue(lampA(true));
		touch(MotionEvent.ACTION_UP, a);
		assertTrue(lampA(false));
	}

	@Test
	public void mappedKeyReachesEngineAndHidesPad() throws Exception {
		start(true);
		mA.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeymapActivity.DEF_KEYCODE_BUTTON_A));
		assertTrue(lampA(true));
		TestStorage.idle(1);
		// After the queue runs once, a hardware key has turned the touch pad off.
		assertFalse(mA.mView.mVPadEnabled);
		mA.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeymapActivity.DEF_KEYCODE_BUTTON_A));
		assertTrue(lampA(false));
	}

	@Test
	public void menuButtonOpensPopup() throws Exception {
		start(true);
		mA.mView.getMenuButton().performClick();
		TestStorage.idle(1);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		assertEquals(getString(R.string.menu_main_reset),
				popup.getMenu().findItem(R.id.menu_main_reset).getTitle());
		// Opening the popup pauses the game.
		assertTrue(mA.mPaused);
	}

	@Test
	public void backShowsExitDialog() throws Exception {
		start(true);
		mA.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		mA.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(mA.isFinishing());
		// Only the start of the message is compared.
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith(getString(R.string.msg_main_exit)));
		assertEquals(getString(R.string.button_main_exit_without_save),
				dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getText());
	}

	@Test
	public void deletedRomShowsErrorAndFinishes() throws Exception {
		Intent intent = tapRom();
		// The ROM is deleted between the tap and the start, so opening it fails with a toast and
		// the screen finishes.
		new File(mRom).delete();
		mMain = Robolectric.buildActivity(MainActivity.class, intent).setup();
		mA = mMain.get();
		assertEquals(getString(R.string.msg_main_error_open_file), ShadowToast.getTextOfLatestToast());
		assertTrue(mA.isFinishing());
	}

	@Test
	public void autoStateWrittenOnPauseAndLoadedExactly() throws Exception {
		start(true);
		touch(MotionEvent.ACTION_DOWN, mA.mView.mPad.mRects[0]);
		assertTrue(lampA(true));
		// Losing focus writes the auto state, equal to the engine's state at that moment, with a
		// 240-pixel-wide thumbnail and a save file whose first byte is nonzero.
		mMain.windowFocusChanged(false);
		byte[] saved = autoState();
		assertArrayEquals(saved, engineState());
		Bitmap thumb = BitmapFactory.decodeFile(SaveFileName.getAutoSaveBitmapPath(mRom));
		assertEquals(240, thumb.getWidth());
		assertNotEquals(0, Files.readAllBytes(new File(SaveFileName.getSaveFilePath(mRom)).toPath())[0]);
		finish();
		// Started without focus, so the engine is compared as it was loaded.
		start(false);
		assertArrayEquals(saved, engineState());
	}

	@Test
	public void exitWithAndWithoutSave() throws Exception {
		// Runs save, no save, save: after the no-save exit the auto state equals the previous one,
		// after the save that follows it differs, and the result code is OK only for saves.
		byte[] kept = null;
		for (int which : new int[] { DialogInterface.BUTTON_POSITIVE,
				DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE }) {
			start(true);
			Thread.sleep(100);
			mA.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			clickDialog(which);
			assertTrue(mA.isFinishing());
			finish();
			boolean save = which == DialogInterface.BUTTON_POSITIVE;
			assertEquals(save ? Activity.RESULT_OK : Activity.RESULT_CANCELED, shadowOf(mA).getResultCode());
			// No exit leaves a prev auto state behind.
			assertFalse(new File(SaveFileName.getPrevAutoSaveStatePath(mRom)).exists());
			if (kept != null) {
				assertEquals(!save, java.util.Arrays.equals(kept, autoState()));
			}
			kept = autoState();
		}
	}

	@Test
	public void resetIsUndoable() throws Exception {
		start(true);
		touch(MotionEvent.ACTION_DOWN, mA.mView.mPad.mRects[0]);
		assertTrue(lampA(true));
		menu(R.id.menu_main_reset);
		// The state before reset is read while the reset dialog is open.
		byte[] before = engineState();
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// The confirm writes the pre-reset state to the undo file, and the engine then differs
		// from it.
		assertArrayEquals(before, Files.readAllBytes(new File(
				SaveFileName.getUndoSaveStatePath(mA, mRom)).toPath()));
		assertFalse(java.util.Arrays.equals(before, engineState()));
		shadowOf(mA).clickMenuItem(R.id.menu_main_load_state);
		// The state list's answer is fed back directly with the undo id -2, which must restore the
		// pre-reset state.
		shadowOf(mA).receiveResult(shadowOf(mA).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("state_name", "undo").putExtra("state_id", -2));
		assertArrayEquals(before, engineState());
	}

	@Test
	public void speedFromMenuAndFastForwardButton() throws Exception {
		start(true);
		menu(R.id.menu_main_fastforward);
		// Item 4 of the speed list is x4.0; the choice is stored in the preferences and shown in a
		// toast.
		shadowOf(dialog().getListView()).performItemClick(4);
		assertEquals(4.0f, mA.mFrameSkipHelper.getSpeed(), 0);
		assertEquals("Speed: x4.0", ShadowToast.getTextOfLatestToast());
		assertEquals(4.0f, EmuPreferences.getFloat(mA, EmuActivity.PREF_FF_SPEED, 0), 0);
		// Button 103 switches between normal and the stored fast-forward speed: 4 to 1, then back
		// to 4.
		clickButton(103);
		assertEquals(1.0f, mA.mFrameSkipHelper.getSpeed(), 0);
		clickButton(103);
		assertEquals(4.0f, mA.mFrameSkipHelper.getSpeed(), 0);
	}

	/** Clicks the on-screen button of the code (100-104, in the bar in that order). */
	private void clickButton(int code) throws Exception {
		((android.view.ViewGroup) mA.mView.getMenuButton().getParent()).getChildAt(code - 100).performClick();
		TestStorage.idle(1);
	}

	@Test
	public void screenshotFromMenuAndButton() throws Exception {
		start(true);
		menu(R.id.menu_main_screenshot);
		// Screenshots are numbered per ROM name: the menu writes Quest-1.png, then button 100
		// writes Quest-2.png.
		Bitmap shot = BitmapFactory.decodeFile(mRoot + "/screenshot/Quest-1.png");
		assertTrue(shot.sameAs(mA.mView.createScreenBitmap()));
		assertEquals("Screenshot saved: Quest-1.png", ShadowToast.getTextOfLatestToast());
		clickButton(100);
		assertTrue(new File(mRoot, "screenshot/Quest-2.png").exists());
	}

	@Test
	public void controllerDialogSetsTurboToggleAndPad2() throws Exception {
		// Maps KEYCODE_K to pad 2's B before the start, for the key check at the end.
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
				.edit().putInt(KeymapActivity.PREF_KEYCODE_PAD2_BUTTON_B, KeyEvent.KEYCODE_K).commit();
		start(true);
		menu(R.id.menu_main_controller);
		ListView items = dialog().getListView();
		assertEquals(4, items.getCount());
		// Rows 0, 2 and 3 turn on turbo A, the L/R toggle and pad 2; a turbo state of 1 is the A
		// bit alone.
		for (int i : new int[] { 0, 2, 3 }) shadowOf(items).performItemClick(i);
		assertTrue(mA.mTurboKeyState == 1 && mA.mToggleLR && mA.mPad2Enabled);
		// With the toggle on, a tap on rect 9 leaves 512 set after release; the first read then
		// also has rect 0's bit 1 << 28, and the read straight after it has only 512.
		touch(MotionEvent.ACTION_DOWN, mA.mView.mPad.mRects[9]);
		touch(MotionEvent.ACTION_UP, mA.mView.mPad.mRects[9]);
		touch(MotionEvent.ACTION_DOWN, mA.mView.mPad.mRects[0]);
		assertEquals(512 | 1 << 28, mA.mView.getKeyState());
		assertEquals(512, mA.mView.getKeyState());
		// K, mapped to pad 2's B, shows as 1 << 29 in the key pad's state.
		mA.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_K));
		assertEquals(1 << 29, mA.mKeyPad.getKeyState());
	}

	@Test
	public void corruptStateFailsWithToast() throws Exception {
		start(true);
		// A 100-byte seeded file in slot 0 is no valid state; button 102 tries it and the toast
		// names the slot by its title.
		TestStorage.write(new File(SaveFileName.getSaveStatePath(mRom, 0)), 100, 3);
		clickButton(102);
		assertEquals("Could not load: Slot 1", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Resolves strings from the application, so tests compare against the same resources the
	 * screens use.
	 */
	private String getString(int id) {
		return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
	}
}
