/*
 * Fills the favourites or history store with full feed items for a list of ids, running on the
 * IntentService worker thread. Ids already held by FeedManager are copied across directly. The
 * rest are requested from the items endpoint in batches of at most MAX_ITEMS, parsed into the same
 * store, and their images queued for download. A success broadcast follows the copy step when
 * anything was copied and follows each fetched batch, and a failure broadcast is sent if anything
 * throws. An unknown store or an empty id list returns with no broadcast.
 */
package uk.co.valrirex.petrolhead.feed;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.valrirex.petrolhead.Debug;
import uk.co.valrirex.petrolhead.download.DownloadImageService;
import uk.co.valrirex.petrolhead.download.StreamUtils;
import uk.co.valrirex.petrolhead.favourite.FavouriteManager;
import uk.co.valrirex.petrolhead.history.HistoryManager;
import uk.co.valrirex.petrolhead.mainfeed.FeedManager;
import uk.co.valrirex.petrolhead.model.FeedItem;
import uk.co.valrirex.petrolhead.model.FeedItemBuilder;

public class DownloadItemsService extends IntentService {

    public static final String BROADCAST_ACTION = "uk.co.example.petrolhead.DOWNLOAD_ITEMS";
    public static final String RESULT_SUCCESS = "success";

    /**
     * Set by the two factory methods and read back in onHandleIntent, where any other value,
     * including the -1 default, stops the request.
     */
    private static final int STORE_FAVS = 1;
    private static final int STORE_HISTORY = 2;

    private static final String URL_ITEMS = "https://feed-api.example/prod/items";
    private static final String API_ITEMS = "items";
    private static final String API_IDS = "ids";

    private static final String INTENT_STORE = "store";
    private static final String INTENT_IDS = "ids";

    private static final int MAX_ITEMS = 20;


    public static Intent createFavouritesDownload(Context context, String[] ids) {
        Intent intent = new Intent(context, DownloadItemsService.class);
        intent.putExtra(INTENT_IDS, ids);
        intent.putExtra(INTENT_STORE, STORE_FAVS);
        return intent;
    }

    public static Intent createHistoryDownload(Context context, String[] ids) {
        Intent intent = new Intent(context, DownloadItemsService.class);
        intent.putExtra(INTENT_IDS, ids);
        intent.putExtra(INTENT_STORE, STORE_HISTORY);
        return intent;
    }

    public DownloadItemsService() {
        super(DownloadItemsService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Both managers are assigned here, so each serves as a FeedSource that items are added to.
        FeedSource store;

        int storeId = intent.getIntExtra(INTENT_STORE, -1);
        switch (storeId) {
            case STORE_FAVS:
                store = FavouriteManager.getInstance(this);
                break;
            case STORE_HISTORY:
                store = HistoryManager.getInstance(this);
                break;
            default:
                return;
        }

        try {
            String[] ids = intent.getStringArrayExtra(INTENT_IDS);
            // Returning here sends no broadcast, so a listener waiting on it gets no reply.
            if (ids == null || ids.length == 0) {
                return;
            }

            FeedManager feedManager = FeedManager.getInstance();
            boolean copied = false;
            // A set drops repeated ids, so each missing id is requested once; their order is not
            // kept.
            Set<String> missing = new HashSet<String>();

            for (String id : ids) {
                FeedItem item = feedManager.getItemById(id);
                if (item != null) {
                    store.addItem(item);
                    copied = true;
                } else {
                    missing.add(id);
                }
            }

            // Lets listeners show the copied items before any network call is made.
            if (copied) {
                broadcast(true);
            }

            // Example: 45 missing ids become batches of 20, 20 and 5. With no missing ids the list
            // is empty and no request is made.
            Collection<JSONArray> queries = splitIds(missing);
            for (JSONArray batch : queries) {

                JSONObject req = new JSONObject();
                req.put(API_IDS, batch);
                Debug.toastLong(this, req.toString());

                HttpURLConnection con = (HttpURLConnection) new URL(URL_ITEMS).openConnection();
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
                    // A bad item is skipped while the rest of the batch is still stored.
                    try {
                        builder.updateFrom(array.getJSONObject(i));
                        FeedItem item = builder.build();
                        lastId = item.getId();

                        store.addItem(item);

                        if (item.getImageUrl() != null) {
                            startService(DownloadImageService.createDownloadIntent(this, item.getImageUrl()));
                        }
                    } catch (Exception e) {
                        Debug.toast(this, "Skipped item after ["+lastId+"]: " + e.getMessage());
                    }
                }

                // Sent once per batch, so a listener may receive several success broadcasts for
                // one request.
                broadcast(true);
            }

        } catch (Exception e) {
            Debug.toast(this, "EPIC FAIL: " + e.getMessage());
            e.printStackTrace();

            // Earlier success broadcasts may already have gone out, so a failure can follow them.
            broadcast(false);
        }
    }

    /**
     * Starts a new array when there is none yet or the current one holds MAX_ITEMS ids; for
     * example, 21 ids give arrays of 20 and 1, and no ids give an empty list.
     */
    private Collection<JSONArray> splitIds(Collection<String> ids) {
        List<JSONArray> list = new ArrayList<JSONArray>();
        JSONArray current = null;
        for (String id : ids) {
            if (current == null || current.length() >= MAX_ITEMS) {
                current = new JSONArray();
                list.add(current);
            }
            current.put(id);
        }
        return list;
    }

    private void broadcast(boolean success) {
        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(this);
        Intent response = new Intent(BROADCAST_ACTION);
        response.putExtra(RESULT_SUCCESS, success);
        mgr.sendBroadcast(response);
    }

}
