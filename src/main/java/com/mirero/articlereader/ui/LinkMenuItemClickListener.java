/*
 * Acts on the popup menu of one link. The chosen item opens the URL in the app's reader, adds it
 * to the reading list and fetches it, or hands it to a browser through a VIEW intent. Every click
 * is logged as a "link_pressed" event, whichever item it was.
 */
package com.mirero.articlereader.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import com.mirero.articlereader.R;
import com.mirero.articlereader.util.Utils;

/**
 * Handles the link popup (R.menu.link_webview) for the link the user pressed.
 */
public class LinkMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    private final Activity mActivity;
    private final String mClickedUrl;

    public LinkMenuItemClickListener(Activity activity, String url) {
        mActivity = activity;
        mClickedUrl = url;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // An item not named in the switch leaves this false, which tells PopupMenu the click was
        // not consumed.
        boolean handled = false;
        // Logged before the switch, so clicks on unhandled items are counted too.
        Utils.logEvent("link_pressed", mActivity);
        switch (item.getItemId()) {
            case R.id.link_open_in_article_reader:
                Utils.openArticle(mActivity, mClickedUrl, null);
                handled = true;
                break;
            case R.id.link_add_to_reading_list:
                Utils.addToReadingListAndFetch(mClickedUrl, mActivity);
                handled = true;
                break;
            case R.id.link_open_in_browser:
                Intent browsableIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mClickedUrl));
                // Starts the browser in a task of its own rather than on top of this activity's
                // task.
                browsableIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mActivity.startActivity(browsableIntent);
                handled = true;
                break;
        }
        return handled;
    }
}
