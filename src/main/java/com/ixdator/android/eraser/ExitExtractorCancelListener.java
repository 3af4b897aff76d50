/*
 * Only dismisses the dialog; no activity state is touched, so the clicked tool is not selected and
 * the marks remain.
 */
package com.ixdator.android.eraser;

import android.content.DialogInterface;

// Leaving the extractor is cancelled: it stays as it was.
final class ExitExtractorCancelListener implements DialogInterface.OnClickListener {
	final EraserActivity activity;

	ExitExtractorCancelListener(EraserActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
