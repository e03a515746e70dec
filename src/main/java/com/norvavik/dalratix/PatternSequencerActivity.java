/*
 * Main screen around the pattern sequencer view. It prepares the app's folders, then opens the
 * track named by the launching intent or the last saved one, or else makes a new track. Menu,
 * popup and dialog actions call into the Track singleton and then reload the sequencer rows.
 * Loading, saving, exporting and sharing run as task objects given this activity, and showProgress
 * and hideProgress manage the dialog held in progressDialog. Playback goes through one
 * AudioPlayer, which is also published as AudioPlayer.instance.
 */
package com.norvavik.dalratix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.norvavik.dalratix.widget.PopupMenu;

import java.io.File;

public class PatternSequencerActivity extends ShareActivity implements SequencerListener {
	PatternSequencer sequencer;
	String songName;
	ProgressDialog progressDialog;
	AudioPlayer audioPlayer = new AudioPlayer();
	/**
	 * Row of the pattern whose popup menu was opened last; handlePatternAction acts on it.
	 */
	int selectedPattern = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
		AudioPlayer.instance = audioPlayer;
		sequencer = (PatternSequencer) findViewById(R.id.playlist);
		sequencer.setListener(this);

		FileUtil.getFolder("songs");
		// Any existing .cache folder is passed to deleteFolder before getFolder is called for it
		// again.
		File cacheFolder = new File(FileUtil.getFolder(".cache"));
		if (cacheFolder.exists())
			FileUtil.deleteFolder(cacheFolder);
		FileUtil.getFolder(".cache");
		FileUtil.getFolder("samples");
		FileUtil.getFolder("exported");

		new Thread(new StartupRunnable(this)).start();

		// Load last track if provided.
		SharedPreferences prefs = getPreferences(0);
		String lastTrack = prefs.getString("last.track", "");
		// A path in the launching intent takes priority over the last track saved in preferences.
		String loadTrack = this.getIntent().getData() != null ? this
				.getIntent().getData().getPath() : "";
		if (loadTrack.length() == 0)
			loadTrack = lastTrack;
		if (loadTrack != "")
			loadTrack(loadTrack);
		else
			newTrack();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first leaves mixer mode, then asks for confirmation when the track is modified.
			// Otherwise it stops playback and falls through to the default handling.
			if (sequencer.editMode) {
				sequencer.setEditMode(false);
				return true;
			}
			// Ask before quitting if the track was modified.
			if (Track.getInstance().isModified()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.quit);
				builder.setMessage(R.string.quit_message)
						.setPositiveButton(R.string.yes,
								new QuitYesListener(this))
						.setNegativeButton(R.string.no,
								new QuitNoListener(this));
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
				return true;
			} else
				stopPlayback();
		}
		return super.onKeyDown(keyCode, msg);
	}

	// Stops player.
	final void stopPlayback() {
		// The player is stopped and dropped only while it is playing, but the Track singleton is
		// released in either case.
		if (audioPlayer.isPlaying()) {
			audioPlayer.stop();
			audioPlayer = null;
			AudioPlayer.instance = null;
		}
		Track.release();
	}

	final void newTrack() {
		Track.getInstance().createNewTrack(sequencer);
		sequencer.reloadPatterns();
	}

	private boolean loadTrack(final String path) {
		new LoadTrackTask(this).execute(path);
		return true;
	}

	// Step sequencer handoff.
	private void openStepSequencer(int pattern) {
		Intent i = new Intent(this, StepSequencerActivity.class);
		i.putExtra(StepSequencerActivity.EXTRA_PATTERN_ID, pattern);
		startActivityForResult(i, 100);
	}

	private void addPattern() {
		Track.getInstance().createPattern();
		sequencer.reloadPatterns();
	}

	final void saveTrack(String path) {
		new SaveTrackTask(this).execute(path);
	}

	final void exportTrack(String path) {
		if (!isSoundCloudInstalled()) {
			showDialog(0);
		} else {
			new ExportTrackTask(this).execute(path);
		}
	}

	@Override
	public final void onStepSelected(int pattern) {
		openStepSequencer(pattern);
	}

	@Override
	public final void showPatternMenu(int pattern) {
		selectedPattern = pattern;
		Resources resources = getResources();
		PopupMenu popup = new PopupMenu(this);
		popup.addItem(resources.getString(R.string.popup_add));
		popup.addItem(resources.getString(R.string.popup_edit));
		popup.addItem(resources.getString(R.string.popup_clone));
		popup.addItem(resources.getString(R.string.popup_rename));
		// Delete is offered only while the sequencer has more than one row.
		if (sequencer.getRowCount() > 1) {
			popup.addItem(resources.getString(R.string.popup_delete));
		}
		popup.setListener(new PatternMenuListener(this));
		popup.show(sequencer);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	// Sets the play button label.
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem playItem = menu.findItem(R.id.play);
		boolean isPlaying = AudioPlayer.instance.isPlaying();
		// The item reads Stop only while playing in play mode 2, and Play otherwise.
		boolean isLooping = Track.getInstance().getPlayMode() == 2;
		int stringId = isPlaying && isLooping ? R.string.stop : R.string.play;
		String name = getResources().getString(stringId);
		playItem.setTitle(name);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.bpm:
			BpmDialog playerSpeedDialog = new BpmDialog(
					this);
			playerSpeedDialog.show(sequencer);
			break;
		case R.id.play:
			AudioPlayer player = AudioPlayer.instance;
			boolean isPlaying = player.isPlaying();
			boolean isLooping = Track.getInstance().getPlayMode() == 2;
			// When stopped, or playing in another mode, list playback starts again from the Track.
			if (isPlaying && isLooping) {
				player.stop();
			} else {
				Track.getInstance().playList();
				player.setSequencer(sequencer);
				player.play();
			}
			break;
		case R.id.mixer:
			sequencer.setEditMode(!sequencer.editMode);
			break;
		case R.id.add_pattern:
			addPattern();
			break;
		case R.id.track:
			Intent intent1 = new Intent(this, TrackActivity.class);
			intent1.putExtra("song.name", songName);
			startActivityForResult(intent1, 101);
			break;
		case R.id.newtrack:
			newTrack();
			break;
		case R.id.wav_export:
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			String lastTrack = preferences.getString("last.track", "");
			// The export name defaults to the last track's file name without its extension.
			String fileName = FileUtil.stripExtension(FileUtil.getFileName(lastTrack));
			Object[] messageArguments = { "-- showExportDialog: ", fileName };
			ExportDialogListener fileListener = new ExportDialogListener(
					this);
			ExportDialog exportDialog = new ExportDialog(this, fileListener);
			exportDialog.nameField.setText(fileName);
			exportDialog.show(sequencer);
			break;
		case R.id.about:
			Intent intent = new Intent(this, AboutActivity.class);
			startActivityForResult(intent, 0);
			break;
		default:
			break;
		}
		return true;
	}

	// Dispatch config results.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs before the result check, so it happens even for results with code 0.
		audioPlayer.setSequencer(sequencer);
		if (resultCode == 0)
			return;
		switch (requestCode) {
		// Results from the track screen: 1 starts a new track, while 2 loads and 3 shares the song
		// named in the result.
		case 101:
			switch (resultCode) {
			case 1:
				newTrack();
				break;
			case 2:
				loadTrack(FileUtil
						.songPath(data.getStringExtra("song.name")));
				break;
			case 3:
				String path = FileUtil.songPath(data
						.getStringExtra("song.name"));
				new ShareTrackTask(this).execute(path);
				break;
			}
			break;
		}
	}

	/**
	 * Ids follow the popup's item order: add, edit, clone, rename, delete. Add, clone and delete
	 * reload the sequencer rows afterwards.
	 */
	final void handlePatternAction(int id) {
		switch (id) {
		case 0:
			addPattern();
			break;
		case 1:
			openStepSequencer(selectedPattern);
			break;
		case 2:
			int position = selectedPattern;
			Track.getInstance().clonePattern(position);
			sequencer.reloadPatterns();
			break;
		case 3:
			RenameDialog inputDialog = new RenameDialog(this);
			position = selectedPattern;
			String currentName = Track.getInstance().getPatternName(position);
			if (inputDialog.nameField != null) {
				inputDialog.nameField.setText(currentName);
			}
			inputDialog.patternIndex = position;
			inputDialog.listener = new RenameListener(this);
			inputDialog.show(sequencer);
			break;
		case 4:
			position = selectedPattern;
			Track.getInstance().removePattern(position);
			sequencer.reloadPatterns();
			break;
		default:
			break;
		}
	}

	@Override
	public final void setOrderPosition(int newPosition) {
		Track.getInstance().setOrderPos(newPosition);
		sequencer.updatePlayingStep();
	}

	// Increase sequencer columns when advancing scrolling offset.
	@Override
	public final void onScrollRequested() {
		// Each request adds four steps; for example, 16 steps become 20.
		int steps = sequencer.getStepCount() + 4;
		sequencer.setStepCount(steps);
		sequencer.invalidate();
	}

	// Create and show a spinning progress dialog with a loading message.
	final void showProgress(TaskType id) {
		// The load message is used for any task type other than save or export.
		int msg = R.string.progress_load;
		switch (id) {
		case Save:
			msg = R.string.progress_save;
			break;
		case Export:
			msg = R.string.progress_export;
			break;
		}
		String progress = getString(msg);
		progressDialog = ProgressDialog.show(this,
				getString(R.string.progress_title), progress, true);
	}

	// Remove progress dialog.
	final void hideProgress() {
		// Needs a prior showProgress, since progressDialog is null otherwise.
		progressDialog.dismiss();
		progressDialog = null;
	}

	@Override
	public final void showOptionsMenu() {
		openOptionsMenu();
	}

}
