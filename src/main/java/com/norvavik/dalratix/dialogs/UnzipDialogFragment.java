/*
 * Builds a yes/no alert with the given message. The confirm listener is attached only to the
 * positive button, and the negative button just dismisses the dialog.
 */
package com.norvavik.dalratix.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;

import com.norvavik.dalratix.R;

/**
 * Asks before an archive is extracted. The listener runs only on yes.
 */
public class UnzipDialogFragment extends DialogFragment {
	/**
	 * These are set only through newInstance.
	 */
	DialogInterface.OnClickListener mListener;
	int mMessage;

	public static UnzipDialogFragment newInstance(DialogInterface.OnClickListener onConfirm, @StringRes int message) {
		final UnzipDialogFragment fragment = new UnzipDialogFragment();
		fragment.mListener = onConfirm;
		fragment.mMessage = message;
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A null negative listener means "no" dismisses without calling back; the alert also
		// dismisses itself after "yes" runs the listener.
		return new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
				.setMessage(mMessage)
				.setPositiveButton(R.string.yes, mListener)
				.setNegativeButton(R.string.no, null)
				.create();
	}
}
