/*
 * Builds a fixed list of StateItem rows in onCreate, one per save-state path that SaveFileName
 * gives for the ROM, and shows them through StateAdapter. The adapter and the click handler index
 * the same mItems list, and it does not change after onCreate, so a list position is the item
 * index. isChoosable is the one rule shared by the adapter's enabled flags, the row view and
 * onItemClick. Each row's date and thumbnail are read once, when the list is built, not each time
 * the row is drawn.
 */
package com.dormevex.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.johngba.R;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The save states of the ROM given by "path". With "save" set it lists slots 0-9 to save to;
 * otherwise it lists the same slots, then the previous auto state (id -1) and the undo state
 * (id -2), and an empty one can't be chosen. The chosen entry is answered with RESULT_OK,
 * "state_name" and "state_id"; Back leaves the result at RESULT_CANCELED.
 */
public class StateListActivity extends Activity implements AdapterView.OnItemClickListener {
	public static final String INTENT_SAVE = "save";
	public static final String INTENT_PATH = "path";
	public static final String INTENT_STATE_NAME = "state_name";
	public static final String INTENT_STATE_ID = "state_id";

	/**
	 * Slot titles in display order; the array index is also the slot number passed to SaveFileName
	 * and returned as state_id, so the ten entries give ids 0 to 9.
	 */
	private static final int[] SLOT_NAMES = {
		R.string.title_state_slot1, R.string.title_state_slot2, R.string.title_state_slot3,
		R.string.title_state_slot4, R.string.title_state_slot5, R.string.title_state_slot6,
		R.string.title_state_slot7, R.string.title_state_slot8, R.string.title_state_slot9,
		R.string.title_state_slot10
	};

	/**
	 * One row: mName is both the shown title and the returned state_name, mId is 0-9, -1 or -2,
	 * and mBitmap stays null when there is no state file.
	 */
	private static class StateItem {
		String mName;
		int mId;
		/** When the state file was written; 0 when there is none. */
		long mDate;
		Bitmap mBitmap;
	}

	/**
	 * Filled only in onCreate, in display order, so ListView positions index straight into it.
	 */
	private ArrayList<StateItem> mItems = new ArrayList<StateItem>();
	private boolean mSaveMode;
	private DateFormat mDateFormat;
	private DateFormat mTimeFormat;

	private class StateAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		private StateAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return mItems.size();
		}

		public Object getItem(int position) {
			return mItems.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Lets the ListView skip per-row checks; only in save mode is every row choosable, because
		 * in load mode empty rows are disabled.
		 */
		@Override
		public boolean areAllItemsEnabled() {
			return mSaveMode;
		}

		@Override
		public boolean isEnabled(int position) {
			return isChoosable(mItems.get(position));
		}

		/**
		 * Every field is set on each call, so a recycled convertView never keeps an earlier item's
		 * text, picture or enabled look.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = convertView == null ?
				mInflater.inflate(R.layout.state_list_item, parent, false) : convertView;
			StateItem item = mItems.get(position);

			((TextView) itemView.findViewById(R.id.textView_state_name)).setText(item.mName);
			// A row with no state file (mDate 0) shows the empty message; otherwise the medium
			// date and the time are joined by one space.
			String date = getString(R.string.msg_state_empty);
			if (item.mDate != 0) {
				Date d = new Date(item.mDate);
				date = mDateFormat.format(d) + " " + mTimeFormat.format(d);
			}
			((TextView) itemView.findViewById(R.id.textView_state_date)).setText(date);
			((ImageView) itemView.findViewById(R.id.imageView_state)).setImageBitmap(item.mBitmap);
			// Greys the row out to match what isEnabled reports for it.
			itemView.setEnabled(isChoosable(item));

			return itemView;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.state_list);

		// With the extra absent the screen is in load mode.
		mSaveMode = getIntent().getBooleanExtra(INTENT_SAVE, false);
		String romPath = getIntent().getStringExtra(INTENT_PATH);
		setTitle(mSaveMode ? R.string.menu_main_save_state : R.string.menu_main_load_state);
		mDateFormat = android.text.format.DateFormat.getMediumDateFormat(this);
		mTimeFormat = android.text.format.DateFormat.getTimeFormat(this);

		for (int i = 0; i < SLOT_NAMES.length; i++) {
			addItem(getString(SLOT_NAMES[i]), i, SaveFileName.getSaveStatePath(romPath, i),
					SaveFileName.getSaveStateBitmapPath(romPath, i));
		}
		// The prev auto and undo states are offered only for loading, so a save list has exactly
		// ten rows.
		if (!mSaveMode) {
			addItem(getString(R.string.title_state_prev_auto), -1,
					SaveFileName.getPrevAutoSaveStatePath(romPath),
					SaveFileName.getPrevAutoSaveBitmapPath(romPath));
			addItem(getString(R.string.title_state_undo), -2,
					SaveFileName.getUndoSaveStatePath(this, romPath),
					SaveFileName.getUndoSaveStateBitmapPath(this, romPath));
		}

		ListView listView = (ListView) findViewById(R.id.listView_state);
		listView.setAdapter(new StateAdapter(this));
		listView.setOnItemClickListener(this);
	}

	/**
	 * The date and thumbnail are read only when the state file is a regular file; a missing state
	 * leaves mDate 0, which is what makes the row empty and unchoosable when loading. A state
	 * whose thumbnail can't be decoded still counts, with a null bitmap.
	 */
	private void addItem(String name, int id, String statePath, String bitmapPath) {
		StateItem item = new StateItem();
		item.mName = name;
		item.mId = id;
		File stateFile = new File(statePath);
		if (stateFile.isFile()) {
			item.mDate = stateFile.lastModified();
			item.mBitmap = BitmapFactory.decodeFile(bitmapPath);
		}
		mItems.add(item);
	}

	/**
	 * Saving may target an empty slot, since it writes the file; loading needs a state file to
	 * exist.
	 */
	private boolean isChoosable(StateItem item) {
		return mSaveMode || item.mDate != 0;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		StateItem item = mItems.get(position);
		// Repeats the adapter's check, so a click that reaches a disabled row returns no result.
		if (!isChoosable(item)) {
			return;
		}

		Intent intent = new Intent();
		intent.putExtra(INTENT_STATE_NAME, item.mName);
		intent.putExtra(INTENT_STATE_ID, item.mId);
		// This is the only place RESULT_OK is set; the caller reads state_id to tell slots 0-9
		// from -1 and -2.
		setResult(RESULT_OK, intent);
		finish();
	}
}
