/*
 * Common base for the app's fragments. It binds the host activity as the AppController when
 * attached and lazily fetches the shared Track from the application. It also supplies empty hooks
 * that subclasses override for back and menu presses, results, redraws, reloads and playback
 * updates. allowBackPressed returns true unless a subclass says otherwise.
 */
package com.norvavik.dalratix.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.norvavik.dalratix.MainApplication;
import com.norvavik.dalratix.Track;
import com.norvavik.dalratix.api.AppController;
import com.norvavik.utils.Log;

public abstract class BaseFragment extends Fragment {
	AppController mController;
	Track mTrack;

	public boolean allowBackPressed() {
		Log.d("-- BaseFragment.allowBackPressed");
		return true;
	}

	public AppController getAppController() {
		return mController;
	}

	protected Track getTrack() {
		if (mTrack == null) {
			Activity activity = getActivity();
			// When the fragment has no activity, this falls back to the controller cast to
			// Activity, so the controller has to be an Activity. Both are null if onAttach never
			// ran.
			MainApplication application = MainApplication.get(activity != null ? activity : (Activity)mController);
			mTrack = application.getGmTrack();
		}
		return mTrack;
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// A host that does not implement AppController fails at attach time with a
		// RuntimeException naming the context, rather than later at first use.
		if (!(context instanceof AppController)) {
			throw new RuntimeException(context + " must implement AppController");
		}
		mController = (AppController)context;
	}

	public void onBackPressed() {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("-- Fragment destroyed: ", getTag());
	}

	public void onMenuPressed() {
	}

	public void onReceiveResult(int resultCode, Bundle data) {
	}

	public void redrawData() {
	}

	public void reload() {
	}

	public void updatePlayback() {
	}
}
