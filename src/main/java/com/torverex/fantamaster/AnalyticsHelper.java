/*
 * Wraps Firebase Analytics and Remote Config behind static methods, so callers never hold an
 * instance. init must run first because it fills the two static fields. Until then, every logging
 * method returns without sending and every config getter returns its fallback of empty string,
 * false or 0. Logging methods build a Bundle of string parameters and pass it to the analytics
 * instance. The config getters read whatever values fetchAndActivate has made active, or the XML
 * defaults before that, and the shared revenueListener turns each paid AppLovin ad into an ad
 * impression event.
 */
package com.torverex.fantamaster;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.Arrays;
import java.util.List;

public abstract class AnalyticsHelper {

    /**
     * Stays null if getInstance throws in init; every logging method checks this before sending.
     */
    private static FirebaseAnalytics firebaseAnalytics;
    private static FirebaseRemoteConfig remoteConfig;

    public static void init(Context context) {
        try {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        } catch (Exception ex) {
            Log.e("Analytics", "Error initializing analytics");
        }
        // Remote Config is set up in its own try, so a failure here leaves analytics working, and
        // a failure above does not stop this part.
        try {
            remoteConfig = FirebaseRemoteConfig.getInstance();
            // 10800 seconds is 3 hours, so fetches within that window of the last one use the
            // cached values.
            FirebaseRemoteConfigSettings remoteConfigSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(10800).build();
            remoteConfig.setConfigSettingsAsync(remoteConfigSettings);
            // Defaults registered before the fetch give the getters something to return until
            // fetchAndActivate completes, or if it fails.
            remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
            // The fetch is asynchronous and init returns at once; the listener only logs the
            // outcome, so reads made right after init can still see defaults.
            remoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(Task<Boolean> task) {
                    if (task.isSuccessful()) {
                        Log.i("Remote Config", "On Successful Complete");
                    } else {
                        Log.e("Remote Config", "Failed fetchAndActivate");
                    }
                }
            });
        } catch (Exception ex) {
            Log.e("Analytics", "Error initializing remote config");
        }
    }

    public static void logEvent(String event) {
        if (firebaseAnalytics == null) { return; }
        firebaseAnalytics.logEvent(event,null);
    }

    public static void logEventWithParam(String event, String param) {
        if (firebaseAnalytics == null) { return; }
        // A parameter longer than 100 characters is dropped, but the event is still logged with no
        // parameters; a 120-character value logs only the event name.
        if (param.length() > 100) {
            Log.i("Analytics", "Log parameter too long: " + param);
            logEvent(event);
            return;
        }
        Bundle bundle = new Bundle();
        // The single value always goes under the fixed key par1.
        bundle.putString("par1", param);
        firebaseAnalytics.logEvent(event, bundle);
    }

    public static void logEventWithParams(String event, String... params) {
        if (firebaseAnalytics == null) { return; }
        final Bundle bundle = new Bundle();
        // params is read as alternating key and value, so it needs an even length: ("team", "ROM",
        // "pos", "1") gives two entries.
        for (int i = 0; i < params.length; i = i+2) {
            // A value over 100 characters skips only its own pair; the other pairs are still sent.
            if (params[i+1].length() <= 100) {
                bundle.putString(params[i], params[i+1]);
            }
        }
        // If no pairs were passed or every pair was skipped, the event is logged with a null
        // bundle rather than an empty one.
        if (bundle.size() > 0) {
            firebaseAnalytics.logEvent(event, bundle);
        } else {
            firebaseAnalytics.logEvent(event, null);
        }
    }

    public static void trackEvent(String event, Context context) {
        // Goes through AnalyticsTracker instead of the Firebase field, so it does not depend on
        // init having run.
        AnalyticsTracker.getInstance(context).sendEvent(event,null);
    }

    public static String getString(String key){
        // Each getter returns a fixed fallback when init has not set up Remote Config or the read
        // throws, so no exception reaches the caller.
        if (remoteConfig == null) {
            return "";
        }
        try {
            return remoteConfig.getString(key);
        } catch (Exception ignored) {
            return "";
        }
    }

    public static boolean getBoolean(String key){
        if (remoteConfig == null) {
            return false;
        }
        try {
            return remoteConfig.getBoolean(key);
        } catch (Exception ignored) {
            return false;
        }
    }

    public static long getLong(String key){
        if (remoteConfig == null) {
            return 0;
        }
        try {
            return remoteConfig.getLong(key);
        } catch (Exception ignored) {
            return 0;
        }
    }

    public static void noop() {
    }

    public static final MaxAdRevenueListener revenueListener = new MaxAdRevenueListener() {
        // Matched against the lowercased network name, so these entries must stay lowercase.
        private final List<String> excludedNetworks = Arrays.asList("google admob", "google bidding");

        private boolean isExcludedNetwork(String networkName) {
            try {
                // Null or empty names are never treated as excluded.
                if ((networkName != null) && (!networkName.isEmpty())) {
                    return excludedNetworks.contains(networkName.toLowerCase());
                }
            } catch (Exception e) {Log.e("AppLovinRevenueError", e.getLocalizedMessage());}
            return false;
        }

        @Override
        public void onAdRevenuePaid(MaxAd ad) {
            try {
                // Before init, the call returns here and the revenue is not logged.
                if (firebaseAnalytics == null) { return; }

                String sourceNetwork = ad.getNetworkName();
                String adUnitId = ad.getAdUnitId();
                MaxAdFormat adFormat = ad.getFormat();
                double revenue = ad.getRevenue();

                // Impressions from networks in the excluded list are not logged at all, whatever
                // their revenue.
                if (isExcludedNetwork(sourceNetwork)) { return; }

                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.AD_PLATFORM, "appLovin");
                params.putString(FirebaseAnalytics.Param.AD_SOURCE, sourceNetwork);
                params.putString(FirebaseAnalytics.Param.AD_FORMAT, adFormat.getLabel());
                params.putString(FirebaseAnalytics.Param.AD_UNIT_NAME, adUnitId);
                // Revenue goes in as a double under VALUE, and the currency is always set to USD.
                params.putDouble(FirebaseAnalytics.Param.VALUE, revenue);
                params.putString(FirebaseAnalytics.Param.CURRENCY, "USD");

                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.AD_IMPRESSION, params);

            } catch (Exception e) {
                Log.e("AppLovinRevenueError", e.getLocalizedMessage());
            }
        }
    };


}
