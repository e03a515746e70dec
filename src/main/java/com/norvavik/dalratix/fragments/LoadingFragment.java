/*
 * Shows the startup loading screen and drives asset installation through WorkManager. After the
 * view is built, a 500 ms delayed post calls initialize(), which hands control to
 * LoadingActivity.startInitialize(). installAssets() enqueues a one-time InstallWorker and
 * observes its WorkInfo, writing the progress percentage into the loading label. On success it
 * calls complete(), which again defers to LoadingActivity. Both hand-offs run only while the
 * fragment is visible, so a late callback after the screen has gone does nothing.
 */
package com.norvavik.dalratix.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.norvavik.dalratix.LoadingActivity;
import com.norvavik.dalratix.R;
import com.norvavik.dalratix.Utils;
import com.norvavik.dalratix.services.InstallWorker;
import com.norvavik.utils.ImageViewUtils;
import com.norvavik.utils.Log;

/**
 * displays initial loading screen
 */

public class LoadingFragment extends Fragment {

    private ImageView mImageView;
    private TextView mLoading;
    /**
     * Set only in installAssets; it stays null until an install has been started.
     */
    WorkManager mWorkManager;

    public static LoadingFragment newInstance() {
        LoadingFragment fragment = new LoadingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    void complete() {
        // The visibility check also keeps requireActivity() from being reached when the fragment
        // is hidden or detached.
        if(isVisible())
            ((LoadingActivity)requireActivity()).complete();
    }

    void initialize() {
        if(isVisible())
            ((LoadingActivity)requireActivity()).startInitialize();
    }

    public void installAssets() {

        // Installing needs either mounted external storage or SAF. If neither is available, the
        // user sees an error toast and no work is enqueued.
        boolean canWrite =  Utils.isExternalStorageMounted();

        if(!canWrite && !Utils.isSAF()) {
            Toast.makeText(requireContext(), R.string.error_install, Toast.LENGTH_LONG).show();
            return;
        }

        Log.d("-- free space: ", Utils.getFreeSpace());

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(InstallWorker.class).build();

        mWorkManager = WorkManager.getInstance(requireActivity());
        // The observer is bound to the view lifecycle, so updates stop once the view is destroyed
        // and never touch a released mLoading.
        mWorkManager.getWorkInfoByIdLiveData(workRequest.getId()).observe(getViewLifecycleOwner(), workInfo -> {
            // Only SUCCEEDED moves on to complete(). A failed or cancelled install shows the
            // install error, and other states show the last reported percentage.
            if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                Log.d("-- work finished");
                String status = getString(R.string.progress_title) + " 100%";
                mLoading.setText(status);
                complete();
            } else if (workInfo.getState().isFinished()) {
                Toast.makeText(requireContext(), R.string.error_install, Toast.LENGTH_LONG).show();
            } else {
                // Progress is what InstallWorker publishes under its PROGRESS key. For example, a
                // value of 42 shows the progress title followed by " 42%".
                Data progress = workInfo.getProgress();
                // A missing progress value shows 0%.
                int value = progress.getInt(InstallWorker.PROGRESS, 0);
                String status = getString(R.string.progress_title) + " " + value + "%";
                mLoading.setText(status);
            }
        });
        // The work is enqueued only after the observer is registered, which ties the request's id
        // to the LiveData watched above.
        mWorkManager.enqueue(workRequest);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_loading, container, false);
        mImageView = view.findViewById(R.id.backgroundView);
        mImageView.setDrawingCacheEnabled(false);
        ImageViewUtils.setAssetDrawable(mImageView,getContext(),"backgrounds/loading.jpg");

        Typeface lightFont = ResourcesCompat.getFont(requireContext(), R.font.roboto_light);
        Typeface regularFont = ResourcesCompat.getFont(requireContext(), R.font.roboto_regular);

        mLoading = view.findViewById(R.id.loading);
        mLoading.setTypeface(lightFont);

        TextView appView = view.findViewById(R.id.app);
        appView.setTypeface(regularFont);
        CharSequence appName = appView.getText();
        // Appends the version to the layout's app name, e.g. "DalraTix" becomes "DalraTix
        // 1.2".
        appView.setText(appName + " " + Utils.getVersion());
        // Waits 500 ms before starting initialization, so the loading screen is drawn first. The
        // call is skipped if the fragment is no longer visible by then.
        appView.postDelayed(this::initialize, 500);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Recycles the background bitmap before the view hierarchy is released.
        ImageViewUtils.recycleDrawable(mImageView);
        super.onDestroyView();
    }

}
