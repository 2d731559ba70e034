/*
 * Part of the API stand-in (ApiStandIn): the market's writes whose path or shape is not the one their screens read
 * back (part 05). Each rule keeps what was sent where the read finds it; none computes a game rule.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MarketRules {
    private static final Pattern TEAM_PATH = Pattern.compile("teams/(\\d+)/(exchanges|free_transfers)(?:/(\\d+))?");

    private MarketRules() {
    }

    /** The answer of the rule that takes this request, or null when none does. */
    static JsonElement answer(Map<String, JsonElement> store, String method, String path, JsonElement sent) {
        Matcher m = TEAM_PATH.matcher(path);
        if (!m.matches() || !store.containsKey("teams/" + m.group(1))) return null;
        long team = Long.parseLong(m.group(1));
        String league = "leagues/" + store.get("teams/" + team).getAsJsonObject().get("league").getAsString();
        if (m.group(2).equals("free_transfers")) {
            return method.equals("POST") && m.group(3) == null ? freeTransfers(store, team, league, sent.getAsJsonObject()) : null;
        }
        // LeagueExchangesActivity and its detail and proposal screens: one list a league, which a team reads as
        // received and sent; an answer is the exchange's status, a withdrawal removes it.
        JsonArray exchanges = store.get(league + "/exchanges").getAsJsonObject().getAsJsonArray("exchanges");
        if (m.group(3) == null && method.equals("GET")) {
            JsonObject byTeam = new JsonObject();
            byTeam.add("received", new JsonArray());
            byTeam.add("sent", new JsonArray());
            for (JsonElement e : exchanges) {
                if (e.getAsJsonObject().get("recipient").getAsLong() == team) byTeam.getAsJsonArray("received").add(e);
                if (e.getAsJsonObject().get("sender").getAsLong() == team) byTeam.getAsJsonArray("sent").add(e);
            }
            JsonObject answer = new JsonObject();
            answer.add("exchanges", byTeam);
            return answer;
        }
        if (m.group(3) == null && method.equals("POST")) {
            JsonObject body = sent.getAsJsonObject();
            JsonObject exchange = new JsonObject();
            exchange.addProperty("id", exchanges.size() == 0 ? 1 : exchanges.get(exchanges.size() - 1).getAsJsonObject().get("id").getAsLong() + 1);
            exchange.addProperty("sender", team);
            exchange.add("recipient", body.get("to_team"));
            exchange.addProperty("status", "p");
            exchange.add("cash", body.get("cash"));
            exchange.add("message", body.get("message"));
            exchange.add("expiration_minutes", body.get("expiration_minutes"));
            exchange.addProperty("proposal_datetime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")));
            exchange.add("in", players(store, league, body.getAsJsonArray("receive"), "player", "role", "team"));
            exchange.add("out", players(store, league, body.getAsJsonArray("offer"), "player", "role", "team"));
            exchanges.add(exchange);
            return exchange;
        }
        for (int i = 0; m.group(3) != null && i < exchanges.size(); i++) {
            JsonObject exchange = exchanges.get(i).getAsJsonObject();
            if (!exchange.get("id").getAsString().equals(m.group(3))) continue;
            if (method.equals("DELETE")) exchanges.remove(i);
            else if (method.equals("PUT")) exchange.add("status", sent.getAsJsonObject().get("answer"));
            return exchange;
        }
        return null;
    }

    /**
     * NewLeagueFreeTransfersActivity's confirm (and the older screen's): the players bought join the team's roster
     * (teams/T/players) and those sold leave it; the operation goes into the team's history (teams/T/free_transfers).
     */
    private static JsonElement freeTransfers(Map<String, JsonElement> store, long team, String league, JsonObject body) {
        JsonArray roster = store.get("teams/" + team + "/players").getAsJsonObject().getAsJsonArray("players");
        for (JsonElement sold : body.getAsJsonArray("sells")) {
            for (int i = roster.size() - 1; i >= 0; i--) {
                if (roster.get(i).getAsJsonObject().get("player").getAsString().equals(sold.getAsString())) roster.remove(i);
            }
        }
        for (JsonElement bought : players(store, league, body.getAsJsonArray("buys"), "player", "role", "team")) {
            JsonObject player = bought.getAsJsonObject();
            player.addProperty("id", roster.size() == 0 ? 1 : roster.get(roster.size() - 1).getAsJsonObject().get("id").getAsLong() + 100);
            player.add("current_value", player.get("value"));
            roster.add(player);
        }
        JsonObject history = store.get("teams/" + team + "/free_transfers").getAsJsonObject();
        JsonObject operation = new JsonObject();
        operation.add("day", store.get(league).getAsJsonObject().getAsJsonObject("league").get("current_day"));
        operation.addProperty("transfers_date", LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        operation.add("in", players(store, league, body.getAsJsonArray("buys"), "player", "player_role", "player_team"));
        operation.add("out", players(store, league, body.getAsJsonArray("sells"), "player", "player_role", "player_team"));
        history.getAsJsonArray("transfers").add(operation);
        JsonObject limits = history.getAsJsonObject("limits");
        limits.addProperty("ops_count", limits.get("ops_count").getAsInt() + 1);
        return operation;
    }

    /** The league's players (leagues/L/players) with these names, under the given names for name, role and team. */
    private static JsonArray players(Map<String, JsonElement> store, String league, JsonArray names, String name, String role, String team) {
        JsonArray found = new JsonArray();
        for (JsonElement wanted : names) {
            for (JsonElement p : store.get(league + "/players").getAsJsonObject().getAsJsonArray("players")) {
                JsonObject player = p.getAsJsonObject();
                if (!player.get("name").getAsString().equals(wanted.getAsString())) continue;
                JsonObject copy = new JsonObject();
                copy.add(name, player.get("name"));
                copy.add(role, player.get("role"));
                copy.add(team, player.get("team"));
                copy.add("value", player.get("value"));
                found.add(copy);
            }
        }
        return found;
    }
}
