package uk.co.valrirex.petrolhead.download;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache data in memory.
 */
public class MemoryCache {

    /**
     * Stores the data.
     */
    private final Map<String, Bitmap> cache = new LinkedHashMap<String, Bitmap>();

    /**
     * Stores data if it's not in {@link #cache}.
     */
    private final DiskCache diskCache;

    /**
     * Maximum number of entries.
     */
    private final int capacity;

    public MemoryCache(DiskCache diskCache, int capacity) {
        this.diskCache = diskCache;
        this.capacity = capacity;
    }

    /**
     * Load data from the cache.
     *
     * @param imageId Id of image.
     * @return Data.
     */
    public Bitmap load(String imageId) {
        Bitmap bm = cache.get(imageId);
        if (bm == null) {
            bm = diskCache.load(imageId);
            if (bm != null) {
                // Evicts the oldest inserted entry. get does not reorder a default LinkedHashMap,
                // so this is first-in first-out. Capacity must be at least 1, or next() is called
                // on an empty map.
                if (cache.size() >= capacity) {
                    String remove = cache.keySet().iterator().next();
                    cache.remove(remove);
                }
                cache.put(imageId, bm);
            }
        }
        return bm;
    }

    /**
     * Check the cache for an entry.
     *
     * @param imageId ID.
     * @return True if exists.
     */
    public boolean exists(String imageId) {
        // Can return true while load still returns null, if the disk file fails to decode.
        return cache.containsKey(imageId) || diskCache.exists(imageId);
    }

}
