/*
 * Holds one product's store details as public strings that the setters only assign; the fields are
 * read directly after the object is filled.
 */
package com.galreto.android_billing_v3.util;

/**
 * One product of the store as the C++ side receives it in cppRequestDetailsCallback.
 */
public class Product {
    public String sku;
    public String title;
    public String description;
    public String price;

    public void SetSku(String sku) { this.sku = sku; }

    public void SetTitle(String title) { this.title = title; }

    public void SetDescription(String description) { this.description = description; }

    public void SetPrice(String price) { this.price = price; }
}
