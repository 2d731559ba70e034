/*
 * Drives the league lineup screen through real taps under Robolectric, then checks its labels, its
 * save button and the intents it starts. Each test logs into a league through StartHelper and
 * follows the hub's lineup row into LineupLeagueActivity, and most of them do this through
 * openFromHub, which first checks the intent the hub sends. On the screen, pick chooses a name in
 * a players sheet that an earlier click opened, and emptyFieldSlot walks the pitch's view tree to
 * find a free slot. The screen loads its data asynchronously, so each click that opens or refills
 * a list is followed by StartHelper.idle, and waits on server results use runUntil.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Setting my lineup in a league: from the hub's "Formazione" row to the saved lineup read again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LineupLeagueActivityTest {
    /**
     * JUnit applies this rule around each test method, so whatever it prepares is in place before
     * the first openLeague call.
     */
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    /**
     * Follows the hub's lineup row and checks that its intent names this activity for team 11 and
     * day 3. getLongExtra and getIntExtra default to 0 here, so a missing extra fails the
     * assertion instead of passing.
     */
    private static LineupLeagueActivity openFromHub(LeagueActivity hub) throws Exception {
        Intent opened = StartHelper.tapAndFollow(hub, "Formazione");
        assertEquals(LineupLeagueActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(11, opened.getLongExtra("teamId", 0));
        assertEquals(3, opened.getIntExtra("day", 0));
        // setup takes the activity through create, start and resume, and idle then lets its
        // loading finish before any caller reads a view.
        LineupLeagueActivity lineup = Robolectric.buildActivity(LineupLeagueActivity.class, opened).setup().get();
        StartHelper.idle(lineup);
        return lineup;
    }

    private static String text(LineupLeagueActivity lineup, int id) {
        // The id must name a TextView or a subclass such as a Button; any other view type throws
        // ClassCastException.
        return ((TextView) lineup.findViewById(id)).getText().toString();
    }

    /** Taps the player in the open players sheet. */
    static void pick(LineupBaseActivity lineup, String player) {
        // Idling first lets the sheet opened by the caller's click bind its rows before the tap
        // looks for the name.
        StartHelper.idle(lineup);
        StartHelper.tap(lineup.findViewById(R.id.playersRecycler), player);
        // Idling again lets the selection reach the pitch, the bench and the labels before the
        // next assertion.
        StartHelper.idle(lineup);
    }

    /** The first empty slot on the pitch (a plain CardView; players are PlayerViews). */
    static View emptyFieldSlot(View root) {
        // The exact class comparison matches only a plain CardView and skips its subclasses, which
        // is how a free slot is told apart from a filled one.
        if (root.getClass() == CardView.class) return root;
        // The search is depth first in child order, so the first free slot in layout order wins.
        // It returns null when the pitch is full, and callers then fail on performClick.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = emptyFieldSlot(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void theLineupSetFromTheHubIsSavedAndShownWhenReopened() throws Exception {
        LeagueActivity hub = StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI");
        LineupLeagueActivity lineup = openFromHub(hub);
        // This league's saved lineup for day 3 opens on 3-4-3, with a captain and 4 players on the
        // bench.
        assertEquals("3-4-3", text(lineup, R.id.selectFormationLabel));
        assertEquals("NERI", text(lineup, R.id.captainButton));
        assertEquals("4", text(lineup, R.id.benchTotCountLabel));

        // 4-3-3: a fourth defender's slot opens and the last midfielder (Villa) leaves the field.
        lineup.findViewById(R.id.selectFormationLayout).performClick();
        StartHelper.idle(lineup);
        StartHelper.tap(lineup.findViewById(R.id.moduleRecycler), "4-3-3");
        StartHelper.idle(lineup);
        // The new formation leaves one slot empty, and an incomplete lineup keeps save disabled.
        assertFalse(lineup.findViewById(R.id.saveLineupButton).isEnabled());
        // Fontana leaves the bench for the empty slot; Villa takes his place on the bench.
        StartHelper.tap(lineup.findViewById(R.id.benchRecyclerView), "Fontana");
        StartHelper.idle(lineup);
        // The slot opened by the formation change is the only free one, and clicking it shows the
        // players sheet that pick then uses.
        emptyFieldSlot(lineup.findViewById(R.id.fieldFragment)).performClick();
        pick(lineup, "Fontana");
        // With all eleven slots filled again, save becomes enabled.
        assertTrue(lineup.findViewById(R.id.saveLineupButton).isEnabled());
        // The bench's "+" cell opens the sheet again to fill the bench place that was just
        // emptied.
        StartHelper.tap(lineup.findViewById(R.id.benchRecyclerView), "+");
        pick(lineup, "Villa");
        // Greco is captain, and Serra comes on for Verdi if Verdi has not played by the 60th minute.
        lineup.findViewById(R.id.captainButton).performClick();
        pick(lineup, "Greco");
        lineup.findViewById(R.id.createSwapButton).performClick();
        StartHelper.idle(lineup);
        lineup.findViewById(R.id.createSwapPlayer1Layout).performClick();
        pick(lineup, "Verdi");
        lineup.findViewById(R.id.createSwapPlayer2Layout).performClick();
        pick(lineup, "Serra");
        ((ViewGroup) lineup.findViewById(R.id.swapTypesLayout)).getChildAt(2).performClick();
        lineup.findViewById(R.id.swapConfirmButton).performClick();
        StartHelper.idle(lineup);
        // The label reads as swaps made out of the maximum, so one of three here.
        assertEquals("1 di 3", text(lineup, R.id.swapCountLabel));

        lineup.findViewById(R.id.saveLineupButton).performClick();
        // Save opens a confirmation dialog, and its saveButton is what sends the lineup.
        ShadowDialog.getLatestDialog().findViewById(R.id.saveButton).performClick();
        // The post-send dialog and its close button appear only once the send has answered, so the
        // test waits for them before reopening.
        assertTrue(StartHelper.runUntil(lineup, () -> ShadowDialog.getLatestDialog().findViewById(R.id.postSendLineupClose) != null));

        // A fresh activity is built from a new hub intent, so these values come from its own load
        // and not from the edited screen's views.
        LineupLeagueActivity reopened = openFromHub(hub);
        assertEquals("4-3-3", text(reopened, R.id.selectFormationLabel));
        assertEquals("GRECO", text(reopened, R.id.captainButton));
        assertEquals("1 di 3", text(reopened, R.id.swapCountLabel));
        // The sentence is matched whole, with the starter's name upper-cased and the 60th minute
        // from the chosen swap type.
        assertTrue(StartHelper.texts(reopened).contains("Applica lo swap se VERDI non scende in campo entro il 60'"));
        assertNotNull(StartHelper.findText(reopened.findViewById(R.id.benchRecyclerView), "Villa"));
        assertNotNull(StartHelper.findText(reopened.findViewById(R.id.fieldFragment), "Fontana"));

        // The league's lineups for its day (the 3rd) show it: the row, then its detail.
        LeagueLineupsActivity lineups = Robolectric.buildActivity(LeagueLineupsActivity.class, StartHelper.tapAndFollow(hub, "Formazioni")).setup().get();
        assertTrue(StartHelper.runUntil(lineups, () -> StartHelper.texts(lineups).contains("ROSSI UNITED"))); // the first day's rows
        StartHelper.tap(lineups.findViewById(R.id.daysList), "3");
        assertTrue(StartHelper.runUntil(lineups, () -> StartHelper.texts(lineups).containsAll(java.util.Arrays.asList("ROSSI UNITED", "4-3-3", "Mario Rossi"))));
        StartHelper.tap(lineups.findViewById(R.id.lineupsList), "ROSSI UNITED");
        // The row tap starts the detail activity asynchronously. peekNextStartedActivity polls
        // without taking the intent, and getNextStartedActivity then takes it to build the detail
        // screen.
        assertTrue(StartHelper.runUntil(lineups, () -> shadowOf(lineups).peekNextStartedActivity() != null));
        LeagueLineupsDetailActivity detail = Robolectric.buildActivity(LeagueLineupsDetailActivity.class, shadowOf(lineups).getNextStartedActivity()).setup().get();
        StartHelper.idle(detail);
        // The captain is marked "(C)" in the detail, and "PANCHINA" heads the bench section.
        assertTrue(StartHelper.texts(detail).containsAll(java.util.Arrays.asList("4-3-3", "Greco (C)", "Fontana", "PANCHINA")));
    }

    private static Intent next(LineupLeagueActivity lineup) throws InterruptedException {
        // runUntil's result is ignored, so if nothing starts in time the method returns null and
        // the caller fails on its first use of the intent.
        StartHelper.runUntil(lineup, () -> shadowOf(lineup).peekNextStartedActivity() != null);
        return shadowOf(lineup).getNextStartedActivity();
    }

    @Test
    public void thePlayersSheetHandsOnToStatsPollsComparatorAndPurchase() throws Exception {
        LineupLeagueActivity lineup = openFromHub(StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI"));
        // The team menu item opens the players sheet whose rows are searched below.
        shadowOf(lineup).clickMenuItem(R.id.action_team);
        StartHelper.idle(lineup);
        ViewGroup rows = lineup.findViewById(R.id.playersRecycler);
        View row = rows.getChildAt(0);
        // Only rows already laid out in the recycler are searched, in order, until one contains
        // the name.
        for (int i = 0; StartHelper.findText(row, "Rossi") == null; i++) row = rows.getChildAt(i);
        row.findViewById(R.id.standardStatsLayout).performClick();
        Intent stats = next(lineup);
        // The target is compared by class name string, so the test does not need those classes
        // imported.
        assertEquals("com.torverex.fantamaster.newstats.NewStatsDetailActivity", stats.getComponent().getClassName());
        assertEquals("Rossi", stats.getStringExtra("player"));
        lineup.findViewById(R.id.ballottaggioHeaderView).performClick();
        Intent poll = next(lineup);
        assertEquals("com.torverex.fantamaster.ballottaggi.BallottaggiActivity", poll.getComponent().getClassName());
        // Only the presence of createType is checked, not its value.
        assertNotNull(poll.getSerializableExtra("createType"));

        // The comparator is behind the paywall: the video never fills, which is no network error, so it opens.
        lineup.findViewById(R.id.viceAllButton).performClick();
        StartHelper.idle(lineup);
        lineup.findViewById(R.id.comparator).performClick();
        // The video button is searched in the dialog's own decor view, because the dialog's views
        // are not under the activity's views.
        StartHelper.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "GUARDA UN VIDEO PUBBLICITARIO");
        Intent compare = next(lineup);
        assertEquals("com.torverex.fantamaster.playersCompare.PlayersCompareChooseMainActivity", compare.getComponent().getClassName());
        // teamPlayers is a string, and a quoted player name inside it shows that the roster was
        // written into the extra.
        assertTrue(compare.getStringExtra("teamPlayers").contains("\"Riva\""));

        // Without a paid pack the notifications toggle opens the purchase and stays off.
        lineup.findViewById(R.id.toggleNotificationsLayout).performClick();
        assertEquals(IAPActivity.class.getName(), next(lineup).getComponent().getClassName());
        // The label still reads off after the purchase screen starts, so the toggle did not switch
        // on.
        assertEquals("NOTIFICHE DISATTIVATE", text(lineup, R.id.toggleNotificationsLabel));
    }

    @Test
    public void shareSendsTheLineupImageOrAStory() throws Exception {
        LineupLeagueActivity lineup = openFromHub(StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI"));
        // Sharing is allowed before the menu click, and StartHelper.pick then chooses the option
        // by its label.
        StartHelper.allowSharing();
        shadowOf(lineup).clickMenuItem(R.id.action_share);
        StartHelper.pick("Altro");
        Intent chooser = next(lineup);
        // The started intent is a chooser, and the ACTION_SEND that carries the image is wrapped
        // inside it as EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Without Instagram the story can't be sent, and the user is told.
        shadowOf(lineup).clickMenuItem(R.id.action_share);
        StartHelper.pick("Storia Instagram");
        // No Instagram app is installed in the Robolectric environment, so the story option ends
        // in this toast.
        assertEquals("La tua app Instagram non e' abilitata alla condivisione di storie", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLineupIsSavedOnlyWhenCompleteAndWithACaptain() throws Exception {
        LineupLeagueActivity lineup = openFromHub(StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI"));
        // Tapping the captain on the field takes him off it, and the captain with him.
        StartHelper.tap(lineup.findViewById(R.id.fieldFragment), "Neri");
        // Taking the captain off the field clears the captain, which shows as "NESSUNO", and
        // leaves a slot empty.
        assertEquals("NESSUNO", text(lineup, R.id.captainButton));
        assertFalse(lineup.findViewById(R.id.saveLineupButton).isEnabled());
        emptyFieldSlot(lineup.findViewById(R.id.fieldFragment)).performClick();
        // Putting the same player back completes the lineup, but the captain stays unset.
        pick(lineup, "Neri");
        lineup.findViewById(R.id.saveLineupButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.saveButton).performClick();
        // Save is enabled, yet confirming it is refused with this toast because there is no
        // captain.
        assertEquals("E' necessario selezionare il capitano prima di poter salvare la formazione", ShadowToast.getTextOfLatestToast());

        // Reset empties the field and the bench.
        lineup.findViewById(R.id.resetLineupButton).performClick();
        assertFalse(lineup.findViewById(R.id.saveLineupButton).isEnabled());
        // The bench count falls to "0" after the reset, from the 4 shown on opening.
        assertEquals("0", text(lineup, R.id.benchTotCountLabel));
    }

    @Test
    public void aLongPressOnAStarterMakesHimCaptain() throws Exception {
        LineupLeagueActivity lineup = openFromHub(StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI"));
        // findText returns the view holding the text, so the loop climbs parents until it reaches
        // the PlayerView card that handles the long click.
        View card = StartHelper.findText(lineup.findViewById(R.id.fieldFragment), "Bianchi");
        while (!(card instanceof com.torverex.fantamaster.playersCompare.PlayerView)) card = (View) card.getParent();
        card.performLongClick();
        assertEquals("BIANCHI", text(lineup, R.id.captainButton));
    }

    @Test
    public void thePreviousDaysLineupIsLoadedIntoTheScreen() throws Exception {
        LineupLeagueActivity lineup = openFromHub(StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI"));
        lineup.findViewById(R.id.prevDayLineupButton).performClick();
        // The previous day's lineup loads asynchronously, so the test waits for its formation
        // label before reading the captain and the pitch.
        assertTrue(StartHelper.runUntil(lineup, () -> text(lineup, R.id.selectFormationLabel).equals("4-4-2")));
        assertEquals("GRECO", text(lineup, R.id.captainButton));
        assertNotNull(StartHelper.findText(lineup.findViewById(R.id.fieldFragment), "Gallo"));
    }

    @Test
    public void aSwapPairsGoalkeepersOnlyWithGoalkeepersAndGoesWhenItsStarterLeaves() throws Exception {
        LineupLeagueActivity lineup = openFromHub(StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI"));
        lineup.findViewById(R.id.createSwapButton).performClick();
        StartHelper.idle(lineup);
        lineup.findViewById(R.id.createSwapPlayer1Layout).performClick();
        pick(lineup, "Rossi");
        lineup.findViewById(R.id.createSwapPlayer2Layout).performClick();
        StartHelper.idle(lineup);
        // After a goalkeeper is chosen as the first player, the second sheet offers exactly one
        // row: the roster's only other goalkeeper.
        assertEquals(1, ((ViewGroup) lineup.findViewById(R.id.playersRecycler)).getChildCount());
        pick(lineup, "Gallo");
        ((ViewGroup) lineup.findViewById(R.id.swapTypesLayout)).getChildAt(0).performClick();
        lineup.findViewById(R.id.swapConfirmButton).performClick();
        StartHelper.idle(lineup);
        // The swap counts once confirmed, so one of three.
        assertEquals("1 di 3", text(lineup, R.id.swapCountLabel));

        StartHelper.tap(lineup.findViewById(R.id.fieldFragment), "Rossi");
        // Taking the swap's starter off the field removes the swap, and the count goes back to 0
        // of 3.
        assertEquals("0 di 3", text(lineup, R.id.swapCountLabel));
    }

    @Test
    public void theSponsorsFieldOpensItsLink() throws Exception {
        LeagueActivity hub = StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI");
        // The remote "field_skin" gives this league a sponsor's skin (the other leagues none).
        com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().setDefaultsAsync(java.util.Collections.singletonMap("field_skin", "{\"skin_enabled\": true, "
                + "\"league_1\": {\"skin_variants\": [{\"border_color\": \"1E7A3C\", \"logo\": \"" + ApiClient.getFileUrl("logo.png") + "\", \"link\": \"https://sponsor.example/\"}]}}"));
        LineupLeagueActivity lineup = openFromHub(hub);
        // The first sponsor image belongs to that single variant, and a click opens its link with
        // ACTION_VIEW.
        lineup.findViewById(R.id.sponsorImage1).performClick();
        Intent link = next(lineup);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://sponsor.example/", link.getDataString());
    }

    @Test
    public void aStarterDroppedOnTheBenchSwapsOnlyWithAPlayerOfHisRole() throws Exception {
        LineupLeagueActivity lineup = openFromHub(StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI"));
        // The pitch hands its drops on: Bianchi (slot 1, D) onto Gallo (bench 0, P) is refused, onto Lombardi (bench 1, D) swaps them.
        lineup.onBenchDrop(1, 0, "D");
        assertEquals("Bianchi", lineup.startingPlayers.get(1));
        // Bench 1 holds a player of the same role, so the two lists exchange entries at index 1.
        lineup.onBenchDrop(1, 1, "D");
        assertEquals("Lombardi", lineup.startingPlayers.get(1));
        assertEquals("Bianchi", lineup.benchPlayers.get(1));
        // Two starters dropped on each other change places.
        lineup.swapPlayers(4, 5);
        // swapPlayers exchanges starting positions 4 and 5, and subList(4, 6) reads exactly those
        // two.
        assertEquals(java.util.Arrays.asList("Ferri", "Verdi"), lineup.startingPlayers.subList(4, 6));
    }

    @Test
    public void luciasLineupInHerSecondLeagueOffersHerRosterAndTheHubSaysSoWhenItCantBeDownloaded() throws Exception {
        LeagueActivity hub = StartHelper.openLeague("lucia@example.com", "lucia123", "LEGA DEL LUNEDI");
        Intent opened = StartHelper.tapAndFollow(hub, "Formazione");
        // A second account's team in another league travels as team 21.
        assertEquals(21, opened.getLongExtra("teamId", 0));
        LineupLeagueActivity lineup = Robolectric.buildActivity(LineupLeagueActivity.class, opened).setup().get();
        StartHelper.idle(lineup);
        shadowOf(lineup).clickMenuItem(R.id.action_team);
        StartHelper.idle(lineup);
        assertNotNull(StartHelper.findText(lineup.findViewById(R.id.playersRecycler), "ROSSETTI"));

        // With no server to answer, the hub says so and opens nothing.
        ApiClient.setBaseUrl("http://127.0.0.1:1/");
        StartHelper.tap(hub.getWindow().getDecorView(), "Formazione");
        // The toast comes after the failed request, so the test polls for it instead of reading it
        // at once.
        assertTrue(StartHelper.runUntil(hub, () -> "Errore durante il download della formazione".equals(ShadowToast.getTextOfLatestToast())));
        // A null next intent shows that the failed tap started no activity.
        assertEquals(null, shadowOf(hub).getNextStartedActivity());
    }
}
