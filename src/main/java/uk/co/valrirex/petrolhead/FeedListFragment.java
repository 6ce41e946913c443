/*
 * Base fragment that shows a feed in a swipe-to-refresh staggered grid and handles its card
 * actions. Subclasses call setup before the view is created, because onCreateView hands those
 * objects to the adapter. Scroll events become the hooks onDisplayedItemsChanged and
 * onScrolledToBottom, and a swipe becomes onSwipeToRefresh. Subclasses then drive the list through
 * setRefreshing, notifyDataSetChanged and the scroll helpers. The host activity must implement
 * SnackBarProvider.
 */
package uk.co.valrirex.petrolhead;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import uk.co.valrirex.petrolhead.favourite.FavouriteManager;
import uk.co.valrirex.petrolhead.feed.FeedSource;
import uk.co.valrirex.petrolhead.history.HistoryManager;
import uk.co.valrirex.petrolhead.model.FeedItem;

public abstract class FeedListFragment extends Fragment implements FeedItemListener {

    private SnackBarProvider snackBarProvider;
    private String shareTitle;
    private String sendPrefix;
    private SwipeRefreshLayout swipe;
    private RecyclerView recyclerView;
    private FeedItemAdapter adapter;
    private HistoryManager historyManager;
    private FeedSource feedSource;
    private FavouriteManager favouriteManager;

    /**
     * Must run before onCreateView, since the adapter is built from these and the click handlers
     * use the favourite and history managers.
     */
    protected void setup(FeedSource feedSource, FavouriteManager favouriteManager, HistoryManager historyManager) {
        this.feedSource = feedSource;
        this.favouriteManager = favouriteManager;
        this.historyManager = historyManager;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_main, container, false);

        // The trailing space separates the prefix from the URL in shared text.
        sendPrefix = getResources().getString(R.string.send_prefix) + " ";
        shareTitle = getResources().getString(R.string.share);

        swipe = view.findViewById(R.id.swiperefresh);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onSwipeToRefresh();
            }
        });

        // Setup RecyclerView
        recyclerView = view.findViewById(R.id.feed_list);
        recyclerView.setHasFixedSize(true);
        // Read from a resource, so the column count can differ by screen configuration.
        int columns = getResources().getInteger(R.integer.feed_columns);
        final StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new FeedItemAdapter(getContext(), this, favouriteManager, feedSource);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // State carried between scroll callbacks: whether the last item was visible last time,
            // and the first and last positions last reported, where -1 means none yet.
            private boolean currentlyAtEnd = false;
            private int currentFirstPos = -1;
            private int currentLastPos = -1;
            @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // do nothing
            }
            @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Each span reports its own first visible position; only span 0's is used, and a
                // negative value is skipped so an empty span keeps the stored position.
                int[] pos = layoutManager.findFirstVisibleItemPositions(null);
                boolean positionsChanged = false;
                {
                    final int firstPos = pos[0];
                    if (firstPos >= 0 && firstPos != currentFirstPos) {
                        currentFirstPos = firstPos;
                        positionsChanged = true;
                    }
                }
                pos = layoutManager.findLastVisibleItemPositions(null);
                {
                    // The final span's entry is taken as the last position; in three columns, pos
                    // might be {12, 13, 14}, giving 14.
                    final int lastPos = pos[pos.length-1];
                    if (lastPos >= 0 && lastPos != currentLastPos) {
                        currentLastPos = lastPos;
                        positionsChanged = true;
                    }
                }
                // Fires only when the first or last position actually changes, not on every
                // scrolled pixel.
                if (positionsChanged) {
                    onDisplayedItemsChanged(currentFirstPos, currentLastPos);
                }
                // All spans' last positions are checked, since in a staggered grid the final item
                // may sit in any column.
                boolean end = adapter.includesLastItem(pos);
                // Fires when the end first comes into view, or again at the end if positions
                // changed, such as after items are appended; staying at the end does not refire.
                if ((!currentlyAtEnd || positionsChanged) && end) {
                    onScrolledToBottom();
                }
                currentlyAtEnd = end;
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A new adapter is built with the next view, so this one stops waiting for images.
        adapter.release();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement SnackBarProvider;
        // cleared again in onDetach.
        snackBarProvider = (SnackBarProvider)context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        snackBarProvider = null;
    }

    @Nullable
    protected Parcelable getSaveState() {
        // Null before the view exists; otherwise returns the layout manager's own state, such as
        // its scroll position, for the subclass to keep.
        if (recyclerView == null) {
            return null;
        } else {
            return recyclerView.getLayoutManager().onSaveInstanceState();
        }
    }

    protected void restoreSavedState(@Nullable Parcelable state) {
        if (state != null && recyclerView != null) {
            recyclerView.getLayoutManager().onRestoreInstanceState(state);
        }
    }

    protected void onScrolledToBottom() {
        // for sub-classes
    }

    protected void onSwipeToRefresh() {
        // for sub-classes
    }

    protected void onDisplayedItemsChanged(int firstPos, int lastPos) {
        // for sub-classes
    }

    @Override
    public void onViewItem(FeedItem item) {

        Debug.toast(getContext(), "[" + item.getId() + "]");

        // Records the item in history before opening its resource.
        historyManager.viewedItem(item);

        item.displayResource(getContext());
    }

    @Override
    public void onToggleFavourite(FeedItem item, int position) {
        Debug.toast(getContext(), "Favourite [" + item.getId() + "]");

        // Shown only while no favourites exist, so the toggle that follows is adding the first
        // one.
        if (favouriteManager.size() == 0) {
            Toast.makeText(getContext(), R.string.favourite_added, Toast.LENGTH_SHORT).show();
        }

        // Toggled before onFavouriteChanged, so the rebind reads the new state.
        favouriteManager.toggleFavourite(item);

        onFavouriteChanged(item, position);
    }

    protected void snackBar(int titleId, int actionId, View.OnClickListener listener) {
        snackBarProvider.snackBar(titleId, actionId, listener);
    }

    /**
     * Overrides must call super, otherwise the row is not rebound and its tint stays stale.
     */
    @CallSuper
    protected void onFavouriteChanged(@SuppressWarnings("UnusedParameters") FeedItem item, int position) {
        adapter.notifyItemChanged(position);
    }

    @Override
    public void onShareItem(FeedItem item) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The shared text is the prefix plus the item's resource URL, and the chooser lets the
        // user pick the receiving app.
        sendIntent.putExtra(Intent.EXTRA_TEXT, sendPrefix + item.getResourceUrl());
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, shareTitle));
    }

    protected void setRefreshing(boolean refreshing) {
        if (refreshing) {
            // Turning on is posted so it runs after work already queued on the view; turning off
            // is applied at once.
            swipe.post(new Runnable() {
                @Override public void run() {
                    swipe.setRefreshing(true);
                }
            });
        } else {
            swipe.setRefreshing(false);
        }
    }

    protected void notifyDataSetChanged() {
        adapter.notifyDataSetChanged();
    }

    protected void scrollToItemId(String id) {
        // A negative position from the lookup is ignored by scrollToPosition.
        scrollToPosition(adapter.getPositionOfFeedItem(id));
    }

    protected void scrollToPosition(int pos) {
        // Negative positions are skipped rather than passed to the RecyclerView.
        if (pos >= 0) {
            recyclerView.scrollToPosition(pos);
        }
    }

    protected String getFeedItemId(int pos) {
        return adapter.getFeedItemId(pos);
    }
}
