/*
 * Runs the app's long-lived audio service, which owns the audio player, the microphone recorder
 * and the shared track kept by the application object. Commands arrive as start intents in
 * onStartCommand or as direct calls from a bound client. Slow work such as loading, saving,
 * previewing and adding samples runs on short-lived threads. Those threads, and the player
 * callbacks, report back through one main-looper Handler that updates state and forwards events to
 * the single registered OnServiceListener. An alarm chain keeps re-sending CMD_RESTART to the
 * service while it lives.
 */
package com.norvavik.dalratix;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ResultReceiver;
import android.widget.Toast;

import com.norvavik.dalratix.api.AudioRecorder;
import com.norvavik.dalratix.api.Intents;
import com.norvavik.dalratix.api.OnServiceListener;
import com.norvavik.dalratix.api.Options;
import com.norvavik.dalratix.api.PowerLock;
import com.norvavik.dalratix.api.Sndfile;
import com.norvavik.dalratix.api.UnzipRunnable;
import com.norvavik.utils.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MainService extends Service {

	public static final String CMD_CREATE = "com.norvavik.dalratix.CMD_CREATE";
	public static final String CMD_LOAD = "com.norvavik.dalratix.CMD_LOAD";
	public static final String CMD_SAVE = "com.norvavik.dalratix.CMD_SAVE";
	public static final String CMD_PLAY_FILE = "com.norvavik.dalratix.CMD_PLAY_FILE";
	public static final String CMD_TOGGLE_PLAY = "com.norvavik.dalratix.CMD_TOGGLE_PLAY";
    public static final String CMD_STOP_PREVIEW = "com.norvavik.dalratix.CMD_STOP_PREVIEW";
    private static final String CMD_RESTART = "com.norvavik.dalratix.CMD_RESTART";

	private static final int MSG_STEP_CHANGED = 1;
	private static final int MSG_AUDIO_ERROR = 2;
	private static final int MSG_PLAY = 3;
	private static final int MSG_STOP = 4;
    private static final int MSG_RECORD_CANCELLED = 5;
    private static final int MSG_TRACK_CREATED = 100;
	private static final int MSG_TRACK_LOADED = 101;
	private static final int MSG_TRACK_SAVED = 102;

    /**
     * 15*60*1000 = 900000 ms, the longest a playback wake lock is held before it times out on its
     * own.
     */
    private static final int WAKELOCK_TIMEOUT = 15*60*1000;
    /**
     * Converted to milliseconds where used, so the pre-M repeat interval is 60 * 1000 = 60000 ms.
     */
    private static final int RESTART_TIME = 60; // in seconds

    private AudioPlayer mPlayer = new AudioPlayer();
	private AudioRecorder mRecorder = new AudioRecorder();
	/**
	 * Non-null only while a recording session is active; it is set when recording starts and
	 * cleared when it stops.
	 */
	private SndfileRecorder mSndfileRecorder = null;
	private Handler mPlaybackHandler = null;
	private OnServiceListener mOnServiceListener = null;
	/**
	 * Set only by stopService, and checked by onDestroy to decide whether the shared track is
	 * released.
	 */
	private boolean mRelease = false;
    /**
     * Becomes true once the handler has seen a created or loaded track, so a listener attached
     * later can be told right away.
     */
    private boolean mLoaded = false;
    private AlarmManager mRestartManager;
	
	private PowerLock mWakeLock;

    private PendingIntent mRestartIntent;

	private final IBinder mBinder = new MainBinder();

	/**
	 * Local binder that hands same-process clients the service instance itself, so they call play,
	 * stop and other methods directly.
	 */
	class MainBinder extends Binder {
		MainService getService() {
			return MainService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	@Override
	public boolean onUnbind (Intent intent) {
		// clear ui-related interface
		setOnServiceListener(null);
		return false;
	}

	final AudioPlayer.OnPlaybackListener mOnPlaybackListener = new AudioPlayer.OnPlaybackListener() {
		// Order position seen at the previous step; -1 means no step has been recorded yet, so the
		// first real position never matches.
		int mLastPosition = -1;

        @Override
        public void onStepChanged() {
            Track track = getTrack();
            // Only steps the track flags as changed are forwarded, so repeated callbacks for the
            // same step do not flood the UI.
            if (track.isStepChanged()) {
                mPlaybackHandler.sendEmptyMessage(MSG_STEP_CHANGED);
                if (Options.playOnce.value() && (track.getPlayMode() == 2)) {
                    playSongOneTime();
                }
            }
        }

		@Override
		public void onAudioError() {
			mPlaybackHandler.sendEmptyMessage(MSG_AUDIO_ERROR);
		}

        // Stops playback when the order wraps from its last entry back to the first. For example,
        // with getMaxOrder() = 4 the positions 0,1,2,3 pass freely, and a following 0 (last was 3
        // = 4-1) posts MSG_STOP. Repeated calls at one position return early, so each position is
        // counted once.
        void playSongOneTime() {
            Track track = getTrack();
            int orderPos = track.getOrderPos();
            if (orderPos == mLastPosition)
                return;

            if ((orderPos == 0) && (mLastPosition == track.getMaxOrder()-1))
                mPlaybackHandler.sendEmptyMessage(MSG_STOP);

            mLastPosition = orderPos;
        }

		@Override
		public void onAudioFinished() {
			mPlaybackHandler.sendEmptyMessage(MSG_STOP);
		}		
    };

	@Override
	public void onCreate() {
		super.onCreate();

		Log.d("-- MainService created --");

		mPlayer.init(this);
		mPlayer.setOnPlaybackListener(mOnPlaybackListener);
		// All listener callbacks, play and stop are funnelled through this main-looper handler, so
		// worker threads and audio callbacks never touch the UI listener directly.
		mPlaybackHandler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage (Message msg) {
				switch(msg.what) {
					case MSG_STEP_CHANGED:
						if (mOnServiceListener != null)
							mOnServiceListener.onServiceStepChanged();
						break;
					case MSG_AUDIO_ERROR:
						if (mOnServiceListener != null)
							mOnServiceListener.onServiceAudioError();
						break;
					case MSG_TRACK_CREATED:
                        mLoaded = true;
						if (mOnServiceListener != null)
							mOnServiceListener.onServiceTrackCreated();
						break;
					case MSG_TRACK_LOADED:
                        mLoaded = true;
						if (mOnServiceListener != null) {
							mOnServiceListener.onServiceTrackLoaded((String)msg.obj);
						}
						break;
					case MSG_TRACK_SAVED:
						if (mOnServiceListener != null) {
							String filename = (String)msg.obj;
							boolean share = (msg.arg1 != 0);
							boolean exported = (msg.arg2 != 0);
							mOnServiceListener.onServiceTrackSaved(filename, share, exported);
						}
						break;
					case MSG_PLAY:
						// Sent by sample preview; if something is already playing, the newly
						// queued file is picked up by the running player instead of restarting it.
						if (!isPlaying()) play();
						break;
					case MSG_STOP:
						stop();
						if (mOnServiceListener != null) {
							mOnServiceListener.onServiceUpdatePlayback();
						}
						break;
                    case MSG_RECORD_CANCELLED:
                        showMessage(R.string.record_cancelled);
                        break;
				}
			}
		};

		mWakeLock = new PowerLock(getPackageName());

        registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

        Options.load(getApplicationContext());

        File lastDir = new File(Options.lastPath.value());
        // Falls back to the samples directory when the remembered browse folder has been removed
        // or was never set.
        if (!lastDir.exists() || Options.lastPath.value().isEmpty()) {
            Options.saveLastPath(Utils.getAppDirectory("samples"));
        }

        // Options must be loaded first, because prepare reads loadLastTrack and lastTrack from
        // them.
        prepare();

        Intent intent = new Intent(getApplication(), MainService.class).setAction(CMD_RESTART);
        mRestartIntent = PendingIntent.getService(getApplication(), 0, intent, 0);

        Calendar calendar = Calendar.getInstance();
        // The first restart alarm fires 10 seconds after creation.
        calendar.add(Calendar.SECOND, 10);

        mRestartManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		// On M and later a one-shot idle-allowed alarm is used, and each CMD_RESTART re-arms it
		// RESTART_TIME seconds ahead, forming a chain; older versions use a plain repeating alarm
		// every 60000 ms instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			mRestartManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), mRestartIntent);
		} else {

			mRestartManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
					RESTART_TIME * 1000, mRestartIntent);
		}

        // Builds a PendingIntent for this service with no action and cancels any alarm registered
        // with it, leaving only the CMD_RESTART alarm active.
        PendingIntent updateIntent = PendingIntent.getService(getApplication(), 0,
                new Intent(getApplication(), MainService.class), 0);
        mRestartManager.cancel(updateIntent);

	}
	
	@Override
	public void onDestroy() {
		Log.d("-- MainService destroyed");
		// release player
		if (mPlayer.isPlaying()) mPlayer.stop();
		mPlayer.release();
		mPlayer = null;
		mWakeLock.release();
        if (mRestartManager != null)
            mRestartManager.cancel(mRestartIntent);
        // Marks any active recording as cancelled before stopping the recorder, so
        // onRecordingEnded deletes the partial file instead of reporting it.
        if (mSndfileRecorder != null)
            mSndfileRecorder.cancel();
        if (mRecorder.isRecording())
            mRecorder.stop();

		Options.save(getApplicationContext());
		// release track object
		if (mRelease)
			getTrack().release();
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}

    @Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// A null intent (a sticky restart) becomes an empty action that matches no branch; a null
		// action returns at once.
		final String action = (intent != null) ? intent.getAction() : "";

		if (action == null) return START_STICKY;						

		if (action.equals(CMD_PLAY_FILE)){
			String path = "";
			if (intent.getData() != null) {
				path = intent.getData().toString();
			} else {
				// Without a data URI the file can be named by its sample index in the current
				// track; a missing or negative index leaves the path empty and nothing plays.
				int sample = intent.getIntExtra("com.dalratix.api.extra.SAMPLE", -1);
				if (sample >= 0) {
					path = getTrack().getSamplePath(sample);
				}
			}
			if ((path != null) && (!path.isEmpty())) {
				if (getTrack().getPlayMode() == 0) stop(); // do not interrupt song play
				new Thread(new PlaySampleRunnable(path)).start();
			}
		} else if (action.equals(CMD_STOP_PREVIEW)) {
			int mode = getTrack().getPlayMode();
			// Only a preview (play mode 0) is stopped here, so a running song is left alone.
			if (isPlaying() && mode == 0) stop();
		} else if (action.equals(CMD_LOAD)) {
			load(intent.getData().toString());
		} else if (action.equals(CMD_SAVE)) {
			save(intent.getData().toString(), intent.getIntExtra("format", 0), intent.getBooleanExtra("share", false));
		} else if (action.equals(CMD_CREATE)) {
			create();
		} else if (action.equals("com.dalratix.api.action.SAMPLE_BIND")) {
			int pid = intent.getIntExtra("com.dalratix.api.extra.PID", -1);
			int cid = intent.getIntExtra("com.dalratix.api.extra.CID", -1);
			int sample = intent.getIntExtra("com.dalratix.api.extra.SAMPLE", -1);
			ResultReceiver rr = intent.getParcelableExtra("com.dalratix.api.extra.RR");
			// Binds the sample to channel cid of pattern-like index pid, then echoes the sample id
			// back through the caller's ResultReceiver.
			getTrack().setChannelSampleId(pid, cid, sample);
			// callback
			Bundle args = Intents.bundle(action);
			args.putInt("com.dalratix.api.extra.SAMPLE", sample);
			rr.send(0, args);
		} else if (action.equals("com.dalratix.api.action.SAMPLE_ADD")) {
			int pid = intent.getIntExtra("com.dalratix.api.extra.PID", -1);
			int cid = intent.getIntExtra("com.dalratix.api.extra.CID", -1);
			int sample = intent.getIntExtra("com.dalratix.api.extra.SAMPLE", -1);
			ResultReceiver rr = intent.getParcelableExtra("com.dalratix.api.extra.RR");
			Uri uri = intent.getData();
			new Thread(new AddSampleRunnable(uri.toString(), pid, cid, sample, rr)).start();			
		} else if (action.equals("com.dalratix.api.action.SAMPLE_LIST")) {
			Track track = getTrack();
			int size = track.getSampleCount();
			String[] list = new String[size];
			// Names are collected by index 0..count-1; an empty track sends an empty array.
			for (int i=0; i<size; i++)
				list[i] = track.getSampleName(i);
			Bundle args = Intents.bundle(action);
			args.putStringArray("com.dalratix.api.extra.LIST", list);
			ResultReceiver rr = intent.getParcelableExtra("com.dalratix.api.extra.RR");
			rr.send(0, args);			
		} else if (action.equals("com.dalratix.api.action.SAMPLE_DELETE")) {
			int id = intent.getIntExtra("com.dalratix.api.extra.SAMPLE", -1);
			getTrack().deleteSample(id);
			ResultReceiver rr = intent.getParcelableExtra("com.dalratix.api.extra.RR");
			rr.send(0, Intents.bundle(action));
		} else if (action.equals("com.dalratix.api.action.UNZIP")) {
			Uri uri = intent.getData();
			String dst = Utils.getAppDirectory("samples");
			ResultReceiver rr = intent.getParcelableExtra("com.dalratix.api.extra.RR");
			// Unzipping goes into the app's samples directory on its own thread, and UnzipRunnable
			// reports through the given receiver.
			new Thread(new UnzipRunnable(uri.toString(), dst, rr)).start();
		} else if (action.equals("com.dalratix.api.action.RECORD")) {
			ResultReceiver rr = intent.getParcelableExtra("com.dalratix.api.extra.RR");
			// The CANCEL extra is read into confirmed; when it is false and nothing is recording a
			// new session starts, otherwise the current one is stopped.
			boolean confirmed = intent.getBooleanExtra("com.dalratix.api.extra.CANCEL", false);
			if (!mRecorder.isRecording() && !confirmed) {
				mSndfileRecorder = new SndfileRecorder(rr);
				mRecorder.start(mSndfileRecorder);
			} else {
				// With CANCEL set, the session is marked cancelled first so its file is deleted; a
				// plain second RECORD stops and keeps the file.
				if (confirmed && (mSndfileRecorder != null)) {
                    mSndfileRecorder.cancel();
                }
				mRecorder.stop();
				mSndfileRecorder = null;
			}
		} else if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
			Log.d("-- registerPush action");
		} else if (action.equals(CMD_RESTART)) {
		    // Re-arms the one-shot alarm RESTART_TIME seconds ahead; on older versions the
		    // repeating alarm already covers this.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.SECOND, RESTART_TIME);
                mRestartManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), mRestartIntent);
            }
        } else if (action.equals(CMD_TOGGLE_PLAY)) {
			togglePlayback();
		}

		return START_STICKY;
	}

	@Override
	public boolean stopService(Intent intent) {
		// Lets onDestroy release the shared track when the service is stopped through this call.
		mRelease = true;
		return super.stopService(intent);
	}
	
	/* Custom methods */
	
	public Track getTrack() {
		// The track lives in the application object rather than in the service, and is used from
		// the main thread and from worker threads alike.
		return ((MainApplication)getApplication()).getGmTrack();
	}

    /**
     * Returns the new playing state: false after stopping, otherwise whatever play reports.
     */
    private boolean togglePlayback() {
        if (isPlaying()) {
            stop();
            return false;
        } else {
            return play();
        }
    }

	public boolean play() {
        if (isPlaying()) return true;
        if (mPlayer == null) return false;
        // Player result codes: 1 means audio focus was refused and 2 to 4 mean an unusable mode,
        // and both report failure with a toast.
        int code = mPlayer.play();
        Log.d("-- service play(): ", code);
        switch (code) {
            case 1:
                showMessage(R.string.audioNoFocus);
                return false;
            case 2:
            case 3:
            case 4:
                showMessage(R.string.audioBadMode);
                return false;
        }
		if (mPlayer.isBusy()) {
            showMessage(R.string.audioBadMode);
            return false;
        }
		// The timed wake lock keeps playback alive while the screenWakeLock option is off.
		if (!Options.screenWakeLock.value())
			mWakeLock.acquire(this, WAKELOCK_TIMEOUT);

		return true;
	}
	
	public void stop() {
		if (isPlaying())
			mPlayer.stop();
		// The wake lock is released even when nothing was playing, so stop also clears a lock left
		// from an earlier play.
		mWakeLock.release();
	}
	
	public boolean isPlaying() {
		return (mPlayer != null && mPlayer.isPlaying());
	}
	
	public void enableRecording(boolean enable) {
		// A no-op when no recording session exists; until this is called with true, captured audio
		// is discarded.
		try {
			if (mSndfileRecorder != null)
				mSndfileRecorder.enableRecording(enable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void create() {
		Utils.getCacheDir(); // create cache directory if needed
		getTrack().createNewTrack();
		// The handler marks the service as loaded before telling the listener.
		mPlaybackHandler.sendEmptyMessage(MSG_TRACK_CREATED);			
	}
	
	private void load(String filename) {
		Log.d("-- load: ", filename);
		// Checks free space before spawning the loader; on failure only a toast is shown and no
		// load message is sent.
		if (!Utils.hasFreeSpace(filename)){
			showMessage(R.string.error_no_free_space);
			return;
		}
		new Thread(new LoadTrackRunnable(filename)).start();
	}
	
	private void save(String filename, int format, boolean share) {
		Log.d("-- save track: ", filename);
		// A name with directory parts fails this test, for example "a/b" whose getName() is "b";
		// it is reported at once as a failed save with an empty filename.
		if (!filename.equals(new File(filename).getName())) {
			// the name must not lead out of the target folder
			Message msg = Message.obtain(mPlaybackHandler, MSG_TRACK_SAVED, "");
			msg.arg1 = share ? 1 : 0;
			msg.arg2 = Track.isExport(format) ? 1 : 0;
			mPlaybackHandler.sendMessage(msg);
			return;
		}
		if (!Utils.hasFreeSpace(filename)){
			showMessage(R.string.error_no_free_space);
			return;
		}
		// SaveTrackRunnable's constructor maps the format to a path and throws for an unknown
		// format on this calling thread.
		new Thread(new SaveTrackRunnable(filename, format, share)).start();
	}
	
	public void setOnServiceListener(OnServiceListener l) {
		mOnServiceListener = l;
        // A listener attached after a track is ready gets the last track name immediately, without
        // waiting for a new message.
        if (mOnServiceListener != null && mLoaded)
            mOnServiceListener.onServiceTrackLoaded(Options.lastTrack.value());
	}
	
	private void prepare() {
		/* try to load last track or create new file */
		String path = "";
		if (Options.loadLastTrack.value()) path = Options.lastTrack.value();
		// With loadLastTrack off, path stays empty and a new track is created.
		boolean notLoaded = path.isEmpty();
		
		// When the option is on but no last track is stored, the default song file is tried and
		// loaded only if it exists; a stored last track is loaded without an existence check.
		if (path.isEmpty() && Options.loadLastTrack.value()) {
			path = Utils.getSongFile("yeah");
			File file = new File(path);
			if (file.exists()) {
				notLoaded = false;
			}
		}
		Log.d("-- prepare: ",path," ",notLoaded);
		if (notLoaded)
			create();
		else
			load(path);
	}

	private final class LoadTrackRunnable implements Runnable {
		String mFilename;

		LoadTrackRunnable(String filename) {
			super();
			mFilename = filename;
		}

		@Override
		public void run() {
			String cacheDir = Utils.getCacheDir();
			int res = getTrack().loadTrack(mFilename, cacheDir);
			// A corrupted file (-2) only shows a toast and still reports the filename; any other
			// non-zero result replaces it with a new track and reports an empty name.
			if (res == -2) {
				/* corrupted file */
				mPlaybackHandler.post(() -> showMessage(R.string.error_file_corrupted));
            } else if (res != 0) {
				/* create new if failed */
				getTrack().createNewTrack();
				mFilename = "";
			}
			Message msg = Message.obtain(mPlaybackHandler, MSG_TRACK_LOADED, mFilename);
			mPlaybackHandler.sendMessage(msg);
		}

	}	

	private final class SaveTrackRunnable implements Runnable {
		private String mFilename;
		private int mFormat = 0;
		private boolean mShare =false;

		SaveTrackRunnable(String filename, int format, boolean share) {
			super();
			mShare = share;
			mFormat  = format;
			switch (mFormat) {
				// Format 0 saves a song file; 1 to 5 export to the exported folder as wav, ogg,
				// flac, mid or mp3.
				case 0 : mFilename = Utils.getSongFile(filename); break;
				case 1 : mFilename = Utils.getFilepath("exported", filename, "wav"); break;
				case 2 : mFilename = Utils.getFilepath("exported", filename, "ogg"); break;
				case 3 : mFilename = Utils.getFilepath("exported", filename, "flac"); break;
				case 4 : mFilename = Utils.getFilepath("exported", filename, "mid"); break;
				case 5 : mFilename = Utils.getFilepath("exported", filename, "mp3"); break;
				default : throw new RuntimeException("Invalid format value");
			}
		}

		@Override
		public void run() {                        
			int code = getTrack().saveTrack(mFilename, mFormat);
			// A negative save result is reported as an empty filename, which the listener treats
			// as failure; arg1 carries share and arg2 the export flag.
			if (code < 0) mFilename = "";
			Message msg = Message.obtain(mPlaybackHandler, MSG_TRACK_SAVED, mFilename);
			msg.arg1 = mShare ? 1 : 0;
			msg.arg2 = Track.isExport(mFormat) ? 1 : 0;
			mPlaybackHandler.sendMessage(msg);
		}
	}

	private final class PlaySampleRunnable implements Runnable {
		String mFilename;

		PlaySampleRunnable(String filename) {
			super();			
			mFilename = filename;
		}

		@Override
		public void run() {
			Track track = getTrack();
			// Unsupported files are ignored silently, with no message sent.
			if (!track.isSampleSupported(mFilename))
				return;
			// The track switches to preview mode only when idle, so a file requested during song
			// playback is mixed into the song.
			if (!isPlaying())
				track.setPlayMode(0);
			track.playFile(mFilename);
			mPlaybackHandler.sendEmptyMessage(MSG_PLAY);
		}
	}

	private final class AddSampleRunnable implements Runnable {
		String mFilename;
		int mPid, mCid, mSample;
		ResultReceiver mReceiver;

		AddSampleRunnable(String filename, int pid, int cid, int sample, ResultReceiver rr) {
			super();
			mFilename = filename;
			mPid = pid;
			mCid = cid;
			mSample = sample;
			mReceiver = rr;
		}

		@Override
		public void run() {
			// Stays -1 unless the file is supported and readable, and that id is what the receiver
			// gets as its result code.
			int sid = -1;
			if (getTrack().isSampleSupported(mFilename)) {
				File sample = new File(mFilename);
				if (sample.canRead()) {
					sid = getTrack().addSample(mFilename, sample.getName(), mSample);
					Log.d("-- add: sid = ", sid, " mPid: ", mPid, " mCid: ", mCid);
					// A channel id of -1 means add to the sample list only, without binding to a
					// channel.
					if (mCid != -1)
						getTrack().setChannelSampleId(mPid, mCid, sid);
				}
			}
			// send id of added sample
			mReceiver.send(sid, Intents.bundle("com.dalratix.api.action.SAMPLE_ADD"));
		}

	}

	private final class SndfileRecorder implements AudioRecorder.OnAudioRecorderListener {
		Sndfile mSndfile = new Sndfile();
		ResultReceiver mResultReceiver;
		String mFilePath;
		/**
		 * Starts false, so audio captured before enableRecording(true) is dropped.
		 */
		boolean mCanWrite = false;
		boolean mCancelled = false;

		SndfileRecorder(ResultReceiver rr) {
			mResultReceiver = rr;
		}

        public void cancel() {
            // Also disables writing at once, so no more data reaches the file before the recorder
            // ends.
            mCancelled = true;
            enableRecording(false);
        }

		void enableRecording(boolean enabled) {
			mCanWrite = enabled;
		}

		@Override
		public void onRecordingStarted() {
			String fmt = "yyMMdd_HHmmss";
			SimpleDateFormat sdf = new SimpleDateFormat(fmt, Locale.US);
			// The name uses the pattern yyMMdd_HHmmss in the US locale, so its digits do not
			// depend on the device language.
			mFilePath = Utils.getAppDirectory(Utils.RECORD_DIR) + "record_" + sdf.format(new Date()) + ".wav";
			mSndfile.createFile(mFilePath, mRecorder.getSampleRate(), 1);

			Log.d("-- onRecordingStarted rate: ", mRecorder.getSampleRate(), " ", mFilePath);
		}

		@Override
		public void onRecordingEnded() {
			mSndfile.close();
			mSndfile = null;
			// A cancelled recording deletes its file and shows a toast through the handler; a
			// finished one sends its path to the caller's receiver.
			if (mCancelled) {
				new File(mFilePath).delete();
				mPlaybackHandler.sendEmptyMessage(MSG_RECORD_CANCELLED);
			} else {
				// notify recording stopped
				Bundle args = Intents.bundle("com.dalratix.api.action.RECORD");
				args.putString("com.dalratix.api.extra.SAMPLE", mFilePath);
				mResultReceiver.send(0, args);
			}
			Log.d("-- onRecordingEnded");
		}

		@Override
		public void onRecordingDataCaptured(short[] data, int len) {
			if (mCanWrite)
				mSndfile.write(data, len);
		}
	}
	
	private void showMessage(int id) {
        Toast.makeText(this, id, Toast.LENGTH_SHORT).show();
	}

    final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On screen off, playback stops only when the stopPlaying option is set; garbage
            // collection is requested either way.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                if (Options.stopPlaying.value())
                    stop();
                System.gc();
            }
        }
    };

}
