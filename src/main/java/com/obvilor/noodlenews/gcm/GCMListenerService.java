/*
 * Turns each incoming cloud message into a system notification that opens the app's launch
 * activity. onMessageReceived pulls the title, body and campaign id from the message data.
 * sendNotification builds the click intent, reads the small icon id from this service's manifest
 * meta-data and posts the notification. The campaign id rides along as an intent extra, so the
 * launched activity can tell which campaign was opened.
 */
package com.obvilor.noodlenews.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

public class GCMListenerService extends GcmListenerService {

    private static final String TAG = "GCMListenerService";
    private static final String NOTIFICATION_META_DATA = "com.obvilor.noodlenews.gcm.small_notification_icon";
    
    @Override
    public void onMessageReceived(String from, Bundle data) {
        String title = data.getString("title");
        String content = data.getString("body");
        // Any of these keys missing from the message yields null, which is passed through as is.
        String campaignId = data.getString("campaign_id");
        sendNotification(title, content, campaignId);
    }

    /**
     * campaignId is passed to the app as an extra when the notification is
     * opened.
     */
    private void sendNotification(String title, String body, String campaignId) {
        // set up intent to launch app on click
        PackageManager pm = this.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(getPackageName());
        // NEW_TASK is needed to start an activity from a service, and SINGLE_TOP lets an activity
        // already on top receive the intent instead of a new copy being created.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.putExtra("notification_campaign_id", campaignId);

        // Request code 0 with FLAG_UPDATE_CURRENT and FLAG_ONE_SHOT mean each new notification's
        // intent replaces the last one's extras and works once.
        PendingIntent clickAction = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        int icon;
        try {
            ComponentName compName = new ComponentName(this, this.getClass());
            ServiceInfo serviceInfo = pm.getServiceInfo(compName, PackageManager.GET_META_DATA);
            // Bundle.getInt returns 0 when the key is absent.
            icon = serviceInfo.metaData.getInt(NOTIFICATION_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        if(icon < 0) {
            return;
        }
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this)
                        .setAutoCancel(true)
                        .setSmallIcon(icon)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setSound(defaultSoundUri)
                        .setContentIntent(clickAction);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A fixed id of 0 means each new message replaces the notification still showing from the
        // previous one.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
