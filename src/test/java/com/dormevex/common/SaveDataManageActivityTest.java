package com.dormevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.dormevex.johngba.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SaveDataManageActivityTest {
	private File mRoot;

	@Before
	public void setUp() throws Exception {
		mRoot = TestStorage.reset();
		// A new process starts with save files in the app's folders until the setting is read.
		SaveFileName.init(RuntimeEnvironment.getApplication());
	}

	private ActivityController<RomListActivity> startList() throws Exception {
		ActivityController<RomListActivity> list = Robolectric.buildActivity(RomListActivity.class)
				.setup();
		TestStorage.idle(30);
		return list;
	}

	private static int noticeCount() {
		int count = 0;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.getContext().getString(R.string.title_notice)
					.equals(shadowOf((AlertDialog) d).getTitle().toString())) count++;
		}
		return count;
	}

	@Test
	public void freshInstallShowsTheNoticeOnce() throws Exception {
		TestStorage.write(new File(mRoot, "alpha.gba"), 4096, 1);
		startList().pause().stop().destroy();
		assertEquals(1, noticeCount());
		String message = shadowOf((AlertDialog) ShadowDialog.getShownDialogs().get(0)).getMessage().toString();
		assertTrue(message, message.contains(mRoot.getPath() + "/Quillbyte/GBA"));
		startList();
		assertEquals(1, noticeCount());
	}

	/** Taps the switch button and confirms; returns the toast. */
	private static String switchPlace(SaveDataManageActivity screen) throws Exception {
		screen.findViewById(R.id.buttonSaveDataSwitch).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		TestStorage.idle(1);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void switchingMovesTheSaveFilesOfEveryRomBothWays() throws Exception {
		String[] roms = { new File(mRoot, "a/alpha.gba").getPath(),
				new File(mRoot, "b/beta.gba").getPath() };
		List<File> appFiles = new ArrayList<File>();
		for (int i = 0; i < 2; i++) {
			TestStorage.write(new File(roms[i]), 4096, i);
			appFiles.add(TestStorage.write(new File(SaveFileName.getSaveFilePath(roms[i])), 64, i));
			appFiles.add(TestStorage.write(new File(SaveFileName.getSaveStatePath(roms[i], 3)), 64, i));
		}
		// beta already has a save file beside it: it is kept, and beta's other one stays behind
		File besideBeta = TestStorage.write(new File(mRoot, "b/beta.sav"), 32, 9);
		ActivityController<RomListActivity> list = startList();
		shadowOf(list.get()).clickMenuItem(R.id.menu_romlist_manage_save_data);
		Intent intent = shadowOf(list.get()).getNextStartedActivity();
		SaveDataManageActivity screen = Robolectric.buildActivity(SaveDataManageActivity.class,
				intent).setup().get();

		assertEquals("3 files moved.", switchPlace(screen));
		assertFalse(SaveFileName.isRecirectDir());
		assertEquals(screen.getString(R.string.msg_savedata_place_rom),
				((android.widget.TextView) screen.findViewById(R.id.textSaveDataPlace)).getText());
		assertTrue(new File(mRoot, "a/alpha.sav").exists() && new File(mRoot, "a/alpha.jg3").exists());
		assertTrue(new File(mRoot, "b/beta.jg3").exists() && appFiles.get(2).exists());
		assertEquals(32, besideBeta.length());
		assertFalse(appFiles.get(0).exists() || appFiles.get(1).exists() || appFiles.get(3).exists());

		assertEquals("3 files moved.", switchPlace(screen));
		assertTrue(SaveFileName.isRecirectDir());
		for (File f : appFiles) assertTrue(f.getPath(), f.exists());
		assertEquals(64, appFiles.get(0).length());
		assertEquals(32, besideBeta.length());
		assertEquals(1, Files.list(new File(mRoot, "a").toPath()).count());
	}
}
