/*
 * Shows a short or long debug toast only when the DEBUG flag is true. The toast is posted to the
 * main looper, so callers on any thread may use it.
 */
package uk.co.valrirex.petrolhead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class Debug {

    /**
     * While this is false, both methods return without showing or posting anything.
     */
    private static final boolean DEBUG = false;

    public static void toast(final Context context, final String msg) {
        if (DEBUG) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public static void toastLong(final Context context, final String msg) {
        if (DEBUG) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

}
