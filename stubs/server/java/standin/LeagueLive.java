/*
 * Part of the API stand-in (ApiStandIn), through LeagueAdmin: the hub's live. A team's live
 * (GET leagues/L/live?type=team&target=T, LeagueLiveActivity) is the one kept for that team (leagues/L/live/T); a
 * simulation (POST leagues/L/simulations, LeagueSimulatedLiveActivity) is that live with the marks the user sent for
 * the players still to play ({"ratings": {player: [mark, bonus]}}, [] for no mark, none sent: the screen's 6), and the
 * kept modifiers (leagues/L/simulations/T). Its total is only the sum of those fantamarks and modifiers.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

final class LeagueLive {
    private static final String[] MODIFIERS = {"mod_defense", "mod_midfield", "mod_attack", "mod_captain", "home_bonus", "mod_custom"};

    private LeagueLive() {
    }

    /** The answer for a team's live or its simulation; null for a game's (the store's own handling). */
    static JsonElement answer(Map<String, JsonElement> store, String method, String league, JsonObject sent) {
        if (!sent.has("type") || !sent.get("type").getAsString().equals("team")) return null;
        String target = sent.get("target").getAsString();
        // A team with no live kept yet: its name, 0 and no lineup.
        JsonElement kept = store.get(league + "/live/" + target);
        JsonObject live = kept != null ? kept.deepCopy().getAsJsonObject() : JsonParser.parseString("{\"live\": {\"team\": " + target + ", \"live_score\": 0, \"lineup\": null}}").getAsJsonObject();
        if (method.equals("GET")) return live;
        JsonObject simulated = live.getAsJsonObject("live");
        JsonElement modifiers = store.get(league + "/simulations/" + target);
        double total = 0;
        for (String modifier : MODIFIERS) {
            simulated.add(modifier, modifiers != null ? modifiers.getAsJsonObject().getAsJsonObject("live").get(modifier) : JsonParser.parseString("0"));
            total += simulated.get(modifier).getAsDouble();
        }
        JsonObject ratings = sent.get("ratings").isJsonObject() ? sent.getAsJsonObject("ratings") : new JsonObject();
        JsonArray players = simulated.get("lineup").isJsonObject() ? simulated.getAsJsonObject("lineup").getAsJsonArray("players") : new JsonArray();
        for (JsonElement p : players) {
            JsonObject player = p.getAsJsonObject();
            if (player.get("mark").isJsonNull()) {
                JsonArray rating = ratings.has(player.get("player").getAsString()) ? ratings.getAsJsonArray(player.get("player").getAsString()) : JsonParser.parseString("[6, 0]").getAsJsonArray();
                player.addProperty("simulated", true);
                player.addProperty("used", rating.size() > 0);
                player.addProperty("mark", rating.size() > 0 ? rating.get(0).getAsDouble() : 0);
                player.addProperty("fmark", rating.size() > 0 ? rating.get(0).getAsDouble() + rating.get(1).getAsDouble() : 0);
            }
            if (!player.get("role").getAsString().startsWith("S") && !player.get("fmark").isJsonNull()) total += player.get("fmark").getAsDouble();
        }
        simulated.addProperty("simulated_score", total);
        return live;
    }
}
