/*
 * Supplies one DashboardFragment per list entry to a ViewPager2, passing that entry as the "AppID"
 * int argument.
 */
package app.pager;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.dashboard2.DashboardFragment;

import java.util.ArrayList;

public class AppPagerAdapter extends FragmentStateAdapter {
    public final ArrayList surveys;

    public AppPagerAdapter(FragmentActivity fragmentActivity, ArrayList listOfSurveys) {
        super(fragmentActivity);
        this.surveys = listOfSurveys;
    }

    @Override
    public Fragment createFragment(int position) {
        // The raw list must hold Integer values: any other element type throws ClassCastException,
        // and a null element throws NullPointerException on unboxing.
        int surveyID = (Integer) this.surveys.get(position);
        Bundle bundle = new Bundle();
        bundle.putInt("AppID", surveyID);
        DashboardFragment homeFragment = new DashboardFragment();
        homeFragment.setArguments(bundle);
        return homeFragment;
    }

    @Override
    public int getItemCount() {
        return this.surveys.size();
    }
}
