/*
 * Runs the account flows against the server held by the test rule, with StartHelper seeding and
 * reading that server's stored entries and processing screens until conditions hold. Signing in
 * from the drawer header opens LoginNewActivity, which finishes after the sign-in, and the session
 * later holds the purchase stored for the user but not another. The reset screen rejects an empty
 * or malformed email in place, sends a trimmed one, and closes after its confirmation dialog.
 * Signing out from AccountActivity clears the session and reaches the server's logout entry. The
 * home, once resumed, drops the user's league and shows the signed-out header.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


/** The account from the home's drawer: sign in (with the purchases read after it), reset the password, the account and sign out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    @Test
    public void signingInFromTheDrawerReadsTheUsersPurchases() throws Exception {
        JSONObject bought = new JSONObject().put("name", new JSONObject().put("android", "remove_ads_2025"));
        // Seeded before the home opens so the purchase is already there when sign-in reads it.
        StartHelper.store(standIn.server, "users/2/purchases", new JSONObject().put("purchases", new JSONArray().put(bought)));
        MainActivity home = StartHelper.home(null, null);
        StartHelper.drawer(home).getHeaderView(0).findViewById(R.id.loginButton).performClick();

        // getNextStartedActivity yields the intent the login button fired, which signIn then runs
        // with the credentials.
        LoginNewActivity login = StartHelper.signIn(shadowOf(home).getNextStartedActivity(), "lucia@example.com", "lucia123");
        assertTrue(login.isFinishing());
        // The purchases arrive after the login screen has finished, so runUntil keeps processing
        // until the session holds the purchase.
        assertTrue(StartHelper.runUntil(login, () -> SessionManager.getInstance().hasPurchase("remove_ads_2025")));
        // A purchase name that was never stored stays absent.
        assertFalse(SessionManager.getInstance().hasPurchase("master_pack"));
    }

    @Test
    public void aPasswordResetIsRequestedForAValidEmailOnly() throws Exception {
        LoginNewActivity login = Robolectric.buildActivity(LoginNewActivity.class).setup().get();
        login.findViewById(R.id.text_forgot_password).performClick();
        ResetPasswordActivity reset = StartHelper.started(login, ResetPasswordActivity.class);
        TextView email = reset.findViewById(R.id.text_email);
        TextView error = reset.findViewById(R.id.text_error);

        // An empty field fails with the same message as a malformed address.
        reset.findViewById(R.id.button_send).performClick();
        assertEquals("L'email inserita non è valida", error.getText().toString());
        email.setText("lucia@");
        reset.findViewById(R.id.button_send).performClick();
        assertEquals("L'email inserita non è valida", error.getText().toString());
        // No dialog has appeared, so neither invalid address led to a request.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        // The surrounding spaces test trimming: the server entry checked below holds the address
        // without them.
        email.setText(" lucia@example.com ");
        // Editing the field has already cleared the earlier error, before any send.
        assertEquals("", error.getText().toString());
        reset.findViewById(R.id.button_send).performClick();
        // The confirmation dialog comes only after the request completes, hence the wait.
        assertTrue(StartHelper.runUntil(reset, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(StartHelper.texts(done.getWindow().getDecorView()).contains("A breve riceverai un'email con le istruzioni per eseguire il login."));
        assertEquals("lucia@example.com", StartHelper.stored(standIn.server, "password_resets").getString("email"));
        done.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idling lets the button's handler finish before the screen is checked as finishing.
        StartHelper.idle(reset);
        assertTrue(reset.isFinishing());
    }

    @Test
    public void theAccountShowsTheUserAndSigningOutEmptiesTheHome() throws Exception {
        // Signing in before the home is built makes the home start in the signed-in state.
        StartHelper.signIn(new Intent(MyApplication.appContext, LoginNewActivity.class), "mario@example.com", "mario123");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        assertTrue(StartHelper.runUntil(home, () -> StartHelper.texts(home).contains("LEGA DEGLI AMICI")));
        // Each call removes one started intent, so the loop empties them and started() below can
        // only find the account screen.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // Only what the tap opens counts.
        }

        StartHelper.drawer(home).getHeaderView(0).findViewById(R.id.textView).performClick();
        AccountActivity account = StartHelper.started(home, AccountActivity.class);
        assertTrue(StartHelper.shows(account, "Mario Rossi", "mario@example.com", "MI", "Sì", "Email confermata"));

        account.findViewById(R.id.button_logout).performClick();
        assertTrue(account.isFinishing());
        assertFalse(SessionManager.getInstance().isLoggedIn());
        // stored throws until the logout entry exists, which is counted as not yet done.
        assertTrue(StartHelper.runUntil(account, () -> {
            try {
                return StartHelper.stored(standIn.server, "logout") != null;
            } catch (Exception notYet) {
                return false;
            }
        }));
        // Pausing and resuming the home makes it refresh against the signed-out session.
        controller.pause().resume();
        StartHelper.idle(home);
        assertFalse(StartHelper.texts(home).contains("LEGA DEGLI AMICI"));
        assertEquals(View.VISIBLE, StartHelper.drawer(home).getHeaderView(0).findViewById(R.id.nav_layout_not_logged_in).getVisibility());
    }
}
