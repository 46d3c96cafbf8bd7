/*
 * Stand-in for Google Play services' GcmListenerService (play-services-gcm is not served here):
 * a plain service; Google's GCM receiver, which would deliver messages to it, is not rebuilt, so a
 * message reaches the SDK by a call to onMessageReceived.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {
    public void onMessageReceived(String from, Bundle data) {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
