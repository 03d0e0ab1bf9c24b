// Stand-in for the billing helper's product details, which Inventory.getSkuDetails answers.
package com.tellevel.superserenata.util;

public class SkuDetails {
    String mSku;

    public SkuDetails(String sku) {
        mSku = sku;
    }
}
