package app.handsfree;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.norvotix.dutch.R;

/**
 * Banner over the hands-free player while loop mode (pause-repeat-loop) is on: the list plays
 * again from the start after its last word. OK removes the banner.
 */
public class LoopWarningFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_loop_warning, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.loopWarningClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded()) {
                    getParentFragmentManager().beginTransaction().remove(LoopWarningFragment.this).commitAllowingStateLoss();
                }
            }
        });
    }
}
