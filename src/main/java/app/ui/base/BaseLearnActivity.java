/*
 * Shared behavior for activities with a bottom navigation bar. It keeps the points and bees
 * counters in step with the selected tab and scales the navigation labels. It drives Play in-app
 * updates, opens the Play review flow and a survey screen, shows discounted purchase offers chosen
 * by remote config, and makes sure the word and phrase databases are present. Updates run from
 * checkForAppUpdate to startUpdateFlow; its listener, or checkDownloadedUpdate, sets
 * updateDownloaded and calls showUpdateReadyDialog, whose close listener calls completeInstall.
 * The public fields are state that subclasses and these callbacks share, and exceptions around the
 * update calls are dropped.
 */
package app.ui.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.activities.NPSActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager;
import com.norvotix.utils.ResourceDownloader;
import com.norvotix.utils.ProductPurchase;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.play.core.install.InstallState;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.billing.GameProgress;
import app.billing.ProgressCalculator;
import app.billing.SubscriptionManager;
import app.media.RemoteConfigReader;
import app.res2.DimenIds;
import app.res2.ResourceIds;
import app.res2.StringIds;

import dialogs.AnimatedResultDialog;
import dialogs.MessageDialog;

import endgame.InAppNotifications;

import events.DashEvent;

import lessons.LessonInfo;

import app.model.Slot;

public abstract class BaseLearnActivity extends AuthOnboardingActivity {

    /**
     * Menu item id of the selected tab, compared in updateCounterViews; subclasses must set it for
     * the counters and toolbar to be shown or hidden.
     */
    public int currentTabId = -1;

    /**
     * Created on first use by checkForAppUpdate. checkDownloadedUpdate and startUpdateFlow do
     * nothing while it is null, and completeInstall requires it to be non-null.
     */
    public com.google.android.play.core.appupdate.AppUpdateManager appUpdateManager;
    /**
     * Set by either update listener when the install status is 11 and cleared by
     * showUpdateReadyDialog as it shows the dialog, so each detected download gives one dialog.
     */
    public boolean updateDownloaded = false;
    /**
     * Only read in this class: while a subclass holds it true, showUpdateReadyDialog returns false
     * and leaves updateDownloaded set.
     */
    public boolean updateDialogShown = false;

    public boolean restartRequested = false;

    /**
     * One-shot flag consumed by handlePendingSync, which clears it before requesting the review
     * flow, so each time it is set the flow is requested at most once.
     */
    public boolean pendingSyncCheck = false;
    /**
     * showNpsIfDue subtracts this from AppUtils.getCurrentTime next to a 20-day window written in
     * milliseconds, so it is expected in the same unit; at 0 the 10000 gap test passes at once.
     */
    public long lastOnPauseTime = 0;

    /**
     * Returns true only when it consumed the flag, so a caller can skip other prompts. It turns
     * off the stored Google in-app review preference and then requests the review flow through
     * restorePurchases.
     */
    public boolean handlePendingSync() {
        if (pendingSyncCheck) {
            pendingSyncCheck = false;
            AppPreferences.setNeedShowGoogleInAppReview(this, false);
            restorePurchases();
            return true;
        }
        return false;
    }

    /**
     * Returns false at once when a language code is set or the stored survey flag is nonzero.
     * Otherwise every condition must hold: more than 10000 since lastOnPauseTime, a session count
     * above the remote limit, progress[1] above the remote bees limit, and either no earlier
     * survey or one more than 1,728,000,000 ago. Example: with a limit of 5, session 6 passes and
     * session 5 does not.
     */
    public boolean showNpsIfDue() {
        if (AppPreferences.isLanguageCodeSet(this) || AppPreferences.getShowSurvey(this) != 0) return false;

        int session = AppPreferences.getAppSessionCount(this);
        int[] progress = new ProgressCalculator().calculate(this);
        long surveyTime = AppPreferences.getSurveyLastShowTime(this);
        long current = AppUtils.getCurrentTime();
        RemoteConfigReader rc = new RemoteConfigReader();
        int smLimit = rc.getNpsAfter(this);
        int bLimit = rc.getNpsAfterBees(this);

        // The survey is shown again only after 20 days
        if ((current - lastOnPauseTime > 10000) &&
                session > smLimit &&
                progress[1] > bLimit &&
                (surveyTime == 0 || current - surveyTime > 20 * 24 * 60 * 60 * 1000)) {

            // From here on the window stops resizing for the soft keyboard, set before the survey
            // activity starts.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            startActivityForResult(new Intent(this, NPSActivity.class), 987);
            // The show time is stored as soon as the survey is launched, not when it is answered,
            // so the 20-day window starts even if the user leaves the survey.
            AppPreferences.setSurveyLastShowTime(this);
            return true;
        }
        return false;
    }

    /**
     * Makes the same status 11 check as the listener in startUpdateFlow, but once, on demand, and
     * only when appUpdateManager already exists; exceptions thrown while setting up the query are
     * dropped.
     */
    public void checkDownloadedUpdate() {
        if (appUpdateManager != null) {
            try {
                appUpdateManager.getAppUpdateInfo()
                        .addOnSuccessListener(new OnSuccessListener<com.google.android.play.core.appupdate.AppUpdateInfo>() {
                            @Override
                            public void onSuccess(com.google.android.play.core.appupdate.AppUpdateInfo appUpdateInfo) {
                                if (appUpdateInfo.installStatus() == 11) {
                                    updateDownloaded = true;
                                    showUpdateReadyDialog();
                                }
                            }
                        });
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * A new InAppNotifications is built on each call, so the count is read afresh every time.
     */
    public int getNotificationCount() {
        InAppNotifications notifications = new InAppNotifications();
        return notifications.getNotificationCount(this);
    }

    /**
     * Second half of restorePurchases: only a successful request yields the ReviewInfo that
     * launchReviewFlow needs. A failed request does nothing, and the completion of the launched
     * flow is ignored.
     */
    public final void handleRestoreResult(com.google.android.play.core.review.ReviewManager reviewManager, Task task) {
        if (task.isSuccessful()) {
            com.google.android.play.core.review.ReviewInfo reviewInfo = (com.google.android.play.core.review.ReviewInfo) task.getResult();
            Task flow = reviewManager.launchReviewFlow(this, reviewInfo);
            flow.addOnCompleteListener(t -> {
            });
        }
    }

    /**
     * Requests an in-app review flow from Play and, when that task completes, passes it with the
     * same manager to handleRestoreResult.
     */
    public final void restorePurchases() {
        com.google.android.play.core.review.ReviewManager manager = com.google.android.play.core.review.ReviewManagerFactory.create(this);
        Task request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> handleRestoreResult(manager, task));
    }

    /**
     * The what's-new preference is stored before completeUpdate so it is already saved when the
     * update restarts the app.
     */
    public void completeInstall() {
        AppPreferences.setShowWhatsNewScreen(this, true);
        appUpdateManager.completeUpdate();
    }

    /**
     * The listener is registered before the flow starts so no state change is missed. The 0 given
     * to com.google.android.play.core.appupdate.AppUpdateOptions.c matches the 0 checked with b(0) in checkForAppUpdate. Exceptions are dropped.
     */
    public void startUpdateFlow(com.google.android.play.core.appupdate.AppUpdateInfo appUpdateInfo) {
        if (appUpdateManager != null) {
            try {
                com.google.android.play.core.install.InstallStateUpdatedListener listener = new com.google.android.play.core.install.InstallStateUpdatedListener() {
                    @Override
                    public void onStateUpdate(InstallState state) {
                        if (state.installStatus() == 11) {
                            updateDownloaded = true;
                            showUpdateReadyDialog();
                            // The listener removes itself after the first status 11, so one
                            // download shows at most one dialog through this path.
                            appUpdateManager.unregisterListener(this);
                        }
                    }
                };

                appUpdateManager.registerListener(listener);

                appUpdateManager.startUpdateFlow(
                        appUpdateInfo,
                        this,
                        com.google.android.play.core.appupdate.AppUpdateOptions.defaultOptions(0));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * progress[0] goes to the points text and progress[1] to the bees text. These two views are
     * used without null checks, so every layout that calls this must contain them, while the three
     * layouts below may be absent.
     */
    public void updateCounterViews() {

        int[] points = new ProgressCalculator().calculate(this);
        TextViewCustom cPoints = findViewById(ResourceIds.txtCommonPoints);
        TextViewCustom cBees = findViewById(ResourceIds.txtBees);

        cPoints.setText(String.valueOf(points[0]));
        cBees.setText(String.valueOf(points[1]));

        RelativeLayout pointsLayout = findViewById(ResourceIds.rlPoints);
        RelativeLayout beesLayout = findViewById(ResourceIds.rlBees);
        CollapsingToolbarLayout toolbarLayout = findViewById(ResourceIds.collapseToolbarLayout);

        // The Learn and MyFun tabs show the counters and toolbar. Translate, FunTube and More hide
        // them as INVISIBLE, which keeps their space in the layout, and any other id leaves
        // visibility as it was.
        if (currentTabId == ResourceIds.navLearn || currentTabId == ResourceIds.navMyFun) {
            if (pointsLayout != null)
                pointsLayout.setVisibility(View.VISIBLE);

            if (beesLayout != null)
                beesLayout.setVisibility(View.VISIBLE);

            if (toolbarLayout != null)
                toolbarLayout.setVisibility(View.VISIBLE);

        } else if (currentTabId == ResourceIds.navTranslate || currentTabId == ResourceIds.navFunTube || currentTabId == ResourceIds.navMore) {
            if (pointsLayout != null)
                pointsLayout.setVisibility(View.INVISIBLE);

            if (beesLayout != null)
                beesLayout.setVisibility(View.INVISIBLE);

            if (toolbarLayout != null)
                toolbarLayout.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * For each menu item it finds the item view by the item id and sets both labels from dimension
     * resources converted by pxToDp, times 1.2 unless the font preference is 1. Example: a
     * dimension that converts to 12 gives 14.4, or 12 at preference 1.
     */
    public void scaleNavigationLabels(BottomNavigationView bottomNav) {
        for (int i = 0; i < bottomNav.getMenu().size(); i++) {
            int itemId = bottomNav.getMenu().getItem(i).getItemId();
            com.google.android.material.navigation.NavigationBarItemView itemView = bottomNav.findViewById(itemId);

            float scaleFactor = 1.2f;

            if (AppPreferences.getTextFontDimension(this) == 1) {
                scaleFactor = 1.0f;
            }

            if (itemView != null) {
                TextView smallLabel = itemView.findViewById(ResourceIds.navigation_bar_item_small_label_view);
                if (smallLabel != null) {
                    smallLabel.setTextSize(AppUtils.pxToDp(getResources().getDimensionPixelSize(DimenIds.bottom_item_size)) * scaleFactor);
                }
                TextView largeLabel = itemView.findViewById(ResourceIds.navigation_bar_item_large_label_view);
                if (largeLabel != null) {
                    largeLabel.setTextSize(AppUtils.pxToDp(getResources().getDimensionPixelSize(DimenIds.bottom_item_size_active)) * scaleFactor);
                }
            }
        }
    }

    /**
     * updateDownloaded is cleared before the dialog is shown, so a second call from the other
     * update path finds it false and shows nothing. The dialog's close listener triggers
     * completeInstall.
     */
    public boolean showUpdateReadyDialog() {
        if (updateDownloaded && !updateDialogShown) {
            updateDownloaded = false;

            MessageDialog dialog = new MessageDialog();
            dialog.setCloseListener(new MessageDialog.CloseListener() {
                @Override
                public void onClose() {
                    completeInstall();
                }
            });

            dialog.showCustomMessage(
                    this,
                    getString(StringIds.Update_Dialog_Title_Text),
                    getString(StringIds.Update_Dialog_Instructions_Text),
                    getString(StringIds.Update_Dialog_Btn_Text));

            return true;
        }
        return false;
    }

    /**
     * Remote config picks the offer, and any value not matched below does nothing. Each branch
     * registers its callback on the shared BillingManager before starting the query, so the
     * callback is in place when results arrive; the weak reference keeps the pending query from
     * holding on to the activity.
     */
    public void showSubscriptionOffer() {
        BillingManager billingManager = BillingManager.getInstance(this);
        WeakReference<Activity> activityRef = new WeakReference<>(this);

        String npsOffer = new RemoteConfigReader().getNpsOffer(this);
        switch (npsOffer) {
            case "year_30off":
            case "year_50off": {
                billingManager.setSubscriptionCallback(new BillingManager.SubscriptionListener() {
                    @Override
                    public void onLoaded(ArrayList<Slot> slots) {
                        if (activityRef.get() == null || slots == null || slots.isEmpty()) return;

                        Slot firstSlot = slots.get(0);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                ArrayList<ProductPurchase.OfferDetail> list = new ArrayList<>();
                                list.add(firstSlot.getState().getYearly());
                                list.add(npsOffer.equals("year_30off") ? firstSlot.getState().getYearly10Off() : firstSlot.getState().getYearly50Off());

                                // The dialog appears only when the first price is below 1.1 times
                                // the second. Example: 10,000,000 micros against 9,500,000 gives
                                // 10,450,000, so it shows; against 5,000,000 the limit is
                                // 5,500,000, so it does not.
                                if (list.get(0).getPriceAmountMicros() < list.get(1).getPriceAmountMicros() * 1.1f) {
                                    AnimatedResultDialog animatedResultDialog = new AnimatedResultDialog(activityRef.get());
                                    animatedResultDialog.setResultType(1);
                                    animatedResultDialog.setDetailList(list);
                                    animatedResultDialog.show(false);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(String detail) {
                    }
                });

                // Both subscription branches query this same id and take both plans from the first
                // slot's state.
                billingManager.querySubscriptionById("com.fel.all.subscription");
                break;
            }
            case "6month_50off": {
                billingManager.setSubscriptionCallback(new BillingManager.SubscriptionListener() {
                    @Override
                    public void onLoaded(ArrayList<Slot> slots) {
                        if (activityRef.get() == null || slots == null || slots.isEmpty()) return;

                        Slot firstSlot = slots.get(0);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                ArrayList<ProductPurchase.OfferDetail> list = new ArrayList<>();
                                list.add(firstSlot.getState().getSemiAnnual());
                                list.add(firstSlot.getState().getSemiAnnual50Off());

                                if (list.get(0).getPriceAmountMicros() < list.get(1).getPriceAmountMicros() * 1.1f) {
                                    AnimatedResultDialog animatedResultDialog = new AnimatedResultDialog(activityRef.get());
                                    animatedResultDialog.setResultType(1);
                                    animatedResultDialog.setDetailList(list);
                                    animatedResultDialog.show(false);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(String detail) {
                    }
                });

                billingManager.querySubscriptionById("com.fel.all.subscription");
                break;
            }
            case "lifetime_30off":
            case "lifetime_50off": {
                // Only "lifetime_30off" maps to the 30off product; the other value in this branch
                // maps to 50off.
                String productId = npsOffer.equals("lifetime_30off") ? "com.fel.premium.lifetime.30off" : "com.fel.premium.lifetime.50off";
                billingManager.setInAppListener(new BillingManager.InAppListener() {
                    @Override
                    public void onLoaded(ArrayList products) {
                        if (products != null && !products.isEmpty()) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // This branch checks isFinishing on the UI thread instead of
                                    // testing the weak reference in onLoaded.
                                    if (isFinishing()) return;
                                    AnimatedResultDialog animatedResultDialog = new AnimatedResultDialog(activityRef.get());
                                    animatedResultDialog.setResultType(2);
                                    animatedResultDialog.setProductList(products);
                                    animatedResultDialog.show(false);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(String detail) {
                    }
                });

                // The regular lifetime id is queried together with the discounted one, so the
                // loaded list can hold both products.
                List<String> ids = new ArrayList<>();
                ids.add("com.fel.premium.lifetime");
                ids.add(productId);
                billingManager.queryInApp(ids);
                break;
            }
            default:
                break;
        }
    }

    public void markRestartRequested() {
        restartRequested = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Runs the same steps for words (category 2) and phrases (category 3). For each level of the
     * default lesson whose progress status is 2, it takes the database paths for activeId and
     * languageId, calls resetSmallDatabase on both names and checks that both files exist. A
     * missing file starts a download whose callback refreshes group relations, sets the dash tab
     * preference and posts a DashEvent.
     */
    public void prepareWordDatabases() {
        int activeId = AppUtils.getOrCreateStoredValue(this);
        int languageId = AppUtils.getLanguageId(this);
        boolean isSubscriptionActive = SubscriptionManager.getInstance(this).isCurrentStatusActive(activeId);

        // Each flag reflects the last level with status 2 that was checked. With no such level, or
        // no default lesson, it stays false and the final downloads are skipped.
        boolean wordsReady = false;
        boolean phrasesReady = false;

        LessonInfo wordLesson = AppUtils.getDefaultCategory(this, 2, activeId);
        if (wordLesson != null) {
            int lessonId = wordLesson.getLessonId();
            GameProgress gameProgress = new GameProgress(this);
            for (LessonInfo.LevelItem level : wordLesson.getLevels()) {
                int lockType = gameProgress.getProgressStatus(activeId, 2, lessonId, level.getLevelNumber(), isSubscriptionActive);
                if (lockType == 2) {
                    String gamePath = getDatabasePath("Words_" + activeId + ".db").toString();
                    AppUtils.resetSmallDatabase(this, "Words_" + activeId + ".db", false);
                    String languagePath = getDatabasePath("Words_" + languageId + ".db").toString();
                    AppUtils.resetSmallDatabase(this, "Words_" + languageId + ".db", false);
                    if (new File(gamePath).exists() && new File(languagePath).exists()) {
                        wordsReady = true;
                    } else {
                        WeakReference<Activity> activityRef = new WeakReference<>(this);
                        ResourceDownloader.getInstance(this, false).downloadDatabase(2, new ResourceDownloader.CompletionCallback() {
                            @Override
                            public void onComplete() {
                                Activity activity = activityRef.get();
                                // The weak reference and the isFinishing check keep the callback
                                // from working on an activity that is gone or closing.
                                if (activity != null && !((BaseLearnActivity) activity).isFinishing()) {
                                    AppUtils.refreshGroupRelations(activity, true);
                                    AppPreferences.setDashTabAppOff(activity, 2); // a loaded dashboard loads again with the data
                                    org.greenrobot.eventbus.EventBus.getDefault().post(new DashEvent(2, 101));
                                }
                            }
                        });
                        wordsReady = false;
                    }
                }
            }
        }

        LessonInfo phraseLesson = AppUtils.getDefaultCategory(this, 3, activeId);
        if (phraseLesson != null) {
            int lessonId = phraseLesson.getLessonId();
            GameProgress gameProgress = new GameProgress(this);
            for (LessonInfo.LevelItem level : phraseLesson.getLevels()) {
                int lockType = gameProgress.getProgressStatus(activeId, 3, lessonId, level.getLevelNumber(), isSubscriptionActive);
                if (lockType == 2) {
                    String gamePath = getDatabasePath("Phrases_" + activeId + ".db").toString();
                    AppUtils.resetSmallDatabase(this, "Phrases_" + activeId + ".db", false);
                    String languagePath = getDatabasePath("Phrases_" + languageId + ".db").toString();
                    AppUtils.resetSmallDatabase(this, "Phrases_" + languageId + ".db", false);
                    if (new File(gamePath).exists() && new File(languagePath).exists()) {
                        phrasesReady = true;
                    } else {
                        WeakReference<Activity> activityRef = new WeakReference<>(this);
                        ResourceDownloader.getInstance(this, false).downloadDatabase(3, new ResourceDownloader.CompletionCallback() {
                            @Override
                            public void onComplete() {
                                Activity activity = activityRef.get();
                                if (activity != null && !((BaseLearnActivity) activity).isFinishing()) {
                                    AppUtils.refreshGroupRelations(activity, true);
                                    AppPreferences.setDashTabAppOff(activity, 3);
                                    org.greenrobot.eventbus.EventBus.getDefault().post(new DashEvent(3, 101));
                                }
                            }
                        });
                        phrasesReady = false;
                    }
                }
            }
        }

        // Language 16 is always fetched. languageId and activeId are fetched only when they differ
        // from 16, so 16 is not requested twice; when languageId equals activeId, that value is
        // still requested once for each.
        if (wordsReady && phrasesReady) {
            ResourceDownloader.getInstance(this, isSubscriptionActive).downloadDbsForLanguage(16);
            if (languageId != 16)
                ResourceDownloader.getInstance(this, isSubscriptionActive).downloadDbsForLanguage(languageId);

            if (activeId != 16)
                ResourceDownloader.getInstance(this, isSubscriptionActive).downloadDbsForLanguage(activeId);
        }
    }

    /**
     * Creates the manager on first use, then starts the update flow only when updateAvailability
     * is 2 and update type 0 is allowed. Exceptions thrown while setting this up are dropped, and
     * a failed info task has no listener.
     */
    public void checkForAppUpdate() {
        try {
            if (appUpdateManager == null) {
                appUpdateManager = com.google.android.play.core.appupdate.AppUpdateManagerFactory.create(this);
            }

            appUpdateManager.getAppUpdateInfo()
                    .addOnSuccessListener(new OnSuccessListener<com.google.android.play.core.appupdate.AppUpdateInfo>() {
                        @Override
                        public void onSuccess(com.google.android.play.core.appupdate.AppUpdateInfo appUpdateInfo) {
                            if (appUpdateInfo.updateAvailability() == 2) {
                                if (appUpdateInfo.isUpdateTypeAllowed(0)) {
                                    startUpdateFlow(appUpdateInfo);
                                }
                            }
                        }
                    });
        } catch (Exception ignored) {
        }
    }
}
