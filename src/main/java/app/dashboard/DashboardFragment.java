/*
 * Hosts the learning dashboard, a ViewPager2 of course tabs, plus the background work that loads
 * and syncs progress for courses numbered 1 to 3. Course 1 has a tab only for non-free users, so
 * for free users page positions map to courses shifted by one. Loading runs through AsyncTasks
 * held in fields, so a new run can cancel or skip the previous one. Results are announced as
 * DashEvent(course, 101) on EventBus, and ListEvent messages received on the main thread drive
 * resets and reloads. context is set in onCreateView and cast to both AuthOnboardingActivity and
 * MainActivity, so the host activity has to be an instance of each.
 */
package app.dashboard;

import com.google.firebase.perf.FirebasePerformance;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import app.billing.FilteredDataTask;
import app.billing.LevelProgressTask;
import app.billing.SubscriptionManager;
import app.course.ProgressSyncTask;
import events.DashEvent;
import events.ListEvent;
import app.media.AchievementManager;
import app.media.ScreenTracker;
import app.pager.AppPagerAdapter;
import app.progress.CloudSync;
import app.progress.SyncManager;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.model.ScoreResult;
import app.tabs.PagerHost;
import app.tabs.SimpleTabHeader;
import app.task.TaskHelper;

import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.google.firebase.perf.metrics.Trace;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

public class DashboardFragment extends Fragment {

    public PagerHost tabController;
    /**
     * Holds the course numbers shown as pages, in order. rebuildTabList fills it as [1, 2, 3], or
     * [2, 3] for free users. The pager adapter and the tab header are given this same list.
     */
    public ArrayList tabs = new ArrayList();

    public FilteredDataTask tabsTask;
    public FilteredDataTask dataTask;
    public LevelProgressTask progressTask;

    public View rootView;
    public Context context;
    /**
     * Stays true until the first refreshDashboard. onResume posts its refresh DashEvent only once
     * this is false.
     */
    public boolean initialLoad = true;
    public ProgressSyncTask syncTask;
    /**
     * Holds the subscription status as last seen. onResume compares it with the current status to
     * decide whether to reload everything.
     */
    public boolean wasLearning;

    /* --------------------loading------------------------ */

    public final void loadTabs(ArrayList filters) {
        // Loads course 3. On completion it marks course 3's dash tab off, posts DashEvent(3, 101),
        // starts a progress sync and revokes the latest reward with argument 2. userId is captured
        // before the task starts and reused in the callback.
        int userId = AppUtils.getOrCreateStoredValue(context);

        if (tabsTask != null && tabsTask.getStatus() == AsyncTask.Status.RUNNING) {
            tabsTask.cancel(true);
        }

        tabsTask = new FilteredDataTask(context, filters);
        tabsTask.setOnLoadedListener(new FilteredDataTask.OnLoadedListener() {
            @Override
            public void onLoaded(ArrayList testList) {
                AppPreferences.setDashTabAppOff(context, 3);
                EventBus.getDefault().post(new DashEvent(3, 101));
                syncProgress();
                new AchievementManager().revokeLatestReward(context, userId, 2);
            }
        });
        tabsTask.execute(userId, 3);
    }

    /**
     * Loads course 2 the same way, and syncImmediately selects the follow-up. Signed in with false
     * runs syncProgress. Signed out with true chains loadTabs(null) for course 3. The other two
     * combinations add nothing. Example: refreshDashboard passes true, so a signed-out user goes
     * on to course 3, while a signed-in user on network type 0 gets no sync.
     */
    public final void loadData(int userId, ArrayList filters, boolean syncImmediately) {
        if (dataTask != null && dataTask.getStatus() == AsyncTask.Status.RUNNING) {
            dataTask.cancel(true);
        }

        dataTask = new FilteredDataTask(context, filters);
        dataTask.setOnLoadedListener(new FilteredDataTask.OnLoadedListener() {
            @Override
            public void onLoaded(ArrayList testList) {
                AppPreferences.setDashTabAppOff(context, 2);
                EventBus.getDefault().post(new DashEvent(2, 101));

                if (((AuthOnboardingActivity) context).isUserSignedIn()) {
                    if (!syncImmediately) syncProgress();
                } else {
                    if (syncImmediately) loadTabs(null);
                }
                new AchievementManager().revokeLatestReward(context, userId, 1);
            }
        });
        dataTask.execute(userId, 2);
    }

    public final void syncProgress() {
        // Nothing runs on the first application start-up. TaskHelper is started before the running
        // check below, so it runs even when the sync itself is skipped.
        if (AppPreferences.isFirstApplicationStartUp(context)) return;

        new TaskHelper(context).onStart(context);
        int userId = AppUtils.getOrCreateStoredValue(context);
        String age5 = AppUtils.getDisplayValue(context, 2);
        String age6plus = AppUtils.getDisplayValue(context, 3);

        // Unlike the load methods, a running progress task is kept and this call is dropped, so
        // overlapping calls start at most one sync.
        if (progressTask != null && progressTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }

        progressTask = new LevelProgressTask(context, age5, age6plus);
        progressTask.setListener(new LevelProgressTask.ResultListener() {
            @Override
            public void onResult(ScoreResult result) {
                // Scores are written only when needsConsentPrompt returns true. Course 1 uses its
                // single score, and courses 2 and 3 use the first entry of their score arrays.
                // Each score is saved with the current time and uploaded as a percent, then daily
                // stats are synced and all three courses are told to refresh.
                if (AppUtils.needsConsentPrompt(context)) {

                    // This local CloudSync shadows the ProgressSyncTask field of the same name.
                    CloudSync syncTask = new SyncManager();

                    syncTask.saveTotalProgress(context, userId, 1, result.getCourseOneScore(), AppUtils.getCurrentTime());
                    syncTask.uploadCoursePercent(context, userId, 1, result.getCourseOneScore());

                    syncTask.saveTotalProgress(context, userId, 2, result.getCourseTwoScores()[0], AppUtils.getCurrentTime());
                    syncTask.uploadCoursePercent(context, userId, 2, result.getCourseTwoScores()[0]);

                    syncTask.saveTotalProgress(context, userId, 3, result.getCourseThreeScores()[0], AppUtils.getCurrentTime());
                    syncTask.uploadCoursePercent(context, userId, 3, result.getCourseThreeScores()[0]);

                    syncTask.syncDailyStats(context, userId);

                    EventBus.getDefault().post(new DashEvent(1, 101));
                    EventBus.getDefault().post(new DashEvent(2, 101));
                    EventBus.getDefault().post(new DashEvent(3, 101));

                }
            }
        });
        progressTask.execute(userId);
    }

    public final void cancelTasks() {
        // Cancels whichever of the four tasks are running. onDestroyView calls this before the
        // view is torn down.
        if (dataTask != null && dataTask.getStatus() == AsyncTask.Status.RUNNING) dataTask.cancel(true);
        if (tabsTask != null && tabsTask.getStatus() == AsyncTask.Status.RUNNING) tabsTask.cancel(true);
        if (progressTask != null && progressTask.getStatus() == AsyncTask.Status.RUNNING) progressTask.cancel(true);
        if (syncTask != null && syncTask.getStatus() == AsyncTask.Status.RUNNING) syncTask.cancel(true);
    }

    /* --------------------dynamic change------------------------ */

    public final void refreshDashboard() {
        // Makes sure a progress sync task exists, then picks a path. Signed-out users, or a
        // network type of 0, get a local course-2 load with chaining. Otherwise all three sync
        // flags are cleared, and SyncManager starts a course sync on first start-up or checks the
        // cloud on later starts.
        ensureSyncTask();

        int userId = AppUtils.getOrCreateStoredValue(context);
        AppUtils.getNetworkType(context);
        ((AuthOnboardingActivity) getContext()).isUserSignedIn();
        AppPreferences.isFirstApplicationStartUp(context);

        boolean signedIn = ((AuthOnboardingActivity) context).isUserSignedIn();

        if (!signedIn || AppUtils.getNetworkType(context) == 0) {
            loadData(userId, null, true);
        } else {
            int lang = AppUtils.getPreferredLanguage(context);

            AppPreferences.setSynchronizationStatus(context, userId, 1, false);
            AppPreferences.setSynchronizationStatus(context, userId, 2, false);
            AppPreferences.setSynchronizationStatus(context, userId, 3, false);

            if (AppPreferences.isFirstApplicationStartUp(context)) {
                new SyncManager().startCourseSync(context, lang, 2, 2);
            } else {
                new SyncManager().checkCloudAndSync(context, false, 2);
            }
        }

        // Cleared whichever branch ran, which lets onResume post its refresh event from now on.
        initialLoad = false;
    }

    public final void selectTabFromPosition(int position) {
        // This mapping is for the full tab set: pages 0, 1 and 2 map to courses 1, 2 and 3. Each
        // one applies the learning state and posts a refresh for that course, and any other
        // position does nothing.
        switch (position) {
            case 0:
                AppUtils.applyLearningState(context, 1);
                EventBus.getDefault().post(new DashEvent(1, 101));
                break;
            case 1:
                AppUtils.applyLearningState(context, 2);
                EventBus.getDefault().post(new DashEvent(2, 101));
                break;
            case 2:
                AppUtils.applyLearningState(context, 3);
                EventBus.getDefault().post(new DashEvent(3, 101));
                break;
        }
    }

    public final void selectTabFromPositionOffset(int position) {
        // This mapping is for the free-user tab set without course 1: page 0 maps to course 2 and
        // page 1 to course 3.
        switch (position) {
            case 0:
                AppUtils.applyLearningState(context, 2);
                EventBus.getDefault().post(new DashEvent(2, 101));
                break;
            case 1:
                AppUtils.applyLearningState(context, 3);
                EventBus.getDefault().post(new DashEvent(3, 101));
                break;
        }
    }

    public final void resumeLoading() {
        // Branches like refreshDashboard, but always calls startCourseSync when online and signed
        // in. It does not start the sync task or clear initialLoad.
        int userId = AppUtils.getOrCreateStoredValue(context);

        boolean signedIn = ((AuthOnboardingActivity) context).isUserSignedIn();

        if (!signedIn || AppUtils.getNetworkType(context) == 0) {
            loadData(userId, null, true);
        } else {
            AppPreferences.setSynchronizationStatus(context, userId, 1, false);
            AppPreferences.setSynchronizationStatus(context, userId, 2, false);
            AppPreferences.setSynchronizationStatus(context, userId, 3, false);

            CloudSync sync = new SyncManager();
            sync.startCourseSync(context, AppUtils.getPreferredLanguage(context), 2, 2);
        }
    }

    public final void refreshTabs() {
        // Does nothing until setupPager has created the controller.
        if (tabController == null) return;

        // The old size must be read before rebuildTabList clears the list. A change in tab count,
        // such as 2 to 3 when the user stops being free, rebuilds the whole pager. The same count
        // only rebuilds the header.
        int oldSize = tabs != null ? tabs.size() : 0;
        rebuildTabList();

        if (oldSize != tabs.size()) {
            setupPager(rootView);
        } else {
            new SimpleTabHeader((MainActivity) context, tabController, tabs);
        }
    }

    public final void rebuildTabList() {
        if (tabs != null) tabs.clear();
        // The order is fixed: course 1 first when present, then 2 and 3.
        if (!AppUtils.isFreeUser(context)) tabs.add(1);

        tabs.add(2);
        tabs.add(3);
    }

    /* --------------------setup------------------------ */

    public final void setupPager(View view) {
        if (view == null) return;

        try {

            ViewPager2 vp = view.findViewById(ResourceIds.dashboardPager);
            // A limit of two keeps both neighbors of any page attached, so with three pages all of
            // them stay alive.
            vp.setOffscreenPageLimit(2);

            AppPagerAdapter adapter = new AppPagerAdapter((MainActivity) context, tabs);
            // The controller and its page callback are created only when none exists or the
            // controller wraps a different pager, so repeated setup on the same view does not
            // stack callbacks. The adapter is replaced on every call.
            if (tabController == null || tabController.getPager() != vp) {
            tabController = new PagerHost(vp);

            tabController.addPageCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageScrollStateChanged(int state) {
                    super.onPageScrollStateChanged(state);
                }

                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    // The free status is read at selection time and chooses the mapping that
                    // matches how tabs was built.
                    if (!AppUtils.isFreeUser(context)) {
                        selectTabFromPosition(position);
                    } else {
                        selectTabFromPositionOffset(position);
                    }
                }
            });
            }

            tabController.getPager().setAdapter(adapter);
            new SimpleTabHeader((MainActivity) context, tabController, tabs);
            refreshDashboard();

        } catch (IllegalStateException fatal) {
            fatal.getMessage();

            // Refresh the other courses one after another
            if (context != null) {
                // When an IllegalStateException is thrown, each course other than the preferred
                // one gets a refresh event, spaced 500 ms per course number. For example, with
                // preferred course 1, course 2 is posted at 1000 ms and course 3 at 1500 ms.
                for (int i = 1; i < 4; i++) {
                    if (i == AppUtils.getPreferredLanguage(context)) continue;
                    int finalI = i;

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Skips the post if the fragment has no activity by the time the delay
                            // ends.
                            if (getActivity() != null) EventBus.getDefault().post(new DashEvent(finalI, 101));
                        }
                    }, (500 * i));
                }
            }

        } catch (Exception ignored) {
        }
    }

    public final void ensureSyncTask() {
        // Keeps at most one ProgressSyncTask. The finish callback clears the field, so the next
        // call can start a new one.
        if (syncTask == null) {
            syncTask = new ProgressSyncTask(context);
            syncTask.setListener(new ProgressSyncTask.SyncCallback() {
                @Override
                public void onSyncFinished(boolean success) {
                    syncTask = null;
                }
            });
            syncTask.startSync();
        }
    }

    public final void onDataReset() {
        // Clears the dash tab state, tells all three courses to refresh and reloads data. The tab
        // refresh is deferred 150 ms and skipped while the settings item is selected.
        AppPreferences.resetDashTabApps(context);
        EventBus.getDefault().post(new DashEvent(1, 101));
        EventBus.getDefault().post(new DashEvent(2, 101));
        EventBus.getDefault().post(new DashEvent(3, 101));

        resumeLoading();

        if (((MainActivity) context).selectedNavId != ResourceIds.nav_settings) {
            int delay = 150;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshTabs();

                    new SimpleTabHeader((MainActivity) context, tabController, tabs);
                }
            }, delay);
        }
    }

    /* --------------------entry points------------------------ */

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int delay = 150;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The nav check runs when the delay ends, not when the configuration changes.
                if (((MainActivity) context).selectedNavId != ResourceIds.nav_settings) {
                    refreshTabs();
                }
            }
        }, delay);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The trace covers building the tab list, setting up the pager (which calls
        // refreshDashboard) and the first subscription check.
        Trace trace = FirebasePerformance.startTrace("DashboardFragment");
        super.onViewCreated(view, savedInstanceState);

        rebuildTabList();
        setupPager(view);

        // Sets the baseline that onResume compares against.
        wasLearning = SubscriptionManager.getInstance(context).isCurrentStatusActive(AppUtils.getOrCreateStoredValue(context));

        trace.stop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(ResourceIdsPrimary.dashboardLayout, container, false);
        // context is assigned only here, so any method that uses it must run after onCreateView.
        context = getActivity();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onStart, which checks isRegistered so that repeated
        // starts do not register twice.
        EventBus.getDefault().unregister(this);
        cancelTasks();
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        if(!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        new ScreenTracker().trackScreen(getActivity(), "screen_dashboard_learn");

        int delay = 150;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // getContext is read when the delay ends, so a detached fragment with a null
                // context does nothing.
                if (getContext() instanceof MainActivity) {
                    if (((MainActivity) getContext()).selectedNavId == ResourceIds.nav_home) {
                        refreshTabs();
                    }
                }
            }
        }, delay);

        SubscriptionManager subMgr = SubscriptionManager.getInstance(context);
        boolean isLearning = subMgr.isCurrentStatusActive(AppUtils.getOrCreateStoredValue(context));

        // Reload everything when the status changed since the last check
        if (wasLearning != isLearning) {
            // A change in subscription status posts a ListEvent for the preferred language, which
            // comes back through onMessageEvent.
            wasLearning = isLearning;
            EventBus.getDefault().post(new ListEvent(4, AppUtils.getPreferredLanguage(context), true));
        }
        else if (!initialLoad) {
            // With no status change, once refreshDashboard has run, only the preferred course gets
            // a refresh event.
            EventBus.getDefault().post(new DashEvent(AppUtils.getPreferredLanguage(context), 101));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ListEvent event) {
        // Runs on the main thread. Action 1 does a full reset and ensures a sync task. Action 2
        // refreshes course 1. Action 3 resets tab state and refreshes all three courses. Action 4
        // reloads the course the event names. Other actions are ignored.
        if (event == null) return;

        int id = event.getAction();

        if (id == 1)  {
            onDataReset();
            ensureSyncTask();
            return;
        }

        if (id == 2) {
            AppPreferences.setDashTabAppOff(context, 1);
            EventBus.getDefault().post(new DashEvent(1, 101));
            return;
        }

        if (id == 3) {
            AppPreferences.resetDashTabApps(context);
            EventBus.getDefault().post(new DashEvent(1, 101));
            EventBus.getDefault().post(new DashEvent(2, 101));
            EventBus.getDefault().post(new DashEvent(3, 101));
            return;
        }

        if (id == 4) {
            ensureSyncTask();

            // The course checks are separate ifs, but a single course value can match only one of
            // them: 2 loads data, 3 loads tabs, and 1 only marks and refreshes.
            if (event.getCourse() == 2) {
                loadData(AppUtils.getOrCreateStoredValue(context), event.getFilters(), event.isSyncImmediately());
            }
            if (event.getCourse() == 3) {
                loadTabs(event.getFilters());
            }
            if (event.getCourse() == 1) {
                AppPreferences.setDashTabAppOff(context, 1);
                EventBus.getDefault().post(new DashEvent(1, 101));
            }
        }
    }
}
