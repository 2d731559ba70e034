/*
 * Applies a cached JSON object of probable lineups to the lineup screen through applyLineupsTo,
 * skipped once the screen is destroyed or the fresh lineups are in.
 */
package com.torverex.fantamaster;

import android.util.Log;

import cache.CacheReadCallback;

import org.json.JSONObject;

/**
 * Shows the cached probable lineups until the fresh ones arrive.
 */
class CachedProbabiliCallback implements CacheReadCallback<String> {
    final CreateTeamLineupActivity activity;

    CachedProbabiliCallback(CreateTeamLineupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String value) {
        // A cache read that lands after the fresh lineups must not replace them, hence the
        // probabiliLoaded check.
        if (activity.isDestroyed() || activity.probabiliLoaded)
            return;
        try {
            CreateTeamLineupActivity.applyLineupsTo(activity, new JSONObject(value));
        } catch (Exception e) {
            Log.e("Probabili", "Error reading cached probabili: " + e.getMessage());
        }
    }

    @Override
    public void onFailure(Exception e) {
        Log.e("Probabili", "Error access cache");
    }
}
