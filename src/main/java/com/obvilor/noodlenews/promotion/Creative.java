/*
 * Base type for a campaign's promotional creatives and the dialog fragments that show them. The
 * constructor parses the fields every creative shares. A subclass's show calls startShow, which
 * copies the ids and button texts into the fragment's argument bundle and creates a View tracker
 * for this showing. The fragment keeps only the campaign and creative ids. Its button and cancel
 * handlers use those ids to find the creative again through the client, then call the static
 * positive, negative or abort handlers, which finish or abort the tracker and clear it.
 */
package com.obvilor.noodlenews.promotion;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageButton;

import com.obvilor.noodlenews.NoodleNewsClient;
import com.obvilor.noodlenews.R;

import java.util.EnumSet;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public abstract class Creative implements Comparable<Creative> {
    public static final String TAG = "[NN]Creative";
    /**
     * The private InternalKey constructor means only Creative's own code can create one.
     * Subclasses reach the client's internal API through this shared instance.
     */
    protected static InternalKey key = new InternalKey();
    public final Campaign campaign;
    public final int id;
    public final Type type;
    public final String positiveText;
    /**
     * Starts at 0; hasBeenViewed turns true only once this rises above 0.
     */
    public int viewCount;
    public String positiveAction;
    public String negativeText;
    /**
     * Sort position used by compareTo. It stays 0 unless the campaign or a subclass sets it.
     */
    public int order;
    private final boolean branded;
    private final boolean persistent;
    /**
     * Tracker for the showing in progress. startShow creates it, and each finish or abort handler
     * sets it back to null.
     */
    private View view;

    public static class InternalKey { private InternalKey() {} }

    public Creative(final Creative.Type type, final Campaign campaign, final JSONObject data) throws  JSONException {
        this.type = type;
        this.campaign = campaign;
        this.id = data.getInt("id");
        this.branded = data.getBoolean("branded");
        this.persistent = data.getBoolean("persistent");
        this.positiveAction = data.getString("positive_action");
        // The text "null" becomes a real null, so doPositiveAction skips sending an intent.
        if (this.positiveAction.equals("null")) {
            this.positiveAction = null;
        }
        this.positiveText = data.getString("positive_text");
        this.negativeText = data.getString("negative_text");
        // A null negative text makes VisualCreativeFragment hide the negative button.
        if (this.negativeText.equals("null")) {
            this.negativeText = null;
        }
        this.viewCount = 0;
    }

    /**
     * Writes the fields as a JSON string, with the id under "nnid" and the type as its key string.
     * On JSONException it logs and returns "{}".
     */
    public String toString() {
        try {
            return new JSONObject()
                    .put("nnid", this.id)
                    .put("type", this.type.toString())
                    .put("positive_text", this.positiveText)
                    .put("negative_text", this.negativeText)
                    .put("positive_action", this.positiveAction)
                    .put("is_branded", this.branded)
                    .put("is_persistent", this.persistent)
                    .put("view_count", this.viewCount)
                    .put("order", this.order)
                    .toString();
        } catch (final JSONException e) {
            Timber.e(e.getStackTrace().toString());
            return "{}";
        }

    }

    /**
     * Each constant carries the type string used in campaign JSON, and toString returns that key,
     * so Type.IMAGE prints as "image_creative".
     */
    public enum Type {
        TEXT("textalert_creative"),
        IMAGE("image_creative"),
        VIDEO("video_creative"),
        NATIVE("native_creative"),
        UNKNOWN("unknown_creative");

        private String key;
        Type(final String key) {
            this.key = key;
        }

        @Override
        public String toString() {
            return key;
        }

        /**
         * Checks every constant's key in turn. A string that matches none of them, or a null
         * string, gives UNKNOWN.
         */
        public static Type fromString(final String str) {
            for (final Type type : EnumSet.allOf(Type.class)) {
                if (type.key.equals(str)) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    public boolean hasBeenViewed() {
        return this.viewCount > 0;
    }

    public boolean isPersistent() {
        return this.persistent;
    }

    /**
     * ImageCreative reports ready once its bitmap has loaded; NativeCreative always reports ready.
     */
    public abstract boolean isReady();

    public abstract void show(final Activity activity);

    /**
     * The bundle keys written here are the ones CreativeFragment reads back. b may be null, as
     * from NativeCreative.showed, which has no fragment. The tracker is created either way and
     * replaces any earlier one.
     */
    protected void startShow(final Activity activity, final Bundle b) {
        if (b != null) {
            b.putInt("creative_id", this.id);
            b.putInt("campaign_id", this.campaign.id);
            b.putBoolean("branded", this.branded);
            b.putString("positive_text", this.positiveText);
            b.putString("negative_text", this.negativeText);
        }
        this.view = new View(this);
    }

    /**
     * Looks the creative up again by id through the client. If the campaign is not found, the
     * NullPointerException is caught, so the call does nothing. A creative that is not found
     * reaches the overload as null and is ignored there.
     */
    protected static void doPositiveAction(final int campaignId, final int creativeId, final Activity activity) {
        try {
            doPositiveAction(NoodleNewsClient.internal(key).getCampaignById(campaignId).getCreativeById(creativeId), activity);
        } catch (final NullPointerException ignored) {}
    }

    /**
     * The ACTION_VIEW intent is sent before the view is finished and cleared, so the positive
     * result is recorded even when there is no action URL or no app that opens it.
     */
    protected static void doPositiveAction(final Creative creative, final Activity activity) {
        if (creative == null) return;
        if (creative.positiveAction != null) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(creative.positiveAction));
            try {
                // A null activity, as getActivity gives for a detached fragment, is swallowed here
                // as well, so the view still gets finished.
                activity.startActivity(intent);
            } catch (final NullPointerException | ActivityNotFoundException ignored) {}
        }
        // Needs a tracker set by startShow. Calling again after it was cleared throws a
        // NullPointerException, which the id-based overload catches.
        creative.view.finish(View.Action.POSITIVE);
        creative.view = null;
    }

    /**
     * Same id lookup and NullPointerException handling as the positive overload.
     */
    protected static void doNegativeAction(final int campaignId, final int creativeId) {
        try {
            doNegativeAction(NoodleNewsClient.internal(key).getCampaignById(campaignId).getCreativeById(creativeId));
        } catch (final NullPointerException ignored) {}
    }

    protected static void doNegativeAction(final Creative creative) {
        if (creative == null) return;
        creative.view.finish(View.Action.NEGATIVE);
        creative.view = null;
    }

    protected static void doAbortView(final int campaignId, final int creativeId) {
        try {
            doAbortView(NoodleNewsClient.internal(key).getCampaignById(campaignId).getCreativeById(creativeId));
        } catch (final NullPointerException ignored) {}
    }

    /**
     * Aborting records neither a positive nor a negative result, and clears the tracker in the
     * same way.
     */
    protected static void doAbortView(final Creative creative) {
        if (creative == null) return;
        creative.view.abort();
        creative.view = null;
    }

    @Override
    public int compareTo(final Creative other) {
        // Ascending by order. A native creative at Integer.MAX_VALUE sorts after any creative with
        // a non-negative order: for example, 2 minus MAX_VALUE is negative.
        return this.order - other.order;
    }

    /**
     * Holds ids and texts rather than the creative itself, so the dialog can be rebuilt from a
     * saved bundle and look the creative up again. An id of -1 means it has not been set yet.
     */
    public static class CreativeFragment extends DialogFragment {
        int campaignId = -1;
        int creativeId = -1;
        String positiveText;
        String negativeText;
        boolean branded;

        protected void parseBundle(final Bundle b) {
            this.campaignId = b.getInt("campaign_id");
            this.creativeId = b.getInt("creative_id");
            this.branded = b.getBoolean("branded");
            this.positiveText = b.getString("positive_text");
            this.negativeText = b.getString("negative_text");
        }

        protected void positiveClicked() {
            Creative.doPositiveAction(this.campaignId, this.creativeId, this.getActivity());
            // Dismiss, unlike cancel, does not trigger onCancel, so no negative result is recorded
            // on top of the positive one.
            this.getDialog().dismiss();
        }

        protected void abortView() {
            // Also closes with dismiss, so aborting does not reach onCancel.
            this.getDialog().dismiss();
            Creative.doAbortView(this.campaignId, this.creativeId);
        }

        @Override
        public void setArguments(final Bundle args) {
            // Fields are filled as soon as the arguments arrive, so view code can read them
            // without calling parseBundle first.
            this.creativeId = args.getInt("creative_id");
            this.campaignId = args.getInt("campaign_id");
            this.branded = args.getBoolean("branded");
            this.positiveText = args.getString("positive_text");
            this.negativeText = args.getString("negative_text");
            super.setArguments(args);
        }

        @Override
        public void onSaveInstanceState(final Bundle outState) {
            // Writes the same keys parseBundle reads, so a subclass can restore from
            // savedInstanceState after the fragment is recreated.
            outState.putInt("creative_id", this.creativeId);
            outState.putInt("campaign_id", this.campaignId);
            outState.putBoolean("branded", this.branded);
            outState.putString("positive_text", this.positiveText);
            outState.putString("negative_text", this.negativeText);
            super.onSaveInstanceState(outState);
        }

        @Override
        public void onCancel(final DialogInterface dialogInterface) {
            super.onCancel(dialogInterface);
            // Every cancel counts as a negative result: the back key, the close button and the
            // negative button all end here.
            Creative.doNegativeAction(this.campaignId, this.creativeId);
        }

        @Override
        public void onCreate(final Bundle icicle) {
            super.onCreate(icicle);
            // Frameless dialog using the library's dialog theme.
            this.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.NoodleNewsDialog);
        }
    }

    /**
     * Builds the shared visual layout, which holds both an image slot and a video slot.
     */
    public static class VisualCreativeFragment extends CreativeFragment {
        int selectedVisualId = -1;
        public android.view.View setupDialog(final LayoutInflater inflater, final int visualId) {
            final android.view.View view = inflater.inflate(R.layout.news_visual_layout, null);
            {
                this.selectedVisualId = visualId;
                // Hides the slot that was not chosen. Any id other than news_image hides the image
                // and keeps news_video.
                view.findViewById(this.selectedVisualId == R.id.news_image ? R.id.news_video : R.id.news_image).setVisibility(android.view.View.GONE);
            }
            {
                final ImageButton closeButton = (ImageButton) view.findViewById(R.id.close_button);
                closeButton.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(final android.view.View v) {
                        // Uses cancel rather than dismiss so that onCancel records a negative
                        // result.
                        VisualCreativeFragment.this.getDialog().cancel();
                    }
                });
            }
            {
                final Button positiveButton = (Button) view.findViewById(R.id.positive_button);
                // A null text removes the button completely; GONE also frees its layout space.
                if (this.positiveText == null) {
                    positiveButton.setEnabled(false);
                    positiveButton.setVisibility(android.view.View.GONE);
                } else {
                    positiveButton.setText(this.positiveText);
                    positiveButton.setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(final android.view.View v) {
                            VisualCreativeFragment.this.positiveClicked();
                        }
                    });
                }
            }
            {
                final Button negativeButton = (Button) view.findViewById(R.id.negative_button);
                if (this.negativeText == null) {
                    negativeButton.setEnabled(false);
                    negativeButton.setVisibility(android.view.View.GONE);
                } else {
                    negativeButton.setText(this.negativeText);
                    negativeButton.setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(final android.view.View v) {
                            // The negative button cancels as well, so it takes the same path as
                            // the close button.
                            VisualCreativeFragment.this.getDialog().cancel();
                        }
                    });
                }
            }
            return view;
        }

        /**
         * Branded creatives lose the close button and keep the top and bottom bars; unbranded ones
         * are the reverse. Pass it the view returned by setupDialog.
         */
        public void applyBranding(final android.view.View view) {
            if (this.branded) {
                view.findViewById(R.id.close_button).setVisibility(android.view.View.GONE);
            } else {
                view.findViewById(R.id.branded_top_bar).setVisibility(android.view.View.GONE);
                view.findViewById(R.id.branded_bottom_bar).setVisibility(android.view.View.GONE);
            }
        }
    }
}
