/*
 * Turns each incoming GCM message into the same fixed notification that opens Splash when tapped.
 * onMessageReceived hands the message bundle to createNotification, which builds the notification
 * and asks AbrirActivity for the tap intent.
 */
package com.tellevel.superserenata;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

public class GCMService extends GcmListenerService{

    /**
     * Every notification is posted under this one id, so a new message replaces a previous one
     * still shown rather than stacking.
     */
    public static final int MESSAGE_NOTIFICATION_ID = 435345;

    @Override
    public void onMessageReceived(String from, Bundle data){
        createNotification(data);

    }

    private void createNotification(Bundle data)
    {
        Context context = getBaseContext();

        data.getString("message");



        // Title and text are fixed strings; DEFAULT_ALL adds the default sound, vibration and
        // lights, and auto-cancel removes the notification once tapped.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),R.mipmap.ic_launcher))
                .setContentTitle("Super serenata")
                .setContentText("Su canción esta lista")
                .setTicker("Su canción esta lista")
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_ALL)
                .setColor(Color.RED)
                .setAutoCancel(true);

        mBuilder.setContentIntent(AbrirActivity(data));

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(MESSAGE_NOTIFICATION_ID, mBuilder.build());
    }

    public PendingIntent AbrirActivity(Bundle data) {
        Intent intent =  new Intent(this, Splash.class);
        // Request code 0 and flags 0 are used, and the intent carries no extras from the bundle.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        return contentIntent;
    }

}
