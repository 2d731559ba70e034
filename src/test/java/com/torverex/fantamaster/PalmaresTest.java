package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The league's palmares and badges, the user's palmares, the team's rewards: new screens from the app, old ones from the host. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PalmaresTest {
    /**
     * JUnit applies this rule around every test; its server field is read directly by the test
     * that checks the stored palmares.
     */
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    /** Fills the add form (a sheet or dialog under root): each button's picker, then save. */
    private static void add(Activity screen, View root, String season, String team, String trophy, String place) {
        // The picker order is fixed: season, team or league, trophy, place, then save, each picker
        // answered by StartHelper.pick.
        root.findViewById(R.id.seasonButton).performClick();
        StartHelper.pick(season);
        // League forms carry teamButton and user forms only leagueButton, so the id is picked by
        // which one exists under root.
        root.findViewById(root.findViewById(R.id.teamButton) != null ? R.id.teamButton : R.id.leagueButton).performClick();
        StartHelper.pick(team);
        // A team starting with "Altr" is the free-text choice; it opens a second dialog, where a
        // fixed team name is typed and confirmed with the positive button.
        if (team.startsWith("Altr")) {
            StartHelper.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("Neri Boys");
            StartHelper.answer(DialogInterface.BUTTON_POSITIVE);
        }
        root.findViewById(R.id.trophyButton).performClick();
        StartHelper.pick(trophy);
        root.findViewById(R.id.resultButton).performClick();
        StartHelper.pick(place);
        root.findViewById(R.id.saveButton).performClick();
    }

    /** Taps the delete control (deleteIcon or deleteButton) of the trophy row that shows text. */
    private static void delete(Activity screen, String text) {
        // The search starts at the view showing the text and climbs its parents until one holds
        // either delete control; if the text is not found the row is null, and if no ancestor
        // holds a control the climb reaches a parent that is not a View and the cast throws.
        View row = StartHelper.findText(screen.getWindow().getDecorView(), text);
        while (row.findViewById(R.id.deleteIcon) == null && row.findViewById(R.id.deleteButton) == null) row = (View) row.getParent();
        (row.findViewById(R.id.deleteIcon) != null ? row.findViewById(R.id.deleteIcon) : row.findViewById(R.id.deleteButton)).performClick();
    }

    private static boolean shows(Activity screen, String... texts) throws InterruptedException {
        // The check goes to runUntil as a lambda, so it is evaluated there rather than once here;
        // every text must appear.
        return StartHelper.runUntil(screen, () -> StartHelper.texts(screen).containsAll(Arrays.asList(texts)));
    }

    @Test
    public void theLeaguesPalmaresGetsAResultWithACustomTeamAndLosesOne() throws Exception {
        LeagueActivity hub = StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI");
        // The intent that tapping the hub's "Albo d'oro" entry yields is handed to
        // StartHelper.start to build the new screen.
        LeaguePalmaresNewActivity screen = StartHelper.start(LeaguePalmaresNewActivity.class, StartHelper.tapAndFollow(hub, "Albo d'oro"));
        assertTrue(shows(screen, "2024/2025", "Verdi Calcio"));

        // The MODIFICA text is tapped before the add button and the delete control are used.
        StartHelper.tap(screen.getWindow().getDecorView(), "MODIFICA");
        screen.findViewById(R.id.addButton).performClick();
        // The new screen's form is the bottom sheet's sheet view; "Altra Squadra" starts with
        // "Altr", so the result is saved under the typed team name that the last assertion looks
        // for.
        add(screen, ((com.flipboard.bottomsheet.BottomSheetLayout) screen.findViewById(R.id.bottomsheet)).getSheetView(), "2023/2024", "Altra Squadra", "Coppa Italia", "2° posto");
        delete(screen, "Verdi Calcio");
        assertTrue(StartHelper.runUntil(screen, () -> !StartHelper.texts(screen).contains("Verdi Calcio")));

        // Read again, the season picker shows the season the result went to.
        LeaguePalmaresNewActivity again = StartHelper.start(LeaguePalmaresNewActivity.class, new Intent(hub, LeaguePalmaresNewActivity.class));
        assertTrue(shows(again, "2024/2025", "Bianchi FC"));
        assertFalse(StartHelper.texts(again).contains("Verdi Calcio"));
        again.findViewById(R.id.seasonLayout).performClick();
        // Idling lets the season list appear before its 2023/2024 entry is tapped.
        StartHelper.idle(again);
        StartHelper.tap(again.getWindow().getDecorView(), "2023/2024");
        assertTrue(shows(again, "2023/2024", "Coppa Italia", "Neri Boys", "2° posto"));
    }

    @Test
    public void theOlderLeaguePalmaresFromTheHostAddsAndDeletes() throws Exception {
        LeagueActivity hub = StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI");
        // The older screen opens its form in a dialog, so add searches the latest dialog's views,
        // and it is put into edit mode with editButton instead of a MODIFICA text.
        LeaguePalmaresActivity screen = StartHelper.start(LeaguePalmaresActivity.class, new Intent(hub, LeaguePalmaresActivity.class));
        assertTrue(shows(screen, "Verdi Calcio"));
        screen.findViewById(R.id.editButton).performClick();
        screen.findViewById(R.id.addButton).performClick();
        add(screen, ShadowDialog.getLatestDialog().getWindow().getDecorView(), "2024/2025", "Bianchi FC", "Champions League", "1° posto");
        assertTrue(shows(screen, "Champions League"));
        // The new result names its team's coach, as the seeded one does.
        assertEquals(2, java.util.Collections.frequency(StartHelper.texts(screen), "Lucia Bianchi"));
        delete(screen, "Verdi Calcio");
        assertTrue(StartHelper.runUntil(screen, () -> !StartHelper.texts(screen).contains("Verdi Calcio")));
    }

    @Test
    public void theUsersPalmaresFromTheDrawerGetsATrophyAndLosesOne() throws Exception {
        // Sign-in is done before MainActivity is built, so the home opens for that user and lists
        // the league.
        StartHelper.signIn(new Intent(MyApplication.appContext, LoginNewActivity.class), "mario@example.com", "mario123");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shows(home, "LEGA DEGLI AMICI"));
        home.getWindow().getDecorView().findViewById(R.id.palmaresButton).performClick();
        // Tapping palmaresButton makes the home start an activity; that intent, taken from the
        // home's shadow, builds the new user palmares screen.
        UserPalmaresNewActivity screen = StartHelper.start(UserPalmaresNewActivity.class, org.robolectric.Shadows.shadowOf(home).getNextStartedActivity());
        assertTrue(shows(screen, "Lega degli Amici (2024/25)", "Campionato"));

        StartHelper.tap(screen.getWindow().getDecorView(), "MODIFICA");
        screen.findViewById(R.id.addButton).performClick();
        add(screen, ((com.flipboard.bottomsheet.BottomSheetLayout) screen.findViewById(R.id.bottomsheet)).getSheetView(), "2024/2025", "Lega degli Amici", "Coppa Italia", "1° posto");
        // Saved, the header counts the first places: a Coppa Italia now.
        assertTrue(StartHelper.runUntil(screen, () -> "1".equals(((android.widget.TextView) screen.findViewById(R.id.text_italy_cup_value)).getText().toString())));
        assertTrue(shows(screen, "Coppa Italia"));
        delete(screen, "Campionato");
        assertTrue(StartHelper.runUntil(screen, () -> !StartHelper.texts(screen).contains("Campionato")));

        // The older screen, from the host, reads the same palmares, adds and deletes the same way.
        UserPalmaresActivity old = StartHelper.start(UserPalmaresActivity.class, new Intent(home, UserPalmaresActivity.class).putExtra("user", 1L));
        assertTrue(shows(old, "Coppa Italia"));
        assertFalse(StartHelper.texts(old).contains("Campionato"));
        old.findViewById(R.id.editButton).performClick();
        old.findViewById(R.id.addButton).performClick();
        add(old, ShadowDialog.getLatestDialog().getWindow().getDecorView(), "2023/2024", "Lega degli Amici", "Europa League", "3° posto");
        assertTrue(shows(old, "Europa League"));
        delete(old, "Coppa Italia");
        // Its title's last trophy gone, the 2024/2025 title goes too.
        assertTrue(StartHelper.runUntil(old, () -> !StartHelper.texts(old).contains("Coppa Italia") && !StartHelper.texts(old).contains("2024/2025")));
    }

    @Test
    public void aUsersPalmaresKeepsItsUserWhenAnotherUsersOpens() throws Exception {
        StartHelper.signIn(new Intent(MyApplication.appContext, LoginNewActivity.class), "mario@example.com", "mario123");
        // Both screens stay alive at once, one for user 1 and one for user 2, so opening the
        // second must not change the first's user.
        UserPalmaresNewActivity mine = StartHelper.start(UserPalmaresNewActivity.class, new Intent(MyApplication.appContext, UserPalmaresNewActivity.class).putExtra("user", 1L));
        assertTrue(shows(mine, "Mario Rossi", "Campionato"));
        UserPalmaresNewActivity other = StartHelper.start(UserPalmaresNewActivity.class, new Intent(MyApplication.appContext, UserPalmaresNewActivity.class).putExtra("user", 2L));
        assertTrue(shows(other, "Lucia Bianchi"));

        // Back on the first screen, a delete goes to its own user and the reload reads that user again.
        StartHelper.tap(mine.getWindow().getDecorView(), "MODIFICA");
        delete(mine, "Campionato");
        assertTrue(StartHelper.runUntil(mine, () -> !StartHelper.texts(mine).contains("Campionato")));
        assertTrue(shows(mine, "Mario Rossi"));
        assertEquals(0, StartHelper.stored(standIn.server, "users/1/palmares").getJSONObject("palmares").getJSONArray("titles").length());
    }

    @Test
    public void theLeaguesBadgesShowAndShareAndAnAchievedRewardLeadsToItsClaim() throws Exception {
        LeagueActivity hub = StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI");
        LeagueNewBadgesActivity badges = StartHelper.start(LeagueNewBadgesActivity.class, StartHelper.tapAndFollow(hub, "Badge"));
        assertTrue(shows(badges, "Rossi United", "78.5", "Bianchi FC", "74"));

        LeagueBadgesActivity old = StartHelper.start(LeagueBadgesActivity.class, new Intent(hub, LeagueBadgesActivity.class));
        assertTrue(shows(old, "Migliore 3a giornata", "81.0"));
        // clickMenuItem runs the activity's options-item handling for share; the started intent
        // holds the real share intent in EXTRA_INTENT, as Intent.createChooser does, and that
        // inner intent's type must be PNG.
        org.robolectric.Shadows.shadowOf(old).clickMenuItem(R.id.action_share);
        Intent share = org.robolectric.Shadows.shadowOf(old).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());

        LeagueRewardsActivity rewards = StartHelper.start(LeagueRewardsActivity.class, StartHelper.tapAndFollow(hub, "Premi"));
        assertTrue(shows(rewards, "Primo posto di giornata", "Bloccato"));
        // The latest dialog is kept so an identity check can show that tapping a locked reward
        // opens no new dialog.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        StartHelper.tap(rewards.getWindow().getDecorView(), "Bloccato");
        assertTrue(before == ShadowDialog.getLatestDialog());
        // An achieved reward's claim text opens a dialog with the admin message; its positive
        // button must start a view intent on the claim link.
        StartHelper.tap(rewards.getWindow().getDecorView(), "Ottieni il Premio");
        assertTrue(StartHelper.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Scrivi all'admin della lega") != null);
        StartHelper.answer(DialogInterface.BUTTON_POSITIVE);
        Intent claim = org.robolectric.Shadows.shadowOf(rewards).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, claim.getAction());
        assertEquals("https://fm.example/premi/1", claim.getDataString());
    }
}
