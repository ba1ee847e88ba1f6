/*
 * Robolectric layout tests on a fixed 411x820 dp screen with native graphics, so views get real
 * sizes and the screens can be pictured. Before each test newProcess resets the app. Each test
 * then calls start, which launches MainActivity for a returning Dutch learner and keeps its
 * controller. closeApp pauses and stops that controller, so every test has to call start. The
 * tests reach each screen by tapping and wait with waitFor or looper idling. They then assert what
 * shownWithText checks, namely text on a view that is shown and measured, together with geometry
 * such as overlap, gaps and alignment.
 */
package app.settings;

import static app.settings.PromptsAndSettingsTest.idle;
import static app.settings.PromptsAndSettingsTest.picture;
import static app.settings.PromptsAndSettingsTest.waitFor;
import static dialogs.DialogsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.RoutesTest;
import com.norvotix.activities.baseGames.GamesTest;
import com.norvotix.activities.baseGames.RulesActivity;
import com.norvotix.dutch.R;
import com.norvotix.utils.BillingManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

import app.billing.GameProgress;
import app.dashboard2.DashboardFragment;
import app.report.ReportAllFragment;
import app.res2.ResourceIds;
import app.res2.StringIds;
import app.search.SearchTabFragment;
import dialogs.DialogsTest;
import localserver.LocalServer;
import rules.RulesVocabularyFragment;
import store.HintShopFragment;
import store.StoreCoursesFragment;

/**
 * Screens from the app's start: the theme screen's labels, the rules lesson's next
 * arrow, a Translate result's report (its meaning, its translation's loading dots) and its confirmation, the rate prompt's "not now" dialog, the
 * hint shop's buy button beside the course bar, and a locked option's switch after its refusal.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp")
public class ScreenLayoutsTest {
    /**
     * Shared by every test in the class; its port becomes part of the app.server.base system
     * property.
     */
    private static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new LocalServer();
        server.start(0);
        System.setProperty("app.server.base", "http://127.0.0.1:" + server.getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Holds the controller of the last start call; closeApp stops it, so start must have run in
     * every test.
     */
    private static org.robolectric.android.controller.ActivityController<MainActivity> mainScreen;

    /** Each test is a new app process on a clean install: the singletons of the last one go. */
    @Before
    public void newProcess() {
        GamesTest.newProcess();
    }

    /** The main screen stops (its event subscription goes) and the app's background work ends in its own test. */
    @After
    public void closeApp() throws InterruptedException {
        mainScreen.pause().stop();
        app.progress.ProgressJobsTest.closeApp();
    }

    /** A returning learner of the Dutch course starts the app from its launcher intent; the main screen comes up (on More unless learn). */
    static MainActivity start(boolean learn) throws InterruptedException {
        // Progress for course 15 is written before the activity is built, so the app starts as a
        // returning learner.
        new GameProgress(RuntimeEnvironment.getApplication()).setState(15, 2, 0, 1, 2);
        // The launch intent comes from PromptsAndSettingsTest.launch(), so start-up follows the
        // launcher path.
        mainScreen = Robolectric.buildActivity(MainActivity.class, PromptsAndSettingsTest.launch()).create();
        // The tab is chosen after create and before start, so a false learn argument brings the
        // activity up on More.
        if (!learn) mainScreen.get().selectTab(R.id.nav_settings);
        MainActivity main = mainScreen.start().postCreate(null).resume().visible().get();
        idle();
        return main;
    }

    /**
     * Passes only if the view is shown, has been laid out with a height above zero and holds
     * exactly the expected text. The view is cast to TextView, so any TextView subclass such as a
     * CheckBox works, and the expected text doubles as the failure message.
     */
    static void shownWithText(View v, String text) {
        assertTrue(text, v.isShown() && v.getHeight() > 0 && text.contentEquals(((TextView) v).getText()));
    }

    @Test
    public void theThemeScreenLabelsItsModes() throws Exception {
        MainActivity main = start(false);
        Fragment more = main.getSupportFragmentManager().findFragmentByTag("main_tab_fragment");
        // Row 27 of rvList3 opens an appearance screen, and row 37 of its appearance_list opens
        // the theme screen.
        SettingsJobsTest.tapRow(more, ResourceIds.rvList3, 27);
        SettingsJobsTest.tapRow(SettingsJobsTest.screen(main, 27), ResourceIds.appearance_list, 37);
        View theme = SettingsJobsTest.screen(main, 37).getView();
        RoutesTest.picture(main, "theme_screen");
        shownWithText(theme.findViewById(ResourceIds.appearanceTitle), main.getString(R.string.appearance_title));
        shownWithText(theme.findViewById(ResourceIds.lightModeText), main.getString(R.string.light_mode));
        shownWithText(theme.findViewById(ResourceIds.autoModeText), main.getString(R.string.auto_mode));
        shownWithText(theme.findViewById(ResourceIds.darkModeCheckBox), main.getString(R.string.use_dark_mode));
    }

    @Test
    public void theRulesLessonsNextArrowTurnsThePage() throws Exception {
        MainActivity main = start(true);
        // The alphabet database for course 15 is awaited until its file grows past 4096 bytes,
        // before the first tab is opened.
        waitFor(() -> main.getDatabasePath("FEL_Alphabet_Android_15.db").length() > 4096);
        main.findViewById(R.id.mLayoutFirstTab).performClick();
        DashboardFragment[] abc = new DashboardFragment[1];
        // Looks for the dashboard fragment with appId 1 and waits until its list holds two
        // children; child 1 is the rules topic.
        waitFor(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments())
                if (f instanceof DashboardFragment && ((DashboardFragment) f).appId == 1) abc[0] = (DashboardFragment) f;
            return abc[0] != null && abc[0].listContainer.getChildCount() == 2;
        });
        // the rules topic, its lesson of letter B
        View topic = abc[0].listContainer.getChildAt(1);
        tap(topic.findViewById(ResourceIds.card));
        ViewGroup entries = topic.findViewById(ResourceIds.entriesContainer);
        // Tapping the topic fills entriesContainer; the wait ends once there is one child per card
        // of topics.get(1).
        waitFor(() -> entries.getChildCount() == abc[0].topics.get(1).getCards().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the topic opens
        tap(entries.getChildAt(2).findViewById(ResourceIds.card));
        // Robolectric only records the started intent, so the rules activity is built and set up
        // from that intent by hand.
        RulesActivity host = Robolectric.buildActivity(RulesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RulesVocabularyFragment lesson = (RulesVocabularyFragment) host.getCurrentFragment();
        waitFor(() -> lesson.learningList.size() > 1);
        // the tutorial's bar slides in; its skip control leaves the tutorial
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View skip = DialogsTest.find(host.getWindow().getDecorView(), host.getString(StringIds.skipTutorial));
        RoutesTest.picture(host, "rules_tutorial");
        // The back button is looked up inside the parent of the skip text, the tutorial bar that
        // the skip text sits in.
        tap(((View) skip.getParent()).findViewById(ResourceIds.backButton));
        RoutesTest.picture(host, "rules_lesson");
        tap(host.findViewById(R.id.rules_right_arrow_layout));
        // The right arrow moves the lesson from position 0 to position 1.
        waitFor(() -> lesson.currentPosition == 1);
    }

    @Test
    public void aTranslateResultsReportShowsItsRowsFormAndConfirmation() throws Exception {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("reporter@example.com", "secret1");
        // a Dutch speaker: the meaning is English, which the report offers to translate to all but English speakers
        com.norvotix.utils.AppPreferences.setNativeLanguageCode(RuntimeEnvironment.getApplication(), 15);
        MainActivity main = start(false);
        // Connectivity is faked both through NetworkInfo and through the active network's
        // capabilities, so the report's online checks see Wi-Fi.
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        // The words database must be filled before the Translate tab can list and filter words.
        waitFor(() -> main.getDatabasePath("Words_15.db").length() > 4096);
        tap(main.bottomNavigation.findViewById(R.id.navTranslate));
        SearchTabFragment search = (SearchTabFragment) main.tabFragment;
        waitFor(() -> search.words.adapter.getItemCount() > 1);
        // Typing "huis" narrows the list to a single row, and the wait also needs that row to be
        // bound as a child view.
        search.field.setText("huis");
        waitFor(() -> search.words.adapter.getItemCount() == 1 && search.words.recyclerView.getChildCount() == 1);
        tap(search.words.recyclerView.getChildAt(0).findViewById(R.id.itemContainer));
        // Tapping the row expands it, and the report container can only be tapped once it has a
        // height.
        waitFor(() -> search.words.recyclerView.getChildAt(0).findViewById(R.id.reportContainer).getHeight() > 0);
        tap(search.words.recyclerView.getChildAt(0).findViewById(R.id.reportContainer));
        idle();
        RoutesTest.picture(main, "report_screen");
        View report = main.getSupportFragmentManager().findFragmentByTag("rapportFragment").getView();
        shownWithText(report.findViewById(app.res2.R.id.textViewMessage), "a building where people live");
        // its translation: the loading dots cover the hidden button's place while it runs
        ViewGroup box = report.findViewById(app.res2.R.id.relativeMain);
        View send = report.findViewById(app.res2.R.id.buttonSend);
        DialogsTest.touch(send);
        // The loading dots are taken as the last child of relativeMain, which is where the touch
        // on the send button adds them.
        View dots = box.getChildAt(box.getChildCount() - 1);
        // Runs at most ten single main-looper tasks, so the dots are caught while measured and
        // before the translation finishes.
        for (int i = 0; i < 10 && dots.getHeight() == 0; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        RoutesTest.picture(main, "report_translating");
        // The dots must be a Lottie view inside the same box, spanning exactly the send button's
        // left, right and bottom.
        assertTrue(dots instanceof com.airbnb.lottie.LottieAnimationView && dots.getParent() == box && dots.getHeight() > 0
                && dots.getLeft() == send.getLeft() && dots.getRight() == send.getRight() && dots.getBottom() == send.getBottom());
        idle(); // the stand-in has no translation model: the dots go, the button is back, a message says so
        assertTrue(dots.getParent() == null && send.isShown());
        picture(ShadowDialog.getLatestDialog(), "report_untranslated");
        // The dialog's OK is tapped so the report below can take taps again.
        tap(ShadowDialog.getLatestDialog().findViewById(ResourceIds.messageOkLayout));

        // the word's row opens the correction form; its field takes the correction
        assertTrue(report.findViewById(app.res2.R.id.antet).isShown());
        // imageOption on the word's header row opens the correction form as rapportItemFragment.
        tap(report.findViewById(app.res2.R.id.imageOption));
        View form = main.getSupportFragmentManager().findFragmentByTag("rapportItemFragment").getView();
        RecyclerView fields = form.findViewById(app.res2.R.id.suggestionRecycler);
        idle();
        // The first suggestion row's input field receives the correction "huisje"; the 300 ms let
        // the form's layout settle before the picture.
        EditText word = fields.findViewHolderForAdapterPosition(0).itemView.findViewById(ResourceIds.inputField);
        tap(word);
        word.setText("huisje");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        RoutesTest.picture(main, "report_form");
        // The current dialog is kept so the wait can tell the confirmation apart from it: it needs
        // a different dialog that is showing.
        Dialog before = ShadowDialog.getLatestDialog();
        tap(form.findViewById(app.res2.R.id.btnSubmitReport));
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());

        // the confirmation says so; "see my reports" opens them
        Dialog sent = ShadowDialog.getLatestDialog();
        picture(sent, "report_sent");
        shownWithText(DialogsTest.find(sent.getWindow().getDecorView(), main.getString(R.string.report_sent)), main.getString(R.string.report_sent));
        // The confirm button is "see my reports" and opens ReportAllFragment.
        tap(sent.findViewById(ResourceIds.confirmButton));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("ReportAllFragment") instanceof ReportAllFragment);
    }

    @Test
    public void theRatePromptsNotNowOffersToRateLater() throws Exception {
        MainActivity main = start(false);
        // The help row is found by its text on the More screen; cancelLayout in the rate prompt
        // leads to the "not now" dialog.
        tap(DialogsTest.find(main.getWindow().getDecorView(), main.getString(StringIds.help_rate_the_app)));
        tap(ShadowDialog.getLatestDialog().findViewById(ResourceIds.cancelLayout));
        Dialog later = ShadowDialog.getLatestDialog();
        idle();
        picture(later, "rate_later");
        shownWithText(DialogsTest.find(later.getWindow().getDecorView(), main.getString(R.string.do_later)), main.getString(R.string.do_later));
        // The do-later button closes its dialog within a second of looper time.
        tap(later.findViewById(ResourceIds.doLaterButton));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(later.isShowing());
    }

    @Test
    public void theHintShopsBuyButtonTakesItsTapWhileACoursePlanIsChosen() throws Exception {
        MainActivity main = start(false);
        // Both the words and the phrases database of course 15 must be filled before the locked
        // card's event is posted.
        waitFor(() -> main.getDatabasePath("Words_15.db").length() > 4096 && main.getDatabasePath("Phrases_15.db").length() > 4096);
        // a locked card's unlock button opens the store on the course's plans; a plan is chosen
        org.greenrobot.eventbus.EventBus.getDefault().post(new events.GameEvent(3));
        StoreCoursesFragment[] courses = new StoreCoursesFragment[1];
        // The assignment inside the condition keeps the found fragment; the list is only used once
        // it has more than one child, and child 1 is a plan.
        waitFor(() -> (courses[0] = find(main, StoreCoursesFragment.class)) != null
                && ((RecyclerView) courses[0].getView().findViewById(ResourceIds.Cl)).getChildCount() > 1);
        tap(((RecyclerView) courses[0].getView().findViewById(ResourceIds.Cl)).getChildAt(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Choosing a plan shows the Pl view.
        assertTrue(main.findViewById(ResourceIds.Pl).isShown());

        // the hints page: its buy button starts the purchase of the package selected
        tap(main.findViewById(R.id.tab_second_label));
        HintShopFragment[] shop = new HintShopFragment[1];
        waitFor(() -> (shop[0] = find(main, HintShopFragment.class)) != null && shop[0].selectedHint != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RoutesTest.picture(main, "hint_shop");
        // a package row shows its easy hints, smart hints and price apart, the first off the row's edge
        holders.PhraseViewHolder row = (holders.PhraseViewHolder) ((RecyclerView) shop[0].getView()
                .findViewById(ResourceIds.hintsList)).findViewHolderForAdapterPosition(0);
        hints.HintOption pack = shop[0].sections.get(0).getHints().get(0);
        String[] texts = {String.valueOf(pack.getNumberC()), String.valueOf(pack.getNumberD()), pack.getText()};
        TextView[] values = {row.primary0, row.secondary0, row.label0};
        // The gap is 8 dp in pixels, for example 16 px at density 2. end starts at 0, so the first
        // value must also begin at least one gap in from the row's left.
        float gap = 8 * main.getResources().getDisplayMetrics().density, end = 0;
        for (int i = 0; i < 3; i++) {
            shownWithText(values[i], texts[i]);
            // A text's left edge is the view's left plus its padding plus the first line's left
            // offset. With a gap of 16 px, a number that ends at 100 px makes the next one start
            // at 116 px or later.
            float left = values[i].getLeft() + values[i].getTotalPaddingLeft() + values[i].getLayout().getLineLeft(0);
            assertTrue("a gap before " + texts[i], left >= end + gap);
            end = values[i].getLeft() + values[i].getTotalPaddingLeft() + values[i].getLayout().getLineRight(0);
        }
        View buy = shop[0].getView().findViewById(ResourceIds.headerButton);
        Rect bar = new Rect(), button = new Rect();
        // Both rectangles are global and visible, so the course bar may not cover any visible part
        // of the buy button.
        main.findViewById(ResourceIds.Ql).getGlobalVisibleRect(bar);
        buy.getGlobalVisibleRect(button);
        assertFalse("the course bar leaves the button free", Rect.intersects(bar, button));
        DialogsTest.touch(buy);
        // A touch on the buy button starts a purchase, which the billing manager records in
        // purchaseInProgress.
        assertTrue(BillingManager.getInstance(main).purchaseInProgress);
    }

    @Test
    public void aLockedAutoplaySwitchShowsOffAfterItsRefusal() throws Exception {
        MainActivity main = start(false);
        Fragment more = main.getSupportFragmentManager().findFragmentByTag("main_tab_fragment");
        // Row 4 of rvList3 opens the settings options list.
        SettingsJobsTest.tapRow(more, ResourceIds.rvList3, 4);
        RecyclerView options = SettingsJobsTest.screen(main, 4).getView().findViewById(app.res2.ViewIds.settings_options_list);
        // the first option is autoplay, locked for an unpaid learner
        assertEquals(22, ((app.model.Exercise) ((app.adapters.ItemAdapter) options.getAdapter()).items.get(0)).getId());
        // Tapping the locked option shows the refusal dialog instead of turning it on.
        tap(SettingsJobsTest.showRow(options, 0));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The row is fetched again after the dialog, and its switch must still show autoplay as
        // off.
        CompoundButton autoplay = SettingsJobsTest.showRow(options, 0).findViewById(ResourceIds.settingsItemSwitch);
        assertFalse(autoplay.isChecked());
    }

    /**
     * Searches one level deep, among the child fragments of each top-level fragment, and returns
     * the first instance of the type in order. It returns null when none exists, which makes
     * callers keep waiting.
     */
    static <T> T find(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            for (Fragment page : f.getChildFragmentManager().getFragments())
                if (type.isInstance(page)) return type.cast(page);
        return null;
    }
}
