/*
 * Keeps one process-wide record of favourite item ids, stored as rows in the "favourite" table
 * through the base saved-item manager. toggleFavourite deletes the row and item when the id is
 * already known and otherwise registers the item, and createSaveItem stamps that row with the
 * current time; refresh follows in both cases. readIdsFromDatabase returns the stored ids ordered
 * by that time, earliest first.
 */
package uk.co.valrirex.petrolhead.favourite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import uk.co.valrirex.petrolhead.common.BaseSavedItemManager;
import uk.co.valrirex.petrolhead.database.DBHelper;
import uk.co.valrirex.petrolhead.database.PetrolHeadContract;
import uk.co.valrirex.petrolhead.model.FeedItem;

public class FavouriteManager extends BaseSavedItemManager {

    private static final int LIMIT = 100;

    private static FavouriteManager INSTANCE;

    /**
     * Synchronized so concurrent first calls cannot build two instances. Keeping the application
     * context means the singleton holds no activity, and init runs exactly once, right after
     * construction.
     */
    public static synchronized FavouriteManager getInstance(final Context context) {
        if (INSTANCE == null) {
            INSTANCE = new FavouriteManager(context.getApplicationContext());
            INSTANCE.init();
        }
        return INSTANCE;
    }

    private FavouriteManager(Context context) {
        super(context, "favourite");
    }

    public void toggleFavourite(FeedItem item) {
        if (containsId(item.getId())) {
            // The row is deleted by id before the in-memory item is dropped, so both copies lose
            // the entry.
            getDBHelper().getWritableDatabase().delete("favourite", "id=?", new String[] {item.getId()});
            removeItem(item);
        } else {
            registerItem(item);
        }
        refresh();
    }

    @Override
    protected ContentValues createSaveItem(FeedItem item) {
        String id = item.getId();
        return PetrolHeadContract.FavouriteEntry.saveFavourite(id, System.currentTimeMillis());
    }

    @Override
    protected List<String> readIdsFromDatabase(DBHelper dbHelper) {
        List<String> ids = new ArrayList<String>();
        // No order direction is given, so rows sort ascending by save time.
        Cursor cursor = dbHelper.getReadableDatabase().query("favourite", null, null, null, null, null, "time", null);
        while (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex("id"));
            ids.add(id);
        }
        cursor.close();
        return ids;
    }

    public boolean isFavourite(String id) {
        return containsId(id);
    }

}
