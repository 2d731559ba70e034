package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.torverex.fantamaster.specialLeagues.SpecialLeagueIntroActivity;
import com.torverex.fantamaster.specialLeagues.SpecialLeagueQuestionsActivity;
import com.torverex.fantamaster.specialLeagues.SpecialLeagueRulesActivity;
import com.torverex.fantamaster.specialLeagues.SpecialLeagueTeamNameActivity;
import com.torverex.fantamaster.specialLeagues.SpecialLeaguesActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** Special leagues from the home's banner: the list, the quiz, the rules, the team name; and the branches a league may take. */
@RunWith(RobolectricTestRunner.class)
public class SpecialLeaguesTest {
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    private static SpecialLeaguesActivity openFromTheHome() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = home.findViewById(R.id.homeRecyclerView);
        // The banner sits far down the home list; scrolling to position 8 makes the RecyclerView
        // bind the row before its text is searched.
        list.scrollToPosition(8);
        assertTrue(StartHelper.runUntil(home, () -> StartHelper.findText(home.getWindow().getDecorView(), "Leghe speciali") != null));
        // Consumes every intent the home started on its own, so started() below reads the one from
        // the tap.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // Only what the tap opens counts.
        }
        StartHelper.tap(home.getWindow().getDecorView(), "Leghe speciali");
        SpecialLeaguesActivity screen = StartHelper.started(home, SpecialLeaguesActivity.class);
        // The list loads behind a progress dialog; the screen is returned only after it closes.
        assertTrue(StartHelper.untilDialogCloses(screen));
        return screen;
    }

    /** Picks the answer and confirms it; the right one moves on after the two seconds it is shown. */
    private static void answer(SpecialLeagueQuestionsActivity quiz, String text) {
        StartHelper.tap(quiz.getWindow().getDecorView(), text);
        StartHelper.tap(quiz.getWindow().getDecorView(), "CONFERMA");
        StartHelper.idle(quiz);
    }

    @Test
    public void aSignupAnswersTheQuizReadsTheRulesNamesTheTeamAndClosesTheList() throws Exception {
        StartHelper.signIn(new Intent(MyApplication.appContext, LoginNewActivity.class), "mario@example.com", "mario123");
        SpecialLeaguesActivity list = openFromTheHome();
        assertTrue(StartHelper.texts(list).containsAll(List.of("Sfida tutti gli utenti nelle leghe speciali", "Lega Speciale Natale", "Lega Speciale Premium")));
        list.findViewById(R.id.labelRules).performClick();
        // The list's rules link loads the general rules page into the list's WebView.
        assertEquals("https://www.special-leagues.example/regolamento", shadowOf((WebView) list.findViewById(R.id.webView)).getLastLoadedUrl());
        list.findViewById(R.id.closeGuide).performClick();

        StartHelper.tap(list.getWindow().getDecorView(), "Lega Speciale Natale");
        // The tap waits for an answer before opening the intro, so the looper runs until an intent
        // is queued.
        assertTrue(StartHelper.runUntil(list, () -> shadowOf(list).peekNextStartedActivity() != null));
        SpecialLeagueIntroActivity intro = StartHelper.started(list, SpecialLeagueIntroActivity.class);
        intro.findViewById(R.id.labelStart).performClick();
        SpecialLeagueQuestionsActivity quiz = StartHelper.started(intro, SpecialLeagueQuestionsActivity.class);
        assertTrue(StartHelper.texts(quiz).containsAll(List.of("Domanda 1 di 2", "Quante giornate dura la Lega Speciale Natale?")));
        answer(quiz, "Due");
        // A wrong answer stays on the same question and shows the retry text.
        assertTrue(StartHelper.texts(quiz).contains("Risposta sbagliata. Riprova"));
        // The two seconds the answer is shown pass before the next pick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        answer(quiz, "Quattro");
        assertTrue(StartHelper.texts(quiz).contains("Risposta corretta"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // An extra idle lets the view for question 2 settle after the delayed move.
        StartHelper.idle(quiz);
        assertTrue(StartHelper.texts(quiz).contains("Domanda 2 di 2"));
        answer(quiz, "Ogni settimana");
        // After the last right answer's two seconds, the quiz starts the rules screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        SpecialLeagueRulesActivity rules = StartHelper.started(quiz, SpecialLeagueRulesActivity.class);
        // The rules screen shows the league's summary page; the full rules open in the sheet
        // below.
        assertEquals("https://www.special-leagues.example/natale/riassunto", shadowOf((WebView) rules.findViewById(R.id.webView)).getLastLoadedUrl());
        rules.findViewById(R.id.labelRules).performClick();
        com.flipboard.bottomsheet.BottomSheetLayout sheet = rules.findViewById(R.id.bottomsheet);
        WebView page = sheet.getSheetView().findViewById(R.id.webView);
        assertEquals("https://www.special-leagues.example/natale/regolamento", shadowOf(page).getLastLoadedUrl());
        // Closed by a swipe (not its close button), the sheet's page is stopped and let go.
        sheet.dismissSheet();
        assertTrue(shadowOf(page).wasDestroyCalled());
        // Accepting the rules opens the team-name screen.
        rules.findViewById(R.id.labelAccept).performClick();

        SpecialLeagueTeamNameActivity name = StartHelper.started(rules, SpecialLeagueTeamNameActivity.class);
        ((EditText) name.findViewById(R.id.textTeamName)).setText("Mario Natale");
        name.findViewById(R.id.labelContinue).performClick();
        assertTrue(StartHelper.runUntil(name, name::isFinishing));
        assertEquals("Iscrizione avvenuta con successo!", ShadowToast.getTextOfLatestToast());
        assertEquals("Mario Natale", StartHelper.stored(standIn.server, "special_leagues/5/teams").getString("name"));
        // A finished signup also closes the list that started the flow.
        assertTrue(list.isFinishing());
    }

    @Test
    public void closedPremiumAndSignedOutLeaguesEachTakeTheirBranch() throws Exception {
        SpecialLeaguesActivity list = openFromTheHome();
        StartHelper.tap(list.getWindow().getDecorView(), "Lega Speciale Natale");
        assertEquals(LoginNewActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        StartHelper.tap(list.getWindow().getDecorView(), "Lega Speciale Estate");
        assertTrue(StartHelper.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(
                "Le iscrizioni a questa Special League sono momentaneamente chiuse. Seguici per sapere quando riapriranno!"));
        // Dismissed so the next getLatestDialog reads the premium league's dialog.
        ShadowDialog.getLatestDialog().dismiss();

        StartHelper.tap(list.getWindow().getDecorView(), "Lega Speciale Premium");
        StartHelper.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "ENTRA NELLA SPECIAL LEAGUE");
        // The premium dialog's entry button leads to the purchase screen rather than the quiz.
        assertEquals(InAppPurchaseActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}
