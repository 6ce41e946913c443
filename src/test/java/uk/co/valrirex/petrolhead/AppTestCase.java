package uk.co.valrirex.petrolhead;

import android.app.Application;
import android.support.v4.content.LocalBroadcastManager;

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

/**
 * Each test runs as a fresh process of the app against the running feed server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected Application app;

    @Before
    public void freshProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        restartProcess();
        FeedServer.start();
    }

    /** Clears what a process keeps in memory; the database and settings stay. */
    protected static void restartProcess() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(FavouriteManager.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(HistoryManager.class, "INSTANCE", null);
        FeedManager feed = FeedManager.getInstance();
        ReflectionHelpers.setField(feed, "store", new FeedStore());
        feed.setNextRequestId(null);
        feed.setPreviousRequestId(null);
        for (Class<?> list : new Class<?>[] {MainFeedListFragment.class, FavouriteFeedListFragment.class, HistoryFeedListFragment.class}) {
            ReflectionHelpers.setStaticField(list, "STATE", null);
        }
    }

    /** Launches the app as its launcher does and runs the services it starts. */
    protected static MainActivity launch() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Launcher.runServices();
        return controller.get();
    }
}
