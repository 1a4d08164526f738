package com.velvadex.quickshare;

import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;

/**
 * The thumbnail and album art cache: drawables keyed by media or album id, least recently used
 * first out. Its size counts entries, not bytes, and it holds a single entry until resized.
 */
public class BitmapLruCache extends LruCache<Long, Drawable> {

    public BitmapLruCache() {
        super(1);
    }

    /**
     * Sets how many entries the cache keeps, evicting the least recently used beyond that. A size
     * below one, such as twice the item capacity before layout (-1 * 2), keeps a single entry.
     */
    @Override
    public void resize(int maxEntries) {
        super.resize(Math.max(1, maxEntries));
    }
}
