package com.obvilor.noodlenews.promotion;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import com.obvilor.noodlenews.NoodleNewsClient;
import com.obvilor.noodlenews.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * A creative that plays a cached video file; it is only ready once a local file path is known.
 */
public class VideoCreative extends Creative {

  public static final String TAG = "[NN]VideoCreative";

  /**
   * Shared by all instances; looked up once, and retried while it stays null.
   */
  private static String _videoCacheDir = null;

  public final String videoUrl;

  private String videoPath = null;

  public VideoCreative(Campaign c, JSONObject data) throws JSONException {
    super(Type.VIDEO, c, data);

    if (_videoCacheDir == null) {
      _videoCacheDir = NoodleNewsClient.internal(key).getVideoCacheDirectoryPath();
    }

    videoUrl = data.getString("video_url");

    // If we don't have a video cache directory, we give up
    if (_videoCacheDir==null) {
      Timber.d("The video cache directory could not be found -- video creative will never be downloaded!");
      return;
    }

    // Check for a cached version of the video
    boolean isCached = false;
    File vidcache = new File(_videoCacheDir);
    // listFiles returns null if the directory does not exist or cannot be read, and the loop would
    // then throw.
    File[] cachedFiles = vidcache.listFiles();
    for(File file : cachedFiles) {
      // A file is this video's cache when its name is "nnvid_" plus this URL's hash, then "_" and
      // the expiry.
      if(file.getName().startsWith(getFileNamePrefix() + "_")) {
        isCached = true;
        break;
      }
    }

    // Only download the video if it isn't cached yet; otherwise just update the expiry date of the cached file
    if (isCached) new VideoExpiryDateUpdateTask().execute();
    else new VideoCachingTask().execute();
  }

  private String getFileNamePrefix() {
    Log.d(TAG, "url "+videoUrl+"\n prefix: nnvid_"+videoUrl.hashCode());
    // Two URLs with the same hashCode share a prefix and so would share a cache file.
    return "nnvid_"+videoUrl.hashCode();
  }

  private String getFileName(Date expires) {
    // Example: prefix "nnvid_123" and an expiry of 1700000000000 ms give
    // "nnvid_123_1700000000000".
    return getFileNamePrefix()+"_"+expires.getTime();
  }

  @Override
  public boolean isReady() {
    // An empty path is how downloadFile reports failure, so it counts as not ready.
    return videoPath != null && videoPath.length() > 0;
  }

  /**
   * Returns the expiry date from the response header of the given URL connection.
   * If there is no expiry information in the headers, null is returned.
   */
  private Date getExpiryDate(HttpURLConnection conn) {
    Date expires = null;
    Map<String, List<String>> headers = conn.getHeaderFields();
    // The header key check is case-sensitive, so an "expires" header in other case is not found
    // here.
    if (headers.containsKey("Expires")) {
      String time = conn.getHeaderField("Expires");
      // Parses RFC 1123 style dates, whose day and month names are English in any locale.
      SimpleDateFormat parser = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
      try {
        expires = parser.parse(time);
      } catch (ParseException e) {
        Log.e(TAG, "Error parsing expiry date string (" + time + ") - video is considered expired as of now");
        // An unparsable date makes the file expire now rather than dropping expiry altogether.
        expires = new Date();
      }
    }
    return expires;
  }

  /**
   * Tries to download the file at the video URL into the video cache directory.
   * Returns the local path, or an empty string on failure.
   */
  private String downloadFile() {
    String filePath = "";
    try {
      URL url = new URL(videoUrl);
      //create the new connection
      HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
      //set up some things on the connection
      urlConnection.setRequestMethod("GET");
      //and connect!
      urlConnection.connect();

      // Get expiry date, defaulting to one month from now
      Date expires = getExpiryDate(urlConnection);
      if (expires == null) {
         Calendar expcal = Calendar.getInstance();
         expcal.setTime(new Date());
         // One calendar month from now, e.g. the 15th of one month to the 15th of the next.
         expcal.add(Calendar.MONTH, 1);
         expires = expcal.getTime();
      }

      //create a new file
      File cacheDir = new File(_videoCacheDir);
      // The expiry time is part of the file name, so renaming the file is how its expiry is
      // changed.
      File file = new File(cacheDir + File.separator + getFileName(expires));

      //Streams used for saving the URL to the file and for reading the data from the internet
      try (FileOutputStream fileOutput = new FileOutputStream(file);
           InputStream inputStream = urlConnection.getInputStream()) {
        //create a buffer
        byte[] buffer = new byte[1024];
        int bufferLength = 0;

        //so long as there's data to download, read it and write it to file
        while ((bufferLength = inputStream.read(buffer)) > 0) {
          fileOutput.write(buffer, 0, bufferLength);
        }
      } catch (IOException e) {
        // An empty or partial file would be taken for the cached video, so it is removed.
        file.delete();
        throw e;
      } finally {
        //disconnect from the network
        urlConnection.disconnect();
      }
      //done -- so set the path for the video.
      filePath = file.getAbsolutePath();
    } catch (IOException e) {
      // Any failure leaves filePath empty, so the creative never becomes ready.
      Log.e(TAG, "Error downloading video file, it will not be available for use." + e.toString());
    }

    return filePath;
  }

  @Override
  public void show(Activity activity) {

    Bundle data = new Bundle();
    startShow(activity, data);

    // videoPath may still be null here if no download or lookup has finished.
    data.putString("video_path", videoPath);

    VideoFragment alert = new VideoFragment();
    alert.setArguments(data);
    alert.show(activity.getFragmentManager(), "noodlenews_video");
  }

  public static class VideoFragment extends VisualCreativeFragment {
    String path;

    static final int CLOSEBUTTON_MARGIN = 20;

    @Override
    protected void parseBundle(Bundle data) {
      super.parseBundle(data);
      path = data.getString("video_path");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      if (savedInstanceState != null)
        parseBundle(savedInstanceState);

      // The layout comes from VisualCreativeFragment, with the video view as its content.
      final View view = super.setupDialog(inflater, R.id.news_video);
      final VideoView videoView = (VideoView) view.findViewById(R.id.news_video);

      // On error, we attempt to delete the video
      videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
          // Deleting the file means the next construction does not find a cache and downloads it
          // again.
          File file = new File(path);
          boolean deleted = file.delete();
          if (!deleted) {
            // If deleting fails now, the file is removed when the process exits.
            file.deleteOnExit();
          }
          abortView();
          return true;
        }
      });
      
      videoView.setVideoURI(Uri.parse(path));
      videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
          videoView.start();
        }
      });
      videoView.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          boolean button_tapped = false;
          if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {

            // A touch inside the touched view's bounds, with the top raised and the right
            // edge pulled in by the margin, counts as a positive click.
            Rect possibleButton = new Rect(v.getLeft(), v.getTop()-CLOSEBUTTON_MARGIN, v.getRight()-CLOSEBUTTON_MARGIN, v.getBottom());
            if(possibleButton.contains(v.getLeft()+(int)event.getX(), v.getTop()+(int)event.getY())) {
              // Both DOWN and UP inside the area are consumed, but only UP counts as a positive
              // click.
              if(event.getAction() == MotionEvent.ACTION_UP)
                positiveClicked();
              button_tapped = true;
            }

          }

          return button_tapped;
        }
      });

      applyBranding(view);

      return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      Dialog alert = super.onCreateDialog(savedInstanceState);
      alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
      alert.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

      return alert;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
      outState.putString("video_path", path);
      super.onSaveInstanceState(outState);
    }

    @Override
    public void setArguments(Bundle args) {
      parseBundle(args);
      super.setArguments(args);
    }

  }

  /** AsyncTask to handle the downloading of the video creative file
   */
  class VideoCachingTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... params) {
      String cachePath = downloadFile();
      // Written from the background thread and read by isReady on other threads, with no
      // synchronisation.
      videoPath = cachePath;
      return null;
    }
  }

  class VideoExpiryDateUpdateTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... params) {
      try {
        //get access to the URL
        URL url = new URL(videoUrl);

        //create the new connection
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

        //set up some things on the connection
        urlConnection.setRequestMethod("GET");

        //and connect!
        urlConnection.connect();

        // Now let's get the updated expiry date...
        Date expires = getExpiryDate(urlConnection);

        // Only the headers are needed to refresh the expiry, so the body is never read.
        urlConnection.disconnect();

        File cacheDir = new File(_videoCacheDir);
        File[] cachedFiles = cacheDir.listFiles();
        for (File f : cachedFiles) {
          if (f.getName().startsWith(getFileNamePrefix() + "_")) {
            if (expires != null) {

              // We update the cache file to have our new expiry date if it does not have the same date already
              File renamedFile = new File(cacheDir.getAbsolutePath()+File.separator+getFileName(expires));
              // If a file with the new expiry already exists, the old file stays and the path
              // points at the existing one.
              if (!renamedFile.exists()) {
                f.renameTo(renamedFile);
              }
              videoPath = renamedFile.getAbsolutePath();
            } else {
              // We just set the video path to our cached file
              videoPath = f.getAbsolutePath();
            }
            break;
          }
        }
      } catch (IOException e) {
        Log.e(TAG, "Error updating video file's expiry date, it will keep the old expiry date." + e.toString());
        //if we failed somewhere along the line to get the updated expiry date, we just keep the old expiry date.
        File[] cachedFiles = new File(_videoCacheDir).listFiles();
        for (File f : cachedFiles) {
          if (f.getName().startsWith(getFileNamePrefix() + "_")) {
            videoPath = f.getAbsolutePath();
            break;
          }
        }
      }
      return null;
    }
  }
}
