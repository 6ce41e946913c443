/*
 * Common position, lookup and append operations over a store of feed items.
 */
package uk.co.valrirex.petrolhead.feed;

import uk.co.valrirex.petrolhead.model.FeedItem;

public interface FeedSource {

    FeedItem getItem(int position);

    int size();

    int getPositionOfId(String id);

    void addItem(FeedItem item);

}
