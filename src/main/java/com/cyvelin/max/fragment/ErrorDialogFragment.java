/*
 * Dialog fragment that shows an error message under a title and closes on OK.
 */
package com.cyvelin.max.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * DialogFragment showing an error message under a title, with an OK button that closes it.
 */
public class ErrorDialogFragment extends DialogFragment {

	/**
	 * Title and message go into the arguments bundle, which Android keeps when it recreates the
	 * fragment, so the dialog can be rebuilt after rotation.
	 */
	public static ErrorDialogFragment newInstance(int titleResId, String message) {
		ErrorDialogFragment fragment = new ErrorDialogFragment();
		Bundle args = new Bundle();
		args.putInt("title", titleResId);
		args.putString("message", message);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A null listener means OK just closes the dialog.
		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getInt("title"))
				.setMessage(getArguments().getString("message"))
				.setPositiveButton("OK", null)
				.create();
	}
}
