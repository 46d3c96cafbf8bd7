/*
 * Walks through the SDK the way a game would and prints what it sees instead of asserting. It
 * turns on debug logging, starts a session and sets a delegate that prints each event. It then
 * waits for native code to hear that the session began, and prints the campaign, creative and
 * support answers and the native calls heard.
 */
package com.obvilor.noodlenews;

import com.obvilor.noodlenews.promotion.Creative;
import com.obvilor.noodlenews.stubs.PromotionServer;
import com.obvilor.noodlenews.stubs.ShadowNoodleNewsClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The example: a game's part against the stand-in promotion server. Run it with
 * mvn test -Dtest=ExampleGame
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
    @Rule
    public final GameSession game = new GameSession();

    @Test
    public void run() throws Exception {
        game.newGame(PromotionServer.campaignData());
        // Pointing Robolectric's log at stdout before the SDK's logging is enabled lets its debug
        // lines print alongside the game's.
        ShadowLog.stream = System.out; // Android's log, where the SDK's debug lines go
        NoodleNewsClient.setDebugLoggingEnabled(true);
        NoodleNewsClient.startSession(game.activity, "android", false);
        NoodleNewsClient.setDelegate(new INoodleNewsClientDelegate() {
            public void willShowCreative(Creative creative, boolean isVerticalShow) { System.out.println("game: will show " + creative); }
            public void didDismissCreative(Creative creative, boolean isVerticalShow) { System.out.println("game: dismissed " + creative); }
            public void willShowMoreGames() { System.out.println("game: will show more games"); }
            public void didDismissMoreGames() { System.out.println("game: dismissed more games"); }
        });
        // startSession returns before the session completes; the queries below run only after
        // nativeInitialized is heard.
        GameSession.idleUntil(() -> ShadowNoodleNewsClient.calls.stream().anyMatch(c -> c.startsWith("nativeInitialized(")));

        System.out.println("availableCampaignCount: " + NoodleNewsClient.availableCampaignCount());
        System.out.println("hasPendingCreative: " + NoodleNewsClient.hasPendingCreative());
        System.out.println("getNativeCreative: " + NoodleNewsClient.getNativeCreative());
        String ids = NoodleNewsClient.getAllSupportResponseIDs();
        System.out.println("getAllSupportResponseIDs: " + ids);
        // The IDs come comma-separated, as "7,9"; an empty list would split into one empty string
        // that parseInt rejects.
        for (String id : ids.split(",")) {
            System.out.println("getSupportResponseContent(" + id + "): " + NoodleNewsClient.getSupportResponseContent(Integer.parseInt(id)));
        }
        System.out.println("native calls heard: " + ShadowNoodleNewsClient.calls);
    }
}
