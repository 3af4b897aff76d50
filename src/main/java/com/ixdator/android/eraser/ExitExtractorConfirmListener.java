/*
 * Holds the tool button whose click raised the dialog. On confirm, the activity first applies the
 * cut-out while the extractor is still selected, then selects that button's tool, passing on the
 * current extractor button choice.
 */
package com.ixdator.android.eraser;

import android.content.DialogInterface;
import android.view.View;

// Leaving the extractor is confirmed: its cut-out is applied and the clicked tool is selected.
final class ExitExtractorConfirmListener implements DialogInterface.OnClickListener {
	final EraserActivity activity;
	final View view;

	ExitExtractorConfirmListener(EraserActivity activity, View view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.activity.confirmExtractor();
		this.activity.selectTool(this.view.getId(), this.activity.selectedExtractorButtonId);
	}
}
