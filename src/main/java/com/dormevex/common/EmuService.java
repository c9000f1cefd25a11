package com.dormevex.common;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.dormevex.engine.EmuEngine;

public class EmuService extends Service {
	public static final String ACTION_SYNC = "com.dormevex.johngba.ACTION_SYNC";

	public static void createNotificationChannel(Context context) {
	}

	public static boolean openROM(Context context, String path, String saveDir) {
		return EmuEngine.openROM(path);
	}

	public static void closeROM(Context context) {
		EmuEngine.closeROM();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
