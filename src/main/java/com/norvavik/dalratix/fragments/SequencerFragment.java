/*
 * Drives the song-order screen: a SongSequencer view draws the current Track through
 * SongSequencerContent, and its listener callbacks come back here to edit the track's order grid,
 * pattern states and volumes, then call reload() or redrawData() to repaint. The toolbar buttons
 * share one click listener. One side drawer serves two menus, a general one and a per-channel one,
 * by swapping its adapter and item listener, with mSelected holding the channel the channel menu
 * acts on. A self-rescheduling check shows or hides a badge on the save button when the track's
 * modified flag changes, and creating or loading a track asks first through UnsaveDialogFragment
 * when there are unsaved changes.
 */
package com.norvavik.dalratix.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.norvavik.dalratix.R;
import com.norvavik.dalratix.Track;
import com.norvavik.dalratix.api.EasyTracker;
import com.norvavik.dalratix.ui.Sequencer;
import com.norvavik.dalratix.ui.SongSequencer;
import com.norvavik.utils.Log;

public class SequencerFragment extends BaseFragment implements Sequencer.OnSequencerListener {

	DrawerLayout mDrawerLayout;
	ListView mDrawerList;
	ArrayAdapter<String> mDrawerMoreAdapter;
	ArrayAdapter<String> mDrawerChanAdapter;
	View mRoot;
	ImageButton mSave;
	View mSaveBadge;
	ImageButton mPlayback;
	View mMore;
	Button mTempo;
	SongSequencer mSequencer;
	/**
	 * Channel chosen by onChannelMenu; the channel-menu items and the rename dialog act on it, and
	 * it stays -1 until a channel menu has been opened.
	 */
	int mSelected = -1;
	int mCurrentStep = -1;
	/**
	 * Last seen value of the track's modified flag; monitorSaveChanges compares against it so the
	 * badge is only touched when the flag flips.
	 */
	boolean isModified = false;

	/**
	 * Dispatches by view id; play and mixer get the pressed view so they can change its icon or
	 * selected state.
	 */
	View.OnClickListener onMenuClickListener = (v) -> {
		switch(v.getId()) {
		case R.id.add:
			addPattern();
			break;
		case R.id.tempo:
			showTempo();
			break;
		case R.id.load:
			openTrackList();
			break;
		case R.id.play:
			playTrack(v);
			break;
		case R.id.mixer:
			showMixer(v);
			break;
		case R.id.save:
			saveTrack();
			break;
		case R.id.more:
			showOverflowMenu();
			break;
		}
	};

	/**
	 * Positions map to the general menu: 0 new track, 1 share, 2 settings, 3 feedback, 4 store.
	 * The drawer is closed before acting so it is not left open behind the next screen.
	 */
	final AdapterView.OnItemClickListener mOnMoreClickListener = (parent, view, position, id) -> {
		mDrawerLayout.closeDrawer(mDrawerList);
		switch(position) {
		case 0:
			createTrack();
			return;
		case 1:
			mController.shareApp();
			return;
		case 2:
			mController.openSettings();
			return;
		case 3:
			getAppController().openFeedback();
			return;
		case 4:
			purchase();
			break;
		}
	};

	/**
	 * Positions map to the channel menu: 0 and 1 move the pattern by -1 and +1, then clone, clear,
	 * rename and remove; every item acts on mSelected.
	 */
	final AdapterView.OnItemClickListener mOnChanClickListener = (parent, view, position, id) -> {
		mDrawerLayout.closeDrawer(mDrawerList);
		switch(position) {
		case 0:
			movePattern(mSelected, -1);
			return;
		case 1:
			movePattern(mSelected, 1);
			return;
		case 2:
			clonePattern(mSelected);
			return;
		case 3:
			clearSequence(mSelected);
			return;
		case 4:
			showRenameDialog();
			return;
		case 5:
			removePattern(mSelected);
			return;
		}
	};

	/**
	 * Back is refused while the drawer is open or mixer mode is on; onBackPressed undoes exactly
	 * those two states.
	 */
	@Override
	public boolean allowBackPressed() {
		if(mDrawerLayout.isDrawerOpen(mDrawerList)) {
			return false;
		}
		else {
			Log.d("-- SequencerFragment.allowBackPressed");
			return !mSequencer.getMixerMode();
		}
	}

	/**
	 * If the new channel index is at or past the last visible one, the view scrolls so it becomes
	 * the bottom row; e.g. 4 channels per page and new channel 9 give a first visible channel of 9
	 * - 4 + 1 = 6, showing 6 to 9.
	 */
	protected void addPattern() {
		int channel = getTrack().createPattern();
		if(channel >= mSequencer.getLastVisibleChannel()) {
			int scrollTo = channel - mSequencer.getChannelsPerPage() + 1;
			mSequencer.setFirstVisibleChannel(scrollTo);
			Log.d("-- addPattern(): ", channel, " ", scrollTo);
		}
		reload();
	}

	/**
	 * Zeroes the channel's cells across all getMaxOrder() steps, writing only the cells that are
	 * not already 0.
	 */
	protected void clearSequence(int channel) {
		int stepCount = getTrack().getMaxOrder();
		for(int step=0; step<stepCount; step++) {
			if(getTrack().getOrder(channel, step) != 0) {
				getTrack().setOrder(channel, step, 0);
			}
		}
		reload();
	}

	protected void clonePattern(int channel) {
		getTrack().clonePattern(channel);
		reload();
	}

	/**
	 * With no unsaved changes a new track is created at once; otherwise the dialog runs the same
	 * action from its positive button.
	 */
	protected void createTrack() {
		if(!getTrack().isModified()) {
			mController.createTrack();
			return;
		}
		UnsaveDialogFragment dialog = UnsaveDialogFragment.newInstance((d, b) -> {
            mController.createTrack();
        });
		dialog.show(getFragmentManager(), "unsaved");
	}

	/**
	 * Reads the flag synchronously, then re-posts itself every 500 ms on the save button's handler
	 * for as long as that button is current.
	 */
	void monitorSaveChanges() {
		isModified = getTrack().isModified();
		final View save = mSave;
		mSave.postDelayed(() -> {
            // The loop of a replaced view ends here, as the new view runs its own.
            if (save != mSave) return;
            if(isModified != getTrack().isModified()) {
                isModified = getTrack().isModified();
                mSaveBadge.setVisibility(isModified ? View.VISIBLE : View.INVISIBLE);
            }
            monitorSaveChanges();
        }, 500);
	}

	protected void movePattern(int channel, int direction) {
		getTrack().movePattern(channel, direction);
		reload();
	}

	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);
		Log.d("-- SequencerFragment onActivityCreated: ", savedState);
		// Any unsaved-changes dialog found under the "unsaved" tag is dismissed here.
		mRoot.requestLayout();
		// A recreated unsaved-changes dialog has lost its listener, so it is closed.
		DialogFragment unsaved = (DialogFragment) getFragmentManager().findFragmentByTag("unsaved");
		if (unsaved != null) unsaved.dismiss();
	}

	@Override
	public void onBackPressed() {
		if(mDrawerLayout.isDrawerOpen(mDrawerList)) {
			mDrawerLayout.closeDrawer(mDrawerList);
		}
		else {
			// reset mixer button if exit mixer mode
			if(mSequencer.getMixerMode()) {
				mSequencer.setMixerMode(false);
				mRoot.findViewById(R.id.mixer).setSelected(false);
			}
		}
	}

	@Override
	public void onChannelClick(int channel) {
		Log.d("-- click: ", channel);
		mController.openPattern(channel);
	}

	/**
	 * When the general menu was shown last, the drawer's adapter and item listener are swapped to
	 * the channel menu before it opens.
	 */
	@Override
	public void onChannelMenu(int channel) {
		mSelected = channel;
		if(mDrawerLayout.isDrawerOpen(mDrawerList)) {
			mDrawerLayout.closeDrawer(mDrawerList);
		}
		if(mDrawerList.getAdapter() != mDrawerChanAdapter) {
			mDrawerList.setAdapter(mDrawerChanAdapter);
			mDrawerList.setOnItemClickListener(mOnChanClickListener);
		}
		mDrawerLayout.openDrawer(mDrawerList);
	}

	/**
	 * Anything other than muted (2), solo (1) included, becomes muted; muted returns to 0.
	 */
	@Override
	public void onChannelMute(int channel) {
		Track track = getTrack();
		// 2 = muted, 0 = normal
		int value = track.getPatternState(channel) == 2 ? 0 : 2;
		track.setPatternState(channel, value);
	}

	/**
	 * Anything other than solo (1), muted (2) included, becomes solo; solo returns to 0.
	 */
	@Override
	public void onChannelSolo(int channel) {
		Track track = getTrack();
		// 1 = solo, 0 = normal
		int value = track.getPatternState(channel) == 1 ? 0 : 1;
		track.setPatternState(channel, value);
	}

	@Override
	public void onChannelVolume(int channel, int value) {
		getTrack().setPatternVolume(channel, value);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("-- SequencerFragment creating...");
		View root = inflater.inflate(R.layout.frag_sequencer, container, false);
		root.findViewById(R.id.play).setOnClickListener(onMenuClickListener);
		root.findViewById(R.id.mixer).setOnClickListener(onMenuClickListener);
		root.findViewById(R.id.add).setOnClickListener(onMenuClickListener);
		root.findViewById(R.id.tempo).setOnClickListener(onMenuClickListener);
		root.findViewById(R.id.load).setOnClickListener(onMenuClickListener);
		root.findViewById(R.id.save).setOnClickListener(onMenuClickListener);
		mSave = root.findViewById(R.id.save);
		mSaveBadge = root.findViewById(R.id.save_badge);
		monitorSaveChanges();
		// monitorSaveChanges has already set isModified synchronously, so the badge starts out
		// matching the track.
		mSaveBadge.setVisibility(isModified ? View.VISIBLE : View.INVISIBLE);

		// A long press stops audio if playing, rewinds the order position to 0 through stopTrack
		// and repaints.
		root.findViewById(R.id.play)
				.setOnLongClickListener((v)-> {
                    stopTrack(v);
                    mCurrentStep = -1;
                    mSequencer.invalidate();
                    return true;
                });
		mMore = root.findViewById(R.id.more);
		mMore.setOnClickListener(onMenuClickListener);
		mTempo = root.findViewById(R.id.tempo);
		mPlayback = root.findViewById(R.id.play);
		updateTempo();

		// A new sequencer view is built for every inflated layout, reading the current track
		// through the content adapter and filling the content frame.
		mSequencer = new SongSequencer(getActivity().getBaseContext(), new SongSequencerContent(getTrack()));
		mSequencer.setListener(this);

		ViewGroup.LayoutParams pars = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mSequencer.setLayoutParams(pars);

		FrameLayout layout = root.findViewById(R.id.content);
		layout.addView(mSequencer);

		// Needs mPlayback, assigned above.
		updatePlayback();

		mDrawerLayout = root.findViewById(R.id.drawer_layout);
		// Locked closed, so the drawer cannot be swiped open; only showOverflowMenu and
		// onChannelMenu open it.
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		String[] moreMenuArray = getResources().getStringArray(R.array.sequencer_more_menu);
		mDrawerMoreAdapter = new ArrayAdapter<String>(getActivity(), R.layout.navigation_item, moreMenuArray);
		String[] chanMenuArray = getResources().getStringArray(R.array.sequencer_chan_menu);
		mDrawerChanAdapter = new ArrayAdapter<String>(getActivity(), R.layout.navigation_item, chanMenuArray);

		mDrawerList = root.findViewById(R.id.drawer);
		mDrawerList.setAdapter(mDrawerMoreAdapter);
		mDrawerList.setOnItemClickListener(mOnMoreClickListener);

		// The retained instance keeps its fields across configuration changes while this method
		// runs again and replaces the views, which is why the save-check loop compares against its
		// captured button.
		setRetainInstance(true);
		mRoot = root;
		return mRoot;
	}

	@Override
	public void onCursorChanged(int position) {
		getTrack().setOrderPos(position);
	}

	@Override
	public void onMenuPressed() {
		Log.d("-- SequencerFragment.onMenuPressed");
		showOverflowMenu();
	}

	@Override
	public void onPageBegin() {
		mSequencer.scrollToStep(0);
	}

	/**
	 * Scrolls so the last page ends at the final step; e.g. 64 steps at 16 per page gives 48,
	 * while a song that fits on one page (result 0 or less) does not scroll.
	 */
	@Override
	public void onPageEnd() {
		int newPos = getTrack().getMaxOrder() - mSequencer.getStepsPerPage();
		if(newPos > 0) {
			mSequencer.scrollToStep(newPos);
		}
	}

	@Override
	public void onPageNext() {
		int newPos = mSequencer.getFirstVisibleStep() + mSequencer.getStepsPerPage();
		mSequencer.scrollToStep(newPos);
	}

	/**
	 * Clamped at 0: first visible step 8 with 16 per page gives -8, so the view scrolls to 0.
	 */
	@Override
	public void onPagePrev() {
		int stepsPerPage = mSequencer.getStepsPerPage();
		int newPos = mSequencer.getFirstVisibleStep() - stepsPerPage;
		if(newPos < 0) {
			newPos = 0;
		}
		mSequencer.scrollToStep(newPos);
	}

	/**
	 * Cycle: 0 becomes 1; 1, and the 2 set by a long press, become 0; any other value is written
	 * back unchanged.
	 */
	@Override
	public void onStepClicked(int channel, int step) {
		Log.d("--- onStepClicked: ", channel, " : ", step);
		Track track = getTrack();
		// toggle step state
		int value = track.getOrder(channel, step);
		switch(value) {
		case 0:
			value = 1;
			break;
		case 1:
		case 2:
			value = 0;
			break;
		}
		track.setOrder(channel, step, value);
		reload();
	}

	/**
	 * Marks the cell with 2 and only repaints, without the full reload a click does.
	 */
	@Override
	public void onStepLongClicked(int channel, int step) {
		Log.d("-- Cut off: ", channel, " ", step);
		getTrack().setOrder(channel, step, 2);
		redrawData();
	}

	protected void openTrackList() {
		if(!getTrack().isModified()) {
			mController.openTrackList();
			return;
		}
		UnsaveDialogFragment dialog = UnsaveDialogFragment.newInstance((d, b) -> {
            mController.openTrackList();
        });
		dialog.show(getFragmentManager(), "unsaved");
	}

	/**
	 * togglePlayback returns the new state; only when playback starts is the track's playList()
	 * called, and the icon follows the state.
	 */
	protected void playTrack(View v) {
		boolean playing = mController.togglePlayback();
		if(playing) {
			getTrack().playList();
		}
		ImageButton button = (ImageButton)v;
		int resId = playing ? R.drawable.ic_menu_pause : R.drawable.ic_menu_play;
		button.setImageResource(resId);
	}

	protected void purchase() {
		EasyTracker.log(this, "sequencer", "store");
		mController.openStore();
	}

	/**
	 * postInvalidate queues a repaint, and the null check covers calls made before onCreateView
	 * has built the sequencer.
	 */
	@Override
	public void redrawData() {
		SongSequencer seq = mSequencer;
		if(seq != null) {
			seq.postInvalidate();
		}
	}

	/**
	 * Refreshes channel names and repaints, then syncs the play icon, tempo text and ad
	 * visibility.
	 */
	@Override
	public void reload() {
		SongSequencer seq = mSequencer;
		if(seq != null) {
			seq.updateChannelNames();
			seq.invalidate();
		}
		updatePlayback();
		updateTempo();
		updateAds();
	}

	/**
	 * A single remaining channel is not removed.
	 */
	protected void removePattern(int channel) {
		if(mSequencer.getChannelCount() == 1) {
			return;
		}
		getTrack().removePattern(channel);
		reload();
	}

	protected void renamePattern(int index, String name) {
		getTrack().setPatternName(index, name);
		reload();
	}

	public void resetState() {
		mSequencer.setFirstVisibleChannel(0);
		mSequencer.scrollToStep(0);
		mSequencer.setMixerMode(false);
		mSequencer.setPanningMode(false);
	}

	protected void saveTrack() {
		mController.openSaveScreen();
	}

	protected void showMixer(View b) {
		boolean mixerMode = !mSequencer.getMixerMode();
		ImageButton button = (ImageButton)b;
		button.setSelected(mixerMode);
		mSequencer.setMixerMode(mixerMode);
	}

	protected void showOverflowMenu() {
		if(mDrawerLayout.isDrawerOpen(mDrawerList)) {
			mDrawerLayout.closeDrawer(mDrawerList);
		}
		else {
			if(mDrawerList.getAdapter() != mDrawerMoreAdapter) {
				mDrawerList.setAdapter(mDrawerMoreAdapter);
				mDrawerList.setOnItemClickListener(mOnMoreClickListener);
			}
			mDrawerLayout.openDrawer(mDrawerList);
		}
	}

	/**
	 * The current name is pre-filled and selected so typing replaces it; OK renames the channel in
	 * mSelected as it stands when the button is pressed.
	 */
	protected void showRenameDialog() {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.rename_dialog, null);
		EditText name = view.findViewById(R.id.name);
		name.setText(mSequencer.getPatternName(mSelected), TextView.BufferType.EDITABLE);
		name.selectAll();

		DialogInterface.OnClickListener dialogClickListener = (dialog, button) -> {
            switch(button) {
            case DialogInterface.BUTTON_POSITIVE:
                String title = name.getText().toString();
                renamePattern(mSelected, title);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                break;
            }
        };

		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
		dialog.setTitle(R.string.rename_title).setView(view)
				.setPositiveButton(android.R.string.ok, dialogClickListener)
				.setNegativeButton(android.R.string.cancel, dialogClickListener)
				.show();
	}

	protected void showTempo() {
		getAppController().openTempo();
	}

	/**
	 * The icon and audio change only while playing, but the order position is reset to 0 either
	 * way.
	 */
	protected void stopTrack(View v) {
		if(mController.isPlaying()) {
			ImageButton button = (ImageButton)v;
			button.setImageResource(R.drawable.ic_menu_play);
			mController.stopAudio();
		}
		Track track = getTrack();
		track.setOrderPos(0);
	}

	/**
	 * Exceptions in the three update methods are printed and swallowed, so reload() carries on
	 * even if a view or controller call fails.
	 */
	public void updateAds() {
		try {
			getAppController().setAdsVisible(false);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void updatePlayback() {
		try {
			boolean playing = mController.isPlaying();
			int resId = playing ? R.drawable.ic_menu_pause : R.drawable.ic_menu_play;
			mPlayback.setImageResource(resId);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void updateTempo() {
		try {
			String value = Integer.toString(getTrack().getTempo());
			mTempo.setText(value);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Read-only adapter that gives SongSequencer the Track's patterns as channels, bound to the
	 * track it was built with.
	 */
	static final class SongSequencerContent implements SongSequencer.ContentPresenter {
		Track track;

		SongSequencerContent(Track track) {
			this.track = track;
		}

		@Override
		public int getChannelCount() {
			return track.getPatternCount();
		}

		@Override
		public String getChannelName(int index) {
			return track.getPatternName(index);
		}

		@Override
		public int getChannelState(int channel) {
			return track.getPatternState(channel);
		}

		@Override
		public int getChannelVolume(int channel) {
			return track.getPatternVolume(channel);
		}

		@Override
		public int getOrderPos() {
			return track.getOrderPos();
		}

		@Override
		public int getOrderType(int channel, int position) {
			return track.getOrderType(channel, position);
		}

		/**
		 * State 2 means muted.
		 */
		@Override
		public boolean isMuted(int channel) {
			return getChannelState(channel) == 2;
		}

		@Override
		public boolean isSongMode() {
			// Play mode 2 counts as song mode.
			return track.getPlayMode() == 2;
		}

	};

	/**
	 * Asks before discarding unsaved changes: Yes runs the listener passed to newInstance, No only
	 * cancels.
	 */
	public static final class UnsaveDialogFragment extends DialogFragment {

		DialogInterface.OnClickListener mListener;

		public static UnsaveDialogFragment newInstance(DialogInterface.OnClickListener listener) {
			UnsaveDialogFragment frag = new UnsaveDialogFragment();
			// The listener is kept only in this field. A dialog rebuilt by the framework through
			// the default constructor has none, so SequencerFragment closes it.
			frag.mListener = listener;
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
					.setTitle(R.string.unsave_title)
					.setMessage(R.string.quit_message)
					.setPositiveButton(android.R.string.yes, mListener)
					.setNegativeButton(android.R.string.no, (dialog, which) -> dialog.cancel())
					.create();
		}
	}

}
