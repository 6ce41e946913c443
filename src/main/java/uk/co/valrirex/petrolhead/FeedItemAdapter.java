/*
 * Binds feed entries from a FeedSource to cards in a RecyclerView. Each bind fills the text, play
 * icon and favourite tint, routes clicks to a FeedItemListener and starts an image download. The
 * holder remembers the image URL of its latest item, so a download that finishes after the card
 * was recycled is dropped. The adapter creates its own DownloadManager and passes release on to
 * it. It also maps between positions and item ids for the hosting fragment.
 */
package uk.co.valrirex.petrolhead;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.valrirex.petrolhead.download.DownloadManager;
import uk.co.valrirex.petrolhead.favourite.FavouriteManager;
import uk.co.valrirex.petrolhead.feed.FeedSource;
import uk.co.valrirex.petrolhead.model.FeedItem;

public class FeedItemAdapter extends RecyclerView.Adapter<FeedItemAdapter.ViewHolder> {

    /**
     * Caches the card's child views once per holder, so binding does not repeat findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private View root;
        private TextView title;
        private TextView description;
        private ImageView bannerImage;
        private View playIcon;
        private ImageButton share;
        private ImageButton favourite;
        /**
         * Image URL of the item most recently bound here; a finished download sets its bitmap only
         * if its URL still equals this.
         */
        private String url;

        public ViewHolder(View v) {
            super(v);
            root = v;
            title = v.findViewById(R.id.title);
            description = v.findViewById(R.id.description);
            bannerImage = v.findViewById(R.id.large_image);
            playIcon = v.findViewById(R.id.play_icon);
            favourite = v.findViewById(R.id.favourite_button);
            share = v.findViewById(R.id.share_button);
        }
    }
    
    private final DownloadManager downloadManager;
    private final Context context;
    private final FeedItemListener listener;
    private final FavouriteManager favouriteManager;
    private final FeedSource feedSource;
    
    public FeedItemAdapter(Context context, FeedItemListener listener, FavouriteManager favouriteManager, FeedSource feedSource) {
        this.context = context;
        this.listener = listener;
        // Each adapter gets its own DownloadManager, which release passes the call on to.
        this.downloadManager = new DownloadManager(context);
        this.favouriteManager = favouriteManager;
        this.feedSource = feedSource;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // The item is read from the feed source at bind time, so the position must be valid for
        // the size that getItemCount reports.
        final FeedItem item = feedSource.getItem(position);

        // show/hide optional text
        setOptionalText(holder.title, item.getTitle());
        setOptionalText(holder.description, item.getDescription());

        // clear any previous image
        holder.bannerImage.setImageBitmap(null);

        // display video icon
        holder.playIcon.setVisibility(item.isVideo() ? View.VISIBLE : View.GONE);

        // record latest image url for view holder to ensure it is still being shown
        // prevents an image appearing in the wrong view after it has scrolled off screen
        holder.url = item.getImageUrl();

        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(@SuppressWarnings("UnusedParameters") View unused) {
                listener.onViewItem(item);
            }
        });

        holder.share.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(@SuppressWarnings("UnusedParameters") View unused) {
                listener.onShareItem(item);
            }
        });

        // The tint is recomputed from the favourite state on every bind; after a toggle, the
        // host's notifyItemChanged rebinds the row to refresh it.
        styleFavourite(item, holder);

        holder.favourite.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(@SuppressWarnings("UnusedParameters") View unused) {
                // The bound position is passed back so the host can rebind just this row.
                listener.onToggleFavourite(item, position);
            }
        });

        downloadManager.getImage(item.getImageUrl(), new DownloadManager.DownloadListener() {
            @SuppressWarnings({"EqualsReplaceableByObjectsCall", "StringEquality"})
            @Override
            public void onImageDownloaded(String url, Bitmap bitmap) {
                // If the holder was rebound from item A to item B before A's image arrived, A's
                // URL no longer equals holder.url (B), so the bitmap is ignored.
                if (url.equals(holder.url)) {
                    holder.bannerImage.setImageBitmap(bitmap);
                }
            }
        });
    }

    private void styleFavourite(@NonNull FeedItem item, @NonNull ViewHolder holder) {
        if (favouriteManager.isFavourite(item.getId())) {
            holder.favourite.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary));
        } else {
            // Clearing the filter matters because holders are reused and would otherwise keep the
            // tint of an earlier favourite.
            holder.favourite.setColorFilter(null);
        }
    }

    @Override
    public int getItemCount() {
        return feedSource.size();
    }

    private void setOptionalText(TextView tv, String txt) {
        // Null hides the view with GONE so it takes no space; an empty string still shows it.
        tv.setVisibility(txt == null ? View.GONE : View.VISIBLE);
        tv.setText(txt);
    }

    public void release() {
        downloadManager.release();
    }

    public String getFeedItemId(int pos) {
        FeedItem item = feedSource.getItem(pos);
        return item.getId();
    }

    public int getPositionOfFeedItem(String id) {
        return feedSource.getPositionOfId(id);
    }


    /**
     * True if any given position is the last adapter position. For example, with 20 items and
     * positions {17, 19}, end is 19 and matches. With no items, end is -1, the same value as
     * RecyclerView.NO_POSITION.
     */
    public boolean includesLastItem(int[] positions) {
        boolean r = false;
        int end = getItemCount() - 1;
        for(int pos: positions) {
            if (pos == end) {
                r = true;
                break;
            }
        }
        return r;
    }
}
