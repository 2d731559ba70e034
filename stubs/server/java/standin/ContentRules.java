/*
 * Part of the API stand-in (ApiStandIn): content answers that follow what the app sends. A players'
 * comparison is built from what the stand-in holds of the two players sent (the season database's rows, as
 * stubs/server/files/2025.sql writes them, and the store's look-ups and stats), a news search picks the seeded news
 * that hold the words of q, a team with no news seeded has none, a poll's vote is counted in its result, and a
 * fanta-award's prizes answer the day asked. Nothing is computed that a game server would: the comparison sums and
 * averages the marks it finds, no more.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ContentRules {
    private static final Pattern INSERT = Pattern.compile("INSERT INTO (\\w+) \\(([^)]*)\\) VALUES(.*?);", Pattern.DOTALL);
    private static final Pattern ROW = Pattern.compile("\\(((?:'[^']*'|[^()'])*)\\)");
    private static final Pattern VALUE = Pattern.compile("'([^']*)'|([^,\\s]+)");
    private final Map<String, JsonElement> store;
    /** The season database's rows, table by table, each a column-to-value map (a NULL is absent). */
    private final Map<String, List<Map<String, String>>> season = new HashMap<>();
    /** Each user's option, by question and bearer token, so that a vote changed is counted once. */
    private final Map<String, Integer> votes = new HashMap<>();

    ContentRules(Map<String, JsonElement> store, Path seasonSql) throws IOException {
        this.store = store;
        Matcher insert = INSERT.matcher(Files.isRegularFile(seasonSql) ? Files.readString(seasonSql) : "");
        while (insert.find()) {
            String[] columns = insert.group(2).split(",\\s*");
            Matcher row = ROW.matcher(insert.group(3));
            while (row.find()) {
                Map<String, String> values = new HashMap<>();
                Matcher value = VALUE.matcher(row.group(1));
                for (int i = 0; value.find() && i < columns.length; i++) {
                    if (!"NULL".equals(value.group(2))) values.put(columns[i], value.group(1) != null ? value.group(1) : value.group(2));
                }
                season.computeIfAbsent(insert.group(1), t -> new ArrayList<>()).add(values);
            }
        }
    }

    /** The answer of the rule that takes this request (query: the URL's parameters), or null when none does. */
    JsonElement answer(String method, String path, JsonObject query, JsonElement sent, String token) {
        if (method.equals("GET") && path.equals("players/compare")) return compare(query);
        if (method.equals("GET") && path.equals("news/search")) return searchNews(query.has("q") ? query.get("q").getAsString() : "");
        // NewsActivity's team news: the team's own, seeded at news/teams/TEAM, else none.
        if (method.equals("GET") && path.matches("news/teams/[^/]+") && !store.containsKey(path)) return com.google.gson.JsonParser.parseString("{\"teamnews\": []}");
        if (method.equals("PUT") && path.matches("predictions/[^/]+") && store.containsKey(path)) return vote(path, sent.getAsJsonObject().get("option").getAsInt(), token);
        if (method.equals("GET") && path.matches("special_leagues/\\d+/prizes") && store.containsKey(path)) {
            // FantaAwardMainActivity asks for a day (1, 2, ... or "season"), none for the last: that day's prizes on the page.
            JsonObject page = store.get(path).deepCopy().getAsJsonObject();
            page.add("prizes", dayPage(store, path, query.get("day")).get("prizes"));
            return page;
        }
        return null;
    }

    /** A fanta-award's prizes of a day, stored at PATH/DAY ({"prizes"}); the last day's (no day sent) are PATH's own. */
    static JsonObject dayPage(Map<String, JsonElement> store, String path, JsonElement day) {
        JsonElement page = day == null || day.isJsonNull() ? null : store.get(path + "/" + day.getAsString());
        return (page == null ? store.get(path) : page).getAsJsonObject();
    }

    /**
     * PlayersCompareActivity sends player1 and player2 and reads {"players": [first, second]}; null (so a 404) unless
     * the stand-in holds both.
     */
    private JsonElement compare(JsonObject query) {
        JsonArray players = new JsonArray();
        for (String key : new String[]{"player1", "player2"}) {
            JsonObject player = query.has(key) ? player(query.get(key).getAsString()) : null;
            if (player == null) return null;
            players.add(player);
        }
        JsonObject answer = new JsonObject();
        answer.add("players", players);
        return answer;
    }

    /** A player as the comparison reads him: the season's row and corriere marks, his look-up's line-up info, his advanced stats. */
    private JsonObject player(String name) {
        Map<String, String> row = null;
        for (Map<String, String> p : season.getOrDefault("players", List.of())) if (name.equals(p.get("name"))) row = p;
        if (row == null) return null;
        JsonObject player = new JsonObject();
        player.addProperty("name", name);
        player.addProperty("role", row.get("role"));
        player.addProperty("value", Integer.parseInt(row.get("value")));
        // The day's line-up info of players/lookups: how likely he starts, his index and the match he plays next.
        for (JsonElement known : ApiStandIn.onlyList(store.get("players/lookups"))) {
            JsonObject info = known.getAsJsonObject().getAsJsonObject("lineup_info");
            if (!name.equals(known.getAsJsonObject().get("player").getAsString()) || info == null) continue;
            for (String key : new String[]{"index", "starting", "match"}) if (info.has(key)) player.add(key, info.get(key));
        }
        // His marks, with the games of their days (the games table holds played days only).
        JsonArray latest = new JsonArray(), stats = new JsonArray();
        double marks = 0, fmarks = 0;
        int counted = 0, goals = 0, assists = 0, cards = 0;
        for (Map<String, String> mark : season.getOrDefault("marks_corriere", List.of())) {
            if (!row.get("id").equals(mark.get("player"))) continue;
            JsonObject game = game(mark.get("day"), mark.get("team"));
            if (game == null) continue;
            double value = Double.parseDouble(mark.get("mark"));
            if (value > 0) {
                marks += value;
                fmarks += Double.parseDouble(mark.get("fmark"));
                counted++;
            }
            goals += Integer.parseInt(mark.getOrDefault("goal", "0")) + Integer.parseInt(mark.getOrDefault("penalty", "0"));
            assists += Integer.parseInt(mark.getOrDefault("assist", "0"));
            cards += Integer.parseInt(mark.getOrDefault("ycard", "0"));
            game.addProperty("fmark", Double.parseDouble(mark.get("fmark")));
            latest.add(game);
        }
        player.addProperty("avg", counted == 0 ? 0 : marks / counted);
        player.addProperty("favg", counted == 0 ? 0 : fmarks / counted);
        player.add("latest_player", last(latest));
        // His club's games, each with its result for the club (W, D, L).
        JsonArray team = new JsonArray();
        for (Map<String, String> g : season.getOrDefault("games", List.of())) {
            if (g.get("homegoals") == null || !(row.get("team").equals(g.get("home")) || row.get("team").equals(g.get("away")))) continue;
            JsonObject game = game(g);
            int own = game.get(row.get("team").equals(g.get("home")) ? "home_score" : "away_score").getAsInt();
            int other = game.get("home_score").getAsInt() + game.get("away_score").getAsInt() - own;
            game.addProperty("result", own > other ? "W" : own == other ? "D" : "L");
            team.add(game);
        }
        player.add("latest_team", last(team));
        stats.add(stat("Gol", goals));
        stats.add(stat("Assist", assists));
        stats.add(stat("Ammonizioni", cards));
        player.add("stats", stats);
        // The advanced stats the stats page reads (store "stats"), a match's average each.
        JsonArray advanced = new JsonArray();
        JsonObject all = store.containsKey("stats") ? store.get("stats").getAsJsonObject().getAsJsonObject("stats") : new JsonObject();
        if (all.has(name)) {
            for (JsonElement s : all.getAsJsonObject(name).getAsJsonArray("stats")) {
                JsonObject stat = new JsonObject();
                stat.add("name", s.getAsJsonObject().get("name"));
                stat.addProperty("value", s.getAsJsonObject().get("value_per_match").getAsDouble());
                advanced.add(stat);
            }
        }
        player.add("advanced_stats", advanced);
        return player;
    }

    /** The played game of that day where the club is at home or away. */
    private JsonObject game(String day, String club) {
        for (Map<String, String> g : season.getOrDefault("games", List.of())) {
            if (g.get("day").equals(day) && (club.equals(g.get("home")) || club.equals(g.get("away"))) && g.get("homegoals") != null) return game(g);
        }
        return null;
    }

    /** A game as the comparison reads it: {day, home, away, home_score, away_score}. */
    private static JsonObject game(Map<String, String> g) {
        JsonObject game = new JsonObject();
        game.addProperty("day", Integer.parseInt(g.get("day")));
        game.addProperty("home", g.get("home"));
        game.addProperty("away", g.get("away"));
        game.addProperty("home_score", Integer.parseInt(g.get("homegoals")));
        game.addProperty("away_score", Integer.parseInt(g.get("awaygoals")));
        return game;
    }

    private static JsonObject stat(String name, int value) {
        JsonObject stat = new JsonObject();
        stat.addProperty("name", name);
        stat.addProperty("value", value);
        return stat;
    }

    /** The last five of a list by day (the screen's "Ultime 5 partite"). */
    private static JsonArray last(JsonArray games) {
        JsonArray last = new JsonArray();
        for (int i = Math.max(0, games.size() - 5); i < games.size(); i++) last.add(games.get(i));
        return last;
    }

    /**
     * NewsActivity's search: the seeded news (the feed, the categories' and teams' lists, the search's own) whose title
     * or text holds every word of q, any case; each once.
     */
    private JsonElement searchNews(String q) {
        Map<String, JsonObject> found = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : store.entrySet()) {
            if (!e.getKey().matches("news(/search|/categories/.+|/teams/.+)?") || !e.getValue().isJsonObject()) continue;
            for (Map.Entry<String, JsonElement> list : e.getValue().getAsJsonObject().entrySet()) {
                if (!list.getValue().isJsonArray() || list.getKey().equals("categories")) continue;
                for (JsonElement item : list.getValue().getAsJsonArray()) {
                    JsonObject news = item.getAsJsonObject();
                    String text = (news.get("title").getAsString() + " " + (news.has("text") ? news.get("text").getAsString() : "")).toLowerCase(Locale.ROOT);
                    boolean holds = true;
                    for (String word : q.toLowerCase(Locale.ROOT).trim().split("\\s+")) holds &= text.contains(word);
                    if (holds) found.putIfAbsent(news.get("title").getAsString(), news);
                }
            }
        }
        JsonObject answer = new JsonObject();
        JsonArray news = new JsonArray();
        found.values().forEach(news::add);
        answer.add("news", news);
        return answer;
    }

    /**
     * ExpectedActivity's and NewLiveMatchDetailActivity's odds poll: the option sent is counted in the stored result
     * (a user's earlier vote on that question taken back), which the answer and later votes read.
     */
    private JsonElement vote(String path, int option, String token) {
        JsonObject result = store.get(path).getAsJsonObject().getAsJsonObject("result");
        Integer before = votes.put(path + " " + token, option);
        for (JsonElement o : result.getAsJsonArray("options")) {
            JsonObject count = o.getAsJsonObject();
            int id = count.get("id").getAsInt();
            count.addProperty("count", count.get("count").getAsInt() + (id == option ? 1 : 0) - (before != null && id == before ? 1 : 0));
        }
        result.addProperty("total", result.get("total").getAsInt() + (before == null ? 1 : 0));
        return store.get(path);
    }
}
