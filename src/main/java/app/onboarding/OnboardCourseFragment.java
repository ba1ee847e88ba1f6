/*
 * Onboarding page where the user picks courses from a list, with Continue enabled only while at
 * least one course is chosen. CourseAdapter reports selection changes through a callback that
 * updates hasCourses and sends the page message again, and the host builds the page state from
 * that message. Continue saves the adapter selection, persists the course choice, asks
 * BillingManager for a refresh and opens page 3. onResume uses the adapter that onViewCreated
 * creates.
 */
package app.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import onboarding.BaseFragment;
import onboarding.OnboardingItem;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager;

import app.billing.CompletedCourses;

import courses.CourseAdapter;
import onboarding.CourseSelectFragment;
import app.res.ResourceIds;
import app.res.ResourceIds2;
import app.res.ResourceIds3;
import app.res.ViewIds;

public class OnboardCourseFragment extends BaseFragment {

    public interface CourseCountListener {
        void onCourseCountChanged(int sz);
    }

    /**
     * Decides whether Continue is enabled; the adapter callback, an existing selection and the
     * first page message all set it.
     */
    public boolean hasCourses = false;
    public CourseAdapter adapter;
    /**
     * True until the first page message is built.
     */
    public boolean firstRun = true;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceIds2.fragmentOnboardCourse, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Course list reloaded on every resume, and 2 is recorded as the last onboarding screen
        // opened.
        adapter.refreshCourses();
        AppPreferences.setLastOnboardingScreenOpened(getActivity(), 2);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        RecyclerView coursesView = view.findViewById(ViewIds.coursesList);
        coursesView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new CourseAdapter(getActivity(), new CourseSelectFragment.CourseChangeListener() {
            @Override
            public void onCourseChanged(int sz) {
                // A count of 0 disables Continue and any positive count, such as 2, enables it.
                hasCourses = sz > 0;
                sendPageMessage();
            }
        });
        coursesView.setAdapter(adapter);

        // An existing course selection enables Continue at once and saves the adapter's selection.
        if (AppUtils.hasSelectedCourse(getActivity())) {
            hasCourses = true;
            adapter.saveSelection();
        }
    }

    @Override
    public void sendPageMessage() {
        OnboardingItem msg = new OnboardingItem("onboard_choose_course", ResourceIds.onboardPage, 90, getString(ResourceIds3.chooseCourseTitle), getString(ResourceIds3.continueButton));
        // Only the first message replaces hasCourses with whether CompletedCourses counts more
        // than zero, whatever value was set before; later messages keep the value from the adapter
        // callback.
        if(firstRun) {
            firstRun = false;
            hasCourses = new CompletedCourses(getActivity()).getCount() > 0;
        }

        msg.setEnabled(hasCourses);
        msg.setActionListener(new ActionListener() {
            @Override
            public void onAction(View v) {
                // Checked again at tap time, because the flag may have changed since this message
                // was sent.
                if (hasCourses) {
                    if(adapter != null) {
                        adapter.saveSelection();
                    }

                    if (getActivity() != null) {
                        AppUtils.saveCourseSelection(getActivity());
                        // Uses the application context, which outlives the activity.
                        BillingManager.getInstance(getActivity().getApplicationContext()).refreshAfterStart(1);
                    }

                    listener.openPage(3);
                }
            }
        });

        // Without a listener the message is built but not delivered.
        if (listener != null)
            listener.onPageMessage(msg);
    }

}
