/*
 * Shows the end-game achievement reward screen and then routes the host activity onward. Arguments
 * give the app id, the game type and a serialized AchievementLevel. When one is present, the first
 * creation grants its rewards, records it and uploads achievements; the view then shows its icon,
 * title, text and reward counts, and continue opens a promo screen. When none is present, and
 * whenever close or back is pressed, loadAchievementData looks up a current achievement on a
 * worker thread. Back on the UI thread it shows that achievement, replays the level, proceeds or
 * closes the end game, steered by appId and gameType.
 */
package endgame;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.billing.CountStats;
import app.billing.ProgressCalculator;
import app.media.AchievementManager;
import app.media.AchievementManager.AchievementLevel;
import app.media.ScreenTracker;
import app.media.TouchFadeListener;
import app.res2.AnimIds;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.review.list.PromoFragment;

import com.norvotix.activities.baseGames.AbcActivity;
import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.activities.baseGames.RulesActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

public class EndGameAchievementsFragment extends Fragment {
    //region Property
    private int appId;
    /**
     * Game type from the arguments. Value 1 selects the Abc route, and 13 selects the close-only
     * route when no achievement is found.
     */
    private int gameType;

    /**
     * The achievement to display, taken from the arguments. When it is null, onViewCreated goes
     * straight to the lookup and fills no views.
     */
    private AchievementLevel achievementData;
    //endregion


    //region Fragment Override

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsPrimary.endGameAchievements, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A detached fragment has no context, so in that case nothing is read, granted or wired.
        if (getContext() != null) {

            if (getArguments() != null) {
                // Missing keys default to app id 2 and game type 0. With no arguments at all, both
                // stay at the int default 0, which routes like any app id other than 1.
                appId = getArguments().getInt("AppID", 2);
                gameType = getArguments().getInt("gameType", 0);
                achievementData = (AchievementLevel) getArguments().getSerializable("achievementData");
            }

            if(achievementData == null){
                loadAchievementData();
            }else{
                // The rewards array is read by index: 0 is the score, 1 goes with it to
                // addRewards, and 2 and 3 are the two collection counts. Each value handed on is
                // clamped at 0; for example, rewards[0] = -5 grants a score of 0.
                int score = Math.max(0, achievementData.rewards[0]);

                // rewards are granted only on first creation, not after a state restore
                if (savedInstanceState == null) {
                    ProgressCalculator calculator = new ProgressCalculator();
                    calculator.addRewards(getContext(), appId, score, Math.max(0, achievementData.rewards[1]));

                    CountStats stats = new CountStats();
                    // addGameCounts receives index 3 first and index 2 second.
                    stats.addGameCounts(getActivity(), Math.max(0, achievementData.rewards[3]), Math.max(0, achievementData.rewards[2]));

                    // The achievement's type and level are stored first and the cloud upload
                    // follows. Each call fetches the stored user value again.
                    new AchievementManager().setAchievementValue(getContext(), AppUtils.getOrCreateStoredValue(getContext()), achievementData.type, achievementData.level);

                    new AchievementManager().uploadAchievementsToCloud(getContext(), AppUtils.getOrCreateStoredValue(getContext()));
                }

                View linLayoutCollectionFirst = view.findViewById(ResourceIds.collectionFirstLayout);
                View linLayoutCollectionSecond = view.findViewById(ResourceIds.collectionSecondLayout);

                TextViewCustom txtViewScore = (TextViewCustom) view.findViewById(ResourceIds.scoreText);
                TextViewCustom txtViewCollectionFirst = (TextViewCustom) view.findViewById(ResourceIds.collectionFirstText);
                TextViewCustom txtViewCollectionSecond = (TextViewCustom) view.findViewById(ResourceIds.collectionSecondText);

                ImageView iconAchivementTitle = (ImageView) view.findViewById(ResourceIds.achievementIcon);

                TextViewCustom txtViewAchTitle = (TextViewCustom) view.findViewById(ResourceIds.achievementTitle);
                TextViewCustom txtViewAchText = (TextViewCustom) view.findViewById(ResourceIds.achievementText);

                View endGameAchButtonContinue = view.findViewById(ResourceIds.continueButton);
                View viewClose = view.findViewById(ResourceIds.closeButton);

                // Falls back to the default achievement drawable when no finished image can be
                // loaded.
                Bitmap bitmap = achievementData.loadFinishedImage(getContext());
                if(bitmap != null){
                    iconAchivementTitle.setImageBitmap(bitmap);
                }else{
                    iconAchivementTitle.setImageResource(DrawableIds.defaultAchievement);
                }

                // A collection row is hidden when its count is zero or less. Otherwise its text
                // shows the raw count, which is positive at this point.
                if (achievementData.rewards[2] <= 0) {
                    linLayoutCollectionFirst.setVisibility(View.GONE);
                } else {
                    txtViewCollectionFirst.setText("+" + achievementData.rewards[2]);
                }
                if (achievementData.rewards[3] <= 0) {
                    linLayoutCollectionSecond.setVisibility(View.GONE);
                } else {
                    txtViewCollectionSecond.setText("+" + achievementData.rewards[3]);
                }

                // The score text uses the clamped value, so it never shows a negative number.
                txtViewScore.setText("+" + score);
                txtViewAchTitle.setText(achievementData.name);

                txtViewAchText.setText(achievementData.subText);

                // Continue replaces the fragment container with a PromoFragment flagged as opened
                // from the end game. It grants nothing and starts no lookup.
                TouchFadeListener touchContinue = new TouchFadeListener(endGameAchButtonContinue, true);
                touchContinue.setClickFilter(new TouchFadeListener.TouchFilter() {
                    @Override
                    public boolean accept(View v) {
                        if (getContext() != null) {
                            Fragment fragment = new PromoFragment();
                            Bundle args = new Bundle();
                            args.putBoolean("openFromEndGame", true);
                            fragment.setArguments(args);

                            // The host must be an AbstractActivity to supply its fragment manager.
                            // commitAllowingStateLoss lets the replace go through even after the
                            // host has saved its state, at the cost of the change being dropped on
                            // a restore.
                            FragmentTransaction ft = ((AbstractActivity) getContext()).getSupportFragmentManager().beginTransaction();
                            // Enter and exit animations follow layout direction: right-to-left
                            // languages get the Rtl pair, all others the Ltr pair.
                            ft.setCustomAnimations(AppUtils.isRtlLanguage(getContext()) ? AnimIds.enterRtl : AnimIds.enterLtr, AppUtils.isRtlLanguage(getContext()) ? AnimIds.exitRtl : AnimIds.exitLtr).replace(ResourceIds.fragmentContainer, fragment).commitAllowingStateLoss();
                        }

                        return false;
                    }
                });
                TouchFadeListener touchclose = new TouchFadeListener(viewClose, true);
                touchclose.setClickFilter(new TouchFadeListener.TouchFilter() {
                    @Override
                    public boolean accept(View v) {
                        // Close, like back, hands routing to the lookup, so another current
                        // achievement can follow this one.
                        loadAchievementData();
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Adds nothing to the bundle. After recreation, the fields are rebuilt from the fragment
     * arguments, which the framework keeps.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The screen is tracked on every resume, so returning to this screen counts again.
        new ScreenTracker().trackScreen(getActivity(), "screen_end_game_achievements");

        // The root view needs focus in touch mode so its key listener receives the back key. Only
        // BACK on key-up is consumed; other keys return false and pass on.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {

                            loadAchievementData();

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

    private void loadAchievementData() {
        // The lookup runs on a new thread while the host shows progress. Routing then happens on
        // the UI thread; a failed lookup routes as if none were found. Other exceptions from this
        // block are caught and the progress is hidden again.
        new Thread() {
            @Override
            public void run() {
                // The fragment may already be detached when the thread starts; in that case
                // nothing is shown or routed.
                if (getContext() != null) {
                    try {
                        // The progress needs a looper thread, so it is shown from the UI thread.
                        ((Activity) getContext()).runOnUiThread(((AbstractActivity) getContext())::showProgress);

                        AchievementLevel found = null;
                        try {
                            found = new AchievementManager().findCurrentAchievement(getContext(), appId);
                        } catch (Exception lookupFailed) {
                            // routes on as when no achievement is due
                        }
                        // Copied into a final local so the UI-thread Runnable can capture the
                        // lookup result.
                        final AchievementLevel achievement = found;

                        ((Activity) getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getContext() != null) {

                                    ((AbstractActivity) getContext()).hideProgress();

                                    // With an achievement, app 1 hands it to an Abc host for game
                                    // type 1, or else to a Rules host. Other apps pass it to the
                                    // wpActivity end screen in a bundle under achievementData, the
                                    // same key onViewCreated reads. Any other host gets this
                                    // fragment shown again through showFragment.
                                    if (achievement != null) {
                                        if (appId == 1) {
                                            // The Abc route needs both game type 1 and an
                                            // AbcActivity host. Otherwise a RulesActivity host is
                                            // tried, whatever the game type.
                                            if (gameType == 1 && getContext() instanceof AbcActivity)
                                                ((AbcActivity) getContext()).showAbcAchievement(achievement);
                                            else if (getContext() instanceof RulesActivity)
                                                ((RulesActivity) getContext()).showRulesAchievement(achievement);
                                            else
                                                AppUtils.showFragment(((FragmentActivity) getContext()), EndGameAchievementsFragment.this);
                                        } else {
                                            if (getContext() instanceof wpActivity) {
                                                Bundle args = new Bundle();
                                                args.putSerializable("achievementData", achievement);
                                                ((wpActivity) getContext()).showEndScreen(37, 1, args);
                                            } else
                                                AppUtils.showFragment(((FragmentActivity) getContext()), EndGameAchievementsFragment.this);
                                        }
                                    } else {
                                        // game type 13 only closes the end screen
                                        if (gameType == 13) {
                                            // Closing needs an AbstractActivity host; with any
                                            // other host, nothing happens here.
                                            if(getContext() instanceof AbstractActivity)
                                                ((AbstractActivity) getContext()).closeEndGame();
                                        } else {
                                            // Without an achievement, app 1 replays the level with
                                            // -1 and 0 on Abc or Rules hosts, and other apps call
                                            // proceedToNextStep on a wpActivity. For example, app
                                            // 2 with game type 0 on a wpActivity host ends in
                                            // proceedToNextStep.
                                            if (appId == 1) {
                                                if (gameType == 1 && getContext() instanceof AbcActivity) {
                                                    ((AbcActivity) getContext()).replayAbcLevel(-1, 0);
                                                } else if (getContext() instanceof RulesActivity) {
                                                    ((RulesActivity) getContext()).replayRulesLevel(-1,0);
                                                } else {
                                                    AppUtils.showFragment(((FragmentActivity) getContext()), EndGameAchievementsFragment.this);
                                                }
                                            } else {
                                                if (getContext() instanceof wpActivity) {
                                                    ((wpActivity) getContext()).proceedToNextStep();
                                                } else {
                                                    AppUtils.showFragment(((FragmentActivity) getContext()), EndGameAchievementsFragment.this);
                                                }
                                            }
                                        }
                                    }

                                }
                            }
                        });
                    } catch (Exception e) {
                        // The context is read once, so the type check and the posted hideProgress
                        // refer to the same activity. With a detached fragment or a different kind
                        // of host, nothing is hidden.
                        final Context ctx = getContext();
                        if (ctx instanceof AbstractActivity) {
                            ((Activity) ctx).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((AbstractActivity) ctx).hideProgress();
                                }
                            });
                        }
                    }
                }
            }
        }.start();
    }

    //endregion
}
