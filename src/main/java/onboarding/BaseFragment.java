package onboarding;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Base of every onboarding page hosted by OnboardingPagerFragment (through adapters.StepAdapter).
 * The pages were written against several names for the same things: the host's listener (one
 * Navigator under each of its field names), the hook that reports the page's state to the host
 * (one per page, all run on resume) and the flow type getter.
 */
public abstract class BaseFragment extends Fragment {

    private static final String ARG_FLOW_TYPE = "onboarding_flow_type";

    /** The action of a page's state item (the label button); the host passes the tapped view. */
    public interface ActionListener {
        void onAction(View view);
    }

    public interface ClickListener {
        void onClick(@Nullable View view);
    }

    public interface Callback {
        void onAction(View view);
    }

    public interface ButtonListener {
        void onClick(View view);
    }

    /**
     * The host's page listener under the names the pages call it by: state updates, a jump to a
     * page, the next page and leaving the page.
     */
    public static class Navigator {
        private final OnboardingPagerFragment.PageListener host;

        public Navigator(OnboardingPagerFragment.PageListener host) {
            this.host = host;
        }

        public void onStepUpdated(OnboardingItem item) { host.onStepUpdated(item); }
        public void onPageItemCreated(OnboardingItem item) { host.onStepUpdated(item); }
        public void onPageState(OnboardingItem item) { host.onStepUpdated(item); }
        public void onScreenInfo(OnboardingItem item) { host.onStepUpdated(item); }
        public void onPageMessage(OnboardingItem item) { host.onStepUpdated(item); }
        public void showPage(OnboardingItem item) { host.onStepUpdated(item); }
        public void showMessage(OnboardingItem item) { host.onStepUpdated(item); }
        public void show(OnboardingItem item) { host.onStepUpdated(item); }
        public void track(OnboardingItem item) { host.onStepUpdated(item); }

        public void onPageChanged(int page) { host.onPageChanged(page); }
        public void onNavigate(int page) { host.onPageChanged(page); }
        public void openPage(int page) { host.onPageChanged(page); }
        public void navigate(int page) { host.onPageChanged(page); }

        public void onNextRequested() { host.onNextRequested(); }
        public void onForward() { host.onNextRequested(); }
        public void next() { host.onNextRequested(); }
        public void show() { host.onNextRequested(); }
        public void skip() { host.onNextRequested(); }

        public void onExitRequested() { host.onExitRequested(); }
        public void onBack() { host.onExitRequested(); }
    }

    public Navigator pagerCallback, pageListener, callback, navigationListener, navigator, listener,
            callbacks, eventTracker;

    /** Called by the adapter that creates the page. */
    public void setPageListener(OnboardingPagerFragment.PageListener host, int flowType) {
        Navigator nav = host == null ? null : new Navigator(host);
        pagerCallback = pageListener = callback = navigationListener = navigator = listener =
                callbacks = eventTracker = nav;
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        args.putInt(ARG_FLOW_TYPE, flowType);
        setArguments(args);
    }

    /** The onboarding type (RemoteConfigReader.getOnboardingType) the page numbers follow. */
    public int getLayoutType() {
        return getArguments() != null ? getArguments().getInt(ARG_FLOW_TYPE, 1) : 1;
    }

    public int getMode() { return getLayoutType(); }
    public int getScreenType() { return getLayoutType(); }
    public int getFlowMode() { return getLayoutType(); }
    public int getFlowType() { return getLayoutType(); }
    public int getOnboardingType() { return getLayoutType(); }

    // The page reports its state to the host in one of these; each page overrides its own.
    public void addItems() {}
    public void addScreenItem() {}
    public void logScreenEvent() {}
    public void createPageItem() {}
    public void notifyPageState() {}
    public void sendScreenInfo() {}
    public void configurePage() {}
    public void sendPageMessage() {}
    public void logScreenView() {}
    public void setupActions() {}
    public void showPageMessage() {}
    public void showTrialOffer() {}

    @Override
    public void onResume() {
        super.onResume();
        // Pages created again by the framework (not through the adapter) have no host listener
        // and report nothing.
        if (pageListener == null) return;
        addItems();
        addScreenItem();
        logScreenEvent();
        createPageItem();
        notifyPageState();
        sendScreenInfo();
        configurePage();
        sendPageMessage();
        logScreenView();
        setupActions();
        showPageMessage();
        showTrialOffer();
    }
}
