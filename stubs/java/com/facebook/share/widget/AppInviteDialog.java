// Stand-in for the Facebook app invite dialog: a plain dialog naming the invite's app link.
package com.facebook.share.widget;

import android.app.Activity;
import android.app.AlertDialog;

import com.facebook.FacebookSdk;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {

    public static boolean canShow() {
        return FacebookSdk.isInitialized();
    }

    public static void show(Activity activity, AppInviteContent appInviteContent) {
        new AlertDialog.Builder(activity)
                .setTitle("Invitar a tus amigos")
                .setMessage(appInviteContent.getApplinkUrl())
                .setPositiveButton("OK", null)
                .show();
    }
}
