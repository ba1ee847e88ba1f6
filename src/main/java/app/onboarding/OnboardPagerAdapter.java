/*
 * Supplies four plan-option pages to a ViewPager2, each bound to one product found by SKU among
 * the given items. Every created fragment is also kept in a list, so notifyFragments can push the
 * current selection to all of them.
 */
package app.onboarding;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;

import billing.ProductItem;

public class OnboardPagerAdapter extends FragmentStateAdapter {

    public final ArrayList<ProductItem> items;
    /**
     * createFragment appends to this list on each call, and nothing in this class removes entries.
     */
    public final ArrayList<PlanOptionFragment> fragments;

    public OnboardPagerAdapter(@NonNull FragmentActivity fragmentActivity, ArrayList<ProductItem> items) {
        super(fragmentActivity);
        this.items = items;
        this.fragments = new ArrayList<>();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {

        PlanOptionFragment fragment = PlanOptionFragment.newInstance(position);
        ProductItem item = null;

        // Position 1 looks up the first hard-coded SKU, while position 3 and all other positions
        // use the second. If no item matches, the fragment receives a null item along with the
        // full list.
        switch (position) {
            case 1: {
                for (ProductItem i : this.items) {
                    if (i.getSku().equalsIgnoreCase("com.fel.one.family")) {
                        item = i;
                        break;
                    }
                }
                break;
            }
            case 3: {
                for (ProductItem i : items) {
                    if (i.getSku().equalsIgnoreCase("com.fel.one.subscription")) {
                        item = i;
                        break;
                    }
                }
                break;
            }
            default: {
                for (ProductItem i : items) {
                    if (i.getSku().equalsIgnoreCase("com.fel.one.subscription")) {

                        item = i;
                        break;
                    }
                }
            }
        }

        fragment.setData(item, items);
        fragments.add(fragment);
        return fragment;
    }

    @Override
    public int getItemCount() {
        // A null or empty list yields no pages. Otherwise the count is fixed at four, whatever the
        // number of items.
        return items != null && !items.isEmpty() ? 4 : 0;
    }

    public void notifyFragments(int selectedPosition) {
        if (!fragments.isEmpty()) {
            for (PlanOptionFragment fragment : fragments) {
                fragment.updateChecked(selectedPosition);
            }
        }
    }
}
