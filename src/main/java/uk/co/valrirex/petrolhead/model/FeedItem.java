/*
 * An immutable feed entry. Its package-private constructor means FeedItemBuilder in this package
 * creates it. displayResource hands the item to the Viewer picked at build time, so the way an
 * item opens depends on its type. Any text field may be null, except id and resourceUrl when the
 * item is built from JSON.
 */
package uk.co.valrirex.petrolhead.model;

import android.content.Context;

public class FeedItem {

    private final String id;
    private final String title;
    private final String resourceUrl;
    private final String imageUrl;
    private final String description;
    private final boolean video;

    /**
     * Picked by FeedItemBuilder from the item's type; never reassigned.
     */
    private final Viewer viewer;

    FeedItem(String id, String title, String resourceUrl, String imageUrl, String description, boolean video, Viewer viewer) {
        this.id = id;
        this.title = title;
        this.resourceUrl = resourceUrl;
        this.imageUrl = imageUrl;
        this.description = description;
        this.video = video;
        this.viewer = viewer;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getResourceUrl() {
        return resourceUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDescription() {
        return description;
    }

    public boolean isVideo() {
        return video;
    }

    public void displayResource(Context context) {
        viewer.displayResource(context, this);
    }
}
