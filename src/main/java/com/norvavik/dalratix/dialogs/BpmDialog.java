/*
 * Dialog for choosing a tempo from 20 to 400 BPM with minus and plus buttons, a seek bar and a
 * text field. Every control passes its value to setTempo, which clamps it, skips repeats, updates
 * both views and tells the host activity through OnBpmDialogListener. The listener is attached in
 * onAttach; close clears it before dismissing, so onBpmDismissed is not called on that path. The
 * seek bar holds the tempo minus MIN, so its progress starts at 0.
 */
package com.norvavik.dalratix.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.norvavik.dalratix.R;

public class BpmDialog extends DialogFragment {
    public static final String TAG = "bpm";
    /**
     * With these bounds the seek bar runs from 0 to 380, and progress 100 stands for 120 BPM.
     */
    private static final int MIN = 20, MAX = 400;
    private EditText mEdit;
    private SeekBar mSeek;
    /**
     * This tempo is used when the dialog is created without arguments.
     */
    private int mCurrentTempo = 120;
    private OnBpmDialogListener mOnBpmDialogListener;

    public static BpmDialog newInstance(int tempo) {
        BpmDialog dialog = new BpmDialog();
        Bundle args = new Bundle();
        args.putInt("tempo", tempo);
        dialog.setArguments(args);
        return dialog;
    }

    public void close() {
        mOnBpmDialogListener = null;
        dismiss();
    }

    public void init(View view) {
        // Each press moves the tempo by one; at 20 a minus press is clamped back to 20 and
        // setTempo returns early.
        view.findViewById(R.id.minus).setOnClickListener(v -> setTempo(mCurrentTempo - 1, true));
        view.findViewById(R.id.plus).setOnClickListener(v -> setTempo(mCurrentTempo + 1, true));
        mEdit = view.findViewById(R.id.bpm);
        mSeek = view.findViewById(R.id.seekBar);
        mSeek.setMax(MAX - MIN);
        mSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The bar already sits at this position, so setTempo is told not to move it again.
                setTempo(progress + MIN, false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // Done applies the typed tempo and closes the dialog; text that is not a number puts the
        // current tempo back. Returning false lets the keyboard carry out its default action as
        // well.
        mEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                try {
                    int tempo = Integer.parseInt(mEdit.getText().toString());
                    // A number out of range is clamped rather than rejected, so typing 999 gives
                    // 400.
                    setTempo(tempo, true);
                    dismiss();
                } catch (Exception e) {
                    mEdit.setText("" + mCurrentTempo);
                }
            }
            return false;
        });
        mEdit.setOnClickListener(v -> {
            mEdit.clearFocus();
            mEdit.selectAll();
        });
        // The starting tempo is set here directly instead of through setTempo, so the listener is
        // not told about it.
        if (getArguments() != null) {
            mCurrentTempo = getArguments().getInt("tempo");
        }
        mEdit.setText(Integer.toString(mCurrentTempo));
        // This fires onProgressChanged, whose setTempo call sees the same tempo and returns
        // without notifying.
        mSeek.setProgress(mCurrentTempo - MIN);
        mEdit.selectAll();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, or attaching fails at once.
        if (context instanceof OnBpmDialogListener) {
            mOnBpmDialogListener = ((OnBpmDialogListener) context);
        } else {
            throw new RuntimeException(context.toString() + " must implement OnBpmDialogListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        @SuppressLint("InflateParams") View view = View.inflate(getContext(), R.layout.bpm_dialog, null);
        init(view);
        return new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme).setView(view).create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (mOnBpmDialogListener != null) {
            mOnBpmDialogListener.onBpmDismissed();
        }
        super.onDismiss(dialog);
    }

    void setTempo(int new_tempo, boolean changeSeek) {
        int tempo = new_tempo;
        if (tempo < MIN) {
            tempo = MIN;
        } else if (tempo > MAX) {
            tempo = MAX;
        }
        // This early return ends the loop: the seek bar update below calls onProgressChanged,
        // which calls setTempo again with the same value.
        if (mCurrentTempo == tempo) {
            return;
        }
        mCurrentTempo = tempo;
        mEdit.setText("" + tempo);
        mEdit.selectAll();
        if (changeSeek) {
            mSeek.setProgress(tempo - MIN);
        }
        // After close has cleared the listener, it is looked up again from the activity before
        // notifying.
        if (mOnBpmDialogListener == null) {
            mOnBpmDialogListener = (OnBpmDialogListener) getActivity();
        }
        mOnBpmDialogListener.onBpmChanged(tempo);
    }

    public interface OnBpmDialogListener {
        void onBpmChanged(int bpm);

        void onBpmDismissed();
    }
}
