// Stand-in for the Google Mobile Ads query-info API (com.google.android.gms:play-services-ads, not served): with no
// ad network no signal is ever generated, every request ends in onFailure. Called members only.
package com.google.android.gms.ads.query;

public abstract class QueryInfoGenerationCallback {
    public void onSuccess(QueryInfo queryInfo) {
    }

    public void onFailure(String error) {
    }
}
