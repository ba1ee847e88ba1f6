/*
 * Shows the download screen for game resources and drives one download according to an integer
 * mode read from the arguments. onCreateView reads the ids and the mode, and onViewCreated finds
 * the default category and its first level, builds the progress key and starts the download behind
 * a network check. scheduleDownload then picks the ResourceDownloader call for the mode.
 * DownloadEvent posts whose key matches progressKey animate the bar, show the retry state or tell
 * the hosting wpActivity that resources are ready. Modes 2 and 4 inflate a loading layout with no
 * message, animation or progress views, so every use of those views is guarded by a check for
 * those two modes.
 */
package app.download;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.ResourceDownloader;

import java.util.ArrayList;

import app.anim.ProgressAnimation;
import app.games.screens.BaseGameFragment;
import app.billing.GameProgress;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;

import dialogs.MessageDialog2;
import dialogs.MessageDialog;

import downloadevents.DownloadEvent;

import events.GameEvent;

import lessons.LessonInfo;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import androidx.core.content.ContextCompat;

public class DownloadFragment extends BaseGameFragment {
    private TextView messageView;
    private LottieAnimationView animationView;
    private ProgressBar progressBar;
    /**
     * Compared against DownloadEvent.getKey(). Modes 1 to 4 share "favourite_progress"; any other
     * mode builds the key from course, user, category and level.
     */
    private String progressKey;

    /**
     * Ids handed to AppUtils for the batch downloads of modes 1 and 3. It must be set through
     * setFavouriteList before onViewCreated, because those downloads are scheduled there.
     */
    private ArrayList favouriteList;
    private int userId;
    private int courseId;
    private int unitId;
    private int lessonId;
    /**
     * In onViewCreated, levelNumber receives the category id and stepNumber the first child id,
     * and scheduleDownload passes them to enqueueDownload in that order.
     */
    private int levelNumber;
    private int stepNumber;

    private final String failTag = "download_fail";

    /**
     * Stays 0 when the arguments lack resource_arg_4.
     */
    private int mode = 0;

    public DownloadFragment() {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GameEvent event) {
        // A GameEvent with action 1 closes the game through the hosting AbstractActivity; other
        // actions are ignored.
        if (event != null && event.getAction() == 1) {
            if (getActivity() instanceof AbstractActivity)
                ((AbstractActivity) getActivity()).closeGame();
        }
    }

    /**
     * Start path for modes 1 to 4. Unlike startDownload, a network type of 0 also puts the screen
     * into the retry state, and the first dialog choice closes the game without checking the mode.
     */
    private void startDownloadChecked() {
        if (AppUtils.getNetworkType(getActivity()) == 0) {
            showDownloadFailed();
            new MessageDialog().showTitledMessage(getActivity(), getString(StringIds.connectionErrorTitle), getString(StringIds.connectionErrorMessage));
        } else if (AppUtils.getNetworkType(getActivity()) == 1) {
            MessageDialog2 confirmDialog = new MessageDialog2(getActivity());
            confirmDialog.showSimple(getResources().getString(StringIds.downloadDialogTitle),
                    getResources().getString(StringIds.downloadDialogMessage),
                    getResources().getString(StringIds.downloadDialogFirstButton),
                    getResources().getString(StringIds.downloadDialogSecondButton),
                    true);
            confirmDialog.setChoiceListener(new MessageDialog2.ChoiceListener() {
                @Override
                public boolean onPrimary() {

                    if (getActivity() instanceof AbstractActivity)
                        ((AbstractActivity) getActivity()).closeGame();
                    return false;
                }

                @Override
                public boolean onSecondary() {
                    if (getActivity() != null) {
                        scheduleDownload();
                        // Modes 2 and 4 have no bound download views, so for them only the
                        // download itself is scheduled.
                        if (mode != 2 && mode != 4) {
                            progressBar.setTag(progressKey + "_bar");
                            animationView.playAnimation();
                            progressBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), DrawableIds.progressDrawable));
                            messageView.setVisibility(View.GONE);
                        }
                    }
                    return false;
                }
            });
        } else {
            // Any network type other than 0 or 1 starts the download without asking.
            if (getActivity() != null) {
                scheduleDownload();
                if (mode != 2 && mode != 4) {
                    progressBar.setTag(progressKey + "_bar");
                    animationView.playAnimation();
                    progressBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), DrawableIds.progressDrawable));
                    messageView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Start path for mode 0 and for the retry click. It is only reached when the download views
     * are bound, so its view updates need no mode guard. With a network type of 0 it shows only
     * the connection dialog and leaves the screen as it is.
     */
    private void startDownload() {
        if (AppUtils.getNetworkType(getActivity()) == 0) {
            new MessageDialog().showTitledMessage(getActivity(), getString(StringIds.connectionErrorTitle), getString(StringIds.connectionErrorMessage));
        } else if (AppUtils.getNetworkType(getActivity()) == 1) {
            MessageDialog2 confirmDialog = new MessageDialog2(getActivity());
            confirmDialog.showSimple(getResources().getString(StringIds.downloadDialogTitle),
                    getResources().getString(StringIds.downloadDialogMessage),
                    getResources().getString(StringIds.downloadDialogFirstButton),
                    getResources().getString(StringIds.downloadDialogSecondButton),
                    true);
            confirmDialog.setChoiceListener(new MessageDialog2.ChoiceListener() {
                @Override
                public boolean onPrimary() {
                    // The first dialog choice closes the game only in modes 1 to 4; in mode 0 it
                    // leaves the screen unchanged.
                    if (mode == 1 || mode == 2 || mode == 4 || mode == 3) {
                        if (getActivity() != null)
                            ((AbstractActivity) getActivity()).closeGame();
                    }
                    return false;
                }

                @Override
                public boolean onSecondary() {
                    if (getActivity() != null) {
                        // Schedules the download, then resets the bar tag, restarts the animation,
                        // restores the normal drawable and hides the message, undoing what
                        // showDownloadFailed set.
                        scheduleDownload();
                        progressBar.setTag(progressKey + "_bar");
                        animationView.playAnimation();
                        progressBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), DrawableIds.progressDrawable));
                        messageView.setVisibility(View.GONE);
                    }
                    return false;
                }
            });
        } else {
            if (getActivity() != null) {
                scheduleDownload();
                progressBar.setTag(progressKey + "_bar");
                animationView.playAnimation();
                progressBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), DrawableIds.progressDrawable));
                messageView.setVisibility(View.GONE);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DownloadEvent event) {

        // Dropping events whose key differs keeps posts from other downloads off this screen.
        if (event != null && event.getKey().equals(progressKey)) {
            switch (event.getStatus()) {
                // download finished
                case 1:
                    // Marks resources as downloaded before calling the activity, then routes by
                    // mode: mode 2 goes to the placement callback, mode 4 to the word callback
                    // with -1, and any other mode to the lesson callback with unitId and lessonId.
                    AppPreferences.setResourcesDownloaded(getActivity(), true);

                    if (mode == 2)
                        ((wpActivity) activityReference.get()).onPlacementResourcesReady();
                    else if (mode == 4)
                        ((wpActivity) activityReference.get()).onPlacementWordResourcesReady(-1);
                    else
                        ((wpActivity) activityReference.get()).onLessonResourcesReady(unitId, lessonId);
                    break;
                // download failed
                case 2:
                    showDownloadFailed();
                    break;
                // download progress
                case 3:
                    // Modes 2 and 4 have no progress bar, so progress posts are ignored there.
                    if (mode == 2 || mode == 4) return;
                    // Animates from the bar's current value to the reported one over 250 ms at
                    // constant speed (for example from 40 to 65) instead of jumping.
                    Animation a = new ProgressAnimation(progressBar, progressBar.getProgress(), event.getProgress());
                    a.setDuration(250);
                    a.setInterpolator(new LinearInterpolator());
                    progressBar.startAnimation(a);
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle bundle = getArguments();

        // Without arguments, every id and the mode stay 0 and userId is not filled in. With
        // arguments but no resource_arg_5, the user id comes from AppUtils.getOrCreateStoredValue.
        if (bundle != null) {
            if (bundle.containsKey("resource_arg_1"))
                courseId = bundle.getInt("resource_arg_1");
            if (bundle.containsKey("resource_arg_2"))
                unitId = bundle.getInt("resource_arg_2");
            if (bundle.containsKey("resource_arg_3"))
                lessonId = bundle.getInt("resource_arg_3");
            if (bundle.containsKey("resource_arg_4"))
                mode = bundle.getInt("resource_arg_4");
            if (bundle.containsKey("resource_arg_5"))
                userId = bundle.getInt("resource_arg_5");
            else
                userId = AppUtils.getOrCreateStoredValue(getActivity());
        }

        return inflater.inflate(mode == 2 || mode == 4 ? ResourceIdsPrimary.downloadLoadingLayout : ResourceIdsPrimary.downloadLayout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Mode 3 forces hasAccess on before isDownloadPending and the downloader read it.
        if (mode == 3)
            hasAccess = true;

        if (mode == 2 || mode == 4) {
            LottieAnimationView lottie = view.findViewById(ResourceIds.loadingAnimation);
            if (lottie != null)
                lottie.setAnimation(AppUtils.getLoadingAnimationName(getContext()));
        }

        // This lookup uses courseId before a value of -1 is replaced below.
        LessonInfo lessonInfo = AppUtils.getDefaultCategory(getActivity(), courseId, userId);

        int categoryNumber = 1, levelNumber = 1;
        if (lessonInfo != null && lessonInfo.getChildren() != null) {
            categoryNumber = lessonInfo.getId();
            levelNumber = ((LessonInfo.Item) lessonInfo.getChildren().get(0)).getId();
        }

        this.levelNumber = categoryNumber;
        this.stepNumber = levelNumber;

        // From here on a courseId of -1 becomes 2, so the progress key, isDownloadPending and the
        // scheduled download all use 2.
        if (courseId == -1)
            courseId = 2;

        // Example for mode 0: courseId 3, userId 7, category 2 and first level 5 give "3_7_2_5",
        // and the bar is tagged "3_7_2_5_bar".
        if (mode == 1 || mode == 2 || mode == 4 || mode == 3)
            progressKey = "favourite_progress";
        else
            progressKey = courseId + "_" + userId + "_" + categoryNumber + "_" + levelNumber;

        if ((mode != 2 && mode != 4)) {
            messageView = view.findViewById(ResourceIds.downloadMessage);
            animationView = view.findViewById(ResourceIds.downloadAnimation);

            animationView.playAnimation();

            progressBar = view.findViewById(ResourceIds.downloadProgress);
            progressBar.setTag(progressKey + "_bar");

            // The message works as a retry button only after showDownloadFailed has tagged it with
            // failTag; clicks before that do nothing.
            messageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (v.getTag() != null && v.getTag().equals(failTag))
                        startDownload();
                }
            });
        }

        // In mode 0, a stored state of 5 for the default category shows the retry state, yet
        // startDownload below still runs.
        if (isDownloadPending() && mode == 0)
            showDownloadFailed();

        // Mode 0, and any value outside 1 to 4, starts through startDownload; modes 1 to 4 go
        // through startDownloadChecked.
        if (mode != 1 && mode != 2 && mode != 4 && mode != 3)
            startDownload();
        else
            startDownloadChecked();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The check avoids a second registration, which EventBus rejects with an exception. Events
        // posted while the fragment is stopped are not received.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * True only when GameProgress reports state 5 for the default category and its first child; a
     * missing category or any exception gives false.
     */
    private boolean isDownloadPending() {
        LessonInfo lessonInfo = AppUtils.getDefaultCategory(getActivity(), courseId, userId);
        int categoryNumber, levelNumber;

        if (lessonInfo != null) {
            try {
                categoryNumber = lessonInfo.getId();
                levelNumber = ((LessonInfo.Item) lessonInfo.getChildren().get(0)).getId();
                GameProgress gameProgress = new GameProgress(getActivity());
                return gameProgress.getState(userId, courseId, categoryNumber, levelNumber, hasAccess) == 5;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Modes 2 and 4 both fetch placement resources. Modes 1 and 3 batch-download the ids AppUtils
     * derives from favouriteList. Any other value schedules nothing.
     */
    private void scheduleDownload() {
        switch (mode) {
            case 0:
                ResourceDownloader.getInstance(getActivity(), hasAccess).enqueueDownload(courseId, userId, levelNumber, stepNumber);
                break;
            case 2:
                ResourceDownloader.getInstance(getActivity(), hasAccess).downloadPlacementResources();
                break;
            case 4:
                ResourceDownloader.getInstance(getActivity(), hasAccess).downloadPlacementResources();
                break;
            case 3:
                ResourceDownloader.getInstance(getActivity(), hasAccess).downloadLevelsBatch(userId, AppUtils.getCombinedIds(getActivity(), userId, favouriteList));
                break;
            case 1:
                ResourceDownloader.getInstance(getActivity(), hasAccess).downloadLevelsBatch(userId, AppUtils.getSecondaryIds(getActivity(), userId, favouriteList));
                break;
        }
    }

    /**
     * Empties the bar with the failed drawable, pauses the animation, and tags and shows the
     * message so that its click starts a retry. It does nothing once the fragment is detached and
     * touches no views in modes 2 and 4.
     */
    private void showDownloadFailed() {

        if (getActivity() != null) {
            if (mode != 2 && mode != 4) {
                progressBar.setProgress(0);
                animationView.pauseAnimation();
                progressBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), DrawableIds.progressFailedDrawable));
                messageView.setTag(failTag);
                messageView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setFavouriteList(ArrayList value) {
        favouriteList = value;
    }
}
