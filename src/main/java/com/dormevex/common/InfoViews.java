package com.dormevex.common;

import android.content.Context;
import android.widget.FrameLayout;

public class InfoViews {
	public InfoViews(Context context, float density, FrameLayout frame) {
	}

	public void setVisibility(int visibility) { }
	public void onCreate(Context context) { }
	public void onDestroy(Context context) { }
}
