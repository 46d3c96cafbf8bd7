/*
 * Adds push registration to the native-forwarding client. Before the first session it starts the
 * GCM registration service. An incoming intent carrying a notification campaign id stores that id
 * as the pushed campaign.
 */
package com.obvilor.noodlenews;

import android.app.Activity;
import android.content.Intent;

import com.obvilor.noodlenews.gcm.GCMRegistrationIntentService;

class NoodleNewsFullClient extends NoodleNewsJNIForwardingClient implements INoodleNewsGCMClient
{
    public NoodleNewsFullClient(Activity activity, String applicationId, boolean gdpr)
    {
        super(activity, applicationId, gdpr);
    }

    @Override
    public void startSession(Activity activity, boolean gdpr)
    {
        // The service starts only while _sessionStarted is false, and that check runs before
        // super.startSession is called.
        if (!this._sessionStarted)
        {
            this.startGCMService(); // registers for Google Cloud Messaging
        }

        super.startSession(activity, gdpr);
    }

    @Override
    public void startGCMService()
    {
        Intent serviceIntent = new Intent(activity, GCMRegistrationIntentService.class);
        activity.startService(serviceIntent);
    }

    @Override
    protected void onNewIntentPrivate(Intent intent)
    {
        // -1 means no id, and only a non-negative id overwrites pushedCampaignId, so an intent
        // without the extra keeps any earlier id. A non-numeric extra makes parseInt throw
        // NumberFormatException.
        Integer pushedCampaignId = -1;

        if (intent != null)
        {
            String notificationCampaignId = intent.getStringExtra("notification_campaign_id");

            if (notificationCampaignId != null)
            {
                pushedCampaignId = Integer.parseInt(notificationCampaignId);
            }
        }

        if(pushedCampaignId >= 0)
        {
            this.pushedCampaignId = pushedCampaignId;
        }
    }
}
