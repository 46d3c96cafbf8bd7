/*
 * Native creative that the host app draws itself instead of a dialog. Its JSON "data" object
 * becomes the payload, with the creative id added under "nnid", and it is always ready. The app
 * reports the outcome through showed, which starts a view without a bundle and records a positive
 * or negative result straight away.
 */
package com.obvilor.noodlenews.promotion;

import android.app.Activity;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class NativeCreative extends Creative {
    public static final String TAG = "[NN]NativeCreative";
    public final JSONObject data;
    public final String positiveText;
    public final String negativeText;

    public NativeCreative(final Campaign campaign, final JSONObject data) throws JSONException {
        super(Type.NATIVE, campaign, data);
        this.positiveText = data.getString("positive_text");
        this.negativeText = data.getString("negative_text");
        JSONObject payload;
        try {
            // A missing or non-object "data" gives an empty payload and logs the error; the id is
            // still added.
            payload = data.getJSONObject("data");
        } catch (final JSONException e) {
            payload = new JSONObject();
            Timber.e(e, "Trouble parsing native creative data");
        }
        payload.put("nnid", this.id);
        this.data = payload;
        // Overrides the order set in Creative, so native creatives sort after all the others.
        this.order = Integer.MAX_VALUE;
    }

    /**
     * Merges the payload keys into the base JSON. A payload key with the same name as a base
     * field, such as "nnid", replaces that field.
     */
    public String toString() {
        try {
            final JSONObject jsonObject = new JSONObject(super.toString());
            final Iterator<String> keys = this.data.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                jsonObject.put(key, this.data.get(key));
            }
            return jsonObject.toString();
        } catch (final JSONException e) {
            Timber.e(e.getStackTrace().toString());
            return "{}";
        }

    }

    public void showed(final boolean viewed, final Activity activity) {
        // startShow has to run first so that the result handlers find a tracker to finish.
        this.startShow(activity, null);
        if (viewed) {
            // Goes through the ids, so the creative is looked up through the client just as the
            // dialog results are.
            Creative.doPositiveAction(this.campaign.id, this.id, activity);
        } else {
            Creative.doNegativeAction(this.campaign.id, this.id);
        }
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void show(final Activity activity) {
        // nothing to display here; callbacks are fired from showed()
    }
}
