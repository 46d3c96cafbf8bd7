/*
 * Declares the contract every promotion client meets: session setup, questions about pending
 * campaigns and creatives, actions that show or report on them, and lookup of support responses.
 * The string constants are key names available to implementers. NativeResult gives the integer
 * codes used when a session result is passed to native code.
 */
package com.obvilor.noodlenews;

import android.app.Activity;
import android.content.Intent;

import com.obvilor.noodlenews.promotion.Creative;

public interface INoodleNewsBaseClient
{
    String UUID_KEY = "id";
    String LANGUAGE_CODE_KEY = "language";
    String COUNTRY_CODE_KEY = "country";
    String ADID_KEY = "advertising_id";
    String AD_TRACKING_KEY = "advertising_limit_tracking";
    String SUPPORT_IDENTIFIER = "support_id";
    String CAMPAIGNS_KEY = "campaigns";
    String PUSH_TOKEN_KEY = "push_token";
    String GAME_DETAILS_KEY = "game_details";
    String SUPPORT_RESPONSES = "support_responses";
    /**
     * INSTALLEDGAMES_KEY and GAMELIST_KEY both hold "games", so as string values the two constants
     * are interchangeable.
     */
    String INSTALLEDGAMES_KEY = "games";
    String GAMELIST_KEY = "games";

    /**
     * Each constant carries a fixed int: GOOD is 0, BAD is -1 and NO_SESSION is -2. getValue
     * returns that number, which is the form the forwarding client passes to nativeInitialized.
     */
    public enum NativeResult
    {
        GOOD(0),
        BAD(-1),
        NO_SESSION(-2);

        protected int value;

        private NativeResult(int value)
        {
            this.value = value;
        }

        public int getValue() { return this.value; }
    }

    // init functions
    void setDelegate(INoodleNewsClientDelegate delegate);
    void onNewIntent(Intent intent);
    void startSession(Activity activity, boolean gdpr);

    // inquiry functions
    int availableCampaignCount();
    boolean hasPendingCreative();
    boolean hasPendingCreative(boolean allowViewedPersistent);
    boolean hasPendingCreative(Creative.Type desiredCreativeType);
    boolean hasPendingCreative(Creative.Type desiredCreativeType, boolean allowViewedPersistent);
    boolean hasPushCampaign();

    // active functions
    boolean showPushCampaign();
    void showCreative();
    void showCreative(boolean allowViewedPersistent);
    String getNativeCreative();
    String getNativeCreative(boolean allowViewedPersistent);
    void hitNativeCreative(int creativeId);
    void dismissedNativeCreative(int creativeId);
    void showMoreGames();

    // support functions
    String getSupportIdentifier();
    String getAllSupportResponseIDs();
    int getSupportResponseID();
    String getSupportResponseContent(int supportResponseID);
    void acknowledgeSupportResponse(int supportResponseID);
}
