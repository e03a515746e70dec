package com.norvavik.dalratix.api;

/**
 * Events that services.MainService posts to the bound activity, on the main thread.
 */
public interface OnServiceListener {
    void onServiceAudioError();
    void onServiceStepChanged();
    void onServiceTrackCreated();
    void onServiceTrackLoaded(String file);
    void onServiceTrackSaved(String file, boolean share, boolean export);
    void onServiceUpdatePlayback();
}
