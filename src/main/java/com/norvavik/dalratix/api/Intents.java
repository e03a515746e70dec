package com.norvavik.dalratix.api;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import com.norvavik.dalratix.R;
import com.norvavik.dalratix.Utils;

import java.io.File;

public class Intents
{
	public static final String ACTION_RECORD = "com.dalratix.api.action.RECORD";
	public static final String ACTION_SAMPLE_ADD = "com.dalratix.api.action.SAMPLE_ADD";
	public static final String ACTION_SAMPLE_BIND = "com.dalratix.api.action.SAMPLE_BIND";
	public static final String ACTION_SAMPLE_DELETE = "com.dalratix.api.action.SAMPLE_DELETE";
	public static final String ACTION_SAMPLE_LIST = "com.dalratix.api.action.SAMPLE_LIST";
	public static final String ACTION_UNZIP = "com.dalratix.api.action.UNZIP";

	public static final String EXTRA_ACTION = "com.dalratix.api.extra.ACTION";
	public static final String EXTRA_CANCEL = "com.dalratix.api.extra.CANCEL";
	public static final String EXTRA_CID = "com.dalratix.api.extra.CID";
	public static final String EXTRA_LIST = "com.dalratix.api.extra.LIST";
	public static final String EXTRA_PID = "com.dalratix.api.extra.PID";
	public static final String EXTRA_RR = "com.dalratix.api.extra.RR";
	public static final String EXTRA_SAMPLE = "com.dalratix.api.extra.SAMPLE";

	public static final String GCM_REGISTER = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String GCM_RECEIVED = "com.google.android.c2dm.intent.RECEIVE";

	/**
	 * Returns a new bundle holding only the action under EXTRA_ACTION, e.g. bundle(ACTION_UNZIP).
	 */
	public static Bundle bundle(String action)
	{
		Bundle args = new Bundle();
		args.putString(EXTRA_ACTION, action);
		return args;
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static Intent selectFolder(String title)
	{
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return Intent.createChooser(intent, title);
	}
	
	public static Intent shareFile(Context context, String path)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		
		Uri data;
		// On Android 10 and later only a real URI string is passed through as is; a plain path
		// there still goes through FileProvider.
		if (Utils.isSAF() && Utils.isDocumentFile(path))
		{
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			data = Uri.parse(path);
			
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// The authority must match a FileProvider declared by the app, or getUriForFile
				// throws.
				data = FileProvider.getUriForFile(context, "com.norvavik.dalratix.provider", new File(path));
			} else {
				data = Uri.parse("file://" + path);
			}
		}
		intent.putExtra(Intent.EXTRA_STREAM, data);
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.created_with_dalratix));
		intent.setType("audio/*");
		return intent;
	}
	
	public static Intent shareText(String text)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.setType("text/plain");
		return intent;
	}

	public static Intent viewFile(Context context, String path)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri data;
		
		// Unlike shareFile there is no document-URI branch, so path must be a filesystem path.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			data = FileProvider.getUriForFile(context, "com.norvavik.dalratix.provider", new File(path));
		} else {
			data = Uri.parse("file://" + path);
		}
		intent.setDataAndType(data, "audio/*");
		return intent;
	}
}
