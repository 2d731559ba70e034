/*
 * Checks the admin's invite links screen opened from the league hub's "Inviti" row. openLinks
 * builds a fresh screen each time, so a reopened screen shows what the server now stores. The main
 * test copies, shows as a QR code and shares the link. It replaces the link through a confirm
 * dialog, then deletes it and checks the empty label on the current screen and on a reopened one.
 * Another test recreates the screen while the QR dialog is open. The last checks that a
 * non-admin's hub has no "Inviti" row.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The hub's "Inviti" (the admin's): the league's invite links, copied, as a QR code, shared, replaced by a new one, deleted. */
@RunWith(RobolectricTestRunner.class)
public class InviteLinksTest {
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    /**
     * Starts the screen from the intent the tap queued and waits until its loading dialog closes,
     * so its rows are read from the server first.
     */
    private static InviteLinksActivity openLinks(LeagueActivity hub) throws Exception {
        StartHelper.tap(hub.getWindow().getDecorView(), "Inviti");
        InviteLinksActivity links = StartHelper.started(hub, InviteLinksActivity.class);
        StartHelper.untilDialogCloses(links);
        return links;
    }

    /** Confirms the screen's question with "SI!" and waits for the server's answer. */
    private static void confirm(InviteLinksActivity links) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the click's request, and the wait then lets the screen's progress dialog
        // close before the toast is read.
        StartHelper.idle(links);
        StartHelper.untilDialogCloses(links);
    }

    @Test
    public void theAdminCopiesSharesShowsReplacesAndDeletesTheLinks() throws Exception {
        LeagueActivity hub = StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI");
        InviteLinksActivity links = openLinks(hub);
        // The screen opens on the league's single link and its date.
        assertTrue(StartHelper.shows(links, "https://fm.example/i/amici25", "2025-12-01 10:00:00"));

        links.findViewById(R.id.copyLinkButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) links.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://fm.example/i/amici25", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Link copiato negli appunti", ShadowToast.getTextOfLatestToast());

        links.findViewById(R.id.qrCodeButton).performClick();
        StartHelper.idle(links);
        // The QR dialog is a fragment found under the tag "Alert".
        LeagueQrDialogFragment qr = (LeagueQrDialogFragment) links.getSupportFragmentManager().findFragmentByTag("Alert");
        ImageView code = qr.getDialog().findViewById(R.id.imageQRCode);
        // The image is checked to hold a real bitmap, not only a view.
        assertNotNull(((BitmapDrawable) code.getDrawable()).getBitmap());
        // Dismissing the dialog returns the screen to its buttons before the share tap.
        qr.dismiss();

        links.findViewById(R.id.shareButton).performClick();
        // The share is wrapped in a chooser, so the text sits on its EXTRA_INTENT.
        Intent share = shadowOf(links).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://fm.example/i/amici25", share.getStringExtra(Intent.EXTRA_TEXT));

        links.findViewById(R.id.newLinkButton).performClick();
        confirm(links);
        assertEquals("Link creato con successo", ShadowToast.getTextOfLatestToast());
        // The new link is read from the first entry of league 1's stored list; a reopened screen
        // must show its shorturl and no longer the old one.
        String created = StartHelper.stored(standIn.server, "leagues/1/invite_links").getJSONArray("links").getJSONObject(0).getString("shorturl");
        InviteLinksActivity again = openLinks(hub);
        assertTrue(StartHelper.texts(again).contains(created));
        assertFalse(StartHelper.texts(again).contains("https://fm.example/i/amici25"));

        // again holds one link, so deleting it leaves the screen empty, both now and when
        // reopened.
        again.findViewById(R.id.deleteButton).performClick();
        confirm(again);
        assertEquals("Link eliminato con successo", ShadowToast.getTextOfLatestToast());
        assertNotNull(again.findViewById(R.id.emptyStateLabel));
        assertNotNull(openLinks(hub).findViewById(R.id.emptyStateLabel));
    }

    @Test
    public void theQrCodeStillShowsWhenTheScreenIsRecreatedWhileItIsOpen() throws Exception {
        LeagueActivity hub = StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI");
        StartHelper.tap(hub.getWindow().getDecorView(), "Inviti");
        // Built through an ActivityController so the screen can be recreated below.
        ActivityController<InviteLinksActivity> links = Robolectric.buildActivity(InviteLinksActivity.class, shadowOf(hub).getNextStartedActivity()).setup();
        StartHelper.untilDialogCloses(links.get());
        links.get().findViewById(R.id.qrCodeButton).performClick();
        StartHelper.idle(links.get());

        // recreate destroys and rebuilds the activity; the fragment manager brings the dialog back
        // under "Alert", and it must redraw its bitmap.
        links.recreate();
        StartHelper.idle(links.get());
        LeagueQrDialogFragment qr = (LeagueQrDialogFragment) links.get().getSupportFragmentManager().findFragmentByTag("Alert");
        ImageView code = qr.getDialog().findViewById(R.id.imageQRCode);
        assertEquals(View.VISIBLE, code.getVisibility());
        assertNotNull(((BitmapDrawable) code.getDrawable()).getBitmap());
    }

    @Test
    public void onlyTheAdminHasTheRow() throws Exception {
        // Lucia signs in to the same league but not as its admin.
        LeagueActivity hub = StartHelper.openLeague("lucia@example.com", "lucia123", "LEGA DEGLI AMICI");
        assertFalse(StartHelper.texts(hub).contains("Inviti"));
    }
}
