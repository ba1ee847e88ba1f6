package app.settings;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import pages.ChildPage;
import pages.InfoPage;
import pages.ProgressPage;

/**
 * Page 55, hosting a two-step flow of child pages. ProgressPage is shown first, then InfoPage when
 * it reports next.
 */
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

        // Any exception while setting up the children is swallowed, leaving the page without a
        // child.
        try {
            setPageShown(55);
            ChildPage oChild = new ProgressPage();
            // Child pages are not dismissible. Closing either one navigates back from this page.
            oChild.setDismissible(false);
            oChild.setPageListener(new ChildPage.PageListener() {
                @Override
                public void onClose() {
                    navigateBack(55);
                }

                @Override
                public void onNext() {
                    ChildPage oChild = new InfoPage();
                    oChild.setPageListener(new ChildPage.PageListener() {
                        @Override
                        public void onClose() {
                            navigateBack(55);
                        }

                        @Override
                        public void onNext() {

                        }
                    });
                    oChild.setDismissible(false);

                    // The second page goes into the same child_container used by the first.
                    getChildFragmentManager().s().t(ResourceIds.child_container, oChild, null).i();
                }
            });

            getChildFragmentManager().s().c(ResourceIds.child_container, oChild, null).i();
        } catch (Exception ignore) {
        }
    }
}
