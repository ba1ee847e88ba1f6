/*
 * Supplies the ViewPager2 pages for the plan cards. Each of the four positions becomes a
 * PlanPageFragment whose mode equals its position and which gets the product with the matching key
 * plus the full list. Created fragments are kept so notifySelection can push the selected mode to
 * every live page. Destroyed pages are dropped before each add and each broadcast.
 */
package onboarding;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.model.Slot;

import java.util.ArrayList;
import java.util.Iterator;

public class PlanPagerAdapter extends FragmentStateAdapter {

    public final ArrayList items;
    public final ArrayList fragments;

    public PlanPagerAdapter(FragmentActivity fm, ArrayList productItems) {
        super(fm);
        items = productItems;
        fragments = new ArrayList();
    }

    @Override
    public Fragment createFragment(int position) {
        // The position doubles as the page mode: 0 yearly, 1 family, 2 monthly, 3 semi-annual.
        PlanPageFragment fragment = PlanPageFragment.newInstance(position);
        Slot product;
        switch (position) {
            // Positions 0, 2 and 3 all use the subscription product; if no key matches,
            // setProducts is never called and the page's product stays null.
            default:
                for (Iterator it = items.iterator(); it.hasNext(); ) {
                    product = (Slot) it.next();
                    if (product.getKey().equalsIgnoreCase("com.fel.one.subscription")) {
                        fragment.setProducts(product, items);
                        break;
                    }
                }
                break;
            case 1:
                for (Iterator it = items.iterator(); it.hasNext(); ) {
                    product = (Slot) it.next();
                    if (product.getKey().equalsIgnoreCase("com.fel.one.family")) {
                        fragment.setProducts(product, items);
                        break;
                    }
                }
                break;
        }

        // Every live fragment created is kept, including recreated pages, so notifySelection reaches
        // them all. Entries for destroyed fragments are dropped.
        removeDestroyedFragments();
        fragments.add(fragment);
        return fragment;
    }

    @Override
    public int getItemCount() {
        // Always four pages once any products exist, whatever their number; with a null or empty
        // list the pager is empty.
        if (items != null && !items.isEmpty()) return 4;
        return 0;
    }

    public void notifySelection(int mode) {
        removeDestroyedFragments();
        if (!fragments.isEmpty()) {
            for (Iterator it = fragments.iterator(); it.hasNext(); ) {
                PlanPageFragment fragment = (PlanPageFragment) it.next();
                // Each live page checks its radio only if its own mode equals the given one, so at
                // most the pages of that mode show as selected.
                fragment.updateSelection(mode);
            }
        }
    }

    private void removeDestroyedFragments() {
        for (Iterator it = fragments.iterator(); it.hasNext(); ) {
            Fragment fragment = (Fragment) it.next();
            if (fragment.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                it.remove();
            }
        }
    }
}
