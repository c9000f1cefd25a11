package com.dormevex.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dormevex.johngba.R;

import java.nio.ByteBuffer;

/**
 * Shows the engine's 240x160 RGB565 picture in the area EmuLayout gives, the on-screen pad over
 * it, and a row of buttons that send codes 100-104 (screenshot, quick save, quick load, fast
 * forward, menu) to the handler. Touches of the pad become key bits. A held turbo key is pressed
 * every other frame; with the L/R toggle a touch of L or R latches it until the next touch; with
 * the 2nd pad the d-pad, A and B of the touch pad press pad 2 (KeymapActivity's bits 1<<24 to
 * 1<<29).
 */
public class EmuView {
	private static final int WIDTH = 240;
	private static final int HEIGHT = 160;
	private static final int KEYS_LR = EmuVirtualPad.KEY_L | EmuVirtualPad.KEY_R;

	private Activity mActivity;
	private FrameLayout mFrame;
	private Handler mHandler;
	private EmuLayout mLayout;
	final EmuVirtualPad mPad = new EmuVirtualPad();
	private ScreenView mScreen;
	private LinearLayout mButtonBar;
	private Button mMenuButton;
	private Button mFFButton;

	private ByteBuffer mTexBuf = ByteBuffer.allocateDirect(WIDTH * HEIGHT * 2);
	private final int[] mPixels = new int[WIDTH * HEIGHT];
	private Bitmap mBitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
	private Paint mPaint = new Paint();

	private SparseIntArray mPointerKeys = new SparseIntArray();
	private volatile int mTouchKeys = 0;
	private volatile int mLatchKeys = 0;
	private volatile int mTurbo = 0;
	private boolean mTurboOn = false;
	private volatile boolean mToggleLR = false;
	private volatile boolean mPad2 = false;
	boolean mVPadEnabled = true;

	public EmuView(Activity activity, FrameLayout frame, Handler handler, EmuLayout layout,
			boolean unused) {
		mActivity = activity;
		mFrame = frame;
		mHandler = handler;
		mLayout = layout;
		
		mScreen = new ScreenView(activity);
		frame.addView(mScreen, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		mButtonBar = new LinearLayout(activity);
		addButton(R.string.button_emu_screenshot, 100);
		addButton(R.string.button_emu_quick_save, 101);
		addButton(R.string.button_emu_quick_load, 102);
		mFFButton = addButton(R.string.button_emu_fastforward, 103);
		mMenuButton = addButton(R.string.button_menu, 104);
		frame.addView(mButtonBar, new FrameLayout.LayoutParams(0, 0));
		
		// A new frame size is passed on, so the activity lays the screen out again.
		frame.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
					int oldLeft, int oldTop, int oldRight, int oldBottom) {
				if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
					mHandler.sendEmptyMessage(EmuActivity.HANDLER_NEED_UPDATE_SIZE);
				}
			}
		});
	}

	private Button addButton(int textId, final int code) {
		Button button = new Button(mActivity);
		button.setText(textId);
		button.setTextSize(10);
		button.setPadding(0, 0, 0, 0);
		button.setMinWidth(0);
		button.setMinHeight(0);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHandler.sendEmptyMessage(code);
			}
		});
		mButtonBar.addView(button, new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT, 1));
		return button;
	}

	public static void setDefaultPreferences(Context context) {
	}

	/** The buffer the engine draws into (on the emulation thread). */
	public ByteBuffer getTexBuf() {
		return mTexBuf;
	}

	/**
	 * Takes the frame the engine just drew and has it shown; called on the emulation thread.
	 */
	public void requestDrawFrame() {
		synchronized (mPixels) {
			for (int i = 0; i < mPixels.length; i++) {
				int c = (mTexBuf.get(i * 2) & 0xff) | ((mTexBuf.get(i * 2 + 1) & 0xff) << 8);
				int r = (c >> 11) & 0x1f;
				int g = (c >> 5) & 0x3f;
				int b = c & 0x1f;
				mPixels[i] = 0xff000000 | (((r << 3) | (r >> 2)) << 16)
						| (((g << 2) | (g >> 4)) << 8) | ((b << 3) | (b >> 2));
			}
		}
		mScreen.postInvalidate();
	}

	public void requestRender() {
		mScreen.invalidate();
	}

	/** The last frame shown, as a new 240x160 bitmap. */
	public Bitmap createScreenBitmap() {
		synchronized (mPixels) {
			return Bitmap.createBitmap(mPixels, WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		}
	}

	/**
	 * The keys touched now; called once per frame on the emulation thread.
	 */
	public int getKeyState() {
		int keys = mTouchKeys;
		if ((keys & mTurbo) != 0) {
			mTurboOn = !mTurboOn;
			if (!mTurboOn) {
				keys &= ~mTurbo;
			}
		}
		keys |= mLatchKeys;
		if (mPad2) {
			// A, B (bits 0-1) to 28-29; right, left, up, down (bits 4-7) to 24-27
			keys = (keys & ~0xf3) | ((keys & 0x03) << 28) | ((keys & 0xf0) << 20);
		}
		return keys;
	}

	public View getMenuButton() {
		return mMenuButton;
	}

	public void init(Context context) {
		mPad.init(context);
	}

	public void uninit() {
		reset();
	}

	public void onPause() {
		reset();
	}

	public void onResume() {
	}

	/** Releases every touched and latched key. */
	public void reset() {
		mPointerKeys.clear();
		mTouchKeys = 0;
		mLatchKeys = 0;
		mScreen.invalidate();
	}

	public void setEnableToggleLR(boolean enable) {
		mToggleLR = enable;
		mLatchKeys = 0;
	}

	public void setKeepScreenOn(boolean keepScreenOn) {
		mScreen.setKeepScreenOn(keepScreenOn);
	}

	public void setPad2Enabled(boolean enable) {
		mPad2 = enable;
	}

	/** The fast-forward button names the speed while it is not 1.0. */
	public void setSpeed(float speed) {
		if (speed == 1.0f) {
			mFFButton.setText(R.string.button_emu_fastforward);
		} else {
			mFFButton.setText("x" + speed);
		}
	}

	public void setTurbo(int turboKeyState) {
		mTurbo = turboKeyState;
	}

	/**
	 * A hidden pad is neither drawn nor touched; the next touch shows it again.
	 */
	public void setVPadEnabled(boolean enabled) {
		mVPadEnabled = enabled;
		if (!enabled) {
			mPointerKeys.clear();
			mTouchKeys = 0;
		}
		mScreen.invalidate();
	}

	public void updateLayout() {
		mPad.layout(mLayout.getPadRect(), mActivity.getResources().getDisplayMetrics().density);
		Rect bar = mLayout.getButtonRect();
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(bar.width(), bar.height());
		params.leftMargin = bar.left;
		params.topMargin = bar.top;
		mButtonBar.setLayoutParams(params);
		mScreen.invalidate();
	}

	private void updateTouch(MotionEvent event) {
		int action = event.getActionMasked();
		int index = event.getActionIndex();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN: {
			int keys = mPad.getKeyState(event.getX(index), event.getY(index));
			if (mToggleLR) {
				mLatchKeys ^= keys & KEYS_LR;
				keys &= ~KEYS_LR;
			}
			mPointerKeys.put(event.getPointerId(index), keys);
			break;
		}
		case MotionEvent.ACTION_MOVE:
			for (int i = 0; i < event.getPointerCount(); i++) {
				int keys = mPad.getKeyState(event.getX(i), event.getY(i));
				mPointerKeys.put(event.getPointerId(i), mToggleLR ? keys & ~KEYS_LR : keys);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			mPointerKeys.delete(event.getPointerId(index));
			break;
		case MotionEvent.ACTION_CANCEL:
			mPointerKeys.clear();
			break;
		}
		
		int keys = 0;
		for (int i = 0; i < mPointerKeys.size(); i++) {
			keys |= mPointerKeys.valueAt(i);
		}
		mTouchKeys = keys;
	}

	private class ScreenView extends View {
		public ScreenView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			synchronized (mPixels) {
				mBitmap.setPixels(mPixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
			}
			canvas.drawBitmap(mBitmap, null, mLayout.getScreenRect(), mPaint);
			if (mVPadEnabled) {
				mPad.draw(canvas, mTouchKeys | mLatchKeys);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (!mVPadEnabled) {
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					setVPadEnabled(true);
				}
				return true;
			}
			updateTouch(event);
			invalidate();
			return true;
		}
	}
}
