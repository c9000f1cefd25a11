package com.dormevex.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.dormevex.engine.EmuEngine;
import com.dormevex.johngba.R;

import java.io.File;

/**
 * Runs while a ROM is open in the engine and shows a notification meanwhile. While open, an
 * ACTION_SYNC broadcast (sent after each auto save) starts the upload of the ROM's save files.
 */
public class EmuService extends Service {
	public static final String ACTION_SYNC = "com.dormevex.johngba.ACTION_SYNC";

	private static final String CHANNEL_ID = "emulation";
	private static final int NOTIFICATION_ID = 1;

	private static BroadcastReceiver mSyncReceiver = null;

	public static void createNotificationChannel(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}
		NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
				context.getString(R.string.title_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
		context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
	}

	/**
	 * Opens the ROM (its save files go to saveDir when that is not null) and starts the service.
	 * Returns false when the engine can't open it.
	 */
	public static boolean openROM(Context context, String path, String saveDir) {
		if (saveDir != null) {
			new File(saveDir).mkdirs();
		}
		if (!EmuEngine.openROM(path)) {
			return false;
		}
		
		Context app = context.getApplicationContext();
		unregisterSyncReceiver(app);
		mSyncReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (EmuEngine.isOpened()) {
					DbxConnect.startDlUlService(context, EmuEngine.getROMFullPath(), true);
				}
			}
		};
		IntentFilter filter = new IntentFilter(ACTION_SYNC);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			app.registerReceiver(mSyncReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			app.registerReceiver(mSyncReceiver, filter);
		}
		app.startService(new Intent(app, EmuService.class));
		return true;
	}

	public static void closeROM(Context context) {
		Context app = context.getApplicationContext();
		unregisterSyncReceiver(app);
		EmuEngine.closeROM();
		app.stopService(new Intent(app, EmuService.class));
	}

	/** A receiver left from a ROM that was not closed here is let go as well. */
	private static void unregisterSyncReceiver(Context app) {
		if (mSyncReceiver == null) {
			return;
		}
		try {
			app.unregisterReceiver(mSyncReceiver);
		} catch (IllegalArgumentException e) {
			// not registered with this context
		}
		mSyncReceiver = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		builder.setSmallIcon(R.drawable.icon_a)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.msg_notification_playing,
						EmuEngine.getROMName()))
				.setOngoing(true);
		if (launch != null) {
			builder.setContentIntent(PendingIntent.getActivity(this, 0, launch,
					PendingIntent.FLAG_IMMUTABLE));
		}
		getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, builder.build());
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
