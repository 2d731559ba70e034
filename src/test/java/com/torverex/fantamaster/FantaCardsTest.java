/*
 * Runs the fanta-awards, fanta-collections, card test and card pack screens straight from the
 * host, against the data on the rule's server. The awards and collections tests first make Lucia's
 * "Lega del Lunedi" the current league by signing her in and opening it, and the collection and
 * pack tests first allow sharing so a share click starts a chooser. Bottom-sheet choices go
 * through tapInSheet, sharing is checked by assertSharedAnImage, and the pack's timed animations
 * are advanced by animate. The awards test also points ApiClient at an unused port for a while,
 * then back at the rule's server.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.torverex.fantamaster.fantaAwards.FantaAwardMainActivity;
import com.torverex.fantamaster.fantaCollections.FantaCollectionsMainActivity;
import com.torverex.fantamaster.fantacard.FantaCardTestActivity;
import com.torverex.fantamaster.fantacard.UnlockFantacardsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** Fanta-awards, fanta-collections and fanta-cards: screens nothing in the app opens, started from the host. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FantaCardsTest {
    /**
     * The rule provides the server the screens talk to; its port is used to point ApiClient back
     * at it.
     */
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    /** Lucia's "Lega del Lunedi" as the current league, opened from her home. */
    private static void openLucias() throws Exception {
        // Opening the league is what sets it as current, and the awards and collections screens
        // read it when they load.
        StartHelper.openLeague("lucia@example.com", "lucia123", "LEGA DEL LUNEDI");
    }

    /** The shared image's chooser the screen started last. */
    private static void assertSharedAnImage(Activity screen) {
        // The share goes through a chooser, so the image intent is the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());
        // A stream extra is only present when the picture was written out, so this proves an image
        // was produced, not just a send intent.
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    private static void tapInSheet(Activity screen, String key) {
        // Sheet choices are rows of moduleRecycler, found by their text; idling applies the tap
        // before the next step.
        StartHelper.tap(screen.findViewById(R.id.moduleRecycler), key);
        StartHelper.idle(screen);
    }

    @Test
    public void theAwardsShowTheDaysPrizesTheRulesAndTheSponsorAndKeepTheUsersClaim() throws Exception {
        openLucias();
        // Screens started straight from the host read the current league set by openLucias.
        FantaAwardMainActivity awards = Robolectric.buildActivity(FantaAwardMainActivity.class).setup().get();
        // The default page is the current day: its rules text, Neri Boys' first prize and Lucia
        // Team's second.
        assertTrue(StartHelper.runUntil(awards, () -> StartHelper.texts(awards).containsAll(List.of(
                "Lega del Lunedi", "Ogni giornata i migliori tre allenatori vincono un premio.", "1° premio", "Neri Boys", "Buono da 20 euro", "2° premio", "Lucia Team"))));
        // The claim button shows because this day has a prize for the user that is not claimed
        // yet.
        assertEquals(View.VISIBLE, awards.findViewById(R.id.claimRewardButtom).getVisibility());

        StartHelper.tap(awards.findViewById(R.id.recyclerView), "Regolamento");
        // The rules row loads its page into the in-screen web view, while the next row opens the
        // site in a browser.
        assertEquals("https://www.sportsapp.example/premi/regolamento", shadowOf((WebView) awards.findViewById(R.id.webView)).getLastLoadedUrl());
        awards.findViewById(R.id.closeGuide).performClick();
        StartHelper.tap(awards.findViewById(R.id.recyclerView), "Regolamento completo");
        assertEquals("https://www.sportsapp.example/", shadowOf(awards).getNextStartedActivity().getDataString());

        // Day 2's page, then the user's prize claimed there.
        awards.findViewById(R.id.calendar).performClick();
        StartHelper.idle(awards);
        // Day 2 is chosen in the calendar sheet, and OK reloads the page for that day.
        tapInSheet(awards, "2a");
        awards.findViewById(R.id.okButton).performClick();
        assertTrue(StartHelper.untilDialogCloses(awards));
        // Day 2 has its own prizes, so day 1's 20 euro voucher must be gone.
        assertTrue(StartHelper.texts(awards).containsAll(List.of("Buono da 15 euro", "Buono da 5 euro")));
        assertFalse(StartHelper.texts(awards).contains("Buono da 20 euro"));
        // Offline, the claim gets no answer: the error shows and the prize can be claimed again.
        ApiClient.setBaseUrl("http://127.0.0.1:1/");
        // The reward is picked from a list after the button, and the pick sends the claim.
        awards.findViewById(R.id.claimRewardButtom).performClick();
        StartHelper.pick("Buono Amazon");
        // The failed request only shows a toast and leaves the button visible, which the retry
        // below relies on.
        assertTrue(StartHelper.runUntil(awards, () -> "Si e' verificato un errore".equals(ShadowToast.getTextOfLatestToast())));
        // Points the client back at the rule's server so the second claim reaches it.
        ApiClient.setBaseUrl("http://127.0.0.1:" + standIn.server.port() + "/");
        awards.findViewById(R.id.claimRewardButtom).performClick();
        StartHelper.pick("Buono Amazon");
        assertTrue(StartHelper.runUntil(awards, () -> "Congratulazioni! A breve ti invieremo il tuo premio.".equals(ShadowToast.getTextOfLatestToast())));
        // Once the claim succeeds, the button hides for this day's prize.
        assertEquals(View.GONE, awards.findViewById(R.id.claimRewardButtom).getVisibility());
        // The second entry of day 2's prizes as the server stores them carries the reward chosen
        // and the day it was claimed on.
        JSONObject claimed = StartHelper.stored(standIn.server, "special_leagues/2/prizes/2").getJSONArray("prizes").getJSONObject(1);
        assertEquals("amazon", claimed.getString("reward"));
        assertEquals("2", claimed.getString("day"));

        // The season's page, then day 2's read again: the prize shows as claimed.
        TabLayout tabs = awards.findViewById(R.id.tabLayout);
        // Tab 1 is the season's page, which has no days, so its calendar hides.
        tabs.getTabAt(1).select();
        assertTrue(StartHelper.untilDialogCloses(awards));
        assertEquals(View.GONE, awards.findViewById(R.id.calendar).getVisibility());
        assertTrue(StartHelper.texts(awards).contains("Buono da 50 euro"));
        // Back on tab 0, day 2 is read again from the server, and the claimed prize keeps the
        // button hidden.
        tabs.getTabAt(0).select();
        assertTrue(StartHelper.untilDialogCloses(awards));
        assertTrue(StartHelper.texts(awards).contains("Buono da 5 euro"));
        assertEquals(View.GONE, awards.findViewById(R.id.claimRewardButtom).getVisibility());
    }

    @Test
    public void theCollectionsCardsAreFilteredByPlayerDayAndCardAndACardIsShared() throws Exception {
        openLucias();
        StartHelper.allowSharing();
        // The controller is kept so the activity can be recreated at the end.
        ActivityController<FantaCollectionsMainActivity> controller = Robolectric.buildActivity(FantaCollectionsMainActivity.class).setup();
        FantaCollectionsMainActivity collections = controller.get();
        RecyclerView cards = collections.findViewById(R.id.fantaCollections);
        // The two cards are ROSSETTI and GALLI; waiting for the count makes sure the load has
        // answered.
        assertTrue(StartHelper.runUntil(collections, () -> cards.getAdapter().getItemCount() == 2));
        assertTrue(StartHelper.texts(collections).containsAll(List.of("Giocatori", "Giornate", "Card", "ROSSETTI", "GALLI")));

        collections.findViewById(R.id.filter1).performClick();
        StartHelper.idle(collections);
        android.widget.ListView players = collections.findViewById(R.id.playersList);
        View rossetti = StartHelper.findText(players, "ROSSETTI");
        while (rossetti.getParent() != players) rossetti = (View) rossetti.getParent();
        players.performItemClick(rossetti, players.getPositionForView(rossetti), 0);
        collections.findViewById(R.id.okButton).performClick();
        StartHelper.idle(collections);
        assertEquals(1, cards.getAdapter().getItemCount());
        // The filter shows how many values are picked: one player here.
        assertEquals("1", ((TextView) collections.findViewById(R.id.filter1).findViewById(R.id.count)).getText().toString());
        collections.findViewById(R.id.filter1).performClick();
        StartHelper.idle(collections);
        // Reset in an open sheet clears that filter, bringing back both cards.
        collections.findViewById(R.id.reset).performClick();
        StartHelper.idle(collections);
        assertEquals(2, cards.getAdapter().getItemCount());

        collections.findViewById(R.id.filter2).performClick();
        StartHelper.idle(collections);
        // Day 2a keeps GALLI only, so ROSSETTI's card belongs to another day, the "Giornata 3"
        // seen below.
        tapInSheet(collections, "2a");
        collections.findViewById(R.id.okButton).performClick();
        StartHelper.idle(collections);
        assertTrue(StartHelper.texts(collections).contains("GALLI"));
        assertFalse(StartHelper.texts(collections).contains("ROSSETTI"));

        collections.findViewById(R.id.filter3).performClick();
        StartHelper.idle(collections);
        tapInSheet(collections, "GOLD");
        collections.findViewById(R.id.okButton).performClick();
        StartHelper.idle(collections);
        // Filters add up: day 2 and GOLD together leave nothing, since GALLI's card is not GOLD.
        assertEquals(0, cards.getAdapter().getItemCount());
        collections.findViewById(R.id.filter2).performClick();
        StartHelper.idle(collections);
        collections.findViewById(R.id.reset).performClick();
        StartHelper.idle(collections);
        // With the day filter reset only GOLD remains, and ROSSETTI is left, so his is the GOLD
        // card.
        assertEquals(1, cards.getAdapter().getItemCount());
        assertTrue(StartHelper.texts(collections).contains("ROSSETTI"));

        // Tapping a card opens it large in a dialog, read through its window's views.
        cards.getChildAt(0).findViewById(R.id.cardView).performClick();
        StartHelper.idle(collections);
        View card = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(StartHelper.texts(card).containsAll(List.of("ROSSETTI", "Giornata 3", "6.5")));
        card.findViewById(R.id.shareButton).performClick();
        assertSharedAnImage(collections);

        // Recreated (a rotation) while the card shows, the dialog shows the same card.
        controller.recreate();
        StartHelper.idle(controller.get());
        assertTrue(StartHelper.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).containsAll(List.of("ROSSETTI", "Giornata 3", "6.5")));
    }

    @Test
    public void theCardTestShowsTheSeasonsFirstCardAndItsScreenshot() throws Exception {
        FantaCardTestActivity test = Robolectric.buildActivity(FantaCardTestActivity.class).setup().get();
        // The card test loads the season's first card on its own, with no league or sign-in
        // needed.
        assertTrue(StartHelper.runUntil(test, () -> StartHelper.texts(test).containsAll(List.of("ROSSETTI", "Giornata 3", "6.5", "PRE"))));
        ImageView screenshot = test.findViewById(R.id.imageView);
        test.findViewById(R.id.buttonImage).performClick();
        // The button draws the card into a bitmap and shows it, so a nonzero width proves
        // something was drawn.
        assertTrue(screenshot.getDrawable() instanceof BitmapDrawable);
        assertTrue(((BitmapDrawable) screenshot.getDrawable()).getBitmap().getWidth() > 0);
    }

    private static JSONObject card(String player, String role, String team, boolean unlocked) throws Exception {
        // Only unlocked, player, role and team vary; every card says "Giornata 3" and has no
        // images to load.
        return new JSONObject().put("unlocked", unlocked)
                .put("model", new JSONObject().put("unlock_background", "").put("big_background", "").put("brand_logo", ""))
                .put("release", new JSONObject().put("player", player).put("subtitle", "Giornata 3").put("role", role).put("team", team));
    }

    /** Runs the pack's animations (labels, zoom, split, fade: about five seconds). */
    private static void animate(Activity screen) {
        // Six one-second steps cover the roughly five seconds of animation with some margin,
        // idling the screen after each so posted work runs.
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            StartHelper.idle(screen);
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aDropsPackOpensCardByCardIsSharedAndClosed() throws Exception {
        StartHelper.allowSharing();
        // Three cards, with only the first one unlocked, which decides the labels each reveal
        // shows.
        JSONObject drop = new JSONObject().put("text", "Hai ricevuto 3 card").put("cards", new JSONArray()
                .put(card("Rossetti", "P", "Atalanta", true)).put(card("Galli", "D", "Inter", false)).put(card("Colombo", "A", "Milan", false)));
        UnlockFantacardsActivity pack = Robolectric.buildActivity(UnlockFantacardsActivity.class, new Intent().putExtra("drop", drop.toString())).setup().get();
        StartHelper.idle(pack);
        // The counter starts at 0/3, before any card is turned.
        assertTrue(StartHelper.texts(pack).containsAll(List.of("Hai ricevuto 3 card", "2025/26\nPACK", "APRI", "0/3")));

        StartHelper.tap(pack.getWindow().getDecorView(), "APRI");
        animate(pack);
        // The first card is unlocked, so it gets the unlocked label, and two cards remain, which
        // the next button states.
        assertTrue(StartHelper.texts(pack).containsAll(List.of("1/3", "ROSSETTI", "CARD SBLOCCATA", "CONDIVIDI", "SCOPRI ALTRE 2 CARD")));
        StartHelper.tap(pack.getWindow().getDecorView(), "CONDIVIDI");
        assertSharedAnImage(pack);

        StartHelper.tap(pack.getWindow().getDecorView(), "SCOPRI ALTRE 2 CARD");
        animate(pack);
        // With one card left the button switches to the singular wording, and the locked GALLI has
        // no unlocked label.
        assertTrue(StartHelper.texts(pack).containsAll(List.of("2/3", "GALLI", "SCOPRI ALTRA CARD")));
        assertFalse(StartHelper.texts(pack).contains("CARD SBLOCCATA"));
        StartHelper.tap(pack.getWindow().getDecorView(), "SCOPRI ALTRA CARD");
        animate(pack);
        // After the last card the only way on is CHIUDI, which finishes the screen.
        assertTrue(StartHelper.texts(pack).containsAll(List.of("3/3", "COLOMBO", "CHIUDI")));
        StartHelper.tap(pack.getWindow().getDecorView(), "CHIUDI");
        assertTrue(pack.isFinishing());

        // Without the drop extra there is nothing to open: the open label stays hidden and only
        // the hidden close button remains.
        UnlockFantacardsActivity empty = Robolectric.buildActivity(UnlockFantacardsActivity.class).setup().get();
        assertEquals(View.GONE, empty.findViewById(R.id.labelOpen).getVisibility());
        empty.findViewById(R.id.button_close_hidden).performClick();
        assertTrue(empty.isFinishing());
    }
}
