/*
 * Fetches one page of the main feed on the IntentService worker thread. It posts a JSON request
 * built from FeedManager's stored previous and next request ids, the optional current id and a
 * backwards flag, then parses the returned items into FeedManager and queues an image download for
 * each item that has an image URL. Backwards requests prepend items and move the previous cursor,
 * while forward requests append items and move the next cursor. Each side fills the other cursor
 * only while it is still null. A local broadcast with success, item count and the caller's client
 * id always follows, even after a failure.
 */
package uk.co.valrirex.petrolhead.feed;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.valrirex.petrolhead.Debug;
import uk.co.valrirex.petrolhead.download.DownloadImageService;
import uk.co.valrirex.petrolhead.download.StreamUtils;
import uk.co.valrirex.petrolhead.mainfeed.FeedManager;
import uk.co.valrirex.petrolhead.model.FeedItem;
import uk.co.valrirex.petrolhead.model.FeedItemBuilder;

public class DownloadFeedService extends IntentService {

    public static final String BROADCAST_ACTION = "uk.co.example.petrolhead.DOWNLOAD_FEED";
    public static final String RESULT_SUCCESS = "success";
    public static final String RESULT_COUNT = "count";

    /**
     * Public, so callers can add a client id to the intents built below and match the reply
     * broadcast to their request.
     */
    public static final String INTENT_CLIENT_ID = "clientId";

    private static final String URL_FEED = "https://feed-api.example/prod/feed";
    private static final String API_ITEMS = "items";
    private static final String API_CURRENT = "currentId";
    private static final String API_NEXT = "next";
    private static final String API_PREV = "previous";
    private static final String API_BACKWARDS = "backwards";

    private static final String INTENT_CURRENT = "current";
    private static final String INTENT_PREVIOUS = "backwards";

    public static Intent createInitialDownload(Context context, String currentId) {
        Intent intent = new Intent(context, DownloadFeedService.class);
        intent.putExtra(INTENT_CURRENT, currentId);
        return intent;
    }

    public static Intent createDownloadPrevious(Context context) {
        Intent intent = new Intent(context, DownloadFeedService.class);
        intent.putExtra(INTENT_PREVIOUS, true);
        return intent;
    }

    public DownloadFeedService() {
        super(DownloadFeedService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        FeedManager manager = FeedManager.getInstance();

        boolean success = false;
        // Declared before the try so the broadcast can still report them after an exception; count
        // then holds the items added before the failure.
        String clientId = null;
        int count = 0;
        try {
            boolean previous = intent.getBooleanExtra(INTENT_PREVIOUS, false);
            String currentId = intent.getStringExtra(INTENT_CURRENT);
            clientId = intent.getStringExtra(INTENT_CLIENT_ID);

            JSONObject req = new JSONObject();
            // With org.json, putting a null value removes the key, so a cursor that is not yet
            // known is left out of the request.
            req.put(API_PREV, manager.getPreviousRequestId());
            req.put(API_NEXT, manager.getNextRequestId());
            if (currentId != null) {
                req.put(API_CURRENT, currentId);
            }
            req.put(API_BACKWARDS, previous);
            Debug.toastLong(this, req.toString());

            HttpURLConnection con = (HttpURLConnection) new URL(URL_FEED).openConnection();
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setRequestMethod("POST");
            con.getOutputStream().write(req.toString().getBytes());
            con.getOutputStream().flush();

            FeedItemBuilder builder = new FeedItemBuilder();
            String lastId = null;

            JSONObject json = new JSONObject(new String(StreamUtils.read(con.getInputStream())));
            JSONArray array = json.getJSONArray(API_ITEMS);
            for (int i = 0; i < array.length(); i++) {
                // The per-item try skips a malformed item without losing the rest of the page;
                // lastId names the last good item for the message.
                try {
                    builder.updateFrom(array.getJSONObject(i));
                    FeedItem item = builder.build();
                    lastId = item.getId();

                    // count is incremented before the store call, so it counts items built,
                    // whether or not the store keeps them.
                    count++;
                    if (previous) {
                        manager.addPreviousItem(item);
                    } else {
                        manager.addItem(item);
                    }

                    if (item.getImageUrl() != null) {
                        startService(DownloadImageService.createDownloadIntent(this, item.getImageUrl()));
                    }
                } catch (Exception e) {
                    Debug.toast(this, "Skipped item after ["+lastId+"]: " + e.getMessage());
                }
            }

            // getString throws if a key is missing, which sends control to the outer catch:
            // success stays false even though items were already added.
            String next = json.getString(API_NEXT);
            String prev = json.getString(API_PREV);

            // Example: the first backwards request, made while next is still null, sets both
            // cursors; later forward requests then change only next.
            if (previous) {
                manager.setPreviousRequestId(prev);
                if (manager.getNextRequestId() == null) {
                    manager.setNextRequestId(next);
                }
            } else {
                manager.setNextRequestId(next);
                if (manager.getPreviousRequestId() == null) {
                    manager.setPreviousRequestId(prev);
                }
            }
            Debug.toastLong(this, "prev="+prev+", next="+next);

            success = true;
        } catch (Exception e) {
            Debug.toast(this, "EPIC FAIL: " + e.getMessage());
            e.printStackTrace();
        }

        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(this);
        Intent response = new Intent(BROADCAST_ACTION);
        response.putExtra(RESULT_SUCCESS, success);
        response.putExtra(RESULT_COUNT, count);
        response.putExtra(INTENT_CLIENT_ID, clientId);
        mgr.sendBroadcast(response);
    }

}
