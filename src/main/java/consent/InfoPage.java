package consent;

import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.norvotix.dutch.R;
import com.norvotix.utils.AppPreferences;

/**
 * What the consent covers, with a choice per consent setting (1 to 4, as saved so far); its answer
 * saves the choices and goes on like the agreement.
 */
public class InfoPage extends ChildPage {
    private static final int[] CHOICES = {R.string.consent_analytics_storage, R.string.consent_ad_storage,
            R.string.consent_ad_user_data, R.string.consent_ad_personalization};
    private final CheckBox[] choices = new CheckBox[CHOICES.length];

    @Override public int getTitleRes() { return R.string.consent_info_title; }
    @Override public int getTextRes() { return R.string.consent_info_text; }
    @Override public int getPositiveRes() { return R.string.consent_save_choices; }
    @Override public int getNegativeRes() { return 0; }

    @Override
    public void addChoices(LinearLayout root) {
        for (int i = 0; i < CHOICES.length; i++) {
            choices[i] = new CheckBox(root.getContext());
            choices[i].setText(CHOICES[i]);
            choices[i].setChecked(AppPreferences.isConsentSettings(root.getContext(), i + 1));
            root.addView(choices[i]);
        }
    }

    @Override
    public boolean isGranted(int setting) {
        return choices[setting - 1].isChecked();
    }
}
