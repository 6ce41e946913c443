/*
 * Checks the favourites and history tabs: items saved from the feed are listed, fetched again from
 * the server after a restart, removed with an undoable snackbar, capped and paged. Before
 * relaunching, the tests set the last id to item-10, so the feed page holds none of the saved
 * items and the saved lists must download them.
 */
package uk.co.valrirex.petrolhead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import feedserver.FeedServer;
import host.Launcher;
import uk.co.valrirex.petrolhead.config.Config;
import uk.co.valrirex.petrolhead.history.HistoryManager;
import uk.co.valrirex.petrolhead.mainfeed.FeedManager;

public class SavedListsTest extends AppTestCase {

    @Test
    public void favouritesAreListedRefetchedAfterARestartAndRemovedWithUndo() throws Exception {
        MainActivity activity = launch().get();
        click(activity, 0, R.id.favourite_button);
        click(activity, 1, R.id.favourite_button);
        selectTab(activity, 1);
        // Most recently saved on top: item-35 was favourited after item-36.
        assertEquals("35 36", ids(activity));

        restartProcess();
        Config.create(app).setLastId("item-10");
        activity = launch().get();
        assertNull(FeedManager.getInstance().getItemById("item-36")); // so they come from the server
        selectTab(activity, 1);
        assertEquals("35 36", ids(activity));

        // Untoggling position 0 removes item-35 from the list at once. The snackbar action then
        // puts it back in its old place.
        click(activity, 0, R.id.favourite_button);
        assertEquals("36", ids(activity));
        assertEquals(app.getString(R.string.favourite_removed),
                ((TextView)activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        settle();
        assertEquals("35 36", ids(activity));
    }

    @Test
    public void historyListsViewedItemsRefetchedAfterARestart() throws Exception {
        MainActivity activity = launch().get();
        // Viewing item-36 and then item-35 puts the later view on top, as with favourites.
        card(activity, 0).performClick();
        card(activity, 1).performClick();
        selectTab(activity, 2);
        assertEquals("35 36", ids(activity));

        restartProcess();
        Config.create(app).setLastId("item-10");
        activity = launch().get();
        selectTab(activity, 2);
        assertEquals("35 36", ids(activity));
    }

    @Test
    public void historyKeepsTheNewestHundred() throws Exception {
        // 103 views against a cap of 100 drop the three oldest, item-01 to item-03, so item-04 is
        // the oldest kept.
        saved(103, false);
        HistoryManager history = HistoryManager.getInstance(app);
        assertEquals(100, history.getMissingItems().size());
        assertTrue(history.getMissingItems().contains("item-04"));
        assertFalse(history.getMissingItems().contains("item-03"));
        restartProcess();
        // The cap still holds after the history is reloaded from storage.
        assertEquals(100, HistoryManager.getInstance(app).getMissingItems().size());
    }

    @Test
    public void savedItemsAreFetchedTwentyAtATimeAsTheListScrolls() throws Exception {
        // With 25 favourites the tab first fetches 20, from 25 down to 06. Scrolling to the 20th
        // fetches the other five, ending at 01.
        saved(25, true);
        MainActivity activity = launch().get();
        selectTab(activity, 1);
        assertEquals(20, list(activity).getAdapter().getItemCount());
        assertTrue(ids(activity).startsWith("25 24 23"));

        list(activity).scrollToPosition(19);
        settle();
        Launcher.runServices();
        assertEquals(25, list(activity).getAdapter().getItemCount());
        assertTrue(ids(activity).endsWith("03 02 01"));
    }

    @Test
    public void savedItemsAreTriedThreeTimesThenReported() throws Exception {
        saved(1, false);
        MainActivity activity = launch().get();
        // The server stops after launch, so only the history download fails, and selectTab reports
        // three service runs.
        FeedServer.stop();
        assertEquals(3, selectTab(activity, 2));
        assertEquals(app.getString(R.string.server_failure), ShadowToast.getTextOfLatestToast());
    }
}
