/*
 * A "Please wait..." progress dialog that Back can't dismiss.
 */
package com.cyvelin.max.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Modal "Please wait..." progress dialog.
 */
public class WaitDialog extends ProgressDialog {

	public WaitDialog(Context context) {
		super(context);
		setMessage("Please wait...");
		// Only code can close it, for example the dismiss in onPostExecute.
		setCancelable(false);
	}
}
