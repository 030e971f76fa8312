/*
 * Runs a portrait-locked, four-page introductory tour in a ViewPager, with a row of page-indicator
 * children and a single button. Tapping the button moves to the next page; on the last page it
 * stores "tourSeen" and closes the activity. Each selected page goes through setPagingPosition,
 * which enables the matching indicator and marks the button activated only on the final page.
 * Starting the tour also stores "no_articles_opened_yet" as true and logs an analytics event.
 */
package com.mirero.articlereader;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

public class TourActivity extends AppCompatActivity {
    private ViewPager mViewPager;
    private ViewGroup mPaging;
    private ImageButton mButton;
    private TourAdapter mAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // apply() writes asynchronously, and this runs every time the tour is created, not only
        // the first time.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
                edit().putBoolean("no_articles_opened_yet", true).apply();
        setContentView(R.layout.activity_tour);
        Utils.logEvent("tour_activity_is_shown");
        mPaging = (ViewGroup) findViewById(R.id.paging);
        mButton = (ImageButton) findViewById(R.id.tutorial_button);
        mButton.setActivated(true);
        mButton.setActivated(false);
        mButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The listener reads mViewPager and mAdapter, which are assigned further down.
                // That works only because clicks arrive after onCreate returns. The last index is
                // getCount() - 1, which is 3 for the four layouts, so the button advances on pages
                // 0-2 and finishes on page 3.
                if (mViewPager.getCurrentItem() != mAdapter.getCount() - 1) {
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
                } else {
                    // commit-free apply() is enough here because finish() does not wait on the
                    // stored flag.
                    PreferenceManager.getDefaultSharedPreferences(TourActivity.this).edit().putBoolean("tourSeen", true).apply();
                    finish();
                }
            }
        });


        mViewPager = (ViewPager) findViewById(R.id.tour_pager);
        mAdapter = new TourAdapter();
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                setPagingPosition(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // onPageSelected does not fire for the starting page, so the indicator and the button are
        // synced once by hand here.
        setPagingPosition(mViewPager.getCurrentItem());
    }

    /**
     * Every indicator child is disabled first, then the one at the pager's current item is
     * re-enabled. mPaging therefore needs a child for each page index; otherwise getChildAt
     * returns null. The button's activated state comes from the position argument, while the
     * enabled dot comes from getCurrentItem().
     */
    public void setPagingPosition(int position) {
        for (int i = 0; i < mPaging.getChildCount(); i++) {
            mPaging.getChildAt(i).setEnabled(false);
        }
        if (position != mAdapter.getCount() - 1) {
            mButton.setActivated(false);
        } else {
            mButton.setActivated(true);
        }
        mPaging.getChildAt(mViewPager.getCurrentItem()).setEnabled(true);
    }

    private class TourAdapter extends PagerAdapter {
        /**
         * The length of this array alone sets the page count that getCount reports and that the
         * button and indicator logic compare against.
         */
        int[] layouts = {R.layout.tour0, R.layout.tour2, R.layout.tour3, R.layout.tour4};

        @Override
        public int getCount() {
            return layouts.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the inflated view itself as the page key, so an identity
            // comparison is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The view is inflated without a parent and then added to the container by hand.
            // destroyItem removes that same view object.
            View view = getLayoutInflater().inflate(layouts[position], null);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }


    }
}
