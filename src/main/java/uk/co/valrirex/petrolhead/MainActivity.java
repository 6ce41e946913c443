/*
 * Builds three tabs over one container and puts a new list fragment there for whichever tab is
 * selected. onAttachFragment gives every list fragment its managers, including one that the
 * fragment manager re-creates. On a first start showTab(0) fills the container with the feed list.
 * After a restart, only the tab index that onSaveInstanceState stored is selected again. List
 * fragments raise a snackbar through snackBar, which anchors it to the coordinator view.
 */
package uk.co.valrirex.petrolhead;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import uk.co.valrirex.petrolhead.favourite.FavouriteFeedListFragment;
import uk.co.valrirex.petrolhead.favourite.FavouriteManager;
import uk.co.valrirex.petrolhead.history.HistoryFeedListFragment;
import uk.co.valrirex.petrolhead.history.HistoryManager;
import uk.co.valrirex.petrolhead.mainfeed.FeedManager;
import uk.co.valrirex.petrolhead.mainfeed.MainFeedListFragment;

/**
 * Hosts the feed, favourites and history lists, one tab each.
 */
public class MainActivity extends AppCompatActivity implements SnackBarProvider {

    /**
     * Bundle key under which onSaveInstanceState stores the selected tab index; onCreate reads it
     * back with getTabAt.
     */
    private static final String SELECTED_TAB = "tab";

    private TabLayout tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tabs = findViewById(R.id.tabs);
        tabs.addTab(tabs.newTab().setText(R.string.tab_feed));
        tabs.addTab(tabs.newTab().setText(R.string.tab_favourites));
        tabs.addTab(tabs.newTab().setText(R.string.tab_history));
        if (savedInstanceState == null) {
            showTab(0);
        } else {
            // The fragment manager restores the shown list, so only its tab is selected again.
            tabs.getTabAt(savedInstanceState.getInt(SELECTED_TAB)).select();
        }
        // The listener is added only after the first selection, so selecting the restored tab does
        // not call showTab and replace the fragment the system has already re-created.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }
            @Override public void onTabUnselected(TabLayout.Tab tab) {
                // do nothing
            }
            @Override public void onTabReselected(TabLayout.Tab tab) {
                // do nothing
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SELECTED_TAB, tabs.getSelectedTabPosition());
    }

    /**
     * Position 1 gives the favourites list, 2 the history list, and anything else the main feed.
     * These positions must match the order of the addTab calls in onCreate.
     */
    private void showTab(int position) {
        Fragment fragment;
        switch (position) {
            case 1:
                fragment = new FavouriteFeedListFragment();
                break;
            case 2:
                fragment = new HistoryFeedListFragment();
                break;
            default:
                fragment = new MainFeedListFragment();
        }
        // replace removes whatever list is in the container, so one list fragment is shown at a
        // time. The fragment gets its managers in onAttachFragment, not here.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    /**
     * Every list fragment passes here before its view is made, including one that the system
     * re-creates.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Every list type needs both of these managers; only the main feed also gets FeedManager,
        // which is fetched without a context.
        FavouriteManager favouriteManager = FavouriteManager.getInstance(this);
        HistoryManager historyManager = HistoryManager.getInstance(this);
        if (fragment instanceof MainFeedListFragment) {
            ((MainFeedListFragment)fragment).setup(FeedManager.getInstance(), favouriteManager, historyManager);
        } else if (fragment instanceof FavouriteFeedListFragment) {
            ((FavouriteFeedListFragment)fragment).setup(favouriteManager, historyManager);
        } else if (fragment instanceof HistoryFeedListFragment) {
            ((HistoryFeedListFragment)fragment).setup(favouriteManager, historyManager);
        }
    }

    @Override
    public void snackBar(int titleId, int actionId, View.OnClickListener listener) {
        // The snackbar stays for LENGTH_LONG, and tapping the action labelled actionId calls
        // listener.
        Snackbar.make(findViewById(R.id.coordinator), titleId, Snackbar.LENGTH_LONG)
                .setAction(actionId, listener)
                .show();
    }
}
