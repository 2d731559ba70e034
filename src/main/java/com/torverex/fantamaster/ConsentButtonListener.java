package com.torverex.fantamaster;

import android.view.View;

/**
 * "Acconsento" on the consent screen: grants every data use the text lists, restarts the services
 * that depend on them and closes the screen.
 */
class ConsentButtonListener implements View.OnClickListener {

    final ConsentActivity activity;

    ConsentButtonListener(ConsentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ConsentManager.setConsents(new String[] {"crashes", "notifications", "statistics", "marketing"});
        try {
            ((MyApplication) activity.getApplication()).refreshServices();
        } catch (Exception ex) {
        }
        activity.finish();
    }
}
