/*
 * Builds and shows a non-cancelable dialog explaining the microphone permission. Its only button
 * hands control to MicRationaleClickListener, which repeats the request. The message text is read
 * through settings, the dialog is built on activity, and permissions is kept so that the listener
 * can pass it back.
 */
package com.aldetro.drastic.ui;

import android.app.AlertDialog;

import com.aldetro.drastic.R;

// ==============================================================================================================================================

/*
 * A runnable that shows the microphone permission rationale dialog
 */

class MicRationaleRunnable implements Runnable {

	final Settings settings;
	final Settings activity;
	final String[] permissions;

	MicRationaleRunnable(final Settings settings, final Settings activity, String permissions[]) {
		this.settings = settings;
		this.activity = activity;
		this.permissions = permissions;
	}

	public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(settings.getString(R.string.str_perm_mic_rationale)).setCancelable(false).setPositiveButton("OK", new MicRationaleClickListener(this));
		AlertDialog alert = builder.create();
		alert.show();
	}
}
