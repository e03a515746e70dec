/*
 * Edits one pattern of the track. It builds the screen from frag_pattern and wraps the track and
 * pattern index in a PatternSequencerContent that the PatternSequencer view reads from. All
 * toolbar clicks go through one shared listener that ends with reload. One drawer list serves both
 * an overflow menu and a per-channel menu: the installed adapter and listener decide how a row
 * position is read, and mSelected carries the channel (or -1) into copy, paste, clear and shift.
 * Step taps toggle notes using the seek-bar velocity, and a self-rescheduling timer polls the
 * track's modified flag to drive a save badge.
 */
package com.norvavik.dalratix.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.drawerlayout.widget.DrawerLayout;

import com.norvavik.dalratix.R;
import com.norvavik.dalratix.Track;
import com.norvavik.dalratix.dialogs.BpmDialog;
import com.norvavik.dalratix.dialogs.PatternGridDialog;
import com.norvavik.dalratix.dialogs.ShiftDialog;
import com.norvavik.dalratix.ui.PatternSequencer;
import com.norvavik.dalratix.ui.Sequencer;
import com.norvavik.utils.Log;

import java.text.MessageFormat;

public class PatternFragment extends BaseFragment
        implements Sequencer.OnSequencerListener, PatternGridDialog.OnPatternGridListener {

    /**
     * Argument key for the pattern index read into mPid in onCreateView; without arguments mPid
     * stays 0.
     */
    public static final String ARG_INDEX = "index";

    /**
     * Created once per view from the track and mPid, and handed to the sequencer, which reads all
     * pattern data through it.
     */
    private PatternSequencerContent mPatternContent;
    private PatternSequencer mSequencer;

    private View mPan;
    private ListView mDrawerList;
    private DrawerLayout mDrawerLayout;
    private LinearLayout mRightBar;

    /**
     * Both adapters are swapped into the same drawer list, and the code compares the installed
     * adapter by identity so that it re-installs only when switching menus.
     */
    private ArrayAdapter<String> mDrawerMoreAdapter;
    private ArrayAdapter<String> mDrawerChanAdapter;

    private ImageButton mPlayback;
    private View mMixer;
    private Button mTempo;
    private View mFx;
    ImageButton mSave;
    View mSaveBadge;

    private int mPid;
    /**
     * Channel that drawer actions apply to. The overflow menu resets it to -1, and it is passed
     * unchanged to the track's copy, paste, clear and shift calls.
     */
    private int mSelected = -1;

    private SeekBar mVelocityBar;
    /**
     * Seek-bar value from 0 to 100, stored on new notes as a fraction: 75 becomes 0.75f.
     */
    private int mVelocity = 100;

    /**
     * Last observed value of the track's modified flag; each poll compares against it so the badge
     * changes only on a transition.
     */
    boolean isModified = false;

    /**
     * Row positions follow the pattern_more_menu array: 0 copy, 1 paste, 2 clear, 3 shift. The
     * drawer closes first. Every row, including shift (which only opens its dialog here), then
     * refreshes channel names and redraws.
     */
    private final AdapterView.OnItemClickListener
            mOnMoreClickListener =
            new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mDrawerLayout.closeDrawer(mDrawerList);
                    switch (position) {
                        case 0:
                            getTrack().copy(mPid, mSelected);
                            break;
                        case 1:
                            getTrack().paste(mPid, mSelected);
                            break;
                        case 2:
                            getTrack().clear(mPid, mSelected);
                            break;
                        case 3:
                            showShiftDialog();
                            break;
                    }
                    mSequencer.updateChannelNames();
                    mSequencer.invalidate();
                }
            };
    /**
     * Same actions as the overflow menu, but moved down by one row, because row 0 opens the pitch
     * screen and returns without the refresh below.
     */
    private final AdapterView.OnItemClickListener
            mOnChanClickListener =
            new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mDrawerLayout.closeDrawer(mDrawerList);
                    switch (position) {
                        case 0:
                            mController.openPitch(mPid, mSelected);
                            return;
                        case 1:
                            getTrack().copy(mPid, mSelected);
                            break;
                        case 2:
                            getTrack().paste(mPid, mSelected);
                            break;
                        case 3:
                            getTrack().clear(mPid, mSelected);
                            break;
                        case 4:
                            showShiftDialog();
                            break;
                    }
                    mSequencer.updateChannelNames();
                    mSequencer.invalidate();
                }
            };
    /**
     * Selects this pattern for playback before toggling, then refreshes the play icon 50 ms later
     * rather than immediately.
     */
    private void playTrack() {
        getTrack().playPattern(mPid);
        mController.togglePlayback();
        mPlayback.postDelayed(this::updatePlayback, 50L);
    }

    private void saveTrack() {
        mController.openSaveScreen();
    }

    private void showEffects() {
        getAppController().openPatternFx(mPid);
    }

    /**
     * Reads the current beats and notes per beat into a two-element array. The dialog reports back
     * through onPatternGridChanged and onPatternGridDismissed. It is shown on the child fragment
     * manager, which is where onActivityCreated looks for it.
     */
    private void showGrid() {
        int[] measure = new int[2];
        getTrack().getPatternMeasure(mPid, measure);
        PatternGridDialog
                .newInstance(measure[0], measure[1])
                .show(getChildFragmentManager(), PatternGridDialog.TAG);
    }

    /**
     * Toggles mixer mode and mirrors the new state on the clicked button. The panning button's
     * highlight is cleared because only one of the two buttons shows as selected.
     */
    private void showMixer(View view) {
        boolean mode = mSequencer.getMixerMode();
        view.setSelected(!mode);
        mPan.setSelected(false);
        mSequencer.setMixerMode(!mode);
    }

    /**
     * Resets mSelected to -1 before opening, so overflow actions receive -1 rather than a channel
     * left over from a channel menu. A second press closes an open drawer.
     */
    private void showOverflowMenu() {
        mSelected = -1;
        if (mDrawerLayout == null) {
            Log.w("Menu is null; wrong state");
            return;
        }
        if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
            mDrawerLayout.closeDrawer(mDrawerList);
        } else {
            if (mDrawerList.getAdapter() != mDrawerMoreAdapter) {
                mDrawerList.setAdapter(mDrawerMoreAdapter);
                mDrawerList.setOnItemClickListener(mOnMoreClickListener);
            }
            mDrawerLayout.openDrawer(mDrawerList);
        }
    }

    private void showPanning(View view) {
        boolean mode = mSequencer.getPanningMode();
        view.setSelected(!mode);
        mMixer.setSelected(false);
        mSequencer.setPanningMode(!mode);
    }

    /**
     * The shift range is the pattern length, beats times notes per beat: 4 beats of 4 notes gives
     * 16. The dialog is captured so that the listener can read the chosen shift. Only the positive
     * button applies it.
     */
    private void showShiftDialog() {
        int[] measure = new int[2];
        getTrack().getPatternMeasure(mPid, measure);

        int maxSize = measure[0] * measure[1];
        Log.d("-- showShiftDialog: maxSize: ", maxSize);
        final ShiftDialog dialog = ShiftDialog.newInstance(mPid, mSelected, maxSize);
        dialog.setOnClickListener(
                (d, which) -> {
                    if (which != DialogInterface.BUTTON_POSITIVE) return;
                    getTrack().shift(mPid, mSelected, dialog.getShift());
                    mSequencer.updateChannelNames();
                    mSequencer.invalidate();
                });
        // Shown on the parent fragment manager, matching the lookup that dismisses it in
        // onActivityCreated.
        dialog.show(getFragmentManager(), ShiftDialog.TAG);
    }

    private void showTempo() {
        getAppController().openTempo();
    }

    /**
     * The button's selected state is the toggle. When it is on, every other child of the right bar
     * and the effects view are hidden and only the seek bar is shown; when it is off, the reverse.
     */
    private void showVelocity(View view) {
        boolean bvisible = !view.isSelected();
        view.setSelected(bvisible);

        int count = mRightBar.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = mRightBar.getChildAt(i);
            if (child.getId() == mVelocityBar.getId()) continue;
            child.setVisibility(bvisible ? View.GONE : View.VISIBLE);
        }

        mFx.setVisibility(bvisible ? View.GONE : View.VISIBLE);
        mVelocityBar.setVisibility(bvisible ? View.VISIBLE : View.GONE);
    }

    /**
     * If reading the tempo throws, the trace is printed and the label keeps its previous text.
     */
    private void updateTempo() {
        try {
            String tempo = Integer.toString(getTrack().getTempo());
            mTempo.setText(tempo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean allowBackPressed() {
        // Back is refused while the drawer is open or the sequencer is in mixer or panning mode,
        // so that onBackPressed can close those first. Before the view exists (null sequencer),
        // back is allowed.
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mDrawerList)) {
            return false;
        }
        Log.d("-- PatternFragment.allowBackPressed");
        return (mSequencer != null) ? mSequencer.getMode() == Sequencer.Mode.NOTE : true;
    }

    /**
     * Polls the track every 500 ms, and each run reschedules itself, so the single call in
     * onCreateView keeps a loop alive for as long as that save button remains current. The first
     * call also sets isModified at once.
     */
    void monitorSaveChanges() {
        isModified = getTrack().isModified();
        final View save = mSave;
        mSave.postDelayed(
                () -> {
                    // The loop of a replaced view ends here, as the new view runs its own.
                    if (save != mSave) return;
                    // The badge is touched only when the flag differs from the last observed
                    // value.
                    if (isModified != getTrack().isModified()) {
                        isModified = getTrack().isModified();
                        mSaveBadge.setVisibility(isModified ? View.VISIBLE : View.INVISIBLE);
                    }
                    monitorSaveChanges();
                },
                500);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Brings the play icon and tempo label in line with the track when the fragment is
        // attached or recreated.
        updatePlayback();
        updateTempo();

        // Dialogs still attached under these tags are closed. The tag must match the one used in
        // show.
        PatternGridDialog d =
                (PatternGridDialog)
                        getChildFragmentManager().findFragmentByTag(PatternGridDialog.TAG);
        if (d != null) d.close();
        BpmDialog bpmDialog = (BpmDialog) getFragmentManager().findFragmentByTag(BpmDialog.TAG);
        if (bpmDialog != null) bpmDialog.close();
        // A recreated shift dialog has lost its range and listener.
        ShiftDialog shiftDialog = (ShiftDialog) getFragmentManager().findFragmentByTag(ShiftDialog.TAG);
        if (shiftDialog != null) shiftDialog.dismiss();
    }

    @Override
    public void onBackPressed() {
        // The first back press leaves mixer or panning mode for note mode and clears both button
        // highlights. Only in note mode does it close the drawer.
        if (mSequencer.getMode() != Sequencer.Mode.NOTE) {
            mSequencer.setMixerMode(false);
            mSequencer.setPanningMode(false);
            mMixer.setSelected(false);
            mPan.setSelected(false);
        } else if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mDrawerList)) {
            mDrawerLayout.closeDrawer(mDrawerList);
        }
    }

    @Override
    public void onChannelClick(int channel) {
        // Remembered so that later drawer actions target this channel.
        mSelected = channel;
        mController.openSampleList(mPid, channel);
    }

    @Override
    public void onChannelMenu(int channel) {
        mSelected = channel;
        // An already open drawer is closed and reopened with the channel menu installed.
        if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
            mDrawerLayout.closeDrawer(mDrawerList);
        }
        if (mDrawerList.getAdapter() != mDrawerChanAdapter) {
            mDrawerList.setAdapter(mDrawerChanAdapter);
            mDrawerList.setOnItemClickListener(mOnChanClickListener);
        }
        mDrawerLayout.openDrawer(mDrawerList);
    }

    @Override
    public void onChannelMute(int channel) {
        Track track = getTrack();
        // A single state value per channel, where 2 is muted (as isMuted reads it) and 1 is solo.
        // Mute toggles between 2 and 0, so muting a soloed channel replaces the solo: state 1
        // becomes 2.
        int nextState = (track.getChannelState(mPid, channel) == 2 ? 0 : 2);
        track.setChannelState(mPid, channel, nextState);
    }

    @Override
    public void onChannelPan(int channel, float pan) {
        getTrack().setChannelPan(mPid, channel, pan);
    }

    @Override
    public void onChannelSolo(int channel) {
        Track track = getTrack();
        // Solo toggles between 1 and 0; on a muted channel (state 2) it sets 1 and so clears the
        // mute.
        int nextState = (track.getChannelState(mPid, channel) == 1 ? 0 : 1);
        track.setChannelState(mPid, channel, nextState);
    }

    @Override
    public void onChannelVolume(int channel, int value) {
        getTrack().setChannelVolume(mPid, channel, value);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("-- PatternFragment creating...");

        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.frag_pattern, container, false);

        layout.findViewById(R.id.grid).setOnClickListener(menuClickListener);
        layout.findViewById(R.id.tempo).setOnClickListener(menuClickListener);
        layout.findViewById(R.id.save).setOnClickListener(menuClickListener);

        mFx = layout.findViewById(R.id.effects);
        mFx.setOnClickListener(menuClickListener);

        final Button velocity = layout.findViewById(R.id.velocity);
        velocity.setOnClickListener(menuClickListener);

        // The listener is installed before setProgress, so restoring the velocity also updates the
        // button label, for example "VOL\n100".
        mVelocityBar = layout.findViewById(R.id.velocityBar);
        mVelocityBar.setMax(100);
        mVelocityBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                        velocity.setText(MessageFormat.format("VOL\n{0}", value));
                        mVelocity = value;
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
        // mVelocity survives view recreation because the instance is retained, so the bar reopens
        // at the last chosen value.
        mVelocityBar.setProgress(mVelocity);

        mRightBar = layout.findViewById(R.id.rightbar);

        layout.findViewById(R.id.more).setOnClickListener(menuClickListener);

        mPlayback = layout.findViewById(R.id.play);
        mPlayback.setOnClickListener(menuClickListener);
        // Long presses on play are consumed and do nothing.
        mPlayback.setOnLongClickListener(view -> true);

        mMixer = layout.findViewById(R.id.mixer);
        mMixer.setOnClickListener(menuClickListener);

        mPan = layout.findViewById(R.id.panning);
        mPan.setOnClickListener(menuClickListener);

        mTempo = layout.findViewById(R.id.tempo);
        mSave = layout.findViewById(R.id.save);
        mSaveBadge = layout.findViewById(R.id.save_badge);
        // Starts the polling and sets isModified, so the badge visibility on the next line
        // reflects the current track state.
        monitorSaveChanges();
        mSaveBadge.setVisibility(isModified ? View.VISIBLE : View.INVISIBLE);

        // mPid must be read before the content object and sequencer are built, since both capture
        // it.
        Bundle args = getArguments();
        if (args != null) {
            mPid = args.getInt(ARG_INDEX);
        }

        mPatternContent = new PatternSequencerContent(getTrack(), mPid);

        mSequencer = new PatternSequencer(getActivity(), mPatternContent);
        mSequencer.setPlaceholder(getString(R.string.empty));
        mSequencer.setListener(this);
        mSequencer.setOnPianoClickListener(pitch -> mController.openPitch(mPid, pitch));

        FrameLayout content = layout.findViewById(R.id.content);
        content.addView(mSequencer);

        mDrawerLayout = layout.findViewById(R.id.drawer_layout);
        // Locked closed, so the drawer cannot be opened by swiping; it opens only through the
        // openDrawer calls in the menu handlers.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        mDrawerMoreAdapter =
                new ArrayAdapter<String>(
                        getActivity(),
                        R.layout.navigation_item,
                        getResources().getStringArray(R.array.pattern_more_menu));

        mDrawerChanAdapter =
                new ArrayAdapter<String>(
                        getActivity(),
                        R.layout.navigation_item,
                        getResources().getStringArray(R.array.pattern_chan_menu));

        mDrawerList = layout.findViewById(R.id.drawer);
        // The overflow menu is installed first; onChannelMenu and showOverflowMenu swap it as
        // needed.
        mDrawerList.setAdapter(mDrawerMoreAdapter);
        mDrawerList.setOnItemClickListener(mOnMoreClickListener);

        // Keeps the fragment object, including mVelocity and mPid, across activity recreation,
        // while the views are rebuilt here.
        setRetainInstance(true);

        return layout;
    }

    @Override
    public void onCursorChanged(int step) {
        Log.d("-- cursorChanged: ", step);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Releases the sequencer before the view hierarchy is torn down; a new one is built in the
        // next onCreateView.
        mSequencer.recycle();
        super.onDestroyView();
        Log.d("-- PatternFragment onDestroyView");
    }

    @Override
    public void onMenuPressed() {
        showOverflowMenu();
    }

    @Override
    public void onPageBegin() {
        mSequencer.scrollToStep(0);
    }

    @Override
    public void onPageEnd() {
        // The last page starts stepsPerPage before the end: 64 steps at 16 per page scrolls to 48.
        // A pattern that fits in one page gives 0 or less and does not scroll.
        int step = mSequencer.getStepCount() - mSequencer.getStepsPerPage();
        if (step > 0) {
            mSequencer.scrollToStep(step);
        }
    }

    @Override
    public void onPageNext() {
        // Advances one page only if that page starts inside the pattern: from 48 with 16 per page,
        // 64 is not below 64, so nothing happens.
        int next = mSequencer.getFirstVisibleStep() + mSequencer.getStepsPerPage();
        if (next < mSequencer.getStepCount()) mSequencer.scrollToStep(next);
    }

    @Override
    public void onPagePrev() {
        // Moves back a full page only if that lands at 0 or later. From step 8 with 16 per page
        // the result is -8, so it does not snap to 0.
        int step = mSequencer.getFirstVisibleStep() - mSequencer.getStepsPerPage();
        if (step >= 0) {
            mSequencer.scrollToStep(step);
        }
    }

    @Override
    public void onPatternGridChanged(int beats, int notes) {
        // Writes the new measure to the track, then refreshes the content's cached copy; the
        // redraw happens in onPatternGridDismissed.
        getTrack().setPatternMeasure(mPid, beats, notes);
        mPatternContent.updatePatternMeasure();
    }

    @Override
    public void onPatternGridDismissed() {
        mSequencer.scrollToStep(0);
        mSequencer.invalidate();
    }

    @Override
    public void onResume() {
        super.onResume();

        reload();
    }

    @Override
    public void onStepClicked(int channel, int step) {
        // Taps beyond the pattern length are ignored. Any non-zero note counts as set and is
        // cleared.
        if (step < mSequencer.getStepCount()) {

            boolean noteValue, state;
            Track track = getTrack();

            noteValue = track.getNote(mPid, channel, step) != 0;
            state = !noteValue;

            track.setNote(mPid, channel, step, state);
            // Only newly set notes take the current velocity; cleared notes keep whatever velocity
            // the track holds.
            if (state) {
                track.setVelocity(mPid, channel, step, ((float) mVelocity) / 100);
            }
        }
    }

    @Override
    public void redrawData() {
        if (mSequencer != null) {
            // postInvalidate is used so that a redraw can be requested from outside the UI thread.
            mSequencer.postInvalidate();
        }
    }

    @Override
    public void reload() {
        if (mSequencer != null) {
            mSequencer.updateChannelNames();
            mSequencer.invalidate();
        }
        if (getTrack().getPlayMode() != 0) {
            updatePlayback();
        }
        updateTempo();
        getAppController().setAdsVisible(false);
    }

    @Override
    public void updatePlayback() {
        // Guards against calls before the view is built or before the controller is available.
        if (mPlayback == null || mController == null) return;
        mPlayback.setImageResource(
                mController.isPlaying() ? R.drawable.ic_menu_pause : R.drawable.ic_menu_play);
        mPlayback.invalidate();
    }

    /**
     * Reads pattern data straight from the track for the sequencer, caching only the measure. A
     * zero entry in the cache is re-fetched on the next read.
     */
    final static class PatternSequencerContent implements PatternSequencer.ContentPresenter {
        Track track;
        int pattern;
        int[] measure = new int[2];

        PatternSequencerContent(Track track, int pattern) {
            this.track = track;
            this.pattern = pattern;
            track.getPatternMeasure(pattern, measure);
        }

        public int getBeatsCount() {
            if (this.measure[0] == 0) {
                track.getPatternMeasure(pattern, this.measure);
            }
            return measure[0];
        }

        public int getChannelCount() {
            // Fixed at eight channels, independent of the track.
            return 8;
        }

        @Override
        public int getCurrentStep() {
            // Shifted down by one, so a track value of 1 maps to step 0.
            return track.getCurrentStep(pattern) - 1;
        }

        @Override
        public String getName(int channel) {
            return track.getChannelName(pattern, channel);
        }

        @Override
        public int getNote(int channel, int step) {
            return track.getNote(pattern, channel, step);
        }

        @Override
        public float getNoteVolume(int channel, int step) {
            return track.getNoteVolume(pattern, channel, step);
        }

        public int getNotesPerBeat() {
            if (this.measure[1] == 0) {
                track.getPatternMeasure(pattern, this.measure);
            }
            int npb = measure[1];
            // Falls back to 4 notes per beat when the track still reports zero or less after
            // re-fetching.
            return npb > 0 ? npb : 4;
        }

        @Override
        public float getPanning(int channel) {
            return track.getChannelPan(pattern, channel);
        }

        @Override
        public int getState(int channel) {
            return track.getChannelState(pattern, channel);
        }

        @Override
        public int getVolume(int channel) {
            return track.getChannelVolume(pattern, channel);
        }

        @Override
        public boolean isMuted(int channel) {
            return track.getChannelState(pattern, channel) == 2;
        }

        void updatePatternMeasure() {
            // Called after the grid changes, because the non-zero cached values would otherwise
            // never be re-read.
            track.getPatternMeasure(pattern, this.measure);
        }
    }

    private final View.OnClickListener menuClickListener =
            view -> {
                // Clicks arriving while the fragment is detached, being removed or hidden are
                // dropped before any action or reload.
                if (isDetached() || isRemoving() || isHidden()) {
                    return;
                }
                int id = view.getId();
                if (id == R.id.play) {
                    playTrack();
                } else if (id == R.id.mixer) {
                    showMixer(view);
                } else if (id == R.id.panning) {
                    showPanning(view);
                } else if (id == R.id.grid) {
                    showGrid();
                } else if (id == R.id.tempo) {
                    showTempo();
                } else if (id == R.id.save) {
                    saveTrack();
                } else if (id == R.id.more) {
                    showOverflowMenu();
                } else if (id == R.id.velocity) {
                    showVelocity(view);
                } else if (id == R.id.effects) {
                    showEffects();
                }
                // Runs after every click that passes the guard, including ids that match no
                // branch.
                reload();
            };
}
