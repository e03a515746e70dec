/*
 * Shows the project's samples and lets the user bind the selected one, open the file list to add
 * or replace one, delete one after confirmation, or open the recorder. The list is requested from
 * the app controller in onActivityCreated and filled when ACTION_SAMPLE_LIST arrives in
 * onReceiveResult; a delete result requests the list again through reload(). When RatingHelper
 * allows it, a rating banner covers the bottom of the screen and ads stay hidden until one of its
 * buttons is pressed. Rating uses the Play in-app review flow and opens the store page when the
 * flow fails.
 */
package com.norvavik.dalratix.fragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.norvavik.components.browser.CustomTabsBrowser;
import com.norvavik.dalratix.R;
import com.norvavik.dalratix.api.FileAdapter;
import com.norvavik.dalratix.api.Intents;
import com.norvavik.dalratix.api.RatingHelper;
import com.norvavik.utils.Log;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.ArrayList;
import java.util.HashMap;

/** Lists the samples available to the project */
public class SampleListFragment extends BaseFragment {

    /**
     * One map per sample with its title and icon; a row's index is what the controller gets as the
     * sample index.
     */
    ArrayList<HashMap<String, Object>> mData = new ArrayList<>();
    FileAdapter mAdapter;

    ListView mListView;

    private RatingHelper mRatingHelper;
    private ReviewManager mReviewManager;

    /** Active element index */
    int mSelected = -1;

    /**
     * With arguments present, Bundle.getInt without a default gives 0 for a missing key, so the -1
     * defaults hold only when there are no arguments.
     */
    int mPid = -1;
    int mCid = -1;


    /** Click listener */
    final View.OnClickListener mOnClickListener = v -> {

        int id = v.getId();
        if (id == R.id.download) {
            CustomTabsBrowser.openUrl(requireContext(), getString(R.string.gm_samples));
        }
        else if (id == R.id.add) {
            // Add and Replace open the same file list and differ only in the third argument, -1
            // here and the selected index for Replace.
            mController.openFileList(mPid, mCid, -1);
        }
        else if (id == R.id.accept) {
            accept();
        }
        else if (id == R.id.replace) {
            mController.openFileList(mPid, mCid, mSelected);
        }
        else if (id == R.id.remove) {
            // Delete only asks for confirmation when a row is selected.
            if(mSelected != -1) {
                delete();
            }
        }
        else if (id == R.id.record) {
            mController.openRecorder();
        }
        else if (id == R.id.help) {
            CustomTabsBrowser.openUrl(requireContext(), getString(R.string.gm_tutorial_samples));
        }

    };

    protected void accept() {
        // Request file controller
        mController.bindSample(mPid, mCid, mSelected);
    }

    /** Event on item selected */
    final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            // Previews by list index with no path, and does so even when the tapped row is already
            // selected.
            mController.preview(position, null);

            if (mSelected == position) {
                return;
            }
            // The bounds check skips clearing a stale index, for example after the list has been
            // refilled with fewer rows.
            if(mSelected >= 0 && mSelected < mData.size()) {
                // Remove previous marker
                mData.get(mSelected).remove(FileAdapter.TAG_SELECTED);
                Log.d("-- old data: ", mData.get(mSelected));
            }
            // Set new marker
            mData.get(position).put(FileAdapter.TAG_SELECTED, true);

            // Update view
            mAdapter.notifyDataSetChanged();
            mSelected = position;
        }
    };

    public SampleListFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        mReviewManager = ReviewManagerFactory.create(requireContext());

        // The adapter shows TAG_TITLE in text1 of each row.
        mAdapter = new FileAdapter(getActivity(), mData, R.layout.file_dialog_row, new String[]{FileAdapter.TAG_TITLE}, new int[]{android.R.id.text1});

        mAdapter.setOnExpandListener((layout) -> {
            LayoutInflater li = LayoutInflater.from(layout.getContext());

            // Inflate on demand. This reduces the total amount of used views

            View expandedLayout = li.inflate(R.layout.expanded_sample_menu, (ViewGroup) layout.getParent(), false);

            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            expandedLayout.setLayoutParams(layoutParams);

            // The menu goes in front of the row's existing children and gets its button listeners
            // on every expansion.
            layout.addView(expandedLayout, 0);
            expandedLayout.findViewById(R.id.accept).setOnClickListener(mOnClickListener);
            expandedLayout.findViewById(R.id.replace).setOnClickListener(mOnClickListener);
            expandedLayout.findViewById(R.id.remove).setOnClickListener(mOnClickListener);

        });

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mOnItemClickListener);

        Bundle extras = getArguments();

        if (extras != null) {
            mPid = extras.getInt(Intents.EXTRA_PID);

            mCid = extras.getInt(Intents.EXTRA_CID);
        }
        // Rows arrive later, through the ACTION_SAMPLE_LIST result.
        showSampleList();

    }

    @Override
    public boolean allowBackPressed() {
        return true;
    }

    protected void delete() {
        DialogInterface.OnClickListener listener = (dialogInterface, i) -> {
            // Only Yes deletes; the selection is cleared because that row disappears when the
            // ACTION_SAMPLE_DELETE result reloads the list.
            if (i == DialogInterface.BUTTON_POSITIVE) {
                mController.deleteSample(mSelected);
                mSelected = -1;
            }
        };

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.delete)
                .setMessage(R.string.sample_delete_message)
                .setPositiveButton(R.string.yes, listener)
                .setNegativeButton(R.string.no, listener).create();

        dialog.show();
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d("-- SampleListFragment creating...");

        // Cast to RelativeLayout so the rating banner can be added with bottom-aligned
        // RelativeLayout params.
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.frag_samples, container, false);

        (view.findViewById(R.id.add)).setOnClickListener(mOnClickListener);
        (view.findViewById(R.id.record)).setOnClickListener(mOnClickListener);
        // download button
        (view.findViewById(R.id.download)).setOnClickListener(mOnClickListener);
        (view.findViewById(R.id.help)).setOnClickListener(mOnClickListener);

        mListView = view.findViewById(R.id.list);

        View emptyList = view.findViewById(R.id.emptyList);

        mListView.setEmptyView(emptyList);

        mRatingHelper = new RatingHelper(getContext());
        // The banner hides ads while shown, and every button press removes it and turns ads back
        // on.
        if(mRatingHelper.isVisible()) {
            // Settings up the rating layout
            LinearLayout rating = (LinearLayout) inflater.inflate(R.layout.rating, container, false);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

            view.addView(rating, params);

            // Any button other than Later or Rate, that is Cancel, counts as declining and marks
            // the rating as done.
            View.OnClickListener listener = v -> {
                int id = v.getId();
                if (id == R.id.rating_later) {
                    mRatingHelper.remindLater();
                } else if (id == R.id.rating_rate) {
                    showRateApp();
                } else {
                    // rating declined
                    mRatingHelper.done();
                }
                // Finalize
                view.removeView(rating);
                mController.setAdsVisible(true);
            };

            rating.findViewById(R.id.rating_rate).setOnClickListener(listener);
            rating.findViewById(R.id.rating_cancel).setOnClickListener(listener);
            rating.findViewById(R.id.rating_later).setOnClickListener(listener);
            rating.bringToFront();
            view.invalidate();

            mController.setAdsVisible(false);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("-- SampleListFragment destroyed");
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle data) {

        // Error results are ignored here without a message.
        if(resultCode == -1) {
            return;
        }

        String action = data.getString(Intents.EXTRA_ACTION);

        if(action == null) {
            return;
        }

        if(action.equals(Intents.ACTION_SAMPLE_LIST)) {
            // The list is rebuilt from scratch each time; a missing array leaves it empty, so the
            // empty view shows.
            mData.clear();

            String[] list = (String[]) data.getCharSequenceArray(Intents.EXTRA_LIST);

            if(list != null) {
                HashMap<String, Object> map;
                for(String elem : list) {
                    map = new HashMap<>();
                    map.put(FileAdapter.TAG_TITLE, elem);
                    map.put(FileAdapter.TAG_IMAGE, R.drawable.ic_file_music);
                    mData.add(map);
                }
            }

            mAdapter.notifyDataSetChanged();
        }
        else if(action.equals(Intents.ACTION_SAMPLE_DELETE)) {
            reload();
        }
    }

    public void redirectToPlayStore() {

        // Tries the store app's market link first and falls back to the web page when no activity
        // can handle it.
        String packageName = requireContext().getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        }
        catch (ActivityNotFoundException exception) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    @Override
    public void reload() {
        showSampleList();
    }

    public void showRateApp() {

        // Requests review info and then launches the in-app review. A failed request or launch
        // opens the store page, and every path calls mRatingHelper.done().
        Task<ReviewInfo> reviewFlow = mReviewManager.requestReviewFlow();
        reviewFlow.addOnCompleteListener(task -> {

            Log.d("-- rating complete");

            if (task.isSuccessful()) {
                // We can get the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();

                Task<Void> flow = mReviewManager.launchReviewFlow(requireActivity(), reviewInfo);
                flow.addOnCompleteListener((flowTask) -> {
                    // review flow finished
                    mRatingHelper.done();
                });
                flow.addOnFailureListener(e -> {
                    Log.d("-- rating failure 2");
                    redirectToPlayStore();
                    mRatingHelper.done();
                });
            }
            else {
                // Fall back to the store page
                redirectToPlayStore();
                mRatingHelper.done();
            }

        });

        reviewFlow.addOnFailureListener(e -> {
            Log.d("-- rating failure");
            redirectToPlayStore();
            mRatingHelper.done();
        });


    }


    /**
     * Requests the sample list from the app controller
     * */
    protected void showSampleList() {
        // The answer comes back as ACTION_SAMPLE_LIST in onReceiveResult.
        getAppController().requestSampleList();
    }
}
