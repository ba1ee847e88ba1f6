/*
 * Builds the four lists of the more screen (help, settings, about and support), each a fixed set
 * of numbered entries in its own RecyclerView, and routes clicks by entry number. Most clicks post
 * a Sequence with sectionId on the EventBus, while some post a GameEvent, open a dialog, add a
 * child fragment or open the purchase screen. rootView holds the inflated view, needsReload makes
 * onResume rebuild the support list after the rating prompt, and supportBusy throttles the promo
 * code dialog. The scroll offset is saved when the view is destroyed and restored on the next
 * first layout.
 */
package app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.SupportTicketHelper;

import app.media.GuestPassManager;
import app.media.ScreenTracker;
import app.model.Exercise;
import app.model.Sequence;
import app.res2.AnimIds;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;

import dialogs.MessageDialog2;
import dialogs.MessageDialog;
import dialogs.PromoCodeDialog;
import dialogs.SimpleDialog;
import dialogs.TwoButtonDialog;

import app.adapters.ItemAdapter;
import events.GameEvent;
import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class MoreFragment extends BaseFragment {

    /**
     * Set by the rating prompt's positive button and cleared in onResume, which then rebuilds only
     * the support list.
     */
    public boolean needsReload = false;
    /**
     * Reset to false in onViewCreated, so a recreated view never starts blocked.
     */
    public boolean supportBusy; // blocks a second promo code dialog until the Handler below releases it after 0.5 seconds

    /**
     * Entries are numbered 8, 2 and 3, and the click switch has cases for 2 and 3, so any new
     * entry needs its own case or it falls to the Sequence default.
     */
    public final void setupHelpList(View root) {
        if (getContext() != null) {
            // This creates a static list with the hardcoded elements. Nothing changed about the list during user iteraction
            final ArrayList<Exercise> list = new ArrayList<Exercise>();
            list.add(new Exercise(8, 1, getResources().getString(StringIds.help_faq), DrawableIds.ic_help_faq));
            list.add(new Exercise(2, 1, getResources().getString(StringIds.help_feedback), DrawableIds.ic_help_feedback));
            list.add(new Exercise(3, 1, getResources().getString(StringIds.help_information), DrawableIds.ic_information));

            final RecyclerView rvSectionList = (RecyclerView) root.findViewById(ResourceIds.rvList1);
            if (rvSectionList != null) {
                rvSectionList.setLayoutManager(new LinearLayoutManager(getContext()));
                rvSectionList.suppressLayout(true); // suppress layout passes of the list
                final ItemAdapter adapter = new ItemAdapter(getContext(), list, 0);
                rvSectionList.setAdapter(adapter);
                adapter.setItemClickListener(new ItemAdapter.ItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Clicks can arrive while the fragment is detached, so the handler does
                        // nothing without both a context and an activity.
                        if (getContext() == null || getActivity() == null) {
                            return;
                        }
                            switch (position) {
                                case 2:
                                    EventBus.getDefault().post(new GameEvent(4));
                                    break;
                                case 3:
                                    EventBus.getDefault().post(new GameEvent(5));
                                    break;
                                    default:
                                    // Entry 8 reaches here and is posted as a Sequence with this
                                    // fragment's sectionId, the entry number and the value 1.
                                    EventBus.getDefault().post(new Sequence(sectionId, position, 1));
                            }
                    }
                });
            }
        }
    }

    /**
     * The entries depend on state at build time: the account label switches on sign-in and the
     * invite entry appears only when GuestPassManager allows it. This list is not rebuilt from
     * onResume, so later changes show only when the view is created again.
     */
    public final void setupSettingsList(View root) {
        if (getContext() != null) {
            // This creates a static list with the hardcoded elements. Nothing changed about the list during user iteraction
            final ArrayList<Exercise> list = new ArrayList<Exercise>();
            list.add(new Exercise(38, 1, getResources().getString(StringIds.m_dictionary), DrawableIds.ic_dictionary));
            list.add(new Exercise(9, 1, getResources().getString(StringIds.m_settings), DrawableIds.ic_settings));
            // The host must be an AuthOnboardingActivity, otherwise this cast throws
            // ClassCastException.
            list.add(new Exercise(16, 1,
                    getResources().getString(((AuthOnboardingActivity) getContext()).isUserSignedIn() ? StringIds.m_account : StringIds.m_account_sign_in),
                    DrawableIds.ic_account_arrow));
            if (new GuestPassManager().canInvite(getContext())) {
                list.add(new Exercise(36, 1, getResources().getString(StringIds.invite_a_user), DrawableIds.ic_invite));
            }
            list.add(new Exercise(24, 1, getResources().getString(StringIds.m_speed_learning_settings), DrawableIds.ic_speed));

            final RecyclerView rvSectionList = (RecyclerView) root.findViewById(ResourceIds.rvList2);
            if (rvSectionList != null) {
                rvSectionList.setLayoutManager(new LinearLayoutManager(getContext()));
                rvSectionList.suppressLayout(true); // suppress layout passes of the list
                final ItemAdapter adapter = new ItemAdapter(getContext(), list, 0);
                rvSectionList.setAdapter(adapter);
                adapter.setItemClickListener(new ItemAdapter.ItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        if (getContext() == null || getActivity() == null) {
                            return;
                        }
                            switch (position) {
                                case 9: // settings
                                    // Entry 9 opens the child settings fragment only when mode is
                                    // 2; in any other mode it is posted like the default entries.
                                    if (mode == 2) {
                                        openSettingsFragment(MoreFragment.this);
                                    } else {
                                        EventBus.getDefault().post(new Sequence(sectionId, position, 1));
                                    }
                                    break;
                                // Entry 38 calls showPurchaseScreen with false on the host, which
                                // must be a MainActivity for the cast to succeed.
                                case 38:
                                    ((MainActivity) getContext()).showPurchaseScreen(false);
                                    break;

                                // Entries 16, 36 and 24 fall through to here.
                                default:
                                    EventBus.getDefault().post(new Sequence(sectionId, position, 1));
                            }
                    }
                });
            }
        }
    }

    public final void setupAboutList(View root) {
        if (getContext() != null) {
            // This creates a static list with the hardcoded elements. Nothing changed about the list during user iteraction
            final ArrayList<Exercise> list = new ArrayList<Exercise>();

            list.add(new Exercise(18, 1, getResources().getString(StringIds.about_us), DrawableIds.ic_about));
            list.add(new Exercise(27, 1, getResources().getString(StringIds.terms), DrawableIds.ic_terms));
            list.add(new Exercise(4, 1, getResources().getString(StringIds.legal), DrawableIds.ic_legal));
            list.add(new Exercise(40, 1, getResources().getString(StringIds.credits), DrawableIds.ic_info));
            // The privacy entry depends on the region check and the data request entry on sign-in;
            // both are read once, when the list is built.
            if (AppUtils.isInEuropeanUnion(getContext())) {
                list.add(new Exercise(55, 1, getResources().getString(StringIds.m_privacy_policy), DrawableIds.ic_privacy_policy));
            }
            if (((AuthOnboardingActivity) getContext()).isUserSignedIn()) {
                list.add(new Exercise(21, 1, getResources().getString(StringIds.data_request_title), DrawableIds.ic_data_request));
            }

            final RecyclerView rvSectionList = (RecyclerView) root.findViewById(ResourceIds.rvList3);
            if (rvSectionList != null) {
                rvSectionList.setLayoutManager(new LinearLayoutManager(getContext()));
                rvSectionList.suppressLayout(true); // suppress layout passes of the list
                final ItemAdapter adapter = new ItemAdapter(getContext(), list, 0);
                rvSectionList.setAdapter(adapter);
                adapter.setItemClickListener(new ItemAdapter.ItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        if (getContext() == null || getActivity() == null) {
                            return;
                        }
                        // Every entry here, including the conditional 55 and 21, is handled the
                        // same way, as a Sequence carrying its number.
                        EventBus.getDefault().post(new Sequence(sectionId, position, 1));
                    }
                });
            }
        }
    }

    /**
     * Unlike the other lists, this one is rebuilt from onResume when needsReload is set, so the
     * conditional rating entry is evaluated again after the rating prompt; each rebuild makes a
     * new adapter and listener for the same RecyclerView.
     */
    public final void setupSupportList(View root) {
        if (getContext() != null) {
            // This creates a static list with the hardcoded elements. Nothing changed about the list during user iteraction
            final ArrayList<Exercise> list = new ArrayList<Exercise>();
            list.add(new Exercise(5, 1, getResources().getString(StringIds.m_account_code_activate), DrawableIds.ic_account_acitvate_code));
            list.add(new Exercise(34, 1, getResources().getString(StringIds.m_garden_title), DrawableIds.ic_reps_tracker));
            list.add(new Exercise(14, 4, getResources().getString(StringIds.help), DrawableIds.ic_progress));
            list.add(new Exercise(89, 1, getResources().getString(StringIds.report_a_bug_title), DrawableIds.ic_report_bug));
            list.add(new Exercise(17, 4, getResources().getString(StringIds.m_account_delete_data_btn), DrawableIds.ic_delete_data));
            // The rating entry (6) is added only when both preference checks are false.
            if (!AppPreferences.isLanguageCodeSet(getContext()) && !AppPreferences.isRateAppState(getContext())) {
                list.add(new Exercise(6, 4, getResources().getString(StringIds.help_rate_the_app), DrawableIds.ic_rate_app));
            }
            list.add(new Exercise(7, 1, getResources().getString(StringIds.m_account_logout_button), DrawableIds.ic_logout));

            final RecyclerView rvSectionList = (RecyclerView) root.findViewById(ResourceIds.rvList4);
            if (rvSectionList != null) {
                rvSectionList.setLayoutManager(new LinearLayoutManager(getContext()));
                rvSectionList.suppressLayout(true); // suppress layout passes of the list
                final ItemAdapter adapter = new ItemAdapter(getContext(), list, 0);
                rvSectionList.setAdapter(adapter);
                adapter.setItemClickListener(new ItemAdapter.ItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        if (getContext() == null || getActivity() == null) {
                            return;
                        }

                        switch (position) {
                            case 5:
                                EventBus.getDefault().post(new GameEvent(1));
                                new ScreenTracker().trackScreen(getActivity(), "screen_more_support");
                                break;

                            // Entry 14 shows a two-button dialog with the logout texts; only the
                            // secondary button acts.
                            case 14:
                                MessageDialog2 dialog = new MessageDialog2(getContext());
                                dialog.showSimple(getResources().getString(StringIds.help_logout_title), getResources().getString(StringIds.help_logout_desc), getResources().getString(StringIds.help_logout_cancel), getResources().getString(StringIds.help_logout_logout), true);
                                dialog.setChoiceListener(new MessageDialog2.ChoiceListener() {
                                    @Override
                                    public boolean onPrimary() {
                                        return false;
                                    }

                                    @Override
                                    public boolean onSecondary() {
                                        // The secondary button sets the logged-out flag to true
                                        // and the sign-in and free plan states to false, then
                                        // confirms with a message.
                                        AppUtils.setLoggedOut(getContext(), true);
                                        AppPreferences.setSignInState(getContext(), false);
                                        AppPreferences.setFreePlanState(getContext(), false);
                                        new MessageDialog().showTitledMessage(getContext(), getResources().getString(StringIds.help_logout_done_title), getResources().getString(StringIds.help_logout_done_msg));
                                        return false;
                                    }
                                });
                                break;

                            // Entry 6 goes through openRatingPrompt, whose positive button sets
                            // needsReload so this list is rebuilt on the next onResume.
                            case 6:
                                openRatingPrompt(MoreFragment.this);
                                break;

                            case 89: {
                                SupportTicketHelper supportTicketHelper = new SupportTicketHelper(getContext());
                                supportTicketHelper.reportBug(getContext());
                                break;
                            }
                            // Entry 17 has three outcomes: a network type of 0 gives the
                            // unavailable message, a false activity-state check gives the locked
                            // dialog, and otherwise the promo code dialog opens.
                            case 17: {
                                // A network type of 0 (offline) shows the tablet-mode message
                                // instead of this feature. ProgressFragment makes the same check.
                                if (AppUtils.getNetworkType(getContext()) != 0) {
                                    // The buy button of the locked dialog opens the purchase
                                    // screen, and the early return keeps the promo code dialog
                                    // from opening as well.
                                    if (!AppUtils.checkActivityState(getContext())) {
                                        MessageDialog2 confirmDialog = new MessageDialog2(getContext());
                                        confirmDialog.showSimple(getResources().getString(StringIds.more_feature_locked), getResources().getString(StringIds.reps_tracker_locked_dialog_msg), getResources().getString(StringIds.buy), getResources().getString(StringIds.btn_cancel), false);
                                        confirmDialog.setChoiceListener(new MessageDialog2.ChoiceListener() {
                                            @Override
                                            public boolean onPrimary() {
                                                ((MainActivity) getContext()).showPurchaseScreen(true);
                                                return false;
                                            }

                                            @Override
                                            public boolean onSecondary() {
                                                return false;
                                            }
                                        });
                                        return;
                                    }

                                    // Example: a tap at 0 ms opens the dialog and sets the flag, a
                                    // second tap at 200 ms is ignored, and a tap after the 500 ms
                                    // runnable has run opens the dialog again.
                                    if (!supportBusy) {

                                        supportBusy = true;
                                        new PromoCodeDialog(getContext()).showDialog();

                                        // The no-argument Handler binds to the looper of the
                                        // current thread, here the main thread handling the click,
                                        // so the reset runs on the same thread that reads the
                                        // flag.
                                        new android.os.Handler().postDelayed(
                                                new Runnable() {
                                                    public void run() {
                                                        supportBusy = false; // now allow
                                                    }
                                                }, 500);
                                    }
                                } else {
                                    new MessageDialog().showTitledMessage(getContext(), getString(StringIds.tablet_mode_unavailable_title), getString(StringIds.tablet_mode_unavailable_msg));
                                }
                            }
                            break;

                            // Entries 34 and 7 reach here and are posted as a Sequence.
                            default:
                                EventBus.getDefault().post(new Sequence(sectionId, position, 1));

                        }
                    }
                });
            }
        }
    }

    /**
     * Static accessors that read or set the fields of a given fragment, or call its instance
     * methods; they do no checks of their own.
     */
    public static boolean isSupportBusy(MoreFragment fragment) {
        return fragment.supportBusy;
    }

    public static void setSupportBusy(MoreFragment fragment, boolean supportBusy) {
        fragment.supportBusy = supportBusy;
    }

    public static void setNeedsReload(MoreFragment fragment, boolean needsReload) {
        fragment.needsReload = needsReload;
    }

    public static void openSettingsFragment(MoreFragment fragment) {
        fragment.addSettingsFragment();
    }

    public static void openRatingPrompt(MoreFragment fragment) {
        fragment.showRatingPrompt();
    }

    public static void openAppReview(MoreFragment fragment) {
        fragment.showSimpleDialog();
    }

    /**
     * Adds a StreakGoalFragment into flSettingMain through the child fragment manager; it uses add
     * rather than replace and is not put on the back stack, so each call stacks another instance.
     */
    public final void addSettingsFragment() {
        FragmentManager fm = getChildFragmentManager();
        if (getContext() != null) {
            FragmentTransaction ft = fm.beginTransaction(); // start a new transaction
            androidx.fragment.app.Fragment myFragment = new StreakGoalFragment(); // create the new neceseary fragment to be loaded
            ft.setCustomAnimations(AnimIds.slide_in_btn_fragments, AnimIds.slide_out_btn_fragments); // setup animation
            ft.add(ResourceIds.flSettingMain, myFragment).commit(); //commit transaction
        }
    }

    /**
     * The positive button sets needsReload before asking for the in-app review, so the support
     * list is rebuilt when the fragment resumes; the negative button opens the SimpleDialog.
     */
    public final void showRatingPrompt() {
        TwoButtonDialog twoButtonDialog = new TwoButtonDialog();
        twoButtonDialog.setListener(new TwoButtonDialog.ButtonListener() {
            @Override
            public void onPositive() {
                setNeedsReload(MoreFragment.this, true);
                AppUtils.requestInAppReview(getContext());
            }

            @Override
            public void onNegative() {
                openAppReview(MoreFragment.this);
            }
        });

        twoButtonDialog.showDialog(getContext());
    }

    public final void showSimpleDialog(){
        new SimpleDialog().show(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsPrimary.fragment_more, container, false);
    }

    @Override
    public void onDestroyView() {
        // The offset is saved before super.onDestroyView, while rootView still has its children;
        // with no context or no scroll view nothing is saved.
        if (rootView != null && getContext() != null) {
            NestedScrollView scrollView = rootView.findViewById(ResourceIds.nsvPrivacySettings);
            if (scrollView != null) {
                AppPreferences.setMoreMenuScrollY(getContext(), scrollView.getScrollY());
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before the rebuild, so one positive answer causes exactly one
        // rebuild.
        if (needsReload) {
            needsReload = false;
            setupSupportList(rootView);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // rootView is set before the context check, so onDestroyView and onResume can use it even
        // when the rest of setup is skipped.
        supportBusy = false;
        this.rootView = view;
        if (getContext() == null) {
            return;
        }

        // Built in screen order; each setup fills its RecyclerView only if that view exists in the
        // layout and a context is present.
        setupHelpList(view);
        setupSettingsList(view);
        setupAboutList(view);
        setupSupportList(view);
        final NestedScrollView scrollView = view.findViewById(ResourceIds.nsvPrivacySettings);
        if (scrollView != null) {
            ViewTreeObserver observer = scrollView.getViewTreeObserver();
            // The saved offset is applied on the first global layout, when the content has a
            // height to scroll into; the listener removes itself so later layouts don't jump back
            // to it.
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewTreeObserver obs = scrollView.getViewTreeObserver();
                    obs.removeOnGlobalLayoutListener(this);
                    scrollView.scrollTo(0, AppPreferences.getMoreMenuScrollY(getContext()));
                }
            });
        }
        AppPreferences.getMoreMenuScrollY(getContext());

        trackScreenOpen(0);
        // Records the current appearance state as the previous one each time the view is created.
        AppPreferences.setAppearanceStatePrevious(getContext(), AppPreferences.getAppearanceState(getContext()));
    }
}
