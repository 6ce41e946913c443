/*
 * Drives the main feed through pull-to-refresh, scrolling to the end, opening, sharing and
 * favouriting against the test feed server. It checks the list ids, the intents the activity
 * starts, toasts, and what survives a restart. The assertions rely on item-36 being the newest
 * item and on pages of ten items.
 */
package uk.co.valrirex.petrolhead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import host.Launcher;
import uk.co.valrirex.petrolhead.config.Config;
import uk.co.valrirex.petrolhead.favourite.FavouriteManager;

public class ItemActionsTest extends AppTestCase {

    @Test
    public void swipeDownBringsNewerItemsOnTop() throws Exception {
        // With item-20 stored as the last id, the first page is centred on it: five newer items,
        // item-20 itself and four older.
        Config.create(app).setLastId("item-20");
        MainActivity activity = launch().get();
        assertEquals("25 24 23 22 21 20 19 18 17 16", ids(activity));

        SwipeRefreshLayout swipe = activity.findViewById(R.id.swiperefresh);
        // Reads the private refresh listener and calls it, which takes the same path as a swipe
        // without a touch gesture.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        Launcher.runServices();
        // Items 26 to 35 now sit above the first page; only the start of the list is checked.
        assertTrue(ids(activity).startsWith("35 34 33 32 31 30 29 28 27 26 25 24"));
        // The spinner has to be off once the download's reply has been handled.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void scrollingToTheEndBringsOlderItemsBelow() throws Exception {
        MainActivity activity = launch().get();
        // Scrolling to the last of the ten items makes the list ask for the older page, which
        // runServices then downloads.
        list(activity).scrollToPosition(9);
        settle();
        Launcher.runServices();
        // The older page, items 26 down to 17, is appended below the first page, 36 down to 27.
        assertTrue(ids(activity).endsWith("28 27 26 25 24 23 22 21 20 19 18 17"));
    }

    @Test
    public void openingAnItemRecordsItAndViewsItsResource() throws Exception {
        MainActivity activity = launch().get();
        // Position 1 is item-35, so the view intent carries its resource URL and the history tab
        // then lists only that item.
        card(activity, 1).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://news.example/articles/35", view.getDataString());

        selectTab(activity, 2);
        assertEquals("35", ids(activity));
    }

    @Test
    public void shareOffersTheResourceUrl() throws Exception {
        MainActivity activity = launch().get();
        // Position 2 is item-34. Its share text is the send_prefix string, a space and the
        // resource URL, in a SEND intent wrapped in a chooser.
        card(activity, 2).findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(app.getString(R.string.send_prefix) + " https://news.example/articles/34", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void favouriteButtonTogglesTheFavourite() throws Exception {
        MainActivity activity = launch().get();
        // The favourite button at position 0 turns item-36 into a favourite, tints the button and
        // toasts favourite_added.
        click(activity, 0, R.id.favourite_button);
        assertTrue(FavouriteManager.getInstance(app).isFavourite("item-36"));
        assertNotNull(((ImageButton)card(activity, 0).findViewById(R.id.favourite_button)).getColorFilter());
        assertEquals(app.getString(R.string.favourite_added), ShadowToast.getTextOfLatestToast());
        // After a second favourite, item-35, the toast count is still 1.
        click(activity, 1, R.id.favourite_button);
        assertEquals(1, ShadowToast.shownToastCount());

        // The favourite survives a restart because it is read back from storage. Toggling it again
        // removes both the favourite and the tint.
        restartProcess();
        assertTrue(FavouriteManager.getInstance(app).isFavourite("item-36"));
        activity = launch().get();
        assertNotNull(((ImageButton)card(activity, 0).findViewById(R.id.favourite_button)).getColorFilter());
        click(activity, 0, R.id.favourite_button);
        assertFalse(FavouriteManager.getInstance(app).isFavourite("item-36"));
        assertNull(((ImageButton)card(activity, 0).findViewById(R.id.favourite_button)).getColorFilter());
    }
}
