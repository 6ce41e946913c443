/*
 * Checks image download through DownloadManager and the service behind it, the two caches it
 * fills, and that a list fragment stops listening for images once another tab replaces it.
 */
package uk.co.valrirex.petrolhead.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import host.Launcher;
import uk.co.valrirex.petrolhead.AppTestCase;

public class DownloadImageServiceTest extends AppTestCase {

    /**
     * Three image URLs: the first two come back as bitmaps of different sizes, and the third never
     * reaches the listener.
     */
    private static final String WIDE = "https://feed-api.example/images/wide.png?item=1";
    private static final String NARROW = "https://feed-api.example/images/narrow.png?item=2";
    private static final String MISSING = "https://feed-api.example/images/none.png";

    @Test
    public void imagesAreFetchedScaledCachedAndHandedOn() throws Exception {
        final Map<String, Bitmap> images = new HashMap<>();
        DownloadManager manager = new DownloadManager(app);
        for (String url : new String[] {WIDE, NARROW, MISSING}) {
            manager.getImage(url, new DownloadManager.DownloadListener() {
                @Override public void onImageDownloaded(String url, Bitmap image) {
                    images.put(url, image);
                }
            });
        }
        // The listeners are called only once the queued service work runs here.
        Launcher.runServices();

        // The wide image comes back at 400 by 225 and the narrow one 320 wide, and the disk cache
        // holds the same scaled sizes.
        assertEquals(400, images.get(WIDE).getWidth());
        assertEquals(225, images.get(WIDE).getHeight());
        assertEquals(320, images.get(NARROW).getWidth());
        // A URL that fails gives no callback at all, not a null bitmap.
        assertFalse(images.containsKey(MISSING));
        DiskCache disk = DiskCache.create(app);
        assertEquals(400, disk.load(WIDE).getWidth());
        assertEquals(320, disk.load(NARROW).getWidth());
    }

    @Test
    public void aListLeftForAnotherTabNoLongerWaitsForImages() throws Exception {
        selectTab(launch().get(), 1);
        // LocalBroadcastManager's private mActions maps each action to its registered receivers.
        Map<String, List<?>> waiting = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(app), "mActions");
        // Only one receiver is left for the image broadcast, so the replaced feed list has not
        // kept its registration as well.
        assertEquals(1, waiting.get(DownloadImageService.BROADCAST_ACTION).size());
    }

    @Test
    public void diskCacheDropsMappedFilesOverThreeDaysOld() throws Exception {
        DiskCache disk = DiskCache.create(app);
        Bitmap image = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        disk.save("old", image);
        disk.save("new", image);
        // The cache directory and the preferences file are both named image-cache; the preferences
        // map each key to a file name.
        File cache = new File(app.getCacheDir(), "image-cache");
        File old = new File(cache, app.getSharedPreferences("image-cache", 0).getString("old", null));
        File unmapped = new File(cache, "unmapped");
        assertTrue(unmapped.createNewFile());
        // 4 × 24 × 3600 = 345,600 in int, then × 1000L gives 345,600,000 ms as a long.
        long fourDaysAgo = System.currentTimeMillis() - 4 * 24 * 3600 * 1000L;
        old.setLastModified(fourDaysAgo);
        unmapped.setLastModified(fourDaysAgo);

        // Creating the cache again prunes it. The old mapped file and its key go and the new one
        // stays; an unmapped file is left even though it is just as old.
        disk = DiskCache.create(app);
        assertFalse(disk.exists("old"));
        assertFalse(old.exists());
        assertTrue(disk.exists("new"));
        assertTrue(unmapped.exists());
    }

    @Test
    public void memoryCacheEvictsTheOldestEntry() {
        DiskCache disk = DiskCache.create(app);
        Bitmap image = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // A memory cache of two entries in front of the disk cache.
        MemoryCache memory = new MemoryCache(disk, 2);
        for (String id : new String[] {"a", "b", "c"}) {
            disk.save(id, image);
            // Each load misses memory, reads from disk and adds the entry, so the third load
            // evicts a.
            assertNotNull(memory.load(id));
        }
        // With the files gone, memory is the only source left, so the loads below show what memory
        // kept.
        for (File file : new File(app.getCacheDir(), "image-cache").listFiles()) {
            file.delete();
        }
        assertNull(memory.load("a"));
        assertNotNull(memory.load("b"));
        assertNotNull(memory.load("c"));
    }
}
