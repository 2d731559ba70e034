/*
 * Stand-in for the game's live-auction server (README: "The API stand-in"), a WebSocket server on Java-WebSocket,
 * started with ApiStandIn. LeagueBidNewActivity connects to <auction url><league id>?team_id=&user_id=&auth_token=
 * (the token is checked against the store's users/<id>). It keeps one auction state a league, first copied from the
 * store's "livebid/<league id>", applies each event a client sends ({"type": name, ...}) as its name says, and sends
 * every client of the league the state it reads: {"status": {...}, "delta": false, "error", "success", "info"}.
 * It computes no game rules beyond what the event names say; the timer counts down from each call and bid, and at 0
 * the player goes to the last bidder at the last bid. A player assigned (sold or given) joins his team's roster in the
 * store (teams/T/players, which the Rosa, the lineup and "Chi ha il giocatore" read) at the price paid, and leaves it
 * when freed or assigned elsewhere; a reset empties the rosters of the session's teams.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

final class AuctionStandIn extends WebSocketServer {
    private static final String[] ROLES = {"P", "D", "C", "T", "A"};
    private final Function<String, JsonElement> store;
    /** The store itself: the lock of its reads and writes, and where the rosters are (teams/T/players). */
    private final Map<String, JsonElement> held;
    private final Map<Long, JsonObject> sessions = new HashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "auction-timer");
        thread.setDaemon(true);
        return thread;
    });

    /** A connection's league and team. */
    private static final class Client {
        final long league;
        final long team;

        Client(long league, long team) {
            this.league = league;
            this.team = team;
        }
    }

    AuctionStandIn(int port, Map<String, JsonElement> held, Function<String, JsonElement> store) throws InterruptedException {
        super(new InetSocketAddress("127.0.0.1", port));
        this.store = store;
        this.held = held;
        setReuseAddr(true);
        start();
        started.await(10, TimeUnit.SECONDS);
        clock.scheduleAtFixedRate(this::tick, 1, 1, TimeUnit.SECONDS);
    }

    void shutdown() throws InterruptedException {
        clock.shutdownNow();
        stop(500);
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        URI uri = URI.create(handshake.getResourceDescriptor());
        Map<String, String> query = new HashMap<>();
        for (String pair : uri.getRawQuery() == null ? new String[0] : uri.getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        String path = uri.getPath();
        JsonElement user = store.apply("users/" + query.get("user_id"));
        if (user == null || !user.getAsJsonObject().get("auth_token").getAsString().equals(query.get("auth_token"))) {
            conn.close(4001, "Utente non autorizzato");
            return;
        }
        synchronized (sessions) {
            long league = Long.parseLong(path.substring(path.lastIndexOf('/') + 1));
            JsonObject state = session(league);
            long team = Long.parseLong(query.getOrDefault("team_id", "0"));
            if (state == null || team(state, team) == null) {
                conn.close(4004, "Nessuna asta per questa squadra");
                return;
            }
            conn.setAttachment(new Client(league, team));
            broadcast(league, null);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Client client = conn.getAttachment();
        if (client == null) return;
        synchronized (sessions) {
            if (sessions.containsKey(client.league)) broadcast(client.league, null);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        Client client = conn.getAttachment();
        if (client == null) return;
        synchronized (sessions) {
            JsonObject state = sessions.get(client.league);
            if (state == null) return;
            JsonObject event = JsonParser.parseString(text).getAsJsonObject();
            String error = apply(client, state, event.get("type").getAsString(), event);
            if (error != null) {
                conn.send(message(state, client.team, error, null));
            } else if (sessions.containsKey(client.league)) {
                broadcast(client.league, null);
            }
        }
    }

    /** The league's state, copied from the store's seed the first time (and after a delete). */
    private JsonObject session(long league) {
        if (!sessions.containsKey(league)) {
            JsonElement seed = store.apply("livebid/" + league);
            if (seed == null) return null;
            sessions.put(league, seed.deepCopy().getAsJsonObject());
        }
        return sessions.get(league);
    }

    /** Applies one event; answers an error for the sender, or null when the state changed. */
    private String apply(Client client, JsonObject state, String type, JsonObject event) {
        JsonElement value = event.get("value");
        switch (type) {
            case "sync":
                return null;
            case "bid_player": {
                JsonObject player = find(state.getAsJsonArray("free"), event.get("name").getAsString());
                if (player == null) return "Giocatore non svincolato";
                state.add("bidding_player", player);
                state.addProperty("bid_start", state.get("bid_min").getAsString().equals("value") ? player.get("value").getAsInt() : 1);
                state.addProperty("last_bid", 0);
                state.addProperty("last_bidder", 0);
                JsonArray bidders = new JsonArray();
                for (JsonElement team : state.getAsJsonArray("teams")) bidders.add(team.getAsJsonObject().get("id"));
                state.add("allowed_bidders", bidders);
                startTimer(state);
                return null;
            }
            case "send_bid": {
                if (state.getAsJsonObject("bidding_player").size() == 0) return "Nessun giocatore all'asta";
                int bid = value.getAsInt();
                if (bid < state.get("bid_start").getAsInt() || bid <= state.get("last_bid").getAsInt()) return "Offerta troppo bassa";
                if (bid > team(state, client.team).get("budget").getAsInt()) return "Crediti insufficienti";
                if (!contains(state.getAsJsonArray("allowed_bidders"), client.team)) return "Non puoi offrire per questo giocatore";
                state.addProperty("last_bid", bid);
                state.addProperty("last_bidder", client.team);
                startTimer(state);
                return null;
            }
            case "pass":
                state.getAsJsonArray("allowed_bidders").remove(new com.google.gson.JsonPrimitive(client.team));
                return null;
            case "assign_player":
                return assign(state, event.get("team").getAsLong(), event.get("name").getAsString(), value.getAsInt());
            case "free_player": {
                JsonObject team = team(state, event.get("team").getAsLong());
                JsonObject player = team == null ? null : find(team.getAsJsonArray("players"), event.get("name").getAsString());
                if (player == null) return "Giocatore non trovato nella squadra";
                team.getAsJsonArray("players").remove(player);
                team.addProperty("budget", team.get("budget").getAsInt() + value.getAsInt());
                player.remove("price");
                if (player.has("quotation")) player.add("value", player.remove("quotation"));
                state.getAsJsonArray("free").add(player);
                toRoster(team.get("id").getAsLong(), player.get("name").getAsString(), null);
                return null;
            }
            case "discard_player":
            case "revert_discard_player": {
                boolean discard = type.equals("discard_player");
                JsonArray from = state.getAsJsonArray(discard ? "free" : "discarded");
                JsonObject player = find(from, event.get("name").getAsString());
                if (player == null) return "Giocatore non trovato";
                from.remove(player);
                state.getAsJsonArray(discard ? "discarded" : "free").add(player);
                if (discard && isBidding(state, player.get("name").getAsString())) clearBid(state);
                return null;
            }
            case "cancel_player":
                clearBid(state);
                return null;
            case "close_session":
            case "delete_session":
                if (type.equals("delete_session")) sessions.remove(client.league);
                for (WebSocket conn : getConnections()) {
                    Client other = conn.getAttachment();
                    if (other != null && other.league == client.league) conn.close(1000, type.equals("delete_session") ? "Sessione d'asta eliminata" : "Sessione d'asta chiusa");
                }
                return null;
            case "reset_session":
                // "RESET ASTA": the session's teams' rosters are emptied too.
                for (JsonElement team : state.getAsJsonArray("teams")) emptyRoster(team.getAsJsonObject().get("id").getAsLong());
                sessions.remove(client.league);
                session(client.league);
                return null;
            case "update_all_budgets":
                state.add("budget", value);
                for (JsonElement team : state.getAsJsonArray("teams")) team.getAsJsonObject().add("budget", value);
                return null;
            case "update_role_limits":
                state.getAsJsonObject("role_limits").add(event.get("role").getAsString(), value);
                return null;
            case "update_role_limits_enabled":
                state.getAsJsonObject("role_limits").add("enabled", value);
                return null;
            case "update_type":
            case "update_bid_min":
            case "update_style":
            case "update_timer":
                state.add(Map.of("update_type", "type", "update_bid_min", "bid_min", "update_style", "bid_style", "update_timer", "timer").get(type), value);
                return null;
            default:
                return "Evento sconosciuto: " + type;
        }
    }

    /**
     * The player (from wherever he is) joins the team at that price, which the team's budget pays; in the team his
     * "value" is the price paid (LeagueBidNewActivity sums it as the team's spending), his quotation kept until freed.
     */
    private String assign(JsonObject state, long teamId, String name, int price) {
        JsonObject team = team(state, teamId);
        JsonObject player = team == null ? null : take(state, name);
        if (player == null) return "Giocatore o squadra non trovati";
        player.addProperty("price", price);
        if (!player.has("quotation")) player.add("quotation", player.get("value"));
        player.addProperty("value", price);
        team.getAsJsonArray("players").add(player);
        team.addProperty("budget", team.get("budget").getAsInt() - price);
        toRoster(teamId, name, player);
        JsonObject transfer = player.deepCopy();
        transfer.addProperty("owner", teamId);
        transfer.addProperty("value", price);
        state.getAsJsonArray("transfers").add(transfer);
        return null;
    }

    /**
     * The team's roster in the store (teams/T/players), where one is kept: the player's row leaves it, and a player
     * assigned comes back in as the free market's buys do, his "value" the price paid and his quotation the current one.
     */
    private void toRoster(long team, String name, JsonObject assigned) {
        synchronized (held) {
            JsonArray roster = MarketRules.roster(held, String.valueOf(team));
            for (int i = roster.size() - 1; i >= 0; i--) {
                if (roster.get(i).getAsJsonObject().get("player").getAsString().equalsIgnoreCase(name)) roster.remove(i);
            }
            if (assigned == null) return;
            JsonObject row = new JsonObject();
            row.add("player", assigned.get("name"));
            for (String key : new String[]{"role", "team", "value"}) row.add(key, assigned.get(key));
            row.add("current_value", assigned.get("quotation"));
            MarketRules.joinRoster(roster, row);
        }
    }

    private void emptyRoster(long team) {
        synchronized (held) {
            MarketRules.roster(held, String.valueOf(team)).asList().clear();
        }
    }

    private static void startTimer(JsonObject state) {
        state.add("timer_value", state.get("timer"));
        state.addProperty("timer_counting", true);
    }

    private static void clearBid(JsonObject state) {
        state.add("bidding_player", new JsonObject());
        state.addProperty("last_bid", 0);
        state.addProperty("last_bidder", 0);
        state.addProperty("timer_counting", false);
        state.add("allowed_bidders", new JsonArray());
    }

    /** Every second a counting timer goes down by one; at 0 the player goes to the last bidder, or back to the free players. */
    private void tick() {
        synchronized (sessions) {
            for (Map.Entry<Long, JsonObject> e : sessions.entrySet()) {
                JsonObject state = e.getValue();
                if (!state.has("timer_counting") || !state.get("timer_counting").getAsBoolean()) continue;
                int left = state.get("timer_value").getAsInt() - 1;
                state.addProperty("timer_value", left);
                String sold = null;
                if (left <= 0) {
                    long winner = state.get("last_bidder").getAsLong();
                    String name = state.getAsJsonObject("bidding_player").get("name").getAsString();
                    if (winner > 0 && assign(state, winner, name, state.get("last_bid").getAsInt()) == null) sold = name + " assegnato a " + team(state, winner).get("team_name").getAsString();
                    clearBid(state);
                }
                broadcast(e.getKey(), sold);
            }
        }
    }

    /** Removes the player from wherever he is (on auction, free, discarded or a team) and returns him. */
    private JsonObject take(JsonObject state, String name) {
        if (isBidding(state, name)) clearBid(state);
        for (String list : new String[]{"free", "discarded"}) {
            JsonObject player = find(state.getAsJsonArray(list), name);
            if (player != null) {
                state.getAsJsonArray(list).remove(player);
                return player;
            }
        }
        for (JsonElement team : state.getAsJsonArray("teams")) {
            JsonObject player = find(team.getAsJsonObject().getAsJsonArray("players"), name);
            if (player != null) {
                team.getAsJsonObject().getAsJsonArray("players").remove(player);
                toRoster(team.getAsJsonObject().get("id").getAsLong(), name, null);
                return player;
            }
        }
        return null;
    }

    private static boolean isBidding(JsonObject state, String name) {
        JsonObject bidding = state.getAsJsonObject("bidding_player");
        return bidding.has("name") && bidding.get("name").getAsString().equalsIgnoreCase(name);
    }

    private static JsonObject find(JsonArray players, String name) {
        for (JsonElement p : players) {
            if (p.getAsJsonObject().get("name").getAsString().equalsIgnoreCase(name)) return p.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject team(JsonObject state, long id) {
        for (JsonElement t : state.getAsJsonArray("teams")) {
            if (t.getAsJsonObject().get("id").getAsLong() == id) return t.getAsJsonObject();
        }
        return null;
    }

    private static boolean contains(JsonArray ids, long id) {
        for (JsonElement e : ids) if (e.getAsLong() == id) return true;
        return false;
    }

    /** Sends every client of the league the state, with the message of success if any. */
    private void broadcast(long league, String success) {
        JsonObject state = sessions.get(league);
        for (WebSocket conn : getConnections()) {
            Client client = conn.getAttachment();
            if (client != null && client.league == league && conn.isOpen()) {
                try {
                    conn.send(message(state, client.team, null, success));
                } catch (org.java_websocket.exceptions.WebsocketNotConnectedException closedMeanwhile) {
                    // The client left between the check and the send.
                }
            }
        }
    }

    /** The state as one client reads it: its own team_id, who is online, each team's max bid, full and incomplete teams. */
    private String message(JsonObject state, long teamId, String error, String success) {
        JsonObject status = state.deepCopy();
        status.addProperty("team_id", teamId);
        JsonObject limits = status.getAsJsonObject("role_limits");
        JsonObject full = new JsonObject();
        JsonArray incomplete = new JsonArray();
        for (JsonElement t : status.getAsJsonArray("teams")) {
            JsonObject team = t.getAsJsonObject();
            boolean online = false;
            for (WebSocket conn : getConnections()) {
                Client client = conn.getAttachment();
                online |= client != null && conn.isOpen() && client.team == team.get("id").getAsLong();
            }
            team.addProperty("connection_status", online ? "online" : "offline");
            team.add("max_bid", team.get("budget"));
            boolean complete = limits.get("enabled").getAsBoolean();
            for (String role : ROLES) {
                if (!limits.has(role)) continue;
                int count = 0;
                for (JsonElement p : team.getAsJsonArray("players")) count += p.getAsJsonObject().get("role").getAsString().equals(role) ? 1 : 0;
                if (!full.has(role)) full.add(role, new JsonArray());
                if (limits.get("enabled").getAsBoolean() && count >= limits.get(role).getAsInt()) full.getAsJsonArray(role).add(team.get("id"));
                else complete = false;
            }
            if (!complete) incomplete.add(team.get("id"));
        }
        status.add("full_teams", full);
        status.add("incomplete_teams", incomplete);
        JsonObject message = new JsonObject();
        message.add("status", status);
        message.addProperty("delta", false);
        message.addProperty("error", error);
        message.addProperty("success", success);
        message.add("info", null);
        return message.toString();
    }
}
