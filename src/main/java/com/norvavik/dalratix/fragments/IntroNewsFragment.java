/*
 * Intro page that loads a background image from the app's assets, sets the title and description
 * in light and regular Roboto fonts, and wires a button that opens the what's-new page in a Custom
 * Tab and logs an analytics event. The background drawable loaded when the view is created is
 * released when the view is destroyed, so each new view loads it again.
 */
package com.norvavik.dalratix.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.norvavik.components.browser.CustomTabsBrowser;
import com.norvavik.dalratix.R;
import com.norvavik.dalratix.Utils;
import com.norvavik.dalratix.api.EasyTracker;
import com.norvavik.utils.ImageViewUtils;

public class IntroNewsFragment extends Fragment {
	private ImageView imageView;

	public static IntroNewsFragment newInstance() {
		IntroNewsFragment fragment = new IntroNewsFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	final View.OnClickListener mOnClickListener = view -> {
		String version = Utils.getVersion();
		// The fragment is the app's version, so the opened page can jump to the section for the
		// running version.
		CustomTabsBrowser.openUrl(getContext(), getString(R.string.gm_whatsnew) + "#" + version);
		EasyTracker.log(getActivity(), "intro_news", "whats_new");
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_intro_news, container, false);
		imageView = view.findViewById(R.id.backgroundView);
		// The drawing cache stays off, so no extra bitmap copy of the background is kept.
		imageView.setDrawingCacheEnabled(false);
		ImageViewUtils.setAssetDrawable(imageView, getContext(), "backgrounds/news.jpg");

		Typeface light = ResourcesCompat.getFont(getContext(), R.font.roboto_light);
		Typeface regular = ResourcesCompat.getFont(getContext(), R.font.roboto_regular);

		TextView tv = view.findViewById(R.id.title);
		tv.setTypeface(regular);

		tv = view.findViewById(R.id.description);
		tv.setTypeface(light);

		view.findViewById(R.id.intro_know_more).setOnClickListener(mOnClickListener);

		return view;
	}

	@Override
	public void onDestroyView() {
		// This releases the asset drawable before the base class tears down the view; the next
		// onCreateView loads a fresh one.
		ImageViewUtils.recycleDrawable(imageView);
		super.onDestroyView();
	}
}
