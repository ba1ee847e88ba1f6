/*
 * Shows the appearance settings screen, where two checkboxes switch the app between light and dark
 * themes. onViewCreated first turns a stored state of -1 or 3 into 1 or 2, then attaches click
 * filters to both checkboxes and calls updateViews to paint the screen. A click stores the new
 * state, applies the theme, repaints through updateViews, removes global notification 48 and calls
 * recreateActivity. recreateActivity posts an event and, inside the onboarding activity, recreates
 * that activity half a second later. The back key closes screen 37, the same id opened in
 * onViewCreated.
 */
package app.settings;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.media.AppearanceHelper;
import app.media.ScreenTracker;
import app.media.TouchFadeListener;
import events.GameEvent;
import endgame.InAppNotifications;
import app.res2.ColorIds;
import app.res2.DrawableIds;
import app.res2.LayoutIds;
import app.res2.ResourceIds;
import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import org.greenrobot.eventbus.EventBus;

public class AppearanceFragment2 extends BaseFragment {

    /**
     * Repaints every themed view from the current context's resources. The two card backgrounds
     * fade to their colors, the three texts animate to the title color, and the images and mode
     * icons are set again. This lets the same method serve the first paint and the repaint right
     * after a theme switch. Nothing is painted while the fragment is detached, because
     * getContext() is then null.
     */
    public final void updateViews(View view) {
        RelativeLayout whiteCard = view.findViewById(ResourceIds.appearanceBackground);
        LinearLayout darkCard = view.findViewById(ResourceIds.appearanceCard);
        ImageView mainImage = view.findViewById(ResourceIds.appearanceImage);
        TextView title = view.findViewById(ResourceIds.appearanceTitle);
        ImageView lightImg = view.findViewById(ResourceIds.lightModeImage);
        TextView lightText = view.findViewById(ResourceIds.lightModeText);
        ImageView darkImg = view.findViewById(ResourceIds.darkModeImage);
        ImageView autoImg = view.findViewById(ResourceIds.autoModeImage);
        TextView autoText = view.findViewById(ResourceIds.autoModeText);
        CheckBox cbLight = view.findViewById(ResourceIds.lightModeCheckBox);
        CheckBox cbDark = view.findViewById(ResourceIds.darkModeCheckBox);
        if (getContext() != null) {
            animateBackground(whiteCard, ContextCompat.getColor(getContext(), ColorIds.mainContentBackground));
            animateBackground(darkCard, ContextCompat.getColor(getContext(), ColorIds.cardBackground));
            mainImage.setImageResource(DrawableIds.moreAppearanceImage);
            AppUtils.animateTextColor(title, ContextCompat.getColor(getContext(), ColorIds.titleText));
            AppUtils.animateTextColor(lightText, ContextCompat.getColor(getContext(), ColorIds.titleText));
            AppUtils.animateTextColor(autoText, ContextCompat.getColor(getContext(), ColorIds.titleText));
            lightImg.setBackground(ContextCompat.getDrawable(getContext(), DrawableIds.moreAppearanceLight));
            darkImg.setBackground(ContextCompat.getDrawable(getContext(), DrawableIds.moreAppearanceDark));
            autoImg.setBackground(ContextCompat.getDrawable(getContext(), DrawableIds.moreAppearanceAuto));
            // 1 = light mode, 2 = dark mode
            int idSelected = AppPreferences.getAppearanceState(getContext());
            // Only states 1 and 2 change the checkboxes; any other value leaves both boxes as they
            // are. onViewCreated rewrites -1 and 3 before the first call, so a stored 3 on a
            // device with dark mode active becomes 2 and checks the dark box.
            switch (idSelected) {
                case 1: {
                    cbLight.setChecked(true);
                    cbDark.setChecked(false);
                    break;
                }
                case 2: {
                    cbLight.setChecked(false);
                    cbDark.setChecked(true);
                    break;
                }
            }
        }
        // Both arguments name the same main background color. The cast is guarded by instanceof
        // because a fragment's context is not necessarily an Activity.
        if (getContext() instanceof Activity) {
            AppUtils.applyActivityColors((Activity) getContext(), ColorIds.mainContentBackground, ColorIds.mainContentBackground);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragmentAppearance, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.rootView = view;
        if (getContext() != null) {
            int selectedId = AppPreferences.getAppearanceState(getContext());
            // A stored -1 or 3 is replaced by the system's current mode: 2 when dark mode is
            // active and 1 otherwise. updateViews and the click handlers then start from a value
            // the checkbox switch handles.
            if (selectedId == -1 || selectedId == 3) {
                AppPreferences.setAppearanceState(getContext(), AppUtils.isDarkModeActive(getContext()) ? 2 : 1);
            }

            openScreen(37);
            CheckBox cbLight = view.findViewById(ResourceIds.lightModeCheckBox);
            CheckBox cbDark = view.findViewById(ResourceIds.darkModeCheckBox);


            // Both filters run the same steps, with state 1 or 2. The preference is saved before
            // updateViews because updateViews reads the checkbox state back from AppPreferences.
            // recreateActivity runs last, so the repaint has already started when the rebuild is
            // scheduled.
            TouchFadeListener lightListener = new TouchFadeListener(cbLight, true);
            lightListener.setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View v) {
                    AppPreferences.setAppearanceState(getContext(), 1);
                    AppearanceHelper.applyTheme(getContext(), 1);
                    updateViews(view);
                    new InAppNotifications().removeGlobalNotification(getContext(), 48);
                    recreateActivity();
                    return false;
                }
            });
            TouchFadeListener darkListener = new TouchFadeListener(cbDark, true);
            darkListener.setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View v) {
                    AppPreferences.setAppearanceState(getContext(), 2);
                    AppearanceHelper.applyTheme(getContext(), 2);
                    updateViews(view);
                    new InAppNotifications().removeGlobalNotification(getContext(), 48);
                    recreateActivity();
                    return false;
                }
            });

        }
        // This call also runs when the context is null; updateViews then skips its painting, and
        // the screen is tracked as screen_more_appearance either way.
        updateViews(view);
        new ScreenTracker().trackScreen(getActivity(), "screen_more_appearance");
    }


    /**
     * Fades a view's background from its current color to targetColor over 500 ms, using
     * ArgbEvaluator to interpolate each ARGB channel. A background that is not a plain
     * ColorDrawable, such as an image or no background, starts from 0, which is fully transparent,
     * so such a card fades in from clear. A null view is ignored.
     */
    public final void animateBackground(View view, int targetColor) {
        if (view == null) return;
        Drawable background = view.getBackground();
        int startColor = (background instanceof ColorDrawable) ? ((ColorDrawable) background).getColor() : 0;
        ValueAnimator colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, targetColor);
        colorAnimator.setDuration(500);

        colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                view.setBackgroundColor((Integer) animator.getAnimatedValue());
            }
        });
        colorAnimator.start();
    }

    /**
     * Posts GameEvent(38) on the default EventBus for any subscriber. Only when the fragment is
     * hosted by the onboarding activity, that activity is recreated after 500 ms, the same length
     * as the color fades in animateBackground. The Handler posts to the calling thread's looper.
     * The runnable checks the context again because the fragment may be detached during the delay,
     * and getContext() then returns null.
     */
    public final void recreateActivity() {
        EventBus.getDefault().post(new GameEvent(38));
        if (getContext() instanceof AuthOnboardingActivity) {
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (getContext() instanceof AuthOnboardingActivity) {
                        ((AuthOnboardingActivity) getContext()).recreate();
                    }
                }
            };
            handler.postDelayed(runnable, 500);
        }
    }

    /**
     * The root view is made focusable in touch mode and given focus so that its key listener
     * receives key events. The back key is handled on ACTION_UP, which closes screen 37 and
     * consumes the event. The matching ACTION_DOWN and all other keys return false and pass on.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        closeScreen(37);
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Adds nothing to the base class teardown.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
