/*
 * Shows the about screen, and opens a web link in a system-chosen viewer when one of its link
 * buttons is tapped.
 */
package com.norvavik.dalratix;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

public class AboutActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about);
	}

	public void social(View v) {
		String url = "http://twitter.com/sampleapp";
		// Any view other than the two ids below keeps the default URL.
		switch (v.getId()) {
		case R.id.dash_fb:
			url = "http://facebook.com/sampleapp";
			break;
		case R.id.dash_rss:
			url = "http://blog.sampleapp.example";
			break;
		}
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

}
