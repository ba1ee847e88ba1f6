/*
 * Builds the screen in code: a close label, a title, a radio group of four topic filters and a
 * Settings label that opens SettingsFragment over the same container. A radio tap writes its mode
 * to preferences at once, keyed by the stored course value and appId, so there is no separate save
 * step. The event in onDestroyView is posted every time the view is torn down, whether or not the
 * mode changed.
 */
package app.handsfree;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import org.greenrobot.eventbus.EventBus;

import app.res2.R;
import app.res2.ResourceIds;
import app.res2.StringIds;

/**
 * The hands-free topic settings of one content type (appId): which topics the session list shows
 * (1 all, 2 learning, 3 learned, 4 to review) and the session counters (SettingsFragment). Leaving
 * posts RefreshEvent(1), so the main screen rebuilds its list when the choice changed.
 */
public class TopicsFragment extends Fragment {

    private int appId;

    public TopicsFragment() {
    }

    /**
     * appId is kept across recreation through onSaveInstanceState, because the system rebuilds the
     * fragment with the empty constructor, which leaves it 0.
     */
    public TopicsFragment(int appId) {
        this.appId = appId;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("app_id", appId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The id is restored before anything below reads it for the preference keys.
        if (savedInstanceState != null) {
            appId = savedInstanceState.getInt("app_id");
        }
        final Context context = inflater.getContext();
        final int course = AppUtils.getOrCreateStoredValue(context);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setClickable(true);
        root.setPadding(pad, pad, pad, pad);

        TextView back = new TextView(context);
        back.setText(R.string.fav_close);
        back.setPadding(0, 0, 0, pad);
        back.setOnClickListener(v -> close());
        root.addView(back);
        TextView title = new TextView(context);
        title.setText(R.string.handsfree_topics_title);
        root.addView(title);

        RadioGroup modes = new RadioGroup(context);
        // The index maps to mode index + 1: All is 1, learning 2, learned 3 and review 4.
        int[] labels = {R.string.handsfree_filter_all, StringIds.learningFilterTitle, StringIds.learnedFilterTitle, StringIds.reviewFilterTitle};
        int current = AppPreferences.getHandsFreeSettingsFilter(context, course, appId);
        for (int i = 0; i < labels.length; i++) {
            RadioButton button = new RadioButton(context);
            // RadioGroup needs view ids to keep only one button checked.
            button.setId(View.generateViewId());
            button.setText(labels[i]);
            final int mode = i + 1;
            modes.addView(button);
            // A stored value outside 1 to 4, such as 0 or 7, checks All instead of leaving the
            // group empty.
            if (mode == current || (i == 0 && (current < 1 || current > 4))) {
                button.setChecked(true);
            }
            // A click listener is used, not a checked-change listener, so the setChecked above
            // writes nothing and only user taps save.
            button.setOnClickListener(v -> AppPreferences.setHandsFreeSettingsFilter(context, course, appId, mode));
        }
        root.addView(modes);

        TextView settings = new TextView(context);
        settings.setText(R.string.handsfree_settings);
        settings.setPadding(0, pad, 0, pad);
        // SettingsFragment is added, not replaced, so this screen stays below it and shows again
        // when settings close.
        settings.setOnClickListener(v -> getParentFragmentManager().beginTransaction()
                .add(ResourceIds.fragmentContainer, new SettingsFragment(), "handsFreeSettings").commit());
        root.addView(settings);
        return root;
    }

    private void close() {
        // The isAdded guard skips a close after detach, and commitAllowingStateLoss avoids an
        // exception when the state is already saved.
        if (isAdded()) {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This also fires when the view is destroyed only to be recreated, so the main screen may
        // refresh more than once.
        EventBus.getDefault().post(new RefreshEvent(1));
    }
}
