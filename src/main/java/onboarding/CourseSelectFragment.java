/*
 * Shows the onboarding step where the user picks courses and moves on only once at least one
 * course counts as chosen. addItems builds the step's OnboardingItem and hands it to pageListener.
 * It runs again whenever the CourseAdapter reports a new selection count, so the item's selected
 * state and its action always follow the shared hasCourses flag. Pressing the action saves the
 * adapter's selection and resets course flags before the page changes. onResume needs the adapter
 * that onViewCreated creates.
 */
package onboarding;

import onboarding.BaseFragment;
import onboarding.OnboardingItem;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.billing.CompletedCourses;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager;

import courses.CourseAdapter;

public class CourseSelectFragment extends BaseFragment {

    public CourseAdapter courseAdapter;

    /**
     * Set to false on the first addItems call so CompletedCourses is read only once; later values
     * of hasCourses come from the adapter callback or the flag check.
     */
    public boolean firstLoad = true;
    public boolean hasCourses = false;

    @Override
    public void addItems() {
        // Item height depends on the onboarding mode: 70 in mode 1, 33 otherwise.
        int height = getMode() == 1 ? 70 : 33;
        OnboardingItem item = new OnboardingItem("screen_onb_select_course", DrawableIds.onboardingImage, height, getString(StringIds.selectCourseLabel), getString(StringIds.nextLabel));

        // stored courses are only checked the first time
        if (firstLoad) {
            firstLoad = false;
            hasCourses = new CompletedCourses(getActivity()).getCount() > 0;
        }

        // Marking the item selected from hasCourses lets the step reflect whether any course is
        // chosen.
        item.setSelected(hasCourses);
        item.setActionListener(new ActionListener() {
            @Override
            public void onAction(View view) {
                // With no course chosen the action does nothing, so the user stays on this page.
                if (hasCourses) {
                    if (courseAdapter != null) {
                        courseAdapter.saveSelection();
                    }

                    if (getActivity() != null) {
                        AppUtils.resetCourseFlags(getActivity());
                        // Needs an attached activity; both calls are skipped if the fragment has
                        // been detached.
                        BillingManager.getInstance(getActivity().getApplicationContext()).refreshAfterStart(1);
                    }

                    pageListener.onPageChanged(getMode() == 1 ? 3 : 2);
                }
            }
        });

        if (pageListener != null) {
            pageListener.onStepUpdated(item);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsPrimary.courseSelectFragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        RecyclerView recyclerView = view.findViewById(ResourceIds.courseList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        courseAdapter = new CourseAdapter(getActivity(), new CourseChangeListener() {
            @Override
            public void onCourseChanged(int courses) {
                // Any positive count, for example 2, sets hasCourses to true; 0 clears it.
                // addItems then republishes the item with the new state.
                hasCourses = (courses > 0);
                addItems();
            }
        });
        recyclerView.setAdapter(courseAdapter);

        // When this flag is on, the step counts as complete straight away and the current
        // selection is saved without waiting for user input.
        if (AppUtils.isFlagEnabled(getActivity())) {
            hasCourses = true;
            courseAdapter.saveSelection();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the adapter's course list each time the page is shown; this may fire
        // onCourseChanged and rebuild the step item.
        courseAdapter.refreshCourses();
        AppPreferences.setLastVisitedOnboarding(getActivity(), getMode() == 1 ? 2 : 1);
    }

    public interface CourseChangeListener {
        void onCourseChanged(int totalSelected);
    }
}
