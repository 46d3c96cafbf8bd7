/*
 * Fetches a cloud-messaging token for the sender id given by this service's manifest meta-data and
 * saves it through Database.setGCMToken. Any exception along the way is only logged and leaves the
 * stored token unchanged.
 */
package com.obvilor.noodlenews.gcm;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.obvilor.noodlenews.common.Database;

import timber.log.Timber;

public class GCMRegistrationIntentService extends IntentService {

    private static final String TAG = "GCMRegIntentService";
    public static final String PROJECT_NUMBER_META_DATA = "com.obvilor.noodlenews.gcm.project_number";

    public GCMRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Locks on the interned TAG constant, so token fetches in this process run one at a
            // time across service instances.
            synchronized (TAG) {
                PackageManager pm = this.getPackageManager();
                ComponentName compName = new ComponentName(this, this.getClass());
                ServiceInfo serviceInfo = pm.getServiceInfo(compName, PackageManager.GET_META_DATA);

                String projectNumber = serviceInfo.metaData.getString(PROJECT_NUMBER_META_DATA);
                InstanceID instanceID = InstanceID.getInstance(this);
                String token = instanceID.getToken(projectNumber, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                Database db = new Database(this);
                db.setGCMToken(token);
            }
        } catch (Exception e) {
            Timber.i("Couldn't save token");
        }
    }
}
