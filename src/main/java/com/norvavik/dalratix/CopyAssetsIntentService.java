/*
 * Copies bundled song and sample assets into the app's external storage directories once, on the
 * IntentService worker thread, and reports the outcome through a ResultReceiver. start packs the
 * receiver into an explicit intent, and onHandleIntent passes it to handleActionStart. A stored
 * "installed" flag skips the copy on later runs. Result code 0 means storage was unavailable; 1
 * means the assets are in place.
 */
package com.norvavik.dalratix;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.norvavik.dalratix.api.Options;
import com.norvavik.utils.Log;

public class CopyAssetsIntentService extends IntentService {

	private static final String ACTION_START = "com.norvavik.dalratix.action.START";

	private static final String EXTRA_RR = "com.norvavik.dalratix.extra.RR";
	/**
	 * Static flag with default false, so the first run copies. It is reloaded from default shared
	 * preferences on every start before it is checked.
	 */
	private static Options.OptBoolean optInstalled = new Options.OptBoolean("installed", false);

	public CopyAssetsIntentService() {
		super("CopyAssetsIntentService");
	}

	public static void start(Context context, ResultReceiver resultReceiver) {
		Intent intent = new Intent(context, CopyAssetsIntentService.class);
		intent.setAction(ACTION_START);
		intent.putExtra(EXTRA_RR, resultReceiver);
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		Log.d("-- CopyAssetsIntentService: ", action);
		if (ACTION_START.equals(action)) {
			final ResultReceiver resultReceiver = intent.getParcelableExtra(EXTRA_RR);
			handleActionStart(resultReceiver);
		}

	}

	private void handleActionStart(ResultReceiver resultReceiver) {
		// On failure, the flag stays unset, so a later start tries the copy again.
		if (!Utils.isExternalStorageMounted()) {
			Toast.makeText(this, R.string.error_install, Toast.LENGTH_LONG).show();
			resultReceiver.send(0, null);
			return;
		}
		Log.d("-- free space: ", Utils.getFreeSpace());
		Utils.initDirs();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		optInstalled.restore(prefs);
		if (!optInstalled.value()) {
			String songsDir = Utils.getAppDirectory("songs");
			Log.d("-- copy songs... ", songsDir);
			Utils.copyFiles(getAssets(), "songs", songsDir);

			String samplesDir = Utils.getAppDirectory("samples");
			Log.d("-- copy samples... ", samplesDir);

			Utils.copyFiles(getAssets(), "samples/808", samplesDir + "808");
			Utils.copyFiles(getAssets(), "samples/909", samplesDir + "909");
			Utils.copyFiles(getAssets(), "samples/Linn", samplesDir + "Linn");
			Log.d("-- copy synth...");
			Utils.copyFiles(getAssets(), "samples/DSynth/bass", samplesDir + "DSynth/bass");
			Utils.copyFiles(getAssets(), "samples/DSynth/fx", samplesDir + "DSynth/fx");
			Utils.copyFiles(getAssets(), "samples/DSynth/synth", samplesDir + "DSynth/synth");
			Log.d("-- copy done.");

			// Set only after every copy call returns, so a run that stops partway copies
			// everything again next time.
			optInstalled.setValue(true).store(prefs);
			// Only a warning: the caller still receives code 1.
			if (Utils.getFreeSpace() < 1024L) {
				Toast.makeText(this, R.string.error_no_free_space, Toast.LENGTH_LONG).show();
			}
		}

		// Sent both after a fresh copy and when the assets were already installed.
		resultReceiver.send(1, null);
	}

}
