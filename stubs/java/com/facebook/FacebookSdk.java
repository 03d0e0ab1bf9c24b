// Stand-in for the Facebook SDK: initialising only marks it ready; nothing reaches the network.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static boolean initialized = false;

    public static synchronized void sdkInitialize(Context applicationContext) {
        initialized = true;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
