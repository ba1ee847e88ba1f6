/*
 * Robolectric tests of MainActivity's More hub: a hub row opening its settings screen, a daily
 * goal being saved, the two MessageDialog2 callbacks, the logout confirmation and a refused promo
 * code. main() builds the activity with the settings tab selected and idles it. tap and idle are
 * public so SettingsJobsTest sends the same touches. Views are reached by adapter position or
 * resource id, and results are read back from AppPreferences, a listener's record or the latest
 * dialog.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.MainActivity;
import com.norvotix.dutch.R;
import com.norvotix.utils.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.res2.ResourceIds;
import app.res2.StringIds;
import dialogs.MessageDialog2;

/** The More hub, a settings change, the generic dialog and a refused promo code, in MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static MainActivity main() {
        AppPreferences.setFirstApplicationStartUpOff(RuntimeEnvironment.getApplication());
        // opened on the More tab: the Learn tab's dashboard (CourseDashboard) fails on idle for now
        org.robolectric.android.controller.ActivityController<MainActivity> c =
                Robolectric.buildActivity(MainActivity.class).create();
        c.get().selectTab(R.id.nav_settings);
        MainActivity main = c.start().postCreate(null).resume().visible().get();
        idle();
        return main;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap as TouchFadeListener reads it: down, then up in the middle of the view as its window laid it out. */
    public static void tap(View v) {
        idle();
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * Walks the tree depth first and adds the text of each TextView, Buttons and EditTexts
     * included, to out, which is returned so callers can search every shown string.
     */
    private static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    @Test
    public void moreHubRowOpensItsScreenAndTheDailyGoalIsSaved() {
        MainActivity main = main();
        // The settings item is selected again and idled so the hub is the current tab fragment
        // before it is looked up.
        main.bottomNavigation.setSelectedItemId(R.id.nav_settings);
        idle();
        Fragment more = main.getSupportFragmentManager().findFragmentByTag("main_tab_fragment");
        assertTrue(more instanceof MoreFragment);
        RecyclerView settingsList = more.getView().findViewById(ResourceIds.rvList2);
        // row 1 of the settings list is the daily goal and reminder (id 9): a Sequence opens it
        settingsList.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        Fragment goal = main.getSupportFragmentManager().findFragmentByTag("settings_9");
        assertTrue(goal instanceof StreakGoalFragment);

        RecyclerView goals = goal.getView().findViewById(ResourceIds.settingsList);
        // The goal saved is the row position plus one, e.g. 5 rows give last = 4 and a daily goal
        // of 5.
        int last = goals.getAdapter().getItemCount() - 1;
        // Scrolling and idling first lays out the last row, so its view holder exists.
        goals.scrollToPosition(last);
        idle();
        goals.findViewHolderForAdapterPosition(last).itemView.performClick();
        idle();
        assertEquals(last + 1, AppPreferences.getLanguageSettings(main).getDailyGoal());
    }

    @Test
    public void messageDialogButtonsCallBack() {
        MainActivity main = main();
        List<String> calls = new ArrayList<>();
        // Each callback records its name and returns true; the list spans both dialogs.
        MessageDialog2.ChoiceListener choices = new MessageDialog2.ChoiceListener() {
            @Override
            public boolean onPrimary() {
                calls.add("primary");
                return true;
            }

            @Override
            public boolean onSecondary() {
                calls.add("secondary");
                return true;
            }
        };
        MessageDialog2 dialog = new MessageDialog2(main);
        dialog.setChoiceListener(choices);
        dialog.show("Title", "Message", "Yes", "No", true);
        idle();
        Dialog shown = ShadowDialog.getLatestDialog();
        tap(shown.findViewById(ResourceIds.positiveButton));
        assertEquals("[primary]", calls.toString());

        // A fresh dialog is built for the second case, and the record keeps the first call, so the
        // expected string grows to both names.
        dialog = new MessageDialog2(main);
        dialog.setChoiceListener(choices);
        dialog.show("Title", "Message", "Yes", "No", true);
        idle();
        tap(ShadowDialog.getLatestDialog().findViewById(ResourceIds.negativeButton));
        assertEquals("[primary, secondary]", calls.toString());
    }

    @Test
    public void logoutConfirmationCancelKeepsTheUserAndLogoutLogsOut() {
        MainActivity main = main();
        AppPreferences.setCurrentUserDb(main, "user_1");
        Fragment more = main.getSupportFragmentManager().findFragmentByTag("main_tab_fragment");
        RecyclerView supportList = more.getView().findViewById(ResourceIds.rvList4);
        // Cancel is tried first and logout second, since logging out changes the user database the
        // check reads.
        for (int button : new int[]{StringIds.help_logout_cancel, StringIds.help_logout_logout}) {
            // row 2 of the support list (id 14) asks to confirm the logout
            supportList.findViewHolderForAdapterPosition(2).itemView.performClick();
            idle();
            Dialog ask = ShadowDialog.getLatestDialog();
            TextView positive = ask.findViewById(ResourceIds.positiveButton);
            // Whichever of the two buttons shows the wanted label is tapped, so the test holds
            // whichever side each label is on.
            tap(positive.getText().toString().equals(main.getString(button)) ? positive
                    : ask.findViewById(ResourceIds.negativeButton));
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            // The database name is read back with ".db" appended; cancel keeps "user_1.db", while
            // logout switches to "languages_user_data.db".
            assertEquals(button == StringIds.help_logout_cancel ? "user_1.db" : "languages_user_data.db",
                    AppPreferences.getCurrentUserDb(main));
        }
    }

    @Test
    public void promoCodeTheServerRefusesShowsInvalid() {
        MainActivity main = main();
        // the More hub's "activate a code" row posts GameEvent(1)
        main.onGameEvent(new events.GameEvent(1));
        idle();
        Dialog promo = ShadowDialog.getLatestDialog();
        EditText code = promo.findViewById(ResourceIds.codeInput);
        code.setText("NOT-A-CODE");
        tap(promo.findViewById(ResourceIds.submitButton));
        idle();
        Dialog answer = ShadowDialog.getLatestDialog();
        assertNotNull(answer);
        // The refusal is found by searching every text in the answer dialog's window for the
        // invalid-code string.
        assertTrue(texts(answer.getWindow().getDecorView(), new ArrayList<>())
                .contains(main.getString(StringIds.promoCodeInvalid)));
    }
}
