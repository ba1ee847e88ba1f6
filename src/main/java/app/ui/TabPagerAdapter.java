/*
 * Supplies the two pages of a ViewPager2: position 1 is a HintShopFragment and every other
 * position a StoreCoursesFragment, and both receive openFrom and action in their arguments. Weak
 * references to the most recently created fragments let the host forward tab selection and
 * purchase-listener registration to them. releaseFragments removes both fragments through the
 * FragmentManager passed to the constructor.
 */
package app.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.lang.ref.WeakReference;

import store.HintShopFragment;
import store.StoreCoursesFragment;

public class TabPagerAdapter extends FragmentStateAdapter {

    /**
     * Weak reference to the FragmentManager from the constructor, used only by removeFragment to
     * start remove transactions.
     */
    public final WeakReference hostRef;
    public final int action;
    public WeakReference firstFragmentRef;
    public WeakReference secondFragmentRef;
    public final int openFrom;

    public TabPagerAdapter(FragmentManager fragmentActivity, int from, Lifecycle lifecycleOwner, int action) {
        super(fragmentActivity, lifecycleOwner);
        hostRef = new WeakReference(fragmentActivity);
        openFrom = from;
        this.action = action;
    }


    /**
     * commitAllowingStateLoss lets the removal run even after the host's state has been saved, in
     * which case the change is not part of that saved state.
     */
    private void removeFragment(Fragment fragment) {
        if (fragment != null) {
            FragmentTransaction fragmentManager = ((FragmentManager) hostRef.get()).beginTransaction();
            fragmentManager.remove(fragment);
            fragmentManager.commitAllowingStateLoss();
        }
    }

    @Override
    public Fragment createFragment(int position) {
        Bundle bundle = new Bundle();
        bundle.putInt("openFrom", openFrom);
        bundle.putInt("action", action);

        // Every call builds a new fragment with the bundle attached; a weak reference to the
        // latest instance is kept for later refreshes.
        if (position == 1) {
            HintShopFragment fragment = new HintShopFragment();
            fragment.setArguments(bundle);
            secondFragmentRef = new WeakReference(fragment);
            return fragment;
        } else {
            StoreCoursesFragment fragment = new StoreCoursesFragment();
            fragment.setArguments(bundle);
            firstFragmentRef = new WeakReference(fragment);
            return fragment;
        }
    }

    @Override
    public int getItemCount() {
        // Fixed at two pages, matching the two branches of createFragment.
        return 2;
    }

    public void refreshSecondTab() {
        // Does nothing if the second page was never created or its fragment has already been
        // collected.
        if (secondFragmentRef != null && secondFragmentRef.get() != null) {
            ((HintShopFragment) secondFragmentRef.get()).registerPurchaseListener();
        }
    }

    public void releaseFragments() {
        // Each reference is cleared and set to null after its fragment is removed, so
        // onTabSelected and refreshSecondTab do nothing until createFragment runs again.
        if (firstFragmentRef != null && firstFragmentRef.get() != null) {
            removeFragment((Fragment) firstFragmentRef.get());
            firstFragmentRef.clear();
            firstFragmentRef = null;
        }

        if (secondFragmentRef != null && secondFragmentRef.get() != null) {
            removeFragment((Fragment) secondFragmentRef.get());
            secondFragmentRef.clear();
            secondFragmentRef = null;
        }
    }

    public void onTabSelected(int position) {
        // Position 0 refreshes the first page's bottom bar and position 1 refreshes the second
        // page; any other position does nothing.
        if (position == 0 && firstFragmentRef != null && firstFragmentRef.get() != null) {
            ((StoreCoursesFragment) firstFragmentRef.get()).refreshBottomBar();
        }

        if (position == 1 && secondFragmentRef != null && secondFragmentRef.get() != null) {
            ((HintShopFragment) secondFragmentRef.get()).refresh();
        }
    }


}
