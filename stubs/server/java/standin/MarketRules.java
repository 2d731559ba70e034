/*
 * Part of the API stand-in (ApiStandIn): the market's writes whose path or shape is not the one their screens read
 * back. Each rule keeps what was sent where the read finds it; none computes a game rule. An operation moves
 * the credits its prices say: a free-market buy and sale, a release (the player's value back), an accepted exchange's
 * cash (with its players, between the two rosters), an assignment's winning bid. The market lists' header (their
 * "status") is the asking user's team's, from what is held.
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
    private static final Pattern TEAM_PATH = Pattern.compile("teams/(\\d+)/(exchanges|free_transfers|transfers|players)(?:/([^/]+))?");
    private static final Pattern BIDS = Pattern.compile("(leagues/\\d+)/bids(?:/(\\d+)(?:/offers(?:/(\\d+))?)?)?");
    private static final DateTimeFormatter MINUTES = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    private MarketRules() {
    }

    /** Whether a rule here may take requests to this path (their body is read only then). */
    static boolean takes(String path) {
        return TEAM_PATH.matcher(path).matches() || BIDS.matcher(path).matches() || path.matches("leagues/\\d+/transfers");
    }

    /** The answer of the rule that takes this request (user: the asking user's id, if any), or null when none does. */
    static JsonElement answer(Map<String, JsonElement> store, String method, String path, JsonElement sent, JsonElement user) {
        if (method.equals("GET") && path.matches("leagues/\\d+/(transfers|bids)")) return withStatus(store, path, user);
        Matcher b = BIDS.matcher(path);
        if (b.matches() && (method.equals("POST") || b.group(3) != null || method.equals("PUT") && b.group(2) != null && !path.endsWith("/offers"))) return sealedBids(store, method, b.group(1), b.group(2), b.group(3), sent.getAsJsonObject());
        Matcher m = TEAM_PATH.matcher(path);
        if (!m.matches() || !store.containsKey("teams/" + m.group(1))) return null;
        long team = Long.parseLong(m.group(1));
        String league = "leagues/" + store.get("teams/" + team).getAsJsonObject().get("league").getAsString();
        if (m.group(2).equals("free_transfers")) {
            if (method.equals("GET") && m.group(3) == null) return sessionLimits(store, team, league);
            return method.equals("POST") && m.group(3) == null ? freeTransfers(store, team, league, sent.getAsJsonObject()) : null;
        }
        if (m.group(2).equals("transfers")) return auctionOffer(store, method, team, league, m.group(3), sent.getAsJsonObject());
        if (m.group(2).equals("players")) {
            // LeagueTransfersActivity's release (DELETE teams/T/players/NAME): the roster names its players by "player";
            // the team gets the player's value back.
            JsonArray roster = store.get(path.substring(0, path.lastIndexOf('/'))).getAsJsonObject().getAsJsonArray("players");
            for (int i = 0; method.equals("DELETE") && m.group(3) != null && i < roster.size(); i++) {
                if (!roster.get(i).getAsJsonObject().get("player").getAsString().equals(m.group(3))) continue;
                credit(store, team, roster.get(i).getAsJsonObject().get("value").getAsInt());
                return roster.remove(i);
            }
            return null;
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
            exchange.add("in", players(store, league + "/players", body.getAsJsonArray("receive"), "player", "role", "team"));
            exchange.add("out", players(store, league + "/players", body.getAsJsonArray("offer"), "player", "role", "team"));
            exchanges.add(exchange);
            return exchange;
        }
        for (int i = 0; m.group(3) != null && i < exchanges.size(); i++) {
            JsonObject exchange = exchanges.get(i).getAsJsonObject();
            if (!exchange.get("id").getAsString().equals(m.group(3))) continue;
            if (method.equals("DELETE")) exchanges.remove(i);
            else if (method.equals("PUT") && sent.getAsJsonObject().get("answer").getAsString().equals("a") && exchange.get("status").getAsString().equals("p")) exchange(store, exchange);
            if (method.equals("PUT")) exchange.add("status", sent.getAsJsonObject().get("answer"));
            return exchange;
        }
        return null;
    }

    /**
     * NewLeagueFreeTransfersActivity reads its limits in the team's free transfers, while NewLeagueFreeTransfersLimitsActivity
     * writes the league's sessions (leagues/L/free_transfers_limits): the answer takes the last session's ops_max, or
     * none when no session is left.
     */
    private static JsonElement sessionLimits(Map<String, JsonElement> store, long team, String league) {
        JsonElement kept = store.get("teams/" + team + "/free_transfers"), sessions = store.get(league + "/free_transfers_limits");
        if (kept == null || sessions == null || !kept.getAsJsonObject().has("limits")) return kept;
        JsonObject answer = kept.getAsJsonObject().deepCopy();
        JsonArray limits = sessions.getAsJsonObject().getAsJsonArray("limits");
        if (limits.size() == 0) answer.remove("limits");
        else answer.getAsJsonObject("limits").add("ops_max", limits.get(limits.size() - 1).getAsJsonObject().get("ops_max"));
        return answer;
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
        for (JsonElement bought : players(store, league + "/players", body.getAsJsonArray("buys"), "player", "role", "team")) {
            JsonObject player = bought.getAsJsonObject();
            player.add("current_value", player.get("value"));
            joinRoster(roster, player);
        }
        JsonObject history = store.get("teams/" + team + "/free_transfers").getAsJsonObject();
        JsonObject operation = new JsonObject();
        operation.add("day", store.get(league).getAsJsonObject().getAsJsonObject("league").get("current_day"));
        operation.addProperty("transfers_date", LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        int balance = 0;
        for (String side : new String[]{"in", "out"}) {
            JsonArray moved = players(store, league + "/players", body.getAsJsonArray(side.equals("in") ? "buys" : "sells"), "player", "player_role", "player_team");
            for (JsonElement p : moved) {
                p.getAsJsonObject().add("budget", p.getAsJsonObject().get("value"));
                p.getAsJsonObject().addProperty("type", side.substring(0, 1));
                balance += (side.equals("in") ? -1 : 1) * p.getAsJsonObject().get("value").getAsInt();
            }
            operation.add(side, moved);
        }
        operation.addProperty("budget", balance);
        credit(store, team, balance);
        history.getAsJsonArray("transfers").add(operation);
        JsonObject limits = history.getAsJsonObject("limits");
        limits.addProperty("ops_count", limits.get("ops_count").getAsInt() + 1);
        return operation;
    }

    /** Credits (or, negative, debits) a team: its budget in the league's teams (LeagueBudgetsActivity, the market screens' league) and in teams/T. */
    private static void credit(Map<String, JsonElement> store, long team, int amount) {
        java.util.List<JsonObject> kept = new java.util.ArrayList<>();
        for (Map.Entry<String, JsonElement> e : store.entrySet()) {
            if (!e.getKey().matches("leagues/\\d+/teams")) continue;
            for (JsonElement t : e.getValue().getAsJsonObject().getAsJsonArray("teams")) if (t.getAsJsonObject().get("id").getAsLong() == team) kept.add(t.getAsJsonObject());
        }
        if (store.containsKey("teams/" + team)) kept.add(store.get("teams/" + team).getAsJsonObject());
        for (JsonObject budget : kept) if (budget.has("budget")) budget.addProperty("budget", budget.get("budget").getAsInt() + amount);
    }

    /** An accepted exchange: the players offered ("out") go to the recipient, those asked ("in") to the sender; the cash (offered when positive) goes with them. */
    private static void exchange(Map<String, JsonElement> store, JsonObject exchange) {
        long sender = exchange.get("sender").getAsLong(), recipient = exchange.get("recipient").getAsLong();
        for (String side : new String[]{"out", "in"}) {
            JsonElement from = store.get("teams/" + (side.equals("out") ? sender : recipient) + "/players"), to = store.get("teams/" + (side.equals("out") ? recipient : sender) + "/players");
            if (from == null || to == null) continue;
            JsonArray roster = from.getAsJsonObject().getAsJsonArray("players");
            for (JsonElement moved : exchange.getAsJsonArray(side)) {
                for (int i = roster.size() - 1; i >= 0; i--) {
                    if (roster.get(i).getAsJsonObject().get("player").equals(moved.getAsJsonObject().get("player"))) to.getAsJsonObject().getAsJsonArray("players").add(roster.remove(i));
                }
            }
        }
        int cash = exchange.get("cash").isJsonNull() ? 0 : exchange.get("cash").getAsInt();
        credit(store, sender, -cash);
        credit(store, recipient, cash);
    }

    /**
     * LeagueTransfersActivity's auction ("ASTA") and its detail: an offer (POST teams/T/transfers) joins its player's
     * offers in leagues/L/transfers, where it is the one pending and those before it are outbid; a deleted offer
     * (DELETE teams/T/transfers/ID) leaves it; an assignment (PUT, with the role) concludes the player's auction, and
     * the player joins the winning team's roster at his bid, which the team pays.
     */
    private static JsonElement auctionOffer(Map<String, JsonElement> store, String method, long team, String league, String id, JsonObject body) {
        JsonObject auctions = store.get(league + "/transfers").getAsJsonObject();
        JsonObject byPlayer = auctions.getAsJsonObject("transfers");
        if (id == null && method.equals("POST")) {
            String name = body.get("player").getAsString();
            if (!byPlayer.has(name)) {
                JsonObject auction = new JsonObject();
                auction.addProperty("status", "p");
                auction.add("transfers", new JsonArray());
                byPlayer.add(name, auction);
                auctions.getAsJsonArray("bydate").add(name);
            }
            JsonArray offers = byPlayer.getAsJsonObject(name).getAsJsonArray("transfers");
            long next = 1;
            for (Map.Entry<String, JsonElement> e : byPlayer.entrySet()) {
                for (JsonElement o : e.getValue().getAsJsonObject().getAsJsonArray("transfers")) next = Math.max(next, o.getAsJsonObject().get("id").getAsLong() + 1);
            }
            for (JsonElement o : offers) if (o.getAsJsonObject().get("status").getAsString().equals("p")) o.getAsJsonObject().addProperty("status", "r");
            JsonObject player = player(store, league, name, "player", "player_role", "player_team");
            for (String key : new String[]{"player", "player_role", "player_team"}) if (offers.size() > 0) player.add(key, offers.get(0).getAsJsonObject().get(key));
            player.addProperty("id", next);
            player.addProperty("team", team);
            player.addProperty("status", "p");
            player.add("bid", body.get("amount"));
            player.addProperty("bid_datetime", LocalDateTime.now().format(MINUTES));
            player.addProperty("bid_expiration", LocalDateTime.now().plusDays(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            JsonArray newestFirst = new JsonArray();
            newestFirst.add(player);
            newestFirst.addAll(offers);
            byPlayer.getAsJsonObject(name).add("transfers", newestFirst);
            return player;
        }
        for (Map.Entry<String, JsonElement> e : byPlayer.entrySet()) {
            JsonArray offers = e.getValue().getAsJsonObject().getAsJsonArray("transfers");
            for (int i = 0; id != null && i < offers.size(); i++) {
                JsonObject offer = offers.get(i).getAsJsonObject();
                if (!offer.get("id").getAsString().equals(id)) continue;
                if (method.equals("DELETE")) offers.remove(i);
                if (method.equals("DELETE") && offers.size() == 0) byPlayer.remove(e.getKey());
                if (method.equals("PUT")) {
                    offer.add("role", body.get("role"));
                    e.getValue().getAsJsonObject().addProperty("status", "c");
                    assign(store, team, offer, body.get("role"), offer.get("bid"));
                }
                return offer;
            }
        }
        return null;
    }

    /**
     * LeagueTransfersActivity's sealed bids ("BUSTA CHIUSA") and its detail: a new bid (POST leagues/L/bids) opens a
     * session for its player in leagues/L/bids with that team's envelope; an envelope (POST .../bids/ID/offers) joins
     * its session, and leaves it when deleted (DELETE .../offers/OFFER); an assignment (PUT .../bids/ID, with the role)
     * concludes the session, and the player joins the winner's roster at the winning bid, which the winner pays.
     */
    private static JsonElement sealedBids(Map<String, JsonElement> store, String method, String league, String session, String offerId, JsonObject body) {
        JsonArray sessions = store.get(league + "/bids").getAsJsonObject().getAsJsonArray("bids");
        JsonObject target = null;
        long next = 1;
        for (JsonElement e : sessions) {
            if (e.getAsJsonObject().get("id").getAsString().equals(session)) target = e.getAsJsonObject();
            for (JsonElement o : e.getAsJsonObject().getAsJsonArray("bids")) next = Math.max(next, o.getAsJsonObject().get("id").getAsLong() + 1);
        }
        if (session == null) {
            target = player(store, league, body.get("player").getAsString(), "player", "player_role", "player_team");
            target.addProperty("id", sessions.size() == 0 ? 1 : sessions.get(sessions.size() - 1).getAsJsonObject().get("id").getAsLong() + 1);
            target.addProperty("status", "s");
            target.addProperty("expiration", LocalDateTime.now().plusDays(1).format(MINUTES));
            target.add("winner", null);
            target.add("winbid", null);
            target.add("bids", new JsonArray());
            sessions.add(target);
        }
        if (target == null) return null;
        if (method.equals("PUT")) {
            assign(store, target.get("winner").getAsLong(), target, body.get("role"), target.get("winbid"));
            target.addProperty("status", "c");
            return target;
        }
        JsonArray envelopes = target.getAsJsonArray("bids");
        if (method.equals("POST")) {
            JsonObject envelope = new JsonObject();
            envelope.addProperty("id", next);
            envelope.add("team", body.get("team"));
            envelope.add("bid", body.get("amount"));
            envelope.addProperty("status", "p");
            envelope.addProperty("sent", LocalDateTime.now().format(MINUTES));
            envelopes.add(envelope);
            return target;
        }
        for (int i = 0; i < envelopes.size(); i++) {
            if (envelopes.get(i).getAsJsonObject().get("id").getAsString().equals(offerId) && method.equals("DELETE")) return envelopes.remove(i);
        }
        return null;
    }

    /** An assignment: the offer's player joins the team's roster (teams/T/players, made where none is kept) in the role sent, at the price, which the team pays. */
    private static void assign(Map<String, JsonElement> store, long team, JsonObject offer, JsonElement role, JsonElement price) {
        JsonArray roster = store.computeIfAbsent("teams/" + team + "/players", k -> com.google.gson.JsonParser.parseString("{\"players\": [], \"stats\": {}}")).getAsJsonObject().getAsJsonArray("players");
        JsonObject row = new JsonObject();
        row.add("player", offer.get("player"));
        row.add("role", role);
        row.add("team", offer.get("player_team"));
        row.add("value", price);
        row.add("current_value", price);
        joinRoster(roster, row);
        credit(store, team, -price.getAsInt());
    }

    /**
     * LeagueTransfersActivity's lists (GET leagues/L/transfers and bids) with the header of the asking user's team:
     * its budget (in the league's teams), its roster (teams/T/players) and its open offers ("p") in the list, counted
     * by role. A user with no team in the league reads the list as kept.
     */
    private static JsonElement withStatus(Map<String, JsonElement> store, String path, JsonElement user) {
        String league = path.substring(0, path.lastIndexOf('/'));
        JsonElement kept = store.get(path), email = user == null ? null : store.get("users/" + user.getAsString()).getAsJsonObject().get("email");
        JsonObject team = null;
        for (JsonElement t : store.containsKey(league) ? ApiStandIn.onlyList(store.get(league).getAsJsonObject().getAsJsonObject("league").get("teams")) : new JsonArray()) {
            JsonElement owner = t.getAsJsonObject().get("team_user_email");
            if (email != null && owner != null && owner.isJsonPrimitive() && owner.getAsString().equalsIgnoreCase(email.getAsString())) team = t.getAsJsonObject();
        }
        if (kept == null || team == null) return kept;
        JsonObject answer = kept.getAsJsonObject().deepCopy(), status = new JsonObject();
        JsonObject squad = byRole(), bids = byRole();
        for (JsonElement p : roster(store, team.get("id").getAsString())) count(squad, p.getAsJsonObject().get("role"));
        boolean sealed = path.endsWith("/bids");
        // A sealed bid's envelopes are its "bids", of its player's role; an auction's offers its "transfers", each with the role.
        for (JsonElement g : sealed ? answer.getAsJsonArray("bids").asList() : answer.getAsJsonObject("transfers").asMap().values()) {
            for (JsonElement o : g.getAsJsonObject().getAsJsonArray(sealed ? "bids" : "transfers")) {
                JsonObject offer = o.getAsJsonObject();
                if (offer.get("team").getAsLong() == team.get("id").getAsLong() && offer.get("status").getAsString().equals("p")) count(bids, (offer.has("player_role") ? offer : g.getAsJsonObject()).get("player_role"));
            }
        }
        status.add("budget", team.get("budget"));
        status.add("squad", squad);
        status.add("bids", bids);
        answer.add("status", status);
        return answer;
    }

    private static JsonObject byRole() {
        return com.google.gson.JsonParser.parseString("{\"P\": 0, \"D\": 0, \"C\": 0, \"T\": 0, \"A\": 0}").getAsJsonObject();
    }

    private static void count(JsonObject byRole, JsonElement role) {
        if (role != null && role.isJsonPrimitive() && byRole.has(role.getAsString())) byRole.addProperty(role.getAsString(), byRole.get(role.getAsString()).getAsInt() + 1);
    }

    /** The team's roster rows (teams/T/players), none where no roster is kept. */
    static JsonArray roster(Map<String, JsonElement> store, String team) {
        JsonElement roster = store.get("teams/" + team + "/players");
        return roster == null ? new JsonArray() : roster.getAsJsonObject().getAsJsonArray("players");
    }

    /** A player joins the team's roster (teams/T/players) under the next id, as each roster write adds him. */
    static void joinRoster(JsonArray roster, JsonObject row) {
        row.addProperty("id", roster.size() == 0 ? 1 : roster.get(roster.size() - 1).getAsJsonObject().get("id").getAsLong() + 100);
        roster.add(row);
    }

    /** The league's player (in leagues/L/players, or else its free players) under the given names for name, role and team. */
    private static JsonObject player(Map<String, JsonElement> store, String league, String name, String nameKey, String role, String team) {
        JsonArray names = new JsonArray();
        names.add(name);
        JsonArray found = players(store, league + (store.containsKey(league + "/players") ? "/players" : "/free_players"), names, nameKey, role, team);
        return found.size() > 0 ? found.get(0).getAsJsonObject() : new JsonObject();
    }

    /** The players of the list stored at that key with these names, under the given names for name, role and team. */
    private static JsonArray players(Map<String, JsonElement> store, String list, JsonArray names, String name, String role, String team) {
        JsonArray found = new JsonArray();
        for (JsonElement wanted : names) {
            for (JsonElement p : store.get(list).getAsJsonObject().getAsJsonArray("players")) {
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
