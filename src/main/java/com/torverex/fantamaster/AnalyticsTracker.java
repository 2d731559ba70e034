/*
 * Creates one shared tracker lazily on the first getInstance call and passes event categories on
 * to AnalyticsHelper.
 */
package com.torverex.fantamaster;

import android.content.Context;

import java.util.Map;

public class AnalyticsTracker {
    private static AnalyticsTracker instance = null;

    private AnalyticsTracker(Context context) {
    }

    public static AnalyticsTracker getInstance(Context context) {
        if (instance == null)
            instance = new AnalyticsTracker(context);
        return instance;
    }

    /**
     * Logs the category through AnalyticsHelper.logEvent.
     */
    public void sendEvent(String category, Map<String, String> event) {
        AnalyticsHelper.logEvent(category);
    }
}
