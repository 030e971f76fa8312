/*
 * Declares one callback that receives a newly added article together with a Context.
 */
package com.mirero.articlereader.data;

import android.content.Context;

import com.mirero.articlereader.model.HistoryItem;

public interface DbListener {
    void onArticleAdded(HistoryItem item, Context context);
}
