/*
 * Screen that shows the ads explanation layout and closes when its OK button is tapped. newIntent
 * builds the plain explicit intent that opens it, carrying no extras and expecting no result from
 * the screen.
 */
package com.mirero.articlereader.ui.ads_explanation_activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.mirero.articlereader.R;

public class AdsExplanationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ads_explanation);

        View okButton = findViewById(R.id.ads_explanation_activity_ok_button);
        okButton.setOnClickListener(v -> finish());
    }

    public static Intent newIntent(Activity activity){
        return new Intent(activity, AdsExplanationActivity.class);
    }
}
