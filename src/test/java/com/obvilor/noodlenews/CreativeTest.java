/*
 * Robolectric tests of how the SDK picks, shows and reports creatives. Each test seeds stored view
 * counts so that one creative is the pending one, then starts a fresh game and session through the
 * GameSession rule and shows it. It then checks the dialog, the campaign_view report the stub
 * server received, the calls native code heard through ShadowNoodleNewsClient, and the counts left
 * in preferences. The creatives used are 1, 2 and 5 of campaign 101 and 3 and 4 of campaign 102.
 */
package com.obvilor.noodlenews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.obvilor.noodlenews.common.Database;
import com.obvilor.noodlenews.common.Utils;
import com.obvilor.noodlenews.promotion.Creative;
import com.obvilor.noodlenews.promotion.ImageCreative;
import com.obvilor.noodlenews.stubs.PromotionServer;
import com.obvilor.noodlenews.stubs.ShadowNoodleNewsClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CreativeTest {
    /**
     * Each newGame on this rule resets the SDK's static state but keeps stored preferences, and
     * the rule stops the stub server after the test.
     */
    @Rule
    public final GameSession game = new GameSession();

    /** Marks creatives, by campaign and creative id pairs, as viewed in an earlier session. */
    private static void viewedBefore(int... campaignAndCreativeIds) {
        // Reads the ids two at a time, so an odd count throws on the last pair; viewedBefore(101,
        // 2, 102, 3) stores a count of 1 for 101/2 and for 102/3.
        for (int i = 0; i < campaignAndCreativeIds.length; i += 2) {
            GameSession.storeViewCount(campaignAndCreativeIds[i], campaignAndCreativeIds[i + 1], 1);
        }
    }

    private JSONObject viewPosted(int count) {
        // Reports arrive from a background request, so this waits for at least count of them and
        // returns the count-th, 1-based; a count of 0 would fail on get(-1).
        GameSession.idleUntil(() -> game.server.posted("campaign_view/").size() >= count);
        return game.server.posted("campaign_view/").get(count - 1);
    }

    @Test
    public void textCreativeShowsAsAlertAndItsPositiveAnswerIsReported() throws Exception {
        // Every text, image and video creative but 101/1 is marked viewed, so showCreative picks
        // 101/1 and shows it as a plain alert.
        viewedBefore(101, 2, 102, 3, 102, 4);
        game.newGame();
        game.startSession();

        NoodleNewsClient.showCreative();
        AlertDialog alert = (AlertDialog) GameSession.shownDialog();
        assertEquals("DOUBLE COINS", shadowOf(alert).getTitle().toString());
        assertEquals("All weekend, every coin counts twice.", shadowOf(alert).getMessage().toString());
        // Showing alone records the last view time, before the player answers.
        assertTrue(new Database(game.activity).getUser().lastViewSecondsSinceEpoch > 0);

        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JSONObject view = viewPosted(1);
        assertEquals("positive", view.getString("action"));
        assertEquals(101, view.getInt("campaign_id"));
        assertEquals(1, view.getInt("creative_id"));
        assertEquals(new Database(game.activity).getUser().uuid, view.getString("id"));
        Intent opened = shadowOf(game.activity).getNextStartedActivity();
        assertEquals("https://news.gamestudio.example/promo/double-coins", opened.getDataString());
        // The exact list pins both the order of the native calls and that no others came; the
        // dismiss flag is true here and false after the cancel in the next test.
        assertEquals(List.of("nativeInitialized(0)", "nativeWillShowCreative(false)", "nativeDidDismissCreative(true)"), ShadowNoodleNewsClient.calls);

        // With 101/1 now stored as viewed too, a new process finds nothing left to show.
        game.newGame();
        game.startSession();
        assertFalse(NoodleNewsClient.hasPendingCreative());

        // A positive action that no installed app can open still ends the view as positive.
        GameSession.storeViewCount(101, 1, 0);
        game.newGame();
        game.startSession();
        // Robolectric's checkActivities(true) makes starting an activity that nothing resolves
        // throw, so the positive answer's link cannot open.
        shadowOf(game.activity.getApplication()).checkActivities(true);
        NoodleNewsClient.showCreative();
        ((AlertDialog) GameSession.shownDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("positive", viewPosted(1).getString("action"));
    }

    @Test
    @Config(qualifiers = "tr") // a locale whose lower-case I is dotless
    public void brandedTextCreativeShowsItsLayoutAndCancelIsNegative() throws Exception {
        // Leaves 102/3, whose dialog uses the branded text layout, as the creative shown.
        viewedBefore(101, 1, 101, 2, 102, 4);
        game.newGame();
        game.startSession();

        NoodleNewsClient.showCreative();
        Dialog dialog = GameSession.shownDialog();
        assertEquals("WELCOME BACK", ((TextView) dialog.findViewById(R.id.textcreative_title)).getText().toString());
        assertEquals("Your daily noodle is waiting.", ((TextView) dialog.findViewById(R.id.textcreative_body)).getText().toString());
        // This layout hides the negative button; the cancel below is what the report counts as
        // negative.
        assertEquals(View.GONE, dialog.findViewById(R.id.textcreative_negative_button).getVisibility());

        dialog.cancel();
        assertEquals("negative", viewPosted(1).getString("action"));
        // The declined view still counts: 102/3's stored count goes from 0 to 1.
        assertEquals(1, GameSession.storedViewCount(102, 3));
        assertEquals("nativeDidDismissCreative(false)", ShadowNoodleNewsClient.calls.get(2));
    }

    @Test
    public void imageCreativeShowsOnceItsBitmapCameAndATapIsPositive() throws Exception {
        game.newGame();
        game.startSession();
        // The image is pending only once its bitmap has downloaded, so the test waits for that
        // before showing.
        GameSession.idleUntil(() -> NoodleNewsClient.hasPendingCreative(Creative.Type.IMAGE));

        // The image is the last ready creative of the first campaign, so it is picked.
        NoodleNewsClient.showCreative();
        Dialog dialog = GameSession.shownDialog();
        ImageView image = dialog.findViewById(R.id.news_image);
        assertEquals(32, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(View.GONE, dialog.findViewById(R.id.news_video).getVisibility());
        // The image creative's dialog hides both the video view and the close button, and a tap on
        // the image answers positive.
        assertEquals(View.GONE, dialog.findViewById(R.id.close_button).getVisibility());

        image.performClick();
        JSONObject view = viewPosted(1);
        assertEquals("positive", view.getString("action"));
        assertEquals(2, view.getInt("creative_id"));
        assertEquals("https://news.gamestudio.example/promo/noodle-run", shadowOf(game.activity).getNextStartedActivity().getDataString());

        // An image wider than the GPU takes comes out that wide, its height scaled to match.
        JSONObject wideImage = PromotionServer.campaignData();
        // Campaign 101's creative at index 1 is the image 101/2.
        wideImage.getJSONObject("session").getJSONArray("campaigns").getJSONObject(0).getJSONArray("creatives").getJSONObject(1)
                .put("image_url", "https://news.gamestudio.example/media/wide.png");
        game.newGame(wideImage);
        game.startSession();
        GameSession.idleUntil(() -> ImageCreative.getBitmap(101, 2) != null);
        int maxSize = Utils.getMaxTextureSize();
        assertEquals(maxSize, ImageCreative.getBitmap(101, 2).getWidth());
        // With a GPU limit of 2048 the expected size is 2048 by 4 * 2048 / 4096 = 2; multiplying
        // first keeps integer division from truncating 4 / 4096 to 0.
        assertEquals(4 * maxSize / 4096, ImageCreative.getBitmap(101, 2).getHeight());
    }

    @Test
    public void videoCreativeShowsItsCachedFileAndAnErrorAbortsTheView() throws Exception {
        // With 101's text and image viewed, only its native creative is left in that campaign, so
        // the creative shown comes from campaign 102 once its video file is cached.
        viewedBefore(101, 1, 101, 2);
        game.newGame();
        game.startSession();
        GameSession.idleUntil(() -> NoodleNewsClient.hasPendingCreative(Creative.Type.VIDEO));

        NoodleNewsClient.showCreative();
        Dialog dialog = GameSession.shownDialog();
        VideoView video = dialog.findViewById(R.id.news_video);
        File file = new File(shadowOf(video).getVideoURIString());
        // The video plays from a 16-byte file inside the __nnews_video directory of the app's
        // cache.
        assertEquals(new File(game.activity.getCacheDir(), "__nnews_video"), file.getParentFile());
        assertEquals(16, file.length());
        assertEquals("nativeWillShowCreative(true)", ShadowNoodleNewsClient.calls.get(1));

        // Calls the error listener directly, as a failed playback would.
        shadowOf(video).getOnErrorListener().onError(null, 1, 0);
        GameSession.idleUntil(() -> ShadowNoodleNewsClient.calls.size() == 3);
        assertEquals("nativeDidDismissCreative(false)", ShadowNoodleNewsClient.calls.get(2));
        // An aborted view deletes its cached file, closes the dialog, posts no report and leaves
        // the view count at 0.
        assertFalse(file.exists());
        assertFalse(dialog.isShowing());
        assertTrue(game.server.posted("campaign_view/").isEmpty());
        assertEquals(0, GameSession.storedViewCount(102, 4));
    }

    @Test
    @Config(qualifiers = "tr") // a locale whose day and month names are not English
    public void cachedVideoIsReusedAndItsExpiryRenewed() throws Exception {
        game.newGame();
        File videoCache = new File(game.activity.getCacheDir(), "__nnews_video");
        videoCache.mkdirs();
        // Cache files are named nnvid_, the URL's String hashCode, an underscore and the expiry in
        // epoch milliseconds, so this file matches the video creative's URL.
        String prefix = "nnvid_" + "https://news.gamestudio.example/media/creative.mp4".hashCode() + "_";
        // An expiry a minute ahead is still valid, so the session reuses this file rather than
        // downloading it.
        long oldExpiry = System.currentTimeMillis() + 60000;
        Files.write(new File(videoCache, prefix + oldExpiry).toPath(), "cached".getBytes(StandardCharsets.UTF_8));

        game.startSession();
        GameSession.idleUntil(() -> NoodleNewsClient.hasPendingCreative(Creative.Type.VIDEO));

        // Still one file holding the planted text, so nothing was written over it, but its name
        // now carries a later expiry within a minute of now plus the stub's media lifetime.
        File[] files = videoCache.listFiles();
        assertEquals(1, files.length);
        assertEquals("cached", new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8));
        long newExpiry = Long.parseLong(files[0].getName().substring(prefix.length()));
        long served = System.currentTimeMillis() + PromotionServer.MEDIA_LIFETIME_SECONDS * 1000;
        assertTrue(newExpiry > oldExpiry && Math.abs(newExpiry - served) < 60000);

        // A download that fails leaves no file to be taken for that video's cache.
        JSONObject missingVideo = PromotionServer.campaignData();
        missingVideo.getJSONObject("session").getJSONArray("campaigns").getJSONObject(1).getJSONArray("creatives").getJSONObject(1)
                .put("video_url", "https://news.gamestudio.example/media/missing.mp4");
        game.newGame(missingVideo);
        game.startSession();
        // after() waits for a task queued behind everything on AsyncTask's serial executor and
        // then stops the server, so the failed download has ended before the count.
        game.after(); // waits for the download to end
        // Only the planted file remains; the failed download left nothing under its own name.
        assertEquals(1, videoCache.listFiles().length);
    }

    @Test
    public void nativeCreativeIsHandedOverAndItsHitAndDismissAreReported() throws Exception {
        game.newGame();
        game.startSession();

        // The native creative comes back as a JSON string, its id under nnid.
        JSONObject creative = new JSONObject(NoodleNewsClient.getNativeCreative());
        assertEquals(5, creative.getInt("nnid"));
        assertEquals("Noodle Run is out", creative.getString("headline"));
        assertEquals("Open", creative.getString("positive_text"));

        // A hit reports positive and takes the native creative off offer, so getNativeCreative
        // then returns null.
        NoodleNewsClient.hitNativeCreative(5);
        assertEquals("positive", viewPosted(1).getString("action"));
        assertNull(NoodleNewsClient.getNativeCreative());

        NoodleNewsClient.dismissedNativeCreative(5);
        JSONObject dismissed = viewPosted(2);
        assertEquals("negative", dismissed.getString("action"));
        assertEquals(5, dismissed.getInt("creative_id"));
        assertTrue(GameSession.storedViewCount(101, 5) > 1);
    }

    @Test
    public void debugCallsResetViewsAndForceACreative() throws Exception {
        // All five creatives viewed and a last view stored at now leave nothing pending.
        viewedBefore(101, 1, 101, 2, 101, 5, 102, 3, 102, 4);
        GameSession.storeLastViewNow();
        game.newGame();
        game.startSession();
        assertFalse(NoodleNewsClient.hasPendingCreative());

        // The reset clears the stored last view time and the view counts, so a text creative is
        // pending again.
        NoodleNewsClient.Debug.resetCreativeViews();
        assertEquals(0, new Database(game.activity).getUser().lastViewSecondsSinceEpoch);
        assertEquals(0, GameSession.storedViewCount(102, 3));
        assertTrue(NoodleNewsClient.hasPendingCreative(Creative.Type.TEXT));

        // UNKNOWN as the type still shows a creative, here 101/1's alert.
        NoodleNewsClient.Debug.forceShowCreative(Creative.Type.UNKNOWN);
        assertEquals("DOUBLE COINS", shadowOf((AlertDialog) GameSession.shownDialog()).getTitle().toString());
    }

    @Test
    public void insideTheTimeLimitOnlyPersistentCreativesShow() throws Exception {
        viewedBefore(101, 2, 102, 4);
        JSONObject data = PromotionServer.campaignData();
        // A game-wide limit of an hour between views; no last view is stored yet, so the first
        // show is allowed and stores one at now.
        data.getJSONObject("game").put("seconds_between_views", 3600);
        game.newGame(data);
        game.startSession();

        NoodleNewsClient.showCreative();
        GameSession.shownDialog().cancel();
        assertEquals(1, viewPosted(1).getInt("creative_id"));

        // Inside the hour only the persistent 102/3 can show, in its branded layout.
        NoodleNewsClient.showCreative();
        Dialog persistent = GameSession.shownDialog();
        assertNotNull(persistent.findViewById(R.id.textcreative_title));
        persistent.cancel();
        assertEquals(3, viewPosted(2).getInt("creative_id"));

        NoodleNewsClient.showCreative();
        // One idle pass lets any new dialog appear; the latest is still the persistent one, so the
        // plain call showed nothing once 102/3 had a view.
        GameSession.idleUntil(() -> true);
        assertSame(persistent, ShadowDialog.getLatestDialog());
        // Passing true shows 102/3 again despite its view and the limit.
        NoodleNewsClient.showCreative(true);
        GameSession.shownDialog().cancel();
        assertEquals(3, viewPosted(3).getInt("creative_id"));
    }

    @Test
    public void unviewedCreativeGoesBeforeAViewedPersistentOne() throws Exception {
        JSONObject data = PromotionServer.campaignData();
        JSONObject campaign101 = data.getJSONObject("session").getJSONArray("campaigns").getJSONObject(0);
        JSONObject campaign102 = data.getJSONObject("session").getJSONArray("campaigns").getJSONObject(1);
        // Swaps persistence so the viewed 101/1 is persistent and the unviewed 102/3 is not;
        // showCreative(true) still picks 102/3.
        campaign101.getJSONArray("creatives").getJSONObject(0).put("persistent", true);
        campaign102.getJSONArray("creatives").getJSONObject(0).put("persistent", false);
        viewedBefore(101, 1, 101, 2, 102, 4);
        game.newGame(data);
        game.startSession();

        NoodleNewsClient.showCreative(true);
        GameSession.shownDialog().cancel();
        assertEquals(3, viewPosted(1).getInt("creative_id"));
    }
}
