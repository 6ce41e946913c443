package uk.co.valrirex.petrolhead.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

class NetflixViewer implements Viewer {

    private static final String NETFLIX_PACKAGE = "com.netflix.mediaclient";

    @Override
    public void displayResource(Context context, FeedItem item) {
        // Opens the resource URL in the Netflix app. Without it, the URL opens as DefaultViewer
        // opens it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(item.getResourceUrl()));
        intent.setPackage(NETFLIX_PACKAGE);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            new DefaultViewer().displayResource(context, item);
        }
    }
}
