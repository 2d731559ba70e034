// Stand-in for the Google Mobile Ads query-info API (com.google.android.gms:play-services-ads, not served): with no
// ad network no signal is ever generated, every request ends in onFailure. Called members only.
package com.google.android.gms.ads.query;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;

/** The signal string a bidding network would send with its ad requests. */
public class QueryInfo {
    private final String query;

    QueryInfo(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    /** No network: the callback hears of a failure on the main thread, after the call returns. */
    public static void generate(Context context, AdFormat format, AdRequest request, QueryInfoGenerationCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onFailure("No signal available for " + format));
    }
}
