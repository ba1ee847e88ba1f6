/*
 * Shows a download screen for one lesson and lets the user retry a failed download. bindViews
 * reads the lesson id, checks subscription access, finds the default category and its first child,
 * builds the progress key and wires the retry click. It runs from onViewCreated and again after a
 * configuration change rebuilds the layout. Only failures reach the screen: either a matching
 * DownloadEvent with status 2 or a stored state checked at bind time switches it to the retry
 * state.
 */
package app.download;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.ResourceDownloader;

import dialogs.MessageDialog2;
import dialogs.MessageDialog;

import lessons.LessonInfo;

import org.greenrobot.eventbus.ThreadMode;

import app.billing.GameProgress;
import app.billing.SubscriptionManager;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;

import downloadevents.DownloadEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import androidx.core.content.ContextCompat;

public class LessonFragment extends Fragment {
    /**
     * Set to the activity in bindViews and used for dialogs, strings and drawables, and for the
     * null checks before view updates.
     */
    private Context con;
    private int lessonId;
    private String progressKey;
    /**
     * Recomputed on every bind from SubscriptionManager for the stored user id.
     */
    private boolean hasAccess;

    private ProgressBar progressBar;
    private LottieAnimationView animationView;
    private TextView messageView;

    private final String failTag = "download_fail";

    public LessonFragment() {
    }

    /**
     * The lesson id is stored under resource_arg_1 and read back in bindViews.
     */
    public static LessonFragment newInstance(int lessonId) {
        LessonFragment fragment = new LessonFragment();
        Bundle args = new Bundle();
        args.putInt("resource_arg_1", lessonId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Rebuilds the layout in place: it clears the current root's children, inflates a fresh layout
     * through onCreateView, adds it and rebinds, so the fields point at the new views and the key
     * is rebuilt.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            ViewGroup viewGroup = (ViewGroup) getView();

            if (getActivity() != null && viewGroup != null) {
                viewGroup.removeAllViewsInLayout();

                View view = onCreateView(getActivity().getLayoutInflater(), viewGroup, null);
                viewGroup.addView(view);

                bindViews(view);
            }
        } catch (NullPointerException ex) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsPrimary.downloadLayout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    private void bindViews(View view) {
        con = getActivity();

        Bundle bundle = getArguments();

        hasAccess = SubscriptionManager.getInstance(con).isCurrentStatusActive(AppUtils.getOrCreateStoredValue(con));

        if (bundle != null) {
            if (bundle.containsKey("resource_arg_1"))
                lessonId = bundle.getInt("resource_arg_1");
        }

        int userId = AppUtils.getOrCreateStoredValue(con);

        int level = 1;
        int category = 1;

        // The lesson id is passed as the course argument here and later to enqueueDownload.
        LessonInfo lessonInfo = AppUtils.getDefaultCategory(getActivity(), lessonId, userId);
        if (lessonInfo != null && lessonInfo.getChildren() != null) {
            category = lessonInfo.getId();
            level = ((LessonInfo.Item) lessonInfo.getChildren().get(0)).getId();
        }

        // Uses the same format as DownloadFragment's mode-0 key; for example lesson 3, user 7,
        // category 2 and level 5 give "3_7_2_5".
        progressKey = lessonId + "_" + userId + "_" + category + "_" + level;

        animationView = view.findViewById(ResourceIds.downloadAnimation);
        animationView.playAnimation();

        messageView = view.findViewById(ResourceIds.downloadMessage);

        progressBar = view.findViewById(ResourceIds.downloadProgress);
        progressBar.setTag(progressKey + "_bar");

        // Effectively final copies, so the anonymous listeners can capture the derived ids.
        int finalLevel = level;
        int finalCategory = category;
        messageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A click retries only after showDownloadFailed has tagged the message. A network
                // type of 0 shows the connection dialog, 1 asks first, and anything else enqueues
                // at once.
                if (v.getTag() != null && v.getTag().equals(failTag)) {
                    if (AppUtils.getNetworkType(con) == 0) {
                        new MessageDialog().showTitledMessage(con, con.getString(StringIds.connectionErrorTitle), con.getString(StringIds.connectionErrorMessage));
                    }else if (AppUtils.getNetworkType(con) == 1) {
                        MessageDialog2 confirmDialog = new MessageDialog2(con);
                        confirmDialog.showSimple(con.getResources().getString(StringIds.downloadDialogTitle),
                                con.getResources().getString(StringIds.downloadDialogMessage),
                                con.getResources().getString(StringIds.downloadDialogFirstButton),
                                con.getResources().getString(StringIds.downloadDialogSecondButton),
                                true);
                        confirmDialog.setChoiceListener(new MessageDialog2.ChoiceListener() {
                            @Override
                            public boolean onPrimary() {
                                // The first dialog choice leaves the screen in its retry state.
                                return false;
                            }

                            @Override
                            public boolean onSecondary() {
                                if (con != null) {
                                    // Enqueues the same lesson, then resets the tag, animation,
                                    // drawable and message that showDownloadFailed changed.
                                    ResourceDownloader.getInstance(getActivity(), hasAccess).enqueueDownload(lessonId, userId, finalCategory, finalLevel);
                                    progressBar.setTag(progressKey + "_bar");
                                    animationView.playAnimation();
                                    progressBar.setProgressDrawable(ContextCompat.getDrawable(con, DrawableIds.progressDrawable));
                                    messageView.setVisibility(View.GONE);
                                }
                                return false;
                            }
                        });
                    }else{
                        if(con != null){
                            ResourceDownloader.getInstance(getActivity(), hasAccess).enqueueDownload(lessonId, userId, finalCategory, finalLevel);
                            progressBar.setTag(progressKey + "_bar");
                            animationView.playAnimation();
                            progressBar.setProgressDrawable(ContextCompat.getDrawable(con, DrawableIds.progressDrawable));
                            messageView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });

        // A true result shows the retry state straight away on every bind, including after a
        // configuration change.
        if (isDownloadAllowed())
            showDownloadFailed();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DownloadEvent event) {
        // Only status 2 is acted on; progress and completion posts with this key are ignored.
        if (event != null && event.getKey().equals(progressKey)) {
            if (event.getStatus() == 2) showDownloadFailed();
        }
    }

    /**
     * level holds the category id and category holds the first child's id, in the same order
     * DownloadFragment passes to getState. A missing category or any exception returns
     * false.
     */
    private boolean isDownloadAllowed() {
        int userId = AppUtils.getOrCreateStoredValue(con);
        int level, category;

        LessonInfo lessonInfo = AppUtils.getDefaultCategory(getActivity(), lessonId, userId);

        if (lessonInfo != null) {
            try {
                level = lessonInfo.getId();
                category = ((LessonInfo.Item) lessonInfo.getChildren().get(0)).getId();

                int downloadStatus = new GameProgress(getActivity()).getState(userId, lessonId, level, category, hasAccess);

                // State 5 always shows the retry state. State 3 does so only while getNetworkType
                // reports 0. Any other state leaves the animation running.
                if (downloadStatus != 5) {
                    return downloadStatus == 3 && AppUtils.getNetworkType(getContext()) == 0;
                } else
                    return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Skipped when bindViews found no activity. Otherwise it stops the animation, empties the bar
     * with the failed drawable and turns the message into the retry button.
     */
    private void showDownloadFailed() {
        if (con != null) {
            animationView.pauseAnimation();
            progressBar.setProgress(0);
            progressBar.setProgressDrawable(ContextCompat.getDrawable(con, DrawableIds.progressFailedDrawable));
            messageView.setTag(failTag);
            messageView.setVisibility(View.VISIBLE);
        }
    }
}
