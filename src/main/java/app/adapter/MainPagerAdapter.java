/*
 * Backs a pager of up to three pages. Position 0 is the review list, 1 is the profile page and 2
 * is the stats page, and only the profile page receives the action value in its arguments. The
 * number of pages is the size of the items list the caller supplies; this class never reads the
 * list's elements.
 */
package app.adapter;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;

import app.review.list.ReviewListFragment;
import app.review.list.YouProfileFragment;
import app.review.list.YouStatsFragment;

public class MainPagerAdapter extends FragmentStateAdapter {

    private final ArrayList items;
    private final int action;

    public MainPagerAdapter(@NonNull FragmentManager fragmentManager,ArrayList items, @NonNull Lifecycle lifecycle, int action) {
        super(fragmentManager, lifecycle);
        this.items = items;
        this.action = action;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Only positions 0 to 2 have a page; any other position reaches the default case.
        switch (position) {
            case 0:
                return new ReviewListFragment();
            case 1:
                Fragment fragment = new YouProfileFragment();
                Bundle args = new Bundle();
                args.putInt("action", action);
                fragment.setArguments(args);
                return fragment;
            case 2:
                return new YouStatsFragment();
            default:
                return null;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Empties the shared list in place, so getItemCount then returns 0, and tells the pager.
     */
    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }


}
