package uk.co.valrirex.petrolhead.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Maintain configuration data.
 */
public class Config {

    private static final String LAST_ID = "last";

    private final SharedPreferences prefs;

    private Config(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * Create a new configuration data manager.
     *
     * @param context Context.
     * @return Config.
     */
    public static Config create(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        return new Config(prefs);
    }

    /**
     * Return the last ID downloaded.
     *
     * @return Last ID.
     */
    public String getLastId() {
        // Returns null until setLastId has been called.
        return prefs.getString(LAST_ID, null);
    }

    /**
     * Save the last ID downloaded.
     *
     * @param id ID.
     */
    public void setLastId(String id) {
        // commit writes synchronously, so the value is saved when this returns.
        prefs.edit().putString(LAST_ID, id).commit();
    }

}
