package com.obvilor.noodlenews;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.obvilor.noodlenews.common.Database;
import com.obvilor.noodlenews.promotion.ImageCreative;
import com.obvilor.noodlenews.promotion.VideoCreative;
import com.obvilor.noodlenews.stubs.PromotionServer;
import com.obvilor.noodlenews.stubs.ShadowNoodleNewsClient;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import timber.log.Timber;

/**
 * The stand-in promotion server and a game's Activity, with the SDK's static state reset first,
 * so that each game starts as a new game process would. The server stops after each test.
 */
class GameSession extends ExternalResource {
    PromotionServer server;
    Activity activity;

    /** A new game process against a new server that answers with this data; stored data stays. */
    void newGame(JSONObject data) throws Exception {
        after();
        resetSdk();
        server = new PromotionServer(data);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A new game process against a new server that answers with stubs/campaigns.json. */
    void newGame() throws Exception {
        newGame(PromotionServer.campaignData());
    }

    /** Starts the session as a game does and returns what native code heard in nativeInitialized. */
    int startSession() {
        int before = initializedResults().size();
        NoodleNewsClient.startSession(activity, "android", false);
        idleUntil(() -> initializedResults().size() > before);
        List<String> results = initializedResults();
        String last = results.get(results.size() - 1);
        return Integer.parseInt(last.substring("nativeInitialized(".length(), last.length() - 1));
    }

    private static List<String> initializedResults() {
        synchronized (ShadowNoodleNewsClient.calls) {
            return ShadowNoodleNewsClient.calls.stream().filter(c -> c.startsWith("nativeInitialized(")).toList();
        }
    }

    /** Stores a creative's view count, as an earlier session would, keyed as Database keys it. */
    static void storeViewCount(int campaignId, int creativeId, int count) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(viewCountKey(campaignId, creativeId), count).commit();
    }

    static int storedViewCount(int campaignId, int creativeId) {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getInt(viewCountKey(campaignId, creativeId), 0);
    }

    private static String viewCountKey(int campaignId, int creativeId) {
        return "creativeViewCount-Campaign:" + campaignId + "-Creative:" + creativeId;
    }

    static void storeLastViewNow() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong(Database.CREATIVE_VIEW_KEY, System.currentTimeMillis() / 1000L).commit();
    }

    /** Waits for the SDK to show a dialog and returns it. */
    static Dialog shownDialog() {
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Runs the main looper until the condition holds, while the SDK's threads do their work. */
    static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Drops the client, caches and logging that a previous test left in static fields. */
    static void resetSdk() throws Exception {
        Constructor<?> noClient = Class.forName(NoodleNewsClient.class.getName() + "$ExceptionStateClient").getDeclaredConstructor();
        noClient.setAccessible(true);
        Field client = NoodleNewsClient.class.getDeclaredField("client");
        client.setAccessible(true);
        client.set(null, noClient.newInstance());

        Field videoCacheDir = VideoCreative.class.getDeclaredField("_videoCacheDir");
        videoCacheDir.setAccessible(true);
        videoCacheDir.set(null, null);
        ImageCreative.setImageLoader(null);

        ShadowNoodleNewsClient.calls.clear();
        Timber.uprootAll();
    }

    /** Waits for the SDK's background tasks to end, then stops the server. */
    @Override
    protected void after() {
        if (server == null) return;
        CountDownLatch tasksDone = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
        try {
            tasksDone.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        server.stop();
        server = null;
    }
}
