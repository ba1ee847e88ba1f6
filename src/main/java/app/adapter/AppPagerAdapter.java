/*
 * Builds one DashboardFragment per entry in appIds and stores the id under "AppID" in the
 * fragment's arguments. The page count is the list's size.
 */
package app.adapter;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;

import app.dashboard2.DashboardFragment;

public class AppPagerAdapter extends FragmentStateAdapter {

    private final ArrayList appIds;

    public AppPagerAdapter(@NonNull FragmentActivity fragmentActivity, ArrayList appIds) {
        super(fragmentActivity);
        this.appIds = appIds;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Fragment fragment = new DashboardFragment();
        Bundle args = new Bundle();
        // The cast unboxes the element, so every entry must be an Integer.
        args.putInt("AppID", (int) appIds.get(position));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getItemCount() {
        return appIds.size();
    }
}
