/*
 * Fills four grids in the same way: it loads each category's levels from AchievementManager, reads
 * the course's reached value for that category, and marks the levels up to it as unlocked. Each
 * grid uses COLUMNS columns, and its cell width is the screen width divided by that count.
 */
package app.review.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.utils.AppUtils;

import java.util.ArrayList;

import app.adapter.AppListAdapter;
import app.media.AchievementManager;
import app.media.TouchFadeListener;
import app.res2.R;

/**
 * Achievements info screen: the word, sentence, streak and time achievement levels of the current
 * course, reached levels shown unlocked. Opened from the stats card (tag "AchievementsInfoFragment")
 * and from the end-game achievement (argument openFromEndGame). Close removes it.
 */
public class PromoFragment extends Fragment {

    /**
     * This sets both the grid span and the divisor for the cell width, so changing it keeps the
     * two in step.
     */
    private static final int COLUMNS = 3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.promo_fragment, container, false);

        // This is the course whose reached values are compared against the levels below.
        int courseId = AppUtils.getOrCreateStoredValue(getContext());
        AchievementManager manager = new AchievementManager();
        // The category codes 1 to 4 belong to words, sentences, streak and time, in that order.
        // Each code must line up with the list loaded on the same line.
        bindSection(view.findViewById(R.id.promoWordsList), manager.loadWordAchievements(getContext()), manager.getAchievementValue(getContext(), courseId, 1));
        bindSection(view.findViewById(R.id.promoSentencesList), manager.loadSentenceAchievements(getContext()), manager.getAchievementValue(getContext(), courseId, 2));
        bindSection(view.findViewById(R.id.promoStreakList), manager.loadStreakAchievements(getContext()), manager.getAchievementValue(getContext(), courseId, 3));
        bindSection(view.findViewById(R.id.promoTimeList), manager.loadTimeAchievements(getContext()), manager.getAchievementValue(getContext(), courseId, 4));

        new TouchFadeListener(view.findViewById(R.id.promoClose), true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View v) {
                // A second tap, or a tap after the fragment has been removed, finds it no longer
                // added and does nothing.
                if (isAdded()) {
                    // commitAllowingStateLoss lets the removal go ahead even after the activity
                    // has saved its state, where a plain commit would throw.
                    getParentFragmentManager().beginTransaction().remove(PromoFragment.this).commitAllowingStateLoss();
                }
                return false;
            }
        });
        return view;
    }

    /** Levels up to the reached one are unlocked. */
    private void bindSection(RecyclerView list, ArrayList<AchievementManager.AchievementLevel> levels, int reached) {
        // This changes the loaded AchievementLevel objects in place. For example, with reached 3,
        // levels 1 to 3 are unlocked and level 4 and above stay locked. With reached 0, every
        // level at 1 or above stays locked.
        for (AchievementManager.AchievementLevel level : levels) {
            level.unlocked = level.level <= reached;
        }
        // The cell width uses integer division: a 1080-pixel-wide screen gives 360 per cell, and
        // 1081 also gives 360.
        int width = getResources().getDisplayMetrics().widthPixels / COLUMNS;
        list.setLayoutManager(new GridLayoutManager(getContext(), COLUMNS));
        // The adapter gets a new list object that holds the same level objects, so the unlocked
        // flags set above are the ones it shows.
        list.setAdapter(new AppListAdapter(getContext(), new ArrayList<>(levels), width));
    }
}
