/*
 * Base for the app's Robolectric tests, with helpers that drive MainActivity the way a user would.
 * Before each test it takes the application, wipes the app's in-memory singletons and static list
 * state, and starts the feed server. Tests launch the activity, then call Launcher.runServices and
 * settle so that queued service work and main-looper tasks finish before they inspect the list.
 * restartProcess and saved let a test persist data, drop what is in memory and launch again, to
 * see what survives.
 */
package uk.co.valrirex.petrolhead;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import feedserver.FeedServer;
import host.Launcher;
import uk.co.valrirex.petrolhead.favourite.FavouriteFeedListFragment;
import uk.co.valrirex.petrolhead.favourite.FavouriteManager;
import uk.co.valrirex.petrolhead.feed.FeedStore;
import uk.co.valrirex.petrolhead.history.HistoryFeedListFragment;
import uk.co.valrirex.petrolhead.history.HistoryManager;
import uk.co.valrirex.petrolhead.mainfeed.FeedManager;
import uk.co.valrirex.petrolhead.mainfeed.MainFeedListFragment;
import uk.co.valrirex.petrolhead.model.FeedItemBuilder;

/**
 * Each test runs as a fresh process of the app against the running feed server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected Application app;

    @Before
    public void freshProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Memory is reset before the server starts, so a test begins with empty managers and a
        // running server. Tests that need no server call FeedServer.stop themselves.
        restartProcess();
        FeedServer.start();
    }

    /** Clears what a process keeps in memory; the database and settings stay. */
    protected static void restartProcess() {
        // Pops recorded service starts until none are left, so intents queued before the restart
        // are not seen as started by the new process.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // services of the previous process are dropped
        }
        // Nulling these singleton fields makes the next getInstance build fresh objects. Receivers
        // registered with the old LocalBroadcastManager, by fragments or by broadcasts(), go with
        // it.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(FavouriteManager.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(HistoryManager.class, "INSTANCE", null);
        // FeedManager is emptied in place rather than nulled. Its store gets a new FeedStore and
        // both paging ids are cleared, so it holds no items and no paging position.
        FeedManager feed = FeedManager.getInstance();
        ReflectionHelpers.setField(feed, "store", new FeedStore());
        feed.setNextRequestId(null);
        feed.setPreviousRequestId(null);
        // Each list fragment class keeps a static STATE that would otherwise outlive the restart;
        // all three are cleared.
        for (Class<?> list : new Class<?>[] {MainFeedListFragment.class, FavouriteFeedListFragment.class, HistoryFeedListFragment.class}) {
            ReflectionHelpers.setStaticField(list, "STATE", null);
        }
    }

    /** Saves items item-01 to item-{count} with the manager, oldest first, then starts afresh. */
    protected void saved(int count, boolean favourites) throws Exception {
        // One builder is reused, and each pass sets the id and resource URL before build. With
        // count 3 the ids are item-01, item-02 and item-03; %02d keeps them two digits up to 99,
        // and item-100 has three.
        FeedItemBuilder builder = new FeedItemBuilder();
        for (int i = 1; i <= count; i++) {
            builder.setId(String.format("item-%02d", i)).setResourceUrl("r");
            if (favourites) {
                FavouriteManager.getInstance(app).toggleFavourite(builder.build());
            } else {
                HistoryManager.getInstance(app).viewedItem(builder.build());
            }
            // Makes consecutive saves fall in different milliseconds, so their save order stays
            // distinguishable.
            Thread.sleep(1);
        }
        restartProcess();
    }

    /** The local broadcasts with this action from now on, as they arrive. */
    protected List<Intent> broadcasts(String action) {
        // The list fills on the main looper as local broadcasts are delivered, so callers idle the
        // looper before reading it.
        final List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent broadcast) {
                received.add(broadcast);
            }
        }, new IntentFilter(action));
        return received;
    }

    /** Launches the app as its launcher does and runs the services it starts. */
    protected static ActivityController<MainActivity> launch() throws Exception {
        // setup runs create, start and resume, so the feed list fragment is in place before the
        // services run.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Launcher.runServices();
        return controller;
    }

    /** Lets layout and animations finish. */
    protected static void settle() {
        // Advances the main looper clock by two seconds and runs the delayed tasks that fall due
        // in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Returns the value of Launcher.runServices, which the retry tests compare with 3.
     */
    protected static int selectTab(MainActivity activity, int position) throws Exception {
        ((TabLayout)activity.findViewById(R.id.tabs)).getTabAt(position).select();
        int services = Launcher.runServices();
        settle();
        return services;
    }

    protected static RecyclerView list(MainActivity activity) {
        return activity.findViewById(R.id.feed_list);
    }

    /** The shown list's item ids, without their "item-" prefix, from the top. */
    protected static String ids(MainActivity activity) {
        // Reads the adapter rather than the child views, so items scrolled off screen are
        // included. For item-36 then item-35 the result is "36 35".
        FeedItemAdapter adapter = (FeedItemAdapter)list(activity).getAdapter();
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ids.append(adapter.getFeedItemId(i).replace("item-", "")).append(' ');
        }
        return ids.toString().trim();
    }

    /**
     * Settles first so the holder is laid out. findViewHolderForAdapterPosition gives null for a
     * position that is not laid out, and then .itemView throws.
     */
    protected static View card(MainActivity activity, int position) {
        settle();
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Runs the services the click starts and settles, so the list shows the result before the test
     * checks it.
     */
    protected static void click(MainActivity activity, int position, int button) throws Exception {
        card(activity, position).findViewById(button).performClick();
        Launcher.runServices();
        settle();
    }
}
