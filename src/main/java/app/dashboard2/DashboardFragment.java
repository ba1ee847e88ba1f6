/*
 * Shows one app's topic cards in a scrollable list and switches between a loading animation, the
 * list, a load-wrapper message and an offline/download panel. An EventBus DashEvent of type 101
 * leads to loadDashboard. That method hands copies of the cached topics and pending ids to a
 * CourseDashboard adapter. The adapter then calls onItemBound for each topic, which fills the
 * topics list, and onGenerated at the end, which trims the list and reveals it through
 * updateLoadingState. dataState and the AppPreferences dash-tab flag together decide whether
 * onResume and each 101 event load again. Card clicks launch a game activity with the topic's
 * question list in its extras. A swipe refresh runs SyncManager and ProgressSyncManager, whose
 * callbacks post more bus events.
 */
package app.dashboard2;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.activities.Application;
import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.baseGames.AbcActivity;
import com.norvotix.activities.baseGames.RulesActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.ResourceDownloader;
import com.google.firebase.perf.metrics.Trace;

import app.res2.AnimRes;
import app.res2.ColorIds;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;

import app.billing.CourseDashboard;
import app.billing.GameProgress;
import app.billing.QuestionLoader;
import app.billing.SubscriptionManager;

import events.DashEvent;
import dashboard.DashboardCard;
import dashboard.DashboardData;
import dashboard.DashboardItem;
import events.ListEvent;

import hint.HintController;

import java.util.ArrayList;

import dialogs.MessageDialog;
import dialogs.MessageDialog2;

import app.progress.ProgressSyncManager;
import app.progress.SyncManager;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import androidx.core.content.ContextCompat;

import com.google.firebase.perf.FirebasePerformance;

import app.model.WordListParcel;

import app.course.ProgressSyncTask;

/**
 * Implements DashboardListener so that the adapter can report back here: each bound topic, the end
 * of generation, card clicks and a premium requirement.
 */
public class DashboardFragment extends Fragment implements CourseDashboard.DashboardListener {
    /**
     * Created in bindViews against scrollView and listContainer. It is destroyed in onDestroyView,
     * and also before one kind of rebuild in the 101 handler.
     */
    public CourseDashboard adapter;
    public NestedScrollView scrollView;
    public LinearLayout listContainer;
    public View rootView;
    /**
     * Replaced by the "AppID" argument when arguments exist. Many branches below choose behaviour
     * by whether this is 1, 2 or something else.
     */
    public int appId = 2;
    /**
     * Passed to openGame as the gameTypeFlag; onCardClicked also passes the literal modes 1, 2 and
     * 8.
     */
    public final int modeDefault = 0;
    public final int modeReview = 1;
    public final int modeTest = 2;
    /**
     * Holds the value from getOrCreateStoredValue that was used for the last load;
     * checkLanguageChange reloads when the current stored value differs.
     */
    public int lastLanguage = 16;
    /**
     * Filled by index in onItemBound and cut back in onGenerated. It is copied into loadDashboard
     * and wrapped in DashboardData by openGame; being final, the same instance lives for the whole
     * fragment.
     */
    public final ArrayList<DashboardItem> topics = new ArrayList<>();
    /**
     * Raw list that stays null until addPendingId runs. It never holds duplicates and is set back
     * to null after each loadDashboard.
     */
    public ArrayList pendingIds;
    public int orientation;
    /**
     * Started in onViewCreated and stopped in onGenerated, so it spans from view creation to the
     * first finished generation.
     */
    public Trace dashboardTrace;
    /**
     * Created lazily on the first swipe refresh and reused afterwards, so each refresh installs a
     * new listener on the same loader.
     */
    public ProgressSyncManager topicLoader;
    /**
     * Subscription status for the current stored value. It is recomputed in onViewCreated and
     * loadDashboard, and passed to GameProgress and ResourceDownloader.
     */
    public boolean tutorialEnabled;
    public boolean dialogShown = true;
    /**
     * Only created for appId 2. It is used once, when topic index 8 is bound, and then set to null
     * so the hint overlay cannot show twice.
     */
    public HintController hintController;
    /**
     * Becomes 1 in loadDashboard and 2 in onGenerated. It returns to 0 when the offline panel
     * appears or checkLanguageChange forces a reload.
     */
    public int dataState = 0; // 0 - no data, 1 - loading, 2 - shown
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(ResourceIdsPrimary.items, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // rootView is stored before the context check, so the later view lookups in other methods
        // can still find it.
        rootView = view;
        if (getContext() ==null)return;
        if(getArguments()!=null){
            appId = getArguments().getInt("AppID", 2);
        }
        // The dash-tab flag is cleared here and set in onGenerated; onResume and the 101 handler
        // read it through isDashTabApp to decide whether to load.
        AppPreferences.setDashTabAppOff(getContext(), appId);
        // The trace is named per app, for example "Dashboard:" followed by the app name that
        // ResourceDownloader returns for appId.
        String traceName = "Dashboard:"+ResourceDownloader.getAppName(appId);
        dashboardTrace = FirebasePerformance.getInstance().newTrace(traceName);
        dashboardTrace.start();
        // On recreation, dialogShown and dataState are restored; a load that was in progress comes
        // back as 0, as onSaveInstanceState shows.
        if (savedInstanceState != null) {
            dialogShown = savedInstanceState.getBoolean("dialogState", true);
            dataState = savedInstanceState.getInt("dashDataState", 0);
        }
        tutorialEnabled = SubscriptionManager.getInstance(getContext()).isCurrentStatusActive(AppUtils.getOrCreateStoredValue(getContext()));
        if(appId == 2) {
            hintController = new HintController();
        }
        // bindViews has to run first, because it creates the adapter and finds the scroll view and
        // container that later calls depend on.
        bindViews(view);
        setupSwipeRefresh(view);
        // Requires the host activity to be an AuthOnboardingActivity, otherwise the cast throws
        // ClassCastException.
        Application app = (Application) ((AuthOnboardingActivity) getContext()).getApplication();
        app.isSyncLocked();
        // The cloud loading animation starts only when getNetworkType is non-zero and the
        // application reports isSyncLocked as true.
        if (AppUtils.getNetworkType(getContext()) != 0 && app.isSyncLocked()) {
            showCloudLoading();
        }

        // The load wrapper starts hidden; updateLoadingState decides later whether to show it.
        LinearLayout loadWrapper = view.findViewById(ResourceIds.loadWrapper);
        if (loadWrapper != null) {
            loadWrapper.setVisibility(View.INVISIBLE);
        }
        if (savedInstanceState != null) {
            dataState = savedInstanceState.getInt("dashDataState");
        }
    }
    /**
     * Leaves the container invisible until updateLoadingState reveals the list. It tags the scroll
     * view with "scroll_view_" plus the app id, for example "scroll_view_2".
     */
    private void bindViews(View view) {
        if (getContext() == null || view == null) return;
        scrollView = view.findViewById(ResourceIds.dashboardScroll);
        listContainer = view.findViewById(ResourceIds.dashboardContainer);
        scrollView.setSmoothScrollingEnabled(true);
        scrollView.setTag("scroll_view_"+appId);
        listContainer.setVisibility(View.INVISIBLE);
        adapter = new CourseDashboard(getContext(), AppUtils.getOrCreateStoredValue(getContext()), appId, scrollView, listContainer);
    }

    /**
     * The int is autoboxed, so contains compares by Integer equality and a repeated id is ignored.
     * MainActivity is told to update its pending items only when a new id is actually added.
     */
    public final void addPendingId(int id) {
        if (pendingIds == null) {
            pendingIds = new ArrayList();
        }
        if (!pendingIds.contains(id)) {
            pendingIds.add(id);
            if(getContext() instanceof MainActivity){
                ((MainActivity)getContext()).updatePendingItems();
            }
        }
    }

    /**
     * Acts only while topics is empty. It then reloads if the stored value differs from
     * lastLanguage, if change is 2 or 3, or if change is 1 for a user who is not free. For
     * example, with lastLanguage 16, a stored value of 16 and change 1 for a free user, nothing
     * happens.
     */
    public final void checkLanguageChange(int change){
        if (getContext() == null) return;
        if (topics.isEmpty() && (lastLanguage != AppUtils.getOrCreateStoredValue(getContext()) || change == 2 || change == 3
                || (change == 1 && !AppUtils.isFreeUser(getContext())))) {
            // Resetting to 0 makes the 101 handler show the loading view and call loadDashboard,
            // instead of skipping because data looks shown.
            dataState = 0;
            EventBus.getDefault()
                    .post(new DashEvent(appId, 101));
        }
    }

    /**
     * Installs the pull-to-refresh handler; nothing is done if the layout has no swipeRefresh
     * view.
     */
    public final void setupSwipeRefresh(View view) {
        if (view == null) return;
        SwipeRefreshLayout swipeRefresh = view.findViewById(ResourceIds.swipeRefresh);
        if (swipeRefresh == null) return;
        swipeRefresh.setColorSchemeResources(ColorIds.refreshIndicator);
        swipeRefresh.setRefreshing(false);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(getContext()==null) return;
                // The spinner is stopped at once; progress then shows through the bus events that
                // the sync callbacks post.
                swipeRefresh.setRefreshing(false);
                boolean isOffline = ((Application) ((AuthOnboardingActivity) getContext()).getApplication()).isSyncLocked();
                // The refresh does nothing while isSyncLocked reports true.
                if (!isOffline) {
                    // syncAll runs first, and the sync state for this stored value and app id is
                    // set to false before the topic loader starts.
                    int selectedLanguage = AppUtils.getOrCreateStoredValue(getContext());
                    SyncManager syncManager = new SyncManager();
                    syncManager.syncAll(getContext(), 1);
                    AppPreferences.setSyncState(getContext(), selectedLanguage, getAppId(), false);
                    if (getTopicLoader() == null) {
                        setTopicLoader(new ProgressSyncManager());
                    }
                    // Every callback returns false. Only the start, done and cancel callbacks do
                    // any work.
                    getTopicLoader().setProgressListener(new ProgressSyncManager.ProgressListener() {
                        @Override
                        public boolean onItemStart(int languageId, int itemId) {
                            // The item id is passed to checkLanguageChange as its change code, so
                            // item ids 1, 2 and 3 can trigger a reload when topics is empty.
                            checkLanguageChange(itemId);
                            return false;
                        }

                        @Override
                        public boolean onItemSkip(int languageId, int itemId) {
                            return false;
                        }

                        @Override
                        public boolean onItemUpdate(int languageId, int itemId) {
                            return false;
                        }

                        @Override
                        public boolean onItemDone(int languageId, int itemId, boolean success) {
                            if(getContext()==null) return false;
                            // On success a ListEvent with type 4 and the item id is posted. On
                            // failure the dash-tab flag is cleared and a 101 event is posted, so
                            // the dashboard rebuilds.
                            if(success){
                                EventBus.getDefault()
                                        .post(new ListEvent(4, itemId, false));
                            }else {
                                AppPreferences.setDashTabAppOff(getContext(), getAppId());
                                EventBus.getDefault().post(new DashEvent(getAppId(), 101));
                            }
                            return false;
                        }

                        @Override
                        public boolean onItemCancel(int languageId, int itemId) {
                            if(getContext()==null) return false;
                            // A cancelled item starts a new ProgressSyncTask sync.
                            new ProgressSyncTask(getContext()).startSync();
                            return false;
                        }

                        @Override
                        public boolean onItemFinished(int languageId, int itemId) {
                            return false;
                        }
                    });
                    // The listener is set before startLoad, so callbacks fired during the load
                    // reach it.
                    getTopicLoader().startLoad(getContext(), selectedLanguage, getAppId(), 1);
                }
            }
        });
    }

    public final void loadDashboard() {
        if (getContext() == null || rootView == null) return;
        // Setting 1 first makes onResume and the 101 handler treat the dashboard as loading while
        // the adapter works.
        dataState = 1;
        tutorialEnabled = SubscriptionManager.getInstance(getContext()).isCurrentStatusActive(AppUtils.getOrCreateStoredValue(getContext()));
        lastLanguage = AppUtils.getOrCreateStoredValue(getContext());
        if(appId == 1){
            // For appId 1, any GameProgress state other than 2 updates the loading views at once,
            // before the adapter returns any topics.
            int state = new GameProgress(getContext()).getState(lastLanguage, tutorialEnabled);
            if(state != 2){
                updateLoadingState(appId);
            }
        }
        // Callbacks must be set before generate so that onItemBound and onGenerated reach this
        // fragment.
        adapter.setCallbacks(this);
        // pass copies of the loaded topics and pending ids, if there are any topics
        adapter.generate(!topics.isEmpty() ? new ArrayList<>(topics) : null,
                !topics.isEmpty() && pendingIds != null ? new ArrayList<>(pendingIds) : null);
        // With 5 cached topics and pendingIds [3], the adapter gets copies of both. With no topics
        // it gets null twice, and the pending ids are dropped here either way.
        pendingIds = null;
    }

    /**
     * Builds the game's extras, loads its question list and starts the game activity for a result.
     */
    public final void openGame(int selectedMode, String topTitle, String subTitle, int parentId, int subtopicId, boolean tutorial, int viewPosition) {
        if (getContext() == null) return;
        Class cls;
        // appId 1 uses RulesActivity for mode 2 and AbcActivity for every other mode; all other
        // app ids use wpActivity.
        if (appId == 1) {
            cls = selectedMode == 2 ? RulesActivity.class : AbcActivity.class;
        } else {
            cls = wpActivity.class;
        }
        Intent intent = new Intent(getContext(), cls);
        Bundle bundle = new Bundle();
        bundle.putInt("gameTypeFlag", selectedMode);
        bundle.putInt("reviewAppID", appId);
        bundle.putInt("TopicID", parentId);
        bundle.putInt("SubtopicID", subtopicId);
        bundle.putString("TopicTitleGame", topTitle);
        bundle.putString("SubtopicTitleGame", subTitle);
        // Cycles the theme through 1 to 6 by card position; for example, viewPosition 7 gives 7 %
        // 6 + 1 = 2.
        bundle.putInt("colorTheme",(viewPosition % 6) + 1);
        // Questions are loaded on the calling thread before launch, using this app's game level
        // from GameProgress and the stored language settings.
        QuestionLoader questionLoader = new QuestionLoader(getContext(),
                selectedMode, AppUtils.getOrCreateStoredValue(getContext()), AppUtils.getLanguageId(getContext()),
                new GameProgress(getContext()).getGameLevel(appId), parentId, subtopicId, AppPreferences.getLanguageSettings(getContext()));
        ArrayList arrayList = questionLoader.loadAll(appId);
        Parcelable parcelableList = new WordListParcel(arrayList);
        bundle.putParcelable("listWordsID", parcelableList);
        // Apps other than 1 also receive the topic position and the whole topics list, including
        // any card lists that onCardClicked stored.
        if (appId != 1) {
            bundle.putInt("topicPosition", viewPosition);
            bundle.putParcelable("wpDashboardListData", new DashboardData(topics));
        }
        if (appId == 1) {
            // Only appId 1 receives the tutorial flag.
            bundle.putBoolean("tutorialAlphabet", tutorial);
        }
        intent.putExtras(bundle);
        ((MainActivity) getContext()).startActivityForResult(intent, 777);
        // From Android 14 on, the overload with a background color is used. Both branches pick the
        // reversed animations in right-to-left layouts.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ((MainActivity) getContext())
                    .overridePendingTransition(
                            AppUtils.isRtlLanguage(getContext()) ? AnimRes.enterReversed : AnimRes.enter,
                            AppUtils.isRtlLanguage(getContext()) ? AnimRes.exitReversed : AnimRes.exit,
                            ContextCompat.getColor(getContext(), ColorIds.transitionBackground));
        } else {
            ((MainActivity) getContext())
                    .overridePendingTransition(
                            AppUtils.isRtlLanguage(getContext()) ? AnimRes.enterReversed : AnimRes.enter,
                            AppUtils.isRtlLanguage(getContext()) ? AnimRes.exitReversed : AnimRes.exit);
        }
    }
    /**
     * Chooses between three views: the list when topics exist and content checks pass, otherwise
     * the load wrapper, or the offline panel when a download is required and blocked.
     */
    public final void updateLoadingState(int currentAppId) {
        if (getActivity() == null || getActivity().isFinishing() || getContext() == null) return;
        if (rootView == null) return;
        LottieAnimationView animationView = rootView.findViewById(ResourceIds.loadingAnimation);
        // Hides the main loading animation if it is visible and sets its alpha to 0, so the next
        // fade-in in showLoadingView starts from 0.
        if (animationView != null && animationView.getVisibility() == View.VISIBLE) {
            animationView.setVisibility(View.INVISIBLE);
            animationView.animate().alpha(0f).setDuration(650).start();
        }
        LinearLayout loadWrapper = rootView.findViewById(ResourceIds.loadWrapper);
        if (loadWrapper != null) {
            TextView loadWrapperText = loadWrapper.findViewById(ResourceIds.loadWrapperText);
            if(loadWrapperText != null){
                loadWrapperText.setText(getResources().getString(StringIds.loadWrapperMessage));
            }
        }
        GameProgress progress = new GameProgress(getContext());
        int languageId = AppUtils.getOrCreateStoredValue(getContext());
        View offline = rootView.findViewById(ResourceIds.offlineLayout);
        // Without an offline layout the method stops here, and the list and wrapper visibility
        // stay unchanged.
        if(offline == null) return;
        TextView title = offline.findViewById(ResourceIds.offlineTitle);
        title.setText(getResources().getString(StringIds.offlineTitle));
        TextView subtitle = offline.findViewById(ResourceIds.offlineSubtitle);
        subtitle.setText(getResources().getString(StringIds.offlineSubtitle));
        int progressValue = progress.getState(languageId, tutorialEnabled);
        // Only appId 1 can be notAvailable: a download must be required and the progress state
        // must be 3 or 5.
        boolean notAvailable = (currentAppId == 1 && AppUtils.isDownloadRequired(getContext(), languageId)
                && (progressValue == 3 || progressValue == 5));

        // App ids other than 2 and 3 always pass; for 2 and 3 the result depends on
        // isContentAvailable.
        boolean securedTopicState = (currentAppId != 2 && currentAppId != 3) ||
                AppUtils.isContentAvailable(getContext(), currentAppId, languageId);
        // For example, appId 2 with 10 topics and content available shows the list. appId 1 with a
        // required download in state 5 falls through to the offline panel.
        if (!topics.isEmpty() && ((appId != 1 && securedTopicState)
                || (appId == 1 && !notAvailable))) {
            if(loadWrapper != null){
                loadWrapper.setVisibility(View.INVISIBLE);
            }
            offline.setVisibility(View.GONE);
            if (listContainer != null) {
                listContainer.setVisibility(View.VISIBLE);
            }
        } else {
            if (listContainer != null) {
                listContainer.setVisibility(View.INVISIBLE);
            }
            // The wrapper shows unless notAvailable holds, or the state is 5 and a download is
            // required; those cases show the offline panel instead.
            if (!notAvailable && (progressValue != 5 ||
                    !AppUtils.isDownloadRequired(getContext(), languageId))) {
                if (loadWrapper != null) {
                    loadWrapper.setVisibility(View.VISIBLE);
                }
            }else {
                if (loadWrapper != null) {
                    loadWrapper.setVisibility(View.INVISIBLE);
                }
                // Setting 0 lets the next 101 event reload once the content becomes available.
                dataState = 0;
                offline.setVisibility(View.VISIBLE);
                // The bar's tag is built from the stored value; for example, 16 gives
                // "1_16_1_1_bar".
                String id = "1_" + languageId + "_1_1";
                LottieAnimationView animationOff = rootView.findViewById(ResourceIds.offlineAnimation);
                animationOff.playAnimation();
                TextView offlineTitle = rootView.findViewById(ResourceIds.offlineRetry);
                ProgressBar progressBar = rootView.findViewById(ResourceIds.offlineProgress);
                progressBar.setProgressDrawable(ContextCompat.getDrawable(getContext(), DrawableIds.progressDefault));
                offlineTitle.setVisibility(View.GONE);
                progressBar.setTag(id+"_bar");
                // State 5 pauses the animation, empties the bar with the error drawable and shows
                // the retry view.
                if (progress.getState(languageId, tutorialEnabled) == 5) {
                    animationOff.pauseAnimation();
                    progressBar.setProgress(0);
                    progressBar.setProgressDrawable(ContextCompat.getDrawable(getContext(), DrawableIds.progressError));
                    offlineTitle.setVisibility(View.VISIBLE);
                    offlineTitle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(getContext()==null) return;
                            // The state is checked again at click time, because it may have left 5
                            // since the panel was built.
                            if (progress.getState(languageId, tutorialEnabled) == 5) {
                                int noLoadingPrefs = AppUtils.getNetworkType(getContext());
                                // Network type 0 only shows a message; type 1 asks for
                                // confirmation; any other type allows the download at once.
                                if (noLoadingPrefs == 0) {
                                    MessageDialog message = new MessageDialog();
                                    message.show(getContext(),
                                            getString(StringIds.downloadDisabledTitle),
                                            getString(StringIds.downloadDisabledMessage));
                                } else if (noLoadingPrefs == 1) {
                                    MessageDialog2 messageDialog2 = new MessageDialog2(getContext());
                                    messageDialog2.show(getResources().getString(StringIds.downloadConfirmTitle),
                                            getResources().getString(StringIds.downloadConfirmMessage),
                                            getResources().getString(StringIds.downloadConfirmOk),
                                            getResources().getString(StringIds.downloadConfirmCancel), true);
                                    messageDialog2.setChoiceListener(new MessageDialog2.ChoiceListener() {
                                        @Override
                                        public boolean onPrimary() {
                                            return false;
                                        }

                                        @Override
                                        public boolean onSecondary() {
                                            if (getContext() != null) {
                                                // After download is allowed, the panel goes back to
                                                // its playing, default-progress look and the retry
                                                // view hides.
                                                ResourceDownloader.getInstance(getContext(), tutorialEnabled).setDownloadAllowed(true);
                                                animationOff.playAnimation();
                                                progressBar.setProgressDrawable(ContextCompat.getDrawable(getContext(), DrawableIds.progressDefault));
                                                offlineTitle.setVisibility(View.GONE);
                                            }
                                            return false;
                                        }
                                    });
                                } else {
                                    ResourceDownloader.getInstance(getContext(), tutorialEnabled).setDownloadAllowed(true);
                                    animationOff.playAnimation();
                                    progressBar.setProgressDrawable(ContextCompat.getDrawable(getContext(), DrawableIds.progressDefault));
                                    offlineTitle.setVisibility(View.GONE);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Does nothing unless the cloud animation is visible. It hides the view, runs a 450 ms alpha
     * fade from 1 to 0, and stops the Lottie playback when the fade ends.
     */
    public final void hideLoadingAnimation() {
        if (getContext() == null || rootView == null) return;
        LottieAnimationView loadingAnimation = rootView.findViewById(ResourceIds.cloudLoadingAnimation);

        if (loadingAnimation != null && loadingAnimation.getVisibility() == View.VISIBLE) {
            loadingAnimation.setVisibility(View.INVISIBLE);
            Animation animation = new AlphaAnimation(1f, 0f);
            animation.setDuration(450);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            loadingAnimation.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Cancelling the Lottie animation stops it from playing on after the view has
                    // faded.
                    loadingAnimation.cancelAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    /**
     * Only starts from an invisible state, so repeated 104 events do not restart it. With network
     * type 0 it hides the cloud animation instead.
     */
    public final void showCloudLoading() {
        if (getContext() == null || rootView == null) return;
        if (AppUtils.getNetworkType(getContext()) != 0) {
            LottieAnimationView cloudLoading = rootView.findViewById(ResourceIds.cloudLoadingAnimation);
            if (cloudLoading != null && cloudLoading.getVisibility() == View.INVISIBLE) {
                boolean isDarkTheme = AppUtils.isDarkModeActive(getContext());
                // The animation asset follows the dark-mode setting.
                String animationFile = isDarkTheme ? "loading_data_cloud_dark.json"
                        : "loading_data_cloud_light.json";
                cloudLoading.setAnimation(animationFile);
                cloudLoading.playAnimation();
                cloudLoading.setVisibility(View.VISIBLE);
                cloudLoading.animate().alpha(1f).setDuration(450).start();
            }
        } else {
            hideLoadingAnimation();
        }
    }
    /**
     * Called for a fresh load and for onPremiumRequired. It shows the main loading animation and
     * hides the list, the wrapper and the offline panel.
     */
    public final void showLoadingView() {
        if (rootView == null) return;
        LottieAnimationView loadingAnimation = rootView.findViewById(ResourceIds.loadingAnimation);
        if (loadingAnimation != null && loadingAnimation.getVisibility() == View.INVISIBLE) {
            loadingAnimation.setAnimation(AppUtils.getLoadingAnimationName(getContext()));
            loadingAnimation.playAnimation();
            loadingAnimation.setVisibility(View.VISIBLE);
            loadingAnimation.animate().alpha(1f).setDuration(650).start();
        }
        if(listContainer != null){
            listContainer.setVisibility(View.INVISIBLE);
        }
        View loadWrapper = rootView.findViewById(ResourceIds.loadWrapper);
        if (loadWrapper != null) {
            loadWrapper.setVisibility(View.INVISIBLE);
        }
        View offline = rootView.findViewById(ResourceIds.offlineLayout);
        if(offline != null){
            offline.setVisibility(View.GONE);;
        }
    }

    /**
     * Posts a copy of the ids, so later additions do not change the event. Nothing is posted when
     * the list is null or empty, and the list is not cleared here.
     */
    public final void postPendingIds() {
        if (pendingIds != null && !pendingIds.isEmpty()) {
            EventBus.getDefault()
                    .post(new ListEvent(4, appId, false, new ArrayList(pendingIds)));
        }
    }

    /*********** CourseDashboard.DashboardListener *************/
    @Override
    public void onGenerated(int catIndex) {
        // catIndex is how many children to keep. For example, 12 children with catIndex 9 removes
        // 3 views, and topics past index 9 are cleared too. With catIndex 0 the views are all
        // removed but topics is left as it is.
        if(getContext() !=null) {
            // Setting the dash-tab flag and dataState 2 marks the data as shown, which onResume
            // and the 101 handler check.
            AppPreferences.setDashTabAppOn(getContext(), appId);
            dataState = 2;
            if(listContainer != null && listContainer.getChildCount() > catIndex){
                int limit = listContainer.getChildCount() - catIndex;
                listContainer.removeViews(catIndex, limit);
            }
            if(catIndex > 0 && topics.size()>catIndex){
                topics.subList(catIndex, topics.size()).clear();
            }
            // Reveals the list or the offline panel once the topics are trimmed.
            updateLoadingState(appId);
        }
        // The trace is stopped even when the context is already gone.
        if(dashboardTrace!=null){
            dashboardTrace.stop();
        }
    }

    @Override
    public void onPremiumRequired() {
        showLoadingView();
    }

    @Override
    public void onCardClicked(int dashId, int topLevelId, DashboardItem
            topLevelItem, DashboardCard card, int cardIndex, ArrayList<DashboardCard> cards) {
        if(getContext() ==null) return;
        // A card with id -145 opens mode 2 with empty titles and tutorial true, using the second
        // card as the subtopic. It needs at least two cards; otherwise nothing opens.
        if (card.getId() != -145) {
            // Stores the adapter's current card list on the matching topic, so DashboardData in
            // openGame carries it.
            for (int i = 0; i < topics.size(); i++) {
                if (topics.get(i).getId() == topLevelItem.getId()) {
                    topics.get(i).setCards(cards);
                    break;
                }
            }
            int selectedMode = modeDefault;
            if (appId == 1) {
                // For appId 1, card index 0 or a disabled rules game gives mode 1; any other index
                // gives mode 2, which opens RulesActivity.
                if ((cardIndex != 0) && !AppUtils.isRulesGameDisabled(getContext())) {
                    selectedMode = 2;
                } else {
                    selectedMode = 1;
                }
                // In mode 2 the top title is the first half of the card name; for example, a name
                // of length 6 keeps 3 characters and a name of length 5 keeps 2.
                String top = selectedMode == 2 ? card.getName().substring(0, card.getName().length() / 2) :
                        topLevelItem.getName();
                openGame(selectedMode, top, card.getName(), topLevelItem.getId(),
                        card.getId(), false, cardIndex);
            } else {
                // Other apps always use mode 8 and their topic's name as the top title.
                selectedMode = 8;
                openGame(selectedMode, topLevelItem.getName(), card.getName(), topLevelItem.getId(),
                        card.getId(), false, cardIndex);
            }
        }
        else {
            if (cards.size() > 1) {
                openGame(2, "", "", topLevelItem.getId(), cards.get(1).getId(),
                        true, cardIndex);
            }
        }
    }

    @Override
    public void onItemBound(int dashId, int topLevelId, DashboardItem updatedTopic) {
        // Replace the topic at this position or append it
        if(topics.size() > topLevelId){
            // Appending means a topic can land at a lower index than topLevelId; for example, with
            // size 3 and topLevelId 5 it goes to index 3.
            topics.set(topLevelId, updatedTopic);
        }else {
            topics.add(updatedTopic);
        }
        // In the appended example, 5 < 4 fails, so that topic's position is not adjusted.
        if(topLevelId < topics.size() && topics.get(topLevelId).getPosition() !=null){
            // Turns start and end into offsets that include top; for example, top 200, start 10
            // and end 90 become 210 and 290.
            float top = topics.get(topLevelId).getPosition().getTop();
            float relStart = top + topics.get(topLevelId).getPosition().getStart();
            float relEnd   = top + topics.get(topLevelId).getPosition().getEnd();
            topics.get(topLevelId).getPosition().setStart(relStart);
            topics.get(topLevelId).getPosition().setEnd(relEnd);
            topics.get(topLevelId).getPosition().setTop(top);
        }
        // Early overlay fade-out for apps other than 1
        if (appId != 1 && topLevelId >= 4) {
            // From topic index 4 on, a still-visible loading animation makes updateLoadingState
            // reveal the list before generation finishes.
            LottieAnimationView loadAnim = rootView.findViewById(ResourceIds.loadingAnimation);
            if (loadAnim != null && loadAnim.getVisibility() == View.VISIBLE) {
                updateLoadingState(appId);
            }
        }

        // Show the hint overlay once the ninth topic has arrived
        if (appId == 2 && topLevelId==8 && hintController != null && adapter != null) {
            // Runs only for appId 2 when topic index 8 is bound.
            adapter.showHintOverlay(hintController);
            hintController = null;
        }
    }

    @Override
    public void onTopicOpened(int dashId, int topLevelId, DashboardItem topLevelItem, int itemPosition) {
        // Opening a topic needs no action here.
        return;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Records the newest orientation in the field.
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
        }
    }
    /*********** event-bus communication  *************/
    @Override
    public void onStart() {
        super.onStart();
        // The check avoids registering twice, which EventBus rejects by throwing.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        if (getContext()==null) {
            return;
        }
        int lld = listContainer.getVisibility();
        AppPreferences.isDashTabApp(getContext(), appId);
        // If the tab flag is set or a load is running, and the list is not invisible or dataState
        // is 1, only pending ids are posted. Otherwise a 101 event starts a load; for example, a
        // cleared flag with dataState 0 reloads.
        if (AppPreferences.isDashTabApp(getContext(), appId) || dataState ==1) {
            if(listContainer == null || listContainer.getVisibility() != View.INVISIBLE
                    || dataState == 1){
                postPendingIds();
                return;
            }
        }
        EventBus.getDefault().post(new DashEvent(appId, 101));
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DashEvent event) {
        // Events for other app ids are ignored, so several dashboards can share the bus.
        if (event == null || getContext() == null || event.getAppId() != appId) {
            return;
        }
        AppPreferences.isDashTabApp(getContext(), appId);
        switch (event.getType()){
            case 101:
                // Type 101 acts only while MainActivity's selected tab is the dashboard tab.
                if (((MainActivity) getContext()).selectedTabId==ResourceIds.dashboardTab) {
                    // State 2 reloads only when the tab flag is cleared. State 0 shows the loading
                    // view and loads. State 1 destroys the adapter and restarts loading when the
                    // flag is cleared.
                    if (dataState == 2) {
                        if(!AppPreferences.isDashTabApp(getContext(), appId)){
                            loadDashboard();
                        }
                        return;
                    }else if (dataState == 0) {
                        showLoadingView();
                        loadDashboard();
                        return;
                    }
                    if (adapter != null && !AppPreferences.isDashTabApp(getContext(), appId)) {
                        adapter.destroy();
                        loadDashboard();
                    }
                }
                break;
            case 102:
                // appId 1 stores the view id itself; other apps map it to a topic id through
                // getTopicId.
                addPendingId(appId == 1 ? event.getViewId()
                        : AppUtils.getTopicId(getContext(), appId, event.getViewId()));
                break;
            case 103:
                postPendingIds();
                break;
            case 104:
                showCloudLoading();
                break;
            case 105:
                hideLoadingAnimation();
                break;
            case 106:
                // Type 106 scrolls to the top, and only for appId 2.
                if (event.getAppId() == 2 && listContainer != null && scrollView!=null) {
                    scrollView.scrollTo(0, 0);
                }
                break;
            case 107:
                event.getItemId();
                listContainer.getChildCount() ;
                // Type 107 looks for the topic whose id equals the item id. It passes the child
                // view at the same index to onFirstItemClicked, so topic order is assumed to match
                // child order.
                boolean isOperate = !topics.isEmpty() && listContainer != null;
                if(isOperate){
                    for (int i = 0; i < topics.size(); i++) {
                        if (topics.get(i).getId() == event.getItemId() && i<listContainer.getChildCount()) {
                            View v=listContainer.getChildAt(i);
                            if (adapter != null && v !=null) {
                                adapter.onFirstItemClicked(listContainer.getChildAt(i), topics.get(i), i);
                            }
                            break;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here pairs with the registration in onStart. The adapter is destroyed with
        // the view.
        EventBus.getDefault().unregister(this);
        if (adapter != null) {
            adapter.destroy();
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("dialogState", dialogShown);
        // A running load (1) is saved as 0, so a recreated fragment starts a new load and does not
        // wait for the old one.
        outState.putInt("dashDataState", dataState == 1 ? 0 : dataState);
    }
    private int getAppId() {
        return appId;
    }
    private ProgressSyncManager getTopicLoader() {
        return topicLoader;
    }

    private void setTopicLoader(ProgressSyncManager topicLoader) {
        this.topicLoader = topicLoader;
    }
}
