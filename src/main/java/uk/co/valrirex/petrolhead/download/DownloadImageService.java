/*
 * Makes sure one image URL is in the disk cache, working as a background service. It downloads the
 * image only when the cache lacks it, scales it to at most 400 pixels wide, saves it, and then
 * sends a local broadcast carrying the URL. Requests arrive as intents built by
 * createDownloadIntent and are handled one at a time on the service's worker thread. No broadcast
 * is sent when the download or the save fails.
 */
package uk.co.valrirex.petrolhead.download;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class DownloadImageService extends IntentService {

    /**
     * DownloadManager listens for this action and reads the URL back with getImageUrl.
     */
    public static final String BROADCAST_ACTION = "uk.co.example.petrolhead.DOWNLOAD_IMAGE";
    public static final String INTENT_URL = "url";

    private static final int BUFFER_SIZE = 1024;

    private DiskCache diskCache;

    /*
     * Screen size, set in getSize() but not read.
     */
    private int screenHeight;
    private int screenWidth;

    public static Intent createDownloadIntent(Context context, String url) {
        Intent intent = new Intent(context, DownloadImageService.class);
        intent.putExtra(INTENT_URL, url);
        return intent;
    }

    public static String getImageUrl(Intent intent) {
        return intent.getStringExtra(INTENT_URL);
    }

    public DownloadImageService() {
        super("DownloadImageService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Each service instance gets one disk cache, and creating it also prunes expired files.
        diskCache = DiskCache.create(this);
        getSize();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra(INTENT_URL);
        if (url != null) {
            boolean success = true;
            // An image already on disk counts as a success, so listeners still get a broadcast
            // without any network call.
            if (!diskCache.exists(url)) {
                success = downloadFromServer(url);
            }
            if (success) {
                LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(this);
                Intent i = new Intent(BROADCAST_ACTION);
                i.putExtra(INTENT_URL, url);
                mgr.sendBroadcast(i);
            }
        }
    }

    /**
     * Any exception, whether from a bad URL, a network error or an image that cannot be decoded,
     * is swallowed and leaves the result false.
     */
    private boolean downloadFromServer(String endpoint) {
        boolean success = false;
        try {
            URL url = new URL(endpoint);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            BufferedInputStream in = new BufferedInputStream(conn.getInputStream(), BUFFER_SIZE);
            byte[] data = StreamUtils.read(in);
            if (data.length > 0) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inDensity = DisplayMetrics.DENSITY_DEFAULT;
                Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                int maxSize = 400;
                // Only the width is capped, and images are never enlarged. An 800x600 image gets
                // ratio 0.5 and becomes 400x300, while a 300-pixel-wide image keeps ratio 1.0 and
                // its size.
                double ratio = Math.min((double)maxSize / image.getWidth(), 1.0);
                image = Bitmap.createScaledBitmap(image, (int) (image.getWidth() * ratio), (int) (image.getHeight() * ratio), true);
                success = diskCache.save(endpoint, image);
            }
        } catch (Exception e) {
        }
        return success;
    }

    @SuppressLint("NewApi")
    private void getSize() {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // Display.getSize needs API 13; older versions fall back to the display's width and height
        // getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        }
        else {
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }
    }

}
