/*
 * Tests the save-state list opened from the game's menu: saving to a slot and loading it back,
 * undoing a load, the quick save and load buttons, and the extra rows of the load list. TestPlay
 * runs the game between steps, opens a list through a menu item and hands the list's answer back
 * to the game; RAM snapshots taken before and after each step show which state is loaded. setUp
 * writes one ROM under a reset storage root and tearDown ends the play.
 */
package com.dormevex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.engine.EmuEngine;
import com.dormevex.johngba.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StateListActivityTest {
	private String mRom;
	/**
	 * Created fresh for each test and ended in tearDown.
	 */
	private TestPlay mPlay;

	@Before
	public void setUp() throws Exception {
		File root = TestStorage.reset();
		mRom = TestStorage.write(new File(root, "roms/game.gba"), 4096, 1).getPath();
		mPlay = new TestPlay();
	}

	@After
	public void tearDown() {
		mPlay.end();
	}

	private static View row(Activity list, int position) {
		ListView lv = list.findViewById(R.id.listView_state);
		return lv.getAdapter().getView(position, null, lv);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static Bitmap thumbnail(View row) {
		BitmapDrawable d = (BitmapDrawable) ((ImageView) row.findViewById(R.id.imageView_state)).getDrawable();
		// null when the row has no drawable, as for an empty slot.
		return d == null ? null : d.getBitmap();
	}

	/** Taps the row of the list (opened from the menu) and comes back with its answer. */
	private void pick(StateListActivity list, int position) {
		((ListView) list.findViewById(R.id.listView_state)).performItemClick(null, position, position);
		mPlay.back(list);
	}

	private StateListActivity open(int menuItem) throws Exception {
		return mPlay.open(menuItem, StateListActivity.class);
	}

	@Test
	public void saveToSlot3PlayOnLoadItAndUndoTheLoad() throws Exception {
		mPlay.playOn();
		StateListActivity save = open(R.id.menu_main_save_state);
		byte[] saved = TestPlay.ram();
		// Row 3 is named "Slot 4": rows count from 0, slot names from 1.
		pick(save, 3);
		assertEquals("Saved: Slot 4", ShadowToast.getTextOfLatestToast());
		mPlay.playOn();
		StateListActivity load = open(R.id.menu_main_load_state);
		byte[] before = TestPlay.ram();
		pick(load, 3);
		// Loading slot 4 restores RAM to the snapshot taken when it was saved, and the screen
		// shows that state.
		assertArrayEquals(saved, TestPlay.ram());
		assertTrue(mPlay.shows(saved));

		View slot = row(load, 3);
		assertEquals("Slot 4", text(slot, R.id.textView_state_name));
		long written = new File(SaveFileName.getSaveStatePath(mRom, 3)).lastModified();
		// The date text begins with the medium date of the state file's modification time.
		assertTrue(text(slot, R.id.textView_state_date).startsWith(
				android.text.format.DateFormat.getMediumDateFormat(load).format(new Date(written))));
		assertEquals(240, thumbnail(slot).getWidth());
		assertEquals("Empty", text(row(load, 4), R.id.textView_state_date));
		assertNull(thumbnail(row(load, 4)));

		// Row 11 is Undo, which brings back the RAM held before the load.
		pick(open(R.id.menu_main_load_state), 11);
		assertArrayEquals(before, TestPlay.ram());
		assertTrue(mPlay.shows(before));
	}

	@Test
	public void quickSaveAndQuickLoad() throws Exception {
		mPlay.playOn();
		// Code 101 is the quick save and 102 the quick load; the quick save also leaves a bitmap
		// at slot 0's path.
		clickButton(101);
		byte[] saved = TestPlay.ram();
		mPlay.playOn();
		clickButton(102);
		assertArrayEquals(saved, TestPlay.ram());
		assertTrue(new File(SaveFileName.getSaveStateBitmapPath(mRom, 0)).isFile());
	}

	/** Clicks the on-screen button of the code (100-104, in the bar in that order). */
	private void clickButton(int code) throws Exception {
		((android.view.ViewGroup) mPlay.mA.mView.getMenuButton().getParent()).getChildAt(code - 100).performClick();
		TestStorage.idle(1);
	}

	@Test
	public void loadListOffersPrevAutoAndUndoRefusesEmptySlotsAndBackCancels() throws Exception {
		// The previous auto state is written through the engine before the list opens, so its row
		// is not empty.
		assertTrue(EmuEngine.saveState(SaveFileName.getPrevAutoSaveStatePath(mRom)));
		StateListActivity list = open(R.id.menu_main_load_state);
		ListView lv = list.findViewById(R.id.listView_state);
		// Twelve rows: ten slots, then the previous auto state at 10 and Undo at 11.
		assertEquals(12, lv.getAdapter().getCount());
		assertEquals("Previous auto state", text(row(list, 10), R.id.textView_state_name));
		assertNotEquals("Empty", text(row(list, 10), R.id.textView_state_date));
		assertEquals("Undo", text(row(list, 11), R.id.textView_state_name));
		// Empty slot 1 is disabled, so clicking it leaves the list open.
		assertFalse(lv.getAdapter().isEnabled(0));
		lv.performItemClick(null, 0, 0);
		assertFalse(list.isFinishing());

		// Back finishes the list with RESULT_CANCELED before the result goes back to the game.
		list.onBackPressed();
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
		mPlay.back(list);
	}
}
