/*
 * A screen that edits one pattern in a StepSequencer: it reads the pattern id from its intent,
 * points the sequencer at it, and rebuilds the rows from Track through refreshSequencer after each
 * change. As the sequencer's listener, it opens the sample list for label taps and a
 * copy/paste/clear/shift popup for long presses, and forwards header taps as step positions. The
 * options menu toggles pattern playback and mixer edit mode, and copies, pastes or clears the
 * whole pattern. selectedChannel carries the channel from a callback to the result or menu
 * handler.
 */
package com.norvavik.dalratix;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.norvavik.dalratix.ui.PopupMenu;

public class StepSequencerActivity extends Activity
	implements SequencerListener
{
	public static String EXTRA_PATTERN_ID = "pattern.pid";
	
	/**
	 * Stays 0 when the intent carries no pattern extra.
	 */
	int patternId = 0;
	
	public static int SAMPLE_REQUEST_CODE = 100;
		
	StepSequencer sequencer;
	
	/**
	 * Channel chosen by the last label tap or long press; set to -1 before the pattern-wide shift.
	 */
	int selectedChannel = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.pattern);
	    
	    Intent intent = getIntent();
	    patternId = intent.getIntExtra(EXTRA_PATTERN_ID, patternId);
	    
	    sequencer = (StepSequencer)findViewById(R.id.sequencer);
	    sequencer.setListener(this);
	    
	    // Must come before refreshSequencer, because loadChannel reads the pattern index it sets.
	    sequencer.toggleSolo(patternId);
	    refreshSequencer();
	    
	    AudioPlayer.instance.setChannelOwner(sequencer);
	}

	@Override
	public final void openSampleList(int channel)
	{
		selectedChannel = channel;
		Intent intent = new Intent(this, SampleListActivity.class);
		startActivityForResult(intent, SAMPLE_REQUEST_CODE);
	}
	
	@Override
	public final void showChannelMenu(int channel)
	{
		selectedChannel = channel;
		Resources res = getResources();
		PopupMenu menu = new PopupMenu(this);
		menu.addItem(res.getString(R.string.popup_copy));
		menu.addItem(res.getString(R.string.popup_paste));
		menu.addItem(res.getString(R.string.popup_clear));
		menu.addItem(res.getString(R.string.popup_shift));
		
		menu.setOnItemSelectedListener(new ChannelMenuListener(this));
		menu.show(sequencer);
	}
	
	/**
	 * which is the popup position, in the order showChannelMenu adds the items; unknown positions
	 * return without a refresh.
	 */
	final void onChannelMenuItem (int which)
	{ 													 
		switch(which)
		{
			case 0:
				Track.getInstance().copyChannel(patternId, selectedChannel);
			break;
			case 1:			
				Track.getInstance().pasteChannel(patternId, selectedChannel);
			break;
			case 2:			
				Track.getInstance().clear(patternId, selectedChannel);
			break;
			case 3:		
				showShiftDialog();
			break;
			default:
				return;
		}
		refreshSequencer();
	}
	
	private void showShiftDialog()
	{
		ShiftCallback callback = new ShiftCallback(this);
		new ShiftDialog(this, callback, patternId, selectedChannel).show(sequencer);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A result code of 0 means the sample list was cancelled, so nothing changes.
		if(resultCode != 0)
		{
			if(requestCode == SAMPLE_REQUEST_CODE)
			{
				Track track = Track.getInstance();
				// Sample id 0 is used when the extra is missing.
				int sampleId = data.getIntExtra("samplelist.id", 0);
				track.setChannelSampleId(patternId, selectedChannel, sampleId);
				refreshSequencer();
			}			
		}		
	}
	
	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.sample, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.play);
		boolean playing = AudioPlayer.instance.isPlaying();
		boolean playPattern = Track.getInstance().isPlayPattern(patternId);
		// Shows Stop only when the player runs this pattern; otherwise Play.
		boolean state = playing && playPattern;
		int text = state ? R.string.stop : R.string.play;
		item.setTitle(getResources().getString(text));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
	    switch (item.getItemId())
	    {
	        case R.id.shift:
	        	selectedChannel = -1;
	        	showShiftDialog();
	        	return true;
	        case R.id.play:
	        	AudioPlayer player = AudioPlayer.instance;
	        	boolean playing = player.isPlaying();
	        	boolean playPattern = Track.getInstance().isPlayPattern(patternId);
	        	boolean state = playing && playPattern;
	        	if(state)
	        		player.stop();
	        	else
	        	{
	        		// Selects the pattern and makes the sequencer the player's channel owner
	        		// before starting.
	        		Track.getInstance().playPattern(patternId);
	        		player.setChannelOwner(sequencer);
	        		player.play();
	        	}
	        	return true;
	        case R.id.mixer:
	        	sequencer.setEditMode(!sequencer.editMode);
	        	return true;
	        case R.id.copy:
	        	Track.getInstance().copy(patternId);
	        	return true;
	        case R.id.paste:
	        	Track.getInstance().paste(patternId);
	        	refreshSequencer();	        	
	        	return true;
	        case R.id.clear_all:
	        	// Clears every channel of the pattern, one row at a time.
	        	for(int i =0; i < sequencer.getRowCount(); i++)
	        		Track.getInstance().clear(patternId, i);
	        	refreshSequencer();
	        	return true;
	        default:
	            return true;
	    }
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	// Back first leaves mixer edit mode; a second press closes the screen.
    	if(keyCode == KeyEvent.KEYCODE_BACK && sequencer.editMode)
    	{
    		sequencer.setEditMode(false);
    		return true;
    	}
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public final void onStepPosChanged(int stepPos)
	{
		Track.getInstance().setStepPos(stepPos);
	}
	
	@Override
	public final void onEndReached() {}
	
	/**
	 * reset comes first so repeated refreshes don't stack rows. The step count is fixed at 16, and
	 * each row's data is loaded after all rows exist.
	 */
	final void refreshSequencer()
	{
		sequencer.reset();
		Track track = Track.getInstance();
		int count = track.getChannelCount(patternId);
		sequencer.addRows(count);
		sequencer.setStepCount(16);
		for(int i=0; i < count; i++)
		{
			String sampleName = track.getChannelSample(patternId, i);
			sequencer.loadChannel(i, sampleName);
		}
		sequencer.invalidate();				
	}

	@Override
	public final void openMenu()
	{
		openOptionsMenu();
	}	
}
