package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevex.johngba.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows where save files live (beside each ROM, or the app's folders of SaveFileName) and
 * switches between the two, moving the save files of every listed ROM.
 */
public class SaveDataManageActivity extends Activity implements View.OnClickListener {

	private TextView mPlaceText;
	private Button mSwitchButton;

	/**
	 * Tells where save files are kept now. Shown once, when the first run stores the setting.
	 */
	public static void showKitkatUpdateNoticeDlg(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.title_notice);
		builder.setMessage(getPlaceText(context) + "\n"
				+ context.getString(R.string.msg_savedata_notice_change));
		builder.setPositiveButton(R.string.button_ok, null);
		builder.show();
	}

	private static String getPlaceText(Context context) {
		if (!SaveFileName.isRedirectDir()) {
			return context.getString(R.string.msg_savedata_place_rom);
		}
		return String.format(context.getString(R.string.format_savedata_place_app),
				new File(SaveFileName.getDir(SaveFileName.DIR_SAVE)).getParent());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_save_data_manage);
		setContentView(R.layout.save_data_manage);
		SaveFileName.init(this);
		mPlaceText = (TextView) findViewById(R.id.textSaveDataPlace);
		mSwitchButton = (Button) findViewById(R.id.buttonSaveDataSwitch);
		mSwitchButton.setOnClickListener(this);
		updateViews();
	}

	private void updateViews() {
		mPlaceText.setText(getPlaceText(this));
		mSwitchButton.setText(SaveFileName.isRedirectDir() ? R.string.button_savedata_to_rom
				: R.string.button_savedata_to_app);
	}

	@Override
	public void onClick(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(mSwitchButton.getText());
		builder.setMessage(R.string.msg_savedata_confirm);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int count = moveSaveFiles(!SaveFileName.isRedirectDir());
				updateViews();
				Toast.makeText(SaveDataManageActivity.this,
						String.format(getString(R.string.format_savedata_moved), count),
						Toast.LENGTH_SHORT).show();
			}
		});
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.show();
	}

	/**
	 * Moves each listed ROM's save files from the places of the current setting to those of
	 * redirectDir, keeping any file already at the new place, then stores the new setting.
	 * Returns how many files moved.
	 */
	private int moveSaveFiles(boolean redirectDir) {
		boolean oldRedirectDir = SaveFileName.isRedirectDir();
		if (redirectDir) SaveFileName.makeDirs();
		int count = 0;
		ArrayList<String> romPathList = RomListActivity.getRomPathList(
				PreferenceManager.getDefaultSharedPreferences(this));
		for (String romPath : romPathList) {
			ArrayList<String> oldList = SaveFileName.createSaveFileList(romPath, oldRedirectDir);
			ArrayList<String> newList = SaveFileName.createSaveFileList(romPath, redirectDir);
			for (int i = 0; i < oldList.size(); i++) {
				if (oldList.get(i) == null || newList.get(i) == null) continue;
				File src = new File(oldList.get(i));
				File dst = new File(newList.get(i));
				if (!src.exists() || dst.exists()) continue;
				if (DataImporter.copyFile(src, dst)) {
					src.delete();
					count++;
				} else {
					dst.delete();
				}
			}
		}
		SaveFileName.setRedirectDir(this, redirectDir);
		return count;
	}
}
