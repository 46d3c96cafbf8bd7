/*
 * Tests of the player-facing services other than creatives: the more-games page, acknowledging
 * support replies, push registration and its token, and push messages whose notification reopens
 * the game on a campaign. Each test starts a fresh game and session through GameSession, then
 * checks dialogs, the stub server's posts, the native calls heard and the stored user.
 */
package com.obvilor.noodlenews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.obvilor.noodlenews.common.Database;
import com.obvilor.noodlenews.gcm.GCMInstanceIDListenerService;
import com.obvilor.noodlenews.gcm.GCMListenerService;
import com.obvilor.noodlenews.gcm.GCMRegistrationIntentService;
import com.obvilor.noodlenews.stubs.ShadowNoodleNewsClient;

import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerServicesTest {
    @Rule
    public final GameSession game = new GameSession();

    @Test
    public void moreGamesShowsItsPageAndTellsWhenClosed() throws Exception {
        game.newGame();
        // Setting the package's version before the session lets the dialog show it as
        // versionName(versionCode), here 2.3(23).
        PackageInfo packageInfo = shadowOf(game.activity.getPackageManager()).getInternalMutablePackageInfo(game.activity.getPackageName());
        packageInfo.versionName = "2.3";
        packageInfo.versionCode = 23;
        game.startSession();

        NoodleNewsClient.showMoreGames();
        Dialog dialog = GameSession.shownDialog();
        // The page is loaded from the server's /more_games/ path, with the package name and the
        // platform string given to startSession as query parameters.
        Uri page = Uri.parse(shadowOf((WebView) dialog.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals("/more_games/", page.getPath());
        assertEquals("com.obvilor.noodlenews", page.getQueryParameter("bundle_id"));
        assertEquals("android", page.getQueryParameter("platform"));
        assertEquals(NoodleNewsClient.getSupportIdentifier(), ((TextView) dialog.findViewById(R.id.more_games_support_id)).getText().toString());
        assertEquals("2.3(23)", ((TextView) dialog.findViewById(R.id.more_games_app_version)).getText().toString());

        dialog.findViewById(R.id.close_button).performClick();
        // Closing reaches native code only after the looper runs, so the test waits for the third
        // call.
        GameSession.idleUntil(() -> ShadowNoodleNewsClient.calls.size() == 3);
        assertEquals(List.of("nativeInitialized(0)", "nativeWillShowMoreGames()", "nativeDidDismissMoreGames()"), ShadowNoodleNewsClient.calls);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void acknowledgingASupportReplyShowsAndReportsIt() throws Exception {
        game.newGame();
        game.startSession();

        // 8 is not among the session's replies, which are 7 and 9; the dialog checked is 7's, and
        // 7 then drops out of the ID list.
        NoodleNewsClient.acknowledgeSupportResponse(8);
        NoodleNewsClient.acknowledgeSupportResponse(7);
        AlertDialog alert = (AlertDialog) GameSession.shownDialog();
        assertEquals("Game Studio Support", ((TextView) shadowOf(alert).getCustomTitleView().findViewById(R.id.support_title)).getText().toString());
        assertEquals("We restored the 500 gems from your old device.", shadowOf(alert).getMessage().toString());
        assertEquals("9", NoodleNewsClient.getAllSupportResponseIDs());

        // The acknowledgement is posted in the background; its single post names only 7, so the
        // unknown 8 was not sent.
        GameSession.idleUntil(() -> !game.server.posted("ack_content/").isEmpty());
        JSONObject ack = game.server.posted("ack_content/").get(0);
        assertEquals(new Database(game.activity).getUser().uuid, ack.getString("id"));
        assertEquals("[7]", ack.getJSONArray("support_ids").toString());
        assertEquals(1, game.server.posted("ack_content/").size());
    }

    @Test
    public void pushRegistrationStoresATokenThatTheNextSessionSends() throws Exception {
        game.newGame();
        game.startSession();
        // Session start launches the registration service; the test then runs it by hand with
        // Robolectric.
        Intent registration = shadowOf(game.activity).getNextStartedService();
        assertEquals(GCMRegistrationIntentService.class.getName(), registration.getComponent().getClassName());

        Robolectric.buildService(GCMRegistrationIntentService.class, registration).create().startCommand(0, 1);
        GameSession.idleUntil(() -> new Database(game.activity).getUser().gcmToken != null);
        String token = new Database(game.activity).getUser().gcmToken;
        assertTrue(token.endsWith(":000000000000"));

        game.newGame();
        game.startSession();
        // The stored token is sent as push_token in the next session's request.
        assertEquals(token, game.server.posted("session/").get(0).getString("push_token"));

        // Clearing started services makes the next one found the refresh's, not the session's.
        shadowOf(game.activity.getApplication()).clearStartedServices();
        Robolectric.buildService(GCMInstanceIDListenerService.class).create().get().onTokenRefresh();
        Intent refresh = shadowOf(game.activity.getApplication()).getNextStartedService();
        assertEquals(GCMRegistrationIntentService.class.getName(), refresh.getComponent().getClassName());
    }

    @Test
    public void pushMessageNotifiesAndItsCampaignShowsWhenTheGameOpens() throws Exception {
        game.newGame();
        // Registering a launcher activity lets the notification's intent resolve to the game's
        // entry point.
        ComponentName launcher = new ComponentName(game.activity, Activity.class);
        shadowOf(game.activity.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter launch = new IntentFilter(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(game.activity.getPackageManager()).addIntentFilterForActivity(launcher, launch);
        game.startSession();

        Bundle message = new Bundle();
        message.putString("title", "Welcome back");
        message.putString("body", "Your daily noodle is waiting.");
        // The second message's notification carries its own campaign, not the first one's.
        for (String campaignId : new String[] {"101", "102"}) {
            message.putString("campaign_id", campaignId);
            Robolectric.buildService(GCMListenerService.class).create().get().onMessageReceived("000000000000", message);
        }

        NotificationManager notifications = (NotificationManager) game.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification at id 0 is checked: its icon is the SDK's small notification icon and
        // tapping it opens the launcher activity.
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals(R.drawable.nn_small_notification_icon, notification.getSmallIcon().getResId());
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(launcher, opened.getComponent());

        assertFalse(NoodleNewsClient.hasPushCampaign());
        // Handing the tapped intent to onNewIntent is what makes a push campaign pending; showing
        // it returns true, shows 102's branded text creative and clears the pending campaign.
        NoodleNewsClient.onNewIntent(opened);
        assertTrue(NoodleNewsClient.hasPushCampaign());
        assertTrue(NoodleNewsClient.showPushCampaign());
        assertEquals("WELCOME BACK", ((TextView) GameSession.shownDialog().findViewById(R.id.textcreative_title)).getText().toString());
        assertFalse(NoodleNewsClient.hasPushCampaign());
    }
}
