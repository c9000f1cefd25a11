/*
 * Adds to EmuActivity the controller dialog, whose checks read and write the inherited turbo mask,
 * L/R toggle and pad-2 fields.
 */
package com.dormevex.johngba;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dormevex.common.EmuActivity;
import com.dormevex.common.EmuVirtualPad;

/**
 * The emulation screen that the ROM list starts.
 */
public class MainActivity extends EmuActivity {

	/**
	 * Turbo A, turbo B, the L/R toggle and, where the build supports it, the 2nd pad; each
	 * choice takes effect at once.
	 */
	@Override
	protected void showControllerDlg() {
		// The pad 2 row is left out only when the config string is exactly "0"; any other value
		// adds a fourth row.
		final boolean pad2Support = !"0".equals(getString(R.string.config_pad2_support));
		String[] items = new String[pad2Support ? 4 : 3];
		items[0] = getString(R.string.title_controller_turbo_a);
		items[1] = getString(R.string.title_controller_turbo_b);
		items[2] = getString(R.string.title_controller_toggle_lr);
		// Checks start from the current fields, so reopening the dialog shows what is in effect.
		boolean[] checked = new boolean[items.length];
		checked[0] = (mTurboKeyState & EmuVirtualPad.KEY_A) != 0;
		checked[1] = (mTurboKeyState & EmuVirtualPad.KEY_B) != 0;
		checked[2] = mToggleLR;
		if (pad2Support) {
			items[3] = getString(R.string.title_controller_pad2);
			checked[3] = mPad2Enabled;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_main_controller);
		builder.setMultiChoiceItems(items, checked,
				new DialogInterface.OnMultiChoiceClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				switch (which) {
				case 0:
				case 1:
					// Rows 0 and 1 share one path: each sets or clears its own bit and passes the
					// whole mask to setTurbo, so turning on B while A is on gives KEY_A | KEY_B.
					int bit = which == 0 ? EmuVirtualPad.KEY_A : EmuVirtualPad.KEY_B;
					mTurboKeyState = isChecked ? mTurboKeyState | bit : mTurboKeyState & ~bit;
					setTurbo(mTurboKeyState);
					break;
				case 2:
					mToggleLR = isChecked;
					mView.setEnableToggleLR(mToggleLR);
					break;
				case 3:
					mPad2Enabled = isChecked;
					// The touch view and the key pad are both told, keeping the two in step.
					mView.setPad2Enabled(mPad2Enabled);
					mKeyPad.setPad2Enabled(mPad2Enabled);
					break;
				}
			}
		});
		// OK only closes the dialog, as every change was applied in onClick.
		builder.setPositiveButton(R.string.button_ok, null);
		builder.show();
	}
}
