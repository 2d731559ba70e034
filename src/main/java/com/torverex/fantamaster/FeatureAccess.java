package com.torverex.fantamaster;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * Features unlocked for a limited time by watching a rewarded video (RewardedAdManager). Each
 * unlock lasts the given minutes from the moment it is granted and is kept in the app's
 * preferences, so it survives a restart.
 */
public class FeatureAccess {
    private static FeatureAccess instance;

    private FeatureAccess() {
    }

    public static synchronized FeatureAccess getInstance() {
        if (instance == null) instance = new FeatureAccess();
        return instance;
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext);
    }

    public void unlock(String feature, int minutes) {
        prefs().edit().putLong("unlockedUntil_" + feature, System.currentTimeMillis() + minutes * 60_000L).apply();
    }

    public boolean isUnlocked(String feature) {
        return prefs().getLong("unlockedUntil_" + feature, 0) > System.currentTimeMillis();
    }
}
