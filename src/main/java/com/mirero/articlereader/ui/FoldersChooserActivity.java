/*
 * Screen opened through newIntent with an article URL. It lists the folders, and a tap files that
 * URL into the tapped folder through History and then closes the screen.
 */
package com.mirero.articlereader.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.mirero.articlereader.data.History;
import com.mirero.articlereader.ui.folders.FoldersFragment;

/**
 * Lists the folders; a tap files the article whose URL was passed in and closes the screen.
 */
public class FoldersChooserActivity extends BaseListFragmentActivity implements ListFragmentListener {
    private static final String EXTRA_URL = "extra_url";
    private String mUrl;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Read before super.onCreate, because the base class expects subclass fields to be set
        // first. It is null when the intent lacks the extra.
        mUrl = getIntent().getStringExtra(EXTRA_URL);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Fragment createListFragment() {
        return FoldersFragment.newInstance(false);
    }

    @Override
    public void onListItemClicked(String folderName) {
        // The folder name arrives through ListFragmentListener. The screen finishes right after
        // filing, so each visit files the article at most once.
        History.getInstance(this).addToFolder(mUrl, folderName);
        finish();
    }

    public static Intent newIntent(Activity activity, String url) {
        Intent intent = new Intent(activity, FoldersChooserActivity.class);
        intent.putExtra(EXTRA_URL, url);
        return intent;
    }
}
