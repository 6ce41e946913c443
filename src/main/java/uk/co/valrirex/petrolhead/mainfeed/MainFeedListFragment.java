/*
 * Shows the main feed held by FeedManager and fills it through DownloadFeedService. A local
 * broadcast receiver is registered on attach and removed on detach. Download results arrive
 * through it, and it retries the initial download on failure. The initial download starts when the
 * view is created and only while the feed is empty. Swipe-to-refresh and scrolling to the bottom
 * request newer and older items. The id of the last visible item is saved in Config on pause and
 * used as the starting point of the next initial download.
 */
package uk.co.valrirex.petrolhead.mainfeed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import uk.co.valrirex.petrolhead.FeedListFragment;
import uk.co.valrirex.petrolhead.R;
import uk.co.valrirex.petrolhead.config.Config;
import uk.co.valrirex.petrolhead.favourite.FavouriteManager;
import uk.co.valrirex.petrolhead.feed.DownloadFeedService;
import uk.co.valrirex.petrolhead.history.HistoryManager;

public class MainFeedListFragment extends FeedListFragment {

    /**
     * Static, so the list position survives fragment recreation within the process.
     */
    private static Parcelable STATE;

    private FeedManager feedManager;
    private BroadcastReceiver broadcastReceiver;
    private Config config;
    /**
     * Remaining initial tries. Starting at 3, each initialDownload call uses one, so three
     * failures lead to a toast. On success it becomes -1, so later failures never retry.
     */
    private int initialDownloadAttempts = 3;

    /**
     * Ids at the first and last visible positions. Before an initial download, firstId is replaced
     * by the saved id so a successful result scrolls there.
     */
    private String firstId, lastId;

    public void setup(FeedManager feedManager, FavouriteManager favouriteManager, HistoryManager historyManager) {
        super.setup(feedManager, favouriteManager, historyManager);
        this.feedManager = feedManager;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        registerDownloadListener();
    }

    @Override
    public void onPause() {
        super.onPause();
        STATE = getSaveState();

        if (lastId != null) {
            config.setLastId(lastId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        restoreSavedState(STATE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Config must exist before initialDownload, which reads the saved id from it.
        config = Config.create(getContext());
        initialDownload();

        return view;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with the registration in onAttach so the receiver does not outlive the attachment.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onScrolledToBottom() {
        downloadPreviousItems();
    }

    @Override
    protected void onSwipeToRefresh() {
        downloadItems();
    }

    @Override
    protected void onDisplayedItemsChanged(int firstPos, int lastPos) {
        super.onDisplayedItemsChanged(firstPos, lastPos);
        firstId = getFeedItemId(firstPos);
        lastId = getFeedItemId(lastPos);
    }

    public void initialDownload() {
        // The post-decrement runs first and always uses up one try, even when the feed is already
        // populated.
        if (initialDownloadAttempts-- > 0 && feedManager.size() == 0) {
            setRefreshing(true);

            firstId = config.getLastId();
            Intent intent = DownloadFeedService.createInitialDownload(getContext(), config.getLastId());
            // A non-null client id makes a successful result with items scroll to firstId.
            intent.putExtra(DownloadFeedService.INTENT_CLIENT_ID, "INITIAL");
            getContext().startService(intent);
        }
    }

    private void registerDownloadListener() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every result, success or failure, stops the refresh indicator and refreshes the
                // adapter.
                setRefreshing(false);
                notifyDataSetChanged();

                // A broadcast without a success extra counts as a success.
                boolean success = intent.getBooleanExtra(DownloadFeedService.RESULT_SUCCESS, true);
                String clientId = intent.getStringExtra(DownloadFeedService.INTENT_CLIENT_ID);
                if (!success) {
                    if (initialDownloadAttempts > 0) {
                        initialDownload();
                    } else {
                        Toast.makeText(getContext(), R.string.server_failure, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    initialDownloadAttempts = -1;

                    int count = intent.getIntExtra(DownloadFeedService.RESULT_COUNT, 0);
                    // A missing count defaults to 0, which skips the scroll.
                    if (clientId != null && count > 0) {
                        scrollToItemId(firstId);
                    }
                }
            }
        };
        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(getContext());
        mgr.registerReceiver(broadcastReceiver, new IntentFilter(DownloadFeedService.BROADCAST_ACTION));
    }

    private void downloadItems() {
        Intent intent = new Intent(getContext(), DownloadFeedService.class);
        // Also a non-null client id, so a successful refresh that returns items scrolls back to
        // firstId.
        intent.putExtra(DownloadFeedService.INTENT_CLIENT_ID, "MORE");
        getContext().startService(intent);
    }

    private void downloadPreviousItems() {
        getContext().startService(DownloadFeedService.createDownloadPrevious(getContext()));
    }
}
