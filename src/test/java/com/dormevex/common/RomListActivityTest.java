/*
 * Robolectric tests of the ROM list screen cover searching storage for ROM files, choosing the ROM
 * folder, view and sort types, duplicate hiding, the long-press actions, the help, empty-list and
 * permission messages, starting a game and a once-only notice. Each test resets storage and writes
 * its files, then start builds the list and idles so the search completes before names are read.
 * The helpers read names from whichever of the list or grid is visible, fire context items
 * directly with a made-up menu info, and answer dialogs by picking an item and pressing the
 * positive button.
 */
package com.dormevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.johngba.MainActivity;
import com.dormevex.johngba.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RomListActivityTest {
	private File mRoot;

	@Before
	public void setUp() throws Exception {
		mRoot = TestStorage.reset();
	}

	/**
	 * Idling 30 lets the list's search finish before a test reads names or rows.
	 */
	private RomListActivity start() throws Exception {
		RomListActivity activity = Robolectric.buildActivity(RomListActivity.class).setup().get();
		TestStorage.idle(30);
		return activity;
	}

	/**
	 * The list and grid are separate views; whichever is visible is used, so helpers work in every
	 * view type.
	 */
	private static AbsListView shownList(Activity activity) {
		View list = activity.findViewById(R.id.listView_rom);
		return list.getVisibility() == View.VISIBLE ? (AbsListView) list
				: (AbsListView) activity.findViewById(R.id.gridView_rom);
	}

	private static List<String> names(Activity activity) {
		AbsListView list = shownList(activity);
		List<String> names = new ArrayList<String>();
		// With no adapter set, the loop stops at once and names returns an empty list instead of
		// throwing.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			names.add(((RomInfo.Item) list.getAdapter().getItem(i)).name);
		}
		return names;
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Skips the long press: the context item is handed to onContextItemSelected with a menu info
	 * whose position and id are both the row and whose target view is null, so the activity must
	 * take the row from that info.
	 */
	private static void contextItem(RomListActivity activity, int id, int position) {
		final AdapterView.AdapterContextMenuInfo info =
				new AdapterView.AdapterContextMenuInfo(null, position, position);
		activity.onContextItemSelected(new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	private static void choose(AlertDialog dialog, int which) throws Exception {
		// Picking an item before the positive button matters where the button stays disabled until
		// a choice is made; the idle lets the chosen action run.
		dialog.getListView().performItemClick(null, which, which);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestStorage.idle(1);
	}

	private static AlertDialog shown(String message) {
		// Searches every shown dialog rather than the latest, since the list may open more than
		// one at start; returns null when none with that message is showing.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && dialog.isShowing()
					&& message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}


	@Test
	public void searchListsGbaAndZipRomsButNotOtherFiles() throws Exception {
		// A plain ROM, one with an upper-case extension in a nested folder, a zip holding a ROM,
		// and a text file; the expected names show the search recurses, ignores extension case,
		// lists the zip by its own name and skips the text file.
		TestStorage.write(new File(mRoot, "roms/alpha.gba"), 100, 1);
		TestStorage.write(new File(mRoot, "roms/deep/beta.GBA"), 200, 2);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(mRoot, "roms/gamma.zip")))) {
			zip.putNextEntry(new ZipEntry("gamma.gba"));
			zip.write(new byte[300]);
		}
		TestStorage.write(new File(mRoot, "roms/readme.txt"), 10, 3);
		RomListActivity activity = start();
		assertEquals(Arrays.asList("alpha", "beta", "gamma"), names(activity));
	}

	@Test
	public void chosenRomFolderBecomesTheRootAndIsSearched() throws Exception {
		TestStorage.write(new File(mRoot, "roms/alpha.gba"), 100, 1);
		TestStorage.write(new File(mRoot, "other/beta.gba"), 100, 2);
		RomListActivity list = start();
		// Both ROMs are found while the search starts at the storage root.
		assertEquals(Arrays.asList("alpha", "beta"), names(list));

		shadowOf(list).clickMenuItem(R.id.menu_romlist_romdir);
		Intent intent = shadowOf(list).getNextStartedActivity();
		RomDirActivity dir = Robolectric.buildActivity(RomDirActivity.class, intent).setup().get();
		ListView folders = dir.findViewById(R.id.listView_dir);
		// Stays -1 if no row is named "other"; the path assertion below then fails.
		int other = -1;
		for (int i = 0; i < folders.getCount(); i++) {
			if ("other".equals(folders.getItemAtPosition(i))) other = i;
		}
		// Enters the folder, goes back to the parent, and enters again, so the shown path also
		// checks that Back returns one level up.
		folders.performItemClick(null, other, other);
		dir.findViewById(R.id.buttonBack).performClick();
		folders.performItemClick(null, other, other);
		assertEquals(new File(mRoot, "other").getPath(),
				((TextView) dir.findViewById(R.id.textView_path)).getText().toString());
		dir.findViewById(R.id.buttonSelectHere).performClick();
		assertTrue(dir.isFinishing());
		// The folder chooser finished with its result; handing it to the list and idling reruns
		// the search from the new root, which holds only beta.
		shadowOf(list).receiveResult(intent, Activity.RESULT_OK, shadowOf(dir).getResultIntent());
		TestStorage.idle(30);
		assertEquals(Arrays.asList("beta"), names(list));
	}

	@Test
	public void viewTypeSwitchesBetweenListAndGrids() throws Exception {
		TestStorage.write(new File(mRoot, "alpha.gba"), 100, 1);
		RomListActivity activity = start();
		// Types 1 and 2 show the grid and type 0 the list; ending on 0 leaves the list shown.
		for (int type : new int[] { 1, 2, 0 }) {
			shadowOf(activity).clickMenuItem(R.id.menu_romlist_view_type);
			shadowOf(dialog()).clickOnItem(type);
			AbsListView shown = shownList(activity);
			assertEquals(type == 0 ? R.id.listView_rom : R.id.gridView_rom, shown.getId());
			View row = shown.getAdapter().getView(0, null, shown);
			TextView name = row.findViewById(R.id.textView_romitem_name);
			assertEquals("alpha", name.getText().toString());
			// Dividing the pixel size by scaledDensity gives the size in sp: 9 for type 1, 12 for
			// type 2, 18 for the list.
			assertEquals(type == 1 ? 9f : type == 2 ? 12f : 18f,
					name.getTextSize() / activity.getResources().getDisplayMetrics().scaledDensity, 0.1f);
			if (type != 0) {
				// a window narrower than one column, as in split screen, still shows one column
				shown.getLayoutParams().width = 50;
				shown.requestLayout();
				TestStorage.idle(2);
				assertEquals(1, ((GridView) shown).getNumColumns());
			}
		}
	}

	@Test
	public void sortByEachOrderAndAgainToReverse() throws Exception {
		TestStorage.write(new File(mRoot, "b/apple.gba"), 300, 1);
		TestStorage.write(new File(mRoot, "a/cherry.gba"), 100, 2);
		TestStorage.write(new File(mRoot, "c/banana.gba"), 200, 3);
		RomListActivity activity = start();
		// An auto-save state for banana and a result through onActivityResult with code 3 and its
		// path mark banana as played.
		TestStorage.write(new File(SaveFileName.getAutoSaveStatePath(mRoot + "/c/banana.gba")), 10, 0);
		activity.onActivityResult(3, Activity.RESULT_OK,
				new Intent().putExtra("Path", mRoot + "/c/banana.gba"));
		// Indexed by sort type; the rows match ordering by name, by folder (a, b, c), by size from
		// the smallest (100, 200, 300) and with the played banana first.
		String[][] expected = {
				{ "apple", "banana", "cherry" }, { "cherry", "apple", "banana" },
				{ "cherry", "banana", "apple" }, { "banana", "apple", "cherry" } };
		// Counts down so the last pick is type 0; picking type 0 again at the end reverses the
		// name order.
		for (int type = 3; type >= 0; type--) {
			shadowOf(activity).clickMenuItem(R.id.menu_romlist_sort_type);
			shadowOf(dialog()).clickOnItem(type);
			assertEquals(Arrays.asList(expected[type]), names(activity));
		}
		shadowOf(activity).clickMenuItem(R.id.menu_romlist_sort_type);
		shadowOf(dialog()).clickOnItem(0);
		assertEquals(Arrays.asList("cherry", "banana", "apple"), names(activity));
	}

	@Test
	public void duplicateFilesAreHiddenUntilTheMenuToggleShowsThem() throws Exception {
		// Two files share the name xx in different folders; by default only one xx row shows, and
		// the menu toggle shows both.
		TestStorage.write(new File(mRoot, "xx.gba"), 100, 1);
		TestStorage.write(new File(mRoot, "sub/xx.zip"), 100, 1);
		TestStorage.write(new File(mRoot, "yy.zip"), 100, 1);
		RomListActivity activity = start();
		assertEquals(Arrays.asList("xx", "yy"), names(activity));
		shadowOf(activity).clickMenuItem(R.id.menu_romlist_hide_duplicate_files);
		assertEquals(Arrays.asList("xx", "xx", "yy"), names(activity));
	}

	@Test
	public void longPressStartsNewGameWithoutAutoLoad() throws Exception {
		TestStorage.write(new File(mRoot, "alpha.gba"), 100, 1);
		RomListActivity activity = start();
		contextItem(activity, R.id.menu_romlistctx_start_new, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(mRoot + "/alpha.gba", intent.getStringExtra("Path"));
		// The default passed is true, so this passes only when the list set AutoLoad to false.
		assertFalse(intent.getBooleanExtra("AutoLoad", true));
	}

	@Test
	public void deleteDataRemovesOnlyTheChosenKind() throws Exception {
		String rom = TestStorage.write(new File(mRoot, "alpha.gba"), 100, 1).getPath();
		RomListActivity activity = start();
		// Kinds 0 to 3 are one file each; choice 4 is expected to delete all four.
		String[] kinds = {
				SaveFileName.getAutoSaveStatePath(rom), SaveFileName.getSaveStatePath(rom, 9),
				SaveFileName.getRtcFilePath(rom), SaveFileName.getCheatFilePath(rom) };
		for (int choice = 0; choice < 5; choice++) {
			// The files are rewritten each pass because the previous choice deleted some of them.
			for (String path : kinds) TestStorage.write(new File(path), 4, 0);
			contextItem(activity, R.id.menu_romlistctx_del_data, 0);
			// The positive button starts disabled, so the dialog can't be confirmed before a kind
			// is picked.
			assertFalse(dialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
			choose(dialog(), choice);
			for (int kind = 0; kind < kinds.length; kind++) {
				// The message "choice:kind" names the failing pair; a kind is gone only if it was
				// the choice or the choice was 4.
				assertEquals(choice + ":" + kind, choice == kind || choice == 4,
						!new File(kinds[kind]).exists());
			}
		}
	}

	@Test
	public void deleteRomHidesDeletesOrDeletesWithData() throws Exception {
		File a = TestStorage.write(new File(mRoot, "a.gba"), 100, 1);
		File b = TestStorage.write(new File(mRoot, "b.gba"), 100, 2);
		File c = TestStorage.write(new File(mRoot, "c.gba"), 100, 3);
		File save = TestStorage.write(new File(SaveFileName.getSaveFilePath(c.getPath())), 4, 0);
		RomListActivity activity = start();
		// Each pass acts on row 0, which is a, then b, then c as rows disappear: choice 0 hides a
		// but leaves its file, 1 deletes b, and 2 deletes c together with its save file.
		for (int choice = 0; choice < 3; choice++) {
			contextItem(activity, R.id.menu_romlistctx_del_rom, 0);
			choose(dialog(), choice);
		}
		assertTrue(a.exists());
		assertFalse(b.exists());
		assertFalse(c.exists() || save.exists());
		assertEquals(new ArrayList<String>(), names(activity));
		// The saved ROM path list is empty too, so a hidden ROM is dropped from it as well.
		assertTrue(RomListActivity.getRomPathList(
				PreferenceManager.getDefaultSharedPreferences(activity)).isEmpty());
	}

	@Test
	public void renameMovesTheRomAndItsSaveFilesAndRefusesASlash() throws Exception {
		File rom = TestStorage.write(new File(mRoot, "alpha.gba"), 100, 1);
		File state = TestStorage.write(new File(SaveFileName.getSaveStatePath(rom.getPath(), 2)), 4, 0);
		RomListActivity activity = start();
		contextItem(activity, R.id.menu_romlistctx_rename, 0);
		EditText edit = shadowOf(dialog()).getView().findViewById(android.R.id.edit);
		// The dialog's view is either a layout holding android.R.id.edit or the EditText itself.
		EditText text = edit != null ? edit : (EditText) shadowOf(dialog()).getView();
		// A name with a slash is refused with a toast and the ROM is left in place.
		text.setText("a/b");
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(activity.getString(R.string.msg_romlist_error_invalidchar), ShadowToast.getTextOfLatestToast());
		assertTrue(rom.exists());
		text.setText("omega");
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A valid name moves the ROM and its slot 2 state to files named after omega.
		assertFalse(rom.exists() || state.exists());
		assertTrue(new File(mRoot, "omega.gba").exists());
		assertTrue(new File(SaveFileName.getSaveStatePath(mRoot + "/omega.gba", 2)).exists());
		assertEquals(Arrays.asList("omega"), names(activity));
	}

	@Test
	public void informationShowsNameFolderAndSizes() throws Exception {
		TestStorage.write(new File(mRoot, "alpha.gba"), 2048, 1);
		RomListActivity activity = start();
		contextItem(activity, R.id.menu_romlistctx_show_info, 0);
		String message = shadowOf(dialog()).getMessage().toString();
		// The message is included for a failed assertion; 2048 bytes is expected to read "2.0 KB".
		assertTrue(message, message.contains("alpha.gba") && message.contains(mRoot.getPath())
				&& message.contains("2.0 KB") && message.contains("Not played yet"));
	}

	@Test
	public void helpEmptyListAndMissingPermissionEachTellTheUser() throws Exception {
		// With no ROM written, both the not-found dialog and the list's info text tell the user.
		RomListActivity activity = start();
		assertNotNull(shown(activity.getString(R.string.msg_rom_not_found)));
		TextView info = activity.findViewById(R.id.textView_list_info);
		assertEquals(activity.getString(R.string.msg_romlist_no_game_file), info.getText().toString());
		shadowOf(activity).clickMenuItem(R.id.menu_romlist_help);
		TextView help = shadowOf(dialog()).getView().findViewById(R.id.textView_help);
		assertEquals(activity.getString(R.string.msg_rom_help), help.getText().toString());

		// Denies the storage permission and builds a new list, which requests it; Robolectric
		// records the request but doesn't answer it, so the denial is handed over by hand.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity = start();
		org.robolectric.shadows.ShadowActivity.PermissionsRequest request =
				shadowOf(activity).getLastRequestedPermission();
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { android.content.pm.PackageManager.PERMISSION_DENIED });
		info = activity.findViewById(R.id.textView_list_info);
		assertEquals(activity.getString(R.string.msg_romlist_no_permission), info.getText().toString());
		// Without the permission, the folder menu shows a toast instead of opening the chooser.
		shadowOf(activity).clickMenuItem(R.id.menu_romlist_romdir);
		assertEquals(activity.getString(R.string.msg_romlist_no_permission), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tapStartsTheGameWithAutoLoadAndTheReturnRefreshesTheRow() throws Exception {
		String rom = TestStorage.write(new File(mRoot, "alpha.gba"), 100, 1).getPath();
		TestStorage.write(new File(mRoot, "alpha.sav"), 10, 0);
		RomListActivity activity = start();
		shownList(activity).performItemClick(null, 0, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("AutoLoad", false));
		// a save file beside the ROM is taken into the save folder
		assertEquals(10, new File(SaveFileName.getSaveFilePath(rom)).length());
		// An auto-save state written now, plus the game's result with the path, refreshes row 0 so
		// its last-played day reads 0.
		TestStorage.write(new File(SaveFileName.getAutoSaveStatePath(rom)), 10, 0);
		shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra("Path", rom));
		RomInfo.Item item = (RomInfo.Item) shownList(activity).getAdapter().getItem(0);
		assertEquals(0, item.lastPlayedDay);
	}

	@Test
	@Config(qualifiers = "notouch")
	public void withoutTouchScreenTheMenuButtonOpensTheTvMenu() throws Exception {
		RomListActivity activity = start();
		View menu = activity.findViewById(R.id.buttonMenu);
		assertEquals(View.VISIBLE, menu.getVisibility());
		menu.performClick();
		assertNotNull(ShadowPopupMenu.getLatestPopupMenu());
		assertNotNull(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menu_romlist_search));
	}

	@Test
	public void successorNoticeIsShownOnceAndItsButtonOpensThePage() throws Exception {
		TestStorage.write(new File(mRoot, "alpha.gba"), 100, 1);
		RomListActivity activity = start();
		// The notice is found among all shown dialogs, and its positive button starts a view
		// intent for the URL resource.
		AlertDialog notice = shown(activity.getString(R.string.msg_successor_app));
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestStorage.idle(1);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(activity.getString(R.string.url_successor_app), view.getDataString());
		// A second list start adds no dialog, so the notice is shown only once.
		int shown = ShadowDialog.getShownDialogs().size();
		start();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}
}
