/*
 * Builds a white note in code from a message, a "don't show again" check box and a Start label,
 * and reports one tap on Start to the listener. The listener lives only in a field, so the host
 * must set it on every instance, including one the system recreates through the empty constructor.
 * If it is missing, the null check skips the report.
 */
package app.handsfree;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norvotix.utils.AppPreferences;

import app.res2.R;

/**
 * The note shown before a hands-free session while the play state is not set: Start reports
 * onFinish (the host starts the session and removes this screen); the check box keeps the note
 * from coming back.
 */
public class SessionFragment extends Fragment {

    public interface SessionListener {
        void onFinish();
    }

    private int appId;
    private SessionListener listener;

    public SessionFragment() {
    }

    public SessionFragment(int appId) {
        this.appId = appId;
    }

    public void setOnFinishListener(SessionListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        // Converts 16 dp to pixels with the screen density; at density 2.0 this gives 32 px of
        // padding.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.WHITE);
        // A clickable root takes the touches itself, so taps on empty parts of the note do not
        // reach views underneath.
        root.setClickable(true);
        root.setPadding(pad, pad, pad, pad);
        TextView message = new TextView(context);
        message.setText(R.string.handsfree_session_message);
        root.addView(message);
        final CheckBox again = new CheckBox(context);
        again.setText(R.string.handsfree_dont_show);
        root.addView(again);
        final TextView start = new TextView(context);
        start.setText(R.string.handsfree_start);
        start.setPadding(pad, pad, pad, pad);
        start.setOnClickListener(v -> {
            // Start is disabled first, so a second quick tap cannot report onFinish twice.
            start.setEnabled(false);
            // The preference is written only when the box is checked; leaving it unchecked keeps
            // any value already stored.
            if (again.isChecked()) {
                AppPreferences.setHandsFreePlayState(context, true);
            }
            if (listener != null) {
                listener.onFinish();
            }
        });
        root.addView(start);
        return root;
    }
}
