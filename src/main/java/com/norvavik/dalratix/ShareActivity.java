/*
 * Hands an audio file to the SoundCloud app through its share intent, adding a title, description,
 * public flag, genre and tags. When no activity takes the intent, it shows dialog 0, which
 * onCreateDialog builds with yes and no buttons. isSoundCloudInstalled checks that the package
 * exists and meets a minimum version code.
 */
package com.norvavik.dalratix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

public class ShareActivity extends Activity
{
    static final Uri marketUri = Uri.parse("market://details?id=com.soundcloud.android");
    
	/**
	 * The file path becomes a file URI in EXTRA_STREAM; the result comes back under request code
	 * 1.
	 */
	final void shareTrack(String filePath, String trackName)
	{
		try
		{
			Intent shareIntent = new Intent("com.soundcloud.android.SHARE");
			Uri uri = Uri.fromFile(new File(filePath));
			shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
			shareIntent.putExtra("com.soundcloud.android.extra.title", trackName);
			shareIntent.putExtra("com.soundcloud.android.extra.description",
					"Track made with DalraTix app (http://www.music-app.example).");
			shareIntent.putExtra("com.soundcloud.android.extra.public", true);
			shareIntent.putExtra("com.soundcloud.android.extra.genre", "Track");			
			String tags[] = {"track", "dalratix",
					"soundcloud:created-with-client-id=YOUR_CLIENT_ID"};
			shareIntent.putExtra("com.soundcloud.android.extra.tags", tags);
			startActivityForResult(shareIntent, 1);
		} catch(ActivityNotFoundException e)
		{
			// Id 0 is the only id onCreateDialog builds.
			showDialog(0);
		}																	
	}	
	
	/**
	 * Ids other than 0 yield null.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) 
	{
		Dialog dialog = null;
		
		if(id==0)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.sc_app_not_found);
			builder.setMessage(R.string.sc_app_not_found_message);		
			builder.setPositiveButton(android.R.string.yes, new PositiveClickListener(this));
			builder.setNegativeButton(android.R.string.no, new NegativeClickListener(this));
			dialog = builder.create();
		}
	
		return dialog;
	}		

	/**
	 * False when the package is missing or its version code is below 22.
	 */
	public final boolean isSoundCloudInstalled()
	{
	    try 
	    {
	        PackageManager manager = getPackageManager();
	        PackageInfo info = manager.getPackageInfo("com.soundcloud.android", PackageManager.GET_META_DATA);
	        return info != null && info.versionCode >= 22;
	    }
	    catch (PackageManager.NameNotFoundException e) {
	        return false;
	    }
	}	
}
