/*
 * Shows the list of items recorded as viewed, with HistoryManager acting as the item source and
 * the history store for the base fragment. The list position is kept in a static field between
 * pause and resume. setup must run before onResume, which uses the history manager.
 */
package uk.co.valrirex.petrolhead.history;

import android.content.Intent;
import android.os.Parcelable;

import uk.co.valrirex.petrolhead.common.BaseSavedItemFragment;
import uk.co.valrirex.petrolhead.favourite.FavouriteManager;
import uk.co.valrirex.petrolhead.feed.DownloadItemsService;

public class HistoryFeedListFragment extends BaseSavedItemFragment {

    /**
     * Static, so the saved position is shared by every instance and outlives a recreated fragment
     * within the same process.
     */
    private static Parcelable STATE;

    private HistoryManager historyManager;

    public void setup(FavouriteManager favouriteManager, HistoryManager historyManager) {
        super.setup(historyManager, favouriteManager, historyManager);
        this.historyManager = historyManager;
    }

    @Override
    public void onPause() {
        super.onPause();
        STATE = getSaveState();
    }

    @Override
    public void onResume() {
        // History is reloaded before the saved position is restored and before the base class
        // resumes.
        historyManager.refresh();
        restoreSavedState(STATE);
        super.onResume();
    }

    @Override
    protected Intent createDownloadIntent(String[] ids) {
        return DownloadItemsService.createHistoryDownload(getContext(), ids);
    }
}
