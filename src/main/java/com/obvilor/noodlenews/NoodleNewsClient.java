/*
 * A static front door for the SDK. Most public calls pass straight to one static client. That
 * client starts as a do-nothing placeholder, and the first startSession replaces it with an
 * instance of the configured class, built through reflection. If construction throws, a fresh
 * placeholder is installed, so calls return 0, false or null instead of failing. The SDK's own
 * classes reach the real client through internal(), which requires a non-null key of one of four
 * InternalKey types. The native declarations at the end are the callbacks that the JNI forwarding
 * client uses to report session and display events.
 */
package com.obvilor.noodlenews;

import android.app.Activity;
import android.content.Intent;

import com.android.volley.DefaultRetryPolicy;
import com.obvilor.noodlenews.promotion.Campaign;
import com.obvilor.noodlenews.promotion.Creative;
import com.obvilor.noodlenews.promotion.MoreGamesFragment;
import com.obvilor.noodlenews.promotion.View;

import java.lang.reflect.Constructor;

import timber.log.Timber;

public class NoodleNewsClient
{
    public static final String CLIENT_VERSION = "1.4.1";
    /**
     * Starts as the placeholder, so a call made before startSession lands on a no-op method
     * instead of a null reference. Only startSession assigns it.
     */
    private static INoodleNewsBaseClient client = new ExceptionStateClient();
    /** The SDK's own log tree, planted while debug logging is on. */
    private static final Timber.Tree debugTree = new Timber.DebugTree();

    /* Object creation  */

    private static INoodleNewsBaseClient makeClient(Activity activity, String application_id, boolean gdpr)
    {
        // Looks up the public (Activity, String, boolean) constructor of the configured class. A
        // class without that constructor, an abstract class, or a constructor that throws all end
        // in the catch below.
        INoodleNewsBaseClient activeClient = null;

        try
        {
            Class<?> client = NoodleNewsConfiguration.NOODLENEWS_CLASS;
            Constructor<?> cs = client.getConstructor(Activity.class, String.class, boolean.class);

            // The cast requires the configured class to implement INoodleNewsBaseClient; otherwise
            // a ClassCastException falls into the same catch.
            activeClient = (INoodleNewsBaseClient)cs.newInstance(activity, application_id, gdpr);
        }
        catch(Exception x)
        {
            // Any failure leaves a new placeholder as the client. A later startSession that still
            // finds no instance of the configured class will try construction again.
            x.printStackTrace();
            activeClient = new ExceptionStateClient();
        }

        return activeClient;
    }


    /* Inner classes definitions */

    protected static class NewsRetryPolicy extends DefaultRetryPolicy
    {
        /**
         * Volley settings of a 30000 ms timeout, 0 retries and a backoff multiplier of 1.0 give
         * each request exactly one attempt of up to 30 seconds.
         */
        public static final int NN_TIMEOUT_MS = 30000;
        public static final int NN_MAX_RETRIES = 0;
        public static final float NN_BACKOFF_MULT = 1.0f;

        public NewsRetryPolicy()
        {
            super(NN_TIMEOUT_MS, NN_MAX_RETRIES, NN_BACKOFF_MULT);
        }
    }

    /**
     * Null-object client. Each method does nothing and returns 0, false or null, so facade callers
     * must cope with those defaults; for example, getNativeCreative gives null and
     * availableCampaignCount gives 0.
     */
    private static class ExceptionStateClient implements INoodleNewsBaseClient
    {
        @Override
        public void setDelegate(INoodleNewsClientDelegate delegate) {}
        @Override
        public void onNewIntent(Intent intent) {}
        @Override
        public void startSession(Activity activity, boolean gdpr) {}
        @Override
        public int availableCampaignCount() { return 0; }
        @Override
        public boolean hasPendingCreative() { return false; }
        @Override
        public boolean hasPendingCreative(boolean allowViewedPersistent) { return false; }
        @Override
        public boolean hasPendingCreative(Creative.Type desiredCreativeType) { return false; }
        @Override
        public boolean hasPendingCreative(Creative.Type desiredCreativeType, boolean allowViewedPersistent) { return false; }
        @Override
        public boolean hasPushCampaign() { return false; }
        @Override
        public boolean showPushCampaign() { return false; }
        @Override
        public void showCreative() {}
        @Override
        public void showCreative(boolean allowViewedPersistent) {}
        @Override
        public String getNativeCreative() { return null; }
        @Override
        public String getNativeCreative(boolean allowViewedPersistent) { return null; }
        @Override
        public void hitNativeCreative(int creativeId) {}
        @Override
        public void dismissedNativeCreative(int creativeId) {}
        @Override
        public void showMoreGames() {}
        @Override
        public String getSupportIdentifier() { return null; }
        @Override
        public String getAllSupportResponseIDs() { return null; }
        @Override
        public int getSupportResponseID() { return 0; }
        @Override
        public String getSupportResponseContent(int supportResponseID) { return null; }
        @Override
        public void acknowledgeSupportResponse(int supportResponseID) {}
    }


    /**
     * Hooks that the SDK's own classes call on the real client. internal() casts the current
     * client to this type, so the configured class must extend it. While the placeholder is
     * installed, that cast throws ClassCastException, because the placeholder does not extend this
     * class.
     */
    public abstract static class NoodleNewsClientInternal
    {
        public abstract String getVideoCacheDirectoryPath();
        public abstract void viewAborted(View view);
        public abstract void viewCompleted(View view);
        public abstract void moreGamesDismissed();
        public abstract Campaign getCampaignById(int campaignId);
        public abstract void resetCreativeViews();
        public abstract void forceShowCreative(Creative.Type type);
        public abstract void showCreative(Creative creative);
    }

    /**
     * Each overload returns the current client cast to NoodleNewsClientInternal when the key is
     * non-null, and null otherwise. The key type limits callers to code that can obtain such a
     * key.
     */
    public static NoodleNewsClientInternal internal(Creative.InternalKey key) { return key != null ? (NoodleNewsClientInternal) client : null; }
    public static NoodleNewsClientInternal internal(MoreGamesFragment.InternalKey key) { return key != null ? (NoodleNewsClientInternal) client : null; }
    public static NoodleNewsClientInternal internal(Debug.InternalKey key) { return key != null ? (NoodleNewsClientInternal) client : null; }
    public static NoodleNewsClientInternal internal(View.InternalKey key) { return key != null ? (NoodleNewsClientInternal) client : null; }


    public static class Debug
    {
        /**
         * The one key Debug passes to internal(). InternalKey's constructor is private, so code
         * outside NoodleNewsClient cannot create another.
         */
        protected static Debug.InternalKey key = new Debug.InternalKey();
        public static class InternalKey {private InternalKey(){}}

        /**
         * Both hooks act on the current client through internal(), so they work only after the
         * configured client has been installed; on the placeholder the cast fails.
         */
        public static void resetCreativeViews() { internal(key).resetCreativeViews(); }
        public static void forceShowCreative(Creative.Type type) { internal(key).forceShowCreative(type); }

        /**
         * Native methods have no Java body. Calling one needs a loaded native library that
         * provides it; otherwise the JVM throws UnsatisfiedLinkError.
         */
        public static native String nativeGetNativeCreative();
        public static native boolean nativeHasPendingCreative();
        public static native void nativeHitNativeCreative(int id);
        public static native void nativeDismissedNativeCreative(int id);
        public static native void nativeShowMoreGames();
        public static native String nativeGetSupportIdentifier();
        public static native int nativeGetSupportResponseID();
        public static native String nativeGetSupportResponseContent(int supportResponseID);
        public static native void nativeAcknowledgeSupportResponse(int supportResponseID);
        public static native void nativeShowCreative();
    }


    /* Forwarded public methods */

    public static void startSession(Activity activity, String application_id, boolean gdpr)
    {
        // The client is built only once. When the current client is already an instance of the
        // configured class, construction is skipped, so a later application_id is ignored and only
        // the session start below sees the newly passed activity.
        if (!NoodleNewsConfiguration.NOODLENEWS_CLASS.isInstance(client))
        {
            client = makeClient(activity, application_id, gdpr);
        }

        // The gdpr flag goes to the client's constructor and again to each session start.
        client.startSession(activity, gdpr);
    }

    public static void setDebugLoggingEnabled(boolean isEnabled)
    {
        // Remove the SDK's own tree first, so turning logging on twice does not plant it twice;
        // the game's own trees stay.
        if (Timber.forest().contains(debugTree)) Timber.uproot(debugTree);

        if (isEnabled)
        {
            Timber.plant(debugTree);
        }
    }

    /**
     * The forwarding methods from here on act on whichever client is installed, so before a
     * successful startSession they return the placeholder's defaults.
     */
    public static void onNewIntent(Intent intent)
    {
        client.onNewIntent(intent);
    }

    public static void setDelegate(INoodleNewsClientDelegate delegate)
    {
        client.setDelegate(delegate);
    }

    public static int availableCampaignCount()
    {
        return client.availableCampaignCount();
    }

    public static boolean hasPendingCreative()
    {
        return client.hasPendingCreative();
    }


    public static boolean hasPendingCreative(boolean allowViewedPersistent)
    {
        return client.hasPendingCreative(allowViewedPersistent);
    }

    public static boolean hasPendingCreative(Creative.Type desiredCreativeType)
    {
        return client.hasPendingCreative(desiredCreativeType);
    }

    public static boolean hasPendingCreative(Creative.Type desiredCreativeType, boolean allowViewedPersistent)
    {
        return client.hasPendingCreative(desiredCreativeType, allowViewedPersistent);
    }

    public static boolean hasPushCampaign()
    {
        return client.hasPushCampaign();
    }

    public static boolean showPushCampaign()
    {
        return client.showPushCampaign();
    }

    public static void showCreative()
    {
       client.showCreative();
    }

    public static void showCreative(boolean allowViewedPersistent)
    {
        client.showCreative(allowViewedPersistent);
    }

    /**
     * The result can be null, for example from the placeholder, so callers must check it before
     * using it.
     */
    public static String getNativeCreative()
    {
        return client.getNativeCreative();
    }

    public static String getNativeCreative(boolean allowViewedPersistent)
    {
        return client.getNativeCreative(allowViewedPersistent);
    }

    public static void hitNativeCreative(int id)
    {
        client.hitNativeCreative(id);
    }

    public static void dismissedNativeCreative(int id)
    {
        client.dismissedNativeCreative(id);
    }

    public static void showMoreGames()
    {
        client.showMoreGames();
    }


    /* Support forwarded methods */

    public static String getSupportIdentifier()
    {
        // The support calls follow the same forwarding. With the placeholder installed, they give
        // null for strings and 0 for getSupportResponseID.
        return client.getSupportIdentifier();
    }

    public static String getAllSupportResponseIDs()
    {
        return client.getAllSupportResponseIDs();
    }

    public static int getSupportResponseID()
    {
        return client.getSupportResponseID();
    }

    public static String getSupportResponseContent(int supportResponseID)
    {
        return client.getSupportResponseContent(supportResponseID);
    }

    public static void acknowledgeSupportResponse(int supportResponseID)
    {
        client.acknowledgeSupportResponse(supportResponseID);
    }


    /* Native call backs */

    public static native void nativeInitialized(int nativeResponseID);
    /**
     * The forwarding client's delegate calls these four before it notifies any sub-delegate. The
     * boolean passed in is that delegate's isVerticalShow value.
     */
    public static native void nativeWillShowCreative(boolean isVisual);
    public static native void nativeDidDismissCreative(boolean isVisual);
    public static native void nativeWillShowMoreGames();
    public static native void nativeDidDismissMoreGames();

}
