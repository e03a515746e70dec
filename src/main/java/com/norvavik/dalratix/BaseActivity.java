/*
 * Hosts the app's screens as fragments in one content container, with a sequencer screen tagged
 * "song" at the root, and turns user actions into work for MainService. Most actions go out as
 * startService intents, many carrying a result receiver; a bound connection also allows direct
 * calls such as stop and isPlaying. Service events and results come back through a listener and
 * the receiver and are passed to the current fragment. The current fragment and the alive flag are
 * shared state: fragment commits and screen refreshes wait until the activity is resumed again
 * after onStop. At startup a billing check saves purchases and then loads an interstitial ad
 * unless the full version is owned. Leaving the track list or save screen can show that ad, at
 * most once per 90-second window.
 */
package com.norvavik.dalratix;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.norvavik.dalratix.api.AppController;
import com.norvavik.dalratix.api.EasyTracker;
import com.norvavik.dalratix.api.Intents;
import com.norvavik.dalratix.api.OnServiceListener;
import com.norvavik.dalratix.api.Options;
import com.norvavik.dalratix.api.PermissionUtil;
import com.norvavik.dalratix.api.ServiceResultReceiver;
import com.norvavik.dalratix.dialogs.BpmDialog;
import com.norvavik.dalratix.dialogs.TutorialDialogFragment;
import com.norvavik.dalratix.fragments.BaseFragment;
import com.norvavik.dalratix.fragments.OpenTrackFragment;
import com.norvavik.dalratix.fragments.PatternFragment;
import com.norvavik.dalratix.fragments.PitchFragment;
import com.norvavik.dalratix.fragments.SampleFileFragment;
import com.norvavik.dalratix.fragments.SampleFileFragment2;
import com.norvavik.dalratix.fragments.SampleListFragment;
import com.norvavik.dalratix.fragments.SampleRecordFragment;
import com.norvavik.dalratix.fragments.SaveTrackFragment;
import com.norvavik.dalratix.fragments.SequencerFragment;
import com.norvavik.dalratix.fragments.SettingsFragment;
import com.norvavik.dalratix.services.AudioPlayer;
import com.norvavik.dalratix.services.MainService;
import com.norvavik.utils.Log;
import com.norvavik.utils.WebLink;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.List;

/**
 * Abstract activity that implements the AppController calls used by fragments, takes tempo dialog
 * callbacks and receives runtime permission results.
 */
public abstract class BaseActivity extends FragmentActivity implements AppController,
		BpmDialog.OnBpmDialogListener,
		ActivityCompat.OnRequestPermissionsResultCallback {
	/**
	 * Request code matched in onRequestPermissionsResult to reopen the recorder once audio
	 * permission is granted.
	 */
	private static final int REQUEST_AUDIO = 1;
	/**
	 * Request codes matched in onActivityResult for the store and intro activities.
	 */
	private static final int REQUEST_SHOP = 2;
	private static final int REQUEST_INTRO = 3;
	/**
	 * Minimum gap in milliseconds between interstitials, measured from mLastDisplayTime, which is
	 * set when an ad is shown, dismissed or fails to show.
	 */
	private static final int INTERSTITIAL_INTERVAL = 90 * 1000; // 90 seconds
	static final String UNTITLED = "untitled";

	/**
	 * Fragment tags double as back-stack names; the song and files fragments are created directly,
	 * not through createFragment.
	 */
	static final String TAG_SONG = "song";
	static final String TAG_TRACK = "track";
	static final String TAG_PITCH = "pitch";
	static final String TAG_PATTERN = "pattern";
	static final String TAG_SAMPLES = "samples";
	static final String TAG_FILES = "files";
	static final String TAG_RECORD = "record";
	static final String TAG_SAVE = "save";
	static final String TAG_SETTINGS = "settings";

	/**
	 * The fragment now in R.id.content; showFragment, the back-stack listener and updateScreen
	 * reassign it, and service results and events go to it.
	 */
	BaseFragment mCurrentFragment;
	/**
	 * Full-screen progress overlay; while VISIBLE it is clickable so it absorbs touches, and
	 * onBackPressed ignores back.
	 */
	View mProgress;
	TextView mProgressText;
	/**
	 * Set in onServiceConnected and null before that, so every direct use checks for null first.
	 */
	MainService mService;

	private BillingClient mBilling;
	private InterstitialAd mInterstitial;
	/**
	 * Called by billing for purchase updates; on OK the purchases are converted and saved to the
	 * store, and any other response code leaves the store unchanged.
	 */
	private final PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			List<com.norvavik.dalratix.model.Purchase> products = StoreUtils.convert(purchases);
			MainApplication.get(this).getStore().save(products);
		}
	};

	/**
	 * Starting at 0 makes the first ad eligible at once, because now minus 0 is far above 90000.
	 */
	private long mLastDisplayTime = 0;
	private ServiceResultReceiver mReceiver;
	String mTrackTitle = UNTITLED;
	/**
	 * True from onCreate or onResume until onStop; gates fragment commits and updateScreen.
	 */
	private boolean mInstanceAlive = false;
	// Set when updateScreen ran while stopped, so onResume runs it again.
	private boolean mUpdatePending = false;
	/**
	 * Guards unbindService, which throws for a connection that is not bound, so release and
	 * onDestroy unbind only once.
	 */
	boolean mBound = false;

	/**
	 * Create instances of Fragment by tag's name
	 */
	private Fragment createFragment(String tag) {
		// Each call builds a new instance; an unknown tag returns null. showFragment only calls
		// this when the manager has no fragment under the tag.
		switch (tag) {
			case TAG_TRACK:
				return new OpenTrackFragment();
			case TAG_SAMPLES:
				return new SampleListFragment();
			case TAG_PITCH:
				return new PitchFragment();
			case TAG_PATTERN:
				return new PatternFragment();
			case TAG_RECORD:
				return new SampleRecordFragment();
			case TAG_SAVE:
				return new SaveTrackFragment();
			case TAG_SETTINGS:
				return new SettingsFragment();
		}
		return null;
	}

	/**
	 * Display interstitial advertisement
	 */
	private void displayInterstitial() {
		// The full purchase turns interstitials off entirely.
		if (getStore().isFullPurchased()) {
			return;
		}
		long time = System.currentTimeMillis();
		// Example: last shown at 100000 ms and now 150000 ms gives 50000 < 90000, so no ad.
		if (time - mLastDisplayTime < INTERSTITIAL_INTERVAL) {
			Log.d("-- displayInterstitial interval ", time - mLastDisplayTime);
			return;
		}
		try {
			// With no ad loaded yet, one is loaded for next time and playback goes on.
			if (mInterstitial == null) {
				loadInterstitialAd();
				return;
			}
			// Playback is stopped before the ad takes the screen.
			stopAudio();
			mInterstitial.show(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Helper method to get current track
	 */
	private Track getTrack() {
		// Reads the application's shared track on every call instead of holding a copy.
		return MainApplication.get(this).getGmTrack();
	}

	/**
	 * Setup Google Play billing library
	 */
	private void initCheckout() {
		// Called at the end of onCreate. The listener is attached before build so purchase updates
		// reach the store.
		mBilling = BillingClient.newBuilder(this)
				.setListener(purchasesUpdatedListener)
				.enablePendingPurchases()
				.build();
		mBilling.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
				// Only a successful setup queries owned in-app purchases. They are saved first and
				// loadAds runs after, so the ad decision sees the refreshed store.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
							.setProductType(BillingClient.ProductType.INAPP).build();
					mBilling.queryPurchasesAsync(params, (billingResult1, purchases) -> {
						Log.d("-- billingResult1 ", billingResult1, " ", purchases);
						List<com.norvavik.dalratix.model.Purchase> products = StoreUtils.convert(purchases);
						MainApplication.get(BaseActivity.this).getStore().save(products);
						loadAds();
					});
				}
			}

			@Override
			public void onBillingServiceDisconnected() {

			}
		});
	}

	/**
	 * Load interstitial advertising
	 */
	private void loadInterstitialAd() {
		Log.d("-- loadInterstitialAd ", mInterstitial);
		// Only one loaded ad is held at a time; a held ad is kept until it is shown.
		if (mInterstitial != null) {
			return;
		}
		try {
			AdRequest adRequest = new AdRequest.Builder().build();
			InterstitialAd.load(this, getString(R.string.admob_interstitial), adRequest,
					new InterstitialAdLoadCallback() {
						@Override
						public void onAdLoaded(@NonNull final InterstitialAd interstitialAd) {
							// The callbacks below clear mInterstitial after dismissal or a failed
							// show, so the next displayInterstitial loads a fresh ad. Each also
							// restarts the 90-second window.
							mInterstitial = interstitialAd;
							Log.d("-- interstitialAd loaded");
							mInterstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
								@Override
								public void onAdDismissedFullScreenContent() {
									Log.d("-- The ad was dismissed.");
									mInterstitial = null;
									mLastDisplayTime = System.currentTimeMillis();
								}

								@Override
								public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
									mInterstitial = null;
									mLastDisplayTime = System.currentTimeMillis();
									Log.d("-- The ad failed to show.");
								}

								@Override
								public void onAdShowedFullScreenContent() {
									Log.d("-- The ad was shown.");
									mLastDisplayTime = System.currentTimeMillis();
								}
							});
						}

						@Override
						public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
							// A failed load leaves no ad; the next displayInterstitial call tries
							// again.
							mInterstitial = null;
							Log.d("-- interstitialAd failed ", loadAdError.toString());
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keep device screen awake/sleep
	 */
	private void setKeepScreenOn(boolean on) {
		// onCreate turns this on; updateScreen then applies the screenWakeLock option.
		if (on) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Show fragment related to tag
	 */
	private void showFragment(String tag, Bundle args) {
		// Skips transactions on an activity that is closing or already destroyed.
		if (isFinishing() || isDestroyed()) {
			return;
		}
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag(tag);
		// Asking for the screen that is already current does nothing.
		if (mCurrentFragment == fragment) {
			return;
		}
		FragmentTransaction ft = fm.beginTransaction();
		// A new fragment is added and pushed on the back stack under its tag, so back pops it. An
		// existing one is only shown again, with its arguments replaced when args is given.
		if (fragment == null) {
			fragment = createFragment(tag);
			ft.add(R.id.content, fragment, tag);
			ft.addToBackStack(tag);
		}
		if (args != null) {
			fragment.setArguments(args);
		}
		ft.hide(mCurrentFragment);
		ft.show(fragment);
		// Commits only while mInstanceAlive, because a commit after state is saved throws
		// IllegalStateException.
		if (mInstanceAlive) {
			ft.commit();
		}
		mCurrentFragment = (BaseFragment) fragment;
	}

	/* AppController */

	@Override
	public void addSample(String file, int pid, int cid, int sample) {
		Log.d("-- addSample: ", file);
		final Intent addIntent = new Intent(Intents.ACTION_SAMPLE_ADD,
				Uri.parse(file), this, MainService.class);
		addIntent.putExtra(Intents.EXTRA_PID, pid);
		addIntent.putExtra(Intents.EXTRA_CID, cid);
		addIntent.putExtra(Intents.EXTRA_SAMPLE, sample);
		addIntent.putExtra(Intents.EXTRA_RR, mReceiver);
		startService(addIntent);
	}

	@Override
	public void bindSample(int pid, int cid, int sample) {
		final Intent intent = new Intent(Intents.ACTION_SAMPLE_BIND,
				null, this, MainService.class);
		intent.putExtra(Intents.EXTRA_PID, pid);
		intent.putExtra(Intents.EXTRA_CID, cid);
		intent.putExtra(Intents.EXTRA_SAMPLE, sample);
		intent.putExtra(Intents.EXTRA_RR, mReceiver);
		startService(intent);
	}

	@Override
	public void cancelRecorder() {
		final Intent intent = new Intent(Intents.ACTION_RECORD,
				null, this, MainService.class);
		intent.putExtra(Intents.EXTRA_RR, mReceiver);
		intent.putExtra(Intents.EXTRA_CANCEL, true);
		startService(intent);
	}

	@Override
	public void createTrack() {
		Intent intent = new Intent(this, MainService.class);
		intent.setAction(MainService.CMD_CREATE);
		startService(intent);

		EasyTracker.log(this, "main_screen", "create_track");
	}

	@Override
	public void deleteSample(int sample) {
		final Intent intent = new Intent(Intents.ACTION_SAMPLE_DELETE,
				null, this, MainService.class);
		intent.putExtra(Intents.EXTRA_SAMPLE, sample);
		intent.putExtra(Intents.EXTRA_RR, mReceiver);
		startService(intent);
	}

	@Override
	public void enableRecording(boolean enable) {
		if (mService != null) {
			mService.enableRecording(enable);
		}
	}

	@Override
	public void extractZip(String file) {
		Intent intent = new Intent(Intents.ACTION_UNZIP, Uri.parse(file), this, MainService.class);
		intent.putExtra(Intents.EXTRA_RR, mReceiver);
		startService(intent);
	}

	@Override
	public String getCurrentPath() {
		return Options.lastPath.value();
	}

	@Override
	public Store getStore() {
		return MainApplication.get(this).getStore();
	}

	@Override
	public String getTrackTitle() {
		return mTrackTitle;
	}

	/**
	 * Hide progress bar
	 */
	void hideProgress() {
		mProgress.setVisibility(View.GONE);
		mProgress.setClickable(false);
	}

	boolean isInstanceAlive() {
		return mInstanceAlive;
	}

	@Override
	public boolean isPlaying() {
		// Reports false while the service is not bound.
		return mService != null && mService.isPlaying();
	}

	/**
	 * Runs after the billing query so a full purchase is already known.
	 */
	void loadAds() {
		if (getStore().isFullPurchased()) {
			return;
		}
		Log.d("-- load ads");
		loadInterstitialAd();
	}

	@Override
	public void loadTrack(String file) {
		showProgress(Operation.Load);
		stopAudioPlayer();
		Intent intent = new Intent(MainService.CMD_LOAD, Uri.parse(file), this, MainService.class);
		startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("-- requestCode: ", requestCode, " data: ", data);
		// After the store closes, ads are hidden if the full version is now owned.
		if (requestCode == REQUEST_SHOP) {
			if (getStore().isFullPurchased()) {
				setAdsVisible(false);
			}
		} else if (requestCode == REQUEST_INTRO) {
			// Any intro result clears the launch flag and saves it, so the intro shows only until
			// it returns once.
			Options.launchIntro.setValue(false);
			Options.save(this);
			hideProgress();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while load, save or export progress is showing.
		if (mProgress.getVisibility() == View.VISIBLE) {
			return;
		}
		// A fragment may take over back itself, for example to close its own state.
		if (!mCurrentFragment.allowBackPressed()) {
			mCurrentFragment.onBackPressed();
			return;
		}
		Log.d("-- onBackPressed: ", mCurrentFragment.getTag());
		String tag = mCurrentFragment.getTag();
		// A missing tag is treated as empty and falls into the removal branch.
		if (tag == null) {
			tag = "";
		}
		// Leaving the track list or save screen may show an interstitial before super pops the
		// entry.
		if (tag.equals(TAG_TRACK) || tag.equals(TAG_SAVE)) {
			displayInterstitial();
		} else if (tag.equals(TAG_SONG)) {
			// On the root screen an unsaved track opens the quit dialog instead. Otherwise release
			// unbinds and stops the service, and super, with an empty back stack, finishes the
			// activity.
			if (getTrack().isModified()) {
				showQuitMessage();
				return;
			}
			release();
		} else {
			// Other screens are removed explicitly; sample list preview is stopped first.
			setAdsVisible(false);
			Log.d("-- onBackPressed: remove: ", tag);
			if (tag.equals(TAG_SAMPLES)) {
				getTrack().stopPlayPreview();
			}
			getSupportFragmentManager().beginTransaction().remove(mCurrentFragment).commit();
		}
		super.onBackPressed();
	}

	@Override
	public void onBpmChanged(int bpm) {
		// Tempo is applied to the track each time the dialog reports a change.
		getTrack().setTempo(bpm);
	}

	@Override
	public void onBpmDismissed() {
		// Reloads the current screen so it shows the final tempo.
		mCurrentFragment.reload();
	}

	@Override
	public void onCreate(Bundle args) {
		Log.d("----- DalraTix ----- ", args);
		super.onCreate(args);
		setContentView(R.layout.activity_main);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mInstanceAlive = true;

		mProgress = findViewById(R.id.progress);
		mProgress.setVisibility(View.INVISIBLE);
		mProgressText = findViewById(R.id.progressText);

		setVolumeControlStream(AudioPlayer.getAudioStream());
		setKeepScreenOn(true);

		FragmentManager fm = getSupportFragmentManager();
		// After recreation the restored fragment is found here; only a fresh start adds the
		// sequencer and shows the load overlay, which updateScreen hides once the service reports
		// a track.
		mCurrentFragment = (BaseFragment) fm.findFragmentById(R.id.content);

		if (mCurrentFragment == null) {
			mCurrentFragment = new SequencerFragment();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.content, mCurrentFragment, TAG_SONG);
			ft.commit();

			Log.d("-- MainActivity.create fragment");
			showProgress(Operation.Load);
		}

		// After each back-stack change, the fragment now in the container becomes current and is
		// reloaded.
		fm.addOnBackStackChangedListener(() -> {
			mCurrentFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.content);
			mCurrentFragment.reload();
			Log.d("-- onBackStackChanged: ", mCurrentFragment.getTag());
		});

		// The Handler is created on the main thread, so service results are delivered on it.
		mReceiver = new ServiceResultReceiver(new Handler());
		mReceiver.setReceiver(mServiceReceiver);

		Intent it = new Intent(this, MainService.class);
		// Binding is asynchronous; mService stays null until mServiceConnection is called.
		bindService(it, mServiceConnection, Context.BIND_AUTO_CREATE);
		Log.d("-- bind service ", true);

		if (Options.launchIntro.value()) {
			// The result comes back in onActivityResult under REQUEST_INTRO.
			startActivityForResult(new Intent(this, IntroActivity.class), REQUEST_INTRO);
		}

		initCheckout();
	}

	@Override
	public void onDestroy() {
		// release may already have unbound, so mBound is checked first.
		if (mBound) {
			unbindService(mServiceConnection);
			mBound = false;
		}
		super.onDestroy();
		Log.d("-- onDestroy");
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The menu key is consumed even when no fragment is current.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (mCurrentFragment != null) {
				mCurrentFragment.onMenuPressed();
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onPause() {
		// A tutorial dialog left open is dismissed when the activity pauses.
		TutorialDialogFragment tdf = (TutorialDialogFragment) getSupportFragmentManager()
				.findFragmentByTag(TutorialDialogFragment.TAG);
		if (tdf != null) {
			tdf.dismiss();
		}
		super.onPause();
		Log.d("-- onPause");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_AUDIO) {
			// On denial nothing happens. On grant, openRecorder runs again 100 ms later from the
			// overlay view's queue and asks PermissionUtil.request once more.
			if (!PermissionUtil.verify(grantResults)) {
				return;
			}
			mProgress.postDelayed(this::openRecorder, 100);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mInstanceAlive = true;
		Log.d("-- onResume");
		// Replays a refresh that updateScreen put off while the activity was stopped.
		if (mUpdatePending) {
			updateScreen();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// From here on, updateScreen is deferred and showFragment does not commit.
		mInstanceAlive = false;
	}

	/**
	 * Return MainService work result to this activity
	 */
	ServiceResultReceiver.Receiver mServiceReceiver = new ServiceResultReceiver.Receiver() {
		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			// Results that arrive with no current fragment are dropped.
			if (mCurrentFragment != null) {
				mCurrentFragment.onReceiveResult(resultCode, resultData);
			}
		}
	};

	/**
	 * Connection between Activity and Service
	 */
	final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Registers the event listener on the service; mBound becomes true only here.
			mService = ((MainService.MainBinder) binder).getService();
			mService.setOnServiceListener(mOnServiceListener);
			mBound = true;
			Log.d("-- onServiceConnected");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared so onDestroy and release skip unbinding.
			mBound = false;
			Log.d("-- onServiceDisconnected");
		}
	};

	/**
	 * Handle Service events
	 */
	final OnServiceListener mOnServiceListener = new OnServiceListener() {
		@Override
		public void onServiceAudioError() {
			// An audio error is treated as a playback change, so the fragment refreshes its
			// playback state.
			onServiceUpdatePlayback();
		}

		@Override
		public void onServiceStepChanged() {
			if (mCurrentFragment != null) {
				mCurrentFragment.redrawData();
			}
		}

		@Override
		public void onServiceTrackCreated() {
			// A new track refreshes the screen, resets the title and the sequencer state, and may
			// show the tutorial. Its positive button opens the help link; its negative button
			// turns the tutorial option off.
			if (isFinishing()) {
				return;
			}
			updateScreen();
			mTrackTitle = UNTITLED;
			if (mCurrentFragment instanceof SequencerFragment) {
				((SequencerFragment) mCurrentFragment).resetState();
			}
			if (Options.showTutorial.value()) {
				TutorialDialogFragment.newInstance((dialog, which) -> {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							WebLink.open(BaseActivity.this, getString(R.string.gm_help));
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							Options.showTutorial.setValue(false);
							break;
					}
				}).show(getSupportFragmentManager(), TutorialDialogFragment.TAG);
			}
		}

		@Override
		public void onServiceTrackLoaded(String file) {
			// An empty path means no file and gives UNTITLED. Otherwise the title is the file name
			// with its extension trimmed by Utils.
			if (file.isEmpty()) {
				mTrackTitle = UNTITLED;
			} else {
				String fileName = Utils.extractFilename(file);
				mTrackTitle = Utils.trimExt(fileName);

			}
			Log.d("-- onServiceTrackLoaded: ", file);
			updateScreen();
			if (mCurrentFragment instanceof SequencerFragment) {
				((SequencerFragment) mCurrentFragment).resetState();
			}
		}

		@Override
		public void onServiceTrackSaved(String file, boolean share, boolean export) {
			// Hides the save or export overlay and reloads the current screen if it is attached.
			hideProgress();

			if (mCurrentFragment.isAdded()) {
				mCurrentFragment.reload();
			}
			// An empty path means the save produced no file; only an export shows an error toast.
			if (file.isEmpty()) {
				if (export) {
					Toast.makeText(getApplicationContext(), getString(R.string.error_export_file), Toast.LENGTH_SHORT).show();
				}
				return;
			}
			String title = Utils.trimExt(Utils.extractFilename(file));
			if (export) {
				File f = new File(file);
				Log.d("-- saved file size: ", f.length());
				// The media scan broadcast makes the exported file visible to media apps before
				// the share snackbar appears.
				Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri contentUri = Uri.fromFile(f);
				mediaScanIntent.setData(contentUri);
				sendBroadcast(mediaScanIntent);

				showExportToast(file);
			} else {
				// A plain save renames the track. The cast to SaveTrackFragment throws when
				// another screen is current; that is caught and printed.
				mTrackTitle = title;
				Log.d("-- onServiceTrackSaved: ", file);
				if (mCurrentFragment != null) {
					try {
						((SaveTrackFragment) mCurrentFragment).setTrackTitle(title);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public void onServiceUpdatePlayback() {
			if (mCurrentFragment != null) {
				mCurrentFragment.updatePlayback();
			}
		}
	};

	@Override
	public void openFeedback() {
		final String version = Utils.getVersion();
		// The message/rfc822 type targets email apps. With none installed,
		// ActivityNotFoundException is printed and nothing opens.
		Intent intent = new Intent(Intent.ACTION_SEND)
				.putExtra(Intent.EXTRA_EMAIL, new String[]{
						getString(R.string.support_email)
				})
				.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject, version));
		intent.setType("message/rfc822");
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void openFileList(int pid, int cid, int sample) {
		// Skipped while stopped. Each call adds a new file fragment instead of reusing one;
		// Utils.isSAF picks which of the two kinds.
		if (!mInstanceAlive) {
			return;
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.hide(mCurrentFragment);
		Bundle args = new Bundle();
		args.putInt(Intents.EXTRA_PID, pid);
		args.putInt(Intents.EXTRA_CID, cid);
		args.putInt(Intents.EXTRA_SAMPLE, sample);
		Fragment fragment;
		if (Utils.isSAF()) {
			fragment = new SampleFileFragment2();
		} else {
			fragment = new SampleFileFragment();
		}
		fragment.setArguments(args);
		// The commit fires the back-stack listener, which makes the new fragment current and
		// reloads it.
		ft.add(R.id.content, fragment, TAG_FILES).addToBackStack(TAG_FILES).commit();
		setAdsVisible(true);
	}

	@Override
	public void openPattern(int index) {
		Bundle args = new Bundle();
		// The index reaches PatternFragment as ARG_INDEX.
		args.putInt(PatternFragment.ARG_INDEX, index);
		showFragment(TAG_PATTERN, args);
		setAdsVisible(false);
	}

	@Override
	public void openPatternFx(int pid) {
		// Pattern effects open in a separate activity with pid as an extra.
		final Intent intent = new Intent(this, PatternFxActivity.class);
		intent.putExtra(Intents.EXTRA_PID, pid);
		startActivity(intent);
	}

	@Override
	public void openPitch(int pid, int cid) {
		Bundle args = new Bundle();
		args.putInt(PitchFragment.EXTRA_PATTERN, pid);
		args.putInt(PitchFragment.EXTRA_CHANNEL, cid);
		showFragment(TAG_PITCH, args);
	}

	@Override
	public void openRecorder() {
		// The recorder opens only when PermissionUtil.request returns true; the permission result
		// path calls this method again.
		if (PermissionUtil.request(this, Manifest.permission.RECORD_AUDIO, REQUEST_AUDIO)) {
			showFragment(TAG_RECORD, null);
			setAdsVisible(false);
		}
	}

	@Override
	public void openSampleList(int pid, int cid) {
		Bundle args = new Bundle();
		args.putInt(Intents.EXTRA_PID, pid);
		args.putInt(Intents.EXTRA_CID, cid);
		showFragment(TAG_SAMPLES, args);
		setAdsVisible(true);
	}

	@Override
	public void openSaveScreen() {
		showFragment(TAG_SAVE, null);
		setAdsVisible(false);
	}

	@Override
	public void openSettings() {
		EasyTracker.log(this, "main_screen", "open_settings");
		showFragment(TAG_SETTINGS, null);
		setAdsVisible(false);
	}

	@Override
	public void openStore() {
		// The result returns in onActivityResult under REQUEST_SHOP.
		startActivityForResult(new Intent(this, StoreActivity.class), REQUEST_SHOP);
	}

	@Override
	public void openTempo() {
		// The dialog starts at the current tempo and reports through onBpmChanged and
		// onBpmDismissed.
		BpmDialog.newInstance(getTrack().getTempo()).show(getSupportFragmentManager(), BpmDialog.TAG);
	}

	@Override
	public void openTrackList() {
		showFragment(TAG_TRACK, null);
		setAdsVisible(true);
	}

	@Override
	public void preview(int sample, String file) {
		// A null file sends the play command with no data Uri; the sample extra is still sent.
		Uri uri = null;
		if (file != null) {
			uri = Uri.parse(file);
		}
		Intent intent = new Intent(MainService.CMD_PLAY_FILE, uri, this, MainService.class);
		intent.putExtra(Intents.EXTRA_SAMPLE, sample);
		startService(intent);
	}

	/**
	 * Unbinds first when bound, then stops the service; used on leaving the root screen and by the
	 * quit dialog.
	 */
	void release() {
		Log.d("-- release");
		if (mBound) {
			unbindService(mServiceConnection);
			mBound = false;
		}
		stopService(new Intent(this, MainService.class));
	}

	@Override
	public void requestSampleList() {
		Intent intent = new Intent(Intents.ACTION_SAMPLE_LIST, null, this, MainService.class);
		intent.putExtra(Intents.EXTRA_RR, mReceiver);
		startService(intent);
	}

	@Override
	public void saveCurrentPath(String path) {
		Log.d("--- saveCurrentPath: ", path);
		// Persisted at once, so getCurrentPath returns it after a restart.
		Options.saveLastPath(path);
		Options.save(this);
	}

	@Override
	public void saveTrack(String file, int format, boolean share) {
		// Export formats stop playback and show the export label; a plain save only shows the save
		// label. onServiceTrackSaved hides the overlay.
		if (Track.isExport(format)) {
			stopAudioPlayer();
			showProgress(Operation.Export);
		} else {
			showProgress(Operation.Save);
		}
		Intent intent = new Intent(MainService.CMD_SAVE, Uri.parse(file), this, MainService.class);
		// These extras use literal keys, unlike the Intents constants used elsewhere.
		intent.putExtra("format", format);
		intent.putExtra("share", share);
		startService(intent);
	}

	@Override
	public void setAdsVisible(boolean show) {
		Log.v("-- setAdsVisible: ", show);
	}

	@Override
	public void shareApp() {
		EasyTracker.log(this, "main_screen", "share_app");
		startActivity(Intent.createChooser(Intents.shareText(getString(R.string.share_text)),
				getString(R.string.menu_share)));
	}

	/**
	 * Show export message in Snack Bar
	 */
	void showExportToast(final String file) {
		final Snackbar snackbar = Snackbar.make(mCurrentFragment.getView(),
				getString(R.string.export_file_title, Utils.trimExt(Utils.extractFilename(file))),
				Snackbar.LENGTH_INDEFINITE);
		snackbar.getView().setOnClickListener(v -> snackbar.dismiss());
		snackbar.setAction(R.string.share_action, v -> {
			Intent intent = Intents.shareFile(BaseActivity.this, file);
			startActivity(Intent.createChooser(intent, getString(R.string.share_action)));
			snackbar.dismiss();
		});
		snackbar.show();
	}

	@Override
	public void showMessage(int messageId) {
		Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Show progress bar with label
	 */
	void showProgress(final Operation op) {
		// Load, New and any other value fall to the load label.
		int messageId;
		switch (op) {
			case Save:
				messageId = R.string.progress_save;
				break;
			case Export:
				messageId = R.string.progress_export;
				break;
			case Initialize:
				messageId = R.string.progress_init;
				break;
			default:
				messageId = R.string.progress_load;
				break;
		}
		// Visible and clickable together block touches to the screen and make back a no-op.
		mProgress.setVisibility(View.VISIBLE);
		mProgress.setClickable(true);
		mProgressText.setText(messageId);
	}

	void showQuitMessage() {
		DialogInterface.OnClickListener listener = (dialog, which) -> {
			// Yes releases the service and finishes without saving; Save opens the save screen; No
			// just closes the dialog.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				release();
				finish();
			} else if (which == DialogInterface.BUTTON_NEUTRAL) {
				openSaveScreen();
			} else {
				dialog.cancel();
			}
		};
		new AlertDialog.Builder(this, R.style.AlertDialogTheme)
				.setTitle(R.string.quit)
				.setMessage(R.string.quit_message)
				.setPositiveButton(R.string.yes, listener)
				.setNegativeButton(R.string.no, listener)
				.setNeutralButton(R.string.save, listener)
				.create().show();
	}

	@Override
	public void stopAudio() {
		// Direct call on the bound service; does nothing before binding.
		if (mService != null) {
			mService.stop();
		}
	}

	protected void stopAudioPlayer() {
		// Used before loading and exporting so the service is quiet while it works.
		if (mService != null) {
			mService.stop();
		}
	}

	@Override
	public boolean togglePlayback() {
		// Returns the expected new state, worked out before the asynchronous toggle. For example,
		// playing gives false; when not bound, isPlaying is false, so it returns true.
		boolean isPlaying = isPlaying();
		Intent intent = new Intent(MainService.CMD_TOGGLE_PLAY, null, this, MainService.class);
		startService(intent);
		return !isPlaying;
	}

	@Override
	public void toggleRecorder() {
		// Without the cancel extra the service treats this as a toggle.
		final Intent intent = new Intent(Intents.ACTION_RECORD,
				null, this, MainService.class);
		intent.putExtra(Intents.EXTRA_RR, mReceiver);
		startService(intent);
	}

	/**
	 * Refresh UI elements
	 */
	void updateScreen() {
		Log.d("-- updateScreen: ", mInstanceAlive);
		// While stopped, the refresh is marked pending and replayed in onResume.
		if (isFinishing()) {
			return;
		}
		if (!isInstanceAlive()) {
			mUpdatePending = true;
			return;
		}
		mUpdatePending = false;
		FragmentManager fm = getSupportFragmentManager();
		mCurrentFragment = (BaseFragment) fm.findFragmentById(R.id.content);
		if (mCurrentFragment != null) {
			Log.d("-- updateScreen: ", mCurrentFragment.getTag());
			// If the track list is on top it is popped at once, so opening a track returns to the
			// screen beneath. Any other screen is reloaded.
			if (TAG_TRACK.equals(mCurrentFragment.getTag())) {
				fm.popBackStackImmediate();
			} else {
				mCurrentFragment.reload();
			}
		} else {
			// With no fragment in the container, a new sequencer becomes the root screen.
			mCurrentFragment = new SequencerFragment();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.content, mCurrentFragment, TAG_SONG);
			ft.commit();
		}
		// Applies the screen wake-lock option and clears any load overlay.
		setKeepScreenOn(Options.screenWakeLock.value());
		hideProgress();
	}

	/**
	 * Selects the progress label shown by showProgress.
	 */
	private enum Operation {
		New,
		Load,
		Save,
		Export,
		Initialize
	}
}
