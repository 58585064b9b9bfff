// Stand-in for the camera SDK's com.whiftec.util.AsyncImageLoader (background bitmap decoding with a cache).
package com.whiftec.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncImageLoader {
    public interface ImageCallback {
        void imageLoaded(Bitmap bitmap, String path);
    }

    private final HashMap<String, SoftReference<Bitmap>> mCache = new HashMap<String, SoftReference<Bitmap>>();
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns the cached bitmap for path, or null after starting to decode thumbnailPath (scaled
     * down by sampleSize) on a background thread; the callback then gets it on the main thread.
     */
    public Bitmap loadBitmap(final String path, final String thumbnailPath, final int sampleSize, final ImageCallback callback) {
        synchronized (mCache) {
            SoftReference<Bitmap> ref = mCache.get(path);
            if (ref != null && ref.get() != null)
                return ref.get();
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;
                final Bitmap bitmap = BitmapFactory.decodeFile(thumbnailPath, options);
                if (bitmap == null)
                    return;
                synchronized (mCache) {
                    mCache.put(path, new SoftReference<Bitmap>(bitmap));
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null)
                            callback.imageLoaded(bitmap, path);
                    }
                });
            }
        });
        return null;
    }
}
