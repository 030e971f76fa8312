/*
 * Screen that lists the browsing history by hosting a HistoryFragment for the HISTORY data type,
 * optionally titled from an intent extra. Its menu clears the history or opens article search over
 * it. Clearing posts a HistoryChangedEvent, which the hosted fragment answers by reloading.
 */
package com.mirero.articlereader.ui.history;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.mirero.articlereader.R;
import com.mirero.articlereader.data.History;
import com.mirero.articlereader.events.HistoryChangedEvent;
import com.mirero.articlereader.ui.BaseListFragmentActivity;
import com.mirero.articlereader.ui.SearchArticlesActivity;

import org.greenrobot.eventbus.EventBus;

public class HistoryActivity extends BaseListFragmentActivity {
    public static final String EXTRA_SCREEN_NAME = "extra_screen_name";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the extra, the activity keeps its default title.
        if (getIntent().hasExtra(EXTRA_SCREEN_NAME)) {
            setTitle(getIntent().getStringExtra(EXTRA_SCREEN_NAME));
        }
    }

    @Override
    protected Fragment createListFragment() {
        // No initial query and no folder, so the fragment shows the whole history.
        return HistoryFragment.getInstance(History.DataType.HISTORY, null, null);
    }

    public static Intent newIntent(Activity activity, String screenName) {
        Intent intent = new Intent(activity, HistoryActivity.class);

        // A null name leaves the extra absent, so onCreate keeps the default title.
        if (screenName != null) {
            intent.putExtra(EXTRA_SCREEN_NAME, screenName);
        }

        return intent;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_history_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        History history = History.getInstance(this);

        switch (item.getItemId()) {
            case R.id.clear_history:
                history.clearHistory();

                // The fragment reloads on this event; without it the cleared rows would stay on
                // screen until the fragment next resumes.
                EventBus.getDefault().post(new HistoryChangedEvent());

                return true;

            case R.id.activity_history_search_articles:
                startActivity(SearchArticlesActivity.newIntent(HistoryActivity.this, History.DataType.HISTORY));

                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
