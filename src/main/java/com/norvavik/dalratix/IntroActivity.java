/*
 * Shows a three-page swipeable intro and closes with an OK result when the done button is pressed.
 * A pager adapter builds the welcome, news and upgrade pages on demand, and the result tells the
 * starting screen that the user went through to the end.
 */
package com.norvavik.dalratix;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.norvavik.dalratix.fragments.IntroNewsFragment;
import com.norvavik.dalratix.fragments.IntroUpgradeFragment;
import com.norvavik.dalratix.fragments.IntroWelcomeFragment;

/**
 * The three intro pages, shown on the first start. BaseActivity switches the intro off when it
 * returns.
 */
public class IntroActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        ViewPager pager = findViewById(R.id.intro_pager);
        // With this behaviour only the page on screen reaches the resumed state; its neighbours
        // the pager keeps ready stop at started.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                if (position == 0) return IntroWelcomeFragment.newInstance();
                if (position == 1) return IntroNewsFragment.newInstance();
                // Any position from 2 up gets the upgrade page, which with getCount of 3 is only
                // position 2.
                return IntroUpgradeFragment.newInstance();
            }

            @Override
            public int getCount() {
                return 3;
            }
        });
        // Leaving with back instead keeps the default RESULT_CANCELED.
        findViewById(R.id.intro_done).setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
    }
}
