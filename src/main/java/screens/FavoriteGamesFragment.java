/*
 * The whole screen is built in code from the arguments table, isFromOptions, words and sentences,
 * with one check box per game. addSection appends each box and its game id at the same index of
 * two parallel lists, and the Done handler walks those lists to collect the checked ids. Done then
 * saves the ids, flags the table's choice as changed, stores the choose-first setting and removes
 * the fragment before the listener may run.
 */
package screens;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import app.res2.R;
import lessons.LessonItem;

/**
 * The games a favourite list ("table") is played with: the word games when the session holds
 * words, the phrase games when it holds phrases, and whether this screen comes before each game.
 * Done saves the choice for the table; when it was opened to start a game (not from the options
 * menu) and games are chosen, the dismiss listener starts it.
 */
public class FavoriteGamesFragment extends Fragment {

    public interface DismissListener {
        void onDismiss();
    }

    private DismissListener dismissListener;
    /**
     * Parallel lists: boxes.get(i) is the check box for the game with id ids.get(i). Both grow
     * only together in addSection, so they keep the same length.
     */
    private final ArrayList<CheckBox> boxes = new ArrayList<>();
    private final ArrayList<Integer> ids = new ArrayList<>();

    public void setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        // Missing arguments become an empty bundle, so table is null and both counts are 0, which
        // still shows the word section.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        final String table = args.getString("table");
        final boolean fromOptions = args.getBoolean("isFromOptions");
        int words = args.getInt("words");
        int sentences = args.getInt("sentences");
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // A clickable root takes the touches itself, so taps on this screen do not reach the views
        // underneath it.
        root.setBackgroundColor(0xFFFFFFFF);
        root.setClickable(true);
        root.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(context);
        title.setText(R.string.fav_games_title);
        root.addView(title);
        ScrollView scroll = new ScrollView(context);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        // Height 0 with weight 1 lets the scrolling list take the space left between the title and
        // the controls below it.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        List saved = AppPreferences.getFavoriteGames(context, table);
        // Without a choice yet every game is offered checked.
        boolean none = saved.isEmpty();
        // The word section shows when there are words, or when there are no phrases either. With
        // words 0 and sentences 3 only the phrase section appears; with both counts 0 only the
        // word section appears.
        if (words > 0 || sentences == 0) {
            addSection(context, list, context.getString(R.string.fav_games_words, words), AppUtils.loadGameItems(context, table, 2), saved, none);
        }
        if (sentences > 0) {
            addSection(context, list, context.getString(R.string.fav_games_phrases, sentences), AppUtils.loadGameItems(context, table, 3), saved, none);
        }

        final CheckBox chooseFirst = new CheckBox(context);
        chooseFirst.setText(R.string.fav_option_play);
        chooseFirst.setChecked(AppPreferences.isFavoriteChooseGamesScreen(context));
        root.addView(chooseFirst);

        TextView done = new TextView(context);
        done.setText(R.string.fav_done);
        done.setPadding(0, pad, 0, pad);
        done.setOnClickListener(v -> {
            ArrayList<Integer> chosen = new ArrayList<>();
            for (int i = 0; i < boxes.size(); i++) {
                if (boxes.get(i).isChecked()) {
                    chosen.add(ids.get(i));
                }
            }
            // The choice is saved even when nothing is checked, so an empty list replaces any
            // earlier choice, and the changed flag is set on every Done.
            AppPreferences.setFavoriteGames(context, table, chosen);
            AppPreferences.setFavoriteGamesChanged(context, table, true);
            AppPreferences.setFavoriteChooseGamesScreen(context, chooseFirst.isChecked());
            // isAdded keeps the removal from running once the fragment is detached.
            // commitAllowingStateLoss lets it go through after the host has saved its state.
            if (isAdded()) {
                getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
            // Runs after the removal has been committed. From the options menu, or with no game
            // checked, Done only saves and closes.
            if (!fromOptions && !chosen.isEmpty() && dismissListener != null) {
                dismissListener.onDismiss();
            }
        });
        root.addView(done);
        return root;
    }

    private void addSection(Context context, LinearLayout list, String header, ArrayList games, List saved, boolean all) {
        TextView title = new TextView(context);
        title.setText(header);
        list.addView(title);
        for (Object o : games) {
            LessonItem game = (LessonItem) o;
            CheckBox box = new CheckBox(context);
            box.setText(game.getName());
            box.setChecked(all || saved.contains(game.getId()));
            boxes.add(box);
            ids.add(game.getId());
            list.addView(box);
        }
    }
}
