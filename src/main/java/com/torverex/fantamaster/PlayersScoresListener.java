package com.torverex.fantamaster;

import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Answer of the players' scores request: cached for the next launch, then stored as the stats the
 * recommended lineup is picked from.
 */
class PlayersScoresListener extends JsonHttpResponseHandler {
    final CreateTeamLineupActivity activity;

    PlayersScoresListener(CreateTeamLineupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        cache.CacheManager.putAsync("players_scores", response.toString(), null);
        if (activity.isDestroyed())
            return;
        CreateTeamLineupActivity.storeStatsFrom(activity, response.optJSONArray("players"));
        activity.playersScoresLoaded = true;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        Log.e("PlayersScores", "Error loading players scores: " + statusCode);
    }
}
