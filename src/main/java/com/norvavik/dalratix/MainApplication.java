/*
 * Keeps one Track and one Store per process, each built on its first request, and loads the
 * options in onCreate, which runs before any activity of the app.
 */
package com.norvavik.dalratix;

import android.app.Application;
import android.content.Context;

import com.norvavik.dalratix.api.Options;

/**
 * Holds the process-wide track and store. The options are loaded before any screen reads them.
 */
public class MainApplication extends Application {
    private Track mTrack;
    private Store mStore;

    public static MainApplication get(Context context) {
        return (MainApplication) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Options.load(this);
    }

    /**
     * Synchronized, so callers on several threads share the single track; createNewTrack leaves an
     * empty song ready before the first caller gets it.
     */
    public synchronized Track getGmTrack() {
        if (mTrack == null) {
            mTrack = new Track();
            mTrack.createNewTrack();
        }
        return mTrack;
    }

    public synchronized Store getStore() {
        if (mStore == null) mStore = new Store(this);
        return mStore;
    }
}
