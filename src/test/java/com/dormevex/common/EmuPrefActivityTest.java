package com.dormevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dormevex.johngba.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EmuPrefActivityTest {
	private ActivityController<RomListActivity> mList;

	@Before
	public void setUp() throws Exception {
		File root = TestStorage.reset();
		TestStorage.write(new File(root, "alpha.gba"), 4096, 1);
		mList = Robolectric.buildActivity(RomListActivity.class).setup();
		TestStorage.idle(30);
	}

	private EmuPrefActivity openPrefs() {
		shadowOf(mList.get()).clickMenuItem(R.id.menu_romlist_preferences);
		Intent intent = shadowOf(mList.get()).getNextStartedActivity();
		return Robolectric.buildActivity(EmuPrefActivity.class, intent).setup().get();
	}

	/** Clicks the row of the preference with the given key, as a tap on the screen does. */
	private static void clickPref(EmuPrefActivity prefs, String key) {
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

	@Test
	public void settingsChangedOnTheScreenAreWhatTheAppReads() throws Exception {
		Context ctx = mList.get();
		EmuPrefActivity prefs = openPrefs();
		clickPref(prefs, ctx.getString(R.string.pref_key_other_orientation));
		TestStorage.idle(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		TestStorage.idle(1);
		clickPref(prefs, ctx.getString(R.string.pref_key_other_auto_load_state));
		clickPref(prefs, ctx.getString(R.string.pref_key_other_ff_speed2));
		TestStorage.idle(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		TestStorage.idle(1);

		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
				EmuPreferences.getInt(ctx, EmuActivity.PREF_ORIENTATION, -1));
		assertFalse(EmuActivity.getAutoLoadState(ctx));
		assertEquals(4.0f, EmuPreferences.getFloat(ctx, EmuActivity.PREF_FF_SPEED, 0), 0);
		mList.pause().resume();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, mList.get().getRequestedOrientation());
	}

	private ActivityController<KeymapActivity> openKeymap() {
		EmuPrefActivity prefs = openPrefs();
		clickPref(prefs, "pref_keymap");
		Intent intent = shadowOf(prefs).getNextStartedActivity();
		return Robolectric.buildActivity(KeymapActivity.class, intent).setup();
	}

	private static String keyName(KeymapActivity keymap, int row) {
		ListView lv = (ListView) keymap.findViewById(R.id.listView_keymap);
		return ((Map<?, ?>) lv.getItemAtPosition(row)).get("KeyName").toString();
	}

	@Test
	public void keyDetectedForARowBindsItAndLeavesTheOtherRow() {
		ActivityController<KeymapActivity> controller = openKeymap();
		KeymapActivity keymap = controller.get();
		ListView lv = (ListView) keymap.findViewById(R.id.listView_keymap);
		lv.performItemClick(null, 0, 0);	// row A
		ShadowActivity.IntentForResult detectIntent =
				shadowOf(keymap).getNextStartedActivityForResult();
		Activity detect = Robolectric.buildActivity(KeyDetectActivity.class, detectIntent.intent)
				.setup().get();
		detect.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z));
		shadowOf(keymap).receiveResult(detectIntent.intent, shadowOf(detect).getResultCode(),
				shadowOf(detect).getResultIntent());

		assertEquals("Z", keyName(keymap, 0));
		assertEquals(keymap.getString(R.string.title_keycode_none), keyName(keymap, 1));
		controller.pause().stop().destroy();
		assertEquals(KeyEvent.KEYCODE_Z, KeymapActivity.getKeyCode(keymap, 1));
		assertEquals(0, KeymapActivity.getKeyCode(keymap, 2));
	}

	@Test
	public void presetThenClearAndExtra() {
		ActivityController<KeymapActivity> controller = openKeymap();
		KeymapActivity keymap = controller.get();
		keymap.findViewById(R.id.buttonLoadPreset).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);	// Wiimote
		assertEquals("2", keyName(keymap, 0));

		ListView lv = (ListView) keymap.findViewById(R.id.listView_keymap);
		lv.getChildAt(1).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);	// Clear
		assertEquals(keymap.getString(R.string.title_keycode_none), keyName(keymap, 1));

		keymap.findViewById(R.id.buttonExtra).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("market://search?q=pname:com.fructel.gametel",
				shadowOf(keymap).getNextStartedActivity().getDataString());
		controller.pause().stop().destroy();
		assertEquals(KeyEvent.KEYCODE_2, KeymapActivity.getKeyCode(keymap, 1));
		assertEquals(0, KeymapActivity.getKeyCode(keymap, 2));
	}
}
