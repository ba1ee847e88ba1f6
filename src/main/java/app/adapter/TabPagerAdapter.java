/*
 * Provides three tabs. Each is a TabFragment given the same app id under "AppID" and a
 * position-specific value under "field".
 */
package app.adapter;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import pages.TabFragment;

public class TabPagerAdapter extends FragmentStateAdapter {
    private final int appId;

    public TabPagerAdapter(@NonNull FragmentManager fragmentManager, int appId, @NonNull Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);
        this.appId = appId;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Fragment fragment = new TabFragment();
        Bundle args = new Bundle();

        // Positions 0, 1 and 2 map to field values 5, 4 and 2. getItemCount is fixed at 3, so no
        // other position reaches this switch.
        switch (position) {
            case 0:
                args.putInt("field", 5);
                break;
            case 1:
                args.putInt("field", 4);
                break;
            case 2:
                args.putInt("field", 2);
                break;
        }

        args.putInt("AppID", appId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getItemCount() {
        return 3;
    }
}
