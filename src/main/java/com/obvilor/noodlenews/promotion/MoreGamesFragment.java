/*
 * Full-screen dialog that shows a more-games web page. The arguments give a bundle id and
 * platform, and onCreateView builds the page URL from them and loads it into a WebView with a
 * progress bar on top. Links tapped in the page are handed to other apps through ACTION_VIEW
 * rather than loaded in the WebView. The support id and app version are shown when available. On
 * destroy the WebView is torn down and the client is told the dialog has closed.
 */
package com.obvilor.noodlenews.promotion;

import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obvilor.noodlenews.NoodleNewsClient;
import com.obvilor.noodlenews.R;

import timber.log.Timber;

public class MoreGamesFragment extends DialogFragment {
    public static class InternalKey { private InternalKey() {} }
    /**
     * The private InternalKey constructor lets only this class create the key it passes to
     * NoodleNewsClient.internal.
     */
    protected static InternalKey key = new InternalKey();
    private ProgressBar _progressBar = null;
    private WebView _webView = null;
    public static final String TAG = "[NN]MoreGamesFragment";
    private String uri;
    private String platform;
    private String bundleId;

    /**
     * Called from setArguments and, after recreation, from onCreateView; the keys match those in
     * onSaveInstanceState.
     */
    protected void parseBundle(final Bundle b) {
        this.uri = b.getString("more_games_url");
        this.platform = b.getString("platform");
        this.bundleId = b.getString("bundle_id");
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        outState.putString("more_games_url", this.uri);
        outState.putString("platform", this.platform);
        outState.putString("bundle_id", this.bundleId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setArguments(Bundle args) {
        this.parseBundle(args);
        super.setArguments(args);
    }
    //get app versionName from the package manager

    private String getAppVersion(Context context) {
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            return pinfo.versionName;
        }

        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    //get app version code from the package manager

    private int getAppVersionCode(Context context) {
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            return pinfo.versionCode;
        }

        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public android.view.View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            this.parseBundle(savedInstanceState);
        }
        final android.view.View view = inflater.inflate(R.layout.news_more_games, null);

        this._webView = (WebView) view.findViewById(R.id.web_view);
        this._webView.setWebViewClient(new MoreGamesWebViewClient());
        // JavaScript is turned on for the loaded page.
        this._webView.getSettings().setJavaScriptEnabled(true);

        this._progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
        // The spinner stays visible until onPageFinished hides it.
        this._progressBar.setVisibility(android.view.View.VISIBLE);


        final ImageButton closeButton =
                (ImageButton) view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(final android.view.View v) {
                MoreGamesFragment.this.getDialog().dismiss();
            }
        });

        TextView supportIdView = (TextView)view.findViewById(R.id.more_games_support_id);
        String supportId = NoodleNewsClient.getSupportIdentifier();
        // The support id label is hidden when the id is null or empty.
        if (supportId != null && !supportId.isEmpty()) {
            supportIdView.setText(supportId);
        } else {
            supportIdView.setVisibility(android.view.View.GONE);
        }

        TextView appVersion = (TextView)view.findViewById(R.id.more_games_app_version);
        String name = getAppVersion(getActivity());
        int versionCode = getAppVersionCode(getActivity());
        // A failed lookup gives "" rather than null, so the label still shows "(-1)". Version name
        // "2.1" with code 14 shows as "2.1(14)".
        if(name != null){
            appVersion.setText(name+"("+versionCode+")");
        }else{
            appVersion.setVisibility(android.view.View.GONE);
        }

        final Uri.Builder builder = new Uri.Builder();
        // The query carries the bundle id, the platform, the client version and a fixed amzn value
        // of 1.
        builder
                .scheme("https")
                .encodedAuthority("news.studio.example")
                .appendEncodedPath("more_games/")
                .appendQueryParameter("bundle_id", this.bundleId)
                .appendQueryParameter("platform", this.platform)
                .appendQueryParameter("version", NoodleNewsClient.CLIENT_VERSION)
                .appendQueryParameter("amzn", "1");
        final String uri = builder.build().toString();
        Timber.d("MORE GAMES WEBVIEW LOADING - " + uri);

        this._webView.loadUrl(uri);
        return view;
    }

    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        this.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.NoodleNewsDialog);
    }

    private class MoreGamesWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            try {
                view.getContext()
                        .startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            } catch (final Exception e) {
                try {
                    if (url.startsWith("market://") || url.startsWith("http://play.google.com/store/apps/")) {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/developer?id=Example+Studio")));
                    } else {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.studio.example/games/")));
                    }
                    return true;
                } catch (final Exception ignored) {
                    return false;
                }
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The newer overload passes the request URL to the string version, so both callbacks
            // behave the same.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            MoreGamesFragment.this._progressBar.setVisibility(android.view.View.GONE);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            // bringToFront keeps the spinner drawn above the WebView.
            MoreGamesFragment.this._progressBar.setVisibility(android.view.View.VISIBLE);
            MoreGamesFragment.this._progressBar.bringToFront();
            super.onPageStarted(view, url, favicon);
        }


        public void loadingFailed() {
            // getActivity here is the enclosing fragment's activity.
            Toast.makeText(getActivity(),"Other games cannot currently be viewed.  Please try again later.", Toast.LENGTH_SHORT).show();
        }


        @Override
        public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
            // The older callback shows the message for any reported error.
            this.loadingFailed();
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures show the message, so a failed sub-resource such as an image
            // does not.
            if (request.isForMainFrame()) this.loadingFailed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers a fragment destroyed before onCreateView created the WebView.
        if (this._webView != null) {
            this._webView.clearCache(true);
            this._webView.destroyDrawingCache();
            this._webView.destroy();
            this._webView = null;
        }
        final NoodleNewsClient.NoodleNewsClientInternal client = NoodleNewsClient.internal(key);
        // internal can return null, and then no dismissal is reported.
        if (client != null) {
            client.moreGamesDismissed();
        }
    }
}
