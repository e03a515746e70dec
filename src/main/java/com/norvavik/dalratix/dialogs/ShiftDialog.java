/*
 * Lets the user pick a whole-number shift by plus/minus buttons or by typing, clamped to a range
 * that is symmetric around zero and set from the maximum size given to newInstance. Every change
 * goes through setShift, which clamps the value, enables or disables the buttons and rewrites the
 * text field. A caller registers its listener with setOnClickListener before the dialog is built
 * and reads the result with getShift afterwards.
 */
package com.norvavik.dalratix.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.norvavik.dalratix.R;

public class ShiftDialog extends DialogFragment {
	public static final String TAG = "ShiftDialog";

	/**
	 * mMaxSize sets the range: the shift may run from -(mMaxSize-1) to mMaxSize-1, so the default
	 * 15 allows -14..14.
	 */
	int mPid, mChan, mShift, mMaxSize;
	View mPlus, mMinus;
	EditText mEdit;
	DialogInterface.OnClickListener mOnClickListener;

	public ShiftDialog() {
		mPid = 0;
		mChan = -1;
		mShift = 0;
		mMaxSize = 15;
	}

	public static ShiftDialog newInstance(int pid, int chan, int maxSize) {
		ShiftDialog shiftDialog = new ShiftDialog();
		shiftDialog.mPid = pid;
		shiftDialog.mChan = chan;
		shiftDialog.mMaxSize = maxSize;
		return shiftDialog;
	}

	public int getShift() {
		return mShift;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final View view = getActivity().getLayoutInflater().inflate(R.layout.shift_dialog, null);

		mMinus = view.findViewById(R.id.minus);
		mMinus.setOnClickListener(v -> setShift(mShift - 1));

		mPlus = view.findViewById(R.id.plus);
		mPlus.setOnClickListener(v -> setShift(mShift + 1));

		mEdit = view.findViewById(R.id.shift);
		// On the keyboard's Done action the typed text is parsed; empty or non-numeric text
		// throws, the previous mShift is kept, and setShift writes that value back. Returning
		// false leaves the action unconsumed.
		mEdit.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				String value = mEdit.getText().toString();
				int shift = mShift;
				try {
					shift = Integer.parseInt(value);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				setShift(shift);
			}
			return false;
		});

		// This has to come after mPlus, mMinus and mEdit are assigned, because setShift touches
		// all three; it also resets the shift to zero each time the dialog is created.
		setShift(0);

		// mOnClickListener is read here, so setOnClickListener has to be called before the dialog
		// is created. Both buttons share it and are told apart by the which argument.
		return new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
				.setTitle(R.string.shift_title)
				.setView(view)
				.setPositiveButton(android.R.string.ok, mOnClickListener)
				.setNegativeButton(android.R.string.cancel, mOnClickListener)
				.create();
	}

	public void setOnClickListener(DialogInterface.OnClickListener listener) {
		mOnClickListener = listener;
	}

	/**
	 * Example with mMaxSize 15: max 14, min -14; setShift(20) stores 14 and disables plus,
	 * setShift(-3) keeps -3 with both buttons enabled. With mMaxSize 1 the range is just 0 and
	 * both buttons are disabled.
	 */
	void setShift(int shift) {
		final int max = mMaxSize - 1;
		final int min = -max;
		mShift = shift;
		if (shift < min) mShift = min;
		if (mShift > max) mShift = max;

		mPlus.setEnabled(mShift < max);
		mMinus.setEnabled(mShift > min);

		mEdit.setText(Integer.toString(mShift));
	}
}
