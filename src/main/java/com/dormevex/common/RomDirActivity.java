/*
 * Lets the user pick a directory by browsing the device's storage, returning the chosen path to
 * the calling activity. It opens at the path passed as an intent extra, or at the external storage
 * root, and lists only the subdirectories of the current folder. Tapping an entry moves into that
 * folder, and the back button moves to its parent. Both moves end in searchDir, which refills
 * mFileArray, a list the adapter reads directly, and then refreshes the path label and the back
 * button. The two select buttons finish the activity with RESULT_OK and the chosen path under
 * INTENT_RESULT_PATH.
 */
package com.dormevex.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.johngba.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RomDirActivity
	extends Activity
	implements AdapterView.OnItemClickListener, View.OnClickListener
{
	/**
	 * Intent extra read in onCreate; when it is null or empty, browsing starts at the external
	 * storage root.
	 */
	public static final String INTENT_START_PATH = "StartPath";
	/**
	 * Result extra key that selectFinish fills with the chosen directory path.
	 */
	public static final String INTENT_RESULT_PATH = "ResultPath";

	/**
	 * Bare names, not full paths, of the subdirectories of mCurrentPath; the adapter reads this
	 * list live, so each change must be followed by notifyDataSetChanged.
	 */
	ArrayList<String> mFileArray = null;

	private RomDirAdapter mAdapter;
	private FileNameComparator mComparator;
	private ListView mListView;
	private ImageButton mButtonBack;
	private Button mButtonSelectHere;
	private Button mButtonDefault;
	private TextView mTextPath;
	private File mCurrentPath;

	/**
	 * Orders names ignoring case, so "b", "A", "C" sort as "A", "b", "C".
	 */
	private class FileNameComparator implements Comparator<String> {
		public int compare(String str0, String str1) {
			return str0.compareToIgnoreCase(str1);
		}
	}

	private class RomDirAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		private RomDirAdapter(Context context) {
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return mFileArray.size();
		}

		public Object getItem(int position) {
			return mFileArray.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses a recycled row when the list hands one in, and only inflates a new row otherwise.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = convertView == null ?
				mInflater.inflate(R.layout.romdir_item, null) : convertView;

			TextView title = (TextView)itemView.findViewById(R.id.textView_dir_name);
			title.setText(mFileArray.get(position));

			return itemView;
		}
	}

	/**
	 * Single refresh point: rebuilds the folder list for mCurrentPath and then syncs the label,
	 * back button, adapter and scroll position.
	 */
	private void searchDir() {
		mFileArray.clear();

		try {
			File[] dir = EmuEnvironment.listFiles(this, mCurrentPath, null);
			// A null listing is handled like any other failure: the catch leaves the list empty,
			// but the label and buttons below are still updated.
			if (dir == null) {
				throw new Exception();
			}

			for (int i = 0; i < dir.length; ++i){
				String fileName = dir[i].getName();
				if (dir[i].isDirectory()) {
					mFileArray.add(fileName);
				}
			}
			Collections.sort(mFileArray, mComparator);
		} catch (Exception e) {
		}

		mTextPath.setText(mCurrentPath.getPath());

		// At a root such as "/", getParent() is null, so Back is disabled there.
		mButtonBack.setEnabled(mCurrentPath.getParent() != null);

		mAdapter.notifyDataSetChanged();

		// Jumps to the top, so a new folder's list is not shown scrolled to the old offset.
		mListView.setSelection(0);
	}

	private void selectFinish(String result) {
		Intent intent = new Intent();
		intent.putExtra(INTENT_RESULT_PATH, result);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	private void selectParentDir() {
		File parent = mCurrentPath.getParentFile();
		if (parent == null){
			return;
		}
		mCurrentPath = parent;
		searchDir();
	}

	public void onClick(View v) {
		int id = v.getId();
		switch (id){
		case R.id.buttonBack:
			selectParentDir();
			break;
		case R.id.buttonSelectHere:
			// The label always holds mCurrentPath.getPath(), which searchDir set, so this returns
			// the folder currently shown.
			selectFinish(mTextPath.getText().toString());
			break;
		case R.id.buttonDefault:
			selectFinish(EmuEnvironment.getDefaultRomDir());
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.romdir);

		// The list and adapter must exist before searchDir runs, because getCount reads
		// mFileArray.
		mFileArray = new ArrayList<String>();
		mAdapter = new RomDirAdapter(this);
		mComparator = new FileNameComparator();

		Intent intent = getIntent();
		String startPath = intent.getStringExtra(INTENT_START_PATH);
		if (startPath == null || startPath.length() == 0) {
			mCurrentPath = Environment.getExternalStorageDirectory();
		} else {
			mCurrentPath = new File(startPath);
		}

		mButtonBack = (ImageButton)findViewById(R.id.buttonBack);
		mButtonSelectHere = (Button)findViewById(R.id.buttonSelectHere);
		mButtonDefault = (Button)findViewById(R.id.buttonDefault);
		mTextPath = (TextView)findViewById(R.id.textView_path);
		mListView = (ListView)findViewById(R.id.listView_dir);

		mButtonBack.setOnClickListener(this);
		mButtonSelectHere.setOnClickListener(this);
		mButtonDefault.setOnClickListener(this);

		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		// Runs last, because searchDir writes to the views found above.
		searchDir();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String dirName = (String)parent.getItemAtPosition(position);
		// Builds the child path from the tapped name, e.g. "/sdcard" with "roms" gives
		// "/sdcard/roms".
		mCurrentPath = new File(mCurrentPath.getPath() + File.separator + dirName);
		searchDir();
	}
}
