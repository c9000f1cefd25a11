/*
 * Keeps a small overlay at the frame's top left up to date with the clock and battery level. The
 * overlay starts hidden, and setVisibility shows it. onCreate registers one receiver for time
 * ticks, time changes and battery changes, and fills both texts at once. onDestroy must follow
 * onCreate with the same context to unregister it.
 */
package com.dormevex.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

/**
 * The clock and the battery level at the frame's top left, for fullscreen play where the status
 * bar is hidden.
 */
public class InfoViews {
	private LinearLayout mLayout;
	private TextView mClock;
	private TextView mBattery;

	/**
	 * Every broadcast it gets refreshes the clock, but only a battery broadcast also refreshes the
	 * battery text.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				updateBattery(intent);
			}
			updateClock(context);
		}
	};

	public InfoViews(Context context, float density, FrameLayout frame) {
		mLayout = new LinearLayout(context);
		// Converts 4 dp to pixels; at density 2 this is 8 px, used both around the row and after
		// each text.
		int padding = (int) (4 * density);
		mLayout.setPadding(padding, padding, padding, padding);
		mClock = createTextView(context, padding);
		mBattery = createTextView(context, padding);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.LEFT | Gravity.TOP);
		frame.addView(mLayout, params);
		// Stays hidden until setVisibility asks for it.
		mLayout.setVisibility(View.INVISIBLE);
	}

	private TextView createTextView(Context context, int padding) {
		TextView view = new TextView(context);
		view.setTextColor(Color.WHITE);
		view.setShadowLayer(2, 1, 1, Color.BLACK);
		view.setTextSize(12);
		view.setPadding(0, 0, padding * 2, 0);
		mLayout.addView(view);
		return view;
	}

	public void setVisibility(int visibility) {
		mLayout.setVisibility(visibility);
	}

	public void onCreate(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		Intent battery;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// For the sticky battery action, registerReceiver returns the last battery intent, so
			// the level shows without waiting for a change.
			battery = context.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			battery = context.registerReceiver(mReceiver, filter);
		}
		if (battery != null) {
			updateBattery(battery);
		}
		updateClock(context);
	}

	public void onDestroy(Context context) {
		context.unregisterReceiver(mReceiver);
	}

	private void updateClock(Context context) {
		// Uses the device's 12- or 24-hour time format.
		mClock.setText(DateFormat.getTimeFormat(context).format(new Date()));
	}

	private void updateBattery(Intent intent) {
		// Level 45 on scale 50 shows "90%". With no level extra (-1) or a zero scale, the old text
		// stays.
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		if (level >= 0 && scale > 0) {
			mBattery.setText(level * 100 / scale + "%");
		}
	}
}
