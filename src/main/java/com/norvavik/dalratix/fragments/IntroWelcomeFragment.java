/*
 * Shows the intro welcome screen: a full-screen background image read from the app's assets, title
 * and description text in Roboto fonts, and two buttons that open tutorial pages in a browser.
 * Each button tap also sends one analytics event. The background drawable is recycled when the
 * view is destroyed.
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
import com.norvavik.dalratix.api.EasyTracker;
import com.norvavik.utils.ImageViewUtils;

public class IntroWelcomeFragment extends Fragment {

    /**
     * Kept in a field so that onDestroyView can recycle the drawable that onCreateView set.
     */
    private ImageView imageView;

    public static IntroWelcomeFragment newInstance() {
        IntroWelcomeFragment fragment = new IntroWelcomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro_welcome, container, false);
        imageView = view.findViewById(R.id.backgroundView);
        imageView.setDrawingCacheEnabled(false);
        ImageViewUtils.setAssetDrawable(imageView, getContext(), "backgrounds/welcome.jpg");
        Typeface lightFont = ResourcesCompat.getFont(getContext(), R.font.roboto_light);
        Typeface regularFont = ResourcesCompat.getFont(getContext(), R.font.roboto_regular);

        TextView titleView = view.findViewById(R.id.title);
        titleView.setTypeface(regularFont);

        TextView descView = view.findViewById(R.id.description);
        descView.setTypeface(lightFont);

        // The listener is a field initializer, so it already exists when this runs, even though it
        // is declared further down.
        view.findViewById(R.id.intro_know_more).setOnClickListener(mOnClickListener);
        view.findViewById(R.id.intro_watch).setOnClickListener(mOnClickListener);

        return view;
    }

    final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // "tutorial" is the default event label, and only the video button replaces it.
            String action = "tutorial";

            switch (v.getId()) {
                case R.id.intro_know_more:
                    CustomTabsBrowser.openUrl(getContext(), getString(R.string.gm_tutorials));
                    break;

                case R.id.intro_watch:
                    CustomTabsBrowser.openUrl(getContext(), getString(R.string.gm_tutorial_video), false);
                    action = "video_tutorial";
                    break;

                // Any other view id returns here, so nothing is logged for it.
                default:
                    return;
            }

            EasyTracker.log(getActivity(), "intro_welcome", action);
        }
    };

    @Override
    public void onDestroyView() {
        // Frees the asset bitmap loaded in onCreateView before the view hierarchy is torn down.
        ImageViewUtils.recycleDrawable(imageView);
        super.onDestroyView();
    }

}
