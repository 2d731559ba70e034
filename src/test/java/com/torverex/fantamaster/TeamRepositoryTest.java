/*
 * Runs TeamRepository's static queries against its databases, with no screens involved. The first
 * test writes through the insert, save and update calls and reads back through the getters, so
 * each of its asserts depends on the writes before it. The second only reads the season data. The
 * third replaces the guide database file on disk between two queries, so that the later queries
 * read the copied file.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import app.guide.GuideDatabase;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The queries on the databases built from the schema text: the user's teams (shipped empty as an
 * asset), the season files (assets built from stubs/server/files) and the guide as the server hands
 * it out.
 */
@RunWith(RobolectricTestRunner.class)
public class TeamRepositoryTest {

    /**
     * Takes keys and values in turn and stores every value as a string. Numbers such as logo or
     * value have to be put separately after the call, and an odd count throws.
     */
    private static ContentValues row(String... keyValues) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < keyValues.length; i += 2) cv.put(keyValues[i], keyValues[i + 1]);
        return cv;
    }

    @Test
    public void teamsLineupsAndPointsRoundTrip() {
        // Option values such as gol and mod334 go in and come back as text.
        ContentValues data = row("name", "Lupi", "color1", "#ff0000", "color2", "#ffffff", "gol", "3", "mod334", "1");
        data.put("logo", 2);
        int team = TeamRepository.insertTeam(data);
        int other = TeamRepository.insertTeam(row("name", "Aquile"));
        // Ids grow in insertion order, which the list order and deletes below rely on.
        assertTrue(team > 0 && other > team);

        // The newest team comes first, so the second insert is at index 0.
        List<ContentValues> teams = TeamRepository.getAllTeamsWithOptions();
        assertEquals("Aquile", teams.get(0).getAsString("name"));
        ContentValues lupi = teams.get(1);
        assertEquals("3", lupi.getAsString("gol"));
        assertEquals("1", lupi.getAsString("mod334"));
        // The logo put as 2 comes back under the column emblemtype.
        assertEquals(2, (int) lupi.getAsInteger("emblemtype"));

        List<ContentValues> starters = Arrays.asList(row("name", "Neri", "role", "A"), row("name", "Rossi", "role", "P"));
        // Starters keep the order given, A then P, followed by the bench. The bench goalkeeper
        // reads back with role SP.
        assertEquals(1, TeamRepository.saveLineup(team, 1, "3-4-3", starters, Collections.singletonList(row("name", "Gallo", "role", "P"))));
        int firstLineup = TeamRepository.getLineupByTeamDay(team, 1).getAsInteger("id");
        List<ContentValues> players = TeamRepository.getLineupPlayers(firstLineup);
        assertEquals(Arrays.asList("A", "P", "SP"), Arrays.asList(players.get(0).getAsString("role"),
                players.get(1).getAsString("role"), players.get(2).getAsString("role")));
        ContentValues fmark = new ContentValues();
        fmark.put("mark", 7.5f);
        // Rows of the two lists pair up by index: the row for player Neri gets mark 7.5, which
        // then shows on that player's lineup row, index 0.
        assertEquals(1, TeamRepository.updateLineupTotals(firstLineup, 70.5f,
                Collections.singletonList(row("player", "Neri")), Collections.singletonList(fmark)));
        assertEquals(7.5, TeamRepository.getLineupPlayers(firstLineup).get(0).getAsDouble("mark"), 0);
        TeamRepository.saveLineup(team, 2, "4-4-2", starters, new ArrayList<>());
        int secondLineup = TeamRepository.getLineupByTeamDay(team, 2).getAsInteger("id");
        TeamRepository.updateLineupTotals(secondLineup, 66f, new ArrayList<>(), new ArrayList<>());

        // Points add up each team's saved totals: 70.5 + 66 = 136.5 for the first team. The team
        // with no lineups has 0 and comes second.
        List<ContentValues> ranking = TeamRepository.getTeamsWithPoints();
        assertEquals("Lupi", ranking.get(0).getAsString("name"));
        assertEquals(136.5, ranking.get(0).getAsDouble("points"), 0);
        assertEquals(0, ranking.get(1).getAsDouble("points"), 0);

        // A saved-again lineup replaces the old one and a reset one leaves the history.
        TeamRepository.saveLineup(team, 1, "4-3-3", starters, new ArrayList<>());
        // The day-1 lineup saved again has a new id, so the old id has no players left.
        assertTrue(TeamRepository.getLineupPlayers(firstLineup).isEmpty());
        TeamRepository.resetLineup(secondLineup);
        // After day 1 is saved again without totals and day 2 is reset, no lineup shows in the
        // history.
        assertTrue(TeamRepository.getLineupHistory(team).isEmpty());

        ContentValues p = row("name", "Neri", "role", "A", "team", "Roma");
        // A value of 12.7 reads back as the integer 12.
        p.put("value", 12.7f);
        assertEquals(1, TeamRepository.saveTeamPlayers(team, Collections.singletonList(p)));
        assertEquals(12, (int) TeamRepository.getTeamPlayersByName(team).get("Neri").getAsInteger("value"));

        // Deleting the team also removes its lineups and players, as the null and empty reads
        // show, and only the other team is left.
        assertEquals(1, TeamRepository.deleteTeam(team));
        assertNull(TeamRepository.getLineupByTeamDay(team, 1));
        assertTrue(TeamRepository.getTeamPlayersByName(team).isEmpty());
        assertEquals(1, TeamRepository.getAllTeamsWithOptions().size());
    }

    @Test
    public void seasonQueriesReadTheSeasonFiles() {
        // Season queries take the year: the 2025 season's last day is 2, and only 2025 has
        // temporary marks.
        assertEquals(2, TeamRepository.getLastDay(2025));
        assertTrue(TeamRepository.hasTempMarks(2025));
        assertFalse(TeamRepository.hasTempMarks(2024));
        // Seasons come newest first.
        assertEquals(Arrays.asList(2025, 2024), TeamRepository.findSeasonsWithPlayer("Neri"));
        assertEquals(Collections.singletonList("Ferri"), TeamRepository.getTransferredPlayerNames());
        assertEquals(Arrays.asList("Atalanta", "Bologna", "Inter", "Lazio", "Milan", "Napoli", "Roma", "Torino"), TeamRepository.getTeamNames());

        Map<String, Integer> values = TeamRepository.getPlayerValues(Arrays.asList(row("name", "Neri"), row("name", "Greco")));
        assertEquals(2, values.size());
        assertEquals(40, (int) values.get("Greco"));

        ContentValues neri = null;
        // The stats list is not keyed by name, so it is scanned. If the player were missing, neri
        // would stay null and the next line would throw.
        for (ContentValues s : TeamRepository.getPlayerSeasonStats(2025, "corriere", false)) {
            if ("Neri".equals(s.getAsString("name"))) neri = s;
        }
        assertEquals(2, (int) neri.getAsInteger("caps"));
        assertEquals(2, (int) neri.getAsInteger("goals"));
        assertEquals(8.5, neri.getAsDouble("fmarkavg"), 1e-9);

        // One row holds both the home columns and the away columns for the player, source and
        // season.
        ContentValues split = TeamRepository.getPlayerHomeAwayStats("Neri", "corriere", 2025);
        assertEquals(1, (int) split.getAsInteger("caps_home"));
        assertEquals(2, (int) split.getAsInteger("goals_home"));
        assertEquals(5.5, split.getAsDouble("fmarkavg_away"), 1e-9);

        Map<String, ContentValues> live = TeamRepository.getPlayerStats(Arrays.asList(row("name", "Neri")), "gazzetta", false);
        assertEquals(2, (int) live.get("Neri").getAsInteger("caps"));
        // Temporary marks of the given source, one row for each of two players.
        assertEquals(2, TeamRepository.getTempMarksWithPlayers("gazzetta").size());
    }

    @Test
    public void theGuideIsEmptyUntilTheServersFileIsCopiedIn() throws Exception {
        // The guide starts without a players table.
        assertFalse(TeamRepository.hasPlayersTable());
        String path = GuideDatabase.getInstance().getReadableDatabase().getPath();
        // Closed before the copy, so the next query opens the replaced file and not a handle on
        // the old one.
        GuideDatabase.getInstance().close();
        // The path is relative to the working directory.
        Files.copy(new File("target/server-files/guida.db").toPath(), new File(path).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        assertTrue(TeamRepository.hasPlayersTable());
        List<ContentValues> teams = TeamRepository.getTeamsSortedByName();
        // Sorted by name, Milan comes first.
        assertEquals("Milan", teams.get(0).getAsString("name"));
        List<ContentValues> setPieces = TeamRepository.getPlayersWithSetPieces("Roma");
        assertEquals(Arrays.asList("Neri", "Verdi"), Arrays.asList(setPieces.get(0).getAsString("name"),
                setPieces.get(1).getAsString("name")));
        assertEquals("C", TeamRepository.findPlayerByName("Verdi").getAsString("role"));
        // An unknown name gives null, not an empty row.
        assertNull(TeamRepository.findPlayerByName("Nessuno"));
    }
}
