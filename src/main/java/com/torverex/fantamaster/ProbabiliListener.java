/*
 * Handles the JSON answer of the probable lineups request. The raw response is cached under
 * "probabili" first, then applied to the activity. probabiliLoaded is set only if applying did not
 * throw.
 */
package com.torverex.fantamaster;

import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Answer of the probable lineups request: cached for the next launch, then applied.
 */
class ProbabiliListener extends JsonHttpResponseHandler {
    final CreateTeamLineupActivity activity;

    ProbabiliListener(CreateTeamLineupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        // Caching happens before the destroyed check, so the answer is kept for a later launch
        // even when the screen is already gone.
        cache.CacheManager.putAsync("probabili", response.toString(), null);
        if (activity.isDestroyed())
            return;
        try {
            CreateTeamLineupActivity.applyLineupsTo(activity, response);
            activity.probabiliLoaded = true;
        } catch (Exception e) {
            Log.e("Probabili", "Error: " + e.getMessage());
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        Log.e("Probabili", "Error loading probabili: " + statusCode);
    }
}
