/*
 * Builds the board in onCreateView from the "list" argument: each card becomes two tiles tagged
 * with the card's index, shuffled into a three-column grid. The state kept between taps is
 * selected, the first tile of a try, and remaining, the pairs not yet cleared. onTileClick
 * compares the two tiles' tags and calls finish once remaining reaches zero; finish removes the
 * fragment and calls the listener.
 */
package game.findpairs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;

import app.res2.StringIds;

/**
 * The find-pairs round: every word and every translation of the cards (argument "list", a CardList
 * of {word, translation}) on a shuffled grid. Tapping a word and its translation clears both; a
 * wrong second tap drops the first. Clearing the grid, or closing, removes the screen and reports
 * onFinished.
 */
public class FindPairsFragment extends Fragment {

    public interface OnFinishListener {
        void onFinished();
    }

    /**
     * May be null; finish checks it before calling.
     */
    public OnFinishListener listener;
    /**
     * First tile of the current try, or null when no tile is waiting for a partner.
     */
    public Button selected;
    /**
     * Starts at half the tile count and drops by one for each match.
     */
    public int remaining;

    public void setCompletionListener(OnFinishListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setClickable(true);
        root.setBackgroundColor(0xFFFFFFFF);
        int pad = (int) (16 * inflater.getContext().getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(inflater.getContext());
        title.setText(StringIds.findPairsTitle);
        title.setTextSize(20);
        root.addView(title);

        GridLayout grid = new GridLayout(inflater.getContext());
        grid.setColumnCount(3);
        root.addView(grid);

        ArrayList<Object[]> tiles = new ArrayList<>();
        // Missing arguments or a missing "list" give an empty grid with remaining at 0; since
        // finish runs only on a tap or on close, that grid stays until closed.
        CardList list = getArguments() != null ? (CardList) getArguments().getSerializable("list") : null;
        if (list != null) {
            for (int i = 0; i < list.getCards().size(); i++) {
                // Each card must be a String[] of at least two entries: index 0 gives one tile,
                // index 1 the other.
                String[] card = (String[]) list.getCards().get(i);
                // The tag is the card index, so matching goes by card and not by text: card 2
                // gives tiles tagged 2 and 2, and two cards with the same text never match each
                // other.
                tiles.add(new Object[]{i, card[0]});
                tiles.add(new Object[]{i, card[1]});
            }
        }
        Collections.shuffle(tiles);
        // Six cards give 12 tiles, so remaining starts at 6.
        remaining = tiles.size() / 2;
        for (Object[] tile : tiles) {
            Button button = new Button(inflater.getContext());
            button.setText((String) tile[1]);
            button.setTag(tile[0]);
            button.setOnClickListener(v -> onTileClick((Button) v));
            grid.addView(button);
        }

        Button close = new Button(inflater.getContext());
        close.setText(StringIds.findPairsLater);
        close.setOnClickListener(v -> finish());
        root.addView(close);
        return root;
    }

    public final void onTileClick(Button tile) {
        // Tapping the selected tile again keeps it selected rather than counting it as a pair.
        if (selected == null || selected == tile) {
            selected = tile;
            return;
        }
        // The tags are boxed Integers, so equals compares their values.
        if (selected.getTag().equals(tile.getTag())) {
            // INVISIBLE rather than GONE keeps the grid cells, so the other tiles do not shift.
            selected.setVisibility(View.INVISIBLE);
            tile.setVisibility(View.INVISIBLE);
            remaining--;
        }
        // The second tile never becomes the new selection; the next tap starts a fresh try.
        selected = null;
        if (remaining <= 0) finish();
    }

    public final void finish() {
        // Removal needs the fragment to be attached and its state not yet saved; the listener is
        // called either way.
        if (isAdded() && !getParentFragmentManager().isStateSaved()) {
            getParentFragmentManager().beginTransaction().remove(this).commit();
        }
        if (listener != null) listener.onFinished();
    }
}
