/*
 * When the instance-ID token is refreshed, starts GCMRegistrationIntentService so that a new token
 * is fetched and stored.
 */
package com.obvilor.noodlenews.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GCMInstanceIDListenerService extends InstanceIDListenerService {

    private static final String TAG = "GCMInstanceIDLS";

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, GCMRegistrationIntentService.class);
        this.startService(intent);
    }
}
