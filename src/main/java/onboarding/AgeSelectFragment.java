/*
 * Lets the user pick a birth year on a wheel covering the last 101 years and turns that choice
 * into an age. Each wheel selection, and each resume with a stored age, recomputes the age and the
 * underage flag and republishes the step item through addItems. The item's action saves the age,
 * records whether it is 13 or below, uploads the settings and moves the pager on. The picker is
 * built in onViewCreated, which runs before onResume, so restoreSelection can rely on it already
 * existing.
 */
package onboarding;

import onboarding.BaseFragment;
import onboarding.OnboardingItem;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aigestudio.wheelpicker.WheelPicker;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import app.R;
import models.UserSettings;
import app.progress.SyncManager;

import java.time.Year;
import java.util.ArrayList;

public class AgeSelectFragment extends BaseFragment {


    /**
     * Despite its name, this is true once any year before the current one is chosen or a stored
     * age is restored, and it gates whether the step's action saves anything.
     */
    public boolean underage = false;
    public WheelPicker yearPicker;
    public int currentYear;
    public int age;

    @Override
    public void addItems() {
        if (getActivity() == null)
            return;

        // Layout type 1 selects 280; every other type selects 132.
        int layMode = getLayoutType() == 1 ? 280 : 132;
        OnboardingItem item = new OnboardingItem("screen_onb_age_select", R.drawable.tab_language_bg, layMode, null,
                getActivity().getString(R.string.start_learning_message));
        item.setChecked(underage);
        item.setListener(new ActionListener() {
            @Override
            public void onAction(View view) {
                // Choosing the current year leaves age at 0 and underage false, so the action does
                // nothing.
                if (underage) {
                    saveAge();
                }


            }
        });
        if (pagerCallback != null) {
            pagerCallback.onStepUpdated(item);
        }
    }

    public final void saveAge() {
        if (getActivity() == null)
            return;

        AppPreferences.setUserAge(getActivity(), age);
        UserSettings userSettings = AppPreferences.getLanguageSettings(getActivity());
        // Ages up to and including 13 are stored as 1, so 13 gives 1 and 14 gives 0.
        int underage = age <= 13 ? 1 : 0;
        userSettings.setUnderage(getActivity(), underage);

        SyncManager manager = new SyncManager();
        manager.uploadProgress(getActivity(), "ch", userSettings.toJsonString());

        // The pager moves to position 9 for layout type 1 and to position 5 for every other type.
        pagerCallback.onPageChanged(getLayoutType() == 1 ? 9 : 5);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_onboarding_age, container, false);
    }

    @Override
    public void onResume() {
        restoreSelection();
        super.onResume();
    }

    private void restoreSelection() {
        int userAge = AppPreferences.getUserAge(getActivity());
        if (userAge > 0) {
            // Years run from currentYear-100 at index 0 to currentYear at the last index, so an
            // age of 30 maps to index 100-30 = 70, the year thirty back.
            int position = yearPicker.getData().size() - 1 - userAge;
            // Posted so it runs after the scroll to the last year queued in setupYearPicker.
            yearPicker.post(() -> yearPicker.setSelectedItemPosition(position));
            age = userAge;
            underage = true;
            addItems();
        }
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        setupYearPicker(root);
    }

    private void setupYearPicker(View root) {
        if (getActivity() == null)
            return;

        currentYear = Year.now().getValue();
        yearPicker = root.findViewById(R.id.year_picker);
        yearPicker.setVisibleItemCount(5);
        yearPicker.setCurtain(true);
        yearPicker.setCurtainColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.picker_curtain));
        yearPicker.setAtmospheric(true);
        yearPicker.setItemTextColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.picker_item_text));
        boolean specialSize = AppUtils.hasHingeAngleSensor(getActivity());
        int textSize = getResources().getDimensionPixelSize(specialSize ? R.dimen.picker_text_size_hinge : R.dimen.picker_text_size);
        yearPicker.setItemTextSize(textSize);

        ArrayList<Integer> years = new ArrayList<>();
        // This gives 101 entries, from currentYear-100 through currentYear inclusive.
        int startYear = currentYear - 100;
        for (int i = startYear; i <= currentYear; i++) {
            years.add(i);
        }

        yearPicker.setData(years);
        yearPicker.setSelected(true);
        yearPicker.setCurved(true);

        // Posted so the wheel has its data applied before it jumps to the last entry, the current
        // year.
        yearPicker.post(() -> scrollToLastYear(years));
        yearPicker.setOnItemSelectedListener((picker, data, position) -> onYearSelected(picker, data, position));

    }

    public final void scrollToLastYear(ArrayList<Integer> years) {
        yearPicker.setSelectedItemPosition(years.size() - 1);
    }

    public final void onYearSelected(WheelPicker picker, Object data, int position) {
        int selectedYear = (Integer) data;
        underage = selectedYear < currentYear;
        // Age is the plain difference between years and ignores month and day, so picking the year
        // ten back gives 10.
        age = currentYear - selectedYear;
        addItems();
    }
}
