/*
 * Checks that FeedStore puts addItem entries at the newest end and addPreviousItem entries at the
 * oldest, keeps a known id only once when it is added again, and gives null for position 0 while
 * empty.
 */
package uk.co.valrirex.petrolhead.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import uk.co.valrirex.petrolhead.AppTestCase;
import uk.co.valrirex.petrolhead.model.FeedItemBuilder;

public class FeedStoreTest extends AppTestCase {

    @Test
    public void positionsRunNewestFirstAndIdsAreKeptOnce() {
        FeedStore store = new FeedStore();
        assertNull(store.getItem(0));
        FeedItemBuilder builder = new FeedItemBuilder();
        store.addItem(builder.setId("b").build());
        store.addItem(builder.setId("c").build());
        store.addPreviousItem(builder.setId("a").build());
        store.addItem(builder.setId("c").build());
        assertEquals(3, store.size());
        assertEquals("c", store.getItem(0).getId());
        assertEquals("a", store.getItem(2).getId());
        // Positions count from the newest item and indexOf from the oldest, so "a" is at position
        // 2 but at index 0.
        assertEquals(2, store.getPositionOfId("a"));
        assertEquals(0, store.indexOf("a"));
        assertEquals(-1, store.getPositionOfId("x"));
    }
}
