/*
 * Builds the help dialog in the app's alert theme through a ContextThemeWrapper. Its single OK
 * button has no listener, so pressing it only closes the dialog.
 */
package com.ixdator.android.eraser;

import android.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.perfect.photo.cut.editor.R;

// Shows how the tools work.
final class HelpClickListener implements View.OnClickListener {
	final EraserActivity activity;

	HelpClickListener(EraserActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		new AlertDialog.Builder(new ContextThemeWrapper(this.activity, R.style.AppAlertDialog))
		.setTitle(R.string.dialog_title_help)
		.setMessage(R.string.dialog_message_help)
		.setPositiveButton(android.R.string.ok, null)
		.show();
	}
}
