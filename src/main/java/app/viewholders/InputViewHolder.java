package app.viewholders;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.dutch.R;

/**
 * A report form row of app.adapters2.InputFieldAdapter. Text row: title, current value, the
 * correction field (inputView) and the comment field (secondaryInput) that opens on a tap on
 * rootView. Audio row: the play button (clearButton) and the comment field (inputView).
 */
public class InputViewHolder extends RecyclerView.ViewHolder {
    public final View rootView;
    public final TextView titleView, valueView;
    public final AppCompatEditText inputView;
    public final EditText secondaryInput;
    public final View clearButton;

    public InputViewHolder(View itemView) {
        super(itemView);
        rootView = itemView.findViewById(R.id.inputRoot);
        titleView = itemView.findViewById(R.id.inputTitle);
        valueView = itemView.findViewById(R.id.inputValue);
        inputView = itemView.findViewById(R.id.inputField);
        secondaryInput = itemView.findViewById(R.id.inputSecondField);
        clearButton = itemView.findViewById(R.id.inputPlayButton);
    }
}
