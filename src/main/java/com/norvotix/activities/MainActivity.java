package com.norvotix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.norvotix.dutch.R;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import app.challenge.ChallengeDialog;
import app.course.CourseContentManager;
import app.handsfree.HandsFreeMainFragment;
import app.lesson2.LessonFragment;
import app.media.CloudSession;
import app.res2.ResourceIds;
import app.review.ReviewFragment;
import app.search.SearchTabFragment;
import app.settings.MoreFragment;
import app.ui.base.BaseLearnActivity;
import app.ui.levelpicker.LevelsMainFragment;
import dialogs.HtmlPageDialog;
import dialogs.MenuDialog;
import dialogs.PromoCodeDialog;
import dialogs.PromptManager;
import endgame.InAppNotifications;
import endgame.NotificationsFragment;
import events.GameEvent;
import events.ListEvent;
import app.model.Sequence;
import model.FavoriteItem;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import store.StorePagerFragment;
import ui.profile.WelcomeFragment;

/**
 * The main screen: the tab host with the bottom navigation, with the five tabs
 * BaseLearnActivity.updateCounterViews names. Each tab shows its screen in R.id.fragment_container
 * (Learn: app.dashboard.DashboardFragment, You: app.review.list.DashboardFragment, Translate: the
 * word and phrase search, app.search.SearchTabFragment, FunTube: the hands-free sessions,
 * app.handsfree.HandsFreeMainFragment, More: app.settings.MoreFragment). Screens opened on top of
 * a tab are added to the same container; the store opens over the tab (showPurchaseScreen).
 */
public class MainActivity extends BaseLearnActivity {

    /**
     * The selected bottom item. The screens read it under three names; all hold the same id.
     */
    public int selectedNavId, selectedTabId, selectedMenuId;

    public BottomNavigationView bottomNavigation;
    public View bottomBarContainer;
    public Fragment tabFragment;
    /**
     * Set while a screen that must be closed first is open (lockNavigation); taps on the bottom
     * items are then ignored until refreshStore.
     */
    public boolean navigationLocked = false;
    /** Owner of the automatic prompts; each is tried when the screen comes back (runPrompts). */
    public PromptManager promptManager = new PromptManager();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        watchScreens();

        bottomBarContainer = findViewById(R.id.bottomBarContainer);
        bottomNavigation = findViewById(R.id.bottomNavigation);
        // the bar marks the tab selectTab shows below, not the one it had before a recreate (sign-in, language)
        bottomNavigation.setSaveEnabled(false);
        Menu menu = bottomNavigation.getMenu();
        menu.add(Menu.NONE, R.id.nav_home, 0, R.string.nav_learn_title);
        menu.add(Menu.NONE, R.id.menu_you, 1, R.string.nav_you_title);
        menu.add(Menu.NONE, R.id.navTranslate, 2, R.string.nav_translate_title);
        menu.add(Menu.NONE, R.id.navFunTube, 3, R.string.nav_funtube_title);
        menu.add(Menu.NONE, R.id.nav_settings, 4, R.string.nav_more_title);
        scaleNavigationLabels(bottomNavigation);

        bottomNavigation.setOnNavigationItemSelectedListener(item -> {
            if (navigationLocked) return false;
            selectTab(item.getItemId());
            return true;
        });
        // The Learn item carries the notifications' count; tapping it again opens their list.
        bottomNavigation.setOnNavigationItemReselectedListener(item -> {
            if (item.getItemId() == R.id.nav_home && !navigationLocked) openNotifications();
        });

        AppPreferences.incrementAppSessionCount(this);
        // the first open is kept once; the rate prompt (PromptManager.showRateDialog) counts from it
        AppPreferences.setFirstOpenAppTimestamp(this, AppUtils.getCurrentTime());
        selectTab(R.id.nav_home);
        // the tab replaces the screens a recreate restored before they show (and hide the bar)
        getSupportFragmentManager().executePendingTransactions();
        // the items' placeholder icon (the app has no art for them), tinted selected or not
        for (int i = 0; i < menu.size(); i++) menu.getItem(i).setIcon(R.drawable.nav_item_icon);
        prepareWordDatabases();
        // the course alphabet (database and sounds) for the alphabet page, unless already here
        com.norvotix.utils.ResourceDownloader.getInstance(this, false).downloadAlphabetResources(false);
        checkForAppUpdate();
        // remote config for this session; its getters read the cached sections
        new app.media.RemoteConfigReader().refreshConfig(this);
        // the store's catalogue and this device's purchases, as after every start
        com.norvotix.utils.BillingManager.getInstance(getApplicationContext()).refreshAfterStart(0);
        // the country code the offers check (RemoteConfigReader.isCountrySupported), once
        AppUtils.requestCountry(this);
        // network time for AppUtils.getCurrentTime (the device clock until it answers)
        new app.media.NtpSyncTask().execute();
        // the reminders' texts for this language (fetched when newer), then every reminder from them
        // (the streak reminder at the chosen time); the daily reminder, which AlarmReceiver sets again
        app.notify.NotificationScheduler reminders = new app.notify.NotificationScheduler();
        reminders.loadPushNotifications(this);
        reminders.scheduleDailyReminder(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        checkDownloadedUpdate();
        pendingSyncCheck = AppPreferences.isNeedShowGoogleInAppReview(this);
        if (!showUpdateReadyDialog() && !handlePendingSync() && !showNpsIfDue()) {
            runPrompts();
        }
        refreshNotificationBadge();
    }

    /**
     * The count badge on the Learn item: the number of in-app notifications (getNotificationCount).
     */
    public void refreshNotificationBadge() {
        int count = getNotificationCount();
        if (count > 0) bottomNavigation.getOrCreateBadge(R.id.nav_home).setNumber(count);
        else bottomNavigation.removeBadge(R.id.nav_home);
    }

    /** The badge and, where the tab shows them, the toolbar counters (updateCounterViews). */
    public void refreshCounters() {
        refreshNotificationBadge();
        if (findViewById(ResourceIds.txtCommonPoints) != null) updateCounterViews();
    }

    /**
     * The in-app notifications' list over the tab, in the container and under the tag its close
     * (NotificationsFragment.removeNotificationFragment) looks for; the bottom menu comes back with
     * the GameEvent(7) the close posts.
     */
    public void openNotifications() {
        setMenuVisible(false);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragmentContainer, new NotificationsFragment(), "dashboard_notification_fragment")
                .commitAllowingStateLoss();
    }

    /**
     * The More hub's rows that open a dialog: GameEvent(1) activate a code (PromoCodeDialog), 4
     * feedback (the support menu, MenuDialog), 5 information (the HTML page, HtmlPageDialog).
     * GameEvent(1) with a value opens the settings screen whose page id it is, as a Sequence does
     * (the channel prompt, notification 3, posts 40: the notification settings). 6 is posted as a
     * screen opens over the tab and 7 as it closes: the bottom menu hides and comes back.
     * GameEvent(25) is posted when an in-app notification is saved: the badge is counted again.
     * GameEvent(3), a locked card's unlock button, opens the store; 10 and 11, the Learn cards'
     * "more" button, open the level picker on its words or phrases page. 34, the challenge entry
     * of the review list and the stats card when the challenge can start, opens it (openChallenge).
     * 8 (the native language or the account changed: ProgressSync, log-in and log-out), 9 (another
     * course: ProgressSync, log-in and log-out, a shared list of another course) and 39 (bees,
     * flowers or hints came from the cloud) count what the host shows for the course again: the
     * notifications' badge and the toolbar counters (refreshCounters); the tabs reload their own
     * data on the dashboard events the same posters send (building the tab again would start a
     * cloud sync, which posts 8 and 9 again). 12, the lock badge of the course header and the
     * course notifications, opens the store's course page. 13 opens a review: its value 14 (a shared list imported, the favourites' end
     * screen) the favourites' lists, any other value the review setup of that kind (openReview).
     * 18 (a feature for signed-in users: the shared-list import of a guest, the referral offer, the
     * new-user offer, the sign-in notification) opens the sign-in; 19 (the invite buttons, the
     * share-and-earn offer and notification) shares the user's invite, and asks a guest to sign in
     * first. 23 (a store purchase, a new all-courses status) builds the tab again with the
     * subscription (onPremiumActivated).
     */
    @Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    public void onGameEvent(GameEvent event) {
        switch (event.getType()) {
            case 1:
                if (event.getValue() != 0) onSequence(new Sequence(0L, event.getValue(), 1));
                else new PromoCodeDialog(this).showDialog();
                return;
            case 4: new MenuDialog(this, null).show(true); return;
            case 5: new HtmlPageDialog(this).showPage(); return;
            case 6: setMenuVisible(false); return;
            case 7: setMenuVisible(true); return;
            case 25: refreshNotificationBadge(); return;
            case 3: showUnlockScreen(); return;
            case 10: case 11: openLevels(AppUtils.getOrCreateStoredValue(this), event.getType() - 8, true, false); return;
            case 34: openChallenge(); return;
            case 8: case 9: case 39: refreshCounters(); return;
            case 12: showPurchaseScreen(false); return;
            case 13: if (event.getValue() == 14) openFavorites(); else openReview(event.getValue()); return;
            case 18: openSignIn(true); return;
            case 19:
                if (isUserSignedIn()) new CloudSession().shareInvite(this, AppUtils.getUserId(this, getSignedInUser()), false);
                else openSignIn(true);
                return;
            case 23: onPremiumActivated(); return;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * The automatic prompts, tried in turn; each checks its own rule, and the first one open stops
     * the rest.
     */
    public void runPrompts() {
        PromptManager p = promptManager;
        Runnable[] prompts = {
                () -> p.showTutorial(this),
                () -> p.showInfoDialog(this),
                () -> p.showFeedbackOrInfo(this, false),
                () -> p.showReverseTrial(this),
                () -> p.showUpgradePrompt(this, false),
                () -> p.showRateDialog(this, false),
                () -> p.showOfferDialog(this, true),
                () -> p.showConfirmDialog(this),
                () -> p.showShareDialog(this),
                () -> p.showSupportPrompt(this),
                () -> p.showSurveyPrompt(this),
                () -> p.showInterstitial(this, true),
                () -> p.showAdShakeOffer(this),
        };
        for (Runnable prompt : prompts) {
            if (p.hasActivePrompt()) return;
            prompt.run();
        }
    }

    /**
     * A settings row was tapped (time = the page it was on, index = the row id); the screen whose
     * page id is that row id opens on top of the tab. Step 2 (a changed app language) restarts.
     */
    @Subscribe
    public void onSequence(Sequence sequence) {
        if (sequence.step == 2) {
            recreate();
            return;
        }
        Fragment fragment;
        switch (sequence.index) {
            case 4: fragment = new app.settings.SettingsFragment(); break;
            case 7: fragment = new app.settings.AboutFragment(); break;
            case 8: fragment = new app.settings.LanguageSelectFragment(); break;
            case 9: fragment = new app.settings.StreakGoalFragment(); break;
            case 15: fragment = new app.settings.ChoiceFragment(); break;
            case 18: fragment = new app.settings.CourseSettingsFragment(); break;
            case 21: fragment = new app.settings.DeleteAccountFragment(); break;
            case 24: fragment = new app.settings.RewardsFragment(); break;
            case 27: fragment = new app.settings.AppearanceFragment(); break;
            case 31: fragment = new app.settings.VoiceSpeedFragment(); break;
            case 32: fragment = new app.settings.SeekBarFragment(); break;
            case 34: fragment = new app.settings.VideoListFragment(); break;
            case 36: fragment = new app.settings.ProgressFragment(); break;
            case 37: fragment = new app.settings.AppearanceFragment2(); break;
            case 40: fragment = new app.settings.NotificationSettingsFragment(); break;
            case 48: fragment = new app.settings.LessonSelectFragment(); break;
            case 55: fragment = new app.settings.HostFragment(); break;
            case 16: // the account: sign-in, or the You tab's profile once signed in
                if (isUserSignedIn()) selectTab(R.id.menu_you); else openSignIn(true);
                return;
            default:
                return;
        }
        openScreen(fragment, "settings_" + sequence.index);
    }

    @Override
    public void onPause() {
        super.onPause();
        lastOnPauseTime = AppUtils.getCurrentTime();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 987 is the NPS survey started by showNpsIfDue; its result is the score given (NpsFragment),
        // and the offer follows a score that reaches the survey's offer score. A game closed for a
        // hint with none left opens the store's hint page.
        if (requestCode == 987 && resultCode >= new app.media.RemoteConfigReader().getNpsOfferScore(this)) {
            showSubscriptionOffer();
        } else if (requestCode != 987 && resultCode == com.norvotix.activities.baseGames.wpActivity.RESULT_HINT_SHOP) {
            showPurchaseScreen(true);
        }
    }

    /**
     * Shows the screen of the bottom item id in the container, in place of the previous tab and
     * anything opened on top of it.
     */
    public void selectTab(int id) {
        Fragment fragment;
        if (id == R.id.menu_you) {
            fragment = new app.review.list.DashboardFragment();
        } else if (id == R.id.navTranslate) {
            fragment = new SearchTabFragment();
        } else if (id == R.id.navFunTube) {
            fragment = new HandsFreeMainFragment(2);
        } else if (id == R.id.nav_settings) {
            fragment = new MoreFragment();
        } else {
            id = R.id.nav_home;
            fragment = new app.dashboard.DashboardFragment();
        }
        selectedNavId = selectedTabId = selectedMenuId = currentTabId = id;
        updateCounterViews();
        tabFragment = fragment;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment, "main_tab_fragment")
                .commitAllowingStateLoss();
        refreshBottomMenu();
        setMenuVisible(true);
    }

    /** Adds a screen on top of the current tab. */
    public void openScreen(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, fragment, tag)
                .commitAllowingStateLoss();
    }

    /** Back closes the screen on top of the tab; it is on while one is open. */
    private final OnBackPressedCallback closeTopScreen = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            Fragment top = topScreen();
            if (top != null) getSupportFragmentManager().beginTransaction().remove(top).commitNowAllowingStateLoss();
            applyPendingNavigation();
        }
    };

    /** The last screen added over the tab (in one of the four screen containers), or null. */
    public Fragment topScreen() {
        java.util.List<Fragment> added = getSupportFragmentManager().getFragments();
        for (int i = added.size() - 1; i >= 0; i--) {
            if (isScreen(added.get(i)) && added.get(i).getView() != null) return added.get(i);
        }
        return null;
    }

    private boolean isScreen(Fragment f) {
        int c = f.getId();
        return f != tabFragment && (c == R.id.fragment_container || c == R.id.fragmentContainer || c == R.id.reports_container || c == R.id.frame_container);
    }

    /** A screen over the tab covers it (the theme's background where it has none) and takes its touches. */
    private void watchScreens() {
        getOnBackPressedDispatcher().addCallback(this, closeTopScreen);
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                if (!isScreen(f)) return;
                v.setClickable(true);
                if (v.getBackground() == null) {
                    TypedValue background = new TypedValue();
                    getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
                    v.setBackgroundColor(background.data);
                }
                closeTopScreen.setEnabled(true);
            }

            @Override
            public void onFragmentViewDestroyed(FragmentManager fm, Fragment f) {
                closeTopScreen.setEnabled(topScreen() != null);
            }
        }, false);
    }

    public void setMenuVisible(boolean visible) {
        bottomBarContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void showBottomMenu() {
        setMenuVisible(true);
    }

    /** Marks the selected tab in the bottom navigation again. */
    public void refreshBottomMenu() {
        if (bottomNavigation.getMenu().findItem(selectedNavId) != null) {
            bottomNavigation.getMenu().findItem(selectedNavId).setChecked(true);
        }
    }

    public void lockNavigation() {
        navigationLocked = true;
    }

    /**
     * Run once a screen was added on top of the tab: the bottom menu is shown only while the tab's
     * own screen is the one in front.
     */
    public void applyPendingNavigation() {
        boolean overlay = false;
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != tabFragment && fragment.getId() == R.id.fragment_container) {
                overlay = true;
                break;
            }
        }
        setMenuVisible(!overlay);
    }

    public void updatePendingItems() {
        refreshBottomMenu();
    }

    /** Opens the sign-in choices (ui.profile.WelcomeFragment) on top of the tab. */
    public void openSignIn(boolean hideMenu) {
        openScreen(new WelcomeFragment(), "performance_register_fragment_tag");
        if (hideMenu) setMenuVisible(false);
    }

    public void onAuthScreensClosed() {
        setMenuVisible(true);
    }

    /** Opens the level picker for a course; its page is 2 for words and 3 for phrases. */
    public void openLevels(int courseId, int page, boolean openBottomMenu, boolean showCourses) {
        openScreen(LevelsMainFragment.newInstance(courseId, page, openBottomMenu, showCourses), "courses_all_list_fragment");
        if (openBottomMenu) setMenuVisible(false);
    }

    /** The course list lives in the Learn tab. */
    public void showCoursesMenu() {
        selectTab(R.id.nav_home);
    }

    public void openLearning() {
        selectTab(R.id.nav_home);
    }

    public void openChallenge() {
        new ChallengeDialog().showDialog(getSupportFragmentManager());
    }

    /**
     * The favourites: the course's own list (created as the first sync creates it when there is
     * none yet) at its root folder, id 1 and category 1, at depth 1, built as
     * BaseFavoritesFragment's group picker builds it; deeper lists find it by its depth tag.
     */
    public void openFavorites() {
        CourseContentManager store = new CourseContentManager(this, AppUtils.getOrCreateStoredValue(this));
        if (AppUtils.getFavoriteId(this, null) == null) store.createFavoriteFolder(1);
        FavoriteItem root = new FavoriteItem();
        root.setCategory(1);
        root.setId(1);
        root.setTable(AppUtils.getFavoriteId(this, null));
        root.setChildren(store.loadChildren(root.getTable(), 1));
        Bundle extras = new Bundle();
        extras.putSerializable("favoriteMainData", root);
        extras.putInt("currentFragment", 1);
        LessonFragment lists = LessonFragment.newInstance();
        lists.setArguments(extras);
        setMenuVisible(false);
        openScreen(lists, "fav_fragment_1");
    }

    /**
     * The review setup (app.review.ReviewFragment) of the kind a GameEvent(13) names: the codes
     * NotificationsFragment.toEventCode gives the review notifications of InAppNotifications, in
     * the order of ReviewLoadTask's list types. 1 and 2 are the alphabet's subtopics and topics; 3
     * to 12 pair words (odd) and phrases (even) for the types 3 to 7; 13 is the words' type 8.
     */
    public void openReview(int code) {
        Bundle args = new Bundle();
        args.putInt("AppID", code <= 2 ? 1 : code == 13 || code % 2 == 1 ? 2 : 3);
        args.putInt("subtopicID", code <= 2 ? code : code == 13 ? 8 : (code + 3) / 2);
        ReviewFragment review = new ReviewFragment();
        review.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragmentContainer, review, "review_fragment")
                .commitAllowingStateLoss();
    }

    /** The feedback the app offers: the More hub's help-feedback menu (report a bug, website). */
    public void openFeedback(boolean showAnimation) {
        new MenuDialog(this, null).show(showAnimation);
    }

    /** Opens the store on top of the current tab; secondPage opens its second page. */
    public void showPurchaseScreen(boolean secondPage) {
        StorePagerFragment fragment = new StorePagerFragment();
        Bundle args = new Bundle();
        args.putInt("openFrom", 2);
        args.putInt("action", secondPage ? 2 : 1);
        fragment.setArguments(args);
        openScreen(fragment, null);
    }

    /** A locked level: the store is offered to unlock it. */
    public void showUnlockScreen() {
        showPurchaseScreen(false);
    }

    public void prepareForOffer() {
        setMenuVisible(false);
    }

    public void onPaywallClosed() {
        setMenuVisible(true);
    }

    public void onPremiumActivated() {
        refreshStatus();
    }

    /** Builds the selected tab again, so it reads the current course and subscription state. */
    public void refreshStatus() {
        selectTab(selectedNavId);
    }

    public void refreshStore() {
        navigationLocked = false;
    }

    public void refreshCourseList() {
        org.greenrobot.eventbus.EventBus.getDefault().post(new ListEvent(1));
    }

    public void onCourseChanging() {
        refreshBottomMenu();
    }

    public void onCourseChanged() {
        prepareWordDatabases();
        refreshStatus();
    }

    public void onCourseListBound() {
        refreshBottomMenu();
    }

    public void onCourseSettingsOpened() {
        refreshBottomMenu();
    }

    public void onCourseSyncFinished() {
        refreshStatus();
    }

    /**
     * The settings download calls this from its own thread: the in-app notifications are checked
     * there, as the download does for its other hosts, and the tab is built on the main thread.
     */
    public void onSettingsSynced() {
        new InAppNotifications().checkAll(this);
        runOnUiThread(this::refreshStatus);
    }

    public void onLevelsConfigurationChanged() {
        refreshBottomMenu();
    }

    /**
     * Deleting an account needs a fresh sign-in: the user is signed out, and the next sign-in to
     * the same account offers the deletion (the welcome-back prompt).
     */
    public void startAccountDeletion() {
        handleLogoutRequest();
    }

    public void handleDialogAction(boolean confirmed) {
        if (confirmed) applyPendingNavigation();
    }
}
