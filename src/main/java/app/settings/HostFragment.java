/*
 * Hosts a two-step child page flow inside this fragment's child container. It first shows a
 * ProgressPage, whose positive answer leaves the screen through navigateBack(55). Its negative
 * answer swaps in an InfoPage, whose own positive answer also navigates back. Page number 55
 * identifies this screen to setPageShown and navigateBack.
 */
package app.settings;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import consent.ChildPage;
import consent.InfoPage;
import consent.ProgressPage;

public class HostFragment extends BaseFragment {

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(ResourceIdsPrimary.fragment_host, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            // Focus on the root view is what lets this listener receive the back key. Consuming
            // the release prevents any second handling.
            getView().setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_UP) if (keyCode == KeyEvent.KEYCODE_BACK) {
                    navigateBack(55);
                    return true;
                }
                return false;
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Any exception while creating or committing the child pages is swallowed, leaving the
        // container empty.
        try {
            setPageShown(55);
            ChildPage oChild = new ProgressPage();
            // Child pages are not embedded in onboarding here. Agreeing on either one navigates
            // back from this page; "more info" on the first shows InfoPage.
            oChild.setEmbedded(false);
            oChild.setListener(new ChildPage.Listener() {
                @Override
                public void onPositive() {
                    navigateBack(55);
                }

                @Override
                public void onNegative() {
                    // replace swaps this page in for the ProgressPage in the same container, so
                    // only one child is shown at a time.
                    ChildPage oChild = new InfoPage();
                    oChild.setListener(new ChildPage.Listener() {
                        @Override
                        public void onPositive() {
                            navigateBack(55);
                        }

                        @Override
                        public void onNegative() {

                        }
                    });
                    oChild.setEmbedded(false);

                    getChildFragmentManager().beginTransaction().replace(ResourceIds.child_container, oChild, null).commit();
                }
            });

            // The first page is committed last, after its listener is attached, so callbacks are
            // in place before it can be shown.
            getChildFragmentManager().beginTransaction().replace(ResourceIds.child_container, oChild, null).commit();
        } catch (Exception ignore) {
        }
    }
}
