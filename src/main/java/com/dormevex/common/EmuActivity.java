/*
 * Hosts the emulator screen: it opens a ROM through EmuService, builds the view, audio, key pad,
 * cheat, frame-skip and info components, and runs the engine on an EmuThread whose callback
 * emulateFrame passes key state to EmuEngine and sends the returned video and audio to the view
 * and audio objects. The UI thread and the emulation thread share mPaused and mRequestPause under
 * mSyncThreadLock, and a pause or resume request blocks until the emulation thread accepts it at
 * the start of its next frame. Lifecycle order matters: onCreate opens the ROM and creates
 * controls, onResume starts emulation, window focus pauses and resumes it, and onPause and
 * onDestroy stop it after writing SaveRAM and the auto state. Auto, previous-auto and undo save
 * states are rotated around loads, resets and exit so a session can be kept or discarded.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.dormevex.engine.EmuEngine;
import com.dormevex.johngba.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class EmuActivity extends Activity implements EmuThread.Callback {
	
	public static final int DEF_ORIENTATION = -1;
	public static final boolean DEF_MAIN_FULLSCREEN = true;
	public static final boolean DEF_AUTO_LOAD_STATE = true;
	public static final boolean DEF_ENABLE_CHEAT = true;
	public static final boolean DEF_AUTO_HIDE_VPAD = true;
	public static final float DEF_FF_SPEED = 2.0f;
	public static final boolean DEF_HIDE_NAVBAR = true;
	public static final boolean DEF_CLOCK_BATTERY = true;
	
	public static final int PREF_ORIENTATION = R.string.pref_key_other_orientation;
	public static final int PREF_FF_SPEED = R.string.pref_key_other_ff_speed2;
	public static final int PREF_ENABLE_CHEAT = R.string.pref_key_other_enable_cheat;
	public static final int PREF_MAIN_FULLSCREEN = R.string.pref_key_other_fullscreen;
	public static final int PREF_AUTO_LOAD_STATE = R.string.pref_key_other_auto_load_state;
	public static final int PREF_AUTO_HIDE_VPAD = R.string.pref_key_input_auto_hide_vpad;
	public static final int PREF_HIDE_NAVBAR = R.string.pref_key_other_hide_navbar;
	public static final int PREF_CLOCK_BATTERY = R.string.pref_key_other_clock_battery;
	
	protected static final String SCREENSHOTDIR = "/screenshot";
	
	protected static final String INTENT_AUTOLOAD = "AutoLoad";
	protected static final String INTENT_PATH = "Path";
	
	protected static final int REQ_CODE_PREFERENCES = 1;
	protected static final int REQ_CODE_STATE_LOAD = 2;
	protected static final int REQ_CODE_STATE_SAVE = 3;
	protected static final int REQ_CODE_CHEATLIST = 4;
	
	/**
	 * Number of attempts for save-state writes and file renames or deletes before the failure is
	 * accepted.
	 */
	protected static final int ERROR_RETRY = 3;
	protected static final int THREAD_PAUSE_INTERVAL = 10;
	
	/**
	 * Java thread priorities run from 1 to 10, so the UI thread gets the highest value and the
	 * emulation thread a lower one; onCreate and onEmuThreadStart apply them.
	 */
	protected static final int THREAD_PRIORITY_EMU = 6;
	protected static final int THREAD_PRIORITY_UI = 10;
	
	/**
	 * Speeds offered in the speed dialog; their order must match the R.array.title_array_speed
	 * strings, because setSpeed and showSpeedSelectDlg use the same index into both.
	 */
	protected final float[] SPEED_TABLE =
			{ 0.25f, 0.5f, 1.0f, 2.0f, 4.0f, 8.0f, 16.0f };
	
	protected FrameLayout mFrame = null;
	protected EmuView mView = null;
	protected EmuAudio mAudio = null;
	protected EmuKeyPad mKeyPad = null;
	protected EmuCheat mCheat = null;
	protected EmuThread mThread = null;
	protected FrameSkipHelper mFrameSkipHelper = null;
	protected EmuLayout mLayout = null;
	protected InfoViews mInfoViews = null;
	protected View mLandMenuAnchor = null;
	
	/**
	 * Pause state as seen by the emulation thread; it changes only in syncThreadState, or in
	 * requestSyncThreadState when the thread is not alive. Starts true, so a new thread idles
	 * until resumed.
	 */
	protected boolean mPaused = true;
	
	protected int mTurboKeyState = 0;
	protected boolean mPad2Enabled = false;
	protected DisplayMetrics mDisplayMetrics = new DisplayMetrics();
	protected boolean mSaveAutoState = false;
	
	protected boolean mHideVPad = false;
	protected boolean mAutoHideVPad = DEF_AUTO_HIDE_VPAD;
	protected boolean mHideNavBar = DEF_HIDE_NAVBAR;
	protected boolean mToggleLR = false;
	
	protected boolean mFullscreen = DEF_MAIN_FULLSCREEN;
	protected int mOrientation = DEF_ORIENTATION;
	protected boolean mEnableCheat = DEF_ENABLE_CHEAT;
	protected float mFFSpeed = DEF_FF_SPEED;
	
	/**
	 * Pause state wanted by the UI thread; the emulation thread copies it into mPaused and then
	 * notifies the waiting requester.
	 */
	protected boolean mRequestPause = true;
	protected Object mSyncThreadLock = new Object();
	protected boolean mExitByUser = false;
	
	protected boolean mShowClockBattery = DEF_CLOCK_BATTERY;
	protected PopupMenu mPopupMenu = null;
	
	/**
	 * Frames emulated since the ROM was opened; getPlayTime turns this into a clock string at 60
	 * frames per second.
	 */
	protected long mTotalFrames = 0;
	
	protected Toast mSpeedToast = null;
	
	/**
	 * Routes messages from the view, key pad and emulation thread onto the UI thread, where
	 * onHandleMessage handles them.
	 */
	protected Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			onHandleMessage(msg);
		}
	};
	
	public static final int HANDLER_LICENSE_ERROR = -1;
	public static final int HANDLER_EMULATE_ERROR = -2;
	public static final int HANDLER_NEED_UPDATE_SIZE = 2;
	public static final int HANDLER_INIT_UPDATE_SIZE = 3;
	public static final int HANDLER_REQUEST_RENDER = 4;
	
	/**
	 * Runs only when no ROM is open yet, so a restart of the activity with the ROM still open does
	 * not overwrite the backup. For each auto state that exists it removes the old previous-auto
	 * file, renames the auto file onto that path, then copies it back, so both paths hold the
	 * state that existed before this session.
	 */
	private void backupPrevSaveState(String romFullPath) {
		if (EmuEngine.isOpened()) {
			return;
		}
		
		ArrayList<String> autoList = SaveFileName.getAutoSaveStateFileList(romFullPath);
		ArrayList<String> prevList = SaveFileName.getPrevAutoSaveStateFileList(romFullPath);
		
		// The auto and previous-auto lists are paired by index, so entry i of one belongs with
		// entry i of the other.
		for (int i = 0; i < autoList.size(); i++) {
			// 以前のセーブステートとセーブバックアップを作成
			try {
				File autoFile = new File(autoList.get(i));
				if (!autoFile.exists()) {
					continue;
				}
				File backupFile = new File(prevList.get(i));
				if (backupFile.exists()) {
					backupFile.delete();
				}
				for (int n = 0; n < ERROR_RETRY; n++) {
					if (autoFile.renameTo(backupFile)) {
						break;
					}
				}
				
				// バックアップを戻す
				DataImporter.copyFile(backupFile, autoFile);
			} catch (Exception e) {
				// ignore
			}
		}
	}
	
	/**
	 * Read by callers that decide whether to restore the auto state when a ROM is opened.
	 */
	protected static boolean getAutoLoadState(Context context) {
		return EmuPreferences.
				getBoolean(context, PREF_AUTO_LOAD_STATE, DEF_AUTO_LOAD_STATE);
	}
	
	/**
	 * Registers default values for this screen's preferences and for each component's preferences.
	 */
	public static void setDefaultPreferences(Context context) {
		EmuPreferences.setDefBoolean(context, PREF_MAIN_FULLSCREEN, DEF_MAIN_FULLSCREEN);
		EmuPreferences.setDefInt(context, PREF_ORIENTATION, DEF_ORIENTATION);
		EmuPreferences.setDefBoolean(context, PREF_AUTO_LOAD_STATE, DEF_AUTO_LOAD_STATE);
		EmuPreferences.setDefBoolean(context, PREF_ENABLE_CHEAT, DEF_ENABLE_CHEAT);
		
		EmuPreferences.setDefFloat(context, PREF_FF_SPEED, DEF_FF_SPEED);
		EmuPreferences.setDefBoolean(context, PREF_AUTO_HIDE_VPAD, DEF_AUTO_HIDE_VPAD);
		EmuPreferences.setDefBoolean(context, PREF_HIDE_NAVBAR, DEF_HIDE_NAVBAR);
		
		EmuPreferences.setDefBoolean(context, PREF_CLOCK_BATTERY, DEF_CLOCK_BATTERY);
		
		EmuLayout.setDefaultPreferences(context);
		EmuView.setDefaultPreferences(context);
		EmuVirtualPad.setDefaultPreferences(context);
		EmuAudio.setDefaultPreferences(context);
		FrameSkipHelper.setDefaultPreferences(context);
	}
	
	/**
	 * The undo files are deleted while the engine is still open, because their paths come from
	 * EmuEngine.getROMFullPath; the path is also captured before EmuService.closeROM for the sync
	 * service started afterwards.
	 */
	protected void closeROM() {
		if (!EmuEngine.isOpened()) {
			return;
		}
		
		deleteUndoState();
		
		String romFullPath = EmuEngine.getROMFullPath();
		EmuService.closeROM(this);
		
		// クラウドストレージと同期
		DbxConnect.startDlUlService(this, romFullPath, true);
	}
	
	/**
	 * Must run after setContentView, since it looks up the frame layout, and before initEmulation
	 * and startEmulation, which use every component created here.
	 */
	protected void createControls() {
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(mDisplayMetrics);
		
		mFrame = (FrameLayout) findViewById(R.id.FrameLayout_main);
		mLayout = new EmuLayout(this, 4);
		mView = new EmuView(this, mFrame, mHandler, mLayout, false);
		mAudio = new EmuAudio(this);
		mKeyPad = new EmuKeyPad(this, mHandler);
		mCheat = new EmuCheat();
		mThread = new EmuThread(this);
		mFrameSkipHelper = new FrameSkipHelper(this, mFrame);
		mInfoViews = new InfoViews(this, mDisplayMetrics.density, mFrame);
		mLandMenuAnchor = new View(this);
		updateMenuAnchor();
		
		if (EmuEnvironment.isHoneycombOrLater()) {
			mFrame.setOnSystemUiVisibilityChangeListener(
					new View.OnSystemUiVisibilityChangeListener() {
				
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					// Only reacts when the system bars have come back; while emulation runs it
					// hides them again.
					if (visibility != View.SYSTEM_UI_FLAG_VISIBLE) {
						return;
					}
					
					if (mThread == null) {
						return;
					}
					
					if (!mPaused) {
						hideNavBar(true);
					}
				}
			});
		}
	}
	
	/**
	 * The save choice deletes the previous-auto backups and finishes with RESULT_OK. The discard
	 * choice restores those backups over the auto states and finishes with RESULT_CANCELED. The
	 * message shows play time from getPlayTime.
	 */
	protected AlertDialog.Builder createExitDlgBuilder() {
		String playTimeStr = getPlayTime();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setMessage(getString(R.string.msg_main_exit) + " " + playTimeStr);
		builder.setPositiveButton(R.string.button_main_exit_with_save,
				new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mExitByUser = true;
				deletePrevSaveState();
				finish(true);
			}
		});
		builder.setNeutralButton(R.string.button_main_exit_without_save,
				new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mExitByUser = true;
				rollbackPrevSaveState();
				finish(false);
			}
		});
		builder.setNegativeButton(R.string.button_cancel, null);
		return builder;
	}
	
	/**
	 * Dropping the backups makes this session's auto states final, since rollbackPrevSaveState has
	 * nothing left to restore.
	 */
	protected void deletePrevSaveState() {
		if (!EmuEngine.isOpened()) {
			return;
		}
		
		ArrayList<String> prevList = SaveFileName.getPrevAutoSaveStateFileList(
				EmuEngine.getROMFullPath());
		
		for (int i = 0; i < prevList.size(); i++) {
			try {
				File backupFile = new File(prevList.get(i));
				backupFile.delete();
			} catch (Exception e) {
				// ignore
			}
		}
	}
	
	/**
	 * Removes both the undo state and its thumbnail; it relies on the engine still having a ROM
	 * path.
	 */
	protected void deleteUndoState() {
		File stateFile = new File(SaveFileName.getUndoSaveStatePath(
				this, EmuEngine.getROMFullPath()));
		stateFile.delete();
		stateFile = new File(SaveFileName.getUndoSaveStateBitmapPath(
				this, EmuEngine.getROMFullPath()));
		stateFile.delete();
	}
	
	/**
	 * Only drops the references; stopping and uninitialising the components has to happen before
	 * this, as onDestroy does.
	 */
	protected void destroyControls() {
		mView = null;
		mAudio = null;
		mKeyPad = null;
		mCheat = null;
		mThread = null;
		mFrameSkipHelper = null;
	}
	
	/**
	 * Drawing goes into the view's texture buffer only on frames the frame-skip helper chooses to
	 * draw; otherwise a null buffer is passed. Audio goes into a native buffer for low-latency
	 * output or into a byte array otherwise. The engine returns a negative error code, or bit
	 * flags that say which outputs it filled.
	 */
	protected int doFrame(int keyState) {
		ByteBuffer texBuf = null;
		if (mFrameSkipHelper.shouldDrawFrame()) {
			texBuf = mView.getTexBuf();
		}
		
		byte[] audioBuf = null;
		ByteBuffer nativeAudioBuf = null;
		int sizeAudioBuf = 0;
		if (mAudio.isAvailable() && mFrameSkipHelper.shouldWriteAudio()) {
			audioBuf = mAudio.getBuffer();
			nativeAudioBuf = mAudio.getNativeBuffer();
			sizeAudioBuf = mAudio.getBufferLen();
		}

		int result;
		if (mAudio.isAudioLowLatency()) {
			result = EmuEngine.doFrameDirect2(keyState,
					texBuf, nativeAudioBuf, sizeAudioBuf);
		} else {
			result = EmuEngine.doFrameDirect(keyState,
					texBuf, audioBuf, sizeAudioBuf);
		}

		// Only -100 and -1 are mapped to handler messages; each returns at once, so the frame is
		// not counted and the auto state is not marked dirty.
		if (result < 0) {
			if (result == -100) {
				// ライセンスエラー
				mHandler.sendEmptyMessage(HANDLER_LICENSE_ERROR);
				return result;
			} else if (result == -1) {
				// エミュレータエラー
				mHandler.sendEmptyMessage(HANDLER_EMULATE_ERROR);
				return result;
			}
		}

		// bit 1: audio written, bit 0: video frame ready
		if (mFrameSkipHelper.shouldWriteAudio()) {
			if ((result & 2) == 2) {
				mAudio.write();
			}
		}

		// Example: a result of 3 writes audio (bit 1, if audio is wanted this frame) and requests
		// a draw (bit 0); a result of 1 only requests a draw.
		if ((result & 1) == 1) {
			mView.requestDrawFrame();
		}
		
		mTotalFrames++;
		// Marks that the engine state has moved, so the next pause or stop writes a new auto
		// state.
		mSaveAutoState = true;
		return result;
	}
	
	/**
	 * Called over and over by the emulation thread. It first accepts any pending pause or resume
	 * request; while paused it sleeps briefly and reports success. Otherwise it runs one frame
	 * with the merged touch and hardware key state and returns false only when doFrame reports an
	 * error.
	 */
	@Override
	public boolean emulateFrame() {
		syncThreadState();

		if (mPaused) {
			mFrameSkipHelper.sleep(THREAD_PAUSE_INTERVAL);
			return true;
		}

		mFrameSkipHelper.notifyStartFrame();
		int result = doFrame(mView.getKeyState() | mKeyPad.getKeyState());
		mFrameSkipHelper.notifyEndFrame(result);
		if (result < 0) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Sets the result Intent before finishing so the caller receives the ROM path and whether to
	 * load the auto state.
	 */
	protected void finish(boolean result) {
		setResult(result);
		finish();
	}
	
	public void flushSaveRAM() {
		if (!EmuEngine.isOpened()) {
			return;
		}
		EmuEngine.flushSaveRAM();
	}
	
	/**
	 * Assumes 60 frames per second. Example: 226800 frames gives 1 hour, remainder 10800, 3
	 * minutes and 0 seconds, shown as 1:03:00; 4500 frames gives 1 minute and 15 seconds, shown as
	 * 1:15.
	 */
	protected String getPlayTime() {
		long total = mTotalFrames;
		long hours = total / (60L * 60L * 60L);
		total %= (60L * 60L * 60L);
		long min =  total / (60L * 60L);
		total %= (60L * 60L);
		long sec = total / 60L;
		
		if (hours > 0) {	// 時間が0のときは省略
			return String.format("%1$d:%2$02d:%3$02d", hours, min, sec);
		}
		
		return String.format("%1$d:%2$02d", min, sec);
	}
	
	/**
	 * Does nothing before Honeycomb. On KitKat and later, hiding uses immersive sticky mode with a
	 * translucent navigation bar when both fullscreen and navigation-bar hiding are enabled,
	 * low-profile mode when only fullscreen is, and clears all flags otherwise. Showing resets the
	 * flags only when navigation-bar hiding is off. Older versions only toggle low-profile mode,
	 * and only in fullscreen.
	 */
	protected void hideNavBar(boolean doHide) {
		if (!EmuEnvironment.isHoneycombOrLater()) {
			return;
		}
		
		if (EmuEnvironment.isKitkatOrLater()) {
			if (doHide) {
				int visibility = 0;
				if (mHideNavBar && mFullscreen) {
					visibility = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
							View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
							View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
					getWindow().addFlags(WindowManager.LayoutParams.
							FLAG_TRANSLUCENT_NAVIGATION);
				} else {
					getWindow().clearFlags(WindowManager.LayoutParams.
							FLAG_TRANSLUCENT_NAVIGATION);

					if (mFullscreen) {
						visibility = View.SYSTEM_UI_FLAG_LOW_PROFILE;
					}
				}
				mFrame.setSystemUiVisibility(visibility);
			} else {
				if (!mHideNavBar) {
					getWindow().clearFlags(WindowManager.LayoutParams.
							FLAG_TRANSLUCENT_NAVIGATION);
					mFrame.setSystemUiVisibility(0);
				}
			}
		} else {
			if (doHide) {
				if (!mFullscreen) {
					return;
				}
				mFrame.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			} else {
				mFrame.setSystemUiVisibility(0);
			}
		}
	}
	
	/**
	 * Finishes the activity if openROM did not leave a ROM open. Otherwise it reloads preferences
	 * and clears turbo, L/R toggle and second-pad state in both the key pad and the view.
	 */
	protected void initEmulation() {
		if (!EmuEngine.isOpened()) {
			finish(false);
			return;
		}
		
		loadPreferences();
		
		mTurboKeyState = 0;
		setTurbo(mTurboKeyState);
		mToggleLR = false;
		mView.setEnableToggleLR(mToggleLR);
		mPad2Enabled = false;
		mView.setPad2Enabled(mPad2Enabled);
	}
	
	/**
	 * The view is uninitialised before the layout is rebuilt with the current display density and
	 * set up again, so the view is never tied to a layout that is being replaced.
	 */
	protected void initLayout() {
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(mDisplayMetrics);
		
		mView.uninit();
		mLayout.init(mDisplayMetrics.density);
		mView.init(this);
	}
	
	/**
	 * True when the emulation thread has accepted the last pause or resume request.
	 */
	protected boolean isSyncedThreadState() {
		synchronized (mSyncThreadLock) {
			return (mPaused == mRequestPause);
		}
	}
	
	protected void loadAutoState() {
		loadState(SaveFileName.getAutoSaveStatePath(EmuEngine.getROMFullPath()));
	}
	
	protected void loadPreferences() {
		mFullscreen = EmuPreferences.
				getBoolean(this, PREF_MAIN_FULLSCREEN, DEF_MAIN_FULLSCREEN);
		mOrientation = EmuPreferences.getInt(this, PREF_ORIENTATION, DEF_ORIENTATION);
		mEnableCheat = EmuPreferences.getBoolean(this, PREF_ENABLE_CHEAT, DEF_ENABLE_CHEAT);
		mFFSpeed = EmuPreferences.getFloat(this, PREF_FF_SPEED, DEF_FF_SPEED);
		mAutoHideVPad = EmuPreferences.getBoolean(this, PREF_AUTO_HIDE_VPAD, DEF_AUTO_HIDE_VPAD);
		mHideNavBar = EmuPreferences.getBoolean(this, PREF_HIDE_NAVBAR, DEF_HIDE_NAVBAR);
		
		mShowClockBattery = EmuPreferences.getBoolean(this, PREF_CLOCK_BATTERY, DEF_CLOCK_BATTERY);
	}
	
	/**
	 * Cheats are reinitialised only after a successful load, so they are applied again to the
	 * restored state.
	 */
	protected boolean loadState(String filePath) {
		if (!EmuEngine.loadState(filePath)) {
			return false;
		}
		
		resetCheat();
		return true;
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		
		switch (requestCode) {
		case REQ_CODE_PREFERENCES:
			onPreferencesActivityResult(resultCode, data);
			break;
		case REQ_CODE_STATE_LOAD:
			onStateListActivityResult(requestCode, resultCode, data);
			break;
		case REQ_CODE_STATE_SAVE:
			onStateListActivityResult(requestCode, resultCode, data);
			break;
		case REQ_CODE_CHEATLIST:
			onCheatListActivityResult(resultCode, data);
			break;
		}
	}
	
	protected void onCheatListActivityResult(int resultCode, Intent data) {
		
	}
	
	/**
	 * A fresh start backs up the previous auto states before the ROM is opened. A recreated
	 * activity always reloads the auto state, and openROM returns at once there if the engine
	 * still holds the ROM. Controls must exist before initEmulation, which uses the view.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		Thread.currentThread().setPriority(THREAD_PRIORITY_UI);
		
		String filePath = getIntent().getStringExtra(INTENT_PATH);
		boolean autoLoad = getIntent().getBooleanExtra(INTENT_AUTOLOAD, true);
		
		if (savedInstanceState == null) {
			backupPrevSaveState(filePath);
			openROM(filePath);
		} else {
			// On recreation the auto state written by the earlier instance is the one to continue
			// from, whatever the Intent asked for.
			autoLoad = true;
			openROM(filePath);
		}
		
		createControls();
		initEmulation();
		if (autoLoad) {
			loadAutoState();
		}
		
		mInfoViews.onCreate(this);
	}
	
	/**
	 * The order matters: emulation stops and saves while the thread and components still exist,
	 * the references are then dropped, and the ROM is closed last.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopEmulation();
		uninitLayout();
		mKeyPad.onDestroy();
		destroyControls();
		mInfoViews.onDestroy(this);
		closeROM();
	}
	
	@Override
	public void onEmuThreadExit() {
	}
	
	/**
	 * Runs on the emulation thread, so it sets that thread's own priority.
	 */
	@Override
	public void onEmuThreadStart() {
		Thread.currentThread().setPriority(THREAD_PRIORITY_EMU);
	}
	
	protected void onHandleMessage(Message msg) {
		switch (msg.what) {
		case HANDLER_LICENSE_ERROR:
			break;
		case HANDLER_EMULATE_ERROR:
			Toast.makeText(this, R.string.msg_main_error_emulation, Toast.LENGTH_SHORT).show();
			finish(false);
			break;
		case HANDLER_NEED_UPDATE_SIZE:
			if (mThread == null) {
				break;
			}
			
			updateLayout(false);
			break;
		// Sent by startEmulation, so the first layout runs from the message queue after the
		// current lifecycle callback returns; the thread is started only after the layout is in
		// place.
		case HANDLER_INIT_UPDATE_SIZE:
			if (mThread == null) {
				break;
			}
			
			updateLayout(true);
			mThread.start();
			break;
		// With auto-hide on, the first hardware key press hides the virtual pad and forces a
		// layout update.
		case 200:	// key pressed
			if (mAutoHideVPad) {
				mHideVPad = true;
				setVPadEnabled(!mHideVPad);
			}
			break;
		// Codes 100 to 103 pause the thread around the action so the engine is not running a frame
		// while its state is saved, loaded or captured.
		case 100:	// save screenshot
			pauseEmulation();
			saveScreenshot();
			resumeEmulation();
			break;
		case 101:	// quick save
			pauseEmulation();
			onKeyQuickSave();
			resumeEmulation();
			break;
		case 102:	// quick load
			pauseEmulation();
			onKeyQuickLoad();
			resumeEmulation();
			break;
		case 103:	// fast forward
			pauseEmulation();
			onKeyFastForward();
			resumeEmulation();
			break;
		case 104:	// show menu
			if (!mPaused) {
				showPopupMenu();
			}
			break;
		case HANDLER_REQUEST_RENDER:
			if (mView != null) {
				mView.requestRender();
			}
			break;
		}
	}
	
	/**
	 * Keys the key pad consumes never reach the default handling. Back shows the exit dialog on
	 * touch devices, or the popup menu otherwise, and skips super.onKeyDown so the default back
	 * handling does not also close the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (mKeyPad.onKeyDown(keyCode, event)) {
			return true;
		}
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (EmuEnvironment.isExistTouchScreen(this)) {
				showExitDlg();
			} else {
				showPopupMenu();
			}
			return false;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Toggles between normal speed and the saved fast-forward speed. Example: at 1.0 with the
	 * default setting it switches to 2.0; at any other speed it returns to 1.0.
	 */
	protected void onKeyFastForward() {
		float speed = mFrameSkipHelper.getSpeed();
		setSpeed(speed == 1.0f ? mFFSpeed : 1.0f);
	}
	
	/**
	 * Quick load and quick save both use state slot 0, shown under the slot-one title.
	 */
	protected void onKeyQuickLoad() {
		onLoadState(getString(R.string.title_state_slot1), 0);
	}
	
	protected void onKeyQuickSave() {
		onSaveState(getString(R.string.title_state_slot1), 0);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (mKeyPad.onKeyUp(keyCode, event)) {
			return true;
		}
		
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * Chooses the file by id: -1 is the previous session's auto state, -2 the undo state, and any
	 * other id a numbered slot. An undo snapshot is taken first, except when loading the undo
	 * state itself, so that file is not overwritten just before it is read. On failure a toast
	 * names the state.
	 */
	protected boolean onLoadState(String stateName, int stateId) {
		String filePath;
		switch (stateId) {
		case -100:	// invalid state
			return false;
		case -1:	// previous auto state
			filePath = SaveFileName.getPrevAutoSaveStatePath(EmuEngine.getROMFullPath());
			// 上書き前に元に戻すのバックアップを更新
			saveUndoState();
			break;	
		case -2:	// undo state
			filePath = SaveFileName.getUndoSaveStatePath(
					this, EmuEngine.getROMFullPath());
			break;
		default:
			// 上書き前に元に戻すのバックアップを更新
			filePath = SaveFileName.getSaveStatePath(
					EmuEngine.getROMFullPath(), stateId);
			saveUndoState();
			break;
		}
		
		if (loadState(filePath)) {
			return true;
		}
		
		Toast toast = Toast.makeText(this, String.format(
				getString(R.string.msg_format_state_load_error), stateName),
				Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP, 0, 0);
		toast.show();
		
		return false;
	}
	
	/**
	 * When the window still has focus after the mode change, emulation resumes without waiting for
	 * a focus event.
	 */
	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
		super.onMultiWindowModeChanged(isInMultiWindowMode);
		if (hasWindowFocus()) {
			resumeEmulation();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_main_reset:
			showResetDlg();
			return true;
		case R.id.menu_main_fastforward:
			showSpeedSelectDlg();
			return true;
		case R.id.menu_main_cheat:
			showCheatListActivity();
			return true;
		case R.id.menu_main_screenshot:
			saveScreenshot();
			return true;
		case R.id.menu_main_controller:
			showControllerDlg();
			return true;
		case R.id.menu_main_preferences:
			showPreferencesActivity();
			return true;
		case R.id.menu_main_save_state:
			showStateListActivity(REQ_CODE_STATE_SAVE);
			return true;
		case R.id.menu_main_load_state:
			showStateListActivity(REQ_CODE_STATE_LOAD);
			return true;
		case R.id.menu_main_exit:
			showExitDlg();
			return true;
		}
		
		return false;
	}
	
	/**
	 * stopEmulation runs before the view and key pad pause, so the thread is stopped and the auto
	 * state saved while they are still active.
	 */
	@Override
	public void onPause() {
		super.onPause();
		stopEmulation();
		mView.onPause();
		mKeyPad.onPause();
	}
	
	protected void onPreferencesActivityResult(int resultCode, Intent data) {
		
	}
	
	/**
	 * Clears and re-inflates on every call so the cheat item follows the current setting;
	 * showPopupMenu also uses this to fill its menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		getMenuInflater().inflate(R.menu.main, menu);
		menu.findItem(R.id.menu_main_cheat).setVisible(mEnableCheat);
		
		return true;
	}
	
	/**
	 * Starting emulation comes last, once the view and key pad have resumed.
	 */
	@Override
	public void onResume() {
		super.onResume();
		mView.onResume();
		mKeyPad.onResume();
		startEmulation();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Ids -100 and -1 are rejected, so the previous-auto backup is never written from here. After
	 * a successful save, a JPEG thumbnail of the current screen is stored next to the state and a
	 * toast confirms it.
	 */
	protected void onSaveState(String stateName, int stateId) {
		String stateFilePath;
		String stateBitmapPath;
		switch (stateId) {
		case -100:	// invalid state
		case -1:	// previous auto state
			return;
		default:
			break;
		}
		
		stateFilePath = SaveFileName.getSaveStatePath(
				EmuEngine.getROMFullPath(), stateId);
		stateBitmapPath = SaveFileName.getSaveStateBitmapPath(
				EmuEngine.getROMFullPath(), stateId);
		
		if (!saveState(stateFilePath)) {
			Toast toast = Toast.makeText(this, String.format(
					getString(R.string.msg_format_state_save_error), stateName),
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP, 0, 0);
			toast.show();
			return;
		}
		
		saveScreenShotFile(stateBitmapPath, true);
		
		Toast toast = Toast.makeText(this, String.format(
				getString(R.string.msg_format_state_save), stateName),
				Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP, 0, 0);
		toast.show();
	}
	
	protected void onStateListActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK) {
			return;
		}
		
		if (!EmuEngine.isOpened()) {
			return;
		}
		
		// A missing state id defaults to -100, which is treated as no selection.
		String stateName = data.getStringExtra("state_name");
		int stateId = data.getIntExtra("state_id", -100);
		if (stateId == -100) {
			return;
		}
		
		switch (requestCode) {
		case REQ_CODE_STATE_SAVE:
			onSaveState(stateName, stateId);
			break;
		case REQ_CODE_STATE_LOAD:
			onLoadState(stateName, stateId);
			break;
		}
	}
	
	/**
	 * Focus drives the pause state: losing it pauses and saves, and regaining it resets the view
	 * and key pad before resuming.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			mView.reset();
			mKeyPad.reset();
			resumeEmulation();
		} else {
			pauseEmulation();
		}
	}
	
	/**
	 * Returns true without reopening when the engine already has a ROM. A new open deletes any
	 * leftover undo state and restarts the play-time counter.
	 */
	protected boolean openROM(String filePath) {
		if (EmuEngine.isOpened()) {
			return true;
		}
		
		if (!EmuService.openROM(getApplicationContext(), filePath,
				SaveFileName.getCurrentSaveDir())) {
			Toast.makeText(this, R.string.msg_main_error_open_file,
					Toast.LENGTH_SHORT).show();
			return false;
		}
		
		deleteUndoState();
		mTotalFrames = 0;
		return true;
	}
	
	/**
	 * Returns early when the thread has not been created or is already paused, so every request
	 * that reaches requestSyncThreadState changes the state and is answered by syncThreadState.
	 * The thread is paused first, so the engine is idle while SaveRAM is flushed and the auto
	 * state written.
	 */
	protected void pauseEmulation() {
		if (mThread == null) {
			return;
		}
		
		if (mPaused) {
			return;
		}
		
		requestSyncThreadState(true);
		mAudio.pause();
		flushSaveRAM();
		saveAutoState();
		hideNavBar(false);
		mView.setKeepScreenOn(false);
	}
	
	/**
	 * Asks the media scanner to index the new image so galleries can find it.
	 */
	protected void registerScreenShotFile(String filePath, boolean isJpeg) {
		String[] paths = { filePath };
		String[] mimeTypes = { isJpeg ? "image/jpeg" : "image/png" };
		
		MediaScannerConnection.scanFile(getApplicationContext(), paths, mimeTypes, null);
	}
	
	/**
	 * If the emulation thread is not running, both flags are set directly. Otherwise it stores the
	 * request and waits on the lock, which releases it, until syncThreadState on the emulation
	 * thread copies the value and calls notify.
	 */
	protected void requestSyncThreadState(boolean paused) {
		synchronized (mSyncThreadLock) {
			if (!mThread.isAlive()) {
				mPaused = mRequestPause = paused;
				return;
			}
			
			try {
				mRequestPause = paused;
				mSyncThreadLock.wait();
			} catch (Exception e) {
				// ignore
			}
		}
	}
	
	protected void resetCheat() {
		mCheat.uninit(true);
		mCheat.init(EmuEngine.getROMFullPath(), mEnableCheat);
	}
	
	/**
	 * An undo snapshot is taken before the engine resets, so the reset can be undone through the
	 * undo state.
	 */
	protected void resetEmulation() {
		saveUndoState();
		mView.reset();
		mAudio.reset();
		mKeyPad.reset();
		mFrameSkipHelper.reset();
		EmuEngine.reset();
	}
	
	/**
	 * The screen is kept on, bars are hidden, audio resumes and frame-skip timing is reset before
	 * the thread is released from its pause.
	 */
	protected void resumeEmulation() {
		if (mThread == null) {
			return;
		}
		
		if (!mPaused) {
			return;
		}
		
		mView.setKeepScreenOn(true);
		hideNavBar(true);
		mAudio.resume();
		mFrameSkipHelper.reset();
		requestSyncThreadState(false);
	}
	
	/**
	 * Stops emulation and closes the ROM first; the stop writes a final auto state, which is then
	 * deleted, so the backup restored here is what remains. The ROM path is captured beforehand
	 * because the engine is closed when the files are swapped and the rollback service is started.
	 */
	protected void rollbackPrevSaveState() {
		if (!EmuEngine.isOpened()) {
			return;
		}
		
		String romFullPath = EmuEngine.getROMFullPath();
		stopEmulation();
		closeROM();
		
		ArrayList<String> prevList = SaveFileName.getPrevAutoSaveStateFileList(romFullPath);
		ArrayList<String> autoList = SaveFileName.getAutoSaveStateFileList(romFullPath);
		
		for (int i = 0; i < prevList.size(); i++) {
			try {
				// 現在のセーブステートとバックアップを入れ替え
				File backupFile = new File(prevList.get(i));
				File saveFile = new File(autoList.get(i));
				
				// 現在のセーブステートを消す
				if (saveFile.exists()) {
					for (int n = 0; n < ERROR_RETRY; n++) {
						if (saveFile.delete()) {
							break;
						}
					}
				}
				
				if (backupFile.exists()) {
					// バックアップを戻す
					for (int n = 0; n < ERROR_RETRY; n++) {
						if (backupFile.renameTo(saveFile)) {
							break;
						}
					}
				}
			} catch (Exception e) {
				// ignore
			}
		}
		DbxConnect.startRollbackService(this, romFullPath);
	}
	
	/**
	 * Writes nothing unless a frame has run since the last auto save. After writing the state and
	 * its JPEG thumbnail it clears the flag and broadcasts EmuService.ACTION_SYNC.
	 */
	protected void saveAutoState() {
		if (!EmuEngine.isOpened()) {
			return;
		}
		
		if (!mSaveAutoState) {
			return;
		}
		
		saveState(SaveFileName.getAutoSaveStatePath(EmuEngine.getROMFullPath()));
		saveScreenShotFile(SaveFileName.getAutoSaveBitmapPath(EmuEngine.getROMFullPath()),
				true);
		mSaveAutoState = false;

		// 同期開始
		Intent intent = new Intent();
		intent.setAction(EmuService.ACTION_SYNC);
		sendBroadcast(intent);
	}
	
	/**
	 * JPEG is written at quality 80, as used for state thumbnails, and PNG at 100 for user
	 * screenshots. Returns false if the view gives no bitmap or the write throws; the stream is
	 * closed and the bitmap recycled in both cases.
	 */
	protected boolean saveScreenShotFile(String filePath, boolean isJpeg) {
		Bitmap bitmap = mView.createScreenBitmap();
		if (bitmap == null) {
			return false;
		}
		
		boolean result = false;
		FileOutputStream out = null;
		
		try {
			out = new FileOutputStream(filePath);
			if (isJpeg) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			} else {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			out.flush();
			
			result = true;
		} catch (Exception e) {
			// error
		}
		
		if (out != null) {
			try {
				out.close();
			} catch (Exception e) {
				// ignore
			}
		}
		bitmap.recycle();
		
		return result;
	}
	
	/**
	 * Creates a single screenshot directory under external storage if needed, then picks the first
	 * free name of the form ROM name, dash, counter, .png. Example: with name-1.png and name-2.png
	 * present, it writes name-3.png.
	 */
	protected void saveScreenshot() {
		if (!EmuEngine.isOpened()) {
			return;
		}
		
		String screenshotDir = Environment.getExternalStorageDirectory() +
				SCREENSHOTDIR;
		File ssDir = new File(screenshotDir);
		if (!ssDir.exists()) {
			if (!ssDir.mkdir()) {
				Toast.makeText(this, getString(R.string.msg_main_error_screenshot), Toast.LENGTH_SHORT).show();
				return;
			}
		}
		
		String fileName;
		for (int i = 1; ; i++) {
			fileName = EmuEngine.getROMName() + "-" + i + ".png";
			File file = new File(screenshotDir + "/" + fileName);
			if (!file.exists()) {
				break;
			}
		}
		
		if (saveScreenShotFile(screenshotDir + "/" + fileName, false)) {
			registerScreenShotFile(screenshotDir + "/" + fileName, false);
			Toast.makeText(this, String.format(
					getString(R.string.msg_main_format_save_screenshot), fileName),
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, getString(R.string.msg_main_error_screenshot),
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Tries up to ERROR_RETRY times and reports whether any attempt succeeded.
	 */
	protected boolean saveState(String filePath) {
		for (int i = 0; i < ERROR_RETRY; i++) {
			if (EmuEngine.saveState(filePath)) {
				return true;
			}
		}
		
		return false;
	}
	
	protected void saveUndoState() {
		saveState(SaveFileName.getUndoSaveStatePath(this, EmuEngine.getROMFullPath()));
		saveScreenShotFile(SaveFileName.getUndoSaveStateBitmapPath(
				this, EmuEngine.getROMFullPath()), true);
	}
	
	/**
	 * The clock and battery overlay is visible only when emulation is in fullscreen and the
	 * clock/battery preference is on; leaving fullscreen always hides it.
	 */
	protected void setFullscreen(boolean enable) {
		if (enable) {
			if (mFullscreen) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				mInfoViews.setVisibility(mShowClockBattery ? View.VISIBLE : View.INVISIBLE);
			} else {
				mInfoViews.setVisibility(View.INVISIBLE);
			}
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mInfoViews.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Returns the ROM path from the launching Intent together with RESULT_OK or RESULT_CANCELED.
	 */
	protected void setResult(boolean doLoadAuto) {
		String romPath = getIntent().getStringExtra(INTENT_PATH);
		Intent intent = new Intent();
		intent.putExtra(INTENT_PATH, romPath);
		setResult(doLoadAuto ? RESULT_OK : RESULT_CANCELED, intent);
	}
	
	/**
	 * A toast is shown only for speeds in SPEED_TABLE, using the matching label; example: 4.0
	 * matches index 4. Any speed, listed or not, is passed on to the frame-skip helper and the
	 * view.
	 */
	public void setSpeed(float speed) {
		for (int i = 0; i < SPEED_TABLE.length; i++) {
			if (speed == SPEED_TABLE[i]) {
				String[] speedStr = getResources().getStringArray(
						R.array.title_array_speed);
				if (mSpeedToast != null) {
					mSpeedToast.cancel();
					mSpeedToast = null;
				}
				mSpeedToast = Toast.makeText(this, 
						getString(R.string.menu_main_speed) + ": " + speedStr[i], Toast.LENGTH_SHORT);
				mSpeedToast.setGravity(Gravity.TOP, 0, 0);
				mSpeedToast.show();
				break;
			}
		}
		
		mFrameSkipHelper.setSpeed(speed);
		mView.setSpeed(speed);
	}
	
	public void setTurbo(int turboKeyState) {
		mKeyPad.setTurbo(turboKeyState);
		mView.setTurbo(turboKeyState);
	}
	
	/**
	 * Changing the pad's visibility changes the screen layout, so the update is forced.
	 */
	public void setVPadEnabled(boolean enabled) {
		mView.setVPadEnabled(enabled);
		updateLayout(true);
	}
	
	protected void showCheatListActivity() {
		if (!EmuEngine.isOpened()) {
			return;
		}
		
		if (!mEnableCheat) {
			return;
		}
		
		Intent intent = new Intent(this, CheatListActivity.class);
		intent.putExtra("path", EmuEngine.getROMFullPath());
		startActivityForResult(intent, REQ_CODE_CHEATLIST);
	}
	
	protected void showControllerDlg() {
		
	}
	
	/**
	 * Without an open ROM there is nothing to save, so it finishes at once.
	 */
	protected void showExitDlg() {
		if (!EmuEngine.isOpened()) {
			finish(false);
			return;
		}

		createExitDlgBuilder().show();
	}
	
	/**
	 * Pauses emulation before showing the menu. Without a menu button or before Honeycomb it falls
	 * back to MenuKeyEventSender; in landscape the menu is anchored to the invisible top-right
	 * view. The menu is stored in mPopupMenu only where a dismiss listener can clear it again, so
	 * updateLayout can close it.
	 */
	protected void showPopupMenu() {
		View anchor = mView.getMenuButton();
		
		pauseEmulation();
		
		if (anchor == null || !EmuEnvironment.isHoneycombOrLater()) {
			new MenuKeyEventSender().execute();
			return;
		}
		
		PopupMenu popupMenu = new PopupMenu(this,
				mLayout.isLandscape() ? mLandMenuAnchor : anchor);
		if (EmuEnvironment.isMarshmallowOrLater()) {
			popupMenu.setGravity(Gravity.RIGHT);
		}
		
		onPrepareOptionsMenu(popupMenu.getMenu());
		
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return onOptionsItemSelected(item);
			}
		});
		
		if (EmuEnvironment.isIceCreamSandwichOrLater()) {
			mPopupMenu = popupMenu;
			popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
				
				@Override
				public void onDismiss(PopupMenu menu) {
					mPopupMenu = null;
				}
			});
		}
		popupMenu.show();
	}
	
	protected void showPreferencesActivity() {
		startActivityForResult(new Intent(this, EmuPrefActivity.class),
				REQ_CODE_PREFERENCES);
	}
	
	protected void showResetDlg() {
		if (!EmuEngine.isOpened()) {
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_main_reset);
		builder.setMessage(R.string.msg_main_reset);
		builder.setPositiveButton(R.string.button_ok,
				new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				resetEmulation();
			}
		});
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.show();
	}
	
	/**
	 * Preselects the entry that matches the current speed, or the first entry if none matches.
	 * Picking any speed other than 1.0 also makes it the saved fast-forward speed; picking 1.0
	 * leaves that setting alone.
	 */
	protected void showSpeedSelectDlg() {
		if (!EmuEngine.isOpened()) {
			return;
		}
		
		float speed = mFrameSkipHelper.getSpeed();
		
		int curSpeedIdx = 0;
		for (int i = 0; i < SPEED_TABLE.length; i++) {
			if (speed == SPEED_TABLE[i]) {
				curSpeedIdx = i;
				break;
			}
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_main_speed);
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setSingleChoiceItems(R.array.title_array_speed, curSpeedIdx,
				new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setSpeed(SPEED_TABLE[which]);
				if (SPEED_TABLE[which] != 1.0f) {
					mFFSpeed = SPEED_TABLE[which];
					EmuPreferences.setFloat(EmuActivity.this, PREF_FF_SPEED, mFFSpeed);
				}
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	/**
	 * Only the save request code opens the list in save mode; any other code opens it for loading,
	 * and the same code comes back to onActivityResult.
	 */
	protected void showStateListActivity(int requestCode) {
		if (!EmuEngine.isOpened()) {
			return;
		}
		
		boolean isSaveState;
		switch (requestCode) {
		case REQ_CODE_STATE_SAVE:
			isSaveState = true;
			break;
		default:
			isSaveState = false;
			break;
		}
		
		Intent intent = new Intent(this, StateListActivity.class);
		intent.putExtra("save", isSaveState);
		intent.putExtra("path", EmuEngine.getROMFullPath());
		startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Returns false if no ROM is open or the thread has already started. Preferences are reloaded
	 * so changes made in other activities apply, and the orientation is set before the layout is
	 * built. The thread itself starts later, from the HANDLER_INIT_UPDATE_SIZE message.
	 */
	protected boolean startEmulation() {
		if (!EmuEngine.isOpened()) {
			return false;
		}
		
		if (mThread.isStarted()) {
			return false;
		}
		
		loadPreferences();
		setRequestedOrientation(mOrientation);
		initLayout();
		
		mAudio.init(this);
		mKeyPad.init(this);
		mFrameSkipHelper.init(this, mAudio);
		
		resetCheat();
		setFullscreen(true);
		hideNavBar(true);
		
		mView.reset();
		mView.setKeepScreenOn(true);
		
		mHandler.sendEmptyMessage(HANDLER_INIT_UPDATE_SIZE);
		return true;
	}
	
	/**
	 * The thread is stopped before SaveRAM is flushed and the auto state written, so the engine is
	 * idle while it is saved; the components are torn down after that.
	 */
	protected void stopEmulation() {
		if (!EmuEngine.isOpened()) {
			return;
		}
		
		if (!mThread.isStarted()) {
			return;
		}
		
		mThread.stop();
		
		flushSaveRAM();
		saveAutoState();
		
		uninitLayout();
		mCheat.uninit(true);
		mAudio.uninit();
		mKeyPad.uninit();
		mFrameSkipHelper.uninit();
		setFullscreen(false);
		hideNavBar(false);
		mView.setKeepScreenOn(false);
	}
	
	/**
	 * Runs on the emulation thread at the start of every frame. When a request is pending it
	 * adopts it and wakes the UI thread waiting in requestSyncThreadState. Returns whether the
	 * state changed.
	 */
	protected boolean syncThreadState() {
		synchronized (mSyncThreadLock) {
			if (mPaused != mRequestPause) {
				mPaused = mRequestPause;
				mSyncThreadLock.notify();
				return true;
			}
		}
		
		return false;
	}
	
	protected void uninitLayout() {
		mView.uninit();
		mLayout.uninit();
	}
	
	/**
	 * Without forceUpdate it returns early unless the frame's size changed. When paused it asks
	 * for a render so the new layout is drawn, and it closes any open menu whose anchor may have
	 * moved.
	 */
	protected void updateLayout(boolean forceUpdate) {
		try {
			if (!forceUpdate) {
				if (!mLayout.isLayoutChanged(mFrame)) {
					return;
				}
			}
			
			mLayout.updateLayout(this, mFrame.getWidth(), mFrame.getHeight());
			mView.updateLayout();
			mFrameSkipHelper.updateLayout();
			updateMenuAnchor();
			
			if (mPaused) {
				mHandler.sendEmptyMessage(HANDLER_REQUEST_RENDER);
			}
			
			if (mPopupMenu != null) {
				mPopupMenu.dismiss();
			}
			
			closeOptionsMenu();
		} catch (Exception e) {
			// ignore
		}
	}
	
	/**
	 * The anchor is a zero-size view pinned to the top right and re-added to apply new parameters.
	 * On KitKat and later, with a right-side navigation bar and bar hiding on, it is shifted left
	 * by the bar's width so the menu does not sit under it.
	 */
	protected void updateMenuAnchor() {
		int navBarWidth = EmuEnvironment.getNavigationBarWidth(this);
		boolean rightNavBar = EmuEnvironment.hasRightNavigationBar(this);
		mFrame.removeView(mLandMenuAnchor);
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0);
		params.gravity = Gravity.RIGHT | Gravity.TOP;
		params.rightMargin = EmuEnvironment.isKitkatOrLater() && rightNavBar && mHideNavBar ?
				navBarWidth : 0;
		
		mFrame.addView(mLandMenuAnchor, params);
	}
}
