/*
 * Tests where save data is kept: a first start of the list shows a notice naming the app's save
 * folder once, and the manage screen moves the save files of every ROM between that folder and the
 * ROM folders, both ways. startList builds the list and idles so its search finishes; switchPlace
 * opens the manage screen from the list, confirms the switch, goes back and returns the toast and
 * the place text; row renders a list row to read its thumbnail colour and last-played text. Rows
 * read before a move must read the same after each move, showing the list still finds the moved
 * files.
 */
package com.dormevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.johngba.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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

	/**
	 * Counts shown alert dialogs titled with the notice title across all shown dialogs, so a
	 * second showing would raise the count.
	 */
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
		// The notice is taken as the first dialog shown; its message must name the app's save
		// folder under the root.
		String message = shadowOf((AlertDialog) ShadowDialog.getShownDialogs().get(0)).getMessage().toString();
		assertTrue(message, message.contains(mRoot.getPath() + "/Quillbyte/GBA"));
		startList();
		assertEquals(1, noticeCount());
	}

	/**
	 * Opens the screen from the list's menu, switches the place, goes back to the list; returns
	 * the toast and the place the screen then shows.
	 */
	private static String switchPlace(RomListActivity list) throws Exception {
		shadowOf(list).clickMenuItem(R.id.menu_romlist_manage_save_data);
		Intent intent = shadowOf(list).getNextStartedActivity();
		SaveDataManageActivity screen = Robolectric.buildActivity(SaveDataManageActivity.class,
				intent).setup().get();
		screen.findViewById(R.id.buttonSaveDataSwitch).performClick();
		// Confirms the switch; the idle lets the move finish before the back press and the toast
		// are read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		TestStorage.idle(1);
		screen.onBackPressed();
		// The screen's result code is handed back to the list with no data so the list can refresh
		// its rows.
		shadowOf(list).receiveResult(intent, shadowOf(screen).getResultCode(), null);
		return ShadowToast.getTextOfLatestToast() + " "
				+ ((TextView) screen.findViewById(R.id.textSaveDataPlace)).getText();
	}

	/** The list's row of the ROM: its thumbnail's colour and its last-played text. */
	private static String row(RomListActivity list, int position) throws Exception {
		ListView lv = list.findViewById(R.id.listView_rom);
		View row = lv.getAdapter().getView(position, null, lv);
		// The idle lets the thumbnail load into the row before its drawable is read.
		TestStorage.idle(10);
		Bitmap thumb = ((BitmapDrawable) ((ImageView) row.findViewById(
				R.id.imageView_romitem_image)).getDrawable()).getBitmap();
		// The pixel colour is kept as a number and only compared between rows and across moves,
		// since JPEG compression alters the exact red and blue.
		return thumb.getPixel(5, 5) + " "
				+ ((TextView) row.findViewById(R.id.textView_romitem_subinfo)).getText();
	}

	@Test
	public void switchingMovesTheSaveFilesOfEveryRomBothWaysAndTheListStillShowsThem()
			throws Exception {
		String[] roms = { new File(mRoot, "a/alpha.gba").getPath(),
				new File(mRoot, "b/beta.gba").getPath() };
		List<File> appFiles = new ArrayList<File>();
		// For each ROM this writes a save file, a slot 3 state, an auto state and a thumbnail, in
		// that order, so appFiles index 4 is beta's save file.
		for (int i = 0; i < 2; i++) {
			TestStorage.write(new File(roms[i]), 4096, i);
			appFiles.add(TestStorage.write(new File(SaveFileName.getSaveFilePath(roms[i])), 64, i));
			appFiles.add(TestStorage.write(new File(SaveFileName.getSaveStatePath(roms[i], 3)), 64, i));
			File auto = TestStorage.write(new File(SaveFileName.getAutoSaveStatePath(roms[i])), 64, i);
			// 86400000 ms is one day, so alpha's auto state is 3 days old and beta's 4.
			auto.setLastModified(System.currentTimeMillis() - (3 + i) * 86400000L);
			appFiles.add(auto);
			Bitmap thumb = Bitmap.createBitmap(240, 160, Bitmap.Config.ARGB_8888);
			thumb.eraseColor(i == 0 ? Color.RED : Color.BLUE);
			File thumbFile = new File(SaveFileName.getAutoSaveBitmapPath(roms[i]));
			try (FileOutputStream out = new FileOutputStream(thumbFile)) {
				thumb.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			appFiles.add(thumbFile);
		}
		// beta already has a save file beside it: it is kept, and beta's other one stays behind
		File besideBeta = TestStorage.write(new File(mRoot, "b/beta.sav"), 32, 9);
		RomListActivity list = startList().get();
		String[] rows = { row(list, 0), row(list, 1) };
		assertTrue(rows[0], rows[0].contains("(3 days ago)") && rows[1].contains("(4 days ago)"));
		// The two thumbnails differ, so a thumbnail that went missing or was swapped would change
		// the row strings.
		assertNotEquals(rows[0].split(" ")[0], rows[1].split(" ")[0]);

		// Seven of the eight files move: beta's save file stays in the app folder because
		// b/beta.sav already exists.
		assertEquals("7 files moved. " + list.getString(R.string.msg_savedata_place_rom),
				switchPlace(list));
		assertFalse(SaveFileName.isRedirectDir());
		// Folder a then holds alpha.gba plus alpha's four moved files.
		assertEquals(5, Files.list(new File(mRoot, "a").toPath()).count());
		assertTrue(new File(mRoot, "b/beta.jga").exists() && new File(mRoot, "b/beta.jg3").exists());
		assertEquals(32, besideBeta.length());
		// Only index 4, beta's save file, is left in the app folder.
		for (int i = 0; i < 8; i++) assertEquals(i == 4, appFiles.get(i).exists());
		assertEquals(rows[0], row(list, 0));
		assertEquals(rows[1], row(list, 1));

		// Moving back carries the seven files again; beta.sav beside the ROM keeps its 32 bytes.
		assertEquals("7 files moved. " + String.format(list.getString(
				R.string.format_savedata_place_app), mRoot + "/Quillbyte/GBA"), switchPlace(list));
		assertTrue(SaveFileName.isRedirectDir());
		for (File f : appFiles) assertTrue(f.getPath(), f.exists());
		assertEquals(64, appFiles.get(0).length());
		assertEquals(32, besideBeta.length());
		// Folder a holds only the ROM again.
		assertEquals(1, Files.list(new File(mRoot, "a").toPath()).count());
		assertEquals(rows[0], row(list, 0));
		assertEquals(rows[1], row(list, 1));
	}
}
