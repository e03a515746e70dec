/*
 * Base for audio players that tracks audio focus and passes playback events to one listener.
 * Subclasses supply play, stop and isPlaying. init must run before the volume and busy checks,
 * which read the context it stores, and focus requests do nothing until init creates the focus
 * helper. While playing, a duckable focus loss halves the music volume and a full loss calls stop.
 * Regaining focus after a duckable loss restores the saved volume.
 */
package com.norvavik.dalratix.services;

import android.content.Context;
import android.media.AudioManager;

import com.norvavik.dalratix.api.AudioFocusHelper;
import com.norvavik.dalratix.api.MusicFocusable;
import com.norvavik.utils.Log;

public abstract class AudioPlayer implements MusicFocusable {
    enum AudioFocus { NoFocusNoDuck, NoFocusCanDuck, Focused }

    public interface OnPlaybackListener {
        void onStepChanged();
        void onAudioFinished();
        void onAudioError();
    }

    private static final int AUDIO_STREAM = AudioManager.STREAM_MUSIC;
    public static int getAudioStream() { return AUDIO_STREAM; }

    private Context mContext;
    private AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;
    private AudioFocusHelper mAudioFocusHelper;
    private OnPlaybackListener mOnPlaybackListener;
    private final Object mLock = new Object();
    private int mPrevVolume = 5;

    private volatile boolean mPlaying;

    /**
     * Saves the current stream volume and halves it with integer division when above 1, so 7
     * becomes 3 and 1 stays 1; restoreVolume puts the saved value back.
     */
    private void lowerVolume() {
        final AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int volume = audioManager.getStreamVolume(getAudioStream());
        mPrevVolume = volume;
        if (volume > 1) volume = volume / 2;
        audioManager.setStreamVolume(getAudioStream(), volume, 0);
    }

    private void restoreVolume() {
        final AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(getAudioStream(), mPrevVolume, 0);
    }

    /**
     * Each notify method holds mLock, the same lock setOnPlaybackListener takes, so swapping the
     * listener never interleaves with a callback; with no listener set, the call does nothing.
     */
    void notifyAudioError() {
        synchronized (mLock) {
            if (mOnPlaybackListener != null)
                mOnPlaybackListener.onAudioError();
        }
    }
    void notifyAudioFinished() {
        synchronized (mLock) {
            if (mOnPlaybackListener != null)
                mOnPlaybackListener.onAudioFinished();
        }
    }
    void notifyStepChanged() {
        synchronized (mLock) {
            if (mOnPlaybackListener != null)
                mOnPlaybackListener.onStepChanged();
        }
    }
    boolean isFocused() {
        return (mAudioFocus == AudioFocus.Focused);
    }

    /**
     * Asks for focus only when it is not already held and the helper exists, and the state changes
     * only if the request is granted, so callers check isFocused afterwards.
     */
    void tryToGetAudioFocus() {
        if (mAudioFocus != AudioFocus.Focused
                && mAudioFocusHelper != null
                && mAudioFocusHelper.requestFocus()
        ) {
            mAudioFocus = AudioFocus.Focused;
        }
    }
    void giveUpAudioFocus() {
        if (mAudioFocus == AudioFocus.Focused
                && mAudioFocusHelper != null
                && mAudioFocusHelper.abandonFocus()
        ) {
            mAudioFocus = AudioFocus.NoFocusNoDuck;
        }
    }

    public void init(Context context) {
        mContext = context;
        mAudioFocusHelper = new AudioFocusHelper(mContext, this);
    }

    public void release() {
        mPlaying = false;
    }

    /**
     * Busy means the audio mode is anything other than normal, such as during a call or while a
     * ringtone plays.
     */
    public boolean isBusy() {
        final AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getMode() != AudioManager.MODE_NORMAL;
    }

    public abstract int play();
    public abstract void stop();
    public abstract boolean isPlaying();


    public void setOnPlaybackListener(OnPlaybackListener listener) {
        synchronized (mLock) {
            mOnPlaybackListener = listener;
        }
    }

    @Override
    public void onGainedAudioFocus() {
        Log.d("-- onGainedAudioFocus: ", mAudioFocus);
        if (mAudioFocus == AudioFocus.NoFocusCanDuck)
            restoreVolume();
        mAudioFocus = AudioFocus.Focused;
    }

    @Override
    public void onLostAudioFocus(boolean canDuck) {
        Log.d("-- onLostAudioFocus: ", mAudioFocus, " : ", canDuck);
        // The state is recorded before the playing check, so a later gain still knows whether this
        // loss allowed ducking.
        mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;
        if (!isPlaying())
            return;
        if (canDuck)
            lowerVolume();
        else
            stop();
    }
}
