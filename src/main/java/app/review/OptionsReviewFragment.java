/*
 * Hosts SeekBarFragment in a child container and adds the same close-by-button and Back-key
 * handling as the items screen. Its own arguments are handed to the child unchanged, so the child
 * reads whatever the opener put in.
 */
package app.review;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.norvotix.utils.AppUtils;

import app.media.TouchFadeListener;
import app.res2.R;
import app.settings.SeekBarFragment;

/**
 * Review sub-screen of the review options: it shows the review and item limits (the settings'
 * limits screen, SeekBarFragment) over the review setup. close() removes it.
 */
public class OptionsReviewFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.options_review_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After a recreation, the child fragment manager restores the SeekBarFragment by itself.
        // Adding it again only on a fresh start keeps the container from holding two copies.
        if (savedInstanceState == null) {
            SeekBarFragment limits = new SeekBarFragment();
            // The same Bundle is passed on to the child, not a copy built here.
            limits.setArguments(getArguments());
            getChildFragmentManager().beginTransaction().add(R.id.optionsReviewContainer, limits).commit();
        }

        new TouchFadeListener(view.findViewById(R.id.optionsReviewClose), true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View v) {
                close();
                return false;
            }
        });

        // The Back handling below needs this view to hold focus. Otherwise the key listener never
        // sees the event.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener((v, keyCode, event) -> {
            // Acting on the key-up event alone removes the screen once per press.
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                close();
                return true;
            }
            return false;
        });
    }

    /** Removes this screen. */
    public void close() {
        // When the fragment is no longer attached, there is no activity to remove it from, so the
        // call is skipped.
        if (getActivity() != null) {
            AppUtils.removeFragment(getActivity(), this);
        }
    }
}
