/*
 * Shows images from URLs in ImageViews without blocking the UI thread. displayImage first checks
 * the memory cache; on a miss it shows a placeholder and queues a BitmapLoader on a five-thread
 * pool. The loader reads the file cache or downloads into it, decodes a downscaled bitmap and
 * posts a BitmapDisplayer to the handler. The imageViews map records the latest URL asked for each
 * view, and both runnables drop their result when that URL has changed, so a recycled view never
 * shows a stale image.
 */
package nl.branotor.mocambique;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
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
 * Loads images asynchronously into an ImageView, caching them on the filesystem and in RAM.
 */
public class ImageLoader {
    MemoryCache memoryCache = new MemoryCache();
    FileCache fileCache;
    /**
     * Weak keys let views that are no longer used be collected; the map is synchronized because
     * worker threads and the UI thread both read it.
     */
    private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    ExecutorService executor;
    /**
     * The handler is tied to the looper of the thread that builds this loader, so that thread has
     * to be the UI thread for the displays to run there.
     */
    Handler handler = new Handler();

    public ImageLoader(Context context) {
        fileCache = new FileCache(context);
        executor = Executors.newFixedThreadPool(5);
    }

	final int placeholderRes = R.drawable.loading;
	
    public void displayImage(String url, ImageView imageView) {
        // Recording the URL first means any earlier job still pending for this view will see a
        // different URL and discard its bitmap.
        imageViews.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            queuePhoto(url, imageView);
            imageView.setImageResource(placeholderRes);
        }
    }

    private void queuePhoto(String url, ImageView imageView) {
        PhotoToLoad photoToLoad = new PhotoToLoad(url, imageView);
        executor.submit(new BitmapLoader(photoToLoad));
    }

    private Bitmap getBitmap(String url) {
        File file = fileCache.fileFor(url);

        //try to get the bitmap from disk cache
        Bitmap bitmap = decodeFile(file);
        // A file that is already cached is decoded without any network access.
        if (bitmap != null)
            return bitmap;

        try {
            //we need to cache the bitmap from the internet to disk
            Bitmap cachedbitmap = null;
            URL imageUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            InputStream is = conn.getInputStream();
            OutputStream os = new FileOutputStream(file);
            // The download is streamed into the cache file and then decoded from that file, so it
            // goes through the same downscaling as a disk-cache hit.
            StreamUtils.copyStream(is, os);
            os.close();
            conn.disconnect();
            cachedbitmap = decodeFile(file);
            return cachedbitmap;
        } catch (Throwable th) {
            th.printStackTrace();
            // After an OutOfMemoryError the memory cache is cleared to free space; every failure
            // returns null, and the view then gets the placeholder.
            if (th instanceof OutOfMemoryError)
                memoryCache.clear();
            return null;
        }
    }

    /**
     * Decodes a Bitmap from the supplied file, downscaling the image to a plausible size to try and fit
     * it into available memory.
     *
     * @param file = the File holding the bitmap
     * @return a bitmap scaled (so that even large images are memory/cpu friendly)
     */
    private Bitmap decodeFile(File file) {
        try {
            //decode image size
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            FileInputStream inputStream = new FileInputStream(file);
            // With inJustDecodeBounds set, only the dimensions are read and no pixel memory is
            // allocated.
            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();

            // find the correct scale value. It should be the power of 2.
            int width = options.outWidth, height = options.outHeight;
            int scale = 1;
            while (true) {
                // Halving stops once either half would drop below 70; for a 1000x600 image this
                // gives 500x300, 250x150, 125x75, so scale is 8.
                if ((width / 2 < 70) || (height / 2 < 70))
                    break;
                width /= 2;
                height /= 2;
                scale *= 2;
            }

            // decode with inSampleSize
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = scale;
            inputStream = new FileInputStream(file);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options2);
            inputStream.close();

            return bitmap;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns true when the view now shows a different URL or has no entry, meaning this job's
     * result must not be displayed.
     */
    boolean imageViewReused(PhotoToLoad photoToLoad) {
        String tag = imageViews.get(photoToLoad.imageView);
        return tag == null || !tag.equals(photoToLoad.url);
    }


    /**
     * Task for the queue
     */
    private class PhotoToLoad {
        public String url;
        public ImageView imageView;

        public PhotoToLoad(String url, ImageView imageView) {
            this.url = url;
            this.imageView = imageView;
        }
    }


    class BitmapLoader implements Runnable {
        PhotoToLoad photoToLoad;

        BitmapLoader(PhotoToLoad photoToLoad) {
            this.photoToLoad = photoToLoad;
        }

        @Override
        public void run() {
            try {
                // Checking before the download skips work for views that were already reused.
                if (imageViewReused(photoToLoad))
                    return;
                Bitmap bitmap = getBitmap(photoToLoad.url);
                memoryCache.put(photoToLoad.url, bitmap);
                // Checking again after the slow download catches views reused while it ran.
                if (imageViewReused(photoToLoad))
                    return;
                BitmapDisplayer bitmapDisplayer = new BitmapDisplayer(bitmap, photoToLoad);
                handler.post(bitmapDisplayer);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }


    /**
     * Used to display bitmap in the UI thread
     */
    class BitmapDisplayer implements Runnable {
        Bitmap bitmap;
        PhotoToLoad photoToLoad;

        public BitmapDisplayer(Bitmap bitmap, PhotoToLoad photoToLoad) {
            this.bitmap = bitmap;
            this.photoToLoad = photoToLoad;
        }

        public void run() {
            // The final check runs on the UI thread right before drawing, the last chance to catch
            // a reused view.
            if (imageViewReused(photoToLoad))
                return;
            if (bitmap != null)
                photoToLoad.imageView.setImageBitmap(bitmap);
            else
                photoToLoad.imageView.setImageResource(placeholderRes);
        }
    }

}
