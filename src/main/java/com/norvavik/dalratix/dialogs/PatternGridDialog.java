/*
 * Dialog for editing the beat and step counts of a pattern grid with four buttons, each changing
 * one count by one. updateMeasure clamps both counts to their ranges, reports them to the listener
 * and refreshes the two labels. The listener is the parent fragment, looked up in onCreateDialog,
 * so the dialog has to be added as a child of a fragment that implements OnPatternGridListener.
 * Starting values must arrive as arguments from newInstance, or creating the dialog throws.
 */
package com.norvavik.dalratix.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.norvavik.dalratix.R;

public class PatternGridDialog extends DialogFragment {
    /**
     * Beats stay within 1 to 32 and steps within 2 to 16.
     */
    private static final int BEAT_MIN = 1, BEAT_MAX = 32;
    private static final int STEP_MIN = 2, STEP_MAX = 16;
    public static final String TAG = "PatternGridDialog";
    private OnPatternGridListener mOnPatternGridListener;
    /**
     * These values are replaced by the arguments in onCreateDialog.
     */
    private int mBeat = 4, mStep = 4;
    private TextView mTextBeat, mTextStep;

    public static PatternGridDialog newInstance(int beat, int step) {
        Bundle args = new Bundle();
        args.putInt("mBeat", beat);
        args.putInt("mStep", step);
        PatternGridDialog dialog = new PatternGridDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public void close() {
        mOnPatternGridListener = null;
        dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        @SuppressLint("InflateParams") View view = View.inflate(getContext(), R.layout.grid_dialog, null);
        view.findViewById(R.id.beat_dec).setOnClickListener(mOnClickListener);
        view.findViewById(R.id.beat_inc).setOnClickListener(mOnClickListener);
        view.findViewById(R.id.step_dec).setOnClickListener(mOnClickListener);
        view.findViewById(R.id.step_inc).setOnClickListener(mOnClickListener);
        mTextBeat = view.findViewById(R.id.beats);
        mTextStep = view.findViewById(R.id.steps);
        Bundle args = getArguments();
        if (args != null) {
            // Values from the arguments are shown as given; they are only clamped after the first
            // button press.
            mBeat = args.getInt("mBeat");
            mStep = args.getInt("mStep");
        } else {
            throw new RuntimeException(TAG + " empty arguments");
        }
        mTextBeat.setText(Integer.toString(mBeat));
        mTextStep.setText(Integer.toString(mStep));
        Fragment listener = getParentFragment();
        if (listener instanceof OnPatternGridListener) {
            mOnPatternGridListener = (OnPatternGridListener) listener;
        } else {
            throw new RuntimeException(listener.toString() + " must implement OnPatternGridListener");
        }
        return new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme).setView(view).create();
    }

    final View.OnClickListener mOnClickListener = view -> {
        if (view.getId() == R.id.beat_dec) {
            // A count may pass its range here; for example, beat_dec at 1 gives 0, updateMeasure
            // brings it back to 1, and the listener still gets the unchanged values.
            mBeat--;
        } else if (view.getId() == R.id.beat_inc) {
            mBeat++;
        } else if (view.getId() == R.id.step_dec) {
            mStep--;
        } else if (view.getId() == R.id.step_inc) {
            mStep++;
        }
        updateMeasure();
    };

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mOnPatternGridListener != null) {
            mOnPatternGridListener.onPatternGridDismissed();
        }
    }

    void updateMeasure() {
        mBeat = Math.max(BEAT_MIN, Math.min(BEAT_MAX, mBeat));
        mStep = Math.max(STEP_MIN, Math.min(STEP_MAX, mStep));
        // After close the listener is null, so later changes only update the labels.
        if (mOnPatternGridListener != null) {
            mOnPatternGridListener.onPatternGridChanged(mBeat, mStep);
        }
        mTextBeat.setText(Integer.toString(mBeat));
        mTextStep.setText(Integer.toString(mStep));
    }

    public interface OnPatternGridListener {
        void onPatternGridChanged(int beats, int steps);

        void onPatternGridDismissed();
    }
}
