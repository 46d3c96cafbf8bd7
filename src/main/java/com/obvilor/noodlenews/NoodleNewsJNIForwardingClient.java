/*
 * Connects client events to native code. The constructor installs a wrapper delegate that calls
 * the matching native callback and then the game's sub-delegate. Session results reach native code
 * through nativeInitialized as a NativeResult value.
 */
package com.obvilor.noodlenews;

import android.app.Activity;

import com.android.volley.VolleyError;
import com.obvilor.noodlenews.promotion.Creative;

import timber.log.Timber;

public class NoodleNewsJNIForwardingClient extends NoodleNewsBaseClient implements INoodleNewsJNIForwardingClient
{
    /**
     * For each of the four events, native code is called first and the sub-delegate second. With a
     * null sub-delegate, only native code is told.
     */
    private class NativeNoodleNewsClientDelegate implements INoodleNewsClientDelegate
    {
        private INoodleNewsClientDelegate subDelegate;
        public void setSubDelegate(INoodleNewsClientDelegate subDelegate) { this.subDelegate = subDelegate; }

        public void willShowCreative(Creative creative, boolean isVerticalShow)
        {
            NoodleNewsClient.nativeWillShowCreative(isVerticalShow);

            if (this.subDelegate != null)
            {
                this.subDelegate.willShowCreative(creative, isVerticalShow);
            }
        }

        public void didDismissCreative(Creative creative, boolean isVerticalShow)
        {
            NoodleNewsClient.nativeDidDismissCreative(isVerticalShow);

            if (this.subDelegate != null)
            {
                this.subDelegate.didDismissCreative(creative, isVerticalShow);
            }
        }

        public void willShowMoreGames()
        {
            NoodleNewsClient.nativeWillShowMoreGames();

            if (this.subDelegate != null)
            {
                this.subDelegate.willShowMoreGames();
            }
        }

        public void didDismissMoreGames()
        {
            NoodleNewsClient.nativeDidDismissMoreGames();

            if (this.subDelegate != null)
            {
                this.subDelegate.didDismissMoreGames();
            }
        }
    }

    public NoodleNewsJNIForwardingClient(Activity activity, String applicationId, boolean gdpr)
    {
        super(activity, applicationId, gdpr);
        this.delegate = new NativeNoodleNewsClientDelegate();
    }

    @Override
    public void setDelegate(INoodleNewsClientDelegate delegate)
    {
        // Only the wrapper's sub-delegate is replaced, and passing null clears it. If the current
        // delegate is not exactly the wrapper class, the call does nothing.
        if(this.delegate != null && this.delegate.getClass() == NativeNoodleNewsClientDelegate.class)
        {
            ((NativeNoodleNewsClientDelegate)this.delegate).setSubDelegate(delegate);
        }
    }

    @Override
    protected void sessionResponseParsed(boolean success)
    {
        // An unsuccessful parse sends NO_SESSION, so success=false passes -2 and success=true
        // passes 0. BAD (-1) is never sent from here.
        NativeResult nativeResponse = success ? NativeResult.GOOD : NativeResult.NO_SESSION;

        Timber.d("Setting native initialized, with native result " + (nativeResponse == NativeResult.GOOD ? "GOOD" : "NO_SESSION"));
        NoodleNewsClient.nativeInitialized(nativeResponse.getValue());
    }

    @Override
    protected void parseSessionError(VolleyError error)
    {
        // A network error also sends NO_SESSION (-2), the same value as an unsuccessful parse, so
        // native code cannot tell the two cases apart.
        Timber.d("FAILED SESSION START " + error.getMessage());

        Timber.d("Session Parse error, setting native initialized BAD");
        NoodleNewsClient.nativeInitialized(NativeResult.NO_SESSION.getValue());
    }
}
