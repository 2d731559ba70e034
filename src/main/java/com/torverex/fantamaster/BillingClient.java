package com.torverex.fantamaster;

import android.app.Activity;

import java.util.Map;

/**
 * A screen's own purchase side: a PurchaseManager for the activity whose outcomes it hands to a
 * BillingListener. Google Play answers what is owned; nothing is granted here.
 */
public class BillingClient implements ApiListener {
    private final Activity activity;
    private final BillingListener listener;
    private final PurchaseManager purchaseManager;

    public BillingClient(Activity activity, BillingListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.purchaseManager = new PurchaseManager(activity, this);
        listener.onBillingInitialized();
    }

    /** Starts Google Play's flow for a subscription (the master packs and the bundle) or a one-off product. */
    public void purchase(String productId) {
        if (PurchaseManager.subscriptionSkus.contains(productId)) {
            purchaseManager.subscribe(productId, activity);
        } else {
            purchaseManager.purchaseInApp(productId, activity);
        }
    }

    public void restorePurchases() {
        purchaseManager.refreshPurchases();
    }

    @Override
    public void onResult(Map<String, String> first, Map<String, String> second, Map<String, String> third) {
    }

    @Override
    public void onFailure2(int rc, Throwable throwable) {
        listener.onBillingError(rc, throwable);
    }

    /** Google Play could not be reached. */
    @Override
    public void onStart2() {
        listener.onBillingDisconnected();
    }

    @Override
    public void onFinish() {
        listener.onPurchaseHistoryRestored();
    }

    @Override
    public void onChanged(String productId, Boolean valid) {
        listener.onProductPurchased(productId, valid);
    }
}
