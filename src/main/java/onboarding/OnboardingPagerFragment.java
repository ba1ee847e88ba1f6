/*
 * Hosts the onboarding flow in a ViewPager2 with swiping turned off, and decides which screen id
 * to show next. Each page reports an OnboardingItem through PageListener.onStepUpdated, which
 * restyles the shared controls and stores that page's action listener in callback. These controls
 * are the layout direction, background, progress bar, next button, hint and label. Forward moves
 * go through moveToNextPage and resolveScreen, which replaces screens that do not apply with later
 * ones. moveForward handles screens 20 and 21 specially and otherwise returns to the screen that
 * popHistory yields. history holds unique screen ids and is written to preferences on each change,
 * so setupPager can restore it on the next start along with the last visited screen.
 */
package onboarding;

import onboarding.BaseFragment;
import onboarding.OnboardingItem;

import android.animation.ValueAnimator;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import app.billing.ProgressCalculator;
import app.billing.SubscriptionManager;
import app.media.PlanProbe;
import app.media.RemoteConfigReader;
import app.media.TouchFadeListener;
import app.res2.ColorIds;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;

import com.norvotix.activities.SplashActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager;
import com.norvotix.utils.ProductPurchase;
import com.google.firebase.analytics.FirebaseAnalytics;

import events.MessageEvent;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import adapters.StepAdapter;

public class OnboardingPagerFragment extends Fragment {

    /**
     * Implemented once, in setupPager, and given to StepAdapter so that pages can restyle the
     * controls and request navigation.
     */
    public interface PageListener {
        void onStepUpdated(OnboardingItem item);
        void onPageChanged(int index);
        void onExitRequested();
        void onNextRequested();
    }

    public ViewPager2 pager;
    public StepAdapter pagerAdapter;
    public View rootView, backgroundView, backButton, skipButton;
    public ImageView iconView;
    public LinearLayout nextButton;
    public ProgressBar progressBar;
    public CardView cardView;
    public TextView hintView, labelView;
    /**
     * Action listener of the page currently shown, replaced on every onStepUpdated and possibly
     * null. When it is set, the back control runs it instead of calling moveToNextPage.
     */
    public BaseFragment.ActionListener callback;
    /**
     * Screen ids in visit order. pushHistory keeps them unique, and each change is mirrored to
     * preferences through AppPreferences.setScreenViewList.
     */
    public ArrayList<Integer> history;
    /**
     * Starting page: the stored last visited onboarding screen, or 0 when none is stored (-1).
     */
    public int selectedIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(ResourceIdsPrimary.fragment_onboarding_pager, container, false);
        return rootView;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event == null) {
            return;
        }

        // An event of type 7 jumps to screen 19 without animation and without resolveScreen. It
        // records 19 in history, then re-posts the event's value as a type 3 event.
        if (event.getType() == 7) {
            pushHistory(19);
            pager.setCurrentItem(19, false);
            EventBus.getDefault().post(new MessageEvent(3, event.getValue()));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // greenrobot EventBus throws if a subscriber registers twice, and onResume can run several
        // times before onStop, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering in onStop rather than onPause means events are still delivered while the
        // fragment is paused.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // rootView was set in onCreateView and is the same view as the view argument here.
        AppUtils.prepareBackgroundView(rootView.findViewById(ResourceIds.viewBackground));
        bindViews(view);
        // bindViews must run first: setupPager uses pager, history and the buttons that it looks
        // up.
        setupPager();
    }

    /**
     * Jumps straight to screen 27 without animation, bypassing resolveScreen.
     */
    public void openGoalScreen() {
        pushHistory(27);
        pager.setCurrentItem(27, false);
    }

    /**
     * Jumps straight to screen 24 without animation, bypassing resolveScreen.
     */
    public void openDailyScreen() {
        pushHistory(24);
        pager.setCurrentItem(24, false);
    }

    public final void moveForward() {
        // Reads the top of history, so history must be non-empty here.
        int screenId = history.get(history.size() - 1);

        // From screen 21, goes to screen 15 when a family offer id is stored. Otherwise onboarding
        // completes, which requires the host activity to be a SplashActivity.
        if (screenId == 21 && getActivity() != null) {
            String wrSubId = AppPreferences.getFamilySubscriptionOfferId(getActivity());

            if (!wrSubId.isEmpty()) {
                pushHistory(15);
                pager.setCurrentItem(15, false);
            } else {
                ((SplashActivity) getActivity()).completeOnboarding(true);
            }

            return;
        }

        // From screen 20, the target is 15 when an offer id is stored. Otherwise it is 16 inside
        // the EU and 23 elsewhere; for example, an empty id and a non-EU user give 23. The target
        // is not passed through resolveScreen, so 23 is shown even when resolveScreen(23) would
        // lead to 27.
        if (history.get(history.size() - 1) == 20) {
            String wrSubId = AppPreferences.getFamilySubscriptionOfferId(getActivity());
            boolean isEurope = AppUtils.isInEuropeanUnion(getActivity());
            int goTo = 15;

            if (wrSubId.isEmpty()) {
                if (isEurope) {
                    goTo = 16;
                } else {
                    goTo = 23;
                }
            }

            pushHistory(goTo);
            pager.setCurrentItem(goTo, false);

            return;
        }

        // popHistory removes the top two entries and returns the lower one, which is pushed back
        // below so that it becomes the new top. For example, [0, 3, 5, 8] gives 5 and leaves [0,
        // 3], and the push makes it [0, 3, 5].
        screenId = popHistory();

        // -1 means there is nothing to return to, or the top was 7, so the activity is closed.
        if (screenId == -1) {
            if (getActivity() != null) {
                getActivity().finish();
            }
            return;
        }

        // Animates only between neighbouring pages, and never when landing on 17 or 12. For
        // example, 9 to 8 slides, while 13 to 12 jumps.
        boolean b = Math.abs(screenId - pager.getCurrentItem()) == 1 && screenId != 17 && screenId != 12;

        pushHistory(screenId);

        if (pager.getAdapter() != null) {
            pager.setCurrentItem(screenId, b);
        }
    }

    public final void moveToNextPage() {
        // Asks resolveScreen for the next index, which may return a later screen. For example,
        // from screen 3 with no network, resolveScreen(4) gives 7.
        int targetPosition = resolveScreen(pager.getCurrentItem() + 1);

        // resolveScreen returns 28 and above unchanged, so from 27 the target is 28 and onboarding
        // completes through SplashActivity.
        if (targetPosition < 28) {
            // Same neighbour rule as in moveForward, but here the excluded targets are 18 and 19.
            boolean smooth = Math.abs(targetPosition - pager.getCurrentItem()) == 1 &&
                    targetPosition != 18 && targetPosition != 19;

            pushHistory(targetPosition);

            // The skip control is hidden for screen 4, screen 21 and screens 12 to 19 before
            // switching. History already holds the target at this point.
            if (targetPosition == 4 || targetPosition == 21 ||
                    (targetPosition >= 12 && targetPosition <= 19)) {
                skipButton.setVisibility(View.GONE);
            }

            try {
                // Any exception thrown while switching pages is ignored, leaving the target in
                // history.
                pager.setCurrentItem(targetPosition, smooth);
            } catch (Exception ignore) {
            }
        } else {
            if (getActivity() != null) {
                ((SplashActivity) getActivity()).completeOnboarding(true);
            }
        }
    }

    // Skips screens that don't apply to the current user and returns the screen to show instead.
    public final int resolveScreen(int screenId) {

        // Screen 2 becomes 3 only when the flag is enabled and PlanProbe reports eligibility;
        // skipLanguageScreen runs first. Screen 3 is returned without being resolved again.
        if (screenId == 2) {
            if (AppUtils.isFlagEnabled(getActivity()) && new PlanProbe().isEligible(getActivity())) {
                AppUtils.skipLanguageScreen(getActivity());
                screenId = 3;
            }

            return screenId;
        }

        if (screenId == 23) {
            // lessonsData must hold at least two values, because index 1 is read below.
            int[] lessonsData = new ProgressCalculator().getLessonsData(getActivity(), AppUtils.getOrCreateStoredValue(getActivity()));

            // Screen 23 is replaced by whatever resolveScreen(27) gives, which is 27, when any of
            // three conditions holds: the language is similar, it is not special language 2, or
            // lessonsData[1] is above 0.
            if (AppUtils.isSimilarLanguage(getActivity()) || !AppUtils.isSpecialLanguage2(getActivity()) || lessonsData[1] > 0) {
                return resolveScreen(27);
            }

            return screenId;
        }

        if (screenId == 4) {

            // A network type of 0 sends screen 4 on to 7, before any subscription data is read.
            if (AppUtils.getNetworkType(getActivity()) == 0) {
                return resolveScreen(7);
            }

            ProductPurchase productData = SubscriptionManager.getInstance(getActivity()).getProductById("com.fel.one.subscription").getState();
            ProductPurchase productDataFree = SubscriptionManager.getInstance(getActivity()).getProductById("com.fel.one.family").getState();
            boolean isSubscribed = SubscriptionManager.getInstance(getActivity()).isCurrentStatusActive(AppUtils.getOrCreateStoredValue(getActivity()));

            // Screen 4 is replaced by 7 when any of these holds: the monthly product lacks a
            // price, the family yearly trial lacks a price, the host says to skip offers, the
            // stored user is subscribed, or no remote subscription period is configured. Each null
            // product state simply skips its own check.
            if ((productData != null && !productData.getMonthly().hasPrice()) || (productDataFree != null && !productDataFree.getYearlyFreeTrial().hasPrice()) || ((SplashActivity) getActivity()).shouldSkipOfferScreens() || isSubscribed || new RemoteConfigReader().getSubscriptionPeriod(getActivity()) == null) {
                return resolveScreen(7);
            }

            return screenId;
        }

        if (screenId == 5 || screenId == 6) {
            // Screens 5 and 6 are kept only when the remote offer screen value is 7; otherwise
            // they give 7.
            if (new RemoteConfigReader().getOfferScreen(getActivity()) != 7) {
                return resolveScreen(7);
            }

            return screenId;
        }

        if (screenId == 11) {
            // Screen 11 is shown only on Android 13 (API 33) and later. Older versions resolve 12,
            // which then passes through the age rule for 12 to 14.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                return resolveScreen(12);
            }

            return screenId;
        }

        if (screenId == 15 && AppPreferences.getFamilySubscriptionOfferId(getActivity()).isEmpty()) {
            // The family page needs a stored family offer id, as moveForward's rule from 20.
            return resolveScreen(AppUtils.isInEuropeanUnion(getActivity()) ? 16 : 23);
        }

        // Screens 12 to 14 are kept only for a stored age above 13 when offers are not skipped,
        // and in that case the skip control is hidden. An age of exactly 13 falls through to 16 in
        // the EU, or to 23 elsewhere, and 23 may become 27 in turn.
        if (screenId >= 12 && screenId <= 14) {
            if (AppPreferences.getUserAge(getActivity()) > 13 && !((SplashActivity) getActivity()).shouldSkipOfferScreens()) {
                skipButton.setVisibility(View.GONE);
                return screenId;
            }

            return resolveScreen(AppUtils.isInEuropeanUnion(getActivity()) ? 16 : 23);
        }

        // Any other id, including 0, 7 and 28 and above, is returned as given.
        return screenId;
    }

    /**
     * Returns the screen to go back to, or -1 to leave. A top of 7 yields -1 and a top of 4 yields
     * 7, both leaving history unchanged. Otherwise the top two entries are removed and the lower
     * one returned: [0, 3, 5, 8] returns 5 and keeps [0, 3]. With exactly two entries it returns the
     * first and empties the list.
     */
    public int popHistory() {
        if (history.size() > 1) {
            Integer val = history.get(history.size() - 1);

            if (val == 7) {
                return -1;
            }

            if (val == 4) {
                return 7;
            }

            final Integer previousScreen = history.get(history.size() - 2);

            // Copies the subList view into a new list, so history is no longer tied to the old
            // list.
            history = new ArrayList<>(history.subList(0, history.size() - 2));

            AppPreferences.setScreenViewList(getActivity(), history);

            return previousScreen;
        } else {
            // With one entry or none, the unchanged list is still saved, and -1 leads moveForward
            // to close the activity.
            AppPreferences.setScreenViewList(getActivity(), history);

            return -1;
        }
    }

    public final void pushHistory(int screenId) {
        final Integer value = new Integer(screenId);

        // Duplicates are ignored, so revisiting a screen does not move it to the top. For example,
        // pushing 3 onto [0, 3, 5] keeps [0, 3, 5], and a later popHistory returns 3.
        if (!history.contains(value)) {
            history.add(value);
            AppPreferences.setScreenViewList(getActivity(), history);
        }
    }

    public final boolean onBackClicked(View v) {
        if (callback != null) {
            // Passes backButton rather than the clicked view to the page's listener.
            callback.onAction(backButton);
        } else {
            moveToNextPage();
        }
        return false;
    }

    public final boolean onNextClicked(View v) {
        // Acts only when the next icon is visible. The tag set by onStepUpdated from nextOnIcon
        // chooses between them: "Next" calls moveToNextPage, and an empty tag calls moveForward.
        if (iconView.getVisibility() == View.VISIBLE) {
            if (nextButton.getTag() != null && nextButton.getTag().equals("Next")) {
                moveToNextPage();
            } else {
                moveForward();
            }
        }
        return false;
    }

    public final void logScreenView(String name) {
        if (getActivity() != null) {
            Bundle bundle = new Bundle();

            // Sends a Firebase Analytics SCREEN_VIEW event carrying the screen name parameter.
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, name);
            FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        }
    }

    private void bindViews(View view) {
        // Starts with an empty history, which setupPager then fills from preferences or seeds with
        // selectedIndex.
        history = new ArrayList<Integer>();
        pager = view.findViewById(ResourceIds.viewPagerOnboarding);
        // ViewPager2 then keeps no saved position of its own, so the start page comes only from
        // selectedIndex.
        pager.setSaveEnabled(false);
        backgroundView = view.findViewById(ResourceIds.viewBackground);
        iconView = view.findViewById(ResourceIds.imageViewNext);
        nextButton = view.findViewById(ResourceIds.layoutNext);
        progressBar = view.findViewById(ResourceIds.progressBarOnboarding);
        hintView = view.findViewById(ResourceIds.textViewHint);
        backButton = view.findViewById(ResourceIds.layoutBack);
        labelView = view.findViewById(ResourceIds.textViewLabel);
        skipButton = view.findViewById(ResourceIds.layoutSkip);
        cardView = view.findViewById(ResourceIds.cardViewLabel);
    }

    private void setupPager() {
        if (getActivity() != null) {
            int lastScreen = AppPreferences.getLastVisitedOnboarding(getActivity());

            selectedIndex = lastScreen != -1 ? lastScreen : 0;

            BillingManager.getInstance(getActivity().getApplicationContext()).refreshAfterStart(1);

            // A stored screen with a non-empty saved list restores that list. Otherwise history
            // starts as [selectedIndex], for example [0] on a first run.
            if (lastScreen != -1) {
                ArrayList<Integer> clone = new ArrayList<>(AppPreferences.getScreenViewList(getActivity()));

                if (!clone.isEmpty()) {
                    history = new ArrayList<>(clone);
                } else {
                    history.add(selectedIndex);
                }
            } else {
                history.add(selectedIndex);
            }

            // Users cannot swipe, so only code in this class changes pages.
            pager.setUserInputEnabled(false);

            pagerAdapter = new StepAdapter(requireActivity(), AppUtils.getRemainingTime(getActivity()), new PageListener() {
                @Override
                public void onStepUpdated(OnboardingItem item) {
                    // A direction of -1 switches to RTL, 1 switches to LTR, and any other value
                    // leaves the direction as it is. Resetting progress to 0 on a switch makes the
                    // animation later in this call start from 0.
                    if (item.direction != -1) {
                        if (item.direction == 1 && rootView.getLayoutDirection() != View.LAYOUT_DIRECTION_LTR) {
                            rootView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                            progressBar.setProgress(0);
                        }
                    } else {
                        if (rootView.getLayoutDirection() != View.LAYOUT_DIRECTION_RTL) {
                            rootView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                            progressBar.setProgress(0);
                        }
                    }

                    backgroundView.setBackgroundColor(ContextCompat.getColor(getActivity(), item.backgroundColor));

                    progressBar.setProgressDrawable(item.altProgress ? ContextCompat.getDrawable(getActivity(), DrawableIds.progress_drawable_alt) : ContextCompat.getDrawable(getActivity(), DrawableIds.progress_drawable_default));

                    // iconRes sentinels: -1 makes the icon INVISIBLE but keeps the next button
                    // visible and unclickable. -100 hides both the icon and the button as GONE.
                    // Any other value shows the icon and makes the button clickable.
                    if (item.iconRes != -1 && item.iconRes != -100) {
                        nextButton.setVisibility(View.VISIBLE);
                        iconView.setVisibility(View.VISIBLE);
                        iconView.setImageResource(item.iconRes);
                        nextButton.setClickable(true);

                        if (item.nextOnIcon) {
                            nextButton.setTag("Next");
                        } else {
                            nextButton.setTag("");
                        }

                    } else {
                        iconView.setVisibility(item.iconRes == -1 ? View.INVISIBLE : View.GONE);
                        nextButton.setClickable(false);
                        nextButton.setVisibility(item.iconRes == -100 ? View.GONE : View.VISIBLE);
                    }

                    // progress uses the same sentinels: -1 makes the bar INVISIBLE and -100 makes
                    // it GONE.
                    if (item.progress != -1 && item.progress != -100) {
                        final int wasProgress = progressBar.getVisibility();
                        progressBar.setVisibility(View.VISIBLE);

                        // Only a bar that was already visible animates; a newly shown bar jumps
                        // straight to its value.
                        if (wasProgress == View.VISIBLE) {
                            final int currentProgress = progressBar.getProgress();
                            final int targetProgress = item.progress;

                            ValueAnimator animator = ValueAnimator.ofFloat(0, 1);

                            animator.setDuration(350);
                            animator.setInterpolator(new AccelerateInterpolator());

                            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    float fraction = (float) animation.getAnimatedValue();

                                    // The two branches step from the old value toward the target.
                                    // For example, going from 100 to 165 at fraction 0.5 gives 100
                                    // + (int) 32.5 = 132, and going from 165 to 100 gives 165 - 32
                                    // = 133.
                                    if (currentProgress < targetProgress) {
                                        progressBar.setProgress(currentProgress + (int) ((targetProgress - currentProgress) * fraction));
                                    } else {
                                        progressBar.setProgress(currentProgress - (int) ((currentProgress - targetProgress) * fraction));
                                    }
                                }
                            });

                            animator.start();
                        } else {
                            progressBar.setProgress(item.progress);
                        }

                    } else {
                        progressBar.setVisibility(item.progress == -1 ? View.INVISIBLE : View.GONE);
                        progressBar.setProgress(item.progress);
                    }

                    if (item.hintText == null) {
                        // Hiding is posted to the view's queue, and showing is posted too, so
                        // visibility changes apply in step order.
                        hintView.post(new Runnable() {
                            @Override
                            public void run() {
                                hintView.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        hintView.post(new Runnable() {
                            @Override
                            public void run() {
                                hintView.setVisibility(View.VISIBLE);
                            }
                        });
                        // The text is set immediately, while the visibility change waits in the
                        // view's queue.
                        hintView.setText(item.hintText);
                    }

                    // Without label text the skip control is hidden. With it, the card takes the
                    // highlight or default colour and the label is shown.
                    if (item.labelText == null) {
                        skipButton.setVisibility(View.GONE);
                    } else {
                        cardView.setCardBackgroundColor(ContextCompat.getColor(getActivity(), item.labelHighlighted ? ColorIds.label_card_highlight : ColorIds.label_card_default));
                        skipButton.setVisibility(View.VISIBLE);
                        labelView.setText(item.labelText);
                    }

                    // Replaced on every step, so a page with no listener leaves callback null and
                    // back falls through to moveToNextPage.
                    callback = item.getActionListener();

                    if (item.screenName != null) {
                        logScreenView(item.screenName);
                    }
                }

                @Override
                public void onPageChanged(int index) {
                    // Index 0 clears history, so after the push below it holds only the resolved
                    // first screen. ProfileFragment's type 4 event leads here and leaves [0].
                    if (index == 0) {
                        if (!history.isEmpty()) {
                            history.clear();
                        }
                    }

                    // Requested indexes still pass through resolveScreen. For example, 15 with no
                    // stored offer id becomes 16 or 23.
                    int goTo = resolveScreen(index);

                    boolean smooth = Math.abs(goTo - pager.getCurrentItem()) == 1 &&
                            goTo != 18 && goTo != 19;

                    pushHistory(goTo);
                    pager.setCurrentItem(goTo, smooth);
                }

                @Override
                public void onExitRequested() {
                    if (getActivity() != null) {

                        // On screen 4 with a hard pay value of 1, the value is reset to 0 and a
                        // promotion notification is shown before the activity closes.
                        if (pager.getCurrentItem() == 4 && AppPreferences.getHardPayValue(getActivity()) == 1) {
                            AppPreferences.setHardPayValue(getActivity(), 0);
                            AppUtils.showPromotionNotification(getActivity());
                            getActivity().finish();

                            return;
                        }
                    }

                    moveForward();
                }

                @Override
                public void onNextRequested() {
                    moveToNextPage();
                }
            });

            // The adapter must be set before setCurrentItem, or there is no page at selectedIndex
            // to move to.
            pager.setAdapter(pagerAdapter);
            pager.setCurrentItem(selectedIndex, false);

            // Taps on the back and next controls are routed through TouchFadeListener click
            // filters.
            new TouchFadeListener(backButton, true).setClickFilter(view -> onBackClicked(view));
            new TouchFadeListener(nextButton, true).setClickFilter(view -> onNextClicked(view));
        }
    }
}
