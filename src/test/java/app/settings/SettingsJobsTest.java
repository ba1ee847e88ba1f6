/*
 * Robolectric tests that drive MainActivity from its More tab with taps, drags and dialog buttons,
 * then check what each action left in AppPreferences, a local store or the next started intent.
 * Each test gets its activity from main(), which clears the first-start flag and picks the
 * settings tab, so the hub fragment sits under the tag "main_tab_fragment". A row is found by its
 * entry id in an ItemAdapter's items, brought into the laid-out area by showRow and clicked.
 * Screens the hub opens are then fetched by "settings_" plus that id. The main looper is idled
 * after every step because fragment transactions, dialogs and list layout run as posted work on
 * it.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.MainActivity;
import com.norvotix.activities.baseGames.YoutubePlayerActivity;
import com.norvotix.dutch.R;
import com.norvotix.utils.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import com.google.firebase.internal.LocalStore;

import app.model.Exercise;
import app.res2.StringIds;
import dialogs.PromptManager;
import java.util.Map;
import org.robolectric.shadows.ShadowDialog;
import zendesk.support.guide.ViewArticleActivity;
import zendesk.support.request.RequestActivity;
import app.res2.ResourceIds;

/** The settings screens the More hub opens, each with one change saved; support; the prompts. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * The first-start flag is cleared before create, and the tab is chosen on the created activity
     * before start, so startup runs with the settings tab selected.
     */
    static MainActivity main() {
        AppPreferences.setFirstApplicationStartUpOff(RuntimeEnvironment.getApplication());
        org.robolectric.android.controller.ActivityController<MainActivity> c =
                Robolectric.buildActivity(MainActivity.class).create();
        c.get().selectTab(R.id.nav_settings);
        MainActivity main = c.start().postCreate(null).resume().visible().get();
        // Runs the posted fragment and layout work so callers can look fragments up by tag at
        // once.
        idle();
        return main;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row whose entry id is `id` in the ItemAdapter list `listId` of `screen`. */
    static void tapRow(Fragment screen, int listId, int id) {
        // The list is idled before its items are read so that work posted to it has run before the
        // search.
        RecyclerView list = screen.getView().findViewById(listId);
        idle();
        // Matches on getId of each Exercise; the AssertionError below names a missing id instead
        // of failing later on a null row.
        List<?> items = ((app.adapters.ItemAdapter) list.getAdapter()).items;
        for (int i = 0; i < items.size(); i++) {
            if (((Exercise) items.get(i)).getId() == id) {
                showRow(list, i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + id);
    }

    /** The row at position i, scrolled into the list's laid-out area (a list inside a scrolled page is scrolled there too). */
    static View showRow(RecyclerView list, int i) {
        // scrollToPosition only requests a scroll, so the looper is advanced 100 ms for a layout
        // pass; without it findViewHolderForAdapterPosition can return null for an off-screen row.
        list.scrollToPosition(i);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // a frame: the list lays out
        View row = list.findViewHolderForAdapterPosition(i).itemView;
        // With immediate set to true, each scrolling parent is asked to bring the whole row into
        // view, so a click lands on a row the outer page also shows.
        row.requestRectangleOnScreen(new android.graphics.Rect(0, 0, row.getWidth(), row.getHeight()), true);
        idle();
        return row;
    }

    /** A touch as the user gives it: down at x1, move and up at x2 (fractions of the laid-out width). */
    static void drag(View v, float x1, float x2) {
        // Fractions become pixels, e.g. a width of 400 turns 0.01 into 4 and 0.995 into 398,
        // points just inside the view's bounds.
        x1 *= v.getWidth();
        x2 *= v.getWidth();
        // All three events share one down time, with the move and up 20 and 40 ms later;
        // coordinates are local because the events go straight to the view.
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x2, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x2, y, 0));
        idle();
    }

    static void tap(View v) {
        SettingsTest.tap(v);
    }

    static Fragment screen(MainActivity main, int id) {
        Fragment f = main.getSupportFragmentManager().findFragmentByTag("settings_" + id);
        // Fails with the entry id when no fragment carries the tag "settings_" + id.
        assertNotNull("screen " + id, f);
        return f;
    }

    @Test
    public void settingsScreensOpenFromTheMoreHubAndSaveTheirChange() {
        MainActivity main = main();
        Context ctx = main;
        Fragment more = main.getSupportFragmentManager().findFragmentByTag("main_tab_fragment");

        // appearance, then its text size entry: big text
        tapRow(more, ResourceIds.rvList3, 27);
        Fragment appearance = screen(main, 27);
        tapRow(appearance, ResourceIds.appearance_list, 15);
        // Appearance is entry 27, its text size entry 15, and choice 2 must be saved as font
        // dimension 2.
        tapRow(screen(main, 15), ResourceIds.rvTextSizeChoice, 2);
        assertEquals(2, AppPreferences.getTextFontDimension(ctx));

        // course settings: voice speed and the repetition limit, each slid to its end
        tapRow(more, ResourceIds.rvList3, 18);
        Fragment course = screen(main, 18);
        tapRow(course, ResourceIds.settingsList, 31);
        SeekBar words = screen(main, 31).getView().findViewById(ResourceIds.wordsSpeedRow).findViewById(ResourceIds.speedSeekBar);
        // Dragging from the left edge to the right edge must save the highest words speed, 2.0
        // within 0.01.
        drag(words, 0.01f, 0.995f);
        assertEquals(2.0f, AppPreferences.getLanguageSettings(ctx).getWordsSpeed(), 0.01f);
        tapRow(course, ResourceIds.settingsList, 32);
        SeekBar repetition = screen(main, 32).getView().findViewById(ResourceIds.limitSeekBar);
        int before = repetition.getProgress();
        // The repetition bar is dragged the other way, right to left; only a change is checked,
        // since its starting progress depends on saved state.
        drag(repetition, 0.995f, 0.005f);
        assertNotEquals(before, repetition.getProgress());
        // the limit's value is read with its number into the string
        android.widget.TextView limit = screen(main, 32).getView().findViewById(ResourceIds.limitCurrentValue);
        // The label must end in a whole number set apart by a word boundary, e.g. "Limit 5"; the
        // text itself is the failure message.
        assertTrue(limit.getText().toString(), limit.getText().toString().matches(".*\\b\\d+$"));

        // notification channels: the first channel is switched off
        tapRow(more, ResourceIds.rvList3, 40);
        Fragment channels = screen(main, 40);
        RecyclerView channelList = channels.getView().findViewById(ResourceIds.notificationChannelList);
        assertTrue(channelList.getAdapter().getItemCount() > 0);
        // The first channel's state is read before the tap, and the item at index 0 is read again
        // afterwards from the adapter's items, so the check holds even if the list replaced the
        // entry.
        Exercise first = (Exercise) ((app.adapters.ItemAdapter) channelList.getAdapter()).items.get(0);
        boolean wasOn = first.isEnabled();
        tapRow(channels, ResourceIds.notificationChannelList, first.getId());
        Exercise after = (Exercise) ((app.adapters.ItemAdapter) channelList.getAdapter()).items.get(0);
        assertEquals(!wasOn, after.isEnabled());

        // tutorial videos: the list comes from storage, a video opens the player
        tapRow(more, ResourceIds.rvList4, 34);
        // Two seconds of looper time let the stored tutorial list arrive before exactly 3 rows are
        // expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        RecyclerView videos = screen(main, 34).getView().findViewById(ResourceIds.tutorialsRecyclerView);
        assertEquals(3, videos.getAdapter().getItemCount());
        showRow(videos, 1).performClick();
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(YoutubePlayerActivity.class.getName(), player.getComponent().getClassName());
        // Each row is an Object array whose index 1 holds the TutorialEntry; the player must
        // receive that entry's file name as the "url" extra.
        Object[] row = ((app.adapters.TutorialAdapter) videos.getAdapter()).rows.get(1);
        assertEquals(((app.media.TutorialManager.TutorialEntry) row[1]).getFileName(), player.getStringExtra("url"));

        // the dark theme, last: it restarts the activity
        tapRow(appearance, ResourceIds.appearance_list, 37);
        // The appearance fragment found earlier is reused; ticking the dark mode box must save
        // appearance state 2.
        tap(screen(main, 37).getView().findViewById(ResourceIds.darkModeCheckBox));
        assertEquals(2, AppPreferences.getAppearanceState(ctx));
    }

    @Test
    public void aBugReportAndAHelpArticleReachTheSupportDesk() {
        MainActivity main = main();
        Fragment more = main.getSupportFragmentManager().findFragmentByTag("main_tab_fragment");
        // "feedback" opens the support menu; its first button reports a bug
        tapRow(more, ResourceIds.rvList1, 2);
        // The latest dialog is the support menu the feedback row opened.
        ShadowDialog.getLatestDialog().findViewById(ResourceIds.openAppButton).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(RequestActivity.class.getName(), request.getComponent().getClassName());
        assertEquals(main.getString(StringIds.report_a_bug_title), request.getStringExtra(RequestActivity.EXTRA_SUBJECT));
        // The captured intent is replayed into a RequestActivity taken through its whole
        // lifecycle, so the subject extra and the form fields behave as on screen.
        RequestActivity desk = Robolectric.buildActivity(RequestActivity.class, request).setup().get();
        desk.message.setText("The audio stops after a game");
        desk.send.performClick();
        // Sent requests accumulate in the "requests" list of the "support_requests" store; the
        // last element is the one just sent.
        List<?> sent = (List<?>) LocalStore.load("support_requests").get("requests");
        Map<?, ?> last = (Map<?, ?>) sent.get(sent.size() - 1);
        assertEquals("The audio stops after a game", last.get("message"));
        assertTrue(((List<?>) last.get("tags")).contains("bug"));

        // the You tab's profile page: the FAQ button opens its help article
        main.bottomNavigation.setSelectedItemId(R.id.menu_you);
        // The You tab replaces the hub under the same tag "main_tab_fragment", so this lookup now
        // returns the You tab's fragment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Fragment you = main.getSupportFragmentManager().findFragmentByTag("main_tab_fragment");
        ((androidx.viewpager2.widget.ViewPager2) you.getView().findViewById(R.id.view_pager)).setCurrentItem(1, false);
        idle();
        // ViewPager2's fragment adapter tags each page "f" plus its item id, so page 1 is "f1".
        Fragment profile = you.getChildFragmentManager().findFragmentByTag("f1");
        tap(profile.getView().findViewById(R.id.faq_button));
        Intent article = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewArticleActivity.class.getName(), article.getComponent().getClassName());
        // The default of 0 makes a missing article id fail the comparison.
        assertEquals(360023721474L, article.getLongExtra(ViewArticleActivity.EXTRA_ARTICLE_ID, 0));
    }

    @Test
    public void promptsShowWhenTheirRuleSaysAndOneAtATime() {
        // Both preferences are written before main() so the prompts run during startup see them.
        Context ctx = RuntimeEnvironment.getApplication();
        // two hints bought, and the app first opened two days ago
        AppPreferences.addPurchaseHintInform(ctx, new int[]{2, 1});
        // Two days back is 2 × 86,400,000 = 172,800,000 ms before now.
        AppPreferences.setFirstOpenAppTimestamp(ctx, System.currentTimeMillis() - 2 * 86400000L);
        MainActivity main = main();
        PromptManager prompts = main.promptManager;
        // the purchase notice comes first and blocks the rate prompt
        assertNotNull(prompts.infoDialog);
        assertNull(prompts.rateDialog);
        // Showing the notice resets the first purchase hint count to 0, so it will not be shown
        // again.
        assertEquals(0, AppPreferences.getPurchaseHintInform(ctx)[0]);
        tap(ShadowDialog.getLatestDialog().findViewById(ResourceIds.messageOkLayout));
        assertNull(prompts.infoDialog);

        // the next resume shows the rate prompt; any answer ends it for good
        main.runPrompts();
        assertNotNull(prompts.rateDialog);
        tap(ShadowDialog.getLatestDialog().findViewById(ResourceIds.optionOneLayout));
        assertNull(prompts.rateDialog);
        // Answering the rate prompt stores -1 as the first-open time, and the second runPrompts
        // shows nothing.
        assertEquals(-1L, AppPreferences.getFirstOpenAppTimestamp(ctx));
        main.runPrompts();
        assertNull(prompts.rateDialog);
    }

    /** Taps the language row whose language id is `language`. */
    static void tapLanguage(RecyclerView list, int language) {
        // Same search as tapRow, except rows are matched on getType, which holds the language id.
        idle();
        List<?> items = ((app.adapters.ItemAdapter) list.getAdapter()).items;
        for (int i = 0; i < items.size(); i++) {
            if (((Exercise) items.get(i)).getType() == language) {
                showRow(list, i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no language " + language);
    }

    @Test
    public void theAppLanguageChangesToADownloadedLanguageOnConfirm() throws Exception {
        MainActivity main = main();
        // Polls up to 1500 × 20 ms = 30 s for both course 15 databases, idling the looper each
        // pass so download callbacks run; the loop stops as soon as both files exist, and no
        // assertion follows if they never do.
        for (int i = 0; i < 1500 && !(main.getDatabasePath("Words_15.db").exists()
                && main.getDatabasePath("Phrases_15.db").exists()); i++) {
            Thread.sleep(20);
            idle();
        }
        Fragment more = main.getSupportFragmentManager().findFragmentByTag("main_tab_fragment");
        tapRow(more, ResourceIds.rvList1, 8);
        RecyclerView languages = screen(main, 8).getView().findViewById(app.res2.ViewIds.native_language_list);
        int before = AppPreferences.getNativeLanguageCodeForDb(main);
        // "no" keeps the language
        tapLanguage(languages, 15);
        // The same language row is tapped before each confirmation, since a choice closes its
        // dialog.
        tap(ShadowDialog.getLatestDialog().findViewById(ResourceIds.negativeButton));
        assertEquals(before, AppPreferences.getNativeLanguageCodeForDb(main));
        // a language whose databases are here is taken at once
        tapLanguage(languages, 15);
        tap(ShadowDialog.getLatestDialog().findViewById(ResourceIds.positiveButton));
        assertEquals(15, AppPreferences.getNativeLanguageCodeForDb(main));
    }
}
