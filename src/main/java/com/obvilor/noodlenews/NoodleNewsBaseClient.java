/*
 * Runs a cross-promotion and support-message client for one activity. startSession builds a Volley
 * queue and image loader, then fetches game settings with a GET. That GET's success handler parses
 * the settings and game list and starts a background POST, which sends user identifiers and gets
 * back campaigns, user IDs and support responses. Most creative queries go through getCreative,
 * which filters those campaigns against view throttles kept in the stored user record and game
 * config. Showing or finishing a creative updates that record and the per-creative view counts in
 * the local database, then calls back the optional delegate. A two-minute timer clears the session
 * flag, so a later startSession repeats the server exchange.
 */
package com.obvilor.noodlenews;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.obvilor.noodlenews.common.CacheManager;
import com.obvilor.noodlenews.common.Database;
import com.obvilor.noodlenews.common.GameConfig;
import com.obvilor.noodlenews.common.NoodleImageCache;
import com.obvilor.noodlenews.common.User;
import com.obvilor.noodlenews.promotion.Campaign;
import com.obvilor.noodlenews.promotion.Creative;
import com.obvilor.noodlenews.promotion.ImageCreative;
import com.obvilor.noodlenews.promotion.MoreGamesFragment;
import com.obvilor.noodlenews.promotion.NativeCreative;
import com.obvilor.noodlenews.support.SupportResponse;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Holds the campaigns, pending support responses and user record for the current activity;
 * subclasses hook in through onNewIntentPrivate, sessionResponseParsed and parseSessionError.
 */
public class NoodleNewsBaseClient extends NoodleNewsClient.NoodleNewsClientInternal implements INoodleNewsBaseClient {
  /**
   * Consent flag sent as a "true"/"false" query parameter on every request, and compared with
   * _sessionGDPR to decide whether an open session must be restarted.
   */
  private boolean gdpr;
  protected Activity activity;
  private String platform;
  /**
   * Filled by parseGameDetails from the GET response; secondsBetweenViews throttles getCreative,
   * and childDirected keeps advertising data and the game list out of the session POST.
   */
  private GameConfig gameConfig;
  private Database database;
  /**
   * Stored user record loaded from the database; updateInstalledGames replaces it with a fresh
   * copy, and it is saved again whenever view time or IDs change.
   */
  private User user;
  protected INoodleNewsClientDelegate delegate;
  /**
   * Created on the first startSession; game details, the session POST, acknowledgements and view
   * reports all go through it, so none of them may run before a session has started.
   */
  private RequestQueue _volleyQueue;
  /**
   * Most recent session POST task; startSessionPOST cancels it before launching a replacement.
   */
  private StartSessionPOSTTask postTask = null;

  /**
   * _sessionStarted is cleared by the timeout runnable on the executor thread; _sessionGDPR
   * records the consent value the open session was started with.
   */
  protected boolean _sessionStarted = false;
  protected boolean _sessionGDPR = false;

  // If the app was open by the user pressing a PN, we want to know which campaign
  // We check this before showing creatives
  protected Integer pushedCampaignId = null;

  // List of campaigns that we display creatives for
  protected List<Campaign> campaigns = new LinkedList<>();

  // List of support responses received that we have yet to display
  protected List<SupportResponse> supportResponses = new LinkedList<>();

  // Resets the session flag after 2 minutes, so that a later startSession()
  // talks to the server again
  private static final ScheduledThreadPoolExecutor sessionTimeoutExecutor =
      new ScheduledThreadPoolExecutor(1);
  /**
   * Pending flag reset for the current session; replaced each time startSession goes on to contact
   * the server.
   */
  private ScheduledFuture _sessionTimeout = null;

  /**
   * Loads the stored user before any session exists, so support IDs and throttle checks work at
   * once. The launch intent goes to onNewIntentPrivate, which runs during this constructor, before
   * any subclass field initializers have run.
   */
  public NoodleNewsBaseClient(Activity activity, String platform, boolean gdpr) {
    this.activity = activity;
    this.platform = platform;
    this.gdpr = gdpr;

    this.gameConfig = new GameConfig();
    this.database = new Database(activity);
    this.user = database.getUser();

    this.delegate = null;

    // Let the child class do what it needs
    onNewIntentPrivate(activity.getIntent());
  }

  @Override
  public void startSession(Activity activity, boolean gdpr) {
    // The activity is replaced even on the early return, so later dialogs, fragments and request
    // parameters use the newest one.
    setActivity(activity);
    this.gdpr = gdpr;

    // Session already open?
    if (_sessionStarted && _sessionGDPR == this.gdpr) return;

    // Setup volley queue for server communications, once: later session starts keep using it
    if (_volleyQueue == null) {
      BasicNetwork network = new BasicNetwork(new HurlStack());
      _volleyQueue = new RequestQueue(CacheManager.getVolleyDiskCache(this.activity), network);
      _volleyQueue.start();
    }

    // Image loader, for full-screen creatives
    ImageLoader imageLoader =
        new ImageLoader(_volleyQueue, new NoodleImageCache(activity.getCacheDir().getPath()));
    // Zero delay delivers each image response as soon as it arrives, with no batching.
    imageLoader.setBatchedResponseDelay(0);
    ImageCreative.setImageLoader(imageLoader);

    // Clean out video cache
    CacheManager.cleanVideoCache(activity);

    // Marked started before any request is sent, so repeated calls within the window send nothing
    // more, even if the game-details GET later fails.
    _sessionStarted = true;
    _sessionGDPR = gdpr;

    // Set a schedule to determine when this session should end -- not really ending
    // the session since we're in an arena where that isn't fully possible, but setting "session
    // started"
    // to false (thus causing a new call to startSesion() to re-do the server communications)
    if (_sessionTimeout != null && !_sessionTimeout.isDone()) {
      _sessionTimeout.cancel(true);
    }
    _sessionTimeout =
        sessionTimeoutExecutor.schedule(
            new Runnable() {
              @Override
              public void run() {
                // Runs on the executor thread; after this, the next startSession repeats the
                // server exchange.
                _sessionStarted = false;
              }
            },
            2,
            TimeUnit.MINUTES);

    // Get game-specific details, like preferences for seconds between views
    getGameDetails();
  }

  @Override
  public void onNewIntent(Intent intent) {
    onNewIntentPrivate(intent);
  }

  /** To be implemented by child class if it needs to do something specific */
  protected void onNewIntentPrivate(Intent intent) {}

  @Override
  public void setDelegate(INoodleNewsClientDelegate delegate) {
    this.delegate = delegate;
  }

  @Override
  public int availableCampaignCount() {
    return getAvailableCount(AvailableCountType.CAMPAIGN);
  }

  /**
   * Chooses whether getAvailableCount counts campaigns or individual creatives.
   */
  private enum AvailableCountType {
    CAMPAIGN,
    CREATIVE
  };

  /**
   * For CAMPAIGN, the break after the first qualifying creative counts each campaign at most once;
   * for CREATIVE, each unviewed non-native creative counts. Example: two campaigns with 2 and 0
   * unviewed image creatives give 1 and 2. Readiness and view throttles are ignored here, unlike
   * in getCreative.
   */
  private int getAvailableCount(AvailableCountType type) {
    int count = 0;
    for (Campaign camp : campaigns) {
      for (Creative cr : camp.getAllCreatives()) {
        if (!cr.hasBeenViewed()) {
          if (cr.type != Creative.Type.NATIVE) {
            ++count;
            if (type == AvailableCountType.CAMPAIGN) break;
          }
        }
      }
    }

    return count;
  }

  @Override
  public boolean hasPendingCreative() {
    return hasPendingCreative(null, false);
  }

  @Override
  public boolean hasPendingCreative(Creative.Type type) {
    return getCreative(type, false) != null;
  }

  @Override
  public boolean hasPendingCreative(Creative.Type type, boolean allowViewedPersistent) {
    return getCreative(type, allowViewedPersistent) != null;
  }

  @Override
  public boolean hasPendingCreative(boolean allowViewedPersistent) {
    return getCreative(null, allowViewedPersistent) != null;
  }

  @Override
  public boolean hasPushCampaign() {
    // A null or negative id means there is no pushed campaign.
    return pushedCampaignId != null && pushedCampaignId >= 0;
  }

  @Override
  public boolean showPushCampaign() {
    Creative creativeToShow = null;
    if (pushedCampaignId != null && pushedCampaignId >= 0) {
      Campaign campaign = getCampaignById(pushedCampaignId);
      if (campaign != null) {
        List<Creative> campaignCreatives = campaign.getAllCreatives();
        for (Creative creative : campaignCreatives) {
          // Any creative can be shown, except a native creative
          // or one that was already viewed
          if (creative.type != Creative.Type.NATIVE
              && !creative.hasBeenViewed()
              && creative.isReady()) {
            // Found -- don't keep looking.
            creativeToShow = creative;
            break;
          }
        }

        // If we didn't find a creative, and we should, then
        // keep looking for any creative that just isn't native
        if (creativeToShow == null) {
          // Fallback pass: already-viewed creatives are accepted so that a push still shows
          // something.
          for (Creative creative : campaignCreatives) {
            if (creative.type != Creative.Type.NATIVE && creative.isReady()) {
              // Found -- don't keep looking.
              creativeToShow = creative;
              break;
            }
          }
        }
      }
    }

    if (creativeToShow != null) {
      showCreative(creativeToShow);
      pushedCampaignId = null;
    }

    return (creativeToShow != null);
  }

  @Override
  public void forceShowCreative(Creative.Type type) {
    for (Campaign c : campaigns) {
      List<Creative> creatives = c.getAllCreatives();
      for (Creative cr : creatives) {
        if ((type != null && type == cr.type) || type == Creative.Type.UNKNOWN) {
          if (!cr.hasBeenViewed()
              || (c == campaigns.get(campaigns.size() - 1)
                  && cr == creatives.get(creatives.size() - 1))) {
            showCreative(cr);
            return;
          }
        }
      }
    }
  }

  @Override
  public void showCreative() {
    showCreative(null, false);
  }

  @Override
  public void showCreative(boolean allowViewedPersistent) {
    showCreative(null, allowViewedPersistent);
  }

  @Override
  public void showCreative(Creative creative) {
    // Null is a no-op, so callers can pass getCreative's result straight through.
    if (creative != null) {
      creative.show(activity);
      // The creative has been "viewed" by a user.
      // Record when that happened, so we know
      // not to show _any_ creatives for a while.
      user.updateViewTime();
      database.saveUser(user);

      Timber.d("Callback willShowCreative() to " + delegate);
      if (delegate != null) {
        Timber.d(
            "Callback willShowCreative("
                + creative
                + ","
                + creative.type.equals(Creative.Type.VIDEO)
                + ") to "
                + delegate);
        // The second argument tells the delegate whether this creative is a video.
        delegate.willShowCreative(creative, creative.type.equals(Creative.Type.VIDEO));
      }
    }
  }

  @Override
  public String getNativeCreative() {
    return getNativeCreative(false);
  }

  @Override
  public String getNativeCreative(boolean allowViewedPersistent) {
    Creative creative = getCreative(Creative.Type.NATIVE, allowViewedPersistent);
    if (creative != null) {
      return creative.toString();
    }

    return null;
  }

  @Override
  public void hitNativeCreative(int id) {
    for (Campaign c : campaigns) {
      for (NativeCreative cr : c.nativeCreatives) {
        // This matches on the creative id. Because the break leaves the inner loop only, a matching
        // id in later campaigns is counted as well.
        if (cr.id == id) {
          database.incrementViewCount(cr);
          user.updateViewTime();
          database.saveUser(user);
          cr.showed(true, activity);
          break;
        }
      }
    }
  }

  @Override
  public void dismissedNativeCreative(int id) {
    for (Campaign c : campaigns) {
      for (NativeCreative cr : c.nativeCreatives) {
        if (cr.id == id) {
          database.incrementViewCount(cr);
          user.updateViewTime();
          database.saveUser(user);
          cr.showed(false, activity);
          break;
        }
      }
    }
  }

  /*
   * -- SHOWING MORE GAMES --
   */
  @Override
  public void showMoreGames() {
    // Passes the page address, platform, consent flag and package name to the fragment as string
    // arguments; the delegate is told before the fragment is shown.
    Bundle bundle = new Bundle();

    Uri.Builder builder = new Uri.Builder();
    // The address carries only scheme and authority, with no path or query; the other values
    // travel in the argument bundle.
    builder.scheme("https").encodedAuthority("news.gamestudio.example");

    String urlString = builder.build().toString();
    Timber.d("OPENING MORE GAMES - " + urlString);
    bundle.putString("more_games_url", urlString);
    bundle.putString("platform", platform);
    bundle.putString("gdpr", gdpr ? "true" : "false");
    bundle.putString("bundle_id", activity.getApplicationContext().getPackageName());

    MoreGamesFragment moreGamesFragment = new MoreGamesFragment();
    moreGamesFragment.setArguments(bundle);

    Timber.d("Callback willShowMoreGames() to " + delegate);
    if (delegate != null) delegate.willShowMoreGames();

    moreGamesFragment.show(activity.getFragmentManager(), "noodlenews_more_games");
  }

  @Override
  public void moreGamesDismissed() {
    Timber.d("Callback didDismissMoreGames() to " + delegate);
    if (delegate != null) delegate.didDismissMoreGames();
  }

  /** *************************************************************************** */
  /*    UTILITY                                                                  */
  /** *************************************************************************** */
  public Activity getActivity() {
    return activity;
  }

  /**
   * Called by startSession; later dialogs, fragments and request parameters use whichever activity
   * was set last.
   */
  public void setActivity(Activity other) {
    activity = other;
  }

  @Override
  public String getSupportIdentifier() {
    Timber.d("getSupportIdentifier() -- user " + ((user == null) ? "doesn't exist" : "exists"));
    Timber.d("   returning: " + ((user == null) ? "null" : user.supportIdentifier));
    return (user != null ? user.supportIdentifier : null);
  }

  @Override
  public int getSupportResponseID() {
    if (supportResponses.size() > 0) Timber.d("getSupportResponseID() -- " + supportResponses.get(0).id);
    else Timber.d("getSupportResponseID() -- no responses");

    if (supportResponses.size() > 0) return supportResponses.get(0).id;

    return -1;
  }

  @Override
  public String getAllSupportResponseIDs() {
    Timber.d("getAllSupportResponseIDs() -- " + supportResponses.size() + " responses");

    String r = "";
    for (int i = 0; i < supportResponses.size(); ++i) {
      r += supportResponses.get(i).id;
      if (i < supportResponses.size() - 1) r += ",";
    }

    Timber.d("getAllSupportResponseIDs() -- " + r);
    return r;
  }

  @Override
  public String getSupportResponseContent(int id) {
    for (SupportResponse response : supportResponses) {
      if (response.id == id) {
        // Build up comma-separated list of identifiers
        StringBuilder identifiers = new StringBuilder();
        for (int i = 0; i < response.identifiers.size(); ++i) {
          if (i > 0) identifiers.append(',');
          identifiers.append(response.identifiers.get(i));
        }

        Timber.d("getSupportResponseContent(id=" + id + ") -- " + identifiers.toString());
        return identifiers.toString();
      }
    }

    Timber.d("getSupportResponseContent(id=" + id + ") -- null");
    return null;
  }

  @Override
  public void acknowledgeSupportResponse(int id) {
    for (final SupportResponse response : supportResponses) {
      if (response.id == id) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LayoutInflater inflater = activity.getLayoutInflater();
        View customTitle = inflater.inflate(R.layout.news_support_alert_header, null);
        builder.setCustomTitle(customTitle);
        TextView title = (TextView) customTitle.findViewById(R.id.support_title);
        title.setText("Game Studio Support");
        builder.setNeutralButton(android.R.string.ok, null);
        builder.setMessage(response.message);

        // Anything to do with a UI componant must be on the main thread.
        activity.runOnUiThread(
            new Runnable() {
              @Override
              public void run() {
                builder.show();
              }
            });

        // Acknowledging and removing happen right away, without waiting for the dialog to appear
        // or be closed.
        sendSupportResponseAcknowledgement(response);
        supportResponses.remove(response);

        // Leaving the for-each loop right after the removal keeps its iterator from stepping over
        // the changed list, which could throw ConcurrentModificationException.
        break;
      }
    }
  }

  /** *************************************************************************** */
  /*    SERVER COMMUNICATIONS AND JSON PARSING                                   */
  /** *************************************************************************** */
  protected void getGameDetails() {
    // Build out the URL
    Uri.Builder builder = new Uri.Builder();
    // Needs the queue from startSession. In the success handler, settings are parsed first so
    // childDirected is known before the POST task reads it, and the game list is saved before
    // updateInstalledGames reloads the user.
    builder
        .scheme("https")
        .encodedAuthority("news.gamestudio.example")
        .appendEncodedPath("game/")
        .appendQueryParameter("bundle_id", activity.getPackageName())
        .appendQueryParameter("platform", platform)
        .appendQueryParameter("gdpr", gdpr ? "true" : "false")
        .appendQueryParameter("version", NoodleNewsClient.CLIENT_VERSION);

    String url = builder.build().toString();

    // Let 'em know
    Timber.d("Getting game details (" + url + ")");

    // Send the request
    JsonObjectRequest serverRequest =
        new JsonObjectRequest(
            Request.Method.GET,
            url,
            null,
            new Response.Listener<JSONObject>() {
              @Override
              public void onResponse(JSONObject response) {
                Timber.d("GOT SERVER GAME INFO");
                Timber.d(response.toString());

                try {
                  NoodleNewsBaseClient.this.parseGameDetails(response);
                  NoodleNewsBaseClient.this.parseGameList(response);
                  NoodleNewsBaseClient.this.updateInstalledGames();

                  // An exception from any step is dropped without logging, and the steps after it,
                  // including the session POST, do not run.
                  NoodleNewsBaseClient.this.startSessionPOST();
                } catch (Exception ignore) {
                }
              }
            },
            new Response.ErrorListener() {
              @Override
              public void onErrorResponse(VolleyError error) {
                // Network or HTTP failures after the retry policy gives up go to the subclass
                // hook.
                NoodleNewsBaseClient.this.parseSessionError(error);
              }
            });

    // NewsRetryPolicy sets the timeout and retry behaviour for this request.
    serverRequest.setRetryPolicy(new NoodleNewsClient.NewsRetryPolicy());
    _volleyQueue.add(serverRequest);
  }

  // Use an ASyncTask to perform this.  Getting information like the
  // Google ID takes an undesirably long time to be done on the main thread.
  private class StartSessionPOSTTask extends AsyncTask<Void, Void, Void> {
    /**
     * Tries a fresh advertising ID lookup and stores it. Whether that succeeds or throws, the
     * finally block reads the stored value back, so a failed lookup falls back to the last saved
     * info.
     */
    private Database.AdInfoData getAdvertisingInfo() {
      Database.AdInfoData storedInfo;
      try {
        try {
          Database.AdInfoData adInfo =
              new Database.AdInfoData(AdvertisingIdClient.getAdvertisingIdInfo(activity));
          database.setAdvertisingInfo(adInfo);
        } catch (Exception ignored) {
          Timber.d("Error getting advertising info for client: " + ignored.getMessage());
        }
      } finally {
        storedInfo = database.getAdvertisingInfo();
      }
      return storedInfo;
    }

    @Override
    public Void doInBackground(Void... params) {
      boolean childDirected = gameConfig.childDirected;

      // Build out the URL
      Uri.Builder builder = new Uri.Builder();
      builder
          .scheme("https")
          .encodedAuthority("news.gamestudio.example")
          .appendEncodedPath("session/")
          .appendQueryParameter("bundle_id", activity.getPackageName())
          .appendQueryParameter("platform", platform)
          .appendQueryParameter("gdpr", gdpr ? "true" : "false")
          .appendQueryParameter("version", NoodleNewsClient.CLIENT_VERSION);

      String url = builder.build().toString();

      // Reusable JSON for requests with local details
      Map<String, Object> jsonValues = new HashMap<>(6);
      // Starts with the stored uuid, which parseUserIDs later overwrites with the id the server
      // returns.
      jsonValues.put("id", user.uuid);

      // Do we know the advertising info of this user?
      // Should we know the advertising info of this user?
      if (!gameConfig.childDirected) {
        user.advertisingInfo = this.getAdvertisingInfo();
        // An empty stored ID means neither the ID nor the tracking-limit flag is sent.
        if (!user.advertisingInfo.getId().isEmpty()) {
          jsonValues.put("advertising_id", user.advertisingInfo.getId());
          jsonValues.put("advertising_limit_tracking", user.advertisingInfo.isLimitAdTrackingEnabled());
        }

        // Only present games installed if it's considered okay to do so
        jsonValues.put("games", user.games);
      }

      // Have a push token?
      if (user.gcmToken != null) jsonValues.put("push_token", user.gcmToken);

      // Language
      jsonValues.put("language", Locale.getDefault().getLanguage());

      String country = Locale.getDefault().getCountry();
      // Locale.getCountry returns an empty string, not null, when the locale has no country, so an
      // empty value is sent in that case.
      if (country != null) jsonValues.put("country", country);

      // Send the request
      JSONObject json = new JSONObject(jsonValues);

      Timber.d("Sending START SESSION request (" + url + ")");
      Timber.d(json.toString());
      // The body always carries id and language; the other fields are added only when permitted
      // and present.
      JsonObjectRequest serverRequest =
          new JsonObjectRequest(
              Request.Method.POST,
              url,
              json,
              new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                  Timber.d("GOT SERVER START SESSION RESPONSE");
                  Timber.d(response.toString());
                  try {
                    // Campaigns, user IDs and support responses from this response
                    NoodleNewsBaseClient.this.parseCampaigns(response);
                    NoodleNewsBaseClient.this.parseUserIDs(response);
                    NoodleNewsBaseClient.this.parseSupportResponses(response);
                    NoodleNewsBaseClient.this.updateInstalledGames();
                    NoodleNewsBaseClient.this.sessionResponseParsed(true);
                  } catch (Exception ex) {
                    Timber.d("Error parsing START SESSION response: " + ex.getMessage());
                    // parseCampaigns and parseUserIDs catch their own errors, so a missing or
                    // malformed support_responses array is one way to get here; campaigns parsed
                    // earlier are kept.
                    NoodleNewsBaseClient.this.sessionResponseParsed(false);
                  }
                }
              },
              new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                  Timber.d("START SESSION response error: " + error.getMessage());
                  if (error.networkResponse != null) {
                    Timber.d("START SESSION network response code: " + error.networkResponse.statusCode);
                    Timber.d(
                        "START SESSION network response headers: \n"
                            + error.networkResponse.headers.toString());
                  }
                  // The game-details GET and this POST report errors through the same hook.
                  NoodleNewsBaseClient.this.parseSessionError(error);
                }
              });

      serverRequest.setRetryPolicy(new NoodleNewsClient.NewsRetryPolicy());
      _volleyQueue.add(serverRequest);

      // The task result is not used; all work after this point happens in the Volley listeners.
      return null;
    }
  }
  ;

  protected void startSessionPOST() {
    // Cancelling stops a lookup still in progress; a request the old task already queued is not
    // withdrawn.
    if (postTask != null) postTask.cancel(true);

    postTask = new StartSessionPOSTTask();
    postTask.execute();
  }

  /**
   * Hook for subclasses after the session POST response: true when every parsing step finished,
   * false when one threw.
   */
  protected void sessionResponseParsed(boolean success) {}

  /**
   * Hook for subclasses, called on a network or HTTP error for the game details GET or the
   * session POST.
   */
  protected void parseSessionError(VolleyError error) {}

  private void parseGameDetails(JSONObject json) throws JSONException {
    // Missing keys give 0 seconds and not child-directed, meaning no game-wide throttle and
    // advertising data allowed.
    gameConfig.secondsBetweenViews = json.optInt("seconds_between_views", 0);
    gameConfig.childDirected = json.optBoolean("child_directed", false);
  }

  /**
   * A missing campaigns key throws before the clear, so the previous list survives; an error
   * midway keeps the campaigns parsed so far. Each creative gets its stored view count, so counts
   * from earlier sessions carry over.
   */
  private void parseCampaigns(JSONObject json) {
    try {
      JSONArray json_array = json.getJSONArray("campaigns");

      campaigns.clear();

      for (int i = 0; i < json_array.length(); ++i) {
        JSONObject campaign_json = json_array.getJSONObject(i);
        Campaign c = new Campaign(campaign_json);

        // Figure out the view count of each creative (from previous sessions, not views in the
        // current session!)
        for (Creative cr : c.getAllCreatives()) {
          cr.viewCount = database.getViewCount(cr);
        }

        campaigns.add(c);

        Timber.d("Added campaign to list.");
      }
    } catch (Exception ex) {
      Timber.e("Uh-oh! - " + ex.getMessage());
      ex.printStackTrace();
    }
  }

  /**
   * Saves the names of the games object, not its values. Example: {"x":1,"y":2} saves x and y.
   * Duplicates cannot occur because JSON object names are unique.
   */
  private void parseGameList(JSONObject json) {
    try {
      JSONObject jsonGames = json.getJSONObject("games");
      LinkedHashSet<String> gameList = new LinkedHashSet<>(jsonGames.length());
      for (int i = 0; i < jsonGames.length(); ++i) {
        gameList.add(jsonGames.names().getString(i));
      }

      database.saveGameList(gameList, user);
    } catch (Exception ex) {
      Timber.e("Uh-oh! - " + ex.getMessage());
    }
  }

  /**
   * A missing id throws before anything is saved, so the stored user stays as it was; a missing
   * support_id becomes an empty string.
   */
  private void parseUserIDs(JSONObject json) {
    try {
      user.uuid = json.getString("id");
      user.supportIdentifier = json.optString("support_id", "");

      database.saveUser(user);
    } catch (Exception ex) {
      Timber.e("Uh-oh! - " + ex.getMessage());
    }
  }

  /**
   * Unlike the other parsers, errors reach the session response handler; the list is cleared
   * first, so a failure leaves only the responses parsed before it.
   */
  private void parseSupportResponses(JSONObject json) throws JSONException {
    supportResponses.clear();
    JSONArray json_array = json.getJSONArray("support_responses");
    for (int i = 0; i < json_array.length(); ++i) {
      JSONObject response_json = json_array.getJSONObject(i);

      int response_id = response_json.getInt("id");
      String message = response_json.getString("message");

      JSONArray identifier_array = response_json.getJSONArray("identifiers");
      List<String> identifiers = new LinkedList<>();
      for (int j = 0; j < identifier_array.length(); ++j) {
        identifiers.add(identifier_array.getString(j));
      }

      SupportResponse response = new SupportResponse(response_id, message, identifiers);
      supportResponses.add(response);
    }
  }

  /**
   * Reloads the user record from the database, picking up what parseGameList and parseUserIDs
   * saved, and replacing the in-memory copy used by later requests.
   */
  private void updateInstalledGames() {
    user = database.getUser();

    Set<String> gameList = user.games;
    if (!user.games.equals(gameList)) {
      user.games = gameList;
    }
  }

  /**
   * POSTs the user id and a one-element support_ids array; the listeners ignore both the response
   * and any error, and the response is already gone from the local list.
   */
  private void sendSupportResponseAcknowledgement(SupportResponse response) {
    // Build out the URL
    Uri.Builder builder = new Uri.Builder();
    builder
        .scheme("https")
        .encodedAuthority("news.gamestudio.example")
        .appendEncodedPath("ack_content/")
        .appendQueryParameter("bundle_id", activity.getPackageName())
        .appendQueryParameter("platform", platform)
        .appendQueryParameter("gdpr", gdpr ? "true" : "false")
        .appendQueryParameter("version", NoodleNewsClient.CLIENT_VERSION);

    String url = builder.build().toString();

    // Send the request
    try {
      List<Integer> ids = new LinkedList<Integer>();
      ids.add(response.id);

      JSONObject json = new JSONObject();
      json.put("id", user.uuid);
      json.put("support_ids", new JSONArray(ids));

      JsonObjectRequest serverRequest =
          new JsonObjectRequest(
              Request.Method.POST,
              url,
              json,
              new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                  // Success! // Not necessary to do anything
                }
              },
              new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
              });

      serverRequest.setRetryPolicy(new NoodleNewsClient.NewsRetryPolicy());
      _volleyQueue.add(serverRequest);
    } catch (JSONException ex) {
      throw new RuntimeException("Error creating JSON object to POST for support acknowledgement");
    }
  }

  /**
   * A null result from getCreative makes showCreative(Creative) do nothing.
   */
  private void showCreative(Creative.Type optionalType, boolean allowViewedPersistent) {
    // Find the creative...
    Creative creative = getCreative(optionalType, allowViewedPersistent);

    showCreative(creative);
  }

  /**
   * Visits campaigns in reverse order, and each qualifying non-persistent creative overwrites the
   * choice. So the result is the last qualifying non-persistent creative of the earliest listed
   * campaign that has one. A persistent creative is kept only when no non-persistent one
   * qualifies, and then the first one met wins.
   */
  private Creative getCreative(Creative.Type optionalType, boolean allowViewedPersistent) {
    Timber.d(
        "Checking for creative " + (optionalType != null ? optionalType.name() : ""));
    Creative creativeToShow = null;

    // Has enough time elapse since the last view time?
    boolean userHasLimitedTime =
        user.lastViewSecondsSinceEpoch + gameConfig.secondsBetweenViews
            > System.currentTimeMillis() / 1000L;
    Timber.d("Last creative view timestamp: " + user.lastViewSecondsSinceEpoch);
    Timber.d(
        "     seconds since last view: "
            + ((System.currentTimeMillis() / 1000L) - user.lastViewSecondsSinceEpoch));
    Timber.d("  game seconds between views: " + gameConfig.secondsBetweenViews);

    // Copy campaigns array and reverse it
    List<Campaign> reverseCampaigns = new LinkedList<Campaign>(campaigns);
    Collections.reverse(reverseCampaigns);
    for (Campaign campaign : reverseCampaigns) {
      // Each campaign's own gap is measured from the same last-view time, so either the game's gap
      // or the campaign's can limit it.
      boolean campaignIsLimitedTime =
          userHasLimitedTime
              || user.lastViewSecondsSinceEpoch + campaign.secondsBetweenViews
              > System.currentTimeMillis() / 1000L;
      Timber.d(" campaign seconds btwn views: " + campaign.secondsBetweenViews);

      List<Creative> creatives = new LinkedList<>();

      // All creatives, or only those of the requested type
      if (optionalType == null) {
        // The list from getAllCreatives is used as returned; the typed branches copy into the
        // fresh list.
        creatives = campaign.getAllCreatives();
      } else {
        switch (optionalType) {
          case TEXT:
            creatives.addAll(campaign.textCreatives);
            break;
          case IMAGE:
            creatives.addAll(campaign.imageCreatives);
            break;
          case VIDEO:
            creatives.addAll(campaign.videoCreatives);
            break;
          case NATIVE:
            creatives.addAll(campaign.nativeCreatives);
            break;
          // Any other type, such as UNKNOWN, falls back to all creatives.
          default:
            creatives = campaign.getAllCreatives();
            break;
        }
      }

      Timber.d("Sifting through creatives " + creatives);

      for (Creative cr : creatives) {
        // Native creatives are only considered when explicitly requested
        if (optionalType == Creative.Type.NATIVE || cr.type != Creative.Type.NATIVE) {
          Timber.d(
              "Creative "
                  + cr.id
                  + " ready? "
                  + ((cr.isReady()) ? "YES" : "NO")
                  + " / viewed? "
                  + ((cr.hasBeenViewed()) ? "YES" : "NO"));

          // Only non time-limited or persistent creatives can be served if we are time-limited
          if (!campaignIsLimitedTime || cr.isPersistent()) {
            // Only catch those that are ready
            if (cr.isReady()) {
              // Viewed creatives qualify only when the caller allows it and the creative is
              // persistent.
              if ((!cr.hasBeenViewed()) || (allowViewedPersistent && cr.isPersistent())) {
                // Once one is found, a persistent creative doesn't replace it
                if (!(creativeToShow != null && cr.isPersistent())) {
                  creativeToShow = cr;
                }
              }
            }
          }
        }
      }
    }

    // No creative to be found!  Log as such.
    if (creativeToShow == null) {
      // Logging only: says why nothing was found.
      if (reverseCampaigns.size() == 0)
        Timber.d("GetCreative returning null -- NO CAMPAIGNS AVAILABLE");
      else if (allowViewedPersistent)
        Timber.d("GetCreative returning null -- NO UNVIEWED OR PERSISTENT CREATIVES AVAILABLE");
      else
        Timber.d(
            "GetCreative returning null -- NO UNVIEWED CREATIVES and/or MINIMUM TIME BETWEEN VIEWS HAS NOT ELAPSED");
    }
    return creativeToShow;
  }

  @Override
  public void resetCreativeViews() {
    Timber.d("Resetting views...");
    for (Campaign c : campaigns) {
      for (Creative cr : c.getAllCreatives()) {
        Timber.d("Creative " + cr.id + " was viewed " + cr.viewCount + " times");
        database.eraseViewCount(cr);
      }
    }

    user.lastViewSecondsSinceEpoch = 0;
    database.saveUser(user);
  }

  @Override
  public String getVideoCacheDirectoryPath() {
    // Returns null when CacheManager gives no directory URI.
    Uri uri = CacheManager.getVideoCacheDirectoryUri(activity);
    return (uri != null ? uri.getPath() : null);
  }

  @Override
  public Campaign getCampaignById(int id) {
    for(Campaign c: campaigns) {
      if(c.id == id) return c;
    }

    return null;
  }

  /** *************************************************************************** */
  /*    VIEW CALLBACKS                                                           */
  /** *************************************************************************** */
  @Override
  public void viewCompleted(com.obvilor.noodlenews.promotion.View view) {
    // Notify the server that we just viewed / dismissed this...

    // Build out the URL
    Uri.Builder builder = new Uri.Builder();
    // Reports the finished view, adding the user id to the view's own JSON. The finally block runs
    // even when building the body throws, so the delegate is told and the view count rises before
    // the exception propagates.
    builder
        .scheme("https")
        .encodedAuthority("news.gamestudio.example")
        .appendEncodedPath("campaign_view/")
        .appendQueryParameter("bundle_id", activity.getPackageName())
        .appendQueryParameter("platform", platform)
        .appendQueryParameter("gdpr", gdpr ? "true" : "false")
        .appendQueryParameter("version", NoodleNewsClient.CLIENT_VERSION);

    String url = builder.build().toString();

    // Send the request
    try {
      JSONObject json = view.getJSON();
      json.put("id", user.uuid);

      JsonObjectRequest serverRequest =
          new JsonObjectRequest(
              Request.Method.POST,
              url,
              json,
              new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                  // Success! // Not necessary to do anything
                }
              },
              new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
              });

      serverRequest.setRetryPolicy(new NoodleNewsClient.NewsRetryPolicy());
      _volleyQueue.add(serverRequest);
    } catch (JSONException ex) {
      throw new RuntimeException("Error creating JSON object to POST for completed view");
    } finally {
      Timber.d(
          "Callback didDismissCreative("
              + view.creative
              + ","
              + view.action.equals(com.obvilor.noodlenews.promotion.View.Action.POSITIVE)
              + ") to "
              + delegate);
      // A POSITIVE action is reported as true, any other action as false.
      if (delegate != null)
        delegate.didDismissCreative(
            view.creative,
            view.action.equals(com.obvilor.noodlenews.promotion.View.Action.POSITIVE));

      // The view should be added to the creative's view count in the database
      // for loading on the next app launch.
      // We do _not_ inc the view count for aborted views!
      database.incrementViewCount(view.creative);
    }
  }

  @Override
  public void viewAborted(com.obvilor.noodlenews.promotion.View view) {
    Timber.d(
        "Callback didDismissCreative("
            + view.creative
            + ","
            + view.action.equals(com.obvilor.noodlenews.promotion.View.Action.POSITIVE)
            + ") to "
            + delegate);
    if (delegate != null)
      delegate.didDismissCreative(
          view.creative,
          view.action.equals(com.obvilor.noodlenews.promotion.View.Action.POSITIVE));
  }
}
