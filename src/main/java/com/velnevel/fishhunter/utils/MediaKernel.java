package com.velnevel.fishhunter.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns the Uri of a picture chosen in the gallery into a file path that the image decoders
 * (NewCommonFunctions.sanitizeImageForSize) can open.
 */
public class MediaKernel {

    private static final String TAG = "MediaKernel";

    /**
     * A file Uri gives its path. A content Uri gives the media store's DATA column when that file
     * can be read; otherwise the content is copied into the app cache and that copy's path is
     * returned. Returns null when the content cannot be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }

        String path = null;
        try {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
                cursor.close();
            }
        } catch (Exception e) {
            // providers without a DATA column reject the projection
            Log.d(TAG, "no DATA column for " + uri);
        }
        if (path != null && new File(path).canRead()) {
            return path;
        }

        File copy = new File(context.getCacheDir(), "mediaKernelImage");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return copy.getPath();
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "could not read " + uri, e);
            return null;
        }
    }
}
