/*
 * Edits one channel of one pattern of the current Track as a pitch grid: a PitchSequencer view
 * draws data served by the nested ContentPresenter, and step taps write a pitch plus the current
 * velocity into the track. onCreateView reads the pattern and channel from the fragment arguments,
 * then builds the toolbar, the velocity bar and a locked drawer that offers the transpose and
 * shift dialogs. Every toolbar click goes through one listener that ends with reload(), which
 * refreshes the sequencer, the play icon and the tempo label. Channel state is an int: 1 marks
 * solo, 2 marks mute, and 0 leaves both buttons unselected.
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
import com.norvavik.dalratix.dialogs.ShiftDialog;
import com.norvavik.dalratix.dialogs.TransposeDialog;
import com.norvavik.dalratix.ui.PitchSequencer;
import com.norvavik.dalratix.ui.Sequencer;
import com.norvavik.utils.Log;

import java.text.MessageFormat;

public class PitchFragment extends BaseFragment {
  public static final String EXTRA_CHANNEL = "cid";
  public static final String EXTRA_PATTERN = "pid";

  Button mMute;
  Button mSolo;
  Button mTempo;

  DrawerLayout mDrawerLayout;
  ListView mDrawerList;
  ArrayAdapter<String> mDrawerMoreAdapter;

  ImageButton mPlayback;
  int mChannel, mPattern;
  /**
   * Velocity as a percentage from 0 to 100, matching the bar's maximum; it is divided by 100 when
   * stored, so the default writes 1.0.
   */
  int mVelocity = 100;
  SeekBar mVelocityBar;

  PitchSequencer mSequencer;
  ContentPresenter mContentPresenter;
  View mMore;
  LinearLayout mRightBar;

  /**
   * Each branch, including an unknown id, falls through to reload(), so the view is refreshed
   * after any toolbar press.
   */
  final View.OnClickListener mOnMenuClickListener = v -> {
    switch (v.getId()) {
      case R.id.playback:
        togglePlayback();
        break;
      case R.id.tempo:
        mController.openTempo();
        break;
      case R.id.save:
        mController.openSaveScreen();
        break;
      case R.id.more:
        showOverflowMenu();
        break;
      case R.id.mute:
        // Mute passes 2 and solo passes 1; updateState turns a state off when its button is
        // pressed a second time.
        updateState(2);
        break;
      case R.id.solo:
        updateState(1);
        break;
      case R.id.velocity:
        showVelocity(v);
        break;
    }
    reload();
  };

  /**
   * The position indexes the piano_more_menu string array: 0 opens transpose and 1 opens shift,
   * while any other position only closes the drawer.
   */
  final AdapterView.OnItemClickListener mOnMoreClickListener = (parent, view, position, id) -> {
    mDrawerLayout.closeDrawer(mDrawerList);
    switch (position) {
      case 0:
        showTransposeDialog();
        break;
      case 1:
        showShiftDialog();
        break;
    }
  };

  private void showShiftDialog() {
    int[] measure = new int[2];
    getTrack().getPatternMeasure(mPattern, measure);
    // The step count is beats times notes per beat (measure[1] is read that way in
    // getNotesPerBeat), so a 4 by 4 measure allows shifts across 16 steps.
    final int maxSize = measure[0] * measure[1];
    Log.d("-- showShiftDialog: maxSize: ", maxSize);
    final ShiftDialog dialog = ShiftDialog.newInstance(mPattern, mChannel, maxSize);
    dialog.setOnClickListener((d, which) -> {
      switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          int delta = dialog.getShift();
          Track track = getTrack();
          track.shift(mPattern, mChannel, delta);
          mSequencer.invalidate();
          break;
      }
    });
    dialog.show(getFragmentManager(), ShiftDialog.TAG);
  }

  private void showTransposeDialog() {
    int firstNote = mContentPresenter.getFirstNote();
    // With no note set, getFirstNote returns -1 and the dialog starts at 60 instead.
    if (firstNote < 0)
      firstNote = 60;

    Log.d("-- showMoveDialog ", firstNote);
    // The starting note is kept so the chosen note becomes a relative delta: picking 64 from a
    // base of 60 transposes every note by +4.
    final int baseNote = firstNote;
    final TransposeDialog dialog = TransposeDialog.newInstance(firstNote);
    dialog.setOnClickListener((d, which) -> {
      switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          int delta = dialog.getNote() - baseNote;
          Track track = getTrack();
          track.transpose(mPattern, mChannel, delta);
          mSequencer.invalidate();
          break;
      }
    });
    dialog.show(getFragmentManager(), TransposeDialog.TAG);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.frag_pitch, container, false);
    view.findViewById(R.id.save).setOnClickListener(mOnMenuClickListener);
    mMore = view.findViewById(R.id.more);
    mMore.setOnClickListener(mOnMenuClickListener);
    mPlayback = view.findViewById(R.id.playback);
    mPlayback.setOnClickListener(mOnMenuClickListener);
    mTempo = view.findViewById(R.id.tempo);
    mTempo.setOnClickListener(mOnMenuClickListener);
    mMute = view.findViewById(R.id.mute);
    mMute.setOnClickListener(mOnMenuClickListener);
    mSolo = view.findViewById(R.id.solo);
    mSolo.setOnClickListener(mOnMenuClickListener);
    final Button velocity = view.findViewById(R.id.velocity);
    velocity.setOnClickListener(mOnMenuClickListener);
    mVelocityBar = view.findViewById(R.id.velocityBar);
    mVelocityBar.setMax(100);
    mVelocityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        velocity.setText(MessageFormat.format("VOL\n{0}", progress));
        mVelocity = progress;
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });

    // Moving the bar from 0 to 100 fires onProgressChanged, which also fills in the VOL label.
    mVelocityBar.setProgress(mVelocity);
    mRightBar = view.findViewById(R.id.rightbar);

    // Without arguments the pattern and channel stay 0, and the track lookups below use those
    // values.
    Bundle args = getArguments();
    if (args != null) {
      mPattern = args.getInt(EXTRA_PATTERN);
      mChannel = args.getInt(EXTRA_CHANNEL);
    }
    // The buttons show the channel's state, as updateState sets them after a press.
    int state = getTrack().getChannelState(mPattern, mChannel);
    mMute.setSelected(state == 2);
    mSolo.setSelected(state == 1);
    mContentPresenter = new ContentPresenter(getTrack(), mPattern, mChannel);
    mSequencer = new PitchSequencer(getActivity(), mContentPresenter);
    mSequencer.setListener(new Sequencer.OnSequencerListener() {
      @Override
      public void onChannelClick(int index) {
        Log.d("-- index ", index);
        // play selected channel if not yet playing
        Track track = getTrack();
        // When the transport is stopped, it is started in play mode 0 before the tapped row's note
        // is played on this channel.
        if (!getAppController().isPlaying()) {
          track.setPlayMode(0);
          getAppController().togglePlayback();
        }
        track.playNote(mPattern, mChannel, index);
      }

      @Override
      public void onStepClicked(int note, int step) {
        Log.d("-- onStepClicked: " + note, "  step: " + step);
        // Taps past the sequencer's step count are ignored.
        if(step < mSequencer.getStepCount()) {
          Track track = getTrack();
          track.setPitch(mPattern, mChannel, step, note);
          // Stored as a fraction, e.g. a bar value of 75 becomes 0.75.
          track.setVelocity(mPattern, mChannel, step, mVelocity / 100.f);
          mSequencer.invalidate();
        }
      }
    });

    FrameLayout content = view.findViewById(R.id.content);
    content.addView(mSequencer);

    // setup drawer
    mDrawerLayout = view.findViewById(R.id.drawer_layout);
    // Locked closed, the drawer cannot be swiped open; only showOverflowMenu opens it.
    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

    String[] options =  getResources().getStringArray(R.array.piano_more_menu);
    mDrawerMoreAdapter = new ArrayAdapter<>(getActivity(), R.layout.navigation_item, options);
    mDrawerList = view.findViewById(R.id.drawer);
    mDrawerList.setAdapter(mDrawerMoreAdapter);
    mDrawerList.setOnItemClickListener(mOnMoreClickListener);

    Log.d("-- ", mPattern, " ", mChannel);
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // A recreated shift dialog has lost its range and listener.
    ShiftDialog shiftDialog = (ShiftDialog) getFragmentManager().findFragmentByTag(ShiftDialog.TAG);
    if (shiftDialog != null) shiftDialog.dismiss();
  }

  @Override
  public void redrawData() {
    // postInvalidate may be called from any thread, unlike the invalidate used in reload.
    if (mSequencer != null)
      mSequencer.postInvalidate();
  }

  @Override
  public void reload() {
    if (mSequencer != null)
      mSequencer.invalidate();

    // The play icon is refreshed here only when the play mode is not 0; togglePlayback schedules
    // its own refresh.
    if (getTrack().getPlayMode() != 0) {
      updatePlayback();
    }
    updateTempo();
    getAppController().setAdsVisible(false);
  }

  protected void showOverflowMenu() {
    if (mDrawerLayout.isDrawerOpen(mDrawerList))
      mDrawerLayout.closeDrawer(mDrawerList);
    else
      mDrawerLayout.openDrawer(mDrawerList);
  }

  protected void showVelocity(View view) {
    // The button's selected flag works as the toggle: showing the bar hides every other child of
    // the right bar, and hiding the bar shows them again.
    boolean show = !view.isSelected();
    view.setSelected(show);
    mVelocityBar.setVisibility(show ? View.VISIBLE : View.GONE);

    int count = mRightBar.getChildCount();
    for (int i = 0; i < count; i++) {
      View v = mRightBar.getChildAt(i);
      if (v.getId() != mVelocityBar.getId())
        v.setVisibility(show ? View.GONE : View.VISIBLE);
    }
  }

  protected void togglePlayback() {
    getTrack().playPattern(mPattern);
    getAppController().togglePlayback();

    // The icon is read back from the controller 50 ms after the toggle instead of being flipped
    // locally.
    mPlayback.postDelayed(this::updatePlayback, 50);
  }

  @Override
  public void updatePlayback() {
    // Guarded so a call made before the view exists, or without a controller, does nothing.
    if (mPlayback != null && getAppController() != null) {
      mPlayback.setImageResource(getAppController().isPlaying() ? R.drawable.ic_menu_pause : R.drawable.ic_menu_play);
      mPlayback.invalidate();
    }
  }

  protected void updateState(int state) {
    Track track = getTrack();
    int current = track.getChannelState(mPattern, mChannel);
    // Pressing the active state clears it: mute pressed while the state is 2 sets 0, but mute
    // pressed during solo (1) switches straight to 2.
    if (current == state) {
      state = 0;
    }
    track.setChannelState(mPattern, mChannel, state);
    mMute.setSelected(state == 2);
    mSolo.setSelected(state == 1);
  }

  protected void updateTempo() {
    // Any failure while reading the tempo is printed and leaves the label unchanged.
    try {
      String tempo = Integer.toString(getTrack().getTempo());
      mTempo.setText(tempo);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Adapts one fixed pattern and channel of the Track to the sequencer; measure is a reused buffer
   * that getPatternMeasure fills with beats and notes per beat.
   */
  final static class ContentPresenter implements PitchSequencer.ContentPresenter
  {
    int pattern;
    int channel;
    Track track;
    int measure[] = new int[2];

    ContentPresenter(Track track, int pattern, int channel) {
      this.track = track;
      this.pattern = pattern;
      this.channel = channel;
    }

    @Override
    public int getNote(int index) {
      // Shifted down by one: a stored 61 is reported as 60, and a stored 0 as -1.
      return track.getNote(pattern, channel, index) - 1;
    }

    @Override
    public float getNoteVolume(int index) {
      return track.getNoteVolume(pattern, channel, index);
    }

    @Override
    public int getCurrentStep() {
      // Shifted the same way, so track step 1 becomes sequencer index 0.
      return track.getCurrentStep(pattern) - 1;
    }

    @Override
    public int getNotesCount() {
      track.getPatternMeasure(pattern, measure);
      return measure[0] * measure[1];
    }

    @Override
    public int getNotesPerBeat() {
      track.getPatternMeasure(pattern, measure);
      // Falls back to 4 when notes per beat is zero or negative; getNotesCount has no fallback and
      // returns 0 in that case.
      return measure[1] > 0 ? measure[1] : 4;
    }

    /**
     * Scans steps in order and returns the first note above 0, or -1 when there is none.
     */
    int getFirstNote() {
      int count = getNotesCount();
      for (int i = 0; i < count; i++) {
        int note = getNote(i);
        if (note > 0)
          return note;
      }
      return -1;
    }
  }

}
