/*
 * Waits for one key press and returns its code to the calling activity in the result intent under
 * INTENT_KEYCODE, then closes; power, home and menu keys are left to default handling.
 */
package com.dormevex.common;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dormevex.johngba.R;

public class KeyDetectActivity extends Activity {
    final static public String INTENT_KEYCODE="keycode";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.keydetect);
        if ( EmuEnvironment.isHoneycombOrLater() ){
            ActionBar actionBar = getActionBar();
            // Mask DISPLAY_SHOW_HOME with value 0 clears only the home icon flag.
            actionBar.setDisplayOptions(0,ActionBar.DISPLAY_SHOW_HOME);
        }
    }
    public boolean onTouchEvent(MotionEvent event){
        // Closes without setResult, so the caller gets no key code.
        finish();
        return super.onTouchEvent(event);
    }
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_MENU:
                return super.onKeyDown(keyCode, event);

            default:
                Intent intent = new Intent();
                intent.putExtra(INTENT_KEYCODE, keyCode);
                setResult(RESULT_OK, intent);
                finish();
        }

        // Consumes the reported key.
        return true;
    }
}
