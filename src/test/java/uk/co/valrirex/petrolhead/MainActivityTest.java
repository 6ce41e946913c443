/*
 * Checks MainActivity end to end. It covers which list fragment fills the container for each tab,
 * the first feed page and its images, retries and a single toast when the server is down, and
 * reopening at the last item shown after a restart. Tests launch through AppTestCase and read the
 * container fragment with shown.
 */
package uk.co.valrirex.petrolhead;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import feedserver.FeedServer;
import host.Launcher;
import uk.co.valrirex.petrolhead.config.Config;
import uk.co.valrirex.petrolhead.favourite.FavouriteFeedListFragment;
import uk.co.valrirex.petrolhead.history.HistoryFeedListFragment;
import uk.co.valrirex.petrolhead.mainfeed.FeedManager;
import uk.co.valrirex.petrolhead.mainfeed.MainFeedListFragment;
import uk.co.valrirex.petrolhead.model.FeedItem;

public class MainActivityTest extends AppTestCase {

    /**
     * The fragment that showTab last committed to the container.
     */
    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void startsOnTheFeedAndEachTabShowsItsList() throws Exception {
        MainActivity activity = launch().get();
        assertEquals(0, ((TabLayout)activity.findViewById(R.id.tabs)).getSelectedTabPosition());
        assertTrue(shown(activity) instanceof MainFeedListFragment);

        selectTab(activity, 1);
        assertTrue(shown(activity) instanceof FavouriteFeedListFragment);
        assertNotNull(list(activity));
        selectTab(activity, 2);
        assertTrue(shown(activity) instanceof HistoryFeedListFragment);
        assertNotNull(list(activity));
        selectTab(activity, 0);
        assertTrue(shown(activity) instanceof MainFeedListFragment);
        // Going back to the feed tab builds a new MainFeedListFragment, which shows the ten items
        // FeedManager already holds.
        assertEquals(10, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void feedShowsTheNewestItemsWithTheirImages() throws Exception {
        MainActivity activity = launch().get();
        assertEquals("36 35 34 33 32 31 30 29 28 27", ids(activity));
        settle();
        RecyclerView list = list(activity);
        assertTrue(list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Maps each visible child to its adapter position and then to its FeedManager item, so
            // each card is compared with the item it shows, not with the child order.
            FeedItem item = FeedManager.getInstance().getItem(list.getChildAdapterPosition(list.getChildAt(i)));
            assertEquals(item.getTitle(), ((TextView)list.getChildAt(i).findViewById(R.id.title)).getText().toString());
            // A card has an image exactly when its item has an image URL.
            assertEquals(item.getImageUrl() != null, Launcher.hasImage(list.getChildAt(i).findViewById(R.id.large_image)));
        }
    }

    @Test
    public void anUnreachableServerIsTriedThreeTimesThenReported() throws Exception {
        // buildActivity is used instead of launch, because launch would run the services itself
        // and hide their count.
        FeedServer.stop();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Three service runs mean three attempts at the feed download. The failure is then toasted
        // once, not once per attempt.
        assertEquals(3, Launcher.runServices());
        assertEquals(app.getString(R.string.server_failure), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void theNextStartOpensAtTheLastItemShown() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity first = controller.get();
        // Scrolling down makes the top item differ from item-36, so the stored last id can be told
        // apart from the newest.
        list(first).scrollToPosition(7);
        settle();
        // Holds the first visible position in each span of the staggered grid.
        int[] top = ((StaggeredGridLayoutManager)list(first).getLayoutManager()).findFirstVisibleItemPositions(null);
        selectTab(first, 1);
        selectTab(first, 0);
        // Switching tabs away and back must restore the same scroll position.
        assertArrayEquals(top, ((StaggeredGridLayoutManager)list(first).getLayoutManager()).findFirstVisibleItemPositions(null));
        // By the time the activity is paused, Config holds a last id.
        controller.pause();
        String last = Config.create(app).getLastId();
        assertNotNull(last);

        restartProcess();
        MainActivity activity = launch().get();
        settle();
        // After the restart the feed no longer starts at the newest item, and the item with the
        // stored id is laid out on screen.
        assertNotEquals("item-36", FeedManager.getInstance().getItem(0).getId());
        int position = FeedManager.getInstance().getPositionOfId(last);
        assertNotNull(list(activity).findViewHolderForAdapterPosition(position));
    }
}
