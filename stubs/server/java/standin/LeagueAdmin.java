/*
 * Part of the API stand-in (ApiStandIn): the few places where a league-administration screen writes in another path or
 * shape than the one it reads back, kept where the read finds it. Nothing is computed that a game server would
 * (no rankings, no scores): each rule files what is sent, or answers the stored value the screen reads.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

final class LeagueAdmin {
    private final Map<String, JsonElement> store;
    private final ApiStandIn standIn;

    /** A league's teams are one list: leagues/N's "teams" is the very list leagues/N/teams answers, so a write to either shows in both. */
    LeagueAdmin(ApiStandIn standIn, Map<String, JsonElement> store) {
        this.standIn = standIn;
        this.store = store;
        for (String key : store.keySet()) {
            if (key.matches("leagues/\\d+") && store.containsKey(key + "/teams") && store.get(key).getAsJsonObject().has("league")) {
                store.get(key).getAsJsonObject().getAsJsonObject("league").add("teams", ApiStandIn.onlyList(store.get(key + "/teams")));
            }
        }
    }

    /** The answer for a request one of the rules below keeps, or null for the store's own handling. */
    JsonElement answer(String method, String path, JsonElement sent, String host) {
        String[] part = path.split("/");
        if (method.equals("GET") && path.matches("teams/\\d+/upload_urls/\\w+")) {
            // The logo and shirt editors upload their PNG to upload_url (ApiStandIn keeps it) and store logo_url.
            JsonObject urls = new JsonObject();
            urls.addProperty("upload_url", "http://" + host + "/files/uploads/" + path.replace("upload_urls/", "") + ".png");
            urls.add("logo_url", urls.get("upload_url"));
            JsonObject headers = new JsonObject();
            headers.addProperty("Content-Type", "image/png");
            urls.add("headers", headers);
            return urls;
        }
        if (method.equals("PUT") && path.matches("leagues/\\d+")) return saveLeague(path, sent.getAsJsonObject());
        if (method.equals("DELETE") && path.matches("leagues/\\d+") && standIn.remove(path)) {
            // The deleted league leaves its users' lists (the home screen's).
            for (Map.Entry<String, JsonElement> e : store.entrySet()) {
                if (e.getKey().matches("users/\\d+/leagues")) removeId(ApiStandIn.onlyList(e.getValue()), part[1]);
            }
            return new JsonObject();
        }
        if (method.equals("PUT") && path.matches("leagues/\\d+/budgets")) {
            // LeagueBudgetsActivity sends {team id: budget}; the teams carry their budget.
            for (Map.Entry<String, JsonElement> e : sent.getAsJsonObject().entrySet()) {
                for (JsonObject team : teams(e.getKey())) team.addProperty("budget", e.getValue().getAsInt());
            }
            return store.get("leagues/" + part[1] + "/teams");
        }
        if (path.matches("second_coaches/\\d+") && !method.equals("GET")) {
            // CoachPicker names the team: its second coach is kept on the team and answered as {"second_coach"}.
            JsonElement coach = JsonNull.INSTANCE;
            if (method.equals("PUT")) {
                coach = new JsonObject();
                coach.getAsJsonObject().add("email", sent.getAsJsonObject().get("email"));
                // A user the store knows by that email is named (the roster's header shows the second coach's name).
                for (Map.Entry<String, JsonElement> e : store.entrySet()) {
                    if (!e.getKey().matches("users/\\d+") || !coach.getAsJsonObject().get("email").equals(e.getValue().getAsJsonObject().get("email"))) continue;
                    for (String key : new String[]{"id", "name"}) coach.getAsJsonObject().add(key, e.getValue().getAsJsonObject().get(key));
                }
            }
            for (JsonObject team : teams(part[1])) team.add("second_coach", coach);
            JsonObject answer = new JsonObject();
            answer.add("second_coach", coach);
            return answer;
        }
        if (path.matches("leagues/\\d+/invite_links(/\\d+)?") && !method.equals("GET")) return inviteLinks(path, method);
        if (method.equals("POST") && path.matches("leagues/\\d+/penalties")) {
            JsonObject penalty = standIn.write(path, sent, true).getAsJsonObject();
            penalty.addProperty("penalty_datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            return penalty;
        }
        if (path.matches("leagues/\\d+/custom_roles(/[^/]+)?") && !method.equals("GET")) {
            // A role set is {player: role}; a reset (DELETE .../custom_roles/PLAYER) gives the player back its original_role.
            JsonElement roles = store.get("leagues/" + part[1] + "/custom_roles");
            for (JsonElement player : ApiStandIn.onlyList(roles)) {
                JsonObject p = player.getAsJsonObject();
                String name = p.get("name").getAsString();
                if (method.equals("DELETE") && name.equals(part[part.length - 1])) p.add("role", p.get("original_role"));
                else if (!method.equals("DELETE") && sent.getAsJsonObject().has(name)) p.add("role", sent.getAsJsonObject().get(name));
            }
            return roles;
        }
        if (path.matches("(leagues|users)/\\d+/palmares(/\\d+)?") && !method.equals("GET")) return palmares(path, method, sent.getAsJsonObject());
        if (method.equals("PUT") && path.matches("teams/\\d+/notifications_read")) {
            for (JsonElement n : ApiStandIn.onlyList(store.get("teams/" + part[1] + "/notifications"))) n.getAsJsonObject().addProperty("read", true);
            return store.get("teams/" + part[1] + "/notifications");
        }
        if (method.equals("DELETE") && path.matches("teams/\\d+/notifications")) {
            JsonObject none = new JsonObject();
            none.add("notifications", new JsonArray());
            store.put(path, none);
            return none;
        }
        if (method.equals("PUT") && path.matches("teams/\\d+")) {
            // The logo and shirt editors write the team; the league's screens read it in the league's list.
            JsonElement team = standIn.write(path, sent, false);
            for (JsonObject same : teams(part[1])) {
                for (Map.Entry<String, JsonElement> e : sent.getAsJsonObject().entrySet()) same.add(e.getKey(), e.getValue());
            }
            return team;
        }
        if (method.equals("PUT") && path.matches("leagues/\\d+/competitions/\\d+/fixtures")) return fixtures(path, sent.getAsJsonObject());
        return null;
    }

    /**
     * LeagueSettingsActivity sends the settings flat: each goes to the league's options, and to the league itself where
     * it has that field (name, description...). LeagueMembersActivity sends super_admin_team: that team's user becomes
     * the super admin. A league sent whole ({"league"}) is stored as sent.
     */
    private JsonElement saveLeague(String path, JsonObject sent) {
        JsonElement stored = store.get(path);
        if (stored == null || !stored.getAsJsonObject().has("league") || sent.has("league")) return null;
        JsonObject league = stored.getAsJsonObject().getAsJsonObject("league");
        if (!league.has("options")) league.add("options", new JsonObject());
        for (Map.Entry<String, JsonElement> e : sent.entrySet()) {
            if (e.getKey().equals("super_admin_team")) {
                for (JsonElement team : ApiStandIn.onlyList(league.get("teams"))) {
                    boolean chosen = team.getAsJsonObject().get("id").getAsString().equals(e.getValue().getAsString());
                    team.getAsJsonObject().addProperty("super_admin", chosen ? 1 : 0);
                    if (chosen) league.add("super_admin_email", team.getAsJsonObject().get("team_user_email"));
                }
                continue;
            }
            if (league.has(e.getKey())) league.add(e.getKey(), e.getValue());
            league.getAsJsonObject("options").add(e.getKey(), e.getValue());
        }
        return stored;
    }

    /** A new link replaces the league's links (the screens say the old one stops working); both answers are {"links"}. */
    private JsonElement inviteLinks(String path, String method) {
        String list = path.replaceAll("/\\d+$", "");
        if (method.equals("DELETE")) {
            standIn.remove(path);
        } else {
            String league = path.split("/")[1];
            JsonObject link = new JsonObject();
            long id = store.containsKey(list) ? ApiStandIn.nextId(ApiStandIn.onlyList(store.get(list))) : 1;
            link.addProperty("id", id);
            link.addProperty("shorturl", "https://fm.example/i/" + league + "-" + id);
            link.addProperty("created", new SimpleDateFormat("dd/MM/yyyy").format(new Date()));
            JsonObject links = new JsonObject();
            links.add("links", new JsonArray());
            links.getAsJsonArray("links").add(link);
            store.put(list, links);
        }
        return store.get(list);
    }

    /**
     * A palmares entry is sent flat and read nested: a league's {"palmares": [{season, competitions: [{competition,
     * results: [{id, team, team_name, result}]}]}]}, a user's {"palmares": {"titles": [{id, league, season, trophies:
     * [{id, trophy_name, result}]}]}}. A delete names a result or trophy by its id.
     */
    private JsonElement palmares(String path, String method, JsonObject sent) {
        String list = path.replaceAll("/\\d+$", "");
        JsonElement stored = store.get(list);
        if (method.equals("DELETE")) {
            removeNested(stored, path.substring(list.length() + 1));
            return stored;
        }
        long id = maxId(stored) + 1;
        if (path.startsWith("leagues/")) {
            JsonObject season = entry(stored.getAsJsonObject().getAsJsonArray("palmares"), "season", sent.get("season"), "competitions");
            JsonObject result = new JsonObject();
            result.addProperty("id", id);
            result.add("team", sent.get("team"));
            result.add("team_name", sent.get("team_name"));
            result.add("result", sent.get("position"));
            entry(season.getAsJsonArray("competitions"), "competition", sent.get("competition"), "results").getAsJsonArray("results").add(result);
            return result;
        }
        JsonElement leagueName = sent.get("league");
        if (leagueName == null || leagueName.isJsonNull()) {
            // A team picked from the user's leagues names its league by the team.
            for (Map.Entry<String, JsonElement> e : store.entrySet()) {
                if (e.getKey().matches("leagues/\\d+") && e.getValue().getAsJsonObject().has("league")
                        && indexOf(ApiStandIn.onlyList(e.getValue().getAsJsonObject().getAsJsonObject("league").get("teams")), sent.get("team").getAsString()) >= 0) {
                    leagueName = e.getValue().getAsJsonObject().getAsJsonObject("league").get("name");
                }
            }
        }
        JsonArray titles = stored.getAsJsonObject().getAsJsonObject("palmares").getAsJsonArray("titles");
        JsonObject title = null;
        for (JsonElement t : titles) {
            if (t.getAsJsonObject().get("league").equals(leagueName) && t.getAsJsonObject().get("season").equals(sent.get("season"))) title = t.getAsJsonObject();
        }
        if (title == null) {
            title = new JsonObject();
            title.addProperty("id", id++);
            title.add("league", leagueName);
            title.add("season", sent.get("season"));
            title.add("trophies", new JsonArray());
            titles.add(title);
        }
        JsonObject trophy = new JsonObject();
        trophy.addProperty("id", id);
        trophy.add("trophy_name", sent.get("competition"));
        trophy.add("result", sent.get("position"));
        title.getAsJsonArray("trophies").add(trophy);
        return trophy;
    }

    /**
     * LeagueFixturesEditorActivity saves one round's games {"competition_round", "games": [{day, home_id, away_id,
     * score_home, score_away}]}; they replace that round's games in the days the read answers ({"fixtures": [{day, games}]}).
     * A game it read back and sends again has its id and no day: it stays on its day.
     */
    private JsonElement fixtures(String path, JsonObject sent) {
        if (!store.containsKey(path)) {
            JsonObject none = new JsonObject();
            none.add("fixtures", new JsonArray());
            store.put(path, none);
        }
        JsonArray days = store.get(path).getAsJsonObject().getAsJsonArray("fixtures");
        JsonElement round = sent.get("competition_round");
        Map<String, JsonElement> dayOf = new java.util.HashMap<>();
        for (JsonElement day : days) {
            JsonArray games = day.getAsJsonObject().getAsJsonArray("games");
            for (int i = games.size() - 1; i >= 0; i--) {
                dayOf.put(games.get(i).getAsJsonObject().get("id").getAsString(), day.getAsJsonObject().get("day"));
                if (games.get(i).getAsJsonObject().get("competition_round").equals(round)) games.remove(i);
            }
        }
        long id = maxId(store.get(path)) + 1;
        for (JsonElement game : sent.getAsJsonArray("games")) {
            JsonObject g = game.getAsJsonObject();
            g.add("competition_round", round);
            JsonElement day = g.has("day") ? new com.google.gson.JsonPrimitive(g.get("day").getAsInt()) : dayOf.get(g.get("id").getAsString());
            if (!g.has("id")) g.addProperty("id", id++);
            entry(days, "day", day, "games").getAsJsonArray("games").add(g);
        }
        return store.get(path);
    }

    /** The element of list whose key has this value, added (with an empty list named listName) when there is none. */
    private static JsonObject entry(JsonArray list, String key, JsonElement value, String listName) {
        for (JsonElement e : list) {
            if (e.getAsJsonObject().get(key).equals(value)) return e.getAsJsonObject();
        }
        JsonObject added = new JsonObject();
        added.add(key, value);
        added.add(listName, new JsonArray());
        list.add(added);
        return added;
    }

    /** The team with this id in every league's team list. */
    private java.util.List<JsonObject> teams(String id) {
        java.util.List<JsonObject> found = new java.util.ArrayList<>();
        for (Map.Entry<String, JsonElement> e : store.entrySet()) {
            if (!e.getKey().matches("leagues/\\d+/teams")) continue;
            JsonArray list = ApiStandIn.onlyList(e.getValue());
            if (indexOf(list, id) >= 0) found.add(list.get(indexOf(list, id)).getAsJsonObject());
        }
        return found;
    }

    private static int indexOf(JsonArray list, String id) {
        return list == null ? -1 : ApiStandIn.indexOf(list, id);
    }

    private static void removeId(JsonArray list, String id) {
        if (indexOf(list, id) >= 0) list.remove(indexOf(list, id));
    }

    /** Removes the element with this id from the innermost list under value that holds one. */
    private static boolean removeNested(JsonElement value, String id) {
        if (value.isJsonArray()) {
            for (JsonElement e : value.getAsJsonArray()) {
                if (removeNested(e, id)) return true;
            }
            if (indexOf(value.getAsJsonArray(), id) < 0) return false;
            removeId(value.getAsJsonArray(), id);
            return true;
        }
        if (value.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : value.getAsJsonObject().entrySet()) {
                if (removeNested(e.getValue(), id)) return true;
            }
        }
        return false;
    }

    /** The largest numeric "id" anywhere under value. */
    private static long maxId(JsonElement value) {
        long max = 0;
        if (value.isJsonArray()) {
            for (JsonElement e : value.getAsJsonArray()) max = Math.max(max, maxId(e));
        } else if (value.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : value.getAsJsonObject().entrySet()) {
                if (e.getKey().equals("id") && e.getValue().isJsonPrimitive() && e.getValue().getAsJsonPrimitive().isNumber()) max = Math.max(max, e.getValue().getAsLong());
                else max = Math.max(max, maxId(e.getValue()));
            }
        }
        return max;
    }
}
