// Stand-in for the billing helper's purchase record.
package com.tellevel.superserenata.util;

public class Purchase {
    String mSku;
    String mDeveloperPayload;

    /**
     * The library's Purchase parses these from purchase JSON instead.
     */
    public Purchase(String sku, String developerPayload) {
        mSku = sku;
        mDeveloperPayload = developerPayload;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }
}
