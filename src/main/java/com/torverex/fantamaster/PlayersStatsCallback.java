/*
 * Handles the array answer of one player's stats request. It looks for the entry whose player
 * field matches the name, ignoring case, and stores it in CreateTeamLineupActivity.playerStats
 * under the requested name before opening the advanced stats. When no entry matches, it shows a
 * toast instead. Both failure overloads go through fail(), which closes the dialog and shows a
 * toast.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

import toast.ToastUtils;

/**
 * Answer of the stats request for one player: keeps the player's stats and opens them.
 */
class PlayersStatsCallback extends JsonHttpResponseHandler {
    final CreateTeamLineupActivity activity;
    final Dialog progress;
    final String playerName;

    PlayersStatsCallback(CreateTeamLineupActivity activity, Dialog progress, String playerName) {
        this.activity = activity;
        this.progress = progress;
        this.playerName = playerName;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        if (activity.isDestroyed())
            return;
        progress.dismiss();
        JSONObject stats = null;
        // The loop does not stop at a match, so with duplicates the last matching entry is kept.
        // Items that are not objects are skipped.
        for (int i = 0; i < response.length(); i++) {
            JSONObject entry = response.optJSONObject(i);
            if (entry != null && playerName.equalsIgnoreCase(entry.optString("player")))
                stats = entry;
        }
        if (stats == null) {
            ToastUtils.error(activity, "Statistiche non disponibili per questo calciatore", Toast.LENGTH_SHORT).show();
            return;
        }
        CreateTeamLineupActivity.playerStats.put(playerName, stats);
        activity.openAdvancedStats(playerName);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        fail();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        fail();
    }

    private void fail() {
        // Returning before the dismiss means a failure that arrives after the activity is
        // destroyed does nothing.
        if (activity.isDestroyed())
            return;
        progress.dismiss();
        ToastUtils.error(activity, "Si e' verificato un errore", Toast.LENGTH_SHORT).show();
    }
}
