/*
 * Wraps AudioManager focus requests for music playback and turns focus changes into calls on a
 * MusicFocusable; requestFocus and abandonFocus return true only when the system grants the
 * request.
 */
package com.norvavik.dalratix.api;

import android.content.Context;
import android.media.AudioManager;

public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener
{
	private AudioManager mAM;
	private MusicFocusable mFocusable;
	
	public AudioFocusHelper(Context context, MusicFocusable focusable)
	{
		mAM = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		mFocusable = focusable;
	}
	
	public boolean abandonFocus()
	{
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAM.abandonAudioFocus(this);
	}
	
	@Override
	public void onAudioFocusChange(int focusChange)
	{
		// With no focusable, every focus change is ignored.
		if (mFocusable == null) return;
			
		switch (focusChange)
		{
		case AudioManager.AUDIOFOCUS_GAIN:
			mFocusable.onGainedAudioFocus();
			break;
			
		// Permanent and transient losses both report without ducking; only the can-duck loss
		// passes true.
		case AudioManager.AUDIOFOCUS_LOSS:
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			mFocusable.onLostAudioFocus(false);
			break;

		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			mFocusable.onLostAudioFocus(true);
			break;
			
		default:
			break;
		}
	}
	
	public boolean requestFocus()
	{
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAM.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}
}
