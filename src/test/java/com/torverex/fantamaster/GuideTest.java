/*
 * Robolectric tests of the auction guide, opened from a tile on the home, with native graphics.
 * They check the player list ordered by rating with locked values and a promo dialog, sorting and
 * team filters narrowing the list, and the role tabs. They also cover notes and lists made from
 * player pages, a team's formation and squad, the goalkeepers grid, the article and stats intents,
 * and the FeatureAccess unlock. openGuide waits until the list shows a known player, and each
 * later step uses the row, playerNames and openPlayer helpers. The next-screen helper follows the
 * started activity, so each screen runs as a real activity built from the intent the app sent.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.material.tabs.TabLayout;
import com.torverex.fantamaster.newguida.GuidaNewActivity;
import com.torverex.fantamaster.newguida.GuidaNewGoalkeepersActivity;
import com.torverex.fantamaster.newguida.GuidaNewTeamActivity;
import com.torverex.fantamaster.newguida.GuidaNewTeamSquadActivity;
import com.torverex.fantamaster.newguida.GuidaNewListPlayersActivity;
import com.torverex.fantamaster.newguida.GuidaNewListsActivity;
import com.torverex.fantamaster.newguida.GuidaNewPlayerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

/** The auction guide (GuidaNewActivity), opened from the home's tools: its database from the stand-in, sort, notes, lists, locks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GuideTest {
    /**
     * JUnit applies the StandIn rule around each test, and each test method gets its own instance
     * of the class and so of this field.
     */
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    /**
     * Taps the home's fourth tools tile. BIANCHI's text showing is the sign that the guide has
     * loaded its players.
     */
    private static GuidaNewActivity openGuide() throws Exception {
        GuidaNewActivity guide = StartHelper.fromHome(R.id.layout_tools_4, GuidaNewActivity.class);
        assertTrue(StartHelper.runUntil(guide, () -> StartHelper.texts(guide).contains("BIANCHI")));
        return guide;
    }

    /**
     * Walks only the list's subtree, depth first in child order, so names come in the order the
     * laid-out rows are held.
     */
    private static List<String> playerNames(Activity guide) {
        List<String> names = new java.util.ArrayList<>();
        collect(guide.findViewById(R.id.list), names);
        return names;
    }

    private static void collect(View view, List<String> names) {
        // Only the name view's own visibility is checked. A visible name inside a hidden parent
        // would still be counted.
        if (view.getId() == R.id.playerName && view.getVisibility() == View.VISIBLE) names.add(((TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collect(((android.view.ViewGroup) view).getChildAt(i), names);
        }
    }

    private static View row(Activity activity, String player) {
        // Guide rows are swipe containers; null is returned when no row shows the name, and
        // callers then fail with a NullPointerException.
        return StartHelper.findRow(activity.getWindow().getDecorView(), R.id.swipeLayout, R.id.playerName, player);
    }

    private static GuidaNewPlayerActivity openPlayer(GuidaNewActivity guide, String name) throws InterruptedException {
        // The tap target is layoutMain inside the swipe row, not the row itself.
        row(guide, name).findViewById(R.id.layoutMain).performClick();
        return StartHelper.next(guide, GuidaNewPlayerActivity.class);
    }

    @Test
    public void theGuideDownloadsItsDatabaseAndListsThePlayersByRatingWithTheirValuesLocked() throws Exception {
        GuidaNewActivity guide = openGuide();

        // By rating the order runs GRECO first to BIANCHI last. The guide's update time is stored,
        // and getLong's default of 0 would mean no download was recorded.
        assertEquals(Arrays.asList("GRECO", "NERI", "VERDI", "ROSSI", "GALLO", "BIANCHI"), playerNames(guide));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).getLong("last_update_guida", 0) > 0);

        // Unpaid: the value is locked and a tap on it offers the Master Pack or a video.
        View locked = row(guide, "GRECO").findViewById(R.id.lockedValueView);
        // With no feature unlocked, each row shows lockedValueView over its value.
        assertEquals(View.VISIBLE, locked.getVisibility());
        locked.performClick();
        Dialog promo = ShadowDialog.getLatestDialog();
        assertTrue(promo.isShowing());
        assertTrue(StartHelper.texts(promo.getWindow().getDecorView()).contains("DOMINA L'ASTA"));
    }

    @Test
    public void theSortSheetOrdersByNameAndTheFiltersAndRoleTabsNarrowTheList() throws Exception {
        GuidaNewActivity guide = openGuide();

        // ordinaPer opens a dialog. Idling lets its rows bind before the "Nome" row is searched
        // for.
        shadowOf(guide).clickMenuItem(R.id.ordinaPer);
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        StartHelper.idle(guide);
        StartHelper.findRow(sheet, R.id.layoutMain, R.id.text_title, "Nome").performClick();
        sheet.findViewById(R.id.button_done).performClick();
        // Both the size and the first name are awaited, so the list is read only once it has been
        // fully rebuilt in name order.
        assertTrue(StartHelper.runUntil(guide, () -> playerNames(guide).size() == 6 && playerNames(guide).get(0).equals("BIANCHI")));
        assertEquals(Arrays.asList("BIANCHI", "GALLO", "GRECO", "NERI", "ROSSI", "VERDI"), playerNames(guide));

        // Filters: Milan's players only.
        shadowOf(guide).clickMenuItem(R.id.ordinaPer);
        // The same menu item's dialog has a filters tab at index 1. After layout, the first team
        // entry of teamsRecycler is toggled.
        View filters = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((TabLayout) filters.findViewById(R.id.sectionTabLayout)).getTabAt(1).select();
        StartHelper.layout(filters);
        ((androidx.recyclerview.widget.RecyclerView) filters.findViewById(R.id.teamsRecycler)).getChildAt(0).findViewById(R.id.linearLayout).performClick();
        StartHelper.idle(guide);
        filters.findViewById(R.id.button_done).performClick();
        // Only Milan's two players stay. The name sort chosen above still holds, so GALLO comes
        // before GRECO, though rating order puts GRECO first.
        assertTrue(StartHelper.runUntil(guide, () -> playerNames(guide).equals(Arrays.asList("GALLO", "GRECO"))));

        ((TabLayout) guide.findViewById(R.id.roleTabLayout)).getTabAt(1).select();
        // Role tab index 1 keeps only the goalkeeper GALLO, under the "PORTIERI" header.
        assertTrue(StartHelper.runUntil(guide, () -> playerNames(guide).equals(Arrays.asList("GALLO"))));
        assertTrue(StartHelper.texts(guide).contains("PORTIERI"));
    }

    @Test
    public void aNoteWrittenFromTheListIsKeptAndShownOnThePlayersPage() throws Exception {
        GuidaNewActivity guide = openGuide();

        // layoutActionNotes opens an editor inside the guide activity. Once the note is confirmed,
        // the row's label becomes "Vedi nota".
        row(guide, "NERI").findViewById(R.id.layoutActionNotes).performClick();
        StartHelper.idle(guide);
        ((TextView) guide.findViewById(R.id.noteEdit)).setText("Da prendere al primo giro");
        guide.findViewById(R.id.confirmNote).performClick();
        StartHelper.idle(guide);
        assertEquals("Vedi nota", ((TextView) row(guide, "NERI").findViewById(R.id.noteLabel)).getText().toString());

        // The player page shows the same note text, so the note is stored where both screens read
        // it.
        GuidaNewPlayerActivity player = openPlayer(guide, "NERI");
        assertEquals("Da prendere al primo giro", ((TextView) player.findViewById(R.id.text_player_notes)).getText().toString());
    }

    @Test
    public void aListMadeOnAPlayersPageShowsInTheListsScreenAndCanBeDeleted() throws Exception {
        GuidaNewListsActivity lists = makeList();
        // The typed name "Centrocampo" is shown in upper case, with a count of one player.
        assertTrue(StartHelper.shows(lists, "CENTROCAMPO", "1 Giocatore"));
        openList(lists);

        // layoutRemove asks through an AlertDialog; its positive button removes the list.
        StartHelper.findRow(lists.getWindow().getDecorView(), R.id.layoutMain, R.id.listName, "CENTROCAMPO").findViewById(R.id.layoutRemove).performClick();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        StartHelper.idle(lists);
        assertFalse(StartHelper.texts(lists).contains("CENTROCAMPO"));
        // The shared lists' "lists" entry is back to an empty JSON array.
        assertTrue(MyApplication.getSharedLists().get("lists").toString().equals("[]"));
    }

    /** VERDI's page makes the list "Centrocampo" ("Aggiungi a lista" asks for a name while there is none); the lists screen opens. */
    private static GuidaNewListsActivity makeList() throws Exception {
        // The "add to list" action, the name editor and confirm run on the player page. The lists
        // screen is then opened from the guide's add_list menu item, not from the player page.
        GuidaNewActivity guide = openGuide();
        GuidaNewPlayerActivity player = openPlayer(guide, "VERDI");
        player.findViewById(R.id.layoutAddList).performClick();
        StartHelper.idle(player);
        ((TextView) player.findViewById(R.id.oneLineEdit)).setText("Centrocampo");
        player.findViewById(R.id.confirmButton).performClick();
        StartHelper.idle(player);
        shadowOf(guide).clickMenuItem(R.id.add_list);
        return StartHelper.next(guide, GuidaNewListsActivity.class);
    }

    private static GuidaNewListPlayersActivity openList(GuidaNewListsActivity lists) throws Exception {
        StartHelper.findRow(lists.getWindow().getDecorView(), R.id.layoutMain, R.id.listName, "CENTROCAMPO").performClick();
        GuidaNewListPlayersActivity listPlayers = StartHelper.next(lists, GuidaNewListPlayersActivity.class);
        // The list's players load asynchronously, so VERDI is awaited before the screen is
        // returned.
        assertTrue(StartHelper.runUntil(listPlayers, () -> StartHelper.texts(listPlayers).contains("VERDI")));
        return listPlayers;
    }

    @Test
    public void aListsPlayerKeepsItsNoteShowsItsRatingOnceUnlockedAndLeavesTheList() throws Exception {
        GuidaNewListsActivity lists = makeList();
        GuidaNewListPlayersActivity listPlayers = openList(lists);

        // Unpaid: the rating is locked and offers the promo.
        row(listPlayers, "VERDI").findViewById(R.id.lockedValueView).performClick();
        assertTrue(StartHelper.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("DOMINA L'ASTA"));

        row(listPlayers, "VERDI").findViewById(R.id.layoutActionNotes).performClick();
        StartHelper.idle(listPlayers);
        ((TextView) listPlayers.findViewById(R.id.noteEdit)).setText("Rigorista di riserva");
        listPlayers.findViewById(R.id.confirmNote).performClick();
        StartHelper.idle(listPlayers);

        // Opened again, with the video's unlock recorded: the note and the rating show.
        listPlayers.finish();
        FeatureAccess.getInstance().unlock("Guida", 60);
        GuidaNewListPlayersActivity again = openList(lists);
        View verdi = row(again, "VERDI");
        // Unlocked, VERDI's rating shows as "8". The lists label reads "Gestisci lista" because he
        // belongs to a list.
        assertEquals("8", ((TextView) verdi.findViewById(R.id.textValue)).getText().toString());
        assertEquals("Vedi nota", ((TextView) verdi.findViewById(R.id.noteLabel)).getText().toString());
        assertEquals("Gestisci lista", ((TextView) verdi.findViewById(R.id.listsLabel)).getText().toString());
        verdi.findViewById(R.id.layoutActionNotes).performClick();
        StartHelper.idle(again);
        assertEquals("Rigorista di riserva", ((TextView) again.findViewById(R.id.noteText)).getText().toString());

        // Unticked from its only list, VERDI leaves it: the screen closes and the list is empty.
        verdi.findViewById(R.id.layoutActionLists).performClick();
        StartHelper.idle(again);
        again.findViewById(R.id.linearRow).performClick();
        again.findViewById(R.id.confirmNote).performClick();
        StartHelper.idle(again);
        assertTrue(again.isFinishing());
        // The lists screen then reports the list as empty.
        assertTrue(StartHelper.runUntil(lists, () -> StartHelper.texts(lists).contains("Nessun giocatore")));
    }

    @Test
    public void aTeamShowsItsFormationAndOpensItsSquad() throws Exception {
        GuidaNewActivity guide = openGuide();
        ((TabLayout) guide.findViewById(R.id.sectionTabLayout)).getTabAt(1).select();
        StartHelper.idle(guide);
        StartHelper.findRow(guide.getWindow().getDecorView(), R.id.layoutMain, R.id.teamName, "ROMA").performClick();
        GuidaNewTeamActivity team = StartHelper.next(guide, GuidaNewTeamActivity.class);

        // The formation view writes player names in title case. The squad screen writes them in
        // upper case, and GRECO is absent because he is not in Roma's squad.
        assertEquals("Modulo: 3-5-2", ((TextView) team.findViewById(R.id.text_formation)).getText().toString());
        assertTrue(StartHelper.shows(team, "Rossi", "Neri", "Verdi"));

        team.findViewById(R.id.buttonPlayers).performClick();
        GuidaNewTeamSquadActivity squad = StartHelper.next(team, GuidaNewTeamSquadActivity.class);
        assertTrue(StartHelper.runUntil(squad, () -> StartHelper.shows(squad, "ROSSI", "BIANCHI", "VERDI", "NERI")));
        assertFalse(StartHelper.texts(squad).contains("GRECO"));
    }

    @Test
    public void aTeamsRegularsMissingFromThePlayersLeaveTheirSlotsEmpty() throws Exception {
        GuidaNewActivity guide = openGuide();
        ((TabLayout) guide.findViewById(R.id.sectionTabLayout)).getTabAt(1).select();
        StartHelper.idle(guide);
        StartHelper.findRow(guide.getWindow().getDecorView(), R.id.layoutMain, R.id.teamName, "MILAN").performClick();
        GuidaNewTeamActivity team = StartHelper.next(guide, GuidaNewTeamActivity.class);

        // Milan's regulars name 11 players; the guide holds only Gallo and Greco.
        List<View> shown = new java.util.ArrayList<>();
        // Only the visible PlayerViews in the field fragment are counted. The regulars not held by
        // the guide leave their slots hidden, so 2 of the 11 show.
        visiblePlayerViews(team.getSupportFragmentManager().findFragmentById(R.id.fieldFragment).getView(), shown);
        assertEquals(2, shown.size());
    }

    private static void visiblePlayerViews(View view, List<View> found) {
        // Pruning at any hidden view skips whole hidden subtrees, and the search stops descending
        // once it reaches a PlayerView.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof com.torverex.fantamaster.playersCompare.PlayerView) found.add(view);
        else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) visiblePlayerViews(((android.view.ViewGroup) view).getChildAt(i), found);
        }
    }

    @Test
    public void theGoalkeepersGridPairsTheTeamsGoalkeepers() throws Exception {
        GuidaNewActivity guide = openGuide();
        shadowOf(guide).clickMenuItem(R.id.action_gk_grid);
        GuidaNewGoalkeepersActivity goalkeepers = StartHelper.next(guide, GuidaNewGoalkeepersActivity.class);
        // The grid shows its best-pairings header, goalkeeper names and a pairing value.
        assertTrue(StartHelper.shows(goalkeepers, "MIGLIORI ABBINAMENTI", "Gallo", "Rossi", "30"));

        goalkeepers.findViewById(R.id.layoutTool).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // layoutTool opens a GoalkeeperGuideDialog. Its selected team starts as Milan, and its
        // cells carry the pairing values.
        assertTrue(picker instanceof guide.GoalkeeperGuideDialog);
        View sheet = picker.getWindow().getDecorView();
        StartHelper.idle(goalkeepers);
        assertEquals("Milan", ((TextView) sheet.findViewById(R.id.textSelectedTeam)).getText().toString());
        // Milan picked: Roma's cell tells how its goalkeepers pair with Milan's.
        assertTrue(StartHelper.texts(sheet).contains("30"));
    }

    @Test
    public void aPlayersPageOpensItsArticleInTheAppAndItsStats() throws Exception {
        GuidaNewActivity guide = openGuide();
        GuidaNewPlayerActivity player = openPlayer(guide, "ROSSI");

        player.findViewById(R.id.buttonArticle).performClick();
        android.content.Intent article = StartHelper.nextIntent(player);
        assertEquals(FantaNewsNativeActivity.class.getName(), article.getComponent().getClassName());
        // The article opens in an in-app activity at the news post URL that
        // ApiClient.getNewsPostUrl builds for id 1.
        assertEquals(ApiClient.getNewsPostUrl(1), article.getStringExtra("url"));

        player.findViewById(R.id.buttonStats).performClick();
        android.content.Intent stats = StartHelper.nextIntent(player);
        assertEquals(com.torverex.fantamaster.newstats.NewStatsDetailActivity.class.getName(), stats.getComponent().getClassName());
        // The stats intent carries the player's name in title case under the "player" extra.
        assertEquals("Rossi", stats.getStringExtra("player"));
    }

    @Test
    public void theGuideVideoUnlocksTheValuesForAnHour() {
        // The guide's feature starts locked. The "Guida" unlock turns on only guida_asta_2025 and
        // leaves the advanced stats feature off.
        assertFalse(MyApplication.hasFeature("guida_asta_2025"));
        // What RewardedAdManager records when the "Guida" video is watched to its end.
        FeatureAccess.getInstance().unlock("Guida", 60);
        assertTrue(MyApplication.hasFeature("guida_asta_2025"));
        assertFalse(MyApplication.hasFeature("advanced_stats_2025"));
    }
}
