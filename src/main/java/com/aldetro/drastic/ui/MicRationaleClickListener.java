/*
 * OK-button handler for the microphone rationale dialog: it asks the owning runnable's activity
 * again for the stored permissions, with request code 1, and then cancels the dialog.
 */
package com.aldetro.drastic.ui;

import android.content.DialogInterface;

// ==============================================================================================================================================

class MicRationaleClickListener implements DialogInterface.OnClickListener {

	final MicRationaleRunnable owner;
	
	MicRationaleClickListener(MicRationaleRunnable owner) {
		this.owner = owner;
	}

	public void onClick(DialogInterface dialog, int which) {
		// Issue a new request for the permission
		owner.activity.requestPermissions(owner.permissions, 1);
		dialog.cancel();
	}
}
