/*
 * Stand-in for the game's native code (not rebuilt): a Robolectric shadow of the five native
 * callbacks that NoodleNewsClient calls, recording each call in order, as "name(argument)".
 * Registered in src/test/resources/robolectric.properties.
 */
package com.obvilor.noodlenews.stubs;

import com.obvilor.noodlenews.NoodleNewsClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NoodleNewsClient.class)
public class ShadowNoodleNewsClient {
    /** Every call heard, in order; a game's delegate in a test may add its own lines. */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected static void nativeInitialized(int nativeResponseID) {
        calls.add("nativeInitialized(" + nativeResponseID + ")");
    }

    @Implementation
    protected static void nativeWillShowCreative(boolean isVisual) {
        calls.add("nativeWillShowCreative(" + isVisual + ")");
    }

    @Implementation
    protected static void nativeDidDismissCreative(boolean isVisual) {
        calls.add("nativeDidDismissCreative(" + isVisual + ")");
    }

    @Implementation
    protected static void nativeWillShowMoreGames() {
        calls.add("nativeWillShowMoreGames()");
    }

    @Implementation
    protected static void nativeDidDismissMoreGames() {
        calls.add("nativeDidDismissMoreGames()");
    }
}
