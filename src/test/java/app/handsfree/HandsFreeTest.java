package app.handsfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static app.settings.SettingsTest.idle;
import static app.settings.SettingsTest.tap;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.norvotix.activities.MainActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.dutch.R;
import com.norvotix.utils.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import app.billing.CompletedCourses;
import app.billing.GameProgress;

/** Hands-free in MainActivity: the session list comes from the shipped course and a session starts. */
@RunWith(RobolectricTestRunner.class)
public class HandsFreeTest {

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void sessionListLoadsFromTheCourseAndASessionStarts() throws Exception {
        AppPreferences.setFirstApplicationStartUpOff(RuntimeEnvironment.getApplication());
        new CompletedCourses(RuntimeEnvironment.getApplication()).select(15);
        // a returning learner has word level 1 selected: the start fetches the translation
        // databases (Words_<course and native>.db) the hands-free topics are read from
        new GameProgress(RuntimeEnvironment.getApplication()).setState(15, 2, 0, 1, 2);
        org.robolectric.android.controller.ActivityController<MainActivity> c =
                Robolectric.buildActivity(MainActivity.class).create();
        c.get().selectTab(R.id.nav_settings);
        MainActivity main = c.start().postCreate(null).resume().visible().get();
        idle();

        HandsFreeMainFragment handsFree = new HandsFreeMainFragment(2);
        main.getSupportFragmentManager().beginTransaction()
                .add(app.res2.ResourceIds.fragmentContainer, handsFree, "hands_free").commit();
        // the load task reads the course's topics in the background; its end builds the list
        waitFor(() -> handsFree.displayItems != null);
        assertTrue(!handsFree.displayItems.isEmpty());
        assertTrue(handsFree.recyclerView.getAdapter().getItemCount() > 0);

        // select all, then start: the first time a note comes first, its Start opens the session
        handsFree.checkedByUser = true;
        handsFree.selectAllCheckBox.setChecked(true);
        tap(handsFree.startButton);
        SessionFragment note = null;
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof SessionFragment) note = (SessionFragment) f;
        }
        assertTrue(note != null);
        ViewGroup noteView = (ViewGroup) note.getView();
        noteView.getChildAt(noteView.getChildCount() - 1).performClick();
        // the review task picks the session's words in the background; its end starts the session
        waitFor(() -> handsFree.reviewTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
        Intent session = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(wpActivity.class.getName(), session.getComponent().getClassName());
        assertEquals(111, session.getIntExtra("reviewType", 0));
        assertEquals(2, session.getIntExtra("reviewAppID", 0));
    }
}
