package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevex.dropbox.DbxClient;
import com.dormevex.engine.EmuEngine;
import com.dormevex.johngba.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps a ROM's save data (SaveFileName.getAutoSaveStateFileList) in step with Dropbox. Each
 * file goes the way of its newer copy, by modification time, and keeps that time. Remotely a
 * ROM's files lie in one folder named after the ROM file without its extension.
 */
public class DbxConnect {
	public static final String EXTRA_ROM_PATH = "RomPath";
	private static final String EXTRA_UPLOAD = "Upload";
	/** Request code of the manage dialog's transfers: the list refreshes the row, no game starts. */
	private static final int REQ_CODE_MANAGE = 1003;

	/**
	 * One worker, so that the uploads after a close and after each auto save never overlap, and a
	 * transfer screen's download waits for the uploads queued before it.
	 */
	private static final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Link or unlink, and the remote folder of the stand-in service. The dialog answers in place,
	 * so requestCode is not used.
	 */
	public static void showPreferences(final Activity activity, int requestCode) {
		final boolean linked = DbxClient.isLinked(activity);
		View view = activity.getLayoutInflater().inflate(R.layout.dbx_preferences, null);
		((TextView) view.findViewById(R.id.textDbxStatus)).setText(
				linked ? R.string.msg_dbx_linked : R.string.msg_dbx_unlinked);
		final EditText editDir = (EditText) view.findViewById(R.id.editDbxRemoteDir);
		editDir.setText(DbxClient.getRemoteDir(activity));

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.title_dbx);
		builder.setView(view);
		builder.setPositiveButton(linked ? R.string.button_dbx_unlink : R.string.button_dbx_link,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (linked) {
							DbxClient.unlink(activity);
						} else {
							DbxClient.link(activity);
						}
					}
				});
		builder.setNegativeButton(R.string.button_dbx_close, null);
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				String dir = editDir.getText().toString().trim();
				if (dir.length() > 0) {
					DbxClient.setRemoteDir(activity, dir);
				}
			}
		});
		builder.show();
	}

	/**
	 * Upload now or download now for one ROM, through the transfer screen. Its answer comes back
	 * to the list under request code 1003, which refreshes the ROM's row and starts no game.
	 */
	public static void showManageDropboxDialog(final Activity activity, final String romPath) {
		if (!DbxClient.isLinked(activity)) {
			Toast.makeText(activity, R.string.msg_dbx_not_linked, Toast.LENGTH_SHORT).show();
			return;
		}
		String[] items = {
				activity.getString(R.string.menu_dbx_upload),
				activity.getString(R.string.menu_dbx_download) };
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(new File(romPath).getName());
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startDlUlActivity(activity, romPath, REQ_CODE_MANAGE, which == 0);
			}
		});
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.show();
	}

	/**
	 * Starts the transfer screen, which answers under requestCode with extra "RomPath":
	 * RESULT_OK when it has finished, RESULT_CANCELED on Cancel. Returns false while unlinked.
	 */
	public static boolean startDlUlActivity(Activity activity, String romPath, int requestCode,
			boolean upload) {
		if (romPath == null || !DbxClient.isLinked(activity)) {
			return false;
		}
		Intent intent = new Intent(activity, TransferActivity.class);
		intent.putExtra(EXTRA_ROM_PATH, romPath);
		intent.putExtra(EXTRA_UPLOAD, upload);
		activity.startActivityForResult(intent, requestCode);
		return true;
	}

	/** The same transfer without a screen, on the worker thread. Nothing happens while unlinked. */
	public static void startDlUlService(Context context, String romPath, boolean upload) {
		startService(context, romPath, upload, false);
	}

	/**
	 * After "Exit without save" has put back the session-start files: the remote copies become
	 * the same files with the same times, and a file that is not there locally is deleted, so
	 * that the next start's download does not bring back the discarded session.
	 */
	public static void startRollbackService(Context context, String romPath) {
		startService(context, romPath, true, true);
	}

	private static void startService(Context context, final String romPath,
			final boolean upload, final boolean rollback) {
		if (romPath == null || !DbxClient.isLinked(context)) {
			return;
		}
		final Context appContext = context.getApplicationContext();
		final ArrayList<String> files = SaveFileName.getAutoSaveStateFileList(romPath);
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					for (String path : files) {
						File local = new File(path);
						if (!rollback) {
							syncFile(appContext, romPath, path, upload);
						} else if (local.isFile()) {
							DbxClient.upload(appContext, local, getRemotePath(romPath, local));
						} else {
							DbxClient.delete(appContext, getRemotePath(romPath, local));
						}
					}
				} catch (IOException e) {
					// the next close or auto save tries again
				}
			}
		});
	}

	private static String getRemotePath(String romPath, File local) {
		return "/" + new File(EmuEngine.getROMSaveBasePath(romPath)).getName()
				+ "/" + local.getName();
	}

	/** Copies one file the given way when the source is there and newer than the target. */
	static void syncFile(Context context, String romPath, String localPath, boolean upload)
			throws IOException {
		if (localPath == null) {
			return;
		}
		File local = new File(localPath);
		String remotePath = getRemotePath(romPath, local);
		long localTime = local.isFile() ? local.lastModified() : 0;
		long remoteTime = DbxClient.getModified(context, remotePath);
		if (upload && localTime > remoteTime) {
			DbxClient.upload(context, local, remotePath);
		} else if (!upload && remoteTime > localTime) {
			DbxClient.download(context, remotePath, local);
		}
	}

	/**
	 * Moves the ROM's files one way off the UI thread, then answers with extra "RomPath". Back
	 * counts as Cancel.
	 */
	public static class TransferActivity extends Activity {
		private volatile boolean mCancel = false;
		private Intent mResult;
		private final Handler mHandler = new Handler(Looper.getMainLooper());

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dbx_transfer);
			setTitle(R.string.title_dbx);
			final String romPath = getIntent().getStringExtra(EXTRA_ROM_PATH);
			final boolean upload = getIntent().getBooleanExtra(EXTRA_UPLOAD, false);
			mResult = new Intent();
			mResult.putExtra(EXTRA_ROM_PATH, romPath);
			setResult(RESULT_CANCELED, mResult);

			TextView text = (TextView) findViewById(R.id.textDbxTransfer);
			text.setText(getString(upload ? R.string.msg_dbx_uploading
					: R.string.msg_dbx_downloading) + "\n" + new File(romPath).getName());
			Button button = (Button) findViewById(R.id.buttonDbxCancel);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mCancel = true;
					finish();
				}
			});

			SaveFileName.init(this);
			final ArrayList<String> files = SaveFileName.getAutoSaveStateFileList(romPath);
			final Context appContext = getApplicationContext();
			mExecutor.execute(new Runnable() {
				@Override
				public void run() {
					boolean ok = true;
					try {
						for (String path : files) {
							if (mCancel) {
								return;
							}
							syncFile(appContext, romPath, path, upload);
						}
					} catch (IOException e) {
						ok = false;
					}
					final boolean result = ok;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							onTransferFinished(result);
						}
					});
				}
			});
		}

		@Override
		protected void onDestroy() {
			mCancel = true;
			super.onDestroy();
		}

		/** A failed transfer is reported, and the game still starts with the local files. */
		private void onTransferFinished(boolean ok) {
			if (mCancel || isFinishing()) {
				return;
			}
			if (!ok) {
				Toast.makeText(this, R.string.msg_dbx_error, Toast.LENGTH_LONG).show();
			}
			setResult(RESULT_OK, mResult);
			finish();
		}
	}
}
