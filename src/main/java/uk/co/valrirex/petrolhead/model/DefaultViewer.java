/*
 * Opens an item's resource URL in whatever app handles ACTION_VIEW; FeedItemBuilder uses it for
 * any type except NETFLIX.
 */
package uk.co.valrirex.petrolhead.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

class DefaultViewer implements Viewer {
    @Override
    public void displayResource(Context context, FeedItem item) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(item.getResourceUrl()));
        context.startActivity(intent);
    }
}
