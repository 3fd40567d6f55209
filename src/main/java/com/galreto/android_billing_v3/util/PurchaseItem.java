package com.galreto.android_billing_v3.util;

/**
 * One purchase as native code receives it; native code reads the fields.
 */
public class PurchaseItem {
    public String token;
    public String sku;
    public String orderId;
    public String originalJson;

    public void setToken(String token) {
        this.token = token;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setOriginalJson(String originalJson) {
        this.originalJson = originalJson;
    }
}
