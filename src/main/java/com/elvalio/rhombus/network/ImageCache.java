/*
 * Holds decoded bitmaps in memory, keyed by URL and usually reached through one shared instance
 * created on first use. Entries stay until trimMemory empties the whole map.
 */
package com.elvalio.rhombus.network;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.HashMap;

public class ImageCache {

    private static String LOG_TAG =  "ImageCache";
    private static ImageCache singleInstance;

    private HashMap<String, Bitmap> cache;

    public ImageCache() {
        super();
        cache = new HashMap<>();
    }

    public static ImageCache getSharedInstance() {
        if (singleInstance == null) {
            singleInstance = new ImageCache();
        }
        return singleInstance;
    }

    public Bitmap get(String url) {
        return cache.get(url);
    }

    public void set(String url, Bitmap data) {
        cache.put(url, data);
    }

    /**
     * Every level, low or high, drops all entries; the level only appears in the log.
     */
    public void trimMemory(int level) {
        Log.d(LOG_TAG, "trimMemory level " + level);
        clear();
    }

    private void clear() {
        cache.clear();
    }
}
