package holders;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.dutch.R;

/**
 * A hint shop row of app.ui.PhraseAdapter: the header (type 1, its divider), the four-option row
 * (type 2: per option a row, a primary and secondary number, a label and a check box) or the
 * three-option row (other types: icon, title, subtitle and per option a row, background, label,
 * value and check box). Views a layout lacks stay null.
 */
public class PhraseViewHolder extends RecyclerView.ViewHolder {
    public final int type;
    public final View divider;
    public final ImageView icon;
    public final TextView title, subtitle;
    public final View row0, row1, row2, row3;
    public final View background0, background1, background2;
    public final TextView label0, label1, label2, label3;
    public final TextView value0, value1, value2;
    public final TextView primary0, primary1, primary2, primary3;
    public final TextView secondary0, secondary1, secondary2, secondary3;
    public final CheckBox check0, check1, check2, check3;

    public PhraseViewHolder(View itemView, int type) {
        super(itemView);
        this.type = type;
        divider = itemView.findViewById(R.id.hintDivider);
        icon = itemView.findViewById(R.id.hintIcon);
        title = itemView.findViewById(R.id.hintTitle);
        subtitle = itemView.findViewById(R.id.hintSubtitle);
        row0 = itemView.findViewById(R.id.hintRow0);
        row1 = itemView.findViewById(R.id.hintRow1);
        row2 = itemView.findViewById(R.id.hintRow2);
        row3 = itemView.findViewById(R.id.hintRow3);
        label0 = itemView.findViewById(R.id.hintLabel0);
        label1 = itemView.findViewById(R.id.hintLabel1);
        label2 = itemView.findViewById(R.id.hintLabel2);
        label3 = itemView.findViewById(R.id.hintLabel3);
        check0 = itemView.findViewById(R.id.hintCheck0);
        check1 = itemView.findViewById(R.id.hintCheck1);
        check2 = itemView.findViewById(R.id.hintCheck2);
        check3 = itemView.findViewById(R.id.hintCheck3);
        primary0 = itemView.findViewById(R.id.hintPrimary0);
        primary1 = itemView.findViewById(R.id.hintPrimary1);
        primary2 = itemView.findViewById(R.id.hintPrimary2);
        primary3 = itemView.findViewById(R.id.hintPrimary3);
        secondary0 = itemView.findViewById(R.id.hintSecondary0);
        secondary1 = itemView.findViewById(R.id.hintSecondary1);
        secondary2 = itemView.findViewById(R.id.hintSecondary2);
        secondary3 = itemView.findViewById(R.id.hintSecondary3);
        background0 = itemView.findViewById(R.id.hintBackground0);
        background1 = itemView.findViewById(R.id.hintBackground1);
        background2 = itemView.findViewById(R.id.hintBackground2);
        value0 = itemView.findViewById(R.id.hintValue0);
        value1 = itemView.findViewById(R.id.hintValue1);
        value2 = itemView.findViewById(R.id.hintValue2);
    }
}
