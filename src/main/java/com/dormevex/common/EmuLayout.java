package com.dormevex.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.widget.FrameLayout;

import com.dormevex.johngba.R;

/**
 * Where the picture, the on-screen pad and the row of buttons go for the frame's size. In
 * portrait the picture fills the top, the buttons follow below it and the pad takes the rest; in
 * landscape the picture is centred, the buttons lie over its top and the pad over the rest.
 */
public class EmuLayout {
	public static final int PREF_SCREEN_SCALE = R.string.pref_key_layout_screen_scale;
	/** 0: as large as fits, 1: whole multiples of 240x160, 2: stretched to the area. */
	public static final int DEF_SCREEN_SCALE = 0;

	private static final int SCREEN_WIDTH = 240;
	private static final int SCREEN_HEIGHT = 160;
	private static final int BUTTON_BAR_DP = 36;
	private static final int BUTTON_WIDTH_DP = 52;

	private Activity mActivity;
	private float mDensity = 1.0f;
	private int mScale = DEF_SCREEN_SCALE;
	private int mWidth = 0;
	private int mHeight = 0;
	private boolean mLandscape = false;
	private Rect mScreenRect = new Rect();
	private Rect mPadRect = new Rect();
	private Rect mButtonRect = new Rect();

	public EmuLayout(Activity activity, int unused) {
		mActivity = activity;
	}

	public static void setDefaultPreferences(Context context) {
		EmuPreferences.setDefInt(context, PREF_SCREEN_SCALE, DEF_SCREEN_SCALE);
	}

	public void init(float density) {
		mDensity = density;
		mScale = EmuPreferences.getInt(mActivity, PREF_SCREEN_SCALE, DEF_SCREEN_SCALE);
	}

	/**
	 * Forgets the last size, so the next update is taken as a change.
	 */
	public void uninit() {
		mWidth = 0;
		mHeight = 0;
	}

	public void updateLayout(Context context, int width, int height) {
		mWidth = width;
		mHeight = height;
		mLandscape = width > height;
		int barHeight = (int) (BUTTON_BAR_DP * mDensity);
		int barWidth = Math.min(width, (int) (BUTTON_WIDTH_DP * 5 * mDensity));
		
		if (mLandscape) {
			fitScreen(0, 0, width, height);
			mPadRect.set(0, Math.min(height, barHeight), width, height);
			mButtonRect.set((width - barWidth) / 2, 0, (width + barWidth) / 2, barHeight);
		} else {
			fitScreen(0, 0, width, Math.min(height / 2, width * SCREEN_HEIGHT / SCREEN_WIDTH));
			int barTop = mScreenRect.bottom;
			mButtonRect.set((width - barWidth) / 2, barTop, (width + barWidth) / 2, barTop + barHeight);
			mPadRect.set(0, Math.min(height, barTop + barHeight), width, height);
		}
	}

	public boolean isLayoutChanged(FrameLayout frame) {
		return frame.getWidth() != mWidth || frame.getHeight() != mHeight;
	}

	public boolean isLandscape() {
		return mLandscape;
	}

	public Rect getScreenRect() {
		return mScreenRect;
	}

	public Rect getPadRect() {
		return mPadRect;
	}

	public Rect getButtonRect() {
		return mButtonRect;
	}

	/**
	 * Places the 240x160 picture in the area, centred horizontally and at the area's top in
	 * portrait, centred in landscape.
	 */
	private void fitScreen(int left, int top, int width, int height) {
		int w;
		int h;
		if (mScale == 2) {
			w = width;
			h = height;
		} else {
			float ratio = Math.min((float) width / SCREEN_WIDTH, (float) height / SCREEN_HEIGHT);
			if (mScale == 1 && ratio >= 1.0f) {
				ratio = (float) Math.floor(ratio);
			}
			w = (int) (SCREEN_WIDTH * ratio);
			h = (int) (SCREEN_HEIGHT * ratio);
		}
		int x = left + (width - w) / 2;
		int y = mLandscape ? top + (height - h) / 2 : top;
		mScreenRect.set(x, y, x + w, y + h);
	}
}
