package com.dormevex.common;

import android.app.Activity;
import android.content.Context;

public class DbxConnect {
	public static void showPreferences(Activity activity, int requestCode) { }
	public static void showManageDropboxDialog(Activity activity, String romPath) { }
	public static boolean startDlUlActivity(Activity activity, String romPath, int requestCode, boolean upload) { return false; }
	public static void startDlUlService(Context context, String romPath, boolean upload) { }

	public static class TransferActivity extends Activity {
	}
}
