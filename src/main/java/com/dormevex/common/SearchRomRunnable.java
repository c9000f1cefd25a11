package com.dormevex.common;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.util.ArrayList;

/**
 * Walks the folder tree under the ROM root and adds every .gba and .zip file to the given list.
 * The handler hears of each folder entered and each ROM found, and of the end of the search.
 */
public class SearchRomRunnable implements Runnable {
	public volatile boolean mCancel = false;
	public volatile String mSearchPath = "";

	private final Context mContext;
	private final String mRootDir;
	private final Handler mHandler;
	private final ArrayList<String> mRomPathList;

	public SearchRomRunnable(Context context, String rootDir, Handler handler,
			ArrayList<String> romPathList) {
		mContext = context;
		mRootDir = rootDir;
		mHandler = handler;
		mRomPathList = romPathList;
	}

	@Override
	public void run() {
		if (mRootDir != null) {
			search(new File(mRootDir));
		}
		mHandler.sendEmptyMessage(RomListActivity.HANDLER_ID_SEARCH_ROM_FINISHED);
	}

	private void search(File dir) {
		mSearchPath = dir.getPath();
		mHandler.sendEmptyMessage(RomListActivity.HANDLER_ID_UPDATE_SEARCH_PATH);
		File[] files = EmuEnvironment.listFiles(mContext, dir, null);
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (mCancel) {
				return;
			}
			if (file.isDirectory()) {
				search(file);
			} else if (isRomFile(file.getName())) {
				synchronized (mRomPathList) {
					mRomPathList.add(file.getPath());
				}
				mHandler.sendEmptyMessage(RomListActivity.HANDLER_ID_UPDATE_COUNT);
			}
		}
	}

	private static boolean isRomFile(String name) {
		String lower = name.toLowerCase();
		return lower.endsWith(".gba") || lower.endsWith(".zip");
	}
}
