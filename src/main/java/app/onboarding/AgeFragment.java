/*
 * Lets the user pick a birth year on a wheel and turns it into an age for onboarding.
 * onViewCreated fills the wheel with the last 101 years and scrolls to the current year, and
 * onResume then reselects a stored age if there is one. Each wheel change recomputes ageYears and
 * ageValid and rebuilds the page message. The message's action saves the age, sets the child flag
 * and moves the navigator on.
 */
package app.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import onboarding.BaseFragment;
import onboarding.OnboardingItem;
import res.ColorRes;
import app.res.DimenRes;
import res.LayoutIds;
import app.res.ResourceIds;
import res.StringIds;
import app.res.ViewIds;

import com.aigestudio.wheelpicker.WheelPicker;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.CommonUtils;

import analytics.AnalyticsLogger;
import models.UserSettings;
import androidx.core.content.ContextCompat;

import java.time.Year;
import java.util.ArrayList;

public class AgeFragment extends BaseFragment {

    /**
     * Built in setupWheel, which runs from onViewCreated, so it is set before onResume calls
     * restoreAge.
     */
    public WheelPicker wheelPicker;

    /**
     * Captured once in setupWheel and subtracted from in onAgeChanged, so computed ages match the
     * year list shown.
     */
    public int currentYear;
    public int ageYears;
    /**
     * Stays false until a year before currentYear is picked or a positive stored age is restored.
     * It drives both the message's enabled state and the saveAge guard.
     */
    public boolean ageValid = false;

    private void restoreAge() {
        int age = AppPreferences.getUserAge(getActivity());
        // A stored age of zero or less counts as nothing saved, so the wheel stays on the current
        // year and the message stays disabled.
        if (age > 0) {
            // Years are in ascending order, so age A sits at size - 1 - A. Example: 101 entries
            // and age 30 give position 70, which is currentYear - 30.
            // Posted so it runs after the scroll to the end queued in setupWheel.
            wheelPicker.post(() -> wheelPicker.setSelectedItemPosition(wheelPicker.getData().size() - 1 - age));
            ageYears = age;
            ageValid = true;
            showPageMessage();
        }
    }

    @Override
    public View onCreateView
            (
                    LayoutInflater inflater,
                    ViewGroup container,
                    Bundle savedInstanceState
            ) {
        return inflater.inflate(LayoutIds.fragment_age, container, false);
    }

    @Override
    public void onResume() {
        // Runs before super.onResume, so the selection and message are rebuilt on every return to
        // the page.
        restoreAge();
        super.onResume();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        setupWheel(view);
    }

    private void setupWheel(View view) {
        if (getActivity() == null) return;

        currentYear = Year.now().getValue();
        int startYear = currentYear - 100;
        int endYear = currentYear;

        wheelPicker = view.findViewById(ViewIds.year_picker);
        wheelPicker.setVisibleItemCount(5);

        wheelPicker.setCurtain(true);
        wheelPicker.setCurtainColor(ContextCompat.getColor(getActivity(), ColorRes.picker_curtain));
        wheelPicker.setAtmospheric(true);
        wheelPicker.setItemTextColor(ContextCompat.getColor(getActivity(), ColorRes.picker_text));
        // Tablets take the alternate text size dimension.
        wheelPicker.setItemTextSize(getResources().getDimensionPixelSize(CommonUtils.isTablet(getActivity()) ? DimenRes.picker_text_size_alt : DimenRes.picker_text_size));

        // Years from a century ago up to the current one
        ArrayList<Integer> years = new ArrayList<>();
        for (int y = startYear; y <= endYear; y++) {
            years.add(y);
        }

        wheelPicker.setData(years);
        wheelPicker.setSelected(true);
        wheelPicker.setCurved(true);

        // Posted so the scroll runs once the wheel has taken its data.
        wheelPicker.post(() -> scrollToEnd(years));

        wheelPicker.setOnItemSelectedListener((picker, data, position) -> onAgeChanged(picker, data, position));
    }

    @Override
    public void showPageMessage() {
        if (getActivity() != null) {
            OnboardingItem message = new OnboardingItem("onboard_age", ResourceIds.ic_age, 360, null, getActivity().getString(StringIds.age_continue));
            // A new message is built on each call, so its enabled state always mirrors the current
            // ageValid.
            message.setEnabled(ageValid);
            message.setActionListener(new ActionListener() {
                @Override
                public void onAction(View v) {
                    // Checked again at tap time, so an age of zero is never saved.
                    if (ageValid) {
                        saveAge();
                    }
                }
            });

            if (navigator != null) {
                navigator.showMessage(message);
            }
        }
    }

    public final void saveAge() {
        if (getActivity() != null) {
            AppPreferences.setUserAge(getActivity(), ageYears);

            UserSettings userProfile = AppPreferences.getLanguageSettings(getActivity());
            // Ages up to and including 13 set the child flag to 1. Picking currentYear - 13 gives
            // 1, and currentYear - 14 gives 0.
            userProfile.setChild(getActivity(), ageYears <= 13 ? 1 : 0);
            new AnalyticsLogger().setUserProperty(getActivity(), "ch", userProfile.getChild());

            navigator.navigate(9);
        }
    }

    public final void scrollToEnd(ArrayList<Integer> years) {
        // Set the selected item to the last index
        wheelPicker.setSelectedItemPosition(years.size() - 1);
    }

    public final void onAgeChanged(WheelPicker picker, Object data, int position) {
        int selectedYear = (int) data;
        // Choosing the current year gives age 0, which is invalid. Choosing currentYear - 30 gives
        // ageYears 30 and a valid age.
        ageValid = selectedYear < currentYear;
        ageYears = currentYear - selectedYear;
        showPageMessage();
    }
}
