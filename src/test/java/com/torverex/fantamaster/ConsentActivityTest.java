/*
 * Checks the consent screen end to end: accepting stores all four consents and refreshes the
 * notification channels, buying with no working purchase leaves everything unpaid, and the host's
 * request to show the form clears its due flag. Each test builds the activity through
 * Robolectric's full setup and idles it before reading results, because the button handlers finish
 * asynchronously.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Set;

import app.consent.ConsentUtils;

/** The consent form (the consent service answers that none is required here, so it opens from the host). */
@RunWith(RobolectricTestRunner.class)
public class ConsentActivityTest {

    @Test
    public void acceptingSavesTheConsentsAndRefreshesTheServices() {
        // setup() runs create, start, resume and visible, so the layout and its texts exist before
        // any lookup.
        ConsentActivity consent = Robolectric.buildActivity(ConsentActivity.class).setup().get();
        assertTrue(((TextView) consent.findViewById(R.id.description)).getText().toString().startsWith("Fantamaster è gratuita grazie alla pubblicità."));

        // The click's work is posted, so idling is what lets the activity finish and the
        // preferences get written before the asserts read them.
        consent.findViewById(R.id.consentButton).performClick();
        StartHelper.idle(consent);
        assertTrue(consent.isFinishing());
        for (String use : new String[]{"crashes", "notifications", "statistics", "marketing"}) assertTrue(ConsentManager.hasConsent(use));
        // The channel set is read with an empty default, so a refresh that never ran fails here
        // instead of throwing.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).getStringSet("fm_notification_channels", Set.of()).contains("general_notifications"));
    }

    @Test
    public void buyingStaysUnpaidAndTheFormStays() {
        ConsentActivity consent = Robolectric.buildActivity(ConsentActivity.class).setup().get();
        consent.findViewById(R.id.buyButton).performClick();
        StartHelper.idle(consent);

        // The failed purchase reports through a dialog rather than closing the form, which is why
        // the screen must still be open on the next check.
        AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Acquisto fallito. Contattare il supporto.", shadowOf(message).getMessage().toString());
        assertFalse(consent.isFinishing());
        assertFalse(ConsentManager.hasConsent("marketing"));
        assertFalse(MyApplication.isPremiumUser());
    }

    @Test
    public void theFormIsDueUntilItIsShown() {
        // get() without setup() only constructs the activity, which is enough for it to serve as
        // the caller that starts the form.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).get();
        assertTrue(ConsentUtils.isConsentFormDue());
        MyApplication.showConsentForm(home);
        assertEquals(ConsentActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Starting the form is what clears the due flag, so a second request would no longer
        // reopen it.
        assertFalse(ConsentUtils.isConsentFormDue());
    }
}
