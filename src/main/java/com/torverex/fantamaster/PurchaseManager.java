/*
 * Wraps the Play Billing client to buy one-time products and subscriptions, acknowledge them and
 * mirror what the user owns into a PurchaseCache. Each library callback is reposted to a
 * main-looper Handler, so the cache, result sets and counters are updated on one thread. Purchase
 * results flow from onPurchasesUpdated into handlePurchases. refreshPurchases clears the cache and
 * rebuilds it by querying both product types through acknowledgeAndCollect. Public entry points
 * check isReady and, when the client is not connected, go through connectBilling first, which
 * builds a new client before connecting.
 */
package com.torverex.fantamaster;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseManager implements PurchasesUpdatedListener {
    /**
     * Main-looper handler. Every billing callback in this class and its helper runnables posts its
     * work here instead of running where the library delivered it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Package-visible so EntitlementRunnable can write entitlements; hasPurchase and
     * hasSubscription answer from it.
     */
    PurchaseCache cache;
    Context context;
    /**
     * May be null; every call site in these files checks it before use.
     */
    ApiListener listener;
    /**
     * Reassigned by connectBilling, so each method reads the field at call time rather than
     * holding an earlier client.
     */
    private BillingClient billingClient;
    /**
     * Product ids routed to addInAppPurchase, while subscriptionSkus routes to addSubscription.
     * handlePurchases and EntitlementRunnable consult these sets; acknowledgeAndCollect does not.
     */
    static final Set<String> inAppSkus = new HashSet<String>(){{
        add("custom_logo_2025");
        add("guida_asta_2025");
        add("remove_ads_2025");
        add("advanced_stats_2025");
        add("live_bid_2025");
        add("fantasfiga");
    }};
    static final Set<String> subscriptionSkus = new HashSet<String>(){{
        add("master_pack_2");
        add("master_pack_monthly");
        add("master_pack");
        add("bundle");
    }};

    /**
     * Builds the client with pending one-time purchases enabled, but does not connect it. When the
     * cache reports empty, refreshPurchases runs at once, finds this client not ready and goes
     * through connectBilling.
     */
    public PurchaseManager(Context context, ApiListener listener) {
        this.context = context;
        this.listener = listener;
        cache = new PurchaseCache();
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        if (cache.isEmpty()) {
            FirebaseCrashlytics.getInstance().log("Cache empty: loading");
            refreshPurchases();
        }
    }

    /**
     * An IOException from the verifier returns false, so a payload or key that cannot be read
     * counts as an invalid signature.
     */
    private boolean verifySignature(String str, String signature) {
        // Checks the purchase data against the app's Google Play public key
        try {
            return RsaSignatureVerifier.verifyWithEncodedKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0KV1e/+zYE9X8hI9dwJJoA3+eSUb609Ue5MngNQcrQ5dK8yyf/jLPpptlAgmwY13LNTEPkaphmqpWFtrJ6Vw8YvNN/RxilwUj7DaDEbbECmHjgNzeEiHFo8uLSVAikCOOw8Ys1vjPjt3WGzgIpqaBiJpOTa7RZXb4xz/oOYoAs+wuEhlYJ7HiLUV/7F3n8+v+49n6ailNWMxTqB+6Xk8FfT1KhIAI7wynW3D7x2be3+YtU2NMh/CPxt/pRCWjFvEPAS7vgZNwVg74Kv4pcauwJuW+sOSmWpvsjjDLAqHioChchSWcRDd5oZDWrQHS1WhnY3c8gDYYpEuHHZRuia6zwIDAQAB",
                    str, signature);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Queries owned subscriptions and one-time products in parallel. Each list goes through
     * acknowledgeAndCollect and replaces that half of the cache. The query's BillingResult is not
     * inspected, so each purchase list is used as delivered.
     */
    private void loadPurchases() {
        FirebaseCrashlytics.getInstance().log("Google Play is connected: initiating load purchases");
        // Counts finished halves, so whichever half finishes second saves the cache and calls
        // onFinish. Example: subs completes first (1), then inapp (2), so the save runs inside the
        // inapp callback.
        AtomicInteger completed = new AtomicInteger(0);
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType("subs").build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // acknowledgeAndCollect runs inside the posted runnable, so its
                                // set and counter start out on the main thread.
                                acknowledgeAndCollect(purchases, new ResultCallback<HashSet<String>>() {
                                    @Override
                                    public void onSuccess(HashSet<String> acknowledgedSkus) {
                                        cache.setSubscriptions(acknowledgedSkus);
                                        if (completed.incrementAndGet() == 2) {
                                            cache.save();
                                            if (listener != null) {
                                                listener.onFinish();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        // Ignore
                                    }
                                });
                            }
                        });
                    }
                });
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType("inapp").build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                acknowledgeAndCollect(purchases, new ResultCallback<HashSet<String>>() {
                                    @Override
                                    public void onSuccess(HashSet<String> acknowledgedSkus) {
                                        cache.setInAppPurchases(acknowledgedSkus);
                                        if (completed.incrementAndGet() == 2) {
                                            cache.save();
                                            if (listener != null) {
                                                listener.onFinish();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        // Ignore
                                    }
                                });
                            }
                        });
                    }
                });
    }

    /**
     * Builds a JSON array of entries with id, type, token and signature from both product-type
     * queries. It reports the array through callback only after both replies have been processed.
     */
    private void fetchPurchaseJson(JsonArrayCallback callback) {
        try {
            // Starts at 2, one per query; whichever reply brings it to zero decides between
            // onSuccess and onError.
            AtomicInteger pendingCount = new AtomicInteger(2);
            // Any failed query makes the whole call report onError, even when the other query
            // filled entries. Example: subs returns code 0 with two purchases and inapp fails,
            // giving failureCount 1 and onError; the two entries are dropped.
            AtomicInteger failureCount = new AtomicInteger(0);
            JSONArray purchasesJson = new JSONArray();
            billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                            .setProductType("subs").build(),
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                            // Both replies append to one JSONArray. Running them on the main
                            // thread keeps the appends sequential, and the array order follows
                            // whichever reply arrives first.
                            getHandler().post(() -> {
                                if (billingResult.getResponseCode() == 0) {
                                    for (Purchase purchase : purchases) {
                                        // A purchase whose fields cannot be written is skipped
                                        // silently; the other purchases are kept.
                                        try {
                                            JSONObject purchaseJson = new JSONObject();
                                            purchaseJson.put("id", purchase.getOrderId());
                                            purchaseJson.put("type", "sub");
                                            purchaseJson.put("token", purchase.getPurchaseToken());
                                            purchaseJson.put("signature", purchase.getSignature());
                                            purchasesJson.put(purchaseJson);
                                        } catch (Exception e) {
                                        }
                                    }
                                } else {
                                    failureCount.incrementAndGet();
                                }
                                if (pendingCount.decrementAndGet() == 0) {
                                    if (failureCount.get() == 0) {
                                        callback.onSuccess(purchasesJson);
                                    } else {
                                        callback.onError(new Exception("Errore di connessione"));
                                    }
                                }
                            });
                        }
                    });
            billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                            .setProductType("inapp").build(),
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                            getHandler().post(() -> {
                                if (billingResult.getResponseCode() == 0) {
                                    for (Purchase purchase : purchases) {
                                        try {
                                            JSONObject purchaseJson = new JSONObject();
                                            purchaseJson.put("id", purchase.getOrderId());
                                            purchaseJson.put("type", "iap");
                                            purchaseJson.put("token", purchase.getPurchaseToken());
                                            purchaseJson.put("signature", purchase.getSignature());
                                            purchasesJson.put(purchaseJson);
                                        } catch (Exception e) {
                                        }
                                    }
                                } else {
                                    failureCount.incrementAndGet();
                                }
                                if (pendingCount.decrementAndGet() == 0) {
                                    if (failureCount.get() == 0) {
                                        callback.onSuccess(purchasesJson);
                                    } else {
                                        callback.onError(new Exception("Errore di connessione"));
                                    }
                                }
                            });
                        }
                    });
        } catch (Exception e) {
            // Catches only exceptions thrown while issuing the two queries; failures inside the
            // replies go through failureCount instead.
            callback.onError(e);
        }
    }

    /**
     * Used by checkServiceAvailable to test whether the Play Store package exposes the billing
     * service.
     */
    private static Intent buildBindIntent() {
        Intent billingServiceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        return billingServiceIntent.setPackage("com.android.vending");
    }

    final Handler getHandler() {
        return mainHandler;
    }

    /**
     * Looks up details for a single product id and type, picks a subscription offer when needed
     * and opens the purchase screen. The purchase's own result arrives later through
     * onPurchasesUpdated.
     */
    private void launchBillingFlow(String ID, String type, Activity activity) {
        List<QueryProductDetailsParams.Product> getProductDetailsList = Arrays.asList(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(ID).setProductType(type).build());
        QueryProductDetailsParams getProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(getProductDetailsList).build();
        billingClient.queryProductDetailsAsync(getProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked before the response code, so a null or empty list reports code 8
                        // whatever the result was.
                        if (productDetailsList == null || productDetailsList.size() == 0) {
                            FirebaseCrashlytics.getInstance().log("Sku list empty");
                            if (listener != null) {
                                listener.onFailure2(8, new Exception());
                            }
                            return;
                        }
                        ProductDetails productDetails = productDetailsList.get(0);
                        // Only the first entry is used, and only when its id matches the request;
                        // a mismatch reports the same code 8 as an empty list.
                        if (productDetails.getProductId().equals(ID)) {
                            if (billingResult.getResponseCode() == 0) {
                                FirebaseCrashlytics.getInstance().log("Launching billing flow: " + ID);
                                String offerToken = null;
                                // One-time products skip this block, leaving offerToken null, so
                                // no token is set on the builder.
                                if (productDetails.getProductType().equals("subs")) {
                                    List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
                                    if (offers != null && offers.size() > 0) {
                                        // Prefers the first offer with more than one pricing
                                        // phase, else the first offer. Example: offers [base with
                                        // 1 phase, trial with 2 phases] pick the trial; offers [a,
                                        // b] with one phase each pick a.
                                        if (offers.size() != 1) {
                                            for (ProductDetails.SubscriptionOfferDetails offer : offers) {
                                                if (offer.getPricingPhases().getPricingPhaseList().size() > 1) {
                                                    offerToken = offer.getOfferToken();
                                                    break;
                                                }
                                            }
                                            if (offerToken == null) {
                                                offerToken = offers.get(0).getOfferToken();
                                            }
                                        } else {
                                            offerToken = offers.get(0).getOfferToken();
                                        }
                                    }
                                }
                                BillingFlowParams.ProductDetailsParams.Builder productParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder();
                                productParamsBuilder.setProductDetails(productDetails);
                                if (offerToken != null) {
                                    productParamsBuilder.setOfferToken(offerToken);
                                }
                                List<BillingFlowParams.ProductDetailsParams> buildUpdateParams = Arrays.asList(productParamsBuilder.build());

                                BillingFlowParams.Builder billingParamsBuilder = BillingFlowParams.newBuilder().setProductDetailsParamsList(buildUpdateParams);
                                // The account id is attached only for a logged-in session with a
                                // positive id; otherwise the flow starts without one.
                                if (SessionManager.getInstance().isLoggedIn()) {
                                    long userId = SessionManager.getInstance().getId();
                                    if (userId > 0L) {
                                        billingParamsBuilder.setObfuscatedAccountId(String.valueOf(userId));
                                    }
                                }
                                BillingFlowParams billingParams = billingParamsBuilder.build();
                                // The BillingResult this call returns is not inspected.
                                billingClient.launchBillingFlow(activity, billingParams);
                            } else {
                                FirebaseCrashlytics.getInstance().log("Error getting sku: " + billingResult.getDebugMessage());
                                if (listener != null) {
                                    listener.onFailure2(8, new Exception());
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailure2(8, new Exception());
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Starts a one-time purchase, connecting first when needed. A failed connection reports
     * onFailure2 code 6 instead of launching.
     */
    public void purchaseInApp(String ID, Activity activity) {
        if (billingClient.isReady()) {
            // The BillingClient is ready.
            FirebaseCrashlytics.getInstance().log("Google Play is connected: initiating purchase");
            launchBillingFlow(ID, "inapp", activity);
        } else {
            FirebaseCrashlytics.getInstance().log("Google Play is NOT connected");
            connectBilling(new ResultCallback<Object>() {
                @Override
                public void onError(Exception e) {
                    FirebaseCrashlytics.getInstance().log("Google Play is not able to connect");
                    if (listener != null) {
                        listener.onFailure2(6, new Exception());
                    }
                }

                @Override
                public void onSuccess(Object result) {
                    FirebaseCrashlytics.getInstance().log("Google Play is now connected: initiating purchase");
                    launchBillingFlow(ID, "inapp", activity);
                }
            });
        }
    }

    /**
     * Follows the same path as purchaseInApp, but with product type subs, so launchBillingFlow
     * also selects an offer token.
     */
    public void subscribe(String ID, Activity activity) {
        if (billingClient.isReady()) {
            // The BillingClient is ready.
            FirebaseCrashlytics.getInstance().log("Google Play is connected: initiating subscribe");
            launchBillingFlow(ID, "subs", activity);
        } else {
            FirebaseCrashlytics.getInstance().log("Google Play is NOT connected");
            connectBilling(new ResultCallback<Object>() {
                @Override
                public void onError(Exception e) {
                    FirebaseCrashlytics.getInstance().log("Google Play is not able to connect");
                    if (listener != null) {
                        listener.onFailure2(6, new Exception());
                    }
                }

                @Override
                public void onSuccess(Object result) {
                    FirebaseCrashlytics.getInstance().log("Google Play is now connected");
                    launchBillingFlow(ID, "subs", activity);
                }
            });
        }
    }

    /**
     * Returns true for any input without reading it.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return true;
    }

    /**
     * Routes a purchase update by response code on the main thread. Code 0 (OK) with a list goes
     * to handlePurchases, and 7 (item already owned) reloads everything with refreshPurchases.
     * Code 1 (user canceled) reports code 7, and anything else, including OK with a null list,
     * reports code 5.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (billingResult.getResponseCode() == 0
                        && purchases != null) {
                    handlePurchases(purchases);
                } else if (billingResult.getResponseCode() == 7) {
                    // Already owned, refresh purchases
                    refreshPurchases();
                } else if (billingResult.getResponseCode() == 1) {
                    if (listener != null) {
                        listener.onFailure2(7, new Exception());
                    }
                } else {
                    if (listener != null) {
                        listener.onFailure2(5, new Exception());
                    }
                }
            }
        });
    }

    /**
     * Handles a batch by purchase state, decrementing pendingCount once per handled purchase and
     * saving the cache when it reaches zero. Verified purchases still awaiting acknowledgement
     * finish later in EntitlementRunnable, which shares the counter.
     */
    void handlePurchases(List<Purchase> purchases) {
        // When this runs from the runnable in onPurchasesUpdated, the loop finishes on the main
        // thread before any posted acknowledgement result can run, so the count cannot reach zero
        // before every purchase has been visited.
        AtomicInteger pendingCount = new AtomicInteger(purchases.size());
        for (Purchase purchase : purchases) {
            // State 1 is the library's PURCHASED state; the first product id is used below for
            // logging and listener calls.
            if (purchase.getPurchaseState() == 1 && !purchase.getProducts().isEmpty()) {
                // Reject purchases with an invalid signature
                boolean sigValid = verifySignature(purchase.getOriginalJson(), purchase.getSignature());
                // A bad signature reports code 1 and counts the purchase as done, without
                // acknowledging or caching it.
                if (!sigValid) {
                    FirebaseCrashlytics.getInstance().log("Failed signature verification: " + purchase.getProducts().get(0));
                    if (listener != null) {
                        listener.onFailure2(1, new Exception());
                    }
                    if (pendingCount.decrementAndGet() == 0) {
                        cache.save();
                    }
                    continue;
                }
                // Caching and the countdown move to EntitlementRunnable, so nothing is cached for
                // this purchase if the acknowledgement fails.
                if (!purchase.isAcknowledged()) {
                    // Acknowledge the purchase if it hasn't already been acknowledged
                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build();
                    // Shares this batch's pendingCount so the acknowledgement result takes part in
                    // the single save.
                    AcknowledgeHandler handler = new AcknowledgeHandler(this, purchase, pendingCount);
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, handler);
                } else {
                    // Already acknowledged
                    // Add to purchases
                    for (String productId : purchase.getProducts()) {
                        if (inAppSkus.contains(productId)) {
                            cache.addInAppPurchase(productId);
                        } else if (subscriptionSkus.contains(productId)) {
                            cache.addSubscription(productId);
                        }
                    }
                    // Called once per purchase, with only its first product id, even when the
                    // purchase holds several products.
                    if (listener != null) {
                        listener.onChanged(purchase.getProducts().get(0), true);
                    }
                    if (pendingCount.decrementAndGet() == 0) {
                        cache.save();
                    }
                }
            } else if (purchase.getPurchaseState() == 2) {
                // Pending
                if (listener != null) {
                    // State 2 is the library's PENDING state; it is reported as code 4 and nothing
                    // is cached.
                    listener.onFailure2(4, new Exception());
                }
                if (pendingCount.decrementAndGet() == 0) {
                    cache.save();
                }
            } else if (purchase.getPurchaseState() == 0) {
                // Failed
                if (listener != null) {
                    // State 0 reports code 3 and is counted down like the pending case.
                    listener.onFailure2(3, new Exception());
                }
                if (pendingCount.decrementAndGet() == 0) {
                    cache.save();
                }
            }
        }
    }

    /**
     * Refreshes purchases at most once per 24 hours (24 * 60 * 60 * 1000 = 86,400,000 ms), keeping
     * the last check time in default shared preferences.
     */
    public void checkSubscriptionsDaily() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext);

        final Long dt = System.currentTimeMillis();
        final Long oldDt = sp.getLong("lastSubscriptionCheckDate", 0L);

        // A missing key reads as 0, so the first call always refreshes. Math.abs also refreshes
        // when the clock moved back a day or more: a stored time 90,000,000 ms ahead of now gives
        // a difference of 90,000,000, which passes.
        if (Math.abs(dt - oldDt) >= 24 * 60 * 60 * 1000) {
            Log.i("MyApplication", "Checking subscriptions");
            refreshPurchases();
            SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit();
            // Written as soon as refreshPurchases starts, not when it finishes, so a refresh that
            // fails still waits a full day before the next attempt.
            spe.putLong("lastSubscriptionCheckDate", dt).apply();
        }
    }

    /**
     * Replaces billingClient with a newly built one and starts its connection, reporting setup on
     * the main thread. Response code 0 gives onSuccess(null); any other code gives onError with
     * the debug message.
     */
    void connectBilling(ResultCallback<Object> callback) {
        billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (billingResult.getResponseCode() == 0) {
                            FirebaseCrashlytics.getInstance().log("Connected to Google Play");
                            callback.onSuccess(null);
                        } else {
                            FirebaseCrashlytics.getInstance().log("Error connecting to Google Play: " + billingResult.getDebugMessage());
                            callback.onError(new Exception(billingResult.getDebugMessage()));
                        }
                    }
                });
            }
            @Override
            public void onBillingServiceDisconnected() {
                // The next request reconnects through connectBilling()
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Reports onError with null rather than an exception; fetchPurchases
                        // passes that null on to its own callback.
                        callback.onError(null);
                    }
                });
            }
        });
    }

    /**
     * Returns purchase JSON for both product types, connecting first if needed. A connection
     * failure goes straight to callback.onError.
     */
    public void fetchPurchases(JsonArrayCallback callback) {
        if (billingClient.isReady()) {
            fetchPurchaseJson(callback);
        } else {
            // Google Play is not connected. Retry connection
            connectBilling(new ResultCallback<Object>() {
                @Override
                public void onError(Exception e) {
                    callback.onError(e);
                }

                @Override
                public void onSuccess(Object result) {
                    fetchPurchaseJson(callback);
                }
            });
        }
    }

    /**
     * Loads subscription prices for the listener, connecting first when the client is not ready; a
     * connection failure reports code 6.
     */
    public void queryPrices() {
        if (billingClient.isReady()) {
            // The BillingClient is ready.
            fetchSubscriptionDetails();
        } else {
            // Google Play is not connected. Retry connection
            connectBilling(new ResultCallback<Object>() {
                @Override
                public void onError(Exception e) {
                    FirebaseCrashlytics.getInstance().log("Google Play is not able to connect");
                    if (listener != null) {
                        listener.onFailure2(6, new Exception());
                    }
                }

                @Override
                public void onSuccess(Object result) {
                    FirebaseCrashlytics.getInstance().log("Google Play is now connected: initiating purchase");
                    fetchSubscriptionDetails();
                }
            });
        }
    }

    /**
     * Queries three fixed subscription ids and fills one map per id, then passes them to
     * listener.onResult in the order master_pack_2, master_pack_monthly, bundle. A product missing
     * from the reply, or one without offers, leaves its map empty rather than failing.
     */
    private void fetchSubscriptionDetails() {
        List<QueryProductDetailsParams.Product> getProductDetailsList = Arrays.asList(QueryProductDetailsParams.Product.newBuilder()
                .setProductId("master_pack_2").setProductType("subs").build(),QueryProductDetailsParams.Product.newBuilder()
                .setProductId("master_pack_monthly").setProductType("subs").build(),QueryProductDetailsParams.Product.newBuilder()
                .setProductId("bundle").setProductType("subs").build());
        QueryProductDetailsParams getProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(getProductDetailsList).build();
        billingClient.queryProductDetailsAsync(getProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // A null or empty list fails with code 8 before the response code is
                        // checked.
                        if (productDetailsList == null || productDetailsList.isEmpty()) {
                            if (listener != null) {
                                listener.onFailure2(8, new Exception());
                            }
                            return;
                        }
                        if (billingResult.getResponseCode() == 0) {
                            Map<String, String> bestPrice = new HashMap<>();
                            Map<String, String> trialPrice = new HashMap<>();
                            Map<String, String> bundlePrice = new HashMap<>();
                            for (ProductDetails productDetails : productDetailsList) {
                                ProductDetails.SubscriptionOfferDetails offer = null;
                                List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
                                if (offers != null && offers.size() > 0) {
                                    // Applies the same offer choice as launchBillingFlow, so each
                                    // price comes from the offer a purchase of that product would
                                    // use.
                                    if (offers.size() != 1) {
                                        for (ProductDetails.SubscriptionOfferDetails eOffer : offers) {
                                            if (eOffer.getPricingPhases().getPricingPhaseList().size() > 1) {
                                                offer = eOffer;
                                                break;
                                            }
                                        }
                                        if (offer == null) {
                                            offer = offers.get(0);
                                        }
                                    } else {
                                        offer = offers.get(0);
                                    }
                                    List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
                                    // With more than one phase, "trial" is the fixed string "7"
                                    // and the price is the second phase's a(). With a single
                                    // phase, "trial" is "NO" and the price is the first phase's
                                    // a(). Example: phases [intro, regular] give price =
                                    // phases.get(1).getFormattedPrice().
                                    if (phases.size() > 1) {
                                        if (productDetails.getProductId().equals("master_pack_2")) {
                                            bestPrice.put("trial", "7");
                                            bestPrice.put("price", phases.get(1).getFormattedPrice());
                                        } else if (productDetails.getProductId().equals("master_pack_monthly")) {
                                            trialPrice.put("trial", "7");
                                            trialPrice.put("price", phases.get(1).getFormattedPrice());
                                        } else if (productDetails.getProductId().equals("bundle")) {
                                            bundlePrice.put("trial", "7");
                                            bundlePrice.put("price", phases.get(1).getFormattedPrice());
                                        }
                                    } else {
                                        if (productDetails.getProductId().equals("master_pack_2")) {
                                            bestPrice.put("trial", "NO");
                                            bestPrice.put("price", phases.get(0).getFormattedPrice());
                                        } else if (productDetails.getProductId().equals("master_pack_monthly")) {
                                            trialPrice.put("trial", "NO");
                                            trialPrice.put("price", phases.get(0).getFormattedPrice());
                                        } else if (productDetails.getProductId().equals("bundle")) {
                                            bundlePrice.put("trial", "NO");
                                            bundlePrice.put("price", phases.get(0).getFormattedPrice());
                                        }
                                    }
                                }
                            }
                            if (listener != null) {
                                listener.onResult(bestPrice, trialPrice, bundlePrice);
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailure2(8, new Exception());
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Acknowledges each verified, purchased entry that still needs it, collects the product ids of
     * every acknowledged one, and calls callback.onSuccess once with the set after all purchases
     * are counted down. Ids are collected whether or not they appear in the static sku sets.
     */
    void acknowledgeAndCollect(List<Purchase> purchases,
                               ResultCallback<HashSet<String>> callback) {
        final HashSet<String> acknowledgedSkus = new HashSet<>();
        // An empty list succeeds at once with an empty set, so loadPurchases still advances its
        // completion count.
        if (purchases.isEmpty()) {
            callback.onSuccess(acknowledgedSkus);
            return;
        }
        // One count per purchase, and the branch that takes it to zero delivers the set. Example:
        // [pending, already acked, unacked] goes 3 to 2 to 1 in the loop, then to 0 when the
        // acknowledgement result runs in AckCollectRunnable.
        AtomicInteger pendingCount = new AtomicInteger(purchases.size());
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == 1 && !purchase.getProducts().isEmpty()) {
                // Skip purchases with an invalid signature
                boolean sigValid = verifySignature(purchase.getOriginalJson(), purchase.getSignature());
                // Counted down, but its products stay out of the set.
                if (!sigValid) {
                    FirebaseCrashlytics.getInstance().log("Failed signature verification: " + purchase.getProducts().get(0));
                    if (pendingCount.decrementAndGet() == 0) {
                        callback.onSuccess(acknowledgedSkus);
                    }
                    continue;
                }
                if (!purchase.isAcknowledged()) {
                    // Acknowledge the purchase if it hasn't already been acknowledged
                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build();
                    FirebaseCrashlytics.getInstance().log("Acknowledging " + purchase.getProducts().get(0));
                    // Each collector gets the same set, counter and callback, so results from
                    // separate acknowledgements land in one set.
                    AcknowledgeCollector handler = new AcknowledgeCollector(this,
                            acknowledgedSkus, purchase, pendingCount, callback);
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, handler);
                } else {
                    FirebaseCrashlytics.getInstance().log("Already acked " + purchase.getProducts().get(0));
                    acknowledgedSkus.addAll(purchase.getProducts());
                    if (pendingCount.decrementAndGet() == 0) {
                        // Only this branch saves the cache before reporting; loadPurchases saves
                        // again once both halves finish.
                        cache.save();
                        callback.onSuccess(acknowledgedSkus);
                    }
                }
            } else if (pendingCount.decrementAndGet() == 0) {
                // Purchases in other states are not collected but still counted
                callback.onSuccess(acknowledgedSkus);
            }
        }
    }

    /**
     * Succeeds with null when at least one service on the device resolves the billing bind intent
     * for the Play Store package, otherwise fails with a "Service not available" exception.
     */
    void checkServiceAvailable(Context context, ResultCallback<Integer> callback) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentServices(buildBindIntent(), 0);
        if (activities != null && activities.size() > 0) {
            callback.onSuccess(null);
        } else {
            callback.onError(new Exception("Service not available"));
        }
    }

    /**
     * Answers from the cache without querying Google Play.
     */
    public boolean hasPurchase(String sku) {
        return cache.hasPurchase(sku);
    }

    public boolean hasSubscription(String sku) {
        return cache.hasSubscription(sku);
    }

    /**
     * Reloads both product types through loadPurchases, connecting first when needed.
     */
    public void refreshPurchases() {
        // Cleared before the reload starts, so hasPurchase and hasSubscription read the cleared
        // cache until loadPurchases writes the new sets.
        cache.clear();
        if (billingClient.isReady()) {
            // The BillingClient is ready. You can query purchases here.
            loadPurchases();
        } else {
            FirebaseCrashlytics.getInstance().log("Google Play is NOT connected");
            connectBilling(new ResultCallback<Object>() {
                @Override
                public void onError(Exception e) {
                    FirebaseCrashlytics.getInstance().log("Google Play is not able to connect");
                    if (listener != null) {
                        // A connection failure calls onStart2 and leaves the cache as cleared
                        // above.
                        listener.onStart2();
                    }
                }

                @Override
                public void onSuccess(Object result) {
                    loadPurchases();
                }
            });
        }
    }
}
