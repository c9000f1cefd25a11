package com.dormevex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.engine.EmuEngine;
import com.dormevex.johngba.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class StateListActivityTest {
	private String mRom;

	@Before
	public void setUp() throws Exception {
		File root = TestStorage.reset();
		SaveFileName.makeDirs();
		mRom = TestStorage.write(new File(root, "roms/game.gba"), 4096, 1).getPath();
		assertTrue(EmuEngine.openROM(mRom));
	}

	/** Started as EmuActivity.showStateListActivity starts it. */
	private StateListActivity start(boolean save) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StateListActivity.class);
		intent.putExtra("save", save);
		intent.putExtra("path", mRom);
		return Robolectric.buildActivity(StateListActivity.class, intent).setup().get();
	}

	/** A state file and its JPEG thumbnail, as EmuActivity writes them. */
	private static void state(String statePath, String bitmapPath) throws Exception {
		assertTrue(EmuEngine.saveState(statePath));
		try (FileOutputStream out = new FileOutputStream(bitmapPath)) {
			Bitmap.createBitmap(240, 160, Bitmap.Config.ARGB_8888)
					.compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static Bitmap thumbnail(View row) {
		return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.imageView_state)).getDrawable())
				.getBitmap();
	}

	@Test
	public void saveModeShowsSlotsWithDateAndThumbnailAndAnswersTheChosenSlot() throws Exception {
		state(SaveFileName.getSaveStatePath(mRom, 3), SaveFileName.getSaveStateBitmapPath(mRom, 3));
		StateListActivity activity = start(true);
		ListView list = activity.findViewById(R.id.listView_state);
		assertEquals(10, list.getAdapter().getCount());

		View slot = row(list, 3);
		assertEquals("Slot 4", text(slot, R.id.textView_state_name));
		long written = new File(SaveFileName.getSaveStatePath(mRom, 3)).lastModified();
		assertTrue(text(slot, R.id.textView_state_date).startsWith(
				android.text.format.DateFormat.getMediumDateFormat(activity).format(new Date(written))));
		assertNotNull(thumbnail(slot));
		View empty = row(list, 0);
		assertEquals("Slot 1", text(empty, R.id.textView_state_name));
		assertEquals("Empty", text(empty, R.id.textView_state_date));
		assertNull(thumbnail(empty));

		list.performItemClick(null, 3, 3);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("Slot 4", result.getStringExtra("state_name"));
		assertEquals(3, result.getIntExtra("state_id", -100));
	}

	@Test
	public void loadModeAddsPrevAndUndoAndRefusesEmptySlots() throws Exception {
		state(SaveFileName.getPrevAutoSaveStatePath(mRom), SaveFileName.getPrevAutoSaveBitmapPath(mRom));
		state(SaveFileName.getUndoSaveStatePath(RuntimeEnvironment.getApplication(), mRom),
				SaveFileName.getUndoSaveStateBitmapPath(RuntimeEnvironment.getApplication(), mRom));
		StateListActivity activity = start(false);
		ListView list = activity.findViewById(R.id.listView_state);
		assertEquals(12, list.getAdapter().getCount());
		assertEquals("Previous auto state", text(row(list, 10), R.id.textView_state_name));
		assertNotEquals("Empty", text(row(list, 10), R.id.textView_state_date));
		assertEquals("Undo", text(row(list, 11), R.id.textView_state_name));

		assertFalse(list.getAdapter().isEnabled(0));
		list.performItemClick(null, 0, 0);
		assertFalse(activity.isFinishing());

		list.performItemClick(null, 11, 11);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(-2, shadowOf(activity).getResultIntent().getIntExtra("state_id", -100));

		StateListActivity back = start(false);
		back.onBackPressed();
		assertTrue(back.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
	}
}
