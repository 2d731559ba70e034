package com.torverex.fantamaster;

/**
 * What a screen hears from its BillingClient: a purchase and whether it was validated, a restore,
 * an error (with the PurchaseManager code), and the connection's state.
 */
public interface BillingListener {
    void onProductPurchased(String productId, Boolean success);

    void onPurchaseHistoryRestored();

    void onBillingError(int errorCode, Throwable error);

    void onBillingInitialized();

    void onBillingDisconnected();
}
