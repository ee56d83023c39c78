/*
 * Shows a plain alert with a message and an OK button as a DialogFragment. openDialog packs the
 * message into the fragment's arguments, and onCreateDialog reads it back when it builds the
 * dialog.
 */
package com.dalnemex.tinyterm.Layout.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * A dialog showing a message with an OK button that closes it.
 */
public class MessageDialogFragment extends DialogFragment {
	private static final String MESSAGE_KEY = "message";
	private static final String TAG = "MessageDialogFragment";

	public static void openDialog(Activity activity, String message) {
		MessageDialogFragment fragment = new MessageDialogFragment();
		Bundle args = new Bundle();
		// Kept in the arguments rather than in a field, so the message survives when the system
		// recreates the fragment.
		args.putString(MESSAGE_KEY, message);
		fragment.setArguments(args);
		fragment.show(activity.getFragmentManager(), TAG);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage(getArguments().getString(MESSAGE_KEY))
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
