/*
 * Shows the preferences screen and keeps the clipboard link detection switch tied to the overlay
 * permission. It listens for preference changes between onCreate and onDestroy. When detection is
 * turned on, it starts ClipboardService if the permission is granted; otherwise it reverts the
 * switch and opens an explanation screen. Turning detection off stops the service.
 */
package com.mirero.articlereader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.annotation.Nullable;

public class PreferencesFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String PREF_CLIPBOARD_DETECTION = "clipboard_link_detection";
    public static final String PREF_SCROLL_WITH_VOLUME = "scroll_with_volume";
    /**
     * Application context captured at construction, which is why starting an activity from it
     * needs FLAG_ACTIVITY_NEW_TASK.
     */
    private Context mContext = MyApplication.getAppContext();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // Registered here and unregistered in onDestroy, so preference changes do not call back
        // into a destroyed fragment.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Checked again on every start, because the permission may have been granted or revoked in
        // system settings while this screen was not shown.
        updateClipboardPreferenceValue();
    }

    // The feature only stays on while the overlay permission is granted
    private void updateClipboardPreferenceValue() {
        // Stays true only if the permission is granted and the stored value was true; a missing
        // value counts as false.
        boolean permissionValue = Utils.isDrawOverlaysPermissionGranted() && getPreferenceScreen().getSharedPreferences().getBoolean(PREF_CLIPBOARD_DETECTION, false);
        getPreferenceScreen().getSharedPreferences().edit().putBoolean(PREF_CLIPBOARD_DETECTION, permissionValue).apply();
        ((SwitchPreference) findPreference(PREF_CLIPBOARD_DETECTION)).setChecked(permissionValue);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (key) {
            case PREF_CLIPBOARD_DETECTION:
                Intent i = new Intent(this.mContext, ClipboardService.class);
                if (sharedPreferences.getBoolean(PREF_CLIPBOARD_DETECTION, true)) {
                    if (Utils.isDrawOverlaysPermissionGranted()) {
                        this.mContext.startService(i);
                        return;
                    }
                    // Writing false here calls this listener again with the off value, which
                    // reaches stopService below.
                    updateClipboardPreferenceValue();
                    Intent explanationActivityIntent = new Intent(this.mContext, OverlayExplanationActivity.class);
                    // Needed because mContext is the application context, not an Activity.
                    explanationActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.mContext.startActivity(explanationActivityIntent);
                    return;
                }
                this.mContext.stopService(i);
                return;
            default:
                return;
        }
    }
}
