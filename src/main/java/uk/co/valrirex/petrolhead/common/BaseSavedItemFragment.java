/*
 * Runs a paged download loop for a list of saved items. When the screen resumes, is swiped or is
 * scrolled to the end, it asks the feed source for IDs not yet downloaded and starts a service for
 * up to twenty of them. A local broadcast from that service ends each round, and the receiver then
 * moves pending items into the feed, redraws, and either resets the retry budget or retries until
 * the budget runs out. setup must run before onResume, because both paths read feedSource.
 */
package uk.co.valrirex.petrolhead.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import uk.co.valrirex.petrolhead.FeedListFragment;
import uk.co.valrirex.petrolhead.R;
import uk.co.valrirex.petrolhead.favourite.FavouriteManager;
import uk.co.valrirex.petrolhead.feed.DownloadItemsService;
import uk.co.valrirex.petrolhead.history.HistoryManager;

abstract public class BaseSavedItemFragment extends FeedListFragment {

    /**
     * Number of items to download at once.
     */
    private static final int PAGE_SIZE = 20;

    private BroadcastReceiver broadcastReceiver;
    /**
     * Kept as the saved-item type so getMissingItems and refresh can be called on it; the same
     * object is also passed to the superclass setup.
     */
    private BaseSavedItemManager feedSource;

    /**
     * Number of times to attempt to download items before giving up and showing an error message. Resets each time data successfully retrieved.
     */
    private int downloadAttempts = 3;

    /**
     * Set once a download has succeeded; after that the refresh indicator is not shown for further downloads.
     */
    private boolean doneInitialDownload;

    protected void setup(BaseSavedItemManager feedSource, FavouriteManager favouriteManager, HistoryManager historyManager) {
        super.setup(feedSource, favouriteManager, historyManager);
        this.feedSource = feedSource;
    }

    @Override
    public void onResume() {
        super.onResume();
        downloadMissingItems();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setRefreshing(false);
                BaseSavedItemFragment.this.feedSource.refresh();
                notifyDataSetChanged();
                // A broadcast without the success extra counts as a success. For example, the
                // budget starts at 3 and the first request takes it to 2. Two failed retries take
                // it to 0, so a third failure shows the toast instead of sending a fourth request.
                boolean success = intent.getBooleanExtra(DownloadItemsService.RESULT_SUCCESS, true);
                if (success) {
                    downloadAttempts = 3;
                    doneInitialDownload = true;
                }
                else if (downloadAttempts > 0) {
                    downloadMissingItems();
                }
                else {
                    Toast.makeText(getContext(), R.string.server_failure, Toast.LENGTH_SHORT).show();
                }
            }
        };
        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(getContext());
        // Registered on attach and removed on detach, so results only arrive while the fragment is
        // attached.
        mgr.registerReceiver(broadcastReceiver, new IntentFilter(DownloadItemsService.BROADCAST_ACTION));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(getContext());
        mgr.unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onSwipeToRefresh() {
        downloadMissingItems();
    }

    @Override
    protected void onScrolledToBottom() {
        downloadMissingItems();
    }

    private void downloadMissingItems() {
        Collection<String> missing = feedSource.getMissingItems();
        if (!missing.isEmpty()) {
            List<String> download = new ArrayList<>();
            Iterator<String> it = missing.iterator();
            // Takes at most PAGE_SIZE IDs, in the order getMissingItems returns them; for example,
            // 45 missing IDs need three rounds of 20, 20 and 5.
            while (it.hasNext() && download.size() < PAGE_SIZE) {
                download.add(it.next());
            }
            // Every request spends one attempt, whether it comes from resume, swipe or scroll;
            // only a successful broadcast restores the budget to 3.
            --downloadAttempts;
            if (!doneInitialDownload) {
                setRefreshing(true);
            }
            Intent intent = createDownloadIntent(download.toArray(new String[download.size()]));
            getContext().startService(intent);
        }
        else {
            setRefreshing(false);
        }
    }

    abstract protected Intent createDownloadIntent(String[] itemIds);
}
