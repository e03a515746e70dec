package com.norvavik.dalratix.api;

/**
 * Receives the audio focus changes that AudioFocusHelper forwards.
 */
public interface MusicFocusable {
    void onGainedAudioFocus();
    void onLostAudioFocus(boolean canDuck);
}
