package com.dormevex.common;

import android.app.Activity;

public class StateListActivity extends Activity {
}
