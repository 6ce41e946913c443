/*
 * Hands out images by URL to callers through a listener. getImage first tries the memory cache,
 * which falls back to disk; otherwise it records the listener and starts DownloadImageService.
 * When the service broadcasts a finished URL, the stored listener is taken out and the image is
 * loaded from the cache again. release must be called to stop receiving broadcasts.
 */
package uk.co.valrirex.petrolhead.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Manages image downloading.
 */
public class DownloadManager {

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            fireListener(DownloadImageService.getImageUrl(intent));
        }
    };

    private final Context context;
    private final MemoryCache cache;
    private final Map<String, DownloadListener> listeners = new HashMap<>();

    public DownloadManager(Context context) {
        this.context = context;
        // Keeps up to 10 bitmaps in memory on top of the disk cache.
        this.cache = new MemoryCache(DiskCache.create(context), 10);
        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(context);
        mgr.registerReceiver(receiver, new IntentFilter(DownloadImageService.BROADCAST_ACTION));
    }

    /**
     * Stops listening for downloads. The manager must not be used after this.
     */
    public void release() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    public void getImage(String url, DownloadListener listener) {
        if (url != null && !loadImage(url, listener)) {
            // Only one listener is kept per URL, so a second request for a URL that is still
            // downloading replaces the first listener.
            listeners.put(url, listener);
            Intent intent = DownloadImageService.createDownloadIntent(context, url);
            context.startService(intent);
        }
    }

    private void fireListener(String url) {
        DownloadListener listener = listeners.remove(url);
        loadImage(url, listener);
    }

    /**
     * Returns true only when a bitmap was loaded and a listener was given. A null listener, as
     * when a broadcast arrives for a URL nobody asked for, just fills the memory cache.
     */
    private boolean loadImage(String id, DownloadListener listener) {
        if (cache.exists(id)) {
            Bitmap image = cache.load(id);
            if (image != null && listener != null) {
                listener.onImageDownloaded(id, image);
                return true;
            }
        }
        return false;
    }

    /**
     * Interface for getting asynchronous notification of an image downloading.
     */
    public interface DownloadListener {

        /**
         * Called once image has been downloaded.
         *
         * @param imageId Image identifier.
         * @param image Image data.
         */
        public void onImageDownloaded(String imageId, Bitmap image);
    }

}
