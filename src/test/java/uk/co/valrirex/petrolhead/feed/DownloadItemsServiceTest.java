/*
 * Runs DownloadItemsService directly for favourites and history and checks each reply broadcast
 * and the manager's list. Items that FeedManager already holds are copied instead of fetched, and
 * the rest come from the server in batches.
 */
package uk.co.valrirex.petrolhead.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import feedserver.FeedServer;
import uk.co.valrirex.petrolhead.AppTestCase;
import uk.co.valrirex.petrolhead.favourite.FavouriteManager;
import uk.co.valrirex.petrolhead.history.HistoryManager;
import uk.co.valrirex.petrolhead.mainfeed.FeedManager;
import uk.co.valrirex.petrolhead.model.FeedItem;
import uk.co.valrirex.petrolhead.model.FeedItemBuilder;

public class DownloadItemsServiceTest extends AppTestCase {

    /** Runs the intent through the service as Android would and returns the success of each broadcast. */
    private List<Boolean> run(Intent intent) {
        List<Intent> replies = broadcasts(DownloadItemsService.BROADCAST_ACTION);
        Robolectric.buildService(DownloadItemsService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        List<Boolean> successes = new ArrayList<>();
        for (Intent reply : replies) {
            successes.add(reply.getBooleanExtra(DownloadItemsService.RESULT_SUCCESS, false));
        }
        return successes;
    }

    @Test
    public void heldItemsAreCopiedAndTheRestFetchedInBatchesInSavedOrder() throws Exception {
        saved(25, true);
        // Adding item-05 to FeedManager makes it the one held item.
        FeedItem held = new FeedItemBuilder().setId("item-05").setResourceUrl("r").build();
        FeedManager.getInstance().addItem(held);
        FavouriteManager favourites = FavouriteManager.getInstance(app);

        List<Boolean> replies = run(DownloadItemsService.createFavouritesDownload(app, favourites.getMissingItems().toArray(new String[0])));

        // one for the copy, then one a batch: 20 and 4
        assertEquals("[true, true, true]", replies.toString());
        // Most recently saved first: position i holds item-(25 − i), so item-05 sits at 20.
        assertEquals(25, favourites.size());
        for (int i = 0; i < 25; i++) {
            assertEquals(String.format("item-%02d", 25 - i), favourites.getItem(i).getId());
        }
        // The held object itself is reused, not a fresh one from the server.
        assertSame(held, favourites.getItem(20));
    }

    @Test
    public void aFailedRequestIsReported() {
        FeedServer.stop();
        // A failed fetch still sends one reply, false, and leaves the history empty.
        List<Boolean> replies = run(DownloadItemsService.createHistoryDownload(app, new String[] {"item-01"}));
        assertEquals("[false]", replies.toString());
        assertEquals(0, HistoryManager.getInstance(app).size());
    }
}
