package com.torverex.fantamaster;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.AdListener;

/**
 * Shows the interstitial once it is loaded, if the screen is still open, and notes the time in
 * "lastShownAd" for the two-minute pacing.
 */
class InterstitialAdListener extends AdListener {
    final CreateTeamLineupActivity activity;

    InterstitialAdListener(CreateTeamLineupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdLoaded() {
        if (activity.isFinishing() || activity.isDestroyed() || CreateTeamLineupActivity.interstitialAd == null)
            return;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext);
        sharedPreferences.edit().putLong("lastShownAd", System.currentTimeMillis()).apply();
        CreateTeamLineupActivity.interstitialAd.show();
    }
}
