/*
 * Holds the player choices of a poll being built as lists of JSONObjects, where empty objects
 * stand for unfilled slots, plus a title and, for formazione, a count. The constructor seeds these
 * placeholders. The count helpers skip empty objects, and validation, name joining and duplicate
 * lookups by "id" work either through those helpers or through their own loops. isComplete and
 * getRequiredSize compare raw list sizes with placeholders included, while isValid and the name
 * getters look only at filled entries.
 */
package com.torverex.fantamaster.ballottaggi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BallottaggioSelection {

    /**
     * Overwritten by the constructor; this value matters only until then.
     */
    public BallottaggioType type = BallottaggioType.asta ;
    public String title = null ;

    // Count players available on formation ballottaggio
    public int count = 1 ;

    // Selected players
    List<JSONObject> players = null ;
    /**
     * Second side of an exchange poll. It is seeded only for scambi, though the list always
     * exists.
     */
    List<JSONObject> exchangePlayers = null ;

    /**
     * Seeds placeholders: scambi starts with one empty primary entry and one empty exchange entry,
     * and every other type starts with two empty primary entries and no exchange entry.
     */
    public BallottaggioSelection(BallottaggioType type) {

        this.type = type ;
        this.title = null ;

        this.count = 1 ;

        this.players = new ArrayList<JSONObject>() ;
        this.exchangePlayers = new ArrayList<JSONObject>() ;

        this.players.add(new JSONObject());

        if(type == BallottaggioType.scambi) {

            this.exchangePlayers.add(new JSONObject());

        }
        else this.players.add(new JSONObject());

    }

    // Count non-empty primary players
    private int countPrimary() {

        int count = 0 ;

        if(players != null && !players.isEmpty()) {

            for(JSONObject player:players) {

                if(player.length() > 0) {

                    ++count ;

                }

            }

        }

        return count ;

    }

    // Count non-empty exchange players
    private int countExchange() {

        int count = 0 ;

        if(exchangePlayers != null && !exchangePlayers.isEmpty()) {

            for(JSONObject player:exchangePlayers) {

                if(player.length() > 0) {

                    ++count ;

                }

            }

        }

        return count ;

    }

    /**
     * Applies only to formazione. It caps count at the last filled index, e.g. three filled
     * players cap count at 2; with one filled player or none, count is 1.
     */
    public void clampCount() {

        if(type != BallottaggioType.formazione) {

            return ;

        }

        // Number of filled players minus one, not a list position.
        int lastIndex = getLastIndex() ;

        // When lastIndex is positive, a count of zero or less is kept as is, and isValid then
        // rejects it for formazione.
        if(lastIndex == 0) {

            count = 1;

        }
        else if(count > lastIndex) {

            count = lastIndex ;

        }

    }

    /**
     * Counts filled players only, so 4 filled gives 3, while 0 or 1 filled gives 0. clampCount
     * treats 0 as the one-or-none case.
     */
    public int getLastIndex() {

        int size = countPrimary();

        if(size == 0) {

            return 0 ;

        }

        return size - 1 ;

    }

    // Number of players to ask for a choice
    public int getChoiceCount() {

        // Scambi asks for one choice; every other type asks for two.
        if (type == BallottaggioType.scambi) {

            return 1 ;

        }

        return 2 ;

    }

    /**
     * Joins the non-empty names of filled players with "|"; for example, "A", an empty slot and
     * "B" give "A|B". Returns "" when nothing is filled.
     */
    public String getPrimaryNames() {

        String names = "" ;

        try {

            if(players == null || players.isEmpty()) {

                return "" ;

            }

            for(int i = 0; i < players.size(); i++) {

                JSONObject player = players.get(i) ;

                if(player.length() > 0) {

                    String name = player.optString("name", "") ;

                    if(!name.isEmpty()) {

                        if(!names.isEmpty()) {

                            names += "|" ;

                        }

                        names += name ;

                    }

                }

            }

        }
        catch (Exception ignored) {}

        return names ;

    }

    public String getExchangeNames() {

        // Unlike getPrimaryNames, returns null for a null or empty list, but "" when the list
        // holds only placeholders or nameless players.
        String names = null ;

        try {

            if(exchangePlayers == null || exchangePlayers.isEmpty()) {

                return null ;

            }

            names = "" ;

            for(int i = 0; i < exchangePlayers.size(); i++) {

                JSONObject player = exchangePlayers.get(i) ;

                if(player.length() > 0) {

                    String name = player.optString("name", "") ;

                    if(!name.isEmpty()) {

                        if(!names.isEmpty()) {

                            names += "|" ;

                        }

                        names += name ;

                    }

                }

            }

        }
        catch (Exception ignored) {}

        return names ;

    }

    /**
     * Compares list sizes, placeholders included, against getRequiredSize: formazione needs
     * exactly 5 entries, scambi 8 across both lists, and asta 2. Any other type gives false.
     */
    public boolean isComplete() {

        int requiredCount = getRequiredSize();

        if(type ==  BallottaggioType.formazione) {

            return (players.size() == requiredCount) ;

        }
        else if(type == BallottaggioType.scambi) {

            return (players.size() + exchangePlayers.size() == requiredCount) ;

        }
        else if(type == BallottaggioType.asta) {

            return (players.size() == requiredCount) ;

        }

        return false ;

    }

    public boolean containsPlayer(JSONObject player) {

        try {

            // A player without a positive "id" is never matched, so empty placeholders and id-less
            // players count as absent.
            if (player == null || player.length() == 0 || player.isNull("id")) {

                return false;

            }

            // An empty primary list returns false before the exchange players are looked at.
            if (players == null || players.isEmpty()) {

                return false;

            }

            long id = player.optLong("id", -1);
            if(id <= 0) {

                return false ;

            }

            // Players case

            for (JSONObject p : players) {

                if (p.length() == 0) {

                    continue;

                }
                if (p.optLong("id", -1) == id) {

                    return true;

                }

            }

            // Exchange players are searched only for scambi selections.
            if (type != BallottaggioType.scambi) {

                return false ;

            }

            // Exchange case

            if (exchangePlayers == null || exchangePlayers.isEmpty()) {

                return false;

            }

            for (JSONObject p : exchangePlayers) {

                if (p.length() == 0) {

                    continue;

                }
                if (p.optLong("id", -1) == id) {

                    return true;

                }

            }

        }
        catch (Exception ignored) {}

        return false;

    }

    /**
     * Uses the same id match as containsPlayer but limited to the primary list, for any type.
     */
    public boolean containsPrimary(JSONObject player) {

        try {

            if (player == null || player.length() == 0 || player.isNull("id")) {

                return false;

            }

            if (players == null || players.isEmpty()) {

                return false;

            }

            long id = player.optLong("id", -1);
            if(id <= 0) {

                return false ;

            }

            for (JSONObject p : players) {

                if (p.length() == 0) {

                    continue;

                }
                if (p.optLong("id", -1) == id) {

                    return true;

                }

            }

        }
        catch (Exception ignored) {}

        return false;

    }

    /**
     * Searches only the exchange players, whatever the type.
     */
    public boolean containsExchange(JSONObject player) {

        try {

            if (player == null || player.length() == 0 || player.isNull("id")) {

                return false;

            }

            if (exchangePlayers == null || exchangePlayers.isEmpty()) {

                return false;

            }

            long id = player.optLong("id", -1);
            if(id <= 0) {

                return false ;

            }

            for (JSONObject p : exchangePlayers) {

                if (p.length() == 0) {

                    continue;

                }
                if (p.optLong("id", -1) == id) {

                    return true;

                }

            }

        }
        catch (Exception ignored) {}

        return false;

    }

    // Very basic validation
    public boolean isValid() {

        // A title is required for every type. A type outside the three checked below passes with
        // only a title.
        if(title == null || title.isEmpty()) {

            return false ;

        }

        if(type == BallottaggioType.formazione && count <= 0) {

            return false;

        }

        if(type == BallottaggioType.formazione) {

            if(countPrimary() < 2) {

                return false;

            }

        }
        else if(type == BallottaggioType.scambi){

            // Scambi needs at least one filled player on each side.
            if(countPrimary() == 0) {

                return false ;

            }

            if(countExchange() == 0) {

                return false;

            }

            if(countPrimary() + countExchange() < 2) {

                return false;

            }

        }
        else if(type == BallottaggioType.asta) {

            if(countPrimary() < 2) {

                return false;

            }

        }

        return true;

    }

    /**
     * Target list sizes read by isComplete; returns 0 for any type outside the three handled here.
     */
    public int getRequiredSize() {

        if(type == BallottaggioType.formazione) {

            return 5;

        }
        else if(type == BallottaggioType.scambi) {

            return 8;

        }
        else if(type == BallottaggioType.asta) {

            return 2;

        }

        return 0 ;

    }

}
