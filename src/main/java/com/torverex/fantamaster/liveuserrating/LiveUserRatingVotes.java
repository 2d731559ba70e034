/*
 * Holds one live user rating panel parsed from JSON: four voting flags plus two lists of player
 * objects, starting and bench. Each list interleaves home and away players pairwise and pads the
 * shorter side with nulls, so even indices hold home players and odd indices away ones. The
 * constructor reads the flags, builds both lists, then fills default votes; later calls change the
 * same player objects in place, with setVote writing "myvote" and mergeVotes copying vote counts
 * from a results panel. countUnvoted, allVoted and getVotesByPlayer read "myvote" back, and only
 * players with a non-empty "options" array count as needing a vote.
 */
package com.torverex.fantamaster.liveuserrating;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveUserRatingVotes {

    /**
     * These come from the panel's is_voting, voting_closed, has_voted and can_vote keys, each
     * defaulting to false when missing; mergeVotes later sets hasVoted and clears canVote.
     */
    public boolean isVoting = false;
    public boolean votingClosed = false;
    public boolean hasVoted = false;
    public boolean canVote = false;
    /**
     * These lists may hold null padding slots, and every loop over them skips nulls.
     */
    List<JSONObject> startingPlayers = new ArrayList<>();
    List<JSONObject> benchPlayers = new ArrayList<>();

    /**
     * A null or empty panel leaves all flags false and both lists empty. The order matters,
     * because default votes need the flags read and the lists built.
     */
    public LiveUserRatingVotes(JSONObject panel) {
        if (panel != null && panel.length() != 0) {
            try {
                isVoting = panel.optBoolean("is_voting", false);
                votingClosed = panel.optBoolean("voting_closed", false);
                hasVoted = panel.optBoolean("has_voted", false);
                canVote = panel.optBoolean("can_vote", false);
                buildStarting(panel);
                buildBench(panel);
                applyDefaultVotes();
            } catch (Exception ignored) { }
        }
    }

    /**
     * Runs only while voting is open, not closed, and the user has not voted yet. A player with no
     * positive "myvote", a positive "mark" and non-empty options gets myvote = mark; for example,
     * mark 6.5 with no myvote becomes myvote 6.5, which then counts as voted in countUnvoted and
     * allVoted.
     */
    private void applyDefaultVotes() {
        try {
            if (!isVoting || hasVoted || votingClosed) return;
            if (startingPlayers.isEmpty() && benchPlayers.isEmpty()) return;
            for (int i = 0; i < startingPlayers.size(); i++) {
                if (startingPlayers.get(i) == null) continue;
                // An existing positive choice is kept, so defaults never overwrite a vote already
                // made.
                if (startingPlayers.get(i).optDouble("myvote", 0) > 0) continue;
                // A missing or non-numeric mark reads as 0, so only that player is skipped and
                // later players still get a default.
                Double lastMark = startingPlayers.get(i).optDouble("mark", 0);
                JSONArray options = startingPlayers.get(i).optJSONArray("options");
                // Players with no options are left alone, matching countUnvoted, which ignores
                // them too.
                if (lastMark != null && lastMark > 0 && options != null && options.length() > 0) {
                    startingPlayers.get(i).put("myvote", lastMark);
                }
            }
            for (int i = 0; i < benchPlayers.size(); i++) {
                if (benchPlayers.get(i) == null) continue;
                if (benchPlayers.get(i).optDouble("myvote", 0) > 0) continue;
                Double lastMark = benchPlayers.get(i).optDouble("mark", 0);
                JSONArray options = benchPlayers.get(i).optJSONArray("options");
                if (lastMark != null && lastMark > 0 && options != null && options.length() > 0) {
                    benchPlayers.get(i).put("myvote", lastMark);
                }
            }
        } catch (Exception ignored) { }
    }

    /**
     * Builds the same interleaved layout as buildStarting, but from each side's "bench" array.
     */
    private void buildBench(JSONObject panel) {
        try {
            benchPlayers = new ArrayList<>();
            if (panel == null || panel.length() == 0) return;
            List<JSONObject> listHome = new ArrayList<>();
            List<JSONObject> listAway = new ArrayList<>();
            if (!panel.isNull("home") && panel.getJSONObject("home").length() != 0 && !panel.getJSONObject("home").isNull("bench")) {
                JSONArray arHome = panel.getJSONObject("home").getJSONArray("bench");
                for (int i = 0; i < arHome.length(); i++) {
                    listHome.add(arHome.getJSONObject(i));
                }
            }
            if (!panel.isNull("away") && panel.getJSONObject("away").length() != 0 && !panel.getJSONObject("away").isNull("bench")) {
                JSONArray arAway = panel.getJSONObject("away").getJSONArray("bench");
                for (int i = 0; i < arAway.length(); i++) {
                    listAway.add(arAway.getJSONObject(i));
                }
            }
            if (listHome.isEmpty() && listAway.isEmpty()) {
                return;
            }
            // Make sure both home and away have the same number of players
            if (listHome.size() > listAway.size()) {
                int diff = listHome.size() - listAway.size();
                for (int i = 0; i < diff; i++) {
                    listAway.add(null);
                }
            } else if (listAway.size() > listHome.size()) {
                int diff = listAway.size() - listHome.size();
                for (int i = 0; i < diff; i++) {
                    listHome.add(null);
                }
            }
            for (int i = 0; i < listHome.size(); i++) {
                benchPlayers.add(listHome.get(i));
                benchPlayers.add(listAway.get(i));
            }
            // Force number of bench players to be a multiple of 2
            if (benchPlayers.size() % 2 != 0) {
                benchPlayers.add(null);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The list is replaced first, and players are only added in the final loop. A "home" or "away"
     * value that is not an object throws here, so the whole list stays empty even if the other
     * side is valid.
     */
    private void buildStarting(JSONObject panel) {
        try {
            startingPlayers = new ArrayList<>();
            if (panel == null || panel.length() == 0) return;
            List<JSONObject> listHome = new ArrayList<>();
            List<JSONObject> listAway = new ArrayList<>();
            // isNull is true both for a missing key and for JSON null, so either case leaves that
            // side empty.
            if (!panel.isNull("home") && panel.getJSONObject("home").length() != 0 && !panel.getJSONObject("home").isNull("starting")) {
                JSONArray arHome = panel.getJSONObject("home").getJSONArray("starting");
                for (int i = 0; i < arHome.length(); i++) {
                    listHome.add(arHome.getJSONObject(i));
                }
            }
            if (!panel.isNull("away") && panel.getJSONObject("away").length() != 0 && !panel.getJSONObject("away").isNull("starting")) {
                JSONArray arAway = panel.getJSONObject("away").getJSONArray("starting");
                for (int i = 0; i < arAway.length(); i++) {
                    listAway.add(arAway.getJSONObject(i));
                }
            }
            if (listHome.isEmpty() && listAway.isEmpty()) {
                return;
            }
            // Make sure both home and away have the same number of players
            if (listHome.size() > listAway.size()) {
                int diff = listHome.size() - listAway.size();
                for (int i = 0; i < diff; i++) {
                    listAway.add(null);
                }
            } else if (listAway.size() > listHome.size()) {
                int diff = listAway.size() - listHome.size();
                for (int i = 0; i < diff; i++) {
                    listHome.add(null);
                }
            }
            // Home player i is followed directly by away player i.
            for (int i = 0; i < listHome.size(); i++) {
                startingPlayers.add(listHome.get(i));
                startingPlayers.add(listAway.get(i));
            }
            // Force number of starting players to be a multiple of 2
            if (startingPlayers.size() % 2 != 0) {
                startingPlayers.add(null);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Includes padding nulls, so it gives the number of slots rather than the number of players.
     */
    public int getBenchSize() {
        return benchPlayers.size();
    }

    /**
     * Counts players with a non-empty options array whose "myvote" is missing, non-numeric or
     * zero, since optDouble falls back to 0 in those cases. Nulls and players without options are
     * skipped, using the same test as allVoted. An exception stops counting and returns the tally
     * so far.
     */
    public int countUnvoted() {
        int result = 0;
        try {
            if (startingPlayers.isEmpty() && benchPlayers.isEmpty()) return result;
            for (JSONObject player: startingPlayers) {
                if (player == null || player.length() == 0 || player.isNull("options")) continue;
                JSONArray options = player.getJSONArray("options");
                if (options == null || options.length() == 0) continue;
                Double myVote = player.optDouble("myvote", 0);
                if (myVote == null || myVote == 0) result++;
            }
            for (JSONObject player: benchPlayers) {
                if (player == null || player.length() == 0 || player.isNull("options")) continue;
                JSONArray options = player.getJSONArray("options");
                if (options == null || options.length() == 0) continue;
                Double myVote = player.optDouble("myvote", 0);
                if (myVote == null || myVote == 0) result++;
            }
        } catch (Exception e) {
        }
        return result;
    }

    public int getStartingSize() {
        return startingPlayers.size();
    }

    /**
     * Maps each player's "player" name to "myvote" across both lists, skipping nulls and players
     * without a vote; unlike countUnvoted, options are not checked. Starting players go in first,
     * so a bench player with the same name overwrites them. A non-numeric myvote throws and
     * returns the map built so far.
     */
    public HashMap<String, Double> getVotesByPlayer() {
        HashMap<String, Double> result = new HashMap<>();
        try {
            if (startingPlayers.isEmpty() && benchPlayers.isEmpty()) return result;
            for (JSONObject player: startingPlayers) {
                if (player == null || player.length() == 0 || player.isNull("player") || player.isNull("myvote")) continue;
                result.put(player.getString("player"), player.getDouble("myvote"));
            }
            for (JSONObject player: benchPlayers) {
                if (player == null || player.length() == 0 || player.isNull("player") || player.isNull("myvote")) continue;
                result.put(player.getString("player"), player.getDouble("myvote"));
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns false when both lists are empty or at the first player countUnvoted would count.
     * Lists holding only nulls or players without options give true, and any exception gives
     * false.
     */
    public boolean allVoted() {
        try {
            if (startingPlayers.isEmpty() && benchPlayers.isEmpty()) return false;
            for (JSONObject player: startingPlayers) {
                if (player == null || player.length() == 0 || player.isNull("options")) continue;
                JSONArray options = player.getJSONArray("options");
                if (options == null || options.length() == 0) continue;
                Double myVote = player.optDouble("myvote", 0);
                if (myVote == null || myVote == 0) return false;
            }
            for (JSONObject player: benchPlayers) {
                if (player == null || player.length() == 0 || player.isNull("options")) continue;
                JSONArray options = player.getJSONArray("options");
                if (options == null || options.length() == 0) continue;
                Double myVote = player.optDouble("myvote", 0);
                if (myVote == null || myVote == 0) return false;
            }
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Finds the first player whose name matches case-insensitively, checking the starting list
     * before the bench, and writes mark as "myvote"; an unknown name changes nothing. A null mark
     * removes "myvote" in org.json, so that player counts as unvoted again.
     */
    public void setVote(String player, Double mark) {
        try {
            if (player == null || player.isEmpty()) return;
            if (startingPlayers.isEmpty() && benchPlayers.isEmpty()) return;
            for (int i = 0; i < startingPlayers.size(); i++) {
                if (startingPlayers.get(i) == null) continue;
                if (startingPlayers.get(i).optString("player", "").equalsIgnoreCase(player)) {
                    startingPlayers.get(i).put("myvote", mark);
                    return;
                }
            }
            for (int i = 0; i < benchPlayers.size(); i++) {
                if (benchPlayers.get(i) == null) continue;
                if (benchPlayers.get(i).optString("player", "").equalsIgnoreCase(player)) {
                    benchPlayers.get(i).put("myvote", mark);
                    return;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Applies a results panel keyed by exact player name, each entry holding an optional total
     * "votes" and an "options" array of marks with vote counts. The flags change first, so even an
     * empty panel marks the user as having voted and unable to vote again.
     */
    public void mergeVotes(JSONObject panel) {
        try {
            canVote = false;
            hasVoted = true;
            if (panel == null || panel.length() == 0) return;
            if (startingPlayers.isEmpty() && benchPlayers.isEmpty()) return;
            for (int i = 0; i < startingPlayers.size(); i++) {
                if (startingPlayers.get(i) == null || startingPlayers.get(i).length() == 0) continue;
                String player = startingPlayers.get(i).optString("player", "");
                if (player == null || player.length() == 0 || panel.isNull(player)) continue;
                JSONObject votes = panel.getJSONObject(player);
                if (votes == null || votes.length() == 0) continue;
                // optInt falls back to 0 when the total is not numeric.
                if (!votes.isNull("votes")) startingPlayers.get(i).put("votes", votes.optInt("votes", 0));
                if (!votes.isNull("options")) {
                    JSONArray votesOptions = votes.getJSONArray("options");
                    // This continue moves on to the next player, not the next option.
                    if (votesOptions.length() == 0 || startingPlayers.get(i).isNull("options")) continue;
                    JSONArray playerOptions = startingPlayers.get(i).getJSONArray("options");
                    if (playerOptions.length() == 0) continue;
                    // Each player option takes the vote count of the first result option with an
                    // exactly equal mark. For example, options 6.0 and 6.5 against results [{mark
                    // 6.5, votes 12}] give the 6.5 option 12 votes and leave 6.0 untouched.
                    for (int j = 0; j < playerOptions.length(); j++) {
                        if (playerOptions.getJSONObject(j).isNull("mark")) continue;
                        double pMark = playerOptions.getJSONObject(j).getDouble("mark");
                        for (int k = 0; k < votesOptions.length(); k++) {
                            if (votesOptions.getJSONObject(k).isNull("mark")) continue;
                            if (pMark == votesOptions.getJSONObject(k).getDouble("mark")) {
                                if (!votesOptions.getJSONObject(k).isNull("votes")) playerOptions.getJSONObject(j).put("votes", votesOptions.getJSONObject(k).getInt("votes"));
                                break;
                            }
                        }
                        // Puts back the same array that was changed in place above, once per
                        // option.
                        startingPlayers.get(i).put("options", playerOptions);
                    }
                }
            }
            // Bench players go through the same steps. A JSON type mismatch anywhere ends the
            // whole merge, and updates already made to earlier players remain.
            for (int i = 0; i < benchPlayers.size(); i++) {
                if (benchPlayers.get(i) == null || benchPlayers.get(i).length() == 0) continue;
                String player = benchPlayers.get(i).optString("player", "");
                if (player == null || player.length() == 0 || panel.isNull(player)) continue;
                JSONObject votes = panel.getJSONObject(player);
                if (votes == null || votes.length() == 0) continue;
                if (!votes.isNull("votes")) benchPlayers.get(i).put("votes", votes.optInt("votes", 0));
                if (!votes.isNull("options")) {
                    JSONArray votesOptions = votes.getJSONArray("options");
                    if (votesOptions.length() == 0 || benchPlayers.get(i).isNull("options")) continue;
                    JSONArray playerOptions = benchPlayers.get(i).getJSONArray("options");
                    if (playerOptions.length() == 0) continue;
                    for (int j = 0; j < playerOptions.length(); j++) {
                        if (playerOptions.getJSONObject(j).isNull("mark")) continue;
                        double pMark = playerOptions.getJSONObject(j).getDouble("mark");
                        for (int k = 0; k < votesOptions.length(); k++) {
                            if (votesOptions.getJSONObject(k).isNull("mark")) continue;
                            if (pMark == votesOptions.getJSONObject(k).getDouble("mark")) {
                                if (!votesOptions.getJSONObject(k).isNull("votes")) playerOptions.getJSONObject(j).put("votes", votesOptions.getJSONObject(k).getInt("votes"));
                                break;
                            }
                        }
                        benchPlayers.get(i).put("options", playerOptions);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

}
