package onboarding;

import android.view.View;

import com.norvotix.dutch.R;

/**
 * What an onboarding page shows in the host's shared chrome (OnboardingPagerFragment.onStepUpdated):
 * the nav icon, the progress (out of 1000), the hint text, the label button with its action, the
 * background colour and the layout direction.
 */
public class OnboardingItem {
    public String screenName;
    public int backgroundColor = R.color.onboarding_page_background;
    /** -1 keeps the nav button's place with no icon, -100 removes it. */
    public int iconRes;
    /** -1 hides the bar, -100 removes it. */
    public int progress;
    public String hintText;
    public String labelText;
    public boolean labelHighlighted = false;
    public boolean nextOnIcon = false;
    public boolean altProgress = false;
    /** 1 left-to-right, -1 right-to-left, 0 keeps the current direction. */
    public int direction = 0;
    public boolean actionEnabled = true;
    private BaseFragment.ActionListener actionListener;

    public OnboardingItem(String screenName, int iconRes, int progress, String hintText, String labelText) {
        this.screenName = screenName;
        this.iconRes = iconRes;
        this.progress = progress;
        this.hintText = hintText;
        this.labelText = labelText;
    }

    public OnboardingItem(String screenName, int backgroundColor, int iconRes, int progress, String hintText, String labelText) {
        this(screenName, iconRes, progress, hintText, labelText);
        this.backgroundColor = backgroundColor;
    }

    /**
     * The label button's action. While the action is disabled a tap does nothing; with no action
     * set the host moves to the next page.
     */
    public BaseFragment.ActionListener getActionListener() {
        if (!actionEnabled) {
            return view -> { };
        }
        return actionListener;
    }

    public void setActionListener(BaseFragment.ActionListener listener) { actionListener = listener; }
    public void setListener(BaseFragment.ActionListener listener) { actionListener = listener; }
    public void setButtonClickListener(BaseFragment.ActionListener listener) { actionListener = listener; }
    public void setClickListener(BaseFragment.ClickListener listener) { actionListener = listener::onClick; }
    public void setCallback(BaseFragment.Callback listener) { actionListener = listener::onAction; }
    public void setButtonListener(BaseFragment.ButtonListener listener) { actionListener = listener::onClick; }

    public void setActionEnabled(boolean enabled) { actionEnabled = enabled; }
    public void setEnabled(boolean enabled) { actionEnabled = enabled; }
    public void setChecked(boolean checked) { actionEnabled = checked; }
    public void setSelected(boolean selected) { actionEnabled = selected; }

    public void setHighlighted(boolean highlighted) { labelHighlighted = highlighted; }

    /** A page that may be passed over: its nav icon leads to the next page. */
    public void setOptional(boolean optional) { nextOnIcon = optional; }
    public void setSkippable(boolean skippable) { nextOnIcon = skippable; }
    public void setOfferScreen(boolean offer) { nextOnIcon = offer; }

    public void setDirection(int direction) { this.direction = direction; }
    public void setLayoutMode(int direction) { this.direction = direction; }

    // Offer and trial pages use the alternate progress bar.
    public void applyOfferStyle() { altProgress = true; }
    public void setTrialStyle(boolean trial) { altProgress = trial; }
    public void useAltLayout() { altProgress = true; }
}
