package com.obvilor.noodlenews.promotion;

import com.obvilor.noodlenews.NoodleNewsClient;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A record of one impression of a creative, sent to the client when it finishes or aborts.
 */
public class View {

	public static class InternalKey { private InternalKey() {} }
	/**
	 * Only code in this package can get the key that NoodleNewsClient.internal requires.
	 */
	protected static InternalKey key = new InternalKey();

	/** Possible actions that can be taken by the user in response to a view
	 */
	public enum Action {
		POSITIVE,
		NEGATIVE,
		UNKNOWN
	}

	// The Creative that this View was created from
	public Creative creative;

	// The time that the impression started
	private long impressionStartTime = Calendar.getInstance().getTimeInMillis();

	/**
	 * Stays -1 when the no-argument constructor is used.
	 */
	public int creativeId = -1;
	public int campaignId = -1;
	
	/** The number of milliseconds the user was in front of the creative for.
	 */
	public long impressionMilliseconds = -1;
	/** What the user did in response to the creative
	 */
	public Action action = Action.UNKNOWN;

	public View() {
	}

	public View(Creative c) {
		this();
		creative = c;
		creativeId = creative.id;
		campaignId = creative.campaign.id;
	}

	/** To be called when the view portion of the interaction is complete (i.e. the
	 * user pressed the positive or negative button)
	 */
	public void finish(Action action) {
		// Elapsed wall-clock time, e.g. 1000 at start and 4500 at finish give 3500 ms.
		this.impressionMilliseconds = Calendar.getInstance().getTimeInMillis() - impressionStartTime;
		this.action = action;
		NoodleNewsClient.internal(key).viewCompleted(this);
	}

	public void abort() {
		// An aborted view reports 0 ms and UNKNOWN, whatever time has passed.
		this.impressionMilliseconds = 0;
		this.action = Action.UNKNOWN;
		NoodleNewsClient.internal(key).viewAborted(this);
	}

	public JSONObject getJSON() throws JSONException {
		JSONObject data = new JSONObject();
		data.put("campaign_id", campaignId);
		data.put("creative_id", creativeId);
		// Sent as "positive", "negative" or "unknown".
		data.put("action", action.name().toLowerCase(Locale.ROOT));
		data.put("impression_milliseconds", impressionMilliseconds);
		return data;
	}
}
