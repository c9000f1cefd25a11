package com.dormevex.common;

import android.app.Instrumentation;
import android.view.KeyEvent;

/**
 * Sends a Menu key press to the app's window, so the options menu opens. The key is injected
 * from a thread of its own, as Instrumentation may not be used on the main thread.
 */
public class MenuKeyEventSender {
	public void execute() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					new Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_MENU);
				} catch (Exception e) {
					// ignore
				}
			}
		}).start();
	}
}
