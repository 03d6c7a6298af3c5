// Stand-in for the Play Billing library (the Play store is not rebuilt here): only what the project calls.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The store behind every BillingClient: its products and the user's purchases. A purchase flow answers
 * unpaid (USER_CANCELED) unless a test's own call to payNextFlow says otherwise.
 */
public final class PlayStoreStandIn {
    static final Map<String, ProductDetails> products = new HashMap<>();
    static final List<Purchase> purchases = new ArrayList<>();
    static int failingSetups;
    static int openConnections;
    static boolean nextFlowPaid;

    private PlayStoreStandIn() {
    }

    /** Empties the store, as on a new device. */
    public static void reset() {
        products.clear();
        purchases.clear();
        failingSetups = 0;
        openConnections = 0;
        nextFlowPaid = false;
    }

    public static void addProduct(String id, String title, String description, String formattedPrice, String currencyCode) {
        products.put(id, new ProductDetails(id, title, description, formattedPrice, currencyCode));
    }

    /** The next count connection setups answer SERVICE_UNAVAILABLE. */
    public static void failNextSetups(int count) {
        failingSetups = count;
    }

    /** The next purchase flow is paid by the user. */
    public static void payNextFlow() {
        nextFlowPaid = true;
    }

    /** The user's purchases, as the store holds them. */
    public static List<Purchase> purchases() {
        return new ArrayList<>(purchases);
    }

    public static int openConnections() {
        return openConnections;
    }

    static Purchase owned(String productId) {
        for (Purchase purchase : purchases) {
            if (purchase.getProducts().contains(productId)) {
                return purchase;
            }
        }
        return null;
    }

    static Purchase byToken(String token) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(token)) {
                return purchase;
            }
        }
        return null;
    }
}
