/*
 * A list of letters is shown as square chips. A press and a tap are reported through one callback,
 * told apart by their action code. The touch listener returns false without consuming the event,
 * so the same gesture reaches the click listener on release. A single touch can therefore report
 * action 0 first and then action 1.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.dutch.R;

import java.util.ArrayList;

/**
 * Letter chips of the word listen-and-write game: one Character a chip, shown upper case when
 * capitalize is set. A touch reports action 0 (press feedback), a tap action 1 with the chip's
 * position as tag.
 */
public class LetterChipAdapter extends RecyclerView.Adapter<LetterChipAdapter.ChipHolder> {

    public interface OnChipActionListener {
        void onChipAction(View view, int action, int tag);
    }

    public static class ChipHolder extends RecyclerView.ViewHolder {
        public final TextView text;

        public ChipHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.letterText);
        }
    }

    public final Context context;
    public final ArrayList letters;
    public final int size;
    public final boolean capitalize;
    public OnChipActionListener listener;

    public LetterChipAdapter(Context context, ArrayList letters, int size, boolean capitalize) {
        this.context = context;
        // A null list is replaced by an empty one, so the adapter always shows zero chips rather
        // than failing.
        this.letters = letters != null ? letters : new ArrayList();
        this.size = size;
        this.capitalize = capitalize;
    }

    public void setOnChipActionListener(OnChipActionListener listener) {
        this.listener = listener;
    }

    @Override
    public ChipHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_letter_chip, parent, false);
        // A positive size makes every chip that many pixels square; zero or less keeps the
        // layout's own size.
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
        // String.valueOf accepts a Character or any other element; a null element is shown as the
        // text "null".
        String letter = String.valueOf(letters.get(position));
        // The case change uses the device's default locale.
        holder.text.setText(capitalize ? letter.toUpperCase() : letter.toLowerCase());
        holder.itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN is reported, so one press gives one action 0, however many move
                // events follow.
                if (event.getAction() == MotionEvent.ACTION_DOWN && listener != null) {
                    listener.onChipAction(v, 0, holder.getBindingAdapterPosition());
                }
                // Returning true here would consume the touch, and the tap would then never reach
                // the click listener below.
                return false;
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getBindingAdapterPosition();
                // NO_POSITION means the chip was removed or is waiting for a layout update, and
                // such taps are dropped.
                if (listener != null && pos != RecyclerView.NO_POSITION) {
                    listener.onChipAction(v, 1, pos);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return letters.size();
    }
}
