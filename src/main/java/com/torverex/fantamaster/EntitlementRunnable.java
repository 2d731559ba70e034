/*
 * Applies one acknowledgement result on the main thread for handlePurchases. On response code 0 it
 * caches each product under its type and notifies the listener with the first product id;
 * otherwise it reports onFailure2. In both cases it counts the purchase down, and the result that
 * reaches zero saves the cache.
 */
package com.torverex.fantamaster;

import com.android.billingclient.api.BillingResult;

class EntitlementRunnable implements Runnable{
    final AcknowledgeHandler handler;
    final BillingResult billingResult;

    EntitlementRunnable(AcknowledgeHandler handler, BillingResult billingResult) {
        this.handler = handler;
        this.billingResult = billingResult;
    }

    @Override
    public void run() {
        if (billingResult.getResponseCode() == 0) {
            // Purchase acknowledged
            // Add to purchases
            for (String productId : this.handler.purchase.getProducts()) {
                // Product ids found in neither static set are acknowledged but never cached.
                if (PurchaseManager.inAppSkus.contains(productId)) {
                    this.handler.manager.cache.addInAppPurchase(productId);
                } else if (PurchaseManager.subscriptionSkus.contains(productId)) {
                    this.handler.manager.cache.addSubscription(productId);
                }
            }
            if (this.handler.manager.listener != null) {
                this.handler.manager.listener.onChanged(this.handler.purchase.getProducts().get(0), true);
            }
        } else {
            if (this.handler.manager.listener != null) {
                this.handler.manager.listener.onFailure2(2, new Exception());
            }
        }
        // Runs on success and failure alike, so a failed acknowledgement cannot stall the batch
        // save.
        if (this.handler.pendingCount.decrementAndGet() == 0) {
            this.handler.manager.cache.save();
        }
    }
}
