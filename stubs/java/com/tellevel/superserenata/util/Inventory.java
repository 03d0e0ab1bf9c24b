// Stand-in for the billing helper's inventory: the purchases owned and their SKU details.
package com.tellevel.superserenata.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void add(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
        // Details here hold only the SKU, made from the purchase, not queried.
        mSkuMap.put(purchase.getSku(), new SkuDetails(purchase.getSku()));
    }

    void erase(String sku) {
        mPurchaseMap.remove(sku);
        mSkuMap.remove(sku);
    }
}
