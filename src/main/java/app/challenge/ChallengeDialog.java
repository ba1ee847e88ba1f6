/*
 * Builds the daily word challenge in code inside one vertical layout and rebuilds it completely
 * after each change. build asks the manager for today's word id and text. When there is no word,
 * build shows an error and starts a single refresh, whose callbacks rebuild the view on the UI
 * thread. Otherwise it draws the scored grid, restores the saved tries, and shows either an input
 * for the next try or the stats and the time left.
 */
package app.challenge;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.norvotix.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import app.res2.R;
import model.LetterCell;
import model.WordRow;

/**
 * The daily word challenge: a grid of six tries for today's word, each cell scored by
 * ChallengeManager (1 right place, 2 elsewhere in the word, 3 not in it). Every try is saved; a
 * found word or the sixth try ends the day's game and records it. Once played, the grid, the stats
 * and the time until the next word are shown.
 */
public class ChallengeDialog extends DialogFragment {

    /**
     * Indexed by a cell's state after clamping it to 0..3 in build.
     */
    private static final int[] CELL_COLORS = {0xFFE0E0E0, 0xFF6AAA64, 0xFFC9B458, 0xFF787C7E};
    private static final int MAX_TRIES = 6;

    private final ChallengeManager manager = new ChallengeManager();
    private LinearLayout root;
    /** The words are asked for once per opening. */
    private boolean refreshed;

    public void showDialog(FragmentManager fragmentManager) {
        // Skips showing after the fragment manager has saved its state, where a commit would
        // throw.
        if (!fragmentManager.isStateSaved()) {
            show(fragmentManager, "ChallengeDialog");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = dp(16);
        root.setPadding(pad, pad, pad, pad);
        build();
        return root;
    }

    private int dp(int value) {
        return (int) (value * requireContext().getResources().getDisplayMetrics().density);
    }

    /**
     * Clears and refills root from scratch on every call: at creation, after each accepted try,
     * and from the refresh callbacks.
     */
    private void build() {
        final Context context = requireContext();
        root.removeAllViews();
        TextView title = new TextView(context);
        title.setText(R.string.challenge_title);
        title.setTextSize(20);
        root.addView(title);

        final int wordId = manager.getChallengeWordId(context);
        final String word = wordId != 0 ? manager.getWordById(context, wordId) : null;
        if (word == null) {
            TextView message = new TextView(context);
            message.setText(app.res2.StringIds.challengeLoadError);
            root.addView(message);
            // If the word is still missing after the one refresh, only the error is shown. Without
            // this guard, onDone would rebuild and start another refresh without end.
            if (refreshed) {
                return;
            }
            refreshed = true;
            manager.setListener(new ChallengeManager.ChallengeListener() {
                @Override
                public void onMessage(String error) {
                    message.setText(error);
                }

                @Override
                public void onDone() {
                    rebuild();
                }

                @Override
                public void onRetry() {
                    rebuild();
                }

                @Override
                public void onStart() {
                }
            });
            manager.refreshChallenge(context, AppUtils.getOrCreateStoredValue(context));
            return;
        }

        // Saved tries count only when the stored last word matches today's word, ignoring case;
        // otherwise a new empty list is used.
        final List tries = word.equalsIgnoreCase(manager.getLastWord(context)) ? manager.getLastTries(context) : new ArrayList();
        ArrayList rows = manager.markLetters(context, wordId, manager.createEmptyRows(word));
        for (Object o : rows) {
            LinearLayout line = new LinearLayout(context);
            line.setOrientation(LinearLayout.HORIZONTAL);
            for (LetterCell cell : ((WordRow) o).getCells()) {
                TextView box = new TextView(context);
                box.setText(cell.getLetter().toUpperCase());
                box.setGravity(Gravity.CENTER);
                // Out-of-range states are clamped, so a state of 5 uses index 3 and a negative
                // state uses index 0.
                box.setBackgroundColor(CELL_COLORS[Math.max(0, Math.min(3, cell.getState()))]);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(40), dp(40));
                params.setMargins(dp(2), dp(2), dp(2), dp(2));
                line.addView(box, params);
            }
            root.addView(line);
        }

        // The game is over when any try equals the word in lower case, or when six tries are used.
        boolean finished = tries.contains(word.toLowerCase()) || tries.size() >= MAX_TRIES;
        // The stats and time left replace the input when the manager reports time remaining above
        // zero or the game is finished.
        if (manager.getRemainingMillis(context) > 0 || finished) {
            int[] stats = manager.getStats(context);
            TextView statsView = new TextView(context);
            statsView.setText(context.getString(R.string.challenge_stats, stats[0], stats[1], stats[2]));
            root.addView(statsView);
            String[] left = manager.getTimeLeft();
            TextView time = new TextView(context);
            time.setText(context.getString(R.string.challenge_time_left, left[0] + ":" + left[1]));
            root.addView(time);
            return;
        }

        final EditText input = new EditText(context);
        input.setSingleLine(true);
        // The input cannot be longer than the word; shorter guesses are left to isValidWord.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(word.length())});
        root.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView enter = new TextView(context);
        enter.setText(R.string.challenge_enter);
        enter.setPadding(dp(12), dp(12), dp(12), dp(12));
        enter.setOnClickListener(v -> {
            String guess = input.getText().toString().trim().toLowerCase();
            // An invalid word is ignored without using up a try.
            if (!manager.isValidWord(context, AppUtils.getOrCreateStoredValue(context), guess)) {
                return;
            }
            tries.add(guess);
            // Saved after every try, so reopening the dialog restores the tries through
            // getLastTries.
            manager.saveLastWord(context, wordId, tries);
            if (guess.equals(word.toLowerCase())) {
                // A win saves the number of tries, so a hit on the third try saves 3; six misses
                // save 0.
                manager.saveProgress(context, wordId, tries.size(), tries);
            } else if (tries.size() >= MAX_TRIES) {
                manager.saveProgress(context, wordId, 0, tries);
            }
            build();
        });
        root.addView(enter);
    }

    /**
     * The manager's callbacks may arrive off the main thread, so build is posted to the UI thread,
     * and only while the fragment is still attached.
     */
    private void rebuild() {
        if (isAdded() && getActivity() != null) {
            getActivity().runOnUiThread(this::build);
        }
    }
}
