/*
 * Hosts a tabbed pager of audio effect editors, with one page and one tab per added effect, and
 * hands bookkeeping of the effect chain to subclasses through onAddEffect, onRemoveEffect and
 * onOpenStore. The activity and its FxPagerAdapter share one list of FxFragment objects, and the
 * adapter keeps a parallel list of effect ids, so a page index, a tab index and a list index all
 * name the same effect. Adding goes from the add button through a list dialog to addEffect.
 * Removing goes from the menu to removeEffect, which renumbers the remaining fragments so that
 * each page's id matches its new position.
 */
package com.dalratix.fx;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.dalratix.fx.ui.FxBitcrusherFragment;
import com.dalratix.fx.ui.FxCompressorFragment;
import com.dalratix.fx.ui.FxDelayFragment;
import com.dalratix.fx.ui.FxDistortionFragment;
import com.dalratix.fx.ui.FxFilterFragment;
import com.dalratix.fx.ui.FxFragment;
import com.dalratix.fx.ui.FxGainFragment;
import com.dalratix.fx.ui.FxListDialogFragment;
import com.dalratix.fx.ui.FxOverdriveFragment;
import com.dalratix.fx.ui.FxPresenter;
import com.dalratix.fx.ui.FxReverbFragment;
import com.dalratix.fx.ui.FxTremoloFragment;

import java.util.ArrayList;
import java.util.List;

public abstract class FxActivity extends AppCompatActivity implements FxPresenter {

    private FxPagerAdapter mFxPagerAdapter;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    /**
     * The same list instance is handed to FxPagerAdapter in onCreate, so adds and removes done by
     * the adapter are seen here by updateItems.
     */
    private final List<FxFragment> mFragments = new ArrayList<>();
    /**
     * Passed to the effect list dialog each time it opens; it stays true until a subclass calls
     * setLocked.
     */
    private boolean mLocked = true;

    /**
     * Renumbers the fragments to their list positions after a removal. For example, removing page
     * 1 of three leaves the old page 2 with id 1.
     */
    private void updateItems() {
        int fxId = 0;
        for (FxFragment fx: mFragments) {
            fx.setFxId(fxId++);
        }
    }

    /**
     * The tab bar is hidden while empty, so it is shown before the first page goes in. The
     * subclass hook runs before the page is created, and only when notifyChanged is true. The new
     * page is then selected without animation.
     */
    protected void addEffect(int id, boolean notifyChanged) {
        if (mTabLayout.getTabCount() == 0)
            mTabLayout.setVisibility(View.VISIBLE);
        if (notifyChanged)
            onAddEffect(id);
        setCurrentTab(mFxPagerAdapter.add(id));
    }

    protected abstract void onAddEffect(int id);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fx);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back_arrow);
        toolbar.setNavigationOnClickListener(v -> finish());
        // Must be created before the view pager and tabs are wired up, since they read their pages
        // and titles from this adapter.
        mFxPagerAdapter = new FxPagerAdapter(getSupportFragmentManager(), this, mFragments);
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mFxPagerAdapter);
        mTabLayout = findViewById(R.id.tabs);
        mTabLayout.setupWithViewPager(mViewPager);
        // Stays hidden until addEffect adds the first page.
        mTabLayout.setVisibility(View.GONE);
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
        // Overrides the default tab handling so that a tap jumps straight to the page instead of
        // scrolling to it.
        mTabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mViewPager.setCurrentItem(tab.getPosition(), false);
            }
        });
        // The dialog receives the current lock state. Picking an effect adds it with the subclass
        // notified, and asking to unlock opens the store.
        findViewById(R.id.fx_add).setOnClickListener(v ->
                FxListDialogFragment
                        .getInstance(mLocked)
                        .setOnFxListListener(new FxListDialogFragment.OnFxListListener() {
                            @Override
                            public void onAddEffect(int id) {
                                addEffect(id, true);
                            }
                            @Override
                            public void onUnlockEffects() {
                                onOpenStore();
                            }
                        })
                        .show(getSupportFragmentManager(), "FxListDialogFragment"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.fx_menu, menu);
        return true;
    }

    protected abstract void onOpenStore();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Removes the page that is currently on screen.
        if (item.getItemId() == R.id.fx_action_remove) {
            removeEffect(mViewPager.getCurrentItem());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected abstract void onRemoveEffect(int index);

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves the same as Back.
        onBackPressed();
        return true;
    }

    /**
     * An index at or past the page count is ignored. The subclass is told first, while the index
     * still points at the effect being removed. Then the tab and the page go, and either the tab
     * bar is hidden or the remaining fragments are renumbered.
     */
    public void removeEffect(int index) {
        if (index >= mFxPagerAdapter.getCount())
            return;
        onRemoveEffect(index);
        Log.d("FX", "-- removeEffect: " + index);
        mTabLayout.removeTabAt(index);
        mFxPagerAdapter.remove(index);
        if (mTabLayout.getTabCount() == 0)
            mTabLayout.setVisibility(View.GONE);
        else
            updateItems();
    }

    protected void setCurrentTab(int index) {
        mViewPager.setCurrentItem(index, false);
    }

    protected void setLocked(boolean locked) {
        mLocked = locked;
    }

    /**
     * Keeps two parallel lists: effect ids in mList and fragments in mFragments, the latter shared
     * with the activity. Position i in both lists belongs to page i.
     */
    public static final class FxPagerAdapter extends FragmentStatePagerAdapter {

        private final List<Integer> mList = new ArrayList<>();
        private final List<FxFragment> mFragments;
        private final String[] mEffects;

        FxPagerAdapter(FragmentManager fm, Context context, List<FxFragment> fragments) {
            super(fm);
            mFragments = fragments;
            // Titles are looked up by effect id, so this array follows the order of the FX_
            // constants.
            mEffects = context.getResources().getStringArray(R.array.fx_list_array);
        }

        /**
         * Appends the effect and returns its page index, which equals the previous page count, for
         * example 0 for the first effect. An id outside the nine FX_ constants throws. The
         * fragment gets its index as its id before the pager is notified.
         */
        int add(int id) {
            int index = mList.size();
            mList.add(id);
            FxFragment fragment;
            switch (id) {
                case FxConst.FX_DELAY:
                    fragment = new FxDelayFragment();
                    break;
                case FxConst.FX_FILTER:
                    fragment = new FxFilterFragment();
                    break;
                case FxConst.FX_COMPRESSOR:
                    fragment = new FxCompressorFragment();
                    break;
                case FxConst.FX_DISTORTION:
                    fragment = new FxDistortionFragment();
                    break;
                case FxConst.FX_BITCRUSHER:
                    fragment = new FxBitcrusherFragment();
                    break;
                case FxConst.FX_REVERB:
                    fragment = new FxReverbFragment();
                    break;
                case FxConst.FX_OVERDRIVE:
                    fragment = new FxOverdriveFragment();
                    break;
                case FxConst.FX_GAIN:
                    fragment = new FxGainFragment();
                    break;
                case FxConst.FX_TREMOLO:
                    fragment = new FxTremoloFragment();
                    break;
                default:
                    throw new RuntimeException("Fx id is not supported " + id);
            }
            fragment.setFxId(index);
            mFragments.add(fragment);
            Log.d("FX", "-- index: " + index + " " + fragment);
            notifyDataSetChanged();
            return index;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        int getId(int index) {
            return mList.get(index);
        }

        /**
         * A page rebuilt after a removal reads its effect by the new position, so the id is set
         * here, before its view is made.
         */
        @Override
        public Fragment getItem(int position) {
            mFragments.get(position).setFxId(position);
            return mFragments.get(position);
        }

        /**
         * Tells the pager which pages to rebuild after notifyDataSetChanged. A fragment no longer
         * in the list, or one whose getFxId differs from its current index, gets POSITION_NONE.
         * For example, removing index 1 from [A, B, C] leaves B absent and C at index 1 while
         * still reporting 2, so both are dropped and only A keeps its place.
         */
        @Override
        public int getItemPosition(Object object) {
            FxFragment fragment = (FxFragment) object;
            int index = mFragments.indexOf(fragment);
            return index == -1 || index != fragment.getFxId() ? POSITION_NONE : index;
        }

        /**
         * For example, a page holding FX_REVERB (5) is titled with entry 5 of fx_list_array.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            int id = position < mList.size() ? mList.get(position) : -1;
            return mEffects[id];
        }

        /**
         * Both lists lose the same index, so they stay aligned. The caller removes the matching
         * tab itself beforehand.
         */
        void remove(int index) {
            mList.remove(index);
            mFragments.remove(index);
            notifyDataSetChanged();
        }
    }
}
