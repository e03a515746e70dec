/*
 * Extends SimpleAdapter so that a selected row in a file list can slide open an inline menu.
 * getView reads each row's map. A selected row shows the menu, which the OnExpandListener fills,
 * and hides its icon; other rows show the drawable stored under the image key. Directory rows
 * expand only when they also carry a dirmenu entry.
 */
package com.norvavik.dalratix.api;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.norvavik.dalratix.R;

import java.util.List;
import java.util.Map;

public class FileAdapter extends SimpleAdapter
{
	public static final String TAG_DATA = "data";
	public static final String TAG_DIRMENU = "dirmenu";
	public static final String TAG_IMAGE = "image";
	public static final String TAG_ISDIR = "isdir";
	public static final String TAG_SELECTED = "selected";
	public static final String TAG_TITLE = "title";
	
	private final List<? extends Map<String, ?>> mData;
	private OnExpandListener mOnExpandListener = null;
	
	public interface OnExpandListener {
		void onExpandLayout(LinearLayout layout);
	}
	
	public FileAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to)
	{
		super(context, data, resource, from, to);
		mData = data;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = super.getView(position, convertView, parent);
		TextView tv = v.findViewById(android.R.id.text1);
		
		LinearLayout expander = v.findViewById(R.id.expander);
		Map<String, ?> item = mData.get(position);
		
		boolean selected = false;
		Boolean t = (Boolean)item.get(TAG_SELECTED);
		if (t != null && t) selected = true;
        
		boolean menu = selected;
		Boolean isDir = (Boolean)item.get(TAG_ISDIR);
		if (isDir != null && isDir)
		{
			t = (Boolean)item.get(TAG_DIRMENU);
			// Only the presence of the dirmenu key matters here, not its value.
			menu = selected && t != null;
		}
	    // A recycled view can still hold a previous row's menu, so it is cleared before the row is
	    // decided again.
	    if (expander.getVisibility() == LinearLayout.VISIBLE)
		{
			expander.removeAllViews();
			expander.setVisibility(LinearLayout.GONE);
		}
		// Without a listener nothing would fill the menu, so the row falls back to showing its
		// icon.
		if (menu && mOnExpandListener != null)
		{
			mOnExpandListener.onExpandLayout(expander);
			// Slides the menu in from one full width to its left over 200 ms and keeps it at its
			// end position.
			Animation animation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, 
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			animation.setDuration(200);
			animation.setFillAfter(true);
			expander.setAnimation(animation);
			expander.setVisibility(LinearLayout.VISIBLE);
	        tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		else {
			Integer imgId = (Integer)item.get(TAG_IMAGE);
	        tv.setCompoundDrawablesWithIntrinsicBounds(imgId, 0, 0, 0);
		}
        return v;
	}
	
	public void setOnExpandListener(OnExpandListener listener)
	{
		mOnExpandListener = listener;
	}
}
