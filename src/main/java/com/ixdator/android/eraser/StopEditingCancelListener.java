/*
 * Only dismisses the dialog; nothing on the activity changes and finish is not called.
 */
package com.ixdator.android.eraser;

import android.content.DialogInterface;

// Stop editing is cancelled: editing goes on.
final class StopEditingCancelListener implements DialogInterface.OnClickListener {
	final EraserActivity activity;

	StopEditingCancelListener(EraserActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
