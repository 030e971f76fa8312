package com.mirero.articlereader.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.android.gms.common.api.ResolvableApiException;
import com.mirero.articlereader.R;
import com.mirero.articlereader.data.GDriveStorageHandler;
import com.mirero.articlereader.data.History;
import com.mirero.articlereader.util.Utils;

public class SyncConflictActivity extends AppCompatActivity {

    private static final int REQUEST_CODE_RESOLUTION = 47834;

    private RadioGroup mChoiceGroup;
    private boolean mIsActionSelected = false;
    private GDriveStorageHandler.DriveListener mDriveListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_conflict);
        // just do it quietly if local library is empty
        if (History.getInstance(getApplicationContext()).getSavedArticles().size() == 0) {
            // mergeArticles sets mIsActionSelected, so the later onStop does not treat this
            // automatic merge as a cancel.
            mergeArticles();
        }

        // Exactly one callback is expected per check. The choice buttons are shown only when Drive
        // already has articles.
        mDriveListener = new GDriveStorageHandler.DriveListener() {
            @Override
            public void onDriveEvent(boolean hasArticles) {
                if (hasArticles) {
                    findViewById(R.id.activity_sync_conflict_buttons_layout).setVisibility(View.VISIBLE);
                    findViewById(R.id.activity_sync_conflict_progress_layout).setVisibility(View.GONE);
                } else { // if Google Drive doesn't has any articles, merge local library and Drive
                    setResult(RESULT_OK);
                    History.getInstance(getApplicationContext()).markAllNotSynced();
                    GDriveStorageHandler.getInstance(getApplicationContext()).syncDbWithDrive();
                    // Set before finish(), so onStop does not cancel the sync just started.
                    mIsActionSelected = true;
                    finish();
                }
            }

            @Override
            public void onFailed() {
                Utils.showToast("Failed to connect to Google Drive", Toast.LENGTH_LONG, getApplicationContext());
                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public void onResolvableException(ResolvableApiException e) {
                // start resolution for result
                try {
                    // The resolution result comes back in onActivityResult.
                    e.startResolutionForResult(SyncConflictActivity.this, REQUEST_CODE_RESOLUTION);
                } catch (Exception sendEx) {
                    // Unable to send intent. Log it.
                    Log.e("On Resolable Exception", sendEx.toString());
                }
            }
        };
        // The progress layout stays visible until the listener reports back.
        GDriveStorageHandler.getInstance(getApplicationContext()).checkIfDriveContainsArticles(mDriveListener);

        mChoiceGroup = findViewById(R.id.activity_sync_conflict_radio_group);
        findViewById(R.id.activity_sync_conflict_continue).setOnClickListener(v -> {
            switch (mChoiceGroup.getCheckedRadioButtonId()) {
                case R.id.activity_sync_conflict_merge:
                    mergeArticles();
                    break;
                // Local saved articles and folders are cleared before the sync, so only what is on
                // Drive comes back.
                case R.id.activity_sync_conflict_keep_gd:
                    setSyncPrefTrue();
                    History.getInstance(getApplicationContext()).clearSavedAndFolders(getApplicationContext());
                    Utils.cloudSync(getApplicationContext());
                    setResult(RESULT_OK);
                    // Must be set before finish(), or onStop would run onCancel, overwrite
                    // RESULT_OK with RESULT_CANCELED and shut the Drive handler down.
                    mIsActionSelected = true;
                    finish();
                    break;
                // Drive articles are cleared and every local article is marked unsynced, so the
                // sync uploads the whole local library.
                case R.id.activity_sync_conflict_keep_local:
                    setSyncPrefTrue();
                    GDriveStorageHandler.getInstance(getApplicationContext()).clearGDArticlesAndSync();
                    History.getInstance(getApplicationContext()).markAllNotSynced();
                    Utils.cloudSync(getApplicationContext());
                    setResult(RESULT_OK);
                    mIsActionSelected = true;
                    finish();
                    break;
                default:
                    Utils.showToast("Select an action please", Toast.LENGTH_LONG, getApplicationContext());
                    break;
            }
        });

        findViewById(R.id.activity_sync_conflict_cancel).setOnClickListener(v -> onCancel());
    }

    /**
     * Once the user has resolved the Drive problem the check runs again; a resolution left
     * unfinished cancels.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_RESOLUTION) {
            if (resultCode == RESULT_OK) {
                GDriveStorageHandler.getInstance(getApplicationContext()).checkIfDriveContainsArticles(mDriveListener);
            } else {
                onCancel();
            }
        }
    }

    private void mergeArticles() {
        setSyncPrefTrue();
        setResult(RESULT_OK);
        History.getInstance(getApplicationContext()).markAllNotSynced();
        Utils.cloudSync(getApplicationContext());
        mIsActionSelected = true;
        finish();
    }

    /**
     * commit() writes synchronously, so the flag is stored before Utils.cloudSync runs.
     */
    private void setSyncPrefTrue() {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .edit()
                .putBoolean("drive_sync", true)
                .commit();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Any stop without a chosen action, including leaving the screen, is handled as a cancel.
        if (!mIsActionSelected) {
            onCancel();
        }
    }

    /**
     * Also shuts down the Drive handler, so a cancelled conflict leaves no Drive session running.
     */
    private void onCancel() {
        setResult(RESULT_CANCELED);
        GDriveStorageHandler.getInstance(getApplicationContext()).shutDown();
        finish();
    }
}
