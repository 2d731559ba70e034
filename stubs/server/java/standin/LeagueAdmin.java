/*
 * Part of the API stand-in (ApiStandIn): the few places where a league-administration screen writes in another path or
 * shape than the one it reads back, kept where the read finds it. Nothing is computed that a game server would
 * (no rankings, no scores): each rule files what is sent, or answers the stored value the screen reads. The hub's
 * reads that depend on what was sent (the team's live, a competition's ranking, a day's lineups, the public leagues
 * searched, a team's players and who has a player, from the rosters) answer from what is held; the live's go through
 * LeagueLive.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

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
    JsonElement answer(String method, String path, JsonElement sent, HttpExchange ex) {
        String[] part = path.split("/");
        String host = ex.getRequestHeaders().getFirst("Host");
        String rawQuery = ex.getRequestURI().getRawQuery();
        JsonObject query = ApiStandIn.parse(rawQuery == null ? "" : rawQuery, "application/x-www-form-urlencoded").getAsJsonObject();
        if (path.matches("leagues/\\d+/(live|simulations)")) return LeagueLive.answer(store, method, "leagues/" + part[1], method.equals("GET") ? query : sent.getAsJsonObject());
        if (method.equals("GET") && path.matches("leagues/\\d+/rankings") && query.has("round")) return ranking("leagues/" + part[1], query.get("round").getAsString(), user(ex));
        if (method.equals("GET") && path.matches("leagues/\\d+/lineups") && query.has("day") && store.containsKey(path + "/days/" + query.get("day").getAsString())) {
            JsonElement rows = store.get(path + "/days/" + query.get("day").getAsString());
            return query.has("page_size") ? ApiStandIn.lineupsPage(rows.getAsJsonObject(), query) : rows;
        }
        if (path.matches("teams/\\d+/lineups/\\d+") && leagueOf(part[1]) != null) {
            // A saved lineup shows in its league's lineups for its day; a day with none saved reads as a lineup with
            // nothing chosen (no formation, no players placed).
            if (method.equals("PUT")) showLineup(leagueOf(part[1]), part[1], part[3], sent.getAsJsonObject(), user(ex));
            if (method.equals("GET") && !store.containsKey(path)) return JsonParser.parseString("{\"lineup\": {\"lineup\": null, \"competitions\": []}}");
            return null;
        }
        // A team's players are its roster (teams/T/players), which the market's and the roster editor's writes change.
        if (method.equals("GET") && path.matches("teams/\\d+/details") && leagueOf(part[1]) != null) return details(part[1]);
        if (method.equals("GET") && path.matches("leagues/\\d+/teams_players") && store.containsKey("leagues/" + part[1])) return teamsPlayers("leagues/" + part[1]);
        if (method.equals("PUT") && path.matches("leagues/\\d+/days/\\d+/scores/\\d+")) return score("leagues/" + part[1], part[3], part[5], sent);
        if (method.equals("DELETE") && path.matches("leagues/\\d+/days/\\d+")) return cancelDay("leagues/" + part[1], part[3]);
        if (method.equals("GET") && path.matches("leagues/\\d+/exports/.+")) return new JsonPrimitive(export("leagues/" + part[1], path.substring(path.indexOf("exports/") + 8)));
        if (method.equals("POST") && path.matches("leagues/\\d+/teams") && store.containsKey("leagues/" + part[1])) return join(part[1], sent.getAsJsonObject(), user(ex));
        if (path.matches("leagues/\\d+/requests(/\\d+)?") && (method.equals("PUT") || standIn.waitsForApproval(path, method))) return request(part[1], path, sent.getAsJsonObject(), user(ex));
        if (method.equals("GET") && path.equals("public_leagues")) return publicLeagues(query.has("q") ? query.get("q").getAsString() : "");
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
     * [{id, trophy_name, result}]}]}}. A delete names a result or trophy by its id. A league's result names its team's
     * coach; a user's title goes with its last trophy, and the user's counters count the first places.
     */
    private JsonElement palmares(String path, String method, JsonObject sent) {
        String list = path.replaceAll("/\\d+$", "");
        JsonElement stored = store.get(list);
        if (method.equals("DELETE")) {
            removeNested(stored, path.substring(list.length() + 1));
            if (path.startsWith("users/")) count(stored.getAsJsonObject().getAsJsonObject("palmares"));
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
            JsonObject team = sent.get("team").isJsonNull() ? null : teamIn(list.substring(0, list.lastIndexOf('/')), sent.get("team").getAsString());
            if (team != null) {
                JsonObject coach = new JsonObject();
                coach.add("name", team.get("coach"));
                coach.add("profile_pic_url", team.has("coach_pic") && !team.get("coach_pic").getAsString().isEmpty() ? team.get("coach_pic") : JsonNull.INSTANCE);
                result.add("coach", coach);
            }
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
        count(stored.getAsJsonObject().getAsJsonObject("palmares"));
        return trophy;
    }

    /** A user's palmares after a change: titles with no trophy left go; the header's counters count the first places. */
    private static void count(JsonObject palmares) {
        String[] keys = {"league", "italy_cup", "champions_league", "europa_league", "conference_league"};
        java.util.List<String> names = java.util.Arrays.asList("campionato", "coppa italia", "champions league", "europa league", "conference league");
        int[] counts = new int[keys.length];
        int total = 0;
        palmares.getAsJsonArray("titles").asList().removeIf(title -> title.getAsJsonObject().getAsJsonArray("trophies").isEmpty());
        for (JsonElement title : palmares.getAsJsonArray("titles")) {
            for (JsonElement trophy : title.getAsJsonObject().getAsJsonArray("trophies")) {
                if (trophy.getAsJsonObject().get("result").getAsInt() != 1) continue;
                total++;
                int kind = names.indexOf(trophy.getAsJsonObject().get("trophy_name").getAsString().toLowerCase());
                if (kind >= 0) counts[kind]++;
            }
        }
        palmares.addProperty("total", total);
        for (int i = 0; i < keys.length; i++) palmares.addProperty(keys[i], counts[i]);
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

    /** The signed-in user's record (users/N), by the request's Bearer token; null when there is none. */
    private JsonObject user(HttpExchange ex) {
        JsonElement id = standIn.me(ex).get("id");
        return id == null ? null : store.get("users/" + id.getAsString()).getAsJsonObject();
    }

    /** The league (leagues/N) whose teams hold this team, or null. */
    private String leagueOf(String team) {
        for (Map.Entry<String, JsonElement> e : store.entrySet()) {
            if (e.getKey().matches("leagues/\\d+") && e.getValue().getAsJsonObject().has("league")
                    && indexOf(ApiStandIn.onlyList(e.getValue().getAsJsonObject().getAsJsonObject("league").get("teams")), team) >= 0) return e.getKey();
        }
        return null;
    }

    /** The lineup's players (teams/T/details, LineupLeagueActivity's): the team's roster, each with his club, role and the look-ups' lineup_info. */
    private JsonObject details(String team) {
        JsonArray players = new JsonArray();
        for (JsonElement row : MarketRules.roster(store, team)) {
            JsonObject player = new JsonObject();
            for (String key : new String[]{"player", "team", "role"}) player.add(key, row.getAsJsonObject().get(key));
            player.add("lineup_info", JsonNull.INSTANCE);
            for (JsonElement known : store.get("players/lookups").getAsJsonObject().getAsJsonArray("players")) {
                if (known.getAsJsonObject().get("player").equals(player.get("player"))) player.add("lineup_info", known.getAsJsonObject().get("lineup_info"));
            }
            players.add(player);
        }
        JsonObject answer = new JsonObject();
        answer.add("players", players);
        return answer;
    }

    /** "Chi ha il giocatore" (leagues/L/teams_players): every player of the league's teams' rosters, with the teams that hold him. */
    private JsonObject teamsPlayers(String league) {
        Map<JsonElement, JsonObject> byName = new java.util.LinkedHashMap<>();
        for (JsonElement team : ApiStandIn.onlyList(store.get(league).getAsJsonObject().getAsJsonObject("league").get("teams"))) {
            for (JsonElement row : MarketRules.roster(store, team.getAsJsonObject().get("id").getAsString())) {
                JsonObject player = byName.computeIfAbsent(row.getAsJsonObject().get("player"), name -> JsonParser.parseString("{\"playmaker\": false, \"league_teams\": []}").getAsJsonObject());
                player.add("name", row.getAsJsonObject().get("player"));
                for (String key : new String[]{"role", "team"}) player.add(key, row.getAsJsonObject().get(key));
                player.getAsJsonArray("league_teams").add(team.getAsJsonObject().get("id"));
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("players", new JsonArray());
        byName.values().forEach(answer.getAsJsonArray("players")::add);
        return answer;
    }

    /** The league's team with this id, or null. */
    private JsonObject teamIn(String league, String team) {
        JsonArray teams = ApiStandIn.onlyList(store.get(league).getAsJsonObject().getAsJsonObject("league").get("teams"));
        return indexOf(teams, team) < 0 ? null : teams.get(indexOf(teams, team)).getAsJsonObject();
    }

    /**
     * LeagueRankingActivity asks for a round's ranking: the stored table answers the rounds it names ("rounds"); a round
     * it doesn't name (a competition made in the app) lists that round's teams at zero, the user's as "myteam".
     */
    private JsonElement ranking(String league, String round, JsonObject user) {
        JsonElement table = store.get(league + "/rankings");
        if (table != null && (!table.getAsJsonObject().has("rounds") || table.getAsJsonObject().getAsJsonArray("rounds").contains(new JsonPrimitive(Long.parseLong(round))))) return null;
        for (JsonElement competition : store.containsKey(league + "/competitions") ? ApiStandIn.onlyList(store.get(league + "/competitions")) : new JsonArray()) {
            for (JsonElement r : competition.getAsJsonObject().getAsJsonArray("rounds")) {
                if (!r.getAsJsonObject().has("id") || !r.getAsJsonObject().get("id").getAsString().equals(round) || !r.getAsJsonObject().get("teams").isJsonArray()) continue;
                JsonObject answer = new JsonObject();
                answer.add("myteam", JsonNull.INSTANCE);
                answer.add("rankings", new JsonArray());
                for (JsonElement team : r.getAsJsonObject().getAsJsonArray("teams")) {
                    JsonObject row = JsonParser.parseString("{\"points\": 0, \"total_points\": 0, \"live_score\": null}").getAsJsonObject();
                    row.addProperty("id", team.getAsLong());
                    row.addProperty("position", answer.getAsJsonArray("rankings").size() + 1);
                    answer.getAsJsonArray("rankings").add(row);
                    JsonObject known = teamIn(league, team.getAsString());
                    if (user != null && known != null && user.get("email").equals(known.get("team_user_email"))) answer.add("myteam", row);
                }
                return answer;
            }
        }
        return null;
    }

    /** League L's lineups for day D, kept apart from the first change of that day (a copy of the league's rows). */
    private JsonObject dayRows(String league, String day) {
        String key = league + "/lineups/days/" + day;
        if (!store.containsKey(key)) store.put(key, store.containsKey(league + "/lineups") ? store.get(league + "/lineups").deepCopy() : JsonParser.parseString("{\"hidden\": false, \"lineups\": []}"));
        return store.get(key).getAsJsonObject();
    }

    /** The team's row in that day's lineups, added as not deployed when there is none. */
    private JsonObject lineupRow(String league, String day, String team) {
        JsonArray rows = dayRows(league, day).getAsJsonArray("lineups");
        for (JsonElement row : rows) {
            if (row.getAsJsonObject().getAsJsonObject("team").get("id").getAsString().equals(team)) return row.getAsJsonObject();
        }
        JsonObject row = JsonParser.parseString("{\"team\": {\"id\": " + team + "}, \"lineup\": null}").getAsJsonObject();
        row.getAsJsonObject("team").add("team_name", teamIn(league, team).get("team_name"));
        rows.add(row);
        return row;
    }

    /** The detail (leagues/L/lineups/ID) of a deployed row, that row's own from its first change (id team*1000+day). */
    private JsonObject ownDetail(String league, String day, JsonObject row) {
        JsonObject lineup = row.getAsJsonObject("lineup");
        long id = row.getAsJsonObject("team").get("id").getAsLong() * 1000 + Long.parseLong(day);
        if (!store.containsKey(league + "/lineups/" + id)) {
            JsonElement old = store.get(league + "/lineups/" + lineup.get("id").getAsString());
            store.put(league + "/lineups/" + id, old != null ? old.deepCopy() : JsonParser.parseString("{\"lineup\": {\"captain\": null, \"players\": []}}"));
            store.get(league + "/lineups/" + id).getAsJsonObject().getAsJsonObject("lineup").add("formation", lineup.get("formation"));
        }
        lineup.addProperty("id", id);
        store.get(league + "/lineups/" + id).getAsJsonObject().getAsJsonObject("lineup").addProperty("id", id);
        return store.get(league + "/lineups/" + id).getAsJsonObject().getAsJsonObject("lineup");
    }

    /** A lineup saved for a day (0: the league's current day) is that team's row and detail there, with the day's score if one was entered. */
    private void showLineup(String league, String team, String day, JsonObject sent, JsonObject user) {
        if (day.equals("0")) day = store.get(league).getAsJsonObject().getAsJsonObject("league").get("current_day").getAsString();
        JsonElement score = store.get(league + "/days/" + day + "/scores/" + team);
        JsonObject row = lineupRow(league, day, team), lineup = new JsonObject();
        lineup.addProperty("id", Long.parseLong(team) * 1000 + Long.parseLong(day));
        lineup.add("total", score == null ? JsonNull.INSTANCE : score.getAsJsonObject().get("score"));
        lineup.add("formation", sent.get("formation"));
        lineup.addProperty("date_time", new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date()));
        lineup.add("author", user == null ? JsonNull.INSTANCE : user.get("id"));
        lineup.add("author_info", JsonParser.parseString("{\"profile_pic_url\": null}"));
        lineup.getAsJsonObject("author_info").add("name", user == null ? JsonNull.INSTANCE : user.get("name"));
        row.add("lineup", lineup);
        JsonObject detail = new JsonObject();
        for (String key : new String[]{"id", "formation", "total"}) detail.add(key, lineup.get(key));
        detail.add("captain", sent.has("captain") ? sent.get("captain") : JsonNull.INSTANCE);
        detail.add("players", sent.get("players").deepCopy());
        for (JsonElement player : detail.getAsJsonArray("players")) player.getAsJsonObject().add("fmark", JsonNull.INSTANCE);
        JsonObject kept = new JsonObject();
        kept.add("lineup", detail);
        store.put(league + "/lineups/" + lineup.get("id").getAsString(), kept);
    }

    /** An admin's score (PUT leagues/L/days/D/scores/T {grade, score}) is kept, and is the team's total in that day's lineups. */
    private JsonElement score(String league, String day, String team, JsonElement sent) {
        standIn.write(league + "/days/" + day + "/scores/" + team, sent, false);
        JsonObject row = lineupRow(league, day, team);
        if (!row.get("lineup").isJsonNull()) {
            row.getAsJsonObject("lineup").add("total", sent.getAsJsonObject().get("score"));
            ownDetail(league, day, row).add("total", sent.getAsJsonObject().get("score"));
        }
        return sent;
    }

    /** A day's calculation cancelled (DELETE leagues/L/days/D): its scores go, and its lineups have no totals. */
    private JsonElement cancelDay(String league, String day) {
        store.keySet().removeIf(key -> key.startsWith(league + "/days/" + day + "/scores/"));
        for (JsonElement row : dayRows(league, day).getAsJsonArray("lineups")) {
            if (row.getAsJsonObject().get("lineup").isJsonNull()) continue;
            row.getAsJsonObject().getAsJsonObject("lineup").add("total", JsonNull.INSTANCE);
            ownDetail(league, day, row.getAsJsonObject()).add("total", JsonNull.INSTANCE);
        }
        JsonArray days = store.containsKey(league + "/days") ? ApiStandIn.onlyList(store.get(league + "/days")) : new JsonArray();
        if (indexOf(days, day) >= 0) days.get(indexOf(days, day)).getAsJsonObject().addProperty("calculated", false);
        return new JsonObject();
    }

    /**
     * The admin's exports (leagues/L/exports/day/D, teams_players, season, free_players) as plain text, a line a row of
     * what the stand-in holds: a day's lineups (team, formation, total), else the rows of the list kept under that name
     * (the season: the ranking).
     */
    private String export(String league, String name) {
        StringBuilder text = new StringBuilder();
        if (name.startsWith("day/")) {
            String day = name.substring(4);
            text.append("Giornata ").append(day).append("\nSquadra;Modulo;Punteggio\n");
            JsonObject rows = store.containsKey(league + "/lineups/days/" + day) ? dayRows(league, day) : store.containsKey(league + "/lineups") ? store.get(league + "/lineups").getAsJsonObject() : new JsonObject();
            for (JsonElement row : rows.has("lineups") ? rows.getAsJsonArray("lineups") : new JsonArray()) {
                JsonElement lineup = row.getAsJsonObject().get("lineup");
                text.append(row.getAsJsonObject().getAsJsonObject("team").get("team_name").getAsString()).append(';');
                text.append(lineup.isJsonNull() ? "Non schierata;" : lineup.getAsJsonObject().get("formation").getAsString() + ";" + (lineup.getAsJsonObject().get("total").isJsonNull() ? "-" : lineup.getAsJsonObject().get("total").getAsString())).append('\n');
            }
            return text.toString();
        }
        JsonElement kept = name.equals("teams_players") ? teamsPlayers(league) : store.get(league + "/" + (name.equals("season") ? "rankings" : name));
        JsonArray rows = kept == null ? new JsonArray() : kept.isJsonObject() && kept.getAsJsonObject().has("rankings") ? kept.getAsJsonObject().getAsJsonArray("rankings") : ApiStandIn.onlyList(kept);
        for (JsonElement row : rows == null ? new JsonArray() : rows) {
            if (text.length() == 0) text.append(String.join(";", row.getAsJsonObject().keySet())).append('\n');
            java.util.List<String> values = new java.util.ArrayList<>();
            for (JsonElement value : row.getAsJsonObject().asMap().values()) values.add(value.isJsonPrimitive() ? value.getAsString() : value.toString());
            text.append(String.join(";", values)).append('\n');
        }
        return text.toString();
    }

    /**
     * A team joins league N (an invite's join from the home, for the user; an accepted request, for its user; a team the
     * admin adds, for the email sent): it is kept in the league's teams (one list, made where none was seeded) with the
     * league's budget, and its user, when the store knows them by the team's email, finds the league on their home
     * (users/U/leagues) with that team as their own.
     */
    private JsonObject join(String id, JsonObject team, JsonObject user) {
        JsonObject league = store.get("leagues/" + id).getAsJsonObject().getAsJsonObject("league");
        if (!store.containsKey("leagues/" + id + "/teams")) {
            if (!league.has("teams")) league.add("teams", new JsonArray());
            JsonObject teams = new JsonObject();
            teams.add("teams", league.get("teams"));
            store.put("leagues/" + id + "/teams", teams);
        }
        JsonArray list = ApiStandIn.onlyList(store.get("leagues/" + id + "/teams"));
        team.addProperty("id", ApiStandIn.nextId(list));
        if (!team.has("team_name")) team.add("team_name", team.get("name"));
        if (!team.has("budget") && league.has("budget")) team.add("budget", league.get("budget"));
        if (user != null && !team.has("team_user_email")) {
            team.add("team_user_email", user.get("email"));
            team.add("coach", user.get("name"));
            if (user.has("id")) team.add("coach_id", user.get("id"));
        }
        list.add(team);
        java.util.List<String> users = new java.util.ArrayList<>();
        for (Map.Entry<String, JsonElement> e : store.entrySet()) {
            if (e.getKey().matches("users/\\d+") && team.has("team_user_email") && team.get("team_user_email").equals(e.getValue().getAsJsonObject().get("email"))) users.add(e.getKey());
        }
        for (String key : users) {
            if (!store.containsKey(key + "/leagues")) store.put(key + "/leagues", JsonParser.parseString("{\"leagues\": []}"));
            JsonArray leagues = ApiStandIn.onlyList(store.get(key + "/leagues"));
            if (indexOf(leagues, id) >= 0) continue;
            JsonObject entry = league.deepCopy();
            entry.add("myteam", team.deepCopy());
            entry.add("myteam_id", team.get("id"));
            leagues.add(entry);
        }
        return team;
    }

    /**
     * PublicLeaguesNewActivity's join of a league that needs approval is a request in the league's list ({"requests"}:
     * id, status "p", the user, the team's name and message), which LeagueRequestsApprovalActivity reads; an answer
     * (PUT .../requests/ID {"status"}) is kept there, and an accepted one's team joins the league.
     */
    private JsonElement request(String league, String path, JsonObject sent, JsonObject user) {
        String list = "leagues/" + league + "/requests";
        if (!store.containsKey(list) && path.equals(list)) store.put(list, JsonParser.parseString("{\"requests\": []}"));
        JsonArray requests = ApiStandIn.onlyList(store.get(list));
        if (path.equals(list)) {
            sent.remove("password");
            sent.addProperty("id", ApiStandIn.nextId(requests));
            sent.addProperty("status", "p");
            sent.addProperty("requested", new SimpleDateFormat("dd/MM/yyyy").format(new Date()));
            JsonObject who = new JsonObject();
            for (String key : new String[]{"name", "email"}) who.add(key, user == null ? JsonNull.INSTANCE : user.get(key));
            sent.add("user", who);
            requests.add(sent);
            return sent;
        }
        if (indexOf(requests, path.substring(list.length() + 1)) < 0) return null;
        JsonObject request = requests.get(indexOf(requests, path.substring(list.length() + 1))).getAsJsonObject();
        boolean accepted = sent.get("status").getAsString().equals("a") && !request.get("status").getAsString().equals("a");
        request.add("status", sent.get("status"));
        if (accepted && store.containsKey("leagues/" + league)) {
            JsonObject team = new JsonObject();
            team.add("team_name", request.get("team_name"));
            join(league, team, request.get("user").isJsonObject() ? request.getAsJsonObject("user") : null);
        }
        return request;
    }

    /**
     * PublicLeaguesNewActivity's search: the public leagues whose name holds q (any case). A league made in the app
     * (which sends the province's code) has its province's name as the city the list shows.
     */
    private JsonElement publicLeagues(String q) {
        JsonObject all = store.get("public_leagues").getAsJsonObject(), found = new JsonObject();
        JsonArray leagues = new JsonArray();
        for (JsonElement league : ApiStandIn.onlyList(all)) {
            JsonObject l = league.getAsJsonObject();
            String province = l.has("options") && l.getAsJsonObject("options").has("province") ? l.getAsJsonObject("options").get("province").getAsString() : "";
            if (!l.has("city") && !province.isEmpty()) l.addProperty("city", provinceName(province));
            if (l.get("name").getAsString().toLowerCase().contains(q.toLowerCase())) leagues.add(l);
        }
        found.add("publicleagues", leagues);
        return found;
    }

    /** The province's name for its code, from the app's own list (src/main/assets/province.csv: "Name,CODE"). */
    private static String provinceName(String code) {
        try {
            for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get("src/main/assets/province.csv"))) {
                if (line.endsWith("," + code)) return line.substring(0, line.length() - code.length() - 1);
            }
        } catch (java.io.IOException ignored) {
        }
        return code;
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
