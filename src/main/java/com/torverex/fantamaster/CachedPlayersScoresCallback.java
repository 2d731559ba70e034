/*
 * Fills the lineup screen's player statistics from a cached JSON string, whose "players" array
 * goes to storeStatsFrom, unless the screen is gone or fresh scores were already loaded.
 */
package com.torverex.fantamaster;

import android.util.Log;

import cache.CacheReadCallback;

import org.json.JSONObject;

/**
 * Uses the cached players' scores until the fresh ones arrive.
 */
class CachedPlayersScoresCallback implements CacheReadCallback<String> {
    final CreateTeamLineupActivity activity;

    CachedPlayersScoresCallback(CreateTeamLineupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String value) {
        // The playersScoresLoaded check stops a late cache read from overwriting fresher scores.
        if (activity.isDestroyed() || activity.playersScoresLoaded)
            return;
        try {
            CreateTeamLineupActivity.storeStatsFrom(activity, new JSONObject(value).getJSONArray("players"));
        } catch (Exception e) {
            Log.e("PlayersScores", "Error reading cached players scores: " + e.getMessage());
        }
    }

    @Override
    public void onFailure(Exception e) {
        Log.e("PlayersScores", "Error access cache");
    }
}
