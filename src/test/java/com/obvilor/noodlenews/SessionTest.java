/*
 * Tests of session start and of the queries answered from its reply. They cover which requests go
 * out and what the session post holds, how the stored user carries over, and how errors and bad
 * replies are reported. They also cover debug logging, how stored view counts and time limits
 * decide what is pending, support lookups, pruning of the video cache, and the order in which
 * native code and the delegate hear events.
 */
package com.obvilor.noodlenews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.obvilor.noodlenews.common.Database;
import com.obvilor.noodlenews.common.User;
import com.obvilor.noodlenews.promotion.Creative;
import com.obvilor.noodlenews.stubs.PromotionServer;
import com.obvilor.noodlenews.stubs.ShadowNoodleNewsClient;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    @Rule
    public final GameSession game = new GameSession();

    /** The requests heard, less the campaigns' media. */
    private List<String> sessionRequests() {
        // Media downloads are left out, so the list holds only the game and session calls.
        return game.server.requests().stream().filter(r -> !r.startsWith("GET /media/")).toList();
    }

    /**
     * Counts live Volley dispatcher threads; the count stays put unless a new request queue starts
     * its own.
     */
    private static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof NetworkDispatcher || t instanceof CacheDispatcher).count();
    }

    @Test
    public void startSessionAsksTheServerAndKeepsItsReply() throws Exception {
        game.newGame();
        // nativeInitialized(0) marks a session that succeeded; failures report -2 below.
        assertEquals(0, game.startSession());
        assertEquals(List.of("GET /game/", "POST /session/"), sessionRequests());
        JSONObject posted = game.server.posted("session/").get(0);
        // A first session posts a null id; the next process posts the stored uuid, as checked
        // below.
        assertTrue(posted.isNull("id"));
        assertEquals("[\"com.obvilor.noodlenews\"]", posted.getJSONArray("games").toString());

        User user = new Database(game.activity).getUser();
        assertNotNull(user.uuid);
        assertEquals(user.supportIdentifier, NoodleNewsClient.getSupportIdentifier());
        assertEquals(2, NoodleNewsClient.availableCampaignCount());
        assertEquals("7,9", NoodleNewsClient.getAllSupportResponseIDs());

        // A repeat call with the same consent sends nothing: still two requests.
        NoodleNewsClient.startSession(game.activity, "android", false);
        GameSession.idleUntil(() -> true);
        assertEquals(2, sessionRequests().size());

        // A consent change starts the session again, on the request queue that it already has.
        long queueThreads = volleyThreads();
        NoodleNewsClient.startSession(game.activity, "android", true);
        // The restart's own nativeInitialized is the second call heard.
        GameSession.idleUntil(() -> ShadowNoodleNewsClient.calls.size() == 2);
        assertEquals(queueThreads, volleyThreads());

        game.newGame();
        assertEquals(0, game.startSession());
        assertEquals(user.uuid, game.server.posted("session/").get(0).getString("id"));

        JSONObject childDirected = PromotionServer.campaignData();
        childDirected.getJSONObject("game").put("child_directed", true);
        game.newGame(childDirected);
        game.startSession();
        JSONObject childPosted = game.server.posted("session/").get(0);
        // For a child-directed game the session post leaves out the games list and advertising_id.
        assertFalse(childPosted.has("games"));
        assertFalse(childPosted.has("advertising_id"));
    }

    @Test
    public void sessionErrorsAndBadRepliesReportNoSession() throws Exception {
        game.newGame();
        // A 500 from the session endpoint reports -2 and leaves no campaigns.
        game.server.failSessionWith(500);
        assertEquals(-2, game.startSession());
        assertEquals(0, NoodleNewsClient.availableCampaignCount());

        JSONObject noSupportResponses = PromotionServer.campaignData();
        // A reply without support_responses counts as bad and also reports -2.
        noSupportResponses.getJSONObject("session").remove("support_responses");
        game.newGame(noSupportResponses);
        assertEquals(-2, game.startSession());
    }

    @Test
    public void debugLoggingTurnsTheSdksLogOnAndOff() throws Exception {
        game.newGame();
        game.startSession();

        NoodleNewsClient.setDebugLoggingEnabled(true);
        // Enabling twice does not log twice: exactly one matching line follows.
        NoodleNewsClient.setDebugLoggingEnabled(true);
        ShadowLog.clear();
        NoodleNewsClient.getAllSupportResponseIDs();
        // Each logged query line has the form name() -- result.
        assertEquals(1, ShadowLog.getLogs().stream().filter(l -> l.msg.equals("getAllSupportResponseIDs() -- 7,9")).count());

        NoodleNewsClient.setDebugLoggingEnabled(false);
        ShadowLog.clear();
        NoodleNewsClient.getAllSupportResponseIDs();
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.startsWith("getAllSupportResponseIDs()")));
    }

    @Test
    public void campaignQueriesFollowStoredViewCounts() throws Exception {
        GameSession.storeViewCount(101, 1, 1);
        GameSession.storeViewCount(101, 2, 1);
        game.newGame();
        game.startSession();

        // Campaign 101 has only its native creative left, which does not count.
        assertEquals(1, NoodleNewsClient.availableCampaignCount());
        // The native creative still makes hasPendingCreative() true with no type given, though the
        // image is no longer pending.
        assertTrue(NoodleNewsClient.hasPendingCreative());
        assertTrue(NoodleNewsClient.hasPendingCreative(Creative.Type.NATIVE));
        assertFalse(NoodleNewsClient.hasPendingCreative(Creative.Type.IMAGE));
    }

    @Test
    public void secondsBetweenViewsHoldBackAllButPersistentCreatives() throws Exception {
        // A last view at now with 102/3 already viewed: under a one-hour limit only a persistent
        // creative can be pending.
        GameSession.storeLastViewNow();
        GameSession.storeViewCount(102, 3, 1);

        JSONObject gameLimit = PromotionServer.campaignData();
        gameLimit.getJSONObject("game").put("seconds_between_views", 3600);
        game.newGame(gameLimit);
        game.startSession();
        assertFalse(NoodleNewsClient.hasPendingCreative(Creative.Type.TEXT));
        // The true argument lets the viewed persistent 102/3 count, so a text creative is pending;
        // the native one is held back like the rest.
        assertTrue(NoodleNewsClient.hasPendingCreative(Creative.Type.TEXT, true));
        assertFalse(NoodleNewsClient.hasPendingCreative(Creative.Type.NATIVE));

        JSONObject campaignLimit = PromotionServer.campaignData();
        // The same hour set on campaign 101 alone also holds back its text creative, and 102/3 is
        // still viewed.
        campaignLimit.getJSONObject("session").getJSONArray("campaigns").getJSONObject(0).put("seconds_between_views", 3600);
        game.newGame(campaignLimit);
        game.startSession();
        assertFalse(NoodleNewsClient.hasPendingCreative(Creative.Type.TEXT));

        // Without a limit 101/1 is pending despite the stored last view.
        game.newGame();
        game.startSession();
        assertTrue(NoodleNewsClient.hasPendingCreative(Creative.Type.TEXT));
    }

    @Test
    public void supportQueriesAnswerFromTheSessionReply() throws Exception {
        game.newGame();
        game.startSession();

        assertEquals(new Database(game.activity).getUser().supportIdentifier, NoodleNewsClient.getSupportIdentifier());
        assertEquals("7,9", NoodleNewsClient.getAllSupportResponseIDs());
        // The first ID, 7, is the single reply ID, and content is the reply's identifiers joined
        // by commas; an ID not in the reply gives null.
        assertEquals(7, NoodleNewsClient.getSupportResponseID());
        assertEquals("gems,restore", NoodleNewsClient.getSupportResponseContent(7));
        assertNull(NoodleNewsClient.getSupportResponseContent(8));
    }

    @Test
    public void sessionStartRemovesExpiredVideos() throws Exception {
        game.newGame();
        File videoCache = new File(game.activity.getCacheDir(), "__nnews_video");
        videoCache.mkdirs();
        // Names follow nnvid_<n>_<expiry in ms>; the one that expired a second ago goes at session
        // start, and the one due in an hour stays.
        File expired = new File(videoCache, "nnvid_1_" + (System.currentTimeMillis() - 1000));
        File current = new File(videoCache, "nnvid_2_" + (System.currentTimeMillis() + 3600000));
        assertTrue(expired.createNewFile() && current.createNewFile());

        game.startSession();

        assertFalse(expired.exists());
        assertTrue(current.exists());
    }

    @Test
    public void nativeCodeHearsEventsBeforeTheGamesDelegate() throws Exception {
        game.newGame();
        game.startSession();
        NoodleNewsClient.setDelegate(new INoodleNewsClientDelegate() {
            public void willShowCreative(Creative creative, boolean isVerticalShow) { ShadowNoodleNewsClient.calls.add("delegate.willShowCreative"); }
            public void didDismissCreative(Creative creative, boolean isVerticalShow) {}
            public void willShowMoreGames() {}
            public void didDismissMoreGames() {}
        });

        NoodleNewsClient.showCreative();

        // Native code hears willShowCreative before the delegate does, as the list order shows.
        assertEquals(List.of("nativeInitialized(0)", "nativeWillShowCreative(false)", "delegate.willShowCreative"), ShadowNoodleNewsClient.calls);
    }
}
