/*
 * Inflates the welcome screen, sets asset fonts on its loading and app-name labels, and adds the
 * version to the app name.
 */
package com.norvavik.dalratix.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvavik.dalratix.R;
import com.norvavik.dalratix.Utils;

public class WelcomeFragment extends BaseFragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.frag_welcome, container, false);
		
		// Font files are read from the attached activity's assets each time the view is created.
		Typeface lightitalic = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
		((TextView)v.findViewById(R.id.loading)).setTypeface(lightitalic);
		
		Typeface light = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Regular.ttf");
		TextView textView = v.findViewById(R.id.app);
		textView.setTypeface(light);
		String version = Utils.getVersion();
		// Keeps the layout's label text and adds a space and the version after it.
		textView.setText(textView.getText()+" "+version);
		return v;
	}
}
