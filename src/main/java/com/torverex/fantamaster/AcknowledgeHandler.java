/*
 * Receives the acknowledgement reply for one purchase from handlePurchases. It posts an
 * EntitlementRunnable to the manager's main-looper handler, which records the entitlement and
 * advances the shared countdown.
 */
package com.torverex.fantamaster;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;

import java.util.concurrent.atomic.AtomicInteger;

class AcknowledgeHandler implements AcknowledgePurchaseResponseListener {
    final PurchaseManager manager;
    final Purchase purchase;
    /**
     * This is the same counter instance for every purchase in one handlePurchases batch;
     * EntitlementRunnable decrements it once for this purchase.
     */
    final AtomicInteger pendingCount;

    AcknowledgeHandler(PurchaseManager manager, Purchase purchase, AtomicInteger pendingCount) {
        this.manager = manager;
        this.purchase = purchase;
        this.pendingCount = pendingCount;
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        this.manager.getHandler().post(new EntitlementRunnable(this, billingResult));
    }
}
