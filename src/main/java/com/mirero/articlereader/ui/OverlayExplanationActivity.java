/*
 * Explains why the app needs to draw over other apps and sends the user to the system screen where
 * that permission is granted. The grant button starts that screen for a result and shows a hint
 * toast twice. onActivityResult then checks the real permission state and stores the
 * clipboard-detection preference to match. Both a successful grant and the later button go through
 * setPermissionAsked, which records that the user was asked and closes the screen. The nested
 * dialog fragment closes whichever activity it is attached to once OK is pressed.
 */
package com.mirero.articlereader.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.mirero.articlereader.R;
import com.mirero.articlereader.ui.preferences.PreferencesFragment;
import com.mirero.articlereader.util.Utils;

/**
 * Explains and requests the draw-over-other-apps permission that clipboard detection depends on.
 */
public class OverlayExplanationActivity extends AppCompatActivity {
    /**
     * Tags the settings request so onActivityResult can tell its result apart from other requests.
     */
    public static final int REQUEST_CODE = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explanation);
        findViewById(R.id.overlay_explanation_button_grant).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system overlay permission screen for this package.
                Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + OverlayExplanationActivity.this.getPackageName()));
                OverlayExplanationActivity.this.startActivityForResult(intent, REQUEST_CODE);
                // Two events are logged per click, this one and the one at the end of the handler.
                Utils.logEvent("grant_permission_button_clicked", OverlayExplanationActivity.this);
                Utils.showToast(OverlayExplanationActivity.this.getString(R.string.tap_permission_toggle), Toast.LENGTH_LONG, OverlayExplanationActivity.this);
                // Shows the same hint again 3000 ms later.
                OverlayExplanationActivity.this.findViewById(android.R.id.content).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Utils.showToast(OverlayExplanationActivity.this.getString(R.string.tap_permission_toggle), Toast.LENGTH_LONG, OverlayExplanationActivity.this);
                    }
                }, 3000L);
                Utils.logEvent("overlay_button_grant_clicked", OverlayExplanationActivity.this);
            }
        });
        findViewById(R.id.overlay_explanation_button_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.logEvent("overlay_button_later_clicked", OverlayExplanationActivity.this);
                OverlayExplanationActivity.this.setPermissionAsked();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Turns the preference on only if the permission was really granted. Otherwise it is
        // forced off and this screen stays open, so the user can try again.
        if (requestCode == REQUEST_CODE) {
            // The result code is not used: the settings screen's result is ignored and only the
            // actual permission state is checked.
            if (Utils.isDrawOverlaysPermissionGranted(this)) {
                // commit() writes synchronously, so the preference is stored before the clipboard
                // service starts.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PreferencesFragment.PREF_CLIPBOARD_DETECTION, true).commit();
                Utils.startClipboardService(this);
                setPermissionAsked();
                Utils.logEvent("overlay_permission_granted", this);
                return;
            }
            // Turns the preference off so it cannot stay on without the permission. The activity
            // is not finished here.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PreferencesFragment.PREF_CLIPBOARD_DETECTION, false).commit();
        }
    }

    /**
     * Records drawPermissionAsked as true, then closes this screen.
     */
    private void setPermissionAsked() {
        // commit() stores the flag before finish() closes the screen.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("drawPermissionAsked", true).commit();
        finish();
    }

    /**
     * Pressing OK finishes the activity this dialog was attached to.
     */
    public static class OnPermissionNotGrantedDialog extends DialogFragment implements DialogInterface.OnClickListener {
        /**
         * Set in onAttach and used by onCreateDialog and onClick, so the fragment must be attached
         * before its dialog is built.
         */
        private Activity mActivity;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            this.mActivity = activity;
        }

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.mActivity).setMessage("You can activate this feature at any time in application settings.").setTitle("Any way...").setPositiveButton(android.R.string.ok, this);
            return builder.create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Finishes the host activity rather than only dismissing the dialog.
            this.mActivity.finish();
        }
    }
}
