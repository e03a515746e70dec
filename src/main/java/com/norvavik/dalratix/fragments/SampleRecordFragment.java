/*
 * Drives a one-tap sample recording screen through three states: STOP (idle), STARTING (a short
 * countdown after the recorder is toggled on) and STARTED (recording, with a circular progress bar
 * filling over about 60 seconds). Taps on the progress bar move between the states through
 * progressBarClicked. Two self-reposting Runnables posted on the views advance the countdown text
 * and the progress, and cancel and stop remove both callbacks so nothing keeps ticking after a
 * state ends. When the controller reports a finished recording through onReceiveResult, a rename
 * dialog runs on the main thread and the resulting file is added as a sample to the current track.
 */
package com.norvavik.dalratix.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.norvavik.dalratix.R;
import com.norvavik.dalratix.Utils;
import com.norvavik.dalratix.api.Intents;
import com.norvavik.dalratix.ui.CircleProgressBar;
import com.norvavik.utils.Log;

public class SampleRecordFragment extends BaseFragment {
    /**
     * Only the first countdown text shown by start(); the actual wait is the single 1000 ms post
     * before mUpdateInnerText reaches mTicks == 0.
     */
    private static final int WAIT_INTERVAL         = 1; // seconds
    private static final int MAX_RECORD_TIME       = 60 * 1000; // ms

    enum State {
        STOP, STARTING, STARTED
    }

    CircleProgressBar mProgressBar;
    TextView          mInnerText;

    float     mProgress = 0;
    /**
     * Number of progress steps, and below the milliseconds per step; a bar ranging 0..100 gives
     * 100 steps of 60000 / 100 = 600 ms.
     */
    float     mProgressMax;
    long      mProgressInterval;
    /**
     * Countdown counter: 0 means start recording now, and a negative value means the countdown is
     * over.
     */
    long      mTicks;
    /**
     * Holds the pixel text size saved in start() before enlarging, so it can be restored at "go"
     * or on cancel.
     */
    float     mTextSize     = 1;
    float     mTextScaleFactor = 4;
    State     mState = State.STOP;

    @Override
    public boolean allowBackPressed() {
        return mState == State.STOP;
    }

    /**
     * Aborts a countdown or a recording, then returns to STOP and removes both pending callbacks,
     * so a queued mUpdateInnerText can no longer reach startRecording.
     */
    void cancel() {
        getAppController().cancelRecorder();

        // countdown text is still enlarged while starting
        if (mState == State.STARTING)
            mInnerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);

        mState = State.STOP;
        resetProgress();
        resetViews();
    }

    @Override
    public void onBackPressed() {
        Log.d("-- onBackPressed: cancel");
        cancel();
        // Pops only when there is a back stack entry, so a fragment added without one just
        // cancels.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("-- SampleRecordFragment creating...");
		View root = inflater.inflate(R.layout.frag_samples_record, container, false);

		View view = root.findViewById(R.id.close);
		view.setOnClickListener(v -> onBackPressed());

		mProgressBar = root.findViewById(R.id.progressBar);
		mProgressBar.setOnClickListener( v -> {
            Log.d("-- progressBar clicked");
            progressBarClicked();
        });
        mProgressMax = mProgressBar.getMax() -
                        mProgressBar.getMin(); // steps
        // Float division, then truncated to whole milliseconds.
        mProgressInterval = (long) (MAX_RECORD_TIME / mProgressMax);
        resetProgress();

        mInnerText = root.findViewById(R.id.innerText);
        // resetViews touches mInnerText, so it can only run after the lookup above.
        resetViews();

        Context ctx = getContext();
        Typeface font = ResourcesCompat.getFont(ctx, R.font.roboto_light);
        mInnerText.setTypeface(font);

        return root;
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle data) {
        // Ignores results with code -1; otherwise only a record action that carries a sample file
        // name leads to the dialog.
        if (resultCode != -1) {
            final String action = data.getString( Intents.EXTRA_ACTION );
            if(action != null && action.equals(Intents.ACTION_RECORD)) {
                final String fname = data.getString(Intents.EXTRA_SAMPLE);
                if (fname != null) {
                    // handle in UI thread
                    new Handler(Looper.getMainLooper()).post(() -> {
                        showRenameDialog(fname);
                    });
                }
            }
        }
    }

    /**
     * STOP starts the countdown, STARTING aborts it, STARTED finishes the recording.
     */
    void progressBarClicked() {
        if (mState == State.STOP) {
            start();
        } else if (mState == State.STARTING) {
            cancel();
        } else if (mState == State.STARTED) {
            stop();
        }
    }

    void resetProgress() {
        // Removing the pending callback ends the chain, because mUpdateProgress only continues by
        // reposting itself.
        mProgressBar.removeCallbacks(mUpdateProgress);
        mProgressBar.setProgress(0);
        mProgress = 0;
    }

    void resetViews() {
        mInnerText.setText(R.string.record_tap_start);
        mInnerText.removeCallbacks(mUpdateInnerText);
    }

    /**
     * Shows the current step, then reposts while mProgress <= mProgressMax; with 100 steps it runs
     * for values 0 through 100 and stops once mProgress becomes 101, about 60.6 s after
     * startRecording at 600 ms per step.
     */
    final Runnable mUpdateProgress = new Runnable() {
        @Override
        public void run() {
            mProgressBar.setProgress(mProgress);
            mProgress += 1.0f;
            if (mProgress <= mProgressMax)
                mProgressBar.postDelayed(this,
                        mProgressInterval);
        }
    };

    /**
     * Since start() sets mTicks to 0, the first run starts recording, shows "go", drops mTicks to
     * -1 and reposts; the second run shows the stop hint and ends the chain.
     */
    final Runnable mUpdateInnerText = new Runnable() {
        @Override
        public void run() {
            if (mTicks < 0)
                mInnerText.setText(R.string.record_tap_stop);
            else {
                if (mTicks == 0) {
                    startRecording();
                    // Restores the size saved in start() before showing "go".
                    mInnerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
                    mInnerText.setText(R.string.record_go);
                    Log.d("-- R.string.record_go: ", mInnerText.getText());
                }
                else
                    mInnerText.setText(String.valueOf(mTicks));

                mTicks--;
                mInnerText.postDelayed(this, 1000);
            }
        }
    };

    void showRenameDialog(String filename) {
        // Shows the dialog only while the fragment is still attached and not being removed.
        if (!isDetached() && !isRemoving()) {
            LayoutInflater inflater = null;
            // If getting the inflater throws NullPointerException, inflater stays null and no
            // dialog is shown.
            try {
                inflater = LayoutInflater.from(getContext());
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            if (inflater == null)
                return;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                    R.style.AlertDialogTheme);

            View view = inflater.inflate(R.layout.rename_dialog, null);
            EditText text = view.findViewById(R.id.name);

            // Prefills the field with the bare name that Utils derives from the path; the same
            // value is compared below to detect an edit.
            String name = Utils.trimExt( Utils.extractFilename( filename ) );
            text.setText( name, TextView.BufferType.EDITABLE );

            DialogInterface.OnClickListener listener = (dialog, which) -> {
                String fname = filename;
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    String newName = text.getText().toString();
                    // Renames only for a non-empty, changed entry, keeping the original extension;
                    // for example an entry "drums" with extension "wav" calls renameFile with
                    // "drums.wav", and fname becomes the path it returns.
                    if (!newName.isEmpty() && !newName.equals(name)) {
                        String ext = Utils.extractExt( fname );
                        fname = Utils.renameFile(getContext(), fname, newName + "." + ext);
                    }
                }

                Log.d("-- DialogInterface: ", fname);
                
                // add sample to current track
                getAppController().addSample(fname, 0, -1, -1);
            };
            builder.setTitle(R.string.rename_title).setView(view)
                    .setPositiveButton(android.R.string.ok,
                            listener)
                            .show();
        }
    }

	/**
	 * Toggles the recorder, enters STARTING, saves the text size and enlarges it four times, then
	 * schedules the first countdown step one second later.
	 */
	void start() {
        getAppController().toggleRecorder();

        mState = State.STARTING;
        mTicks = 0;

        mTextSize = mInnerText.getTextSize();
        mInnerText.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                mTextSize * mTextScaleFactor );

        mInnerText.setText(String.valueOf(WAIT_INTERVAL));
        mInnerText.postDelayed(mUpdateInnerText, 1000);
	}

    /**
     * Reached from the countdown when mTicks hits 0; it switches recording on and begins filling
     * the progress bar.
     */
    void startRecording() {
        getAppController().enableRecording(true);

        mState = State.STARTED;
        mProgressBar.postDelayed(mUpdateProgress, mProgressInterval);
    }

    /**
     * Switches recording off before toggling the recorder, then returns to STOP with progress and
     * text reset.
     */
    void stop() {
        getAppController().enableRecording(false);
        getAppController().toggleRecorder();

        mState = State.STOP;
        resetProgress();
        resetViews();
    }

}
