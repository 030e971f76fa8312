/*
 * Takes text shared from another app, pulls a URL out of it with Utils.findUrl, and if one is
 * found adds it to the reading list and starts fetching it. The activity finishes at once on every
 * path and never shows a screen.
 */
package com.mirero.articlereader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.mirero.articlereader.util.Utils;

public class AddToReadingListActivity extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String sharedUrl = getIntent().getStringExtra(Intent.EXTRA_TEXT);

        if (TextUtils.isEmpty(sharedUrl)) {
            finish();
            return;
        }

        sharedUrl = Utils.findUrl(sharedUrl);
        if (!TextUtils.isEmpty(sharedUrl)) {
            Utils.addToReadingListAndFetch(sharedUrl, this);
        }
        finish();
    }
}
