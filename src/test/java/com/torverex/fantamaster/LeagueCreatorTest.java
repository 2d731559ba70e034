/*
 * Creates a league through the home screen's selector and the creator's three steps under
 * Robolectric. It then checks what the rule's server stored for the league, and that a second
 * account can find it among the public leagues and join it with its password. The helpers type
 * into fields and idle so the screen reacts before the next check, and the creator is opened only
 * after earlier started intents are drained. Other tests cover step one's input limits, the way
 * live substitutions exclude some sources and swaps, and the login redirect for a signed-out user.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import com.torverex.fantamaster.leaguecreation.LeagueCreatorActivity;
import com.torverex.fantamaster.leaguecreation.LeagueSelectorActivity;
import com.torverex.fantamaster.publicLeagues.PublicLeaguesNewActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A new league from the home: the selector, the creator's three steps, the province picker, the league on the home and among the public ones. */
@RunWith(RobolectricTestRunner.class)
public class LeagueCreatorTest {
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    /**
     * The text is set directly rather than by key events, then the screen is idled so its reaction
     * to the change runs before a button is checked.
     */
    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
        StartHelper.idle(screen);
    }

    private static LeagueCreatorActivity openCreator(MainActivity home) throws Exception {
        // The home may load asynchronously, so the test waits for the create entry to appear
        // before tapping it.
        StartHelper.runUntil(home, () -> StartHelper.findText(home.getWindow().getDecorView(), "Crea una nuova lega") != null);
        while (shadowOf(home).getNextStartedActivity() != null) {
            // Only what the tap opens counts.
        }
        StartHelper.tap(home.getWindow().getDecorView(), "Crea una nuova lega");
        LeagueSelectorActivity selector = StartHelper.started(home, LeagueSelectorActivity.class);
        selector.findViewById(R.id.card_new_league).performClick();
        // The selector's new-league card starts the creator, which the helper then builds and
        // returns.
        return StartHelper.started(selector, LeagueCreatorActivity.class);
    }

    @Test
    public void aPublicLeagueMadeInThreeStepsShowsOnTheHome() throws Exception {
        // The test signs in through the login screen first; signed out, the selector would start
        // the login instead of the creator.
        StartHelper.signIn(new Intent(MyApplication.appContext, LoginNewActivity.class), "mario@example.com", "mario123");
        LeagueCreatorActivity creator = openCreator(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertTrue(StartHelper.texts(creator).contains("STEP 1 DI 3"));
        type(creator, R.id.textLeagueName, "Lega Nuova");
        type(creator, R.id.textTeamName, "Mario FC");
        type(creator, R.id.textCredits, "400");
        creator.findViewById(R.id.layoutStartDaySelector).performClick();
        StartHelper.idle(creator);
        // The start-day picker lists days by label, and choosing 5a is later stored as start_day
        // 5.
        StartHelper.tap(creator.getWindow().getDecorView(), "5a");
        StartHelper.idle(creator);
        assertEquals("5a", ((TextView) creator.findViewById(R.id.textStartDay)).getText().toString());
        // Step one uses button_next_full; the later steps use button_next.
        creator.findViewById(R.id.button_next_full).performClick();
        StartHelper.idle(creator);

        // Step 2: live subs up to 4, the classic assists; the info sheet of a source.
        assertTrue(StartHelper.texts(creator).contains("STEP 2 DI 3"));
        creator.findViewById(R.id.buttonFonteAssistClassic).performClick();
        ((Switch) creator.findViewById(R.id.switchSubs)).setChecked(true);
        StartHelper.idle(creator);
        // One plus tap brings the live substitution limit to 4, so the value after enabling it is
        // 3.
        creator.findViewById(R.id.buttonPlus).performClick();
        assertEquals("4", ((TextView) creator.findViewById(R.id.textSubsLive)).getText().toString());
        // The source's info link loads a guide page into an in-screen WebView, which is closed
        // before moving on.
        creator.findViewById(R.id.textLinkFonteVotiFM).performClick();
        WebView guide = creator.findViewById(R.id.webView);
        assertEquals("https://www.goalbook.example/guide-leghe-fantacalcio-goalbook/cose-il-voto-statistico/", shadowOf(guide).getLastLoadedUrl());
        creator.findViewById(R.id.closeGuide).performClick();
        creator.findViewById(R.id.button_next).performClick();
        StartHelper.idle(creator);

        // Step 3: public, approval (which disables the password) then a password instead, 6 participants, 18-25, Milano, notes.
        assertTrue(StartHelper.texts(creator).contains("STEP 3 DI 3"));
        ((Switch) creator.findViewById(R.id.switchPublic)).setChecked(true);
        StartHelper.idle(creator);
        ((Switch) creator.findViewById(R.id.switchApproval)).setChecked(true);
        StartHelper.idle(creator);
        // Approval and a password exclude each other: the password field is disabled while
        // approval is on.
        assertFalse(creator.findViewById(R.id.textPassword).isEnabled());
        ((Switch) creator.findViewById(R.id.switchApproval)).setChecked(false);
        StartHelper.idle(creator);
        type(creator, R.id.textPassword, "segreta");
        // One plus tap brings the participants to 6, the number the public listing later shows as
        // 1/6.
        creator.findViewById(R.id.buttonPlus).performClick();
        creator.findViewById(R.id.layoutAgeSelector).performClick();
        StartHelper.idle(creator);
        StartHelper.tap(creator.getWindow().getDecorView(), "18-25");
        StartHelper.idle(creator);
        creator.findViewById(R.id.layoutProvinceSelector).performClick();
        // The province picker is a separate activity, and its result is handed back to the creator
        // below.
        ProvinceSelectorActivity provinces = StartHelper.started(creator, ProvinceSelectorActivity.class);
        ((android.widget.SearchView) provinces.findViewById(R.id.searchView)).setQuery("mil", false);
        assertTrue(StartHelper.runUntil(provinces, () -> StartHelper.findText(provinces.getWindow().getDecorView(), "Milano") != null));
        StartHelper.tap(provinces.getWindow().getDecorView(), "Milano");
        assertTrue(provinces.isFinishing());
        // Passes the picker's own result code and intent to the creator, so the chosen province
        // reaches it.
        shadowOf(creator).receiveResult(new Intent(creator, ProvinceSelectorActivity.class), shadowOf(provinces).getResultCode(), shadowOf(provinces).getResultIntent());
        StartHelper.idle(creator);
        assertTrue(StartHelper.texts(creator).containsAll(java.util.List.of("6", "18-25", "Milano")));
        type(creator, R.id.textNotes, "Si gioca il sabato");
        creator.findViewById(R.id.button_next).performClick();
        assertTrue(StartHelper.runUntil(creator, creator::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(creator).getResultCode());

        // A fresh home must list the new league with its name in upper case, together with the
        // team.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(StartHelper.runUntil(home, () -> StartHelper.texts(home).containsAll(java.util.List.of("LEGA NUOVA", "Mario FC"))));
        // The new league is taken as the last entry of the user's league list on the server.
        org.json.JSONArray leagues = StartHelper.stored(standIn.server, "users/1/leagues").getJSONArray("leagues");
        JSONObject options = leagues.getJSONObject(leagues.length() - 1).getJSONObject("options");
        // The vote source was left at its default, corriere, while the assist button chosen in
        // step two maps to classic.
        assertEquals("corriere", options.getString("sources"));
        assertEquals("classic", options.getString("assistsource"));
        assertEquals("YES", options.getString("live_subs_enabled"));
        assertEquals("4", options.getString("live_subs_max"));
        assertEquals("5", options.getString("start_day"));
        assertEquals("400", options.getString("default_budget"));
        assertEquals("NO", options.getString("require_approval"));
        assertEquals("segreta", options.getString("password"));
        // The province is stored by its code, MI, and the 18-25 band by its upper bound, 25.
        assertEquals("MI", options.getString("province"));
        assertEquals("25", options.getString("age"));
        assertEquals("2", options.getString("target"));
        assertEquals("3", options.getString("goal"));

        // Another user finds it among the public leagues, with its details, and joins it with its password.
        StartHelper.signIn(new Intent(MyApplication.appContext, LoginNewActivity.class), "lucia@example.com", "lucia123");
        LeagueSelectorActivity selector = Robolectric.buildActivity(LeagueSelectorActivity.class).setup().get();
        selector.findViewById(R.id.card_join_league).performClick();
        PublicLeaguesNewActivity publicLeagues = StartHelper.started(selector, PublicLeaguesNewActivity.class);
        assertTrue(StartHelper.runUntil(publicLeagues, () -> StartHelper.texts(publicLeagues).contains("Lega Nuova")));
        // A search by name lists it alone, with the province picked as its city.
        ((android.widget.SearchView) publicLeagues.findViewById(R.id.searchView)).setQuery("nuova", true);
        assertTrue(StartHelper.runUntil(publicLeagues, () -> StartHelper.texts(publicLeagues).contains("5a GIORNATA - Milano")));
        assertTrue(StartHelper.texts(publicLeagues).contains("Lega Nuova"));
        assertFalse(StartHelper.texts(publicLeagues).contains("Fantalega del Sabato"));
        PublicLeaguesTest.tapInRow(publicLeagues, "Lega Nuova", "VEDI INFO");
        // The info sheet shows the league as protected, one of six places taken, the age bound,
        // the city, the notes and the live substitution option.
        assertTrue(StartHelper.texts(publicLeagues).containsAll(java.util.List.of("Protetta", "1/6", "25", "Milano", "Si gioca il sabato", "Mario Rossi", "Sostituzioni Live")));
        StartHelper.tap(publicLeagues.getWindow().getDecorView(), "ISCRIVITI");
        StartHelper.idle(publicLeagues);
        // An empty password is refused with a toast, and the join is then tried again from the
        // row.
        PublicLeaguesTest.answer(publicLeagues, "Lucia FC", "");
        assertEquals("Questa lega e' protetta da password", ShadowToast.getTextOfLatestToast());
        PublicLeaguesTest.tapInRow(publicLeagues, "Lega Nuova", "ISCRIVITI");
        PublicLeaguesTest.answer(publicLeagues, "Lucia FC", "segreta");
        assertTrue(StartHelper.untilDialogCloses(publicLeagues));
        assertEquals("Congratulazioni! Ora sei iscritto alla Lega.", ShadowToast.getTextOfLatestToast());
        // The join request that reached the server carries the password that was typed.
        assertEquals("segreta", StartHelper.stored(standIn.server, "leagues/" + leagues.getJSONObject(leagues.length() - 1).getLong("id") + "/requests").getString("password"));
    }

    @Test
    public void stepOneWaitsForTwoLetterNamesAndCreditsInRangeAndLiveSubsTakeTheDefaultSourceOnly() throws Exception {
        StartHelper.signIn(new Intent(MyApplication.appContext, LoginNewActivity.class), "mario@example.com", "mario123");
        LeagueCreatorActivity creator = openCreator(Robolectric.buildActivity(MainActivity.class).setup().get());
        // A one-letter league name keeps step one's button unclickable, while "Lega" is accepted.
        type(creator, R.id.textLeagueName, "L");
        type(creator, R.id.textTeamName, "Mario FC");
        assertFalse(creator.findViewById(R.id.button_next_full).isClickable());
        type(creator, R.id.textLeagueName, "Lega");
        // 2000000 credits are refused and 1000000 are accepted, so the upper limit lies between
        // the two.
        type(creator, R.id.textCredits, "2000000");
        assertFalse(creator.findViewById(R.id.button_next_full).isClickable());
        type(creator, R.id.textCredits, "1000000");
        assertTrue(creator.findViewById(R.id.button_next_full).isClickable());
        creator.findViewById(R.id.button_next_full).performClick();
        StartHelper.idle(creator);

        ((Switch) creator.findViewById(R.id.switchSubs)).setChecked(true);
        StartHelper.idle(creator);
        // Choosing the journalists' votes turns live substitutions off.
        creator.findViewById(R.id.buttonFonteVotiJournalists).performClick();
        StartHelper.idle(creator);
        assertFalse(((Switch) creator.findViewById(R.id.switchSubs)).isChecked());
        ((Switch) creator.findViewById(R.id.switchSubs)).setChecked(true);
        StartHelper.idle(creator);
        // Turning live substitutions on again deselects the journalists' source, so only the
        // default source can go with them.
        assertFalse(creator.findViewById(R.id.buttonFonteVotiJournalists).isSelected());
        ((Switch) creator.findViewById(R.id.switchSwap)).setChecked(true);
        StartHelper.idle(creator);
        assertFalse(((Switch) creator.findViewById(R.id.switchSubs)).isChecked());
        assertFalse(creator.findViewById(R.id.buttonPlus).isClickable());
    }

    @Test
    public void aSignedOutUserIsSentToTheLogin() throws Exception {
        // No account is signed in, so the new-league card starts the login screen instead of the
        // creator.
        LeagueSelectorActivity selector = Robolectric.buildActivity(LeagueSelectorActivity.class).setup().get();
        selector.findViewById(R.id.card_new_league).performClick();
        assertEquals(LoginNewActivity.class.getName(), shadowOf(selector).getNextStartedActivity().getComponent().getClassName());
    }
}
