/*
 * Receives the billing library's acknowledgement reply for one purchase inside
 * acknowledgeAndCollect. It queues the reply on the manager's main-looper handler as an
 * AckCollectRunnable, which does the collecting and counting.
 */
package com.torverex.fantamaster;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

class AcknowledgeCollector implements AcknowledgePurchaseResponseListener {
    final PurchaseManager manager;
    /**
     * The same set, pendingCount and callback are handed to every collector created by one
     * acknowledgeAndCollect call, so all purchases feed one result set and one countdown.
     */
    final HashSet acknowledgedSkus;
    final Purchase purchase;
    final AtomicInteger pendingCount;
    final ResultCallback callback;

    AcknowledgeCollector(PurchaseManager manager, HashSet skus, Purchase purchase,
                         AtomicInteger pendingCount, ResultCallback callback) {
        this.manager = manager;
        this.acknowledgedSkus = skus;
        this.purchase = purchase;
        this.pendingCount = pendingCount;
        this.callback = callback;
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        // Posting puts the set update on the main looper, the thread the other posted billing
        // callbacks in PurchaseManager use.
        this.manager.getHandler().post(new AckCollectRunnable(this, billingResult));
    }
}
