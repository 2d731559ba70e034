/*
 * Checks the Info screen, reached from the home's drawer, and the FAQ screen, built straight from
 * an intent, by reading their visible text and the intents they start. The Info test taps each
 * link row and reads the URL of the activity each tap queues. It then taps the consent row and
 * checks through the log that nothing starts. openHelp opens HelpActivity with its "type" extra
 * set to "general" or "league", and the two FAQ tests differ in their rows and in the support row
 * only the league one has.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.view.View;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;


/** The drawer's Info (version, privacy and terms, the privacy options) and the FAQ screens (general and league, from the host). */
@RunWith(RobolectricTestRunner.class)
public class InfoHelpTest {
    /**
     * JUnit applies this rule around every test, so each one starts from the same setup.
     */
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    @Test
    public void infoShowsTheVersionAndOpensItsLinks() throws Exception {
        MainActivity home = StartHelper.home(null, null);
        // Firing the drawer's Info item as a menu action means the InfoActivity intent comes from
        // the home's own menu handling rather than a direct build.
        StartHelper.drawer(home).getMenu().performIdentifierAction(R.id.info, 0);
        InfoActivity info = StartHelper.started(home, InfoActivity.class);
        assertTrue(StartHelper.shows(info, "Versione: 10.0.7GMS (392)", "Privacy policy", "Termini e condizioni"));

        // getNextStartedActivity takes the oldest queued intent, so each tap's intent is read
        // right after it, before the next tap queues another.
        StartHelper.tap(info.getWindow().getDecorView(), "Privacy policy");
        assertEquals("https://www.app.example/privacy", shadowOf(info).getNextStartedActivity().getDataString());
        StartHelper.tap(info.getWindow().getDecorView(), "Termini e condizioni");
        assertEquals("https://www.app.example/legal/tos.pdf", shadowOf(info).getNextStartedActivity().getDataString());

        // The consent service requires no privacy options form here: it says so, and nothing opens.
        StartHelper.tap(info.getWindow().getDecorView(), "Gestisci il consenso");
        // Idling runs the pending work, so the consent callback has logged its answer before the
        // checks below.
        StartHelper.idle(info);
        // A null here means no activity was queued at all by the consent tap.
        assertNull(shadowOf(info).getNextStartedActivity());
        // The message is matched whole, its "3: " prefix included, among the logs under the
        // "Permissions" tag.
        assertTrue(ShadowLog.getLogsForTag("Permissions").stream().anyMatch(log -> log.msg.equals("3: No privacy options form is required")));
    }

    private static HelpActivity openHelp(String type) {
        // setup() takes the activity through create, start and resume, so the list is filled
        // before the idle.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, new Intent(MyApplication.appContext, HelpActivity.class).putExtra("type", type)).setup().get();
        StartHelper.idle(help);
        return help;
    }

    @Test
    public void theGeneralFaqOpensAnAnswerOnReadMore() {
        HelpActivity help = openHelp("general");
        ListView list = help.findViewById(R.id.list);
        assertEquals(4, list.getAdapter().getCount());
        assertTrue(StartHelper.texts(help).contains("Come creo una lega?"));
        // getChildAt(0) is the first row on screen, whose answer starts hidden.
        View first = list.getChildAt(0);
        assertEquals(View.GONE, first.findViewById(R.id.answer).getVisibility());

        first.findViewById(R.id.more).performClick();
        StartHelper.idle(help);
        // The row is looked up again instead of reusing first, so the check sees the view the list
        // holds after the click is handled.
        View opened = list.getChildAt(0);
        assertEquals(View.VISIBLE, opened.findViewById(R.id.answer).getVisibility());
        assertTrue(StartHelper.texts(opened).contains("Chiudi"));
        // "Supporto" belongs to the league FAQ only, as the next test shows.
        assertFalse(StartHelper.texts(help).contains("Supporto"));
    }

    @Test
    public void theLeagueFaqEndsWithTheSupportMail() {
        // The filter and component make a mailto ACTION_SENDTO intent resolve to an activity in
        // this package manager.
        IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
        mail.addDataScheme("mailto");
        mail.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(MyApplication.appContext.getPackageManager()).addActivityIfNotPresent(new ComponentName("mail.app", "mail.app.Compose"));
        shadowOf(MyApplication.appContext.getPackageManager()).addIntentFilterForActivity(new ComponentName("mail.app", "mail.app.Compose"), mail);

        HelpActivity help = openHelp("league");
        assertEquals(4, ((ListView) help.findViewById(R.id.list)).getAdapter().getCount());
        assertTrue(StartHelper.shows(help, "Chi può modificare le impostazioni della lega?", "Non hai trovato la risposta che cercavi?"));
        StartHelper.tap(help.getWindow().getDecorView(), "Supporto");
        // The tap starts a chooser; the mail intent itself travels in its EXTRA_INTENT extra.
        Intent chooser = shadowOf(help).getNextStartedActivity();
        Intent write = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:supporto@mail.example", write.getDataString());
        assertEquals("FAQ: supporto", write.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
