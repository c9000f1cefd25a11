package com.dormevex.johngba;

import com.dormevex.common.EmuActivity;

/**
 * The emulation screen that the ROM list starts.
 */
public class MainActivity extends EmuActivity {
}
