/*
 * Drives the cheat list through a TestPlay, whose open, back, shows, popup and end calls stand
 * between the test and the game screen, and checks both the RAM the game shows and the cheat file
 * on disk. The helpers add cheats through the add dialog and press dialog buttons, running the
 * main looper's queue after each press so posted work is done before the next assertion. Each test
 * starts from a fresh TestStorage root with a written ROM, and tearDown ends the play.
 */
package com.dormevex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.dormevex.johngba.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CheatListActivityTest {
	private String mRom;
	private TestPlay mPlay;

	@Before
	public void setUp() throws Exception {
		File root = TestStorage.reset();
		mRom = TestStorage.write(new File(root, "roms/game.gba"), 4096, 2).getPath();
		mPlay = new TestPlay();
	}

	@After
	public void tearDown() {
		mPlay.end();
	}

	private CheatListActivity open() throws Exception {
		return mPlay.open(R.id.menu_main_cheat, CheatListActivity.class);
	}

	/**
	 * Presses a button on the newest dialog, then runs the main looper's queue so what the click
	 * posts is done before the test goes on.
	 */
	private static void click(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void add(CheatListActivity activity, String name, String code) {
		activity.findViewById(R.id.buttonAddCheat).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editText_cheat_name)).setText(name);
		((EditText) dialog.findViewById(R.id.editText_cheat_code)).setText(code);
		click(DialogInterface.BUTTON_POSITIVE);
	}

	/** The RAM with one byte set. */
	private static byte[] ram(int address, int value) {
		// 256 bytes is the size compared against what the game shows; ram(0x10, 0x7F) is all zeros
		// except 0x7F at index 16.
		byte[] ram = new byte[256];
		ram[address] = (byte) value;
		return ram;
	}

	@Test
	public void twoCodesOneOffOnlyTheOnOneShowsAndBothStayForTheNextStart() throws Exception {
		CheatListActivity cheats = open();
		add(cheats, "Lives", "10:7F");
		add(cheats, "Power", "20:33");
		ListView list = cheats.findViewById(R.id.listView_cheat);
		// Position 1 is Power, the second one added; clicking it turns it off, so only Lives may
		// change RAM.
		list.performItemClick(null, 1, 1);
		cheats.onBackPressed();
		mPlay.back(cheats);
		assertTrue(mPlay.shows(ram(0x10, 0x7F)));
		assertArrayEquals(ram(0x10, 0x7F), TestPlay.ram());

		// Back and the exit dialog's positive button end the game; a new TestPlay then starts
		// over, so the list must come from what was stored.
		mPlay.mA.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		click(DialogInterface.BUTTON_POSITIVE);
		mPlay.end();
		mPlay = new TestPlay();
		list = open().findViewById(R.id.listView_cheat);
		assertEquals(2, list.getAdapter().getCount());
		// Power's unchecked box shows that its off state survived the restart.
		assertFalse(((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.checkBox_cheat)).isChecked());
		// A long press on Power and the confirm button remove it, after which the file holds just
		// the Lives line: flag, code and name joined by tabs.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("1\t10:7F\tLives"),
				Files.readAllLines(new File(SaveFileName.getCheatFilePath(mRom)).toPath()));
	}

	@Test
	public void emptyCodeIsRefused() throws Exception {
		CheatListActivity activity = open();
		// A code of only spaces counts as empty: a toast, no row, and no cheat file created.
		add(activity, "Nothing", "  ");
		assertEquals(activity.getString(R.string.msg_cheat_empty_code), ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ListView) activity.findViewById(R.id.listView_cheat)).getAdapter().getCount());
		assertFalse(new File(SaveFileName.getCheatFilePath(mRom)).exists());
	}

	@Test
	public void cheatsOffInTheSettingsHideTheItemAndApplyNothing() throws Exception {
		// The cheat file is written before the list opens, so loading it is what applies Lives.
		Files.write(new File(SaveFileName.getCheatFilePath(mRom)).toPath(), Arrays.asList("1\t10:7F\tLives"));
		mPlay.back(open());
		assertTrue(mPlay.shows(ram(0x10, 0x7F)));
		EmuPrefActivity prefs = mPlay.open(R.id.menu_main_preferences, EmuPrefActivity.class);
		ListView lv = prefs.getListView();
		// Finds the cheat switch by preference identity, not by position, and clicks it to turn
		// cheats off.
		for (int i = 0; i < lv.getCount(); i++) {
			if (lv.getItemAtPosition(i) == prefs.findPreference(prefs.getString(R.string.pref_key_other_enable_cheat))) {
				lv.performItemClick(null, i, i);
			}
		}
		prefs.onBackPressed();
		mPlay.back(prefs);

		PopupMenu popup = mPlay.popup();
		assertFalse(popup.getMenu().findItem(R.id.menu_main_cheat).isVisible());
		// Reset, its confirm, then the focus that resumes play; with cheats off the RAM must come
		// back all zeros.
		popup.getMenu().performIdentifierAction(R.id.menu_main_reset, 0);
		click(DialogInterface.BUTTON_POSITIVE);
		mPlay.mMain.windowFocusChanged(true);
		assertTrue(mPlay.shows(new byte[256]));
	}
}
