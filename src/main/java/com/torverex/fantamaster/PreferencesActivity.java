package com.torverex.fantamaster;

import android.os.Bundle;
import android.view.MenuItem;

/**
 * The app's settings: hosts NotificationPreferencesFragment, which answers RESULT_OK when a
 * notification setting changes, so that MainActivity (request code 2) re-syncs the topics.
 */
public class PreferencesActivity extends MyBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);
        setResult(RESULT_CANCELED);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.preferencesContainer, new NotificationPreferencesFragment())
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
