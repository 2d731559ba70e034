/*
 * Holds two in-memory sets of product ids, loaded from the default shared preferences when the
 * object is built. The setters, adders and clear change only memory until save writes both sets
 * back. hasPurchase and hasSubscription read the in-memory sets, so a change shows at once but is
 * not stored unless save is called.
 */
package com.torverex.fantamaster;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The product ids Google Play last confirmed as owned, one set for in-app products and one for
 * subscriptions, kept in the default shared preferences between runs. It holds only what the
 * billing side reported; nothing is granted here.
 */
public class PurchaseCache {
    private static final String IN_APP_KEY = "purchaseCacheInApp";
    private static final String SUBSCRIPTIONS_KEY = "purchaseCacheSubscriptions";

    private final HashSet<String> inAppPurchases = new HashSet<>();
    private final HashSet<String> subscriptions = new HashSet<>();

    public PurchaseCache() {
        SharedPreferences sp = preferences();
        // addAll copies the stored set into this object's own HashSet, so later changes leave the
        // set that SharedPreferences returned untouched.
        inAppPurchases.addAll(sp.getStringSet(IN_APP_KEY, new HashSet<String>()));
        subscriptions.addAll(sp.getStringSet(SUBSCRIPTIONS_KEY, new HashSet<String>()));
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext);
    }

    public boolean isEmpty() {
        return inAppPurchases.isEmpty() && subscriptions.isEmpty();
    }

    /**
     * Empties memory only. The stored sets stay as they are until save runs.
     */
    public void clear() {
        inAppPurchases.clear();
        subscriptions.clear();
    }

    public void setInAppPurchases(Set<String> productIds) {
        inAppPurchases.clear();
        inAppPurchases.addAll(productIds);
    }

    public void setSubscriptions(Set<String> productIds) {
        subscriptions.clear();
        subscriptions.addAll(productIds);
    }

    public void addInAppPurchase(String productId) {
        inAppPurchases.add(productId);
    }

    public void addSubscription(String productId) {
        subscriptions.add(productId);
    }

    public boolean hasPurchase(String productId) {
        return inAppPurchases.contains(productId);
    }

    public boolean hasSubscription(String productId) {
        return subscriptions.contains(productId);
    }

    public void save() {
        // Fresh HashSet copies are written, so the stored values stay apart from the live sets,
        // which keep changing.
        preferences().edit()
                .putStringSet(IN_APP_KEY, new HashSet<>(inAppPurchases))
                .putStringSet(SUBSCRIPTIONS_KEY, new HashSet<>(subscriptions))
                .apply();
    }
}
