/*
 * Hosts a four-page survey pager (0 rating, 1 choice, 2 feedback, 3 status) and drives it from
 * footer clicks, the back key, a drag-down gesture and MessageEvents posted by the child pages.
 * The fragment is registered on the default EventBus between onStart and onStop, so child events
 * reach onMessageEvent only while it is started. The shared fields mark, feedback and rated record
 * the survey's progress: rated gates the footer action, and mark becomes the activity result when
 * finishWithResult closes the screen. A Firebase callable function receives the report, either
 * right after the status page is reached or from onDestroyView when reportOnExit is set.
 */
package app.rating;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import app.media.RemoteConfigReader;
import app.media.ScreenTracker;
import app.res2.ColorIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;
import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import com.google.firebase.functions.FirebaseFunctions;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;

public class NpsFragment extends Fragment {

    public ViewPager2 pager;
    public TextView titleText;
    public CardView footerCard;
    /**
     * Score from 0 to 10 parsed from type 1 events; stays -1 until one is picked, and that -1 is
     * then the activity result.
     */
    public int mark;
    /**
     * Set when the score reaches the remote-config threshold, which delays sending the report
     * until the view is destroyed.
     */
    public boolean reportOnExit;
    /**
     * Checked in onResume; when true, resuming closes the screen instead of re-arming the back
     * key.
     */
    public boolean finishOnResume;
    public String feedback;
    /**
     * Gates the footer click: it turns true once a score is picked, and on the feedback page only
     * while the feedback text is non-empty.
     */
    public boolean rated;

    public NpsFragment() {
        this.mark = -1;
        this.reportOnExit = false;
        this.finishOnResume = false;
        this.feedback = null;
        this.rated = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsPrimary.npsFragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setupViews(view);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any NullPointerException raised while rebuilding is caught and ignored, which leaves the
        // current views in place.
        try {
            AppUtils.hideKeyboard(getActivity());
            // Page, footer visibility and title are captured first because setupViews replaces
            // pager, footerCard and titleText with fresh views.
            int index = pager.getCurrentItem();
            int visibility = footerCard.getVisibility();
            String text = titleText.getText().toString();

            ViewGroup parent = ((ViewGroup) getView());
            if (getActivity() == null || parent == null) {
                return;
            }

            // The root view is emptied and a newly inflated layout is added into it, so the new
            // configuration's resources take effect.
            parent.removeAllViewsInLayout();
            View v = onCreateView(getActivity().getLayoutInflater(), parent, null);
            // setupViews builds a new adapter from the current mark and feedback, so the recreated
            // pages show the score and text already entered.
            setupViews(v);
            parent.addView(v);

            pager.setCurrentItem(index, false);
            footerCard.setVisibility(visibility);
            titleText.setText(text);
        } catch (NullPointerException e) {
        }
    }

    private void setupViews(View view) {
        pager = view.findViewById(ResourceIds.npsPager);
        // Swiping between pages is turned off, so pages change only through setCurrentItem calls
        // in this class.
        pager.setUserInputEnabled(false);
        // Drag-down-to-dismiss: the pager follows the finger downward and closes the screen if
        // released far enough below its resting position.
        pager.setOnTouchListener(new View.OnTouchListener() {
            public float dY = 0;
            public float y = 0;
            public boolean ySet = false;

            @Override
            public boolean onTouch(View v1, MotionEvent event) {
                // On the choice page touches are consumed without moving the pager, so the gesture
                // cannot dismiss from there.
                if (pager.getCurrentItem() == 1) return true;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The resting top is recorded only on the first press, so later presses
                        // made while the pager is displaced keep the original anchor.
                        if (!ySet) {
                            y = pager.getY();
                            ySet = true;
                        }
                        // dY is the offset between the pager top and the finger, so the pager
                        // keeps the same grip point while it follows the finger.
                        dY = pager.getY() - event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // Example: with a resting y of 100 and a height of 800, releasing below
                        // 500 slides the pager out over 75 ms and finishes 50 ms later, and any
                        // higher release springs back.
                        if (pager.getY() > y + (pager.getHeight() / 2f)) {
                            pager.animate().x(pager.getX()).y(y + pager.getHeight()).setDuration(75).start();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finishWithResult();
                                }
                            }, 50);
                        } else {
                            pager.animate().x(pager.getX()).y(y).setDuration(240).setInterpolator(new FastOutSlowInInterpolator()).start();
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float newY = event.getRawY() + dY;
                        // Only positions below the resting top are applied, so the pager can never
                        // be dragged upward.
                        if (newY > y) {
                            pager.animate().x(pager.getX()).y(newY).setDuration(0).start();
                        }
                        break;
                }
                return true;
            }
        });

        // The adapter needs a FragmentActivity; with no activity the pager is left without pages.
        if (getActivity() != null) {
            pager.setAdapter(new NpsPagerAdapter(getActivity(), mark, feedback));
        }

        titleText = view.findViewById(ResourceIds.npsFooterText);

        footerCard = view.findViewById(ResourceIds.npsFooterCard);
        footerCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Footer clicks do nothing until rated is true, i.e. until a score or non-empty
                // feedback exists.
                if (rated) {
                    int page = pager.getCurrentItem();
                    if (page == 0) {
                        // Leaving the rating page stores the survey preference value 1 before
                        // moving to the choice page, where the footer is hidden.
                        AppPreferences.setShowSurvey(getActivity(), 1);
                        pager.setCurrentItem(1, true);
                        footerCard.setVisibility(View.GONE);
                    } else if (page == 2) {
                        AppUtils.hideKeyboard(getActivity());
                        // rated is cleared during the 250 ms delay so repeated footer taps cannot
                        // schedule a second transition.
                        rated = false;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (footerCard != null) {
                                    footerCard.setVisibility(View.VISIBLE);
                                    // Scores of 9 or 10 get the review label and also set the
                                    // in-app review flag that StatusFragment reads, while all
                                    // lower scores get the done label.
                                    titleText.setText(mark > 8 ? getResources().getString(StringIds.npsReviewButton) : getResources().getString(StringIds.npsDoneButton));
                                }
                                rated = true;
                                pager.setCurrentItem(3, true);
                                if (mark > 8) {
                                    AppPreferences.setNeedShowGoogleInAppReview(getActivity(), true);
                                }

                                // Example: with a remote threshold of 7, a mark of 8 defers the
                                // report to onDestroyView, while a mark of 5 sends it immediately.
                                int min = new RemoteConfigReader().getNpsOfferScore(getActivity());
                                if (mark >= min) {
                                    reportOnExit = true;
                                } else {
                                    sendReport(false);
                                }
                            }
                        }, 250);
                    } else if (page == 3) {
                        // On the status page a score above 8 first opens the store listing, then
                        // the screen closes.
                        if (getActivity() != null) {
                            if (mark > 8) {
                                AppUtils.openStoreListing(getActivity());
                            }
                            finishWithResult();
                        }
                    }
                }
            }
        });
    }

    private void finishWithResult() {
        if (getActivity() != null) {
            // The score is passed as the activity result code, so a caller sees -1 when no score
            // was chosen.
            getActivity().setResult(mark);
            if (getActivity() instanceof AbstractActivity) {
                ((AbstractActivity) getActivity()).closeScreen();
            } else {
                getActivity().finish();
            }
        }
    }

    /**
     * Sends the platform code, package name, mark, feedback and flag to the REPORT_nps_report
     * callable without waiting on or checking the returned task.
     */
    public final void sendReport(boolean shareRated) {
        if (getActivity() != null) {
            Map<String, Object> params = new HashMap<>();
            params.put("platform", 1);
            params.put("package", getActivity().getPackageName());
            params.put("mark", mark);
            params.put("feedback", feedback);
            params.put("rated", shareRated);
            FirebaseFunctions.getInstance().getHttpsCallable("REPORT_nps_report").call(params);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Reports deferred at the status page are sent here when the view goes away.
        if (reportOnExit)
            sendReport(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event == null) return;
        switch (event.getType()) {
            case 1:
                // a score was picked
                rated = true;
                // Integer.valueOf throws on non-numeric text; RatingFragment posts String.valueOf
                // of the position, so the text is numeric there.
                mark = Integer.valueOf(event.getText());
                if (footerCard != null) {
                    footerCard.setVisibility(View.VISIBLE);
                    if (getActivity() != null)
                        footerCard.setCardBackgroundColor(ContextCompat.getColor(getActivity(), ColorIds.npsFooterActive));
                }
                break;
            case 3:
                // open the feedback page
                rated = false;
                // The footer becomes the inactive-coloured send button until type 5 events report
                // non-empty feedback.
                pager.setCurrentItem(2, true);
                if (footerCard != null)
                    footerCard.setVisibility(View.VISIBLE);
                titleText.setText(getResources().getString(StringIds.npsFeedbackButton));
                if (getActivity() != null)
                    footerCard.setCardBackgroundColor(ContextCompat.getColor(getActivity(), ColorIds.npsFooterInactive));
                break;
            case 2:
                // back to the choice page
                pager.setCurrentItem(1, true);
                titleText.setText(getResources().getString(StringIds.npsRatingButton));
                if (footerCard != null)
                    footerCard.setVisibility(View.GONE);
                break;
            // Type 4 jumps straight to the status page without touching the footer, title or
            // report state.
            case 4:
                pager.setCurrentItem(3, true);
                break;
            case 6:
                finishWithResult();
                break;
            // Type 7 lets a page re-install the back-key listener, which only receives keys while
            // the root view holds focus.
            case 7:
                listenBackKey();
                break;
            case 5:
                // the feedback text changed
                feedback = event.getText();
                if (getActivity() != null) {
                    // Empty or null feedback keeps the footer disabled and inactive-coloured. This
                    // update is skipped when the fragment has no activity.
                    rated = feedback != null && !feedback.isEmpty();
                    footerCard.setCardBackgroundColor(ContextCompat.getColor(getActivity(), rated ? ColorIds.npsFooterActive : ColorIds.npsFooterInactive));
                }
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Guarded because registering an already registered subscriber makes EventBus throw.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen is tracked on every resume, not only on the first one.
        new ScreenTracker().trackScreen(getActivity(), "screen_nps_screen");
        if (finishOnResume) {
            finishWithResult();
        } else {
            listenBackKey();
        }
    }

    public final void listenBackKey() {
        if (getView() != null) {
            // The root view must be focusable and focused to receive key events through its
            // OnKeyListener.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the release of back is handled; every back release returns true, so the
                    // activity never gets default back handling here.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        int currentPagerIndex = pager.getCurrentItem();
                        // Back steps one page toward the start: from choice to rating (footer
                        // shown), from feedback to choice (footer hidden), and from rating or
                        // status the screen closes.
                        if (currentPagerIndex == 1) {
                            footerCard.setVisibility(View.VISIBLE);
                            pager.setCurrentItem(0, true);
                            titleText.setText(getResources().getString(StringIds.npsRatingButton));
                            return true;
                        } else if (currentPagerIndex == 2) {
                            footerCard.setVisibility(View.GONE);
                            pager.setCurrentItem(1, true);
                            return true;
                        } else if (currentPagerIndex == 0 || currentPagerIndex == 3) {
                            finishWithResult();
                        }
                        return true;
                    }
                    return false;
                }
            });
        }
    }
}
