/*
 * Shows a fixed prompt with yes, later and no-thanks buttons, and sends every button click to the
 * one listener passed to newInstance. The listener tells the buttons apart by the which argument:
 * positive, neutral or negative.
 */
package com.norvavik.dalratix.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.norvavik.dalratix.R;

public class TutorialDialogFragment extends DialogFragment {
	public static final String TAG = "tutorial";

	/**
	 * Set only through newInstance; if it is null, the buttons just dismiss the dialog.
	 */
	DialogInterface.OnClickListener mListener;

	public static TutorialDialogFragment newInstance(DialogInterface.OnClickListener listener) {
		final TutorialDialogFragment fragment = new TutorialDialogFragment();
		fragment.mListener = listener;
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
				.setTitle(R.string.tutorial_title)
				.setMessage(R.string.tutorial_text)
				.setPositiveButton(R.string.yes, mListener)
				.setNeutralButton(R.string.tutorial_later, mListener)
				.setNegativeButton(R.string.tutorial_nothanks, mListener)
				.create();
	}
}
