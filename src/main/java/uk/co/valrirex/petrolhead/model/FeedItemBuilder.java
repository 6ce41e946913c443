/*
 * Collects item fields either through chained setters or from a JSON object with updateFrom. build
 * then picks a Viewer from the type, creates the FeedItem and resets every field. One builder can
 * therefore produce successive items without values leaking from one to the next.
 */
package uk.co.valrirex.petrolhead.model;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedItemBuilder {

    /**
     * JSON key names read by updateFrom.
     */
    private static final String API_DESCRIPTION = "description";
    private static final String API_ID = "id";
    private static final String API_IMAGE_URL = "imageUrl";
    private static final String API_RESOURCE_URL = "resourceUrl";
    private static final String API_TITLE = "title";
    private static final String API_TYPE = "type";
    private static final String API_VIDEO = "video";

    private String type;
    private String id;
    private String title;
    private String resourceUrl;
    private boolean video;
    private String imageUrl;
    private String description;

    public FeedItemBuilder() {
        clear();
    }

    public FeedItem build() {
        // A null type becomes an empty string because a switch on a null String throws
        // NullPointerException.
        if (type == null) {
            type = "";
        }
        Viewer viewer;
        switch (type) {
            // Only an exact "NETFLIX" gets NetflixViewer; empty, unknown or differently cased
            // types fall to DefaultViewer.
            case "NETFLIX":
                viewer = new NetflixViewer();
                break;
            default:
                viewer = new DefaultViewer();
        }

        FeedItem item = new FeedItem(id, title, resourceUrl, imageUrl, description, video, viewer);
        // Reset after the item is built so the next build starts empty.
        clear();
        return item;
    }

    /**
     * Resets all seven fields, with video set to false, and returns this so calls can be chained.
     */
    public FeedItemBuilder clear() {
        type = null;
        id = null;
        title = null;
        resourceUrl = null;
        imageUrl = null;
        description = null;
        video = false;
        return this;
    }

    /**
     * "id" and "resourceUrl" are required: getString throws JSONException when they are absent.
     * Other keys fall back to null or false when absent or JSON null. If "resourceUrl" is missing,
     * the fields set before it stay in the builder until clear().
     */
    public FeedItemBuilder updateFrom(JSONObject obj) throws JSONException {
        setId(obj.getString(API_ID))
                .setType(optStringOrNull(obj, API_TYPE))
                .setTitle(optStringOrNull(obj, API_TITLE))
                .setDescription(optStringOrNull(obj, API_DESCRIPTION))
                .setVideo(obj.optBoolean(API_VIDEO, false))
                .setResourceUrl(obj.getString(API_RESOURCE_URL))
                .setImageUrl(optStringOrNull(obj, API_IMAGE_URL));
        return this;
    }

    private static String optStringOrNull(JSONObject obj, String key) {
        // Checking isNull first turns a missing key or JSON null into Java null instead of the
        // fallback text optString returns; other values are converted to their string form.
        return obj.isNull(key) ? null : obj.optString(key);
    }

    public FeedItemBuilder setType(String type) {
        this.type = type;
        return this;
    }

    public FeedItemBuilder setId(String id) {
        this.id = id;
        return this;
    }

    public FeedItemBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public FeedItemBuilder setResourceUrl(String url) {
        this.resourceUrl = url;
        return this;
    }

    public FeedItemBuilder setVideo(boolean video) {
        this.video = video;
        return this;
    }

    public FeedItemBuilder setImageUrl(String url) {
        this.imageUrl = url;
        return this;
    }

    public FeedItemBuilder setDescription(String description) {
        this.description = description;
        return this;
    }
}
