/*
 * Shows the reward screen for a completed task. Arguments give the app id, game type and task id,
 * and the completion is saved through TaskHelper. That task's rewards, status icon and description
 * are then loaded for the stored user value and put into the views. Close and back both call
 * finishTask, which proceeds to the next step on a wpActivity host and otherwise shows this
 * fragment again.
 */
package endgame;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.media.TouchFadeListener;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;
import app.task.TaskHelper;

import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

public class EndGameTaskFragment extends Fragment {
    //region Property
    private int appId;
    private int gameType;
    /**
     * Stays 0 when there are no arguments. In that case no completion is saved, but the lookups
     * below still run with task id 0.
     */
    private int taskId = 0;
    //endregion


    //region Fragment Override

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsPrimary.endGameTask, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getContext() != null) {
            TaskHelper taskHelper = new TaskHelper(getContext());

            if (getArguments() != null) {
                appId = getArguments().getInt("AppID", 2);
                gameType = getArguments().getInt("gameType", 0);
                taskId = getArguments().getInt("taskID", 0);

                // Saved on every view creation that has arguments, including recreation after a
                // restore.
                taskHelper.saveCompletion(getContext(), AppUtils.getOrCreateStoredValue(getContext()), appId, taskId, 0);
            }

            int userId = AppUtils.getOrCreateStoredValue(getContext());
            // rewards is read by index, matching the text views below: 0 is the plan score, 1 the
            // score, 2 the second collection and 3 the first collection.
            int[] rewards = taskHelper.getTaskRewards(getContext(), userId, taskId);
            // The status icon is a drawable resource id, set directly on the image view.
            int coverId = taskHelper.getStatusIcon(getContext(), userId, taskId);
            String titleValue = taskHelper.getTaskDescription(getContext(), userId, taskId);

            ImageView iconAchivementTitle = (ImageView) view.findViewById(ResourceIds.achievementIcon);
            TextViewCustom txtViewAchText = (TextViewCustom) view.findViewById(ResourceIds.achievementText);
            TextView txtViewAchTitle = (TextViewCustom) view.findViewById(ResourceIds.achievementTitle);

            TextView txtViewScore = (TextViewCustom) view.findViewById(ResourceIds.scoreText);
            TextView txtScoreForPlan = (TextViewCustom) view.findViewById(ResourceIds.planScoreText);
            TextView txtViewCollectionFirst = (TextViewCustom) view.findViewById(ResourceIds.collectionFirstText);
            TextView txtViewCollectionSecond = (TextViewCustom) view.findViewById(ResourceIds.collectionSecondText);

            View linLayoutCollectionFirst = view.findViewById(ResourceIds.collectionFirstLayout);
            View linLayoutCollectionSecond = view.findViewById(ResourceIds.collectionSecondLayout);
            View viewClose = view.findViewById(ResourceIds.taskCloseButton);

            txtViewAchTitle.setText(getResources().getString(StringIds.taskCompleted));

            // The description is rendered as HTML by the custom text view.
            txtViewAchText.setTextHtml(titleValue);

            txtScoreForPlan.setText("+" + rewards[0]);
            txtViewScore.setText("+" + rewards[1]);

            // The texts are set first, then any row whose reward is zero or less is hidden. For
            // example, rewards[2] = 0 hides the second row even though its text reads "+0".
            txtViewCollectionSecond.setText("+" + rewards[2]);
            txtViewCollectionFirst.setText("+" + rewards[3]);

            if (rewards[2] <= 0) {
                linLayoutCollectionSecond.setVisibility(View.GONE);
            }
            if (rewards[3] <= 0) {
                linLayoutCollectionFirst.setVisibility(View.GONE);
            }

            iconAchivementTitle.setImageResource(coverId);

            TouchFadeListener touchclose = new TouchFadeListener(viewClose, true);
            // Close runs finishTask through a plain click listener rather than a click filter.
            touchclose.setClickListener(new TouchFadeListener.ClickListener() {
                @Override
                public void onClick(View v) {
                    finishTask();
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only BACK on key-up is consumed and sent to finishTask; other keys return
                    // false.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            finishTask();

                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    //endregion

    //region Methods
    private void finishTask(){
        // Any host other than a wpActivity must be a FragmentActivity for the fallback cast.
        if (getContext() instanceof wpActivity) {
            ((wpActivity) getContext()).proceedToNextStep();
        } else {
            AppUtils.showFragment(((FragmentActivity) getContext()), EndGameTaskFragment.this);
        }
    }
    //endregion
}
