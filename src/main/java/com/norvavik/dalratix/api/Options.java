/*
 * Keeps the app's persistent settings as static typed options, each tied to a preference key and a
 * default value. load copies every option from the default SharedPreferences into memory, and save
 * writes all of them through one editor. Callers read and change the in-memory values directly, so
 * a change made with setValue or the saveLast helpers lasts only until the process ends unless
 * save runs afterwards. All state is static and shared by every caller in the process.
 */
package com.norvavik.dalratix.api;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public class Options {
    /**
     * Zero means no rating time has been set yet; RatingHelper checks for 0 to schedule the first
     * prompt.
     */
    public static OptLong ratingTime = new OptLong("rating", 0L);
    public static OptString lastTrack = new OptString("last.track", "");
    public static OptString lastPath = new OptString("last.path", "");
    public static OptString appFolder = new OptString("app.folder", "");
    public static OptString sampleFolders = new OptString("sample.folders", "");
    public static OptBoolean loadLastTrack = new OptBoolean("opt.last.track", true);
    public static OptBoolean screenWakeLock = new OptBoolean("opt.screen.wakelock", true);
    public static OptBoolean stopPlaying = new OptBoolean("opt.stop.playing", false);
    public static OptBoolean playOnce = new OptBoolean("opt.play.once", false);
    public static OptBoolean showTutorial = new OptBoolean("show.hints", true);
    public static OptBoolean launchIntro = new OptBoolean("launch.intro", true);
    public static OptBoolean showImportTrackAlert = new OptBoolean("alert.import.track", true);
    public static OptBoolean showImportSamplesAlert = new OptBoolean("alert.samples.track", true);
    /**
     * A compile-time constant, not a stored option, so load and save leave it alone.
     */
    public static final boolean SOUNDCLOUD_ENABLED = false;

    public static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * A key missing from preferences leaves that option at its current value, so on first launch
     * every option keeps its default.
     */
    public static void load(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        loadLastTrack.restore(prefs);
        screenWakeLock.restore(prefs);
        stopPlaying.restore(prefs);
        playOnce.restore(prefs);
        showTutorial.restore(prefs);
        lastTrack.restore(prefs);
        lastPath.restore(prefs);
        appFolder.restore(prefs);
        sampleFolders.restore(prefs);
        launchIntro.restore(prefs);
        ratingTime.restore(prefs);
        showImportTrackAlert.restore(prefs);
        showImportSamplesAlert.restore(prefs);
    }

    /**
     * All options go into one editor and apply writes them together in the background, so a read
     * right after save still sees the new values in memory.
     */
    public static void save(Context context) {
        SharedPreferences.Editor e = getSharedPreferences(context).edit();
        loadLastTrack.store(e);
        screenWakeLock.store(e);
        stopPlaying.store(e);
        playOnce.store(e);
        showTutorial.store(e);
        lastTrack.store(e);
        lastPath.store(e);
        appFolder.store(e);
        sampleFolders.store(e);
        launchIntro.store(e);
        ratingTime.store(e);
        showImportTrackAlert.store(e);
        showImportSamplesAlert.store(e);
        e.apply();
    }

    /**
     * Sets the value in memory only; it is not stored until save is called.
     */
    public static void saveLastPath(String dirPath) {
        lastPath.setValue(dirPath);
    }

    public static void saveLastTrack(String trackPath) {
        lastTrack.setValue(trackPath);
    }

    public static final class OptString extends Option<String> {
        public OptString(final String name, final String defValue) {
            super(name, defValue);
        }

        public boolean isEmpty() {
            return value().isEmpty();
        }

        @Override
        public void restore(SharedPreferences prefs) {
            // The current value is passed as the fallback, so a missing key leaves mValue
            // unchanged; OptLong and OptBoolean restore the same way.
            mValue = prefs.getString(mName, mValue);
        }
    }

    public static final class OptLong extends Option<Long> {
        public OptLong(final String name, final Long defValue) {
            super(name, defValue);
        }

        @Override
        public void restore(SharedPreferences prefs) {
            mValue = prefs.getLong(mName, mValue);
        }
    }

    public static final class OptBoolean extends Option<Boolean> {
        public OptBoolean(final String name, final Boolean defValue) {
            super(name, defValue);
        }

        @Override
        public void restore(SharedPreferences prefs) {
            mValue = prefs.getBoolean(mName, mValue);
        }
    }
}
