/*
 * Stores downloaded bitmaps as files in a private cache folder and uses shared preferences as the
 * index from each URL to a generated file name. create builds the index and the folder. On each
 * creation after the first, it also deletes indexed files older than three days, together with
 * their index entries. load, exists and save all go through getFile, which assigns a new file name
 * only when saving.
 */
package uk.co.valrirex.petrolhead.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements a cache on disk to help save downloading the same images again and again.
 */
public class DiskCache {

    /**
     * Three days in milliseconds (259,200,000); the value still fits in an int before it is
     * widened to long.
     */
    private static final long MAX_CACHE_TIME = 1000 * 60 * 60 * 24 * 3;

    private final SharedPreferences prefs;
    private final File cacheDir;

    private DiskCache(String path, SharedPreferences prefs) {
        this.cacheDir = new File(path);
        this.prefs = prefs;
    }

    public static DiskCache create(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("image-cache", Context.MODE_PRIVATE);
        DiskCache dc = new DiskCache(context.getCacheDir().getPath() + File.separator + "image-cache", prefs);
        dc.init(context);
        return dc;
    }

    void init(Context context) {
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }
        else {
            // Inverts the index so that a file on disk can be traced back to the preference key
            // that must be removed along with it.
            Map<String,String> fileToUrl = new HashMap<>();
            for (String url : prefs.getAll().keySet()) {
                String fn = prefs.getString(url, null);
                fileToUrl.put(fn, url);
            }

            File[] files = cacheDir.listFiles();
            long cutoff = System.currentTimeMillis() - MAX_CACHE_TIME;
            for (File f : files) {
                // Only files found in the index are deleted. Their keys are removed too, so later
                // lookups return null instead of a path to a deleted file.
                if (f.lastModified() < cutoff) {
                    String simpleName = f.getName();
                    String url = fileToUrl.get(simpleName);
                    if (url != null) {
                        f.delete();
                        prefs.edit().remove(url).commit();
                    }
                }
            }
        }
    }

    /**
     * Load image
     *
     * @param url URL.
     *
     * @return Bitmap.
     */
    public Bitmap load(String url) {
        Bitmap bitmap = null;
        BufferedInputStream in = null;
        try {
            File file = getFile(url, false);
            // A URL that was never saved has no index entry, so the result stays null and the disk
            // is not touched.
            if (file != null) {
                in = new BufferedInputStream(new FileInputStream(file));
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // Uses the same default density that DownloadImageService uses when it decodes
                // the download.
                opts.inDensity = DisplayMetrics.DENSITY_DEFAULT;
                bitmap = BitmapFactory.decodeStream(in, null, opts);
            }
        } catch (IOException e) {
            // Failed to read file for some reason.
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                    // Don't really care about this.
                }
            }
        }
        return bitmap;
    }

    public boolean exists(String url) {
        File file = getFile(url, false);
        // A URL that has an index entry but no file, as after a failed write, still reads as
        // absent.
        return file != null && file.exists();
    }

    /**
     * Save an item to the disk cache.
     *
     * @param url URL as an identifier for saving the image.
     * @param bitmap Image data.
     */
    public boolean save(String url, Bitmap bitmap) {
        BufferedOutputStream out = null;
        boolean success = false;
        try {
            // Passing true assigns and commits a file name before any bytes are written.
            out = new BufferedOutputStream(new FileOutputStream(getFile(url, true)));
            // PNG is lossless, so the compressor ignores the quality value 90.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            success = true;
        } catch (IOException e) {
            // Failed to create file for some reason.
        }
        finally {
            if (out != null) {
                try {
                    out.close();
                }
                catch (IOException e) {
                    // Don't really care about this.
                }
            }
        }
        return success;
    }

    /**
     * Synchronized so that two threads saving at once cannot claim the same name. The loop keeps
     * reading the clock until it gives a name no other URL uses; for example, a second save within
     * the same millisecond spins until the clock advances.
     */
    private synchronized File getFile(String url, boolean createIfNotExists) {
        String id = prefs.getString(url, null);
        if (id == null && createIfNotExists) {
            do {
                id = "" + System.currentTimeMillis();
            } while (prefs.getAll().containsValue(id));
            prefs.edit().putString(url, id).commit();
        }
        return id != null ? new File(cacheDir, id) : null;
    }

}
