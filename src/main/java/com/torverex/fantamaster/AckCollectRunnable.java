/*
 * Runs on the main-thread handler to record one acknowledgement result for acknowledgeAndCollect.
 * It adds the purchase's products to the shared set on success, and reports the set once the
 * shared counter reaches zero.
 */
package com.torverex.fantamaster;

import com.android.billingclient.api.BillingResult;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

class AckCollectRunnable implements Runnable{
    final AcknowledgeCollector collector;
    final BillingResult billingResult;

    AckCollectRunnable(AcknowledgeCollector collector, BillingResult billingResult) {
        this.collector = collector;
        this.billingResult = billingResult;
    }

    @Override
    public void run() {
        FirebaseCrashlytics.getInstance().log("Acked " + billingResult.getDebugMessage());
        // Response code 0 is the billing library's OK. Any other code leaves these products out of
        // the set, but the purchase is still counted down below.
        if (billingResult.getResponseCode() == 0) {
            this.collector.acknowledgedSkus.addAll(this.collector.purchase.getProducts());
        }
        // Every result decrements the counter, so a failed acknowledgement still lets the last
        // result fire the callback.
        if (this.collector.pendingCount.decrementAndGet() == 0) {
            this.collector.callback.onSuccess(this.collector.acknowledgedSkus);
        }
    }
}
