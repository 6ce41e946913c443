/*
 * Actions a feed card reports: open, share or toggle favourite.
 */
package uk.co.valrirex.petrolhead;

import uk.co.valrirex.petrolhead.model.FeedItem;

public interface FeedItemListener {

    void onViewItem(FeedItem item);
    void onShareItem(FeedItem item);
    void onToggleFavourite(FeedItem item, int pos);

}
