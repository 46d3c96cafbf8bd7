/*
 * Resolves and maintains the app's on-device caches: a video directory under external or internal
 * cache storage, a Volley disk cache for HTTP responses, and one process-wide in-memory image
 * cache. getVideoCacheDirectoryUri picks and creates the video directory, and cleanVideoCache
 * calls it to find the files to delete, so both act on the same location. All members are static
 * and use the Activity only for its storage paths and the permission check.
 */
package com.obvilor.noodlenews.common;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import com.android.volley.toolbox.DiskBasedCache;

import java.io.File;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import timber.log.Timber;

public class CacheManager {
    /**
     * Shared by every caller once created; later calls keep the instance built with the first
     * activity's cache path.
     */
    private static NoodleImageCache _imageCache;
    public static final String VOLLEY_CACHE_NAME = "noodlenews_volley_cache";
    public static final String VIDEO_CACHE_NAME = "__nnews_video";
    public static final int VOLLEY_CACHE_MAX_SIZE = 30 << 20; // 30MB

    public static Uri getVideoCacheDirectoryUri(Activity activity) {
        Uri cacheDirUri = null;
        File cacheDir = null;
        try {
            // External storage is used only when write permission is granted and the volume is
            // mounted; any failure of the check falls through to internal storage.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                cacheDir = activity.getExternalCacheDir();
                Timber.i("NoodleNews cache: using external storage");
            } else {
                Timber.i("NoodleNews cache: no external storage permission");
                cacheDir = null;
            }
        } catch (Exception e) {
            Timber.i("NoodleNews cache: permission check error -- assuming no external storage permission");
        }

        // Reached with null when permission or mounting failed, when the check threw, or when
        // getExternalCacheDir returned null; internal cache storage is then used.
        if (cacheDir == null || !cacheDir.exists()) {
            cacheDir = activity.getCacheDir();
        }

        if (cacheDir != null) {
            cacheDir = new File(cacheDir.getPath() + File.separator + VIDEO_CACHE_NAME);
            boolean dirExists = true;
            if (!cacheDir.exists()) {
                // mkdir creates only the last level, which is enough because the parent is the
                // cache directory chosen above.
                dirExists = cacheDir.mkdir();
            }
            if (dirExists) {
                cacheDirUri = Uri.fromFile(cacheDir);
            }
        }

        // Null when no cache directory was found or the subdirectory could not be created, so
        // callers must check it.
        return cacheDirUri;
    }

    public static void cleanVideoCache(Activity activity) {
        Uri cacheDirUri = getVideoCacheDirectoryUri(activity);
        if (cacheDirUri == null) {
            return;
        }
        String cacheDirPath = cacheDirUri.getPath();
        File cacheDir = new File(cacheDirPath);
        List<File> filesToDelete = new LinkedList<>();

        // file names end in "_<expiration millis>"
        for (File videoFile : cacheDir.listFiles()) {
            String[] filenameTokens = videoFile.getName().split("_");
            // The last underscore-separated token is read as epoch milliseconds, so "clip_a_1000"
            // expires 1000 ms after the epoch and is collected for deletion.
            long expiration = Long.parseLong(filenameTokens[filenameTokens.length-1]);
            Date expirationDate = new Date(expiration);
            if (new Date().after(expirationDate)) {
                filesToDelete.add(videoFile);
            }
        }

        // A file that cannot be deleted now is scheduled for removal when the VM exits.
        for (File badFile : filesToDelete) {
            if (!badFile.delete()) {
                badFile.deleteOnExit();
            }
        }
    }

    public static DiskBasedCache getVolleyDiskCache(Activity activity) {
        File cacheDir = new File(activity.getCacheDir().getPath(), VOLLEY_CACHE_NAME);
        return new DiskBasedCache(cacheDir, VOLLEY_CACHE_MAX_SIZE);
    }

    public static NoodleImageCache getNoodleImageMemoryCache(Activity activity) {
        if (_imageCache == null) {
            _imageCache = new NoodleImageCache(activity.getCacheDir().getPath());
        }
        return _imageCache;
    }
}
