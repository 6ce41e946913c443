/*
 * Runs DownloadFeedService directly for initial, forward and backward page requests. It checks the
 * reply broadcast, the items in FeedManager, and the ids FeedManager keeps for the next page in
 * each direction.
 */
package uk.co.valrirex.petrolhead.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import feedserver.FeedServer;
import uk.co.valrirex.petrolhead.AppTestCase;
import uk.co.valrirex.petrolhead.mainfeed.FeedManager;

public class DownloadFeedServiceTest extends AppTestCase {

    /**
     * The same singleton that restartProcess empties before each test, so every test starts with
     * no items.
     */
    private final FeedManager feed = FeedManager.getInstance();

    /** Runs the intent through the service as Android would and returns its broadcast. */
    private Intent run(Intent intent) {
        List<Intent> replies = broadcasts(DownloadFeedService.BROADCAST_ACTION);
        // onHandleIntent runs on the test thread, so the work is done when it returns. Idling the
        // looper then delivers the broadcast into replies.
        Robolectric.buildService(DownloadFeedService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // If no broadcast was sent, the list is empty and get(0) throws.
        return replies.get(0);
    }

    private String ids() {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < feed.size(); i++) {
            // substring(5) cuts the five characters "item-", so item-36 becomes 36.
            ids.append(feed.getItem(i).getId().substring(5)).append(' ');
        }
        return ids.toString().trim();
    }

    @Test
    public void firstPageIsTheNewestNewestFirst() {
        // The clientId extra comes back unchanged in the reply.
        Intent reply = run(DownloadFeedService.createInitialDownload(app, null).putExtra("clientId", "INITIAL"));
        assertTrue(reply.getBooleanExtra(DownloadFeedService.RESULT_SUCCESS, false));
        assertEquals(10, reply.getIntExtra(DownloadFeedService.RESULT_COUNT, 0));
        assertEquals("INITIAL", reply.getStringExtra(DownloadFeedService.INTENT_CLIENT_ID));
        assertEquals("36 35 34 33 32 31 30 29 28 27", ids());
        // The next id is the newest item held, item-36, and the previous id the oldest, item-27.
        assertEquals("item-36", feed.getNextRequestId());
        assertEquals("item-27", feed.getPreviousRequestId());
    }

    @Test
    public void forwardPagesGoOnTopAndBackwardPagesBelow() {
        run(DownloadFeedService.createInitialDownload(app, "item-20"));
        assertEquals("25 24 23 22 21 20 19 18 17 16", ids());

        // An intent with no extras fetches the forward page. The newer items land on top, with
        // item-35 first.
        run(new Intent(app, DownloadFeedService.class));
        assertEquals("item-35", feed.getItem(0).getId());
        assertEquals("item-35", feed.getNextRequestId());

        // The backward page adds items 15 down to 06 below, 30 items in all, and moves the
        // previous id to item-06.
        run(DownloadFeedService.createDownloadPrevious(app));
        assertEquals("35 34 33 32 31 30 29 28 27 26 25 24 23 22 21 20 19 18 17 16 15 14 13 12 11 10 09 08 07 06", ids());
        assertEquals("item-06", feed.getPreviousRequestId());
        assertEquals("item-35", feed.getNextRequestId());
    }

    @Test
    public void anUnreachableServerIsAFailure() {
        FeedServer.stop();
        Intent reply = run(DownloadFeedService.createInitialDownload(app, null));
        assertFalse(reply.getBooleanExtra(DownloadFeedService.RESULT_SUCCESS, true));
        assertEquals(0, feed.size());
    }
}
