/*
 * Runs on the IntentService worker thread: newIntent packs a URL as EXTRA_TEXT, and onHandleIntent
 * reads it back and hands it to a new ArticleFinder whose findArticle is called at once.
 */
package com.mirero.articlereader;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;

public class AddToReadingListService extends IntentService {
    private String mUrl;

    public AddToReadingListService(){
        super("AddToReadingListService");
    }

    public AddToReadingListService (String name){
        super(name);
    }
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // getStringExtra gives null when the intent carries no EXTRA_TEXT, and that null is passed
        // on to ArticleFinder.
        mUrl = intent.getStringExtra(Intent.EXTRA_TEXT);
        ArticleFinder articleFinder = new ArticleFinder(mUrl);
        articleFinder.findArticle();
    }

    public static Intent newIntent(String url){
        Intent intent = new Intent(MyApplication.getAppContext(), AddToReadingListService.class);
        intent.putExtra(Intent.EXTRA_TEXT, url);
        return intent;
    }
}
