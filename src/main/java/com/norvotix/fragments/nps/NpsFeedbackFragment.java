/*
 * Inflates the feedback layout, puts any held text back into the input, then watches that input
 * for edits and the back key. The feedback field carries state between these steps: setFeedback
 * can fill it before the view exists, onViewCreated reads it once, and each edit overwrites it.
 * Everything the page reports goes out as EventBus posts.
 */
package com.norvotix.fragments.nps;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.EventBus;

import app.rating.MessageEvent;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;

/**
 * Third page of the NPS survey: the free-text feedback. Every change is posted as MessageEvent 5
 * with the text; back while typing posts 2 (back to the choice page) and 7 (the survey takes the
 * back key again).
 */
public class NpsFeedbackFragment extends Fragment {

    /**
     * Null means there is nothing to restore into the input. Otherwise it holds the latest text,
     * so a recreated view shows what was typed.
     */
    public String feedback;

    public void setFeedback(String feedback) {
        this.feedback = feedback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the fragment manager.
        return inflater.inflate(ResourceIdsPrimary.npsFeedbackFragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        EditText input = view.findViewById(ResourceIds.npsFeedbackInput);
        // The text is restored before the watcher is added, so restoring it posts no event 5.
        if (feedback != null) {
            input.setText(feedback);
        }
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The field is updated before the post, so it matches the posted text.
                feedback = s.toString();
                EventBus.getDefault().post(new MessageEvent(5, feedback));
            }
        });
        input.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-up acts, so one press posts each event once. Key-down and other keys
                // return false and keep their normal handling.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    EventBus.getDefault().post(new MessageEvent(2));
                    EventBus.getDefault().post(new MessageEvent(7));
                    // Returning true consumes the event.
                    return true;
                }
                return false;
            }
        });
    }
}
