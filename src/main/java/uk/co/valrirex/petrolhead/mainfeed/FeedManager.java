/*
 * Holds the main feed for the whole process, with an eagerly created singleton. It passes item
 * storage and lookup to a FeedStore. It also keeps two paging ids: maxId for requesting newer
 * items and minId for requesting older ones. Both are null until set, and nothing here
 * synchronizes access.
 */
package uk.co.valrirex.petrolhead.mainfeed;

import uk.co.valrirex.petrolhead.feed.FeedSource;
import uk.co.valrirex.petrolhead.feed.FeedStore;
import uk.co.valrirex.petrolhead.model.FeedItem;

public class FeedManager implements FeedSource {

    private static final FeedManager INSTANCE = new FeedManager();

    public static FeedManager getInstance() {
        return INSTANCE;
    }

    private final FeedStore store = new FeedStore();

    private String maxId, minId;

    private FeedManager() {

    }

    @Override
    public void addItem(FeedItem item) {
        store.addItem(item);
    }

    @Override
    public int size() {
        return store.size();
    }

    @Override
    public FeedItem getItem(int position) {
        return store.getItem(position);
    }

    @Override
    public int getPositionOfId(String id) {
        return store.getPositionOfId(id);
    }

    /**
     * Older items go through a separate store call from addItem, used when paging backwards.
     */
    public void addPreviousItem(FeedItem item) {
        store.addPreviousItem(item);
    }

    public String getNextRequestId() {
        return maxId;
    }

    public String getPreviousRequestId() {
        return minId;
    }

    public void setPreviousRequestId(String minId) {
        this.minId = minId;
    }

    public void setNextRequestId(String maxId) {
        this.maxId = maxId;
    }

    public FeedItem getItemById(String id) {
        return store.getItemById(id);
    }
}
