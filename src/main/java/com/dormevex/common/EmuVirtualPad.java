package com.dormevex.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.dormevex.johngba.R;

/**
 * The on-screen pad: a d-pad, A, B, L, R, Start and Select drawn as plain shapes with labels in
 * the pad area, and the key bits of a touch at a point (those of KeymapActivity).
 */
public class EmuVirtualPad {
	public static final int PREF_VPAD_SIZE = R.string.pref_key_vpad_size;
	public static final int PREF_VPAD_ALPHA = R.string.pref_key_vpad_alpha;
	/** Button size in percent of 56 dp. */
	public static final int DEF_VPAD_SIZE = 100;
	/** Opacity in percent. */
	public static final int DEF_VPAD_ALPHA = 50;

	public static final int KEY_A = 1;
	public static final int KEY_B = 2;
	public static final int KEY_SELECT = 4;
	public static final int KEY_START = 8;
	public static final int KEY_RIGHT = 16;
	public static final int KEY_LEFT = 32;
	public static final int KEY_UP = 64;
	public static final int KEY_DOWN = 128;
	public static final int KEY_R = 256;
	public static final int KEY_L = 512;

	private static final int BUTTON_DP = 56;
	private static final int[] BUTTON_BITS = { 0, 1, 2, 3, 8, 9 };
	/** The d-pad's directions by 45-degree sector, clockwise from right (y grows downwards). */
	private static final int[] DPAD_SECTORS = {
			KEY_RIGHT, KEY_RIGHT | KEY_DOWN, KEY_DOWN, KEY_LEFT | KEY_DOWN,
			KEY_LEFT, KEY_LEFT | KEY_UP, KEY_UP, KEY_RIGHT | KEY_UP };

	private int mSize = DEF_VPAD_SIZE;
	private int mAlpha = DEF_VPAD_ALPHA;
	private String[] mLabels = new String[10];

	/** The buttons' rects by key bit number (the d-pad's directions, 4-7, have none). */
	final RectF[] mRects = new RectF[10];
	final RectF mDpad = new RectF();
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public EmuVirtualPad() {
		for (int i = 0; i < mRects.length; i++) {
			mRects[i] = new RectF();
		}
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	public static void setDefaultPreferences(Context context) {
		EmuPreferences.setDefInt(context, PREF_VPAD_SIZE, DEF_VPAD_SIZE);
		EmuPreferences.setDefInt(context, PREF_VPAD_ALPHA, DEF_VPAD_ALPHA);
	}

	public void init(Context context) {
		mSize = EmuPreferences.getInt(context, PREF_VPAD_SIZE, DEF_VPAD_SIZE);
		mAlpha = EmuPreferences.getInt(context, PREF_VPAD_ALPHA, DEF_VPAD_ALPHA);
		int[] ids = { R.string.title_pad1_button_a, R.string.title_pad1_button_b,
				R.string.title_pad1_button_select, R.string.title_pad1_button_start,
				R.string.title_pad1_button_right, R.string.title_pad1_button_left,
				R.string.title_pad1_button_up, R.string.title_pad1_button_down,
				R.string.title_pad1_button_r, R.string.title_pad1_button_l };
		for (int i = 0; i < ids.length; i++) {
			mLabels[i] = context.getString(ids[i]);
		}
	}

	/**
	 * Places the buttons in the area: L and R in its top corners, the d-pad at the left, A and B
	 * at the right, Select and Start at the bottom centre.
	 */
	public void layout(Rect area, float density) {
		float w = area.width();
		float h = area.height();
		float b = Math.min(BUTTON_DP * density * mSize / 100, Math.min(h / 4.8f, w / 7));
		b = Math.max(b, 1);
		float m = b * 0.2f;
		float l = area.left;
		float t = area.top;
		float midY = t + (m + b * 0.7f + h - m - b * 0.6f) / 2;
		
		set(9, l + m, t + m, l + m + b * 1.6f, t + m + b * 0.7f);
		set(8, l + w - m - b * 1.6f, t + m, l + w - m, t + m + b * 0.7f);
		set(2, l + w / 2 - b * 1.7f, t + h - m - b * 0.6f, l + w / 2 - b * 0.1f, t + h - m);
		set(3, l + w / 2 + b * 0.1f, t + h - m - b * 0.6f, l + w / 2 + b * 1.7f, t + h - m);
		float ax = l + w - m - b * 0.5f;
		set(0, ax - b * 0.5f, midY - b, ax + b * 0.5f, midY);
		set(1, ax - b * 1.7f, midY - b * 0.2f, ax - b * 0.7f, midY + b * 0.8f);
		float dx = l + m + b * 1.5f;
		mDpad.set(dx - b * 1.5f, midY - b * 1.5f, dx + b * 1.5f, midY + b * 1.5f);
	}

	private void set(int bit, float left, float top, float right, float bottom) {
		mRects[bit].set(left, top, right, bottom);
	}

	/**
	 * The key bits of a touch at the point: a button (touched within a little margin), else a
	 * direction of the d-pad by its angle from the centre, else 0.
	 */
	public int getKeyState(float x, float y) {
		for (int bit : BUTTON_BITS) {
			RectF r = mRects[bit];
			float slack = r.height() * 0.15f;
			if (x >= r.left - slack && x <= r.right + slack
					&& y >= r.top - slack && y <= r.bottom + slack) {
				return 1 << bit;
			}
		}
		RectF d = mDpad;
		float dx = x - d.centerX();
		float dy = y - d.centerY();
		float radius = d.width() / 2;
		double dist = Math.sqrt(dx * dx + dy * dy);
		if (dist < radius * 0.15f || dist > radius * 1.3f) {
			return 0;
		}
		int sector = (int) Math.round(Math.atan2(dy, dx) / (Math.PI / 4));
		return DPAD_SECTORS[(sector + 8) % 8];
	}

	/**
	 * Draws the pad; the pressed keys are filled brighter.
	 */
	public void draw(Canvas canvas, int keys) {
		int alpha = mAlpha * 255 / 100;
		RectF d = mDpad;
		float arm = d.width() / 3;
		drawShape(canvas, new RectF(d.left, d.centerY() - arm / 2, d.right, d.centerY() + arm / 2),
				false, (keys & (KEY_LEFT | KEY_RIGHT)) != 0, alpha);
		drawShape(canvas, new RectF(d.centerX() - arm / 2, d.top, d.centerX() + arm / 2, d.bottom),
				false, (keys & (KEY_UP | KEY_DOWN)) != 0, alpha);
		mTextPaint.setTextSize(arm / 3);
		mTextPaint.setColor(Color.BLACK);
		mTextPaint.setAlpha(alpha);
		float ty = (mTextPaint.descent() + mTextPaint.ascent()) / 2;
		canvas.drawText(mLabels[4], d.right - arm * 0.6f, d.centerY() - ty, mTextPaint);
		canvas.drawText(mLabels[5], d.left + arm * 0.6f, d.centerY() - ty, mTextPaint);
		canvas.drawText(mLabels[6], d.centerX(), d.top + arm / 2 - ty, mTextPaint);
		canvas.drawText(mLabels[7], d.centerX(), d.bottom - arm / 2 - ty, mTextPaint);
		
		for (int bit : BUTTON_BITS) {
			RectF r = mRects[bit];
			drawShape(canvas, r, bit < 2, (keys & (1 << bit)) != 0, alpha);
			mTextPaint.setTextSize(r.height() * (bit < 2 ? 0.5f : 0.45f));
			mTextPaint.setColor(Color.BLACK);
			mTextPaint.setAlpha(alpha);
			ty = (mTextPaint.descent() + mTextPaint.ascent()) / 2;
			canvas.drawText(mLabels[bit], r.centerX(), r.centerY() - ty, mTextPaint);
		}
	}

	private void drawShape(Canvas canvas, RectF r, boolean round, boolean pressed, int alpha) {
		mPaint.setColor(pressed ? Color.WHITE : Color.LTGRAY);
		mPaint.setAlpha(alpha);
		if (round) {
			canvas.drawOval(r, mPaint);
		} else {
			float radius = Math.min(r.width(), r.height()) / 4;
			canvas.drawRoundRect(r, radius, radius, mPaint);
		}
	}
}
