/*
 * Builds the profile tab. On view creation it animates the content in and, when signedIn is set,
 * inserts an invite header at the top. It then attaches either a child ProfileFragment (signed-in
 * user) or a sign-in prompt, fills four stat counters and the help buttons, fetches the first
 * report page and previews up to two entries, and sets up the invite section. Register/welcome,
 * sign-in, forgot-password and change-email screens are added over the activity's
 * fragment_container under fixed tags and later removed by those same tags. After creation, most
 * transitions are driven by sticky EventBus MessageEvents, which the fragment receives between
 * onStart and onStop.
 */
package app.review.list;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ui.profile.ChangeEmailFragment;
import ui.profile.ForgotPasswordFragment;
import ui.profile.ProfileFragment;
import ui.profile.RegisterFragment;
import ui.profile.SignInWithEmailFragment;
import ui.profile.WelcomeFragment;
import app.adapters2.LessonAdapter;
import animation.AnimationDirection;
import animation.AnimationOptions;
import animation.ViewAnimation.AnimationBuilder;
import app.media.RemoteConfigReader;
import app.media.TouchFadeListener;
import events.GameEvent;
import app.task.HistoryLoader;
import events.MessageEvent;
import app.models.PurchaseHistoryItem;
import com.google.firebase.perf.FirebasePerformance;
import profile.ProfileStats;
import app.report.ReportManager;
import app.billing.CountStats;
import app.billing.ProgressCalculator;
import ui.Logger;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.norvotix.R;
import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.SupportTicketHelper;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YouProfileFragment extends Fragment {

    /**
     * Held weakly, so get() returns null once the activity is gone. clearFragments also sets the
     * field itself to null, which is why some methods check both the reference and its referent.
     */
    public WeakReference<FragmentActivity> activityRef;
    /**
     * Taken from the activity's LAYOUT_INFLATER_SERVICE in onViewCreated and cleared in
     * onDestroyView. showErrorState returns without inflating the sign-in prompt while it is null.
     */
    public LayoutInflater inflater;
    public NestedScrollView scrollView;
    public View rootView;
    /**
     * Filled from the "action" argument. A missing key yields 0, which matches no case.
     * showErrorState acts on 17 or 18 once, then sets it to -1.
     */
    public int pendingAction;
    /**
     * Stops attachProfileFragment from adding a second ProfileFragment. showErrorState,
     * MessageEvent type 8 and an orientation change reset it, so the next attach adds one again.
     */
    public boolean profileShown = false;

    /**
     * Starts at -1 so it differs from any real orientation until onViewCreated stores the current
     * one. onConfigurationChanged compares against it.
     */
    public int orientation = -1;
    /**
     * When true, onViewCreated inserts the invite header at index 0 of content_layout and
     * updateSignInSection hides invite_section. The header's hide button sets it back to false.
     */
    public boolean signedIn = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_you_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Every exit from this method stops the trace, including the early return when no activity
        // is attached.
        Trace myTrace = FirebasePerformance.startTrace("YouProfileFragment");
        super.onViewCreated(view, savedInstanceState);

        orientation = AppUtils.getOrientation(getActivity());

        // The RTL direction is applied before the activity null check, so it is set even when
        // setup is abandoned.
        if (AppUtils.isRtlLanguage(getContext())) {
            view.findViewById(R.id.scroll_view).setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        if (getActivity() == null) {
            myTrace.stop();
            return;
        }

        // The key is removed after reading, so a later view creation from the same arguments
        // bundle yields 0 and does not replay the pending auth screen.
        if (getArguments() != null) {
            pendingAction = getArguments().getInt("action");
            getArguments().remove("action");
        }

        new AnimationBuilder(view.findViewById(R.id.animated_content))
                .with(new AnimationOptions()
                        .setDuration(360)
                        .setDirection(AnimationDirection.IN))
                .build()
                .start();

        activityRef = new WeakReference<>(getActivity());
        rootView = view;
        // Every later use of activityRef.get() in this method assumes the activity is still
        // reachable, which the getActivity() check just above makes so.
        inflater = (LayoutInflater) activityRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        scrollView = view.findViewById(R.id.scroll_view);

        // The header must sit at index 0, because the hide button in updateSignedInHeader removes
        // the view at index 0 of content_layout.
        if (signedIn) {
            LinearLayout linearLayout = view.findViewById(R.id.content_layout);
            View child = inflater.inflate(R.layout.layout_invite_header, null);
            LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            child.setLayoutParams(childParams);
            linearLayout.addView(child, 0);

            updateSignedInHeader();
        }

        // Attaching the profile first means the sign-in prompt, if needed, is posted before stats,
        // reports and the invite section are bound.
        attachProfileFragmentWhenReady(view);
        bindProfileViews(view);
        loadPurchaseHistory(view);
        updateSignInSection(view);
        Logger.getInstance().log("mvoreovrre", "1. YouProfileFragment: " + (savedInstanceState != null));

        myTrace.stop();
    }

    /**
     * The host activity is cast to AuthOnboardingActivity to ask whether a user is signed in. When
     * signed in, leftover auth screens are cleared and the profile is attached right away.
     * Otherwise the sign-in prompt is shown 100 ms later.
     */
    public final void attachProfileFragmentWhenReady(View view) {
        if (activityRef.get() == null) {
            return;
        }

        boolean signedIn = ((AuthOnboardingActivity) activityRef.get()).isUserSignedIn();

        if (signedIn) {
            removeAuthFragments();
            attachProfileFragment(view);
        } else {
            View rootView = view;
            // The lambda captures the view passed in, not the rootView field, so a later change to
            // the field does not affect which view gets the prompt.
            new Handler().postDelayed(() -> retryErrorState(rootView), 100);
        }
    }

    /**
     * Does nothing without an activity, a view or a profile_container. The container's params are
     * cast to LinearLayout.LayoutParams, so its parent must be a LinearLayout. The weight comes
     * from an integer resource and can differ per configuration.
     */
    public final void attachProfileFragment(View view) {
        FragmentActivity activity = activityRef.get();
        if (activity == null || view == null) {
            return;
        }

        FrameLayout container = view.findViewById(R.id.profile_container);
        if (container == null) {
            return;
        }

        // Clear old views
        container.removeAllViews();

        // Reset child layout param
        LinearLayout.LayoutParams profileParams =
                (LinearLayout.LayoutParams) container.getLayoutParams();
        profileParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        profileParams.weight = getResources().getInteger(R.integer.profile_container_weight);
        container.setLayoutParams(profileParams);

        // Add Profile fragment only once
        if (!profileShown) {
            // profileShown is set before the commit. If the add throws, the exception is swallowed
            // and the flag stays true until one of the resets.
            removeFragment("performance_profile_fragment_tag");
            profileShown = true;
            try {
                getChildFragmentManager()
                        .beginTransaction()
                        .add(
                                R.id.profile_container,
                                new ProfileFragment(),
                                "performance_profile_fragment_tag"
                        )
                        .commitAllowingStateLoss();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Combines two values from ProgressCalculator and three from CountStats into one ProfileStats.
     * The arrays must hold at least two and three entries, or indexing throws.
     */
    public final ProfileStats loadProfileStats() {
        ProgressCalculator pc = new ProgressCalculator();
        int[] progressValues = pc.computeCounts(activityRef.get());

        CountStats cs = new CountStats();
        int[] statValues = cs.getCounts(activityRef.get());

        return new ProfileStats(
                progressValues[0],
                progressValues[1],
                statValues[0],
                statValues[1],
                statValues[2]
        );
    }

    /**
     * Runs on first view creation and again on REFRESH, type 16 and orientation change. Each run
     * re-reads stats and attaches new touch handlers to the same buttons.
     */
    public final void bindProfileViews(View view) {
        if (view == null) {
            return;
        }

        TextViewCustom tvProgress = view.findViewById(R.id.progress_value);
        TextViewCustom tvStreak = view.findViewById(R.id.streak_value);
        TextViewCustom tvReviews = view.findViewById(R.id.reviews_value);
        TextViewCustom tvAccuracy = view.findViewById(R.id.accuracy_value);

        LinearLayout btnContact = view.findViewById(R.id.contact_button);
        LinearLayout btnFAQ = view.findViewById(R.id.faq_button);
        View btnPurchaseHistory = view.findViewById(R.id.purchase_history_button);
        LinearLayout btnEventCode = view.findViewById(R.id.event_code_button);
        LinearLayout btnHelpFirst = view.findViewById(R.id.help_first_button);
        LinearLayout btnHelpSecond = view.findViewById(R.id.help_second_button);

        ProfileStats stats = loadProfileStats();

        tvProgress.setText(String.valueOf(stats.getFirstValue()));
        tvStreak.setText(String.valueOf(stats.getSecondValue()));
        tvReviews.setText(String.valueOf(stats.getThirdValue()));
        tvAccuracy.setText(String.valueOf(stats.getFourthValue()));

        // The purchase-history button stays hidden unless HistoryLoader calls onLoaded. onError
        // leaves it hidden.
        btnPurchaseHistory.setVisibility(View.GONE);
        HistoryLoader historyLoader =new HistoryLoader();
        historyLoader.setCallback(new HistoryLoader.HistoryLoadCallback() {
            @Override
            public void onLoaded(boolean hasReal, long totalAmount, JSONArray records) {
                btnPurchaseHistory.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        });
        historyLoader.load(getContext(), 0, true);

        SupportTicketHelper ticketHelper = new SupportTicketHelper(activityRef.get());

        // Only the two help buttons are null-checked; contact, FAQ, purchase history and event
        // code are used without a check.
        if (btnHelpFirst != null) {
            new TouchFadeListener(btnHelpFirst, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View view) {
                    ticketHelper.showArticle(activityRef.get(), 360023898913L);
                    return false;
                }
            });
        }

        if (btnHelpSecond != null) {
            new TouchFadeListener(btnHelpSecond, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View view) {
                    ticketHelper.showArticle(activityRef.get(), 360023721514L);
                    return false;
                }
            });
        }
        // Contact and FAQ pass the same article id to showArticle.
        new TouchFadeListener(btnContact, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                ticketHelper.showArticle(activityRef.get(), 360023721474L);
                return false;
            }
        });
        new TouchFadeListener(btnFAQ, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                ticketHelper.showArticle(activityRef.get(), 360023721474L);
                return false;
            }
        });
        // In an RTL language the history screen slides in from the left and the current one out to
        // the right; otherwise the reverse.
        new TouchFadeListener(btnPurchaseHistory, true).setClickListener(new TouchFadeListener.ClickListener() {
            @Override
            public void onClick(View view) {
                FragmentActivity activity = activityRef.get();
                if (activity != null) {
                    FragmentManager fm = activity.getSupportFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.setCustomAnimations(
                            AppUtils.isRtlLanguage(getContext()) ? R.animator.slide_in_left : R.animator.slide_in_right,
                            AppUtils.isRtlLanguage(getContext()) ? R.animator.slide_out_right : R.animator.slide_out_left);
                    transaction.add(R.id.fragment_container, new HistoryFragment(), "PurchaseHistoryFragment");
                    transaction.commit();
                }
            }
        });
        // Posts GameEvent(3, 2) for whatever subscriber handles it; nothing in this class reacts
        // to it.
        new TouchFadeListener(btnEventCode, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                EventBus.getDefault().post(new GameEvent(3, 2));
                return false;
            }
        });
    }

    /**
     * Hides reports_section up front. It becomes visible only through showHistoryList with at
     * least one parsed item, so a failed state check, an error or an empty page all leave it
     * hidden.
     */
    public final void loadPurchaseHistory(View view) {
        if (getContext() == null || view == null) {
            return;
        }

        View history = view.findViewById(R.id.reports_section);
        history.setVisibility(View.GONE);

        if (!AppUtils.checkActivityState(activityRef.get())) {
            history.setVisibility(View.GONE);
            return;
        }

        View seeAllBtn = view.findViewById(R.id.see_all_button);
        ConstraintLayout loadingLayout = view.findViewById(R.id.loading_layout);
        RecyclerView reportsList = history.findViewById(R.id.reports_list);
        reportsList.setVisibility(View.GONE);

        // The loading animation is picked by dark mode and loops until showHistoryList cancels it.
        LottieAnimationView lottie = loadingLayout.findViewById(R.id.loading_animation);
        if (lottie != null) {
            lottie.setAnimation(AppUtils.isDarkModeActive(activityRef.get()) ? "loading_data_general_dark.json" : "loading_data_general.json");
            lottie.setRepeatCount(LottieDrawable.INFINITE);
            lottie.playAnimation();
        }

        new TouchFadeListener(seeAllBtn).setClickListener(new TouchFadeListener.ClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(new GameEvent(6));
                new ReportManager().openReportsFragment(getContext());
            }
        });

        // Requests page 1 for the stored value and language id. The listener below runs when that
        // page arrives.
        ReportManager rm = new ReportManager();
        rm.setPageListener(new ReportManager.PageListener() {
            @Override
            public void onPageLoaded(int page, int perPage, int total, JSONArray reportsArray) {
                try {
                    // isNull(0) is also true for an empty array, so an empty page takes the same
                    // path as a null one.
                    if (reportsArray == null || reportsArray.isNull(0)) {
                        showHistoryList(history, total, null);
                        return;
                    }

                    ArrayList<PurchaseHistoryItem> tmpList = new ArrayList<>();
                    // Reads at most the first two entries and skips any missing one of the five
                    // checked fields. For example, with three reports where the first lacks
                    // "status", only the second is listed, and See all still shows because total
                    // is 3.
                    for (int i = 0; i < Math.min(2, reportsArray.length()); i++) {
                        JSONObject reportObj = reportsArray.getJSONObject(i);
                        if (!reportObj.isNull("id")
                                && !reportObj.isNull("status")
                                && !reportObj.isNull("what")
                                && !reportObj.isNull("project")
                                && !reportObj.isNull("reported")) {

                            int idVal = reportObj.getInt("id");
                            String statusVal = reportObj.getString("status");
                            String whatVal = reportObj.getString("what");
                            String projectVal = reportObj.getString("project");
                            String reportedVal = reportObj.getString("reported");
                            // "items" is not among the checked fields. If it is absent,
                            // getJSONArray throws, the catch below swallows it, and
                            // showHistoryList is never called, so the section stays hidden.
                            JSONArray itemsArray = reportObj.getJSONArray("items");

                            PurchaseHistoryItem item = new PurchaseHistoryItem(
                                    idVal,
                                    1,
                                    projectVal,
                                    reportedVal,
                                    rm.pickMediaType(itemsArray),
                                    statusVal);
                            tmpList.add(item);
                        }
                    }

                    showHistoryList(history, total, tmpList);
                } catch (JSONException e) {
                }
            }

            @Override
            public void onError(int code, String message) {
                // An error reuses the empty path, which hides the section.
                showHistoryList(history, 0, null);
            }
        });

        rm.fetchPage(activityRef.get(), AppUtils.getOrCreateStoredValue(activityRef.get()), AppUtils.getLanguageId(activityRef.get()), 1);
    }

    /**
     * Shows the section, stops the loading animation and binds a fresh LessonAdapter each time. A
     * tapped item posts GameEvent(6) and opens its detail in report_detail_container.
     */
    public final void showHistoryList(View view, int totalCount, ArrayList<PurchaseHistoryItem> tmpList) {
        if (getContext() == null) {
            return;
        }

        if (tmpList == null || tmpList.isEmpty()) {
            view.setVisibility(View.GONE);
            return;
        }

        view.setVisibility(View.VISIBLE);
        LottieAnimationView lottie = view.findViewById(R.id.loading_animation);
        lottie.setVisibility(View.GONE);
        lottie.cancelAnimation();

        RecyclerView reportsList = view.findViewById(R.id.reports_list);
        reportsList.setVisibility(View.VISIBLE);

        LinearLayoutManager lm = new LinearLayoutManager(getContext());
        LessonAdapter adapter = new LessonAdapter(getContext(), tmpList);
        reportsList.setLayoutManager(lm);
        reportsList.setAdapter(adapter);
        adapter.setListener(new LessonAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, PurchaseHistoryItem item) {
                EventBus.getDefault().post(new GameEvent(6));
                new ReportManager().openReportDetail(activityRef.get(), AppUtils.getOrCreateStoredValue(activityRef.get()), R.id.report_detail_container, item);
            }
        });

        View seeAllBtn = view.findViewById(R.id.see_all_button);
        // The preview holds at most two items, so See all appears only when there are more. A
        // total of 2 hides it; a total of 5 shows it.
        seeAllBtn.setVisibility(totalCount > 2 ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows invite_section when signedIn is false and hides it otherwise, since the signed-in case
     * uses the top header instead.
     */
    public final void updateSignInSection(View v) {
        if (v == null) {
            return;
        }

        View signIn = v.findViewById(R.id.invite_section);
        if (!signedIn) {
            signIn.setVisibility(View.VISIBLE);
            TextView tvTitle = v.findViewById(R.id.invite_title);
            View btnAction = v.findViewById(R.id.invite_button);

            // Integer.parseInt throws NumberFormatException if the remote reward value is not an
            // integer. The reward is passed twice because the format string takes two arguments.
            int referralRwd = Integer.parseInt(new RemoteConfigReader().getReferrerReward(activityRef.get()));

            tvTitle.setText(activityRef.get().getString(R.string.code_to_get_discount, referralRwd, referralRwd));
            new TouchFadeListener(btnAction, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View view) {
                    EventBus.getDefault().post(new GameEvent(19));
                    return false;
                }
            });

        } else {
            signIn.setVisibility(View.GONE);
        }
    }

    /**
     * Returns unless signedIn is true and both the root view and the activity exist. The invite
     * header is optional here, but hide_invite_button is used without a null check.
     */
    public final void updateSignedInHeader() {
        if (!signedIn || rootView == null || activityRef.get() == null) {
            return;
        }

        View signIn = rootView.findViewById(R.id.invite_header);
        if (signIn != null) {
            TextView tvTitle = signIn.findViewById(R.id.invite_title);
            int referralRwd = Integer.parseInt(new RemoteConfigReader().getReferrerReward(activityRef.get()));
            tvTitle.setText(getResources().getString(R.string.code_to_get_discount, referralRwd, referralRwd));
            LinearLayout btnShare = signIn.findViewById(R.id.invite_button);
            new TouchFadeListener(btnShare, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View view) {
                    EventBus.getDefault().post(new GameEvent(19));
                    return false;
                }
            });
        }

        // Hiding stores false for the invite-top preference and clears signedIn. It then removes
        // index 0 of content_layout, which is the header inserted in onViewCreated, and redraws
        // the bottom invite section.
        View btnSignOut = rootView.findViewById(R.id.hide_invite_button);
        btnSignOut.setVisibility(View.VISIBLE);

        new TouchFadeListener(btnSignOut, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                AppPreferences.setInviteAndEarnTop(activityRef.get(), false);

                signedIn = false;

                LinearLayout container = rootView.findViewById(R.id.content_layout);
                container.removeViewAt(0);
                updateSignInSection(rootView);
                return false;
            }
        });
    }

    /**
     * Only delegates, and is the target of the 100 ms post in attachProfileFragmentWhenReady.
     */
    public final void retryErrorState(View view) {
        showErrorState(view);
    }

    /**
     * profileShown is cleared before the null check, so the next attach re-adds the profile even
     * when this call returns early. The prompt replaces everything in profile_container. Its
     * Register button opens the welcome screen and its Sign in button opens the sign-in screen.
     */
    public final void showErrorState(View view) {
        profileShown = false;

        if (view == null) {
            return;
        }

        try {
            FrameLayout container = view.findViewById(R.id.profile_container);
            if (container == null || inflater == null) {
                return;
            }

            container.removeAllViews();

            View errorView = inflater.inflate(R.layout.layout_profile_sign_in, null);
            errorView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));

            TextView tvRegister = errorView.findViewById(R.id.register_button);
            new TouchFadeListener(tvRegister, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View view) {
                    if (activityRef.get() != null) {
                        showRegisterFragment();
                    }
                    return false;
                }
            });

            TextView tvSignIn = errorView.findViewById(R.id.sign_in_button);
            new TouchFadeListener(tvSignIn, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View view) {
                    showSignInScreen();
                    return false;
                }
            });

            container.addView(errorView);

            // Posted after addView, so the scroll position is read on a later pass of the message
            // queue rather than immediately.
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (scrollView != null) {
                        View headerView = view.findViewById(R.id.content_layout);
                        if (headerView != null) {
                            scrollView.smoothScrollTo(0, headerView.getTop());
                        }
                    }
                }
            }, 10);

            // A pending action of 18 opens registration, 17 opens sign-in
            if (pendingAction == 18) {
                showRegisterFragment();
            } else if (pendingAction == 17) {
                showSignInScreen();
            }

            // The pending action is consumed once. If anything above throws, the catch skips this
            // reset and the value survives.
            pendingAction = -1;

        } catch (Exception ignored) {
        }
    }

    /**
     * The suggested address goes to the register form's e-mail field and to the change-email field.
     */
    public final void updateRegisterFragment(String name) {
        // Each target fragment is updated only if it is currently found by its tag; absent ones
        // are skipped.
        if (activityRef.get() == null) {
            return;
        }

        // WelcomeFragment is kept under the same tag, so only a RegisterFragment is updated.
        Fragment fragment = activityRef.get().getSupportFragmentManager()
                        .findFragmentByTag("performance_register_fragment_tag");

        if (fragment instanceof RegisterFragment) {
            ((RegisterFragment) fragment).setNameText(name);
        }

        ChangeEmailFragment changeEmailFragment = (ChangeEmailFragment)
                activityRef.get().getSupportFragmentManager()
                        .findFragmentByTag("performance_change_email_fragment_tag");

        if (changeEmailFragment != null) {
            changeEmailFragment.setEmailText(name);
        }
    }

    /**
     * Proceeds only when the activity exists and AppUtils.checkActivityState returns false. It
     * then sets the email on the tagged sign-in screen and calls refreshState.
     */
    public final void updateSignInFragment(String email) {
        if (activityRef.get() == null || AppUtils.checkActivityState(activityRef.get())) {
            return;
        }

        SignInWithEmailFragment signInFragment = (SignInWithEmailFragment)
                activityRef.get().getSupportFragmentManager()
                        .findFragmentByTag("performance_sign_in_fragment_tag");

        if (signInFragment != null) {
            signInFragment.setEmailText(email);
            signInFragment.refreshState();
        }
    }

    /**
     * Adds ChangeEmailFragment with a plain commit. 200 ms later it calls applyPendingNavigation,
     * which casts the host to MainActivity. attachProfileFragmentWhenReady casts the same host to
     * AuthOnboardingActivity, so on these paths it must be usable as both.
     */
    public final void showChangeEmailFragment() {
        if (activityRef == null || activityRef.get() == null) {
            return;
        }

        FragmentTransaction transaction = activityRef.get()
                .getSupportFragmentManager()
                .beginTransaction();

        transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
        transaction.add(R.id.fragment_container, new ChangeEmailFragment(), "performance_change_email_fragment_tag");
        transaction.commit();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activityRef != null && activityRef.get() != null) {
                    ((MainActivity) activityRef.get()).applyPendingNavigation();
                }
            }
        }, 200);
    }

    /**
     * Adds WelcomeFragment under the register tag. That is why updateRegisterFragment checks the
     * type and why scheduleRegisterFragment and removeAuthFragments remove it by this tag.
     */
    public final void showRegisterFragment() {
        FragmentTransaction transaction = activityRef.get().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(
                AppUtils.isRtlLanguage(getContext()) ? R.animator.slide_in_left : R.animator.slide_in_right,
                AppUtils.isRtlLanguage(getContext()) ? R.animator.slide_out_right : R.animator.slide_out_left);
        transaction.add(R.id.fragment_container, new WelcomeFragment(), "performance_register_fragment_tag");
        transaction.commit();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activityRef != null && activityRef.get() != null) {
                    ((MainActivity) activityRef.get()).applyPendingNavigation();
                }
            }
        }, 200);
    }

    /**
     * Reuses an existing tagged sign-in screen by calling refreshState instead of stacking a
     * second one. Does nothing when AppUtils.checkActivityState returns true.
     */
    public void showSignInFragment(String message, boolean isProfileSite) {
        if (activityRef.get() == null) {
            return;
        }

        if (AppUtils.checkActivityState(activityRef.get())) {
            return;
        }

        SignInWithEmailFragment signInFragment = (SignInWithEmailFragment)
                activityRef.get().getSupportFragmentManager()
                        .findFragmentByTag("performance_sign_in_fragment_tag");

        if (signInFragment == null) {
            FragmentTransaction transaction = activityRef.get().getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
            SignInWithEmailFragment signInWithEmailFragment = SignInWithEmailFragment.newInstance(message, isProfileSite);
            transaction.add(R.id.fragment_container, signInWithEmailFragment, "performance_sign_in_fragment_tag");
            transaction.commit();
        } else {
            signInFragment.refreshState();
        }
    }

    /**
     * The message is set as the email text before the add, so the screen opens with it filled in.
     * The commit tolerates state loss.
     */
    public void showForgotPasswordFragment(String message) {
        if (activityRef.get() == null) {
            return;
        }

        FragmentTransaction transaction = activityRef.get().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
        ForgotPasswordFragment forgotPasswordFragment = new ForgotPasswordFragment();
        forgotPasswordFragment.setEmailText(message);
        transaction.add(R.id.fragment_container, forgotPasswordFragment, "performance_password_forgot_fragment_tag");
        transaction.commitAllowingStateLoss();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activityRef.get() != null) {
                    ((MainActivity) activityRef.get()).applyPendingNavigation();
                }
            }
        }, 200);
    }

    /**
     * Unlike showSignInFragment, this checks only that the activity is not finishing. It always
     * adds a new sign-in screen, with a null message and true for the second argument.
     */
    public void showSignInScreen() {
        if (activityRef == null || activityRef.get() == null) {
            return;
        }

        if (activityRef.get().isFinishing()) {
            return;
        }

        FragmentTransaction transaction = activityRef.get().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
        transaction.add(R.id.fragment_container, SignInWithEmailFragment.newInstance(null, true), "performance_sign_in_fragment_tag");
        transaction.commitAllowingStateLoss();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The instanceof check here means a host that is not a MainActivity is skipped
                // instead of failing the cast.
                if (activityRef != null && activityRef.get() instanceof MainActivity) {
                    ((MainActivity) activityRef.get()).applyPendingNavigation();
                }
            }
        }, 200);
    }

    /**
     * Scrolls to the top of profile_container after the given delay; MessageEvent type 66 passes
     * 1000 ms. Both fields are checked again in the runnable because onDestroyView may have
     * cleared them while it waited.
     */
    public final void scrollToProfileSection(int delayMs) {
        if (scrollView != null) {
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (scrollView != null && rootView != null) {
                        FrameLayout profileFragmentFrameLayout = rootView.findViewById(R.id.profile_container);
                        if (profileFragmentFrameLayout != null) {
                            scrollView.smoothScrollTo(0, profileFragmentFrameLayout.getTop());
                        }
                    }
                }
            }, delayMs);
        }
    }

    /**
     * Because the subscription is sticky, registering in onStart also delivers the last sticky
     * MessageEvent, so a transition posted while the fragment was stopped runs when it starts
     * again. Handlers run on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMessageEvent(MessageEvent event) {
        if (event == null) {
            return;
        }

        switch (event.getType()) {
            // Closes the forgot-password screen and passes the event's message into the sign-in
            // screen as its email.
            case 3: {
                removeForgotPasswordFragment();
                updateSignInFragment(event.getMessage());
                break;
            }
            case 5: {
                showSignInScreen();
                break;
            }
            case MessageEvent.REFRESH: {
                bindProfileViews(rootView);
                break;
            }
            // The welcome/register screen is removed 500 ms later, while the sign-in screen is
            // added at once, so the sign-in screen is in place before the other goes.
            case 7: {
                scheduleRegisterFragment();
                showSignInFragment(event.getMessage(), false);
                break;
            }
            // Resets to the signed-out layout: all four auth screens are removed and the sign-in
            // prompt replaces the profile.
            case 8: {
                profileShown = false;
                removeAuthFragments();
                showErrorState(rootView);
                break;
            }
            case 10: {
                showRegisterFragment();
                break;
            }
            case 12: {
                showChangeEmailFragment();
                break;
            }
            case 14: {
                showForgotPasswordFragment(event.getMessage());
                break;
            }
            case 15: {
                updateRegisterFragment(event.getMessage());
                break;
            }
            // Rebinds stats, reports and the invite section, but leaves the child profile fragment
            // as it is.
            case 16: {
                bindProfileViews(rootView);
                loadPurchaseHistory(rootView);
                updateSignInSection(rootView);
                break;
            }
            case 66: {
                scrollToProfileSection(1000);
                break;
            }
            // Only reloads the existing child ProfileFragment; it adds none if absent.
            case 104: {
                refreshProfileFragment();
                break;
            }
        }
    }

    public final void scheduleRegisterFragment() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                removeFragment("performance_register_fragment_tag");
            }
        }, 500);
    }

    /**
     * Removes the four auth screens by tag; the profile fragment is not touched.
     */
    public final void removeAuthFragments() {
        removeFragment("performance_change_email_fragment_tag");
        removeFragment("performance_password_forgot_fragment_tag");
        removeFragment("performance_register_fragment_tag");
        removeFragment("performance_sign_in_fragment_tag");
    }

    /**
     * Looks up the tag in the activity's support fragment manager and removes the fragment without
     * animation, tolerating state loss. A missing tag is a no-op.
     */
    public final void removeFragment(String fragmentTag) {
        if (activityRef == null || activityRef.get() == null) {
            return;
        }

        FragmentManager fm = activityRef.get().getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(fragmentTag);
        if (fragment != null) {
            FragmentTransaction transaction = activityRef.get().getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(0, 0);
            transaction.remove(fragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Unlike removeFragment, this keeps default animations and uses a plain commit.
     */
    public final void removeForgotPasswordFragment() {
        if (activityRef.get() == null) {
            return;
        }

        FragmentManager fm = activityRef.get().getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("performance_password_forgot_fragment_tag");

        if (fragment != null) {
            FragmentTransaction transaction = activityRef.get().getSupportFragmentManager().beginTransaction();
            transaction.remove(fragment);
            transaction.commit();
        }
    }

    /**
     * Searches the child fragment manager, which is where attachProfileFragment added the
     * ProfileFragment.
     */
    public final void refreshProfileFragment() {
        if (activityRef.get() == null) {
            return;
        }

        FragmentManager fm = getChildFragmentManager();
        ProfileFragment fragment = (ProfileFragment) fm.findFragmentByTag("performance_profile_fragment_tag");

        if (fragment != null) {
            fragment.reload();
        }
    }

    /**
     * Called from onDestroyView. After it, activityRef is null, so later calls that dereference it
     * without checking the field itself would fail.
     */
    public final void clearFragments() {
        if (activityRef.get() == null) {
            return;
        }

        removeFragment("performance_password_forgot_fragment_tag");
        removeFragment("performance_register_fragment_tag");
        removeFragment("performance_sign_in_fragment_tag");
        removeFragment("performance_profile_fragment_tag");

        activityRef.clear();
        activityRef = null;
    }

    /**
     * Skipped when screen_type is 1 on a device with a hinge-angle sensor. Otherwise a real
     * orientation change, say portrait to landscape, rebuilds the header, profile, stats, reports
     * and invite section, then stores the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getResources().getInteger(R.integer.screen_type) == 1 && AppUtils.hasHingeAngleSensor(activityRef.get())) {
            return;
        }

        if (orientation != newConfig.orientation) {
            profileShown = false;
            updateSignedInHeader();
            attachProfileFragmentWhenReady(rootView);
            bindProfileViews(rootView);
            loadPurchaseHistory(rootView);
            updateSignInSection(rootView);
            orientation = newConfig.orientation;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws if the same subscriber is registered twice, hence the check before
        // registering.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering here stops events while stopped. The sticky event posted meanwhile is
        // still delivered at the next onStart.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fields are nulled after unregistering, so the delayed scroll runnables find null and
        // skip. clearFragments then drops the auth and profile screens and the activity reference.
        EventBus.getDefault().unregister(this);
        rootView = null;
        scrollView = null;
        inflater = null;
        clearFragments();
    }
}
