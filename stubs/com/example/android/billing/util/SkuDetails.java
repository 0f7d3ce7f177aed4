/*
 * Stand-in for SkuDetails of Google's in-app billing helper library: what the store lists for one
 * SKU; the app reads only the formatted price.
 */
package com.example.android.billing.util;

public class SkuDetails {
    public final String price;

    SkuDetails(String price) {
        this.price = price;
    }
}
