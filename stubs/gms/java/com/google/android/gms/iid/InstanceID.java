/*
 * Stand-in for Google Play services' InstanceID (play-services-iid is not served here). No server
 * is asked: the instance id is made once per app install and kept in the app's preferences, and a
 * token names that id, the sender and the scope.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class InstanceID {
    private static final String PREFERENCES = "com.google.android.gms.iid";
    private static final String ID_KEY = "instance_id";

    private final String id;

    private InstanceID(String id) {
        this.id = id;
    }

    public static InstanceID getInstance(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String id = preferences.getString(ID_KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(ID_KEY, id).commit();
        }
        return new InstanceID(id);
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) {
        return id + ":" + scope + ":" + authorizedEntity;
    }
}
