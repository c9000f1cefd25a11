package com.dormevex.common;

/**
 * The emulation thread. It calls the callback's emulateFrame until that returns false or stop is
 * called.
 */
public class EmuThread implements Runnable {
	public interface Callback {
		boolean emulateFrame();
		void onEmuThreadStart();
		void onEmuThreadExit();
	}

	private Callback mCallback;
	private Thread mThread = null;
	private volatile boolean mStop = false;

	public EmuThread(Callback callback) {
		mCallback = callback;
	}

	public void start() {
		if (mThread != null) {
			return;
		}
		mStop = false;
		mThread = new Thread(this, "EmuThread");
		mThread.start();
	}

	/**
	 * Returns once the thread has ended.
	 */
	public void stop() {
		if (mThread == null) {
			return;
		}
		mStop = true;
		try {
			mThread.join();
		} catch (InterruptedException e) {
			// ignore
		}
		mThread = null;
	}

	public boolean isStarted() {
		return mThread != null;
	}

	public boolean isAlive() {
		return mThread != null && mThread.isAlive();
	}

	@Override
	public void run() {
		mCallback.onEmuThreadStart();
		while (!mStop) {
			if (!mCallback.emulateFrame()) {
				break;
			}
		}
		mCallback.onEmuThreadExit();
	}
}
