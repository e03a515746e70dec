/*
 * Streams audio through an AudioTrack from a dedicated thread that repeatedly fills a 512-short
 * buffer from native code. play takes focus, builds the track and starts the thread, returning
 * PLAY_OK or a failure code. run writes chunks until native code returns a negative length, a
 * write fails or mPlaying is cleared; it then stops the track, reports completion and releases it.
 * stop clears the flag and waits briefly for the thread. Only when no thread was recorded does
 * stop tear the track down itself.
 */
package com.norvavik.dalratix.services;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.norvavik.utils.Log;

public class JavaAudioPlayer extends AudioPlayer implements Runnable {

    public static final int PLAY_NOFOCUS = 1;
    public static final int PLAY_BADFORMAT = 2;
    public static final int PLAY_BADSTATE = 3;
    public static final int PLAY_ERROR = 4;

    private static final int PLAY_OK = 0;
    private static final int AUDIO_STREAM = AudioManager.STREAM_MUSIC;
    private static final int SAMPLE_RATE = 44100;
    private static final int CHUNK_SIZE = 512;
    private static final int CHANNELS_NUM = 12;

    private volatile boolean mPlaying;
    private Thread mThread;
    private final short[] mBuffer = new short[CHUNK_SIZE];
    private AudioTrack mTrack;
    private int minBufLen;

    @Override
    public boolean isPlaying() {
        return (mTrack != null && mTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
    }

    public int play() {
        if (isPlaying()) return PLAY_OK;
        tryToGetAudioFocus();
        if (!isFocused()) return PLAY_NOFOCUS;

        minBufLen = AudioTrack.getMinBufferSize(SAMPLE_RATE, CHANNELS_NUM, AudioFormat.ENCODING_PCM_16BIT);
        Log.d("-- play(): minBufLen = ", minBufLen);
        if (minBufLen == AudioTrack.ERROR || minBufLen == AudioTrack.ERROR_BAD_VALUE) {
            // No support for selected format value.
            return PLAY_BADFORMAT;
        }

        // getMinBufferSize returns bytes, and one 512-short chunk takes 1024 bytes, so the track
        // buffer always holds at least one full chunk.
        minBufLen = Math.max(minBufLen, CHUNK_SIZE * 2); // USE AT LEAST CHUNK_SIZE * 2
        try {
            mTrack = new AudioTrack(
                    AUDIO_STREAM,
                    SAMPLE_RATE,
                    CHANNELS_NUM,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minBufLen,
                    AudioTrack.MODE_STREAM
            );

            Log.d("-- play(): state = ", mTrack.getState());
            // An uninitialised track is freed and focus handed back, so a failed play leaves
            // neither a track nor focus behind.
            if(mTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
                release();
                giveUpAudioFocus();
                return PLAY_BADSTATE;
            }

            mThread = new Thread(this, "AudioPlayer");
            mThread.start();
            return PLAY_OK;
        } catch (IllegalThreadStateException e) {
            e.printStackTrace();
            return PLAY_ERROR;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return PLAY_ERROR;
        }
    }

    /**
     * Fills the frame with rendered samples and returns how many to write; a negative value ends
     * playback.
     */
    public native int nativeProcess(short[] frame);

    @Override
    public void release() {
        if (mTrack != null) mTrack.release();
        mTrack = null;
        mPlaying = false;
    }

    @Override
    public void run() {
        // If the track cannot start, the thread reports an audio error and releases the track
        // before exiting, and it sends no finished callback.
        try {
            mTrack.play();
        } catch (Exception e) {
            e.printStackTrace();
            notifyAudioError();
            release();
            return;
        }

        // mPlaying mirrors the track's real state, so if play did not start it, the loop is
        // skipped and teardown runs at once.
        mPlaying = mTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
        try {
            if (mPlaying) {
                android.os.Process.setThreadPriority(
                        android.os.Process.THREAD_PRIORITY_URGENT_AUDIO
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        while (mPlaying) {
            int len = nativeProcess(mBuffer);
            if (len < 0 || !mPlaying) {
                Log.w("-- audio exit: ", len, ", ", mPlaying);
                break;
            }
            int written = AudioTrack.ERROR_INVALID_OPERATION;
            if (mTrack != null) {
                try {
                    written = mTrack.write(mBuffer, 0, len);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            // A failed write reports an error and ends the loop, but the step callback below still
            // fires once for that chunk.
            if (written == AudioTrack.ERROR_INVALID_OPERATION || written == AudioTrack.ERROR_BAD_VALUE) {
                Log.w("-- audio error code: ", written);
                notifyAudioError();
                mPlaying = false;
            }
            notifyStepChanged();
        }

        // Holds the same monitor as the teardown block in stop, so the stop, notify and release
        // sequence never runs in both at the same time.
        synchronized (this) {
            try {
                mTrack.stop();
                mTrack.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mPlaying = false;
            notifyAudioFinished();
            release();
        }
        Log.w("-- audio thread end: ", mPlaying);
    }

    @Override
    public void stop() {
        giveUpAudioFocus();
        // Waits about one buffer's playing time, capped at 100 ms: 3528 bytes give 3528 / 44100 ×
        // 1000 = 80 ms, while 8192 bytes give 185, so the wait is 100.
        int timeout = Math.min((int) (minBufLen / (float)SAMPLE_RATE * 1000), 100);
        Log.d("-- stop(): timeout = ", timeout);
        mPlaying = false;
        // The thread is read into a local before mThread is cleared, so the teardown below can
        // tell whether a thread owned the track.
        Thread thread = mThread;
        try {
            if (thread != null) thread.join(timeout);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        this.mThread = null;
        synchronized (this) {
            // A thread still in its loop stops, reports and releases the track itself when it
            // ends, and one that has ended has done so already.
            if (thread != null) return;
            try {
                if (mTrack != null &&
                        mTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING
                ) {
                    mTrack.stop();
                    mTrack.flush();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            notifyAudioFinished();
            release();
        }
    }
}
