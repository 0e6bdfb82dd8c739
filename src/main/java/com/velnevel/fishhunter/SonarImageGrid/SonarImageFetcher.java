package com.velnevel.fishhunter.SonarImageGrid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import com.velnevel.fishhunter.utils.Constants;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images by URL into ImageViews off the main thread, for the image lists and grids. A
 * bitmap is taken from the memory cache, else decoded from the disk cache, else downloaded into
 * the disk cache first, and always scaled down to about imageSize pixels. A view that is reused
 * for another URL before its image arrives never gets the older image.
 */
public class SonarImageFetcher {

    private static final String TAG = "SonarImageFetcher";

    /**
     * Shared by all fetchers, so only a few downloads run at a time.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Context context;
    private final int imageSize;
    private Bitmap loadingBitmap;
    private SonarImageCache imageCache;
    private volatile boolean exitTasksEarly = false;
    private boolean pauseWork = false;
    private final Object pauseWorkLock = new Object();
    /**
     * The URL each view is waiting for.
     */
    private final Map<ImageView, String> pendingViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    public SonarImageFetcher(Context context, int imageSize) {
        this.context = context.getApplicationContext();
        this.imageSize = imageSize;
    }

    /**
     * The bitmap a view shows while its image loads; null leaves the view empty.
     */
    public void setLoadingImage(Bitmap bitmap) {
        loadingBitmap = bitmap;
    }

    public void setLoadingImage(int resId) {
        loadingBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
    }

    /**
     * Attaches the cache for the parameters' directory (see SonarImageCache). It must be called
     * before images are loaded.
     */
    public void addImageCache(FragmentManager fragmentManager, SonarImageCache.SonarImageCacheParams cacheParams) {
        imageCache = SonarImageCache.getInstance(cacheParams);
    }

    public void loadImage(String url, ImageView imageView) {
        loadImage(url, imageView, null);
    }

    /**
     * As loadImage, and also keeps a copy of the image file under imageName in the FishHunter image
     * store, where the share screens look for it.
     */
    public void loadImageToSave(String url, ImageView imageView, String imageName) {
        loadImage(url, imageView, imageName);
    }

    private void loadImage(final String url, final ImageView imageView, final String saveAsName) {
        final SonarImageCache cache = imageCache;
        if (url == null || cache == null) {
            return;
        }
        // the same URL decoded for another size is another entry
        final String memoryKey = url + "#" + imageSize;
        Bitmap bitmap = cache.getBitmapFromMemCache(memoryKey);
        if (bitmap != null) {
            pendingViews.remove(imageView);
            imageView.setImageBitmap(bitmap);
            if (saveAsName != null) {
                executor.execute(() -> saveToImageStore(cache.getDiskCacheFile(url), saveAsName));
            }
            return;
        }

        pendingViews.put(imageView, url);
        imageView.setImageBitmap(loadingBitmap);
        executor.execute(() -> {
            waitWhilePaused();
            if (exitTasksEarly || !url.equals(pendingViews.get(imageView))) {
                return;
            }
            final Bitmap result = fetchBitmap(cache, url, memoryKey, saveAsName);
            mainHandler.post(() -> {
                if (!exitTasksEarly && url.equals(pendingViews.get(imageView))) {
                    pendingViews.remove(imageView);
                    if (result != null) {
                        imageView.setImageBitmap(result);
                    }
                }
            });
        });
    }

    private Bitmap fetchBitmap(SonarImageCache cache, String url, String memoryKey, String saveAsName) {
        File file = cache.getDiskCacheFile(url);
        if (!file.exists() && !downloadUrlToFile(url, file)) {
            return null;
        }
        if (saveAsName != null) {
            saveToImageStore(file, saveAsName);
        }
        Bitmap bitmap = NewCommonFunctions.decodeSampledBitmapFromFile(file.getPath(), imageSize, imageSize);
        if (bitmap != null) {
            cache.addBitmapToMemCache(memoryKey, bitmap);
        }
        return bitmap;
    }

    /**
     * Downloads into a temporary file that replaces the target only when complete.
     */
    private boolean downloadUrlToFile(String urlString, File file) {
        HttpURLConnection connection = null;
        File tempFile = null;
        try {
            connection = (HttpURLConnection) new URL(urlString).openConnection();
            connection.setConnectTimeout(Constants.TIMEOUT_MILLISEC);
            connection.setReadTimeout(Constants.TIMEOUT_MILLISEC);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "HTTP " + connection.getResponseCode() + " for " + urlString);
                return false;
            }
            tempFile = File.createTempFile("download", null, file.getParentFile());
            try (InputStream in = connection.getInputStream()) {
                copyToFile(in, tempFile);
            }
            return tempFile.renameTo(file);
        } catch (IOException e) {
            Log.e(TAG, "could not download " + urlString, e);
            return false;
        } finally {
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void saveToImageStore(File cachedFile, String imageName) {
        File target = new File(NewCommonFunctions.getFishHunterImageStoreDir(context), imageName);
        if (target.exists() || !cachedFile.exists()) {
            return;
        }
        try (InputStream in = new FileInputStream(cachedFile)) {
            copyToFile(in, target);
        } catch (IOException e) {
            Log.e(TAG, "could not save " + imageName, e);
            target.delete();
        }
    }

    private static void copyToFile(InputStream in, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }

    private void waitWhilePaused() {
        synchronized (pauseWorkLock) {
            while (pauseWork && !exitTasksEarly) {
                try {
                    pauseWorkLock.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * Holds queued loads, e.g. while a list is flung.
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (pauseWorkLock) {
            this.pauseWork = pauseWork;
            if (!pauseWork) {
                pauseWorkLock.notifyAll();
            }
        }
    }

    /**
     * While set, queued loads are dropped and finished ones are not shown (the screen is paused).
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        this.exitTasksEarly = exitTasksEarly;
        setPauseWork(false);
    }

    /**
     * Trims the disk cache to its size, off the main thread.
     */
    public void flushCache() {
        final SonarImageCache cache = imageCache;
        if (cache != null) {
            executor.execute(cache::trimDiskCache);
        }
    }

    /**
     * Flushes and detaches the cache; this fetcher loads nothing afterwards.
     */
    public void closeCache() {
        flushCache();
        imageCache = null;
        pendingViews.clear();
    }
}
