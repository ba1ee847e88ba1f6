package app.alphabet;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.norvotix.activities.baseGames.AbcActivity;
import com.norvotix.utils.AppUtils;

import java.util.HashMap;

import app.res2.ViewIds;

/**
 * Base of the alphabet quiz pages. The page's item comes from the arguments ("mediaId" the letter,
 * "soundType" its type, "letter" its text); answers go to the host AbcActivity.
 */
public class PagerHost extends Fragment {

    /**
     * The letter a page asks about.
     */
    public static class Item {
        public final int id;
        public final String type;
        public final String text;

        public Item(int id, String type, String text) {
            this.id = id;
            this.type = type;
            this.text = text;
        }

        public int getId() { return id; }

        public String getType() { return type; }

        public String getText() { return text; }
    }

    public static class Session {
        public Item currentItem;

        public Item getCurrentItem() { return currentItem; }
    }

    /**
     * A per-item value (the hint flash delay): created with its first value, then read.
     */
    public static class Counter {
        public long value;

        public Counter(long value) {
            this.value = value;
        }

        public long getValue() { return value; }
    }

    public static class Counters {
        public final HashMap<Integer, Counter> map = new HashMap<>();

        public Counter obtain(int id, long initial) {
            Counter counter = map.get(id);
            if (counter == null) {
                counter = new Counter(initial);
                map.put(id, counter);
            }
            return counter;
        }
    }

    /**
     * Names the page's letter drawing after the item's letter.
     */
    public static class ItemBinder {
        public void bind(Context context, View root, Item item) {
            View drawing = root.findViewById(ViewIds.svg_view);
            if (drawing != null) drawing.setContentDescription(item.getText());
        }
    }

    public final Session session = new Session();
    public final Counters counters = new Counters();
    public final ItemBinder itemBinder = new ItemBinder();
    public boolean active = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        session.currentItem = new Item(args.getInt("mediaId"), args.getString("soundType", ""), args.getString("letter"));
        if (savedInstanceState != null) active = savedInstanceState.getBoolean("active", true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("active", active);
    }

    public boolean canAnswer() {
        return isAdded() && getActivity() != null && !getActivity().isFinishing();
    }

    /**
     * 1 right, 2 shown after a skip; kept under the letter's topic ("TopicID").
     */
    public void recordResult(int itemId, int result) {
        if (getActivity() instanceof AbcActivity) {
            ((AbcActivity) getActivity()).recordWordState(1, requireArguments().getInt("TopicID"), itemId, 4, itemId, result);
        }
    }

    public void handleWrong(int itemId) {
        if (getActivity() instanceof AbcActivity) {
            ((AbcActivity) getActivity()).setAnswerWrong(itemId);
        }
    }

    /**
     * The page of the given question type is done: the host shows the next one.
     */
    public void reportEvent(int questionType) {
        if (getActivity() instanceof AbcActivity) {
            ((AbcActivity) getActivity()).onQuestionDone(questionType);
        }
    }

    public void setButtonBackground(View button, int from, int to, boolean animate) {
        if (button == null) return;
        if (animate) {
            AppUtils.crossfadeBackground(getContext(), button, from, to, 500);
        } else {
            button.setBackgroundResource(to);
        }
    }

    public void setButtonState(View button, boolean correct) {
        if (button != null) button.setActivated(correct);
    }
}
