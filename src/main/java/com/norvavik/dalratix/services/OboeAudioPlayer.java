/*
 * Audio player whose sound is produced by a native engine, while the Java side starts and stops it
 * and paces step callbacks. init passes the device's output sample rate and frames per buffer,
 * read from AudioManager properties, to native code and then calls createEngine. play starts the
 * native track and a thread that calls notifyStepChanged about every 100 ms while the flag is set.
 * stop halts the native track, clears the flag and waits up to 100 ms for that thread.
 */
package com.norvavik.dalratix.services;

import android.content.Context;
import android.media.AudioManager;

public class OboeAudioPlayer extends AudioPlayer {

    volatile boolean playing;
    private Thread mThread;

    static native void setDefaultStreamValues(int sampleRate, int framesPerBurst);
    static native int createEngine();
    static native int destroyEngine();
    static native void playTrack();
    static native void stopPlayTrack();

    static void setDefaultStreamValues(final Context ctx) {
        final AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        final int sampleRate = Integer.parseInt(audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
        final int framesPerBuffer = Integer.parseInt(audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
        setDefaultStreamValues(sampleRate, framesPerBuffer);
    }

    @Override
    public void init(Context context) {
        super.init(context);
        setDefaultStreamValues(context);
        createEngine();
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public int play() {
        playTrack();
        playing = true;
        mThread = new Thread(() -> {
            android.os.Process.setThreadPriority(
                    android.os.Process.THREAD_PRIORITY_AUDIO);
            // The sleep comes before each callback, so the first step arrives after about 100 ms,
            // and one more may fire after stop clears the flag mid-sleep; an interrupt ends the
            // thread.
            while (isPlaying()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
                notifyStepChanged();
            }
        }, "AudioPlayer");
        mThread.start();
        return 0;
    }

    @Override
    public void stop() {
        stopPlayTrack();
        playing = false;
        try {
            if (mThread != null) mThread.join(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mThread = null;
    }
}
