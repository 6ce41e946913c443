/*
 * Tests how FeedItemBuilder reads a JSON item and which intent the built item's displayResource
 * starts. open builds an item of a given type, calls displayResource on a Robolectric activity and
 * returns the intent that the shadow recorded. A Netflix install is faked only by registering a
 * resolver entry in the shadow package manager.
 */
package uk.co.valrirex.petrolhead.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import uk.co.valrirex.petrolhead.AppTestCase;

public class FeedItemBuilderTest extends AppTestCase {

    private static final String NETFLIX = "com.netflix.mediaclient";
    private static final String URL = "https://www.netflix.com/title/1";

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh activity with no
     * recorded intents.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    private Intent open(String type) throws JSONException {
        FeedItemBuilder builder = new FeedItemBuilder();
        builder.updateFrom(new JSONObject().put("id", "1").put("type", type).put("resourceUrl", URL)).build().displayResource(activity);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void netflixItemOpensInTheNetflixApp() throws Exception {
        ResolveInfo netflix = new ResolveInfo();
        netflix.activityInfo = new ActivityInfo();
        netflix.activityInfo.packageName = NETFLIX;
        netflix.activityInfo.name = NETFLIX + ".Main";
        // Registers an activity for a view intent of the URL aimed at the Netflix package; this
        // entry is what lets the NETFLIX item target that package.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(URL)).setPackage(NETFLIX), netflix);

        Intent intent = open("NETFLIX");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(URL, intent.getDataString());
        assertEquals(NETFLIX, intent.getPackage());
    }

    @Test
    public void withoutTheNetflixAppAndForOtherTypesTheUrlOpensInAnyViewer() throws Exception {
        // Nothing is registered here. The null entry makes put drop the type key, so both runs
        // must give a view intent with no package.
        for (String type : new String[] {"NETFLIX", null}) {
            Intent intent = open(type);
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(URL, intent.getDataString());
            assertNull(intent.getPackage());
        }
    }

    @Test
    public void explicitNullsAreLeftOutLikeAbsentKeys() throws Exception {
        FeedItem item = new FeedItemBuilder().updateFrom(new JSONObject("{\"id\": \"1\", \"resourceUrl\": \"" + URL
                + "\", \"title\": null, \"description\": null, \"type\": null, \"imageUrl\": null}")).build();
        assertNull(item.getTitle());
        assertNull(item.getDescription());
        assertNull(item.getImageUrl());
    }

    @Test(expected = JSONException.class)
    public void anItemWithoutResourceUrlIsRejected() throws Exception {
        // updateFrom itself throws, so build is never reached.
        new FeedItemBuilder().updateFrom(new JSONObject().put("id", "1"));
    }
}
