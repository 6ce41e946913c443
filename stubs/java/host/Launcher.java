/*
 * Stand-in for the device that hosts the app: Robolectric plays the device, and this launcher does
 * the rest of the host's part. It starts the feed server's replacement, launches MainActivity,
 * runs each service that the app starts (Robolectric records startService but runs nothing) and
 * prints the screen as text. It asserts nothing: it is the app's start, not a test.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import feedserver.FeedServer;
import uk.co.valrirex.petrolhead.MainActivity;
import uk.co.valrirex.petrolhead.R;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        FeedServer.start();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runServices();
        System.out.println(screen(activity));
        FeedServer.stop();
    }

    /**
     * Runs each service that the app has started, as Android would, until none is left, and
     * delivers the broadcasts that they send. Returns how many ran.
     */
    public static int runServices() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
            shadowOf((Looper)ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
            service.destroy();
            shadowOf(Looper.getMainLooper()).idle();
            count++;
        }
        return count;
    }

    /** The selected tab, then one line a card shown. */
    public static String screen(Activity activity) {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        StringBuilder out = new StringBuilder("[" + tabs.getTabAt(tabs.getSelectedTabPosition()).getText() + "]\n");
        RecyclerView list = activity.findViewById(R.id.feed_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            TextView description = card.findViewById(R.id.description);
            out.append(((TextView)card.findViewById(R.id.title)).getText())
                    .append(" | ").append(description.getVisibility() == View.VISIBLE ? description.getText() : "-")
                    .append(" | image ").append(hasImage(card.findViewById(R.id.large_image)) ? "set" : "none")
                    .append(((ImageButton)card.findViewById(R.id.favourite_button)).getColorFilter() != null ? " | favourite" : "")
                    .append('\n');
        }
        return out.toString();
    }

    /** Whether the view shows a bitmap: the adapter clears a card with an empty BitmapDrawable. */
    public static boolean hasImage(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable)view.getDrawable()).getBitmap() != null;
    }
}
