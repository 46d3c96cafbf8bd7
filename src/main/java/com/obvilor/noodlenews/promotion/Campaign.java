/*
 * Builds a campaign from server JSON. The constructor reads the id and view spacing, then turns
 * each entry of "creatives" into a text, image or video creative according to its type string, and
 * each entry of "natives" into a native creative. Each creative goes into a per-type list and
 * keeps a reference back to this campaign. Lookups merge those lists into one list sorted by each
 * creative's order.
 */
package com.obvilor.noodlenews.promotion;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Campaign {
    public final int id;
    /**
     * Read from "seconds_between_views"; this class only stores it.
     */
    public final int secondsBetweenViews;
    public List<TextCreative> textCreatives;
    public List<ImageCreative> imageCreatives;
    public List<VideoCreative> videoCreatives;
    public List<NativeCreative> nativeCreatives;

    public Campaign(final JSONObject data) throws JSONException {
        this.id = data.getInt("id");
        this.textCreatives = new LinkedList<>();
        this.imageCreatives = new LinkedList<>();
        this.videoCreatives = new LinkedList<>();
        this.nativeCreatives = new LinkedList<>();
        this.secondsBetweenViews = data.getInt("seconds_between_views");
        {
            final JSONArray creativesArray = data.getJSONArray("creatives");
            for (int i = 0; i < creativesArray.length(); ++i) {
                final JSONObject creativeData = creativesArray.getJSONObject(i);
                // A type string that matches no known key gives UNKNOWN. The switch has no case
                // for UNKNOWN or NATIVE, so such an entry leaves creative null and is dropped.
                final Creative.Type type = Creative.Type.fromString(creativeData.getString("type"));
                Creative creative = null;
                switch (type) {
                    case TEXT:
                        creative = new TextCreative(this, creativeData);
                        this.textCreatives.add((TextCreative) creative);
                        break;
                    case IMAGE:
                        creative = new ImageCreative(this, creativeData);
                        this.imageCreatives.add((ImageCreative) creative);
                        break;
                    case VIDEO:
                        creative = new VideoCreative(this, creativeData);
                        this.videoCreatives.add((VideoCreative) creative);
                        break;
                }
                // The order is the entry's position in the JSON array, so dropped entries leave
                // gaps: types text, unknown, image give orders 0 and 2.
                if (creative != null) creative.order = i;
            }
        }
        {
            final JSONArray creativesArray = data.getJSONArray("natives");
            for (int i = 0; i < creativesArray.length(); ++i) {
                final JSONObject creativeData = creativesArray.getJSONObject(i);
                // Each native creative sets its own order to Integer.MAX_VALUE, so it sorts after
                // every creative that took its order from the array position.
                this.nativeCreatives.add(new NativeCreative(this, creativeData));
            }
        }
    }

    /**
     * Returns a new list, so callers may change it without touching the per-type lists.
     * Collections.sort uses compareTo, so the list is in ascending order.
     */
    public List<Creative> getAllCreatives() {
        List<Creative> creatives = new LinkedList<>();
        creatives.addAll(this.textCreatives);
        creatives.addAll(this.imageCreatives);
        creatives.addAll(this.videoCreatives);
        creatives.addAll(this.nativeCreatives);
        Collections.sort(creatives);
        return creatives;
    }

    /**
     * Linear search by id over the merged list. Returns the first match, or null when no creative
     * has that id.
     */
    public Creative getCreativeById(final int id) {
        List<Creative> creatives = this.getAllCreatives();
        creatives.addAll(this.nativeCreatives);
        for (final Creative creative : creatives) {
            if (creative.id == id) {
                return creative;
            }
        }
        return null;
    }

    public String toString() {
        return new StringBuilder()
                .append("Campaign {\n")
                .append("\ttextCreatives:").append(this.textCreatives)
                .append("\n\timageCreatives:").append(this.imageCreatives)
                .append("\n\tvideoCreatives:").append(this.videoCreatives)
                .append("\n}")
                .toString();
    }
}
