package com.dormevex.common;

public class EmuThread {
	public interface Callback {
		boolean emulateFrame();
		void onEmuThreadStart();
		void onEmuThreadExit();
	}

	public EmuThread(Callback callback) {
	}

	public void start() {
	}

	public void stop() {
	}

	public boolean isStarted() {
		return false;
	}

	public boolean isAlive() {
		return false;
	}
}
