/*
 * Robolectric tests drive the ROM list, the settings screen and the key-mapping screen as a user
 * would, then start the emulation screen from the intent the list sent and check that the chosen
 * settings and key bindings reach the game. setUp resets the test storage, writes one ROM and
 * builds the list, idling so the list is filled before a test taps row 0; tearDown ends whatever
 * game controller mGame holds. play and openPrefs each consume the next intent recorded by the
 * list's shadow, so each must directly follow the click that started it. The tests rely on changes
 * made on the settings and keymap screens still being in force when a later game starts.
 */
package com.dormevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmuPrefActivityTest {
	/**
	 * List screen built in setUp; its shadow records the intents it starts, which play and
	 * openPrefs take in turn.
	 */
	private ActivityController<RomListActivity> mList;
	/**
	 * Set only by play, so it is still null in tearDown when a test never started a game.
	 */
	private ActivityController<MainActivity> mGame;
	/**
	 * Path of the single ROM, used to find the auto-save state the game writes for it on exit.
	 */
	private String mRom;

	@Before
	public void setUp() throws Exception {
		// reset returns the storage root; the ROM is written under it so the list's search finds
		// it as row 0.
		File root = TestStorage.reset();
		mRom = TestStorage.write(new File(root, "alpha.gba"), 4096, 1).getPath();
		mList = Robolectric.buildActivity(RomListActivity.class).setup();
		// Lets queued work run so the list holds the ROM before play or openPrefs uses it.
		TestStorage.idle(30);
	}

	@After
	public void tearDown() {
		TestStorage.end(mGame);
	}

	/** Taps the ROM in the list and starts the emulation screen from the intent the list sent. */
	private MainActivity play() {
		// Row 0 is the only ROM, so this click makes the list start the game, and the shadow keeps
		// that intent for the build below.
		shadowOf((ListView) mList.get().findViewById(R.id.listView_rom)).performItemClick(0);
		mGame = Robolectric.buildActivity(MainActivity.class,
				shadowOf(mList.get()).getNextStartedActivity()).setup();
		return mGame.get();
	}

	private EmuPrefActivity openPrefs() {
		shadowOf(mList.get()).clickMenuItem(R.id.menu_romlist_preferences);
		Intent intent = shadowOf(mList.get()).getNextStartedActivity();
		// The settings screen is built from the intent the menu click started, so it is the same
		// one a user would reach.
		return Robolectric.buildActivity(EmuPrefActivity.class, intent).setup().get();
	}

	/** Clicks the row of the preference with the given key, as a tap on the screen does. */
	private static void clickPref(EmuPrefActivity prefs, String key) {
		// The row position is searched, not assumed, because the adapter's items are compared by
		// identity with findPreference; a key with no row fails with an AssertionError naming it.
		ListView lv = prefs.getListView();
		ListAdapter adapter = lv.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == prefs.findPreference(key)) {
				lv.performItemClick(null, i, adapter.getItemId(i));
				return;
			}
		}
		throw new AssertionError(key);
	}

	/** Taps a list setting and picks an item of its dialog. */
	private static void choose(EmuPrefActivity prefs, int keyId, int item) throws Exception {
		// The first idle lets the list dialog show before getLatestAlertDialog reads it; the
		// second lets the picked item be applied.
		clickPref(prefs, prefs.getString(keyId));
		TestStorage.idle(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		TestStorage.idle(1);
	}

	/** A first game with the defaults, then one after the settings changed on the screen. */
	@Test
	public void settingsChangedFromTheListTakeEffectInTheGame() throws Exception {
		Context ctx = mList.get();
		// Auto-save bytes of the previous pass; null on the first pass, where Arrays.equals
		// against a non-null state is false.
		byte[] saved = null;
		// Pass false plays with the defaults; pass true first changes the settings, then plays
		// again from the same list.
		for (boolean changed : new boolean[] { false, true }) {
			if (changed) {
				EmuPrefActivity prefs = openPrefs();
				// Item 2 of the orientation list is the one the later assertion expects to give
				// landscape, and item 3 of the speed list gives 4.0 instead of the default 2.0.
				choose(prefs, R.string.pref_key_other_orientation, 2);
				choose(prefs, R.string.pref_key_other_ff_speed2, 3);
				// Each click toggles a checkbox setting: afterwards fullscreen is off, the cheat
				// menu item hidden, and the auto-save written at the end of the first pass is not
				// loaded.
				for (int key : new int[] { R.string.pref_key_other_fullscreen,
						R.string.pref_key_other_auto_load_state, R.string.pref_key_other_enable_cheat }) {
					clickPref(prefs, ctx.getString(key));
				}
			}
			MainActivity game = play();
			// On the second pass this shows the auto-load setting is off, since the state saved by
			// the first game was not restored.
			assertFalse(Arrays.equals(saved, TestStorage.engineState()));	// not loaded: fresh
			// Orientation and window flags are read only after the game window reports focus.
			mGame.windowFocusChanged(true);
			assertEquals(changed ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
					: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, game.getRequestedOrientation());
			assertEquals(!changed, (game.getWindow().getAttributes().flags
					& WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
			assertEquals(changed ? 4.0f : 2.0f, game.mFFSpeed, 0);
			Thread.sleep(100);
			// The menu button opens a popup menu; the idle lets it show before its items are read.
			game.mView.getMenuButton().performClick();
			TestStorage.idle(1);
			assertEquals(!changed, ShadowPopupMenu.getLatestPopupMenu().getMenu()
					.findItem(R.id.menu_main_cheat).isVisible());
			// Exiting with save writes the auto-save state whose bytes the next pass compares
			// against.
			TestStorage.exitWithSave(mList.get(), mGame);
			saved = Files.readAllBytes(new File(SaveFileName.getAutoSaveStatePath(mRom)).toPath());
		}
		// Pausing and resuming the list shows it also applies the changed orientation setting when
		// it comes back.
		mList.pause().resume();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, mList.get().getRequestedOrientation());
	}

	/**
	 * Returns the controller, not the activity, so a test can destroy the keymap screen before
	 * reading bindings back or starting a game.
	 */
	private ActivityController<KeymapActivity> openKeymap() {
		EmuPrefActivity prefs = openPrefs();
		clickPref(prefs, "pref_keymap");
		Intent intent = shadowOf(prefs).getNextStartedActivity();
		return Robolectric.buildActivity(KeymapActivity.class, intent).setup();
	}

	private static String keyName(KeymapActivity keymap, int row) {
		ListView lv = (ListView) keymap.findViewById(R.id.listView_keymap);
		// Each keymap row is a map whose "KeyName" entry holds the text shown for its binding.
		return ((Map<?, ?>) lv.getItemAtPosition(row)).get("KeyName").toString();
	}

	@Test
	public void keyBoundToARowLeavesTheOtherRowAndPressesItsButtonInTheGame()
			throws Exception {
		ActivityController<KeymapActivity> controller = openKeymap();
		KeymapActivity keymap = controller.get();
		ListView lv = (ListView) keymap.findViewById(R.id.listView_keymap);
		lv.performItemClick(null, 0, 0);	// row A
		// The keymap screen waits for a result from the key-detect screen; the detect screen's
		// result code and data are fed back here as if it had returned.
		ShadowActivity.IntentForResult detectIntent =
				shadowOf(keymap).getNextStartedActivityForResult();
		Activity detect = Robolectric.buildActivity(KeyDetectActivity.class, detectIntent.intent)
				.setup().get();
		detect.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z));
		shadowOf(keymap).receiveResult(detectIntent.intent, shadowOf(detect).getResultCode(),
				shadowOf(detect).getResultIntent());

		// Z now shows on row A, and row B shows the none title, so binding a key to one row clears
		// it from the other.
		assertEquals("Z", keyName(keymap, 0));
		assertEquals(keymap.getString(R.string.title_keycode_none), keyName(keymap, 1));
		controller.pause().stop().destroy();
		MainActivity game = play();
		mGame.windowFocusChanged(true);
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z));
		assertTrue(TestStorage.lampA(game, true));
		assertEquals(1, game.mKeyPad.getKeyState());	// A, and no longer B
	}

	@Test
	public void presetThenClearAndExtra() {
		ActivityController<KeymapActivity> controller = openKeymap();
		KeymapActivity keymap = controller.get();
		// Item 1 of the preset dialog sets row 0 to the key shown as "2".
		keymap.findViewById(R.id.buttonLoadPreset).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);	// Wiimote
		assertEquals("2", keyName(keymap, 0));

		ListView lv = (ListView) keymap.findViewById(R.id.listView_keymap);
		// getChildAt needs the list already laid out; item 1 of the long-press menu clears row 1.
		lv.getChildAt(1).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);	// Clear
		assertEquals(keymap.getString(R.string.title_keycode_none), keyName(keymap, 1));

		// Item 1 of the extra dialog starts a view intent whose data string is checked below.
		keymap.findViewById(R.id.buttonExtra).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("market://search?q=pname:com.fructel.gametel",
				shadowOf(keymap).getNextStartedActivity().getDataString());
		controller.pause().stop().destroy();
		// getKeyCode index 1 pairs with row 0 (shown as "2") and index 2 with the cleared row 1,
		// which reads 0.
		assertEquals(KeyEvent.KEYCODE_2, KeymapActivity.getKeyCode(keymap, 1));
		assertEquals(0, KeymapActivity.getKeyCode(keymap, 2));
	}
}
