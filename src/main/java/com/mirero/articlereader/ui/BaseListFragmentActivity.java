package com.mirero.articlereader.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.mirero.articlereader.R;

/**
 * A themed screen with a Toolbar that hosts one list fragment. Subclasses set the fields that
 * createListFragment reads before calling super.onCreate.
 */
public abstract class BaseListFragmentActivity extends BaseThemedActivity {

    protected abstract Fragment createListFragment();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_fragment);
        setSupportActionBar((Toolbar) findViewById(R.id.activity_base_fragment_actionbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After recreation the FragmentManager restores the fragment, so a new one is added only
        // when the container holds none.
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentById(R.id.activity_base_fragment_container) == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.activity_base_fragment_container, createListFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
