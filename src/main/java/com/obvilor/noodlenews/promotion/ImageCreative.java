/*
 * Image creative. On construction it starts loading its image through the shared Volley
 * ImageLoader, if one has been set, and keeps a copy scaled to fit the maximum texture size. It
 * reports ready once that bitmap exists. show passes the ids through the argument bundle to an
 * ImageFragment, which gets the bitmap back by id through the client. setImageLoader must
 * therefore be called before campaigns are parsed, or these creatives never load.
 */
package com.obvilor.noodlenews.promotion;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.obvilor.noodlenews.NoodleNewsClient;
import com.obvilor.noodlenews.R;
import com.obvilor.noodlenews.common.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ImageCreative extends Creative {
    public static final String TAG = "[NN]ImageCreative";
    private Bitmap bitmap = null;
    public final String imageUrl;
    /**
     * Shared by all image creatives, and null until setImageLoader is called.
     */
    private static ImageLoader _imageLoader = null;

    public static ImageLoader sharedImageLoader() {
        return _imageLoader;
    }
    public ImageCreative(final Campaign campaign, final JSONObject data) throws JSONException {
        super(Creative.Type.IMAGE, campaign, data);
        this.imageUrl = data.getString("image_url");
        if (sharedImageLoader() != null) {
            sharedImageLoader().get(this.imageUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(final ImageLoader.ImageContainer imageContainer, final boolean isImmediate) {
                    // Volley's ImageLoader can call back first with an empty container while the
                    // request is pending; the later callback carries the bitmap.
                    if (imageContainer.getBitmap() == null) return;

                    final Bitmap origBitmap = imageContainer.getBitmap();
                    int width = origBitmap.getWidth();
                    int height = origBitmap.getHeight();
                    float scale = 1;
                    final int maxSize = Utils.getMaxTextureSize();
                    // Scales down to fit and keeps the aspect ratio. If maxSize is 2048 and the
                    // image is 4096x1024, scale is 0.5 and the result is 2048x512.
                    if (maxSize < width) {
                        scale = maxSize / (float)width;
                        width = maxSize;
                        height = (int) Math.floor(height * scale);
                    }
                    // Catches images that are too tall. If maxSize is 2048 and the image is
                    // 1000x3000, scale is about 0.683 and the result is 682x2048.
                    if (maxSize < height) {
                        scale = maxSize / (float)height;
                        width = (int) Math.floor(width * scale);
                        height = maxSize;
                    }
                    // scale stays 1 only when neither side was too large, and then the original
                    // bitmap is kept.
                    if (scale != 1) {
                        ImageCreative.this.bitmap = Bitmap.createScaledBitmap(origBitmap, width, height, false);
                    } else {
                        ImageCreative.this.bitmap = origBitmap;
                    }
                }

                @Override
                public void onErrorResponse(final VolleyError volleyError) {
                    Timber.tag(TAG).d("Error caching:" + volleyError.getMessage());
                }
            });
        }
    }

    public static Bitmap getBitmap(final int campaignId, final int creativeId) {
        // Throws NullPointerException when the campaign or creative is not found, and
        // ClassCastException when the id belongs to a creative that is not an image.
        return ((ImageCreative) NoodleNewsClient.internal(Creative.key).getCampaignById(campaignId).getCreativeById(creativeId)).bitmap;
    }
    public static void setImageLoader(final ImageLoader imageLoader) {
        _imageLoader = imageLoader;
    }

    @Override
    public boolean isReady() {
        return this.bitmap != null;
    }

    @Override
    public void show(final Activity activity) {
        final Bundle b = new Bundle();
        // startShow fills in the common keys first, then the image-specific ones are added.
        super.startShow(activity, b);
        b.putString("image_url", this.imageUrl);
        b.putString("image_positive_text", this.positiveText);
        b.putString("image_negative_text", this.negativeText);
        final ImageFragment imageFragment = new ImageFragment();
        imageFragment.setArguments(b);
        imageFragment.show(activity.getFragmentManager(), "noodlenews_image");
    }

    public static class ImageFragment extends Creative.VisualCreativeFragment {
        Bitmap bitmap;
        String url;

        @Override
        protected void parseBundle(final Bundle b) {
            super.parseBundle(b);
            this.url = b.getString("image_url");
        }

        @Override
        public android.view.View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            // After recreation, the saved state replaces the fields that setArguments filled.
            if (savedInstanceState != null) {
                this.parseBundle(savedInstanceState);
            }

            // The bitmap is read when the view is created. If it is still loading, it is null and
            // the ImageView stays empty.
            this.bitmap = ImageCreative.getBitmap(campaignId, creativeId);
            final android.view.View view = super.setupDialog(inflater, R.id.news_image);
            {
                final ImageView imageView = (ImageView) view.findViewById(R.id.news_image);
                imageView.setImageBitmap(this.bitmap);
                // Tapping the image counts the same as the positive button.
                imageView.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(final android.view.View v) {
                        ImageFragment.this.positiveClicked();
                    }
                });
                super.applyBranding(view);
                // NOTE: this setScaleType has no impact on non-branded creatives
                if (branded) imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            return view;
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            final Dialog dialog = super.onCreateDialog(savedInstanceState);
            // No title bar, and the screen behind the dialog is not dimmed.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            return dialog;
        }

        @Override
        public void onSaveInstanceState(final Bundle b) {
            Timber.d(TAG,"saving state...");
            // Saves the URL under the key that parseBundle reads back.
            b.putString("image_url", this.url);
            super.onSaveInstanceState(b);
        }

        @Override
        public void setArguments(final Bundle args) {
            Timber.d(TAG,"setting arguments...");
            this.parseBundle(args);
            super.setArguments(args);
        }
    }
}
