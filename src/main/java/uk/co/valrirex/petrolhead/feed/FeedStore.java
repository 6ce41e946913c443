/*
 * Keeps feed items in a list alongside an id set that rejects duplicates, and exposes the list
 * reversed by position: position 0 is the last list entry. Items appended with addItem therefore
 * come first by position, and items inserted at the list's front with addPreviousItem come last.
 * indexOf gives the raw list index instead.
 */
package uk.co.valrirex.petrolhead.feed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import uk.co.valrirex.petrolhead.model.FeedItem;

/**
 * Holds data downloaded from the server, and hands them to the UI elements.
 */
public class FeedStore {

    //should be synchronized if accessed from both UI and background thread.
    private final List<FeedItem> items = new ArrayList<FeedItem>();
    /**
     * Mirrors the ids in items; every add checks this set first, so each id is stored at most
     * once.
     */
    private final Set<String> ids = new HashSet<String>();

    public FeedItem getItem(int position) {
        // Example: for items [a, b, c], position 0 maps to index 2 and gives c. An empty list
        // returns null for any position, and other out-of-range positions throw.
        return items.isEmpty() ? null : items.get(items.size()-position-1);
    }

    public int size() {
        return items.size();
    }

    public int getPositionOfId(String id) {
        // Counts down from size-1 while scanning forward, so the result matches getItem's
        // position; -1 means absent.
        int pos = items.size() - 1;
        for (FeedItem item : items) {
            if (item.getId().equals(id)) {
                return pos;
            }
            pos--;
        }
        return -1;
    }

    public int indexOf(String id) {
        for (int i=0; i<items.size(); i++) {
            if (items.get(i).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    public FeedItem getItemById(String id) {
        for (FeedItem item : items) {
            if (item.getId().equals(id)) {
                return item;
            }
        }
        return null;
    }

    public void addItem(FeedItem item) {
        if (ids.add(item.getId())) {
            items.add(item);
        }
    }

    /**
     * pos is a raw list index, not a reversed position.
     */
    public void addItem(FeedItem item, int pos) {
        if (ids.add(item.getId())) {
            items.add(pos, item);
        }
    }

    public void addPreviousItem(FeedItem item) {
        if (ids.add(item.getId())) {
            items.add(0, item);
        }
    }

    public boolean hasId(String id) {
        return ids.contains(id);
    }

    public void removeItem(String id) {
        // The list is scanned only when the set held the id, and the first match is the only one
        // because adds reject duplicates.
        if (ids.remove(id)) {
            Iterator<FeedItem> it = items.iterator();
            while (it.hasNext()) {
                if (it.next().getId().equals(id)) {
                    it.remove();
                    break;
                }
            }
        }
    }

}
