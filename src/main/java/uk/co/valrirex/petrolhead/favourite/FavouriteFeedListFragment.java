/*
 * Lists the saved favourite items, keeping their view state in a static field so it outlives this
 * fragment instance and any later instance restores it on resume. setup must run before use: it
 * hands the same FavouriteManager to the base class for both of its manager roles and keeps it
 * here for favourite checks. When a change leaves the item no longer a favourite, a snackbar
 * offers undo by toggling it again.
 */
package uk.co.valrirex.petrolhead.favourite;

import android.content.Intent;
import android.os.Parcelable;
import android.view.View;

import uk.co.valrirex.petrolhead.R;
import uk.co.valrirex.petrolhead.common.BaseSavedItemFragment;
import uk.co.valrirex.petrolhead.feed.DownloadItemsService;
import uk.co.valrirex.petrolhead.history.HistoryManager;
import uk.co.valrirex.petrolhead.model.FeedItem;

public class FavouriteFeedListFragment extends BaseSavedItemFragment {

    private static Parcelable STATE;

    private FavouriteManager favouriteManager;

    public void setup(FavouriteManager favouriteManager, HistoryManager historyManager) {
        super.setup(favouriteManager, favouriteManager, historyManager);
        this.favouriteManager = favouriteManager;
    }

    @Override
    public void onPause() {
        super.onPause();
        STATE = getSaveState();
    }

    @Override
    public void onResume() {
        restoreSavedState(STATE);
        super.onResume();
    }

    @Override
    protected void onFavouriteChanged(final FeedItem item, int position) {
        notifyDataSetChanged();

        // Only a removal gets the undo snackbar; a newly added favourite shows nothing.
        if (!favouriteManager.isFavourite(item.getId())) {
            snackBar(R.string.favourite_removed, R.string.undo, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onToggleFavourite(item, -1);
                }
            });
        }
    }

    @Override
    protected Intent createDownloadIntent(String[] ids) {
        return DownloadItemsService.createFavouritesDownload(getContext(), ids);
    }

}
