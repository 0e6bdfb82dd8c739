package com.velnevel.fishhunter.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads the catch and pin images that the edit screens show, one after the other on a
 * background thread. Each image is fetched by name from the server's images directory, written to
 * the image cache (CommonFunctions.getCacheDir, where the edit screens look first) and recorded in
 * t_images, then drawn into the requesting ImageView, and its name is broadcast with
 * DID_FINISH_DOWNLOADING_IMAGE_FROM_SERVER (extra IMAGE_NAME). The screens read the bitmap back
 * from that view. A failed download is only logged.
 */
public class MasterImageDownloaderServices {

    private static final String TAG = "MasterImageDownloaderServices";

    private static final ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public MasterImageDownloaderServices(Context context) {
        this.context = context.getApplicationContext();
    }

    public void getBitmap(final String imageName, final ImageView imageView) {
        downloadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap;
                try {
                    bitmap = NewCommonFunctions.downloadBitmapSecurely(imageName, "images", context);
                } catch (IOException e) {
                    Log.e(TAG, "failed to download " + imageName, e);
                    return;
                }
                if (bitmap == null) {
                    Log.e(TAG, "could not decode " + imageName);
                    return;
                }
                if (NewCommonFunctions.writeFile(bitmap, new File(CommonFunctions.getCacheDir(context), imageName))) {
                    new CommonFunctions.InsertImageToDBThread(imageName, bitmap).run();
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(bitmap);
                        Intent intent = new Intent("com.velnevel.fishhunter.broadcast");
                        intent.putExtra("broadcastAction", "DID_FINISH_DOWNLOADING_IMAGE_FROM_SERVER");
                        intent.putExtra("IMAGE_NAME", imageName);
                        context.sendBroadcast(intent);
                    }
                });
            }
        });
    }
}
