/*
 * Opens the successor app's address, read from a string resource, in a new task when the button is
 * pressed, ignoring any failure to start a viewer.
 */
package com.dormevex.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.dormevex.johngba.R;

class SuccessorAppClickListener implements DialogInterface.OnClickListener {
	final RomListActivity activity;

	SuccessorAppClickListener(RomListActivity parent) {
		activity = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.url_successor_app)));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			activity.startActivity(intent);
		} catch (Exception e) {
		}
	}
}
