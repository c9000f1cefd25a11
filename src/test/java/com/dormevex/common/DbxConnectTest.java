/*
 * Tests sync between the ROM list, the transfer screen and the game. link types a remote folder, a
 * tap on the ROM makes the list start the transfer screen for a result, transfer runs that screen
 * and hands its answer back, and play builds the game from the intent the list starts next.
 * Uploads are waited on by polling the remote copy, as the work runs off the test thread. The
 * tests check which files go up, which come back after local deletion, that cancel starts no game,
 * and that once unlinked a tap starts the game directly.
 */
package com.dormevex.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.dormevex.johngba.MainActivity;
import com.dormevex.johngba.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DbxConnectTest {
	/**
	 * Modification times in ms since the epoch; OLD is earlier than NEW, so a file stamped NEW is
	 * the newer one in any comparison.
	 */
	private static final long OLD = 1000000000000L, NEW = 1500000000000L;
	private File mRoot, mRemote;
	private String mRom;
	private RomListActivity mList;
	private ActivityController<MainActivity> mGame;

	@Before
	public void setUp() throws Exception {
		mRoot = TestStorage.reset();
		// Where uploaded files are looked for; link types its parent folder.
		mRemote = new File(mRoot, "remote/game");
		mRom = TestStorage.write(new File(mRoot, "roms/game.gba"), 1024, 1).getPath();
		mList = Robolectric.buildActivity(RomListActivity.class).setup().get();
		// Runs the queue long enough for the list to fill before any test taps row 0.
		TestStorage.idle(30);
	}

	@After
	public void tearDown() {
		TestStorage.end(mGame);
	}

	/** Links (unlinks once linked) through the "dbxsync" menu item, with the remote folder typed. */
	private void link() throws Exception {
		shadowOf(mList).clickMenuItem(R.id.menu_romlist_dbxsync);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editDbxRemoteDir)).setText(mRemote.getParent());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestStorage.idle(2);
	}

	/** Runs the transfer screen the list started and hands its answer back to the list. */
	private void transfer(int requestCode, boolean cancel) throws Exception {
		// Takes the for-result start, then drops the same start from the plain started queue so
		// play's getNextStartedActivity gets the game, not the transfer screen.
		ShadowActivity.IntentForResult started = shadowOf(mList).getNextStartedActivityForResult();
		shadowOf(mList).getNextStartedActivity();
		assertEquals(requestCode, started.requestCode);
		// Cancel is tapped before the main looper runs, so before the screen can answer OK.
		Activity screen = Robolectric.buildActivity(DbxConnect.TransferActivity.class,
				started.intent).create().get();
		if (cancel) screen.findViewById(R.id.buttonDbxCancel).performClick();
		// Waits up to 200 idle steps for the screen to finish on its own.
		for (int i = 0; i < 200 && !screen.isFinishing(); i++) TestStorage.idle(1);
		assertEquals(cancel ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
				shadowOf(screen).getResultCode());
		// The list gets the very code and intent the screen set, as the system would return them.
		shadowOf(mList).receiveResult(started.intent, shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
	}

	/**
	 * Calls the list's handler directly; overriding getMenuInfo is what points the item at
	 * position 0.
	 */
	private void contextItem(int id) {
		mList.onContextItemSelected(new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
			}
		});
	}

	/** Builds the emulation screen from the intent the list started after the transfer. */
	private void play() {
		mGame = Robolectric.buildActivity(MainActivity.class,
				shadowOf(mList).getNextStartedActivity()).setup();
	}

	/** Waits for the worker: true once the remote copy of the local file is the same. */
	private boolean uploaded(File local) throws Exception {
		File remote = new File(mRemote, local.getName());
		// Polls up to 1000 idle steps; time and bytes must both match, so an upload that keeps the
		// local modification time is what passes.
		for (int i = 0; i < 1000; i++) {
			if (remote.lastModified() == local.lastModified() && Arrays.equals(
					Files.readAllBytes(local.toPath()), Files.readAllBytes(remote.toPath()))) return true;
			TestStorage.idle(1);
		}
		return false;
	}

	@Test
	public void playedFilesGoUpAndComeBackWhenDeletedThenUnlinkedStartsAtOnce() throws Exception {
		link();
		tap();
		transfer(1001, false);
		play();
		mGame.windowFocusChanged(true);
		// Lets the game run before the focus loss saves.
		Thread.sleep(100);
		mGame.windowFocusChanged(false);	// the auto save's ACTION_SYNC uploads
		File state = new File(SaveFileName.getAutoSaveStatePath(mRom));
		assertTrue(uploaded(state));
		mGame.windowFocusChanged(true);
		Thread.sleep(100);
		TestStorage.exitWithSave(mList, mGame);	// closing the ROM uploads
		File[] files = { state, new File(SaveFileName.getAutoSaveBitmapPath(mRom)),
				new File(SaveFileName.getSaveFilePath(mRom)) };
		byte[][] saved = new byte[3][];
		for (int i = 0; i < 3; i++) {
			assertTrue(files[i].getPath(), uploaded(files[i]));
			saved[i] = Files.readAllBytes(files[i].toPath());
		}

		// Item 0 of the delete-data dialog removes the auto state and its picture; the save file
		// stays.
		contextItem(R.id.menu_romlistctx_del_data);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getListView().performItemClick(null, 0, 0);	// the auto state
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestStorage.idle(10);
		assertFalse(state.exists() || files[1].exists());
		new File(mRemote, files[2].getName()).setLastModified(OLD);	// the local save file is newer
		// The transfer must not replace the newer local save, so its time has to stay the same.
		long savTime = files[2].lastModified();
		tap();
		transfer(1001, false);
		// The deleted auto state and picture come back byte for byte, and the save file is
		// unchanged.
		for (int i = 0; i < 3; i++) assertArrayEquals(saved[i], Files.readAllBytes(files[i].toPath()));
		assertEquals(savTime, files[2].lastModified());
		play();
		// The game resumes from the downloaded auto state.
		assertArrayEquals(saved[0], TestStorage.engineState());
		TestStorage.exitWithSave(mList, mGame);

		// This second link call unlinks, so the tap must start the game itself with no transfer
		// screen.
		link();
		tap();
		assertEquals(MainActivity.class.getName(),
				shadowOf(mList).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void linkedExitWithoutSaveStartsNextTimeFromTheSessionStart() throws Exception {
		File state = new File(SaveFileName.getAutoSaveStatePath(mRom));
		link();
		tap();
		transfer(1001, false);
		play();
		playAndExit(DialogInterface.BUTTON_NEUTRAL);	// the first session: nothing to go back to
		tap();
		transfer(1001, false);
		// After the download no auto state exists, so the one the focus loss had uploaded did not
		// come back.
		assertFalse(state.exists());
		play();
		playAndExit(DialogInterface.BUTTON_POSITIVE);
		// The state saved on this exit is what a later no-save session must return to.
		byte[] kept = Files.readAllBytes(state.toPath());
		tap();
		transfer(1001, false);
		play();
		playAndExit(DialogInterface.BUTTON_NEUTRAL);
		tap();
		transfer(1001, false);
		play();
		// The third session was left without save, so the game restarts from kept, the state it
		// began with.
		assertArrayEquals(kept, TestStorage.engineState());
	}

	/** Plays a while; Back, whose dialog takes the focus (the auto save goes up); the button. */
	private void playAndExit(int button) throws Exception {
		mGame.windowFocusChanged(true);
		Thread.sleep(100);
		mGame.windowFocusChanged(false);
		assertTrue(uploaded(new File(SaveFileName.getAutoSaveStatePath(mRom))));
		TestStorage.exit(mList, mGame, button);
	}

	private void tap() {
		((ListView) mList.findViewById(R.id.listView_rom)).performItemClick(null, 0, 0);
	}

	/**
	 * Writes 64 bytes made from seed under the same file name in dir, then stamps the time;
	 * different seeds make local and remote contents differ.
	 */
	private static File file(File dir, String path, int seed, long time) throws Exception {
		File file = TestStorage.write(new File(dir, new File(path).getName()), 64, seed);
		file.setLastModified(time);
		return file;
	}

	@Test
	public void cancelStartsNoGame() throws Exception {
		link();
		tap();
		transfer(1001, true);
		// Cancel must leave no game start queued.
		assertNull(shadowOf(mList).getNextStartedActivity());
	}

	@Test
	public void uploadServiceSendsOnlyNewerLocalFiles() throws Exception {
		link();
		File state = new File(SaveFileName.getAutoSaveStatePath(mRom));
		File sav = new File(SaveFileName.getSaveFilePath(mRom));
		file(state.getParentFile(), state.getName(), 2, OLD);
		File remoteState = file(mRemote, state.getName(), 3, NEW);
		file(sav.getParentFile(), sav.getName(), 4, NEW);
		// Starts the service directly, without the transfer screen or the list.
		DbxConnect.startDlUlService(RuntimeEnvironment.getApplication(), mRom, true);
		File remoteSav = new File(mRemote, sav.getName());
		// Polls for up to about 2 s, 200 times 10 ms, for the save file to appear remotely.
		for (int i = 0; i < 200 && !remoteSav.exists(); i++) Thread.sleep(10);
		// The save file had no remote copy, so it went up with its NEW time and its bytes.
		assertEquals(NEW, remoteSav.lastModified());
		assertArrayEquals(Files.readAllBytes(sav.toPath()), Files.readAllBytes(remoteSav.toPath()));
		assertEquals(NEW, remoteState.lastModified()); // the older local state stays down
	}

	@Test
	public void manageDialogUploadRefreshesRowWithoutGame() throws Exception {
		link();
		File state = new File(SaveFileName.getAutoSaveStatePath(mRom));
		file(state.getParentFile(), state.getName(), 2, NEW);
		contextItem(R.id.menu_romlistctx_manage_dropbox);
		// Item 0 of the manage dialog starts the transfer screen with request code 1003.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		transfer(1003, false);
		assertEquals(NEW, new File(mRemote, state.getName()).lastModified());
		// No game start follows an upload from the dialog.
		assertNull(shadowOf(mList).getNextStartedActivity());
	}
}
