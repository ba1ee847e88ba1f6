/*
 * Builds the statistics screen. Signed-in users get a list of stats rows, and signed-out users get
 * a sign-in banner instead. The activity is held through a weak reference and cast to
 * AuthOnboardingActivity, FragmentActivity or Context as each call needs. onViewCreated fills the
 * items, banner and RecyclerView once, and refresh repeats that work when the fragment becomes
 * visible and the sign-in state has changed, or is forced after a configuration change. The
 * fragment is registered on EventBus between onStart and onStop, and a sticky message with code
 * 200 rebuilds the list.
 */
package app.review.list;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.HomeAdapter;
import app.media.TouchFadeListener;
import events.MessageEvent;
import com.google.firebase.perf.FirebasePerformance;
import res.R;
import app.home.model.StatsItem;
import app.home.model.StatsList;

import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.circleProgress.CircleProgressView.StatsData;
import com.google.firebase.perf.metrics.Trace;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class YouStatsFragment extends Fragment
{
    public RecyclerView recyclerView;
    public RelativeLayout container;
    public ArrayList<StatsItem> items = new ArrayList<>();

    /**
     * Mirrors the last setMenuVisibility value; configuration changes rebuild the screen only
     * while it is true.
     */
    public boolean visible = false;

    /**
     * Last value of getState applied by refresh. The starting value of -1 matches neither state,
     * so the first refresh always rebuilds. onViewCreated does not set it, so the first visible
     * refresh after view creation rebuilds again.
     */
    public int lastState = -1;

    /**
     * Set in onViewCreated. Every method below dereferences it, so they assume the view has been
     * created first.
     */
    public WeakReference activityRef;

    private void setupRecyclerView()
    {
        // Wires the list only while the view exists and the activity is still alive;
        // otherwise nothing happens.
        if(getView() != null && recyclerView != null && activityRef != null && activityRef.get() != null)
        {
            recyclerView.setLayoutManager(new LinearLayoutManager((Context) activityRef.get()));
            // Freezes layout and scrolling of the RecyclerView, which shows the rows as a fixed
            // block.
            recyclerView.suppressLayout(true);

            // A new adapter is built on every call, over the shared items list.
            HomeAdapter adapter = new HomeAdapter((Context) activityRef.get(), items);
            recyclerView.setAdapter(adapter);
        }
    }

    public final void updateBanner()
    {
        // Signed-out users get a freshly inflated banner that replaces whatever the container
        // held.
        if(!((AuthOnboardingActivity)activityRef.get()).isUserSignedIn())
        {
            LayoutInflater inflater = (LayoutInflater) ((FragmentActivity) activityRef.get()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View v = inflater.inflate(R.layout.banner_profile_layout, null);
            container.removeAllViews();
            container.addView(v);
            container.setVisibility(View.VISIBLE);

            LinearLayout btn = v.findViewById(R.id.llCall);

            TouchFadeListener listener = new TouchFadeListener(btn, true);
            listener.setClickFilter(view ->
            {
                // Tapping the banner posts a sticky MessageEvent with code 201. Returning false
                // from the filter leaves further click handling to TouchFadeListener's own logic.
                EventBus.getDefault().postSticky(new MessageEvent(201));

                return false;
            });
        }
        else
        {
            container.removeAllViewsInLayout();
            container.setVisibility(View.GONE);
        }
    }

    /**
     * 1 when signed in and 0 otherwise, so refresh can detect a sign-in or sign-out.
     */
    public final int getState()
    {
        int state;
        if(((AuthOnboardingActivity)activityRef.get()).isUserSignedIn())
        {
            state = 1;
        }
        else
        {
            state = 0;
        }
        return state;
    }

    public final StatsList buildStatsData()
    {
        // Without a context the result is an empty StatsList.
        ArrayList<StatsData> progressList = new ArrayList<>();

        if(getContext() != null)
        {
            boolean showFlash = AppUtils.hasDescriptorForLanguage((Context) activityRef.get(), AppUtils.getOrCreateStoredValue((Context) activityRef.get()));
            boolean showVideos = AppUtils.hasMediaForLanguage((Context) activityRef.get(), AppUtils.getOrCreateStoredValue((Context) activityRef.get()));

            // Rows are ids 0 to 3. The third StatsData argument is stats_icon only when some row
            // comes before it, otherwise -1. For example, with no flashcards but with videos, the
            // videos row gets -1 and the vocab row gets stats_icon. The words row is always last,
            // and its fourth argument is -1 instead of a chevron.
            if (showFlash)
                progressList.add(new StatsData(0,
                        ((FragmentActivity) activityRef.get()).getResources().getString(R.string.flashcards),
                        -1,
                        R.drawable.ic_chevron_right));

            if (showVideos)
                progressList.add(new StatsData(1,
                        ((FragmentActivity) activityRef.get()).getResources().getString(R.string.videos),
                        showFlash ? R.drawable.stats_icon : -1,
                        R.drawable.ic_chevron_right));

            progressList.add(new StatsData(2,
                    ((FragmentActivity) activityRef.get()).getResources().getString(R.string.vocab),
                    showFlash || showVideos ? R.drawable.stats_icon : -1,
                    R.drawable.ic_chevron_right));

            progressList.add(new StatsData(3,
                    ((FragmentActivity) activityRef.get()).getResources().getString(R.string.words),
                    R.drawable.stats_icon,
                    -1));
        }

        return new StatsList(progressList);
    }

    public final void loadItems()
    {
        if (items == null)
        {
            items = new ArrayList<>();
        }

        // When signed out, items is left as it was, neither cleared nor refilled.
        boolean signInStatement = ((AuthOnboardingActivity)activityRef.get()).isUserSignedIn();
        if(signInStatement)
        {
            // Rebuilt in a fixed order: type 9, the stats row (1) carrying buildStatsData, 2, 3,
            // an optional 4 when the alphabet challenge exists, then 5.
            items.clear();
            items.add(new StatsItem(9));
            items.add(new StatsItem(1, buildStatsData()));
            items.add(new StatsItem(2));
            items.add(new StatsItem(3));

            if(AppUtils.hasChallengeAlphabet((Context) activityRef.get()))
            {
                items.add(new StatsItem(4));
            }

            items.add(new StatsItem(5));
        }
    }

    public final void refresh(boolean result)
    {
        // Rebuilds when the sign-in state differs from the last applied one, or always when result
        // is true.
        if (lastState != getState() || result)
        {
            loadItems();
            setupRecyclerView();
            updateBanner();

            // Records the state only after the rebuild, so a later call with the same state and
            // result false does nothing.
            lastState = getState();
        }
    }

    @Override
    public void setMenuVisibility(boolean visible)
    {
        super.setMenuVisibility(visible);
        this.visible = visible;

        if (visible)
        {
            // Becoming visible rebuilds only if the sign-in state changed.
            refresh(false);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        //rebuild items
        if (visible)
        {
            // Forces a rebuild, since resources such as the row labels may change with the new
            // configuration.
            refresh(true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.home_layout, container, false);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState)
    {
        // Times the view setup as a performance trace and stops it at the end of this method.
        Trace trace = FirebasePerformance.startTrace("YouStatsFragment");
        super.onViewCreated(v, savedInstanceState);

        // Must come first, because loadItems, updateBanner and setupRecyclerView all read the
        // activity through this reference.
        activityRef =  new WeakReference(getActivity());

        recyclerView = v.findViewById(R.id.main_recycler);
        container = v.findViewById(R.id.rlAdsContainer);

        // Items are filled before setupRecyclerView so that the adapter starts with the rows.
        loadItems();
        updateBanner();
        setupRecyclerView();
        trace.stop();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event)
    {
        // A sticky event with code 200 is delivered on the main thread, also right after
        // registration in onStart if one is already posted. It reloads the items and reattaches
        // the list without touching the banner.
        if (event != null && event.getCode() == 200)
        {
            loadItems();
            setupRecyclerView();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Checked because onStart can run again after onStop, and registering twice on EventBus
        // throws.
        if (!EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
