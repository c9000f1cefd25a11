package com.dormevex.common;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import com.dormevex.johngba.R;

/**
 * Paces the emulation thread at 60 frames per second times the speed. Frames that run late are
 * not drawn, up to the set number in a row; above normal speed only every n-th frame is drawn
 * and sound is written only at normal speed.
 */
public class FrameSkipHelper {
	public static final int PREF_FRAMESKIP_MAX = R.string.pref_key_frameskip_max;
	public static final int DEF_FRAMESKIP_MAX = 3;

	private static final long FRAME_NANOS = 1000000000L / 60;

	private volatile float mSpeed = 1.0f;
	private int mMaxSkip = DEF_FRAMESKIP_MAX;
	private long mBaseTime = 0;
	private long mFrames = 0;
	private int mSkipped = 0;
	private boolean mDrawFrame = true;

	public FrameSkipHelper(Activity activity, FrameLayout frame) {
	}

	public static void setDefaultPreferences(Context context) {
		EmuPreferences.setDefInt(context, PREF_FRAMESKIP_MAX, DEF_FRAMESKIP_MAX);
	}

	public float getSpeed() {
		return mSpeed;
	}

	public void setSpeed(float speed) {
		mSpeed = speed;
		mBaseTime = 0;
	}

	public void init(Context context, EmuAudio audio) {
		mMaxSkip = EmuPreferences.getInt(context, PREF_FRAMESKIP_MAX, DEF_FRAMESKIP_MAX);
		reset();
	}

	public void uninit() {
	}

	public void notifyStartFrame() {
		if (mBaseTime == 0) {
			mBaseTime = System.nanoTime();
			mFrames = 0;
		}
	}

	/**
	 * Sleeps until the frame's due time. When late, the next frame is not drawn unless the
	 * skipped ones reach the limit; when far behind, the schedule starts again from now.
	 */
	public void notifyEndFrame(int result) {
		float speed = mSpeed;
		long frameNanos = (long) (FRAME_NANOS / speed);
		mFrames++;
		long due = mBaseTime + mFrames * frameNanos;
		long now = System.nanoTime();
		boolean late = now > due;
		if (late) {
			if (now - due > frameNanos * 10) {
				mBaseTime = 0;
			}
		} else {
			sleepNanos(Math.min(due - now, frameNanos));
		}
		
		if (late && mSkipped < mMaxSkip) {
			mDrawFrame = false;
			mSkipped++;
		} else {
			mDrawFrame = speed <= 1.0f || mFrames % (int) speed == 0;
			mSkipped = mDrawFrame ? 0 : mSkipped;
		}
	}

	public void reset() {
		mBaseTime = 0;
		mSkipped = 0;
		mDrawFrame = true;
	}

	public boolean shouldDrawFrame() {
		return mDrawFrame;
	}

	public boolean shouldWriteAudio() {
		return mSpeed == 1.0f;
	}

	public void sleep(int millis) {
		sleepNanos(millis * 1000000L);
	}

	public void updateLayout() {
	}

	private void sleepNanos(long nanos) {
		try {
			Thread.sleep(nanos / 1000000L, (int) (nanos % 1000000L));
		} catch (InterruptedException e) {
			// ignore
		}
	}
}
