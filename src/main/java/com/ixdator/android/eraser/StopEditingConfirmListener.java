/*
 * Calls finish without setResult, so the caller receives RESULT_CANCELED.
 */
package com.ixdator.android.eraser;

import android.content.DialogInterface;

// Stop editing is confirmed: the screen closes without a result.
final class StopEditingConfirmListener implements DialogInterface.OnClickListener {
	final EraserActivity activity;

	StopEditingConfirmListener(EraserActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.activity.finish();
	}
}
