/*
 * Shows the articles filed in one folder. newIntent carries the folder name, onCreate reads it
 * before the base class builds the list, and createListFragment asks HistoryFragment for the
 * FOLDER list of that name. The name also becomes the screen's title.
 */
package com.mirero.articlereader.ui.folders;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.mirero.articlereader.data.History;
import com.mirero.articlereader.ui.BaseListFragmentActivity;
import com.mirero.articlereader.ui.history.HistoryFragment;

/**
 * Lists the articles of one folder, titled with the folder's name.
 */
public class FolderActivity extends BaseListFragmentActivity {
    private static final String EXTRA_FOLDER_NAME = "extra_folder_name";
    private String mFolderName;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Set before super.onCreate, because on a first creation that call adds the fragment built
        // from mFolderName.
        mFolderName = getIntent().getStringExtra(EXTRA_FOLDER_NAME);
        super.onCreate(savedInstanceState);
        // Set after super.onCreate, once the base class has installed the Toolbar as the action
        // bar.
        setTitle(mFolderName);
    }

    @Override
    protected Fragment createListFragment() {
        return HistoryFragment.getInstance(History.DataType.FOLDER, null, mFolderName);
    }

    public static Intent newIntent(Activity activity, String folderName) {
        Intent intent = new Intent(activity, FolderActivity.class);
        intent.putExtra(EXTRA_FOLDER_NAME, folderName);
        return intent;
    }
}
