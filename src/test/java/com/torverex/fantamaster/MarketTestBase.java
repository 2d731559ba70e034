package com.torverex.fantamaster;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import standin.ApiStandIn;

/** What the market's tests (part 05) share: the stand-ins started and the app pointed at them, and taps in dialogs. */
abstract class MarketTestBase {
    ApiStandIn server;

    @Before
    public void startServer() throws Exception {
        server = ApiStandIn.start(0);
        ApiClient.setBaseUrl("http://127.0.0.1:" + server.port() + "/");
        ApiClient.setAuctionUrl("ws://127.0.0.1:" + server.auctionPort() + "/ws/livebid/");
        // The onboarding was seen: the home screen stays in front.
        PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit().putBoolean("onboarding_new_2025", true).commit();
    }

    @After
    public void stopServer() {
        if (SessionManager.getInstance().isLoggedIn()) SessionManager.getInstance().logout(false);
        server.stop();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits until the screen shows all these texts. */
    static void waitForTexts(Activity activity, String... texts) throws InterruptedException {
        assertTrue(java.util.Arrays.toString(texts) + " not in " + StartHelper.texts(activity),
                StartHelper.runUntil(activity, () -> StartHelper.texts(activity).containsAll(java.util.Arrays.asList(texts))));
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

    /** Taps the nearest clickable view holding the TextView that shows this text. */
    static void tapText(Activity activity, String text) {
        View view = withText(activity.getWindow().getDecorView(), View.NO_ID, text);
        while (view != null && !view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }

    /** Taps the row showing this text in the list of the dialog in front (a picker, a list dialog). */
    static void pick(String label) {
        tapRow(StartHelper.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class), label);
    }

    /** Taps the list's row that shows this text. */
    static void tapRow(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (contains(row, label)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("No " + label + " in the list");
    }

    /** Taps the positive button of the alert in front. */
    static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof androidx.appcompat.app.AlertDialog) ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        else ((android.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); // the button's listener runs from the looper
    }

    private static boolean contains(View row, String label) {
        if (row instanceof TextView) return ((TextView) row).getText().toString().equalsIgnoreCase(label);
        if (row instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) row).getChildCount(); i++) if (contains(((android.view.ViewGroup) row).getChildAt(i), label)) return true;
        }
        return false;
    }
}
