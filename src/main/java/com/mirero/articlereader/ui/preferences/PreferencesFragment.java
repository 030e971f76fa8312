/*
 * Screen for the app's settings, built from the preferences XML resource. While the fragment is
 * resumed it listens for changes to the shared preferences and reacts only to the
 * clipboard-detection switch. Turning that switch on starts the clipboard service if the overlay
 * permission is held, and otherwise opens an explanation screen. Turning it off stops the service.
 * On each resume the stored switch value is first forced to false when the permission is missing,
 * so the switch never stays on without the permission.
 */
package com.mirero.articlereader.ui.preferences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.mirero.articlereader.R;
import com.mirero.articlereader.service.ClipboardService;
import com.mirero.articlereader.ui.OverlayExplanationActivity;
import com.mirero.articlereader.util.Utils;

/**
 * The listener is registered in onResume and removed in onPause, so preference changes made while
 * the fragment is paused are not acted on here.
 */
public class PreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Keys shared with the preferences XML and with other classes that read these settings.
     */
    public static final String PREF_CLIPBOARD_DETECTION = "clipboard_link_detection";
    public static final String PREF_SCROLL_WITH_VOLUME = "scroll_with_volume";
    public static final String PREF_CLOUD_SYNC = "cloud_synchronization";
    public static final String PREF_SCREEN_SLEEP = "screen_sleep";
    private static final String PREF_VERSION = "version";
    private static final String PREF_LICENSE_INFO = "license_info";
    public static final String PREF_SEND_ANONYMOUSLY_INFO = "send_logs";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateClipboardPreferenceValue();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        // Unregisters before super.onPause so the registration made in onResume is released in the
        // reverse order.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The preference tree already exists here, because onCreatePreferences runs during
        // onCreate, before onCreateView.
        Preference preference = findPreference(PREF_LICENSE_INFO);
        if (preference != null) {
            // Returning true marks the click as handled.
            preference.setOnPreferenceClickListener(pref -> {
                startActivity(new Intent(pref.getContext(), OssLicensesMenuActivity.class));
                return true;
            });
        }
        Preference versionPreference = findPreference(PREF_VERSION);
        versionPreference.setSummary("2.65");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void updateClipboardPreferenceValue() {
        // API levels above M up to O_MR1 use a separate permission check. Other levels also
        // require the stored switch value, which counts as false when the key is absent.
        boolean permissionWasGranted = (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) ?
                Utils.isDrawOverlaysPermissionGrantedOnAndroidMAndO(getContext()) :
                Utils.isDrawOverlaysPermissionGranted(getActivity()) &&
                        getPreferenceScreen().getSharedPreferences().getBoolean(PREF_CLIPBOARD_DETECTION, false);
        // The result is also combined with the stored value, which counts as true when absent. So
        // on API 26, with the permission held and no stored key, the result is true.
        permissionWasGranted = permissionWasGranted && getPreferenceScreen().getSharedPreferences().getBoolean(PREF_CLIPBOARD_DETECTION, true);
        // Writing back persists false whenever the permission is missing, even when the user had
        // enabled the switch.
        getPreferenceScreen().getSharedPreferences().edit().putBoolean(PREF_CLIPBOARD_DETECTION, permissionWasGranted).apply();
        SwitchPreferenceCompat switchPreferenceCompat = (SwitchPreferenceCompat) findPreference(PREF_CLIPBOARD_DETECTION);
        // The switch can only be switched off here, never on.
        switchPreferenceCompat.setChecked(permissionWasGranted && switchPreferenceCompat.isChecked());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any key other than clipboard detection is ignored.
        switch (key) {
            case PREF_CLIPBOARD_DETECTION:
                // The default here is true, unlike the false default used on some API levels in
                // updateClipboardPreferenceValue.
                if (sharedPreferences.getBoolean(PREF_CLIPBOARD_DETECTION, true)) {
                    if (Utils.isDrawOverlaysPermissionGranted(getActivity())) {
                        Utils.startClipboardService(getActivity());
                    } else {
                        Intent intent = new Intent(getActivity(), OverlayExplanationActivity.class);
                        // The explanation activity is started with FLAG_ACTIVITY_NEW_TASK.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivity().startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(getActivity(), ClipboardService.class);
                    getActivity().stopService(intent);
                }
                break;
        }
    }
}
