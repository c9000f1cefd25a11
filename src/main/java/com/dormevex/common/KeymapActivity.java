/*
 * An Android screen where the user picks which device key drives each emulator pad button, with
 * each choice stored as an int in the default SharedPreferences. onCreate builds one row map per
 * enabled button from those preferences and binds the rows to a two-line list. Tapping a row, or
 * choosing edit from its context menu, parks that row in mCurrentMap and starts KeyDetectActivity.
 * The "keycode" extra that comes back updates the row and unbinds the same key from every other
 * row. Presets and clears change the rows in memory only; onDestroy writes every row back, and the
 * static getKeyCode reads the same keys with the same fallbacks for other code.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.dormevex.johngba.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeymapActivity extends Activity implements AdapterView.OnItemClickListener,
		View.OnClickListener, OnCreateContextMenuListener {

	/**
	 * Preference keys under which savePreferences writes each chosen key code as an int and
	 * getKeyCode reads it back; renaming one orphans any value already saved under the old key.
	 */
	public static final String PREF_KEYCODE_PAD1_BUTTON_UP = "input_key_code_button_up";
	public static final String PREF_KEYCODE_PAD1_BUTTON_DOWN = "input_key_code_button_down";
	public static final String PREF_KEYCODE_PAD1_BUTTON_LEFT = "input_key_code_button_left";
	public static final String PREF_KEYCODE_PAD1_BUTTON_RIGHT = "input_key_code_button_right";
	public static final String PREF_KEYCODE_PAD1_BUTTON_B = "input_key_code_button_b";
	public static final String PREF_KEYCODE_PAD1_BUTTON_A = "input_key_code_button_a";
	public static final String PREF_KEYCODE_PAD1_BUTTON_R = "input_key_code_button_r";
	public static final String PREF_KEYCODE_PAD1_BUTTON_L = "input_key_code_button_l";
	public static final String PREF_KEYCODE_PAD1_START = "input_key_code_start";
	public static final String PREF_KEYCODE_PAD1_SELECT = "input_key_code_select";

	/**
	 * Second-pad keys; getKeyCode falls back to 0 for these rather than to a DEF_ constant, so a
	 * fresh install leaves the second pad unbound.
	 */
	public static final String PREF_KEYCODE_PAD2_BUTTON_UP = "input_key_code_pad2_button_up";
	public static final String PREF_KEYCODE_PAD2_BUTTON_DOWN = "input_key_code_pad2_button_down";
	public static final String PREF_KEYCODE_PAD2_BUTTON_LEFT = "input_key_code_pad2_button_left";
	public static final String PREF_KEYCODE_PAD2_BUTTON_RIGHT = "input_key_code_pad2_button_right";
	public static final String PREF_KEYCODE_PAD2_BUTTON_B = "input_key_code_pad2_button_b";
	public static final String PREF_KEYCODE_PAD2_BUTTON_A = "input_key_code_pad2_button_a";

	/**
	 * Fallback codes for getKeyCode when nothing is stored, and also the values that getPresetCode
	 * returns for PRESET_DEFAULT, so both paths give the same first-pad layout.
	 */
	public static final int DEF_KEYCODE_BUTTON_UP = KeyEvent.KEYCODE_DPAD_UP;
	public static final int DEF_KEYCODE_BUTTON_DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
	public static final int DEF_KEYCODE_BUTTON_LEFT = KeyEvent.KEYCODE_DPAD_LEFT;
	public static final int DEF_KEYCODE_BUTTON_RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;
	public static final int DEF_KEYCODE_BUTTON_B = KeyEvent.KEYCODE_Z;
	public static final int DEF_KEYCODE_BUTTON_A = KeyEvent.KEYCODE_X;
	public static final int DEF_KEYCODE_BUTTON_R = KeyEvent.KEYCODE_W;
	public static final int DEF_KEYCODE_BUTTON_L = KeyEvent.KEYCODE_Q;
	public static final int DEF_KEYCODE_START = KeyEvent.KEYCODE_S;
	public static final int DEF_KEYCODE_SELECT = KeyEvent.KEYCODE_A;

	// buttons for WiiMote
	public static final int WIIMOTE_KEYCODE_BUTTON_UP = KeyEvent.KEYCODE_DPAD_UP;
	/**
	 * Values getPresetCode returns for PRESET_WIIMOTE; only the ten first-pad buttons have an
	 * entry.
	 */
	public static final int WIIMOTE_KEYCODE_BUTTON_DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
	public static final int WIIMOTE_KEYCODE_BUTTON_LEFT = KeyEvent.KEYCODE_DPAD_LEFT;
	public static final int WIIMOTE_KEYCODE_BUTTON_RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;
	public static final int WIIMOTE_KEYCODE_BUTTON_A = KeyEvent.KEYCODE_2;
	public static final int WIIMOTE_KEYCODE_BUTTON_B = KeyEvent.KEYCODE_1;
	public static final int WIIMOTE_KEYCODE_BUTTON_R = KeyEvent.KEYCODE_DPAD_CENTER;
	public static final int WIIMOTE_KEYCODE_BUTTON_L = KeyEvent.KEYCODE_BACK;
	public static final int WIIMOTE_KEYCODE_START = KeyEvent.KEYCODE_M;
	public static final int WIIMOTE_KEYCODE_SELECT = KeyEvent.KEYCODE_P;

	// buttons for GameTel
	public static final int GAMETEL_KEYCODE_BUTTON_A = KeyEvent.KEYCODE_BACK;
	/**
	 * Values getPresetCode returns for PRESET_GAMETEL, again for the first-pad buttons only.
	 */
	public static final int GAMETEL_KEYCODE_BUTTON_B = KeyEvent.KEYCODE_DPAD_CENTER;
	public static final int GAMETEL_KEYCODE_BUTTON_R = KeyEvent.KEYCODE_BUTTON_R1;
	public static final int GAMETEL_KEYCODE_BUTTON_L = KeyEvent.KEYCODE_BUTTON_L1;
	public static final int GAMETEL_KEYCODE_SELECT = KeyEvent.KEYCODE_BUTTON_SELECT;
	public static final int GAMETEL_KEYCODE_START = KeyEvent.KEYCODE_BUTTON_START;

	public static final int GAMETEL_KEYCODE_BUTTON_UP = KeyEvent.KEYCODE_DPAD_UP;
	public static final int GAMETEL_KEYCODE_BUTTON_DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
	public static final int GAMETEL_KEYCODE_BUTTON_LEFT = KeyEvent.KEYCODE_DPAD_LEFT;
	public static final int GAMETEL_KEYCODE_BUTTON_RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;

	// MARK: internal values
	
	private static final String MAP_ELEM_CODE = "Code";
	/**
	 * Keys of each row map; every value is held as a String, so key codes are parsed with
	 * Integer.parseInt wherever a number is needed.
	 */
	private static final String MAP_ELEM_BUTTON = "Button";
	private static final String MAP_ELEM_PREFNAME = "PrefName";
	private static final String MAP_ELEM_KEYNAME = "KeyName";
	private static final String MAP_ELEM_KEYCODE = "KeyCode";
	
	/**
	 * Request code that onActivityResult checks, so only results from KeyDetectActivity touch the
	 * rows.
	 */
	private static final int REQ_CODE_DETECT = 0;
	
	/**
	 * These numbers must equal the item indexes in showPresetDialog, because the chosen index is
	 * passed straight to loadPreset.
	 */
	private static final int PRESET_DEFAULT = 0;
	private static final int PRESET_WIIMOTE = 1;
	private static final int PRESET_GAMETEL = 2;

	// HashMap indexes:
	//   Code: (button code)
	//   Button: (Name)
	//   PrefName: (preference name)
	//   KeyName: (KeyName)
	//   KeyCode: (current keycode)

	static final int buttons_1pad = 8;
	static final int buttons_2pad = 14;
	/**
	 * Row order in the list follows this array, and every entry needs a case in loadPreferences
	 * and getKeyCode; the plain numbers are the codes those switches pair with the second-pad
	 * preference keys.
	 */
	static final int buttons[] = {
			EmuVirtualPad.KEY_A,
			EmuVirtualPad.KEY_B,
			EmuVirtualPad.KEY_SELECT,
			EmuVirtualPad.KEY_START,
			EmuVirtualPad.KEY_UP,
			EmuVirtualPad.KEY_DOWN,
			EmuVirtualPad.KEY_LEFT,
			EmuVirtualPad.KEY_RIGHT,
			268435456,
			536870912,
			67108864,
			134217728,
			33554432,
			16777216,
			EmuVirtualPad.KEY_L,
			EmuVirtualPad.KEY_R
	};
	
	/**
	 * One map per visible row, in display order; the adapter is built on this same list, so
	 * changes to its maps appear after notifyDataSetChanged.
	 */
	private List<Map<String, String>> mListKeymap = null;
	/**
	 * Adapter over mListKeymap; every handler that edits a row calls notifyDataSetChanged on it to
	 * redraw the list.
	 */
	private SimpleAdapter mAdapter = null;
	/**
	 * The row waiting for a detection result; set by onItemClick or the edit menu item and read by
	 * onActivityResult, which clears it after use.
	 */
	private Map<String, String> mCurrentMap = null;	// to store map data for onActivityResult()
	
    /**
     * loadPreferences has to fill mListKeymap before the adapter is built on it, and the list
     * view, the load-preset button and the extra button all route their events back to this
     * activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.keymapping);

        mListKeymap = new ArrayList<Map<String, String>>();
        loadPreferences();

    	// The column names "Button" and "KeyName" must stay equal to MAP_ELEM_BUTTON and
    	// MAP_ELEM_KEYNAME, or the two text lines show nothing.
    	mAdapter = new SimpleAdapter(this, mListKeymap, android.R.layout.simple_list_item_2,
    			new String[] { "Button", "KeyName" }, new int[] { android.R.id.text1, android.R.id.text2 });

    	ListView listView = (ListView) findViewById(R.id.listView_keymap);
    	listView.setAdapter(mAdapter);
    	listView.setOnItemClickListener(this);
    	listView.setOnCreateContextMenuListener(this);
    	
        Button btnLoad = (Button) findViewById(R.id.buttonLoadPreset);
        btnLoad.setOnClickListener(this);

        Button btnExtra = (Button) findViewById(R.id.buttonExtra);
        btnExtra.setOnClickListener(this);
    }

    /**
     * Saving here is the only point where edits reach SharedPreferences, so changes made on this
     * screen are not visible to getKeyCode until the activity is destroyed.
     */
    @Override
    public void onDestroy() {
    	savePreferences();
    	super.onDestroy();
    }
    
	/**
	 * Builds mListKeymap from the buttons array, skipping buttons the resource flags turn off, and
	 * reads each current code through getKeyCode so defaults apply to anything unsaved.
	 */
	private void loadPreferences() {
		boolean pad2 = false;
		boolean shoulder = false;
		
		String str = getString(R.string.config_pad2_support);
		// The config strings must hold decimal integers, and nonzero means enabled. Anything else
		// makes Integer.parseInt throw NumberFormatException before any row is built.
		if (Integer.parseInt(str) != 0) {
			pad2 = true;
		}
		str = getString(R.string.config_lrbutton_support);
		if (Integer.parseInt(str) != 0) {
			shoulder = true;
		}

		// Each pass first picks the preference key and title for the code, then decides whether
		// the row is shown; only shown rows are added to the list.
		for (int i = 0; i < buttons.length; i++) {
			String prefName, btnName;
			switch (buttons[i]) {
			case 268435456:
				prefName = PREF_KEYCODE_PAD2_BUTTON_A;
				btnName = getString(R.string.title_pad2_button_a);
				break;
			case 536870912:
				prefName = PREF_KEYCODE_PAD2_BUTTON_B;
				btnName = getString(R.string.title_pad2_button_b);
				break;
			case EmuVirtualPad.KEY_A:
				prefName = PREF_KEYCODE_PAD1_BUTTON_A;
				btnName = getString(R.string.title_pad1_button_a);
				break;
			case EmuVirtualPad.KEY_B:
				prefName = PREF_KEYCODE_PAD1_BUTTON_B;
				btnName = getString(R.string.title_pad1_button_b);
				break;
			case EmuVirtualPad.KEY_R:
				prefName = PREF_KEYCODE_PAD1_BUTTON_R;
				btnName = getString(R.string.title_pad1_button_r);
				break;
			case EmuVirtualPad.KEY_L:
				prefName = PREF_KEYCODE_PAD1_BUTTON_L;
				btnName = getString(R.string.title_pad1_button_l);
				break;
			case EmuVirtualPad.KEY_SELECT:
				prefName = PREF_KEYCODE_PAD1_SELECT;
				btnName = getString(R.string.title_pad1_button_select);
				break;
			case EmuVirtualPad.KEY_START:
				prefName = PREF_KEYCODE_PAD1_START;
				btnName = getString(R.string.title_pad1_button_start);
				break;
			case EmuVirtualPad.KEY_RIGHT:
				prefName = PREF_KEYCODE_PAD1_BUTTON_RIGHT;
				btnName = getString(R.string.title_pad1_button_right);
				break;
			case EmuVirtualPad.KEY_LEFT:
				prefName = PREF_KEYCODE_PAD1_BUTTON_LEFT;
				btnName = getString(R.string.title_pad1_button_left);
				break;
			case EmuVirtualPad.KEY_DOWN:
				prefName = PREF_KEYCODE_PAD1_BUTTON_DOWN;
				btnName = getString(R.string.title_pad1_button_down);
				break;
			case EmuVirtualPad.KEY_UP:
				prefName = PREF_KEYCODE_PAD1_BUTTON_UP;
				btnName = getString(R.string.title_pad1_button_up);
				break;
			case 16777216:
				prefName = PREF_KEYCODE_PAD2_BUTTON_RIGHT;
				btnName = getString(R.string.title_pad2_button_right);
				break;
			case 33554432:
				prefName = PREF_KEYCODE_PAD2_BUTTON_LEFT;
				btnName = getString(R.string.title_pad2_button_left);
				break;
			case 134217728:
				prefName = PREF_KEYCODE_PAD2_BUTTON_DOWN;
				btnName = getString(R.string.title_pad2_button_down);
				break;
			case 67108864:
				prefName = PREF_KEYCODE_PAD2_BUTTON_UP;
				btnName = getString(R.string.title_pad2_button_up);
				break;
			// A code with no case ends the whole method at once, so no rows are built for any
			// later entries in buttons.
			default:
				return;
			}

			// With the second-pad flag off the six second-pad codes are hidden; with the shoulder
			// flag off KEY_L and KEY_R are hidden. For example, with both flags 0 only the eight
			// first-pad face, start, select and direction rows remain.
			boolean enable = true;
			if (!pad2) {
				switch (buttons[i]) {
				case 16777216:
				case 33554432:
				case 134217728:
				case 67108864:
				case 268435456:
				case 536870912:
					enable = false;
					break;
				}
			}
			if (!shoulder) {
				switch (buttons[i]) {
				case EmuVirtualPad.KEY_R:
				case EmuVirtualPad.KEY_L:
					enable = false;
					break;
				}
			}
			if (enable) {
				// The button code and key code are stored as decimal strings; loadPreset and
				// savePreferences parse them back, so they must stay numeric.
				int keycode = getKeyCode(this, buttons[i]);
				Map<String, String> map = new HashMap<String, String>();
				map.put(MAP_ELEM_CODE, "" + buttons[i]);
				map.put(MAP_ELEM_BUTTON, btnName);
				map.put(MAP_ELEM_PREFNAME, prefName);				
				map.put(MAP_ELEM_KEYNAME, getKeyName(keycode));
				map.put(MAP_ELEM_KEYCODE, "" + keycode);
				
				mListKeymap.add(map);
			}
		}
	}

	/**
	 * Writes one int per row under the row's preference key; hidden rows have no row, so their
	 * stored values are left as they were.
	 */
	private void savePreferences() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		Editor edit = pref.edit();
		for (int i = 0; i < mListKeymap.size(); i++) {
			Map<String, String> map = mListKeymap.get(i);
			edit.putInt(map.get(MAP_ELEM_PREFNAME), Integer.parseInt(map.get(MAP_ELEM_KEYCODE)));
		}
        // commit writes synchronously, so the values are on disk before onDestroy returns.
        edit.commit();
	}

    /**
     * Maps a button code to its stored key code, falling back to the DEF_ value for first-pad
     * buttons and to 0 for second-pad ones. A code with no case returns 0, the same value used for
     * an unbound button.
     */
    static public int getKeyCode(Context context, int key) {
    	int keyCode = 0;
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    	switch (key) {
		case EmuVirtualPad.KEY_A:
			keyCode = pref.getInt(KeymapActivity.PREF_KEYCODE_PAD1_BUTTON_A, KeymapActivity.DEF_KEYCODE_BUTTON_A);
			break;
		case EmuVirtualPad.KEY_B:
			keyCode = pref.getInt(KeymapActivity.PREF_KEYCODE_PAD1_BUTTON_B, KeymapActivity.DEF_KEYCODE_BUTTON_B);
			break;
		case EmuVirtualPad.KEY_DOWN:
			keyCode = pref.getInt(KeymapActivity.PREF_KEYCODE_PAD1_BUTTON_DOWN, KeymapActivity.DEF_KEYCODE_BUTTON_DOWN);
			break;
		case EmuVirtualPad.KEY_LEFT:
			keyCode = pref.getInt(KeymapActivity.PREF_KEYCODE_PAD1_BUTTON_LEFT, KeymapActivity.DEF_KEYCODE_BUTTON_LEFT);
			break;
		case EmuVirtualPad.KEY_RIGHT:
			keyCode = pref.getInt(KeymapActivity.PREF_KEYCODE_PAD1_BUTTON_RIGHT, KeymapActivity.DEF_KEYCODE_BUTTON_RIGHT);
			break;
		case EmuVirtualPad.KEY_UP:
			keyCode = pref.getInt(KeymapActivity.PREF_KEYCODE_PAD1_BUTTON_UP, KeymapActivity.DEF_KEYCODE_BUTTON_UP);
			break;
		case 268435456:
			keyCode = pref.getInt(KeymapActivity.PREF_KEYCODE_PAD2_BUTTON_A, 0);
			break;
		case 536870912:
			keyCode = pref.getInt(KeymapActivity.PREF_KEYCODE_PAD2_BUTTON_B, 0);
			break;
		case 134217728:
			keyCode = pref.getInt(KeymapActivity.PREF_KEYCODE_PAD2_BUTTON_DOWN, 0);
			break;
		case 33554432:
			keyCode = pref.getInt(KeymapActivity.PREF_KEYCODE_PAD2_BUTTON_LEFT, 0);
			break;
		case 16777216:
			keyCode = pref.getInt(KeymapActivity.PREF_KEYCODE_PAD2_BUTTON_RIGHT, 0);
			break;
		case 67108864:
			keyCode = pref.getInt(KeymapActivity.PREF_KEYCODE_PAD2_BUTTON_UP, 0);
			break;
		case EmuVirtualPad.KEY_START:
			keyCode = pref.getInt(KeymapActivity.PREF_KEYCODE_PAD1_START, KeymapActivity.DEF_KEYCODE_START);
			break;
		case EmuVirtualPad.KEY_SELECT:
			keyCode = pref.getInt(KeymapActivity.PREF_KEYCODE_PAD1_SELECT, KeymapActivity.DEF_KEYCODE_SELECT);
			break;
		case EmuVirtualPad.KEY_R:
			keyCode = pref.getInt(KeymapActivity.PREF_KEYCODE_PAD1_BUTTON_R, KeymapActivity.DEF_KEYCODE_BUTTON_R);
			break;
		case EmuVirtualPad.KEY_L:
			keyCode = pref.getInt(KeymapActivity.PREF_KEYCODE_PAD1_BUTTON_L, KeymapActivity.DEF_KEYCODE_BUTTON_L);
			break;
		}
		return keyCode;
    }

    /**
     * Turns a key code into the label shown in the list's second line; 0 gives the localized
     * "none" title, which is also how cleared rows are shown.
     */
    private String getKeyName(int keyCode) {
		String name;
		switch (keyCode) {
		case 0:
			name = getString(R.string.title_keycode_none);
			break;
		case KeyEvent.KEYCODE_SOFT_LEFT:
			name = "Soft Left";
			break;
		case KeyEvent.KEYCODE_SOFT_RIGHT:
			name = "Soft Right";
			break;
		case KeyEvent.KEYCODE_CALL:
			name = "Call";
			break;
		case KeyEvent.KEYCODE_ENDCALL:
			name = "End Call";
			break;
		case KeyEvent.KEYCODE_HOME:
			name = "Home";
			break;
		case KeyEvent.KEYCODE_BACK:
			name = "Back";
			break;
		case KeyEvent.KEYCODE_0:
			name = "0";
			break;
		case KeyEvent.KEYCODE_1:
			name = "1";
			break;
		case KeyEvent.KEYCODE_2:
			name = "2";
			break;
		case KeyEvent.KEYCODE_3:
			name = "3";
			break;
		case KeyEvent.KEYCODE_4:
			name = "4";
			break;
		case KeyEvent.KEYCODE_5:
			name = "5";
			break;
		case KeyEvent.KEYCODE_6:
			name = "6";
			break;
		case KeyEvent.KEYCODE_7:
			name = "7";
			break;
		case KeyEvent.KEYCODE_8:
			name = "8";
			break;
		case KeyEvent.KEYCODE_9:
			name = "9";
			break;
		case KeyEvent.KEYCODE_STAR:
			name = "*";
			break;
		case KeyEvent.KEYCODE_POUND:
			name = "#";
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			name = "Directional Pad Up";
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			name = "Directional Pad Down";
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			name = "Directional Pad Left";
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			name = "Directional Pad Right";
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			name = "Directional Pad Center";
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			name = "Volume Up";
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			name = "Volume Down";
			break;
		case KeyEvent.KEYCODE_POWER:
			name = "Power";
			break;
		case KeyEvent.KEYCODE_CAMERA:
			name = "Camera";
			break;
	    case KeyEvent.KEYCODE_CLEAR:
	        name = "Clear";
	        break;
	    case KeyEvent.KEYCODE_S:
			name = "S";
			break;
		case KeyEvent.KEYCODE_A:
			name = "A";
			break;
		case KeyEvent.KEYCODE_Z:
			name = "Z";
			break;
		case KeyEvent.KEYCODE_Y:
			name = "Y";
			break;
		case KeyEvent.KEYCODE_B:
			name = "B";
			break;
		case KeyEvent.KEYCODE_C:
			name = "C";
			break;
		case KeyEvent.KEYCODE_D:
			name = "D";
			break;
		case KeyEvent.KEYCODE_E:
			name = "E";
			break;
		case KeyEvent.KEYCODE_F:
			name = "F";
			break;
		case KeyEvent.KEYCODE_G:
			name = "G";
			break;
		case KeyEvent.KEYCODE_H:
			name = "H";
			break;
		case KeyEvent.KEYCODE_I:
			name = "I";
			break;
		case KeyEvent.KEYCODE_J:
			name = "J";
			break;
		case KeyEvent.KEYCODE_K:
			name = "K";
			break;
		case KeyEvent.KEYCODE_L:
			name = "L";
			break;
		case KeyEvent.KEYCODE_M:
			name = "M";
			break;
		case KeyEvent.KEYCODE_N:
			name = "N";
			break;
		case KeyEvent.KEYCODE_O:
			name = "O";
			break;
		case KeyEvent.KEYCODE_P:
			name = "P";
			break;
		case KeyEvent.KEYCODE_Q:
			name = "Q";
			break;
		case KeyEvent.KEYCODE_R:
			name = "R";
			break;
		case KeyEvent.KEYCODE_T:
			name = "T";
			break;
		case KeyEvent.KEYCODE_U:
			name = "U";
			break;
		case KeyEvent.KEYCODE_V:
			name = "V";
			break;
		case KeyEvent.KEYCODE_W:
			name = "W";
			break;
		case KeyEvent.KEYCODE_X:
			name = "X";
			break;
		case KeyEvent.KEYCODE_COMMA:
			name = ",";
			break;
		case KeyEvent.KEYCODE_PERIOD:
			name = ".";
			break;
		case KeyEvent.KEYCODE_ALT_LEFT:
			name = "Left";
			break;
		case KeyEvent.KEYCODE_ALT_RIGHT:
			name = "Right";
			break;
		case KeyEvent.KEYCODE_SHIFT_LEFT:
			name = "Left Shift";
			break;
		case KeyEvent.KEYCODE_SHIFT_RIGHT:
			name = "Right Shift";
			break;
		case KeyEvent.KEYCODE_TAB:
			name = "Tab";
			break;
		case KeyEvent.KEYCODE_SPACE:
			name = "Space";
			break;
		case KeyEvent.KEYCODE_SYM:
			name = "Symbol";
			break;
		case KeyEvent.KEYCODE_EXPLORER:
			name = "Explorer special function";
			break;
		case KeyEvent.KEYCODE_ENVELOPE:
			name = "Envelope special function";
			break;
		case KeyEvent.KEYCODE_ENTER:
			name = "Enter";
			break;
		case KeyEvent.KEYCODE_DEL:
			name = "Backspace";
			break;
		case KeyEvent.KEYCODE_GRAVE:
			name = "`";
			break;
		case KeyEvent.KEYCODE_MINUS:
			name = "-";
			break;
		case KeyEvent.KEYCODE_EQUALS:
			name = "=";
			break;
		case KeyEvent.KEYCODE_LEFT_BRACKET:
			name = "[";
			break;
		case KeyEvent.KEYCODE_RIGHT_BRACKET:
			name = "]";
			break;
		case KeyEvent.KEYCODE_BACKSLASH:
			name = "\\";
			break;
		case KeyEvent.KEYCODE_SEMICOLON:
			name = ";";
			break;
		case KeyEvent.KEYCODE_APOSTROPHE:
			name = "'";
			break;
		case KeyEvent.KEYCODE_SLASH:
			name = "/";
			break;
		case KeyEvent.KEYCODE_AT:
			name = "@";
			break;
		case KeyEvent.KEYCODE_NUM:
			name = "Number";
			break;
		case KeyEvent.KEYCODE_HEADSETHOOK:
			name = "Headset Hook";
			break;
		case KeyEvent.KEYCODE_FOCUS:
			name = "Camera Focus";
			break;
		case KeyEvent.KEYCODE_PLUS:
			name = "+";
			break;
		case KeyEvent.KEYCODE_MENU:
			name = "Menu";
			break;
		case KeyEvent.KEYCODE_NOTIFICATION:
			name = "Notification";
			break;			
		case KeyEvent.KEYCODE_SEARCH:
			name = "Search";
			break;
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			name = "Play/Pause media";
			break;
		case KeyEvent.KEYCODE_MEDIA_STOP:
			name = "Stop media";
			break;
		case KeyEvent.KEYCODE_MEDIA_NEXT:
			name = "Play Next media";
			break;
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			name = "Play Previous media";
			break;
		case KeyEvent.KEYCODE_MEDIA_REWIND:
			name = "Rewind media";
			break;
		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			name = "Fast Forward media";
			break;
		case KeyEvent.KEYCODE_MUTE:
			name = "Mute";
			break;
		case KeyEvent.KEYCODE_PAGE_UP:
			name = "Page Up";
			break;
		case KeyEvent.KEYCODE_PAGE_DOWN:
			name = "Page Down";
			break;
		case KeyEvent.KEYCODE_PICTSYMBOLS:
			name = "Picture Symbols";
			break;
		case KeyEvent.KEYCODE_SWITCH_CHARSET:
			name = "Switch Charset";
			break;
		case KeyEvent.KEYCODE_BUTTON_X:
			name = "X Button";
			break;
		case KeyEvent.KEYCODE_BUTTON_Y:
			name = "Y Button";
			break;
		case KeyEvent.KEYCODE_BUTTON_Z:
			name = "Z Button";
			break;
		case KeyEvent.KEYCODE_BUTTON_L1:
			name = "L1";
			break;
		case KeyEvent.KEYCODE_BUTTON_R1:
			name = "R1";
			break;
		case KeyEvent.KEYCODE_BUTTON_L2:
			name = "L2";
			break;
		case KeyEvent.KEYCODE_BUTTON_R2:
			name = "R2";
			break;
		case KeyEvent.KEYCODE_BUTTON_THUMBL:
			name = "Left Thumb";
			break;
		case KeyEvent.KEYCODE_BUTTON_THUMBR:
			name = "Right Thumb";
			break;
		case KeyEvent.KEYCODE_BUTTON_START:
			name = "Start";
			break;
		case KeyEvent.KEYCODE_BUTTON_SELECT:
			name = "Select";
			break;
		case KeyEvent.KEYCODE_BUTTON_MODE:
			name = "Mode";
			break;
		case KeyEvent.KEYCODE_ESCAPE:
			name = "Escape";
			break;
		case KeyEvent.KEYCODE_FORWARD_DEL:
			name = "Forward Delete";
			break;
		case KeyEvent.KEYCODE_CTRL_LEFT:
			name = "Left Control";
			break;
		case KeyEvent.KEYCODE_CTRL_RIGHT:
			name = "Right Control";
			break;
		case KeyEvent.KEYCODE_CAPS_LOCK:
			name = "Caps Lock";
			break;
		case KeyEvent.KEYCODE_SCROLL_LOCK:
			name = "Scroll Lock";
			break;
		case KeyEvent.KEYCODE_META_LEFT:
			name = "Left Meta modifier";
			break;			
		case KeyEvent.KEYCODE_META_RIGHT:
			name = "Right Meta modifier";
			break;
		case KeyEvent.KEYCODE_FUNCTION:
			name = "Function modifier";
			break;
		case KeyEvent.KEYCODE_SYSRQ:
			name = "System Request / Print Screen";
			break;
		case KeyEvent.KEYCODE_BREAK:
			name = "Break/Pause";
			break;
		case KeyEvent.KEYCODE_MOVE_HOME:
			name = "Home Movement";
			break;
		case KeyEvent.KEYCODE_MOVE_END:
			name = "End Movement";
			break;			
		case KeyEvent.KEYCODE_INSERT:
			name = "Insert";
			break;			
		case KeyEvent.KEYCODE_FORWARD:
			name = "Forward";
			break;
		case KeyEvent.KEYCODE_MEDIA_PLAY:
			name = "Play media";
			break;
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
			name = "Pause media";
			break;
		case KeyEvent.KEYCODE_MEDIA_CLOSE:
			name = "Close media";
			break;
		case KeyEvent.KEYCODE_MEDIA_EJECT:
			name = "Eject media";
			break;
		case KeyEvent.KEYCODE_MEDIA_RECORD:
			name = "Record media";
			break;
		case KeyEvent.KEYCODE_F1:
			name = "F1";
			break;
		case KeyEvent.KEYCODE_F2:
			name = "F2";
			break;
		case KeyEvent.KEYCODE_F3:
			name = "F3";
			break;
		case KeyEvent.KEYCODE_F4:
			name = "F4";
			break;
		case KeyEvent.KEYCODE_F5:
			name = "F5";
			break;
		case KeyEvent.KEYCODE_F6:
			name = "F6";
			break;
		case KeyEvent.KEYCODE_F7:
			name = "F7";
			break;
		case KeyEvent.KEYCODE_F8:
			name = "F8";
			break;
		case KeyEvent.KEYCODE_F9:
			name = "F9";
			break;
		case KeyEvent.KEYCODE_F10:
			name = "F10";
			break;
		case KeyEvent.KEYCODE_F11:
			name = "F11";
			break;
		case KeyEvent.KEYCODE_F12:
			name = "F12";
			break;
		case KeyEvent.KEYCODE_NUM_LOCK:
			name = "Num Lock";
			break;
		case KeyEvent.KEYCODE_NUMPAD_0:
			name = "Numeric keypad 0";
			break;
		case KeyEvent.KEYCODE_NUMPAD_1:
			name = "Numeric keypad 1";
			break;
		case KeyEvent.KEYCODE_NUMPAD_2:
			name = "Numeric keypad 2";
			break;
		case KeyEvent.KEYCODE_NUMPAD_3:
			name = "Numeric keypad 3";
			break;
		case KeyEvent.KEYCODE_NUMPAD_4:
			name = "Numeric keypad 4";
			break;
		case KeyEvent.KEYCODE_NUMPAD_5:
			name = "Numeric keypad 5";
			break;
		case KeyEvent.KEYCODE_NUMPAD_6:
			name = "Numeric keypad 6";
			break;			
		case KeyEvent.KEYCODE_NUMPAD_7:
			name = "Numeric keypad 7";
			break;			
		case KeyEvent.KEYCODE_NUMPAD_8:
			name = "Numeric keypad 8";
			break;
		case KeyEvent.KEYCODE_NUMPAD_9:
			name = "Numeric keypad 9";
			break;
		case KeyEvent.KEYCODE_NUMPAD_DIVIDE:
			name = "Numeric keypad /";
			break;
		case KeyEvent.KEYCODE_NUMPAD_MULTIPLY:
			name = "Numeric keypad *";
			break;
		case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
			name = "Numeric keypad -";
			break;
		case KeyEvent.KEYCODE_NUMPAD_ADD:
			name = "Numeric keypad +";
			break;
		case KeyEvent.KEYCODE_NUMPAD_DOT:
			name = "Numeric keypad .";
			break;
		case KeyEvent.KEYCODE_NUMPAD_COMMA:
			name = "Numeric keypad ,";
			break;
		case KeyEvent.KEYCODE_NUMPAD_ENTER:
			name = "Numeric keypad Enter";
			break;
		case KeyEvent.KEYCODE_NUMPAD_EQUALS:
			name = "Numeric keypad =";
			break;
		case KeyEvent.KEYCODE_NUMPAD_LEFT_PAREN:
			name = "Numeric keypad (";
			break;
		case KeyEvent.KEYCODE_NUMPAD_RIGHT_PAREN:
			name = "Numeric keypad )";
			break;
		case KeyEvent.KEYCODE_VOLUME_MUTE:
			name = "Volume Mute";
			break;			
		case KeyEvent.KEYCODE_INFO:
			name = "Info";
			break;
		case KeyEvent.KEYCODE_CHANNEL_UP:
			name = "Channel up";
			break;			
		case KeyEvent.KEYCODE_CHANNEL_DOWN:
			name = "Channel down";
			break;
		case KeyEvent.KEYCODE_ZOOM_IN:
			name = "Zoom in";
			break;
		case KeyEvent.KEYCODE_ZOOM_OUT:
			name = "Zoom out";
			break;			
		case KeyEvent.KEYCODE_TV:
			name = "TV";
			break;
		case KeyEvent.KEYCODE_WINDOW:
			name = "Window";
			break;			
		case KeyEvent.KEYCODE_GUIDE:
			name = "Guide";
			break;
		case KeyEvent.KEYCODE_DVR:
			name = "DVR";
			break;			
		case KeyEvent.KEYCODE_BOOKMARK:
			name = "Bookmark";
			break;
		case KeyEvent.KEYCODE_CAPTIONS:
			name = "Toggle captions";
			break;
		case KeyEvent.KEYCODE_SETTINGS:
			name = "Settings";
			break;			
		case KeyEvent.KEYCODE_TV_POWER:
			name = "TV power";
			break;			
		case KeyEvent.KEYCODE_TV_INPUT:
			name = "TV input";
			break;			
		case KeyEvent.KEYCODE_STB_POWER:
			name = "Set-top-box power";
			break;
		case KeyEvent.KEYCODE_STB_INPUT:
			name = "Set-top-box input";
			break;			
		case KeyEvent.KEYCODE_PROG_RED:
			name = "Red";
			break;
		case KeyEvent.KEYCODE_PROG_GREEN:
			name = "Green";
			break;
		case KeyEvent.KEYCODE_PROG_YELLOW:
			name = "Yellow";
			break;
		case KeyEvent.KEYCODE_PROG_BLUE:
			name = "Blue";
			break;
		case KeyEvent.KEYCODE_BUTTON_1:
			name = "Game Pad Button #1";
			break;
		case KeyEvent.KEYCODE_BUTTON_2:
			name = "Game Pad Button #2";
			break;
		case KeyEvent.KEYCODE_BUTTON_3:
			name = "Game Pad Button #3";
			break;
		case KeyEvent.KEYCODE_BUTTON_4:
			name = "Game Pad Button #4";
			break;
		case KeyEvent.KEYCODE_BUTTON_5:
			name = "Game Pad Button #5";
			break;
		case KeyEvent.KEYCODE_BUTTON_6:
			name = "Game Pad Button #6";
			break;
		case KeyEvent.KEYCODE_BUTTON_7:
			name = "Game Pad Button #7";
			break;
		case KeyEvent.KEYCODE_BUTTON_8:
			name = "Game Pad Button #8";
			break;
		case KeyEvent.KEYCODE_BUTTON_9:
			name = "Game Pad Button #9";
			break;
		case KeyEvent.KEYCODE_BUTTON_10:
			name = "Game Pad Button #10";
			break;
		case KeyEvent.KEYCODE_BUTTON_11:
			name = "Game Pad Button #11";
			break;
		case KeyEvent.KEYCODE_BUTTON_12:
			name = "Game Pad Button #12";
			break;
		case KeyEvent.KEYCODE_BUTTON_13:
			name = "Game Pad Button #13";
			break;
		case KeyEvent.KEYCODE_BUTTON_14:
			name = "Game Pad Button #14";
			break;
		case KeyEvent.KEYCODE_BUTTON_15:
			name = "Game Pad Button #15";
			break;
		case KeyEvent.KEYCODE_BUTTON_16:
			name = "Game Pad Button #16";
			break;
		// Any code without a case is shown by number, for example 200 becomes "keycode: 200".
		default:
			name = "keycode: " + keyCode;
			break;
		}
		return name;
    }

    /**
     * SimpleAdapter returns the same map object that mListKeymap holds, so editing mCurrentMap
     * later changes the live row rather than a copy.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	mCurrentMap = (Map<String, String>) parent.getItemAtPosition(position);
		Intent intent = new Intent(this, KeyDetectActivity.class);
		startActivityForResult(intent, REQ_CODE_DETECT);
    }

	/**
	 * A null data Intent changes nothing but still clears mCurrentMap, so a later result cannot
	 * land on the old row.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_CODE_DETECT) {
			if (mCurrentMap != null) {
				if (data != null) {
					int keycode = data.getIntExtra("keycode", 0);
					// Home, Menu and Power are refused and the row keeps its old key; the method
					// returns here before mCurrentMap is reset.
					switch (keycode) {
					case KeyEvent.KEYCODE_HOME:
					case KeyEvent.KEYCODE_MENU:
					case KeyEvent.KEYCODE_POWER:
						return;
					}
					// The row is updated before checkListKeyMap runs, which then skips this row by
					// identity and clears any other row holding the same code.
					mCurrentMap.put(MAP_ELEM_KEYNAME, getKeyName(keycode));
					mCurrentMap.put(MAP_ELEM_KEYCODE, "" + keycode);
					checkListKeyMap(mCurrentMap, keycode);
					mAdapter.notifyDataSetChanged();
				}
				mCurrentMap = null;
			}
		}
	}

	/**
	 * Keeps each key bound to at most one button: every row other than currentMap, compared by
	 * reference, that holds keycode is reset to 0 and labeled "none". For example, if A holds 52
	 * and 52 is then assigned to B, A becomes 0 and B keeps 52.
	 */
	public void checkListKeyMap(Map<String, String> currentMap, int keycode) {
		Map<String, String> tmpMap;
		for (int i = 0; i < mListKeymap.size(); i++) {
			tmpMap = mListKeymap.get(i);
			// remove other linked-buttons if any
			if (tmpMap != currentMap && Integer.parseInt(tmpMap.get(MAP_ELEM_KEYCODE)) == keycode) {
				tmpMap.put(MAP_ELEM_KEYCODE, "0");
				tmpMap.put(MAP_ELEM_KEYNAME, getKeyName(0));
			}
		}
	}

	/**
	 * Dispatches the two buttons wired up in onCreate by view id; any other view id does nothing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonLoadPreset:
			showPresetDialog();
			break;

		case R.id.buttonExtra:
			showExtraDialog();
			break;
		}
	}	

	/**
	 * The item index "which" is passed unchanged to loadPreset, so the order of presetNames must
	 * match PRESET_DEFAULT, PRESET_WIIMOTE and PRESET_GAMETEL.
	 */
	private void showPresetDialog() {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(R.string.button_load_preset);
		dlg.setNegativeButton(R.string.button_cancel, null);
		String presetNames[] = {
				getString(R.string.preset_default),
				getString(R.string.preset_wiimote),
				getString(R.string.preset_gametel)
		};
		dlg.setItems(presetNames, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				loadPreset(which);
				dialog.dismiss();
			}
		});
		dlg.show();
	}
	
	/**
	 * Returns the key code a preset gives a button by checking the preset first and the button
	 * second.
	 */
	private int getPresetCode(int preset, int button) {
		if (preset == PRESET_DEFAULT) {
			switch (button) {
			case EmuVirtualPad.KEY_UP:
				return DEF_KEYCODE_BUTTON_UP;
			case EmuVirtualPad.KEY_DOWN:
				return DEF_KEYCODE_BUTTON_DOWN;
			case EmuVirtualPad.KEY_LEFT:
				return DEF_KEYCODE_BUTTON_LEFT;
			case EmuVirtualPad.KEY_RIGHT:
				return DEF_KEYCODE_BUTTON_RIGHT;
			case EmuVirtualPad.KEY_A:
				return DEF_KEYCODE_BUTTON_A;
			case EmuVirtualPad.KEY_B:
				return DEF_KEYCODE_BUTTON_B;
			case EmuVirtualPad.KEY_START:
				return DEF_KEYCODE_START;
			case EmuVirtualPad.KEY_SELECT:
				return DEF_KEYCODE_SELECT;
			case EmuVirtualPad.KEY_R:
				return DEF_KEYCODE_BUTTON_R;
			case EmuVirtualPad.KEY_L:
				return DEF_KEYCODE_BUTTON_L;
			}
		} else if (preset == PRESET_WIIMOTE) {
			switch (button) {
			case EmuVirtualPad.KEY_UP:
				return WIIMOTE_KEYCODE_BUTTON_UP;
			case EmuVirtualPad.KEY_DOWN:
				return WIIMOTE_KEYCODE_BUTTON_DOWN;
			case EmuVirtualPad.KEY_LEFT:
				return WIIMOTE_KEYCODE_BUTTON_LEFT;
			case EmuVirtualPad.KEY_RIGHT:
				return WIIMOTE_KEYCODE_BUTTON_RIGHT;
			case EmuVirtualPad.KEY_A:
				return WIIMOTE_KEYCODE_BUTTON_A;
			case EmuVirtualPad.KEY_B:
				return WIIMOTE_KEYCODE_BUTTON_B;
			case EmuVirtualPad.KEY_START:
				return WIIMOTE_KEYCODE_START;
			case EmuVirtualPad.KEY_SELECT:
				return WIIMOTE_KEYCODE_SELECT;
			case EmuVirtualPad.KEY_R:
				return WIIMOTE_KEYCODE_BUTTON_R;
			case EmuVirtualPad.KEY_L:
				return WIIMOTE_KEYCODE_BUTTON_L;
			}
		} else if (preset == PRESET_GAMETEL) {
			switch (button) {
			case EmuVirtualPad.KEY_UP:
				return GAMETEL_KEYCODE_BUTTON_UP;
			case EmuVirtualPad.KEY_DOWN:
				return GAMETEL_KEYCODE_BUTTON_DOWN;
			case EmuVirtualPad.KEY_LEFT:
				return GAMETEL_KEYCODE_BUTTON_LEFT;
			case EmuVirtualPad.KEY_RIGHT:
				return GAMETEL_KEYCODE_BUTTON_RIGHT;
			case EmuVirtualPad.KEY_A:
				return GAMETEL_KEYCODE_BUTTON_A;
			case EmuVirtualPad.KEY_B:
				return GAMETEL_KEYCODE_BUTTON_B;
			case EmuVirtualPad.KEY_START:
				return GAMETEL_KEYCODE_START;
			case EmuVirtualPad.KEY_SELECT:
				return GAMETEL_KEYCODE_SELECT;
			case EmuVirtualPad.KEY_R:
				return GAMETEL_KEYCODE_BUTTON_R;
			case EmuVirtualPad.KEY_L:
				return GAMETEL_KEYCODE_BUTTON_L;
			}
		}
		// Second-pad buttons and unknown presets reach this line; KEYCODE_UNKNOWN is 0, so those
		// rows end up unbound and labeled "none".
		return KeyEvent.KEYCODE_UNKNOWN;
	}

	/**
	 * Overwrites every visible row with the preset's code, which unbinds any second-pad rows;
	 * nothing is saved until onDestroy.
	 */
	private void loadPreset(int preset) {
		int button, keycode;
		Map<String, String> tmpMap;
		for (int i = 0; i < mListKeymap.size(); i++) {
			tmpMap = mListKeymap.get(i);
			button = Integer.parseInt(tmpMap.get(MAP_ELEM_CODE));

			keycode = getPresetCode(preset, button);			
			tmpMap.put(MAP_ELEM_KEYNAME, getKeyName(keycode));
			tmpMap.put(MAP_ELEM_KEYCODE, "" + keycode);
		}
		mAdapter.notifyDataSetChanged();		
	}

	/**
	 * Shows three extra actions: the first two open store searches through ACTION_VIEW intents,
	 * and the third opens the system input-method picker; the index of each item selects its case.
	 */
	private void showExtraDialog() {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(R.string.button_extra);
		dlg.setNegativeButton(R.string.button_cancel, null);
		String extraNames[] = {
				getString(R.string.extra_install_wiimote),
				getString(R.string.extra_install_gametel),
				getString(R.string.extra_setinputmethod)
		};
		dlg.setItems(extraNames, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				switch (which) {
				case 0:
					Intent wiiUse = new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://search?q=pname:com.ccpcreations.android.WiiUseAndroid"));
					startActivity(wiiUse);
					break;
				case 1:
					Intent gameTel = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:com.fructel.gametel"));
					startActivity(gameTel);
					break;
				case 2:
					InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					im.showInputMethodPicker();
					break;
				}
				dlg.dismiss();
			}
		});
		dlg.show();
	}

	/**
	 * Inflates the edit and clear items for the row that was long-pressed; onContextItemSelected
	 * handles the choice.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.keymap_ctx, menu);
	}

	/**
	 * info.position can index mListKeymap directly because the adapter shows that list in the same
	 * order.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		// Same path as onItemClick: park the row, then let onActivityResult apply the detected
		// key.
		case R.id.menu_keymap_edit:
			mCurrentMap = mListKeymap.get(info.position);
			Intent intent = new Intent(this, KeyDetectActivity.class);
			startActivityForResult(intent, REQ_CODE_DETECT);
			break;

		// Clearing sets the row to 0 right away without starting detection; no duplicate check is
		// needed because nothing is bound.
		case R.id.menu_keymap_clear:
			mCurrentMap = mListKeymap.get(info.position);
			mCurrentMap.put(MAP_ELEM_KEYNAME, getKeyName(0));
			mCurrentMap.put(MAP_ELEM_KEYCODE, "0");
			mAdapter.notifyDataSetChanged();
			break;
		}

		return super.onContextItemSelected(item);
	}
}
