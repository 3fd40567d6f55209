package com.galreto.android_billing_v3.util;

/**
 * One product's details as native code receives them; native code reads the fields.
 */
public class Sku {
    public String sku;
    public String description;
    public String price;
    public String title;

    public void SetSku(String sku) {
        this.sku = sku;
    }

    public void SetDescription(String description) {
        this.description = description;
    }

    public void SetPrice(String price) {
        this.price = price;
    }

    public void SetTitle(String title) {
        this.title = title;
    }
}
