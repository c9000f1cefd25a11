package com.dormevex.common;

import android.app.Activity;

public class CheatListActivity extends Activity {
}
