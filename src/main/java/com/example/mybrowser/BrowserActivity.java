/*
 * Hosts a BrowserFragment in fragment_container and passes it the "url" extra from the launching
 * intent. Both the system back button and the toolbar's up arrow go to that fragment first,
 * finding it again by its TAG, so both depend on onCreate having added it under that tag. When the
 * fragment is absent or its goBack() returns false, the activity's own back handling runs.
 */
package com.example.mybrowser;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lizma.scan.R;

import browser.BrowserFragment;

public class BrowserActivity extends AppCompatActivity {

    /**
     * Holds the "url" intent extra, which is null when the extra is absent; it is handed to
     * BrowserFragment.newInstance as it is.
     */
    private String url;
    protected Toolbar toolbar;

    @Override
    public void onBackPressed() {
        BrowserFragment h5Fragment = (BrowserFragment) getSupportFragmentManager()
                .findFragmentByTag(BrowserFragment.TAG);
        // When goBack() returns true the fragment has handled the press, so the activity stays as
        // it is; otherwise the default back behaviour runs.
        if (h5Fragment != null && h5Fragment.goBack()) {
            return;
        } else {
            super.onBackPressed();
        }


    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        Intent intent = getIntent();
        // With no intent the method returns before the toolbar is set up or any fragment is added,
        // leaving only the inflated layout.
        if (intent == null) {
            return;
        }
        toolbar = findViewById(R.id.toolbar);
        url = intent.getStringExtra("url");
        // If the normal commit throws, the same replace is tried again with
        // commitAllowingStateLoss, which skips the saved-state check so the fragment still gets
        // shown.
        try {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, BrowserFragment.newInstance(url), BrowserFragment.TAG)
                    .commit();

        } catch (Throwable e) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, BrowserFragment.newInstance(url), BrowserFragment.TAG)
                    .commitAllowingStateLoss();
        }
        setSupportActionBar(toolbar);
        // Showing the up arrow makes a toolbar tap call onSupportNavigateUp below.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        BrowserFragment h5Fragment = (BrowserFragment) getSupportFragmentManager()
                .findFragmentByTag(BrowserFragment.TAG);
        // Unlike onBackPressed, both branches end in super.onSupportNavigateUp; the else branch
        // first runs the activity's default back handling.
        if (h5Fragment != null && h5Fragment.goBack()) {
            return super.onSupportNavigateUp();
        } else {
            super.onBackPressed();
            return super.onSupportNavigateUp();
        }


    }

}
