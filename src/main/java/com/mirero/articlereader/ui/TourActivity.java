/*
 * Onboarding tour shown as a four-page ViewPager, locked to portrait. A single button moves to the
 * next page, and on the last page it records tourSeen in the default SharedPreferences, starts
 * MainActivity and finishes. Each page selection calls setPagingPosition, which lights the
 * matching indicator inside mPaging and marks the button activated only on the last page. Every
 * creation also writes no_articles_opened_yet as true.
 */
package com.mirero.articlereader.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.mirero.articlereader.R;

import java.lang.ref.WeakReference;

public class TourActivity extends AppCompatActivity {

    private ViewPager mViewPager;
    private TourAdapter mAdapter;
    private ImageButton mButton;
    private ViewGroup mPaging;
    private SharedPreferences mDefaultSharedPreferences;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //lock screen orientation in portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mDefaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        // Written on every creation of the tour, so it resets the flag to true even if it had been
        // cleared before.
        mDefaultSharedPreferences.edit().putBoolean("no_articles_opened_yet", true).apply();

        setContentView(R.layout.activity_tour);

        mPaging = findViewById(R.id.paging);

        mButton = findViewById(R.id.tutorial_button);
        mButton.setActivated(false);
        // The lambda uses mViewPager and mAdapter, which are assigned below; this works because it
        // only runs on a click, after onCreate has finished.
        mButton.setOnClickListener(v -> {
            if (mViewPager.getCurrentItem() != mAdapter.getCount() - 1) {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
            } else {
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putBoolean("tourSeen", true)
                        .apply();
                // finish() removes the tour from the back stack, so Back from MainActivity does
                // not return to it.
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }
        });

        mViewPager = findViewById(R.id.tour_pager);
        mAdapter = new TourAdapter(this);
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int position) {
                setPagingPosition(position);
            }

            public void onPageScrollStateChanged(int state) {
            }
        });

        // onPageSelected does not fire for the starting page, so the indicators and button state
        // are set once here.
        setPagingPosition(mViewPager.getCurrentItem());
    }


    /**
     * Disables every indicator, then enables the one for the current page; the button is activated
     * only on the last page, e.g. with 4 layouts only position 3 activates it.
     */
    public void setPagingPosition(int position) {
        int count = mPaging.getChildCount();
        for (int i = 0; i < count; i++) {
            (mPaging.getChildAt(i)).setEnabled(false);
        }

        if (position != mAdapter.getCount() - 1) {
            mButton.setActivated(false);
        } else {
            mButton.setActivated(true);
        }

        // Uses the pager's current item rather than the argument, and needs mPaging to have a
        // child for that index or getChildAt returns null.
        mPaging.getChildAt(mViewPager.getCurrentItem()).setEnabled(true);
    }

    /**
     * Inflates one layout per page through the activity's inflater; the activity is held weakly so
     * the adapter does not keep it alive by itself.
     */
    private static class TourAdapter extends PagerAdapter {
        WeakReference<Activity> mRefActivity;
        /**
         * Array order is page order, and getCount is its length, so adding a layout here adds a
         * page.
         */
        int[] layouts = {R.layout.tour0, R.layout.tour2, R.layout.tour3, R.layout.tour4};

        TourAdapter(Activity activity) {
            mRefActivity = new WeakReference<>(activity);
        }

        @Override
        public int getCount() {
            return layouts.length;
        }

        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Inflated without a parent and then added to the container by hand; destroyItem
            // removes the same view.
            View v = mRefActivity.get().getLayoutInflater().inflate(layouts[position], null);

            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the page view itself, so identity comparison is enough to
            // match a page to its key.
            return view == object;
        }
    }

}
