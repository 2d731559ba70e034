/*
 * Stores and queries data in three SQLite stores reached through singletons: FantaDbProvider holds
 * the user's teams, option rows, rosters and per-day lineups; SeasonDatabase.getInstance(season)
 * holds a season's players, games and per-source marks tables; GuideDatabase holds richer player
 * profile columns. Each write runs in one transaction and, when a statement reports -1, ends it
 * without marking success so everything rolls back, returning -1, or else returns 1 or a new row
 * id. Reads turn cursors into ContentValues rows through cursorToRowList or cursorToRow, and
 * several views then key those rows by player name. Marks tables are named by appending a source
 * string such as "gazzetta" or "corriere", many readers pass a fixed season number rather than a
 * parameter, and getLastDay feeds the day windows of the recent-only and top-performer queries. A
 * fair lock is offered for callers to bracket their work; no method here takes it.
 */
package com.torverex.fantamaster;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.guide.GuideDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Static queries and updates for teams, lineups, players and marks.
 */
public abstract class TeamRepository {

    /**
     * Fair ReentrantLock: waiting threads are granted the lock roughly in the order they asked.
     * Only acquireLock and releaseLock touch it.
     */
    private static final Lock dbLock = new ReentrantLock(true);


    /**
     * Blocks until the calling thread holds the lock; the same thread may acquire it again and
     * must then release it once per acquire.
     */
    public static void acquireLock() {
        dbLock.lock();
    }

    /**
     * Must be called by the thread that holds the lock, otherwise ReentrantLock throws
     * IllegalMonitorStateException. Pairing it with acquireLock in a finally block keeps an
     * exception from leaving other threads waiting forever.
     */
    public static void releaseLock() {
        dbLock.unlock();
    }

    /* ------------------------------------------------------------------ */
    /*  SQL helpers                                                        */
    /* ------------------------------------------------------------------ */

    private static List<ContentValues> cursorToRowList(Cursor cursor) {
        // Returns null only for a null cursor; a cursor with no rows gives an empty list. Each row
        // is copied into its own ContentValues keyed by column name, so when a join yields two
        // columns with the same name, the later one overwrites the earlier. On any exception while
        // reading, the rows already copied are dropped and an empty list comes back.
        if (cursor == null) return null;
        try {
            List<ContentValues> rows = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    ContentValues map = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, map);
                    rows.add(map);
                } while (cursor.moveToNext());
            }
            // Closed here on the normal path, so callers must not read the cursor again after
            // handing it over.
            cursor.close();
            return rows;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Copies only the first row. Returns null when the cursor is null, has no rows, or reading
     * throws.
     */
    private static ContentValues cursorToRow(Cursor cursor) {
        try {
            if (cursor != null && cursor.moveToFirst()) {
                ContentValues map = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, map);
                cursor.close();
                return map;
            }
            if (cursor != null) cursor.close();
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /* ================================================================== */
    /*  Teams                                                             */
    /* ================================================================== */

    public static int insertTeam(ContentValues data) {
        // Writes the teams row and then one team_options row per option key in one transaction, so
        // a team is never stored without its options. Returns the new team id, or -1 after rolling
        // everything back.
        Date now = new Date();
        // The pattern gives year-month-day and 24-hour time to the second, which sorts correctly
        // as text; it uses the device's default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        FantaDbProvider db = FantaDbProvider.getInstance();
        SQLiteDatabase database = db.getWritableDatabase();
        database.beginTransaction();

        // Input keys differ from column names: logo feeds emblemtype, color1 and color2 feed the
        // two emblem color columns. getAsInteger gives null when logo is absent or not numeric,
        // and that null is stored.
        ContentValues cv = new ContentValues();
        cv.put("name", data.getAsString("name"));
        cv.put("emblemtype", data.getAsInteger("logo"));
        cv.put("emblemprimarycolor", data.getAsString("color1"));
        cv.put("emblemsecondarycolor", data.getAsString("color2"));
        cv.put("date", simpleDateFormat.format(now));

        // insert returns the new rowid as a long; it is narrowed to int and used as the team id in
        // every option, roster and lineup row.
        int teamId = (int)database.insert("teams", null, cv);
        // Ending the transaction without setTransactionSuccessful rolls it back, so no part of the
        // team is kept.
        if (teamId == -1) {
            database.endTransaction();
            Log.e("DBUtils", "Error saving team 1");
            return -1;
        }

        // Scoring and rule keys read from the same ContentValues as the team fields; each becomes
        // a separate (team, option, value) row rather than a column.
        String[] options = {"gol", "assist", "rcard", "ycard", "owngoal", "nogoal", "penalty", "mpenalty", "spenalty",
                "gotgoal", "wingoal", "drawgoal", "mod_difesa", "mod_attacco", "length_bench", "keep_formation", "number_replacements",
                "playmaker", "mod334", "mod424", "mod361", "sources", "backup_mark", "mod_gazzetta"};

        // Per-role bonus keys: five roles each for goals, assists and penalties.
        String[] role_options = {"golgk", "goldef", "golmid", "golpmk", "golatt",
                "assistgk", "assistdef", "assistmid", "assistpmk", "assistatt",
                "penaltygk", "penaltydef", "penaltymid", "penaltypmk", "penaltyatt"};
        // Both lists joined: 24 general keys followed by 15 role keys, so each team gets 39 option
        // rows.
        String[] all_options = new String[options.length + role_options.length];
        System.arraycopy(options, 0, all_options, 0, options.length);
        System.arraycopy(role_options, 0, all_options, options.length, role_options.length);

        for (String op: all_options) {
            ContentValues optionRow = new ContentValues();
            optionRow.put("team", teamId);
            optionRow.put("option", op);
            // Values are stored as text whatever their type in data; a key missing from data gives
            // null from getAsString, and a row with a null value is still inserted.
            optionRow.put("value", data.getAsString(op));
            long id = database.insert("team_options", null, optionRow);
            if (id == -1) {
                database.endTransaction();
                Log.e("DBUtils", "Error saving team 2");
                return -1;
            }
        }
        // Commit point, reached only after the team row and all 39 option rows were inserted.
        database.setTransactionSuccessful();
        database.endTransaction();

        return teamId;
    }

    /**
     * Removes a team with its options, roster, lineup players and lineups in one transaction.
     * Returns 1 even when no team had that id, because deleting zero rows is not treated as a
     * failure.
     */
    public static int deleteTeam(int teamId) {
        FantaDbProvider db = FantaDbProvider.getInstance();
        SQLiteDatabase database = db.getWritableDatabase();
        database.beginTransaction();
        int result;
        result = database.delete("teams", "id = ?", new String[]{String.valueOf(teamId)});
        if (result == -1) {
            database.endTransaction();
            Log.e("DBUtils", "Error deleting team " + teamId);
            return -1;
        }
        // Options and roster rows can go in any order; the only ordering that matters is the
        // lineup-players step coming before the lineups step.
        result = database.delete("team_options", "team = ?", new String[]{String.valueOf(teamId)});
        if (result == -1) {
            database.endTransaction();
            Log.e("DBUtils", "Error deleting team " + teamId);
            return -1;
        }
        result = database.delete("team_players", "userteam = ?", new String[]{String.valueOf(teamId)});
        if (result == -1) {
            database.endTransaction();
            Log.e("DBUtils", "Error deleting team " + teamId);
            return -1;
        }
        // Must run before the team_lineups rows are deleted: the subquery finds this team's
        // lineups by reading team_lineups, so in the reverse order it would match nothing and
        // leave the players of those lineups behind.
        result = database.delete("team_lineup_players", "lineup in (" + "select id from team_lineups where team = ?)", new String[]{String.valueOf(teamId)});
        if (result == -1) {
            database.endTransaction();
            Log.e("DBUtils", "Error deleting team " + teamId);
            return -1;
        }
        result = database.delete("team_lineups", "team = ?", new String[]{String.valueOf(teamId)});
        if (result == -1) {
            database.endTransaction();
            Log.e("DBUtils", "Error deleting team " + teamId);
            return -1;
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        return 1;
    }

    /**
     * Overwrites the team's name and emblem fields and replaces its whole option set; the stored
     * creation date is not touched. Returns 1 on success and -1 after rolling back.
     */
    public static int updateTeam(int teamId, ContentValues data) {
        FantaDbProvider db = FantaDbProvider.getInstance();
        SQLiteDatabase database = db.getWritableDatabase();
        database.beginTransaction();

        ContentValues cv = new ContentValues();
        cv.put("name", data.getAsString("name"));
        cv.put("emblemtype", data.getAsInteger("logo"));
        cv.put("emblemprimarycolor", data.getAsString("color1"));
        cv.put("emblemsecondarycolor", data.getAsString("color2"));
        // update returns the number of rows changed; an unknown teamId gives 0, which passes the
        // check below, so option rows are still rewritten for that id.
        int result = database.update("teams", cv, "id = ?", new String[]{String.valueOf(teamId)});

        if (result == -1) {
            database.endTransaction();
            Log.e("DBUtils", "Error updating team 1");
            return -1;
        } else {
            // Same 24 + 15 key lists as insertTeam. Both methods must list the same keys, or teams
            // created there and edited here would end up with different option sets.
            String[] options = {"gol", "assist", "rcard", "ycard", "owngoal", "nogoal", "penalty", "mpenalty", "spenalty",
                    "gotgoal", "wingoal", "drawgoal", "mod_difesa", "mod_attacco", "length_bench", "keep_formation", "number_replacements",
                    "playmaker", "mod334", "mod424", "mod361", "sources", "backup_mark", "mod_gazzetta"};

            String[] role_options = {"golgk", "goldef", "golmid", "golpmk", "golatt",
                    "assistgk", "assistdef", "assistmid", "assistpmk", "assistatt",
                    "penaltygk", "penaltydef", "penaltymid", "penaltypmk", "penaltyatt"};
            String[] all_options = new String[options.length + role_options.length];
            System.arraycopy(options, 0, all_options, 0, options.length);
            System.arraycopy(role_options, 0, all_options, options.length, role_options.length);

            // All old option rows are deleted and the 39 keys reinserted, so any option row for
            // this team not named in the lists disappears on every update.
            result = database.delete("team_options", "team = ?", new String[]{String.valueOf(teamId)});
            if (result == -1) {
                database.endTransaction();
                Log.e("DBUtils", "Error updating team 2");
                return -1;
            }

            // A key absent from data is stored as null, replacing whatever value the team had
            // before.
            for (String op: all_options) {
                ContentValues optionRow = new ContentValues();
                optionRow.put("team", teamId);
                optionRow.put("option", op);
                optionRow.put("value", data.getAsString(op));
                long rid = database.insert("team_options", null, optionRow);
                if (rid == -1) {
                    database.endTransaction();
                    Log.e("DBUtils", "Error updating team 3");
                    return -1;
                }
            }
            database.setTransactionSuccessful();
            database.endTransaction();
        }
        return 1;
    }

    /**
     * Returns every team, newest id first, with each option row copied onto its team's
     * ContentValues as an extra key, so callers read an option such as "gol" from the team row
     * next to "name".
     */
    public static List<ContentValues> getAllTeamsWithOptions() {
        FantaDbProvider dbHandler = FantaDbProvider.getInstance();
        SQLiteDatabase database = dbHandler.getReadableDatabase();
        List<ContentValues> teams = cursorToRowList(
                database.rawQuery("select * from teams order by id desc", null));
        for (int i = 0; i < teams.size(); i++) {
            ContentValues team = teams.get(i);
            Cursor cursorOptions = database.rawQuery(
                    "select * from team_options where team = ?",
                    new String[]{String.valueOf(team.getAsInteger("id"))});
            // Reads by column position: index 2 is taken as the option name and index 3 as its
            // value, so this depends on the team_options column order. An option key equal to a
            // teams column name would overwrite that field in the returned row.
            cursorOptions.moveToFirst();
            do {
                team.put(cursorOptions.getString(2), cursorOptions.getString(3));
            } while (cursorOptions.moveToNext());
            cursorOptions.close();
        }
        return teams;
    }

    /**
     * Ranks teams by summed lineup totals. The left join keeps teams with no lineups, and SUM
     * skips null totals, so lineups reset by resetLineup add nothing: totals 70.5, null and 68
     * give 138.5, and a team with no scored lineup gets 0 through ifnull.
     */
    public static List<ContentValues> getTeamsWithPoints() {
        FantaDbProvider dbHandler = FantaDbProvider.getInstance();
        SQLiteDatabase database = dbHandler.getReadableDatabase();
        return cursorToRowList(
                database.rawQuery("select teams.*, ifnull(sum(team_lineups.total),0) as points "
                        + "from teams left join team_lineups on teams.id = team_lineups.team "
                        + "group by teams.id order by points desc", null));
    }

    /**
     * Reads the teams table through GuideDatabase rather than FantaDbProvider, which insertTeam
     * writes to; rows come back ordered by name ascending.
     */
    public static List<ContentValues> getTeamsSortedByName() {
        GuideDatabase guideDatabase = GuideDatabase.getInstance();
        SQLiteDatabase database = guideDatabase.getReadableDatabase();
        return cursorToRowList(
                database.rawQuery("select * from teams order by name asc", null));
    }

    /* ================================================================== */
    /*  Team lineups                                                      */
    /* ================================================================== */

    public static ContentValues getLineupByTeamDay(int teamId, int day) {
        // Returns the first lineup row for this team and day, or null when there is none.
        FantaDbProvider dbHandler = FantaDbProvider.getInstance();
        SQLiteDatabase database = dbHandler.getReadableDatabase();
        return cursorToRow(
                database.rawQuery("select * from team_lineups where team = ? and day = ?",
                        new String[]{String.valueOf(teamId), String.valueOf(day)}));
    }

    /**
     * Replaces the team's lineup for a day: the existing lineup row and its players are deleted,
     * then a new lineup with a new id is inserted, starters first and bench after. Returns 1, or
     * -1 after rolling back the whole replacement so the old lineup survives.
     */
    public static int saveLineup(int teamId, int day, String formation,
                                 List<ContentValues> players, List<ContentValues> bench) {
        FantaDbProvider dbHandler = FantaDbProvider.getInstance();
        SQLiteDatabase database = dbHandler.getWritableDatabase();
        database.beginTransaction();

        // Looked up inside the transaction, so the row found is the one deleted below.
        ContentValues existing = getLineupByTeamDay(teamId, day);
        if (existing != null && existing.containsKey("id")) {
            int lineupId = existing.getAsInteger("id");
            long result = database.delete("team_lineups", "id = ?",
                    new String[]{String.valueOf(lineupId)});
            if (result == -1) {
                database.endTransaction();
                Log.e("DBUtils", "Error removing lineup");
                return -1;
            }
            // These rows reference the old lineup id, so they have to be removed together with it
            // or they would point at a lineup row that no longer exists.
            result = database.delete("team_lineup_players", "lineup = ?",
                    new String[]{String.valueOf(lineupId)});
            if (result == -1) {
                database.endTransaction();
                Log.e("DBUtils", "Error removing lineup players");
                return -1;
            }
        }

        ContentValues lineupData = new ContentValues();
        lineupData.put("formation", formation);
        lineupData.put("day", day);
        lineupData.put("team", teamId);
        // Saved without a total; updateLineupTotals fills it in later, and until then
        // getLineupHistory skips this lineup.
        int lineupId = (int) database.insert("team_lineups", null, lineupData);
        if (lineupId == -1) {
            database.endTransaction();
            Log.e("DBUtils", "Error creating lineup");
            return -1;
        }

        // Starters keep their role unchanged and are inserted before the bench, so
        // getLineupPlayers, which orders by id, lists them first when ids grow with each insert.
        for (int i = 0; i < players.size(); i++) {
            ContentValues player = players.get(i);
            ContentValues playerData = new ContentValues();
            playerData.put("lineup", lineupId);
            playerData.put("player", player.getAsString("name"));
            playerData.put("role", player.getAsString("role"));
            long result = database.insert("team_lineup_players", null, playerData);
            if (result == -1) {
                database.endTransaction();
                Log.e("DBUtils", "Error adding lineup");
                return -1;
            }
        }
        for (int i = 0; i < bench.size(); i++) {
            ContentValues player = bench.get(i);
            ContentValues playerData = new ContentValues();
            playerData.put("lineup", lineupId);
            playerData.put("player", player.getAsString("name"));
            // Bench roles get an "S" prefix, e.g. role "D" is stored as "SD"; that prefix is what
            // separates bench rows from starters in team_lineup_players.
            playerData.put("role", "S" + player.getAsString("role"));
            long result = database.insert("team_lineup_players", null, playerData);
            if (result == -1) {
                database.endTransaction();
                Log.e("DBUtils", "Error adding lineup");
                return -1;
            }
        }

        database.setTransactionSuccessful();
        database.endTransaction();
        return 1;
    }

    /**
     * Stores the computed lineup total and the per-player scoring columns in one transaction.
     * marks and fmarks are parallel lists: entry i of marks gives the player name to match, entry
     * i of fmarks holds the column values written to that player's row.
     */
    public static int updateLineupTotals(int lineupId, float total,
                                         List<ContentValues> marks, List<ContentValues> fmarks) {
        FantaDbProvider dbHandler = FantaDbProvider.getInstance();
        SQLiteDatabase database = dbHandler.getWritableDatabase();
        database.beginTransaction();

        ContentValues data = new ContentValues();
        data.put("total", total);
        int result = database.update("team_lineups", data, "id = ?",
                new String[]{String.valueOf(lineupId)});
        if (result == -1) {
            Log.e("DBUtils", "Error updating lineup total");
            database.endTransaction();
            return -1;
        }

        // Loops over marks.size(), so fmarks must have at least as many entries or get(i) throws
        // IndexOutOfBoundsException; extra fmarks entries are ignored.
        for (int i = 0; i < marks.size(); i++) {
            ContentValues fmark = fmarks.get(i);
            // Matches by lineup id and player name; a name that is not in the lineup updates zero
            // rows and passes silently.
            result = database.update("team_lineup_players", fmark,
                    "lineup = ? and player = ?",
                    new String[]{String.valueOf(lineupId), marks.get(i).getAsString("player")});
            if (result == -1) {
                Log.e("DBUtils", "Error updating lineup total");
                database.endTransaction();
                return -1;
            }
        }

        database.setTransactionSuccessful();
        database.endTransaction();
        return 1;
    }

    /**
     * Undoes scoring: the lineup total and every player's used, mark and fmark go back to null,
     * while the lineup and its players stay. Afterwards the lineup is skipped by getLineupHistory
     * and adds nothing in getTeamsWithPoints.
     */
    public static int resetLineup(int lineupId) {
        FantaDbProvider dbHandler = FantaDbProvider.getInstance();
        SQLiteDatabase database = dbHandler.getWritableDatabase();
        database.beginTransaction();

        ContentValues data = new ContentValues();
        data.putNull("total");
        int result = database.update("team_lineups", data, "id = ?",
                new String[]{String.valueOf(lineupId)});
        if (result == -1) {
            database.endTransaction();
            Log.e("DBUtils", "Error removing lineup");
            return -1;
        }

        data = new ContentValues();
        data.putNull("used");
        data.putNull("mark");
        data.putNull("fmark");
        result = database.update("team_lineup_players", data, "lineup = ?",
                new String[]{String.valueOf(lineupId)});
        if (result == -1) {
            database.endTransaction();
            Log.e("DBUtils", "Error removing lineup players");
            return -1;
        }

        database.setTransactionSuccessful();
        database.endTransaction();
        return 1;
    }

    /**
     * Deletes the lineup row and then its players in one transaction, so on a -1 both deletions
     * are rolled back together.
     */
    public static int deleteLineup(int lineupId) {
        FantaDbProvider dbHandler = FantaDbProvider.getInstance();
        SQLiteDatabase database = dbHandler.getWritableDatabase();
        database.beginTransaction();

        int result = database.delete("team_lineups", "id = ?",
                new String[]{String.valueOf(lineupId)});
        if (result == -1) {
            database.endTransaction();
            Log.e("DBUtils", "Error removing lineup");
            return -1;
        }
        result = database.delete("team_lineup_players", "lineup = ?",
                new String[]{String.valueOf(lineupId)});
        if (result == -1) {
            database.endTransaction();
            Log.e("DBUtils", "Error removing lineup players");
            return -1;
        }

        database.setTransactionSuccessful();
        database.endTransaction();
        return 1;
    }

    /**
     * Rows come back in id order, which follows the starters-then-bench order saveLineup used;
     * bench rows still carry their "S"-prefixed role.
     */
    public static List<ContentValues> getLineupPlayers(int lineupId) {
        FantaDbProvider dbHandler = FantaDbProvider.getInstance();
        SQLiteDatabase database = dbHandler.getReadableDatabase();
        return cursorToRowList(
                database.rawQuery("select * from team_lineup_players where lineup = ? order by id asc",
                        new String[]{String.valueOf(lineupId)}));
    }

    /**
     * Only scored lineups, those with a non-null total, oldest day first, with just day, formation
     * and total selected.
     */
    public static List<ContentValues> getLineupHistory(int teamId) {
        FantaDbProvider dbHandler = FantaDbProvider.getInstance();
        SQLiteDatabase database = dbHandler.getReadableDatabase();
        return cursorToRowList(
                database.rawQuery("select day, formation, ifnull(total,0) as total from team_lineups "
                        + "where team = ? and total is not NULL order by day asc",
                        new String[]{String.valueOf(teamId)}));
    }

    /* ================================================================== */
    /*  Team players                                                      */
    /* ================================================================== */

    public static List<ContentValues> getDistinctTeamPlayers() {
        // Distinct across all user teams: because userteam is not selected, a player owned by
        // several user teams appears once. Sorted by role descending, then name.
        FantaDbProvider dbHandler = FantaDbProvider.getInstance();
        SQLiteDatabase database = dbHandler.getReadableDatabase();
        return cursorToRowList(
                database.rawQuery("select distinct name, role, team from team_players "
                        + "order by role desc, name asc", null));
    }

    /**
     * Replaces a user team's roster: every current row for the team is deleted and the given
     * players inserted in one transaction. Each entry needs a value, since getAsFloat returns null
     * for a missing key and intValue would then throw.
     */
    public static int saveTeamPlayers(int teamId, List<ContentValues> playerValues) {
        FantaDbProvider dbHandler = FantaDbProvider.getInstance();
        SQLiteDatabase database = dbHandler.getWritableDatabase();
        database.beginTransaction();

        long result = database.delete("team_players", "userteam = ?",
                new String[]{String.valueOf(teamId)});
        if (result == -1) {
            database.endTransaction();
            Log.e("DBUtils", "Error deleting players");
            return -1;
        }

        for (ContentValues playerValue : playerValues) {
            ContentValues data = new ContentValues();
            data.put("userteam", teamId);
            data.put("name", playerValue.getAsString("name"));
            data.put("role", playerValue.getAsString("role"));
            data.put("team", playerValue.getAsString("team"));
            // Stored as an int by truncation toward zero, so 12.7 becomes 12.
            data.put("value", playerValue.getAsFloat("value").intValue());
            result = database.insert("team_players", null, data);
            if (result == -1) {
                database.endTransaction();
                Log.e("DBUtils", "Error saving players");
                return -1;
            }
        }

        database.setTransactionSuccessful();
        database.endTransaction();
        return 1;
    }

    /**
     * Indexes the team's roster rows by player name; when two rows share a name, the later row in
     * the result replaces the earlier one.
     */
    public static Map<String, ContentValues> getTeamPlayersByName(int teamId) {
        FantaDbProvider dbHandler = FantaDbProvider.getInstance();
        SQLiteDatabase database = dbHandler.getReadableDatabase();
        List<ContentValues> mapList = cursorToRowList(
                database.rawQuery("select * from team_players where userteam = ?",
                        new String[]{String.valueOf(teamId)}));
        Map<String, ContentValues> players = new HashMap<>();
        for (int i = 0; i < mapList.size(); i++) {
            ContentValues player = mapList.get(i);
            players.put(player.getAsString("name"), player);
        }
        return players;
    }

    /* ================================================================== */
    /*  Players and marks                                                 */
    /* ================================================================== */

    public static boolean hasPlayersTable() {
        // Scans the table names in GuideDatabase's sqlite_master and returns true at the first one
        // equal to "players" ignoring case, so "Players" also counts.
        GuideDatabase guideDatabase = GuideDatabase.getInstance();
        SQLiteDatabase database = guideDatabase.getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                // Column 0 is the only selected column, the table name.
                if (cursor.getString(0).equalsIgnoreCase("players")) {
                    cursor.close();
                    return true;
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
        return false;
    }

    /**
     * Returns the stored value of each requested player, keyed by name, from the fixed season
     * database; names with no players row are simply absent from the map.
     */
    public static Map<String, Integer> getPlayerValues(List<ContentValues> players) {
        SeasonDatabase dbHandler = SeasonDatabase.getInstance(2025);
        SQLiteDatabase database = dbHandler.getReadableDatabase();
        // one bound placeholder per player name
        String query = "";
        List<String> names = new ArrayList<>();
        Iterator<ContentValues> iterator = players.iterator();
        while (iterator.hasNext()) {
            // One placeholder per player: three players give "?,?,?," and the trailing comma is
            // cut below, so placeholders and bound names always match in count.
            query += "?,";
            // String.valueOf turns a missing name into the text "null", which is then bound and
            // matched literally.
            names.add(String.valueOf(iterator.next().getAsString("name")));
        }
        List<ContentValues> mapList = cursorToRowList(
                database.rawQuery("select name, value from players where name in ("
                        + (players.size() > 0 ? query.substring(0, query.length() - 1) : query) + ")",
                        names.toArray(new String[0])));
        Map<String, Integer> values = new HashMap<>();
        for (ContentValues player : mapList) {
            values.put(player.getAsString("name"), player.getAsInteger("value"));
        }
        return values;
    }

    /**
     * Names of players flagged transferred = 1 in the fixed season database.
     */
    public static List<String> getTransferredPlayerNames() {
        SeasonDatabase dbHandler = SeasonDatabase.getInstance(2025);
        SQLiteDatabase database = dbHandler.getReadableDatabase();
        List<ContentValues> mapList = cursorToRowList(
                database.rawQuery("select name from players where transferred = 1", null));
        List<String> names = new ArrayList<>();
        for (ContentValues player : mapList) {
            names.add(player.getAsString("name"));
        }
        return names;
    }

    /**
     * Players with role 'P' not flagged as transferred, grouped by club name, highest value first
     * within each club and id breaking ties.
     */
    public static List<ContentValues> getAvailableGoalkeepers() {
        SeasonDatabase dbHandler = SeasonDatabase.getInstance(2025);
        SQLiteDatabase database = dbHandler.getReadableDatabase();
        return cursorToRowList(
                database.rawQuery("select name, team from players "
                        + "where role = 'P' and transferred = 0 "
                        + "order by team asc, value desc, id asc", null));
    }

    /**
     * Every column of every players row in the fixed season database, in no stated order.
     */
    public static List<ContentValues> getAllPlayers() {
        SeasonDatabase dbHandler = SeasonDatabase.getInstance(2025);
        SQLiteDatabase database = dbHandler.getReadableDatabase();
        return cursorToRowList(
                database.rawQuery("select * from players", null));
    }

    /**
     * Guide profile rows for one club. The fakerole column is returned under the key "role" and
     * the real role under "fullrole", so callers reading "role" get fakerole. Sorted by fakerole
     * descending, then name.
     */
    public static List<ContentValues> getTeamPlayersFull(String teamName) {
        GuideDatabase guideDatabase = GuideDatabase.getInstance();
        SQLiteDatabase database = guideDatabase.getReadableDatabase();
        return cursorToRowList(
                database.rawQuery("select id, fakerole as role, name, team, desc, role as fullrole, "
                        + "label, value, regular, discipline, budget, penalties, kicks, corners, "
                        + "reliability, injuries, goals, assists, marks, skills "
                        + "from players where team = ? order by fakerole desc, name asc",
                        new String[]{teamName}));
    }

    /**
     * Same columns and aliases as getTeamPlayersFull, for every guide player and in no stated
     * order.
     */
    public static List<ContentValues> getAllPlayersFull() {
        GuideDatabase guideDatabase = GuideDatabase.getInstance();
        SQLiteDatabase database = guideDatabase.getReadableDatabase();
        return cursorToRowList(
                database.rawQuery("select id, fakerole as role, name, team, desc, role as fullrole, "
                        + "label, value, regular, discipline, budget, penalties, kicks, corners, "
                        + "reliability, injuries, goals, assists, marks, skills from players", null));
    }

    /**
     * Looks the name up in the fixed season database and always returns a ContentValues, empty
     * when no row matches, so callers test for keys rather than for null, unlike findPlayerByName.
     */
    public static ContentValues getPlayerRowByName(String name) {
        SeasonDatabase dbHandler = SeasonDatabase.getInstance(2025);
        SQLiteDatabase database = dbHandler.getReadableDatabase();
        Cursor cursor = database.rawQuery(
                "select * from players where name = ? limit 1", new String[]{name});
        ContentValues player = new ContentValues();
        if (cursor != null && cursor.moveToFirst()) {
            DatabaseUtils.cursorRowToContentValues(cursor, player);
        }
        if (cursor != null) cursor.close();
        return player;
    }

    /**
     * Guide profile of the first player with exactly this name, with the same role and fullrole
     * aliasing as getTeamPlayersFull plus the article column; returns null when nothing matches.
     */
    public static ContentValues findPlayerByName(String name) {
        GuideDatabase guideDatabase = GuideDatabase.getInstance();
        SQLiteDatabase database = guideDatabase.getReadableDatabase();
        Cursor cursor = database.rawQuery(
                "select id, fakerole as role, name, team, desc, role as fullrole, label, value, "
                        + "regular, discipline, budget, penalties, kicks, corners, reliability, "
                        + "injuries, goals, assists, marks, skills, article "
                        + "from players where name = ? limit 1", new String[]{name});
        if (cursor != null && cursor.moveToFirst()) {
            ContentValues data = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, data);
            cursor.close();
            return data;
        }
        if (cursor != null) cursor.close();
        return null;
    }

    /**
     * Guide players of one club with 'SI' in at least one of penalties, kicks or corners, ordered
     * by those three columns descending and then by name.
     */
    public static List<ContentValues> getPlayersWithSetPieces(String teamName) {
        GuideDatabase guideDatabase = GuideDatabase.getInstance();
        SQLiteDatabase database = guideDatabase.getReadableDatabase();
        return cursorToRowList(
                database.rawQuery("select * from players where team = ? "
                        + "and (penalties = 'SI' or kicks = 'SI' or corners = 'SI') "
                        + "order by penalties desc, kicks desc, corners desc, name asc",
                        new String[]{teamName}));
    }

    /**
     * Probes each season database from the loop's upper bound down to its lower bound, 20 seasons
     * in all, and returns those whose players table holds this exact name, newest first. Each
     * probe opens that season's database through SeasonDatabase.getInstance.
     */
    public static List<Integer> findSeasonsWithPlayer(String playerName) {
        List<Integer> found = new ArrayList<>();
        for (int i = 2025; i >= 2006; i--) {
            SeasonDatabase dbHandler = SeasonDatabase.getInstance(i);
            SQLiteDatabase database = dbHandler.getReadableDatabase();
            Cursor cursor = database.rawQuery(
                    "select id from players where name = ? limit 1",
                    new String[]{playerName});
            if (cursor != null && cursor.moveToFirst()) {
                found.add(i);
            }
            if (cursor != null) cursor.close();
        }
        return found;
    }

    /**
     * Aggregates one season's marks per player from marks_<source>; source is pasted into the
     * table name, so it must name an existing marks table. Every branch averages mark and fmark
     * only over rows with mark > 0, so a 0 mark counts as a cap but not toward the averages.
     */
    public static List<ContentValues> getPlayerSeasonStats(int season, String source, boolean recentOnly) {
        SeasonDatabase dbHandler = SeasonDatabase.getInstance(season);
        SQLiteDatabase database = dbHandler.getReadableDatabase();
        // Needed in every branch: it sets the recent window and, for full-season stats, decides
        // whether the zero-filled query is used.
        int lastDay = getLastDay(season);
        Cursor cursor;
        if (recentOnly) {
            // Keeps the last five game days: lastDay 20 gives minDay 15 and days 16 to 20, while
            // lastDay 3 is floored to 0 and keeps every day above 0.
            int minDay = Math.max(0, lastDay - 5);
            // Inner join plus having caps > 0, so only players with at least one marks row inside
            // the window are returned.
            cursor = database.rawQuery("select players.*, COUNT(*) as caps, "
                    + "IFNULL(SUM(case when gotgoal = 0 then 1 else 0 end),0) as cleansheet, "
                    + "IFNULL(AVG(case when mark > 0 then mark else NULL end),0) as markavg, "
                    + "IFNULL(AVG(case when mark > 0 then fmark else NULL end),0) as fmarkavg, "
                    + "SUM(goal+penalty) as goals, SUM(penalty) as penalties, "
                    + "SUM(assist) as assists, "
                    + "SUM(gotgoal) as gotgoals, "
                    + "SUM(spenalty) as spenalties, "
                    + "SUM(mpenalty) as mpenalties, "
                    + "SUM(owngoal) as owngoals, "
                    + "SUM(ycard) as ycards, "
                    + "SUM(rcard) as rcards, "
                    + "SUM(enter) as enters, "
                    + "SUM(exit) as exits from players "
                    + "join marks_" + source + " on players.id = marks_" + source + ".player"
                    + " where day > " + minDay
                    + " group by players.id having caps > 0", null);
        } else {
            // For the fixed season with no games yet (lastDay 0), a left join returns every player
            // with caps forced to 0 and each sum wrapped in IFNULL, giving a full but zeroed list
            // instead of an empty one.
            if(season == 2025 && lastDay == 0) {
                cursor = database.rawQuery("select players.*, 0 as caps, "
                    + "IFNULL(SUM(case when gotgoal = 0 then 1 else 0 end),0) as cleansheet, "
                    + "IFNULL(AVG(case when mark > 0 then mark else NULL end),0) as markavg, "
                    + "IFNULL(AVG(case when mark > 0 then fmark else NULL end),0) as fmarkavg, "
                    + "IFNULL(SUM(goal+penalty),0) as goals, IFNULL(SUM(penalty),0) as penalties, "
                    + "IFNULL(SUM(assist),0) as assists, "
                    + "IFNULL(SUM(gotgoal),0) as gotgoals, "
                    + "IFNULL(SUM(spenalty),0) as spenalties, "
                    + "IFNULL(SUM(mpenalty),0) as mpenalties, "
                    + "IFNULL(SUM(owngoal),0) as owngoals, "
                    + "IFNULL(SUM(ycard),0) as ycards, "
                    + "IFNULL(SUM(rcard),0) as rcards, "
                    + "IFNULL(SUM(enter),0) as enters, "
                    + "IFNULL(SUM(exit),0) as exits from players "
                    + "left join marks_" + source + " on players.id = marks_" + source + ".player"
                    + " group by players.id", null);
            } else {
                // Usual full-season case: inner join, so only players with marks rows appear, and
                // COUNT(*) counts those rows as caps.
                cursor = database.rawQuery("select players.*, COUNT(*) as caps, "
                    + "IFNULL(SUM(case when gotgoal = 0 then 1 else 0 end),0) as cleansheet, "
                    + "IFNULL(AVG(case when mark > 0 then mark else NULL end),0) as markavg, "
                    + "IFNULL(AVG(case when mark > 0 then fmark else NULL end),0) as fmarkavg, "
                    + "SUM(goal+penalty) as goals, SUM(penalty) as penalties, "
                    + "SUM(assist) as assists, "
                    + "SUM(gotgoal) as gotgoals, "
                    + "SUM(spenalty) as spenalties, "
                    + "SUM(mpenalty) as mpenalties, "
                    + "SUM(owngoal) as owngoals, "
                    + "SUM(ycard) as ycards, "
                    + "SUM(rcard) as rcards, "
                    + "SUM(enter) as enters, "
                    + "SUM(exit) as exits from players join marks_" + source + " on players.id = marks_" + source + ".player"
                    + " group by players.id having caps > 0", null);
            }
        }
        // Whichever query was chosen goes through cursorToRowList, so an error while reading
        // yields an empty list.
        return cursorToRowList(cursor);
    }

    /**
     * Builds one player's season row with overall, home and away statistics merged into one
     * ContentValues; home and away keys carry _home and _away suffixes so they never overwrite the
     * overall keys. Returns null when no player has this name in that season.
     */
    public static ContentValues getPlayerHomeAwayStats(String playerName, String source, int season) {
        // Home split: marks rows joined to games where the marks team was the home side that day.
        // The parenthesised join inside the left join keeps the player row even with no home
        // games, giving zero counts; caps_home counts rows with any non-null mark, withmarks_home
        // only marks above 0.
        String qHome = "select IFNULL(SUM(case when mark IS NOT NULL then 1 else 0 end),0) as caps_home, "
                + "IFNULL(AVG(case when mark > 0 then mark else NULL end),0) as markavg_home, "
                + "IFNULL(AVG(case when mark > 0 then fmark else NULL end),0) as fmarkavg_home, "
                + "IFNULL(SUM(goal+penalty),0) as goals_home, "
                + "IFNULL(SUM(case when gotgoal = 0 then 1 else 0 end),0) as cleansheet_home, "
                + "IFNULL(SUM(penalty),0) as penalties_home, "
                + "IFNULL(SUM(assist),0) as assists_home, "
                + "IFNULL(SUM(gotgoal),0) as gotgoals_home, "
                + "IFNULL(SUM(spenalty),0) as spenalties_home, "
                + "IFNULL(SUM(mpenalty),0) as mpenalties_home, "
                + "IFNULL(SUM(owngoal),0) as owngoals_home, "
                + "IFNULL(SUM(ycard),0) as ycards_home, "
                + "IFNULL(SUM(rcard),0) as rcards_home, "
                + "IFNULL(SUM(enter),0) as enters_home, "
                + "IFNULL(SUM(exit),0) as exits_home, "
                + "IFNULL(SUM(case when mark > 0 then 1 else 0 end),0) as withmarks_home "
                + "from players left join (marks_" + source + " join games on (games.day = marks_" + source
                + ".day and games.home = marks_" + source + ".team))"
                + " on players.id = player where name = ?"
                + " group by players.id";

        // Mirror of qHome matched on games.away instead of games.home.
        String qAway = "select IFNULL(SUM(case when mark IS NOT NULL then 1 else 0 end),0) as caps_away, "
                + "IFNULL(AVG(case when mark > 0 then mark else NULL end),0) as markavg_away, "
                + "IFNULL(AVG(case when mark > 0 then fmark else NULL end),0) as fmarkavg_away, "
                + "IFNULL(SUM(goal+penalty),0) as goals_away, "
                + "IFNULL(SUM(case when gotgoal = 0 then 1 else 0 end),0) as cleansheet_away, "
                + "IFNULL(SUM(penalty),0) as penalties_away, "
                + "IFNULL(SUM(assist),0) as assists_away, "
                + "IFNULL(SUM(gotgoal),0) as gotgoals_away, "
                + "IFNULL(SUM(spenalty),0) as spenalties_away, "
                + "IFNULL(SUM(mpenalty),0) as mpenalties_away, "
                + "IFNULL(SUM(owngoal),0) as owngoals_away, "
                + "IFNULL(SUM(ycard),0) as ycards_away, "
                + "IFNULL(SUM(rcard),0) as rcards_away, "
                + "IFNULL(SUM(enter),0) as enters_away, "
                + "IFNULL(SUM(exit),0) as exits_away, "
                + "IFNULL(SUM(case when mark > 0 then 1 else 0 end),0) as withmarks_away "
                + "from players left join (marks_" + source + " join games on (games.day = marks_" + source
                + ".day and games.away = marks_" + source + ".team))"
                + " on players.id = player where name = ?"
                + " group by players.id";

        SeasonDatabase dbHandler = SeasonDatabase.getInstance(season);
        SQLiteDatabase db = dbHandler.getReadableDatabase();

        // Overall row carrying all players columns; the left join keeps a player with no marks
        // rows and returns zeros for them.
        String qAll = "select players.*, IFNULL(SUM(case when mark IS NOT NULL then 1 else 0 end),0) as caps, "
                + "IFNULL(AVG(case when mark > 0 then mark else NULL end),0) as markavg, "
                + "IFNULL(AVG(case when mark > 0 then fmark else NULL end),0) as fmarkavg, "
                + "IFNULL(SUM(goal+penalty),0) as goals, "
                + "IFNULL(SUM(case when gotgoal = 0 then 1 else 0 end),0) as cleansheet, "
                + "IFNULL(SUM(penalty),0) as penalties, "
                + "IFNULL(SUM(assist),0) as assists, "
                + "IFNULL(SUM(gotgoal),0) as gotgoals, "
                + "IFNULL(SUM(spenalty),0) as spenalties, "
                + "IFNULL(SUM(mpenalty),0) as mpenalties, "
                + "IFNULL(SUM(owngoal),0) as owngoals, "
                + "IFNULL(SUM(ycard),0) as ycards, "
                + "IFNULL(SUM(rcard),0) as rcards, "
                + "IFNULL(SUM(enter),0) as enters, "
                + "IFNULL(SUM(exit),0) as exits, "
                + "IFNULL(SUM(case when mark > 0 then 1 else 0 end),0) as withmarks "
                + "from players left join marks_" + source + " on players.id = marks_" + source + ".player"
                + " where name = ?"
                + " group by players.id";
        Cursor cursor = db.rawQuery(qAll, new String[]{playerName});
        // Only the first row is used, so if several players share the name the rest are ignored;
        // the home and away queries likewise read only their first row.
        if (cursor != null && cursor.moveToFirst()) {
            ContentValues data = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, data);
            Cursor home = db.rawQuery(qHome, new String[]{playerName});
            if (home != null && home.moveToFirst()) {
                ContentValues home_data = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(home, home_data);
                // putAll merges the suffixed home keys into the overall row; the away keys are
                // merged the same way below.
                data.putAll(home_data);
                home.close();
            }
            Cursor away = db.rawQuery(qAway, new String[]{playerName});
            if (away != null && away.moveToFirst()) {
                ContentValues away_data = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(away, away_data);
                data.putAll(away_data);
                away.close();
            }
            cursor.close();
            return data;
        }
        if (cursor != null) cursor.close();
        return null;
    }

    /**
     * Picks eleven players from marks_corriere regardless of source: role 'P' first, then 'D', 'C'
     * and 'A', each group ordered by average fmark, descending when topFirst and ascending
     * otherwise, and appended in that role order.
     */
    public static List<ContentValues> getTopPerformers(int season, boolean topFirst) {
        int lastDay = getLastDay(season);
        // Rows per role: topFirst gives 1 + 3 + 4 + 3, otherwise 1 + 5 + 4 + 1; both total 11 when
        // enough players pass the caps threshold.
        int defenderLimit = topFirst ? 3 : 5;
        int attackerLimit = !topFirst ? 1 : 3;
        List<ContentValues> res = new ArrayList<>();
        SeasonDatabase dbHandler = SeasonDatabase.getInstance(season);
        SQLiteDatabase database = dbHandler.getReadableDatabase();
        // caps > lastDay / 2 uses integer division. With 15 game days a player needs more than 7 rows,
        // so at least 8; with 0 or 1 day, one row is enough. caps is count(*), so rows with mark 0
        // count here even though the averages leave them out.
        res.addAll(cursorToRowList( database.rawQuery("select players.name, players.team as curteam, players.role, "
                + "ifnull(count(*),0) as caps, "
                + "ifnull(avg(case when mark > 0 then mark else NULL end),0) as mark, "
                + "ifnull(avg(case when mark > 0 then fmark else NULL end),0) as fmark "
                + "from players join marks_corriere on players.id = marks_corriere.player "
                + "where players.role = 'P' group by players.id "
                + "having caps > " + Math.max(0, lastDay / 2) + " "
                + "order by fmark " + (topFirst ? "desc" : "asc") + " limit " + 1, null) ) );
        res.addAll(cursorToRowList(database.rawQuery("select players.name, players.team as curteam, players.role, "
                + "ifnull(count(*),0) as caps, "
                + "ifnull(avg(case when mark > 0 then mark else NULL end),0) as mark, "
                + "ifnull(avg(case when mark > 0 then fmark else NULL end),0) as fmark "
                + "from players join marks_corriere on players.id = marks_corriere.player "
                + "where players.role = 'D' group by players.id "
                + "having caps > " + Math.max(0, lastDay / 2) + " "
                + "order by fmark " + (topFirst ? "desc" : "asc") + " limit " + defenderLimit, null) ) );
        res.addAll(cursorToRowList(database.rawQuery("select players.name, players.team as curteam, players.role, "
                + "ifnull(count(*),0) as caps, "
                + "ifnull(avg(case when mark > 0 then mark else NULL end),0) as mark, "
                + "ifnull(avg(case when mark > 0 then fmark else NULL end),0) as fmark "
                + "from players join marks_corriere on players.id = marks_corriere.player "
                + "where players.role = 'C' group by players.id "
                + "having caps > " + Math.max(0, lastDay / 2) + " "
                + "order by fmark " + (topFirst ? "desc" : "asc") + " limit " + 4, null) ) );
        res.addAll(cursorToRowList(database.rawQuery("select players.name, players.team as curteam, players.role, "
                + "ifnull(count(*),0) as caps, "
                + "ifnull(avg(case when mark > 0 then mark else NULL end),0) as mark, "
                + "ifnull(avg(case when mark > 0 then fmark else NULL end),0) as fmark "
                + "from players join marks_corriere on players.id = marks_corriere.player "
                + "where players.role = 'A' group by players.id "
                + "having caps > " + Math.max(0, lastDay / 2) + " "
                + "order by fmark " + (topFirst ? "desc" : "asc") + " limit " + attackerLimit, null) ) );
        return res;
    }

    /**
     * All marks rows of one day joined to their players. With select * both tables supply columns
     * such as team and id, and the later players columns win when the row is copied into
     * ContentValues, so the marks team is exposed separately as curteam. Ordered by marks team,
     * role descending, then marks row id.
     */
    public static List<ContentValues> getMarksByDayWithPlayers(String source, int season, int day) {
        SeasonDatabase dbHandler = SeasonDatabase.getInstance(season);
        SQLiteDatabase database = dbHandler.getReadableDatabase();
        return cursorToRowList(
                database.rawQuery("select *, marks_" + source + ".team as curteam from marks_" + source
                        + " join players on marks_" + source + ".player = players.id"
                        + " where day = ?"
                        + " order by marks_" + source + ".team asc, players.role desc, marks_" + source + ".id asc",
                        new String[]{String.valueOf(day)}));
    }

    /**
     * Same shape as getMarksByDayWithPlayers over temp_marks_<source> of the fixed season, without
     * a day filter.
     */
    public static List<ContentValues> getTempMarksWithPlayers(String source) {
        SeasonDatabase dbHandler = SeasonDatabase.getInstance(2025);
        SQLiteDatabase database = dbHandler.getReadableDatabase();
        return cursorToRowList(
                database.rawQuery("select *, temp_marks_" + source + ".team as curteam"
                        + " from temp_marks_" + source
                        + " join players on temp_marks_" + source + ".player = players.id"
                        + " order by temp_marks_" + source + ".team asc, players.role desc, temp_marks_" + source + ".id asc", null)
        );
    }

    /**
     * Indexes one day's marks rows of the fixed season by player name; a name that appears twice
     * keeps the last row.
     */
    public static Map<String, ContentValues> getMarksByDay(String source, int day) {
        SeasonDatabase dbHandler = SeasonDatabase.getInstance(2025);
        SQLiteDatabase database = dbHandler.getReadableDatabase();
        List<ContentValues> mapList = cursorToRowList(
                database.rawQuery("select players.name, marks_" + source + ".* from marks_" + source + " join players on players.id = marks_"
                        + source + ".player where day = ?", new String[]{String.valueOf(day)}));
        Map<String, ContentValues> stats = new HashMap<>();
        for (int i = 0; i < mapList.size(); i++) {
            ContentValues player = mapList.get(i);
            stats.put(player.getAsString("name"), player);
        }
        return stats;
    }

    /**
     * Raw marks rows of one player in one season, ordered by day ascending.
     */
    public static List<ContentValues> getPlayerMarks(int playerId, int season, String source) {
        SeasonDatabase dbHandler = SeasonDatabase.getInstance(season);
        SQLiteDatabase database = dbHandler.getReadableDatabase();
        return cursorToRowList(
                database.rawQuery("select * from marks_" + source + " where player = ? order by day asc",
                        new String[]{String.valueOf(playerId)}));
    }

    /**
     * Each marks row is joined to the game its team played that day, home or away, so every
     * returned row also carries the game columns; ordered by day.
     */
    public static List<ContentValues> getPlayerMarksHistory(int playerId, int season, String source) {
        SeasonDatabase dbHandler = SeasonDatabase.getInstance(season);
        SQLiteDatabase database = dbHandler.getReadableDatabase();
        return cursorToRowList(
                database.rawQuery("select * from marks_" + source + " "
                        + "join games on games.day = marks_" + source + ".day and (games.home = marks_" + source + ".team or games.away = marks_" + source + ".team) "
                        + "where marks_" + source + ".player = ? order by games.day asc",
                        new String[]{String.valueOf(playerId)}));
    }

    /**
     * Always yields one row because the aggregate has no GROUP BY: with no positive marks all six
     * averages are 0. Only mark > 0 rows count, and the home and away averages are split by
     * whether the marks team equals games.home or games.away.
     */
    public static ContentValues getPlayerAverageMarks(int playerId, int season, String source) {
        SeasonDatabase dbHandler = SeasonDatabase.getInstance(season);
        SQLiteDatabase database = dbHandler.getReadableDatabase();
        return cursorToRow(
                database.rawQuery("select IFNULL(AVG(mark),0) as markavg, "
                        + "IFNULL(AVG(fmark),0) as fmarkavg, "
                        + "IFNULL(AVG(case when team = home then mark else NULL end),0) as hmarkavg, "
                        + "IFNULL(AVG(case when team = home then fmark else NULL end),0) as hfmarkavg, "
                        + "IFNULL(AVG(case when team = away then mark else NULL end),0) as amarkavg, "
                        + "IFNULL(AVG(case when team = away then fmark else NULL end),0) as afmarkavg "
                        + "from marks_" + source + " "
                        + "join games on marks_" + source + ".day = games.day and (team = home or team = away) "
                        + "where mark > 0 and player = ?",
                        new String[]{String.valueOf(playerId)}));
    }

    /**
     * Highest day in the season's games table, or 0 when it holds no games. getPlayerSeasonStats,
     * getTopPerformers, getPlayerStats and getPlayerAverages derive their day windows from this
     * value.
     */
    public static int getLastDay(int season) {
        SeasonDatabase dbHandler = SeasonDatabase.getInstance(season);
        SQLiteDatabase database = dbHandler.getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT IFNULL(MAX(day),0) FROM games", null);
        int lastDay = 0;
        if (cursor != null && cursor.moveToFirst()) {
            lastDay = cursor.getInt(0);
            cursor.close();
        }
        return lastDay;
    }

    /**
     * True only when temp_marks_gazzetta of that season holds at least one row. Any exception,
     * such as a season database without that table, leaves the result false.
     */
    public static boolean hasTempMarks(int season) {
        SeasonDatabase dbHandler = SeasonDatabase.getInstance(season);
        SQLiteDatabase database = dbHandler.getReadableDatabase();
        boolean hasTmp = false;
        try {
            Cursor ctmp = database.rawQuery("select ifnull(count(*),0) from temp_marks_gazzetta", null);
            if (ctmp != null && ctmp.moveToFirst()) {
                int nT = ctmp.getInt(0);
                ctmp.close();
                hasTmp = (nT > 0);
            }
        } catch (Exception ignored) {
        }
        return hasTmp;
    }

    /**
     * Full-season statistics from marks_gazzetta for the given players, keyed by name.
     */
    public static Map<String, ContentValues> getGazzettaPlayerStats(List<ContentValues> players) {
        return getPlayerStats(players, "gazzetta", false);
    }

    /**
     * Per-player statistics from marks_<source> of the fixed season for the named players only,
     * keyed by player name; a name matching several players rows keeps the last one.
     */
    public static Map<String, ContentValues> getPlayerStats(List<ContentValues> players, String source, boolean recentOnly) {
        SeasonDatabase dbHandler = SeasonDatabase.getInstance(2025);
        SQLiteDatabase database = dbHandler.getReadableDatabase();
        // one bound placeholder per player name
        String query = "(";
        List<String> names = new ArrayList<>();
        for (ContentValues player : players) {
            query += "?,";
            names.add(String.valueOf(player.getAsString("name")));
        }
        if (players.size() > 0) {
            query = query.substring(0, query.length() - 1);
        }
        query += ")";
        String[] args = names.toArray(new String[0]);
        List<ContentValues> mapList;
        if (recentOnly) {
            // The window here is day > lastDay - 5 with no floor, so lastDay 3 gives day > -2. The
            // day test sits in WHERE after the left join, so players without marks rows have a
            // null day and drop out; recent mode returns only players with marks inside the
            // window.
            mapList = cursorToRowList(database.rawQuery("select players.name, "
                    + "players.role, "
                    + "players.team, "
                    + "IFNULL(SUM(case when mark IS NOT NULL then 1 else 0 end),0) as caps, "
                    + "IFNULL(AVG(case when mark > 0 then mark else NULL end),0) as markavg, "
                    + "IFNULL(AVG(case when mark > 0 then fmark else NULL end),0) as fmarkavg, "
                    + "IFNULL(SUM(goal+penalty),0) as goals, "
                    + "IFNULL(SUM(penalty),0) as penalties, "
                    + "IFNULL(SUM(assist),0) as assists, "
                    + "IFNULL(SUM(gotgoal),0) as gotgoals, "
                    + "IFNULL(SUM(spenalty),0) as spenalties, "
                    + "IFNULL(SUM(mpenalty),0) as mpenalties, "
                    + "IFNULL(SUM(owngoal),0) as owngoals, "
                    + "IFNULL(SUM(ycard),0) as ycards, "
                    + "IFNULL(SUM(rcard),0) as rcards, "
                    + "IFNULL(SUM(enter),0) as enters, "
                    + "IFNULL(SUM(exit),0) as exits from players "
                    + "left join marks_" + source + " on players.id = marks_" + source + ".player"
                    + " where day > " + (getLastDay(2025) - 5) + " and name in " + query
                    + " group by players.id", args));
        } else {
            // Full-season branch: the left join keeps every named player, with zero counts and
            // averages when there are no marks rows.
            mapList = cursorToRowList(database.rawQuery("select players.name, "
                    + "players.role, "
                    + "players.team, "
                    + "IFNULL(SUM(case when mark IS NOT NULL then 1 else 0 end),0) as caps, "
                    + "IFNULL(AVG(case when mark > 0 then mark else NULL end),0) as markavg, "
                    + "IFNULL(AVG(case when mark > 0 then fmark else NULL end),0) as fmarkavg, "
                    + "IFNULL(SUM(goal+penalty),0) as goals, "
                    + "IFNULL(SUM(penalty),0) as penalties, "
                    + "IFNULL(SUM(assist),0) as assists, "
                    + "IFNULL(SUM(gotgoal),0) as gotgoals, "
                    + "IFNULL(SUM(spenalty),0) as spenalties, "
                    + "IFNULL(SUM(mpenalty),0) as mpenalties, "
                    + "IFNULL(SUM(owngoal),0) as owngoals, "
                    + "IFNULL(SUM(ycard),0) as ycards, "
                    + "IFNULL(SUM(rcard),0) as rcards, "
                    + "IFNULL(SUM(enter),0) as enters, "
                    + "IFNULL(SUM(exit),0) as exits from players "
                    + "left join marks_" + source + " on players.id = marks_" + source + ".player"
                    + " where name in " + query
                    + " group by players.id", args));
        }
        Map<String, ContentValues> stats = new HashMap<>();
        for (int i = 0; i < mapList.size(); i++) {
            ContentValues player = mapList.get(i);
            stats.put(player.getAsString("name"), player);
        }
        return stats;
    }

    /**
     * Average mark and fmark from marks_corriere for the named players in the fixed season, sorted
     * by fpoints descending and returned as a list rather than a map.
     */
    public static List<ContentValues> getPlayerAverages(List<ContentValues> players, boolean recentOnly) {
        SeasonDatabase dbHandler = SeasonDatabase.getInstance(2025);
        SQLiteDatabase database = dbHandler.getReadableDatabase();

        // one bound placeholder per player name
        String query = "";
        List<String> names = new ArrayList<>();
        for (ContentValues player : players) {
            query += "?,";
            names.add(String.valueOf(player.getAsString("name")));
        }
        // The trailing comma is cut only when at least one placeholder was added; with no players
        // the clause becomes "in ()" and matches nothing.
        if (players.size() > 0) {
            query = query.substring(0, query.length() - 1);
        }
        String[] args = names.toArray(new String[0]);

        List<ContentValues> mapList;
        if (recentOnly) {
            // Here the window is floored at 0 as in getPlayerSeasonStats, and because the day test
            // is in WHERE, players without marks rows in the window are left out.
            mapList = cursorToRowList(database.rawQuery("select players.name, "
                    + "players.team, "
                    + "ifnull(avg(case when mark > 0 then mark else NULL end),0) as points, "
                    + "ifnull(avg(case when mark > 0 then fmark else NULL end),0) as fpoints "
                    + "from players "
                    + "left join marks_corriere on players.id = marks_corriere.player "
                    + "where name in (" + query + ")"
                    + " and day > " + Math.max(0, getLastDay(2025) - 5)
                    + " group by players.id"
                    + " order by fpoints desc", args));
        } else {
            mapList = cursorToRowList(database.rawQuery("select players.name, "
                    + "players.team, "
                    + "ifnull(avg(case when mark > 0 then mark else NULL end),0) as points, "
                    + "ifnull(avg(case when mark > 0 then fmark else NULL end),0) as fpoints "
                    + "from players "
                    + "left join marks_corriere on players.id = marks_corriere.player "
                    + "where name in (" + query + ")"
                    + " group by players.id"
                    + " order by fpoints desc", args));
        }
        return mapList;
    }

    /**
     * Distinct club names from the fixed season's players table, in alphabetical order.
     */
    public static List<String> getTeamNames() {
        SeasonDatabase dbHandler = SeasonDatabase.getInstance(2025);
        SQLiteDatabase database = dbHandler.getReadableDatabase();
        List<ContentValues> mapList = cursorToRowList(
                database.rawQuery("select distinct team from players order by team asc", null));
        List<String> names = new ArrayList<>();
        for (ContentValues team : mapList) {
            names.add(team.getAsString("team"));
        }
        return names;
    }

}
