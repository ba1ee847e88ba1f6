/*
 * Builds its screen in code: a white vertical column with a title, a message and a close button,
 * all texts taken from StringIds. The close button removes this fragment through its parent
 * fragment manager, then calls the close listener.
 */
package endgame;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.res2.StringIds;

/**
 * The reverse-trial gift screen: tells the learner the free premium days were granted. Closing it
 * removes the screen and tells the listener.
 */
public class AdGiftFragment extends Fragment {

    public interface CloseListener {
        void onClose();
    }

    /**
     * Public and may stay null; the close handler checks it before calling.
     */
    public CloseListener closeListener;

    public void setCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // A clickable root consumes taps on its empty space, so they stop at this screen instead
        // of reaching views below it.
        root.setClickable(true);
        root.setBackgroundColor(0xFFFFFFFF);
        // 16dp converted to pixels for the padding on all sides.
        int pad = (int) (16 * inflater.getContext().getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(inflater.getContext());
        title.setText(StringIds.adGiftTitle);
        title.setTextSize(20);
        root.addView(title);

        TextView text = new TextView(inflater.getContext());
        text.setText(StringIds.adGiftMessage);
        root.addView(text);

        Button close = new Button(inflater.getContext());
        close.setText(StringIds.adSheetClose);
        close.setOnClickListener(v -> {
            // Removal is skipped once state is saved, because commit would then throw
            // IllegalStateException; the listener below is still called in that case, so the
            // screen can stay while onClose runs.
            if (!getParentFragmentManager().isStateSaved()) {
                getParentFragmentManager().beginTransaction().remove(this).commit();
            }
            if (closeListener != null) closeListener.onClose();
        });
        root.addView(close);
        return root;
    }
}
