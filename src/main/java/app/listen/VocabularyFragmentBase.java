package app.listen;

import com.google.firebase.perf.FirebasePerformance;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.media.session.MediaButtonReceiver;
import androidx.viewpager2.widget.ViewPager2;

import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;

import adapters.WordPagerAdapter;
import app.billing.CompletedCourses;
import events.DashEvent;
import dialogs.ExactAlarmDialog;
import dialogs.MessageDialog2;
import endgame.InAppNotifications;
import app.handsfree.LoopWarningFragment;
import hint.HintController;
import app.model.LanguageItem;
import app.media.ColorPalette;
import app.media.LanguageTable;
import app.media.ScreenTracker;
import app.media.SoundEffectPlayer;
import app.media.TouchFadeListener;
import app.notify.ReminderNotificationBuilder;
import app.res2.DimenIds;
import app.res2.DrawableIds;
import app.res2.IntegerRes;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;
import app.games.screens.BaseGameFragment;
import models.UserSettings;
import events.GameEvent;
import app.model.PhraseEntry;
import events.PlaybackEvent;
import app.model.WordEntry;
import app.model.WordListParcel;

public class VocabularyFragmentBase extends BaseGameFragment {

    //region #HandsFree variables

    public SoundEffectPlayer timing;
    public LinearLayout bannerLayout;
    /**
     * Passes still left through the word list in hands-free mode. It is taken from the preference
     * (1000 in loop mode) on a fresh start, or from the saved state. stopHandsFree decrements it
     * while it is above 1 and restarts at page 0, so a value of 3 gives three passes.
     * PlaybackEvent action 13 sets it to 1, making the current pass the last.
     */
    public int repeatCount = 0;
    /**
     * Page whose audio onPageSelected last played. Its default 0 matches the first word, which
     * onViewCreated plays itself, so the first selection of page 0 does not play it twice;
     * stopHandsFree sets -1 so page 0 plays again on a new pass.
     */
    public int lastPageIndex;

    public ViewPager2 pager;

    /**
     * Each Handler is paired with the Runnable in the same position on the next line. The advance
     * pair moves to the next page, swipe records the answer for a selected page, highlight plays
     * the second phase of a word, poll reads the hands-free preference flags, and handsFree arms
     * the first advance after a fresh start. Every cancel path checks both members of a pair for
     * null, since each is created lazily and several paths set them back to null.
     */
    public Handler advanceHandler, swipeHandler, highlightHandler, pollHandler, handsFreeHandler;

    public Runnable advanceRunnable, swipeRunnable, highlightRunnable, pollRunnable, handsFreeRunnable;
    /**
     * Time of the last scheduleAdvanceTimer call. The advance runnable acts only when at least 500
     * ms have passed since then; stopHandsFree resets it to 0 so the first tick of a new pass is
     * not held back.
     */
    public long lastTickTime = 0;
    /**
     * Once true, the delayed highlight after each page selection is skipped. It is set when the
     * end of the list is reached and saved under dontShowTutorial.
     */
    public boolean tutorialShown = false;
    /**
     * The visible word list that backs the pager. It is filled from entries on a fresh start or
     * from the saved parcel, grown by PlaybackEvent action 8 and shrunk through the adapter's
     * removeWord; currentIndex indexes into it.
     */
    public ArrayList<WordEntry> words = new ArrayList<>();
    /**
     * Read once in onCreateView; decides the direction of off-screen slides and which layouts are
     * mirrored.
     */
    public boolean isRtl;

    //endregion

    public LinearLayout bottomPanel, previousLayout;
    public ImageView playButton, leftButton, rightButton, optionsButton;
    public TextView counterText;
    /**
     * Delay in ms from AppUtils.getDelayValue. It is passed to every audio call and added to each
     * advance delay (twice in hands-free mode); when t is -1 it is the whole advance delay.
     */
    public long transitionDelay = 0L;

    /**
     * Index into words of the page being shown. nextPage and previousPage change it before calling
     * setCurrentItem, so code run in between, such as playCurrentWord, already sees the target
     * word; onPageSelected then sets it from the selected position.
     */
    public int currentIndex = 0;
    /**
     * pendingPageChange marks a hidden word whose removal waits for the pager to settle, and it
     * also keeps onPageSelected from playing audio meanwhile. userInputAllowed blocks play-button
     * clicks for one second after each click, and animationEnabled lets the swipe hint show once.
     * clickedOnPause records a user pause. showExitDialog and pauseExitValue let the exit dialog
     * and its resume choice survive recreation. pageScrollLocked keeps the end-of-list check from
     * firing during a scroll started by hiding a word.
     */
    public boolean wordsHidden = false,
            pendingPageChange = false,
            userInputAllowed = true,
            animationEnabled = true,
            clickedOnPause = false,
            showExitDialog = false,
            pauseExitValue = false,
            ratingShown = false,
            pageScrollLocked = false;

    /**
     * Obtained in onCreateView; showNotification, cancelNotification and the notifications-enabled
     * check in onViewCreated depend on it.
     */
    public NotificationManager notificationManager;
    /**
     * Filled in onViewCreated. startSpeed and endSpeed receive the ids that the two playback
     * phases pass to playWordAudio and getSoundDuration, taken from the course language and
     * AppUtils.getLanguageId. startCount and endCount are the action codes posted in a
     * PlaybackEvent as each phase begins. When startSpeed equals endSpeed only one phase runs.
     */
    public int startSpeed, endSpeed, startCount, endCount;
    /**
     * Pause in ms added after the first phase of a word, taken from the hands-free pause
     * preference and never below 1000.
     */
    public long extraDelay;

    /**
     * handlePageIdleState acts only on STATE_IDLE; onPageScrolled passes STATE_PLAYING, so only
     * the idle scroll state, through resetNavigation, triggers it.
     */
    public final int STATE_IDLE = 0,
            STATE_PLAYING = 1;
    /**
     * Phase of the current word in hands-free mode, read by playCurrentWord. It is -1 before the
     * first word has started on a fresh start, 0 when the first phase should play, and 1 once the
     * first phase is under way and the second phase or the advance comes next. It is saved and
     * restored so a recreated screen resumes the same phase.
     */
    public int highlightIndex = -1;

    //region #HandsFree Logic

    public class TouchSwipeListener implements View.OnTouchListener {

        /**
         * offsetX is the distance from finger to view, taken on ACTION_DOWN so the pager follows
         * the finger without a jump. startScreenX is the pager's resting screen x, measured on the
         * first touch. lastX is the smallest x reached so far in the drag, and dragged becomes
         * true after a move to the right.
         */
        public float offsetX = 0, startScreenX = 0, lastX = 0;
        public boolean dragged = false;

        /**
         * Adds a pull-away gesture on the last page only; on other pages it returns false at once
         * so ViewPager2 swipes normally. Moves that lower x drag the pager with the finger.
         * Releasing without a rightward move since the last leftward one slides the pager off
         * screen and calls stopHandsFree(true). Any other touch animates the pager back to its
         * resting x.
         */
        public boolean onTouch(View view, MotionEvent event) {
            int action = event.getAction();
            // Zero doubles as not yet measured, so the resting position is read from the screen
            // location on the first touch and kept afterwards.
            if (startScreenX == 0) {
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                startScreenX = location[0];
            }

            if (pager.getCurrentItem() != words.size() - 1)
                return false;

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    lastX = view.getX();
                    offsetX = view.getX() - event.getRawX();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Example: with the view at x 0 and the finger down at raw x 300, offsetX is
                    // -300. A move to raw x 250 gives x -50, which is below lastX 0, so the pager
                    // is placed at -50 at once.
                    float x = event.getRawX() + offsetX;
                    if (x < lastX) {
                        lastX = x;
                        dragged = false;
                        pager.animate().x(x).setDuration(0).start();
                    }
                    else {
                        dragged = true;
                    }
                    break;
            }

            // The slide direction follows isRtl: 2500 px to the right for right-to-left layouts,
            // -2500 px otherwise, over 500 ms.
            if (action == MotionEvent.ACTION_UP && !dragged) {
                pager.animate().x(isRtl ? 2500 : -2500).setDuration(500).setInterpolator(new LinearInterpolator()).start();
                stopHandsFree(true);
                return true;
            }

            // Every event not consumed above reaches this line, including down and move events.
            // The pager is animated back to startScreenX over 500 ms and the event is passed on by
            // returning false.
            pager.animate().x(startScreenX).setDuration(500).start();
            return false;
        }
    }

    //endregion

    public final Bitmap addBitmapPadding(Bitmap input, int boundary) {
        // Returns a new ARGB_8888 bitmap that is boundary px wider and taller than input, with
        // input drawn at (boundary, boundary), so the added space lies on the left and top only.
        // Example: a 100x100 icon with boundary 8 gives a 108x108 bitmap whose icon covers x and y
        // 8 to 107.
        Bitmap largerBitmap = Bitmap.createBitmap(input.getWidth() + boundary, input.getHeight() + boundary, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(largerBitmap);
        // drawARGB with alpha 0 leaves the new pixels fully transparent.
        c.drawARGB(0, 0, 0, 0);
        c.drawBitmap(input, boundary, boundary, null);
        return largerBitmap;
    }

    public VocabularyFragmentBase() {
        super();
    }

    /**
     * Saves clickedOnPause before pausePlayback sets it to true, so the dialog's secondary choice
     * can tell whether playback was running when the dialog opened and resume it only then. The
     * dialog is shown before pausing, and showExitDialog is set so onViewCreated reopens it after
     * recreation.
     */
    public void pauseForExit() {
        pauseExitValue = clickedOnPause;
        showExitDialog();
        pausePlayback();
        showExitDialog = true;
    }

    /**
     * Runs the hands-free step that highlightIndex selects for currentIndex. Phase 0 plays the
     * word at startSpeed and, after 500 ms, moves to phase 1 and posts startCount; the second
     * phase is queued after the word's duration plus extraDelay. Phase 1 either queues the second
     * phase in 500 ms together with an advance, or arms the short advance when only one phase
     * exists. With highlightIndex -1 it only sets the play state.
     */
    public void playCurrentWord() {
        // A detached fragment has no context; returning here keeps the activity casts below from
        // running.
        if (getContext() == null) {
            return;
        }

        clickedOnPause = false;
        setPlayState(playButton, 1);
        ((wpActivity) activityRef.get()).setPlaying(true);
        switch (highlightIndex) {
            case 0:
                ((wpActivity) activityRef.get()).playWordAudio(words.get(currentIndex).getType(), startSpeed, words.get(currentIndex).getAudioId(), false, transitionDelay);
                updateNotification(false);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Moving the flag to 1 means a later pause and resume continue with the
                        // second phase instead of replaying the first.
                        highlightIndex = 1;
                        org.greenrobot.eventbus.EventBus.getDefault().post(new PlaybackEvent(startCount, words.get(currentIndex).getId()));
                    }
                }, 500);

                // Removing first keeps only one second phase queued. Example: a 1200 ms sound with
                // extraDelay 1000 queues the second phase 2200 ms from now.
                highlightHandler.removeCallbacks(highlightRunnable);
                highlightHandler.postDelayed(highlightRunnable, Math.round(timing.getSoundDuration(words.get(currentIndex).getAudioId(), gameType, startSpeed) + extraDelay));
                break;
            case 1:
                if (startSpeed != endSpeed) {
                        highlightHandler.postDelayed(highlightRunnable, 500);
                        // The variable holds the next word's audio id, or 0 past the last word,
                        // and getSoundDuration turns it into the time passed to
                        // scheduleAdvanceTimer.
                        int delay = currentIndex + 1 < words.size()
                                ? words.get(currentIndex + 1).getAudioId()
                                : 0;
                        scheduleAdvanceTimer(timing.getSoundDuration(delay, gameType, endSpeed));
                } else {
                    // -1 tells scheduleAdvanceTimer to wait only transitionDelay.
                    scheduleAdvanceTimer(-1);
                }
                break;
        }

        // Cleared here so the next onPageSelected is free to play audio again.
        pendingPageChange = false;
    }

    /**
     * Stops the hands-free, advance and highlight timers but leaves the poll task running, so the
     * poll can resume playback. clickedOnPause is set, so later page selections do not play
     * audio.
     */
    public void pausePlayback() {
        clickedOnPause = true;
        ((wpActivity) activityRef.get()).setPlaying(false);
        if (handsFreeHandler != null && handsFreeRunnable != null) {
            handsFreeHandler.removeCallbacks(handsFreeRunnable);
        }
        if (advanceHandler != null && advanceRunnable != null) {
            advanceHandler.removeCallbacks(advanceRunnable);
        }
        if (highlightHandler != null && highlightRunnable != null) {
            highlightHandler.removeCallbacks(highlightRunnable);
        }

        setPlayState(playButton, -1);
        updateNotification(true);
    }

    /**
     * Removes the hands-free notification with id 576 and deletes its channel; showNotification
     * creates the channel again on its next call. Nothing happens before onCreateView has set
     * notificationManager.
     */
    public final void cancelNotification(Context context) {
        if (notificationManager != null) {
            notificationManager.cancel(576);
            notificationManager.deleteNotificationChannel("ChannelHF");
        }
    }

    /**
     * Refreshes the notification only in hands-free mode. The texts come from entries at
     * currentIndex through database.loadPresentationDetail. Previous is enabled above index 0 and
     * Next below entries.size() - 1, so with 10 entries, index 9 shows a disabled Next.
     */
    public final void updateNotification(boolean isPaused) {
        if (handsFree) {
            PhraseEntry phraseEntry = database.loadPresentationDetail(entries.get(this.currentIndex).getType(), entries.get(this.currentIndex).getId());
            String english = AppUtils.getTranslationOf(phraseEntry);
            // Display type 1 uses the alternative text when one exists; otherwise the full name is
            // shown.
            String language = gameSettings.getDisplayType() == 1 && phraseEntry.getAlternativeText() != null ? phraseEntry.getAlternativeText() : AppUtils.getFullName(phraseEntry);
            boolean canGoPrevious = this.currentIndex > 0;
            boolean canGoNext = this.currentIndex < entries.size() - 1;

            showNotification((Context) activityRef.get(), english, language, canGoPrevious, isPaused, canGoNext);
        }
    }

    /**
     * Posts or replaces the ongoing media-style notification with id 576, reusing channel
     * ChannelHF or creating it once. Every exception is swallowed, so a failure leaves whatever
     * notification was shown before.
     */
    public final void showNotification(Context context, String english, String language, boolean hasPrevious, boolean isPaused, boolean hasNext) {
        try {
            int localeId = AppUtils.getOrCreateStoredValue(context);

            Spannable contentTitle = new SpannableString(english);
            contentTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, english.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ColorPalette colors = new ColorPalette();
            ColorPalette.ColorEntry colorScheme = colors.getEntry(localeId);
            String nativeName = "";

            // Keeps the last language whose id matches localeId; with no match the subtext stays
            // empty.
            for (LanguageItem langPair : AppUtils.getLanguages(context)) {
                if (langPair.getId() == localeId) {
                    nativeName = langPair.getName();
                }
            }

            NotificationChannel channel = null;
            for (NotificationChannel existing : notificationManager.getNotificationChannels()) {
                if (existing.getId().equals("ChannelHF")) {
                    channel = existing;
                    break;
                }
            }

            if (channel == null) {
                channel = new NotificationChannel("ChannelHF", "HandsFreeChannel", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }


            androidx.core.app.NotificationCompat.Builder builder = new ReminderNotificationBuilder(context, "ChannelHF")
                    .setContentTitle(contentTitle)
                    .setContentText(language)
                    .setSubText(nativeName)
                    .setPriority(androidx.core.app.NotificationCompat.PRIORITY_MIN)
                    .setVisibility(androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC)
                    .setOngoing(true);

            // Colour is applied only when the palette has an entry with a colour string. A string
            // that parseColor cannot read throws, and the catch below then drops the whole update.
            if (colorScheme != null && colorScheme.getColor() != null) {
                builder.setColor(Color.parseColor(colorScheme.getColor())).setColorized(true);
            }

            // The large icon is the drawable named course_ plus localeId, padded on its left and
            // top by the notificationIconPadding dimension.
            builder.setShowWhen(false)
                    .setLargeIcon(addBitmapPadding(BitmapFactory.decodeResource(context.getResources(), AppUtils.getDrawableIdOrTransparent(context, "course_" + localeId)), context.getResources().getDimensionPixelSize(DimenIds.notificationIconPadding)));

            // Previous and Next are always added, with a null intent when disabled, so the action
            // order stays Previous, Play or Pause, Stop, Next. setShowActionsInCompactView(1, 2)
            // relies on that order to show Play or Pause and Stop.
            if (hasPrevious) {
                builder.addAction(new androidx.core.app.NotificationCompat.Action(DrawableIds.notificationPrevious, "Previous", MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)));
            }
            else {
                builder.addAction(new androidx.core.app.NotificationCompat.Action(DrawableIds.notificationPreviousDisabled, "Previous", null));
            }

            if (isPaused) {
                builder.addAction(new androidx.core.app.NotificationCompat.Action(DrawableIds.notificationPlay, "Play", MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY)));
            }
            else {
                builder.addAction(new androidx.core.app.NotificationCompat.Action(DrawableIds.notificationPause, "Pause", MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PAUSE)));
            }

            builder.addAction(new androidx.core.app.NotificationCompat.Action(DrawableIds.notificationStop, "Stop", MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP)));

            if (hasNext) {
                builder.addAction(new androidx.core.app.NotificationCompat.Action(DrawableIds.notificationNext, "Next", MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)));
            }
            else {
                builder.addAction(new androidx.core.app.NotificationCompat.Action(DrawableIds.notificationNextDisabled, "Next", null));
            }

            builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(1, 2));

            Notification notification = builder.build();
            // FLAG_NO_CLEAR keeps the notification when the user clears all; in this class it goes
            // away through cancelNotification.
            notification.flags = Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_NO_CLEAR;

            notificationManager.notify(576, notification);

        } catch (Exception e) {
            //ignore error
        }
    }

    /**
     * Highlights the tagged options view of the current word only when every guard passes. The
     * index must be in range, the display type must not be 1 and playback must be stopped. The
     * window and its content must exist, a view tagged options_view_ plus the word id must be
     * found, and no overlay may be visible. animationEnabled is set before highlightView is
     * called.
     */
    public final void highlightCurrentItem() {
        if (currentIndex >= words.size()) {
            return;
        }

        if (gameSettings.getDisplayType() == 1) {
            return;
        }

        if (activityRef == null || ((wpActivity) activityRef.get()).isPlaying() || getActivity() == null) {
            return;
        }

        Window window = getActivity().getWindow();
        if (window == null) {
            return;
        }

        ViewGroup root = (ViewGroup) window.getDecorView();
        ViewGroup content = root.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }

        View view = content.findViewWithTag("options_view_" + words.get(currentIndex).getId());
        if (view == null) {
            return;
        }

        if (((wpActivity) this.activityRef.get()).isOverlayVisible()) {
            return;
        }

        animationEnabled = true;
        highlightView(view, true);
    }

    /**
     * Builds a WordPagerAdapter over words and registers the callback that drives audio, answers,
     * highlights and hidden-word removal on each page change. A saved currentIndex above 0 is
     * restored without animation, and highlightCurrentItem runs 500 ms later whether or not an
     * activity was present.
     */
    public final void setupPager() {
        if (getActivity() != null) {
            WordPagerAdapter adapter = new WordPagerAdapter(getActivity(), words, showTranslations, handsFree);
            pager.setAdapter(adapter);
            pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                // edgeCount counts onPageScrolled calls in a row that report the last page with
                // offset 0, and endReached stops the end handling from running twice.
                // resumeAfterDrag marks a user drag that onPageSelected should follow by
                // restarting the advance timer.
                int edgeCount;
                boolean endReached;
                boolean resumeAfterDrag = false;

                @Override
                public void onPageScrollStateChanged(int state) {
                    // State 1 is SCROLL_STATE_DRAGGING. The first drag shows the swipe hint and
                    // clears animationEnabled, so the hint shows once until something sets the
                    // flag again.
                    if (state == 1 && animationEnabled) {
                        animationEnabled = false;
                        showHint(HintController.SWIPE, 1);
                    }

                    // When the pager settles, resetNavigation completes any pending hidden-word
                    // removal, then the previous button is shown only past the first page.
                    if (state == ViewPager2.SCROLL_STATE_IDLE) {
                        resetNavigation();
                        previousLayout.setVisibility(currentIndex > 0
                                ? View.VISIBLE
                                : View.INVISIBLE);
                    }

                    // A real user drag in hands-free mode cancels the queued advance and resets
                    // the phase to 0; a fake drag is left alone.
                    if (handsFree && state == ViewPager2.SCROLL_STATE_DRAGGING) {
                        if (pager.isFakeDragging()) {
                            resumeAfterDrag = false;
                        }
                        else {
                            highlightIndex = 0;
                            resumeAfterDrag = true;
                            if (advanceHandler != null && advanceRunnable != null) {
                                advanceHandler.removeCallbacks(advanceRunnable);
                            }
                        }
                    }
                }

                @Override
                public void onPageScrolled(int p, float offset, int pixels) {
                    // Reaching the end needs two calls in a row at the last page with offset 0.
                    // The first only moves edgeCount to 1, so settling on the last page does not
                    // end the game, while a further scroll there does. pageScrollLocked keeps a
                    // scroll started by hiding a word from counting.
                    if (!pageScrollLocked && p == adapter.getItemCount() - 1 && offset == 0 && !endReached) {
                        if (edgeCount != 0) {
                            endReached = true;
                            tutorialShown = true;
                            // The pager slides left by half its width before stopHandsFree either
                            // starts another pass or finishes the game.
                            pager.animate()
                                    .x(-pager.getMeasuredWidth() / 2f)
                                    .setDuration(500)
                                    .setInterpolator(new LinearInterpolator())
                                    .start();
                            hideHint(-1);
                            adapter.getItemCount();
                            stopHandsFree(false);
                        }
                        edgeCount++;
                    }
                    else {
                        edgeCount = 0;
                    }
                    // STATE_PLAYING makes handlePageIdleState return at once; the removal work is
                    // done from the idle branch above.
                    handlePageIdleState(STATE_PLAYING, p, pixels);
                }

                @Override
                public void onPageSelected(int position) {
                    if (getContext() == null) {
                        return;
                    }

                    // Action 6 is posted for the word being left, before currentIndex moves to the
                    // new position.
                    if (currentIndex < words.size()) {
                        org.greenrobot.eventbus.EventBus.getDefault().post(new PlaybackEvent(6, words.get(currentIndex).getId()));
                    }

                    // Restarts the advance timer after a user drag; scheduleAdvanceTimer(0)
                    // computes the full delay for the next word.
                    if (handsFree && resumeAfterDrag) {
                        scheduleAdvanceTimer(0);
                    }

                    // Math.max keeps a negative position from indexing words.
                    currentIndex = Math.max(0, position);
                    int lang = words.get(currentIndex).getType();

                    ((wpActivity) activityRef.get()).setProgressRatio(words.size(), currentIndex + 1, true);

                    // The notification shows the paused state whenever the hands-free play-state
                    // preference is off.
                    updateNotification(!AppPreferences.isHandsFreePlayState(getActivity()));

                    // Audio plays only for a page different from lastPageIndex, while no page
                    // change is pending and playback is not paused. Reselecting the same page, or
                    // a scroll started by removing a word, does not replay it.
                    if (!pendingPageChange && !clickedOnPause && currentIndex != lastPageIndex) {
                        ((wpActivity) activityRef.get()).playWordAudio(lang, startSpeed, words.get(currentIndex).getAudioId(), false, transitionDelay);
                        selectWord(words.get(currentIndex));
                        // Recording the page here is what stops a later reselection of it from
                        // replaying its audio.
                        lastPageIndex = currentIndex;

                        if (handsFree) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // only highlight if the user has not moved to another page meanwhile
                                    if (position == lastPageIndex) {
                                        highlightIndex = 1;
                                        org.greenrobot.eventbus.EventBus.getDefault().post(new PlaybackEvent(startCount, words.get(currentIndex).getId()));
                                    }
                                }
                            }, 500);

                            // The second phase is queued only when the two phases differ, at the
                            // word's duration plus extraDelay, as in playCurrentWord.
                            if (startSpeed != endSpeed) {
                                highlightHandler.removeCallbacks(highlightRunnable);
                                highlightHandler.postDelayed(highlightRunnable, Math.round(timing.getSoundDuration(words.get(currentIndex).getAudioId(), gameType, startSpeed) + extraDelay));
                            }
                        }

                    }

                    // Only one answer-recording runnable is kept: a queued one is removed and
                    // rebuilt for the new position. It waits 400 ms outside hands-free mode, so
                    // swiping past a page within that time records only the page where the pager
                    // stops; hands-free mode waits 1 ms.
                    if (swipeHandler == null || swipeRunnable == null) {
                        swipeHandler = new Handler();
                    }
                    else {
                        swipeHandler.removeCallbacks(swipeRunnable);
                        swipeRunnable = null;
                    }

                    if (swipeRunnable == null) {
                        swipeRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // The runnable uses the position it was built for, but passes
                                // currentIndex as read when it runs.
                                int lang = words.get(position).getType();
                                int responseId, memorizeId;
                                // Type 2 maps to 201 and any other type to 301, and the same value
                                // is used for both ids.
                                responseId = memorizeId = lang == 2
                                        ? 201
                                        : 301;
                                ((wpActivity) activityRef.get()).recordAnswer(lang, currentIndex, responseId, memorizeId, words.get(position).getId(), AppUtils.getTranslationById(getContext(), lang, language, words.get(position).getId()), 1);
                            }
                        };
                    }

                    swipeHandler.postDelayed(swipeRunnable, handsFree ? 1 : 400);

                    // Half a second after selection the new word is highlighted, unless the end of
                    // the list has been reached.
                    new Handler().postDelayed(new Runnable(){
                        @Override
                        public void run() {
                            if (!tutorialShown) {
                                highlightCurrentItem();
                            }
                        }
                    }, 500);

                    // On the last page the word container aligns to the top in landscape.
                    if (isViewReady()) alignLayout(position == adapter.getItemCount() - 1);
                }
            });
            // Pages start at 0, so only a restored index above 0 needs moving; an index past the
            // adapter's count falls back to 0.
            if (currentIndex > 0 && pager.getAdapter() != null) {
                pager.setCurrentItem(currentIndex < pager.getAdapter().getItemCount() ? currentIndex : 0, false);
            }

            ((wpActivity) activityRef.get()).setProgressRatio(words.size(), currentIndex + 1, false);
        }
        // Runs even without an activity; highlightCurrentItem checks the activity itself.
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                highlightCurrentItem();
            }
        }, 500);
    }

    /**
     * Cancels and discards the advance timer. In hands-free mode with more than one pass left, it
     * restarts the list from page 0 and counts one pass down; otherwise it calls finishGame(100L).
     * Example: repeatCount 3 runs the list three times, restarting twice before the third end
     * finishes.
     */
    public final void stopHandsFree(boolean showContinue) {
        if (advanceHandler != null && advanceRunnable != null) {
            advanceHandler.removeCallbacks(advanceRunnable);
        }
        advanceHandler = null;
        advanceRunnable = null;

        if (handsFree && repeatCount > 1) {
            repeatCount--;
            currentIndex = 0;
            // -1 differs from every page index, so selecting page 0 plays its audio even when the
            // last page played was also 0.
            lastPageIndex = -1;
            highlightIndex = 0;
            // A zero lastTickTime lets the first advance of the new pass through its 500 ms check.
            lastTickTime = 0;
            ((wpActivity) activityRef.get()).setProgressRatio(words.size(), currentIndex + 1, false);
            pager.setCurrentItem(0, false);
            scheduleAdvanceTimer(0);
            return;
        }

        finishGame(100L);
    }

    /**
     * Re-arms the advance timer only when one already exists; otherwise it replays the word and
     * leaves timing unchanged. forward is passed to playSound as is.
     */
    public final void resumeAfterSpeech(boolean forward) {
        if (activityRef != null && currentIndex < words.size()) {
            // play the word again, then restart the advance timer from its duration
            long timerPause = ((wpActivity) activityRef.get()).playSound(words.get(currentIndex).getType()
                    , words.get(currentIndex).getAudioId()
                    , forward, 0).getDuration();
            // Nulling both fields makes scheduleAdvanceTimer build a fresh handler and runnable,
            // and the old runnable cannot fire because it was removed first.
            if (advanceHandler != null && advanceRunnable != null) {
                advanceHandler.removeCallbacks(advanceRunnable);
                advanceHandler = null;
                advanceRunnable = null;
                scheduleAdvanceTimer(timerPause);
            }
        }
    }

    /**
     * Queues the advance runnable, which moves one page forward and queues itself again while
     * playback continues. A t of -1 means wait only transitionDelay; any other t means wait for
     * the next word, and outside hands-free mode t is also added to that wait. The handler and
     * runnable are created on demand and reused until a cancel path sets them to null.
     */
    public final void scheduleAdvanceTimer(long t) {
        if (getContext() == null) {
            return;
        }

        if (advanceHandler == null) {
            advanceHandler = new Handler();
        }

        if (advanceRunnable == null) {
            advanceRunnable = new Runnable() {
                @Override
                public void run() {
                    long now = AppUtils.getCurrentTime();
                    // The chain stops when the activity is not playing, or when the runnable runs
                    // within 500 ms of the last scheduling. Example: scheduled at 10000 ms and run
                    // at 10300 ms, it neither advances nor reschedules.
                    boolean needNext = now - lastTickTime >= 500 && ((wpActivity) activityRef.get()).isPlaying();
                    if (needNext) {
                        // With an overlay visible the page stays, but the timer is still queued
                        // again below.
                        if (!((wpActivity) activityRef.get()).isOverlayVisible())
                            nextPage(true);
                        // Reschedules only while currentIndex is inside the adapter's range.
                        if (pager != null && pager.getAdapter() != null && currentIndex < pager.getAdapter().getItemCount())
                            scheduleAdvanceTimer(0);
                    }
                }
            };
        }

        long delay = 0;
        if (handsFree) {
            int nextIndex = currentIndex + 1;
            // nextLength holds the next word's audio id, or 0 past the end, which getSoundDuration
            // turns into times for both phases.
            int nextLength = (nextIndex < words.size())
                    ? words.get(nextIndex).getAudioId()
                    : 0;
            long shortDelay = timing.getSoundDuration(nextLength, gameType, startSpeed);
            long longDelay = timing.getSoundDuration(nextLength, gameType, endSpeed);

            long delayOnChange = startSpeed == endSpeed ? 0 : longDelay;
            // Example: shortDelay 1500, longDelay 1400, extraDelay 1000 and transitionDelay 200
            // give 1500 + 1000 + 1400 + 400 = 4300 ms when the phases differ, and 2900 ms when
            // they match.
            delay = t != -1 ? Math.round(shortDelay + extraDelay + delayOnChange + (transitionDelay * 2)) : transitionDelay;
        }
        else {
            int nextIndex = currentIndex + 1;
            int nextLength = (nextIndex < words.size())
                    ? words.get(nextIndex).getAudioId()
                    : 0;
            // Outside hands-free mode the base is the next word's tutorial duration, adjusted by
            // AppUtils.estimateDelay before t and transitionDelay are added; with t 0 and
            // transitionDelay 200 the wait is the estimate plus 200 ms.
            delay = timing.getTutorialDuration(nextLength, gameType);
            if (t != -1) {
                delay = AppUtils.estimateDelay(getContext(), delay, null, -1) + t + transitionDelay;
            }
            else {
                delay = transitionDelay;
            }
        }

        // postDelayed does not remove an earlier post of the same runnable, so callers that may
        // have one queued remove it first, as stopHandsFree and resumeAfterSpeech do.
        advanceHandler.postDelayed(advanceRunnable, delay);
        // Recorded after posting, so the 500 ms check is measured from this call.
        lastTickTime = AppUtils.getCurrentTime();
    }

    /**
     * Mode 0 shows the active options icon, dims both arrows to 0.6 alpha and makes them
     * unclickable; any other value restores them. All three buttons are visible unless hideButtons
     * is set, and each one is skipped while null, as in landscape layouts where onViewCreated does
     * not look them up.
     */
    public final void updateNavArrows(int visibility) {
        if (optionsButton != null) {
            optionsButton.setVisibility(!hideButtons ? View.VISIBLE : View.INVISIBLE);

            switch (visibility) {
                case 0:
                    optionsButton.setImageResource(DrawableIds.optionsIconActive);
                    break;

                case 1:
                default:
                    optionsButton.setImageResource(DrawableIds.optionsIcon);
                    break;
            }
        }

        if (leftButton != null) {
            leftButton.setVisibility(!hideButtons ? View.VISIBLE : View.INVISIBLE);

            switch (visibility) {
                case 0:
                    leftButton.setAlpha(0.6f);
                    leftButton.setClickable(false);
                    break;

                case 1:
                default:
                    leftButton.setAlpha(1f);
                    leftButton.setClickable(true);
                    break;
            }
        }

        if (rightButton != null) {
            rightButton.setVisibility(!hideButtons ? View.VISIBLE : View.INVISIBLE);

            switch (visibility) {
                case 0:
                    rightButton.setAlpha(0.6f);
                    rightButton.setClickable(false);
                    break;

                case 1:
                default:
                    rightButton.setAlpha(1f);
                    rightButton.setClickable(true);
                    break;
            }
        }
    }

    /**
     * Runs the idle-state handling, which re-enables swiping and completes a pending word removal.
     */
    public final void resetNavigation() {
        handlePageIdleState(STATE_IDLE, 0, 0);
    }

    /**
     * When the pager is idle after a word was hidden, re-enables user swiping, removes the hidden
     * word from the adapter, updates progress and plays the word now on screen.
     */
    public final void handlePageIdleState(int visibility, int x, int y) {
        if (getContext() == null) {
            return;
        }

        if (!isViewReady()) {
            return;
        }

        if (visibility != STATE_IDLE) {
            return;
        }

        pager.setUserInputEnabled(true);

        // pendingPageChange is cleared first, so this block runs once per hidden word.
        if (pendingPageChange) {
            pendingPageChange = false;

            if (pager.getAdapter() == null)
                return;

            // Example: the word on page 3 was hidden and the pager moved to page 4. If
            // containsPosition(3) is true, index becomes 3, the pager jumps back to 3 without
            // animation and words.get(3) is removed, so the following word now sits on page 3.
            // When it is false, index is the last item.
            boolean needRemoveNotification = ((WordPagerAdapter) pager.getAdapter()).containsPosition(pager.getCurrentItem() - 1);

            int index = needRemoveNotification ? pager.getCurrentItem() : pager.getAdapter().getItemCount();
            index--;

            words.size();
            pager.getAdapter().getItemCount();

            if (index < pager.getAdapter().getItemCount() && needRemoveNotification)
                pager.setCurrentItem(index, false);

            ((WordPagerAdapter) pager.getAdapter()).removeWord(words.get(index));

            int position = index;

            ((wpActivity) activityRef.get()).setProgressRatio(words.size(), pager.getCurrentItem() + 1, true);

            // Chooses the word whose audio plays: index when it is still in range, otherwise the
            // last word, or the first when exactly two remain.
            if (index < words.size()) {
                position = index;
            } else {
                if (words.size() == 2) {
                    position = 0;
                } else {
                    position = words.size() - 1;
                }
            }

            ((wpActivity) activityRef.get()).playSound(gameType, words.get(position).getAudioId(), false, transitionDelay);
            // Stores currentIndex so a selection of that page does not replay its audio.
            lastPageIndex = currentIndex;
        }
    }

    /**
     * Slides the bottom panel off by its own width, to the left in right-to-left layouts, and
     * refreshes the hidden-word count. With showTitle true the play button slides off the same way
     * unless wordsHidden is set; with false it becomes visible and slides to x 0.
     */
    public final void animateNavigation(boolean showTitle, boolean animate) {
        if (getContext() == null) {
            return;
        }

        if (!isViewReady()) {
            return;
        }

        if (bottomPanel != null) {
            if (isRtl)
                bottomPanel.animate().x(-bottomPanel.getMeasuredWidth()).setInterpolator(new AccelerateInterpolator()).setDuration(300).start();
            else
                bottomPanel.animate().x(bottomPanel.getMeasuredWidth()).setInterpolator(new AccelerateInterpolator()).setDuration(300).start();

            if (counterText != null) {
                counterText.setText(getResources().getString(StringIds.hiddenWordsCount, String.valueOf(getHiddenWordCount())));
            }
        }

        if (playButton != null) {
            if (showTitle) {
                if (!wordsHidden) {
                    if (isRtl)
                        playButton.animate().x(-playButton.getMeasuredWidth()).setInterpolator(new AccelerateInterpolator()).setDuration(300).start();
                    else
                        playButton.animate().x(playButton.getMeasuredWidth()).setInterpolator(new AccelerateInterpolator()).setDuration(300).start();
                }
            } else {
                playButton.setVisibility(View.VISIBLE);
                playButton.animate().x(0).setDuration(300).setInterpolator(new AccelerateInterpolator()).start();
            }
        }
    }

    /**
     * Changes gravity only in landscape when the portraitLayout integer is 0; other layouts keep
     * their own gravity.
     */
    public final void alignLayout(boolean alignTop) {
        if (getContext() == null) {
            return;
        }

        int orientation = getResources().getConfiguration().orientation;
        int layoutValue = getResources().getInteger(IntegerRes.portraitLayout);
        // in landscape the word container sticks to the top on the last page
        if (getView() != null && orientation == Configuration.ORIENTATION_LANDSCAPE && layoutValue == 0) {
            LinearLayout layout = getView().findViewById(ResourceIds.wordContainer);
            if (layout != null) {
                layout.setGravity(alignTop ? Gravity.TOP : Gravity.CENTER);
            }
        }
    }

    /**
     * Moves one page forward when a page remains after currentIndex. In hands-free mode it then
     * restarts the first phase for the new word if the play-state preference is on, or only
     * refreshes the notification as paused. On the last page it marks the end, hides the hint and
     * passes openSummaryDialog to stopHandsFree.
     */
    public void nextPage(boolean openSummaryDialog) {
        if (pager != null && pager.getAdapter() != null && currentIndex < pager.getAdapter().getItemCount() - 1) {
            pager.getAdapter().getItemCount();
            currentIndex++;
            // In play state the queued swipe, advance, start and second-phase timers are removed
            // first, so none of them acts on the word being left.
            boolean isPlayState = AppPreferences.isHandsFreePlayState(getActivity());
            if (handsFree && isPlayState) {
                cancelPendingCallbacks();
            }
            // currentIndex is already increased, so playCurrentWord below uses the new word even
            // before onPageSelected runs.
            pager.setCurrentItem(currentIndex, true);

            if (handsFree) {
                highlightIndex = 0;

                if (isPlayState) {
                    playCurrentWord();
                    schedulePollTask();
                } else {
                    updateNotification(true);
                }
            }
        }
        else {
            tutorialShown = true;
            hideHint(-1);

            stopHandsFree(openSummaryDialog);
        }
    }

    /**
     * Shows a two-choice dialog. The primary choice ends the session as worked out inside it. The
     * secondary choice closes the dialog, resumes playback unless the user had already paused, and
     * clears showExitDialog so recreation does not reopen it.
     */
    public final void showExitDialog() {
        MessageDialog2 dialog = new MessageDialog2(getActivity());
        dialog.showWithSubtitle(getResources().getString(StringIds.exitDialogTitle), getResources().getString(StringIds.exitDialogMessage), null,
                getResources().getString(StringIds.exitDialogPositive),
                getResources().getString(StringIds.exitDialogNegative),
                false);

        dialog.setChoiceListener(new MessageDialog2.ChoiceListener() {
            @Override
            public boolean onPrimary() {

                // loop is the configured pass count, or 1000 in loop mode. When it exceeds
                // repeatCount, at least one pass has already been used and finishGame runs. For
                // example, a setting of 3 with repeatCount 2 finishes, while repeatCount 3 calls
                // the activity's exitHandsFree.
                int loop = AppPreferences.getHandsFreeRepeatCount(getActivity(), gameType);
                if (AppPreferences.isHandsFreeSettingsPauseRepeatLoop(getActivity())) {
                    loop = 1000;
                }
                if (loop > repeatCount) {
                    finishGame(0);
                }
                else {
                    if (getActivity() instanceof AbstractActivity)
                        ((AbstractActivity) getActivity()).exitHandsFree();
                }

                return false;
            }

            @Override
            public boolean onSecondary() {
                if (!pauseExitValue) {
                    playCurrentWord();
                }

                showExitDialog = false;
                return false;
            }
        });
    }

    /**
     * Inflates the layout and sets the fields that onViewCreated and the timers use before
     * anything plays: isRtl, transitionDelay, timing and notificationManager. In right-to-left
     * languages the video container is forced to RTL direction, the next and previous containers
     * too when both exist, and the bottom panel gets its mirrored background.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(ResourceIdsPrimary.vocabularyFragment, container, false);
        isRtl = AppUtils.isRtlLanguage(getActivity());
        transitionDelay = AppUtils.getDelayValue(getActivity());
        timing = new SoundEffectPlayer(getActivity());
        notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        if (getContext() != null && isRtl) {
            View video = rootView.findViewById(ResourceIds.videoLayout);
            if (video != null) {
                video.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }
            View next = rootView.findViewById(ResourceIds.nextContainer);
            View previous = rootView.findViewById(ResourceIds.previousContainer);
            if (next != null && previous != null) {
                next.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                previous.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }
            View bottom = rootView.findViewById(ResourceIds.bottomPanel);
            if (bottom != null) {
                bottom.setBackground(androidx.core.content.ContextCompat.getDrawable(getContext(), DrawableIds.bottomPanelRtlBackground));
            }
        }

        return rootView;
    }

    /**
     * Posts action 14, then removes every field timer; the hands-free, advance and highlight pairs
     * are set to null, while the poll pair is only removed. The notification is cancelled in
     * hands-free mode, and timing is cleared only after the timers that read it are removed.
     */
    @Override
    public void onDestroyView() {
        org.greenrobot.eventbus.EventBus.getDefault().post(new PlaybackEvent(14, 0));

        animationEnabled = false;

        hideHint(-1);

        cancelPendingCallbacks();
        if (pollHandler != null && pollRunnable != null) {
            pollHandler.removeCallbacks(pollRunnable);
        }
        if (handsFreeHandler != null && handsFreeRunnable != null) {
            handsFreeHandler.removeCallbacks(handsFreeRunnable);
            handsFreeHandler = null;
            handsFreeRunnable = null;
        }
        if (advanceHandler != null && advanceRunnable != null) {
            advanceHandler.removeCallbacks(advanceRunnable);
            advanceRunnable = null;
            advanceHandler = null;
        }
        if (highlightHandler != null && highlightRunnable != null) {
            highlightHandler.removeCallbacks(highlightRunnable);
            highlightHandler = null;
            highlightRunnable = null;
        }

        if (handsFree) {
            cancelNotification((Context) activityRef.get());
        }

        timing = null;
        super.onDestroyView();
    }

    /**
     * Handles PlaybackEvent actions posted elsewhere in the app; events arrive only between
     * onStart and onStop, while this fragment is registered.
     */
    @org.greenrobot.eventbus.Subscribe
    public void onMessageEvent(PlaybackEvent event) {
        int action = event.getAction();
        switch (action) {
            // Action 1 carries whether settings are open: true hides the hint, and false shows the
            // highlight again.
            case 1:
                boolean audioSettingsChanged = event.getFlag();
                ((wpActivity) activityRef.get()).setSettingsOpen(audioSettingsChanged);
                if (audioSettingsChanged) {
                    hideHint(-1);
                }
                else {

                    highlightCurrentItem();
                }
                break;

            // Action 2 replays the current word, with the flag as playSound's direction.
            case 2:
                boolean pauseState = event.getFlag();
                resumeAfterSpeech(pauseState);
                break;

            // Action 3 switches the options and arrow buttons: a true flag selects mode 0 and
            // hides the hint, and false restores them and highlights. Nothing happens when the
            // options button was not looked up.
            case 3:
                boolean optionsViewOn = event.getFlag();
                if (optionsButton != null) {
                    updateNavArrows(!optionsViewOn ? 1 : 0);
                    if (optionsViewOn) {
                        hideHint(-1);
                    }
                    else {
                        highlightCurrentItem();
                    }
                }
                break;

            // Action 5 shows the given hint and clears animationEnabled, so the one-time swipe
            // hint is not shown over it.
            case 5:
                animationEnabled = false;
                showHint(event.getHintType(), event.getHintValue());
                break;

            // Action 8 appends each hidden entry back to words, except one whose id matches the
            // first word, and unhides it. The adapter is then refreshed, currentIndex is clamped
            // to its count and the pager moves one page forward.
            case 8:
                for (int i = 0; i < allEntries.size(); i++) {
                    if (allEntries.get(i).isHidden() && allEntries.get(i).getId() != words.get(0).getId()) {
                        words.add(allEntries.get(i));
                        allEntries.get(i).setHidden(false);
                    }
                }
                updateHiddenWords();
                if (pager.getAdapter() != null) {
                    int max = pager.getAdapter().getItemCount();
                    currentIndex = currentIndex < max ? currentIndex : 0;
                    pager.getAdapter().notifyDataSetChanged();
                    pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                }
                break;

            // Action 7 hides the entry with the event's word id. Unless hidden words are shown, it
            // then queues a move to the next page or, on the last page, to the previous one; with
            // no neighbour the navigation is animated away. pendingPageChange is set even while
            // playing, but the scroll is then skipped. The removal itself happens in
            // handlePageIdleState once the pager settles.
            case 7:
                if (pager == null || pager.getAdapter() == null)
                    return;
                if (!(pager.getAdapter() instanceof WordPagerAdapter))
                    return;

                for (int i = 0; i < allEntries.size(); i++) {
                    if (allEntries.get(i).getId() == event.getWordId()) {
                        allEntries.get(i).setHidden(true);
                        break;
                    }
                }
                updateHiddenWords();
                if (!wordsHidden) {
                    if (pager.getCurrentItem() + 1 < pager.getAdapter().getItemCount()) {
                        pendingPageChange = true;
                        if (((wpActivity) activityRef.get()).isPlaying())
                            return;
                        // The lock covers the 500 ms wait plus 1000 ms after the scroll starts, so
                        // arriving on the last page this way is not counted as reaching the end.
                        pageScrollLocked = true;
                        currentIndex = pager.getCurrentItem() + 1;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        pageScrollLocked = false;
                                    }
                                }, 1000);
                                // Swiping is turned off for the programmatic scroll;
                                // handlePageIdleState turns it back on.
                                pager.setUserInputEnabled(false);
                                pager.setCurrentItem(currentIndex, true);
                            }
                        }, 500);
                    }
                    else if (pager.getCurrentItem() - 1 >= 0 && pager.getAdapter().getItemCount() > 1) {
                        pendingPageChange = true;
                        if (((wpActivity) activityRef.get()).isPlaying())
                            return;
                        currentIndex = Math.max(0, pager.getCurrentItem() - 1);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pager.setUserInputEnabled(false);
                                pager.setCurrentItem(currentIndex, true);
                            }
                        }, 500);
                    }
                    else {
                        animateNavigation(true, true);
                    }
                }
                break;

            // Action 10 sets the banner height, or aligns the banner with the pager's top when the
            // height is not positive, then centres the play button on positionY. Because && binds
            // tighter than ||, the button moves whenever portraitLayout is 1, even with positionY
            // 0, and otherwise only when positionY is positive and layoutMode is 1.
            case 10:
                if (bannerLayout != null) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bannerLayout.getLayoutParams();
                    if (event.getHeight() > 0) {
                        layoutParams.height = event.getHeight();
                    }
                    else {
                        layoutParams.addRule(RelativeLayout.ALIGN_TOP, ResourceIds.viewPager);
                    }
                    bannerLayout.setLayoutParams(layoutParams);
                }
                if (event.getPositionY() > 0 && layoutMode == 1 || getResources().getInteger(IntegerRes.portraitLayout) == 1)
                    playButton.setY(event.getPositionY() - playButton.getMeasuredHeight() / 2f);
                break;

            // Action 13 leaves one pass, so the next end of the list finishes the game.
            case 13:
                repeatCount = 1;
                break;
        }
    }

    /**
     * Outside hands-free mode the advance timer is discarded while the screen is paused, and
     * onResume rebuilds it when the activity is still playing. Hands-free timers keep running.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (!handsFree) {
            if (advanceHandler != null && advanceRunnable != null) {
                advanceHandler.removeCallbacks(advanceRunnable);
                advanceRunnable = null;
                advanceHandler = null;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // gameType 2 is reported under the words screen name, and any other value under the
        // phrases one.
        new ScreenTracker().trackScreen(getActivity(), this.gameType == 2 ? "screen_words_vocabulary_game" : "screen_phrases_vocabulary_game");

        if (!handsFree && ((wpActivity) activityRef.get()).isPlaying()) {
            scheduleAdvanceTimer(0);
        }
        if (getView() == null) {
            return;
        }

        // The root view takes focus so the back key reaches the listener below.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key releases count, so one press triggers once.
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    return false;
                }

                // Back is consumed and posted as a GameEvent with 201 for type 2 and 301
                // otherwise, the same mapping used when recording answers.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new GameEvent(gameType, gameType == 2 ? 201 : 301, 1));
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Each key written here is read back in onViewCreated; renaming one on either side loses that
     * value after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("pageIndex", currentIndex);
        outState.putInt("lastPageIndex", lastPageIndex);
        outState.putBoolean("dontShowTutorial", tutorialShown);
        outState.putParcelable("listVocabularyWp", new WordListParcel(words));
        outState.putBoolean("hiddenWordsIsVisible", wordsHidden);
        outState.putBoolean("hands_free_activated", handsFree);
        outState.putInt("current_high_light_item", highlightIndex);
        outState.putBoolean("click_on_pause", clickedOnPause);
        outState.putBoolean("show_exit_dialog", showExitDialog);
        outState.putBoolean("pause_exit_value", pauseExitValue);
        outState.putInt("hands_free_repeat_count", repeatCount);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is guarded because EventBus throws when an already registered subscriber
        // registers again.
        if (!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this)) {
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    /**
     * Restores or initialises the session state, chooses the playback phases and delays, fills and
     * wires the pager and buttons, and starts hands-free playback. The performance trace is
     * stopped on the early return and at the end.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Trace trace = FirebasePerformance.startTrace("VocabularyFragmentBase");
        super.onViewCreated(view, savedInstanceState);
        if (getContext() == null) {
            trace.stop();
            return;
        }

        if (savedInstanceState != null) {
            // These flags are restored before any code below reads them.
            handsFree = savedInstanceState.getBoolean("hands_free_activated");
            highlightIndex = savedInstanceState.getInt("current_high_light_item");
            clickedOnPause = savedInstanceState.getBoolean("click_on_pause");
            showExitDialog = savedInstanceState.getBoolean("show_exit_dialog");
            pauseExitValue = savedInstanceState.getBoolean("pause_exit_value");
            repeatCount = savedInstanceState.getInt("hands_free_repeat_count");
        } else {
            // On a fresh start the passes come from the preference, or 1000 in loop mode.
            repeatCount = AppPreferences.getHandsFreeRepeatCount(getActivity(), gameType);

            if (AppPreferences.isHandsFreeSettingsPauseRepeatLoop(getActivity())) {
                repeatCount = 1000;
            }

            // In hands-free mode with notifications disabled, ExactAlarmDialog is shown.
            if (handsFree && !notificationManager.areNotificationsEnabled()) {
                ExactAlarmDialog dialog = new ExactAlarmDialog(getActivity());
                dialog.show(true);
            }
        }

        if (handsFree) {
            // Example: code 2 with course language 5 and app language 1 gives startSpeed 5,
            // endSpeed 1, startCount 11 and endCount 12. Code 3 makes both phases use 5 with count
            // 11. Any other code puts 1 first and 5 second, with counts 12 and 11.
            int code = AppPreferences.getHandsFreeSettingsPronunciation(getContext(), new CompletedCourses(getContext()).getCourseLanguage(), gameType);

            if (code == 2 || code == 3) {
                startCount = 11;
                startSpeed = new CompletedCourses(getContext()).getCourseLanguage();
                endSpeed = code == 3 ? startSpeed : AppUtils.getLanguageId(getContext());
                endCount = code == 3 ? 11 : 12;
            }
            else {
                endSpeed = new CompletedCourses(getContext()).getCourseLanguage();
                startCount = 12;
                startSpeed = AppUtils.getLanguageId(getContext());
                endCount = 11;
            }

            // Matching phases collapse to one, both posting 11.
            if (startSpeed == endSpeed) {
                startCount = endCount = 11;
            }

            // AppUtils.isSimilarLanguage also collapses the phases, keeping endSpeed for both.
            if (startSpeed != endSpeed && AppUtils.isSimilarLanguage(getActivity())) {
                startSpeed = endSpeed;
                startCount = endCount = 11;
            }
        }
        else {
            // Outside hands-free mode both phases use the course language, so highlightRunnable
            // returns at once.
            startSpeed = endSpeed = new CompletedCourses(getContext()).getCourseLanguage();
        }

        // Example: a pause of 2.5 s gives 2500 ms, while 0.5 s is raised to 1000 ms.
        extraDelay = Math.max(Math.round(AppPreferences.getHandsFreeSettingsPause(getContext(), new CompletedCourses(getContext()).getCourseLanguage(), gameType) * 1000), 1000);

        UserSettings userSettings = AppPreferences.getLanguageSettings(getContext());

        pager = view.findViewById(ResourceIds.viewPager);
        // The pager does not save its own state; the page comes back through pageIndex instead.
        pager.setSaveEnabled(false);
        pager.setOffscreenPageLimit(1);
        // Delay before the first hands-free advance on a fresh start: 3000 ms, or longer when two
        // phases play.
        int timeToAdvance = 3000;
        // With nothing to show, the activity result or the dashboard state is updated and the
        // activity leaves hands-free mode; the pager is not set up.
        if (entries == null || entries.isEmpty()) {
            if (getActivity() != null) {
                if (userSettings.getLaunchMode() == 1)
                    getActivity().setResult(88);
                else {
                    AppPreferences.setDashTabAppOff(getContext(), gameType);
                    org.greenrobot.eventbus.EventBus.getDefault().post(new DashEvent(gameType, 101));
                }
                ((AbstractActivity) getContext()).exitHandsFree();
            }
        }
        else {
            // A fresh start copies entries; a restore takes the parcelled list and keeps the
            // default list when the parcel is missing.
            if (savedInstanceState == null) {
                words.addAll(entries);
            }
            else {
                WordListParcel wlp = savedInstanceState.getParcelable("listVocabularyWp");
                if (wlp != null)
                    words = wlp.getWords();
            }

            // The highlight handler must exist before anything below posts the second phase.
            highlightHandler = new Handler();

            // The second phase does nothing when startSpeed equals endSpeed. Otherwise, 500 ms
            // after it starts, a PlaybackEvent with endCount and the current word id goes to
            // org.greenrobot.eventbus.EventBus.getDefault().l. The word replays at endSpeed. When that audio's duration has passed,
            // scheduleAdvanceTimer(-1) arms the short advance.
            highlightRunnable = new Runnable() {
                @Override
                public void run() {
                    if (startSpeed == endSpeed) {
                        return;
                    }

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            org.greenrobot.eventbus.EventBus.getDefault().post(new PlaybackEvent(endCount, words.get(currentIndex).getId()));
                        }
                    }, 500);

                    if (activityRef.get() != null && words != null && words.size() > currentIndex) {
                        long scheduledDelay = timing.getSoundDuration(words.get(currentIndex).getAudioId(), gameType, endSpeed);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scheduleAdvanceTimer(-1);
                            }
                        }, scheduledDelay);

                        ((wpActivity) activityRef.get()).playWordAudio(words.get(currentIndex).getType(), endSpeed, words.get(currentIndex).getAudioId(), false, transitionDelay);
                        updateNotification(false);
                    }
                }
            };

            if (savedInstanceState != null) {
                currentIndex = savedInstanceState.getInt("pageIndex");
                lastPageIndex = savedInstanceState.getInt("lastPageIndex");
                tutorialShown = savedInstanceState.getBoolean("dontShowTutorial");
                wordsHidden = savedInstanceState.getBoolean("hiddenWordsIsVisible", wordsHidden);
            }
            else {
                // A fresh start plays and records the first word here; lastPageIndex keeps its
                // default 0, so the first selection of page 0 does not play it again.
                currentIndex = 0;
                int code = words.get(0).getType();
                ((wpActivity) activityRef.get()).playWordAudio(code, startSpeed, words.get(0).getAudioId(), false, transitionDelay);
                updateNotification(false);
                int responseId, memorizeId;
                responseId = memorizeId = code == 2
                        ? 201
                        : 301;
                ((wpActivity) activityRef.get()).recordAnswer(code, currentIndex, responseId, memorizeId, words.get(0).getId(), AppUtils.getTranslationById(getContext(), code, language, words.get(0).getId()), 1);

                // Example: a start-phase sound of 1200 ms, extraDelay 1000, an end-phase sound of
                // 1300 ms and transitionDelay 200 queue the second phase at 2200 ms and set
                // timeToAdvance to 2200 + 1300 + 400 = 3900 ms.
                if (handsFree && startSpeed != endSpeed) {
                    long scheduledDelay = Math.round(timing.getSoundDuration(words.get(0).getAudioId(), gameType, startSpeed) + extraDelay);
                    timeToAdvance = Math.round(scheduledDelay + timing.getSoundDuration(words.get(0).getAudioId(), gameType, endSpeed) + (transitionDelay * 2));
                    highlightHandler.postDelayed(highlightRunnable, scheduledDelay);
                }
            }

            int playButtonBackgroundResource = DrawableIds.playButtonBackground;
            int pauseButtonBackgroundResource = DrawableIds.pauseButtonBackground;
            int previousButtonBackgroundResource = DrawableIds.previousButtonBackground;
            int nextButtonBackgroundResource = DrawableIds.nextButtonBackground;

            View contentGroup = view.findViewById(ResourceIds.contentGroup);
            playButton = view.findViewById(ResourceIds.playButton);
            playButton.setBackground(androidx.core.content.ContextCompat.getDrawable(getContext(), playButtonBackgroundResource));
            bannerLayout = view.findViewById(ResourceIds.bannerLayout);
            bottomPanel = view.findViewById(ResourceIds.bottomPanel);
            counterText = view.findViewById(ResourceIds.counterText);
            // Shows the play button at x 0 and slides the bottom panel out before it is hidden.
            animateNavigation(false, true);
            bottomPanel.setVisibility(View.INVISIBLE);
            previousLayout = view.findViewById(ResourceIds.previousLayout);
            previousLayout.setVisibility(currentIndex > 0
                    ? View.VISIBLE
                    : View.INVISIBLE);
            previousLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    previousPage();
                }
            });
            // A tap on the content moves forward, which ends the session on the last page.
            contentGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextPage(false);
                }
            });

            int orientation = getResources().getConfiguration().orientation;
            boolean isPortrait = getResources().getInteger(IntegerRes.portraitLayout) == 1;

            // The arrow and options buttons are looked up only in portrait orientation or when the
            // layout is forced to portrait; in landscape the fields stay null.
            if (orientation == Configuration.ORIENTATION_PORTRAIT || isPortrait) {
                leftButton = view.findViewById(ResourceIds.leftButton);
                if (leftButton != null) {
                    leftButton.setBackground(androidx.core.content.ContextCompat.getDrawable(getContext(), previousButtonBackgroundResource));
                    rightButton = view.findViewById(ResourceIds.rightButton);
                    rightButton.setBackground(androidx.core.content.ContextCompat.getDrawable(getContext(), nextButtonBackgroundResource));
                    optionsButton = view.findViewById(ResourceIds.optionsButton);
                    optionsButton.setBackground(androidx.core.content.ContextCompat.getDrawable(getContext(), DrawableIds.optionsIcon));

                    // Outside hands-free mode, the left and right buttons replay the word with
                    // direction false and true. The options button posts action 4 for the current
                    // word when LanguageTable enables the stored language, and is hidden
                    // otherwise. Hands-free mode removes all three.
                    if (!handsFree) {
                        new TouchFadeListener(leftButton, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                            @Override
                            public boolean accept(View v) {
                                resumeAfterSpeech(false);
                                return false;
                            }
                        });

                        new TouchFadeListener(rightButton, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                            @Override
                            public boolean accept(View v) {
                                resumeAfterSpeech(true);
                                return false;
                            }
                        });

                        if (new LanguageTable().getLanguage(AppUtils.getOrCreateStoredValue(getContext())).isEnabled()) {
                            new TouchFadeListener(optionsButton, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                                @Override
                                public boolean accept(View v) {
                                    hideHint(-1);
                                    org.greenrobot.eventbus.EventBus.getDefault().post(new PlaybackEvent(4, words.get(currentIndex).getId()));
                                    return false;
                                }
                            });
                        }
                        else {
                            optionsButton.setVisibility(View.INVISIBLE);
                        }
                    }
                    else {
                        leftButton.setVisibility(View.GONE);
                        rightButton.setVisibility(View.GONE);
                        optionsButton.setVisibility(View.GONE);
                    }
                }
            }

            // The background mirrors the activity's current playing state.
            if (((wpActivity) activityRef.get()).isPlaying()) {
                playButton.setBackground(androidx.core.content.ContextCompat.getDrawable(getContext(), pauseButtonBackgroundResource));
            }
            else {
                playButton.setBackground(androidx.core.content.ContextCompat.getDrawable(getContext(), playButtonBackgroundResource));
            }
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click is ignored until one second after the previous accepted click.
                    if (userInputAllowed) {
                        userInputAllowed = false;
                        // In hands-free mode, pausing also removes the pending timers, and playing
                        // resumes the current phase and starts the poll. The first play after
                        // creation removes in-app notification 50 once.
                        if (handsFree) {
                            if (((wpActivity) activityRef.get()).isPlaying()) {
                                pausePlayback();
                                cancelPendingCallbacks();
                            } else {
                                playCurrentWord();
                                schedulePollTask();

                                if (!ratingShown) {
                                    new InAppNotifications().removeGlobalNotification(getContext(), 50);
                                    ratingShown = true;
                                }
                            }
                        } else {
                            // Outside hands-free mode the button toggles the activity's playing
                            // flag and the advance timer, and highlights the word when stopping.
                            if (((wpActivity) activityRef.get()).isPlaying()) {
                                ((wpActivity) activityRef.get()).setPlaying(false);
                                setPlayState(playButton, -1);
                                if (advanceHandler != null && advanceRunnable != null)
                                    advanceHandler.removeCallbacks(advanceRunnable);
                                if (highlightHandler != null && highlightRunnable != null)
                                    highlightHandler.removeCallbacks(highlightRunnable);

                                highlightCurrentItem();
                            } else {
                                ((wpActivity) activityRef.get()).setPlaying(true);
                                setPlayState(playButton, 1);
                                scheduleAdvanceTimer(0);
                                hideHint(-1);
                                if (!ratingShown) {
                                    new InAppNotifications().removeGlobalNotification(getContext(), 50);
                                    ratingShown = true;
                                }
                            }
                        }
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                userInputAllowed = true;
                            }
                        }, 1000);
                    }
                }
            });

            pager.setOnTouchListener(new TouchSwipeListener());
            setupPager();
        }
        // Hands-free playback starts unless the user had paused. On a fresh start (highlightIndex
        // -1), phase 1 is marked and startCount posted after 500 ms, the poll starts, and the
        // first short advance is armed after timeToAdvance. After recreation, playCurrentWord
        // resumes the saved phase.
        if (handsFree && !clickedOnPause) {
            if (highlightIndex == -1) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        highlightIndex = 1;
                        org.greenrobot.eventbus.EventBus.getDefault().post(new PlaybackEvent(startCount, words.get(currentIndex).getId()));
                    }
                }, 500);
                setPlayState(playButton, 1);
                ((wpActivity) activityRef.get()).setPlaying(true);
                schedulePollTask();
                handsFreeHandler = new Handler();
                handsFreeRunnable = new Runnable() {
                    @Override
                    public void run() {
                        scheduleAdvanceTimer(-1);
                        hideHint(-1);
                    }
                };
                handsFreeHandler.postDelayed(handsFreeRunnable, timeToAdvance);
            } else {
                playCurrentWord();
                schedulePollTask();
            }
        }

        // Reopens the exit dialog if it was showing before recreation.
        if (handsFree && showExitDialog) {
            showExitDialog();
        }

        // Loop mode adds LoopWarningFragment over the fragment container.
        if (handsFree && getActivity() != null && AppPreferences.isHandsFreeSettingsPauseRepeatLoop(getActivity())) {
            getActivity().getSupportFragmentManager().beginTransaction().add(ResourceIds.fragmentContainer, new LoopWarningFragment(), "LoopWarning").commit();
        }

        trace.stop();
    }

    /**
     * Mirrors nextPage in the backward direction; at page 0 nothing happens.
     */
    public void previousPage() {
        if (pager != null && pager.getAdapter() != null && currentIndex > 0) {
            currentIndex--;
            boolean isPlayState = AppPreferences.isHandsFreePlayState(getActivity());
            if (handsFree && isPlayState) {
                cancelPendingCallbacks();
            }

            pager.setCurrentItem(currentIndex, true);

            if (handsFree) {
                highlightIndex = 0;
                if (isPlayState) {
                    playCurrentWord();
                    schedulePollTask();
                }
                else {
                    updateNotification(true);
                }
            }
        }
    }

    /**
     * Polls every 600 ms and queues itself again on each run until onDestroyView removes it. It
     * starts or pauses playback to match the hands-free play-state preference. It handles one
     * previous or next request per run, previous first, and clears that flag afterwards so each
     * request acts once.
     */
    public final void schedulePollTask() {
        if (pollHandler == null) {
            pollHandler = new Handler();
        }
        if (pollRunnable == null) {
            pollRunnable = new Runnable() {
                @Override
                public void run() {
                    boolean isPlaySlot = AppPreferences.isHandsFreePlayState(getActivity());
                    boolean isPlaying = ((wpActivity) activityRef.get()).isPlaying();
                    if (isPlaySlot && !isPlaying) {
                        playCurrentWord();
                    }
                    if (!isPlaySlot && isPlaying) {
                        pausePlayback();
                    }

                    if (AppPreferences.isHandsFreePlayPrev((getActivity()))) {
                        previousPage();
                        AppPreferences.setHandsFreePlayPrevOff(getActivity());
                    }
                    else if (AppPreferences.isHandsFreePlayNext((getActivity()))) {
                        nextPage(true);
                        AppPreferences.setHandsFreePlayNextOff(getActivity());
                    }
                    schedulePollTask();
                }
            };
        }
        pollHandler.postDelayed(pollRunnable, 600);
    }

    /**
     * Removes the swipe, advance, start and second-phase timers but keeps their fields, so they
     * can be posted again; the poll timer and the one-off 500 ms handlers are untouched.
     */
    public final void cancelPendingCallbacks() {
        if (swipeHandler != null && swipeRunnable != null)
            swipeHandler.removeCallbacks(swipeRunnable);
        if (advanceHandler != null && advanceRunnable != null)
            advanceHandler.removeCallbacks(advanceRunnable);
        if (handsFreeHandler != null && handsFreeRunnable != null)
            handsFreeHandler.removeCallbacks(handsFreeRunnable);
        if (highlightHandler != null && highlightRunnable != null)
            highlightHandler.removeCallbacks(highlightRunnable);
    }
}
