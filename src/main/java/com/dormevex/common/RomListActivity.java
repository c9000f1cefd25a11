/*
 * Shows the stored game files in a list or grid, keeps that list sorted and saved in the default
 * SharedPreferences, and launches MainActivity for the chosen entry. The paths live in numbered
 * keys (RomList_Path0, RomList_Path1, and so on). A search writes them through savePreferences,
 * and loadRomPathPreferences reads them into mRomInfo, which the adapter reads on every call. A
 * search runs SearchRomRunnable on its own thread, and its mHandler messages refresh the progress
 * dialog and finally call onSearchRomFilesFinish on the UI thread. startGame sets mBusy and
 * onActivityResult clears it, while mLastPosition tracks the last started row across sorts.
 */
package com.dormevex.common;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevex.engine.EmuEngine;
import com.dormevex.johngba.MainActivity;
import com.dormevex.johngba.R;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;

public class RomListActivity extends Activity implements
		AdapterView.OnItemClickListener {

	/**
	 * Adapter shared by the ListView and the GridView. It keeps no data of its own and reads
	 * mRomInfo on every call, so any change to mRomInfo must be followed by notifyDataSetChanged.
	 * The section methods delegate to the mRomInfo indexer, which the delete, hide and rename
	 * paths rebuild after removing or renaming items.
	 */
	public class RomListAdapter extends BaseAdapter implements SectionIndexer {
		private LayoutInflater mInflater;

		public RomListAdapter(Context context) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mRomInfo.getItemCount();
		}

		@Override
		public Object getItem(int position) {
			return mRomInfo.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the position itself, so an item's id changes whenever the list is
			// re-sorted.
			return position;
		}

		@Override
		public int getPositionForSection(int section) {
			return mRomInfo.getIndexer().getPositionForSection(section);
		}

		@Override
		public int getSectionForPosition(int position) {
			return mRomInfo.getIndexer().getSectionForPosition(position);
		}

		@Override
		public Object[] getSections() {
			return mRomInfo.getIndexer().getSections();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Both grid sizes use romlist_item2 and only list mode uses romlist_item. A
			// convertView is reused without checking its layout; switchListView detaches and
			// reattaches the adapter when the view type changes, so recycled rows come from the
			// current layout.
			final int layoutId = (mViewType != VIEW_TYPE_LIST) ? R.layout.romlist_item2
					: R.layout.romlist_item;
			View view = (convertView == null) ? mInflater.inflate(layoutId,
					null) : convertView;
			RomInfo.Item item = mRomInfo.getItem(position);

			TextView textView = (TextView) view
					.findViewById(R.id.textView_romitem_name);
			// List mode keeps the layout's own text size, while the grids force 9sp (small) or
			// 12sp (large).
			switch (mViewType) {
			case VIEW_TYPE_GRID_SMALL:
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SMALL);
				break;
			case VIEW_TYPE_GRID_LARGE:
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_LARGE);
				break;
			}
			textView.setText(item.name);

			textView = (TextView) view
					.findViewById(R.id.textView_romitem_subinfo);
			// The sub-info and rating views are null-checked because a layout may not contain
			// them. The text combines formatLastPlayed and formatFileSize through one format
			// string.
			if (textView != null) {
				textView.setText(String.format(
						getString(R.string.format_romlist_sub_info),
						formatLastPlayed(item.lastPlayedDay, item.lastPlayed),
						formatFileSize(item.size)));
			}

			RatingBar ratingBar = (RatingBar) view
					.findViewById(R.id.ratingBar_romitem);
			if (ratingBar != null) {
				// For example, a game last played 10 days ago gets 2 stars, shown as a 2-star bar
				// that is fully filled. A result of 0 hides the bar.
				int stars = getStarCount(item.lastPlayedDay);
				if (stars == 0) {
					ratingBar.setVisibility(View.GONE);
				} else {
					ratingBar.setVisibility(View.VISIBLE);
					ratingBar.setNumStars(stars);
					ratingBar.setRating(stars);
				}
			}

			ImageView imageView = (ImageView) view
					.findViewById(R.id.imageView_romitem_image);
			// mBitmapCache is only created on API 12 and later (see initRomList), so older devices
			// hide the thumbnail area completely.
			if (mBitmapCache == null) {
				view.findViewById(R.id.layout_romitem_image).setVisibility(
						View.GONE);
				imageView.setVisibility(View.GONE);
			} else {
				// The thumbnail is the game's auto-save bitmap. On a cache miss the blank bitmap
				// is shown at once, and a BitmapLoadTask later replaces it with the real image or
				// the default icon.
				String path = SaveFileName
						.getAutoSaveBitmapPath(item.path);
				Bitmap bitmap = mBitmapCache.getCachedBitmap(path);
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				} else {
					BitmapLoadTask task = new BitmapLoadTask(path, imageView,
							mBitmapCache, mDefBitmap);
					task.execute();
					imageView.setImageBitmap(mBlankBitmap);
				}
				// The tag records which path this possibly recycled ImageView now shows;
				// BitmapLoadTask compares against it before drawing.
				imageView.setTag(path);
				imageView.setVisibility(View.VISIBLE);
			}

			return view;
		}
	}

	/**
	 * Loads one thumbnail through the shared cache on a background thread. It then posts the image
	 * to the ImageView only if the view's tag still equals the requested path, so a view recycled
	 * for another row keeps its new content. A null result is replaced by mDefBitmap.
	 */
	public class BitmapLoadTask extends AsyncTask<Void, Void, Bitmap> {
		private String mPath;
		private ImageView mImageView;
		private BitmapCache mBitmapCache;
		private Bitmap mDefBitmap;

		public BitmapLoadTask(String path, ImageView imageView,
				BitmapCache bitmapCache, Bitmap defBitmap) {
			mPath = path;
			mImageView = imageView;
			mBitmapCache = bitmapCache;
			mDefBitmap = defBitmap;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			return mBitmapCache.getBitmap(mPath);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			String tag = (String) mImageView.getTag();
			if (!tag.equals(mPath))
				return;
			mImageView.setImageBitmap(bitmap != null ? bitmap : mDefBitmap);
		}
	}

	/**
	 * Keys in the default SharedPreferences. PREF_PATH is a prefix: entries are stored under
	 * RomList_Path0, RomList_Path1, and so on, up to the first missing key. A removed or hidden
	 * entry is overwritten with PATH_EMPTY rather than deleted, so the later indices stay
	 * reachable.
	 */
	private static final String PREF_CREATEMAINSHORTCUT = "RomList_CreateMainShortcut";
	private static final String PREF_ROMROOTDIR = "RomList_RomRootDir";
	public static final String PREF_PATH = "RomList_Path";
	private static final String PREF_SEARCH = "RomList_Search";
	private static final String PREF_SEARCH6 = "RomList_Search6";
	private static final String PREF_LASTPOSITION = "RomList_LastPosition";
	private static final String PREF_SUCCESSORAPPMSG = "RomList_SuccessorAppMessage";
	private static final String PREF_SORTTYPE = "RomList_SortType";
	private static final String PREF_SORTREVERSE = "RomList_SortReverse";
	private static final String PREF_HIDEDUPLICATEFILES = "RomList_HideDuplicateFiles";
	private static final String PREF_SHOWGRID = "RomList_ShowGrid";
	private static final String PREF_VIEWTYPE = "RomList_ViewType";
	/**
	 * Marker for a removed slot in the numbered path list. Readers skip it, while an empty string
	 * (a missing key) ends the list.
	 */
	public static final String PATH_EMPTY = "/";
	/**
	 * Request codes for requestPermissions. onRequestPermissionsResult uses them to choose between
	 * starting a search and only reloading after a grant.
	 */
	private static final int REQUEST_PERMISSION_CODE_SEARCHROM = 1;
	private static final int REQUEST_PERMISSION_CODE_UPDATELIST = 2;
	/**
	 * Column counts for a screen whose shorter side is its width. setGridColumnNum scales them to
	 * the grid's actual width.
	 */
	private static final int GRID_COLUMN_LARGE_PORT = 2;
	private static final int GRID_COLUMN_SMALL_PORT = 3;
	/**
	 * These values also index the choices in onViewType and are stored under PREF_VIEWTYPE.
	 */
	private static final int VIEW_TYPE_LIST = 0;
	private static final int VIEW_TYPE_GRID_SMALL = 1;
	private static final int VIEW_TYPE_GRID_LARGE = 2;
	private static final float TEXT_SIZE_SMALL = 9.0f;
	private static final float TEXT_SIZE_LARGE = 12.0f;
	/**
	 * Set once a launch in startGame passes its checks, and cleared when the emulator or sync
	 * result arrives. It is saved in onSaveInstanceState, so a second tap during a launch is
	 * ignored even across recreation.
	 */
	private boolean mBusy = false;
	private Bitmap mDefBitmap = null;
	private Bitmap mBlankBitmap = null;
	private RomListAdapter mAdapter = null;
	/**
	 * The thread, runnable, result list and progress dialog exist only while a search runs.
	 * startSearchRomFiles creates them and onSearchRomFilesFinish nulls them, so a non-null
	 * mThread means a search is in progress.
	 */
	private Thread mThread = null;
	private SearchRomRunnable mRunnable = null;
	private ArrayList<String> mRomPathList = null;
	private ProgressDialog mProgressDlg = null;
	/**
	 * Index in mRomInfo of the last started item. sortRomList finds it again after each sort and
	 * stores it under PREF_LASTPOSITION.
	 */
	private int mLastPosition = 0;
	private BitmapCache mBitmapCache = null;
	private DateFormat mDateFormat = null;
	private RomInfo mRomInfo = new RomInfo();
	private boolean mAutoLoadState = false;
	private int mViewType = VIEW_TYPE_LIST;
	private int mSortType = 0;
	private boolean mSortReverse = true;
	boolean mHideDuplicateFiles = true;
	private ListView mListView = null;
	private GridView mGridView = null;
	/**
	 * Stays -1 until setGridColumnNum has measured the grid.
	 */
	private int mGridColumns = -1;
	private TextView mTextViewListInfo = null;
	/**
	 * lastPlayed value meaning no play time has been recorded; formatLastPlayed checks for it.
	 */
	public static final long INVALID_TIME = -1L;
	// handler message ids
	protected static final int HANDLER_ID_SEARCH_ROM_FINISHED = 1;
	protected static final int HANDLER_ID_UPDATE_SEARCH_PATH = 2;
	protected static final int HANDLER_ID_UPDATE_COUNT = 3;
	/**
	 * Created on the UI thread, so messages sent by the search thread are handled there. Both
	 * progress ids only refresh the dialog text.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_ID_SEARCH_ROM_FINISHED:
				onSearchRomFilesFinish();
				break;
			case HANDLER_ID_UPDATE_SEARCH_PATH:
			case HANDLER_ID_UPDATE_COUNT:
				updateProgressMessage();
				break;
			}
		}
	};
	private String mRomRootDir;

	/**
	 * onActivityResult dispatches on these codes and also on the literal codes 1001 and 1003 used
	 * by DbxConnect activities.
	 */
	private static final int REQ_CODE_EMUACTIVITY = 3;
	private static final int REQ_CODE_ROMDIR = 1;

	private static final int REQ_CODE_SAVE_DATA_MANAGE = 2;

	/**
	 * Before Android 6 the storage permission is granted at install, so the check passes without
	 * asking.
	 */
	private boolean checkStoragePermission() {
		if (!EmuEnvironment.isMarshmallowOrLater()) {
			return true;
		}
		return checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * The auto-save step also refreshes the item, re-sorts the list and redraws it; the other
	 * three steps only remove files.
	 */
	private void deleteAllDataFile(RomInfo.Item item) {
		deleteAutoSaveState(item);
		deleteSaveFile(item);
		deleteSaveState(item);
		deleteCheatFile(item);
	}

	/**
	 * After the files are removed, item.update() refreshes the item, and sortRomList places it
	 * again, since a last-played sort may move it. The cached thumbnail is dropped only if its
	 * file existed.
	 */
	private void deleteAutoSaveState(RomInfo.Item item) {
		File delFile = new File(SaveFileName.getAutoSaveStatePath(item.path));
		if (delFile.exists()) {
			delFile.delete();
		}
		String bitmapPath = SaveFileName.getAutoSaveBitmapPath(item.path);
		delFile = new File(bitmapPath);
		if (delFile.exists()) {
			delFile.delete();
			if (mBitmapCache != null) {
				mBitmapCache.remove(bitmapPath);
			}
		}
		item.update();
		sortRomList(item);
		mAdapter.notifyDataSetChanged();
	}

	private void deleteCheatFile(RomInfo.Item item) {
		File delFile = new File(SaveFileName.getCheatFilePath(item.path));
		if (delFile.exists()) {
			delFile.delete();
		}
	}

	/**
	 * The preference slot is overwritten with PATH_EMPTY, not removed. When the last item goes,
	 * the search flag is cleared so the next onResume starts a new search.
	 */
	private void deleteRomFile(RomInfo.Item item) {
		File delFile = new File(item.path);
		if (delFile.exists()) {
			delFile.delete();
		}
		replacePreferencesPath(item.path, PATH_EMPTY);
		mRomInfo.removeItem(item);
		mRomInfo.buildSectionIndex();
		mAdapter.notifyDataSetChanged();
		if (mRomInfo.getItemCount() == 0) {
			setSearchFlag(this, false);
		}
	}

	/**
	 * Data files are deleted while the item is still in mRomInfo, because deleteAutoSaveState
	 * re-sorts the list and selects the item. deleteRomFile then removes it.
	 */
	private void deleteRomFileAndAllDataFile(RomInfo.Item item) {
		deleteAllDataFile(item);
		deleteRomFile(item);
	}

	private void deleteSaveFile(RomInfo.Item item) {
		File delFile = new File(SaveFileName.getSaveFilePath(item.path));
		if (delFile.exists()) {
			delFile.delete();
		}
		delFile = new File(SaveFileName.getRtcFilePath(item.path));
		if (delFile.exists()) {
			delFile.delete();
		}
	}

	/**
	 * Save states use slots 0 to 9, each with a state file and a bitmap; missing files are
	 * skipped.
	 */
	private void deleteSaveState(RomInfo.Item item) {
		for (int i = 0; i < 10; i++) {
			File delFile;
			delFile = new File(SaveFileName.getSaveStatePath(item.path, i));
			if (delFile.exists()) {
				delFile.delete();
			}
			delFile = new File(SaveFileName.getSaveStateBitmapPath(item.path, i));
			if (delFile.exists()) {
				delFile.delete();
			}
		}
	}

	/**
	 * Returns the medium-format date followed by a relative age in parentheses. For example, 45
	 * days picks the single-month string with 45/30 = 1, 400 days picks the single-year string
	 * with 1, and 800 days picks the plural-year string with 2. A negative day count shows its
	 * absolute value through the future string. With no play time, the list shows a not-played
	 * message and the grids get an empty string.
	 */
	private String formatLastPlayed(int lastPlayedDay, long lastPlayed) {
		String result;
		if (lastPlayed == INVALID_TIME) {
			return (mViewType != VIEW_TYPE_LIST) ? ""
					: getString(R.string.msg_romlist_not_played);
		} else if (lastPlayedDay < 0) {
			result = String.format(getString(R.string.format_romlist_future),
					-lastPlayedDay);
		} else if (lastPlayedDay == 0) {
			result = getString(R.string.format_romlist_today);
		} else if (lastPlayedDay == 1) {
			result = getString(R.string.format_romlist_yesterday);
		} else if (lastPlayedDay < 30) {
			result = String.format(getString(R.string.format_romlist_days),
					lastPlayedDay);
		} else if (lastPlayedDay < 60) {
			result = String.format(getString(R.string.format_romlist_month),
					(lastPlayedDay / 30));
		} else if (lastPlayedDay < 365) {
			result = String.format(getString(R.string.format_romlist_months),
					(lastPlayedDay / 30));
		} else if (lastPlayedDay < 730) {
			result = String.format(getString(R.string.format_romlist_year),
					(lastPlayedDay / 365));
		} else {
			result = String.format(getString(R.string.format_romlist_years),
					(lastPlayedDay / 365));
		}
		return mDateFormat.format(lastPlayed) + " (" + result + ")";
	}

	/**
	 * Reads RomList_Path0, RomList_Path1, and so on until the first missing or empty key. It
	 * returns every entry except PATH_EMPTY markers, in stored order.
	 */
	public static ArrayList<String> getRomPathList(SharedPreferences sp) {
		ArrayList<String> romPathList = new ArrayList<String>();
		for (int index = 0;; index++) {
			String path = sp.getString(PREF_PATH + index, "");
			if (path.length() == 0)
				break;
			if (!path.equals(PATH_EMPTY))
				romPathList.add(path);
		}
		return romPathList;
	}

	/**
	 * Thresholds: 0 to 3 days gives 3 stars, 4 to 14 gives 2, 15 to 29 gives 1, and 30 or more or
	 * a negative count gives 0.
	 */
	private int getStarCount(long lastPlayedDay) {
		// disabled before Jelly Bean
		if (!EmuEnvironment.isJellyBeanOrLater())
			return 0;
		int stars = 0;
		if (lastPlayedDay < 0) {
		} else if (lastPlayedDay <= 3) {
			stars = 3;
		} else if (lastPlayedDay <= 14) {
			stars = 2;
		} else if (lastPlayedDay < 30) {
			stars = 1;
		}
		return stars;
	}

	/**
	 * Removes the entry from mRomInfo and its preference slot but leaves the file on disk. The
	 * next completed search rewrites every slot from its own results.
	 */
	private void hideRomFile(RomInfo.Item item) {
		replacePreferencesPath(item.path, PATH_EMPTY);
		mRomInfo.removeItem(item);
		mRomInfo.buildSectionIndex();
		mAdapter.notifyDataSetChanged();
		if (mRomInfo.getItemCount() == 0) {
			setSearchFlag(this, false);
		}
	}

	/**
	 * Runs on each onCreate that is not ended early. It loads the engine library, creates the
	 * notification channel and sets default preferences before the list is built.
	 */
	private void initApplication() {
		// load library
		EmuEngine.loadLib(this);
		// create notification channel
		EmuService.createNotificationChannel(this);
		// set default values for setting
		MainActivity.setDefaultPreferences(this);
	}

	/**
	 * Both views share one adapter, with this activity as click and context-menu listener. The
	 * grid, thumbnails and view type are only set up on API 12 and later; below that mGridView and
	 * mBitmapCache stay null, which other methods treat as list-only mode. PREF_SHOWGRID only
	 * picks the default when PREF_VIEWTYPE has never been stored.
	 */
	private void initRomList() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

		// listview
		mAdapter = new RomListAdapter(this);
		mListView = (ListView) findViewById(R.id.listView_rom);
		mListView.setFocusableInTouchMode(true);
		mListView.setOnItemClickListener(this);
		mListView.setOnCreateContextMenuListener(this);
		mTextViewListInfo = (TextView) findViewById(R.id.textView_list_info);
		// GridView is available for 3.1 or later
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			mDefBitmap = BitmapUtil.createDefaultBitmap(getResources(),
					R.drawable.icon_a);
			mBlankBitmap = BitmapUtil.createBlankBitmap();
			mBitmapCache = new BitmapCache();
			mGridView = (GridView) findViewById(R.id.gridView_rom);
			mGridView.setFocusableInTouchMode(true);
			mGridView.setOnItemClickListener(this);
			mGridView.setOnCreateContextMenuListener(this);
			// Recomputes the columns after every layout pass, for example after rotation or a
			// window resize. setGridColumnNum returns early when the count is unchanged.
			ViewTreeObserver vto = mGridView.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					setGridColumnNum();
				}
			});
			int defValue = VIEW_TYPE_LIST;
			if (sp.getBoolean(PREF_SHOWGRID, false)) {
				defValue = VIEW_TYPE_GRID_LARGE;
			}
			mViewType = sp.getInt(PREF_VIEWTYPE, defValue);
		}
		mRomRootDir = sp.getString(PREF_ROMROOTDIR,
				EmuEnvironment.getDefaultRomDir());
		// A stored search result loads at once. Otherwise, if the permission is missing it is
		// requested, and the grant starts a search; if it is already granted, onResume starts the
		// search.
		if (sp.getBoolean(PREF_SEARCH, false)) {
			SaveFileName.setDefRedirectDir(this, false);
			updateRomList();
		} else if (!checkStoragePermission()) {
			requestStoragePermission(REQUEST_PERMISSION_CODE_SEARCHROM);
		}
	}

	/**
	 * Tests the configured save directory if one is set, or else the ROM's own folder, by actually
	 * creating a file there.
	 */
	private boolean isAvailableSaveDir(File checkFile) {
		String saveDir = SaveFileName.getCurrentSaveDir();
		if (saveDir != null) {
			return isWritableDir(saveDir);
		}
		return isWritableDir(checkFile.getParent());
	}

	/**
	 * Multi-window mode exists only from Android 7, so older versions return false without calling
	 * the API.
	 */
	private boolean isInMultiWindow() {
		// android 7.0 multi window mode
		if (!EmuEnvironment.isNougatOrLater()) {
			return false;
		}
		return this.isInMultiWindowMode();
	}

	/**
	 * Tests by creating test.tmp in the folder and deleting it again, adding a trailing slash
	 * first if missing. Only an IOException from createNewFile counts as not writable.
	 */
	private boolean isWritableDir(String folder) {
		if (!folder.endsWith("/")) {
			folder += "/";
		}
		File file = new File(folder + "test.tmp");
		try {
			file.createNewFile();
		} catch (IOException e) {
			file.delete();
			return false;
		}
		file.delete();
		return true;
	}

	/**
	 * Rebuilds mRomInfo from the stored path list, applying the duplicate-hiding setting and the
	 * stored sort. It does not redraw; updateRomList does that afterwards.
	 */
	private void loadRomPathPreferences() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		mLastPosition = sp.getInt(PREF_LASTPOSITION, 0);
		mSortType = sp.getInt(PREF_SORTTYPE, 0);
		mSortReverse = sp.getBoolean(PREF_SORTREVERSE, false);

		mRomInfo.clear();
		ArrayList<String> romPathList = getRomPathList(sp);
		mHideDuplicateFiles = sp.getBoolean(PREF_HIDEDUPLICATEFILES, true);
		mRomInfo.createItemList(romPathList, mHideDuplicateFiles);
		mRomInfo.sortItems(mSortType, mSortReverse);
	}

	/**
	 * Returns false when the caller should clear mBusy. The item and its thumbnail are refreshed
	 * whichever button was pressed. Only request code 1001, the one passed in
	 * requestDownloadFromDbx, with RESULT_OK goes on to startEmuActivity.
	 */
	private boolean onDbxSyncResult(int requestCode, int resultCode, Intent data) {
		if (data == null) {
			return false;
		}
		String romPath = data.getStringExtra("RomPath");
		if (romPath == null) {
			return false;
		}
		// ok/cancel ボタンどちらでも処理
		updateAutoSaveStateBitmap(romPath);
		mRomInfo.updateItemFromPath(romPath);
		mAdapter.notifyDataSetChanged();
		if (requestCode == 1001) {
			// ok ボタンの場合だけ処理
			if (resultCode != RESULT_OK) {
				return false;
			}
			startEmuActivity(romPath);
		}
		return true;
	}

	/**
	 * Refreshes the item just played and its thumbnail. Any exception, such as a null data Intent,
	 * falls back to a full reload through updateRomList.
	 */
	private void onEmuActivityFinish(int resultCode, Intent data) {
		try {
			String path = data.getStringExtra("Path");
			updateAutoSaveStateBitmap(path);
			mRomInfo.updateItemFromPath(path);
			// Only the last-played order needs a re-sort after a successful session; other orders
			// are assumed unaffected by playing.
			if (resultCode == RESULT_OK && mSortType == RomInfo.SORT_TYPE_LASTPLAYED) {
				// mLastPosition was set by startGame, so this is the item just played; sortRomList
				// places it again and scrolls to it.
				RomInfo.Item item = mRomInfo.getItem(mLastPosition);
				sortRomList(item);
			}
			mAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			updateRomList();
		}
	}

	/**
	 * Toggling changes which items exist, so the saved position is reset to 0 before the full
	 * reload.
	 */
	private void onHideDuplicateFiles() {
		mHideDuplicateFiles = !mHideDuplicateFiles;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		sp.edit().putBoolean(PREF_HIDEDUPLICATEFILES, mHideDuplicateFiles)
				.commit();
		sp.edit().putInt(PREF_LASTPOSITION, 0).commit();
		updateRomList();
	}

	/**
	 * Runs on the UI thread from the handler. A cancelled search leaves the stored list untouched,
	 * while a completed one replaces it and reloads. In both cases the dialog, the keep-screen-on
	 * flag and all search state are cleared, which lets startSearchRomFiles run again.
	 */
	private void onSearchRomFilesFinish() {
		if (mRunnable != null && !mRunnable.mCancel) {
			savePreferences();
			updateRomList();
		}
		if (mProgressDlg != null) {
			mProgressDlg.dismiss();
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mRomPathList = null;
		mProgressDlg = null;
		mRunnable = null;
		mThread = null;
	}

	/**
	 * Choosing the current sort type again flips the order, and choosing another one resets it to
	 * not reversed. The choice is saved, the list is re-sorted around the last started item, and
	 * the dialog closes.
	 */
	private void onSortType() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_romlist_sort_type);
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setSingleChoiceItems(R.array.title_array_sort_type, mSortType,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == -1)
							return;
						if (mSortType == which) {
							mSortReverse = !mSortReverse;
						} else {
							mSortReverse = false;
						}
						mSortType = which;
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RomListActivity.this);
						sp.edit().putInt(PREF_SORTTYPE, mSortType)
								.commit();
						sp.edit().putBoolean(PREF_SORTREVERSE, mSortReverse)
								.commit();
						RomInfo.Item item = mRomInfo.getItem(mLastPosition);
						sortRomList(item);
						mAdapter.notifyDataSetChanged();
						dialog.dismiss();
					}
				});
		builder.show();
	}

	/**
	 * Saves the chosen view type and rebuilds the visible view with switchListView.
	 * onCreateOptionsMenu removes this option when there is no GridView.
	 */
	private void onViewType() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_romlist_view_type);
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setSingleChoiceItems(R.array.title_array_view_type, mViewType,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == -1)
							return;
						mViewType = which;
						PreferenceManager.getDefaultSharedPreferences(
								RomListActivity.this).edit()
								.putInt(PREF_VIEWTYPE, mViewType).commit();
						switchListView();
						mAdapter.notifyDataSetChanged();
						dialog.dismiss();
					}
				});
		builder.show();
	}

	/**
	 * Renames the ROM together with its save-related files. The first pass returns false if any
	 * target other than the file itself already exists, before anything is moved. The second pass
	 * renames only the source files that exist.
	 */
	private boolean renameRomFile(RomInfo.Item item, String romPath) {
		// check save file
		String romPathOld = item.path;
		ArrayList<String> listOld = SaveFileName.createSaveFileList(romPathOld);
		ArrayList<String> listNew = SaveFileName.createSaveFileList(romPath);
		// Index 0 holds the ROM itself. Both lists come from the same createSaveFileList call, so
		// index i in each refers to the same kind of file.
		listOld.add(0, romPathOld);
		listNew.add(0, romPath);
		for (int i = 0; i < listOld.size(); i++) {
			File fileOld = new File(listOld.get(i));
			File fileNew = new File(listNew.get(i));
			if (fileNew.equals(fileOld))
				continue;
			if (fileNew.exists())
				return false;
		}
		// rename all save file
		for (int i = 0; i < listOld.size(); i++) {
			File fileOld = new File(listOld.get(i));
			File fileNew = new File(listNew.get(i));
			if (fileNew.equals(fileOld))
				continue;
			if (!fileOld.exists())
				continue;
			if (!fileOld.renameTo(fileNew)) {
				return false;
			}
		}
		// Once the files are moved, the item, its preference slot and the section index are
		// updated, and sortRomList places the renamed entry and scrolls to it.
		item.update(romPath);
		replacePreferencesPath(romPathOld, romPath);
		mRomInfo.buildSectionIndex();
		sortRomList(item);
		mAdapter.notifyDataSetChanged();
		return true;
	}

	/**
	 * Scans the numbered keys for the first slot equal to oldPath and overwrites it with newPath,
	 * skipping PATH_EMPTY slots. If no slot matches, the loop stops at the first missing key and
	 * nothing is written.
	 */
	private void replacePreferencesPath(String oldPath, String newPath) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		int index = 0;
		for (;; index++) {
			String path = sp.getString(PREF_PATH + index, "");
			if (path.length() == 0) {
				return;
			}
			if (path.equals(PATH_EMPTY))
				continue;
			if (path.equals(oldPath))
				break;
		}
		sp.edit().putString(PREF_PATH + index, newPath).commit();
	}

	/**
	 * When DbxConnect starts its activity, the game is started later by onDbxSyncResult, which
	 * receives the same code 1001. Otherwise the game starts at once.
	 */
	private void requestDownloadFromDbx(String romPath) {
		if (DbxConnect.startDlUlActivity(this, romPath, 1001, false))
			return;
		startEmuActivity(romPath);
	}

	@TargetApi(23)
	private void requestStoragePermission(int requestCode) {
		requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
	}

	/**
	 * Stores a finished search. All old numbered keys are removed and committed first, then the
	 * new list is written from index 0, so no old entry remains past the new end. PREF_SEARCH is
	 * true only for a non-empty result, so an empty result makes onResume search again.
	 */
	private void savePreferences() {
		if (mRomPathList == null) {
			return;
		}
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();
		// remove all path
		for (int index = 0;; index++) {
			String path = sp.getString(PREF_PATH + index, "");
			if (path.length() == 0)
				break;
			editor.remove(PREF_PATH + index);
		}
		editor.commit();
		// save new path
		for (int index = 0; index < mRomPathList.size(); index++) {
			editor.putString(PREF_PATH + index, mRomPathList.get(index));
		}
		// save preferences
		editor.putBoolean(PREF_SEARCH, mRomPathList.size() > 0);
		editor.putInt(PREF_LASTPOSITION, 0);
		// no need to search
		if (EmuEnvironment.isMarshmallowOrLater()) {
			editor.putBoolean(PREF_SEARCH6, true);
		}
		editor.commit();
	}

	/**
	 * Column width comes from the screen's shorter side, so it is the same in portrait and
	 * landscape. Example: on a 1080x1920 screen in large mode, columnWidth = 1080/2 = 540. In
	 * landscape with a width of 1920, columns = 3 and itemWidth = 640 > 540, so 4 columns. In
	 * portrait with a width of 1080, columns = 2 and itemWidth = 540, so it stays 2.
	 */
	private void setGridColumnNum() {
		if (mGridView == null)
			return;
		final int width = mGridView.getWidth();
		final int height = mGridView.getHeight();
		// Before the grid is laid out, or while it is hidden, its size is not the one to fit, so
		// nothing is changed.
		if (width == 0 || height == 0)
			return;
		if (mGridView.getVisibility() != View.VISIBLE)
			return;

		Point screenSize = new Point();
		Display disp = getWindowManager().getDefaultDisplay();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			disp.getRealSize(screenSize);
		} else {
			screenSize.x = disp.getWidth();
			screenSize.y = disp.getHeight();
		}
		int minSize = (screenSize.x < screenSize.y) ? screenSize.x : screenSize.y;
		int columnNum = (mViewType == VIEW_TYPE_GRID_SMALL) ? GRID_COLUMN_SMALL_PORT : GRID_COLUMN_LARGE_PORT;
		int columnWidth = minSize / columnNum;
		int columns = Math.max(1, width / columnWidth);
		int itemWidth = width / columns;
		if (itemWidth > columnWidth) {
			columns++;
		}
		if (mGridColumns == columns) {
			// no change
			return;
		}

		// keep the first visible item after changing the column count
		int select = mGridView.getFirstVisiblePosition();
		mGridView.setNumColumns(columns);
		mAdapter.notifyDataSetChanged();
		mGridColumns = columns;
		// setSelection reattaches the adapter and rounds the position down to the start of its
		// row.
		setSelection(select);
	}

	/**
	 * Clearing the flag makes the next onResume start a new search.
	 */
	public static void setSearchFlag(Context context, boolean flag) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(PREF_SEARCH, flag).commit();
	}

	/**
	 * Sets the adapter again before selecting. In grid mode the position is rounded down to the
	 * first item of its row; for example, 7 with 3 columns becomes 6. While mGridColumns is still
	 * -1, x % -1 is 0, so the position is used as is.
	 */
	private void setSelection(int position) {
		if (mViewType == VIEW_TYPE_LIST) {
			mListView.setAdapter(mAdapter);
			mListView.setSelection(position);
		} else {
			mGridView.setAdapter(mAdapter);
			position -= position % mGridColumns;
			mGridView.setSelection(position);
		}
	}

	/**
	 * OK stays disabled until a row is checked. The checked index 0 to 4 picks what is deleted, in
	 * the order of title_array_del_data.
	 */
	private void showDeleteDataFileDialog(final RomInfo.Item item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(item.name);
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setPositiveButton(R.string.button_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ListView lv = ((AlertDialog) dialog).getListView();
						switch (lv.getCheckedItemPosition()) {
						case 0:	// auto save state
							deleteAutoSaveState(item);
							break;
						case 1: // save state
							deleteSaveState(item);
							break;
						case 2: // save and rtc file
							deleteSaveFile(item);
							break;
						case 3:	// cheat file
							deleteCheatFile(item);
							break;
						case 4: // all data
							deleteAllDataFile(item);
							break;
						}
					}
				});
		builder.setSingleChoiceItems(R.array.title_array_del_data, -1,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((AlertDialog) dialog).getButton(
								DialogInterface.BUTTON_POSITIVE).setEnabled(
								which != -1);
					}
				});
		AlertDialog alertDlg = builder.show();
		alertDlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
	}

	/**
	 * Same pattern as the data dialog: rows 0 to 2 hide the entry, delete only the ROM, or delete
	 * the ROM and all its data.
	 */
	private void showDeleteRomFileDialog(final RomInfo.Item item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(item.name);
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setPositiveButton(R.string.button_ok,
				new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
						ListView lv = ((AlertDialog) dialog).getListView();
						switch (lv.getCheckedItemPosition()) {
						case 0: // hide file
							hideRomFile(item);
							break;
						case 1: // delete only rom file
							deleteRomFile(item);
							break;
						case 2: // delete rom file and all save data
							deleteRomFileAndAllDataFile(item);
							break;
						}
			        }
		        });
		builder.setSingleChoiceItems(R.array.title_array_del_rom, -1,
				new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
						((AlertDialog) dialog).getButton(
								DialogInterface.BUTTON_POSITIVE).setEnabled(
								which != -1);
			        }
		        });
		AlertDialog alertDlg = builder.show();
		alertDlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
	}

	/**
	 * Skipped while the activity is finishing. The help button closes this dialog before opening
	 * the help dialog.
	 */
	private void showEmptyDialog() {
		if (isFinishing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage(R.string.msg_rom_not_found);
		builder.setPositiveButton(R.string.button_ok, null);
		builder.setNegativeButton(R.string.menu_help,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showHelpDialog();
					}
				});
		builder.show();
	}

	private void showHelpDialog() {
		LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.help_dialog,
				null);
		TextView textView = (TextView) layout.findViewById(R.id.textView_help);
		textView.setText(R.string.msg_rom_help);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setTitle(R.string.menu_help);
		builder.setPositiveButton(R.string.button_ok, null);
		builder.show();
	}

	/**
	 * Shows the file size from mRomInfo next to the size EmuEngine reports for the ROM.
	 */
	private void showInformationDialog(RomInfo.Item item) {
		final long romSize = EmuEngine.getROMSize(item.path);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.title_romlist_rom_info));
		builder.setNegativeButton(R.string.button_ok, null);
		builder.setMessage(String.format(
				getString(R.string.format_romlist_rom_info), item.nameExt,
				item.dir, formatFileSize(item.size), formatFileSize(romSize),
				formatLastPlayed(item.lastPlayedDay, item.lastPlayed)));
		builder.show();
	}

	private void showPreferencesActivity() {
		Intent intent = new Intent(this, EmuPrefActivity.class);
		startActivityForResult(intent, 0);
	}

	/**
	 * Only the base name is edited; the directory and the extension (from the last dot, or none)
	 * are kept. The OK listener is attached to the button after show(), so the dialog stays open
	 * on an empty name, a rejected character or a failed rename, and closes only on success.
	 */
	private void showRenameDialog(final RomInfo.Item item) {
		int pos = item.nameExt.lastIndexOf(".");
		final String dir = item.dir;
		final String ext = (pos == -1) ? "" : item.nameExt.substring(pos);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.menu_romlistctx_rename));
		final EditText editText = new EditText(this);
		editText.setText(item.name);
		editText.setSingleLine();
		builder.setView(editText);
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setPositiveButton(R.string.button_ok, null);
		final AlertDialog dlg = builder.show();
		Button okButton = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = editText.getText().toString();
				if (name.length() == 0)
					return;
				// check invalid filename
				final char[] chs = {'.', '*', '/', '\\', '"', ':', '?', '<', '>', '|' };
				boolean isInvalid = false;
				for (int i = 0; i < chs.length; i++) {
					if (name.contains("" + chs[i])) {
						isInvalid = true;
						break;
					}
				}
				if (isInvalid) {
					Toast.makeText(RomListActivity.this,
							R.string.msg_romlist_error_invalidchar, Toast.LENGTH_SHORT)
							.show();
					return;
				}
				String romPath = dir + name + ext;
				boolean result = renameRomFile(item, romPath);
				if (result) {
					dlg.dismiss();
				} else {
					Toast.makeText(RomListActivity.this,
							R.string.msg_romlist_error_rename,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Opens the folder picker at mRomRootDir. An OK result under REQ_CODE_ROMDIR stores the new
	 * root and starts a search.
	 */
	private void showRomDirActivity() {
		if (!checkStoragePermission()) {
			Toast.makeText(this, getString(R.string.msg_romlist_no_permission), Toast.LENGTH_SHORT)
					.show();
			return;
		}
		Intent intent = new Intent(this, RomDirActivity.class);
		intent.putExtra("StartPath", mRomRootDir);
		startActivityForResult(intent, REQ_CODE_ROMDIR);
	}

	/**
	 * Refused while the engine has a game open. On return, onActivityResult always reloads the
	 * whole list.
	 */
	private void showSaveDataManageActivity() {
		if (!checkStoragePermission()) {
			Toast.makeText(this, getString(R.string.msg_romlist_no_permission), Toast.LENGTH_SHORT)
					.show();
			return;
		}
		if (EmuEngine.isOpened())
			return;
		Intent intent = new Intent(this, SaveDataManageActivity.class);
		startActivityForResult(intent, REQ_CODE_SAVE_DATA_MANAGE);
	}

	/**
	 * OK continues the launch through requestDownloadFromDbx even though the save directory check
	 * failed.
	 */
	private void showSaveDirErrorMsg(final String romPath) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.title_notice));
		builder.setMessage(R.string.msg_error_savedir);
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setPositiveButton(R.string.button_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						requestDownloadFromDbx(romPath);
					}
				});
		builder.show();
	}

	/**
	 * Shown once: the flag is stored before the dialog opens, so later list updates skip it.
	 */
	private void showSuccessorAppDialog() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		if (isFinishing() || sp.getBoolean(PREF_SUCCESSORAPPMSG, false)) {
			return;
		}
		sp.edit().putBoolean(PREF_SUCCESSORAPPMSG, true).commit();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_successor_app);
		builder.setMessage(R.string.msg_successor_app);
		builder.setPositiveButton(R.string.button_successor_app,
				new SuccessorAppClickListener(this));
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.show();
	}

	/**
	 * For devices without a touch screen, the menu button opens a popup of the same options. It
	 * calls onPrepareOptionsMenu and onOptionsItemSelected, so both menus share one handler.
	 * PopupMenu needs Honeycomb.
	 */
	private void showTVOptionsMenu() {
		if (!EmuEnvironment.isHoneycombOrLater())
			return;
		Button button = (Button) findViewById(R.id.buttonMenu);
		PopupMenu popup = new PopupMenu(this, button);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.romlist_tv, popup.getMenu());
		// メニューの項目を有効・無効にするため呼び出す
		onPrepareOptionsMenu(popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return onOptionsItemSelected(item);
			}
		});
		popup.show();
	}

	/**
	 * Remembers the item at mLastPosition, sorts, then stores that item's new index, so the
	 * last-started marker follows it. For example, if that item moves from index 5 to 0,
	 * mLastPosition becomes 0. If focusItem is given, the view scrolls to its new position.
	 */
	private void sortRomList(RomInfo.Item focusItem) {
		RomInfo.Item currentItem = mRomInfo.getItem(mLastPosition);
		mRomInfo.sortItems(mSortType, mSortReverse);
		if (currentItem != null) {
			mLastPosition = mRomInfo.findItem(currentItem);
			PreferenceManager
					.getDefaultSharedPreferences(this)
					.edit()
					.putInt(PREF_LASTPOSITION, mLastPosition)
					.commit();
		}
		if (focusItem != null) {
			int position = mRomInfo.findItem(focusItem);
			setSelection(position);
		}
	}

	/**
	 * The auto-load flag comes from the last startGame call. The result returns under
	 * REQ_CODE_EMUACTIVITY.
	 */
	private void startEmuActivity(String romPath) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("Path", romPath);
		intent.putExtra("AutoLoad", mAutoLoadState);

		startActivityForResult(intent, REQ_CODE_EMUACTIVITY);
	}

	/**
	 * Ignored while finishing, while the engine has a game open, or while a launch is under way.
	 * The position is saved before the file checks, so it is kept even when the file is missing.
	 * On Android 4.4 and later an unwritable save directory stops the launch and shows a notice.
	 * mBusy is set only after every check passes.
	 */
	private void startGame(int position, boolean autoLoad) {
		if (isFinishing())
			return;
		if (EmuEngine.isOpened())
			return;
		// busy 中は重複チェックのために実施
		if (mBusy)
			return;

		mLastPosition = position;
		PreferenceManager
				.getDefaultSharedPreferences(this)
				.edit()
				.putInt(PREF_LASTPOSITION, mLastPosition)
				.commit();
		RomInfo.Item item = mRomInfo.getItem(position);

		// check file
		File file = new File(item.path);
		if (!file.exists()) {
			Toast.makeText(this, R.string.msg_main_error_open_file,
					Toast.LENGTH_SHORT).show();
			return;
		}
		SaveFileName.init(this);
		SaveFileName.importSaveFile(item.path);
		// check save dir
		if (EmuEnvironment.isKitkatOrLater()) {
			if (!isAvailableSaveDir(file)) {
				// error
				showSaveDirErrorMsg(item.path);
				return;
			}
		}
		mBusy = true;

		mAutoLoadState = autoLoad;
		requestDownloadFromDbx(item.path);
	}

	/**
	 * Without a GridView, only the list is shown. Otherwise both adapters are detached, the view
	 * matching mViewType is shown, and it scrolls to the first visible position of the view that
	 * was showing. Finally, the info text replaces both views when permission is missing or the
	 * list is empty.
	 */
	private void switchListView() {
		if (mGridView == null) {
			mTextViewListInfo.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mListView.setAdapter(mAdapter);
			mListView.setSelection(mLastPosition);
			return;
		}
		int position = 0;
		if (mGridView.getVisibility() == View.VISIBLE) {
			position = mGridView.getFirstVisiblePosition();
		} else {
			position = mListView.getFirstVisiblePosition();
		}
		mListView.setAdapter(null);
		mGridView.setAdapter(null);
		if (mViewType == VIEW_TYPE_LIST) {
			mGridView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mListView.setAdapter(mAdapter);
		} else {
			mListView.setVisibility(View.GONE);
			mGridView.setVisibility(View.VISIBLE);
			mGridView.setAdapter(mAdapter);
			mGridView.setNumColumns(mGridColumns);
		}
		setSelection(position);

		if (!checkStoragePermission()) {
			mListView.setVisibility(View.GONE);
			mGridView.setVisibility(View.GONE);
			mTextViewListInfo.setText(R.string.msg_romlist_no_permission);
			mTextViewListInfo.setVisibility(View.VISIBLE);
		} else if (mRomInfo.getItemCount() == 0) {
			mListView.setVisibility(View.GONE);
			mGridView.setVisibility(View.GONE);
			mTextViewListInfo.setText(R.string.msg_romlist_no_game_file);
			mTextViewListInfo.setVisibility(View.VISIBLE);
		} else {
			mTextViewListInfo.setVisibility(View.GONE);
		}
	}

	/**
	 * Drops the cached thumbnail so a changed file is picked up, then loads it again at once on
	 * the UI thread so the next getView finds it in the cache.
	 */
	private void updateAutoSaveStateBitmap(String entry) {
		if (mBitmapCache == null)
			return;
		String path = SaveFileName.getAutoSaveBitmapPath(entry);
		mBitmapCache.remove(path);
		// make next available faster
		mBitmapCache.getBitmap(path);
	}

	// update the search progress message
	private void updateProgressMessage() {
		// Called by the handler and once before the dialog opens. It shows how many paths have
		// been found so far and the folder the runnable is searching.
		if (mRunnable != null && mProgressDlg != null) {
			mProgressDlg.setMessage(
					getString(R.string.msg_romlist_searching) + "\n\n" +
					getString(R.string.msg_romlist_search_count) + mRomPathList.size() + "\n" +
					getString(R.string.msg_romlist_search_location) + mRunnable.mSearchPath);
		}
	}

	/**
	 * Full reload. It detaches the adapters and empties the thumbnail cache, and without
	 * permission it requests it and shows the info text. Otherwise it reads preferences, sizes the
	 * columns, shows the right view, restores mLastPosition, and opens the empty dialog when
	 * nothing is stored. showSuccessorAppDialog runs on every reload but shows only once.
	 */
	private void updateRomList() {
		mListView.setAdapter(null);
		if (mGridView != null) {
			mGridView.setAdapter(null);
		}
		if (mBitmapCache != null) {
			mBitmapCache.evictAll();
		}
		if (!checkStoragePermission()) {
			requestStoragePermission(REQUEST_PERMISSION_CODE_UPDATELIST);
			switchListView();
			return;
		}
		SaveFileName.init(this);
		loadRomPathPreferences();
		setGridColumnNum();
		switchListView();
		setSelection(mLastPosition);
		mAdapter.notifyDataSetChanged();
		if (mRomInfo.getItemCount() == 0) {
			showEmptyDialog();
		}
		showSuccessorAppDialog();
	}

	/**
	 * -1 means the size is unknown. Thresholds are powers of 1024: 1536 bytes gives 1.5 through
	 * the KB format, and 3145728 gives 3.0 through the MB format.
	 */
	public String formatFileSize(long size) {
		if (size == -1)
			return getString(R.string.format_romlist_filesize_error);
		else if (size >= 1024 * 1024 * 1024)
			return String.format(
					getString(R.string.format_romlist_filesize_gb),
					(float) size / 1024 / 1024 / 1024);
		else if (size >= 1024 * 1024)
			return String.format(
					getString(R.string.format_romlist_filesize_mb),
					(float) size / 1024 / 1024);
		else if (size >= 1024)
			return String.format(
					getString(R.string.format_romlist_filesize_kb),
					(float) size / 1024);
		else
			return String.format(
					getString(R.string.format_romlist_filesize_b), size);
	}

	/**
	 * A folder pick with OK stores the new root and searches. The save-data manager always
	 * reloads. The two DbxConnect codes clear mBusy unless onDbxSyncResult returns true. The
	 * emulator result always clears mBusy before refreshing. Request code 0 (preferences) has no
	 * case.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_CODE_ROMDIR:
			if (resultCode == RESULT_OK) {
				mRomRootDir = data.getStringExtra("ResultPath");
				PreferenceManager.getDefaultSharedPreferences(this)
						.edit()
						.putString(PREF_ROMROOTDIR, mRomRootDir)
						.commit();
				startSearchRomFiles();
			}
			break;
		case REQ_CODE_SAVE_DATA_MANAGE:
			updateRomList();
			break;
		case 1001: // dropbox download
		case 1003: // dropbox upload
			if (!onDbxSyncResult(requestCode, resultCode, data)) {
				mBusy = false;
			}
			break;
		case REQ_CODE_EMUACTIVITY:
			mBusy = false;
			onEmuActivityFinish(resultCode, data);
			break;
		}
	}

	/**
	 * info.position indexes mRomInfo directly, because the adapter maps positions one to one.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		RomInfo.Item romItem = mRomInfo.getItem(info.position);
		switch (item.getItemId()) {
		case R.id.menu_romlistctx_start_new:
			startGame(info.position, false);
			break;
		case R.id.menu_romlistctx_del_data:
			showDeleteDataFileDialog(romItem);
			break;
		case R.id.menu_romlistctx_del_rom:
			showDeleteRomFileDialog(romItem);
			break;
		case R.id.menu_romlistctx_manage_dropbox:
			DbxConnect.showManageDropboxDialog(this, romItem.path);
			break;
		case R.id.menu_romlistctx_rename:
			showRenameDialog(romItem);
			break;
		case R.id.menu_romlistctx_show_info:
			showInformationDialog(romItem);
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Ends at once if the engine already has a game open, and restores mBusy from saved state. On
	 * touch devices from Honeycomb on, the options menu replaces the search, folder and help
	 * buttons; non-touch devices keep those buttons and also show the menu button.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.romlist);
		setTitle(R.string.title_romlist);
		if (EmuEngine.isOpened()) {
			finish();
			return;
		}
		SaveFileName.init(this);

		initApplication();
		if (savedInstanceState != null) {
			mBusy = savedInstanceState.getBoolean("Busy");
		}

		mDateFormat = android.text.format.DateFormat.getMediumDateFormat(this);

		boolean optionsMenu = EmuEnvironment.isHoneycombOrLater();
		boolean touchScreen = EmuEnvironment.isExistTouchScreen(this);
		if (!touchScreen)
			optionsMenu = false;

		// buttons
		Button button = (Button) findViewById(R.id.buttonSearch);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSearchRomFiles();
			}
		});
		if (optionsMenu)
			button.setVisibility(View.GONE);
		ImageButton imagebutton = (ImageButton) findViewById(R.id.buttonRomDir);
		imagebutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRomDirActivity();
			}
		});
		if (optionsMenu)
			imagebutton.setVisibility(View.GONE);
		imagebutton = (ImageButton) findViewById(R.id.buttonHelp);
		imagebutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHelpDialog();
			}
		});
		if (optionsMenu)
			imagebutton.setVisibility(View.GONE);
		button = (Button) findViewById(R.id.buttonMenu);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTVOptionsMenu();
			}
		});
		if (touchScreen)
			button.setVisibility(View.GONE);

		initRomList();
	}

	/**
	 * No context menu while the engine has a game open, and the DbxConnect entry is removed before
	 * Jelly Bean.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (EmuEngine.isOpened())
			return;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.romlist_ctx, menu);
		if (!EmuEnvironment.isJellyBeanOrLater()) {
			menu.removeItem(R.id.menu_romlistctx_manage_dropbox);
		}
	}

	/**
	 * Without a GridView (below API 12), the view-type and sort-type options are removed as well.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.romlist, menu);
		if (mGridView == null) {
			menu.removeItem(R.id.menu_romlist_view_type);
			menu.removeItem(R.id.menu_romlist_sort_type);
		}
		// dropbox needs Jelly Bean or later
		if (!EmuEnvironment.isJellyBeanOrLater()) {
			menu.removeItem(R.id.menu_romlist_dbxsync);
		}
		return true;
	}

	/**
	 * Flags the search to cancel and waits for its thread to end before dismissing the dialog and
	 * releasing the bitmaps.
	 */
	@Override
	public void onDestroy() {
		if (mRunnable != null) {
			mRunnable.mCancel = true;
		}
		if (mThread != null) {
			try {
				mThread.join();
			} catch (InterruptedException e) {
			}
			mThread = null;
		}
		if (mProgressDlg != null) {
			mProgressDlg.dismiss();
			mProgressDlg = null;
		}
		if (mBitmapCache != null) {
			mBitmapCache.evictAll();
		}
		if (mDefBitmap != null) {
			mDefBitmap.recycle();
		}
		super.onDestroy();
	}

	/**
	 * A plain tap uses the auto-load preference, while the context menu's start-new item passes
	 * false.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startGame(position, MainActivity.getAutoLoadState(this));
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_romlist_dbxsync:
			DbxConnect.showPreferences(this, 1000);
			break;
		case R.id.menu_romlist_hide_duplicate_files:
			onHideDuplicateFiles();
			break;
		case R.id.menu_romlist_help:
			showHelpDialog();
			break;
		case R.id.menu_romlist_manage_save_data:
			showSaveDataManageActivity();
			break;
		case R.id.menu_romlist_preferences:
			showPreferencesActivity();
			break;
		case R.id.menu_romlist_romdir:
			showRomDirActivity();
			break;
		case R.id.menu_romlist_search:
			startSearchRomFiles();
			break;
		case R.id.menu_romlist_sort_type:
			onSortType();
			break;
		case R.id.menu_romlist_view_type:
			onViewType();
			break;
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Also called by showTVOptionsMenu for the popup. It shows the hide-duplicates setting as a
	 * checkmark.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.menu_romlist_hide_duplicate_files);
		if (item != null) {
			item.setCheckable(true);
			item.setChecked(mHideDuplicateFiles);
		}
		return true;
	}

	/**
	 * On denial or an empty result it only redraws, which shows the no-permission text. A grant
	 * for the search code starts a search, and a grant for the update code reloads.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (grantResults.length == 0) {
			switchListView();
			return;
		}
		if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			switchListView();
			return;
		}
		switch (requestCode) {
		case REQUEST_PERMISSION_CODE_SEARCHROM:
			startSearchRomFiles();
			break;
		case REQUEST_PERMISSION_CODE_UPDATELIST:
			updateRomList();
			break;
		default:
			break;
		}
	}

	/**
	 * Applies the orientation preference on every resume. A search starts when no result is
	 * stored, or on Android 6 and later when PREF_SEARCH6 is missing, but only with permission;
	 * startSearchRomFiles ignores the call while a search is running.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// portrate, landscape orientation
		setRequestedOrientation(EmuPreferences.getInt(this,
				R.string.pref_key_other_orientation,
				ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		boolean search = !sp.getBoolean(PREF_SEARCH, false);
		if (EmuEnvironment.isMarshmallowOrLater()) {
			// 6 only
			search |= !sp.getBoolean(PREF_SEARCH6, false);
		}
		if (checkStoragePermission()) {
			if (search) {
				SaveFileName.setDefRedirectDir(this, SaveFileName.isRedirectDir());
				startSearchRomFiles();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("Busy", mBusy);
	}

	/**
	 * Only sets mCancel; onSearchRomFilesFinish then skips saving, so the stored list stays as it
	 * was.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (mRunnable != null) {
			mRunnable.mCancel = true;
		}
	}

	/**
	 * Does nothing while mThread is set, and requests permission if it is missing. The dialog
	 * cannot be dismissed by back or outside taps, only by its Cancel button, which sets mCancel.
	 * The list, dialog and runnable are created before the thread starts because the runnable
	 * fills mRomPathList and reports through mHandler.
	 */
	void startSearchRomFiles() {
		// 既にスレッドを起動中か
		if (mThread != null) {
			return;
		}
		if (!checkStoragePermission()) {
			requestStoragePermission(REQUEST_PERMISSION_CODE_SEARCHROM);
			return;
		}
		mRomPathList = new ArrayList<String>();
		mProgressDlg = new ProgressDialog(this);
		mProgressDlg.setCancelable(false);
		mProgressDlg.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(R.string.button_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		mProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mRunnable != null && mThread != null) {
					mRunnable.mCancel = true;
				}
			}
		});

		updateProgressMessage();
		mProgressDlg.show();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mRunnable = new SearchRomRunnable(this, mRomRootDir, mHandler, mRomPathList);
		mThread = new Thread(mRunnable);
		mThread.start();
	}

}
