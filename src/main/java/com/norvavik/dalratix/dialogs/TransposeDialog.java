/*
 * Lets the user step a note number up or down by semitones between fixed limits, shown read-only
 * as a note name plus octave. The starting note comes from newInstance, the OK and Cancel buttons
 * go to the listener registered beforehand, and getNote returns the current value.
 */
package com.norvavik.dalratix.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.norvavik.dalratix.R;

public class TransposeDialog extends DialogFragment {
	public static final String TAG = "TransposeDialog";

	/**
	 * Indexed by semitone within the octave, starting at C; sharps carry "#" and naturals are
	 * padded with "-" so every name is two characters.
	 */
	static final String[] mNoteName = new String[] {
		"C-",
		"C#",
		"D-",
		"D#",
		"E-",
		"F-",
		"F#",
		"G-",
		"G#",
		"A-",
		"A#",
		"B-"
	};

	/**
	 * The note is split into a semitone index and an octave: 60 gives index 0, octave 5, "C-5"; 61
	 * gives "C#5". The note must be non-negative, since a negative remainder cannot index the
	 * table.
	 */
	private String getNoteName(int note) {
		int n = note%NOTES_PER_OCTAVE;
		int o = note/NOTES_PER_OCTAVE;
		return mNoteName[n] + o;
	}

	static final int NOTES_PER_OCTAVE = 12;
	/**
	 * The allowed range is 36 ("C-3") to 96 ("C-8"), five octaves.
	 */
	static final int NOTE_MIN = 36;
	static final int NOTE_MAX = 96;

	int mBaseNote;
	View mPlus, mMinus;
	EditText mEdit;
	DialogInterface.OnClickListener mOnClickListener;

	public TransposeDialog() {
		mBaseNote = 0;
	}

	public static TransposeDialog newInstance(int note) {
		TransposeDialog transposeDialog = new TransposeDialog();
		transposeDialog.mBaseNote = note;
		return transposeDialog;
	}

	public int getNote() {
		return mBaseNote;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final View view = getActivity().getLayoutInflater().inflate(R.layout.transpose_dialog, null);

		mMinus = view.findViewById(R.id.minus);
		mMinus.setOnClickListener(v -> setNote(mBaseNote - 1));

		mPlus = view.findViewById(R.id.plus);
		mPlus.setOnClickListener(v -> setNote(mBaseNote + 1));

		mEdit = view.findViewById(R.id.note);
		// The starting note is shown as given; clamping and the plus/minus enabled state are first
		// applied when setNote runs from a button press.
		mEdit.setText(getNoteName(mBaseNote));
		// Removing the key listener stops keyboard editing, so the value changes only through the
		// buttons.
		mEdit.setKeyListener(null);

		return new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
				.setTitle(R.string.transpose)
				.setView(view)
				.setPositiveButton(android.R.string.ok, mOnClickListener)
				.setNegativeButton(android.R.string.cancel, mOnClickListener)
				.create();
	}

	/**
	 * Example: at 96, plus calls setNote(97), which clamps back to 96 and disables plus; at 37,
	 * minus gives 36 and disables minus.
	 */
	void setNote(int note) {
		mBaseNote = note;
		if (mBaseNote < NOTE_MIN) mBaseNote = NOTE_MIN;
		if (mBaseNote > NOTE_MAX) mBaseNote = NOTE_MAX;

		mPlus.setEnabled(mBaseNote < NOTE_MAX);
		mMinus.setEnabled(mBaseNote > NOTE_MIN);

		mEdit.setText(getNoteName(mBaseNote));
	}

	public void setOnClickListener(DialogInterface.OnClickListener listener) {
		mOnClickListener = listener;
	}
}
