/*
 * Checks the team logo editor, the shirt editor and the competition fixtures editor under
 * Robolectric, each reached from the league hub or started directly. Tests pick grid items by
 * position with item, switch tabs by label with tab, and choose colours from the colour sheet with
 * colour. They then read back what was saved: from the rule's server through StartHelper.stored,
 * from the league JSON held in MyApplication.currentLeague, or by reopening the editor. games
 * reads the fixtures editor's rows as text, so saved fixtures can be compared as plain strings.
 * Results that would normally return to the opening screen are delivered to it by hand with
 * receiveResult.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The team's logo and shirt editors, and the competition's fixtures editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TeamEditorsTest {
    /**
     * Each test runs against this rule's server; the logo test reads stored team data from it.
     */
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    private static void tab(Activity screen, String name) {
        // Uses the first TabLayout found in the window. A label that matches no tab selects
        // nothing.
        TabLayout tabs = StartHelper.find(screen.getWindow().getDecorView(), TabLayout.class);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // contentEquals compares the tab's CharSequence text by its characters, so a styled
            // label still matches.
            if (name.contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
        }
        // Idling after the switch lets the grid fill with the new tab's items before a position is
        // tapped.
        StartHelper.idle(screen);
    }

    /** Taps the item at this position of the editor's grid. */
    private static void item(Activity screen, int position) {
        ((RecyclerView) screen.findViewById(R.id.itemsList)).getChildAt(position).performClick();
        // Idling lets the editor redraw its preview and open any sheet the tap asks for.
        StartHelper.idle(screen);
    }

    /** Picks the colour at this position of the colour sheet the editor opened. */
    private static void colour(Activity screen, int position) {
        RecyclerView sheet = screen.findViewById(R.id.colorSheetList);
        // The first idle lets the sheet opened by the previous tap lay out its rows; the second
        // applies the chosen colour.
        StartHelper.idle(screen);
        sheet.getChildAt(position).findViewById(R.id.view_color).performClick();
        StartHelper.idle(screen);
    }

    @Test
    public void theLogoIsDesignedSavedHandedBackAndShared() throws Exception {
        // The league name is given in capitals here, which still reaches the same league.
        LeagueActivity hub = StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI");
        LeagueTeamsActivity teams = StartHelper.start(LeagueTeamsActivity.class, StartHelper.tapAndFollow(hub, "Squadre"));
        assertTrue(StartHelper.runUntil(teams, () -> StartHelper.texts(teams).contains("ROSSI UNITED")));
        LeagueTeamPlayersActivity players = StartHelper.start(LeagueTeamPlayersActivity.class, StartHelper.tapAndFollow(teams, "ROSSI UNITED"));
        players.findViewById(R.id.customizeTeamButton).performClick();
        LeagueCustomizeLogoActivity logo = StartHelper.start(LeagueCustomizeLogoActivity.class, shadowOf(players).getNextStartedActivity());
        // The team's saved logo loads first (its dialog closes then) and would replace the choices below.
        assertTrue(StartHelper.untilDialogCloses(logo));

        // Shape 3, motif 2 and symbol 5 are picked by grid position, then three colour slots get
        // colours 2, 5 and 0 from the sheet.
        item(logo, 3);
        tab(logo, "Motivo");
        item(logo, 2);
        tab(logo, "Simbolo");
        item(logo, 5);
        tab(logo, "Colori");
        item(logo, 0);
        colour(logo, 2);
        item(logo, 1);
        colour(logo, 5);
        item(logo, 2);
        colour(logo, 0);
        logo.findViewById(R.id.saveButton).performClick();
        assertTrue(StartHelper.runUntil(logo, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Congratulazioni")));
        // The stored choices follow the grid positions plus one: shape item 3 is stored as 4 and
        // motif item 2 as 3. Symbol item 5 becomes 7 because one icon is left out of the grid.
        JSONObject maker = StartHelper.stored(standIn.server, "teams/11/logo_maker").getJSONObject("logo_maker");
        assertEquals(4, maker.getInt("shape"));
        assertEquals("C62828", maker.getString("color1"));
        assertEquals(3, maker.getInt("design"));
        assertEquals(7, maker.getInt("icon")); // logoicon5 is left out of the list

        // Sharing writes a PNG through the FileProvider, which allowSharing sets up.
        StartHelper.allowSharing();
        logo.findViewById(R.id.shareButton).performClick();
        assertEquals("image/png", ((Intent) shadowOf(logo).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        logo.finish();
        // Finishing hands back RESULT_OK with the team JSON, whose team_logo URL must serve the
        // uploaded image.
        assertEquals(Activity.RESULT_OK, shadowOf(logo).getResultCode());
        String url = new JSONObject(shadowOf(logo).getResultIntent().getStringExtra("team")).getString("team_logo");
        assertTrue(new java.net.URL(url).openStream().readAllBytes().length > 0);
        // The result is delivered to the players screen as the answer to its logo request, just as
        // the system would on return.
        shadowOf(players).receiveResult(new Intent(players, LeagueCustomizeLogoActivity.class), Activity.RESULT_OK, shadowOf(logo).getResultIntent());

        // Read again: the league's team carries the logo.
        assertEquals(url, StartHelper.stored(standIn.server, "leagues/1/teams").getJSONArray("teams").getJSONObject(0).getString("team_logo"));
        players.findViewById(R.id.customizeTeamButton).performClick();
        LeagueCustomizeLogoActivity again = StartHelper.start(LeagueCustomizeLogoActivity.class, shadowOf(players).getNextStartedActivity());
        // Reopened, the editor again loads the saved logo before its grids show the saved choices.
        assertTrue(StartHelper.untilDialogCloses(again));
        StartHelper.screenshot(again, "team-editors-logo.png");
        tab(again, "Simbolo");
        // The saved symbol and motif are highlighted, not the first item of each grid.
        assertTrue(chosen(again, 5) && !chosen(again, 0));
        tab(again, "Motivo");
        assertTrue(chosen(again, 2) && !chosen(again, 0));
    }

    /** Whether the editor's grid shows the item at this position as the chosen one. */
    private static boolean chosen(Activity screen, int position) {
        android.widget.ImageView image = ((RecyclerView) screen.findViewById(R.id.itemsList)).getChildAt(position).findViewById(R.id.shirtModelImage);
        // A chosen item is tinted with colorPrimary in SRC_ATOP mode, so an equal filter marks the
        // item shown as chosen.
        return new android.graphics.PorterDuffColorFilter(screen.getColor(R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_ATOP).equals(image.getColorFilter());
    }

    /** The image that the shirt editor's preview shows in this view, if any. */
    private static android.graphics.drawable.BitmapDrawable preview(Activity screen, int id) {
        android.graphics.drawable.Drawable image = ((android.widget.ImageView) screen.findViewById(id)).getDrawable();
        // Null while the view shows no bitmap, as with an empty or still-loading image, so callers
        // can wait for it.
        return image instanceof android.graphics.drawable.BitmapDrawable ? (android.graphics.drawable.BitmapDrawable) image : null;
    }

    @Test
    public void theShirtIsMadeLockedItemsAskForPremiumAndTheSavedShirtIsTheTeams() throws Exception {
        LeagueActivity hub = StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI");
        // The shirt editor is opened from the hub's shirt entry.
        LeagueCustomizeShirtActivity shirt = StartHelper.start(LeagueCustomizeShirtActivity.class, StartHelper.tapAndFollow(hub, "Maglia"));
        item(shirt, 1);
        // Locked items do not change the shirt; they open the in-app purchase screen.
        assertEquals(IAPActivity.class.getName(), shadowOf(shirt).getNextStartedActivity().getComponent().getClassName());
        tab(shirt, "Design");
        item(shirt, 2);
        assertEquals(IAPActivity.class.getName(), shadowOf(shirt).getNextStartedActivity().getComponent().getClassName());
        // A free design, so that later choices build on it.
        item(shirt, 0);
        tab(shirt, "Maniche");
        item(shirt, 0);
        // Sleeve item 2 must change the preview bitmap compared with item 0.
        android.graphics.Bitmap standard = preview(shirt, R.id.shirtImage).getBitmap();
        item(shirt, 2);
        assertFalse(standard.sameAs(preview(shirt, R.id.shirtImage).getBitmap()));
        tab(shirt, "Colori");
        item(shirt, 0);
        colour(shirt, 3);
        tab(shirt, "Sponsor");
        // The sponsor images load after the tab opens, so the test waits for the first one before
        // comparing.
        assertTrue(StartHelper.runUntil(shirt, () -> preview(shirt, R.id.sponsorView) != null));
        android.graphics.Bitmap first = preview(shirt, R.id.sponsorView).getBitmap();
        item(shirt, 1);
        assertTrue(StartHelper.runUntil(shirt, () -> preview(shirt, R.id.sponsorView) != null && !first.sameAs(preview(shirt, R.id.sponsorView).getBitmap())));
        tab(shirt, "Patch centrale");
        item(shirt, 1);

        StartHelper.screenshot(shirt, "team-editors-shirt.png");
        StartHelper.allowSharing();
        shirt.findViewById(R.id.shareButton).performClick();
        assertEquals("image/png", ((Intent) shadowOf(shirt).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shirt.findViewById(R.id.saveButton).performClick();
        // Saving uploads the shirt and then finishes with RESULT_OK.
        assertTrue(StartHelper.runUntil(shirt, shirt::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(shirt).getResultCode());

        // The hub reloads the league: its team has the shirt as it was made.
        shadowOf(hub).receiveResult(new Intent(hub, LeagueCustomizeShirtActivity.class), Activity.RESULT_OK, null);
        assertTrue(StartHelper.runUntil(hub, () -> !MyApplication.currentLeague.optJSONArray("teams").optJSONObject(0).isNull("shirt")));
        JSONObject saved = MyApplication.currentLeague.getJSONArray("teams").getJSONObject(0).getJSONObject("shirt");
        // Each stored field matches the pick from its tab: design item 0, sleeve item 2, colour 3,
        // sponsor 1 and central patch 1.
        assertEquals("trestrisce", saved.getString("design"));
        assertEquals("stripped", saved.getString("arms"));
        assertEquals("1565C0", saved.getString("primary_color"));
        assertEquals("Lega", saved.getString("sponsor"));
        assertEquals(1, saved.getInt("central_patch"));
        // shirt_url must serve the uploaded image.
        assertTrue(new java.net.URL(saved.getString("shirt_url")).openStream().readAllBytes().length > 0);
    }

    @Test
    public void theAwayShirtIsSavedApartAndReadBackOnReopening() throws Exception {
        LeagueActivity hub = StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI");
        // Nothing in the app opens the away shirt: from the host, with the extra the editor reads.
        Intent away = new Intent(hub, LeagueCustomizeShirtActivity.class).putExtra("editFirstTeam", false);
        // Sleeve item 1 is the only change, and it goes to the away shirt.
        LeagueCustomizeShirtActivity shirt = StartHelper.start(LeagueCustomizeShirtActivity.class, away);
        tab(shirt, "Maniche");
        item(shirt, 1);
        shirt.findViewById(R.id.saveButton).performClick();
        assertTrue(StartHelper.runUntil(shirt, shirt::isFinishing));

        // The league opened again from the home (cached, then reloaded) has the away shirt, the home shirt left as it was.
        LeagueActivity reopened = StartHelper.started(StartHelper.openLeague("LEGA DEGLI AMICI"), LeagueActivity.class);
        assertTrue(StartHelper.runUntil(reopened, () -> !MyApplication.currentLeague.optJSONArray("teams").optJSONObject(0).isNull("away_shirt")));
        JSONObject team = MyApplication.currentLeague.getJSONArray("teams").getJSONObject(0);
        // Sleeve item 1 is stored as "full" on the away shirt, while the home shirt stays null.
        assertEquals("full", team.getJSONObject("away_shirt").getString("arms"));
        assertTrue(team.isNull("shirt"));
        // Reopened with the same extra, the editor loads the away shirt, and sleeve item 1 shows
        // the selected cell background.
        LeagueCustomizeShirtActivity again = StartHelper.start(LeagueCustomizeShirtActivity.class, away);
        tab(again, "Maniche");
        View full = ((RecyclerView) again.findViewById(R.id.itemsList)).getChildAt(1);
        assertEquals(R.drawable.selected_cell_background, shadowOf(full.getBackground()).getCreatedFromResId());
    }

    /** The games the editor lists, as "home score-score away". */
    private static java.util.List<String> games(LeagueFixturesEditorActivity editor) {
        java.util.List<String> games = new java.util.ArrayList<>();
        // Every teamHome view starts one game. Its parent row holds the matching score and away
        // team views.
        for (View row : StartHelper.views(editor.getWindow().getDecorView(), View.class)) {
            if (row.getId() != R.id.teamHome) continue;
            ViewGroup game = (ViewGroup) row.getParent();
            // A game without a score shows "-" in each score view, so it reads as "Verdi Calcio
            // --- Bianchi FC".
            games.add(((android.widget.TextView) row).getText() + " " + ((android.widget.TextView) game.findViewById(R.id.scoreHome)).getText()
                    + "-" + ((android.widget.TextView) game.findViewById(R.id.scoreAway)).getText() + " " + ((android.widget.TextView) game.findViewById(R.id.teamAway)).getText());
        }
        return games;
    }

    @Test
    public void aTeamWithoutAUserListedFirstLeavesTheShirtAndLogoEditorsOpen() throws Exception {
        LeagueActivity hub = StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI");
        // A team with no user yet (no team_user_email) ahead of Mario's.
        org.json.JSONArray teams = new org.json.JSONArray().put(new JSONObject().put("id", 99).put("team_name", "Senza Utente"));
        org.json.JSONArray seeded = MyApplication.currentLeague.getJSONArray("teams");
        for (int i = 0; i < seeded.length(); i++) teams.put(seeded.get(i));
        // Changing the cached league in memory is enough: both editors look up the team from
        // MyApplication.currentLeague when they start.
        MyApplication.currentLeague.put("teams", teams);

        // Neither editor finishes at once, as it would if it failed to find the signed-in user's
        // team behind the team with no user.
        assertFalse(StartHelper.start(LeagueCustomizeShirtActivity.class, new Intent(hub, LeagueCustomizeShirtActivity.class)).isFinishing());
        assertFalse(StartHelper.start(LeagueCustomizeLogoActivity.class, new Intent(hub, LeagueCustomizeLogoActivity.class)).isFinishing());
    }

    @Test
    public void fixturesAreDeletedAddedGeneratedAndSavedWhereTheyAreRead() throws Exception {
        LeagueActivity hub = StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI");
        LeagueCompetitionsActivity competitions = StartHelper.start(LeagueCompetitionsActivity.class, StartHelper.tapAndFollow(hub, "Competizioni"));
        // The edit button shows only once the competitions have loaded.
        assertTrue(StartHelper.runUntil(competitions, () -> competitions.findViewById(R.id.editFixturesButton) != null));
        competitions.findViewById(R.id.editFixturesButton).performClick();
        Intent opened = shadowOf(competitions).getNextStartedActivity();
        LeagueFixturesEditorActivity editor = StartHelper.start(LeagueFixturesEditorActivity.class, opened);
        assertTrue(StartHelper.runUntil(editor, () -> games(editor).contains("Rossi United 2-1 Bianchi FC")));

        ((View) StartHelper.findText(editor.getWindow().getDecorView(), "Rossi United").getParent()).findViewById(R.id.deleteButton).performClick();
        StartHelper.idle(editor);
        StartHelper.findText(editor.getWindow().getDecorView(), "AGGIUNGI PARTITA").performClick();
        android.app.Dialog add = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.NumberPicker) add.findViewById(R.id.team1Picker)).setValue(2);
        ((android.widget.NumberPicker) add.findViewById(R.id.team2Picker)).setValue(1);
        add.findViewById(R.id.okButton).performClick();
        StartHelper.idle(editor);
        // Saving sends the fixtures to the server and finishes the editor.
        shadowOf(editor).clickMenuItem(R.id.action_save);
        assertTrue(StartHelper.runUntil(editor, editor::isFinishing));

        // Reopened with the same intent, the editor reads the saved fixtures: the new game is
        // there and the deleted one is gone.
        LeagueFixturesEditorActivity again = StartHelper.start(LeagueFixturesEditorActivity.class, opened);
        assertTrue(StartHelper.runUntil(again, () -> games(again).contains("Verdi Calcio --- Bianchi FC")));
        assertTrue(!games(again).contains("Rossi United 2-1 Bianchi FC"));

        // A generated calendar: every team plays or rests once a day, and it is what is read after saving.
        shadowOf(again).clickMenuItem(R.id.action_generate);
        StartHelper.idle(again);
        java.util.List<String> generated = games(again);
        // The generated calendar holds 12 games.
        assertEquals(12, generated.size());
        shadowOf(again).clickMenuItem(R.id.action_save);
        assertTrue(StartHelper.runUntil(again, again::isFinishing));
        LeagueFixturesEditorActivity generatedAgain = StartHelper.start(LeagueFixturesEditorActivity.class, opened);
        // After saving, the reopened editor lists the generated games in the same order.
        assertTrue(StartHelper.runUntil(generatedAgain, () -> games(generatedAgain).equals(generated)));
    }
}
