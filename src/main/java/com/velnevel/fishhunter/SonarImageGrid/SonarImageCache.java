package com.velnevel.fishhunter.SonarImageGrid;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * The two caches behind SonarImageFetcher: decoded bitmaps in memory (an LruCache sized as a share
 * of the app's heap) and the downloaded image files on disk, one file per URL in a directory of
 * the app cache. One cache is kept per directory name for the whole process, so it outlives a
 * configuration change of the screen that asked for it, and every screen using the same directory
 * shares it.
 */
public class SonarImageCache {

    private static final HashMap<String, SonarImageCache> caches = new HashMap<>();

    private final LruCache<String, Bitmap> memoryCache;
    private final File diskCacheDir;
    private final long diskCacheSize;

    /**
     * Where and how large the cache is.
     */
    public static class SonarImageCacheParams {
        final String uniqueName;
        final File diskCacheDir;
        int memCacheSize = 5 * 1024; // 5MB, in kilobytes
        long diskCacheSize = 10 * 1024 * 1024; // 10MB

        public SonarImageCacheParams(Context context, String diskCacheDirectoryName) {
            uniqueName = diskCacheDirectoryName;
            File cacheDir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
            diskCacheDir = new File(cacheDir, diskCacheDirectoryName);
        }

        /**
         * Sets the memory cache to a share of the maximum heap, e.g. 0.25f for a quarter.
         */
        public void setMemCacheSizePercent(float percent) {
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    private SonarImageCache(SonarImageCacheParams params) {
        memoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
        diskCacheDir = params.diskCacheDir;
        diskCacheSize = params.diskCacheSize;
        diskCacheDir.mkdirs();
    }

    /**
     * The cache for the parameters' directory, made on first use.
     */
    static synchronized SonarImageCache getInstance(SonarImageCacheParams params) {
        SonarImageCache imageCache = caches.get(params.uniqueName);
        if (imageCache == null) {
            imageCache = new SonarImageCache(params);
            caches.put(params.uniqueName, imageCache);
        }
        return imageCache;
    }

    Bitmap getBitmapFromMemCache(String key) {
        return memoryCache.get(key);
    }

    void addBitmapToMemCache(String key, Bitmap bitmap) {
        memoryCache.put(key, bitmap);
    }

    /**
     * The disk file for a URL (it may not exist yet), named by the MD5 of the URL.
     */
    File getDiskCacheFile(String url) {
        String name;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            name = String.format("%032x", new BigInteger(1, digest.digest(url.getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            name = String.valueOf(url.hashCode());
        }
        return new File(diskCacheDir, name);
    }

    /**
     * Deletes the least recently written files until the directory fits its size.
     */
    synchronized void trimDiskCache() {
        File[] files = diskCacheDir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; i < files.length && total > diskCacheSize; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }
}
