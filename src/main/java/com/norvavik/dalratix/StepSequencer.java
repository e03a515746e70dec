/*
 * Binds the grid to one pattern, stored in channel by toggleSolo. It loads each row's label,
 * volume, solo/mute state and notes from the shared Track, writes note toggles back and follows
 * the playback position. Scrolling needs no extra work here.
 */
package com.norvavik.dalratix;

import android.content.Context;
import android.util.AttributeSet;

public class StepSequencer extends MixerSequencer implements ChannelOwner
{
	/**
	 * Pattern index passed to every Track call; -1 until toggleSolo sets it.
	 */
	int channel = -1;
	
	public StepSequencer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		refreshTask = new RefreshTask(this);
	}

	public final void toggleSolo(int channel) 
	{
		this.channel = channel;
	}
	
	/**
	 * A channel state of 2 means solo and 1 means muted; any other value clears both. Track fills
	 * the row's notes array.
	 */
	final void loadChannel(int index, String sampleName) 
	{
		Track track = Track.getInstance();
		ChannelState cs = getChannel(index);
		cs.label = FileUtil.getBaseName(sampleName);
		cs.volume = track.getChannelVolume(channel, index);
		int state = track.getChannelState(channel, index);					
		cs.solo = state == 2;
		cs.muted = state == 1;
					
		track.loadChannelData(channel, index, cs.notes);
	}
	
	@Override
	final void setNote2 (int rowIndex, int columnIndex, int note)
	{ 
		// Stores the toggle under this pattern, with any non-zero note meaning on.
		Track.getInstance().setNote(channel, rowIndex, columnIndex, note != 0); 		
	}
	
	@Override
	final void onScrolled() {}
	
	/**
	 * Shows the step while this pattern's order slot is active in play mode 2, or while the
	 * pattern plays alone. Otherwise playingStep is cleared once, so later calls skip the redraw;
	 * postInvalidate allows calls from a non-UI thread.
	 */
	@Override
	public final void updatePlayhead() 
	{
		Track track = Track.getInstance();
		int rowPos = track.getOrderPos();
		boolean editMode = track.getPlayMode() == 2; 
		if((track.getOrder(channel, rowPos) && editMode) || track.isPlayPattern(channel))
		{				
			playingStep = track.getStepPos();
			postInvalidate();
		} else if(playingStep != -1) 
		{
			playingStep = -1;
			postInvalidate();
		}
	}	
}
