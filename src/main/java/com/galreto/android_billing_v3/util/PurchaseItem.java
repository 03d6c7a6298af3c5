/*
 * Holds one purchase's sku, order id, token and raw JSON as public strings; the setters only
 * assign, and readers take the fields directly.
 */
package com.galreto.android_billing_v3.util;

/**
 * One purchase as the C++ side receives it in the purchase and consume callbacks.
 */
public class PurchaseItem {
    public String sku;
    public String orderId;
    public String token;
    public String originalJson;

    public void setSku(String sku) { this.sku = sku; }

    public void setOrderId(String orderId) { this.orderId = orderId; }

    public void setToken(String token) { this.token = token; }

    public void setOriginalJson(String originalJson) { this.originalJson = originalJson; }
}
