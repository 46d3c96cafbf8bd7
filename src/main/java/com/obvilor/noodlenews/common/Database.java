/*
 * Persists user, advertising, messaging-token and per-creative view-count data in the app's
 * default SharedPreferences, writing each change synchronously with commit. getUser rebuilds a
 * User from stored values, and saveUser writes back only its uuid, its last view time and, when
 * set, its support identifier; the token goes in through setGCMToken and the game list through
 * saveGameList. Stored game bundle ids are filtered by getInstalledGames against the
 * PackageManager each time they are handed to a User, so uninstalled games drop out while the
 * stored set stays unchanged.
 */
package com.obvilor.noodlenews.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.obvilor.noodlenews.promotion.Creative;

import java.util.LinkedHashSet;
import java.util.Set;

import timber.log.Timber;

/**
 * Database is just a nice wrapper around SharedPreferences
 */
@SuppressWarnings("unchecked")
public class Database {

    public static final String GAMELIST_KEY = "game_bundle_ids";
    public static final String UUID_KEY = "user_uuid";
    public static final String CREATIVE_VIEW_KEY = "last_view_seconds_since_epoch";
    public static final String GCM_TOKEN = "gcm_token";
    public static final String SUPPORT_IDENTIFIER = "support_identifier";

    private Context context;
    private SharedPreferences preferences;

    /**
     * Pairs an advertising id with its limit-tracking flag; first holds the id and second the
     * flag.
     */
    public static class AdInfoData extends Pair<String, Boolean> {

        public AdInfoData(String id, Boolean limitAdTracking) {
            super(id, limitAdTracking);
        }

        public AdInfoData(AdvertisingIdClient.Info info) {
            super(info.getId(), info.isLimitAdTrackingEnabled());
        }

        public String getId() {return first;}
        public boolean isLimitAdTrackingEnabled() {return second;}
    }

    /////////////////////////////////////////////////////////////////////////////
    //
    // Constructor
    //
    /////////////////////////////////////////////////////////////////////////////

    public Database(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /////////////////////////////////////////////////////////////////////////////
    //
    // Local Storage
    //
    /////////////////////////////////////////////////////////////////////////////

    public void setAdvertisingInfo(AdInfoData data) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("advertising_id", data.getId());
        editor.putBoolean("advertising_limit_tracking", data.isLimitAdTrackingEnabled());
        editor.commit();
    }

    /**
     * Called from the registration service after a token is fetched; getUser reads it back into
     * User.gcmToken.
     */
    public void setGCMToken(String token) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(GCM_TOKEN, token);
        editor.commit();
    }

    public AdInfoData getAdvertisingInfo() {
        // Before any setAdvertisingInfo call this yields an empty id and a false flag.
        String id = preferences.getString("advertising_id", "");
        boolean limitTracking = preferences.getBoolean("advertising_limit_tracking", false);
        return new AdInfoData(id, limitTracking);
    }

    /**
     * The full set is stored, but the user's games field receives only the installed subset.
     */
    public void saveGameList(Set<String> gameList, User user) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet(GAMELIST_KEY, gameList);
        editor.commit();
        user.games = this.getInstalledGames(gameList);
    }

    /////////////////////////////////////////////////////////////////////////////
    //
    // View count stuff
    //
    /////////////////////////////////////////////////////////////////////////////

    private String viewCountKey(Creative creative) {
        // Keys are per campaign and creative, e.g. campaign 7 and creative 3 give
        // "creativeViewCount-Campaign:7-Creative:3", so the same creative id under two campaigns
        // is counted separately.
        return "creativeViewCount-Campaign:"+creative.campaign.id+"-Creative:"+creative.id;
    }

    public int getViewCount(Creative creative) {
        String key = viewCountKey(creative);
        return preferences.getInt(key, 0);
    }

    /**
     * Reads the stored count, adds one and writes it back, also updating the creative's viewCount
     * so the in-memory object matches storage; an unseen creative goes from 0 to 1.
     */
    public void incrementViewCount(Creative creative) {
        int currentCount = this.getViewCount(creative);
        int newCount = currentCount + 1;
        String key = viewCountKey(creative);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, newCount);
        editor.commit();
        creative.viewCount = newCount;
    }

    public void eraseViewCount(Creative creative) {
        Timber.d("Erasing views for creative "+creative.id);
        String key = viewCountKey(creative);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, 0); //TODO: Erase this creative's data instead of just setting to 0
        editor.commit();
        creative.viewCount = 0;
    }

    /////////////////////////////////////////////////////////////////////////////
    //
    // User stuff
    //
    /////////////////////////////////////////////////////////////////////////////

    public User getUser() {
        // A user never saved has a null uuid, a last view time of 0, and a null token and support
        // identifier; advertisingInfo is left unset.
        String uuid = preferences.getString(UUID_KEY, null);
        Set<String> gameList = new LinkedHashSet<String>();
        // getStringSet returns the default set when nothing is stored; the returned set is only
        // read here, since getInstalledGames builds a new one.
        gameList = preferences.getStringSet(GAMELIST_KEY, gameList);
        gameList = this.getInstalledGames(gameList);
        User user = new User(uuid, gameList);
        user.lastViewSecondsSinceEpoch = preferences.getLong(CREATIVE_VIEW_KEY, 0);
        user.gcmToken = preferences.getString(GCM_TOKEN, null);
        user.supportIdentifier = preferences.getString(SUPPORT_IDENTIFIER, null);
        return user;
    }

    public void saveUser(User user) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(UUID_KEY, user.uuid);
        editor.putLong(CREATIVE_VIEW_KEY, user.lastViewSecondsSinceEpoch);
        // A null support identifier leaves any previously stored one in place rather than clearing
        // it.
        if (user.supportIdentifier != null) {
            editor.putString(SUPPORT_IDENTIFIER, user.supportIdentifier);
        }
        editor.commit();
    }

    /**
     * Converts a list of bundleIds to a list of installed games
     */
    public Set<String> getInstalledGames(Set<String> saved) {
        Set<String> installed = new LinkedHashSet<String>();
        for (String bundleId : saved) {
            if (this.isAppInstalled(bundleId)){
                installed.add(bundleId);
            }
        }
        return installed;
    }

    /**
     * A package counts as installed when getPackageInfo finds it; NameNotFoundException means it
     * is absent.
     */
    private boolean isAppInstalled(String bundleId) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(bundleId, PackageManager.GET_ACTIVITIES);
            installed =true;
        } catch (PackageManager.NameNotFoundException e) {
            installed =false;
        }
        return installed;
    }
}
