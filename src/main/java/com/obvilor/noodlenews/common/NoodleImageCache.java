/*
 * Keeps decoded bitmaps for Volley's ImageLoader in an in-memory LRU map sized at one eighth of
 * the heap limit, measured in kilobytes.
 */
package com.obvilor.noodlenews.common;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

import java.util.UUID;

public class NoodleImageCache implements ImageLoader.ImageCache {
    public static final String TAG = "[NN]NoodleImageCache";
    LruCache<String, Bitmap> _memoryStore;

    public NoodleImageCache(String cacheDirPath) {
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // A 256 MB heap limit gives 262,144 KB and a 32,768 KB cache; sizeOf weighs each bitmap in
        // KB to match.
        int cacheSize = maxMemory / 8;
        _memoryStore = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount() / 1024;
            }
        };
    }

    @Override
    public Bitmap getBitmap(String url) {
        // URLs are keyed by the name-based UUID of their bytes, so equal URLs always map to the
        // same key.
        String key = UUID.nameUUIDFromBytes(url.getBytes()).toString();
        return _memoryStore.get(key);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        String key = UUID.nameUUIDFromBytes(url.getBytes()).toString();
        // The first bitmap stored for a URL is kept, and later puts for it are ignored while it
        // stays cached.
        if (this.getBitmap(url) == null) {
            _memoryStore.put(key, bitmap);
        }
    }
}
