/*
 * Shows the highlights of one article by hosting HighlightFragment for the URL and title placed in
 * the intent by newIntent. The activity finishes at once when the intent carries no URL.
 */
package com.mirero.articlereader.ui.highlights;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.mirero.articlereader.ui.BaseListFragmentActivity;

public class HighlightActivity extends BaseListFragmentActivity {


    private static final String EXTRA_URL = "EXTRA_URL";
    public static final int REQUEST_CODE = 9372;
    private String mUrl;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // mUrl is set before super.onCreate so it is already available if createListFragment runs
        // during that call.
        mUrl = getIntent() != null ? getIntent().getStringExtra(EXTRA_URL) : null;
        super.onCreate(savedInstanceState);
        // A missing or empty URL closes the screen. Otherwise the intent's title becomes the
        // activity title.
        if (TextUtils.isEmpty(mUrl)) {
            finish();
        } else {
            setTitle(getIntent().getStringExtra(Intent.EXTRA_TITLE));
        }

    }

    @Override
    protected Fragment createListFragment() {
        return HighlightFragment.newInstance(mUrl);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds the launch intent, with the URL under EXTRA_URL and the title under
     * Intent.EXTRA_TITLE.
     */
    public static Intent newIntent(Activity startingActivity, String url, String title) {
        Intent highlightsIntent = new Intent(startingActivity, HighlightActivity.class);
        highlightsIntent.putExtra(EXTRA_URL, url);
        highlightsIntent.putExtra(Intent.EXTRA_TITLE, title);
        return highlightsIntent;
    }

}
