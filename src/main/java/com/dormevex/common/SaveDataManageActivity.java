package com.dormevex.common;

import android.app.Activity;
import android.content.Context;

public class SaveDataManageActivity extends Activity {
	public static void showKitkatUpdateNoticeDlg(Context context) {
	}
}
