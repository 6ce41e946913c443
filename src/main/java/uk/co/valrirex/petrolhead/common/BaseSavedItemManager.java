package uk.co.valrirex.petrolhead.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import uk.co.valrirex.petrolhead.database.DBHelper;
import uk.co.valrirex.petrolhead.feed.FeedSource;
import uk.co.valrirex.petrolhead.feed.FeedStore;
import uk.co.valrirex.petrolhead.model.FeedItem;

/**
 * Defines a base class for locally-saved items such as history.
 */
abstract public class BaseSavedItemManager implements FeedSource {

    /**
     * All downloaded items are stored here for quick access.
     */
    private final FeedStore store = new FeedStore();

    /**
     * Contains all feed item IDs, in the right order.
     */
    private final List<String> ids = new ArrayList<>();

    /**
     * Stores all items that will be added to the feed store during the current {@link #refresh} operation.
     */
    private final List<FeedItem> pending = new ArrayList<>();

    private final DBHelper helper;
    private final Context context;
    private final String tableName;

    protected BaseSavedItemManager(Context context, String table) {
        this.context = context;
        this.helper = new DBHelper(context);
        this.tableName = table;
    }

    protected DBHelper getDBHelper() {
        return helper;
    }

    /**
     * Inserts the item right after the nearest earlier id in ids that is already in the store.
     * This keeps the store in ids order whatever order downloads finish in. An id not in ids, or
     * with no earlier stored id, goes to position 0.
     */
    @Override
    public void addItem(FeedItem item) {

        //  Find location in feed to insert the item.
        int pos = ids.indexOf(item.getId());
        for (int i = pos - 1; i >= 0; --i) {
            int index = store.indexOf(ids.get(i));
            if (index >= 0) {
                store.addItem(item, index + 1);
                return;
            }
        }
        store.addItem(item, 0);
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
     * Registers a feed item with the database as having been saved, and adds it to the pending list.
     *
     * @param item Feed item.
     */
    protected void registerItem(FeedItem item) {
        // CONFLICT_REPLACE relies on id being the primary key. Saving an item again replaces its
        // row instead of failing.
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues v = createSaveItem(item);
        db.insertWithOnConflict(tableName, null, v, SQLiteDatabase.CONFLICT_REPLACE);
        pending.add(item);
    }

    protected boolean containsId(String id) {
        return ids.contains(id);
    }

    /**
     * Make all the pending items actually appear in the feed.
     */
    public void refresh() {
        // Removing first moves an item that is already present to the end of both lists instead of
        // duplicating it.
        for (FeedItem item : pending) {
            removeItem(item);
            ids.add(item.getId());
            store.addItem(item);
        }
        pending.clear();
    }

    protected void removeItem(FeedItem item) {
        store.removeItem(item.getId());
        ids.remove(item.getId());
    }

    protected void init() {
        // Appends the stored ids, so a second call would list every id twice.
        ids.addAll(readIdsFromDatabase(helper));
    }

    /**
     * Get list of IDs that have not been downloaded yet.
     *
     * @return IDs.
     */
    public Collection<String> getMissingItems() {
        List<String> missing = new ArrayList<>();
        for (String id : ids) {
            if (!store.hasId(id)) {
                // Each id is inserted at index 0, so the result is in the reverse of ids order.
                missing.add(0, id);
            }
        }
        return missing;
    }

    /**
     * Create the content values for saving an item.
     *
     * @param item Feed item.
     * @return Content values.
     */
    abstract protected ContentValues createSaveItem(FeedItem item);

    /**
     * Read the saved item IDs from database.
     *
     * @param helper Database helper.
     * @return Saved item IDs.
     */
    abstract protected List<String> readIdsFromDatabase(DBHelper helper);

}
