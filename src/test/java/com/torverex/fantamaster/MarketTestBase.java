package com.torverex.fantamaster;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.robolectric.shadows.ShadowDialog;

/** What the market's tests share: the stand-ins started and the app pointed at them, and taps in dialogs. */
abstract class MarketTestBase {
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    /** Taps the hub's row with this title; the screen it opens, of this class. */
    static <T extends Activity> T section(LeagueActivity hub, String title, Class<T> type) {
        StartHelper.tap(hub.getWindow().getDecorView(), title);
        return StartHelper.started(hub, type);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits until the screen shows all these texts. */
    static void waitForTexts(Activity activity, String... texts) throws InterruptedException {
        assertTrue(java.util.Arrays.toString(texts) + " not in " + StartHelper.texts(activity), StartHelper.runUntil(activity, () -> StartHelper.shows(activity, texts)));
    }

    /** Opens the hub's "Chi ha il giocatore", taps the player and waits until his sheet names these teams. */
    static void waitForHolders(LeagueActivity hub, String player, String... teams) throws InterruptedException {
        LeagueWhoHasThePlayerNewActivity whoHas = section(hub, "Chi ha il giocatore", LeagueWhoHasThePlayerNewActivity.class);
        waitForTexts(whoHas, player);
        StartHelper.findRow(whoHas.getWindow().getDecorView(), R.id.layoutMain, R.id.playerName, player).performClick();
        View sheet = (View) withText(whoHas.getWindow().getDecorView(), R.id.textTitle, player).getParent();
        assertTrue(StartHelper.runUntil(whoHas, () -> StartHelper.texts(sheet).containsAll(java.util.Arrays.asList(teams))));
    }

    /** Opens the hub's "Squadre", then the team's roster (its Rosa), and waits until it shows these texts. */
    static void waitForRosa(LeagueActivity hub, String team, String... texts) throws InterruptedException {
        LeagueTeamsActivity teams = section(hub, "Squadre", LeagueTeamsActivity.class);
        waitForTexts(teams, team);
        StartHelper.tap(teams.getWindow().getDecorView(), team);
        waitForTexts(StartHelper.started(teams, LeagueTeamPlayersActivity.class), texts);
    }

    /** Lays a dialog's window out at a phone's size, so its lists bind their rows. */
    static void layout(View decor) {
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
    }

    /** The first TextView with this id (any, for NO_ID) whose text starts with the prefix. */
    static TextView withText(View root, int id, String prefix) {
        if ((id == View.NO_ID || root.getId() == id) && root instanceof TextView && ((TextView) root).getText().toString().startsWith(prefix)) return (TextView) root;
        for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            TextView found = withText(((android.view.ViewGroup) root).getChildAt(i), id, prefix);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the positive button of the alert in front. */
    static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof androidx.appcompat.app.AlertDialog) ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        else ((android.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); // the button's listener runs from the looper
    }
}
