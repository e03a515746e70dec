/*
 * Settings screen: the four checkboxes write their option as soon as they are clicked and persist
 * all options with Options.save, the link rows open a string resource in a custom tab, and
 * reload() copies the stored values back into the checkboxes. A folder-picker result stores the
 * chosen tree URI and takes persistable read and write permission for it, though the picker row is
 * hidden when the view is built.
 */
package com.norvavik.dalratix.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.norvavik.components.browser.CustomTabsBrowser;
import com.norvavik.dalratix.R;
import com.norvavik.dalratix.Utils;
import com.norvavik.dalratix.api.Intents;
import com.norvavik.dalratix.api.Options;
import com.norvavik.utils.Log;

public class SettingsFragment extends BaseFragment {

	CheckBox mCheckLoadTrack;
	CheckBox mCheckStopPlaying;
	CheckBox mCheckPlayOnce;
	CheckBox mCheckScreenWake;

	// region Setup
	final ActivityResultLauncher<Intent> mOpenDocumentResultLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			result -> {
		if(result.getResultCode() == Activity.RESULT_OK) {
			onFolderSelected(result.getData());
		}
	});

	/**
	 * Link rows return early, so Options.save runs only after a checkbox click.
	 */
	View.OnClickListener onClickListener = (v) -> {
		switch(v.getId()) {
		case R.id.opt_help: case R.id.opt_samples: case R.id.opt_blog:
			openLink(v);
			return;
		case R.id.opt_load_track:
			Options.loadLastTrack.setValue(((CheckBox)v).isChecked());
			break;
		case R.id.opt_screen_wake:
			Options.screenWakeLock.setValue(((CheckBox)v).isChecked());
			break;
		case R.id.opt_stop_playing:
			Options.stopPlaying.setValue(((CheckBox)v).isChecked());
			break;
		case R.id.opt_playonce:
			Options.playOnce.setValue(((CheckBox)v).isChecked());
			break;
		}
		Options.save(requireContext());
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout root = (LinearLayout)inflater.inflate(R.layout.frag_settings, container, false);
        root.findViewById(R.id.opt_help).setOnClickListener(onClickListener);
		root.findViewById(R.id.opt_samples).setOnClickListener(onClickListener);
		root.findViewById(R.id.opt_blog).setOnClickListener(onClickListener);

		String version = Utils.getVersion();
		TextView versionName = root.findViewById(R.id.opt_version);
		versionName.setText(version);

		mCheckLoadTrack = root.findViewById(R.id.opt_load_track);
		mCheckScreenWake = root.findViewById(R.id.opt_screen_wake);
		mCheckStopPlaying = root.findViewById(R.id.opt_stop_playing);
		mCheckPlayOnce = root.findViewById(R.id.opt_playonce);
		mCheckLoadTrack.setOnClickListener(onClickListener);
		mCheckScreenWake.setOnClickListener(onClickListener);
		mCheckStopPlaying.setOnClickListener(onClickListener);
		mCheckPlayOnce.setOnClickListener(onClickListener);

		View saf = root.findViewById(R.id.select_folder);
		// The row is hidden here, and even when clicked it launches the picker only if
		// Utils.isSAF() is true.
		saf.setVisibility(View.GONE);
		saf.setOnClickListener((v)-> {
			if(Utils.isSAF()) {
				mOpenDocumentResultLauncher.launch(Intents.selectFolder(getString(R.string.pickdir_button)));
			}
		});

		return root;
	}
	// endregion

	// region Utils
	void onFolderSelected(Intent data) {
		Uri folderUri = data.getData();
		Log.d("-- folderUri ", folderUri);
		Options.appFolder.setValue(folderUri.toString());
		Options.save(getContext());
		ContentResolver resolver = requireContext().getContentResolver();
		final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION |
				Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
		resolver.takePersistableUriPermission(folderUri, takeFlags);
	}

	public void openLink(View view) {
		// Any id other than help or samples opens the blog string.
		int resId = view.getId() == R.id.opt_help ? R.string.gm_tutorials : view.getId() == R.id.opt_samples ? R.string.gm_samples : R.string.gm_blog;
		CustomTabsBrowser.openUrl(getContext(), getString(resId));
	}
	// endregion

	// region Implementation
	@Override
	public void reload() {
		// Does nothing without a controller; setChecked does not fire the click listener, so
		// loading values here triggers no save.
		if(mController == null) {
			return;
		}
		mCheckLoadTrack.setChecked(Options.loadLastTrack.value());
		mCheckScreenWake.setChecked(Options.screenWakeLock.value());
		mCheckStopPlaying.setChecked(Options.stopPlaying.value());
		mCheckPlayOnce.setChecked(Options.playOnce.value());
	}
	// endregion

}
