/*
 * Applies a loaded lineup to CreateTeamLineupActivity by writing straight into that activity's
 * fields. onSuccess picks the lineup object, sets formation and captain, clears and refills the
 * starters and bench slots by position, and rebuilds savedCompetitions from the activity's
 * competitions. It then redraws both adapters and the field fragment. Both failure paths end in a
 * single toast.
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
 * Answer of loading the lineup saved for the selected competition: its formation, captain and
 * players (starters first, bench roles prefixed with "S") replace the ones shown, and its
 * competitions become the ones it is saved for.
 */
class LineupLoadCallback extends JsonHttpResponseHandler {
    final CreateTeamLineupActivity activity;
    /**
     * Dismissed on every answer that arrives while the activity is still alive.
     */
    final Dialog progress;

    LineupLoadCallback(CreateTeamLineupActivity activity, Dialog progress) {
        this.activity = activity;
        this.progress = progress;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        if (activity.isDestroyed())
            return;
        progress.dismiss();
        // The response either wraps the lineup under "lineup" or is the lineup itself.
        JSONObject lineup = response.optJSONObject("lineup") != null ? response.optJSONObject("lineup") : response;
        JSONArray players = lineup.optJSONArray("players");
        // Without a players array, the dialog closes and the lineup shown stays as it was.
        if (players == null)
            return;

        // The formation and captain sit in the lineup's own "lineup" object, beside its players.
        JSONObject choices = lineup.optJSONObject("lineup") != null ? lineup.optJSONObject("lineup") : lineup;
        // A missing or null formation keeps the current one; the captain below is always
        // overwritten, becoming null when absent.
        if (!choices.isNull("formation"))
            activity.formation = choices.optString("formation", activity.formation);
        activity.captain = choices.isNull("captain") ? null : choices.optString("captain");

        // Slots are set to null rather than removed, so both lists keep their sizes and unfilled
        // slots stay empty.
        for (int i = 0; i < activity.starters.size(); i++)
            activity.starters.set(i, null);
        for (int i = 0; i < activity.bench.size(); i++)
            activity.bench.set(i, null);
        int starter = 0;
        int benched = 0;
        for (int i = 0; i < players.length(); i++) {
            JSONObject player = players.optJSONObject(i);
            if (player == null)
                continue;
            String name = player.optString("player");
            // With 11 starter slots and 7 bench slots, a role "SA" goes to the bench, a twelfth
            // non-S player also goes there once the starters are full, and players beyond bench
            // capacity are dropped. Null entries use no slot.
            if (player.optString("role").startsWith("S") || starter >= activity.starters.size()) {
                if (benched < activity.bench.size())
                    activity.bench.set(benched++, name);
            } else {
                activity.starters.set(starter++, name);
            }
        }

        JSONArray competitionIds = lineup.optJSONArray("competitions");
        // Without a competitions array, or with no savedCompetitions list, the saved set is left
        // unchanged.
        if (competitionIds != null && activity.savedCompetitions != null) {
            activity.savedCompetitions.clear();
            for (JSONObject competition : activity.competitions) {
                for (int i = 0; i < competitionIds.length(); i++) {
                    // Matches by id; a competition whose id appears twice in the response is added
                    // twice.
                    if (competition.optLong("id") == competitionIds.optLong(i))
                        activity.savedCompetitions.add(competition);
                }
            }
        }

        // Redraws happen only after every field is updated.
        activity.formationAdapter.notifyDataSetChanged();
        activity.benchAdapter.notifyDataSetChanged();
        activity.updateFieldFragment();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        if (activity.isDestroyed())
            return;
        progress.dismiss();
        ToastUtils.error(activity, "Errore durante il caricamento della formazione", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        // A non-JSON failure goes through the JSON path with a null body.
        onFailure(statusCode, headers, throwable, (JSONObject) null);
    }
}
