/*
 * Shows and edits the cheat list of one ROM, which onCreate reads from the cheat file into
 * mCheats. The adapter draws its rows straight from mCheats, and the click handlers and dialog
 * buttons change that same list in place. Every change then goes through onListChanged, which
 * rewrites the whole file from the list and only afterwards refreshes the rows.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevex.johngba.R;

import java.util.ArrayList;

/**
 * The cheats of the ROM given by "path". Tapping a cheat turns it on or off, a long press offers
 * to delete it, and the button adds one. The cheat file is written on every change; the
 * emulation screen hands the codes to the engine again when it resumes.
 */
public class CheatListActivity
	extends Activity
	implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		View.OnClickListener
{
	/**
	 * The extra holds the ROM's path, not the cheat file's; onCreate derives the cheat file path
	 * from it.
	 */
	public static final String INTENT_PATH = "path";

	private String mCheatFilePath;
	/**
	 * Owned by this activity and shared with the adapter; its order is the row order and the line
	 * order written to the file.
	 */
	private ArrayList<EmuCheat.Cheat> mCheats;
	private CheatAdapter mAdapter;

	private class CheatAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		private CheatAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return mCheats.size();
		}

		public Object getItem(int position) {
			return mCheats.get(position);
		}

		public long getItemId(int position) {
			// The id is the position, so after a delete every later row gets a new id.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused and all three of its fields are overwritten, so no stale
			// values remain.
			View itemView = convertView == null ?
				mInflater.inflate(R.layout.cheat_list_item, parent, false) : convertView;
			EmuCheat.Cheat cheat = mCheats.get(position);

			((CheckBox) itemView.findViewById(R.id.checkBox_cheat)).setChecked(cheat.mEnabled);
			((TextView) itemView.findViewById(R.id.textView_cheat_name)).setText(cheat.mName);
			((TextView) itemView.findViewById(R.id.textView_cheat_code)).setText(cheat.mCode);

			return itemView;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cheat_list);
		setTitle(R.string.menu_main_cheat);

		// When there is no cheat file yet, the list starts empty and the first change creates the
		// file.
		mCheatFilePath = SaveFileName.getCheatFilePath(getIntent().getStringExtra(INTENT_PATH));
		mCheats = EmuCheat.readCheatFile(mCheatFilePath);

		mAdapter = new CheatAdapter(this);
		ListView listView = (ListView) findViewById(R.id.listView_cheat);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		findViewById(R.id.buttonAddCheat).setOnClickListener(this);
	}

	public void onClick(View v) {
		showAddDialog();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		EmuCheat.Cheat cheat = mCheats.get(position);
		// Only the list and the file change here; nothing is sent to the engine from this screen.
		cheat.mEnabled = !cheat.mEnabled;
		onListChanged();
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(mCheats.get(position).mName);
		builder.setMessage(R.string.msg_cheat_delete);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The position is the one captured when the long press happened; removing it
				// shifts every later cheat up by one.
				mCheats.remove(position);
				onListChanged();
			}
		});
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.show();
		// Returning true consumes the long press, so the same touch does not also toggle the cheat
		// through onItemClick.
		return true;
	}

	/**
	 * A cheat without a name is named by its code; one without a code is refused.
	 */
	private void showAddDialog() {
		final View view = getLayoutInflater().inflate(R.layout.cheat_add, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_cheat_add);
		builder.setView(view);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String name = ((EditText) view.findViewById(R.id.editText_cheat_name))
						.getText().toString().trim();
				String code = ((EditText) view.findViewById(R.id.editText_cheat_code))
						.getText().toString().trim();
				// The code is trimmed first, so a code of only spaces counts as empty; the dialog
				// still closes and nothing is added.
				if (code.length() == 0) {
					Toast.makeText(CheatListActivity.this, R.string.msg_cheat_empty_code,
							Toast.LENGTH_SHORT).show();
					return;
				}
				// A new cheat is appended at the end and starts enabled, e.g. name "" and code
				// "ABCD" gives the row "ABCD / ABCD".
				mCheats.add(new EmuCheat.Cheat(name.length() == 0 ? code : name, code, true));
				onListChanged();
			}
		});
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.show();
	}

	private void onListChanged() {
		// On a failed write the list in memory keeps the change and is still shown, so the screen
		// and the file can differ until the next successful write.
		if (!EmuCheat.writeCheatFile(mCheatFilePath, mCheats)) {
			Toast.makeText(this, R.string.msg_cheat_error_write, Toast.LENGTH_SHORT).show();
		}
		mAdapter.notifyDataSetChanged();
	}
}
