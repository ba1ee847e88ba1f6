/*
 * Ends a subtopic with a screen showing the topic image, the translated subtopic title and a
 * themed background, all chosen from the fragment arguments and appId. The main container replays
 * the subtopic by replacing the current fragment with QueryDetailsParams configured as game 29. It
 * is only shown when a network type is reported. The continue button navigates a wpActivity to
 * screen 33 or 23 depending on AppUtils.shouldShowRatingPrompt. The back key and an AppEvent with
 * action 4 both call openGame, which shows screen 24. EventBus registration follows
 * onStart/onStop.
 */
package endgame;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppUtils;

import app.games.screens.BaseGameFragment;
import app.media.ScreenTracker;
import app.media.TouchFadeListener;
import events.AppEvent;
import res.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EndGameSubtopicFragment extends BaseGameFragment {

    /**
     * subtopicId, topicId and colorTheme come from the arguments and default to 0 when a key is
     * missing. They are then copied into the replay bundle.
     */
    public int subtopicId;
    public int topicId;
    /**
     * The context is cached in onViewCreated so the click listeners can cast it to
     * AbstractActivity later.
     */
    public Context context;
    public int colorTheme;

    public EndGameSubtopicFragment() {}

    /* ================= UI ================= */

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The context is cached before anything else, and a detached fragment builds no views.
        this.context = getContext();

        if(context == null) return;

        ImageView img = view.findViewById(R.id.img);
        TextView txtTop = view.findViewById(R.id.txtTop);
        LinearLayout linMainContainer = view.findViewById(R.id.linMainContainer);
        LinearLayout linLeft = view.findViewById(R.id.linLeft);
        ImageView imgBg = view.findViewById(R.id.imgBg);

        // Network type 0 hides the replay container entirely.
        linMainContainer.setVisibility(AppUtils.getNetworkType(context) != 0 ? View.VISIBLE : View.GONE);

        // The arguments must be read before the background, image and title are set, since all
        // three depend on them.
        if(getArguments() != null){
            subtopicId = getArguments().getInt("SubtopicID", 0);
            topicId = getArguments().getInt("TopicID", 0);
            colorTheme = getArguments().getInt("colorTheme", 0);
        }

        // The background drawable comes from getThemeResource, which maps colorTheme and falls
        // back to theme 1.
        imgBg.setBackground(androidx.core.content.ContextCompat.getDrawable(getContext(), getThemeResource()));

        img.setImageResource(getTopicImageId(topicId));
        // Element [1] of the translation array is used as the title.
        txtTop.setText(AppUtils.getTopicTranslations(getContext(), appId, topicId, subtopicId, AppUtils.getLanguageId(getContext()))[1]);

        // Click -> open a new game fragment for this topic and subtopic
        new TouchFadeListener(linMainContainer, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                // The replay fragment receives game 29 plus the same topic, subtopic, app and
                // theme values, so it reopens this subtopic.
                Fragment fragment = new QueryDetailsParams();

                Bundle bundle = new Bundle();
                bundle.putInt("GameID", 29);
                bundle.putInt("TopicID", topicId);
                bundle.putInt("SubtopicID", subtopicId);
                bundle.putInt("AppID", appId);
                bundle.putInt("colorTheme", colorTheme);
                fragment.setArguments(bundle);

                // Replace the current screen with the new fragment
                ((AbstractActivity) context)
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.enter, R.anim.exit)
                        .replace(R.id.fragmentContainer, fragment).commit();

                return false;
            }
        });

        // Click -> continue
        new TouchFadeListener(linLeft, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {

                // When the rating prompt is due, navigation goes to screen 33; otherwise it goes
                // to screen 23.
                if (AppUtils.shouldShowRatingPrompt(context)) {
                    ((wpActivity) activityRef.get()).navigateTo(33, 1);
                }else {
                    ((wpActivity) activityRef.get()).navigateTo(23, 1);
                }
                return false;
            }
        });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_end_game_subtopic, container, false);
    }

    /* ================= HELPERS ================= */

    private int getTopicImageId(int topicId) {
        // Drawable names are built from appId and topicId. For example, appId 2 and topic 5 give
        // "d_words_top_5". Any other appId, or a missing context, returns topic_default.
        if(getContext() != null) {
            if(appId == 2)
                return AppUtils.getDrawableIdOrTransparent(getContext(), "d_words_top_" + topicId);
            else if(appId == 3)
                return AppUtils.getDrawableIdOrTransparent(getContext(), "d_ph_top_" + topicId);
        }
        return R.drawable.topic_default;
    }

    /**
     * The back key and event action 4 both leave this screen for screen 24.
     */
    private void openGame() {
        ((wpActivity) activityRef.get()).showScreen(appId, 24, - 1, 1, true);
    }

    /* ================= HW BACK BUTTON ================= */

    @Override
    public void onResume() {
        super.onResume();

        new ScreenTracker().trackScreen(getActivity(), "screen_end_game_subtopic");

        // Listen for the back button
        if (getView() != null) {
            // The root view must be focusable and focused to receive the key events handled below.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();

            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Reacting only on ACTION_UP fires once per press, and returning true consumes
                    // the back key.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == android.view.KeyEvent.KEYCODE_BACK) {

                        openGame();

                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /* ================= EVENTBUS ================= */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final AppEvent message){
        if(message != null){
            // Action 4 is treated the same as the back key.
            if(message.getAction() == 4){
                openGame();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The check prevents a second registration when onStart runs again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering in onStop pairs with the registration in onStart.
        EventBus.getDefault().unregister(this);
    }

    public final int getThemeResource() {
        // colorTheme values 1 to 6 pick their own background. Any other value, including the
        // default 0, falls back to theme 1.
        switch (colorTheme) {
            case 1:
                return R.drawable.bg_theme_1;
            case 2:
                return R.drawable.bg_theme_2;
            case 3:
                return R.drawable.bg_theme_3;
            case 4:
                return R.drawable.bg_theme_4;
            case 5:
                return R.drawable.bg_theme_5;
            case 6:
                return R.drawable.bg_theme_6;
            default:
                return R.drawable.bg_theme_1;
        }
    }
}
