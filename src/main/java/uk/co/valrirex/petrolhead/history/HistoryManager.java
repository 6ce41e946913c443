/*
 * Persists the ids of viewed feed items in the "history" table through BaseSavedItemManager. There
 * is one lazily created instance per process, built from the application context, and init runs
 * once right after construction. viewedItem registers an item, and createSaveItem turns it into a
 * row holding its id and the current time. readIdsFromDatabase loads the ids oldest first and
 * deletes the oldest rows beyond the limit.
 */
package uk.co.valrirex.petrolhead.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import uk.co.valrirex.petrolhead.common.BaseSavedItemManager;
import uk.co.valrirex.petrolhead.database.DBHelper;
import uk.co.valrirex.petrolhead.database.PetrolHeadContract;
import uk.co.valrirex.petrolhead.model.FeedItem;

public class HistoryManager extends BaseSavedItemManager {

    /**
     * Maximum history rows kept; with 103 rows, the 3 oldest are deleted on the next read.
     */
    private static final int LIMIT = 100;

    private static HistoryManager INSTANCE = null;

    private HistoryManager(Context appContext) {
        super(appContext, "history");
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances; holding the application
     * context keeps the singleton from pinning an Activity.
     */
    public synchronized static HistoryManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new HistoryManager(context.getApplicationContext());
            INSTANCE.init();
        }
        return INSTANCE;
    }

    public void viewedItem(FeedItem item) {
        registerItem(item);
    }

    @Override
    protected ContentValues createSaveItem(FeedItem item) {
        // This timestamp is the sort key used when the ids are read back.
        return PetrolHeadContract.HistoryEntry.saveHistory(item.getId(), System.currentTimeMillis());
    }

    @Override
    protected List<String> readIdsFromDatabase(DBHelper dbHelper) {
        List<String> ids = new ArrayList<>();
        // Ordering by "time" with no direction sorts ascending, so index 0 is the oldest entry.
        Cursor cursor = dbHelper.getReadableDatabase().query("history", null,
                null, null, null, null, "time", null);
        while (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex("id"));
            ids.add(id);
        }
        cursor.close();

        // Trim the oldest entries so at most LIMIT remain
        while (ids.size() > LIMIT) {
            // Removing index 0 drops the oldest id from the returned list and deletes its row,
            // keeping memory and table in step.
            String id = ids.remove(0);
            dbHelper.getWritableDatabase().delete("history", "id=?", new String[]{id});
        }
        return ids;
    }

}
