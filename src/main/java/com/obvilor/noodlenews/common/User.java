/*
 * Holds one user's identity, installed games, messaging token and last creative view time, as
 * loaded and saved by Database.
 */
package com.obvilor.noodlenews.common;

import java.util.Set;

public class User {
    public String uuid;
    public Database.AdInfoData advertisingInfo;
    public long lastViewSecondsSinceEpoch = 0;
    public Set<String> games;
    public String gcmToken;
    public String supportIdentifier;

    public User(String uuid, Set<String> games) {
        this.uuid = uuid;
        this.games = games;
        this.gcmToken = null;
    }

    public void updateViewTime() {
        // Stored in whole seconds, dropping the milliseconds.
        this.lastViewSecondsSinceEpoch = System.currentTimeMillis() / 1000L;
    }
}
