package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.dutch.R;

import java.util.ArrayList;

import app.media.FeedbackHelper;

/**
 * Letter chips of the phrase spelling games (fill the blank, listen and write a phrase). Each chip
 * shows the first character of its letter in the case of the next blank (caseFlag 1 upper, 0
 * lower). A tap asks the state provider how to mark the chip (1 input closed, 2 the expected
 * letter, 3 another letter), shows that feedback over the chip in the container and reports the
 * position to the click listener. A locked adapter ignores taps.
 */
public class ChipsAdapter extends RecyclerView.Adapter<ChipsAdapter.ChipHolder> {

    public interface LetterStateProvider {
        int getLetterState(int position);
    }

    public interface OnLetterClickListener {
        void onLetterClick(View view, int position);
    }

    public static class ChipHolder extends RecyclerView.ViewHolder {
        public final TextView text;

        public ChipHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.letterText);
        }
    }

    public final Context context;
    public ArrayList<String> items;
    public final FeedbackHelper feedback;
    public final int size;
    public int caseFlag;
    public boolean locked;
    public LetterStateProvider stateProvider;
    public OnLetterClickListener clickListener;

    public ChipsAdapter(Context context, ArrayList<String> items, View container, int size) {
        this(context, items, container, size, 0);
    }

    public ChipsAdapter(Context context, ArrayList<String> items, View container, int size, int caseFlag) {
        this.context = context;
        this.items = items != null ? items : new ArrayList<String>();
        this.feedback = container instanceof ViewGroup ? new FeedbackHelper(context, (ViewGroup) container) : null;
        this.size = size;
        this.caseFlag = caseFlag;
    }

    public void setStateProvider(LetterStateProvider provider) {
        stateProvider = provider;
    }

    public void setOnLetterClickListener(OnLetterClickListener listener) {
        clickListener = listener;
    }

    /** Chips show upper case letters for 1 and lower case for 0. */
    public void setStateFilter(int caseFlag) {
        this.caseFlag = caseFlag;
        notifyDataSetChanged();
    }

    /** Input is closed: taps are no longer reported. */
    public void lock() {
        locked = true;
    }

    public void setItems(ArrayList<String> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void updateLetters(ArrayList<String> items, int caseFlag) {
        this.caseFlag = caseFlag;
        setItems(items);
    }

    @Override
    public ChipHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_letter_chip, parent, false);
        if (size > 0) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = size;
            params.height = size;
            view.setLayoutParams(params);
        }
        return new ChipHolder(view);
    }

    @Override
    public void onBindViewHolder(final ChipHolder holder, int position) {
        String letter = items.get(position);
        String shown = letter.isEmpty() ? letter : letter.substring(0, 1);
        holder.text.setText(caseFlag == 1 ? shown.toUpperCase() : shown.toLowerCase());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getBindingAdapterPosition();
                if (locked || pos == RecyclerView.NO_POSITION) return;
                int state = stateProvider != null ? stateProvider.getLetterState(pos) : 2;
                if (feedback != null && state != 1) {
                    feedback.showFeedback(v, 1, state);
                }
                if (clickListener != null) {
                    clickListener.onLetterClick(v, pos);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }
}
