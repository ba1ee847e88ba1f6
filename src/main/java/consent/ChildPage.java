package consent;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norvotix.utils.AppPreferences;

/**
 * One page of the EU consent step, embedded in the onboarding consent page: a title, a text and a
 * positive and a negative answer, reported to the listener. The positive answer is saved first:
 * the screen was shown, and each consent setting (1 to 4, AppUtils.setConsentMode) as the page
 * grants it.
 */
public abstract class ChildPage extends Fragment {

    public interface Listener {
        void onPositive();
        void onNegative();
    }

    public boolean embedded = false;
    public Listener listener;

    public void setEmbedded(boolean embedded) {
        this.embedded = embedded;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public abstract int getTitleRes();
    public abstract int getTextRes();
    public abstract int getPositiveRes();
    /** 0 for a page with no negative answer. */
    public abstract int getNegativeRes();

    /** The page's own choices, added under its text; none by default. */
    public void addChoices(LinearLayout root) {
    }

    /** Whether the positive answer grants consent setting 1 to 4; the agreement grants all. */
    public boolean isGranted(int setting) {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = (int) (16 * inflater.getContext().getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(inflater.getContext());
        title.setText(getTitleRes());
        title.setTextSize(20);
        root.addView(title);

        TextView text = new TextView(inflater.getContext());
        text.setText(getTextRes());
        text.setPadding(0, pad, 0, pad);
        root.addView(text);
        addChoices(root);

        Button positive = new Button(inflater.getContext());
        positive.setText(getPositiveRes());
        positive.setOnClickListener(v -> {
            AppPreferences.setConsentScreenShow(v.getContext(), true);
            for (int i = 1; i <= 4; i++) AppPreferences.setConsentSettings(v.getContext(), isGranted(i), i);
            if (listener != null) listener.onPositive();
        });
        root.addView(positive);

        if (getNegativeRes() != 0) {
            Button negative = new Button(inflater.getContext());
            negative.setText(getNegativeRes());
            negative.setOnClickListener(v -> {
                if (listener != null) listener.onNegative();
            });
            root.addView(negative);
        }
        return root;
    }
}
