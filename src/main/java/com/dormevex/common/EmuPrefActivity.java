package com.dormevex.common;

import android.app.Activity;

public class EmuPrefActivity extends Activity {
}
