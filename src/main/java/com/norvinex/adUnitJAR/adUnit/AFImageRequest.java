/*
 * Downloads a list of image URLs on one background thread, keeps each decoded bitmap keyed by its
 * URL, then reports one outcome on the main thread. Callers add URLs and listeners, call download
 * once, read bitmaps with getImageBitmapForUrl after the callback, and call finish to recycle
 * them. The object's monitor guards the listener list and the bitmap map, because both the worker
 * thread and the main thread touch them.
 */
package com.norvinex.adUnitJAR.adUnit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads the images (icon, screenshot) of one ad's app in the background, then tells its
 * listeners on the main thread: success when every image came, failure otherwise.
 */
public class AFImageRequest {

    private final long mAdAppId;
    private final List<AFImageRequestEvents> mListeners = new ArrayList<AFImageRequestEvents>();
    private final List<String> mUrls = new ArrayList<String>();
    private final Map<String, Bitmap> mBitmaps = new HashMap<String, Bitmap>();
    /**
     * Set on the main thread just before the listeners run, so true means the outcome has already
     * been delivered.
     */
    private volatile boolean mCompleted;

    public AFImageRequest(Context context, long adAppId) {
        mAdAppId = adAppId;
    }

    public long getAdAppId() {
        return mAdAppId;
    }

    public synchronized void addListener(AFImageRequestEvents listener) {
        mListeners.add(listener);
    }

    /**
     * Not synchronized, so URLs must be added before download starts, because the worker thread
     * iterates this list.
     */
    public void addImageForDownload(String url) {
        mUrls.add(url);
    }

    public void download() {
        new Thread() {
            @Override
            public void run() {
                boolean ok = true;
                for (String url : mUrls) {
                    try {
                        InputStream in = new URL(url).openStream();
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                        // A stream that decodes to null is still stored as null but marks the
                        // whole request failed; two URLs with one undecodable image give a
                        // failure.
                        ok &= bitmap != null;
                        synchronized (AFImageRequest.this) {
                            mBitmaps.put(url, bitmap);
                        }
                    } catch (Exception e) {
                        ok = false;
                    }
                }
                final boolean success = ok;
                // Posting to the main looper runs the listeners on the UI thread; listeners added
                // after the snapshot below is copied are not told.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        mCompleted = true;
                        List<AFImageRequestEvents> listeners;
                        synchronized (AFImageRequest.this) {
                            listeners = new ArrayList<AFImageRequestEvents>(mListeners);
                        }
                        for (AFImageRequestEvents listener : listeners) {
                            if (success)
                                listener.onImageRequestSuccess(AFImageRequest.this);
                            else
                                listener.onImageRequestFailure(AFImageRequest.this);
                        }
                    }
                });
            }
        }.start();
    }

    public boolean isCompleted() {
        return mCompleted;
    }

    public synchronized Bitmap getImageBitmapForUrl(String url) {
        return mBitmaps.get(url);
    }

    /** Frees the images. */
    public synchronized void finish() {
        for (Bitmap bitmap : mBitmaps.values())
            if (bitmap != null)
                bitmap.recycle();
        mBitmaps.clear();
    }
}
