/*
 * Applies the light or dark app style matching the stored reading theme before the activity
 * creates anything, so every subclass that calls super.onCreate first inflates its views with that
 * style.
 */
package com.mirero.articlereader.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.mirero.articlereader.R;
import com.mirero.articlereader.util.ViewSettings;

/**
 * Applies the theme chosen in {@link ViewSettings} before the subclass sets its content view.
 */
public class BaseThemedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // DAY and SEPIA share the light style and NIGHT and GREY share the dark one; a value in no
        // case sets no style.
        switch (ViewSettings.getInstance(this).getTheme()) {
            case DAY:
            case SEPIA:
                setTheme(R.style.AppTheme);
                break;
            case NIGHT:
            case GREY:
                setTheme(R.style.AppThemeDark);
                break;
        }
        // The style is set before super.onCreate, and therefore before any subclass's
        // setContentView inflates views.
        super.onCreate(savedInstanceState);
    }
}
