/*
 * Stand-in for Google Play services' InstanceIDListenerService (play-services-iid is not served
 * here): a plain service; a token refresh reaches the SDK by a call to onTokenRefresh.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class InstanceIDListenerService extends Service {
    public void onTokenRefresh() {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
