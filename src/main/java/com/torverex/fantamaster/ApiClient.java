/*
 * Turns each app action into an HTTP request on one shared AsyncHttpClient: url joins encoded path
 * segments under baseUrl, params and body build the query or JSON body from name/value pairs, and
 * get or send pick the verb and attach the Bearer header. Most calls use the stored authToken; a
 * few take a token argument, and login sends none. A null handler is replaced by one that discards
 * the answer, so fire-and-forget calls such as logout still run. The export builders return
 * DownloadManager requests instead of sending anything.
 */
package com.torverex.fantamaster;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.BlackholeHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicHeader;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

/**
 * The game's API: one static method per call the app makes, each sent through one AsyncHttpClient
 * to a base address that is a setting (system property "fantamaster.api.url" or
 * {@link #setBaseUrl}). Reads are GETs with query parameters; writes send a JSON body (POST adds
 * to a list, PUT stores or changes a thing, DELETE removes it). The signed-in user is "me" in the
 * paths; the session token set by {@link #setAuthToken} goes out as a Bearer header.
 */
public class ApiClient {
    /**
     * One client serves every call, so its thread pool and settings are shared; the override only
     * changes the HttpContext each request runs in.
     */
    private static final AsyncHttpClient client = new AsyncHttpClient() {
        @Override
        protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
                                                       String contentType, ResponseHandlerInterface responseHandler, Context context) {
            // Each request keeps its connection in a context of its own: in the client's shared one, a request running
            // beside another read the other's connection, released meanwhile, and failed ("Connection has been shut down").
            return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
        }
    };
    /**
     * Read once at class load; the default applies when the property is unset, and withSlash
     * ensures the trailing slash that url and getFileUrl append to.
     */
    private static String baseUrl = withSlash(System.getProperty("fantamaster.api.url", "http://localhost:8080/"));
    /**
     * Static and read when each request is built, so a token set later does not change requests
     * already issued.
     */
    private static String authToken;
    /** The live auction's WebSocket address, to which the league id is appended (system property "fantamaster.auction.url"). */
    private static String auctionUrl = withSlash(System.getProperty("fantamaster.auction.url", "ws://localhost:8081/ws/livebid/"));

    public static void setBaseUrl(String url) {
        baseUrl = withSlash(url);
    }

    public static void setAuctionUrl(String url) {
        auctionUrl = withSlash(url);
    }

    public static String getAuctionUrl() {
        return auctionUrl;
    }

    /** The session token the user got at login; null when logged out. */
    public static void setAuthToken(String token) {
        // A null or empty token makes headers() send no Authorization header; download() checks
        // only for null.
        authToken = token;
    }

    /** The address of a file the server hands out (files/PATH): the databases, the images. */
    public static String getFileUrl(String path) {
        return baseUrl + "files/" + path;
    }

    private static String withSlash(String url) {
        // Adds a slash only when missing, so applying it twice changes nothing.
        return url.endsWith("/") ? url : url + "/";
    }

    /** Joins path parts, each one URL-encoded, under the base address. */
    private static String url(Object... parts) {
        // The base already ends in a slash, so the first part is appended straight after it.
        StringBuilder sb = new StringBuilder(baseUrl);
        for (int i = 0; i < parts.length; i++) {
            // The slash goes between parts only, so a single part gives base + part with no
            // trailing slash.
            if (i > 0) sb.append('/');
            // Uri.encode also encodes '/', so each part is always one segment: url("players",
            // "A/B") gives base + "players/A%2FB". Numbers become text through String.valueOf
            // first.
            sb.append(Uri.encode(String.valueOf(parts[i])));
        }
        return sb.toString();
    }

    private static Header[] headers(String token) {
        // An empty array, not null, is returned, so the client gets a valid header list and simply
        // sends no Authorization.
        if (token == null || token.isEmpty()) return new Header[0];
        return new Header[]{new BasicHeader("Authorization", "Bearer " + token)};
    }

    private static ResponseHandlerInterface orNone(ResponseHandlerInterface handler) {
        // A null handler becomes one that discards the response, which lets callers such as logout
        // pass null.
        return handler != null ? handler : new BlackholeHttpResponseHandler();
    }

    /** Query parameters from name/value pairs; null values are left out. */
    private static RequestParams params(Object... kv) {
        RequestParams params = new RequestParams();
        // Pairs are read two at a time; a trailing name with no value is skipped because i + 1
        // must be in range.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            // A null value drops the pair, e.g. params("page", 2, "q", null) sends only page=2;
            // booleans go as "true" or "false".
            if (kv[i + 1] != null) params.put((String) kv[i], String.valueOf(kv[i + 1]));
        }
        return params;
    }

    /** A JSON body from name/value pairs: lists, maps and ContentValues become JSON, null stays null. */
    private static JSONObject body(Object... kv) {
        // Unlike params, a null value is kept and sent as JSON null, so the key is present in the
        // body.
        JSONObject json = new JSONObject();
        try {
            // A JSONException, for example on a NaN number, ends the loop, and only the pairs put
            // before it are sent.
            for (int i = 0; i + 1 < kv.length; i += 2) json.put((String) kv[i], wrap(kv[i + 1]));
        } catch (JSONException ignored) {
        }
        return json;
    }

    private static Object wrap(Object value) throws JSONException {
        // JSONObject.NULL rather than Java null, so the key stays in the output.
        if (value == null) return JSONObject.NULL;
        // Nested values are wrapped recursively, so a list of ContentValues becomes an array of
        // JSON objects.
        if (value instanceof ContentValues) {
            JSONObject json = new JSONObject();
            for (String key : ((ContentValues) value).keySet()) json.put(key, wrap(((ContentValues) value).get(key)));
            return json;
        }
        if (value instanceof Map) {
            JSONObject json = new JSONObject();
            // Map keys become text through String.valueOf, so a Long key 5 is sent as "5".
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) json.put(String.valueOf(e.getKey()), wrap(e.getValue()));
            return json;
        }
        // Collections and Object[] arrays become a JSONArray in their own order; a primitive array
        // such as int[] is not an Object[] and is returned unchanged.
        if (value instanceof Collection || value instanceof Object[]) {
            JSONArray array = new JSONArray();
            for (Object o : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : (Collection<?>) value) array.put(wrap(o));
            return array;
        }
        // Anything else, including strings, numbers, booleans and ready JSONObject or JSONArray
        // values, is returned as it is.
        return value;
    }

    private static void get(String url, RequestParams params, String token, ResponseHandlerInterface handler) {
        // No Context is passed, so these requests are not tied to any caller's Context.
        client.get(null, url, headers(token), params, orNone(handler));
    }

    /**
     * The short form used by most reads: no query parameters and the stored token.
     */
    private static void get(String url, ResponseHandlerInterface handler) {
        get(url, null, authToken, handler);
    }

    private static void send(String method, String url, Object json, String token, ResponseHandlerInterface handler) {
        // A null body is sent as "{}", so POST and PUT always carry a JSON object; logout, for
        // one, posts "{}".
        StringEntity entity = new StringEntity(json == null ? "{}" : json.toString(), "UTF-8");
        switch (method) {
            case "POST":
                client.post(null, url, headers(token), entity, "application/json", orNone(handler));
                break;
            case "PUT":
                client.put(null, url, headers(token), entity, "application/json", orNone(handler));
                break;
            // Any method other than POST or PUT is sent as DELETE, and the entity built above is
            // not attached to it.
            default:
                client.delete(null, url, headers(token), orNone(handler));
        }
    }

    /**
     * These three wrappers always use the stored token; calls that need another token or none go
     * straight to send.
     */
    private static void post(String url, Object json, ResponseHandlerInterface handler) {
        send("POST", url, json, authToken, handler);
    }

    private static void put(String url, Object json, ResponseHandlerInterface handler) {
        send("PUT", url, json, authToken, handler);
    }

    private static void delete(String url, ResponseHandlerInterface handler) {
        send("DELETE", url, null, authToken, handler);
    }

    private static DownloadManager.Request download(String url, RequestParams params) {
        // DownloadManager takes a plain URI, so the query is built into the address here, e.g.
        // format=csv appended after a question mark.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(AsyncHttpClient.getUrlWithQueryString(true, url, params)));
        // Unlike headers(), only null is checked here, so an empty token still adds the header.
        if (authToken != null) request.addRequestHeader("Authorization", "Bearer " + authToken);
        return request;
    }

    // ---- account and session

    /** Signs in: the answer is {"user": {..., "auth_token"}}, or 401 with "error_message". */
    public static void login(String email, String password, ResponseHandlerInterface handler) {
        // Sent with a null token because no session exists yet; the caller takes auth_token from
        // the answer and passes it to setAuthToken.
        send("POST", url("login"), body("email", email, "password", password), null, handler);
    }

    public static void logout() {
        // With a null body and handler, "{}" is posted and the answer is discarded.
        post(url("logout"), null, null);
    }

    public static void resetPassword(String email, ResponseHandlerInterface handler) {
        post(url("password_resets"), body("email", email), handler);
    }

    public static void changeEmail(String email, ResponseHandlerInterface handler) {
        put(url("me"), body("email", email), handler);
    }

    public static void getEmailConfirmation(ResponseHandlerInterface handler) {
        get(url("me", "confirmation"), handler);
    }

    public static void resendEmailConfirmation(ResponseHandlerInterface handler) {
        // body() with no pairs is an empty object, sent as "{}".
        post(url("me", "confirmation_emails"), body(), handler);
    }

    public static void getSummary(ResponseHandlerInterface handler) {
        get(url("me", "summary"), handler);
    }

    public static void getUnreadCount(ResponseHandlerInterface handler) {
        get(url("me", "unread_count"), handler);
    }

    public static void getUserLeagues(long userId, ResponseHandlerInterface handler) {
        get(url("users", userId, "leagues"), handler);
    }

    public static void getUserPurchases(long userId, ResponseHandlerInterface handler) {
        get(url("users", userId, "purchases"), handler);
    }

    public static void getUserPalmares(long userId, ResponseHandlerInterface handler) {
        get(url("users", userId, "palmares"), handler);
    }

    public static void createUserPalmares(long userId, long teamId, String leagueName, String teamName, String competitionName, int season, int position, ResponseHandlerInterface handler) {
        // All seven fields go in the body; the league and team appear by name, the team also by
        // id.
        post(url("users", userId, "palmares"), body("team", teamId, "league", leagueName, "team_name", teamName, "competition", competitionName, "season", season, "position", position), handler);
    }

    public static void deleteUserTitle(long userId, int trophyId, ResponseHandlerInterface handler) {
        // The trophy id becomes the last path segment.
        delete(url("users", userId, "palmares", trophyId), handler);
    }

    public static void getNotificationPreferences(ResponseHandlerInterface handler) {
        get(url("me", "notification_preferences"), handler);
    }

    public static void updateNotificationPreferences(String group, String key, String value, ResponseHandlerInterface handler) {
        // The key argument is itself the JSON name, e.g. key "news" and value "1" send
        // {"news":"1"} to me/notification_preferences/GROUP.
        put(url("me", "notification_preferences", group), body(key, value), handler);
    }

    public static void registerNotificationToken(String token, ResponseHandlerInterface handler) {
        put(url("me", "notification_token"), body("token", token), handler);
    }

    public static void registerPushToken(String token, ResponseHandlerInterface handler) {
        put(url("me", "push_token"), body("token", token), handler);
    }

    /**
     * This and the two block calls below take the token from the caller instead of the stored one;
     * a null or empty token sends no header.
     */
    public static void getBlockedUsers(String token, ResponseHandlerInterface handler) {
        get(url("me", "blocked_users"), null, token, handler);
    }

    public static void blockUser(String token, String email, ResponseHandlerInterface handler) {
        // The email goes in the body under "id"; unblockUser puts it in the path instead, where
        // url encodes it.
        send("POST", url("me", "blocked_users"), body("id", email), token, handler);
    }

    public static void unblockUser(String token, String email, ResponseHandlerInterface handler) {
        send("DELETE", url("me", "blocked_users", email), null, token, handler);
    }

    // ---- chat

    public static void getChatHistory(ResponseHandlerInterface handler) {
        get(url("me", "chat", "history"), handler);
    }

    public static void getChatBlocked(ResponseHandlerInterface handler) {
        get(url("me", "chat", "blocked"), handler);
    }

    public static void blockChatUser(String userId, ResponseHandlerInterface handler) {
        // The user id goes under "id", and removeBlockedUser uses the same id as a path segment.
        post(url("me", "chat", "blocked"), body("id", userId), handler);
    }

    public static void removeBlockedUser(String userId, ResponseHandlerInterface handler) {
        delete(url("me", "chat", "blocked", userId), handler);
    }

    public static void updateLastRead(String peer, String stanzaId, ResponseHandlerInterface handler) {
        // The peer is a path segment, so characters such as '@' or '/' in it are percent-encoded.
        put(url("me", "chat", "last_read", peer), body("stanza_id", stanzaId), handler);
    }

    // ---- leagues

    public static void getLeague(long leagueId, ResponseHandlerInterface handler) {
        get(url("leagues", leagueId), handler);
    }

    public static void getLeagueDetails(long leagueId, ResponseHandlerInterface handler) {
        get(url("leagues", leagueId, "details"), handler);
    }

    public static void createLeague(Map<String, String> params, String teamName, ResponseHandlerInterface handler) {
        JSONObject json = body("team_name", teamName);
        try {
            // Map entries are put after team_name, so an entry with that same name replaces it.
            for (Map.Entry<String, String> e : params.entrySet()) json.put(e.getKey(), e.getValue());
        } catch (JSONException ignored) {
        }
        post(url("leagues"), json, handler);
    }

    public static void updateLeague(long leagueId, Map<String, String> params, ResponseHandlerInterface handler) {
        // new JSONObject(Map) takes the entries as they are; unlike createLeague, no team name is
        // added.
        put(url("leagues", leagueId), new JSONObject(params), handler);
    }

    public static void deleteLeague(long leagueId, ResponseHandlerInterface handler) {
        delete(url("leagues", leagueId), handler);
    }

    /**
     * A null query drops the q parameter; page and page_size are always sent since they are
     * primitive.
     */
    public static void getPublicLeagues(int page, int pageSize, String query, ResponseHandlerInterface handler) {
        get(url("public_leagues"), params("page", page, "page_size", pageSize, "q", query), authToken, handler);
    }

    /**
     * Latitude and longitude are Double, so they may be null; every null filter is dropped from
     * the query.
     */
    public static void getPublicLeaguesFiltered(int page, int pageSize, String province, Double latitude, Double longitude, String users, String day, String subs, String market, String age, String source, String query, ResponseHandlerInterface handler) {
        get(url("public_leagues"), params("page", page, "page_size", pageSize, "province", province, "lat", latitude, "lng", longitude,
                "users", users, "day", day, "subs", subs, "market", market, "age", age, "source", source, "q", query), authToken, handler);
    }

    public static void joinPublicLeague(long leagueId, String teamName, String password, String message, ResponseHandlerInterface handler) {
        // A null password or message is still sent, as JSON null.
        post(url("leagues", leagueId, "requests"), body("team_name", teamName, "password", password, "message", message), handler);
    }

    public static void joinLeagueByLink(long leagueId, String teamName, String leagueName, ResponseHandlerInterface handler) {
        // This and addTeam post to the same address, with different field names for the team.
        post(url("leagues", leagueId, "teams"), body("name", teamName, "league_name", leagueName), handler);
    }

    public static void contactAdmin(long adminId, String message, ResponseHandlerInterface handler) {
        post(url("users", adminId, "messages"), body("message", message), handler);
    }

    public static void getApprovalRequests(long leagueId, ResponseHandlerInterface handler) {
        get(url("leagues", leagueId, "requests"), handler);
    }

    public static void acceptApprovalRequest(long leagueId, long requestId, ResponseHandlerInterface handler) {
        // "a" accepts; declineApprovalRequest sends "r" to the same address, and
        // rejectApprovalRequest deletes it.
        put(url("leagues", leagueId, "requests", requestId), body("status", "a"), handler);
    }

    /** Refuses a request: it stays, as "r". */
    public static void declineApprovalRequest(long leagueId, long requestId, ResponseHandlerInterface handler) {
        put(url("leagues", leagueId, "requests", requestId), body("status", "r"), handler);
    }

    /** Deletes a request (the screen's delete action). */
    public static void rejectApprovalRequest(long leagueId, long requestId, ResponseHandlerInterface handler) {
        delete(url("leagues", leagueId, "requests", requestId), handler);
    }

    public static void getLeagueTeams(long leagueId, ResponseHandlerInterface handler) {
        get(url("leagues", leagueId, "teams"), handler);
    }

    public static void addTeam(long leagueId, String teamName, String email, ResponseHandlerInterface handler) {
        post(url("leagues", leagueId, "teams"), body("team_name", teamName, "team_user_email", email), handler);
    }

    public static void deleteTeam(long leagueId, long teamId, ResponseHandlerInterface handler) {
        delete(url("leagues", leagueId, "teams", teamId), handler);
    }

    public static void changeTeamEmail(long leagueId, long teamId, String email, ResponseHandlerInterface handler) {
        put(url("leagues", leagueId, "teams", teamId), body("team_user_email", email), handler);
    }

    public static void promoteAdmin(long leagueId, long teamId, ResponseHandlerInterface handler) {
        // The admin flag goes as the number 1 here and 0 in removeAdmin, both through the same
        // team address.
        put(url("leagues", leagueId, "teams", teamId), body("admin", 1), handler);
    }

    public static void removeAdmin(long leagueId, long teamId, ResponseHandlerInterface handler) {
        put(url("leagues", leagueId, "teams", teamId), body("admin", 0), handler);
    }

    public static void transferSuperAdmin(long leagueId, long teamId, ResponseHandlerInterface handler) {
        // Changes the league row, not the team row, naming the new team in super_admin_team.
        put(url("leagues", leagueId), body("super_admin_team", teamId), handler);
    }

    public static void updateSecondCoach(long rowId, String email, ResponseHandlerInterface handler) {
        // Addressed by its own row id, with no league in the path.
        put(url("second_coaches", rowId), body("email", email), handler);
    }

    public static void removeSecondCoach(long rowId, ResponseHandlerInterface handler) {
        delete(url("second_coaches", rowId), handler);
    }

    public static void getInviteLinks(long leagueId, ResponseHandlerInterface handler) {
        get(url("leagues", leagueId, "invite_links"), handler);
    }

    public static void createInviteLink(long leagueId, ResponseHandlerInterface handler) {
        post(url("leagues", leagueId, "invite_links"), body(), handler);
    }

    public static void deleteInviteLink(long leagueId, long linkId, ResponseHandlerInterface handler) {
        delete(url("leagues", leagueId, "invite_links", linkId), handler);
    }

    public static void getLeagueBadges(long leagueId, ResponseHandlerInterface handler) {
        get(url("leagues", leagueId, "badges"), handler);
    }

    public static void getLeaguePalmares(long leagueId, ResponseHandlerInterface handler) {
        get(url("leagues", leagueId, "palmares"), handler);
    }

    public static void deleteLeaguePalmares(long leagueId, int trophyId, ResponseHandlerInterface handler) {
        delete(url("leagues", leagueId, "palmares", trophyId), handler);
    }

    public static void updateLeaguePalmares(long leagueId, Long teamId, String competitionName, int season, int position, String customTeamName, ResponseHandlerInterface handler) {
        post(url("leagues", leagueId, "palmares"), body("team", teamId, "competition", competitionName, "season", season, "position", position, "team_name", customTeamName), handler);
    }

    public static void getPenalties(long leagueId, ResponseHandlerInterface handler) {
        get(url("leagues", leagueId, "penalties"), handler);
    }

    public static void deletePenalty(long leagueId, Long penaltyId, ResponseHandlerInterface handler) {
        delete(url("leagues", leagueId, "penalties", penaltyId), handler);
    }

    public static void updateTeamPenalty(long leagueId, long teamId, long competitionId, float points, String reason, ResponseHandlerInterface handler) {
        // Points are a float, so fractional penalties such as 0.5 are sent as they are.
        post(url("leagues", leagueId, "penalties"), body("team", teamId, "competition", competitionId, "points", points, "reason", reason), handler);
    }

    public static void updateTeamBudgets(long leagueId, String[] teamIds, String[] budgets, ResponseHandlerInterface handler) {
        // Built by hand as {teamId: budget}, both as strings.
        JSONObject json = new JSONObject();
        try {
            // The loop stops at the shorter array, so ["4","7"] with ["100"] sends only
            // {"4":"100"}.
            for (int i = 0; i < teamIds.length && i < budgets.length; i++) json.put(teamIds[i], budgets[i]);
        } catch (JSONException ignored) {
        }
        put(url("leagues", leagueId, "budgets"), json, handler);
    }

    public static void getLeagueCustomRoles(long leagueId, ResponseHandlerInterface handler) {
        get(url("leagues", leagueId, "custom_roles"), handler);
    }

    public static void getCustomRoles(long leagueId, ResponseHandlerInterface handler) {
        // Same request as getLeagueCustomRoles.
        getLeagueCustomRoles(leagueId, handler);
    }

    public static void setPlayerCustomRole(long leagueId, String player, String role, ResponseHandlerInterface handler) {
        // The player name is the JSON key and the role its value, e.g. {"PLAYER":"ROLE"}.
        put(url("leagues", leagueId, "custom_roles"), body(player, role), handler);
    }

    public static void setCustomRole(long leagueId, String player, String role, ResponseHandlerInterface handler) {
        // Same request as setPlayerCustomRole.
        setPlayerCustomRole(leagueId, player, role, handler);
    }

    public static void resetPlayerCustomRole(long leagueId, String player, ResponseHandlerInterface handler) {
        // The player name becomes a path segment, so spaces or slashes in it are percent-encoded.
        delete(url("leagues", leagueId, "custom_roles", player), handler);
    }

    public static void resetCustomRole(long leagueId, String player, ResponseHandlerInterface handler) {
        // Same request as resetPlayerCustomRole.
        resetPlayerCustomRole(leagueId, player, handler);
    }

    public static void getLeaguePlayers(long leagueId, ResponseHandlerInterface handler) {
        get(url("leagues", leagueId, "players"), handler);
    }

    public static void getTeamsPlayers(long leagueId, ResponseHandlerInterface handler) {
        get(url("leagues", leagueId, "teams_players"), handler);
    }

    /**
     * Same address as getTeamsPlayers.
     */
    public static void getWhoHasThePlayer(long leagueId, ResponseHandlerInterface handler) {
        get(url("leagues", leagueId, "teams_players"), handler);
    }

    public static void getTeamsTrends(long leagueId, ResponseHandlerInterface handler) {
        get(url("leagues", leagueId, "trends"), handler);
    }

    /**
     * Every argument is primitive, so all seven parameters are always sent; the booleans go as
     * "true" or "false".
     */
    public static void getRankings(long leagueId, long roundId, int minPoints, int maxPoints, int page, boolean live, boolean fantaSfiga, boolean yearly, ResponseHandlerInterface handler) {
        get(url("leagues", leagueId, "rankings"), params("round", roundId, "min_points", minPoints, "max_points", maxPoints, "page", page,
                "live", live, "fantasfiga", fantaSfiga, "yearly", yearly), authToken, handler);
    }

    public static void simulateLive(long leagueId, String type, Long targetId, Long competitionId, Map<String, List<Float>> ratings, ResponseHandlerInterface handler) {
        // ratings, a map of lists, becomes an object of arrays through wrap; a null target or
        // competition is sent as JSON null.
        post(url("leagues", leagueId, "simulations"), body("type", type, "target", targetId, "competition", competitionId, "ratings", ratings), handler);
    }

    /**
     * Here a null target or competition is left out of the query, unlike in the simulation body.
     */
    public static void getLeagueLive(long leagueId, String type, Long targetId, Long competitionId, ResponseHandlerInterface handler) {
        get(url("leagues", leagueId, "live"), params("type", type, "target", targetId, "competition", competitionId), authToken, handler);
    }

    // ---- competitions, fixtures, scores

    public static void getLeagueCompetitions(long leagueId, ResponseHandlerInterface handler) {
        get(url("leagues", leagueId, "competitions"), handler);
    }

    public static void addCompetitionsJson(long leagueId, JSONObject data, ResponseHandlerInterface handler) {
        // The caller's JSONObject is sent as the whole body, unchanged.
        post(url("leagues", leagueId, "competitions"), data, handler);
    }

    public static void saveCompetitionsJson(long leagueId, JSONObject payload, ResponseHandlerInterface handler) {
        // Same address as addCompetitionsJson, but a PUT with the caller's payload.
        put(url("leagues", leagueId, "competitions"), payload, handler);
    }

    public static void leaveCompetition(long leagueId, long competitionId, ResponseHandlerInterface handler) {
        // The competition is removed by its id in the path; no body goes with the DELETE.
        delete(url("leagues", leagueId, "competitions", competitionId), handler);
    }

    public static void getLeagueFixtures(long leagueId, long competitionId, boolean all, ResponseHandlerInterface handler) {
        get(url("leagues", leagueId, "competitions", competitionId, "fixtures"), params("all", all), authToken, handler);
    }

    /** A round's games ({"competition", "competition_round", "games"}), kept where getLeagueFixtures reads them. */
    public static void saveLeagueFixtures(long leagueId, long competitionId, JSONObject json, ResponseHandlerInterface handler) {
        put(url("leagues", leagueId, "competitions", competitionId, "fixtures"), json, handler);
    }

    public static void calculateScores(long leagueId, int day, List<Long> competitions, Map<Long, Map<Long, Float>> bonus, ResponseHandlerInterface handler) {
        // bonus nests two maps with Long keys, which wrap turns into text: {1: {5: x}} goes out as
        // {"1":{"5":x}}.
        post(url("leagues", leagueId, "calculations"), body("day", day, "competitions", competitions, "bonus", bonus), handler);
    }

    /**
     * A GET, so it sends no body even though it starts a calculation.
     */
    public static void autoCalculateScores(long leagueId, ResponseHandlerInterface handler) {
        get(url("leagues", leagueId, "autocalculate"), handler);
    }

    public static void putAutocalculate(long leagueId, JSONObject settings, ResponseHandlerInterface handler) {
        // The settings object is wrapped under "settings", not sent as the whole body.
        put(url("leagues", leagueId, "autocalculate"), body("settings", settings), handler);
    }

    public static void resetDay(long leagueId, int day, ResponseHandlerInterface handler) {
        // The day is a path segment: resetDay(9, 3) deletes leagues/9/days/3.
        delete(url("leagues", leagueId, "days", day), handler);
    }

    public static void changeLineupScore(long leagueId, long teamId, int day, long gradeId, float score, ResponseHandlerInterface handler) {
        // The team id follows "scores" in the path; the grade and the new score go in the body.
        put(url("leagues", leagueId, "days", day, "scores", teamId), body("grade", gradeId, "score", score), handler);
    }

    public static DownloadManager.Request buildDayExportRequest(Long leagueId, int day, String format) {
        // Only builds the request; nothing is sent until the caller hands it to a DownloadManager.
        return download(url("leagues", leagueId, "exports", "day", day), params("format", format));
    }

    public static DownloadManager.Request buildTeamsPlayersExportRequest(Long leagueId, String format) {
        return download(url("leagues", leagueId, "exports", "teams_players"), params("format", format));
    }

    public static DownloadManager.Request buildSeasonExportRequest(Long leagueId, String format) {
        return download(url("leagues", leagueId, "exports", "season"), params("format", format));
    }

    public static DownloadManager.Request buildFreePlayersExportRequest(long leagueId, Long competitionId, String format, String sort) {
        // A null competition or sort is left out of the query.
        return download(url("leagues", leagueId, "exports", "free_players"), params("competition", competitionId, "format", format, "sort", sort));
    }

    public static DownloadManager.Request buildQuotationsExportRequest(String type, String key) {
        // No league in the path; type and key travel as query parameters.
        return download(url("exports", "quotations"), params("type", type, "key", key));
    }

    // ---- lineups

    public static void getLineupsPage(long leagueId, int day, long competitionId, int page, int pageSize, String query, ResponseHandlerInterface handler) {
        get(url("leagues", leagueId, "lineups"), params("day", day, "competition", competitionId, "page", page, "page_size", pageSize, "q", query), authToken, handler);
    }

    public static void getLeagueLineup(long leagueId, long lineupId, ResponseHandlerInterface handler) {
        get(url("leagues", leagueId, "lineups", lineupId), handler);
    }

    /**
     * The day is part of the path, and the competition is a query parameter.
     */
    public static void getTeamLineups(long teamId, int day, long competitionId, ResponseHandlerInterface handler) {
        get(url("teams", teamId, "lineups", day), params("competition", competitionId), authToken, handler);
    }

    public static void loadLineup(long teamId, int day, long competitionId, ResponseHandlerInterface handler) {
        // Same request as getTeamLineups.
        getTeamLineups(teamId, day, competitionId, handler);
    }

    public static void saveLineup(long teamId, int day, String formation, List<Long> competitions, String captain, List<ContentValues> players, ResponseHandlerInterface handler) {
        // The players ContentValues become JSON objects; a null captain is sent as JSON null.
        put(url("teams", teamId, "lineups", day), body("formation", formation, "competitions", competitions, "captain", captain, "players", players), handler);
    }

    public static void saveTeamLineup(long teamId, int day, String formation, List<Long> competitions, String captain, List<ContentValues> players, Boolean notifications, List<JSONObject> swaps, ResponseHandlerInterface handler) {
        // Same address and fields as saveLineup, plus notifications and swaps, each sent as JSON
        // null when null.
        put(url("teams", teamId, "lineups", day), body("formation", formation, "competitions", competitions, "captain", captain, "players", players,
                "notifications", notifications, "swaps", swaps), handler);
    }

    public static void getTeamInfoDetailed(long teamId, boolean publicLineup, boolean full, ResponseHandlerInterface handler) {
        get(url("teams", teamId, "details"), params("public_lineup", publicLineup, "full", full), authToken, handler);
    }

    public static void getLineups(ResponseHandlerInterface handler) {
        get(url("lineups"), handler);
    }

    public static void getProbableLineups(ResponseHandlerInterface handler) {
        get(url("probable_lineups"), handler);
    }

    public static void fetchProbabili(ResponseHandlerInterface handler) {
        // Same request as getProbableLineups.
        getProbableLineups(handler);
    }

    public static void getProbableForm(ResponseHandlerInterface handler) {
        get(url("probable_form"), handler);
    }

    public static void requestTeamPlayers(List<ContentValues> players, List<String> sources, ResponseHandlerInterface handler) {
        // A POST, because the players and sources lists go in the body.
        post(url("players", "lookups"), body("players", players, "sources", sources), handler);
    }

    // ---- teams

    public static void getTeamFullInfo(long teamId, ResponseHandlerInterface handler) {
        get(url("teams", teamId), handler);
    }

    public static void getTeamPlayers(long teamId, ResponseHandlerInterface handler) {
        get(url("teams", teamId, "players"), handler);
    }

    public static void getTeamPlayersInfo(long teamId, ResponseHandlerInterface handler) {
        // Same request as getTeamPlayers.
        getTeamPlayers(teamId, handler);
    }

    public static void saveTeamPlayers(long teamId, List<ContentValues> players, Integer budget, ResponseHandlerInterface handler) {
        // A null budget is sent as JSON null, not left out.
        put(url("teams", teamId, "players"), body("players", players, "budget", budget), handler);
    }

    public static void updatePlayers(long teamId, List<ContentValues> players, Integer budget, ResponseHandlerInterface handler) {
        // Same request as saveTeamPlayers.
        saveTeamPlayers(teamId, players, budget, handler);
    }

    public static void getTeamRewards(long teamId, ResponseHandlerInterface handler) {
        get(url("teams", teamId, "rewards"), handler);
    }

    public static void getLogoMaker(long teamId, ResponseHandlerInterface handler) {
        get(url("teams", teamId, "logo_maker"), handler);
    }

    public static void saveLogoMaker(long teamId, Integer shape, Integer design, Integer icon, String mascot, String color1, String color2, String color3, ResponseHandlerInterface handler) {
        // Under "logo_maker", as getLogoMaker reads it back.
        put(url("teams", teamId, "logo_maker"), body("logo_maker", body("shape", shape, "design", design, "icon", icon, "mascot", mascot,
                "color1", color1, "color2", color2, "color3", color3)), handler);
    }

    public static void updateTeamLogo(long teamId, String logo, ResponseHandlerInterface handler) {
        // Sent to the team's own address, as uploadJersey does.
        put(url("teams", teamId), body("team_logo", logo), handler);
    }

    /** The shirt goes where the team is read back: "shirt", or "away_shirt" for a shirt of type "away". */
    public static void uploadJersey(long teamId, JSONObject shirt, ResponseHandlerInterface handler) {
        // optString gives an empty string when there is no type, so only an exact "away" selects
        // away_shirt.
        put(url("teams", teamId), body("away".equals(shirt.optString("type")) ? "away_shirt" : "shirt", shirt), handler);
    }

    public static void getTeamUploadUrl(long teamId, String kind, ResponseHandlerInterface handler) {
        get(url("teams", teamId, "upload_urls", kind), handler);
    }

    public static void getAllNotifications(long teamId, ResponseHandlerInterface handler) {
        get(url("teams", teamId, "notifications"), handler);
    }

    public static void deleteAllNotifications(long teamId, ResponseHandlerInterface handler) {
        delete(url("teams", teamId, "notifications"), handler);
    }

    public static void deleteNotification(long teamId, String id, String timestamp, ResponseHandlerInterface handler) {
        delete(url("teams", teamId, "notifications", id), handler);
    }

    public static void markAllNotificationsRead(long teamId, ResponseHandlerInterface handler) {
        // A separate address from the single-notification one used by markNotificationRead.
        put(url("teams", teamId, "notifications_read"), body("all", true), handler);
    }

    public static void markNotificationRead(long teamId, String id, ResponseHandlerInterface handler) {
        put(url("teams", teamId, "notifications", id), body("read", true), handler);
    }

    public static void markNotificationUnread(long teamId, String id, String timestamp, ResponseHandlerInterface handler) {
        // Unlike markNotificationRead, the timestamp goes in the body along with read false.
        put(url("teams", teamId, "notifications", id), body("read", false, "timestamp", timestamp), handler);
    }

    // ---- market: transfers, bids, exchanges, free players

    public static void getLeagueTransfers(long leagueId, ResponseHandlerInterface handler) {
        get(url("leagues", leagueId, "transfers"), handler);
    }

    public static void getBids(long leagueId, ResponseHandlerInterface handler) {
        get(url("leagues", leagueId, "bids"), handler);
    }

    public static void bidPlayer(long leagueId, String player, long teamId, int amount, ResponseHandlerInterface handler) {
        // The player is sent by name and the team by id.
        post(url("leagues", leagueId, "bids"), body("player", player, "team", teamId, "amount", amount), handler);
    }

    /** An envelope from teamId in the bid session bidId. */
    public static void saveBid(long leagueId, long teamId, long bidId, int amount, ResponseHandlerInterface handler) {
        post(url("leagues", leagueId, "bids", bidId, "offers"), body("team", teamId, "amount", amount), handler);
    }

    public static void deleteBid(long leagueId, long bidId, long offerId, ResponseHandlerInterface handler) {
        // Both the bid session and the offer are path segments.
        delete(url("leagues", leagueId, "bids", bidId, "offers", offerId), handler);
    }

    public static void withdrawBid(long leagueId, long bidId, ResponseHandlerInterface handler) {
        delete(url("leagues", leagueId, "bids", bidId), handler);
    }

    public static void assignBidSession(long leagueId, long bidId, String role, ResponseHandlerInterface handler) {
        // Same address as withdrawBid, but a PUT that sets the role.
        put(url("leagues", leagueId, "bids", bidId), body("role", role), handler);
    }

    public static void placeTransferBid(long teamId, String player, int amount, ResponseHandlerInterface handler) {
        post(url("teams", teamId, "transfers"), body("player", player, "amount", amount), handler);
    }

    public static void deleteTransferBid(long teamId, long transferId, ResponseHandlerInterface handler) {
        delete(url("teams", teamId, "transfers", transferId), handler);
    }

    public static void assignPlayerBid(long teamId, long transferId, String role, ResponseHandlerInterface handler) {
        // The team-level counterpart of assignBidSession, addressed by team and transfer.
        put(url("teams", teamId, "transfers", transferId), body("role", role), handler);
    }

    public static void freeTeamPlayer(long teamId, String player, ResponseHandlerInterface handler) {
        // The player name becomes a path segment and is percent-encoded.
        delete(url("teams", teamId, "players", player), handler);
    }

    public static void getFreePlayers(long leagueId, Long competitionId, ResponseHandlerInterface handler) {
        get(url("leagues", leagueId, "free_players"), params("competition", competitionId), authToken, handler);
    }

    public static void getFreePlayersSimple(long leagueId, ResponseHandlerInterface handler) {
        get(url("leagues", leagueId, "free_players"), handler);
    }

    public static void getExchanges(long leagueId, ResponseHandlerInterface handler) {
        get(url("leagues", leagueId, "exchanges"), handler);
    }

    public static void getTeamExchanges(long teamId, ResponseHandlerInterface handler) {
        get(url("teams", teamId, "exchanges"), handler);
    }

    public static void createExchange(long teamId, Long otherTeamId, List<String> offer, List<String> receive, int cash, int expirationMinutes, String message, ResponseHandlerInterface handler) {
        // A null otherTeamId is sent as JSON null under to_team; the offer and receive lists
        // become arrays.
        post(url("teams", teamId, "exchanges"), body("to_team", otherTeamId, "offer", offer, "receive", receive, "cash", cash,
                "expiration_minutes", expirationMinutes, "message", message), handler);
    }

    /** The receiving team accepts ("a") or refuses ("r") a proposal. */
    public static void answerExchange(long teamId, long exchangeId, String answer, ResponseHandlerInterface handler) {
        put(url("teams", teamId, "exchanges", exchangeId), body("answer", answer), handler);
    }

    public static void deleteExchange(long teamId, long exchangeId, ResponseHandlerInterface handler) {
        delete(url("teams", teamId, "exchanges", exchangeId), handler);
    }

    public static void getFreeTransfersLimits(long leagueId, ResponseHandlerInterface handler) {
        get(url("leagues", leagueId, "free_transfers_limits"), handler);
    }

    public static void saveFreeTransfersLimit(long leagueId, String startDate, String endDate, int maxOps, ResponseHandlerInterface handler) {
        // Dates are sent as the caller's strings, unchanged.
        post(url("leagues", leagueId, "free_transfers_limits"), body("start", startDate, "end", endDate, "ops_max", maxOps), handler);
    }

    public static void deleteFreeTransfersLimit(long leagueId, long limitId, ResponseHandlerInterface handler) {
        delete(url("leagues", leagueId, "free_transfers_limits", limitId), handler);
    }

    public static void getTeamFreeTransfers(long teamId, ResponseHandlerInterface handler) {
        get(url("teams", teamId, "free_transfers"), handler);
    }

    public static void updateFreeTransfers(long teamId, List<String> buys, List<String> sells, ResponseHandlerInterface handler) {
        // Both lists are sent, and a null list goes as JSON null.
        post(url("teams", teamId, "free_transfers"), body("buys", buys, "sells", sells), handler);
    }

    public static void getTransfers(ResponseHandlerInterface handler) {
        get(url("transfers"), handler);
    }

    // ---- players, stats, guide

    public static void getPlayersList(ResponseHandlerInterface handler) {
        get(url("players"), handler);
    }

    public static void getPlayerDetails(String name, ResponseHandlerInterface handler) {
        get(url("players", name), handler);
    }

    public static void getStats(List<String> players, ResponseHandlerInterface handler) {
        get(url("stats"), params("players", android.text.TextUtils.join(",", players)), authToken, handler);
    }

    public static void fetchPlayersStats(List<String> players, ResponseHandlerInterface handler) {
        // Same request as getStats.
        getStats(players, handler);
    }

    public static void getPlayersScores(ResponseHandlerInterface handler) {
        get(url("scores"), handler);
    }

    public static void fetchPlayersScores(ResponseHandlerInterface handler) {
        // Same request as getPlayersScores.
        getPlayersScores(handler);
    }

    public static void comparePlayers(String player1, String player2, ResponseHandlerInterface handler) {
        get(url("players", "compare"), params("player1", player1, "player2", player2), authToken, handler);
    }

    public static void getInjuries(ResponseHandlerInterface handler) {
        get(url("injuries"), handler);
    }

    public static void getAssists(ResponseHandlerInterface handler) {
        get(url("assists"), handler);
    }

    /** The season database the app copies over its own (SeasonDatabase). */
    public static void getLatestDb(ResponseHandlerInterface handler) {
        get(url("files", "season.db"), handler);
    }

    /** The guide's database (GuideDatabase). */
    public static void getGuidaDb(ResponseHandlerInterface handler) {
        get(url("files", "guida.db"), handler);
    }

    // ---- matches and live

    public static void getLiveScores(ResponseHandlerInterface handler) {
        get(url("matches"), handler);
    }

    /** The best eleven of the last round, with its formation. */
    public static void getTop11(ResponseHandlerInterface handler) {
        get(url("top11"), handler);
    }

    /**
     * Home and away are joined with a hyphen before encoding, so "A" and "B" give
     * matches/A-B/commentaries.
     */
    public static void getCommentaries(String home, String away, ResponseHandlerInterface handler) {
        get(url("matches", home + "-" + away, "commentaries"), handler);
    }

    public static void getUserRatingSimple(String home, String away, ResponseHandlerInterface handler) {
        get(url("matches", home + "-" + away, "user_ratings"), handler);
    }

    public static void submitUserRatings(String home, String away, Map<String, Double> votes, ResponseHandlerInterface handler) {
        // The votes map becomes a JSON object under "votes".
        post(url("matches", home + "-" + away, "user_ratings"), body("votes", votes), handler);
    }

    public static void getFixtureHighlights(long fixtureId, ResponseHandlerInterface handler) {
        get(url("fixtures", fixtureId, "highlights"), handler);
    }

    public static void savePrediction(String questionId, Integer optionId, ResponseHandlerInterface handler) {
        // A null optionId is sent as JSON null.
        put(url("predictions", questionId), body("option", optionId), handler);
    }

    // ---- polls (ballottaggi)

    public static void getPolls(ResponseHandlerInterface handler) {
        get(url("polls"), handler);
    }

    public static void deletePoll(long pollId, ResponseHandlerInterface handler) {
        delete(url("polls", pollId), handler);
    }

    public static void getPollDetails(long pollId, ResponseHandlerInterface handler) {
        get(url("polls", pollId, "details"), handler);
    }

    public static void createPoll(String type, String question, boolean boost, boolean premium, int count, String primaryNames, String exchangeNames, ResponseHandlerInterface handler) {
        // The count goes under "choices", and the two name strings go as they are under "players"
        // and "exchanges".
        post(url("polls"), body("type", type, "question", question, "boost", boost, "premium", premium, "choices", count,
                "players", primaryNames, "exchanges", exchangeNames), handler);
    }

    public static void boostPoll(long pollId, ResponseHandlerInterface handler) {
        // Same address as deletePoll, but a PUT with boost set to true.
        put(url("polls", pollId), body("boost", true), handler);
    }

    // ---- news, videos, stories

    public static void getFantanews(ResponseHandlerInterface handler) {
        get(url("news"), handler);
    }

    /** An article's own address, as the news list hands it out; the session token goes only to the API's own address. */
    public static void fetchNewsUrl(String articleUrl, ResponseHandlerInterface handler) {
        get(articleUrl, null, articleUrl.startsWith(baseUrl) ? authToken : null, handler);
    }

    public static void getCategoryNews(int categoryId, ResponseHandlerInterface handler) {
        get(url("news", "categories", categoryId), handler);
    }

    public static void getTeamNews(String team, ResponseHandlerInterface handler) {
        get(url("news", "teams", team), handler);
    }

    public static void searchNews(String query, ResponseHandlerInterface handler) {
        get(url("news", "search"), params("q", query), authToken, handler);
    }

    public static void getNewsPostBySlug(String slug, ResponseHandlerInterface handler) {
        get(url("news", "slugs", slug), handler);
    }

    public static String getNewsPostUrl(int postId) {
        // Only builds the address; no request is made.
        return url("news", "posts", postId);
    }

    /**
     * A GET with the ids as a query, not a write, unlike likeVideoById below.
     */
    public static void likeVideo(String ids, ResponseHandlerInterface handler) {
        get(url("videos", "likes"), params("ids", ids), authToken, handler);
    }

    public static void likeVideoById(String id, ResponseHandlerInterface handler) {
        post(url("videos", id, "likes"), body(), handler);
    }

    public static void getVideoViews(String userId, String ids, ResponseHandlerInterface handler) {
        get(url("videos", "views"), params("user", userId, "ids", ids), authToken, handler);
    }

    public static void getStickersCatalog(ResponseHandlerInterface handler) {
        get(url("stickers"), handler);
    }

    public static void getLeagueStoriesPage(long leagueId, int lastId, ResponseHandlerInterface handler) {
        get(url("leagues", leagueId, "stories"), params("after", lastId), authToken, handler);
    }

    public static void deleteLeagueStory(long leagueId, int storyId, ResponseHandlerInterface handler) {
        delete(url("leagues", leagueId, "stories", storyId), handler);
    }

    /** Where to PUT the content and the preview of each story to post, one "upload_data" entry per format. */
    public static void getStoryUploadUrls(long leagueId, JSONArray formats, ResponseHandlerInterface handler) {
        // The formats array is sent under "formats", unchanged.
        post(url("leagues", leagueId, "stories", "upload_urls"), body("formats", formats), handler);
    }

    public static void saveStories(long leagueId, JSONArray contents, ResponseHandlerInterface handler) {
        post(url("leagues", leagueId, "stories"), body("contents", contents), handler);
    }

    public static void reactToStory(long leagueId, boolean on, int storyId, String reaction, ResponseHandlerInterface handler) {
        // The reaction name is the JSON key and on its value, e.g. {"REACTION": true}.
        put(url("leagues", leagueId, "stories", storyId, "reactions"), body(reaction, on), handler);
    }

    public static void reportStory(long leagueId, int storyId, ResponseHandlerInterface handler) {
        post(url("leagues", leagueId, "stories", storyId, "reports"), body(), handler);
    }

    /** A copy of the array (the upload callbacks each keep their own). */
    public static JSONArray copyJsonArray(JSONArray array) {
        try {
            // Parsing the text form gives an independent copy, so editing one array does not touch
            // the other; a parse failure yields an empty array.
            return new JSONArray(array.toString());
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    // ---- collections, special leagues, awards

    public static void getFantacards(String season, ResponseHandlerInterface handler) {
        get(url("fantacards", season), handler);
    }

    public static void getLeagueFantacards(long collectionId, ResponseHandlerInterface handler) {
        get(url("collections", collectionId, "fantacards"), handler);
    }

    public static void getSpecialLeagues(ResponseHandlerInterface handler) {
        get(url("special_leagues"), handler);
    }

    public static void getSpecialLeagueDetails(long leagueId, ResponseHandlerInterface handler) {
        get(url("special_leagues", leagueId), handler);
    }

    public static void signupSpecialLeague(long leagueId, String teamName, ResponseHandlerInterface handler) {
        // Posted under "name", as in joinLeagueByLink.
        post(url("special_leagues", leagueId, "teams"), body("name", teamName), handler);
    }

    public static void getSpecialLeaguePrizes(long leagueId, String day, ResponseHandlerInterface handler) {
        get(url("special_leagues", leagueId, "prizes"), params("day", day), authToken, handler);
    }

    public static void updateSpecialPrizes(long leagueId, String day, long teamId, String rewardId, ResponseHandlerInterface handler) {
        // The reward id is sent as the caller's string.
        post(url("special_leagues", leagueId, "prizes"), body("day", day, "team", teamId, "reward", rewardId), handler);
    }
}
