/*
 * Stand-in for the game's server, which can't be had (README: "The API stand-in"). It answers the
 * paths that com.torverex.fantamaster.ApiClient calls from a store keyed by path, seeded from
 * stubs/server/data.json and data-*.json ("store"): GET returns what is stored at the path; PUT stores it, or merges
 * an object into the stored object; POST appends to the list stored there (the value, or the one
 * list field of the stored object), giving the new element an "id" when it has none, else stores
 * or merges like PUT; DELETE removes it. A last path segment that has
 * no key of its own names the element with that "id" in the list(s) stored at its parent path.
 * POST login checks "credentials" in the data and answers {"user": ...} or 401. GET files/<name>
 * serves a file PUT there (the stories' media, the logo and shirt editors' pictures, kept in memory), else
 * target/server-files/<name>, the databases tools/prepare.sh builds from stubs/server/files/*.sql, else
 * stubs/server/files/<name> (stickers, videos). It computes nothing a game server would: it stores and returns; the
 * few rules in rule() keep a write where the screen that shows it reads it. Data names the stand-in's own address as
 * http://localhost:8080/ (where it runs alone); answers give the address it runs at.
 * The live auction's WebSocket stand-in (AuctionStandIn) starts and stops with it, on the next port: auctionPort();
 * the market's writes read back elsewhere go through MarketRules, the league-administration screens'
 * through LeagueAdmin, answers that follow what was sent through ContentRules.
 * Start it in-process with ApiStandIn.start(0) (a free port), or run main([port]).
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ApiStandIn {
    private final Map<String, JsonElement> store = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final JsonArray credentials;
    private final Path dir;
    private final HttpServer server;
    private final AuctionStandIn auction;
    private final LeagueAdmin leagueAdmin;
    private final ContentRules contentRules;

    private ApiStandIn(Path dir, int port) throws IOException {
        this.dir = dir;
        JsonObject data = JsonParser.parseString(Files.readString(dir.resolve("data.json"))).getAsJsonObject();
        credentials = data.getAsJsonArray("credentials");
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("store").entrySet()) store.put(e.getKey(), e.getValue());
        // More of the store, a file per group of screens (data-NAME.json, same "store" shape).
        try (java.util.stream.Stream<Path> more = Files.list(dir)) {
            for (Path file : (Iterable<Path>) more.filter(f -> f.getFileName().toString().matches("data-.+\\.json")).sorted()::iterator) {
                JsonObject part = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : part.getAsJsonObject("store").entrySet()) store.put(e.getKey(), e.getValue());
            }
        }
        leagueAdmin = new LeagueAdmin(this, store);
        contentRules = new ContentRules(store, dir.resolve("files/2025.sql"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        try {
            // Beside the API's port (8081 for 8080, the app's default auction address), or a free one for port 0.
            auction = new AuctionStandIn(port == 0 ? 0 : port + 1, store, path -> {
                synchronized (store) {
                    return find(path);
                }
            });
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** Starts on 127.0.0.1:port (0 picks a free port) with a fresh copy of the data. */
    public static ApiStandIn start(int port) throws IOException {
        return new ApiStandIn(Paths.get(System.getProperty("standin.dir", "stubs/server")), port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The port of the live auction's WebSocket stand-in (ws://127.0.0.1:port/ws/livebid/). */
    public int auctionPort() {
        return auction.getPort();
    }

    public void stop() {
        server.stop(0);
        try {
            auction.shutdown();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws IOException {
        ApiStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API stand-in on http://127.0.0.1:" + standIn.port() + "/, live auction on ws://127.0.0.1:" + standIn.auctionPort() + "/ws/livebid/");
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        String method = ex.getRequestMethod();
        byte[] bytes = ex.getRequestBody().readAllBytes();
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (path.startsWith("files/") && method.equals("PUT")) {
            synchronized (uploads) {
                uploads.put(path, bytes);
            }
            answer(ex, HttpURLConnection.HTTP_OK, new JsonObject());
            return;
        }
        if (path.startsWith("files/") && method.equals("GET")) {
            byte[] file;
            synchronized (uploads) {
                file = uploads.get(path);
            }
            // Else a built database, else a media file of stubs/server/files.
            for (Path files : new Path[]{Paths.get(System.getProperty("standin.files", "target/server-files")), dir.resolve("files")}) {
                Path found = files.resolve(path.substring(6)).normalize();
                if (file == null && found.startsWith(files) && Files.isRegularFile(found)) file = Files.readAllBytes(found);
            }
            if (file != null) reply(ex, HttpURLConnection.HTTP_OK, "application/octet-stream", file);
            else answer(ex, HttpURLConnection.HTTP_NOT_FOUND, error("No file " + path));
            return;
        }
        synchronized (store) {
            // The market's writes read back elsewhere, and its lists' header of the asking team: standin.MarketRules.
            JsonElement market = MarketRules.takes(path) ? MarketRules.answer(store, method, path, parse(text, ex.getRequestHeaders().getFirst("Content-Type")), me(ex).get("id")) : null;
            if (market != null) {
                answer(ex, HttpURLConnection.HTTP_OK, market);
                return;
            }
            // Answers that follow what was sent (players compared, news searched, poll votes, fanta-award days): standin.ContentRules.
            JsonObject query = parse(java.util.Objects.toString(ex.getRequestURI().getRawQuery(), ""), "application/x-www-form-urlencoded").getAsJsonObject();
            JsonElement content = contentRules.answer(method, path, query, parse(text, ex.getRequestHeaders().getFirst("Content-Type")), ex.getRequestHeaders().getFirst("Authorization"));
            if (content != null) {
                answer(ex, HttpURLConnection.HTTP_OK, content);
                return;
            }
            JsonElement kept = leagueAdmin.answer(method, path, parse(text, ex.getRequestHeaders().getFirst("Content-Type")), ex);
            // A league's exports (leagues/L/exports/...) are files: plain text.
            if (kept != null && kept.isJsonPrimitive()) {
                reply(ex, HttpURLConnection.HTTP_OK, "text/plain; charset=utf-8", kept.getAsString().getBytes(StandardCharsets.UTF_8));
            } else if (kept != null) {
                answer(ex, waitsForApproval(path, method) ? HttpURLConnection.HTTP_ACCEPTED : HttpURLConnection.HTTP_OK, kept);
            } else if (method.equals("GET")) {
                JsonElement found = find(path);
                String after = ex.getRequestURI().getQuery();
                if (found != null && after != null && after.matches("after=[1-9]\\d*")) {
                    // PreviewMediaActivity pages the league's stories by the last id it holds: the ones past it.
                    JsonArray stories = onlyList(found), page = new JsonArray();
                    for (int i = indexOf(stories, after.substring(6)) + 1; i > 0 && i < stories.size(); i++) page.add(stories.get(i));
                    found = new JsonObject();
                    found.getAsJsonObject().add("stories", page);
                }
                // LeagueLineupsActivity asks for a page of the rows whose team name holds its search ("q").
                if (found != null && after != null && after.contains("page_size=") && path.matches("leagues/\\d+/lineups")) found = lineupsPage(found.getAsJsonObject(), parse(ex.getRequestURI().getRawQuery(), "application/x-www-form-urlencoded").getAsJsonObject());
                answer(ex, found == null ? HttpURLConnection.HTTP_NOT_FOUND : HttpURLConnection.HTTP_OK, found == null ? error("Not found: " + path) : found);
            } else if (method.equals("DELETE")) {
                boolean removed = remove(path);
                // BallottaggioActivity reads "success" after deleting a poll.
                answer(ex, removed ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_NOT_FOUND, removed ? JsonParser.parseString(path.startsWith("polls/") ? "{\"success\": true}" : "{}") : error("Not found: " + path));
            } else {
                JsonElement sent = parse(text, ex.getRequestHeaders().getFirst("Content-Type"));
                if (method.equals("POST") && path.matches("me/(chat/blocked|blocked_users)")) describeBlocked(path, sent.getAsJsonObject());
                JsonElement ruled = rule(ex, path, method, sent);
                if (path.equals("login")) login(ex, sent.getAsJsonObject());
                else if (ruled != null) answer(ex, HttpURLConnection.HTTP_OK, ruled);
                else if (path.matches("matches/[^/]+/user_ratings")) answer(ex, HttpURLConnection.HTTP_OK, keepVotes(path, sent.getAsJsonObject().getAsJsonObject("votes")));
                else if (path.equals("leagues") && method.equals("POST")) answer(ex, HttpURLConnection.HTTP_OK, newLeague(sent.getAsJsonObject()));
                else if (path.matches("leagues/\\d+/competitions")) answer(ex, HttpURLConnection.HTTP_OK, competitions(path, method, sent.getAsJsonObject()));
                else if (path.startsWith("me/notification_preferences/")) answer(ex, HttpURLConnection.HTTP_OK, notificationPreference(path.substring(28), sent.getAsJsonObject()));
                else if (path.matches("special_leagues/\\d+/prizes") && method.equals("POST")) answer(ex, HttpURLConnection.HTTP_OK, claimPrize(path, sent.getAsJsonObject()));
                else answer(ex, waitsForApproval(path, method) ? HttpURLConnection.HTTP_ACCEPTED : HttpURLConnection.HTTP_OK, write(path, sent, method.equals("POST")));
            }
        }
    }

    private void login(HttpExchange ex, JsonObject sent) throws IOException {
        for (JsonElement c : credentials) {
            JsonObject cred = c.getAsJsonObject();
            if (cred.get("email").equals(sent.get("email")) && cred.get("password").equals(sent.get("password"))) {
                JsonObject answer = new JsonObject();
                answer.add("user", find(cred.get("user").getAsString()));
                answer(ex, HttpURLConnection.HTTP_OK, answer);
                return;
            }
        }
        answer(ex, HttpURLConnection.HTTP_UNAUTHORIZED, error("Email o password non corretti"));
    }

    /**
     * The lineup screens save a lineup flat ({formation, captain, swaps, players,
     * competitions}), a user's to day 0 (the server's current day: its league's current_day), and
     * read it back from that day nested: {"lineup": {"lineup": {formation, captain, swaps}, "players", "competitions"}}.
     */
    private JsonElement saveLineup(String path, JsonObject sent) {
        String[] parts = path.split("/");
        if (parts[3].equals("0")) {
            JsonElement team = store.get("teams/" + parts[1]);
            JsonElement league = team == null ? null : store.get("leagues/" + team.getAsJsonObject().get("league").getAsString());
            if (league != null) parts[3] = league.getAsJsonObject().getAsJsonObject("league").get("current_day").getAsString();
        }
        JsonObject lineup = new JsonObject();
        JsonObject stored = new JsonObject();
        for (String key : new String[]{"formation", "captain", "swaps", "notifications"}) if (sent.has(key)) stored.add(key, sent.get(key));
        lineup.add("lineup", stored);
        lineup.add("players", sent.get("players"));
        lineup.add("competitions", sent.get("competitions"));
        JsonObject answer = new JsonObject();
        answer.add("lineup", lineup);
        store.put(String.join("/", parts), answer);
        return answer;
    }

    /** The lineups rows whose team's name holds q (any case), page (from 0) of page_size. */
    static JsonObject lineupsPage(JsonObject all, JsonObject query) {
        String q = query.has("q") ? query.get("q").getAsString().toLowerCase() : "";
        int size = query.get("page_size").getAsInt(), skip = query.get("page").getAsInt() * size;
        JsonObject page = all.deepCopy();
        JsonArray rows = new JsonArray();
        for (JsonElement row : all.getAsJsonArray("lineups")) {
            JsonElement name = row.getAsJsonObject().getAsJsonObject("team").get("team_name");
            if (!(name == null ? "" : name.getAsString()).toLowerCase().contains(q)) continue;
            if (skip-- <= 0 && rows.size() < size) rows.add(row);
        }
        page.add("lineups", rows);
        return page;
    }

    /** A players' look-up (for the local team lineups) is a read: the stored entries of the players sent, by name. */
    private JsonObject lookUp(JsonObject sent) {
        JsonArray found = new JsonArray();
        for (JsonElement player : store.get("players/lookups").getAsJsonObject().getAsJsonArray("players")) {
            for (JsonElement wanted : sent.getAsJsonArray("players")) {
                if (wanted.getAsJsonObject().get("name").equals(player.getAsJsonObject().get("player"))) found.add(player);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("players", found);
        return answer;
    }

    /** A roster is saved by name, role and value (LeagueTeamPlayersActivity) and read back as rows naming the "player" with what the store knows of him (club, marks). */
    private JsonObject saveRoster(String path, JsonObject sent) {
        JsonObject roster = store.containsKey(path) ? store.get(path).getAsJsonObject() : new JsonObject();
        List<JsonElement> lists = new ArrayList<>(java.util.Collections.singletonList(roster));
        lists.addAll(store.values());
        JsonArray rows = new JsonArray();
        for (JsonElement player : sent.getAsJsonArray("players")) {
            JsonElement name = player.getAsJsonObject().get("name");
            JsonObject row = null;
            for (JsonElement list : lists) {
                if (!list.isJsonObject() || !list.getAsJsonObject().has("players") || !list.getAsJsonObject().get("players").isJsonArray()) continue;
                for (JsonElement known : list.getAsJsonObject().getAsJsonArray("players")) {
                    JsonObject entry = known.isJsonObject() ? known.getAsJsonObject() : new JsonObject();
                    if (row == null && entry.has("team") && (name.equals(entry.get("player")) || name.equals(entry.get("name")))) row = entry.deepCopy();
                }
            }
            if (row == null) row = new JsonObject();
            row.add("player", name);
            for (Map.Entry<String, JsonElement> e : player.getAsJsonObject().entrySet()) row.add(e.getKey(), e.getValue());
            rows.add(row);
        }
        roster.add("players", rows);
        if (sent.has("budget") && !sent.get("budget").isJsonNull()) roster.add("budget", sent.get("budget"));
        store.put(path, roster);
        return roster;
    }

    /** Writes whose path or shape differ from what their screen reads back; null where no rule applies. */
    private JsonElement rule(HttpExchange ex, String path, String method, JsonElement sent) {
        JsonObject answer = new JsonObject();
        // Lineups and rosters.
        if (method.equals("PUT") && path.matches("teams/\\d+/lineups/\\d+")) return saveLineup(path, sent.getAsJsonObject());
        if (path.equals("players/lookups")) return lookUp(sent.getAsJsonObject());
        if (method.equals("PUT") && path.matches("teams/\\d+/players")) return saveRoster(path, sent.getAsJsonObject());
        if (path.matches("polls(/\\d+)?")) {
            // BallottaggioCreatorActivity reads the new poll's id under "poll", BallottaggioActivity a boost's "success".
            JsonElement poll = write(path, sent, method.equals("POST"));
            if (method.equals("POST")) {
                answer.add("poll", poll.getAsJsonObject().get("id"));
                // BallottaggioActivity opens the new poll from its details: the players sent by name, the exchange's as a second group.
                JsonObject details = poll.deepCopy().getAsJsonObject();
                details.add("user", me(ex));
                JsonArray groups = new JsonArray();
                for (String key : new String[]{"players", "exchanges"}) {
                    JsonElement names = details.remove(key);
                    if (names == null || names.isJsonNull() || names.getAsString().isEmpty()) continue;
                    JsonArray group = new JsonArray();
                    for (String name : names.getAsString().split("\\|")) {
                        JsonObject player = new JsonObject();
                        player.addProperty("name", name);
                        group.add(player);
                    }
                    groups.add(group);
                }
                details.add("groups", groups);
                JsonObject wrapped = new JsonObject();
                wrapped.add("poll", details);
                store.put("polls/" + details.get("id").getAsString() + "/details", wrapped);
            }
            else answer.addProperty("success", true);
            return answer;
        }
        if (method.equals("POST") && path.matches("videos/[^/]+/likes")) {
            // HomeVideoPlayerActivity: a like or an unlike of the video, read back from videos/likes and the home's videos.
            String id = path.split("/")[1];
            JsonElement like = find("videos/likes/" + id);
            if (like == null) {
                like = JsonParser.parseString("{\"id\": \"" + id + "\", \"liked\": false, \"likes\": 0}");
                onlyList(store.get("videos/likes")).add(like);
            }
            boolean liked = !like.getAsJsonObject().get("liked").getAsBoolean();
            like.getAsJsonObject().addProperty("liked", liked);
            like.getAsJsonObject().addProperty("likes", like.getAsJsonObject().get("likes").getAsInt() + (liked ? 1 : -1));
            // The home's videos (me/summary) show the same count.
            for (JsonElement video : store.get("me/summary").getAsJsonObject().getAsJsonArray("videos")) {
                if (video.getAsJsonObject().get("id").getAsString().equals(id)) video.getAsJsonObject().add("likes", like.getAsJsonObject().get("likes"));
            }
            return like;
        }
        if (method.equals("PUT") && path.matches("leagues/\\d+/stories/\\d+/reactions")) {
            // PreviewMediaActivity: {"l": on} sets the user's like, read back in the story's "reactions".
            JsonObject reactions = find(path.substring(0, path.lastIndexOf('/'))).getAsJsonObject().getAsJsonObject("reactions");
            JsonArray all = reactions.getAsJsonArray("all_reactions");
            JsonObject me = me(ex);
            all.asList().removeIf(r -> r.getAsJsonObject().getAsJsonObject("user").get("id").equals(me.get("id")));
            if (sent.getAsJsonObject().get("l").getAsBoolean()) all.add(JsonParser.parseString("{\"user\": " + me + "}"));
            reactions.addProperty("likes_count", all.size());
            answer.add("reactions", reactions);
            return answer;
        }
        if (method.equals("POST") && path.matches("leagues/\\d+/stories/upload_urls")) {
            // UploadResponseHandler: where to PUT each story's content and preview, served back from files/stories/.
            JsonArray data = new JsonArray();
            for (JsonElement format : sent.getAsJsonObject().getAsJsonArray("formats")) {
                String file = self() + "files/stories/" + System.nanoTime();
                JsonObject item = JsonParser.parseString("{\"content_headers\": {\"Content-Type\": \"application/octet-stream\"}}").getAsJsonObject();
                item.add("preview_headers", item.get("content_headers"));
                item.addProperty("content_url", file + "." + format.getAsString());
                item.addProperty("preview_url", file + "-preview.jpg");
                item.add("content_upload_url", item.get("content_url"));
                item.add("preview_upload_url", item.get("preview_url"));
                data.add(item);
            }
            answer.add("upload_data", data);
            return answer;
        }
        if (method.equals("POST") && path.matches("leagues/\\d+/stories") && sent.getAsJsonObject().has("contents")) {
            // UploadResponseHandler's contents, as PreviewMediaActivity reads a story: a text story shows the default content.
            if (find(path) == null) store.put(path, JsonParser.parseString("{\"stories\": []}"));
            JsonArray stories = onlyList(find(path));
            for (JsonElement c : sent.getAsJsonObject().getAsJsonArray("contents")) {
                JsonObject content = c.getAsJsonObject(), story = new JsonObject();
                String type = content.get("type").getAsString();
                story.addProperty("id", nextId(stories));
                story.addProperty("type", type.equals("video") ? "v" : "i");
                story.addProperty("content_url", type.equals("text") ? self() + "files/stories/default_content.png" : content.get("content").getAsString());
                story.add("preview_url", content.get("preview"));
                story.add("background", JsonParser.parseString(content.get("background").getAsString()));
                for (JsonElement o : content.getAsJsonArray("overlays")) {
                    JsonObject overlay = o.getAsJsonObject();
                    overlay.add("type", overlay.get("overlay_type"));
                    if (overlay.has("overlay_mentions")) overlay.add("overlay_mentions", JsonParser.parseString(overlay.get("overlay_mentions").getAsString()));
                }
                story.add("overlays", content.get("overlays"));
                story.add("user", me(ex));
                story.add("reactions", JsonParser.parseString("{\"likes_count\": 0, \"all_reactions\": []}"));
                stories.add(story);
            }
            return find(path);
        }
        return null;
    }

    /** The signed-in user, as a story names it: the one whose auth_token the request's Bearer header carries. */
    JsonObject me(HttpExchange ex) {
        JsonObject me = JsonParser.parseString("{\"profile_pic_url\": \"\"}").getAsJsonObject();
        for (JsonElement c : credentials) {
            JsonObject user = find(c.getAsJsonObject().get("user").getAsString()).getAsJsonObject();
            if (("Bearer " + user.get("auth_token").getAsString()).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                me.add("id", user.get("id"));
                me.add("name", user.get("name"));
            }
        }
        return me;
    }

    private String self() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** LiveUserRatingActivity posts {"votes": {player: mark}} and reads back each player's "myvote" and "has_voted". */
    private JsonElement keepVotes(String path, JsonObject votes) {
        JsonObject ratings = find(path).getAsJsonObject().getAsJsonObject("ratings");
        ratings.addProperty("has_voted", true);
        for (String side : new String[]{"home", "away"}) {
            for (String group : new String[]{"starting", "bench"}) {
                for (JsonElement p : ratings.getAsJsonObject(side).getAsJsonArray(group)) {
                    JsonElement vote = votes.get(p.getAsJsonObject().get("player").getAsString());
                    if (vote != null) p.getAsJsonObject().add("myvote", vote);
                }
            }
        }
        return find(path);
    }

    /**
     * Chat: a block sends only {"id"}. A chat contact's entry takes the name and picture of its conversation,
     * which leaves the history; an email blocked from the account's sheet is listed with its user's name ("blocked").
     */
    private void describeBlocked(String path, JsonObject sent) {
        String id = sent.get("id").getAsString();
        if (path.equals("me/blocked_users")) {
            sent.addProperty("email", id);
            for (JsonElement c : credentials) {
                if (c.getAsJsonObject().get("email").getAsString().equalsIgnoreCase(id)) sent.add("blocked", find(c.getAsJsonObject().get("user").getAsString()).getAsJsonObject().get("name"));
            }
            return;
        }
        JsonArray history = store.get("me/chat/history").getAsJsonObject().getAsJsonArray("history");
        for (JsonElement row : history.asList()) {
            JsonObject conversation = row.getAsJsonObject();
            if (conversation.has("contact_id") && conversation.get("contact_id").getAsString().equals(id)) {
                if (conversation.get("contact").isJsonObject()) {
                    for (Map.Entry<String, JsonElement> e : conversation.getAsJsonObject("contact").entrySet()) if (!e.getKey().equals("id")) sent.add(e.getKey(), e.getValue());
                }
                history.remove(row);
                return;
            }
        }
    }

    static JsonElement parse(String text, String type) {
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            JsonObject form = new JsonObject();
            for (String pair : text.split("&")) {
                String[] kv = pair.split("=", 2);
                if (!kv[0].isEmpty()) form.addProperty(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            return form;
        }
        return text.isBlank() ? new JsonObject() : JsonParser.parseString(text);
    }

    /** The value stored at path, or the element with the last segment as "id" in its parent's lists. */
    private JsonElement find(String path) {
        if (store.containsKey(path)) return store.get(path);
        int slash = path.lastIndexOf('/');
        if (slash < 0) return null;
        JsonArray list = listHolding(store.get(path.substring(0, slash)), path.substring(slash + 1));
        return list == null ? null : list.get(indexOf(list, path.substring(slash + 1)));
    }

    JsonElement write(String path, JsonElement sent, boolean append) {
        JsonElement current = find(path);
        JsonArray list = append ? onlyList(current) : null;
        if (list != null) {
            if (sent.isJsonObject() && !sent.getAsJsonObject().has("id")) sent.getAsJsonObject().addProperty("id", nextId(list));
            list.add(sent);
            return sent;
        }
        if (current != null && current.isJsonObject() && sent.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : sent.getAsJsonObject().entrySet()) current.getAsJsonObject().add(e.getKey(), e.getValue());
            return current;
        }
        store.put(path, sent);
        return sent;
    }

    /** For PublicLeaguesNewActivity: a join of a public league that requires approval waits for its admin (202). */
    boolean waitsForApproval(String path, String method) {
        if (!method.equals("POST") || !path.matches("leagues/\\d+/requests")) return false;
        String id = path.split("/")[1];
        JsonArray leagues = listHolding(store.get("public_leagues"), id);
        return leagues != null && leagues.get(indexOf(leagues, id)).getAsJsonObject().get("require_approval").getAsBoolean();
    }

    /**
     * For LeagueCompetitionsActivity and LeagueNewCompetitionActivity: options are saved on the list's path as
     * {"update_type", "competition", "options"} and kept in that competition; a new competition comes with its days and
     * teams as "1,2,3", and is kept as the list, the ranking and the live list read it (lists, rounds with ids that rank).
     */
    private JsonElement competitions(String path, String method, JsonObject sent) {
        if (method.equals("PUT")) {
            JsonObject options = new JsonObject();
            options.add("options", sent.get("options"));
            return write(path + "/" + sent.get("competition").getAsString(), options, false);
        }
        long id = nextId(onlyList(find(path)));
        sent.addProperty("id", id);
        sent.add("days", split(sent.get("days")));
        sent.addProperty("with_fixtures", sent.get("type").getAsString().matches("[fch]"));
        JsonArray rounds = sent.getAsJsonArray("rounds");
        for (int i = 0; i < rounds.size(); i++) {
            JsonObject round = rounds.get(i).getAsJsonObject();
            round.addProperty("id", id * 10 + i + 1);
            round.addProperty("competition", id);
            round.addProperty("with_ranking", true);
            round.addProperty("ranking_type", round.get("type").getAsString().matches("[po]") ? "points" : "games");
            round.add("days", split(round.get("days")));
            round.add("teams", split(round.get("teams")));
        }
        return write(path, sent, true);
    }

    /**
     * For NotificationPreferencesFragment: a switch is sent as {KEY: "YES"|"NO"} to me/notification_preferences/GROUP and
     * read back from me/notification_preferences as general.chat (a boolean) and league_opponent (the ids that are on).
     */
    private JsonElement notificationPreference(String group, JsonObject sent) {
        JsonObject notifications = store.get("me/notification_preferences").getAsJsonObject().getAsJsonObject("preferences").getAsJsonObject("notifications");
        for (Map.Entry<String, JsonElement> e : sent.entrySet()) {
            boolean on = e.getValue().getAsString().equals("YES");
            if (group.equals("league_opponent")) {
                notifications.getAsJsonArray(group).remove(new JsonPrimitive(e.getKey()));
                if (on) notifications.getAsJsonArray(group).add(e.getKey());
            } else {
                if (!notifications.has(group)) notifications.add(group, new JsonObject());
                notifications.getAsJsonObject(group).addProperty(e.getKey(), on);
            }
        }
        return store.get("me/notification_preferences");
    }

    /**
     * For FantaAwardMainActivity: a claim {day, team, reward} is kept on that team's prize of that day, which
     * the prizes' page then reads as claimed.
     */
    private JsonElement claimPrize(String path, JsonObject sent) {
        for (JsonElement prize : ContentRules.dayPage(store, path, sent.get("day")).getAsJsonArray("prizes")) {
            if (!prize.getAsJsonObject().get("team").equals(sent.get("team"))) continue;
            prize.getAsJsonObject().addProperty("claimed_reward", true);
            prize.getAsJsonObject().add("reward", sent.get("reward"));
            prize.getAsJsonObject().add("day", sent.get("day"));
        }
        return sent;
    }

    /**
     * For LeagueCreatorActivity: a new league comes as its flat settings with the creator's team_name; it is kept as
     * the home and the hub read a league (leagues/{id}, and in its admin's list), the creator's team its only one;
     * a public one also in public_leagues.
     */
    private JsonElement newLeague(JsonObject sent) {
        long id = nextId(onlyList(store.get("public_leagues")));
        for (String key : store.keySet()) if (key.matches("leagues/\\d+(/.*)?")) id = Math.max(id, Long.parseLong(key.split("/")[1]) + 1);
        JsonObject team = new JsonObject();
        team.addProperty("id", id * 10 + 1);
        team.add("team_name", sent.get("team_name"));
        team.add("team_user_email", sent.get("admin_email"));
        JsonObject league = new JsonObject();
        league.addProperty("id", id);
        league.add("name", sent.get("name"));
        league.add("admin_email", sent.get("admin_email"));
        league.add("options", sent);
        league.add("teams", new JsonArray());
        league.getAsJsonArray("teams").add(team);
        league.add("myteam", team);
        league.add("competitions", new JsonArray());
        JsonObject answer = new JsonObject();
        answer.add("league", league);
        store.put("leagues/" + id, answer);
        JsonObject listed = JsonParser.parseString("{\"sponsored\": 0, \"teams_count\": 1, \"participating\": false, \"admin\": {\"profile_pic_url\": null}}").getAsJsonObject();
        for (JsonElement c : credentials) {
            if (!c.getAsJsonObject().get("email").equals(sent.get("admin_email"))) continue;
            String user = c.getAsJsonObject().get("user").getAsString();
            onlyList(find(user + "/leagues")).add(league);
            for (String key : new String[]{"id", "name"}) listed.getAsJsonObject("admin").add(key, find(user).getAsJsonObject().get(key));
        }
        // PublicLeaguesNewActivity: a public league (only those send openleague_target) is listed where another
        // user finds it; the list, its detail sheet and its join read flags, options (not the password) and the admin.
        if (sent.has("openleague_target")) {
            listed.add("id", league.get("id"));
            for (String key : new String[]{"name", "description", "start_day"}) listed.add(key, sent.get(key));
            listed.addProperty("password_protected", !sent.get("password").getAsString().isEmpty());
            listed.addProperty("require_approval", sent.get("require_approval").getAsString().equals("YES"));
            listed.addProperty("created", java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy")));
            listed.add("options", sent.deepCopy());
            listed.getAsJsonObject("options").remove("password");
            onlyList(store.get("public_leagues")).add(listed);
        }
        return answer;
    }

    private static JsonElement split(JsonElement text) {
        if (text == null || !text.isJsonPrimitive()) return text;
        JsonArray list = new JsonArray();
        for (String item : text.getAsString().split(",")) list.add(item);
        return list;
    }

    /** The value itself if it is a list, or the one list field of an object that has exactly one. */
    static JsonArray onlyList(JsonElement value) {
        if (value == null || value.isJsonArray()) return value == null ? null : value.getAsJsonArray();
        if (!value.isJsonObject()) return null;
        JsonArray only = null;
        for (Map.Entry<String, JsonElement> e : value.getAsJsonObject().entrySet()) {
            if (e.getValue().isJsonArray()) {
                if (only != null) return null;
                only = e.getValue().getAsJsonArray();
            }
        }
        return only;
    }

    boolean remove(String path) {
        if (store.remove(path) != null) {
            store.keySet().removeIf(k -> k.startsWith(path + "/"));
            return true;
        }
        int slash = path.lastIndexOf('/');
        if (slash < 0) return false;
        JsonArray list = listHolding(store.get(path.substring(0, slash)), path.substring(slash + 1));
        if (list == null) return false;
        list.remove(indexOf(list, path.substring(slash + 1)));
        return true;
    }

    /** The list (the value itself, or one of its fields) that has an element with this id. */
    private static JsonArray listHolding(JsonElement parent, String id) {
        if (parent == null) return null;
        if (parent.isJsonArray()) return indexOf(parent.getAsJsonArray(), id) >= 0 ? parent.getAsJsonArray() : null;
        if (!parent.isJsonObject()) return null;
        for (Map.Entry<String, JsonElement> e : parent.getAsJsonObject().entrySet()) {
            if (e.getValue().isJsonArray() && indexOf(e.getValue().getAsJsonArray(), id) >= 0) return e.getValue().getAsJsonArray();
        }
        return null;
    }

    static int indexOf(JsonArray list, String id) {
        for (int i = 0; i < list.size(); i++) {
            JsonElement e = list.get(i);
            if (e.isJsonObject() && e.getAsJsonObject().has("id") && e.getAsJsonObject().get("id").getAsString().equals(id)) return i;
        }
        return -1;
    }

    static long nextId(JsonArray list) {
        long max = 0;
        for (JsonElement e : list) {
            if (e.isJsonObject() && e.getAsJsonObject().has("id")) {
                try {
                    max = Math.max(max, e.getAsJsonObject().get("id").getAsLong());
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return max + 1;
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error_message", message);
        return error;
    }

    private void answer(HttpExchange ex, int code, JsonElement body) throws IOException {
        reply(ex, code, "application/json; charset=utf-8", new Gson().toJson(body).replace("http://localhost:8080/", self()).getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
