/*
 * Holds the names shared by the history and favourite tables: table and column names, content URIs
 * built from one authority, MIME type strings, and helpers that build an id-and-time row for
 * insertion.
 */
package uk.co.valrirex.petrolhead.database;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

public class PetrolHeadContract {

    public static final String CONTENT_AUTHORITY = "uk.co.example.petrolhead";
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
    public static final String PATH_HISTORY = "history";
    public static final String PATH_FAVOURITE = "favourite";

    private static final String BASE_CONTENT_TYPE = "vnd." + CONTENT_AUTHORITY + ".";
    private static final String DIR_ANDROID_CURSOR = "vnd.android.cursor.dir/";
    private static final String ITEM_ANDROID_CURSOR = "vnd.android.cursor.item/";

    /**
     * Define the table contract for the "History" table.
     */
    public static final class HistoryEntry implements BaseColumns {

        public static final String COLUMN_ID = "id";
        public static final String COLUMN_TIME = "time";

        public static final String TABLE_NAME = "history";

        /**
         * Builds a row keyed by the column names above. Because the table's primary key is id, a
         * replacing insert keeps one row per item, holding its latest time.
         */
        public static ContentValues saveHistory(String id, long time) {
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_ID, id);
            cv.put(COLUMN_TIME, time);
            return cv;
        }

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_HISTORY).build();
        /**
         * Evaluates to vnd.android.cursor.item/uk.co.example.petrolhead/history.
         */
        public static final String CONTENT_TYPE = ITEM_ANDROID_CURSOR + CONTENT_AUTHORITY + "/" + PATH_HISTORY;
    }

    /**
     * Define the table contract for the "Favourite" table.
     */
    public static final class FavouriteEntry implements BaseColumns {

        public static final String COLUMN_ID = "id";
        public static final String COLUMN_TIME = "time";

        public static final String TABLE_NAME = "favourite";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_FAVOURITE).build();
        public static final String CONTENT_TYPE = ITEM_ANDROID_CURSOR + CONTENT_AUTHORITY + "/" + PATH_FAVOURITE;

        /**
         * Builds the same row shape as saveHistory, for the favourite table.
         */
        public static ContentValues saveFavourite(String id, long time) {
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_ID, id);
            cv.put(COLUMN_TIME, time);
            return cv;
        }
    }

}
