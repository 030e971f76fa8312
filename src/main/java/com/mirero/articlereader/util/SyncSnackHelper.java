/*
 * Shows cloud-sync status in a Snackbar on the activity's content view, driven by the SyncEvent
 * objects passed to onSyncEvent. A start event shows an indefinite "syncing" bar with a spinner,
 * and an end event dismisses it. A failure event replaces it with a red long-duration bar whose
 * retry action calls Utils.cloudSync. The single mSnackBar field is shared, so each new bar or
 * dismissal acts on whichever bar was shown last.
 */
package com.mirero.articlereader.util;

import android.app.Activity;
import android.support.design.widget.Snackbar;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.mirero.articlereader.R;
import com.mirero.articlereader.events.SyncEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Helper class for showing sync progress.
 */
public class SyncSnackHelper {

    private Activity mActivity;
    /**
     * Holds the last bar shown, and stays null until a start or failure event arrives, which is
     * why the hide paths check it.
     */
    private Snackbar mSnackBar;

    public SyncSnackHelper(Activity activity) {
        mActivity = activity;
    }

    public void showSyncProgress() {

        mSnackBar = Snackbar.make(
                mActivity.findViewById(android.R.id.content),
                R.string.syncing,
                Snackbar.LENGTH_INDEFINITE);

        // add the progress bar to the view
        ViewGroup layout = (ViewGroup) mSnackBar.getView().findViewById(R.id.snackbar_text).getParent();
        ProgressBar progressBar = new ProgressBar(mActivity.getApplicationContext()); // create a new progress bar
        // Scales 20 by the density multiplier, so a multiplier of 3 gives a 60-pixel square
        // spinner.
        int size = Math.round(20 * Utils.getDensityMultiplier(mActivity.getApplicationContext()));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                size, size);
        params.gravity = Gravity.CENTER_VERTICAL;
        progressBar.setLayoutParams(params); // set the layout parameters
        // Index 0 places the spinner ahead of the message text within the text's parent layout.
        layout.addView(progressBar, 0);

        mSnackBar.show();
    }

    public void hideSyncSnack() {

        if (mSnackBar!= null)
            mSnackBar.dismiss();
    }

    public void showSyncSnackFailed() {

        // Dismisses a progress bar that may still be showing before the failure bar takes its
        // place.
        if (mSnackBar!= null)
            mSnackBar.dismiss();

        mSnackBar = Snackbar.make(mActivity.findViewById(android.R.id.content),
                    R.string.sync_failed,
                    Snackbar.LENGTH_LONG);

        ViewGroup layout = (ViewGroup) mSnackBar.getView();
        layout.setBackgroundColor(mActivity.getResources().getColor(R.color.color_dark_red));
        Button actionButton = (Button)layout.findViewById(R.id.snackbar_action);
        actionButton.setTextColor(mActivity.getResources().getColor(android.R.color.white));
        mSnackBar.setAction(R.string.retry, v -> {
            Utils.cloudSync(mActivity.getApplicationContext());
        });

        mSnackBar.show();
    }

    public void onSyncEvent(SyncEvent syncEvent) {

        // While cloud sync is inactive, the sticky event is removed and otherwise ignored, so it
        // is not delivered again.
        if (!Utils.isCloudSyncActive(mActivity.getApplicationContext())) {
            EventBus.getDefault().removeStickyEvent(syncEvent);
            return;
        }

        switch (syncEvent.getEventType()) {
            case SyncEvent.TYPE_SYNC_START:
                showSyncProgress();
                break;
            case SyncEvent.TYPE_SYNC_END:
                hideSyncSnack();
                break;
            case SyncEvent.TYPE_SYNC_FAILED:
                showSyncSnackFailed();
                // Only the failure event is removed here, so a later delivery does not show the
                // failure bar again; start and end events are left sticky.
                EventBus.getDefault().removeStickyEvent(syncEvent);
                break;
        }
    }
}
