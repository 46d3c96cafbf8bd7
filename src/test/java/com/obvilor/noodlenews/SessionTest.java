package com.obvilor.noodlenews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.obvilor.noodlenews.common.Database;
import com.obvilor.noodlenews.common.User;
import com.obvilor.noodlenews.promotion.Creative;
import com.obvilor.noodlenews.stubs.PromotionServer;
import com.obvilor.noodlenews.stubs.ShadowNoodleNewsClient;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private GameSession game;

    @After
    public void stopServer() {
        if (game != null) game.close();
    }

    /** A new game process against a new server answering with this data; stored data stays. */
    private void newGame(JSONObject data) throws Exception {
        stopServer();
        game = new GameSession(data);
    }

    /** The requests heard, less the campaigns' media. */
    private List<String> sessionRequests() {
        return game.server.requests().stream().filter(r -> !r.startsWith("GET /media/")).toList();
    }

    private static JSONObject data() throws Exception {
        return PromotionServer.campaignData();
    }

    private static void storeViewCount(int campaignId, int creativeId, int count) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("creativeViewCount-Campaign:" + campaignId + "-Creative:" + creativeId, count).commit();
    }

    private static void storeLastViewNow() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong(Database.CREATIVE_VIEW_KEY, System.currentTimeMillis() / 1000L).commit();
    }

    @Test
    public void startSessionAsksTheServerAndKeepsItsReply() throws Exception {
        newGame(data());
        assertEquals(0, game.startSession());
        assertEquals(List.of("GET /game/", "POST /session/"), sessionRequests());
        JSONObject posted = game.server.posted("session/").get(0);
        assertTrue(posted.isNull("id"));
        assertEquals("[\"com.obvilor.noodlenews\"]", posted.getJSONArray("games").toString());

        User user = new Database(game.activity).getUser();
        assertNotNull(user.uuid);
        assertEquals(user.supportIdentifier, NoodleNewsClient.getSupportIdentifier());
        assertEquals(2, NoodleNewsClient.availableCampaignCount());
        assertEquals("7,9", NoodleNewsClient.getAllSupportResponseIDs());

        NoodleNewsClient.startSession(game.activity, "android", false);
        GameSession.idleUntil(() -> true);
        assertEquals(2, sessionRequests().size());

        newGame(data());
        assertEquals(0, game.startSession());
        assertEquals(user.uuid, game.server.posted("session/").get(0).getString("id"));
    }

    @Test
    public void sessionErrorsAndBadRepliesReportNoSession() throws Exception {
        newGame(data());
        game.server.failSessionWith(500);
        assertEquals(-2, game.startSession());
        assertEquals(0, NoodleNewsClient.availableCampaignCount());

        JSONObject noSupportResponses = data();
        noSupportResponses.getJSONObject("session").remove("support_responses");
        newGame(noSupportResponses);
        assertEquals(-2, game.startSession());
    }

    @Test
    public void debugLoggingTurnsTheSdksLogOnAndOff() throws Exception {
        newGame(data());
        game.startSession();

        NoodleNewsClient.setDebugLoggingEnabled(true);
        NoodleNewsClient.setDebugLoggingEnabled(true);
        ShadowLog.clear();
        NoodleNewsClient.getAllSupportResponseIDs();
        assertEquals(1, ShadowLog.getLogs().stream().filter(l -> l.msg.equals("getAllSupportResponseIDs() -- 7,9")).count());

        NoodleNewsClient.setDebugLoggingEnabled(false);
        ShadowLog.clear();
        NoodleNewsClient.getAllSupportResponseIDs();
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.startsWith("getAllSupportResponseIDs()")));
    }

    @Test
    public void campaignQueriesFollowStoredViewCounts() throws Exception {
        storeViewCount(101, 1, 1);
        storeViewCount(101, 2, 1);
        newGame(data());
        game.startSession();

        // Campaign 101 has only its native creative left, which does not count.
        assertEquals(1, NoodleNewsClient.availableCampaignCount());
        assertTrue(NoodleNewsClient.hasPendingCreative());
        assertTrue(NoodleNewsClient.hasPendingCreative(Creative.Type.NATIVE));
        assertFalse(NoodleNewsClient.hasPendingCreative(Creative.Type.IMAGE));
    }

    @Test
    public void secondsBetweenViewsHoldBackAllButPersistentCreatives() throws Exception {
        storeLastViewNow();
        storeViewCount(102, 3, 1);

        JSONObject gameLimit = data();
        gameLimit.getJSONObject("game").put("seconds_between_views", 3600);
        newGame(gameLimit);
        game.startSession();
        assertFalse(NoodleNewsClient.hasPendingCreative(Creative.Type.TEXT));
        assertTrue(NoodleNewsClient.hasPendingCreative(Creative.Type.TEXT, true));
        assertFalse(NoodleNewsClient.hasPendingCreative(Creative.Type.NATIVE));

        JSONObject campaignLimit = data();
        campaignLimit.getJSONObject("session").getJSONArray("campaigns").getJSONObject(0).put("seconds_between_views", 3600);
        newGame(campaignLimit);
        game.startSession();
        assertFalse(NoodleNewsClient.hasPendingCreative(Creative.Type.TEXT));

        newGame(data());
        game.startSession();
        assertTrue(NoodleNewsClient.hasPendingCreative(Creative.Type.TEXT));
    }

    @Test
    public void supportQueriesAnswerFromTheSessionReply() throws Exception {
        newGame(data());
        game.startSession();

        assertEquals(new Database(game.activity).getUser().supportIdentifier, NoodleNewsClient.getSupportIdentifier());
        assertEquals("7,9", NoodleNewsClient.getAllSupportResponseIDs());
        assertEquals(7, NoodleNewsClient.getSupportResponseID());
        assertEquals("gems,restore", NoodleNewsClient.getSupportResponseContent(7));
        assertNull(NoodleNewsClient.getSupportResponseContent(8));
    }

    @Test
    public void sessionStartRemovesExpiredVideos() throws Exception {
        newGame(data());
        File videoCache = new File(game.activity.getCacheDir(), "__nnews_video");
        videoCache.mkdirs();
        File expired = new File(videoCache, "nnvid_1_" + (System.currentTimeMillis() - 1000));
        File current = new File(videoCache, "nnvid_2_" + (System.currentTimeMillis() + 3600000));
        assertTrue(expired.createNewFile() && current.createNewFile());

        game.startSession();

        assertFalse(expired.exists());
        assertTrue(current.exists());
    }

    @Test
    public void nativeCodeHearsEventsBeforeTheGamesDelegate() throws Exception {
        newGame(data());
        game.startSession();
        NoodleNewsClient.setDelegate(new INoodleNewsClientDelegate() {
            public void willShowCreative(Creative creative, boolean isVerticalShow) { ShadowNoodleNewsClient.calls.add("delegate.willShowCreative"); }
            public void didDismissCreative(Creative creative, boolean isVerticalShow) {}
            public void willShowMoreGames() {}
            public void didDismissMoreGames() {}
        });

        NoodleNewsClient.showCreative();

        assertEquals(List.of("nativeInitialized(0)", "nativeWillShowCreative(false)", "delegate.willShowCreative"), ShadowNoodleNewsClient.calls);
    }
}
