/*
 * Loads images by filename on a single background thread and shows them in ImageViews. The first
 * getBitmap call for a name pushes a request onto a stack and starts the worker. Repeat calls for
 * a name still pending are parked in a TargetImages entry instead. The worker pops the newest
 * request and downloads from the normal or contest server depending on mode. It then writes the
 * file to the cache directory, records it in the database and posts the bitmap to the requesting
 * and parked views on the UI thread. A view is only updated while its ImageObjectsHolder tag still
 * names that file, which keeps recycled views from showing a stale image.
 */
package com.velnevel.fishhunter.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.ImageData;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

public class ImageDownloaderRubin {
    /**
     * The worker compares mode with this value to choose the contest image servers; any other mode
     * uses the secure download.
     */
    public static final int CONTEST_MODE = 9041013;
    private ImageQueue imageQueue = new ImageQueue();
    /**
     * Started lazily by addImageToQueue; a Thread can be started only once, hence the check for
     * the NEW state there.
     */
    private Thread imageLoaderThread = new Thread(new ImageQueueManager());
    /**
     * Written by the worker only; holds the name it is currently fetching.
     */
    private String imageToGetFromServerFilename;
    private File cacheDir;
    private Context context;
    private String imageDirectoryName = "images";
    public String contestImageDirectoryName = "uploads";
    private int mode;
    /**
     * Filenames queued but not yet taken by the worker. It is also the lock held around the queue
     * pop and every access to targetImagesArray.
     */
    private List<String> imageDownloadList = Collections.synchronizedList(new ArrayList<String>());
    /**
     * One entry per filename for views waiting on a download that is already queued.
     */
    private ArrayList<TargetImages> targetImagesArray = new ArrayList<>();

    public ImageDownloaderRubin(Context context){
        //Make the background thead low priority. This way it will not affect the UI performance
        imageLoaderThread.setPriority(Thread.NORM_PRIORITY-1);
        this.context=context;
        imageDownloadList = Collections.synchronizedList(new ArrayList<String>());
        targetImagesArray = new ArrayList<>();

        //Find the dir to save cached images
        if(android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
            // With external storage mounted, the cache is data/FishHunterImageStore under its
            // root; otherwise the app's own cache directory is used.
            File sdDir = android.os.Environment.getExternalStorageDirectory();
            cacheDir=new File(sdDir,"data/FishHunterImageStore");
        }
        else
            cacheDir=context.getCacheDir();

        // If the directory cannot be created, this only shows later as writeFile failing in the
        // worker.
        if(!cacheDir.exists())
            try
            {
                cacheDir.mkdirs();
            }
            catch(Exception ee)
            {
                ee.printStackTrace();
            }


    }

    public String getImageDirectoryName() {
        return imageDirectoryName;
    }

    public void setImageDirectoryName(String imageDirectoryName) {
        this.imageDirectoryName = imageDirectoryName;
    }

    public String getContestImageDirectoryName() {
        return contestImageDirectoryName;
    }

    public void setContestImageDirectoryName(String contestImageDirectoryName) {
        this.contestImageDirectoryName = contestImageDirectoryName;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Example: two views ask for "a.jpg" before it is fetched. The first call queues it, the
     * second finds it pending and parks its view, and the worker serves both. Once the worker has
     * taken "a.jpg" off the list, a new call queues and downloads it again.
     */
    public void getBitmap(String filename, ImageView imageView)
    {
        synchronized(imageDownloadList)
        {
            if(!imageDownloadList.contains(filename))
            {
                //stack the filename to be downloaded
                //this will be kept in memory during any runs
                //to avoid duplication before fetching bitmap
                imageDownloadList.add(filename);

                addImageToQueue(filename, imageView);
            }
            else
            {
                //add directly to the imageView array
                synchronized(targetImagesArray)
                {
                    TargetImages targetImages = getTargetImagesForFilename(filename);
                    if(targetImages!=null)
                    {
                        //Array already exists for the file
                        //just add the imageView into array
                        targetImages.addImageViewReference(imageView);
                    }
                    else
                    {
                        //Array does not exist create one first
                        targetImages = new TargetImages(filename);
                        //Then add the imageView into array
                        targetImages.addImageViewReference(imageView);
                        targetImagesArray.add(targetImages);
                    }

                }
            }
        }


    }

    /**
     * Linear search by exact filename; null or empty names never match. Callers hold
     * imageDownloadList while calling it.
     */
    private TargetImages getTargetImagesForFilename(String filename)
    {
        if(filename!=null && filename.length()>0)
        {
            for(int i=0;i<targetImagesArray.size();i++)
            {
                TargetImages targetImages = targetImagesArray.get(i);
                if(targetImages.getFilename().equals(filename))
                    return targetImages;
            }
        }
        return null;
    }

    /**
     * Pushes and notifies under the stack's own lock, which is the monitor the worker waits on;
     * duplicate requests are filtered by getBitmap, not here.
     */
    private void addImageToQueue(String filename, ImageView imageView) {
        ImageRef p=new ImageRef(filename, imageView);
        synchronized(imageQueue.imageRefStack) {
            imageQueue.imageRefStack.push(p);
            imageQueue.imageRefStack.notifyAll();
        }

        //Start thread if it's not started yet
        if(imageLoaderThread.getState()== Thread.State.NEW )
            imageLoaderThread.start();
    }

    private class ImageQueue
    {
        /**
         * LIFO order: the most recently requested image is downloaded first.
         */
        private Stack<ImageRef> imageRefStack=new Stack<ImageRef>();

        //removes all instances of this ImageView
        public void Clean(ImageView view) {
            // The index advances only when nothing was removed, because a removal shifts the next
            // element into position i.
            for(int i=0 ;i<imageRefStack.size();){
                if(imageRefStack.get(i).imageView==view)
                    imageRefStack.remove(i);
                else ++i;
            }
        }
    }

    private class ImageRef
    {
        /**
         * Holds the filename as passed to getBitmap, not a full URL.
         */
        public String url;
        public ImageView imageView;

        public ImageRef(String u, ImageView i) {
            url=u;
            imageView=i;
        }
    }

    //downloads the queued images
    private class ImageQueueManager implements Runnable {
        /**
         * The stack size is checked under the stack's lock before waiting, the lock addImageToQueue
         * pushes and notifies under, so no request is missed. After waking, the stack is checked
         * again under a lock, so a spurious wake-up or an emptied stack just loops.
         */
        @Override
        public void run() {
            try {
                do {
                    synchronized (imageQueue.imageRefStack) {
                        if (imageQueue.imageRefStack.size() == 0)
                            imageQueue.imageRefStack.wait();
                    }

                    ImageRef imageToLoad = null;
                    boolean addFile = false;

                    synchronized (imageDownloadList) {
                        if (imageQueue.imageRefStack.size() > 0) {
                            // The name leaves the pending list in the same locked step as the pop.
                            // getBitmap therefore either sees it pending and parks its view, or
                            // sees it gone and queues a new request.
                            imageToLoad = imageQueue.imageRefStack.pop();
                            imageToGetFromServerFilename = imageToLoad.url;
                            imageDownloadList.remove(imageToGetFromServerFilename);
                            addFile = true;
                        }
                    }

                    if (addFile) {
                        Bitmap bmp = null;
                        {
                            try {
                                if (mode != CONTEST_MODE) {
                                    bmp = NewCommonFunctions.downloadBitmapSecurely(imageToLoad.url, imageDirectoryName, context);
                                } else {
                                    // Example: "x_bigthumb.jpg" is requested from the contest
                                    // thumbnail server as "x.jpg", since replace removes every
                                    // occurrence of "_bigthumb".
                                    if(CommonFunctions.checkIfBigThumbImage(imageToLoad.url))
                                        //fetch small size bitmap
                                        bmp = NewCommonFunctions.getImageAsBitmapFromContestThumbImageServer(imageToLoad.url.replace("_bigthumb", ""), contestImageDirectoryName);
                                    else
                                        bmp = NewCommonFunctions.getImageAsBitmapFromContestImageServer(imageToLoad.url, contestImageDirectoryName);
                                }
                            } catch (Exception ee) {
                                // A failed download leaves bmp null, and the steps below still
                                // run, so the views fall back to the anonymous image.
                                ee.printStackTrace();
                            }

                        }

                        // The cache file takes the filename itself inside cacheDir. The database
                        // row is added only when this write reports success.
                        boolean bRet = NewCommonFunctions.writeFile(bmp, new File(cacheDir, imageToLoad.url));

                        if(bRet)
                        {
                            // run() is called directly, so the database update finishes on this
                            // worker thread before any view is touched.
                            new InsertImageToDBThread(imageToLoad.url, bmp).run();
                        }
                        else
                        {
                            Log.d("ImageQueueManager", "failed to write the bitmap");
                        }

                        //show the bitmap on the imageView that queued the download
                        if (imageToLoad.imageView != null) {
                            // The tag check skips a view that has since been bound to another
                            // image.
                            synchronized (imageToLoad.imageView) {
                                Object o = imageToLoad.imageView.getTag();
                                if (o != null) {
                                    ImageObjectsHolder imageDataObjects = (ImageObjectsHolder) o;
                                    if (imageDataObjects.bitmapName != null && imageDataObjects.bitmapName.equals(imageToLoad.url)) {
                                        BitmapDisplayer bd = null;
                                        if (bmp != null) {
                                            bd = new BitmapDisplayer(bmp, imageToLoad.imageView);
                                        } else {
                                            bd = new BitmapDisplayer(AppInstanceData.anonymousFishhunterImage, imageToLoad.imageView);
                                        }
                                        // The cast requires every view to be created with an
                                        // Activity context; it is needed to reach runOnUiThread.
                                        Activity a = (Activity) imageToLoad.imageView.getContext();
                                        a.runOnUiThread(bd);
                                    }
                                }
                            }
                        }

                        //the downloaded bitmap shoulds be sent to waiting targetimages
                        //fetch the targetimages that need to get their image view updated
                        synchronized (imageDownloadList) {

                            //retrieve the targetImages directly
                            TargetImages targetImages = getTargetImagesForFilename(imageToLoad.url);
                            // After its views are served, the entry is removed, so a later request
                            // for the same name starts a fresh entry.
                            if (targetImages != null) {
                                ArrayList<ImageView> imageViewArrayList = targetImages.getImageViewArray();
                                if (imageViewArrayList != null && imageViewArrayList.size() > 0) {
                                    for (int i = 0; i < imageViewArrayList.size(); i++) {
                                        try {
                                            ImageView imageView = imageViewArrayList.get(i);
                                            if (imageView != null) {

                                                if (Thread.interrupted())
                                                    continue;

                                                Object o = imageView.getTag();
                                                if (o == null)
                                                    continue;

                                                ImageObjectsHolder imageDataObjects = (ImageObjectsHolder) imageView.getTag();


                                                if (o != null && imageDataObjects.bitmapName != null && imageDataObjects.bitmapName.equals(imageToLoad.url)) {
                                                    BitmapDisplayer bd = null;
                                                    if (bmp != null) {
                                                        bd = new BitmapDisplayer(bmp, imageView);
                                                    } else {
                                                        bd = new BitmapDisplayer(AppInstanceData.anonymousFishhunterImage, imageView);
                                                    }
                                                    Activity a = (Activity) imageView.getContext();
                                                    a.runOnUiThread(bd);
                                                }
                                            }
                                        } catch (Exception ee) {
                                            ee.printStackTrace();
                                        }
                                    }
                                }
                                //Once imageView ref is added to bitmap,
                                //remove this seen targetImage
                                targetImagesArray.remove(targetImages);
                            }

                        }
                    }

                    // Ends the loop when the thread was interrupted during a pass; an interrupt
                    // during the wait arrives as InterruptedException below.
                    if (Thread.interrupted())
                        break;
                }
                while (true);

            } catch (InterruptedException e) {
                // allow thread to exit
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the UI thread. It sets the bitmap, or the shared anonymous image when the bitmap is
     * null, then hides the progress bar held in the view's tag.
     */
    private class BitmapDisplayer implements Runnable
    {
        Bitmap bitmap;
        ImageView imageView;

        public BitmapDisplayer(Bitmap b, ImageView i){bitmap=b; imageView=i;}
        public void run()
        {
            if(bitmap!=null)
            {
                if(imageView!=null)
                {
                    imageView.setImageBitmap(bitmap);
                }
                else
                    Log.d("BitmapDisplayer", "bitmap!=null && imageView==null");
            }
            else
            {
                if(imageView!=null)
                    imageView.setImageBitmap(AppInstanceData.anonymousFishhunterImage);
                else
                    Log.d("BitmapDisplayer", "bitmap==null && imageView==null");
            }
            // The tag must be null or an ImageObjectsHolder; anything else fails the cast.
            Object o = imageView.getTag();
            ImageObjectsHolder imageDataObjects = (ImageObjectsHolder)imageView.getTag();


            if(o!=null && imageDataObjects.progressBar!=null)
            {

                imageDataObjects.progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Run inline by the worker. It stores the filename, the bitmap's byte count, status 1 and the
     * current Unix timestamp through updateImageData.
     */
    private static class InsertImageToDBThread implements Runnable {
        String filename;

        Bitmap bitmap;
        public InsertImageToDBThread(String filename, Bitmap bitmap)
        {
            this.filename = filename;
            this.bitmap = bitmap;
        }

        @Override
        public void run() {
            ImageData imageData = new ImageData();
            imageData.setCreationTimestamp(CommonFunctions.getUnixTimestamp());
            imageData.setImageName(filename);
            // getByteCount is the decoded bitmap's memory size, e.g. 4 bytes per pixel for
            // ARGB_8888, not the size of the cached file.
            imageData.setImageSize(bitmap.getByteCount());
            imageData.setStatus(1);
            AppInstanceData.myFhDbHelper.updateImageData(imageData);
        }
    }


    /**
     * Null views are dropped on add; the list itself is handed to the worker to iterate.
     */
    public class TargetImages {
        String filename;
        ArrayList<ImageView> imageViewArray;
        public TargetImages(String filename)
        {
            this.filename = filename;
            imageViewArray = new ArrayList<>();
        }

        public String getFilename() {
            return filename;
        }

        public void addImageViewReference(ImageView imageView)
        {
            if(imageView!=null)
            {
                imageViewArray.add(imageView);
            }
        }

        public ArrayList<ImageView> getImageViewArray() {
            return imageViewArray;
        }
    }

    /**
     * Set as an ImageView's tag by callers. bitmapName marks the image the view currently wants,
     * and progressBar, when set, is hidden once an image is shown.
     */
    public static class ImageObjectsHolder {
        public String bitmapName;
        public ProgressBar progressBar;
    }

}
