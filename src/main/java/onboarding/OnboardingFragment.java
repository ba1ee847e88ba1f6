/*
 * Hosts the onboarding pages in a ViewPager2 with swiping turned off, so every page change comes
 * from code here. Pages report their state through the adapter callback, and each report restyles
 * the shared header: layout direction, background, progress bar, action icon, message and
 * subtitle. Forward moves pass the target through resolveTarget, which can jump over pages that do
 * not apply. Each page shown is appended once to a history list that is saved to preferences, and
 * back moves pop from that list. bindViews must run before setupPager, and EventBus delivery is
 * active only between onResume and onStop.
 */
package onboarding;

import adapters.OnboardingPagerAdapter;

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

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.norvotix.activities.SplashActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager;
import com.norvotix.utils.ProductPurchase;
import com.google.firebase.analytics.FirebaseAnalytics;

import compat.ColorUtils;

import app.billing.ProgressCalculator;
import app.billing.SubscriptionManager;

import events.MessageEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

import onboarding.BaseFragment;
import onboarding.OnboardingItem;

import app.res2.ColorIds;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;

import app.media.PlanProbe;
import app.media.RemoteConfigReader;
import app.media.TouchFadeListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class OnboardingFragment extends Fragment {
    /**
     * Shared views restyled on each onPageState; rootView is set in onCreateView and the others in
     * bindViews.
     */
    public View rootView, backgroundView, textContainer, skipButton;
    public ImageView actionIcon;
    public TextView messageText, subtitleText;
    public CardView textCard;
    public ProgressBar progressBar;
    public LinearLayout navButton;

    public ViewPager2 pager;
    /**
     * Visited page indices in order, each stored at most once by pushHistory and written to
     * preferences on every change; navigateBack treats the last entry as the current page.
     */
    public ArrayList<Integer> history;
    /**
     * Action listener of the page that reported last; when it is set, the skip button hands its
     * click to it instead of moving forward.
     */
    public BaseFragment.ActionListener pageListener;

    public OnboardingPagerAdapter adapter;

    /**
     * Page restored from preferences, or 0 when none was stored.
     */
    public int startPage = 0;

    private void bindViews(View view) {
        history = new ArrayList<>();

        pager = view.findViewById(ResourceIds.pager);
        // View-state saving is off, so the start page always comes from preferences in setupPager.
        pager.setSaveEnabled(false);
        backgroundView = view.findViewById(ResourceIds.backgroundView);
        actionIcon = view.findViewById(ResourceIds.ivAction);
        navButton = view.findViewById(ResourceIds.llAction);
        progressBar = view.findViewById(ResourceIds.progressBar);
        messageText = view.findViewById(ResourceIds.tvMessage);
        skipButton = view.findViewById(ResourceIds.skipButton);
        subtitleText = view.findViewById(ResourceIds.tvSubtitle);
        textContainer = view.findViewById(ResourceIds.messageContainer);
        textCard = view.findViewById(ResourceIds.messageCard);
    }

    private void pushHistory(int index) {
        Integer value = index;
        // Duplicates are skipped and nothing is written, e.g. history [0,5] stays [0,5] after
        // pushHistory(5).
        if (!history.contains(value)) {
            history.add(value);
            AppPreferences.setScreenViewList(getActivity(), history);
        }
    }

    private void navigateForward() {
        int currentItem = pager.getCurrentItem();
        // The target is resolveTarget of the next index, so from page 9 it can be 10 or a later
        // page when 10 does not apply.
        int nextItem = resolveTarget(currentItem + 1);

        // A resolved index of 30 or more means no page is left, so onboarding is completed on the
        // hosting SplashActivity; from page 29 the next index is 30.
        if (nextItem < 30) {
            // Scrolling is animated only for a one-page step and never when landing on 20 or 21; a
            // jump from 9 to 13 moves without animation.
            boolean smoothScroll = Math.abs(nextItem - pager.getCurrentItem()) == 1 && ( nextItem != 20 && nextItem != 21);
            pushHistory(nextItem);
            // Each listed page gets a hidden text container before it is shown; the page's own
            // onPageState can show it again if it has a subtitle.
            switch (nextItem){
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:{
                    textContainer.setVisibility(View.GONE);
                    break;
                }

                case 10:
                case 13:
                case 23:{
                    textContainer.setVisibility(View.GONE);
                    break;
                }
            }

            // The history entry is already pushed before this call, and any exception it throws is
            // dropped.
            try {
                pager.setCurrentItem(nextItem, smoothScroll);
            } catch (Exception ignored) {}
        } else if (getActivity() != null) {
            SplashActivity splashActivity = (SplashActivity) getActivity();
            splashActivity.completeOnboarding(true);
        }
    }

    // Skips pages that don't apply to the current user and returns the page to show instead
    private int resolveTarget(int screenValue) {
        // Cases chain through recursion: a page that does not apply resolves the next candidate,
        // so one call can run from 10 through 13, 14, 15 and 25 to 29. Values without a case come
        // back unchanged.
        switch (screenValue){
            case 1:{
                // When both checks pass, the start flag is handled and page 1 is replaced by page
                // 2.
                if (AppUtils.isFlagEnabled(getActivity()) &&
                        new PlanProbe().isEligible(getActivity())) {
                    AppUtils.handleStartFlag(getActivity());
                    screenValue = 2;
                }
                break;
            }
            case 10:{
                // A network type of 0 skips page 10 and continues with the checks for page 13.
                if (AppUtils.getNetworkType(getActivity()) == 0) {
                    screenValue = resolveTarget(13);
                }
                else {
                    ProductPurchase monthlySubscription = SubscriptionManager.getInstance(getActivity()).getProductById("com.fel.one.subscription").getPurchase();
                    ProductPurchase yearlySubscription = SubscriptionManager.getInstance(getActivity()).getProductById("com.fel.one.family").getPurchase();
                    boolean isActive =  SubscriptionManager.getInstance(getActivity()).isCurrentStatusActive(AppUtils.getOrCreateStoredValue(getActivity()));
                    // Page 10 stays only if neither product has a purchase that returns false from
                    // getProductType on its plan, offer screens are not skipped, the stored status
                    // is not active, and a remote subscription period exists. Any failed test
                    // continues at 13.
                    if ((monthlySubscription == null || monthlySubscription.getMonthly().getProductType()) &&
                            (yearlySubscription == null || yearlySubscription.getYearlyFreeTrial().getProductType()) &&
                            !((SplashActivity) getActivity()).shouldSkipOfferScreens() &&
                            !isActive &&
                            new RemoteConfigReader().getSubscriptionPeriod(getActivity()) != null)
                        break;
                    else
                        screenValue = resolveTarget(13);
                }
                break;
            }
            case 11:
            case 12:{
                // Pages 11 and 12 stay only when the remote offer screen value is 7; otherwise
                // resolution continues at 13.
                if (new RemoteConfigReader().getOfferScreen(getActivity()) != 7){
                    screenValue = resolveTarget(13);
                }
                break;
            }
            case 13:{
                // Page 13 stays only for users inside the European Union, as reported by AppUtils.
                if (!AppUtils.isInEuropeanUnion(getActivity())){
                    screenValue = resolveTarget(14);
                }
                break;
            }
            case 14:{
                // Page 14 needs API level 33 or higher; older devices continue at 15.
                if (Build.VERSION.SDK_INT < 33){
                    screenValue = resolveTarget(15);
                }
                break;
            }
            case 15:
            case 16:
            case 17:{
                // Pages 15 to 17 stay for users older than 13 while offer screens are not skipped,
                // and the text container is hidden at once. An age of 13 or less continues at 25.
                if (AppPreferences.getUserAge(getActivity()) > 13 &&
                        !((SplashActivity) getActivity()).shouldSkipOfferScreens()){
                    textContainer.setVisibility(View.GONE);
                    break;
                }
                else {
                    screenValue = resolveTarget(25);
                }
                break;
            }
            case 25:{
                ProgressCalculator progressCalculator = new ProgressCalculator();
                int[] finalProgress = progressCalculator.calculate(getActivity(), AppUtils.getOrCreateStoredValue(getActivity()));
                // Page 25 stays only when the language is not similar, isSpecialLanguage2 holds,
                // and the second calculated value is 0 or less; otherwise the result is 29.
                if (!AppUtils.isSimilarLanguage(getActivity()) && AppUtils.isSpecialLanguage2(getActivity()) && finalProgress[1] <= 0){
                    break;
                }
                else {
                    screenValue = resolveTarget(29);
                }
                break;
            }
        }
        return screenValue;
    }

    /**
     * Returns false in every case to the click filter of TouchFadeListener.
     */
    private boolean onSkipClicked(View view) {
        if (pageListener != null)
            pageListener.onAction(skipButton);
        else
            navigateForward();

        return false;
    }

    private boolean onNavClicked(View view) {
        // Clicks count only while the action icon is visible. The tag, set from the page's
        // actionIsNext in onPageState, sends "Next" forward and anything else back.
        if (actionIcon.getVisibility() == View.VISIBLE) {
            if (navButton.getTag() != null && navButton.getTag().equals("Next")) {
                navigateForward();
            } else {
                navigateBack();
            }
        }
        return false;
    }

    /**
     * Direct jumps bypass resolveTarget and move without animation, but still record the page in
     * history.
     */
    public void showPage29() {
        pushHistory(29);
        pager.setCurrentItem(29, false);
    }

    public void showPage26() {
        pushHistory(26);
        pager.setCurrentItem(26, false);
    }

    // Pages 23 and 22 have fixed back targets; other pages go back through the history
    private void navigateBack() {
        // The last history entry stands for the current page. From 23, a stored family offer id
        // leads to page 18, and an empty one completes onboarding.
        if (history.get(history.size() - 1) == 23 && getActivity() != null) {
            if (!AppPreferences.getFamilySubscriptionOfferId(getActivity()).isEmpty()) {
                pushHistory(18);
                pager.setCurrentItem(18, false);
            } else {
                SplashActivity splashActivity = (SplashActivity) getActivity();
                splashActivity.completeOnboarding(true);
            }
        }
        else if (history.get(history.size() - 1) == 22){
            // From 22 the target is 18 with a family offer id and 25 without; nothing is popped
            // first, so 22 stays in the history.
            int value = 18;
            if (AppPreferences.getFamilySubscriptionOfferId(getActivity()).isEmpty())
                value = 25;
            pushHistory(value);
            pager.setCurrentItem(value, false);
        }
        else {
            // popHistory drops the current entry and its predecessor and returns the predecessor,
            // which pushHistory appends again, e.g. [0,3,5] becomes [0] with 3 returned, then
            // [0,3].
            int backTarget = popHistory();

            // A result of -1 means one entry or none was left, so there is nothing to go back to
            // and the activity is closed.
            if (backTarget == -1) {
                if (getActivity() != null)
                    getActivity().finish();
            } else {
                // Back moves animate only for a one-page step and not when landing on 19 or 15.
                boolean isSwipeAllow = Math.abs(backTarget - pager.getCurrentItem()) == 1 && (backTarget != 19 && backTarget != 15);
                pushHistory(backTarget);
                if (pager.getAdapter() != null)
                    pager.setCurrentItem(backTarget, isSwipeAllow);
            }
        }
    }

    private void setupPager() {
        if (getActivity() == null)
            return;

        int page = AppPreferences.getLastVisitedOnboarding(getActivity());
        // A stored value of -1 means no page was saved, so the pager starts at 0.
        startPage = (page != -1) ? page : 0;

        BillingManager.getInstance(getActivity().getApplicationContext()).refreshAfterStart(1);

        if (page != -1) {
            // When resuming, the saved list is copied into a fresh list; if it is empty, the
            // history starts with the start page alone.
            ArrayList<Integer> temp = new ArrayList<>(AppPreferences.getScreenViewList(getActivity()));
            if (!temp.isEmpty()) {
                history = new ArrayList<>(temp);
            } else {
                history.add(startPage);
            }
        } else {
            history.add(startPage);
        }

        // With user input off, page changes come only from setCurrentItem calls in this class.
        pager.setUserInputEnabled(false);
        // The remaining time is read once and handed to the adapter when it is built.
        int getTime = AppUtils.getRemainingTime(getActivity());
        adapter = new OnboardingPagerAdapter(getActivity(), getTime, new QueryDetailsParams.PagerCallback() {
            @Override
            public void onPageState(OnboardingItem item) {
                // A layoutDirection of 1 forces LTR and -1 forces RTL, while other values leave
                // the direction as it is. The progress resets to 0 only when the direction
                // actually changes.
                if (item.layoutDirection != -1) {
                    if (item.layoutDirection == 1 && rootView.getLayoutDirection() != View.LAYOUT_DIRECTION_LTR) {
                        rootView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                        progressBar.setProgress(0);
                    }
                } else if (rootView.getLayoutDirection() != View.LAYOUT_DIRECTION_RTL) {
                    rootView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                    progressBar.setProgress(0);
                }

                backgroundView.setBackgroundColor(ColorUtils.getColor(getActivity(), item.backgroundColor));
                progressBar.setProgressDrawable(item.dayTheme ? ColorUtils.getDrawable(getActivity(), DrawableIds.progress_bar_day) : ColorUtils.getDrawable(getActivity(), DrawableIds.progress_bar_night));

                // actionIconRes uses two sentinels: -1 keeps the button area with the icon
                // invisible, and -100 removes the button. Any other value is a drawable shown on a
                // clickable button.
                if (item.actionIconRes != -1 && item.actionIconRes != -100) {
                    navButton.setVisibility(View.VISIBLE);
                    actionIcon.setVisibility(View.VISIBLE);
                    actionIcon.setImageResource(item.actionIconRes);
                    navButton.setClickable(true);

                    if (item.actionIsNext) {
                        navButton.setTag("Next");
                    } else {
                        navButton.setTag("");
                    }
                } else {
                    actionIcon.setVisibility(item.actionIconRes == -1 ? View.INVISIBLE : View.GONE);
                    navButton.setClickable(false);
                    navButton.setVisibility(item.actionIconRes == -100 ? View.GONE : View.VISIBLE);
                }

                // progress uses the same sentinels: -1 keeps the bar's space hidden, -100 removes
                // the bar, and other values are set directly or animated.
                if (item.progress != -1 && item.progress != -100) {
                    int vis = progressBar.getVisibility();
                    progressBar.setVisibility(View.VISIBLE);
                    // Only a bar that was already visible animates, so the first page with
                    // progress jumps straight to its value.
                    if (vis == View.VISIBLE) {
                        int fromProgress = progressBar.getProgress();
                        int toProgress = item.progress;
                        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
                        animator.setDuration(350);
                        animator.setInterpolator(new AccelerateInterpolator());
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                // Moves linearly between the two values as the fraction goes from
                                // 0 to 1 over 350 ms, e.g. from 40 to 99 at fraction 0.5 gives 40
                                // + (int) 29.5 = 69.
                                float fraction = (float) valueAnimator.getAnimatedValue();
                                if (fromProgress < toProgress) {
                                    int delta = toProgress - fromProgress;
                                    progressBar.setProgress(fromProgress + (int) (delta * fraction));
                                } else {
                                    int delta = fromProgress - toProgress;
                                    progressBar.setProgress(fromProgress - (int) (delta * fraction));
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

                if (item.message == null) {
                    // Hiding is posted to run after the work already queued on the view, while
                    // showing happens at once.
                    messageText.post(new Runnable() {
                        @Override
                        public void run() {
                            messageText.setVisibility(View.GONE);
                        }
                    });
                }
                else {
                    messageText.setVisibility(View.VISIBLE);
                    messageText.setText(item.message);
                }

                // A null subtitle hides the whole text container, and a non-null one shows it
                // again, even after navigateForward or resolveTarget hid it.
                if (item.subtitle == null) {
                    textContainer.setVisibility(View.GONE);
                }
                else {
                    textCard.setCardBackgroundColor(ColorUtils.getColor(getActivity(), item.highlighted ? ColorIds.message_card_highlighted : ColorIds.message_card_normal));
                    textContainer.setVisibility(View.VISIBLE);
                    subtitleText.setText(item.subtitle);
                }

                // Replaced on every state report, so skip acts for the page that reported last;
                // when the page's listener is null, skip moves forward.
                pageListener = item.getActionListener();

                String screenName = item.screenName;
                // Every report with a screen name logs a screen view, so a page that reports
                // several times, such as the focus page on each selection, logs several views.
                if (screenName != null) logScreen(screenName);
            }

            @Override
            public void onNavigate(int screenValue) {
                // Navigating to 0 clears the history, so page 0, which resolveTarget returns
                // unchanged, becomes its only entry.
                if (screenValue == 0 && !history.isEmpty()){
                    history.clear();
                }

                int nextItem = resolveTarget(screenValue);

                // Same animation rule as navigateForward: a one-page step animates unless it lands
                // on 20 or 21.
                boolean isScrollByAnimation = Math.abs(nextItem - pager.getCurrentItem()) == 1 &&
                        (nextItem != 20 && nextItem != 21);
                pushHistory(nextItem);
                pager.setCurrentItem(nextItem, isScrollByAnimation);
            }

            @Override
            public void onBack() {
                // Back from page 10 with a hard-pay value of 1 resets the value to 0, shows a
                // promotion notification and closes the activity instead of going back.
                if (getActivity() != null && pager.getCurrentItem() == 10 &&
                        AppPreferences.getHardPayValue(getActivity()) == 1) {
                    AppPreferences.setHardPayValue(getActivity(), 0);
                    AppUtils.showPromotionNotification(getActivity());
                    getActivity().finish();
                }
                else {
                    navigateBack();
                }
            }

            @Override
            public void onForward() {
                navigateForward();
            }
        });

        pager.setAdapter(adapter);
        // The adapter must be set before the start page can be selected.
        pager.setCurrentItem(startPage, false);

        new TouchFadeListener(skipButton, true)
            .setClickFilter(v -> onSkipClicked(v));
        new TouchFadeListener(navButton, true)
            .setClickFilter(v -> onNavClicked(v));
    }

    private void logScreen(String screenName) {
        if (getActivity() != null) {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
            // Sent as FirebaseAnalytics' standard screen view event with the screen name
            // parameter.
            FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
        }
    }

    /**
     * Removes the last two entries and returns the one before the last, so the caller re-pushes
     * it. With one entry or none it returns -1 and leaves the list as it is, e.g. [0,4,7,9]
     * returns 7 and leaves [0,4].
     */
    public int popHistory() {
        // Persists history in both branches. Size 2 empties the list and returns its first entry.
        if (history.size() > 1) {
            Integer previousIndex = history.get(history.size() - 1);
            int nextIndex = 0;

            if (history.size() == 2) {
                nextIndex = history.get(0);
                history = new ArrayList<>();
            } else {
                nextIndex = history.get(history.size() - 2);
                // subList is a view onto the old list, so it is copied into a new ArrayList before
                // history is replaced.
                List<Integer> temp = history.subList(0, history.size() - 2);
                history = new ArrayList<>(temp);
            }
            AppPreferences.setScreenViewList(getActivity(), history);
            return nextIndex;
        } else {
            AppPreferences.setScreenViewList(getActivity(), history);
            return -1;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in rootView because onViewCreated and onPageState use it later.
        rootView = inflater.inflate(ResourceIdsPrimary.onboarding_container_fragment, container, false);
        return rootView;
    }

    // Event type 7 opens page 21 and forwards its payload as event type 3
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        if (messageEvent == null) return;
        // Sticky posting keeps the type 3 event on the bus for subscribers that register later;
        // other event types are ignored.
        if(messageEvent.getType() == 7){
            pushHistory(21);
            pager.setCurrentItem(21, false);
            EventBus.getDefault().postSticky(new MessageEvent(3, messageEvent.getPayload()));
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // EventBus rejects a second registration of the same subscriber, hence the check across
        // repeated resumes.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AppUtils.applySystemInsetsPadding(rootView.findViewById(ResourceIds.backgroundView));
        // bindViews must come first because setupPager adds to history and uses the pager it looks
        // up.
        bindViews(view);
        setupPager();
    }
}
