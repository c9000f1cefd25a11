package com.dormevex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.dormevex.engine.EmuEngine;
import com.dormevex.johngba.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CheatListActivityTest {
	private String mRom;

	@Before
	public void setUp() throws Exception {
		File root = TestStorage.reset();
		SaveFileName.makeDirs();
		mRom = TestStorage.write(new File(root, "roms/game.gba"), 4096, 2).getPath();
	}

	/** Started as EmuActivity.showCheatListActivity starts it. */
	private CheatListActivity start() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheatListActivity.class);
		intent.putExtra("path", mRom);
		return Robolectric.buildActivity(CheatListActivity.class, intent).setup().get();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void add(CheatListActivity activity, String name, String code) {
		activity.findViewById(R.id.buttonAddCheat).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editText_cheat_name)).setText(name);
		((EditText) dialog.findViewById(R.id.editText_cheat_code)).setText(code);
		click(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	private List<String> lines() throws Exception {
		return Files.readAllLines(new File(SaveFileName.getCheatFilePath(mRom)).toPath());
	}

	@Test
	public void addToggleAndDeleteArePersisted() throws Exception {
		CheatListActivity activity = start();
		ListView list = activity.findViewById(R.id.listView_cheat);
		add(activity, "Lives", "10:7F");
		add(activity, "Power", "20:33");
		add(activity, "Gone", "30:01");
		list.performItemClick(null, 1, 1);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
		click((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("1\t10:7F\tLives", "0\t20:33\tPower"), lines());

		ListView again = start().findViewById(R.id.listView_cheat);
		assertEquals(2, again.getAdapter().getCount());
		assertFalse(((CheckBox) again.getAdapter().getView(1, null, again)
				.findViewById(R.id.checkBox_cheat)).isChecked());
	}

	@Test
	public void emptyCodeIsRefused() {
		CheatListActivity activity = start();
		add(activity, "Nothing", "  ");
		assertEquals(activity.getString(R.string.msg_cheat_empty_code),
				ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ListView) activity.findViewById(R.id.listView_cheat)).getAdapter().getCount());
		assertFalse(new File(SaveFileName.getCheatFilePath(mRom)).exists());
	}

	/** The RAM band pixel of an address (see the engine stand-in's header). */
	private static int ram(ByteBuffer tex, int address) {
		int x = (address % 32 * 240 + 31) / 32;
		int y = 128 + address / 32 * 4;
		return tex.getShort((y * 240 + x) * 2) & 0xffff;
	}

	@Test
	public void onlyEnabledCodesReachTheEngineAndNoneWithCheatsOff() throws Exception {
		Files.write(new File(SaveFileName.getCheatFilePath(mRom)).toPath(),
				Arrays.asList("1\t10:7F\tLives", "0\t20:33\tPower"));
		assertTrue(EmuEngine.openROM(mRom));
		ByteBuffer tex = ByteBuffer.allocate(240 * 160 * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		EmuCheat cheat = new EmuCheat();

		cheat.init(mRom, true);
		EmuEngine.doFrameDirect(0, tex, null, 0);
		assertEquals((15 << 11) | (31 << 5) | 15, ram(tex, 0x10));
		assertEquals(0, ram(tex, 0x20));

		cheat.uninit(true);
		EmuEngine.reset();
		cheat.init(mRom, false);
		EmuEngine.doFrameDirect(0, tex, null, 0);
		assertEquals(0, ram(tex, 0x10));
	}
}
