package com.dormevex.common;

import android.content.Context;

public class EmuVirtualPad {
	public static void setDefaultPreferences(Context context) {
	}
}
