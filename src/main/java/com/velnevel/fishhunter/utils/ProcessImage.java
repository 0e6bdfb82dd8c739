package com.velnevel.fishhunter.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class helps with image data.
 */
public class ProcessImage {

    public static final int IMAGE_MAX_SIZE = 1028;
    public static final int THUMBNAIL_IMAGE_MAX_SIZE = 40;
    public static final int OPEN_GL_MAX_HEIGHT = 2048;
    public static final int OPEN_GL_MAX_WIDTH = 2048;

    private static final String TAG = "ProcessImage";


    /**
     * Draws the source through a mask with SRC_IN, so only pixels under the mask are kept. With
     * roundPx at 0 the mask is the full rectangle. The caller owns both the input and the new
     * ARGB_8888 output.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = 0;
        paint.setAntiAlias(true);
        // Clears the output to fully transparent, so pixels outside the mask stay transparent
        // after SRC_IN.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }




    /**
     * Extracts meta data from the bitmaps EXIF data and returns them
     * as JSON string
     *
     * @param fullImagePath
     * @return jsonExifData as a string
     */
    public static String getExifJSONString(String fullImagePath) {
        // Values are always strings or null. Gson leaves out null values by default, so a tag
        // missing from the file becomes a missing key, not a null.
        HashMap<String, String> jsonExifData = new HashMap<String, String>();
        try {
            ExifInterface exif = new ExifInterface(fullImagePath);
            jsonExifData.put("IMAGE_LENGTH", exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));
            jsonExifData.put("IMAGE_WIDTH", exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
            jsonExifData.put("DATETIME", exif.getAttribute(ExifInterface.TAG_DATETIME));
            jsonExifData.put("TAG_MAKE", exif.getAttribute(ExifInterface.TAG_MAKE));
            jsonExifData.put("TAG_MODEL", exif.getAttribute(ExifInterface.TAG_MODEL));
            jsonExifData.put("TAG_ORIENTATION", exif.getAttribute(ExifInterface.TAG_ORIENTATION));
            jsonExifData.put("TAG_WHITE_BALANCE", exif.getAttribute(ExifInterface.TAG_WHITE_BALANCE));
            jsonExifData.put("TAG_FOCAL_LENGTH", exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH));
            jsonExifData.put("TAG_FLASH", exif.getAttribute(ExifInterface.TAG_FLASH));
            jsonExifData.put("TAG_GPS_DATESTAMP", exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP));
            jsonExifData.put("TAG_GPS_TIMESTAMP", exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP));
            jsonExifData.put("TAG_GPS_LATITUDE", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
            jsonExifData.put("TAG_GPS_LATITUDE_REF", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
            jsonExifData.put("TAG_GPS_LONGITUDE", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
            jsonExifData.put("TAG_GPS_LONGITUDE_REF", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
            jsonExifData.put("TAG_GPS_PROCESSING_METHOD", exif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new Gson().toJson(jsonExifData);
    }

    /**
     * Returns the EXIF interface for a full capture image file-path.
     *
     * @param file full path of the saved file.
     * @return ExifInterface
     */
    public static ExifInterface getExifInterface(String file) {
        // Returns null if the file cannot be read, so callers must check for null.
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return exif;
    }

    /**
     * Decode bitmap and limit image size if needed ->
     * check `IMAGE_MAX_SIZE` and downscale image if you need
     * .
     *
     * @param image
     * @return Bitmap
     */
    public static Bitmap decodePictureBitmapFileForMaxSize(File image) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the header into outWidth and outHeight and returns no
            // bitmap. The stream is used up, so a second stream is opened for the real decode.
            options.inJustDecodeBounds = true;
            FileInputStream fis = new FileInputStream(image);
            BitmapFactory.decodeStream(fis, null, options);
            fis.close();
            int scale = 1;
            if (options.outHeight > ProcessImage.IMAGE_MAX_SIZE || options.outWidth > ProcessImage.IMAGE_MAX_SIZE) {
                // Rounds the scale to the nearest power of two, so the longest side can end up
                // above the limit. For example, a 4000 px side gives log2(4000/1028) ≈ 1.96, which
                // rounds to 2, so scale 4 and the result is 1000 px. A 1400 px side rounds to 0,
                // so scale 1 and it stays 1400 px.
                scale = (int) Math.pow(2, (int) Math.round(Math.log(ProcessImage.IMAGE_MAX_SIZE /
                        (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
            }
            BitmapFactory.Options resizeOptions = new BitmapFactory.Options();
            resizeOptions.inSampleSize = scale;
            FileInputStream fis2 = new FileInputStream(image);
            bitmap = BitmapFactory.decodeStream(fis2, null, resizeOptions);
            fis2.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Decode bitmap and limit image size if needed ->
     * check `THUMBNAIL_IMAGE_MAX_SIZE` and downscale image if you need
     * .
     *
     * @param image
     * @return Bitmap
     */
    public static Bitmap decodeCameraPictureBitmapFileAsThumbnail(File image) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            FileInputStream fis = new FileInputStream(image);
            BitmapFactory.decodeStream(fis, null, options);
            fis.close();
            int scale = 1;
            if (options.outHeight > ProcessImage.THUMBNAIL_IMAGE_MAX_SIZE || options.outWidth > ProcessImage.THUMBNAIL_IMAGE_MAX_SIZE) {
                // Same rounding as the full-size decode. A 4000 px side gives log2(100) ≈ 6.64,
                // which rounds to 7, so scale 128 and the result is 31 px.
                scale = (int) Math.pow(2, (int) Math.round(Math.log(ProcessImage.THUMBNAIL_IMAGE_MAX_SIZE /
                        (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
            }
            BitmapFactory.Options resizeOptions = new BitmapFactory.Options();
            resizeOptions.inSampleSize = scale;
            FileInputStream fis2 = new FileInputStream(image);
            bitmap = BitmapFactory.decodeStream(fis2, null, resizeOptions);
            fis2.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Checks EXIF tags for rotation data and fixes the
     * returned bitmap if needed.
     *
     * @param bmpFile  rotate this bitmap with orientation
     * @param jsonTags mata data (e.g. orientation)
     */
    public static Bitmap setBitmapOrientation(Bitmap bmpFile, String jsonTags) {
        // Expects the JSON from getExifJSONString. If the orientation key is absent, the input
        // bitmap is returned as is.
        int orientation = 1;
        Bitmap renderedBitmap = bmpFile;
        if (jsonTags.contains("TAG_ORIENTATION")) {
            try {
                JSONObject jTags = new JSONObject(jsonTags);
                if (jTags.has("TAG_ORIENTATION")) {
                    // Gson stores the orientation as a string such as "6". org.json getInt
                    // converts numeric strings to int.
                    orientation = jTags.getInt("TAG_ORIENTATION");
                    Log.d("tagOrientation", String.valueOf(orientation));
                    Matrix matrix;
                    // Orientation values not listed here fall through and return bmpFile
                    // unchanged.
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_NORMAL:
                            matrix = new Matrix();
                            matrix.postRotate(0);
                            renderedBitmap = Bitmap.createBitmap(bmpFile, 0, 0, bmpFile.getWidth(), bmpFile.getHeight(), matrix, true);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            matrix = new Matrix();
                            matrix.postRotate(180);
                            renderedBitmap = Bitmap.createBitmap(bmpFile, 0, 0, bmpFile.getWidth(), bmpFile.getHeight(), matrix, true);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            matrix = new Matrix();
                            matrix.postRotate(90);
                            renderedBitmap = Bitmap.createBitmap(bmpFile, 0, 0, bmpFile.getWidth(), bmpFile.getHeight(), matrix, true);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            matrix = new Matrix();
                            // A rotation of -90 degrees is the same as 270 degrees clockwise.
                            matrix.postRotate(-90);
                            renderedBitmap = Bitmap.createBitmap(bmpFile, 0, 0, bmpFile.getWidth(), bmpFile.getHeight(), matrix, true);
                            break;
                    }
                    return renderedBitmap;
                } else {
                    Log.d("tagOrientation", "contains but does not exist, not using orientation --> BUG?");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // missing tag or failed parsing/rotation yields no bitmap
            renderedBitmap = null;
        } else {
            Log.d("tagOrientation", "does not exist, not using orientation");
        }
        return renderedBitmap;
    }

    /**
     * Returns a uri to store the profile image picked from the gallery
     *
     * @param context
     * @return
     */
    public static Uri getProfileImageUri(Context context) {
        File file = null;
        // The path is fixed, so every call returns the same URI and a new capture overwrites the
        // last one. No file is created here.
        file = new File(CommonFunctions.getCacheDir(context) + "/doggydatez_camera_profile_image.jpg");
        Uri mImageCaptureUri = Uri.fromFile(file);
        // Only registers the path for deletion at normal VM shutdown.
        file.deleteOnExit();
        return mImageCaptureUri;
    }

        /**
     * Returns a uri to store the mark image
     *
     * @param context
     * @return
     */
    public static Uri getMarkImageUri(Context context) {
        File file = null;
        // The path is fixed, so every call returns the same URI and a new capture overwrites the
        // last one.
        file = new File(CommonFunctions.getCacheDir(context) + "/doggydatez_camera_mark_image.jpg");
        Uri mImageCaptureUri = Uri.fromFile(file);
        file.deleteOnExit();
        return mImageCaptureUri;
    }

        /**
     * Returns a uri to store the dog image
     *
     * @param context
     * @return
     */
    public static Uri getDogImageUri(Context context) {
        File file = null;
        // The path is fixed, so every call returns the same URI and a new capture overwrites the
        // last one.
        file = new File(CommonFunctions.getCacheDir(context) + "/doggydatez_camera_dog_image.jpg");
        Uri mImageCaptureUri = Uri.fromFile(file);
        file.deleteOnExit();
        return mImageCaptureUri;
    }



    /**
     * Returns a uri to store the camera image
     *
     * @param context
     * @return
     */
    public static Uri getCameraImageUri(Context context) {
        File file = null;
        // The path is fixed, so every call returns the same URI and a new capture overwrites the
        // last one.
        file = new File(CommonFunctions.getCacheDir(context) + "/doggydatez_camera_picture.jpg");
        Uri mImageCaptureUri = Uri.fromFile(file);
        file.deleteOnExit();
        return mImageCaptureUri;
    }

    /**
     * Always writes PNG whatever the file extension is. Errors are only printed, so the caller
     * cannot tell whether the write worked.
     */
    public static void writeBitmapToFile(Bitmap bmp, File outputFile) {
        FileOutputStream out = null;
        try {
            try {
                out = new FileOutputStream(outputFile);
                // PNG is lossless, so the quality value of 100 has no effect.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Bitmap will be checked. If we cannot render it with OpenGl
     * it will get downscaled to fit the OpenGl max texture size
     *
     * @param fullImagePath
     * @return a bitmap with max (OpenGl max texture size)
     */
    public static Bitmap checkForRequiredImageSize(String fullImagePath) {
        Bitmap bitmapresult = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This is a bounds-only decode. If the file cannot be read, outWidth and outHeight are -1,
        // so the sample size stays at 1 and the real decode returns null.
        BitmapFactory.decodeFile(fullImagePath, options);
        int inSampeSize = calculateInSampleSizeForFitSize(options, OPEN_GL_MAX_WIDTH, OPEN_GL_MAX_HEIGHT);
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = inSampeSize;
        decodeOptions.inJustDecodeBounds = false;
        bitmapresult = BitmapFactory.decodeFile(fullImagePath, decodeOptions);
        if (bitmapresult == null) {
            Log.d(TAG, "bitmapresult is null, fullImagePath=" + fullImagePath + ", inSampeSize=" + inSampeSize);
        }
        Log.d(TAG, "fullImagePath=" + fullImagePath + ", inSampeSize=" + inSampeSize);
        Log.d(TAG, "options.width=" + options.outWidth + ", options.outHeight=" + options.outHeight + ", inSampleSize=" + inSampeSize);
        return bitmapresult;
    }

    /**
     * Calculates the inSampleSize value for the given bitmap options and if its height and width
     * is smaller than our max height and width. Its basically needed for OpenGl to render the bitmap.
     *
     * @param options BitmapFactory options
     * @param maxSizeWidth      max Width value
     * @param maxSizeHeight     max Height value
     * @return inSampleSize value
     */
    public static int calculateInSampleSizeForFitSize(BitmapFactory.Options options, int maxSizeWidth,
                                                      int maxSizeHeight) {
        // Raw height and width of image
        final int heightHeight = options.outHeight;
        final int heightWidth = options.outWidth;
        int inSampleSize = 1;
        int heightRatio;
        int widthRatio;

        // Each side is divided by its own limit, rounding up, and the larger ratio is raised to
        // the next power of two. For example, 5000x3000 within 2048x2048 gives ceil(3000/2048)=2
        // and ceil(5000/2048)=3, so the result is 4. Images already within both limits keep 1.
        if (heightHeight > maxSizeHeight || heightWidth > maxSizeWidth) {
            heightRatio = (int) Math.ceil(heightHeight / (double) maxSizeHeight);
            widthRatio = (int) Math.ceil(heightWidth / (double) maxSizeWidth);
            Log.d(TAG, "actual heightRatio=" + heightRatio + ", widthRatio=" + widthRatio);
            while (inSampleSize < Math.max(heightRatio, widthRatio)) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
