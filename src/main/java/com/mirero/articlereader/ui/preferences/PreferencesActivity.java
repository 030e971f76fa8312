/*
 * Shows the preferences layout in the user's chosen day or night theme, with a toolbar whose home
 * button closes this screen.
 */
package com.mirero.articlereader.ui.preferences;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.mirero.articlereader.R;
import com.mirero.articlereader.util.ViewSettings;

public class PreferencesActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView, or the layout inflates with the theme from
        // the manifest.
        ViewSettings.Theme theme = ViewSettings.getInstance(this).getTheme();
        // Any value other than NIGHT or DAY sets no theme here, so the theme from the manifest
        // stays in use.
        switch (theme) {
            case NIGHT:
                setTheme(R.style.AppThemeDark);
                break;
            case DAY:
                setTheme(R.style.AppTheme);
                break;
        }
        setContentView(R.layout.activity_preferences);
        // The toolbar must become the support action bar before getSupportActionBar can return it
        // for the setup below.
        setSupportActionBar((Toolbar) findViewById(R.id.activity_preferences_actionbar));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeActionContentDescription(R.string.back);
        actionBar.setTitle(R.string.app_name);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items other than home return false, so this method does not handle them.
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
        }
        return handled;
    }
}
