/*
 * Runs a background Android service that owns playback, track create/load/save, sample import and
 * microphone recording for a track held by the application object. Commands arrive as start
 * intents in onStartCommand or as direct calls from a bound client through MainBinder. Slow work
 * (loading, saving, adding and previewing samples) runs on new threads and reports back by posting
 * messages to mPlaybackHandler on the main looper, which updates mLoaded and forwards results to
 * the single OnServiceListener. onCreate must build that handler and load Options before prepare()
 * runs, because create() and load() post to it and read the options. An alarm re-sends CMD_RESTART
 * to the service about once a minute while it lives.
 */
package com.norvavik.dalratix.services;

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
import android.os.ParcelFileDescriptor;
import android.os.ResultReceiver;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.norvavik.dalratix.MainApplication;
import com.norvavik.dalratix.R;
import com.norvavik.dalratix.StorageUtils;
import com.norvavik.dalratix.Track;
import com.norvavik.dalratix.Utils;
import com.norvavik.dalratix.api.AudioRecorder;
import com.norvavik.dalratix.api.Intents;
import com.norvavik.dalratix.api.OnServiceListener;
import com.norvavik.dalratix.api.Options;
import com.norvavik.dalratix.api.PowerLock;
import com.norvavik.dalratix.api.Sndfile;
import com.norvavik.dalratix.api.UnzipRunnable;
import com.norvavik.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Clients either bind and call the public methods, or send start intents whose action is one of
 * the CMD_ strings or an Intents action. Sample and record actions answer through a ResultReceiver
 * passed in the intent.
 */
public class MainService extends Service {
    public static final String CMD_CREATE = "com.norvavik.dalratix.CMD_CREATE";
    public static final String CMD_PLAY_FILE = "com.norvavik.dalratix.CMD_PLAY_FILE";
    public static final String CMD_LOAD = "com.norvavik.dalratix.CMD_LOAD";
    public static final String CMD_SAVE = "com.norvavik.dalratix.CMD_SAVE";
    public static final String CMD_STOP_PREVIEW = "com.norvavik.dalratix.CMD_STOP_PREVIEW";
    public static final String CMD_TOGGLE_PLAY = "com.norvavik.dalratix.CMD_TOGGLE_PLAY";

    /**
     * Private so that only the service's own restart alarm sends it; onStartCommand just re-arms
     * the alarm on this action.
     */
    private static final String CMD_RESTART = "com.norvavik.dalratix.CMD_RESTART";

    // Message signals
    private static final int MSG_STEP_CHANGED = 1;
    /**
     * Message codes 1 to 5 and 100 to 102 are all handled by the one switch in mPlaybackHandler,
     * so every code must stay distinct.
     */
    private static final int MSG_AUDIO_ERROR = 2;
    private static final int MSG_PLAY = 3;
    private static final int MSG_STOP = 4;
    private static final int MSG_RECORD_CANCELLED = 5;

    // Wakelock timeout while playing (15 minutes)
    private static final int WAKELOCK_TIMEOUT = 1000 * 60 * 15;
    /**
     * Seconds between restart alarms: setRepeating uses 60 * 1000 = 60000 ms, and CMD_RESTART adds
     * 60 seconds to the current time.
     */
    private static final int RESTART_TIME = 60;

    /**
     * Both are set in onCreate; onDestroy cancels mRestartIntent through mRestartManager.
     */
    private AlarmManager mRestartManager;
    private PendingIntent mRestartIntent;

    /**
     * One recorder for the service's lifetime; record() starts and stops it, and mSndfileRecorder
     * is the listener for the current take.
     */
    final private AudioRecorder mRecorder = new AudioRecorder();
    /**
     * Non-null only between a record() start and the next record() call, which sets it back to
     * null.
     */
    private SndfileRecorder mSndfileRecorder = null;

    private AudioPlayer mPlayer;
    private PowerLock mWakeLock;

    /**
     * Bound to the main looper, so every message handled here, and so every listener callback,
     * runs on the main thread whichever thread posted it.
     */
    private Handler mPlaybackHandler = null;

    /**
     * At most one listener; setOnServiceListener replaces it and onUnbind clears it, so each
     * handler case checks it for null.
     */
    private OnServiceListener mOnServiceListener = null;
    /**
     * Set only by stopService; decides whether onDestroy releases the shared Track.
     */
    private boolean mRelease = false;
    /**
     * Becomes true when the handler gets MSG_TRACK_CREATED or MSG_TRACK_LOADED, letting a listener
     * set later get the loaded track at once.
     */
    private boolean mLoaded = false;

    private final IBinder mBinder = new MainBinder();

    /**
     * The player's callbacks do nothing but post messages, except the play-once check, so stopping
     * and UI updates happen on the main looper.
     */
    final AudioPlayer.OnPlaybackListener mOnPlaybackListener =
            new AudioPlayer.OnPlaybackListener() {
                // Order position seen at the last step change; -1 until the first one, so a start
                // at position 0 does not count as a completed loop.
                int mLastPosition = -1;
                @Override
                public void onStepChanged() {
                    // Steps that do not change the track's step are ignored, so the UI is notified
                    // once per real step.
                    Track track = getTrack();
                    if (!track.isStepChanged())
                        return;
                    mPlaybackHandler.sendEmptyMessage(MSG_STEP_CHANGED);
                    // Play-once applies only when the option is on and the track is in play mode
                    // 2.
                    if (Options.playOnce.value() && track.getPlayMode() == 2)
                        playSongOneTime();
                }

                @Override
                public void onAudioError() {
                    // Audio playback error
                    mPlaybackHandler.sendEmptyMessage(MSG_AUDIO_ERROR);
                }

                @Override
                public void onAudioFinished() {
                    mPlaybackHandler.sendEmptyMessage(MSG_STOP);
                }

                // Stops after one full pass of the order list: with getMaxOrder() = 4 the
                // positions go 0, 1, 2, 3, and on the move back to 0 mLastPosition is 3 = 4 - 1,
                // so MSG_STOP is posted.
                void playSongOneTime() {
                    Track track = getTrack();
                    int curPos = track.getOrderPos();
                    // Several step changes inside one order position arrive here; only a change of
                    // position is considered.
                    if (curPos == mLastPosition)
                        return;
                    if (curPos == 0) {
                        if (mLastPosition == track.getMaxOrder() - 1) {
                            // Finish when end position reached and loop played
                            mPlaybackHandler.sendEmptyMessage(MSG_STOP);
                        }
                    }
                    mLastPosition = curPos;
                }
            };

    /**
     * Registered at runtime in onCreate, as ACTION_SCREEN_OFF is delivered only to receivers
     * registered in code.
     */
    final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                // Stop playing on screen locked
                if (Options.stopPlaying.value())
                    mPlaybackHandler.sendEmptyMessage(MSG_STOP);
                // Runs on every screen-off, whether or not playback was stopped.
                System.gc();
            }
        }
    };

    /**
     * Gives a client in the same process the service object itself, so it can call the public
     * methods directly.
     */
    public class MainBinder extends Binder {
        public MainService getService() {
            return MainService.this;
        }
    }

    /**
     * A listener set after the track is ready gets onServiceTrackLoaded at once with the saved
     * last track, which is an empty string after create().
     */
    public void setOnServiceListener(OnServiceListener listener) {
        mOnServiceListener = listener;
        if (listener != null && mLoaded)
            listener.onServiceTrackLoaded(Options.lastTrack.value());
    }

    /**
     * Runs on the caller's thread and finishes by posting MSG_TRACK_CREATED, so the listener
     * learns of the new track through the handler like a load.
     */
    private void create() {
        // Create new track
        Utils.clearCachePreviewDir(getApplicationContext());
        Utils.clearCacheDir(getApplicationContext());
        // The player is stopped before the track is replaced.
        if (isPlaying())
            stop();
        // Both cache directories are emptied first, so samples copied there by earlier imports or
        // previews are gone before the new track exists.
        getTrack().createNewTrack();
        // A new track has no file, as in load when it makes one instead
        Options.saveLastTrack("");
        Options.save(getApplicationContext());
        // The handler sets mLoaded and calls onServiceTrackCreated; without this a bound listener
        // would not learn of the new track.
        mPlaybackHandler.sendEmptyMessage(MSG_TRACK_CREATED);
    }

    /**
     * Appends the extension for a format code: format 0 gives the native ".groove" song file, 1 to
     * 5 give exports, so "beat" with format 2 becomes "beat.ogg". Any other code throws, and
     * save() does not catch it.
     */
    static String filenameFromFormat(String filename, int format) {
        if (format == 0) {
            filename += ".groove";
        } else if (format == 1) {
            filename += ".wav";
        } else if (format == 2) {
            filename += ".ogg";
        } else if (format == 3) {
            filename += ".flac";
        } else if (format == 4) {
            filename += ".mid";
        } else if (format == 5) {
            filename += ".mp3";
        } else {
            // Thrown before any file is opened, so an unknown format never creates a file.
            throw new RuntimeException("Invalid format value");
        }
        return filename;
    }

    /**
     * Runs its checks on the caller's thread, then hands the real load to a worker thread; every
     * path, including the early failures, ends in loadComplete so the listener always hears back.
     */
    private void load(String filename) {
        // Load specified track or create new
        Log.d("-- load: ", filename);
        Utils.clearCachePreviewDir(getApplicationContext());
        Utils.clearCacheDir(getApplicationContext());
        // On a full disk the current track stays as it is, but loadComplete still reports the
        // requested name and sets mLoaded.
        boolean isFree = Utils.hasFreeSpace(filename);
        if (!isFree) {
            // Storage does not have enough free space.
            showMessage(R.string.error_no_free_space);
            loadComplete(filename);
            return;
        }
        // -1 means "no descriptor"; LoadTrackRunnable then passes the plain path to the track.
        int fd = -1;
        if (Utils.isSAF() && Utils.isDocumentFile(filename)) {
            try (ParcelFileDescriptor pfd = getContentResolver().
                    openFileDescriptor(Uri.parse(filename), "r")) {
                // detachFd hands the raw descriptor to this code, so closing pfd at the end of the
                // try block leaves it open for the loader thread.
                fd = pfd.detachFd();
            } catch (Exception e) {
                e.printStackTrace();
                showMessage(R.string.error_file_corrupted);
                loadComplete(filename);
                return;
            }
        }
        // Loading may be slow, so it runs off the main thread; the result comes back through
        // loadComplete.
        new Thread(new LoadTrackRunnable(filename, fd)).start();
    }

    /**
     * Worker for load(): calls loadTrack and records the outcome in Options before posting the
     * result.
     */
    private final class LoadTrackRunnable implements Runnable {
        String mFilename;
        /**
         * A detached descriptor from load(), or -1 for a plain file path.
         */
        int mFd = -1;

        LoadTrackRunnable(String filename, int fd) {
            this.mFilename = filename;
            this.mFd = fd;
        }

        @Override
        public void run() {
            String cachePath = Utils.getCacheDir(getApplicationContext());
            String filename = mFilename;
            if (mFd != -1) {
                filename = "content://" + mFd;
            }
            // Clear last track before loading
            Options.saveLastTrack("");
            // While loadTrack runs the saved last track is empty, so if the process dies during
            // the load the next prepare() creates a new track instead of loading this file again.
            Options.save(getApplicationContext());
            // 0 means success; -2 gets the corrupted-file message and keeps mFilename; any other
            // value is handled by replacing the track with a new one.
            int result = getTrack().loadTrack(filename, cachePath);
            Log.d("-- result ", result, " mFilename ", mFilename, " ", mFd);
            if (result == -2) {
                // Failed to load groove file
                mPlaybackHandler.post(() -> showMessage(R.string.error_file_corrupted));
            } else if (result != 0) {
                // Just create new track
                getTrack().createNewTrack();
                // With a new track there is no file, so an empty name is saved and reported.
                mFilename = "";
            }
            Options.saveLastTrack(mFilename);
            Options.save(getApplicationContext());
            loadComplete(mFilename);
        }
    }

    /**
     * Wraps the name in a MSG_TRACK_LOADED message so it can be called from the loader thread or
     * the main thread.
     */
    private void loadComplete(String folder) {
        // Send message to the main thread
        Message msg = Message.obtain(mPlaybackHandler, MSG_TRACK_LOADED, folder);
        mPlaybackHandler.sendMessage(msg);
    }

    /**
     * Chooses the startup track: the saved last track when the loadLastTrack option is on, else a
     * new one.
     */
    private void prepare() {
        boolean loadLast = Options.loadLastTrack.value();
        String track = loadLast ? Options.lastTrack.value() : "";
        // An empty name, either from the option being off or from a cleared last track, always
        // means create.
        boolean create = track.isEmpty();
        Log.d("-- prepare: ", track, " ", create);
        if (create) {
            create();
        } else {
            load(track);
        }
    }

    /**
     * Listener for one recording: opens the output file when the recorder starts, writes buffers
     * while writing is enabled, and on the end either reports the file or deletes it if cancelled.
     */
    private final class SndfileRecorder implements AudioRecorder.OnAudioRecorderListener {
        Sndfile mSndfile = new Sndfile();
        ResultReceiver mResultReceiver;
        String mFilePath;
        int mFd;
        /**
         * Starts false, so captured audio is dropped until enableRecording(true) is called through
         * the service.
         */
        boolean mCanWrite = false;
        /**
         * Set only by cancel(); read in onRecordingEnded to choose between deleting the file and
         * reporting it.
         */
        boolean mCancelled = false;

        SndfileRecorder(ResultReceiver rr, String filepath, int fd) {
            mResultReceiver = rr;
            mFilePath = filepath;
            mFd = fd;
        }

        @Override
        public void onRecordingStarted() {
            String filepath = mFilePath;
            if (mFd != -1) {
                filepath = "content://" + mFd;
            }
            // The file uses the recorder's own sample rate and channel count, so the header
            // matches the captured buffers.
            mSndfile.createFile(filepath, mRecorder.getSampleRate(),
                    mRecorder.getChannels());
            Log.d("-- onRecordingStarted rate: ", mRecorder.getSampleRate(),
                    " ", mFilePath);
        }

        /**
         * Also the path by which cancel() stops further writes before the recorder ends.
         */
        void enableRecording(boolean enable) {
            mCanWrite = enable;
        }

        /**
         * Used only for cancelled takes; a document URI is deleted through DocumentFile and a
         * plain path through File.
         */
        void deleteFile() {
            if (Utils.isSAF() && Utils.isDocumentFile(mFilePath)) {
                try {
                    DocumentFile df = DocumentFile.fromTreeUri(MainService.this,
                            Uri.parse(mFilePath));
                    if (df != null)
                        df.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // File.delete returns false rather than throwing when nothing is deleted, and the
                // result is not checked.
                new File(mFilePath).delete();
            }
        }

        /**
         * Writing stops at once, and the file is removed later, when onRecordingEnded runs.
         */
        public void cancel() {
            mCancelled = true;
            enableRecording(false);
        }

        @Override
        public void onRecordingDataCaptured(short[] buffer, int size) {
            // Buffers arriving while writing is disabled are lost, so the file holds only the
            // enabled stretches.
            if (mCanWrite)
                mSndfile.write(buffer, size);
        }

        @Override
        public void onRecordingEnded() {
            // The Sndfile is closed and dropped here, so this object cannot write again after the
            // end.
            mSndfile.close();
            mSndfile = null;
            // A cancelled take never reaches the ResultReceiver; the user only sees the
            // record_cancelled toast from the handler.
            if (mCancelled) {
                deleteFile();
                mPlaybackHandler.sendEmptyMessage(MSG_RECORD_CANCELLED);
            } else {
                // Result code 0, and the bundle carries the file path or document URI under
                // EXTRA_SAMPLE.
                Bundle res = Intents.bundle(Intents.ACTION_RECORD);
                res.putString(Intents.EXTRA_SAMPLE, mFilePath);
                mResultReceiver.send(0, res);
            }
            Log.d("-- onRecordingEnded ", mFilePath);
        }
    }

    /**
     * Record intent arrived
     */
    private void record(Intent intent) {
        // Acts as a toggle: a call while recording, or any call with EXTRA_CANCEL, stops the
        // current take, and otherwise a new take starts.
        ResultReceiver rr =
                intent.getParcelableExtra(Intents.EXTRA_RR);
        boolean cancel = intent.getBooleanExtra(Intents.EXTRA_CANCEL, false);
        // Stop recording by second hit API or on record cancel
        if (mRecorder.isRecording() || cancel) {
            // Cancel is flagged before stop(), so the recorder's end callback takes the cancelled
            // path.
            if (cancel && mSndfileRecorder != null)
                mSndfileRecorder.cancel();
            // The reference is cleared at once, so enableRecording after this does nothing for the
            // ending take.
            mRecorder.stop();
            mSndfileRecorder = null;
            return;
        }
        // Named from the current time with pattern yyMMdd_HHmmss in Locale.US, so the digits stay
        // ASCII whatever the device locale.
        String record_name = "record_"
                + new SimpleDateFormat("yyMMdd_HHmmss",
                Locale.US).format(new Date()) + ".wav";

        // The record directory may be a SAF tree URI or a plain path, and the two cases make the
        // file in different ways.
        String filePath = StorageUtils.getRecordDir(this);
        int fd = -1;
        if (Utils.isSAF() && Utils.isDocumentFile(filePath)) {
            DocumentFile df = DocumentFile.fromTreeUri(getApplicationContext(),
                    Uri.parse(filePath));
            // With SAF the document is created first and its URI becomes the file path; if either
            // step yields null the request ends silently with no reply on rr.
            if (df != null)
                df = df.createFile("audio/wav", record_name);
            if (df == null)
                return;
            filePath = df.getUri().toString();
            Log.e("-- filepath: ", filePath);
            try (ParcelFileDescriptor pfd = getContentResolver().
                    openFileDescriptor(df.getUri(), "w")) {
                // As in load(), the detached descriptor stays open after pfd is closed and is
                // later owned by the Sndfile writer.
                fd = pfd.detachFd();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        } else {
            // Plain paths are joined by concatenation, so the directory string must end with a
            // separator for the file to land inside it.
            filePath = filePath + record_name;
        }
        // The ResultReceiver is kept so onRecordingEnded can reply after the take finishes.
        mSndfileRecorder = new SndfileRecorder(rr, filePath, fd);
        mRecorder.start(mSndfileRecorder);
    }

    /**
     * Worker for save(): writes the track in the chosen format, records a song save as the last
     * track or registers an export with the media library, then posts the result.
     */
    private final class SaveTrackRunnable implements Runnable {
        private final int mFormat;
        private final boolean mShare;
        private final int mFd;
        private String mFilePath;

        SaveTrackRunnable(String filepath, int fd, int format, boolean share) {
            mShare = share;
            mFormat = format;
            mFilePath = filepath;
            mFd = fd;
        }

        @Override
        public void run() {
            String filename = mFilePath;
            if (mFd != -1) {
                filename = "content://" + mFd;
            }
            int result = getTrack().saveTrack(filename, mFormat);
            Log.i("-- saveTrack: result=", result, " ", mFilePath, " ", mFormat);
            // Any negative result clears the path, so a failed song save stores an empty last
            // track and the listener gets an empty path.
            if (result < 0) {
                // Failed to save just empty name
                mFilePath = "";
            }
            // Only format 0, the native song file, becomes the last track.
            if (mFormat == 0) {
                // Save last track
                Options.saveLastTrack(mFilePath);
                Options.save(getApplicationContext());
            } else {
                // Save exported file in media library
                Log.d("-- exported filepath: ", mFilePath);
                // Exported files go to the media library instead.
                StorageUtils.saveFileToMedia(getApplicationContext(), mFilePath);
            }
            // Called on every outcome, so the listener always gets onServiceTrackSaved.
            saveComplete(mFilePath, mShare, mFormat);
        }
    }

    /**
     * The incoming name has no extension; filenameFromFormat adds it and StorageUtils turns it
     * into a full song or export path.
     */
    private void save(String filename, int format, boolean share) {
        // Save track
        Log.d("-- save track: ", filename, " ", format, " ", share);
        // Checked against the bare name, before the extension and directory are added.
        boolean isFree = Utils.hasFreeSpace(filename);
        if (!isFree) {
            // Storage does not have enough free space.
            showMessage(R.string.error_no_free_space);
            saveComplete(filename, share, format);
            return;
        }
        // An unknown format throws here, before any file or descriptor is opened.
        filename = filenameFromFormat(filename, format);
        // Any non-zero format is an export; 0 is the native song file.
        boolean export = format != 0;
        String filePath;
        if (!export) {
            filePath = StorageUtils.getSongFile(this, filename);
            Log.e("-- filepath ", filePath);
        } else {
            filePath = StorageUtils.getExportFile(this, filename);
            Log.e("-- export ", filePath);
        }
        int fd = -1;
        // For SAF the document is opened for writing on the main thread and its detached
        // descriptor is handed to the worker.
        if (Utils.isSAF() && Utils.isDocumentFile(filePath)) {
            try (ParcelFileDescriptor pfd = getContentResolver().
                    openFileDescriptor(Uri.parse(filePath), "w")) {
                fd = pfd.detachFd();
            } catch (Exception e) {
                e.printStackTrace();
                showMessage(export ? R.string.error_export_file : R.string.error_save_file);
                saveComplete(filename, share, format);
                return;
            }
        }
        // Saving may be slow, so it runs off the main thread.
        new Thread(new SaveTrackRunnable(filePath, fd, format, share)).start();
    }

    /**
     * Packs the two flags into arg1 and arg2 of the message; the handler turns them back into
     * booleans for onServiceTrackSaved.
     */
    private void saveComplete(String filename, boolean share, int format) {
        // Send message to the main thread
        Message msg = Message.obtain(mPlaybackHandler, MSG_TRACK_SAVED, filename);
        // 1 for true and 0 for false; the handler tests for non-zero.
        msg.arg1 = share ? 1 : 0;
        msg.arg2 = Track.isExport(format) ? 1 : 0;
        mPlaybackHandler.sendMessage(msg);
    }

    /**
     * Worker for ACTION_SAMPLE_ADD: loads a cached copy of a file into the track, optionally puts
     * it in a cell, and replies with the new sample id.
     */
    private final class AddSampleRunnable implements Runnable {
        String mFilename;
        int mPid, mCid, mSample;
        ResultReceiver mReceiver;

        AddSampleRunnable(String filename, int pid, int cid,
                          int sample, ResultReceiver receiver) {
            mFilename = filename;
            mPid = pid;
            mCid = cid;
            mSample = sample;
            mReceiver = receiver;
        }

        @Override
        public void run() {
            File file = new File(mFilename);
            // Stays -1 if the file cannot be read, which includes the empty path copyFileToCache
            // returns on failure.
            int sid = -1;
            if (file.canRead()) {
                sid = getTrack().addSample(mFilename, file.getName(), mSample);
                Log.d("-- add: sid = ", sid, " mPid: ", mPid, " mCid: ", mCid, " ", mFilename);
                // A cid of -1 adds the sample without placing it in any cell.
                if (mCid != -1) {
                    // Assign sample to the cell
                    getTrack().setChannelSampleId(mPid, mCid, sid);
                }
            }
            // The sample id is the result code, so the receiver sees -1 when nothing was added.
            mReceiver.send(sid, Intents.bundle(Intents.ACTION_SAMPLE_ADD));
        }
    }

    /**
     * Worker that previews a sample file through the track's player.
     */
    private final class PlaySampleRunnable implements Runnable {
        String mFilename;

        PlaySampleRunnable(String filename) {
            mFilename = filename;
        }

        @Override
        public void run() {
            Track track = getTrack();
            // Files ending in .ds or .mp3 are accepted without asking the track; other files must
            // pass isSampleSupported, and unsupported ones are dropped silently.
            if (mFilename.endsWith(".ds") ||
                    mFilename.endsWith(".mp3") ||
                    track.isSampleSupported(mFilename)) {
                // Play mode 0 is set only when nothing is playing, so a preview started during
                // song playback keeps the current mode.
                if (!isPlaying())
                    track.setPlayMode(0);
                track.playFile(mFilename);
                // MSG_PLAY starts the player on the main thread if it is not already running.
                mPlaybackHandler.sendEmptyMessage(MSG_PLAY);
            }
        }
    }

    /**
     * Copies a file or content URI into the app cache and returns the copy's absolute path, or an
     * empty string after showing an error toast if opening or copying fails.
     */
    public String copyFileToCache(String filename, String cacheFilename,
                                  boolean preview) {
        String cachePath;
        // Previews use a separate cache directory; create() and load() clear both.
        if (preview) {
            cachePath = Utils.getCachePreviewDir(getApplicationContext());
        } else {
            cachePath = Utils.getCacheDir(getApplicationContext());
        }
        File cacheFile = new File(cachePath, cacheFilename);
        Uri uri;
        try {
            InputStream in;
            // Only content URIs go through the ContentResolver; any other string is opened as a
            // file path.
            if (Utils.isSAF() && filename.startsWith("content://")) {
                uri = Uri.parse(filename);
                in = getContentResolver().openInputStream(uri);
            } else {
                in = new FileInputStream(new File(filename));
            }
            // openInputStream can return null, so null is turned into an exception and takes the
            // same error path.
            if (in == null) throw new NullPointerException();
            Utils.copyFile(in, new FileOutputStream(cacheFile));
        } catch (Exception e) {
            e.printStackTrace();
            showMessage(R.string.error_file_corrupted);
            // Callers get an empty string, not an exception, on any failure.
            return "";
        }
        return cacheFile.getAbsolutePath();
    }

    /**
     * The file comes either from the intent data or from EXTRA_SAMPLE as a sample id; an id below
     * 0, or a sample with no path, ends the call.
     */
    public void playFile(Intent intent) {
        String file = "";
        if (intent.getData() != null) {
            file = intent.getData().toString();
        } else {
            // -1 is the default when the extra is missing, which the check below treats as no
            // sample.
            int sid = intent.getIntExtra(Intents.EXTRA_SAMPLE, -1);
            if (sid >= 0)
                file = getTrack().getSamplePath(sid);
            Log.w("-- sample file ", sid, ", ", file);
        }
        if (file == null || file.isEmpty())
            return;
        Track track = getTrack();
        // In mode 0 the running playback is a file preview, so it is stopped before the next one
        // starts.
        if (track.getPlayMode() == 0)
            stop();
        Log.d("-- play file ", file);
        // A content URI is copied into the preview cache and played from there.
        if (Utils.isSAF() && file.startsWith("content://")) {
            // Copy file to cache dir and play from it
            String filename = Utils.extractFilename(file);
            file = copyFileToCache(file, filename, true);
        }
        // Playing is started on a worker thread, which posts MSG_PLAY back to the main looper.
        new Thread(new PlaySampleRunnable(file)).start();
    }

    /**
     * Makes a Toast with the service as context, so callers on worker threads post to the handler
     * instead of calling this directly.
     */
    private void showMessage(int id) {
        Toast.makeText(this, id, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns true only when playback was started; stopping, or a failed start, returns false.
     */
    private boolean togglePlayback() {
        boolean playing = isPlaying();
        if (playing)
            stop();
        else
            return play();
        return false;
    }

    /**
     * False both when the player is stopped and after onDestroy has set mPlayer to null.
     */
    public boolean isPlaying() {
        // Return playing state
        return mPlayer != null && mPlayer.isPlaying();
    }

    /**
     * Returns true when the player is already running or starts well, and false with a toast for
     * audio focus or player errors.
     */
    public boolean play() {
        if (isPlaying())
            return true;
        if (mPlayer == null)
            return false;
        // The result is compared with the JavaAudioPlayer constants; any other value carries on to
        // the busy check.
        int state = mPlayer.play();
        Log.d("-- service play(): ", state);
        switch (state) {
            case JavaAudioPlayer.PLAY_NOFOCUS:
                showMessage(R.string.audioNoFocus);
                return false;
            case JavaAudioPlayer.PLAY_BADFORMAT:
            case JavaAudioPlayer.PLAY_BADSTATE:
            case JavaAudioPlayer.PLAY_ERROR:
                showMessage(R.string.audioBadMode);
                return false;
        }
        // A player that reports busy right after play counts as a failed start.
        if (mPlayer.isBusy()) {
            showMessage(R.string.audioBadMode);
            return false;
        }
        // The CPU wake lock is held only when the screen wake lock option is off, and expires
        // after 15 minutes even if stop() is never called.
        if (!Options.screenWakeLock.value())
            mWakeLock.acquire(this, WAKELOCK_TIMEOUT);
        return true;
    }

    /**
     * Releases the wake lock whether or not anything was playing.
     */
    public void stop() {
        // Stop playback
        if (isPlaying())
            mPlayer.stop();
        // Always run, so a lock taken by play() is dropped even if the player has already stopped
        // by itself.
        mWakeLock.release();
    }

    /**
     * Only this path sets mRelease, so onDestroy releases the shared Track only when stopping went
     * through here.
     */
    public boolean stopService(Intent name) {
        // Mark track for release on destroy
        mRelease = true;
        return super.stopService(name);
    }

    /**
     * Forwards to the current take's recorder; with no take in progress nothing happens.
     */
    public void enableRecording(boolean enable) {
        try {
            if (mSndfileRecorder != null)
                mSndfileRecorder.enableRecording(enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The Track lives in MainApplication, so the main thread and every worker thread here use the
     * same object, and it outlives this service unless released in onDestroy.
     */
    public Track getTrack() {
        return ((MainApplication) getApplication()).getGmTrack();
    }

    // Message signals
    private static final int MSG_TRACK_CREATED = 100;
    /**
     * These three are sent by create(), loadComplete() and saveComplete(); MSG_TRACK_LOADED and
     * MSG_TRACK_SAVED carry the path in msg.obj.
     */
    private static final int MSG_TRACK_LOADED = 101;
    private static final int MSG_TRACK_SAVED = 102;

    /**
     * Each bind returns the same MainBinder instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Return interface
        return mBinder;
    }

    /**
     * Order matters here: the player and handler are built first, Options are loaded, then
     * prepare() may post to the handler, and the restart alarm is armed last.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("-- MainService created --");
        // Initialize track and player
        MainApplication app = (MainApplication) getApplication();
        Log.i("-- mainService getGmTrack");
        // Called for its side effect of making sure the application's Track exists before the
        // player is built.
        app.getGmTrack();
        // OboeAudioPlayer is the player used, and the listener is attached right after init.
        mPlayer = new OboeAudioPlayer();
        mPlayer.init(this);
        mPlayer.setOnPlaybackListener(mOnPlaybackListener);
        // All cross-thread results end here; only this code changes mLoaded and calls the
        // listener.
        mPlaybackHandler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Handle playback and load track signals
                switch (msg.what) {
                    case MSG_PLAY:
                        // A preview posted while playback already runs leaves it as is.
                        if (!isPlaying())
                            play();
                        break;
                    case MSG_STOP:
                        stop();
                        if (mOnServiceListener != null)
                            mOnServiceListener.onServiceUpdatePlayback();
                        break;
                    case MSG_STEP_CHANGED:
                        // Notify UI step changed
                        if (mOnServiceListener != null)
                            mOnServiceListener.onServiceStepChanged();
                        break;
                    case MSG_AUDIO_ERROR:
                        // Playback error
                        if (mOnServiceListener != null)
                            mOnServiceListener.onServiceAudioError();
                        break;
                    case MSG_TRACK_CREATED:
                        // Set before the listener call, so a listener set later also gets the
                        // track through setOnServiceListener.
                        mLoaded = true;
                        if (mOnServiceListener != null)
                            mOnServiceListener.onServiceTrackCreated();
                        break;
                    case MSG_TRACK_LOADED:
                        mLoaded = true;
                        if (mOnServiceListener != null)
                            mOnServiceListener.onServiceTrackLoaded((String) msg.obj);
                        break;
                    // With no listener the save result is dropped; the file itself has already
                    // been written or failed.
                    case MSG_TRACK_SAVED:
                        if (mOnServiceListener != null) {
                            String path = (String) msg.obj;
                            boolean share = msg.arg1 != 0;
                            boolean export = msg.arg2 != 0;
                            mOnServiceListener.onServiceTrackSaved(path, share, export);
                        }
                        break;
                    case MSG_RECORD_CANCELLED:
                        showMessage(R.string.record_cancelled);
                        break;
                }
            }
        };
        // Named after the package; play() acquires it and stop() and onDestroy release it.
        mWakeLock = new PowerLock(getPackageName());
        // Must be unregistered in onDestroy, which it is.
        registerReceiver(mBroadcastReceiver,
                new IntentFilter(Intent.ACTION_SCREEN_OFF));
        // Options must be loaded before prepare() reads loadLastTrack and lastTrack.
        Options.load(getApplicationContext());
        String lastPath = Options.lastPath.value();
        boolean isPathExists = StorageUtils.isPathExists(
                getApplicationContext(), lastPath);
        // A saved sample path that no longer exists is replaced by the default samples directory.
        if (!isPathExists) {
            Log.d("--- shit ", lastPath, " ", isPathExists);
            // If saved dir does not exists then set default
            Options.saveLastPath(StorageUtils.
                    getSamplesDir(getApplicationContext()));
        }
        // Load last or create new track
        prepare();

        // Create and set alarm for restart
        int flag = 0;
        // FLAG_IMMUTABLE exists from API 23 (M), so older versions pass 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flag = PendingIntent.FLAG_IMMUTABLE;
        // Request code 0 with the CMD_RESTART action identifies this PendingIntent, so the one
        // made here and the one cancelled in onDestroy match.
        Intent rintent = new Intent(getApplication(), MainService.class).
                setAction(MainService.CMD_RESTART);
        mRestartIntent = PendingIntent.
                getService(getApplication(), 0, rintent, flag);
        // The first alarm fires 10 seconds from now.
        Calendar calendar = Calendar.getInstance();
        // Set first time to call onStartCommand
        calendar.add(Calendar.SECOND, 10);
        mRestartManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // On M and later the alarm fires once and each CMD_RESTART arms the next one; before M
        // setRepeating fires every 60 seconds by itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mRestartManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(), mRestartIntent);
        } else {
            mRestartManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(),
                    RESTART_TIME * 1000, mRestartIntent);
        }
        // Cancel current pending
        PendingIntent pintent = PendingIntent.
                getService(getApplication(), 0, new Intent(getApplication(),
                        MainService.class), flag);
        // This intent has no action, and PendingIntent matching compares actions, so it cancels
        // only an alarm set on a plain service intent and leaves the restart alarm in place.
        mRestartManager.cancel(pintent);
    }

    /**
     * Tears down in order: playback, wake lock, restart alarm, recording, options, then the Track
     * only if stopService was used.
     */
    @Override
    public void onDestroy() {
        Log.d("-- MainService destroyed");
        // Release resources
        if (mPlayer.isPlaying())
            mPlayer.stop();
        // After release mPlayer is null, so isPlaying() and play() return false if called later.
        mPlayer.release();
        mPlayer = null;
        // Released in any case, because playback may have stopped without stop() being called.
        mWakeLock.release();
        // Stops the CMD_RESTART alarm, so the service is not started again by it.
        if (mRestartManager != null)
            mRestartManager.cancel(mRestartIntent);
        // A take in progress when the service dies is treated as cancelled, so its end callback
        // deletes the file.
        if (mSndfileRecorder != null)
            mSndfileRecorder.cancel();
        if (mRecorder.isRecording())
            mRecorder.stop();
        // Save options to prefs
        Options.save(getApplicationContext());
        // Without stopService the Track stays alive in MainApplication for the next service
        // instance.
        if (mRelease)
            getTrack().release();
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Every path returns START_STICKY; if the system restarts the service with a null intent,
     * action becomes "" and no branch matches.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : "";
        // An intent with no action does nothing.
        if (action == null)
            return START_STICKY;
        if (action.equals(MainService.CMD_PLAY_FILE)) {
            playFile(intent);
        } else if (action.equals(MainService.CMD_STOP_PREVIEW)) {
            // Only playback in mode 0, a file preview, is stopped; song playback carries on.
            if (isPlaying() && getTrack().getPlayMode() == 0)
                stop();
        } else if (action.equals(MainService.CMD_LOAD)) {
            // Load specified track
            String path = intent.getData().toString();
            load(path);
        } else if (action.equals(MainService.CMD_SAVE)) {
            // Save specified track
            String path = intent.getData().toString();
            // Format 0 and no sharing are used when the extras are missing.
            int format = intent.getIntExtra("format", 0);
            boolean share = intent.getBooleanExtra("share", false);
            save(path, format, share);
        } else if (action.equals(MainService.CMD_CREATE)) {
            // Create new track
            create();
        } else if (action.equals(Intents.ACTION_SAMPLE_BIND)) {
            // Bind sample to the cell
            int pid =
                    intent.getIntExtra(Intents.EXTRA_PID, -1);
            int cid =
                    intent.getIntExtra(Intents.EXTRA_CID, -1);
            int sid =
                    intent.getIntExtra(Intents.EXTRA_SAMPLE, -1);
            ResultReceiver rr =
                    intent.getParcelableExtra(Intents.EXTRA_RR);
            // The cell is set on the main thread and the sample id is echoed back as both the
            // result code and EXTRA_SAMPLE.
            getTrack().setChannelSampleId(pid, cid, sid);
            Bundle res = Intents.bundle(action);
            res.putInt(Intents.EXTRA_SAMPLE, sid);
            rr.send(sid, res);
        } else if (action.equals(Intents.ACTION_SAMPLE_ADD)) {
            // Add sample
            int pid =
                    intent.getIntExtra(Intents.EXTRA_PID, -1);
            int cid =
                    intent.getIntExtra(Intents.EXTRA_CID, -1);
            int sid =
                    intent.getIntExtra(Intents.EXTRA_SAMPLE, -1);
            ResultReceiver rr =
                    intent.getParcelableExtra(Intents.EXTRA_RR);
            // An intent without data is ignored and gets no reply on rr.
            Uri data = intent.getData();
            String filename = data != null ? data.toString() : "";
            // No reply is sent in this case.
            if (filename.isEmpty())
                return START_STICKY;
            // Check if sample already loaded
            filename = Utils.extractFilename(filename);
            // Finds a free name by adding a counter before the extension, always built from the
            // original filename, so counter 2 follows counter 1 and does not stack on it.
            int counter = 0;
            String name = filename;
            String newName = name;
            // The search stops after getSampleCount() tries at most, even if that name is also
            // taken.
            while (counter < getTrack().getSampleCount() &&
                    getTrack().getSampleByName(newName) != -1) {
                counter++;
                String ext = Utils.extractExt(filename);
                newName = Utils.trimExt(filename);
                newName += counter + "." + ext;
            }
            // The copy gets the free name, so the sample added below does not clash with an
            // existing one.
            String file = copyFileToCache(data.toString(), newName, false);
            Log.i("--- copied to cache: ", file);
            // A failed copy gives an empty path, which AddSampleRunnable answers with sid -1.
            new Thread(new AddSampleRunnable(file, pid, cid, sid, rr)).start();
        } else if (action.equals(Intents.ACTION_SAMPLE_LIST)) {
            // Get samples list
            Track track = getTrack();
            // Entry i of the list holds the name of sample i, so clients can use list positions as
            // sample ids.
            int count = track.getSampleCount();
            // With no samples the array is empty, and it is still sent with result code 0.
            String[] list = new String[count];
            for (int i = 0; i < count; i++) {
                list[i] = track.getSampleName(i);
            }
            Bundle bundle = Intents.bundle(action);
            bundle.putStringArray(Intents.EXTRA_LIST, list);
            // Send back result
            ((ResultReceiver) intent.getParcelableExtra(Intents.EXTRA_RR)).
                    send(0, bundle);
        } else if (action.equals(Intents.ACTION_SAMPLE_DELETE)) {
            // Delete sample
            int sid = intent.getIntExtra(Intents.EXTRA_SAMPLE, -1);
            getTrack().deleteSample(sid);
            ((ResultReceiver) intent.getParcelableExtra(Intents.EXTRA_RR)).
                    send(0, Intents.bundle(action));
        } else if (action.equals(Intents.ACTION_UNZIP)) {
            // Unzip file
            Uri data = intent.getData();
            // Tracks are extracted among the songs, samples among the samples.
            String songs = StorageUtils.getSongDir(this);
            // A source whose URI string starts with the song directory string unzips into the song
            // directory; anything else goes to the app's samples directory.
            String destPath = data.toString().startsWith(songs) ? songs : Utils.getAppDirectory(Utils.SAMPLES_DIR);
            ResultReceiver rr =
                    intent.getParcelableExtra(Intents.EXTRA_RR);
            // Unzipping runs on a new thread, and UnzipRunnable holds the receiver for its reply.
            new Thread(new UnzipRunnable(data.toString(), destPath, rr)).start();
        } else if (action.equals(Intents.ACTION_RECORD)) {
            // Record
            record(intent);
        } else if (action.equals(MainService.CMD_RESTART)) {
            // Only M and later need re-arming here, since their alarm fires once; before M the
            // repeating alarm carries on by itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.SECOND, RESTART_TIME);
                mRestartManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                        calendar.getTimeInMillis(), mRestartIntent);
            }
        } else if (action.equals(MainService.CMD_TOGGLE_PLAY)) {
            // The returned flag is not used here; failures are shown by play() as toasts.
            togglePlayback();
        }
        // Sticky, so the system may restart the service after killing it, with a null intent.
        return START_STICKY;
    }

    /**
     * Clearing the listener stops the handler from calling into a client that has unbound;
     * returning false means the next bind goes through onBind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Clear listener
        setOnServiceListener(null);
        // onRebind is not needed
        return false;
    }
}
