/*
 * A full-screen list of saved songs, read from the songs directory through SongFileFilter, sorted
 * by file name and shown by base name. Tapping an entry puts its name in the edit field and
 * enables loading. Save starts enabled only when the initial name is non-empty, and the create,
 * load, save and name-edit actions are handled by separate listener classes.
 */
package com.norvavik.dalratix;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

public class TrackActivity extends ListActivity
{
	/**
	 * File names in the same order as the adapter rows, so a list position maps back to its file.
	 */
	private ArrayList songNames = new ArrayList();

	Button loadButton;
	Button saveButton;
	EditText nameEdit;
	
	String songName;
		
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    // Window features have to be requested before any content is set.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);	    
	    setContentView(R.layout.track);
	    
	    getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT,
	    		WindowManager.LayoutParams.FILL_PARENT);
	    
		Button createButton = (Button) findViewById(R.id.create);
		createButton.setOnClickListener(new CreateClickListener(this));
		loadButton = (Button) findViewById(R.id.load);
		loadButton.setOnClickListener(new LoadClickListener(this));
		saveButton = (Button) findViewById(R.id.save);
		saveButton.setOnClickListener(new SaveClickListener(this));
		saveButton.setEnabled(false);

		nameEdit = (EditText) findViewById(R.id.name);
		nameEdit.setOnEditorActionListener(new NameEditorListener(this));

		String song = getIntent().getStringExtra("song.name");
		// A missing song name defaults to "untitled".
		song = song == null ? "untitled" : song;
		nameEdit.setText(song);
		
		String text = nameEdit.getText().toString();
		saveButton.setEnabled(text.length() > 0);

		//fill song list		
		File file = new File(FileUtil.getDirectory("songs")); 
		File[] files = file.listFiles(new SongFileFilter(this, (byte) 0));
		// A folder that can't be read lists as empty
		if (files == null) files = new File[0];
		// Sorted map keyed by file name, so the list comes out in name order with each name once.
		TreeMap<String, String> map = new TreeMap<String, String>();
		for(final File temp : files)
		{
			if(!temp.isDirectory())
			{
				String name = temp.getName();
				map.put(name, name);
			}
		}
		
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		SimpleAdapter sadapter = new SimpleAdapter(this, list, R.layout.file_dialog_row,
				new String[] { "key", "image"}, new int[] {R.id.fdrowtext, R.id.fdrowimage} );
		// tailMap("") covers every entry, since each string is at least the empty string.
		for(String name : map.tailMap("").values())
		{
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("key", FileUtil.getBaseName(name));
			item.put("image", R.drawable.file);
			list.add(item);
			songNames.add(name);
		}
		
		sadapter.notifyDataSetChanged();
		setListAdapter(sadapter);
	    
	}
	
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
		// Positions outside the stored names are ignored.
		if(position < songNames.size() && position >= 0)
		{
        	songName = (String) songNames.get(position);
        	// The edit field gets the base name, while songNames keeps the full file name.
        	songName = FileUtil.getBaseName(songName);
        	nameEdit.setText(songName);
        	v.setSelected(true);
            loadButton.setEnabled(true);
		}
	}
	
}
