/*
 * Checks FeedItemAdapter binding with two items added straight to FeedManager, one of them
 * favourited. Both items are bound into one reused view holder. The second bind shows that each
 * bind resets the title, description visibility, play icon and favourite tint, and does not keep
 * the previous item's state.
 */
package uk.co.valrirex.petrolhead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import uk.co.valrirex.petrolhead.favourite.FavouriteManager;
import uk.co.valrirex.petrolhead.mainfeed.FeedManager;
import uk.co.valrirex.petrolhead.model.FeedItem;
import uk.co.valrirex.petrolhead.model.FeedItemBuilder;

public class FeedItemAdapterTest extends AppTestCase {

    /**
     * Callbacks that do nothing, since the test only binds views and never clicks.
     */
    private static class NoListener implements FeedItemListener {
        @Override public void onViewItem(FeedItem item) { }
        @Override public void onShareItem(FeedItem item) { }
        @Override public void onToggleFavourite(FeedItem item, int pos) { }
    }

    @Test
    public void bindsTitleOptionalDescriptionPlayIconAndFavouriteTint() throws Exception {
        FeedManager feed = FeedManager.getInstance();
        FeedItemBuilder builder = new FeedItemBuilder();
        feed.addItem(builder.updateFrom(new JSONObject("{id:'a', resourceUrl:'r', title:'Plain', description:'Words'}")).build());
        feed.addItem(builder.updateFrom(new JSONObject("{id:'b', resourceUrl:'r', title:'Film', video:true}")).build());
        FavouriteManager favourites = FavouriteManager.getInstance(app);
        favourites.toggleFavourite(feed.getItemById("b"));

        FeedItemAdapter adapter = new FeedItemAdapter(app, new NoListener(), favourites, feed);
        // A bare FrameLayout parent and view type 0 are enough, because the adapter is driven here
        // without a RecyclerView.
        FeedItemAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(app), 0);

        // Position 0 is item b although a was added first, so the feed lists the last added item
        // at the top.
        adapter.onBindViewHolder(holder, 0);
        View card = holder.itemView;
        assertEquals("Film", ((TextView)card.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, card.findViewById(R.id.description).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.play_icon).getVisibility());
        // A favourite shows as a colour filter on its button; a non-favourite has none, as the
        // second bind checks.
        assertNotNull(((ImageButton)card.findViewById(R.id.favourite_button)).getColorFilter());

        adapter.onBindViewHolder(holder, 1);
        assertEquals("Plain", ((TextView)card.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, card.findViewById(R.id.description).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.play_icon).getVisibility());
        assertNull(((ImageButton)card.findViewById(R.id.favourite_button)).getColorFilter());
    }
}
