package com.torverex.fantamaster;

import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The data uses the user agreed to ("crashes", "notifications", "statistics", "marketing"), kept in
 * the default shared preferences.
 */
public abstract class ConsentManager {
    private static final String KEY = "consents";

    public static void setConsents(String[] consents) {
        PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit()
                .putStringSet(KEY, new HashSet<>(Arrays.asList(consents))).apply();
    }

    public static boolean hasConsent(String consent) {
        Set<String> consents = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext)
                .getStringSet(KEY, new HashSet<String>());
        return consents.contains(consent);
    }
}
