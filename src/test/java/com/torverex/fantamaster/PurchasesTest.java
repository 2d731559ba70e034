package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The purchase side: the premium prompt of a locked feature, the two purchase screens and the rules of PurchaseManager.
 * Play Billing has no store on this host and answers unpaid; a purchase comes only from the test's own calls, as the
 * store would report it: one whose signature doesn't verify (no key is made) stays unpaid, and one the store
 * acknowledges is granted.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    /**
     * The dialog's message when Play Billing can't be reached. dialogTexts() puts the title at
     * index 0 and this at index 1, which is why several asserts read get(1).
     */
    private static final String NO_STORE = "Siamo spiacenti ma il Play Store non sembra essere disponibile al momento. Riprovare più tardi o contattare il supporto.";

    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    /** A purchase as the store reports it, with a signature that no key of the app's made. */
    private static Purchase purchase(String product, int state) throws Exception {
        // The state argument goes into purchaseState: 0 for a plain purchase, 4 for the one the
        // last test treats as pending. The token is derived from the product, so each product gets
        // its own token.
        return new Purchase(new JSONObject().put("orderId", "GPA.1").put("productId", product).put("purchaseState", state)
                .put("purchaseToken", "token-" + product).put("acknowledged", false).toString(), "bm90IHNpZ25lZCBieSB0aGUgc3RvcmU=");
    }

    /**
     * Only the response code is set. The codes used here are Play Billing's OK (0), USER_CANCELED
     * (1) and ERROR (6).
     */
    private static BillingResult answer(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /** The store's acknowledgement of the purchase (the test's own call, as Play would answer). */
    private static void acknowledge(String product, int code) throws Exception {
        // Builds the acknowledgement handler directly for the manager the app uses and hands it
        // the response as Play would. Code 0 takes the granting path; any other code takes the
        // refused one.
        new AcknowledgeHandler(MyApplication.getPurchaseManager(), purchase(product, 0), new AtomicInteger(1)).onAcknowledgePurchaseResponse(answer(code));
    }

    /**
     * Reads the latest dialog's visible texts in drawing order: the title first, then the message,
     * then the buttons.
     */
    private static List<String> dialogTexts() {
        return StartHelper.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Stores {"purchases":[{"name":{"android":product}}]} under users/<id>/purchases. Ids 1 and 2
     * are the two accounts the tests sign in with, the same ids PushSetupTest sees acknowledged.
     */
    private void keepOnTheServer(long user, String product) throws Exception {
        JSONObject bought = new JSONObject().put("name", new JSONObject().put("android", product));
        StartHelper.store(standIn.server, "users/" + user + "/purchases", new JSONObject().put("purchases", new JSONArray().put(bought)));
    }

    @Test
    public void aLockedFeaturesPromptBuysAtOnceUnpaidAndTheFeatureOpensOnceTheStoreAcknowledgesAPurchase() throws Exception {
        LeagueActivity hub = StartHelper.openLeague("mario@example.com", "mario123", "LEGA DEGLI AMICI");
        StartHelper.tap(hub.getWindow().getDecorView(), "Live");
        LeagueTeamsActivity teams = StartHelper.started(hub, LeagueTeamsActivity.class);
        StartHelper.tap(teams.getWindow().getDecorView(), "ROSSI UNITED");
        LeagueLiveActivity live = StartHelper.started(teams, LeagueLiveActivity.class);
        // The live screen fills from the API; the simulate button is pressed only once the roster
        // (a player's name) is shown.
        assertTrue(StartHelper.runUntil(live, () -> StartHelper.texts(live).contains("COLOMBO")));
        live.findViewById(R.id.simulateButton).performClick();
        LeagueSimulatedLiveActivity simulated = StartHelper.started(live, LeagueSimulatedLiveActivity.class);

        simulated.findViewById(R.id.simulateLiveButton).performClick();
        assertTrue(dialogTexts().containsAll(List.of("CALCOLA IL RISULTATO IN ANTICIPO", "VUOI SCOPRIRE SUBITO SE HAI VINTO?", "OPPURE", "GUARDA UN VIDEO PUBBLICITARIO")));
        StartHelper.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "PROVA GRATIS IL MASTER PACK");
        // Peeks without consuming, so started() on the next line still receives the same intent.
        // The direct_buy extra is what makes the purchase screen try to buy on opening.
        assertTrue(shadowOf(simulated).peekNextStartedActivity().getBooleanExtra("direct_buy", false));
        InAppPurchaseActivity buy = StartHelper.started(simulated, InAppPurchaseActivity.class);

        // The yearly master pack is bought at once: there is no store to buy from, so nothing is bought.
        assertEquals(List.of("ACQUISTI", NO_STORE, "OK"), dialogTexts());
        // The yearly price is the default, so the buy-at-once attempt above targeted the yearly
        // pack.
        assertEquals("7.99 € / ANNO", text(buy, R.id.label_price));
        assertFalse(MyApplication.hasMasterPack());

        // The switch flips the offer to monthly; the price label follows.
        buy.findViewById(R.id.switch_masterpack).performClick();
        assertEquals("2.49 € / MESE", text(buy, R.id.label_price));
        assertEquals("ACQUISTA", text(buy, R.id.button_purchase));
        buy.findViewById(R.id.button_bundle).performClick();
        assertEquals(View.VISIBLE, buy.findViewById(R.id.layoutBundle).getVisibility());
        assertEquals("ACQUISTA BUNDLE", text(buy, R.id.button_purchase));
        // With a user signed in, buying the bundle goes on to the store and hits the no-store
        // dialog. Signed out, it goes to the login screen instead, as the third test shows.
        buy.findViewById(R.id.button_purchase).performClick();
        assertEquals(NO_STORE, dialogTexts().get(1));
        buy.findViewById(R.id.button_masterpack).performClick();
        assertEquals(View.VISIBLE, buy.findViewById(R.id.layoutMasterPack).getVisibility());
        buy.findViewById(R.id.label_terms).performClick();
        // The terms label opens the terms document as a view intent; getNextStartedActivity
        // consumes it.
        assertEquals("http://www.app.example/legal/tos.pdf", shadowOf(buy).getNextStartedActivity().getDataString());

        // The store reports the purchase, signed with no key the app knows: it is refused and stays unpaid.
        MyApplication.getPurchaseManager().onPurchasesUpdated(answer(0), List.of(purchase("master_pack_monthly", 0)));
        // The verification failure's toast is posted, so the looper runs once before it is read.
        StartHelper.idle(buy);
        assertEquals("Errore durante la verifica dell'acquisto", ShadowToast.getTextOfLatestToast());
        assertFalse(MyApplication.hasMasterPack());

        // The store acknowledges a purchase: it is kept, announced to the screens, and the screen thanks.
        List<String> announced = new ArrayList<>();
        // The receiver is registered before the acknowledgement. The "productPurchased" broadcast
        // it sends would otherwise go unseen.
        LocalBroadcastManager.getInstance(buy).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced.add(intent.getAction());
            }
        }, new IntentFilter("productPurchased"));
        // The same monthly product refused above is now acknowledged, and the grant follows from
        // the acknowledgement alone.
        acknowledge("master_pack_monthly", 0);
        StartHelper.idle(buy);
        assertEquals("Transazione conclusa con successo. Grazie e buon divertimento.", dialogTexts().get(1));
        assertEquals("GRAZIE!", text(buy, R.id.button_purchase));
        // Exactly one broadcast arrived for the one acknowledgement.
        assertEquals(List.of("productPurchased"), announced);
        buy.findViewById(R.id.button_close).performClick();
        assertTrue(buy.isFinishing());

        // The feature opens: the simulation runs with no prompt.
        simulated.findViewById(R.id.simulateLiveButton).performClick();
        // The same button that prompted before now starts the simulation. The cancel label appears
        // once the simulation runs.
        assertTrue(StartHelper.runUntil(simulated, () -> StartHelper.texts(simulated).contains("Annulla Simulazione")));
    }

    @Test
    public void theStoresProductsAnswerUnpaidAndARestoreReadsThePurchasesTheServerKeeps() throws Exception {
        MainActivity home = StartHelper.home("mario@example.com", "mario123");
        home.findViewById(R.id.premiumButton).performClick();
        IAPActivity store = StartHelper.started(home, IAPActivity.class);
        // Each product card shows its title and its price button; the 0.99 price belongs to the
        // custom-logo product checked at the end of this block.
        assertTrue(StartHelper.texts(store).containsAll(List.of("Rimuovi Pubblicità", "Acquista per 2.99€", "Scudetto e Maglia Personalizzati", "Acquista per 0.99€")));

        StartHelper.tap(store.getWindow().getDecorView(), "Acquista per 0.99€");
        assertEquals(NO_STORE, dialogTexts().get(1));
        // The master pack's own buy button fails the same way as the card's button.
        store.findViewById(R.id.masterPackBuy2).performClick();
        assertEquals(NO_STORE, dialogTexts().get(1));
        assertFalse(MyApplication.hasFeature("custom_logo_2025"));

        // A purchase the server keeps for the user (put there by the test): the restore reads it; the store's own
        // restore can't be reached.
        keepOnTheServer(1, "remove_ads_2025");
        store.findViewById(R.id.recoverPurchases).performClick();
        // Both outcomes of one restore tap are awaited in turn. The server's list grants the
        // feature, then the store's side fails and shows its dialog.
        assertTrue(StartHelper.runUntil(store, () -> MyApplication.hasFeature("remove_ads_2025")));
        assertTrue(StartHelper.runUntil(store, () -> dialogTexts().contains("Ripristino degli acquisti fallito. Contattare il supporto.")));
        store.findViewById(R.id.closeButton).performClick();
        assertTrue(store.isFinishing());

        // The screen is reopened so the product rows are bound again with the granted state.
        home.findViewById(R.id.premiumButton).performClick();
        IAPActivity again = StartHelper.started(home, IAPActivity.class);
        View removeAds = StartHelper.findText(again.getWindow().getDecorView(), "Rimuovi Pubblicità");
        while (removeAds.getId() != R.id.containerIAP && removeAds.findViewById(R.id.buyButton) == null) removeAds = (View) removeAds.getParent();
        // A granted product's button reads "Grazie" in place of a price.
        assertEquals("Grazie", ((TextView) removeAds.findViewById(R.id.buyButton)).getText().toString());
        androidx.recyclerview.widget.RecyclerView products = again.findViewById(R.id.purchasesList);
        // Only bound rows are in the view tree that texts() walks. Scrolling to position 4 and
        // idling binds the advanced-statistics row before it is read.
        products.scrollToPosition(4);
        StartHelper.idle(again);
        assertTrue(StartHelper.texts(again).containsAll(List.of("Statistiche avanzate", "Statistiche avanzate per schierare la formazione")));
        again.findViewById(R.id.buttonPrivacy).performClick();
        // The privacy button opens the privacy page as a view intent.
        assertEquals("http://fantasy-app.example/privacy/", shadowOf(again).getNextStartedActivity().getDataString());
    }

    @Test
    public void theHomesTrialPromptBuysAtOnceTheBundleWantsASignedInUserAndARestoreGrantsIt() throws Exception {
        // A day after the first launch the home offers the free trial.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit()
                .putLong("first_app_launch", System.currentTimeMillis() - 2 * 86400000L).commit();
        // No one signs in here, so the bundle's purchase below meets no user.
        MainActivity home = StartHelper.home(null, null);
        assertTrue(dialogTexts().containsAll(List.of("PROVA GRATIS\nIL MASTER PACK\nPER 7 GIORNI", "NON VOGLIO ESSERE UN UTENTE PREMIUM")));
        StartHelper.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "PROVA GRATIS 7 GIORNI");
        InAppPurchaseActivity buy = StartHelper.started(home, InAppPurchaseActivity.class);
        // The trial button opens the purchase screen in buy-at-once mode, which ends in the
        // no-store dialog.
        assertEquals(NO_STORE, dialogTexts().get(1));

        buy.findViewById(R.id.button_bundle).performClick();
        buy.findViewById(R.id.button_purchase).performClick();
        // A signed-out bundle purchase opens the login screen and toasts why, without reaching the
        // store.
        assertEquals(LoginNewActivity.class.getName(), shadowOf(buy).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Per acquistare il bundle è necessario eseguire il login", ShadowToast.getTextOfLatestToast());

        StartHelper.signIn(new Intent(MyApplication.appContext, LoginNewActivity.class), "lucia@example.com", "lucia123");
        // User 2 is the account just signed in, so the restore reads this record.
        keepOnTheServer(2, "bundle");
        buy.findViewById(R.id.button_restore).performClick();
        assertTrue(StartHelper.runUntil(buy, MyApplication::hasBundle));
        buy.findViewById(R.id.button_masterpack).performClick();
        // Once the bundle is held, the master pack tab also shows the thanked state.
        assertEquals("GRAZIE!", text(buy, R.id.button_purchase));
    }

    @Test
    public void onlyAnAcknowledgedPurchaseOfAProductTheAppSellsIsGranted() throws Exception {
        List<Integer> failures = new ArrayList<>();
        // Replaces the manager's listener so that each failure's code is recorded in order; the
        // other callbacks do nothing here.
        MyApplication.getPurchaseManager().listener = new ApiListener() {
            @Override
            public void onResult(Map<String, String> folks, Map<String, String> leagues, Map<String, String> seasons) {
            }

            @Override
            public void onFailure2(int rc, Throwable throwable) {
                failures.add(rc);
            }

            @Override
            public void onStart2() {
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onChanged(String uid, Boolean notify) {
            }
        };
        PurchaseManager manager = MyApplication.getPurchaseManager();
        // One update: a purchase that doesn't verify (1), then a pending one (4); each is told, neither is granted.
        manager.onPurchasesUpdated(answer(0), List.of(purchase("remove_ads_2025", 0), purchase("guida_asta_2025", 4)));
        // Cancelled by the user (7); any other answer of the store (5).
        manager.onPurchasesUpdated(answer(1), null);
        manager.onPurchasesUpdated(answer(6), null);
        // An acknowledgement the store refuses (2).
        acknowledge("remove_ads_2025", 6);
        // The looper runs so any failure callbacks the manager posted arrive before the list is
        // compared.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The order is the order of the calls above: 1 and 4 from the first update, 7 for code 1,
        // 5 for code 6, and 2 for the refused acknowledgement.
        assertEquals(List.of(1, 4, 7, 5, 2), failures);
        assertFalse(MyApplication.hasFeature("remove_ads_2025") || MyApplication.hasFeature("guida_asta_2025"));

        // FantaSfiga, which the ranking buys, is kept once acknowledged; a product the app doesn't sell is not.
        acknowledge("fantasfiga", 0);
        acknowledge("classifica_2020", 0);
        // As above, the looper runs before the grants are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(MyApplication.isFantaSfigaPurchased());
        assertFalse(MyApplication.isProductPurchased("classifica_2020"));

        // A restore collects only purchases that verify.
        List<HashSet<String>> restored = new ArrayList<>();
        // The callback fills the list, and the assertion follows with no looper run, so the result
        // is expected synchronously.
        manager.acknowledgeAndCollect(List.of(purchase("bundle", 0)), new ResultCallback<HashSet<String>>() {
            @Override
            public void onSuccess(HashSet<String> result) {
                restored.add(result);
            }

            @Override
            public void onError(Exception e) {
            }
        });
        // The one purchase passed fails its signature check, so the collected set is empty rather
        // than absent.
        assertEquals(List.of(new HashSet<String>()), restored);
    }
}
