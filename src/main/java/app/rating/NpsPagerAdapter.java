/*
 * Supplies the survey pager's four pages and creates each page fragment on demand by position. The
 * rating page gets the preselected score and the feedback page gets the saved text, both fixed
 * when the adapter is built, so NpsFragment builds a new adapter when it rebuilds its views.
 */
package app.rating;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.norvotix.fragments.nps.NpsFeedbackFragment;

public class NpsPagerAdapter extends FragmentStateAdapter {

    public final int selectedValue;
    public final String feedback;

    public NpsPagerAdapter(FragmentActivity fragmentActivity, int selectedValue, String feedback) {
        super(fragmentActivity);
        this.selectedValue = selectedValue;
        this.feedback = feedback;
    }

    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 1:
                return new ChoiceFragment();
            case 2:
                NpsFeedbackFragment feedbackFragment = new NpsFeedbackFragment();
                feedbackFragment.setFeedback(feedback);
                return feedbackFragment;
            case 3:
                return new StatusFragment();
            // Position 0, and any position outside 1 to 3, produces the rating page with its
            // preselected score.
            default:
                RatingFragment ratingFragment = new RatingFragment();
                ratingFragment.setSelectedValue(selectedValue);
                return ratingFragment;
        }
    }

    @Override
    public int getItemCount() {
        // Fixed at four, matching the page indexes 0 to 3 used by NpsFragment.
        return 4;
    }
}
