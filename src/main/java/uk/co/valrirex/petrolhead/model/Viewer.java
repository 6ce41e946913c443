/*
 * Strategy for opening a feed item's resource, chosen per item type.
 */
package uk.co.valrirex.petrolhead.model;

import android.content.Context;

interface Viewer {
    void displayResource(Context context, FeedItem item);
}
